/*
 * Registers an operator command that advances one player's character to a chosen story point in a
 * test world by completing every quest before that point. run resolves the point name, reads the
 * target's stats and quest data, and passes the world name, the point, whether a character exists
 * and a past-the-point flag to refusal; any reason it returns stops the command. Without confirm
 * it only previews the quest count; with confirm it completes the quests from toComplete, which
 * walks the sagas chosen by orderOf, writes storyStart TEST and a reason into the prologue record,
 * then syncs quest state and saga eras. pastPoint keeps a start from moving a character back, and
 * selfTest checks the pure helpers against small made-up saga maps.
 */
package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.menu.Films;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The operator's test start: every quest before a point is completed without rewards and the story start is
 * written as TEST, so the next quest can be tested without playing the earlier ones. It works only in a test
 * world (its name begins with "Test") - never in a world that is played.
 */
public final class TestStart {

    /**
     * A test start point: the quest that is next; everything before it is completed.
     */
    public enum Point {
        /**
         * Each constant pairs a command name (its lower-cased name) with the quest key,
         * "saga:number", that should be next after the test start. The declaration order is not
         * story order, e.g. ROSHI follows TOP_END; it only sets the order of suggestions and of
         * the lookup in point(). orderOf relies on the colon in every key.
         */
        RADITZ("saiyan_saga:1"),
        WILDS("saiyan_saga:2"),
        ARRIVAL("saiyan_saga:7"),
        YAMCHA("classic_saga:4"),
        OOZARU("classic_saga:5"),
        CLASSIC52("classic_saga:52"),
        SAIYAN_END("saiyan_saga:16"),
        FRIEZA_END("frieza_saga:16"),
        ANDROID_END("android_saga:15"),
        FUTURE_END("future_saga:7"),
        BUU_END("buu_saga:35"),
        TOP_END("dmzsparking_s5_top:35"),
        ROSHI("classic_saga:6"),
        BUDOKAI21("classic_saga:9"),
        RED_RIBBON("classic_saga:13"),
        TAO_KORIN("classic_saga:18"),
        BABA("classic_saga:23"),
        BUDOKAI22("classic_saga:30"),
        PICCOLO("classic_saga:37"),
        YAJIROBE("classic_saga:38"),
        FINALE("classic_saga:46"),
        NAMEK("frieza_saga:1"),
        ZARBON("frieza_saga:5"),
        GINYU("frieza_saga:7"),
        FRIEZA("frieza_saga:12"),
        VILLAGE("frieza_saga:17"),
        GURU("frieza_saga:18"),
        MACHINE("frieza_saga:20"),
        NAIL("frieza_saga:21"),
        PORUNGA("frieza_saga:22"),
        TRUNKS("android_saga:1"),
        ANDROIDS("android_saga:5"),
        CELL("android_saga:10"),
        CELL_GAMES("android_saga:13"),
        BABIDI("buu_saga:10"),
        MAJIN_BUU("buu_saga:14"),
        FUSION("buu_saga:19"),
        FUTURE("future_saga:1"),
        FUTURE_ANDROIDS("future_saga:3"),
        FUTURE_CELL("future_saga:6"),
        BUDOKAI25("buu_saga:4"),
        Z_SWORD("buu_saga:24"),
        SUPER_BUU("buu_saga:25"),
        KID_BUU("buu_saga:29"),
        UUB("gt_saga:1"),
        BABY("gt_saga:10"),
        HELL("gt_saga:23"),
        SHADOW_DRAGONS("gt_saga:31"),
        OMEGA("gt_saga:39"),
        DAIMA("daima_saga:1"),
        DEMON_REALM("daima_saga:5"),
        SECOND_WORLD("daima_saga:10"),
        GOMAH("daima_saga:13"),
        BEERUS("dmzsparking_s1_beerus:1"),
        ROF("dmzsparking_s2_rof:1"),
        U6("dmzsparking_s3_u7vsu6:1"),
        BLACK("dmzsparking_s4_black:1"),
        TOP("dmzsparking_s5_top:1"),
        TOP_VOID("dmzsparking_s5_top:14"),
        /**
         * Keys starting with "movies_saga:" make a film point: toComplete then keeps every earlier
         * film quest instead of only movies_saga:1, and orderOf adds no own saga after the films.
         */
        DEAD_ZONE("movies_saga:1"),
        WORLDS_STRONGEST("movies_saga:4"),
        TREE_OF_MIGHT("movies_saga:7"),
        LORD_SLUG("movies_saga:11"),
        COOLERS_REVENGE("movies_saga:14"),
        RETURN_OF_COOLER("movies_saga:17"),
        SUPER_ANDROID_13("movies_saga:20"),
        BROLY_LEGENDARY("movies_saga:23"),
        BOJACK_UNBOUND("movies_saga:26"),
        BROLY_SECOND_COMING("movies_saga:30"),
        BIO_BROLY("movies_saga:33"),
        FUSION_REBORN("movies_saga:35"),
        WRATH_OF_THE_DRAGON("movies_saga:38"),
        /**
         * For a point outside movies_saga whose saga MovieScenes.needs maps to a film saga,
         * orderOf places its own saga, and any sagas before it in SagaOrder.AFTER, after
         * movies_saga.
         */
        SUPER_BROLY("dmzsparking_s6_broly:1"),
        SUPER_HERO("dmzsparking_s7_superhero:1");

        /**
         * The quest key that must stay open: toComplete collects keys up to it, and pastPoint
         * treats it and everything after it as already reached.
         */
        final String next;

        Point(String next) {
            this.next = next;
        }

        public String next() {
            return next;
        }
    }

    /**
     * No instances; every member is static.
     */
    private TestStart() {
    }

    /** The command node: storytest &lt;point&gt; &lt;player&gt; [confirm], at the operator level (2). */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Built as storytest, then a word argument for the point, then a player argument. Ending
        // at the player runs a preview (confirmed false); adding the literal confirm runs the real
        // start. The point is a plain word, so an unknown name is not rejected by the parser but
        // reaches run and is refused there.
        return Commands.m_82127_("storytest")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("point", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            // Suggests every constant's lower-cased name; point() accepts any
                            // case, so both the suggestions and names typed in other case resolve.
                            for (Point point : Point.values()) {
                                builder.suggest(point.name().toLowerCase(Locale.ROOT));
                            }
                            return builder.buildFuture();
                        })
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> run(context.getSource(),
                                        StringArgumentType.getString(context, "point"),
                                        EntityArgument.m_91474_(context, "player"), false))
                                .then(Commands.m_82127_("confirm")
                                        .executes(context -> run(context.getSource(),
                                                StringArgumentType.getString(context, "point"),
                                                EntityArgument.m_91474_(context, "player"), true)))));
    }

    /** The point named, ignoring case and surrounding spaces, or null. */
    public static Point point(String raw) {
        // Linear scan over all constants using equalsIgnoreCase; trim lets "arrival " match
        // ARRIVAL, and a null raw is compared as an empty string, which equals no constant's name.
        for (Point point : Point.values()) {
            if (point.name().equalsIgnoreCase(raw == null ? "" : raw.trim())) {
                return point;
            }
        }
        // Reached for any unmatched name, e.g. "nappa"; run hands this null on to refusal.
        return null;
    }

    /**
     * Why the test start is refused - the test world, the point and the character are checked before anything is
     * done, in this order; null when it can be done. The world: a test start is only ever for a test world, never
     * for a world that is played. The character: a test start presumes there is something to test.
     * The point: a point it cannot name, and any point the character is already at or past - never back.
     */
    public static String refusal(String worldName, Point point, boolean hasCharacter, boolean pastPoint) {
        // The world check comes first and lower-cases before testing the prefix, so "Test Raditz"
        // and "test copy" pass while "New World" and "Lauf B Test" are refused; a null world name
        // is refused as well.
        if (worldName == null || !worldName.toLowerCase(Locale.ROOT).startsWith("test")) {
            return "Only in a test world (its name begins with 'Test') - never in a world that is played.";
        }
        // An unknown point is reported before the character check, so a bad name is explained even
        // for a player without a character.
        if (point == null) {
            return "Unknown point - use "
                    + "raditz, wilds, arrival, yamcha, oozaru, roshi, budokai21, classic52, namek, zarbon, "
                    + "ginyu, frieza, saiyan_end, frieza_end, android_end, future_end, buu_end, top_end or "
                    + "yajirobe.";
        }
        // hasCharacter is worked out by the caller; a player with no stats at all also arrives
        // here as false.
        if (!hasCharacter) {
            return "This player has no character yet - create it first.";
        }
        // The past flag is computed by the caller; this only turns it into a message naming the
        // quest that would be next.
        if (pastPoint) {
            return "This character is already at or past " + point.next
                    + " - a test start never moves a character back.";
        }
        // null is the only result that lets run go on.
        return null;
    }

    /**
     * The order of sagas everything before the point is taken from: for a point whose film needs a saga, the
     * mandatory chain up to that saga (up to Buu and then GT for GT), the films, and for a point outside the films
     * its own saga with the sagas before it; for a GT or Daima point the mandatory chain up to that saga;
     * otherwise the whole mandatory chain.
     */
    static List<String> orderOf(Point point) {
        // A non-null result from MovieScenes.needs puts the point on the film branch and names the
        // saga its film asks for.
        String film = MovieScenes.needs(point.next);
        if (film != null) {
            // The prefix of MANDATORY up to and including the needed saga; for gt_saga the prefix
            // stops at buu_saga, and gt_saga is appended next. Copying into an ArrayList is
            // required because the adds below would otherwise go through a subList view into
            // MANDATORY itself, or fail. If the saga is not in MANDATORY, indexOf gives -1 and the
            // prefix is empty.
            List<String> out = new ArrayList<>(SagaOrder.MANDATORY.subList(0,
                    SagaOrder.MANDATORY.indexOf("gt_saga".equals(film) ? "buu_saga" : film) + 1));
            if ("gt_saga".equals(film)) {
                out.add("gt_saga");
            }
            // movies_saga always follows the story prefix, so for a film point every earlier film
            // quest lies in the walk.
            out.add("movies_saga");
            // A film-branch point outside movies_saga gets its own saga after the films: when that
            // saga is in SagaOrder.AFTER, every AFTER saga up to and including it is added,
            // otherwise only the saga itself. The saga is the key's text before the colon, e.g.
            // "dmzsparking_s6_broly" for SUPER_BROLY.
            if (!point.next.startsWith("movies_saga:")) {
                String own = point.next.substring(0, point.next.indexOf(':'));
                out.addAll(SagaOrder.AFTER.contains(own)
                        ? SagaOrder.AFTER.subList(0, SagaOrder.AFTER.indexOf(own) + 1)
                        : List.of(own));
            }
            return out;
        }
        // Outside the film branch only a GT or Daima point shortens the chain; it ends at its
        // branch saga, so sagas after that one in MANDATORY are never completed.
        String branch = point.next.startsWith("gt_saga:") ? "gt_saga"
                : point.next.startsWith("daima_saga:") ? "daima_saga" : null;
        if (branch == null) {
            // The list itself, not a copy; selfTest checks this by identity, and callers only read
            // it.
            return SagaOrder.MANDATORY;
        }
        // A subList view whose last entry is the branch saga, e.g. daima_saga for GOMAH; like
        // MANDATORY it is only iterated.
        return SagaOrder.MANDATORY.subList(0, SagaOrder.MANDATORY.indexOf(branch) + 1);
    }

    /**
     * The quests the test start completes: everything before the point, in DragonMineZ' order; for a point
     * outside the films only the first film quest.
     */
    public static List<String> toComplete(Point point, Function<String, List<String>> questsOf) {
        // Keys are collected in the order questsOf returns them within each saga, which need not
        // be numeric: with frieza_saga listed 1, 17, 4, 5, ... the point ZARBON (frieza_saga:5)
        // gets frieza_saga:1, 17 and 4 after the quests of the earlier sagas.
        List<String> out = new ArrayList<>();
        for (String saga : orderOf(point)) {
            // A null list for a saga counts as no quests.
            List<String> quests = questsOf.apply(saga);
            for (String key : quests == null ? List.<String>of() : quests) {
                // Returning on the point's own key ends the walk, so nothing after it in that saga
                // or later sagas is collected; if the key appears nowhere, every key of every saga
                // in the order is returned.
                if (key.equals(point.next)) {
                    return out;
                }
                // For a point outside the films, film quests other than movies_saga:1 are skipped
                // but the walk goes on, so sagas after movies_saga are still collected; e.g.
                // SUPER_HERO is expected to get movies_saga:1 and dmzsparking_s6_broly:1 and :2
                // but not movies_saga:2.
                if (!point.next.startsWith("movies_saga:") && key.startsWith("movies_saga:")
                        && !key.equals("movies_saga:1")) {
                    continue;
                }
                out.add(key);
            }
        }
        return out;
    }

    /**
     * Whether the character stands at or past the point already - seen from his own quests: any quest from the
     * point on, in the given order, that is touched.
     */
    public static boolean pastPoint(Point point, List<String> order, Function<String, List<String>> questsOf,
            Predicate<String> touched) {
        // from latches to true at the point's key and stays true into later sagas, so only keys at
        // or after the point are tested. For ARRIVAL (saiyan_saga:7) with Saiyan quests 1, 6, 7,
        // 8, a touched saiyan_saga:6 gives false and a touched saiyan_saga:8 gives true.
        boolean from = false;
        for (String saga : order) {
            List<String> quests = questsOf.apply(saga);
            // Unlike toComplete, a null list is skipped explicitly here.
            if (quests == null) {
                continue;
            }
            for (String key : quests) {
                // The OR runs before the test, so the point's own key already counts as reached.
                from |= key.equals(point.next);
                if (from && touched.test(key)) {
                    return true;
                }
            }
        }
        // Also the result when the point's key is in none of the listed sagas, since from never
        // becomes true.
        return false;
    }

    /**
     * Returns 0 for a refusal and 1 for both the preview and the finished start; nothing is
     * changed unless refusal returns null and confirmed is true.
     */
    private static int run(net.minecraft.commands.CommandSourceStack source, String raw,
            net.minecraft.server.level.ServerPlayer target, boolean confirmed) {
        // May be null; refusal reports that, and the past check below is not run for a null point.
        Point point = point(raw);
        // The world name that refusal tests for the "test" prefix and that the log lines and the
        // stored reason quote.
        String world = source.m_81377_().m_129910_().m_5462_();
        // data is null when the target carries no stats; hasCharacter is then false and refusal
        // returns early, so the later uses of data and its character only run once data is known
        // to exist.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, target).orElse(null);
        boolean hasCharacter = data != null && data.getStatus() != null
                && data.getStatus().isHasCreatedCharacter();
        // pqd feeds the past check; a quest counts as touched as soon as its status is anything
        // other than NOT_STARTED.
        PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
        boolean past = pqd != null && point != null
                && pastPoint(point, orderOf(point), StoryController::questKeysOf,
                        key -> pqd.getQuestStatus(key) != PlayerQuestData.QuestStatus.NOT_STARTED);
        // All four inputs are gathered before the call, so refusal's order of world, point,
        // character, past holds whichever lookup failed.
        String why = refusal(world, point, hasCharacter, past);
        String who = target.m_36316_().getName();
        // A refusal goes both to the sender as an error and to the log, and leaves the player
        // untouched.
        if (why != null) {
            source.m_81352_(Component.m_237113_(why));
            DMZSparking.LOGGER.info("[Story] test start for {} refused in world '{}': {}", who, world, why);
            return 0;
        }
        // Read before the preview so the preview can say whether the prologue will be set done.
        boolean touchPrologue = StoryPause.mayTouchPrologue(target);
        // The same list is shown by its size in the preview and completed after confirmation.
        List<String> quests = toComplete(point, StoryController::questKeysOf);
        // Without confirm the sender only sees the count, the prologue decision and the next
        // quest; nothing is written.
        if (!confirmed) {
            source.m_288197_(() -> Component.m_237113_("Test start '"
                    + point.name().toLowerCase(Locale.ROOT) + "' for " + who + ": " + quests.size()
                    + " quests completed WITHOUT rewards and without completion events, "
                    + (touchPrologue ? "the prologue set done if it is not"
                            : "the prologue left untouched (prologues are off)")
                    + ", the story start written as TEST - "
                    + point.next + " is next. Add 'confirm' to do it.").m_130940_(ChatFormatting.YELLOW), false);
            return 1;
        }
        // Counts only quests that are registered and not yet completed, so repeating a start on
        // the same character completes nothing twice and reports a smaller number than the
        // preview.
        int completed = 0;
        for (String key : quests) {
            Quest quest = QuestRegistry.getQuest(key);
            if (quest != null && !pqd.isQuestCompleted(key)) {
                // Completes the quest directly in the player's quest data, passing the number of
                // rewards the quest defines.
                pqd.completeWithoutRewards(key, quest.getRewards().size());
                completed++;
            }
        }
        // The record is described before any repair, so the log shows its state from before this
        // start.
        CompoundTag record = PrologueState.tag(target);
        String prologue = PrologueState.describe(record);
        // The repair runs only when mayTouchPrologue allowed it; its result, or the fixed text, is
        // used only in the log line.
        Object repair = touchPrologue
                ? PrologueState.repairLegacy(record, data.getCharacter().getRaceName())
                : "left untouched (prologues off)";
        // When the command's source is a player, the log and the stored reason name that operator;
        // any other source is written as "the console".
        String by = source.m_81373_() instanceof net.minecraft.server.level.ServerPlayer operator
                ? operator.m_36316_().getName() : "the console";
        // Written after the optional repair, so these two entries hold TEST and this reason
        // whatever the repair did to the record; the reason names the point, the operator and the
        // world.
        record.m_128359_("storyStart", StoryProgress.Start.TEST.name());
        record.m_128359_("storyStartWhy", "operator test start '" + point.name().toLowerCase(Locale.ROOT)
                + "' by " + by + " in test world '" + world + "'");
        // Both syncs come after every change to quests and record, so what they send reflects the
        // finished start.
        QuestService.syncQuestState(target);
        SagaEras.sync(target, "");
        // completed changes in the loop and so cannot be read inside the message lambda below;
        // done is its effectively final copy.
        int done = completed;
        DMZSparking.LOGGER.info("[Story] test start '{}' for {} by {} in test world '{}': {} quest(s) completed "
                        + "without rewards and without completion events (none seen live), prologue {} (before: {}), "
                        + "story start TEST - {} is next.",
                point.name().toLowerCase(Locale.ROOT), who, by, world, done, repair, prologue, point.next);
        // Reports the number of quests actually completed, which can be lower than the preview's
        // count.
        source.m_288197_(() -> Component.m_237113_("Test start done for " + who + ": " + done
                + " quest(s) completed without rewards; " + point.next + " is next.").m_130940_(ChatFormatting.AQUA), true);
        return 1;
    }

    /**
     * Self-test over pure data: the refusals, the names of the points, the quests each point completes, the
     * past-the-point check off the player's own quests, the saga order of each point, the films of the menu and
     * that a test start is driven by the story. Returns the failures; empty means pass.
     */
    public static List<String> selfTest() {
        // complaints collects one message per failed group of checks; most groups run the pure
        // helpers against small made-up saga maps, so no registry or world is needed.
        List<String> complaints = new ArrayList<>();
        // Two-saga fixture: Classic with quests 1 and 52, Saiyan with 1, 6, 7, 8; RADITZ
        // (saiyan_saga:1) and ARRIVAL (saiyan_saga:7) both fall inside it.
        Map<String, List<String>> sagas = Map.of(
                "classic_saga", List.of("classic_saga:1", "classic_saga:52"),
                "saiyan_saga", List.of("saiyan_saga:1", "saiyan_saga:6", "saiyan_saga:7", "saiyan_saga:8"));
        // getOrDefault gives an empty list for sagas the fixture lacks, e.g. frieza_saga in the
        // order below.
        Function<String, List<String>> of = saga -> sagas.getOrDefault(saga, List.of());
        // This order is passed straight to pastPoint, so those checks do not depend on orderOf.
        List<String> order = List.of("classic_saga", "saiyan_saga", "frieza_saga");
        // The refusals: world first, then point, then character, never back. Only a world whose name begins
        // with Test allows a test start.
        if (refusal("New World", Point.RADITZ, true, false) == null
                || refusal("Lauf B Test", Point.RADITZ, true, false) == null
                || refusal("Test Raditz", Point.RADITZ, true, false) != null
                || refusal("test copy", Point.ARRIVAL, true, false) != null
                || refusal("Test", null, true, false) == null
                || refusal("Test", Point.RADITZ, false, false) == null
                || refusal("Test", Point.RADITZ, true, true) == null) {
            // The seven calls above cover each refusal reason once plus two accepted worlds; any
            // wrong answer adds this one complaint.
            complaints.add("the test start is not refused outside a 'Test' world, without a character, "
                    + "for an unknown point or past the point");
        }
        // The points on the line: everything before the point is completed, the point itself is not.
        if (!toComplete(Point.RADITZ, of).equals(List.of("classic_saga:1", "classic_saga:52"))
                || !toComplete(Point.ARRIVAL, of).equals(List.of(
                "classic_saga:1", "classic_saga:52", "saiyan_saga:1", "saiyan_saga:6"))) {
            // Expected for ARRIVAL: the walk takes classic 1 and 52, then saiyan 1 and 6, and
            // stops at 7, so 8 is never collected.
            complaints.add("the test start completes other quests than Classic (and Saiyan 1-6 for the arrival)");
        }
        // Where the character already is, seen from his own quests - from the exact point on, not before it.
        if (!pastPoint(Point.RADITZ, order, of, key -> "saiyan_saga:1".equals(key))
                || pastPoint(Point.RADITZ, order, of, key -> "classic_saga:52".equals(key))
                || pastPoint(Point.ARRIVAL, order, of, key -> "saiyan_saga:6".equals(key))
                || !pastPoint(Point.ARRIVAL, order, of, key -> "saiyan_saga:8".equals(key))
                || point("Raditz") != Point.RADITZ || point("arrival ") != Point.ARRIVAL || point("nappa") != null) {
            // For RADITZ a touched saiyan_saga:1 is the point itself and counts, while
            // classic_saga:52 lies before it and does not.
            complaints.add("a character already at or past the point is not recognised, or the points are not read");
        }
        // The wilds point: Classic and Raditz before it, nothing after.
        Map<String, List<String>> wild = Map.of(
                "classic_saga", List.of("classic_saga:1", "classic_saga:52"),
                "saiyan_saga", List.of("saiyan_saga:1", "saiyan_saga:2", "saiyan_saga:6"));
        // Saiyan here holds 1, 2 and 6, so WILDS (saiyan_saga:2) should complete only Classic and
        // saiyan_saga:1, and a touched 2 or 6 is past it while a touched 1 is not.
        Function<String, List<String>> ofWild = saga -> wild.getOrDefault(saga, List.of());
        if (point("wilds") != Point.WILDS
                || !toComplete(Point.WILDS, ofWild).equals(List.of(
                        "classic_saga:1", "classic_saga:52", "saiyan_saga:1"))
                || !pastPoint(Point.WILDS, order, ofWild, key -> "saiyan_saga:6".equals(key))
                || !pastPoint(Point.WILDS, order, ofWild, key -> "saiyan_saga:2".equals(key))
                || pastPoint(Point.WILDS, order, ofWild, key -> "saiyan_saga:1".equals(key))) {
            complaints.add("the wilds test point completes other quests than Classic and Raditz, or a "
                    + "character at or past Piccolo's house is not seen");
        }
        // The early Classic points: Yamcha is 4, Oozaru 5.
        Map<String, List<String>> classic = Map.of(
                "classic_saga", List.of("classic_saga:1", "classic_saga:2", "classic_saga:3",
                        "classic_saga:4", "classic_saga:5", "classic_saga:6"),
                "saiyan_saga", List.of("saiyan_saga:1"));
        // Six Classic quests in a row: YAMCHA (classic_saga:4) completes 1-3, OOZARU (5) completes
        // 1-4 and ROSHI (6) completes 1-5; the pastPoint calls use classic_saga alone as the
        // order.
        Function<String, List<String>> ofClassic = saga -> classic.getOrDefault(saga, List.of());
        if (!toComplete(Point.YAMCHA, ofClassic).equals(List.of("classic_saga:1", "classic_saga:2", "classic_saga:3"))
                || !toComplete(Point.OOZARU, ofClassic).equals(List.of(
                        "classic_saga:1", "classic_saga:2", "classic_saga:3", "classic_saga:4"))
                || point("Oozaru") != Point.OOZARU
                || !pastPoint(Point.YAMCHA, List.of("classic_saga"), ofClassic, key -> "classic_saga:5".equals(key))
                || pastPoint(Point.OOZARU, List.of("classic_saga"), ofClassic, key -> "classic_saga:4".equals(key))) {
            complaints.add("the Classic test points complete other quests than those before them, or a later "
                    + "state is not seen");
        }
        // Classic up to the Roshi point, and the names of the later Classic points.
        if (!toComplete(Point.ROSHI, ofClassic).equals(List.of("classic_saga:1", "classic_saga:2",
                        "classic_saga:3", "classic_saga:4", "classic_saga:5"))
                || point("roshi") != Point.ROSHI || point("budokai21") != Point.BUDOKAI21
                || point("red_ribbon") != Point.RED_RIBBON || point("tao_korin") != Point.TAO_KORIN
                || point("baba") != Point.BABA || point("budokai22") != Point.BUDOKAI22
                || point("piccolo") != Point.PICCOLO || point("finale") != Point.FINALE
                || !pastPoint(Point.ROSHI, List.of("classic_saga"), ofClassic, key -> "classic_saga:6".equals(key))
                || pastPoint(Point.ROSHI, List.of("classic_saga"), ofClassic, key -> "classic_saga:5".equals(key))) {
            complaints.add("the Roshi test point completes other quests than Classic 1-5, or a character at 6 "
                    + "is not seen");
        }
        // The late Classic point: 52 itself and anything after it is past the point.
        Map<String, List<String>> late = Map.of(
                "classic_saga", List.of("classic_saga:50", "classic_saga:51", "classic_saga:52"),
                "saiyan_saga", List.of("saiyan_saga:1"));
        // The late fixture begins at Classic 50, so CLASSIC52 completes exactly 50 and 51, and a
        // touched saiyan_saga:1 in a later saga is also past it.
        Function<String, List<String>> ofLate = saga -> late.getOrDefault(saga, List.of());
        List<String> lateOrder = List.of("classic_saga", "saiyan_saga");
        if (!toComplete(Point.CLASSIC52, ofLate).equals(List.of("classic_saga:50", "classic_saga:51"))
                || point("classic52") != Point.CLASSIC52
                || !pastPoint(Point.CLASSIC52, lateOrder, ofLate, key -> "classic_saga:52".equals(key))
                || !pastPoint(Point.CLASSIC52, lateOrder, ofLate, key -> "saiyan_saga:1".equals(key))
                || pastPoint(Point.CLASSIC52, lateOrder, ofLate, key -> "classic_saga:51".equals(key))) {
            complaints.add("the test point before Classic 52 completes other quests than 1-51, or a character "
                    + "at or past 52 is not seen");
        }
        // A saga-end point: everything of that saga before its end, nothing after it.
        Map<String, List<String>> ends = Map.of(
                "classic_saga", List.of("classic_saga:52"),
                "saiyan_saga", List.of("saiyan_saga:1", "saiyan_saga:16"),
                "frieza_saga", List.of("frieza_saga:1", "frieza_saga:16"),
                "android_saga", List.of("android_saga:1"));
        // ends::get returns null for any saga missing from the map, so these checks also run
        // toComplete's null-as-empty path and pastPoint's skip.
        Function<String, List<String>> ofEnds = ends::get;
        if (!toComplete(Point.FRIEZA_END, ofEnds).equals(List.of(
                        "classic_saga:52", "saiyan_saga:1", "saiyan_saga:16", "frieza_saga:1"))
                || point("buu_end") != Point.BUU_END
                || !pastPoint(Point.SAIYAN_END, SagaOrder.MANDATORY, ofEnds, key -> "android_saga:1".equals(key))
                || pastPoint(Point.FRIEZA_END, SagaOrder.MANDATORY, ofEnds, key -> "frieza_saga:1".equals(key))) {
            complaints.add("a saga-end test point completes other quests than all before it, or a later "
                    + "state is not seen");
        }
        // Namek in DragonMineZ' order, which is not the order of the numbers.
        Map<String, List<String>> namek = Map.of(
                "classic_saga", List.of("classic_saga:52"),
                "saiyan_saga", List.of("saiyan_saga:16"),
                "frieza_saga", List.of("frieza_saga:1", "frieza_saga:17", "frieza_saga:4", "frieza_saga:5",
                        "frieza_saga:19", "frieza_saga:7", "frieza_saga:11", "frieza_saga:22", "frieza_saga:12",
                        "frieza_saga:16"));
        // Frieza quests out of numeric order: ZARBON (5) must get 1, 17 and 4; GINYU (7) must
        // include 19, listed before 7; a touched 11, listed after 7, is past GINYU while 19 is
        // not.
        Function<String, List<String>> ofNamek = saga -> namek.getOrDefault(saga, List.of());
        if (!toComplete(Point.NAMEK, ofNamek).equals(List.of("classic_saga:52", "saiyan_saga:16"))
                || !toComplete(Point.ZARBON, ofNamek).equals(List.of("classic_saga:52", "saiyan_saga:16",
                        "frieza_saga:1", "frieza_saga:17", "frieza_saga:4"))
                || !toComplete(Point.GINYU, ofNamek).contains("frieza_saga:19")
                || toComplete(Point.GINYU, ofNamek).contains("frieza_saga:7")
                || !toComplete(Point.FRIEZA, ofNamek).contains("frieza_saga:22")
                || toComplete(Point.FRIEZA, ofNamek).contains("frieza_saga:12")
                || point("namek") != Point.NAMEK || point("frieza") != Point.FRIEZA
                || !pastPoint(Point.GINYU, order, ofNamek, key -> "frieza_saga:11".equals(key))
                || pastPoint(Point.GINYU, order, ofNamek, key -> "frieza_saga:19".equals(key))) {
            complaints.add("a Namek test point completes other quests than all before it in DragonMineZ' "
                    + "order, or a later state is not seen");
        }
        // The whole Frieza saga in DragonMineZ' order.
        Map<String, List<String>> whole = Map.of(
                "classic_saga", List.of("classic_saga:52"),
                "saiyan_saga", List.of("saiyan_saga:16"),
                "frieza_saga", Stream.of(1, 17, 2, 3, 4, 5, 18, 6, 19, 7, 8, 9, 10, 11, 20, 21, 22, 12, 13, 14,
                                15, 16).map(n -> "frieza_saga:" + n).toList());
        // The full Frieza list of 22 quests in listed order; e.g. MACHINE (frieza_saga:20) must
        // include 11, which precedes 20 in the list, but not 20 itself.
        Function<String, List<String>> ofWhole = saga -> whole.getOrDefault(saga, List.of());
        if (!toComplete(Point.VILLAGE, ofWhole).equals(List.of("classic_saga:52", "saiyan_saga:16", "frieza_saga:1"))
                || !toComplete(Point.GURU, ofWhole).contains("frieza_saga:5")
                || toComplete(Point.GURU, ofWhole).contains("frieza_saga:6")
                || !toComplete(Point.MACHINE, ofWhole).contains("frieza_saga:11")
                || toComplete(Point.MACHINE, ofWhole).contains("frieza_saga:20")
                || !toComplete(Point.NAIL, ofWhole).contains("frieza_saga:20")
                || toComplete(Point.NAIL, ofWhole).contains("frieza_saga:21")
                || !toComplete(Point.PORUNGA, ofWhole).contains("frieza_saga:21")
                || toComplete(Point.PORUNGA, ofWhole).contains("frieza_saga:22")
                || toComplete(Point.PORUNGA, ofWhole).contains("frieza_saga:12")
                || point("porunga") != Point.PORUNGA || point("village") != Point.VILLAGE) {
            complaints.add("a DS6 Namek test point completes other quests than all before it in DragonMineZ' "
                    + "order");
        }
        // The android saga in DragonMineZ' order.
        Map<String, List<String>> android = Map.of(
                "classic_saga", List.of("classic_saga:52"),
                "saiyan_saga", List.of("saiyan_saga:16"),
                "frieza_saga", List.of("frieza_saga:16"),
                "android_saga", Stream.of(1, 2, 16, 3, 4, 17, 5, 6, 18, 7, 8, 9, 19, 10, 11, 20, 12, 21, 22, 13,
                                14, 15).map(n -> "android_saga:" + n).toList());
        // Android quests 16-22 are interleaved; CELL (android_saga:10) must include 19, listed
        // before 10, and a touched 11, listed after 10, counts as past.
        Function<String, List<String>> ofAndroid = saga -> android.getOrDefault(saga, List.of());
        List<String> androidOrder = List.of("classic_saga", "saiyan_saga", "frieza_saga", "android_saga");
        if (!toComplete(Point.TRUNKS, ofAndroid).equals(
                        List.of("classic_saga:52", "saiyan_saga:16", "frieza_saga:16"))
                || !toComplete(Point.ANDROIDS, ofAndroid).contains("android_saga:17")
                || toComplete(Point.ANDROIDS, ofAndroid).contains("android_saga:5")
                || !toComplete(Point.CELL, ofAndroid).contains("android_saga:19")
                || toComplete(Point.CELL, ofAndroid).contains("android_saga:10")
                || !toComplete(Point.CELL_GAMES, ofAndroid).contains("android_saga:22")
                || toComplete(Point.CELL_GAMES, ofAndroid).contains("android_saga:13")
                || !pastPoint(Point.CELL, androidOrder, ofAndroid, key -> "android_saga:11".equals(key))
                || pastPoint(Point.CELL, androidOrder, ofAndroid, key -> "android_saga:19".equals(key))
                || point("cell_games") != Point.CELL_GAMES || point("trunks") != Point.TRUNKS) {
            complaints.add("a DS7 android test point completes other quests than all before it in "
                    + "DragonMineZ' order");
        }
        // The Buu saga in DragonMineZ' order.
        Function<String, List<String>> ofBuu = saga -> "android_saga".equals(saga) ? List.of("android_saga:15")
                : "buu_saga".equals(saga) ? Stream.of(1, 36, 2, 3, 4, 37, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
                        16, 38, 17, 18, 19, 39, 20, 21, 22, 23, 24, 40, 25, 26, 27, 28, 41, 29, 30, 42, 31, 32,
                        33, 34, 35).map(n -> "buu_saga:" + n).toList() : List.of();
        // Buu quests 36-42 are interleaved; BABIDI (buu_saga:10) must include 37 and 9, while
        // BUDOKAI25 (buu_saga:4) must stop before 37, which follows 4 in the list.
        List<String> buuOrder = List.of("android_saga", "buu_saga");
        if (!toComplete(Point.BABIDI, ofBuu).contains("buu_saga:9")
                || !toComplete(Point.BABIDI, ofBuu).contains("buu_saga:37")
                || toComplete(Point.BABIDI, ofBuu).contains("buu_saga:10")
                || !toComplete(Point.MAJIN_BUU, ofBuu).contains("buu_saga:13")
                || toComplete(Point.MAJIN_BUU, ofBuu).contains("buu_saga:14")
                || !toComplete(Point.FUSION, ofBuu).contains("buu_saga:38")
                || !toComplete(Point.FUSION, ofBuu).contains("buu_saga:18")
                || toComplete(Point.FUSION, ofBuu).contains("buu_saga:19")
                || !pastPoint(Point.MAJIN_BUU, buuOrder, ofBuu, key -> "buu_saga:16".equals(key))
                || pastPoint(Point.MAJIN_BUU, buuOrder, ofBuu, key -> "buu_saga:13".equals(key))
                || point("majin_buu") != Point.MAJIN_BUU || point("fusion") != Point.FUSION
                || point("babidi") != Point.BABIDI) {
            complaints.add("a DS9 Buu test point completes other quests than all before it in DragonMineZ' "
                    + "order");
        }
        // The other Buu points in the same order.
        if (!toComplete(Point.BUDOKAI25, ofBuu).contains("buu_saga:3")
                || toComplete(Point.BUDOKAI25, ofBuu).contains("buu_saga:4")
                || toComplete(Point.BUDOKAI25, ofBuu).contains("buu_saga:37")
                || !toComplete(Point.Z_SWORD, ofBuu).contains("buu_saga:23")
                || toComplete(Point.Z_SWORD, ofBuu).contains("buu_saga:24")
                || !toComplete(Point.SUPER_BUU, ofBuu).contains("buu_saga:40")
                || toComplete(Point.SUPER_BUU, ofBuu).contains("buu_saga:25")
                || !toComplete(Point.KID_BUU, ofBuu).contains("buu_saga:41")
                || toComplete(Point.KID_BUU, ofBuu).contains("buu_saga:29")
                || toComplete(Point.KID_BUU, ofBuu).contains("buu_saga:42")
                || !pastPoint(Point.SUPER_BUU, buuOrder, ofBuu, key -> "buu_saga:28".equals(key))
                || pastPoint(Point.SUPER_BUU, buuOrder, ofBuu, key -> "buu_saga:24".equals(key))
                || point("budokai25") != Point.BUDOKAI25 || point("z_sword") != Point.Z_SWORD
                || point("super_buu") != Point.SUPER_BUU || point("kid_buu") != Point.KID_BUU) {
            complaints.add("a DS10 Buu test point completes other quests than all before it in DragonMineZ' "
                    + "order");
        }
        // GT after the main story up to Buu, without the Super sagas.
        Function<String, List<String>> ofGt = saga -> "buu_saga".equals(saga) ? List.of("buu_saga:1", "buu_saga:35")
                : "gt_saga".equals(saga) ? IntStream.rangeClosed(1, 46).mapToObj(n -> "gt_saga:" + n).toList()
                : "dmzsparking_s1_beerus".equals(saga) ? List.of("dmzsparking_s1_beerus:1") : List.of();
        // Only buu_saga, gt_saga and the first Super saga hold quests here, so UUB (gt_saga:1)
        // must come out as exactly the two Buu quests and the Beerus quest must stay out of every
        // GT result.
        if (!toComplete(Point.UUB, ofGt).equals(List.of("buu_saga:1", "buu_saga:35"))
                || !toComplete(Point.BABY, ofGt).contains("gt_saga:9")
                || toComplete(Point.BABY, ofGt).contains("gt_saga:10")
                || !toComplete(Point.SHADOW_DRAGONS, ofGt).contains("gt_saga:30")
                || toComplete(Point.SHADOW_DRAGONS, ofGt).contains("gt_saga:31")
                || !toComplete(Point.OMEGA, ofGt).contains("gt_saga:38")
                || toComplete(Point.OMEGA, ofGt).contains("gt_saga:39")
                || !toComplete(Point.HELL, ofGt).contains("gt_saga:22")
                || toComplete(Point.HELL, ofGt).contains("gt_saga:23")
                || point("hell") != Point.HELL
                // Nothing of Beerus before a GT point.
                || toComplete(Point.OMEGA, ofGt).contains("dmzsparking_s1_beerus:1")
                || orderOf(Point.OMEGA).contains("dmzsparking_s1_beerus")
                // A point outside GT and Daima keeps the whole mandatory chain.
                || !orderOf(Point.FUSION).equals(SagaOrder.MANDATORY)
                || point("shadow_dragons") != Point.SHADOW_DRAGONS || point("uub") != Point.UUB
                || !pastPoint(Point.BABY, orderOf(Point.BABY), ofGt, key -> "gt_saga:12".equals(key))
                || pastPoint(Point.BABY, orderOf(Point.BABY), ofGt, key -> "gt_saga:9".equals(key))
                || pastPoint(Point.UUB, orderOf(Point.UUB), ofGt, key -> "dmzsparking_s1_beerus:1".equals(key))
                // The GT order runs through Daima.
                || !orderOf(Point.UUB).contains("daima_saga")) {
            complaints.add("a DS12 GT test point completes other quests than the main story up to Buu, "
                    + "Daima and GT before it");
        }
        // Daima after the main story up to Buu, without the Super sagas.
        Function<String, List<String>> ofDaima = saga -> "buu_saga".equals(saga) ? List.of("buu_saga:1", "buu_saga:35")
                : "daima_saga".equals(saga) ? IntStream.rangeClosed(1, 17).mapToObj(n -> "daima_saga:" + n).toList()
                : SagaOrder.isMandatory(saga) ? List.of(saga + ":1") : List.of();
        // Every other mandatory saga gets the single quest ":1", so DAIMA must include
        // classic_saga:1 and buu_saga:35 but no Daima quest, and GOMAH (daima_saga:13) must
        // include 12 but not 13.
        List<String> daimaAt1 = toComplete(Point.DAIMA, ofDaima);
        List<String> daimaAt13 = toComplete(Point.GOMAH, ofDaima);
        if (!daimaAt1.contains("buu_saga:35") || !daimaAt1.contains("classic_saga:1")
                || daimaAt1.contains("daima_saga:1") || daimaAt1.contains("dmzsparking_s1_beerus:1")
                || daimaAt1.contains("top_saga:1") || !daimaAt13.contains("daima_saga:12")
                || daimaAt13.contains("daima_saga:13")
                || !toComplete(Point.DEMON_REALM, ofDaima).contains("daima_saga:4")
                || toComplete(Point.SECOND_WORLD, ofDaima).contains("daima_saga:10")
                || orderOf(Point.FUSION) != SagaOrder.MANDATORY
                // The Daima order ends with Daima itself.
                || !orderOf(Point.GOMAH).get(orderOf(Point.GOMAH).size() - 1).equals("daima_saga")
                || orderOf(Point.GOMAH).contains("beerus_saga")
                || !pastPoint(Point.GOMAH, orderOf(Point.GOMAH), ofDaima, key -> "daima_saga:14".equals(key))
                || pastPoint(Point.GOMAH, orderOf(Point.GOMAH), ofDaima, key -> "daima_saga:12".equals(key))
                || pastPoint(Point.DAIMA, orderOf(Point.DAIMA), ofDaima, key -> "buu_saga:35".equals(key))
                || point("daima") != Point.DAIMA || point("demon_realm") != Point.DEMON_REALM
                || point("second_world") != Point.SECOND_WORLD || point("gomah") != Point.GOMAH) {
            complaints.add("a DS13 Daima test point completes other quests than the story to Buu and Daima "
                    + "before it, or a later state is not seen");
        }
        // The Super sagas in their own order after Buu.
        Function<String, List<String>> ofSuper = saga -> "buu_saga".equals(saga) ? List.of("buu_saga:35")
                : saga.startsWith("dmzsparking_s") ? IntStream.rangeClosed(1, 20).mapToObj(n -> saga + ":" + n).toList()
                : List.of();
        // Each Super saga holds quests 1-20; superOrder serves only the U6 checks, where a touched
        // Black quest, after U6, is past it and a touched ROF quest, before it, is not.
        List<String> superOrder = List.of("buu_saga", "dmzsparking_s1_beerus", "dmzsparking_s2_rof",
                "dmzsparking_s3_u7vsu6", "dmzsparking_s4_black", "dmzsparking_s5_top");
        if (!toComplete(Point.BEERUS, ofSuper).equals(List.of("buu_saga:35"))
                || toComplete(Point.ROF, ofSuper).contains("dmzsparking_s2_rof:1")
                || !toComplete(Point.ROF, ofSuper).contains("dmzsparking_s1_beerus:7")
                || !toComplete(Point.TOP_VOID, ofSuper).contains("dmzsparking_s5_top:13")
                || toComplete(Point.TOP_VOID, ofSuper).contains("dmzsparking_s5_top:14")
                || !toComplete(Point.BLACK, ofSuper).contains("dmzsparking_s3_u7vsu6:7")
                || !pastPoint(Point.U6, superOrder, ofSuper, key -> "dmzsparking_s4_black:1".equals(key))
                || pastPoint(Point.U6, superOrder, ofSuper, key -> "dmzsparking_s2_rof:7".equals(key))
                || point("beerus") != Point.BEERUS || point("top_void") != Point.TOP_VOID
                || point("u6") != Point.U6) {
            complaints.add("a DS11 Super test point completes other quests than all before it in our "
                    + "sagas' order");
        }
        // The films: the story a film asks for and the films before it; a point outside the films gets only
        // the first film quest.
        Function<String, List<String>> ofFilms = saga -> "movies_saga".equals(saga)
                ? IntStream.rangeClosed(1, 40).mapToObj(n -> "movies_saga:" + n).toList()
                : !saga.startsWith("dmzsparking_s6") && !saga.startsWith("dmzsparking_s7")
                ? List.of(saga + ":1", saga + ":35") : List.of(saga + ":1", saga + ":2");
        // movies_saga holds 1-40, the two Super film sagas quests 1 and 2, every other saga 1 and
        // 35; COOLERS_REVENGE (movies_saga:14) must include 13 but not 14, and SUPER_BROLY must
        // take only movies_saga:1 from the films.
        List<String> cooler = toComplete(Point.COOLERS_REVENGE, ofFilms);
        List<String> broly = toComplete(Point.SUPER_BROLY, ofFilms);
        List<String> hildegarn = toComplete(Point.WRATH_OF_THE_DRAGON, ofFilms);
        if (!cooler.contains("frieza_saga:35") || cooler.contains("android_saga:1")
                || !cooler.contains("movies_saga:13") || cooler.contains("movies_saga:14")
                || !broly.contains("top_saga:35") || !broly.contains("dmzsparking_s5_top:35")
                || !broly.contains("movies_saga:1") || broly.contains("movies_saga:2")
                || broly.contains("dmzsparking_s6_broly:1") || broly.contains("dmzsparking_s7_superhero:1")
                || !hildegarn.contains("gt_saga:35") || hildegarn.contains("beerus_saga:1")
                || !hildegarn.contains("movies_saga:37") || hildegarn.contains("movies_saga:38")
                || orderOf(Point.FUSION) != SagaOrder.MANDATORY
                || !orderOf(Point.SUPER_HERO).get(orderOf(Point.SUPER_HERO).size() - 1).equals("dmzsparking_s7_superhero")
                || !toComplete(Point.SUPER_HERO, ofFilms).contains("dmzsparking_s6_broly:2")
                || toComplete(Point.SUPER_HERO, ofFilms).contains("dmzsparking_s7_superhero:1")
                || !toComplete(Point.DEAD_ZONE, ofFilms).contains("saiyan_saga:35")
                || toComplete(Point.DEAD_ZONE, ofFilms).contains("movies_saga:1")
                || !pastPoint(Point.LORD_SLUG, orderOf(Point.LORD_SLUG), ofFilms,
                        key -> "movies_saga:12".equals(key))
                || pastPoint(Point.LORD_SLUG, orderOf(Point.LORD_SLUG), ofFilms,
                        key -> "movies_saga:10".equals(key))
                || point("super_broly") != Point.SUPER_BROLY || point("fusion_reborn") != Point.FUSION_REBORN
                || point("dead_zone") != Point.DEAD_ZONE) {
            complaints.add("a DS14 film test point completes other quests than the story its film asks for "
                    + "and the films before it");
        }
        // Every film of the menu up to quest 40 has a test point on its first quest.
        for (Films.Film film : Films.FILMS) {
            Point at = point(film.id());
            if (film.first() <= 40 && (at == null || !at.next.equals("movies_saga:" + film.first()))) {
                complaints.add("the DS14 test point " + film.id() + " does not land on its film's first quest "
                        + film.first());
            }
        }
        // The test start arms the story.
        if (!StoryProgress.driven(StoryProgress.Start.TEST)) {
            complaints.add("a test start would not be driven by the story");
        }
        // An empty list means every check passed.
        return complaints;
    }
}
