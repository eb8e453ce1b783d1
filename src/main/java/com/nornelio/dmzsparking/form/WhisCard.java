/*
 * Tracks a per-player bond with the companion entity in the player's GodKiTraining record. The
 * record holds accumulated ticks, the distinct dimensions seen and a meal count, and the bond
 * stage from 1 to 5 is derived from these. count and ate write the record, and stage, progress and
 * open read it back. open builds a ChoiceCard whose tiles run the whis subcommands. run answers
 * those subcommands: it checks again that the companion is near, carries out the favour or menu,
 * and for card, heal and meal it rebuilds the card. check runs the stage, progress and wait rules
 * against fixed cases.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.quest.PartyManager;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.choice.ChoiceNet;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.warp.AngelWarpTalk;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class WhisCard {

    /**
     * Record keys: TIME holds a long tick total, WORLDS a list of dimension id strings, and MEALS
     * an int count.
     */
    static final String TIME = "begleiter_zeit";
    static final String WORLDS = "begleiter_welten";
    static final String MEALS = "begleiter_mahlzeiten";

    // days and worlds needed for each stage
    static final int[] DAYS = {0, 3, 7, 14, 30};
    /**
     * Index i holds the needs of stage i+1. Both arrays must keep the same length and never
     * decrease, because stage() keeps the last index that is met. progress divides by entries from
     * index 1 on, so those entries must not be zero.
     */
    static final int[] WORLD_COUNT = {0, 2, 3, 4, 5};

    // wait multiples per stage
    static final double[] WAIT = {1.0, 0.8, 0.6, 0.6, 0.6};

    // stage from which party members are included, and their reach
    static final int PARTY_STAGE = 4;
    /**
     * Compared with the straight distance in blocks, not its square.
     */
    static final double PARTY_REACH = 16.0d;

    private static final String KEY = "whis.card.";

    /**
     * Reign start times are epoch milliseconds, shown in the server's default zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yy")
            .withZone(ZoneId.systemDefault());

    private WhisCard() {
    }

    // the highest stage whose days and worlds are both met
    static int stage(long days, int worlds) {
        int s = 1;
        // The loop tests every index without breaking, so a later met pair overwrites an earlier
        // one. For example, (100, 2) meets indices 0 and 1 but fails index 2 on worlds, giving 2.
        // (2, 9) fails index 1 on days and stays at 1.
        for (int i = 0; i < DAYS.length; i++) {
            if (days >= DAYS[i] && worlds >= WORLD_COUNT[i]) s = i + 1;
        }
        return s;
    }

    // progress to the next stage, 0..1 - the slower of days and worlds
    static float progress(long days, int worlds) {
        int s = stage(days, worlds);
        if (s >= DAYS.length) return 1f; // top stage
        // DAYS[s] is what stage s+1 needs. For (3, 1) the stage is 1, days give 3/3 = 1 and worlds
        // give 1/2 = 0.5, so the result is 0.5. Below the top, s is at least 1, so the divisor is
        // never zero.
        double d = Math.min(1.0d, (double) days / (double) DAYS[s]);
        double w = Math.min(1.0d, (double) worlds / (double) WORLD_COUNT[s]);
        return (float) Math.min(d, w);
    }

    // scales a wait by the stage's multiple
    static long waitTicks(long base, int stage) {
        // The stage is clamped to 1..5 before indexing. A base of 6000 at stage 2 gives 4800,
        // stage 9 uses the last multiple for 3600, and stage 0 uses the first for 6000.
        return Math.round((double) base * WAIT[Math.max(1, Math.min(WAIT.length, stage)) - 1]);
    }

    // days spent together
    static long days(ServerPlayer p) {
        // A Minecraft day is 24000 ticks. Integer division drops a partial day, and a missing key
        // reads as 0.
        return GodKiTraining.record(p).m_128454_(TIME) / 24000L;
    }

    static int worlds(ServerPlayer p) {
        // This is the number of distinct dimensions that count has added.
        return GodKiTraining.record(p).m_128437_(WORLDS, 8).size();
    }

    public static int stage(ServerPlayer p) {
        return stage(days(p), worlds(p));
    }

    // adds the time spent together and records the current world once
    static void count(ServerPlayer p, long ticks) {
        CompoundTag r = GodKiTraining.record(p);
        // The time is written before the duplicate check, so it is added on every call even when
        // the world is already listed.
        r.m_128356_(TIME, r.m_128454_(TIME) + ticks);
        ListTag seen = r.m_128437_(WORLDS, 8);
        // Builds the dimension key's id string, the same form that is stored and compared.
        String here = p.m_9236_().m_46472_().m_135782_().toString();
        for (Tag t : seen) if (here.equals(t.m_7916_())) return;
        seen.add(StringTag.m_129297_(here));
        // Putting the list back attaches it to the record when the key was missing and getList
        // returned a fresh list.
        r.m_128365_(WORLDS, seen);
    }

    // counts a meal
    static void ate(ServerPlayer p) {
        CompoundTag r = GodKiTraining.record(p);
        // A missing key reads as zero, so the first meal stores 1.
        r.m_128405_(MEALS, r.m_128451_(MEALS) + 1);
    }

    // from the party stage on, party members alive in the same level and within reach
    static List<ServerPlayer> alsoFor(ServerPlayer p) {
        // Below stage 4, or outside a party, the result is an empty immutable list.
        if (stage(p) < PARTY_STAGE || !PartyManager.isInParty(p)) return List.of();
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer m : PartyManager.getAllPartyMembers(p)) {
            // Skips the player themself, dead members and members in another level.
            if (m == p || !m.m_6084_() || m.m_9236_() != p.m_9236_()) continue;
            if (m.m_20270_(p) <= PARTY_REACH) out.add(m);
        }
        return out;
    }

    private static Component t(String key, Object... args) {
        return Component.m_237110_(KEY + key, args);
    }

    // his body if alive, in the player's level within 8 blocks, and only for a god
    static Entity near(ServerPlayer p) {
        Entity whis = WhisCompanion.body(p);
        // 64 is a squared distance, which means 8 blocks. Any failed check gives null, and run
        // treats null as a refusal.
        return whis != null && whis.m_6084_() && whis.m_9236_() == p.m_9236_()
                && p.m_20280_(whis) <= 64.0d && DestroyerSeat.isGod(p) ? whis : null;
    }

    static void open(ServerPlayer p, Entity whis) {
        long days = days(p);
        int worlds = worlds(p);
        // Days and worlds are read once and reused, so every panel on the card shows the same
        // numbers.
        int stage = stage(days, worlds);

        ChoiceCard card = ChoiceCard.of(p, "whis companion").title(whis.m_5446_())
                .speaker(t("kicker")).entity(whis);

        // bond stage, time together and meals
        card.value(t("value.bond"), t("stage." + stage).m_6881_().m_130940_(ChatFormatting.GOLD),
                t("stage." + stage + ".gives"));
        card.value(t("value.together"), t("together", days, worlds),
                t("meals", GodKiTraining.record(p).m_128451_(MEALS)));

        // the date the player took the seat, if still reigning
        long since = 0L;
        for (DestroyerSeat.Reign r : DestroyerSeat.reigns(p.f_8924_)) {
            // Matches only this player's open reign, one with no until and no end. Without such a
            // reign, since stays 0 and shows "?".
            if (p.m_20148_().equals(r.player()) && r.until() == 0L && r.end().isEmpty()) {
                since = r.since();
                break;
            }
        }
        card.value(t("value.seat"),
                since == 0L ? Component.m_237113_("?")
                        : Component.m_237113_(DATE.format(Instant.ofEpochMilli(since))),
                t("seat"));

        // the tiles: heal and meal with their waits, training, journeys, home
        long[] heal = WhisCompanion.waitLeft(p, "begleiter_heilung", 6000L);
        long[] food = WhisCompanion.waitLeft(p, "begleiter_essen", 2400L);
        // Only the first entry of each waitLeft result is used, taken as the seconds still left.
        tile(card, "heal", heal[0]);
        tile(card, "meal", food[0]);
        card.option("tile", t("button.training"), t("sub.training"), t("hover.training"),
                "/dmzsparking whis training");
        card.option("tile", t("button.journeys"), t("sub.journeys"), t("hover.journeys"),
                "/dmzsparking whis journeys");
        card.option("foot", t("button.home"), Component.m_237119_(), t("hover.home"),
                "/dmzsparking whis home");

        // the about panel: days, worlds and the next gate
        List<Component[]> about = new ArrayList<>();
        about.add(new Component[]{t("about.days"), Component.m_237113_(String.valueOf(days))});
        about.add(new Component[]{t("about.worlds"), Component.m_237113_(String.valueOf(worlds))});
        // The next gate is shown only below the top stage. DAYS[stage] and WORLD_COUNT[stage] are
        // the next stage's needs, so stage 2 shows 7 days and 3 worlds.
        if (stage < DAYS.length) {
            about.add(new Component[]{t("about.next"),
                    t("next", DAYS[stage], WORLD_COUNT[stage])});
        }

        // the seat's reigns, at most ten
        List<Component[]> life = new ArrayList<>();
        for (DestroyerSeat.Reign r : DestroyerSeat.reigns(p.f_8924_)) {
            // Keeps the first ten reigns in the order that reigns returns them.
            if (life.size() >= 10) break;
            Component when = r.since() == 0L ? Component.m_237113_("?")
                    : Component.m_237113_(DATE.format(Instant.ofEpochMilli(r.since())));
            // An open reign uses the key reign.reigns. Otherwise the end text becomes the key
            // suffix.
            String how = r.end().isEmpty() ? "reigns" : r.end();
            life.add(new Component[]{when, t("reign." + how, r.name(), r.by())});
        }
        if (life.isEmpty()) life.add(new Component[]{Component.m_237113_("-"), t("reign.none")});

        // the ladder: stage names, headings and the line to the next stage
        List<Component> words = new ArrayList<>();
        for (int i = 1; i <= 5; i++) words.add(t("stage." + i));
        words.add(t("heading.bond"));
        words.add(t("heading.gods"));
        Component line = stage >= DAYS.length ? t("ladder.top")
                : t("ladder.next", t("stage." + (stage + 1)), DAYS[stage], WORLD_COUNT[stage]);

        // The stage is passed zero-based, together with the fraction toward the next stage.
        card.person(new ChoiceNet.Person(stage - 1, progress(days, worlds), line,
                List.of(t("chip").m_6881_().m_130940_(ChatFormatting.DARK_PURPLE)),
                t("tiles"), t("hint"), about, life, words));
        card.ask();
    }

    private static void tile(ChoiceCard card, String which, long seconds) {
        // A positive wait locks the tile and shows minutes with zero-padded seconds, so 125
        // seconds shows 2 and "05".
        if (seconds > 0) {
            card.locked("tile", t("button." + which),
                    t("wait", seconds / 60, String.format("%02d", seconds % 60)));
        } else {
            card.option("tile", t("button." + which), t("sub." + which),
                    t("hover." + which), "/dmzsparking whis " + which);
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // The requires check lets only player sources run these commands, which makes the cast in
        // run hold.
        return Commands.m_82127_("whis")
                .requires(s -> s.m_81373_() instanceof ServerPlayer)
                .then(Commands.m_82127_("card").executes(c -> run(c.getSource(), "card")))
                .then(Commands.m_82127_("heal").executes(c -> run(c.getSource(), "heal")))
                .then(Commands.m_82127_("meal").executes(c -> run(c.getSource(), "meal")))
                .then(Commands.m_82127_("training").executes(c -> run(c.getSource(), "training")))
                .then(Commands.m_82127_("journeys").executes(c -> run(c.getSource(), "journeys")))
                .then(Commands.m_82127_("home").executes(c -> run(c.getSource(), "home")));
    }

    // each command checks again that Whis is near
    private static int run(CommandSourceStack source, String what) {
        ServerPlayer p = (ServerPlayer) source.m_81373_();
        Entity whis = near(p);
        // Card buttons can be clicked after the player has walked away, so closeness is tested
        // again here. A refusal goes to the action bar and returns 0.
        if (whis == null) {
            p.m_5661_(t("refused").m_6881_().m_130940_(ChatFormatting.RED), true);
            return 0;
        }
        // A one-element holder that heal and feed fill with the remaining wait, which is then
        // shown when the favour is refused.
        long[] wait = {0L};
        switch (what) {
            case "heal" -> say(p, whis, WhisCompanion.heal(p, wait) ? t("said.healed") : t("said.wait", wait[0]));
            case "meal" -> say(p, whis, WhisCompanion.feed(p, wait) ? t("said.fed") : t("said.wait", wait[0]));
            // Training and journeys hand the player to AngelWarpTalk menus and do not reopen the
            // card.
            case "training" -> AngelWarpTalk.openMenu(p, whis);
            case "journeys" -> AngelWarpTalk.journeys(p, whis);
            case "home" -> {
                say(p, whis, t("said.home"));
                // Home parts the companion and returns early, so the card is not reopened.
                WhisCompanion.part(p);
                return 1;
            }
            default -> {
            }
        }
        // card, heal and meal show the card again
        if ("card".equals(what) || "heal".equals(what) || "meal".equals(what)) open(p, whis);
        return 1;
    }

    private static void say(ServerPlayer p, Entity whis, Component line) {
        // The line is spoken under the companion's display name.
        Present.line(p, whis, whis.m_5446_(), line);
    }

    // self-check of the stage, progress and wait rules; returns what is wrong
    public static List<String> check() {
        // An empty result means every rule held.
        List<String> wrong = new ArrayList<>();
        // both counters must be met for every step
        if (stage(0, 0) != 1 || stage(3, 1) != 1 || stage(3, 2) != 2 || stage(7, 3) != 3
                || stage(14, 4) != 4 || stage(30, 5) != 5 || stage(100, 2) != 2
                || stage(2, 9) != 1) {
            wrong.add("the bond does not want both its days and its worlds for each step");
        }
        // progress is the slower of the two, and full at the top stage
        if (progress(30, 5) != 1f || Math.abs(progress(0, 1) - 0f) > 1e-06
                || Math.abs(progress(3, 1) - 0.5f) > 1e-06) {
            wrong.add("the way to the next bond is not the slower of days and worlds");
        }
        // waits shorten with the stage and stay within the table's bounds
        if (waitTicks(6000L, 1) != 6000L || waitTicks(6000L, 2) != 4800L
                || waitTicks(6000L, 3) != 3600L || waitTicks(6000L, 9) != 3600L
                || waitTicks(6000L, 0) != 6000L) {
            wrong.add("a favour's wait does not shorten with the bond, or leaves its bounds");
        }
        return wrong;
    }
}
