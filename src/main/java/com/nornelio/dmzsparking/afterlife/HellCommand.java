/*
 * Builds the /hell command tree and its handlers, which probe or build Hell's sites in the running
 * world for testing. Probe, build and gatekeepers first ask refusal, which needs a world name
 * starting with "test" in any case and a loaded otherworld. Building and gatekeepers also need a
 * player source standing in Hell, and building also needs a floor inside the administration's
 * range. The first failing check goes to the caller as a failure and to the log as a warning, and
 * the command returns 0. Otherwise the work runs, is timed where it builds, and the result line is
 * logged and sent to the caller. The command then returns 1, or for probe the number of spots that
 * pass the landing rules.
 */
package com.nornelio.dmzsparking.afterlife;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /hell} - test commands for Hell: probe the sites, build the
 * administration or the quarters, place Goz and Mez and read back the soul
 * file. Building and probing only run in a world whose name begins with
 * "Test"; {@link #refusal} says why not.
 */
public final class HellCommand {

    private HellCommand() {
    }

    /**
     * The quarter and liquid arguments are single words; the suggestions are only offered, and
     * buildQuarter checks whatever word is typed.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("hell")
                .then(Commands.m_82127_("probe")
                        .executes(c -> probe(c.getSource())))
                .then(Commands.m_82127_("build")
                        .executes(c -> build(c.getSource()))
                        .then(Commands.m_82129_("quarter", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82967_(QUARTERS, b))
                                .executes(c -> buildQuarter(c.getSource(),
                                        StringArgumentType.getString(c, "quarter"), "blood"))
                                // Optional lake liquid; blood when left out.
                                .then(Commands.m_82129_("liquid", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82967_(
                                                new String[]{"blood", "water", "lava"}, b))
                                        .executes(c -> buildQuarter(c.getSource(),
                                                StringArgumentType.getString(c, "quarter"),
                                                StringArgumentType.getString(c, "liquid"))))))
                .then(Commands.m_82127_("gatekeepers")
                        .executes(c -> gatekeepers(c.getSource())))
                .then(Commands.m_82127_("souls")
                        .executes(c -> souls(c.getSource())));
    }

    /**
     * Every quarter id in enum order, with "all" last; it feeds the quarter suggestions and the
     * list in the unknown-quarter message.
     */
    private static final String[] QUARTERS = Stream.concat(
                    Arrays.stream(HellQuarters.Quarter.values()).map(q -> q.id),
                    Stream.of("all"))
            .toArray(String[]::new);

    /**
     * Builds one quarter (or, for "all", every quarter with the administration)
     * under the standing player and reports how the landing rules grade its
     * entry.
     */
    private static int buildQuarter(CommandSourceStack source, String id, String liquid) {
        // Quarter.of gives null for an id it doesn't know, and null is also how "all" is carried
        // on, so "all" is excused from the unknown-id refusal.
        HellQuarters.Quarter q = HellQuarters.Quarter.of(id);
        String refusal = refusal(source.m_81377_());
        // Each check runs only while refusal is still null, so the caller sees the first reason
        // that applies: server, quarter id, liquid, player, Hell, then floor.
        if (refusal == null && q == null && !"all".equals(id)) {
            refusal = "No quarter '" + id + "' - one of " + String.join(", ", QUARTERS) + ".";
        }
        if (refusal == null && !"blood".equals(liquid) && !"water".equals(liquid)
                && !"lava".equals(liquid)) {
            refusal = "The lake's liquid is blood, water or lava, not '" + liquid + "'.";
        }
        if (refusal == null && !(source.m_81373_() instanceof ServerPlayer)) {
            refusal = "Only a player can build the probe - it stands where they stand.";
        }
        // The cast only happens once every earlier check, including the instanceof test, has
        // passed.
        ServerPlayer player = refusal == null ? (ServerPlayer) source.m_81373_() : null;
        // notHell replaces refusal outright, which loses nothing because player is non-null only
        // when refusal was null.
        if (player != null) {
            refusal = notHell(player);
        }
        // The floor top is the block just under the player's feet: standing at y 65 gives 64. With
        // no player it is 0, but refusal is already set then and the range check is skipped.
        int floor = player == null ? 0 : player.m_20183_().m_123342_() - 1;
        if (refusal == null && (floor < HellAdministration.FLOOR_MIN || floor > HellAdministration.FLOOR_MAX)) {
            refusal = "The floor would lie at " + floor + "; the plans hold -40 to 76.";
        }
        if (refusal != null) {
            source.m_81352_(Component.m_237113_(refusal));
            DMZSparking.LOGGER.warn("[Hell] test build {} refused for {}: {}", id, source.m_81368_(), refusal);
            return 0;
        }
        ServerLevel level = player.m_284548_();
        int ax = player.m_20183_().m_123341_();
        int az = player.m_20183_().m_123343_();

        // A null quarter here can only mean "all".
        if (q == null) {
            return buildAll(source, player, level, ax, az, floor, liquid);
        }
        // Load the chunks under the quarter before filling it.
        for (int cx = (ax - q.half) >> 4; cx <= (ax + q.half) >> 4; cx++) {
            for (int cz = (az - q.half) >> 4; cz <= (az + q.half) >> 4; cz++) {
                level.m_6325_(cx, cz);
            }
        }

        // The timing covers placing the quarter and its inmates, not the chunk loading above.
        long start = System.nanoTime();
        // Flag 2: send the changes to clients.
        int written = HellQuarters.place(level, q, ax, az, floor, HellQuarters.liquid(liquid), 2);
        HellInmates.probeBuilt(level, q, ax, floor, az);
        long ms = (System.nanoTime() - start) / 1_000_000;

        // Report how the landing rules grade the quarter's entry.
        BlockPos entry = new BlockPos(ax, floor + 1, az + q.entryZ);
        // The proposed site is the quarter's anchor in plan coordinates, not where this test copy
        // stands.
        String line = String.format(Locale.ROOT,
                "[Hell] probe %s built for %s at %d %d %d in %s: floor top %d, liquid %s,"
                        + " %d blocks in %d ms; proposed site %d %d.",
                q.id, source.m_81368_(), ax, floor, az, level.m_46472_().m_135782_(),
                floor, liquid, written, ms, q.anchorX, q.anchorZ);
        // The landing rules grade the facts gathered at the entry, and measure turns spot, caller
        // state and grade into the report line.
        String entryLine = HellSite.measure(level, source.m_81368_(), q.id + " entry", entry,
                player.m_20096_(), HellRules.landing(HellSite.facts(level, entry)));
        DMZSparking.LOGGER.info(line);
        DMZSparking.LOGGER.info(entryLine);
        source.m_288197_(() -> Component.m_237113_(line), false);
        source.m_288197_(() -> Component.m_237113_(entryLine + " (onGround is the caller's own)"), false);
        // The flowers also report the spot where Frieza hangs in the cocoon.
        if (q == HellQuarters.Quarter.FLOWERS) {
            // BOUND is an offset from the quarter's centre, and the spot hangs four blocks above
            // the feet height.
            BlockPos hang = new BlockPos(ax + HellQuarters.BOUND[0],
                    floor + 1 + 4, az + HellQuarters.BOUND[1]);
            String hangLine = HellSite.measure(level, source.m_81368_(), "Frieza in the cocoon", hang,
                    player.m_20096_(), HellRules.landing(HellSite.facts(level, hang)));
            DMZSparking.LOGGER.info(hangLine);
            source.m_288197_(() -> Component.m_237113_(hangLine + " (onGround is the caller's own)"), false);
        }
        // The battlefield also reports its middle.
        if (q == HellQuarters.Quarter.BATTLEFIELD) {
            BlockPos middle = new BlockPos(ax, floor + 1, az);
            String middleLine = HellSite.measure(level, source.m_81368_(),
                    "battlefield middle (GT 23-25)", middle, player.m_20096_(),
                    HellRules.landing(HellSite.facts(level, middle)));
            DMZSparking.LOGGER.info(middleLine);
            source.m_288197_(() -> Component.m_237113_(middleLine + " (onGround is the caller's own)"), false);
        }
        return 1;
    }

    /**
     * Builds the administration at the standing player and every quarter, the
     * ways between them and the gatekeepers around it, all offset from the
     * plan's administration anchor at 0, -600.
     */
    private static int buildAll(CommandSourceStack source, ServerPlayer player, ServerLevel level,
                               int ax, int az, int floor, String liquid) {
        long start = System.nanoTime();
        // The administration fill is bounded 24 blocks to each side of the player, a 49 by 49
        // square.
        int h = 24;
        int written = HellAdministrationFeature.place(level, ax, az, floor,
                ax - h, ax + h, az - h, az + h, 2);
        StringBuilder parts = new StringBuilder("administration " + ax + " " + az);
        for (HellQuarters.Quarter q : HellQuarters.Quarter.values()) {
            // Quarter anchors are plan coordinates in which the administration sits at 0, -600.
            // Adding the player's position and 600 on z moves the plan so its administration lands
            // on the player. A quarter anchored at 100, -500 with the player at 10, 20 lands at
            // 110, 120.
            int qx = ax + q.anchorX;
            int qz = az + q.anchorZ + 600;
            for (int cx = (qx - q.half) >> 4; cx <= (qx + q.half) >> 4; cx++) {
                for (int cz = (qz - q.half) >> 4; cz <= (qz + q.half) >> 4; cz++) {
                    level.m_6325_(cx, cz);
                }
            }
            written += HellQuarters.place(level, q, qx, qz, floor,
                    HellQuarters.liquid(liquid), 2);
            HellInmates.probeBuilt(level, q, qx, floor, qz);
            parts.append(", ").append(q.id).append(' ').append(qx).append(' ').append(qz);
            BlockPos entry = new BlockPos(qx, floor + 1, qz + q.entryZ);
            // These entry reports go only to the log; the caller gets just the summary line.
            DMZSparking.LOGGER.info(HellSite.measure(level, source.m_81368_(), q.id + " entry",
                    entry, player.m_20096_(), HellRules.landing(HellSite.facts(level, entry))));
        }
        // The ways' bounds are plan coordinates: the first two are shifted by the x offset and the
        // last two by the z offset, the same shift the quarters got.
        int[] ways = HellWays.bounds();
        int dx = ax;
        int dz = az + 600;
        written += HellWays.lay(level, List.of(HellQuarters.Quarter.values()),
                dx, dz, ways[0] + dx, ways[1] + dx, ways[2] + dz, ways[3] + dz, 2);
        // Gatekeeper offsets are added without the 600 shift, so they are relative to the
        // administration itself. Both stand one above the floor top, facing yaw 0.
        int[][] keep = HellQuarters.GATEKEEPERS;
        // A null result means both were placed. A reason here does not fail the command; it only
        // shows in the summary.
        String why = HellFigures.placeGatekeepers(level,
                new BlockPos(ax + keep[0][0], floor + 1, az + keep[0][1]),
                new BlockPos(ax + keep[1][0], floor + 1, az + keep[1][1]), 0);
        long ms = (System.nanoTime() - start) / 1_000_000;
        String line = String.format(Locale.ROOT,
                "[Hell] probe view built for %s in %s, floor top %d, liquid %s: %s; %d blocks in %d ms; Goz and Mez %s.",
                source.m_81368_(), level.m_46472_().m_135782_(), floor, liquid, parts, written, ms,
                why == null ? "at the gate" : "refused: " + why);
        DMZSparking.LOGGER.info(line);
        source.m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }

    /**
     * Places Goz and Mez two blocks to either side of the player, facing the
     * player's way.
     */
    private static int gatekeepers(CommandSourceStack source) {
        // Uses the same gate as building, but checks no floor range.
        String refusal = refusal(source.m_81377_());
        if (refusal == null && !(source.m_81373_() instanceof ServerPlayer)) {
            refusal = "Only a player can place Goz and Mez - they stand beside them.";
        }
        if (refusal == null) {
            // Only reached when the source passed the instanceof test above.
            refusal = notHell((ServerPlayer) source.m_81373_());
        }
        if (refusal != null) {
            source.m_81352_(Component.m_237113_(refusal));
            DMZSparking.LOGGER.warn("[Hell] test gatekeepers refused for {}: {}", source.m_81368_(), refusal);
            return 0;
        }
        ServerPlayer player = (ServerPlayer) source.m_81373_();
        // Sideways offset of two blocks, taken from the yaw and rounded to a block.
        float yaw = player.m_146908_();
        double rad = Math.toRadians(yaw);
        // At yaw 0, rx is -2 and rz 0, so Goz lands at +2 on x and Mez at -2. At yaw 45, both
        // parts round from -1.41 to -1, putting the pair one block off diagonally.
        int rx = (int) Math.round(-Math.cos(rad) * 2);
        int rz = (int) Math.round(-Math.sin(rad) * 2);
        BlockPos at = player.m_20183_();
        // Goz takes the negated offset and Mez the offset itself, both at the player's own block
        // height.
        BlockPos goz = at.m_7918_(-rx, 0, -rz);
        BlockPos mez = at.m_7918_(rx, 0, rz);
        String why = HellFigures.placeGatekeepers(player.m_284548_(), goz, mez, yaw);
        String line = String.format(Locale.ROOT,
                "[Hell] gatekeepers for %s: Goz %d %d %d, Mez %d %d %d - %s",
                source.m_81368_(), goz.m_123341_(), goz.m_123342_(), goz.m_123343_(),
                mez.m_123341_(), mez.m_123342_(), mez.m_123343_(), why == null ? "placed" : "refused: " + why);
        DMZSparking.LOGGER.info(line);
        // A refused placement returns the same line as a failure, and the command gives 0.
        if (why != null) {
            source.m_81352_(Component.m_237113_(line));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }

    /** Reads back the player's soul file from their DragonMineZ quests. */
    private static int souls(CommandSourceStack source) {
        // Unlike the other subcommands, this one runs in any world; it only needs a player.
        if (source.m_81373_() instanceof ServerPlayer player) {
            // A player without the stats capability yields null here and falls into the same
            // failure as a missing quest record.
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            PlayerQuestData quests = data == null ? null : data.getPlayerQuestData();
            if (quests == null) {
                source.m_81352_(Component.m_237113_("DragonMineZ has no quest record for "
                        + source.m_81368_() + "."));
                return 0;
            }
            // A quest counts as running while it is accepted.
            Predicate<String> running =
                    k -> quests.getQuestStatus(k) == PlayerQuestData.QuestStatus.ACCEPTED;
            // Both HellSouls calls get the same completed and accepted tests, so the file and the
            // list of souls in Hell read one quest state.
            String file = HellSouls.of(quests::isQuestCompleted, running).toString();
            String hell = String.join(", ", HellSouls.inHell(quests::isQuestCompleted, running));
            String line = "[Hell] soul file of " + source.m_81368_() + ": " + file
                    + " - in Hell: " + (hell.isEmpty() ? "nobody" : hell);
            DMZSparking.LOGGER.info(line);
            source.m_288197_(() -> Component.m_237113_(line), false);
            return 1;
        }
        source.m_81352_(Component.m_237113_("Only a player has a soul file."));
        return 0;
    }

    /** Why the player does not stand in Hell, or {@code null} if they do. */
    private static String notHell(ServerPlayer player) {
        // Hands HellRules three facts: whether the player's level is the otherworld, that level's
        // dimension id as text, and a value from the player's position.
        return HellRules.notHell(HellSiteRecord.isOtherworld(player.m_284548_()),
                player.m_9236_().m_46472_().m_135782_().toString(), player.m_146904_());
    }

    /**
     * Why the test commands may not run on this server, or {@code null} when
     * the world's name begins with "Test" and the otherworld is loaded.
     */
    static String refusal(MinecraftServer server) {
        String world = server.m_129910_().m_5462_();
        // The name is lower-cased before the test, so "TestHell", "testing" and "TESTS" all pass.
        // A null name is refused and printed as null.
        if (world == null || !world.toLowerCase(Locale.ROOT).startsWith("test")) {
            return "Only in a world whose name begins with 'Test' - this one is '" + world + "'.";
        }
        if (HellSite.otherworld(server) == null) {
            return "DragonMineZ' otherworld is not loaded in this world.";
        }
        return null;
    }

    /**
     * Grades the otherworld's sites wherever the caller stands, and returns how many graded spots
     * pass the landing rules.
     */
    private static int probe(CommandSourceStack source) {
        String refusal = refusal(source.m_81377_());
        if (refusal != null) {
            source.m_81352_(Component.m_237113_(refusal));
            DMZSparking.LOGGER.warn("[Hell] test probe refused for {}: {}", source.m_81368_(), refusal);
            return 0;
        }
        ServerLevel level = HellSite.otherworld(source.m_81377_());
        // Decides from the otherworld and two values from its chunk source whether the
        // administration site is free, and at what plinth top.
        HellSiteRecord.Decision decision = HellSiteRecord.of(level, level.m_7726_().m_8481_(),
                level.m_7726_().m_214994_());
        String head = "[Hell] site " + (decision.free() ? "free, plinth top " + decision.floor() : "refused")
                + " - " + decision.why();
        DMZSparking.LOGGER.info(head);
        source.m_288197_(() -> Component.m_237113_(head), false);

        // A refused site measures the ground at the anchor instead of the three spots.
        boolean onGround = source.m_81373_() instanceof ServerPlayer p && p.m_20096_();
        int ok = 0;
        // A free site grades three spots. The courtyard sits at the anchor and the hall at
        // HALL_SPOT from 0, -600, both one above the plinth top. The lodge sits at its own fixed
        // feet height. A refused site gets a single null entry, which the loop turns into a ground
        // measurement.
        BlockPos[] spots = decision.free()
                ? new BlockPos[] {HellSite.anchor(decision.floor() + 1),
                        new BlockPos(HellAdministration.HALL_SPOT[0], decision.floor() + 1,
                                -600 + HellAdministration.HALL_SPOT[1]),
                        new BlockPos(HellAdministration.LODGE_SPOT[0],
                                HellAdministration.LODGE_FEET, -600 + HellAdministration.LODGE_SPOT[1])}
                : new BlockPos[] {null};
        String[] names = {"courtyard", "hall", "lodge"};
        for (int i = 0; i < spots.length; i++) {
            BlockPos feet = spots[i];
            if (feet == null) {
                // -600 >> 4 is -38, the chunk holding z -600 (-600 / 16 is -37.5, floored). It is
                // loaded before HellSite.ground looks there; with no ground found, the spot falls
                // back to the anchor at height 92.
                level.m_6325_(0, -600 >> 4);
                feet = HellSite.ground(level);
                feet = feet == null ? HellSite.anchor(92) : feet;
            } else {
                level.m_6325_(feet.m_123341_() >> 4, feet.m_123343_() >> 4); // force generation
            }
            String rule = HellRules.landing(HellSite.facts(level, feet));
            // For a refused site only index 0 exists, labelled "ground" instead of "courtyard".
            String line = HellSite.measure(level, source.m_81368_(), decision.free() ? names[i] : "ground",
                    feet, onGround, rule);
            DMZSparking.LOGGER.info(line);
            source.m_288197_(() -> Component.m_237113_(line + " (onGround is the caller's own, not the spot's)"), false);
            // A null rule means the spot passes; ok counts passes across both loops and becomes
            // the command's result.
            ok += rule == null ? 1 : 0;
        }
        // Each quarter's own site, graded at its entry.
        for (HellQuarters.Quarter q : HellQuarters.Quarter.values()) {
            // Each quarter is decided at its own site. A free one is graded at its entry, one
            // above its floor top and entryZ along z from its anchor. A refused one only reports
            // why.
            HellSiteRecord.Decision d = HellSiteRecord.of(level, level.m_7726_().m_8481_(),
                    level.m_7726_().m_214994_(), HellSiteRecord.site(q));
            String line;
            if (d.free()) {
                BlockPos entry = new BlockPos(q.anchorX, d.floor() + 1, q.anchorZ + q.entryZ);
                level.m_6325_(entry.m_123341_() >> 4, entry.m_123343_() >> 4);
                String rule = HellRules.landing(HellSite.facts(level, entry));
                line = HellSite.measure(level, source.m_81368_(), q.id + " entry", entry, onGround, rule)
                        + " (onGround is the caller's own, not the spot's)";
                ok += rule == null ? 1 : 0;
            } else {
                line = "[Hell] " + q.id + " site refused - " + d.why();
            }
            DMZSparking.LOGGER.info(line);
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        return ok;
    }

    /**
     * Builds only the administration, centred on the player, with the plinth top under their feet.
     */
    private static int build(CommandSourceStack source) {
        String refusal = refusal(source.m_81377_());
        if (refusal == null && !(source.m_81373_() instanceof ServerPlayer)) {
            refusal = "Only a player can build the probe - it stands where they stand.";
        }
        ServerPlayer player = refusal == null ? (ServerPlayer) source.m_81373_() : null;
        if (player != null) {
            refusal = notHell(player);
        }
        // The plinth top lies just under the player's feet.
        int floor = player == null ? 0 : player.m_20183_().m_123342_() - 1;
        if (refusal == null && (floor < HellAdministration.FLOOR_MIN || floor > HellAdministration.FLOOR_MAX)) {
            refusal = "The plinth would stand at " + floor + "; the plan holds -40 to 76"
                    + " (lodge feet at " + HellAdministration.LODGE_FEET + ").";
        }
        if (refusal != null) {
            source.m_81352_(Component.m_237113_(refusal));
            DMZSparking.LOGGER.warn("[Hell] test build refused for {}: {}", source.m_81368_(), refusal);
            return 0;
        }
        ServerLevel level = player.m_284548_();
        int ax = player.m_20183_().m_123341_();
        int az = player.m_20183_().m_123343_();
        // A 49-block span always touches exactly four chunks per axis, since (s + 48) >> 4 is
        // always (s >> 4) + 3. The loop therefore loads sixteen chunks.
        int h = 24;
        // Load the chunks under the footprint before filling it.
        for (int cx = (ax - h) >> 4; cx <= (ax + h) >> 4; cx++) {
            for (int cz = (az - h) >> 4; cz <= (az + h) >> 4; cz++) {
                level.m_6325_(cx, cz);
            }
        }
        long start = System.nanoTime();
        int written = HellAdministrationFeature.place(level, ax, az, floor,
                ax - h, ax + h, az - h, az + h, 2);
        long ms = (System.nanoTime() - start) / 1_000_000;
        // Lodge feet are reported beside the plinth top because the lodge keeps its own fixed
        // height, whatever floor the player chose.
        String line = String.format(Locale.ROOT,
                "[Hell] probe built for %s at %d %d %d in %s: plinth top %d, lodge feet %d, %d blocks in %d ms.",
                source.m_81368_(), ax, floor, az, level.m_46472_().m_135782_(),
                floor, HellAdministration.LODGE_FEET, written, ms);
        DMZSparking.LOGGER.info(line);
        source.m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }
}
