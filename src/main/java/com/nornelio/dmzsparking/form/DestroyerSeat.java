package com.nornelio.dmzsparking.form;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The seat of the God of Destruction.
 *
 * The seat names its holder. If the holder is killed by another player, the seat falls to that
 * player; if the holder dies in any other way, the seat is open and the next appointed destroyer
 * who is checked as god occupies it. Nobody takes the seat without being appointed first.
 *
 * Alongside the seat the history of reigns is kept: who held the seat, from when to when and how it
 * ended - through defeat by another player, other death, or release.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class DestroyerSeat extends SavedData {

    /**
     * Key of this saved data in the server's data storage; a different key starts a fresh, empty
     * seat and history.
     */
    private static final String NAME = "dmzsparking_destroyer_seat";

    private UUID holder; // null = empty seat
    private String name = "";

    /**
     * Entries stay in insertion order, oldest first; only the last line without an end can be the
     * running reign.
     */
    private final ListTag history = new ListTag(); // reigns: {spieler, name, von, bis (0 = current), ende, durch}

    static final String KILLED = "besiegt";
    static final String DIED = "gestorben";
    static final String RELEASED = "freigegeben";

    /** One reign as the history reports it: when who was god, and how it ended. */
    public record Reign(UUID player, String name, long since, long until, String end, String by) {}

    static DestroyerSeat of(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(DestroyerSeat::load, DestroyerSeat::new, NAME);
    }

    private static DestroyerSeat load(CompoundTag tag) {
        DestroyerSeat seat = new DestroyerSeat();
        if (tag.m_128403_("inhaber")) {
            seat.holder = tag.m_128342_("inhaber");
            seat.name = tag.m_128461_("name");
        }
        seat.history.addAll(tag.m_128437_("verlauf", 10));
        // Data saved without a running reign for the holder: open one with an unknown start (0).
        if (seat.holder != null && seat.open() == null) {
            seat.begin(seat.holder, seat.name, 0);
        }
        return seat;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        if (holder != null) {
            tag.m_128362_("inhaber", holder);
            tag.m_128359_("name", name);
        }
        tag.m_128365_("verlauf", history.m_6426_());
        return tag;
    }

    /** The current reign - the last line still without an end date. */
    private CompoundTag open() {
        for (int i = history.size() - 1; i >= 0; i--) {
            CompoundTag e = history.m_128728_(i);
            // A line counts as running only with bis 0 and no end reason; a started reign with an
            // unknown start (von 0) still qualifies.
            if (e.m_128454_("bis") == 0L && !e.m_128441_("ende")) {
                return e;
            }
        }
        return null;
    }

    private void begin(UUID player, String who, long since) {
        CompoundTag e = new CompoundTag();
        e.m_128362_("spieler", player);
        e.m_128359_("name", who);
        e.m_128356_("von", since);
        e.m_128356_("bis", 0L);
        history.add(e);
        m_77762_();
    }

    private void end(String how, String by) {
        // With no running reign this does nothing, so releasing an empty seat leaves the history
        // unchanged.
        CompoundTag e = open();
        if (e != null) {
            e.m_128356_("bis", System.currentTimeMillis());
            e.m_128359_("ende", how);
            e.m_128359_("durch", by == null ? "" : by);
            m_77762_();
        }
    }

    /** The complete history, current reign first. */
    public static List<Reign> reigns(MinecraftServer server) {
        DestroyerSeat seat = of(server);
        List<Reign> out = new ArrayList<>();
        // Walks backwards so the current reign comes first.
        for (int i = seat.history.size() - 1; i >= 0; i--) {
            CompoundTag e = seat.history.m_128728_(i);
            // An entry without a stored player comes back with a null player.
            out.add(new Reign(e.m_128403_("spieler") ? e.m_128342_("spieler") : null, e.m_128461_("name"),
                    e.m_128454_("von"), e.m_128454_("bis"), e.m_128461_("ende"), e.m_128461_("durch")));
        }
        return out;
    }

    /** Pure decision after a death: who holds the seat from now on (null = empty). */
    static UUID heir(UUID holder, UUID dead, UUID killer) {
        if (holder != null && holder.equals(dead)) {
            // A self-kill (killer equals dead) empties the seat like any other death; a death of
            // someone other than the holder changes nothing.
            return killer != null && !killer.equals(dead) ? killer : null;
        }
        return holder;
    }

    /**
     * Runs last so handlers that cancel the death first leave the seat untouched.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer dead)) {
            return;
        }
        DestroyerSeat seat = of(dead.f_8924_);
        if (seat.holder == null || !seat.holder.equals(dead.m_20148_())) {
            return;
        }
        // Only a player other than the dead one counts as killer; mobs, the environment and
        // self-damage yield null.
        ServerPlayer killer = event.getSource().m_7639_() instanceof ServerPlayer k && k != dead ? k : null;
        UUID next = heir(seat.holder, dead.m_20148_(), killer == null ? null : killer.m_20148_());
        DestroyerCareer.revoke(dead);
        // Must close the old reign before begin() below, because end() closes the last open line
        // and would otherwise end the killer's new reign.
        seat.end(killer == null ? DIED : KILLED, killer == null ? "" : killer.m_36316_().getName());
        seat.holder = next;
        seat.name = killer == null ? "" : killer.m_36316_().getName();
        if (killer != null) {
            seat.begin(killer.m_20148_(), seat.name, System.currentTimeMillis());
        }
        seat.m_77762_();
        Component line;
        if (killer != null) {
            DestroyerCareer.appoint(killer);
            line = Component.m_237110_("destroyer.training.seat_won", killer.m_5446_(), dead.m_5446_());
        } else {
            line = Component.m_237110_("destroyer.training.seat_lost", dead.m_5446_());
        }
        // Sent to every online player, not just the two involved.
        dead.f_8924_.m_6846_().m_240416_(line.m_6881_().m_130940_(ChatFormatting.DARK_PURPLE), false);
        DMZSparking.LOGGER.info("[Destroyer] {} died as God of Destruction ({}) - the seat goes to {}.",
                dead.m_36316_().getName(), event.getSource().m_19385_(),
                killer == null ? "nobody" : killer.m_36316_().getName());
    }

    /** May this player take the seat? Only if it is empty or already his own. */
    static boolean mayTake(UUID holder, UUID player) {
        return holder == null || holder.equals(player);
    }

    /** Who holds the seat right now (empty string for an empty seat). */
    static String holderName(MinecraftServer server) {
        DestroyerSeat seat = of(server);
        return seat.holder == null ? "" : seat.name;
    }

    /**
     * Places the player in an empty seat, or confirms that he already holds it.
     * Refused while someone else holds the seat.
     */
    static boolean take(ServerPlayer p) {
        DestroyerSeat seat = of(p.f_8924_);
        if (!mayTake(seat.holder, p.m_20148_())) {
            return false;
        }
        if (seat.holder == null) {
            seat.holder = p.m_20148_();
            seat.name = p.m_36316_().getName();
            seat.begin(seat.holder, seat.name, System.currentTimeMillis());
        }
        return true;
    }

    /** Is this appointed destroyer the god? He is if he holds the seat, or takes it while it is empty. */
    public static boolean isGod(ServerPlayer p) {
        // Short-circuits so that only an appointed destroyer can take an empty seat. This check
        // has a side effect: it claims an empty seat and opens a reign.
        return DestroyerCareer.commissioned(p) && take(p);
    }

    private static int appointFor(CommandSourceStack source, ServerPlayer p) {
        DestroyerSeat seat = of(p.f_8924_);
        // The previous holder, if online and someone else, loses the office.
        ServerPlayer was = seat.holder == null ? null : p.f_8924_.m_6846_().m_11259_(seat.holder);
        if (was != null && was != p) {
            DestroyerCareer.revoke(was);
        }
        // A re-appointment keeps the running reign; only a new holder opens a new one.
        if (!p.m_20148_().equals(seat.holder)) {
            seat.end(RELEASED, "");
            seat.begin(p.m_20148_(), p.m_36316_().getName(), System.currentTimeMillis());
        }
        seat.holder = p.m_20148_();
        seat.name = p.m_36316_().getName();
        seat.m_77762_();
        DestroyerCareer.appoint(p);
        source.m_288197_(() -> Component.m_237113_(p.m_36316_().getName() + " is the God of Destruction."), true);
        return 1;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> testCommand() {
        return Commands.m_82127_("destroyer")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("appoint")
                        .executes(c -> appointFor(c.getSource(), c.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> appointFor(c.getSource(), EntityArgument.m_91474_(c, "player")))))
                .then(Commands.m_82127_("release")
                        .executes(c -> {
                            DestroyerSeat seat = of(c.getSource().m_81377_());
                            ServerPlayer was = seat.holder == null ? null : c.getSource().m_81377_().m_6846_().m_11259_(seat.holder);
                            if (was != null) {
                                DestroyerCareer.revoke(was);
                            }
                            seat.end(RELEASED, "");
                            seat.holder = null;
                            seat.name = "";
                            seat.m_77762_();
                            c.getSource().m_288197_(() -> Component.m_237113_("The seat of the God of Destruction is free."), true);
                            return 1;
                        }));
    }

    /** Self-check of the pure seat rules; returns the failures found. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Fixed, distinct IDs keep the self-check repeatable.
        UUID first = new UUID(1L, 1L);
        UUID second = new UUID(2L, 2L);
        if (!mayTake(null, first) || !mayTake(first, first) || mayTake(first, second)) {
            wrong.add("a second player takes the God of Destruction's seat, or its holder is refused");
        }
        if (!second.equals(heir(first, first, second)) || heir(first, first, null) != null
                || heir(first, first, first) != null || !first.equals(heir(first, second, null))) {
            wrong.add("the seat does not go to the god's killer, or stays held after a death without one");
        }
        return wrong;
    }
}
