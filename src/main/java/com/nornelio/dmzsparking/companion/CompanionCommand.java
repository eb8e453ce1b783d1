/*
 * Builds the companion command tree and runs its actions. Simple verbs and order settings go
 * through verb and own, which show the companion view when the action returns null and send the
 * refusal otherwise. Dismissal and an operator's release take two steps: the preview stores a
 * Pending entry with a random four-digit code and a deadline in the shared PENDING map, and the
 * second call removes that entry and checks it before acting. Dismissals are keyed by the owner's
 * UUID string and releases by "op:" plus the lower-cased player name, so the two kinds cannot
 * share a key. Logout drops the owner's dismissal entry, and server stop clears the map.
 */
package com.nornelio.dmzsparking.companion;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.dev.DevMode;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.SaiyanResident;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The companion commands. Dismissing a companion, and an operator's release,
 * ask a second time and need the code handed out with the first step.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CompanionCommand {
    /** The request waits a minute, then it has gone cold. */
    static final long CONFIRM_NANOS = 60_000_000_000L;

    /**
     * A dismissal or release waiting for its code. {@code by} is the owner, or
     * the operator who asked for the release (null from the console).
     */
    record Pending(String person, String code, UUID by, long until) {}
    /**
     * At most one confirmation waits per key, so a new preview under the same key replaces the
     * older entry and its code. Entries leave only on a confirm attempt, on logout (dismissals
     * only) or at server stop; an expired entry that is never confirmed stays until one of these.
     */
    private static final Map<String, Pending> PENDING = new ConcurrentHashMap<>();

    private CompanionCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Running the bare literal opens the panel. Every "who" argument uses
        // StringArgumentType.string(), so a name with spaces can be quoted. Modes, focuses and
        // choices are single words upper-cased with Locale.ROOT, so "spar" and "SPAR" reach the
        // called method the same way. Under dismiss there is no "back" literal, so "/dmzsparking
        // companion dismiss back" parses "back" as the code word, and dismiss handles that word
        // itself.
        return Commands.m_82127_("companion")
                .executes(c -> { Companions.panel(c.getSource().m_81375_()); return 1; })
                .then(verb("show", Companions::card))
                .then(verb("follow", Companions::follow))
                .then(verb("wait", Companions::waitHere))
                .then(verb("home", Companions::sendHome))
                // Orders: train, spar, meditate, or stop.
                .then(verb("train", (p, who) -> CompanionOrders.order(p, who, CompanionOrders.Order.TRAIN)))
                .then(verb("spar", (p, who) -> CompanionOrders.order(p, who, CompanionOrders.Order.SPAR)))
                .then(verb("meditate", (p, who) -> CompanionOrders.order(p, who, CompanionOrders.Order.MEDITATE)))
                .then(verb("stop", (p, who) -> CompanionOrders.order(p, who, CompanionOrders.Order.NONE)))
                // Fight mode, for the only companion or the named one.
                .then(Commands.m_82127_("fight")
                        .then(Commands.m_82129_("mode", StringArgumentType.word())
                                .executes(c -> own(c.getSource(), CompanionOrders.fightMode(
                                        c.getSource().m_81375_(), null,
                                        StringArgumentType.getString(c, "mode").toUpperCase(Locale.ROOT))))
                                .then(Commands.m_82129_("who", StringArgumentType.string())
                                        .executes(c -> own(c.getSource(), CompanionOrders.fightMode(
                                                c.getSource().m_81375_(),
                                                StringArgumentType.getString(c, "who"),
                                                StringArgumentType.getString(c, "mode").toUpperCase(Locale.ROOT)))))))
                // Training focus, likewise.
                .then(Commands.m_82127_("focus")
                        .then(Commands.m_82129_("focus", StringArgumentType.word())
                                .executes(c -> own(c.getSource(), CompanionOrders.focus(
                                        c.getSource().m_81375_(), null,
                                        StringArgumentType.getString(c, "focus").toUpperCase(Locale.ROOT))))
                                .then(Commands.m_82129_("who", StringArgumentType.string())
                                        .executes(c -> own(c.getSource(), CompanionOrders.focus(
                                                c.getSource().m_81375_(),
                                                StringArgumentType.getString(c, "who"),
                                                StringArgumentType.getString(c, "focus").toUpperCase(Locale.ROOT)))))))
                // Mentoring choice, likewise.
                .then(Commands.m_82127_("mentoring")
                        .then(Commands.m_82129_("choice", StringArgumentType.word())
                                .executes(c -> own(c.getSource(), CompanionOrders.mentoring(
                                        c.getSource().m_81375_(), null,
                                        StringArgumentType.getString(c, "choice").toUpperCase(Locale.ROOT))))
                                .then(Commands.m_82129_("who", StringArgumentType.string())
                                        .executes(c -> own(c.getSource(), CompanionOrders.mentoring(
                                                c.getSource().m_81375_(),
                                                StringArgumentType.getString(c, "who"),
                                                StringArgumentType.getString(c, "choice").toUpperCase(Locale.ROOT)))))))
                // Story help choice, likewise.
                .then(Commands.m_82127_("storyhelp")
                        .then(Commands.m_82129_("choice", StringArgumentType.word())
                                .executes(c -> own(c.getSource(), StoryHelp.choose(
                                        c.getSource().m_81375_(), null,
                                        StringArgumentType.getString(c, "choice").toUpperCase(Locale.ROOT))))
                                .then(Commands.m_82129_("who", StringArgumentType.string())
                                        .executes(c -> own(c.getSource(), StoryHelp.choose(
                                                c.getSource().m_81375_(),
                                                StringArgumentType.getString(c, "who"),
                                                StringArgumentType.getString(c, "choice").toUpperCase(Locale.ROOT)))))))
                // Dismiss: first the preview with its code, then the code (or "back").
                .then(Commands.m_82127_("dismiss")
                        .executes(c -> dismissPreview(c.getSource().m_81375_(), null))
                        .then(Commands.m_82127_("person")
                                .then(Commands.m_82129_("who", StringArgumentType.string())
                                        .executes(c -> dismissPreview(c.getSource().m_81375_(),
                                                StringArgumentType.getString(c, "who")))))
                        .then(Commands.m_82129_("code", StringArgumentType.word())
                                .executes(c -> dismiss(c.getSource().m_81375_(),
                                        StringArgumentType.getString(c, "code")))))
                .then(CompanionFusion.node())
                .then(NamekMerge.node())
                .then(OwnWishes.node())
                .then(OwnWishes.haircutNode())
                .then(Commands.m_82127_("recruit")
                        .then(Commands.m_82129_("token", LongArgumentType.longArg())
                                .executes(c -> {
                                    // The token is passed on as a long, and the command reports 1
                                    // whatever Recruit.accept does with it.
                                    Recruit.accept(c.getSource().m_81375_(),
                                            LongArgumentType.getLong(c, "token"));
                                    return 1;
                                })))
                .then(Commands.m_82127_("back")
                        .then(Commands.m_82129_("token", LongArgumentType.longArg())
                                .executes(c -> {
                                    // Back and decline both go to Recruit.dropped; only the final
                                    // flag differs, false here and true for decline.
                                    Recruit.dropped(c.getSource().m_81375_(),
                                            LongArgumentType.getLong(c, "token"), false);
                                    return 1;
                                })))
                .then(Commands.m_82127_("decline")
                        .then(Commands.m_82129_("token", LongArgumentType.longArg())
                                .executes(c -> {
                                    Recruit.dropped(c.getSource().m_81375_(),
                                            LongArgumentType.getLong(c, "token"), true);
                                    return 1;
                                })))
                .then(Commands.m_82127_("info").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(c -> info(c.getSource(), StringArgumentType.getString(c, "player")))))
                // Operators release a player's companion, confirmed with a code.
                .then(Commands.m_82127_("release").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(c -> releasePreview(c.getSource(),
                                        StringArgumentType.getString(c, "player"), null))
                                .then(Commands.m_82129_("who", StringArgumentType.string())
                                        .executes(c -> releasePreview(c.getSource(),
                                                StringArgumentType.getString(c, "player"),
                                                StringArgumentType.getString(c, "who"))))
                                .then(Commands.m_82127_("confirm")
                                        .then(Commands.m_82129_("code", StringArgumentType.word())
                                                .executes(c -> release(c.getSource(),
                                                        StringArgumentType.getString(c, "player"),
                                                        StringArgumentType.getString(c, "code")))))))
                // Dev only: in a test world, the nearest resident counts as beaten.
                .then(Commands.m_82127_("test").requires(s -> DevMode.on() && s.m_6761_(2))
                        .then(Commands.m_82127_("win").executes(c -> testWin(c.getSource()))));
    }

    /** A verb for the only companion or the named one: the action returns null or why it was refused. */
    private static LiteralArgumentBuilder<CommandSourceStack> verb(
            String name, BiFunction<ServerPlayer, String, String> act) {
        // Two branches: without an argument the action gets null and must pick the companion
        // itself; with a quoted "who" it gets that name.
        return Commands.m_82127_(name)
                .executes(c -> own(c.getSource(),
                        act.apply(c.getSource().m_81375_(), null)))
                .then(Commands.m_82129_("who", StringArgumentType.string())
                        .executes(c -> own(c.getSource(), act.apply(
                                c.getSource().m_81375_(),
                                StringArgumentType.getString(c, "who")))));
    }

    /** Shows the companion view on success, the refusal otherwise. */
    private static int own(CommandSourceStack source, String why) {
        // A null reason is the success signal shared by every action passed through verb and the
        // order commands.
        if (why == null) {
            CompanionView.push(source.m_230896_());
            return 1;
        }
        // The reason is appended to a translation key, so a reason of "which" looks up
        // chat.dmzsparking.companion.refused.which; every reason an action can return needs such a
        // key.
        source.m_81352_(Component.m_237115_("chat.dmzsparking.companion.refused." + why));
        // It was not clear which companion was meant: open the panel to pick one.
        if ("which".equals(why) && source.m_230896_() != null) {
            Companions.panel(source.m_230896_());
        }
        // A refusal yields 0, so the command counts as having done nothing.
        return 0;
    }

    private static int dismissPreview(ServerPlayer owner, String named) {
        // Companions.chosen resolves a null or given name to one key, or to a null key plus the
        // reason it could not.
        Companions.Chosen chosen = Companions.chosen(owner, named);
        String key = chosen.key();
        if (key == null) return own(owner.m_20203_(), chosen.why());
        // The code is random each time, so a button from an older preview no longer matches once a
        // new preview replaced the entry.
        String code = code();
        // The deadline is an absolute System.nanoTime value, 60 s after this preview.
        PENDING.put(owner.m_20148_().toString(), new Pending(key, code, owner.m_20148_(),
                System.nanoTime() + CONFIRM_NANOS));
        // The card's confirm button sends "dismiss <code>", and both its back button and its
        // escape action send "dismiss back"; both paths end in dismiss.
        ChoiceCard.of(owner, "companion dismiss")
                .speaker(Companions.name(owner.f_8924_, key))
                .entity(Companions.bodyOf(owner.f_8924_, Companions.record(owner.f_8924_, key)))
                .esc("/dmzsparking companion dismiss back")
                .say(Component.m_237110_(Companions.word(owner.f_8924_, key,
                                "chat.dmzsparking.companion.dismiss.preview"),
                        Companions.name(owner.f_8924_, key)).m_130940_(ChatFormatting.GOLD))
                .say(Component.m_237119_()
                        .m_7220_(Companions.button("confirm", "dismiss " + code))
                        .m_130946_(" ")
                        .m_7220_(Component.m_237115_("chat.dmzsparking.companion.button.back")
                                .m_130938_(s -> s.m_131140_(ChatFormatting.AQUA)
                                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                                "/dmzsparking companion dismiss back")))))
                .ask();
        return 1;
    }

    private static int dismiss(ServerPlayer owner, String code) {
        // The entry is removed before any check, so every attempt uses it up, whether it is a
        // wrong code, "back" or a late one; trying again needs a new preview.
        Pending pending = PENDING.remove(owner.m_20148_().toString());
        // Without a pending entry there is no name to show, so the closed message shows "?".
        if ("back".equals(code)) {
            owner.m_213846_(Component.m_237110_("chat.dmzsparking.companion.closed",
                    pending == null ? Component.m_237113_("?") : Companions.name(owner.f_8924_, pending.person()))
                    .m_130940_(ChatFormatting.GOLD));
            return 1;
        }
        String key = pending == null ? null : pending.person();
        // Four conditions must hold: an entry exists, the companion is still among the owner's,
        // the code matches exactly, and the deadline has not passed. For example, a preview at
        // time T gives until = T + 60e9 ns; a confirm at T + 61 s fails the last check and gets
        // the stale message.
        if (pending == null || !Companions.all(owner).contains(key) || !pending.code().equals(code)
                || System.nanoTime() > pending.until()) {
            owner.m_213846_(Component.m_237110_("chat.dmzsparking.companion.refused.stale",
                    key == null ? Component.m_237113_("?") : Companions.name(owner.f_8924_, key)).m_130940_(ChatFormatting.GOLD));
            return 0;
        }
        // The owner's own profile name is passed as the one who released.
        Companions.release(owner.f_8924_, key, owner, owner.m_36316_().getName());
        return 1;
    }

    /** The keys of a player's companions, from the records if he is offline. */
    private static List<String> companionsOf(MinecraftServer server, String name) {
        // An online player's list comes straight from Companions.all and needs no scan.
        ServerPlayer online = server.m_6846_().m_11255_(name);
        if (online != null) return Companions.all(online);
        // Offline, the name is turned into a UUID through the server's GameProfile lookup, if the
        // server has one.
        UUID id = server.m_129927_() == null ? null
                : server.m_129927_().m_10996_(name).map(GameProfile::getId).orElse(null);
        List<String> out = new ArrayList<>();
        // An unknown name gives an empty list, which info and releasePreview both report as "has
        // no companion."
        if (id == null) return out;
        // The scan goes over every key CompanionPeople.withBlock yields and keeps those whose
        // record names this UUID as owner; the order follows that iteration.
        for (String key : CompanionPeople.withBlock(server)) {
            CompanionRecord rec = Companions.record(server, key);
            if (rec != null && id.equals(rec.owner())) out.add(key);
        }
        return out;
    }

    /** One line per companion of the player. */
    private static int info(CommandSourceStack source, String name) {
        // The result is the number of companions listed: three companions print three lines and
        // return 3.
        List<String> keys = companionsOf(source.m_81377_(), name);
        if (keys.isEmpty()) {
            source.m_81352_(Component.m_237113_(name + " has no companion."));
            return 0;
        }
        for (String key : keys) {
            // The line is fixed in a local variable so the message lambda sends the same text it
            // was built from.
            String line = Companions.info(source.m_81377_(), key);
            source.m_288197_(() -> Component.m_237113_(line).m_130940_(ChatFormatting.GOLD), false);
        }
        return keys.size();
    }

    /** First step of an operator's release: picks the companion and hands out the code. */
    private static int releasePreview(CommandSourceStack source, String name, String named) {
        // The rule picks from the list built here, so this works for offline players as well.
        Companions.Chosen chosen = CompanionRules.chosen(companionsOf(source.m_81377_(), name), named);
        String key = chosen.key();
        if (key == null) {
            // A reason of "none" means the list was empty; any other reason gets the hint on how
            // to name a key and where to look keys up.
            source.m_81352_(Component.m_237113_("none".equals(chosen.why())
                    ? name + " has no companion."
                    : name + " leads several companions or not this one - name one: "
                            + "/dmzsparking companion release " + name + " \"<key>\" "
                            + "(keys: /dmzsparking companion info " + name + ")."));
            return 0;
        }
        // A preview from a console source stores a null requester, so only a non-player source can
        // confirm it later.
        String code = code();
        UUID by = source.m_81373_() instanceof ServerPlayer p ? p.m_20148_() : null;
        // The key uses the lower-cased name, so "Steve" and "steve" share one entry, and a second
        // operator's preview for the same player replaces the first operator's.
        PENDING.put("op:" + name.toLowerCase(Locale.ROOT),
                new Pending(key, code, by, System.nanoTime() + CONFIRM_NANOS));
        // The 60 s in the text matches CONFIRM_NANOS; change both together.
        String line = "Release " + key + " from " + name + "? He goes home (his own place,"
                + " or without a body if it is held); his training stays. Confirm within 60 s:"
                + " /dmzsparking companion release " + name + " confirm " + code;
        source.m_288197_(() -> Component.m_237113_(line)
                .m_130940_(ChatFormatting.GOLD), false);
        return 1;
    }

    private static int release(CommandSourceStack source, String name, String code) {
        // As with dismissals, the entry is removed first, so a wrong code discards it and a new
        // preview is needed.
        Pending pending = PENDING.remove("op:" + name.toLowerCase(Locale.ROOT));
        UUID by = source.m_81373_() instanceof ServerPlayer p ? p.m_20148_() : null;
        String key = pending == null ? null : pending.person();
        // Beyond the dismissal checks, the requester must match: a preview by one operator cannot
        // be confirmed by another or by the console, because Objects.equals also compares the null
        // console requester.
        if (pending == null || !companionsOf(source.m_81377_(), name).contains(key)
                || !pending.code().equals(code) || System.nanoTime() > pending.until()
                || !Objects.equals(by, pending.by())) {
            source.m_81352_(Component.m_237113_(
                    "No such release waits for this code (wrong, used, another operator's or older than 60 s)."));
            return 0;
        }
        // The owner may be offline, in which case null is passed on with the key.
        ServerPlayer owner = source.m_81377_().m_6846_().m_11255_(name);
        // The record of who released names the operator by the source's name.
        Companions.release(source.m_81377_(), key, owner, "operator " + source.m_81368_());
        source.m_288197_(() -> Component.m_237113_(key + " released.").m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }

    /** In a test world, the nearest resident within 6 blocks counts as beaten. */
    private static int testWin(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        // The world name must start with "test" in any case: "TestWorld" passes and "MyTest" is
        // refused.
        String world = source.m_81377_().m_129910_().m_5462_();
        if (world == null || !world.toLowerCase(Locale.ROOT).startsWith("test")) {
            source.m_81352_(Component.m_237113_("Only in a test world (its name begins with \"Test\")."));
            return 0;
        }
        SaiyanResident nearest = null;
        // The search box is the player's block grown by 6 in every direction, a cube rather than a
        // sphere. Only residents that have a companion key are counted.
        for (SaiyanResident r : player.m_284548_().m_6443_(SaiyanResident.class,
                new AABB(player.m_20183_()).m_82400_(6.0), r -> CompanionPeople.keyOf(r) != null)) {
            // The closest by the entity distance measure wins; ties keep the one found first.
            if (nearest == null || r.m_20280_(player) < nearest.m_20280_(player)) nearest = r;
        }
        // The key is read again from the chosen resident, and a null here sends the same message
        // as finding no resident.
        String key = nearest == null ? null : CompanionPeople.keyOf(nearest);
        if (key == null) {
            source.m_81352_(Component.m_237113_("No resident within 6 blocks."));
            return 0;
        }
        // Recruit.testWin takes the key; the duration named in the reply text is not set in this
        // method.
        Recruit.testWin(player, key);
        source.m_288197_(() -> Component.m_237113_(key + " counts as beaten for 10 minutes - click him to take him along."), false);
        return 1;
    }

    private static String code() {
        // A uniform value from 0 to 9999 is zero-padded to four digits, so 42 becomes "0042".
        // Because codes are compared as strings, typing "42" would not match.
        return String.format(Locale.ROOT, "%04d", ThreadLocalRandom.current().nextInt(10_000));
    }

    /** A pending dismissal ends with the logout. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the dismissal entry is keyed by UUID; a release waiting under "op:<name>" survives
        // the logout.
        PENDING.remove(event.getEntity().m_20148_().toString());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The map is static, so clearing it keeps codes from one server run out of the next one
        // started in the same process.
        PENDING.clear();
    }
}
