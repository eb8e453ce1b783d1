package com.nornelio.dmzsparking.afterlife;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.afterlife.client.InmatesClient;
import com.nornelio.dmzsparking.story.Present;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The souls in hell: inmates in the prison cells, punished figures in their
 * own quarters, spectators at the pool during the Kid Buu fight.
 *
 * <p>Who stands where follows the player's quest record, so the prison fills
 * and empties by itself.</p>
 *
 * <p>The figures are staged on the client: the server sends each nearby
 * player what stands where, and the client shows it.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class HellInmates {

    private HellInmates() {}

    /** Where a figure stands - one reading for the staging AND the tests. */
    public record Spot(String type, int dx, int dz, float yaw) {}

    /** A site of a quarter, seen by a probe or read back after a restart. */
    record Prison(ResourceLocation dimension, int x, int floor, int z) {
        /**
         * The floor is not compared. A probe at the same x and z on another floor counts as the
         * same place, so probing 90/40/-40 and then 90/42/-40 leaves only the second.
         */
        boolean same(final Prison other) {
            return dimension.equals(other.dimension) && x == other.x && z == other.z;
        }
    }

    // -- what the staging sends --
    static final int ID = 52;
    static final int NEAR = 40; // blocks, each axis
    static final int NEAR_Y = 30; // blocks, vertically
    static final int EVERY_TICKS = 20;
    static final int MOST = 16;

    /** Figure -> its DragonMineZ saga entity type. */
    static final Map<String, String> TYPE = Map.of(
        "raditz", "dragonminez:saga_raditz",
        "nappa", "dragonminez:saga_nappa",
        "guldo", "dragonminez:saga_guldo",
        "recoome", "dragonminez:saga_recoome",
        "burter", "dragonminez:saga_burter",
        "jeice", "dragonminez:saga_jeice",
        "frieza", "dragonminez:saga_frieza_base",
        "king_cold", "dragonminez:saga_king_cold",
        "cell", "dragonminez:saga_cell_perfect");

    /**
     * The prison's eight cells as {dx, dz}, in order: four on the west side
     * of the corridor, then four on the east side.
     */
    static int[][] cells() {
        // Rows are four blocks apart, so a figure at dz ±1 from a row's middle still lies in that
        // row for cellOf.
        final int[] mids = {-12, -8, -4, 0}; // the cells' rows
        final int[][] out = new int[8][];
        for (int i = 0; i < 4; i++) {
            out[i] = new int[]{-4, mids[i]}; // west side
            out[4 + i] = new int[]{4, mids[i]}; // east side
        }
        return out;
    }

    /** The Ginyu Force share one cell. */
    static final java.util.List<String> GINYU = java.util.List.of(
        "guldo", "recoome", "burter", "jeice");

    /**
     * Figures punished in their own quarter of {@link HellQuarters} - not in
     * the prison, once that quarter is built.
     */
    static final java.util.List<String> PUNISHED = java.util.List.of(
        "frieza", "cell", "king_cold");

    /** The quarter that keeps a punished figure. */
    static HellQuarters.Quarter punishedIn(final String figure) {
        // Any name but "frieza" maps to ICE; only names from PUNISHED are passed here.
        return "frieza".equals(figure) ? HellQuarters.Quarter.FLOWERS : HellQuarters.Quarter.ICE;
    }

    /** Who watches the Kid Buu fight at the pool, in order of the places. */
    static final java.util.List<String> SPECTATORS = java.util.List.of(
        "frieza", "cell", "king_cold", "guldo", "recoome", "burter", "jeice");

    /** The fight's own quests - while one of them runs, the spectators watch. */
    static final java.util.List<String> KID_BUU_FIGHT = java.util.List.of(
        "buu_saga:30", "buu_saga:31", "buu_saga:32", "buu_saga:33", "buu_saga:34");

    /** The red ogre, at the pool and at the cleaner's. */
    static final String OGRE_RED = "dragonminez:saga_ogre_red";
    /** The blue ogre, at the pool. */
    static final String OGRE_BLUE = "dragonminez:saga_ogre_blue";

    /** The quarters whose figures are staged. */
    static final java.util.List<HellQuarters.Quarter> SHOWING = java.util.List.of(
        HellQuarters.Quarter.PRISON, HellQuarters.Quarter.FLOWERS,
        HellQuarters.Quarter.ICE, HellQuarters.Quarter.POOL,
        HellQuarters.Quarter.CLEANER);

    /** The pool's spectators say their line from time to time. */
    static final int COMMENT_TICKS = 200;

    /**
     * Copy-on-write lists, so the tick can iterate over a quarter's sites while a probe is added.
     */
    private static final Map<HellQuarters.Quarter, java.util.List<Prison>> PROBES = new ConcurrentHashMap<>();
    /** The last show sent per player - never send the same twice. */
    private static final Map<java.util.UUID, String> SENT = new HashMap<>();
    /** How many times each player has been spoken to at the pool. */
    private static final Map<java.util.UUID, Integer> SAID = new HashMap<>();

    /**
     * Written by register() and read on every tick; volatile so the tick sees it once set.
     */
    private static volatile SimpleChannel channel;

    // ---- the model: pure, checked by check() ----

    /** The prison's inmates in a world with no other quarter built. */
    public static java.util.List<Spot> spots(final Predicate<String> completed,
                                             final Predicate<String> running) {
        return spots(HellQuarters.Quarter.PRISON, completed, running, java.util.Set.of());
    }

    /** The Kid Buu fight is on while any of its quests runs and is not completed. */
    static boolean watching(final Predicate<String> completed, final Predicate<String> running) {
        // An accepted quest that is also completed does not count. Completing buu_saga:34 ends the
        // watch even if its status still reads accepted.
        return KID_BUU_FIGHT.stream().anyMatch(q -> running.test(q) && !completed.test(q));
    }

    /** The figures standing in one quarter. Spectators and punished figures
     *  leave the cells only where their quarter is built; elsewhere they
     *  stay in the prison. */
    public static java.util.List<Spot> spots(final HellQuarters.Quarter q,
                                             final Predicate<String> completed,
                                             final Predicate<String> running,
                                             final java.util.Set<HellQuarters.Quarter> built) {
        final java.util.List<String> inHell = HellSouls.inHell(completed, running);
        // Spectators: only while the fight runs and the pool is built
        final java.util.List<String> watch = new java.util.ArrayList<>();
        // Spectators need both the pool built and a fight quest running. If the fight runs without
        // a pool, they stay in the prison or their own quarter.
        if (built.contains(HellQuarters.Quarter.POOL) && watching(completed, running)) {
            SPECTATORS.stream().filter(inHell::contains).forEach(watch::add);
        }
        // Punished figures: only where their quarter is built and they are not watching
        final java.util.List<String> punished = new java.util.ArrayList<>();
        // Watching comes before punishment: during the fight with the pool built, Frieza stands at
        // the pool, not in the flowers. A punished figure whose quarter is not built stays in a
        // cell.
        PUNISHED.stream()
            .filter(f -> inHell.contains(f) && !watch.contains(f) && built.contains(punishedIn(f)))
            .forEach(punished::add);
        final java.util.List<Spot> out = new java.util.ArrayList<>();
        switch (q) {
            case PRISON -> {
                // The prison takes everyone in hell who neither watches nor is punished elsewhere.
                // Each soul therefore stands in exactly one quarter for every combination of built
                // quarters.
                final java.util.List<String> cells = new java.util.ArrayList<>(inHell);
                cells.removeAll(watch);
                cells.removeAll(punished);
                return prison(cells);
            }
            case FLOWERS -> { // Frieza - or no one here
                if (punished.contains("frieza"))
                    out.add(new Spot(TYPE.get("frieza"), HellQuarters.BOUND[0], HellQuarters.BOUND[1], 0f));
            }
            case ICE -> {
                if (punished.contains("cell"))
                    out.add(new Spot(TYPE.get("cell"), HellQuarters.FROZEN[0][0], HellQuarters.FROZEN[0][1], 0f));
                if (punished.contains("king_cold"))
                    out.add(new Spot(TYPE.get("king_cold"), HellQuarters.FROZEN[1][0], HellQuarters.FROZEN[1][1], 0f));
            }
            case POOL -> {
                final int[][] places = HellQuarters.watchers();
                // Stops when either the watchers or the places run out. SPECTATORS order decides
                // who takes which place.
                for (int i = 0; i < watch.size() && i < places.length; i++) {
                    final int[] c = places[i];
                    // Turns each watcher toward the pool's base point. A place at dx 0, dz 5 gives
                    // atan2(0, -5) = 180 degrees, so the figure faces north, back toward the
                    // centre. Another argument order points the figures elsewhere.
                    final float yaw = (float) Math.toDegrees(Math.atan2(c[0], -c[1]));
                    out.add(new Spot(TYPE.get(watch.get(i)), c[0], c[1], yaw));
                }
                // The two ogres always stand at the pool
                out.add(new Spot(OGRE_RED, HellQuarters.POOL_OGRES[0][0],
                    HellQuarters.POOL_OGRES[0][1], 180f));
                out.add(new Spot(OGRE_BLUE, HellQuarters.POOL_OGRES[1][0],
                    HellQuarters.POOL_OGRES[1][1], 180f));
            }
            case CLEANER ->
                out.add(new Spot(OGRE_RED, HellQuarters.CLEANER_OGRE[0],
                    HellQuarters.CLEANER_OGRE[1], 90f));
            default -> { }
        }
        return out;
    }

    /** The prison model: one figure per cell, the Ginyu Force together in one. */
    private static java.util.List<Spot> prison(final java.util.List<String> inHell) {
        final java.util.List<Spot> out = new java.util.ArrayList<>();
        final int[][] cells = cells();
        int cell = 0;
        boolean ginyuPlaced = false;
        for (final String figure : inHell) {
            // Beyond eight cells, further figures are dropped, not stacked. A full file fills six
            // of the eight cells: five figures alone and the Ginyu Force together.
            if (cell >= cells.length) break;
            final int[] c = cells[cell];
            // all face the corridor
            final float yaw = c[0] < 0 ? -90f : 90f;
            // Points away from the corridor: -1 in the west cells, 1 in the east.
            final int inward = c[0] < 0 ? -1 : 1;
            if (GINYU.contains(figure)) {
                // A later Ginyu member takes no cell, because the first one seen already placed
                // all four. The cell index advances once for the whole group.
                if (ginyuPlaced) continue; // already placed with the first member
                ginyuPlaced = true;
                // The members are laid out in pairs. In the west cell at -4/-12, k 0 to 3 land on
                // -4/-13, -4/-11, -6/-13 and -6/-11, all within one row, so cellOf still counts a
                // single cell.
                int k = 0;
                for (final String member : inHell) {
                    if (GINYU.contains(member)) {
                        // two per row, each further row two blocks further in
                        out.add(new Spot(TYPE.get(member),
                            c[0] + inward * 2 * (k / 2), c[1] + (k % 2 == 0 ? -1 : 1), yaw));
                        k++;
                    }
                }
            } else {
                out.add(new Spot(TYPE.get(figure), c[0], c[1], yaw));
            }
            cell++;
        }
        return out;
    }

    /** Checks the model and the record; returns what is wrong, empty when all is well. */
    public static List<String> check() {
        final java.util.List<String> wrong = new java.util.ArrayList<>();
        final Predicate<String> all = q -> true;
        final Predicate<String> none = q -> false;
        // A fresh file shows an empty prison; a full one nine inmates
        final java.util.List<Spot> full = spots(all, none);
        if (!spots(none, none).isEmpty()) wrong.add("a fresh soul file shows inmates");
        // Nine figures: every soul completed, no fight running.
        if (full.size() != 9) wrong.add("a full soul file shows " + full.size() + " inmates, not 9");
        final java.util.Set<String> seen = new java.util.HashSet<>();
        final java.util.Set<String> cellsUsed = new java.util.HashSet<>();
        for (final Spot s : full) {
            if (!seen.add(s.dx() + "," + s.dz())) wrong.add("two inmates on " + s.dx() + "," + s.dz());
            if (s.type() == null) { wrong.add("an inmate without a DragonMineZ figure"); continue; }
            // each stands on a floor with air for body and head...
            for (final int f : HellQuarters.TEST_FLOORS) {
                final var floor = HellQuarters.part(HellQuarters.Quarter.PRISON, s.dx(), f, s.dz(), f);
                final var body = HellQuarters.part(HellQuarters.Quarter.PRISON, s.dx(), f + 1, s.dz(), f);
                final var head = HellQuarters.part(HellQuarters.Quarter.PRISON, s.dx(), f + 2, s.dz(), f);
                if (floor == HellAdministration.Part.AIR || floor == HellAdministration.Part.KEEP
                    || body != HellAdministration.Part.AIR || head != HellAdministration.Part.AIR) {
                    wrong.add(s.type() + " at " + s.dx() + "," + s.dz()
                        + " is no place to stand in a cell (floor " + f + ")");
                    break;
                }
            }
            // ...and inside the cells, never in the corridor
            if (Math.abs(s.dx()) < 3 || Math.abs(s.dx()) > 11)
                wrong.add(s.type() + " stands outside the cells at x " + s.dx());
            cellsUsed.add((s.dx() < 0 ? "w" : "e") + cellOf(s.dz()));
        }
        if (cellsUsed.size() != 6) wrong.add("the full file fills " + cellsUsed.size()
            + " cells, not 6 (five alone, the Ginyu Force together)");

        // The probe record: a replaced probe and broken entries do not come back after a restart
        final ResourceLocation other = new ResourceLocation("dragonminez", "otherworld");
        final Prison ours = new Prison(other, 90, 40, -40);
        final Prison overworldSite = new Prison(new ResourceLocation("minecraft", "overworld"), -5, 64, 7);
        final net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        remember(list, ours);
        remember(list, overworldSite);
        // The same x and z as ours on another floor, so it replaces ours in the list.
        remember(list, new Prison(other, 90, 42, -40));
        // a broken entry (no floor) is kept in the record, only not read
        final CompoundTag broken = new CompoundTag();
        broken.m_128359_(DIMENSION, "dragonminez:otherworld");
        broken.m_128405_(X, 1);
        broken.m_128405_(Z, 2);
        list.add(broken);
        final java.util.List<Prison> back = read(
            Record.load(Record.of(PRISONS_KEY, list).m_7176_(new CompoundTag())).list(PRISONS_KEY));
        if (!read(Record.load(new CompoundTag()).list(PRISONS_KEY)).isEmpty())
            wrong.add("a world without the prison record shows a prison");
        if (!back.equals(java.util.List.of(overworldSite, new Prison(other, 90, 42, -40))))
            wrong.add("the probe prisons do not come back as built after a restart: " + back);
        // The stored list still holds the broken entry: three entries, of which read returns two.
        if (Record.load(Record.of(PRISONS_KEY, list).m_7176_(new CompoundTag()))
            .list(PRISONS_KEY).size() != 3)
            wrong.add("the prison record drops a broken entry instead of keeping it");

        // After Raditz' quest, he alone stands in the cells
        final java.util.List<Spot> raditz = spots(java.util.Set.of("saiyan_saga:1")::contains, none);
        if (raditz.size() != 1 || !"dragonminez:saga_raditz".equals(raditz.get(0).type()))
            wrong.add("after Raditz' quest the cells show " + raditz);
        // Nappa leaves his cell while the GT escape runs
        final java.util.List<Spot> escaped = spots(
            java.util.Set.of("saiyan_saga:1", "saiyan_saga:9")::contains,
            java.util.Set.of("gt_saga:25")::contains);
        if (escaped.stream().anyMatch(s -> s.type().endsWith("nappa")))
            wrong.add("Nappa sits in his cell while the GT escape runs");
        // every soul in the file has a figure
        for (final String figure : HellSouls.inHell(all))
            if (!TYPE.containsKey(figure)) wrong.add("the soul file's " + figure + " has no figure for the prison");

        wrong.addAll(checkQuarters());

        return wrong;
    }

    /** The other quarters, the pool's spectators and the probe lists. */
    static java.util.List<String> checkQuarters() {
        final java.util.List<String> wrong = new java.util.ArrayList<>();
        final Predicate<String> all = q -> true;
        final Predicate<String> none = q -> false;
        final Predicate<String> fight = q -> "buu_saga:32".equals(q); // on stage
        // Completes every quest except buu_saga:3… and gt_saga ones, so the fight is not yet done.
        final Predicate<String> beforeFight = q -> !q.startsWith("buu_saga:3") && !q.startsWith("gt_saga");
        // Every combination of built quarters: each soul stands exactly once
        final java.util.List<HellQuarters.Quarter> optional = java.util.List.of(
            HellQuarters.Quarter.FLOWERS, HellQuarters.Quarter.ICE, HellQuarters.Quarter.POOL);
        final java.util.Set<HellQuarters.Quarter> every = java.util.Set.copyOf(optional);
        // Bit i of mask builds optional.get(i), so 0 to 7 covers all eight combinations of
        // flowers, ice and pool.
        for (int mask = 0; mask < 8; mask++) {
            final java.util.Set<HellQuarters.Quarter> built = new java.util.HashSet<>();
            for (int i = 0; i < 3; i++) if ((mask & (1 << i)) != 0) built.add(optional.get(i));
            final boolean pool = built.contains(HellQuarters.Quarter.POOL);
            for (final Predicate<String> running : java.util.List.of(none, fight)) {
                final java.util.Map<String, Integer> where = new java.util.HashMap<>();
                for (final HellQuarters.Quarter q : SHOWING)
                    for (final Spot s : spots(q, beforeFight, running, built))
                        if (!s.type().startsWith("dragonminez:saga_ogre"))
                            where.merge(s.type(), 1, Integer::sum);
                final String at = " (built " + built + ", fight " + (running == fight) + ")";
                // Each of the nine figures must stand exactly once across SHOWING; the ogres are
                // left out of the count.
                if (where.size() != TYPE.size() || where.values().stream().anyMatch(n -> n != 1))
                    wrong.add("souls do not stand once each: " + where + at);
                final java.util.List<Spot> watchers = spots(HellQuarters.Quarter.POOL, beforeFight, running, built);
                final boolean anyWatcher = watchers.stream().anyMatch(s -> !s.type().startsWith("dragonminez:saga_ogre"));
                if (anyWatcher != (pool && running == fight))
                    wrong.add("spectators at the pool " + (anyWatcher ? "without" : "during") + " the Kid Buu fight" + at);
            }
        }
        // A world with the prison alone keeps its inmates as before
        if (!spots(HellQuarters.Quarter.PRISON, beforeFight, none, java.util.Set.of()).equals(
                spots(beforeFight, none)))
            wrong.add("a world with the prison alone does not keep its inmates as before");
        // With everything built: Frieza in the flowers, Cell and King Cold in the ice - once they are dead
        if (spots(HellQuarters.Quarter.FLOWERS, all, none, every).size() != 1
            || spots(HellQuarters.Quarter.ICE, all, none, every).size() != 2
            || !spots(HellQuarters.Quarter.FLOWERS, q -> false, none, every).isEmpty()
            || !spots(HellQuarters.Quarter.ICE, q -> false, none, every).isEmpty())
            wrong.add("the flower hell does not hold Frieza alone and the ice region Cell and King Cold once they are dead");
        // The fight runs while one of its quests is accepted and not completed
        if (watching(all, q -> "buu_saga:34".equals(q))
            || !watching(none, q -> "buu_saga:30".equals(q))
            || watching(none, none))
            wrong.add("the Kid Buu fight is read wrongly from the quest record");
        // No two figures on one spot, and none inside a wall
        final java.util.Map<HellQuarters.Quarter, Integer> tall = java.util.Map.of(
            HellQuarters.Quarter.FLOWERS, 2, HellQuarters.Quarter.ICE, 3,
            HellQuarters.Quarter.POOL, 3, HellQuarters.Quarter.CLEANER, 3);
        for (final HellQuarters.Quarter q : tall.keySet()) {
            final java.util.Set<String> seen = new java.util.HashSet<>();
            for (final Spot s : spots(q, beforeFight, fight, every)) {
                if (!seen.add(s.dx() + "," + s.dz()))
                    wrong.add("two figures on " + s.dx() + "," + s.dz() + " in the " + q.id);
            }
            // The fight runs only for the pool's test, so in the other quarters the punished
            // figures stand where they are kept.
            for (final Spot s : spots(q, beforeFight, q == HellQuarters.Quarter.POOL ? fight : none, every)) {
                for (final int f : HellQuarters.TEST_FLOORS) {
                    // A quarter's floor lies lift(q) above the tested floor, the same offset the
                    // show adds to y.
                    final int g = f + HellQuarters.lift(q);
                    final var floor = HellQuarters.part(q, s.dx(), g, s.dz(), f);
                    boolean free = floor != HellAdministration.Part.AIR
                        && floor != HellAdministration.Part.KEEP
                        && floor != HellAdministration.Part.WATER;
                    // Each figure needs solid floor and then tall.get(q) passable blocks above it:
                    // two in the flowers, three elsewhere.
                    for (int y = 1; y <= tall.get(q) && free; y++)
                        free = HellQuarters.part(q, s.dx(), g + y, s.dz(), f).passable();
                    if (!free) {
                        wrong.add(s.type() + " at " + s.dx() + "," + s.dz()
                            + " has no room in the " + q.id + " (floor " + f + ")");
                        break;
                    }
                }
            }
        }
        // every punished figure can also watch and has a figure
        for (final String f : PUNISHED)
            if (!SPECTATORS.contains(f) || !TYPE.containsKey(f))
                wrong.add(f + " is punished but no spectator or no figure");
        if (HellQuarters.watchers().length < SPECTATORS.size())
            wrong.add("the pool has fewer places than spectators");
        // lines: only from who is present, none without a fight; a group takes turns
        final Line first = line("buu_saga:30", java.util.List.of("cell"), 0);
        if (first == null || !"Cell".equals(first.speaker())
            || line("buu_saga:30", java.util.List.of(), 0) != null
            || line(null, java.util.List.of("cell"), 0) != null
            || line("buu_saga:30", java.util.List.of("frieza", "cell"), 0).speaker()
                .equals(line("buu_saga:30", java.util.List.of("frieza", "cell"), 1).speaker()))
            wrong.add("the spectators' lines do not follow who stands at the pool");
        for (final String q : KID_BUU_FIGHT) {
            if (!LINES.containsKey(q)) wrong.add("no spectators' lines for " + q);
        }
        LINES.values().forEach(ls -> ls.forEach(l -> {
            if (!SPECTATORS.contains(l.speaker()))
                wrong.add("a line for " + l.speaker() + ", who never watches");
        }));
        // probes: each quarter's own list comes back after a restart - and a
        // world without them gets only the prisons' list written
        final ResourceLocation other = new ResourceLocation("dragonminez", "otherworld");
        final CompoundTag saved = new CompoundTag();
        Record r = new Record();
        int i = 0;
        for (final HellQuarters.Quarter q : HellQuarters.Quarter.values())
            if (q.probeKey != null) remember(r.list(q.probeKey), new Prison(other, i++, 30, -740));
        r.m_7176_(saved);
        r = Record.load(saved);
        i = 0;
        for (final HellQuarters.Quarter q : HellQuarters.Quarter.values())
            if (q.probeKey != null && !read(r.list(q.probeKey))
                    .equals(java.util.List.of(new Prison(other, i++, 30, -740))))
                wrong.add("the probe " + q.id + " does not come back after a restart");
        // A fresh record must write the prisons' key alone.
        if (!new Record().m_7176_(new CompoundTag()).m_128431_().equals(java.util.Set.of(PRISONS_KEY)))
            wrong.add("a world without the added probes gets more than its prisons' list written");
        // an earlier world's punishment areas - an unknown key rides along
        // and comes back on the next save, never dropped
        final net.minecraft.nbt.ListTag earlier = new net.minecraft.nbt.ListTag();
        remember(earlier, new Prison(other, -130, 30, -740));
        final CompoundTag old = new CompoundTag();
        old.m_128365_("strafbereiche", earlier);
        // Load, save, load and save again: the unknown key must still equal the original list.
        if (!Record.load(Record.load(old).m_7176_(new CompoundTag()).m_6426_())
                .m_7176_(new CompoundTag()).m_128437_("strafbereiche", 10).equals(earlier))
            wrong.add("the earlier punishment areas' probe list is lost on the next save");
        return wrong;
    }

    /** Which cell row a dz lies in (99 for none). */
    private static int cellOf(final int dz) {
        for (final int[] c : cells())
            if (Math.abs(c[1] - dz) <= 1) return c[1];
        return 99;
    }

    // ---- the world: probes, built quarters, the record ----

    /**
     * A quarter was built at {@code x}/{@code floor}/{@code z}: its figures
     * stand there from now on, and the world's record keeps the site.
     */
    public static void probeBuilt(final ServerLevel level, final HellQuarters.Quarter q,
                                  final int x, final int floor, final int z) {
        // A quarter without a probe key has no record list, so its probe is neither kept nor
        // staged.
        if (q.probeKey == null) return; // no probes without a record entry
        final Prison site = new Prison(level.m_46472_().m_135782_(), x, floor, z);
        final java.util.List<Prison> list = PROBES.computeIfAbsent(q, k -> new CopyOnWriteArrayList<>());
        // The same replacement as in remember, so the memory and the record hold the same sites.
        list.removeIf(p -> p.same(site)); // a new probe of the same place replaces the old
        list.add(site);
        // kept in the overworld's saved data
        final Record record = level.m_7654_().m_129783_().m_8895_()
            .m_164861_(Record::load, Record::new, Record.NAME);
        remember(record.list(q.probeKey), site);
        record.m_77762_();
    }

    /**
     * The quarter's own site in the otherworld ({@code null} everywhere
     * else): at the quarter's anchor when the site record finds it free; the
     * pool falls back to its earlier site.
     */
    static Prison worldSite(final ServerLevel level, final HellQuarters.Quarter q) {
        if (!HellSiteRecord.isOtherworld(level)) return null;
        final HellSiteRecord.Decision decision = HellSiteRecord.of(level,
            level.m_7726_().m_8481_(), level.m_7726_().m_214994_(), HellSiteRecord.site(q));
        // The anchor's x and z are fixed; only the floor comes from the site record's decision.
        if (decision.free())
            return new Prison(level.m_46472_().m_135782_(), q.anchorX, decision.floor(), q.anchorZ);
        // Only the pool falls back. Any other quarter whose anchor is not free gets no own site.
        if (q == HellQuarters.Quarter.POOL) {
            final HellSiteRecord.Decision earlier = HellSiteRecord.earlierPool(level);
            if (earlier.free())
                return new Prison(level.m_46472_().m_135782_(), HellSiteRecord.EARLIER_POOL.x(),
                    earlier.floor(), HellSiteRecord.EARLIER_POOL.z());
        }
        return null;
    }

    /** The sites of one quarter in this dimension: the probes, and the
     *  world's own site when {@code world} is set. */
    static java.util.List<Prison> sites(final ServerLevel level, final HellQuarters.Quarter q,
                                         final boolean world) {
        final java.util.List<Prison> out = new java.util.ArrayList<>();
        for (final Prison p : PROBES.getOrDefault(q, java.util.List.of()))
            if (p.dimension().equals(level.m_46472_().m_135782_())) out.add(p);
        // With world false the site record is not consulted at all.
        final Prison real = world ? worldSite(level, q) : null;
        if (real != null) out.add(real);
        return out;
    }

    @SubscribeEvent
    public static void onStarted(final ServerStartedEvent event) {
        // Cleared first, so no sites from an earlier server in the same process carry over.
        // Without a saved record nothing is read and every quarter stays without probes.
        PROBES.clear();
        final Record record = event.getServer().m_129783_().m_8895_()
            .m_164858_(Record::load, Record.NAME);
        if (record == null) return;
        for (final HellQuarters.Quarter q : HellQuarters.Quarter.values()) {
            if (q.probeKey == null) continue;
            final net.minecraft.nbt.ListTag list = record.list(q.probeKey);
            final java.util.List<Prison> read = read(list);
            PROBES.put(q, new CopyOnWriteArrayList<>(read));
            // The prison count is always logged; other quarters only when their stored list has
            // entries. Broken entries show as the gap between list size and entries read.
            if (q != HellQuarters.Quarter.PRISON && list.isEmpty()) continue;
            DMZSparking.LOGGER.info("[Hell] {} probe {}(s) read from {}{}.",
                read.size(), q.id, Record.NAME,
                read.size() < list.size()
                    ? ", " + (list.size() - read.size()) + " broken entry(ies) skipped and kept" : "");
        }
    }

    static java.util.List<Prison> read(final net.minecraft.nbt.ListTag list) {
        final java.util.List<Prison> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            final CompoundTag t = list.m_128728_(i);
            final ResourceLocation dim = ResourceLocation.m_135820_(t.m_128461_(DIMENSION));
            // an incomplete entry is skipped here, the record keeps it
            if (dim == null || !t.m_128425_(DIMENSION, Tag.TAG_STRING)
                || !t.m_128425_(X, Tag.TAG_INT) || !t.m_128425_(FLOOR, Tag.TAG_INT)
                || !t.m_128425_(Z, Tag.TAG_INT)) continue;
            out.add(new Prison(dim, t.m_128451_(X), t.m_128451_(FLOOR), t.m_128451_(Z)));
        }
        return out;
    }

    static void remember(final net.minecraft.nbt.ListTag list, final Prison prison) {
        // the second probe of a place replaces the first
        list.removeIf(e -> e instanceof CompoundTag t
            && (prison.dimension().toString().equals(t.m_128461_(DIMENSION))
                && t.m_128425_(X, Tag.TAG_INT) && t.m_128425_(Z, Tag.TAG_INT)
                && t.m_128451_(X) == prison.x() && t.m_128451_(Z) == prison.z()));
        final CompoundTag t = new CompoundTag();
        t.m_128359_(DIMENSION, prison.dimension().toString());
        t.m_128405_(X, prison.x());
        t.m_128405_(FLOOR, prison.floor());
        t.m_128405_(Z, prison.z());
        list.add(t);
    }

    // The record's keys - stored in saved worlds, so never change them.
    static final String PRISONS_KEY = "gefaengnisse";
    static final String DIMENSION = "dimension";
    static final String X = "x";
    static final String FLOOR = "boden";
    static final String Z = "z";
    static final String BATTLEFIELDS_KEY = "kampfgebiete";

    static final class Record extends SavedData {
        static final String NAME = "dmzsparking_hell_prisons";

        /** The raw lists per key, unknown keys included. */
        private final Map<String, net.minecraft.nbt.ListTag> lists = new java.util.LinkedHashMap<>();

        /** A record holding a single list. */
        static Record of(final String key, final net.minecraft.nbt.ListTag list) {
            final Record made = new Record();
            made.lists.put(key, list);
            return made;
        }

        /** The list under a key, created empty if missing. */
        net.minecraft.nbt.ListTag list(final String key) {
            return lists.computeIfAbsent(key, k -> new net.minecraft.nbt.ListTag());
        }

        static Record load(final CompoundTag tag) {
            final Record loaded = new Record();
            // Every known probe key gets a list, and an absent key reads as empty. The second loop
            // keeps any other list-typed key, so a save writes it back and no earlier world's list
            // is lost.
            for (final HellQuarters.Quarter q : HellQuarters.Quarter.values())
                if (q.probeKey != null)
                    loaded.lists.put(q.probeKey, tag.m_128437_(q.probeKey, Tag.TAG_COMPOUND).m_6426_());
            // unknown keys ride along for the next save - forward compatible
            for (final String key : tag.m_128431_())
                if (!loaded.lists.containsKey(key) && tag.m_128435_(key) == Tag.TAG_LIST)
                    loaded.lists.put(key, tag.m_128437_(key, Tag.TAG_COMPOUND).m_6426_());
            return loaded;
        }

        @Override
        public CompoundTag m_7176_(final CompoundTag tag) {
            // The prisons' list is always written, even when empty. A fresh Record therefore saves
            // exactly one key, which checkQuarters expects.
            tag.m_128365_(PRISONS_KEY, list(PRISONS_KEY).m_6426_());
            // the other lists are written only once they hold something
            lists.forEach((key, list) -> {
                if (!key.equals(PRISONS_KEY) && !list.isEmpty()) tag.m_128365_(key, list.m_6426_());
            });
            return tag;
        }
    }

    // ---- staging: answer "what stands where?" ----

    /**
     * Every second, sends the player the figures of the nearest quarter in
     * range - or an empty show when none is near - but only when it changed.
     */
    @SubscribeEvent
    public static void onPlayerTick(final TickEvent.PlayerTickEvent event) {
        // Runs on the server only, once every EVERY_TICKS (20) ticks per player. It does nothing
        // before register() has set the channel.
        if (event.phase != TickEvent.Phase.END
            || !(event.player instanceof ServerPlayer player)
            || player.f_19797_ % EVERY_TICKS != 0 || channel == null) return;

        final ServerLevel level = player.m_284548_();
        // The world's own sites count only while the player is below y 96; above that only probes
        // count.
        final boolean world = player.m_20186_() < HellRules.HELL_CEILING; // the world's own sites count only below y 96
        Prison near = null;
        HellQuarters.Quarter nearQ = null;
        double best = Double.MAX_VALUE;
        for (final HellQuarters.Quarter q : SHOWING)
            for (final Prison p : sites(level, q, world)) {
                final double dx = player.m_20185_() - p.x();
                final double dz = player.m_20189_() - p.z();
                // The range is a box, not a circle: 40 blocks on each horizontal axis and 30
                // vertically from the floor. A player 30/30 away, about 42 blocks, still counts.
                // The smallest horizontal squared distance wins. On a tie the site found first in
                // SHOWING order stays.
                if (Math.abs(dx) <= NEAR && Math.abs(dz) <= NEAR
                    && Math.abs(player.m_20186_() - p.floor()) <= NEAR_Y && dx * dx + dz * dz < best) {
                    near = p;
                    nearQ = q;
                    best = dx * dx + dz * dz;
                }
            }
        java.util.List<Spot> spots = java.util.List.of();
        Predicate<String> completed = null;
        Predicate<String> running = null;
        if (near != null) {
            final StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            final PlayerQuestData quests = data == null ? null : data.getPlayerQuestData();
            // Without quest data the site is still near. An empty show at the site's coordinates
            // goes out, and no spectator line is tried.
            if (quests != null) {
                completed = quests::isQuestCompleted;
                running = k -> quests.getQuestStatus(k) == PlayerQuestData.QuestStatus.ACCEPTED;
                final java.util.Set<HellQuarters.Quarter> built = new java.util.HashSet<>();
                for (final HellQuarters.Quarter q : java.util.List.of(
                    HellQuarters.Quarter.FLOWERS, HellQuarters.Quarter.ICE, HellQuarters.Quarter.POOL))
                    if (!sites(level, q, world).isEmpty()) built.add(q);
                spots = spots(nearQ, completed, running, built);
            }
        }

        if (nearQ == HellQuarters.Quarter.POOL && completed != null)
            comment(player, spots, completed, running);

        // With no site near, an empty list at 0/0/0 tells the client to clear its figures.
        // Otherwise y is one above the floor plus the quarter's lift.
        final Show show = near == null
            ? new Show(0, 0, 0, java.util.List.of())
            // y is one above the floor, plus the quarter's own lift
            : new Show(near.x(), near.floor() + 1 + HellQuarters.lift(nearQ),
                near.z(), spots);
        // The show's text form is the key for skipping repeats. Records print their contents, so
        // an unchanged show is never sent again until logout or a dimension change drops the key.
        final String key = show.toString();
        if (key.equals(SENT.get(player.m_20148_()))) return; // nothing new, nothing sent
        SENT.put(player.m_20148_(), key);
        channel.send(PacketDistributor.PLAYER.with(() -> player), show);
        if (!spots.isEmpty())
            DMZSparking.LOGGER.info("[Hell] figures for {} at the {} {} {} {}: {}",
                player.m_36316_().getName(), nearQ.id, near.x(), near.floor(), near.z(), spots.size());
    }

    /** The pool's spectators talk - with their own cooldown. */
    private static void comment(final ServerPlayer player, final java.util.List<Spot> spots,
                                final Predicate<String> completed, final Predicate<String> running) {
        // This runs every 20 ticks, so a line comes only on ticks that are multiples of both 20
        // and 200. Keep COMMENT_TICKS a multiple of EVERY_TICKS, or the spacing grows to their
        // least common multiple.
        if (player.f_19797_ % COMMENT_TICKS != 0) return;
        // the fight's quest running now
        final String stage = KID_BUU_FIGHT.stream()
            .filter(q -> running.test(q) && !completed.test(q)).findFirst().orElse(null);
        // the spots carry TYPES; the lines follow the figures - reverse map
        final java.util.List<String> present = new java.util.ArrayList<>();
        // Each saga type belongs to one figure, so each spot yields at most one name. The ogres
        // yield none.
        for (final Spot s : spots) TYPE.forEach((figure, type) -> {
            if (type.equals(s.type())) present.add(figure);
        });
        // counted per player: the same group says a different line each time
        final int n = SAID.merge(player.m_20148_(), 1, Integer::sum) - 1;
        final Line line = line(stage, present, n);
        if (line != null) Present.line(player, Component.m_237113_(line.speaker()),
            Component.m_264568_("message.dmzsparking.hell.pool." + line.key(), line.text()));
    }

    /** One spectator line: its translation key, speaker and fallback text. */
    record Line(String key, String speaker, String text) {}

    /** The spectators' lines per fight quest. */
    static final java.util.Map<String, java.util.List<Line>> LINES = java.util.Map.of(
        "buu_saga:30", java.util.List.of(
            new Line("30.frieza", "frieza", "So the monkey is at it again. Watch closely, Father - this is the one who threw us down here."),
            new Line("30.cell", "cell", "Super Saiyan 3... He never showed me that. How like him."),
            new Line("30.king_cold", "king_cold", "That pink thing laughs while it fights. I do not like it."),
            new Line("30.jeice", "jeice", "That little pink bloke's mad as a cut snake!")),
        "buu_saga:31", java.util.List.of(
            new Line("31.cell", "cell", "He is buying time. Even Goku has learned to lose with purpose."),
            new Line("31.recoome", "recoome", "Ooh, that one hurt! Recoome felt that from down here!"),
            new Line("31.frieza", "frieza", "Look at him, gasping. I could have finished him a dozen times.")),
        "buu_saga:32", java.util.List.of(
            new Line("32.frieza", "frieza", "Vegeta, fighting for the Earthlings. I would have paid to see this."),
            new Line("32.burter", "burter", "Nobody's faster than me... but that thing comes close."),
            new Line("32.king_cold", "king_cold", "The Saiyan prince on his knees for a planet of farmers. Remarkable.")),
        "buu_saga:33", java.util.List.of(
            new Line("33.king_cold", "king_cold", "Now the fat one fights the thin one. What a ridiculous universe."),
            new Line("33.guldo", "guldo", "If I could only stop time down here..."),
            new Line("33.cell", "cell", "Buu against Buu. Fascinating - he is fighting what he was.")),
        "buu_saga:34", java.util.List.of(
            new Line("34.frieza", "frieza", "A Spirit Bomb. Of course. He always needs everyone else's help."),
            new Line("34.cell", "cell", "Every living thing lends him its strength. Even the Earth chose him."),
            new Line("34.recoome", "recoome", "Now THAT is a big one! Recoome... Ultra... Fighting... respect!")));

    /** The line for a fight quest among the figures present; {@code n}
     *  picks whose turn it is. {@code null} without a fight or a speaker. */
    static Line line(final String quest, final java.util.List<String> present, final int n) {
        final java.util.List<Line> said = new java.util.ArrayList<>();
        // A null quest looks up the empty key, which LINES never holds, so it gives no line.
        for (final Line l : LINES.getOrDefault(quest == null ? "" : quest, java.util.List.of()))
            if (present.contains(l.speaker())) said.add(l);
        if (said.isEmpty()) return null; // no stage, or nobody present to say it
        // floorMod keeps the pick in range even if the counter wraps to a negative value.
        final Line l = said.get(Math.floorMod(n, said.size()));
        // The speaker goes out as the display name from NAMES, falling back to the figure name.
        return new Line(l.key(), NAMES.getOrDefault(l.speaker(), l.speaker()), l.text());
    }

    /** The figures' names, as shown for the speaker. */
    static final java.util.Map<String, String> NAMES = java.util.Map.of(
        "frieza", "Frieza", "cell", "Cell", "king_cold", "King Cold",
        "guldo", "Guldo", "recoome", "Recoome", "burter", "Burter", "jeice", "Jeice");

    @SubscribeEvent
    public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        SENT.remove(event.getEntity().m_20148_());
        SAID.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
        // a new dimension: the next show is sent even if it looks the same
        SENT.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(final ServerStoppedEvent event) {
        PROBES.clear();
        SENT.clear();
        SAID.clear();
    }

    /** Registers the show packet on the channel and keeps the channel. */
    public static void register(final SimpleChannel on) {
        // ID 52 must not be used by another message on the same channel.
        on.messageBuilder(Show.class, ID, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(Show::encode).decoder(Show::new).consumerMainThread(Show::handle).add();
        // Set after the message is registered; the tick sends nothing until then.
        channel = on;
    }

    /**
     * What stands where, sent to one player's client: the quarter's base
     * {@code x/y/z} and each figure's offset and yaw, at most {@link #MOST}.
     * With no quarter near, an empty list at 0/0/0 is sent.
     */
    public record Show(int x, int y, int z, java.util.List<Spot> spots) {

        public Show(final FriendlyByteBuf buf) {
            // Java evaluates the arguments left to right, so x, y and z are read in the order
            // encode writes them.
            this(buf.readInt(), buf.readInt(), buf.readInt(), read(buf));
        }

        private static java.util.List<Spot> read(final FriendlyByteBuf buf) {
            // Capped at MOST here as in encode. The string limit 96 must match encode's, and the
            // fields must be read in the order written.
            final int n = Math.min(buf.m_130242_(), MOST);
            final java.util.List<Spot> out = new java.util.ArrayList<>();
            for (int i = 0; i < n; i++)
                out.add(new Spot(buf.m_130136_(96), buf.m_130242_(), buf.m_130242_(), buf.readFloat()));
            return out;
        }

        public void encode(final FriendlyByteBuf buf) {
            buf.writeInt(x).writeInt(y).writeInt(z);
            // Only the first MOST (16) spots are sent; any further figure is not shown.
            final int n = Math.min(spots.size(), MOST);
            buf.m_130130_(n);
            for (int i = 0; i < n; i++) {
                final Spot s = spots.get(i);
                buf.m_130072_(s.type(), 96);
                buf.m_130130_(s.dx());
                buf.m_130130_(s.dz());
                buf.writeFloat(s.yaw());
            }
        }

        public void handle(final Supplier<NetworkEvent.Context> supplier) {
            final NetworkEvent.Context context = supplier.get();
            // The work runs on the main thread. DistExecutor keeps the InmatesClient call from
            // running outside the client.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> InmatesClient.show(new BlockPos(x, y, z), spots)));
            context.setPacketHandled(true);
        }
    }

    static ResourceLocation id(final String type) {
        return ResourceLocation.m_135820_(type);
    }
}
