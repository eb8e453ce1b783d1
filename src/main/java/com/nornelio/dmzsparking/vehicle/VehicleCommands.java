/*
 * Builds the `vehicle` command tree and sends each leaf to a handler here or in a neighbouring
 * vehicle class. Most handlers find their ship through nearestOwn, which resolves the nearest ship
 * to an entry in VehicleBook and checks ownership. Helper classes report refusals as translation
 * keys, with null meaning success. Handlers turn that into a command result of 1, or 0 through
 * fail. Several actions run in two steps: a preview screen sent through ShipNet carries the exact
 * confirm command as its button, so the second step re-enters this tree as a fresh command.
 */
package com.nornelio.dmzsparking.vehicle;

import com.dragonminez.common.quest.PartyManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.dev.DevMode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/**
 * Die Spieler-Befehle unter {@code vehicle}; die meisten wirken auf das eigene Schiff, vor dem der
 * Spieler steht.
 */
public final class VehicleCommands {

    /**
     * Only static members; the class is never instantiated.
     */
    private VehicleCommands() {}

    /** Der Befehlsbaum {@code vehicle}. */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // The root admits a player, or a source with permission level 2 only while DevMode is on,
        // because && binds tighter than ||. Every branch except the test node adds the player
        // requirement, so a non-player source reaches only the test commands. The upgrade branch
        // passes -1 for the preview. Confirmed upgrades take an integer of at least 0, so a real
        // value can never equal that marker.
        return Commands.m_82127_("vehicle")
                .requires(s -> s.m_81373_() instanceof ServerPlayer || DevMode.on() && s.m_6761_(2))
                .then(VehicleTestCommand.testNode())
                .then(Commands.m_82127_("where")
                        .requires(VehicleCommands::player)
                        .executes(c -> where(c.getSource())))
                .then(Commands.m_82127_("crew")
                        .requires(VehicleCommands::player)
                        .then(Commands.m_82127_("accept")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(c -> crew(c.getSource(), EntityArgument.m_91474_(c, "player"), false, true))
                                        .then(Commands.m_82127_("pilot")
                                                .executes(c -> crew(c.getSource(), EntityArgument.m_91474_(c, "player"), true, true)))))
                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(c -> crew(c.getSource(), EntityArgument.m_91474_(c, "player"), false, false)))))
                .then(Commands.m_82127_("pack")
                        .requires(VehicleCommands::player)
                        .executes(c -> pack(c.getSource(), false))
                        .then(Commands.m_82127_("confirm")
                                .executes(c -> pack(c.getSource(), true))))
                .then(Commands.m_82127_("upgrade")
                        // ohne Argument die Vorschau, mit confirm <from> der Kauf
                        .requires(VehicleCommands::player)
                        .executes(c -> VehicleEngine.upgrade((ServerPlayer) c.getSource().m_81373_(), -1))
                        .then(Commands.m_82127_("confirm")
                                .then(Commands.m_82129_("from", IntegerArgumentType.integer(0))
                                        .executes(c -> VehicleEngine.upgrade(
                                                (ServerPlayer) c.getSource().m_81373_(),
                                                IntegerArgumentType.getInteger(c, "from"))))))
                .then(Commands.m_82127_("place")
                        .requires(VehicleCommands::player)
                        .then(Commands.m_82127_("confirm")
                                .executes(c -> place(c.getSource(), true)))
                        .then(Commands.m_82127_("cancel")
                                .executes(c -> place(c.getSource(), false))))
                .then(Commands.m_82127_("recover")
                        // ohne Ziel: Vorschau des zuerst Verlorenen; mit Ziel und confirm: zurückholen
                        .requires(VehicleCommands::player)
                        .executes(c -> recover(c.getSource(), null))
                        .then(Commands.m_82129_("ship", StringArgumentType.word())
                                .then(Commands.m_82127_("confirm")
                                        .executes(c -> recover(c.getSource(),
                                                StringArgumentType.getString(c, "ship"))))))
                .then(Commands.m_82127_("cube")
                        .requires(VehicleCommands::player)
                        .executes(c -> answer(c.getSource(),
                                CubeGift.show((ServerPlayer) c.getSource().m_81373_())))
                        .then(Commands.m_82127_("accept")
                                .executes(c -> answer(c.getSource(),
                                        CubeGift.accept((ServerPlayer) c.getSource().m_81373_()))))
                        .then(Commands.m_82127_("later")
                                .executes(c -> {
                                    // Only replies that the gift waits; no state changes and the
                                    // command still counts as a success.
                                    c.getSource().m_288197_(() -> Component.m_237115_(
                                            "message.dmzsparking.vehicle.cube.waits"), false);
                                    return 1;
                                })))
                // Rezept-Belohnung, nur mit Rechtestufe 2
                .then(Commands.m_82127_("reward")
                        .requires(s -> VehicleCommands.player(s) && s.m_6761_(2))
                        .then(Commands.m_82127_("cc_bulma")
                                .executes(c -> rewardCc(c.getSource()))))
                .then(Commands.m_82127_("transfer")
                        .requires(VehicleCommands::player)
                        .then(Commands.m_82127_("accept")
                                .executes(c -> transferAnswer(c.getSource(), true)))
                        .then(Commands.m_82127_("decline")
                                .executes(c -> transferAnswer(c.getSource(), false)))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> transfer(c.getSource(),
                                        EntityArgument.m_91474_(c, "player")))));
    }

    /**
     * Used as the requirement on the player-only branches, which is what lets every handler cast
     * the source entity to ServerPlayer.
     */
    private static boolean player(CommandSourceStack s) {
        return s.m_81373_() instanceof ServerPlayer;
    }

    /** Erfolg, wenn {@code refusal} null ist — sonst die Absage. */
    private static int answer(CommandSourceStack s, String refusal) {
        // CubeGift reports success as null and a refusal as a translation key, the same convention
        // the other handlers follow.
        return refusal == null ? 1 : fail(s, refusal);
    }

    /** Zeigt die Absage, sofern ein Schlüssel da ist; liefert immer 0. */
    private static int fail(CommandSourceStack s, String key) {
        // A null or empty key fails silently, still with result 0.
        if (key != null && !key.isEmpty()) s.m_81352_(Component.m_237115_(key));
        return 0;
    }

    /** Das nächste Schiff, wenn es dem Spieler gehört oder er Operator ist; sonst null. */
    static VehicleBook.Entry nearestOwn(ServerPlayer p) {
        // Null when no ship is near the player, and then no entry is looked up.
        VehicleTestCommand.Near n = VehicleTestCommand.nearest(p);
        if (n == null) return null;
        // A ship with a round supplies its id from the round. Otherwise the id is read from the
        // anchor's block entity, and it stays null if that block entity is not a vehicle anchor.
        UUID id = n.round() != null ? n.round().ship
                : p.m_284548_().m_7702_(n.anchor()) instanceof VehicleAnchorBlockEntity be ? be.ship() : null;
        VehicleBook.Entry e = VehicleBook.of(p.m_20194_()).get(id);
        // Operators pass for any ship, so callers that need the real owner, such as transfer, must
        // compare the owner themselves.
        return e != null && (p.m_20148_().equals(e.owner()) || VehiclePolicy.operator(p)) ? e : null;
    }

    /** Die Übersicht über die eigenen Schiffe. */
    private static int where(CommandSourceStack s) {
        ServerPlayer p = (ServerPlayer) s.m_81373_();
        List<String> lines = VehicleAcquisition.where(s.m_81377_(), p);
        // With no ships the player sees the "none" message, and the result is 0 because the list
        // is empty.
        if (lines.isEmpty()) {
            s.m_288197_(() -> Component.m_237115_("message.dmzsparking.vehicle.none"), false);
        }
        lines.forEach(l -> s.m_288197_(() -> Component.m_237113_(l), false));
        // The command result is the number of lines shown.
        return lines.size();
    }

    /** Nimmt einen Spieler als Pilot oder Passagier auf das eigene Schiff oder streicht ihn. */
    private static int crew(CommandSourceStack s, ServerPlayer who, boolean pilot, boolean add) {
        ServerPlayer p = (ServerPlayer) s.m_81373_();
        VehicleBook.Entry e = nearestOwn(p);
        if (e == null) return fail(s, "message.dmzsparking.vehicle.no_own_near");
        if (add) {
            (pilot ? e.pilots() : e.passengers()).add(who.m_20148_());
        } else {
            // Removal clears the UUID from both lists, so one remove undoes either kind of add.
            e.pilots().remove(who.m_20148_());
            e.passengers().remove(who.m_20148_());
        }
        // The entry's lists were edited in place, so the book's saved data is marked as changed to
        // get the edit written.
        VehicleBook.of(s.m_81377_()).m_77762_();
        s.m_288197_(() -> Component.m_237110_(add
                ? "message.dmzsparking.vehicle.crew_added"
                : "message.dmzsparking.vehicle.crew_removed", who.m_36316_().getName()), false);
        return 1;
    }

    /**
     * Bietet dem Besitzer, falls online, an, einen abgewiesenen Spieler aus derselben Party an Bord
     * zu lassen.
     */
    static void proposeParty(ServerLevel level, VehicleBook.Entry e, ServerPlayer refused) {
        if (e == null || e.owner() == null) return;
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(e.owner());
        // The owner must be online and must not be the refused player himself.
        if (owner == null || owner == refused) return;
        if (!PartyManager.areInSameParty(owner, refused)) return;
        // The button runs "crew accept" without "pilot", so the refused player is added as a
        // passenger. It runs as the owner, and crew looks up the owner's nearest ship, so the
        // owner has to stand near this ship when pressing it.
        ShipNet.preview(owner,
                Component.m_237115_("ship.dmzsparking." + e.kind().id()),
                List.of(Component.m_237110_("message.dmzsparking.vehicle.party_asks",
                        refused.m_36316_().getName())),
                Component.m_237115_("message.dmzsparking.vehicle.let_aboard"),
                "dmzsparking vehicle crew accept " + refused.m_36316_().getName());
    }

    /**
     * Einpacken: ohne {@code confirm} die Vorschau, mit {@code confirm} das Einpacken. Ein offenes
     * Einpacken aus {@link VehiclePacking#confirmPack} hat dabei Vorrang.
     */
    private static int pack(CommandSourceStack s, boolean confirmed) {
        ServerPlayer p = (ServerPlayer) s.m_81373_();
        if (confirmed) {
            // There are three outcomes. Null means a pending capsule pack was completed. A
            // non-empty string is that pack's refusal. An empty string means nothing was pending.
            String fromCapsule = VehiclePacking.confirmPack(p);
            if (fromCapsule == null) {
                s.m_288197_(() -> Component.m_237115_("message.dmzsparking.vehicle.packed"), false);
                return 1;
            }
            // leer: nichts offen, dann das eigene Schiff in der Nähe einpacken
            if (!fromCapsule.isEmpty()) return fail(s, fromCapsule);
        }
        // An unconfirmed call comes straight here and leaves any pending capsule pack untouched.
        VehicleBook.Entry e = nearestOwn(p);
        if (e == null) return fail(s, "message.dmzsparking.vehicle.no_own_near");
        if (!confirmed) {
            // The button command names no ship. On confirm the nearest own ship is looked up
            // again, so the ship that gets packed is whichever one is nearest at that moment.
            ShipNet.preview(p,
                    Component.m_237115_("ship.dmzsparking." + e.kind().id()),
                    List.of(Component.m_237110_("message.dmzsparking.vehicle.pack_preview",
                            Component.m_237115_("ship.dmzsparking." + e.kind().id()))),
                    Component.m_237115_("message.dmzsparking.vehicle.confirm"),
                    "dmzsparking vehicle pack confirm");
            return 1;
        }
        String why = VehiclePacking.pack(s.m_81377_(), p, e.id());
        if (why != null) return fail(s, why);
        s.m_288197_(() -> Component.m_237115_("message.dmzsparking.vehicle.packed"), false);
        return 1;
    }

    /** Bestätigt das Aufstellen eines Schiffs oder bricht es ab. */
    private static int place(CommandSourceStack s, boolean confirmed) {
        ServerPlayer p = (ServerPlayer) s.m_81373_();
        if (!confirmed) {
            // Cancelling always reports success, whether or not a placement was pending.
            VehiclePacking.cancel(p);
            s.m_288197_(() -> Component.m_237115_("message.dmzsparking.vehicle.place_cancelled"), false);
            return 1;
        }
        // Null means the placement started; otherwise the key explains the refusal.
        String why = VehiclePacking.confirm(p);
        if (why != null) return fail(s, why);
        s.m_288197_(() -> Component.m_237115_("message.dmzsparking.vehicle.place_started"), false);
        return 1;
    }

    /**
     * Ohne Ziel: Vorschau der verlorenen Schiffe. Mit Ziel: holt das Schiff zurück, dessen ID mit
     * {@code shipPrefix} beginnt.
     */
    private static int recover(CommandSourceStack s, String shipPrefix) {
        ServerPlayer p = (ServerPlayer) s.m_81373_();
        // The order of this list decides which ship the preview offers to recover.
        List<VehicleBook.Entry> lost = VehicleLoss.lostOf(s.m_81377_(), p);
        if (shipPrefix == null) {
            if (lost.isEmpty()) {
                s.m_288197_(() -> Component.m_237115_("message.dmzsparking.vehicle.nothing_lost"), false);
                return 0;
            }
            VehicleBook.Entry e = lost.get(0);
            // The id is cut to the first eight characters of the UUID string; for example, an id
            // beginning "1a2b3c4d-…" becomes "1a2b3c4d". That prefix is what the confirm button
            // passes back as the ship argument.
            String id = e.id().toString().substring(0, 8);
            // Die Vorschau nennt alle Verluste; bestätigt wird das erste.
            List<Component> lines = new ArrayList<>();
            lines.add(Component.m_237110_("message.dmzsparking.vehicle.recover_preview",
                    Component.m_237115_("ship.dmzsparking." + e.kind().id()), id,
                    e.lostHow == null ? "?" : e.lostHow));
            // Further losses are only listed by kind; with a single loss this sub-list is empty.
            for (VehicleBook.Entry other : lost.subList(1, lost.size()))
                lines.add(Component.m_237113_("+ ").m_7220_(Component.m_237115_("ship.dmzsparking." + other.kind().id())));
            ShipNet.preview(p, Component.m_237115_("ship.dmzsparking." + e.kind().id()),
                    lines, Component.m_237115_("message.dmzsparking.vehicle.confirm"),
                    "dmzsparking vehicle recover " + id + " confirm");
            // The result is the number of lost ships, not 1.
            return lost.size();
        }
        // mit Ziel: der Anfang der UUID wählt das Schiff
        for (VehicleBook.Entry e : lost) {
            // Matching is by prefix, so when two lost ships share the given prefix, the first one
            // in list order is recovered.
            if (!e.id().toString().startsWith(shipPrefix)) continue;
            String why = VehicleLoss.recover(s.m_81377_(), p, e.id());
            if (why != null) return fail(s, why);
            s.m_288197_(() -> Component.m_237115_("message.dmzsparking.vehicle.recovered"), false);
            return 1;
        }
        // Reached when no lost ship's id starts with the given prefix, including when nothing is
        // lost.
        return fail(s, "message.dmzsparking.vehicle.not_lost");
    }

    /** Bietet das eigene Schiff in der Nähe einem anderen Spieler an; nur der Besitzer selbst. */
    private static int transfer(CommandSourceStack s, ServerPlayer to) {
        ServerPlayer p = (ServerPlayer) s.m_81373_();
        VehicleBook.Entry e = nearestOwn(p);
        // nearestOwn also accepts operators, so owner identity is checked again here; only the
        // real owner may give a ship away.
        if (e == null || !p.m_20148_().equals(e.owner())) {
            return fail(s, "message.dmzsparking.vehicle.no_own_near");
        }
        // VehicleTransfer records the offer or returns the refusal key; nothing is sent to the
        // recipient unless it returns null.
        String why = VehicleTransfer.offer(s.m_81377_(), p, e.id(), to);
        if (why != null) return fail(s, why);
        // The recipient's buttons name no ship. Accept and decline act on whatever offer
        // VehicleTransfer holds for that player.
        ShipNet.offer(to,
                Component.m_237115_("ship.dmzsparking." + e.kind().id()),
                List.of(Component.m_237110_("message.dmzsparking.vehicle.transfer_offer",
                        p.m_36316_().getName(), Component.m_237115_("ship.dmzsparking." + e.kind().id()))),
                Component.m_237115_("message.dmzsparking.vehicle.confirm"), "dmzsparking vehicle transfer accept",
                Component.m_237115_("message.dmzsparking.vehicle.cancel"), "dmzsparking vehicle transfer decline");
        s.m_288197_(() -> Component.m_237110_("message.dmzsparking.vehicle.transfer_sent", to.m_36316_().getName()), false);
        return 1;
    }

    /** Der Empfänger nimmt ein Übergabe-Angebot an oder lehnt es ab. */
    private static int transferAnswer(CommandSourceStack s, boolean accept) {
        ServerPlayer p = (ServerPlayer) s.m_81373_();
        if (!accept) {
            // Declining always reports success, even if no offer was open.
            VehicleTransfer.decline(p);
            s.m_288197_(() -> Component.m_237115_("message.dmzsparking.vehicle.transfer_declined"), false);
            return 1;
        }
        // Null from accept means the ownership change went through.
        String why = VehicleTransfer.accept(s.m_81377_(), p);
        if (why != null) return fail(s, why);
        s.m_288197_(() -> Component.m_237115_("message.dmzsparking.vehicle.transfer_done"), false);
        return 1;
    }

    /** Schaltet das CC-Rezept frei und meldet, ob es neu war. */
    private static int rewardCc(CommandSourceStack s) {
        ServerPlayer p = (ServerPlayer) s.m_81373_();
        // True only when the recipe was newly unlocked, which selects between the two messages.
        boolean fresh = VehicleAcquisition.unlockCcRecipe(s.m_81377_(), p);
        // The message goes straight to the player rather than as command feedback, and the result
        // is 1 either way.
        p.m_213846_(Component.m_237115_(fresh
                ? "message.dmzsparking.vehicle.recipe_cc"
                : "message.dmzsparking.vehicle.recipe_cc_had"));
        return 1;
    }

    /** Die Spieler im Kasten {@code box}. */
    static List<ServerPlayer> playersIn(ServerLevel level, AABB box) {
        // Returns every ServerPlayer whose bounding box intersects the box; the list is empty when
        // none do.
        return level.m_45976_(ServerPlayer.class, box);
    }

}
