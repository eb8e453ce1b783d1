/*
 * Finds where a ship may land near an aim, one candidate per call of step, keeping a Search per
 * ship number in a static map between calls. Candidates come from candidates() inner ring first;
 * each is skipped when within 24 blocks of a taken centre, waits under a chunk ticket until its
 * chunks are loaded, and is then read by measure() into columns that refuse() judges. A found site
 * moves out of the search into FOUND, to be taken once through found(), while its chunk stays
 * ticketed in KEPT until drop(). probe() checks the rule and the grid geometry against fixed
 * values and returns the failures joined by "; ".
 */
package com.nornelio.dmzsparking.space;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.LandingRule;
import com.nornelio.dmzsparking.story.CrashSite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Where the ship comes to rest.
 *
 * <p>Candidates around the aim are measured one per tick; the first to pass every test
 * wins. The chunks a candidate needs are loaded with a ticket, and the found site's chunk
 * stays ticketed for the ship.
 */
public final class ShipLanding {

    /** Free blocks needed above every footprint column. */
    static final int CLEARANCE = 15;
    /** Radius of the hull's footprint. */
    static final double FOOTPRINT = 6.5;
    /** How far along +X the exit column lies. */
    static final int EXIT_DX = 10;
    /** Spacing of the candidate grid. */
    static final int STEP = 16;
    /**
     * Rings 0 through 8 inclusive are walked; probe expects them to yield 289 candidates.
     */
    static final int RINGS = 8;
    /** Ticks to wait for a candidate's chunks before giving up on it. */
    static final long LOAD_WAIT = 400;
    /** Candidates measured at most per search. */
    static final int BUDGET = 160;

    /**
     * Tickets carry the ship number and distance 2; release and drop remove them with the same
     * chunk, distance and ship number they were added with.
     */
    private static final TicketType<Integer> TICKET =
            TicketType.m_9462_("dmzsparking_ship_landing", Integer::compareTo);

    /** Facts of one column the rule reasons over. */
    public record Column(int top, boolean dry, boolean burns, boolean natural, int freeAbove) {
    }

    /**
     * The rule. Null means the site qualifies; otherwise the reason it is refused. The
     * footprint and the exit are judged against the ground under the centre.
     */
    public static String refuse(int ground, List<Column> footprint, Column exit, int minBuild) {
        // Columns are checked in order and the first failure is returned, with the column's own
        // hazards tested before its shape, so a column both wet and uneven reports only "water".
        for (Column c : footprint) {
            String why = unsafe(c, minBuild);
            if (why != null) return why;
            if (!c.natural()) return "built ground";
            // A footprint column may sit at most one block above or below the centre's ground: 71
            // passes against 70, 72 does not.
            if (Math.abs(c.top() - ground) > 1) return "uneven";
            if (c.freeAbove() < CLEARANCE) return "no room for the hull";
        }
        String why = unsafe(exit, minBuild);
        if (why != null) return "exit: " + why;
        // The exit is allowed three blocks of height difference and needs only two free blocks
        // above it, against fifteen for the hull.
        if (Math.abs(exit.top() - ground) > 3) return "exit: too steep";
        if (exit.freeAbove() < 2) return "exit: blocked";
        return null;
    }

    /** What disqualifies one column on its own. */
    private static String unsafe(Column c, int minBuild) {
        // A top at or below the build floor counts as a hole to the void; column() reports a
        // column that reached the bottom with exactly that top.
        if (c.top() <= minBuild) return "void";
        if (!c.dry()) return "water";
        if (c.burns()) return "lava or fire";
        return null;
    }

    // =====================================================================
    // Finding the site
    // =====================================================================

    /** Candidates on the rings of LandingRule around the aim, STEP blocks apart, inner rings first. */
    public static List<BlockPos> candidates(int x, int z) {
        // Every candidate has y = 0, since measure finds the height per column; ring offsets are
        // scaled by STEP, so an offset of (1, 0) lands 16 blocks along +x from the aim.
        List<BlockPos> out = new ArrayList<>();
        for (int r = 0; r <= RINGS; r++) {
            for (int[] d : LandingRule.ring(r)) {
                out.add(new BlockPos(x + d[0] * STEP, 0, z + d[1] * STEP));
            }
        }
        return out;
    }

    // =====================================================================
    // Columns
    // =====================================================================

    static Column column(ServerLevel level, int x, int z) {
        // Starts at the top surface block, water included.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x,
                level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
        // Walks down through air, replaceable blocks and vegetation, 48 blocks at most.
        int floor = Math.max(level.m_141937_(), p.m_123342_() - 48);
        // Stops on the first block holding fluid, or on one that is neither air, replaceable nor
        // vegetation; otherwise it stops at the floor and that block is taken as the top.
        while (p.m_123342_() > floor) {
            BlockState s = level.m_8055_(p);
            if (!s.m_60819_().m_76178_()) break;
            if (!s.m_60795_() && !s.m_247087_() && !CrashSite.vegetation(s)) break;
            p.m_122184_(0, -1, 0);
        }
        int top = p.m_123342_();
        // Reported with no free space above, which refuse turns into "void".
        if (top <= level.m_141937_()) return new Column(level.m_141937_(), true, false, true, 0);
        BlockState ground = level.m_8055_(p);
        BlockState above = level.m_8055_(p.m_7494_());
        // Fluid in the block above also wets the column, so water lying on the ground counts.
        boolean dry = ground.m_60819_().m_76178_() && above.m_60819_().m_76178_();
        boolean burns = burns(ground) || burns(above);
        int free = 0;
        // Counts open blocks upward from just above the ground, stopping at the first with a
        // non-empty collision shape or any fluid, so freeAbove ends between 0 and CLEARANCE.
        for (int dy = 1; dy <= CLEARANCE; dy++) {
            BlockPos q = new BlockPos(x, top + dy, z);
            if (!level.m_8055_(q).m_60812_(level, q).m_83281_()) break;
            if (!level.m_6425_(q).m_76178_()) break;
            free++;
        }
        // Ground counts as natural when CrashSite accepts it or when it is one of the blocks
        // namekGround names.
        return new Column(top, dry, burns, CrashSite.naturalBlock(ground) || namekGround(ground), free);
    }

    /**
     * A fluid tag match, one particular block or either of two block tags makes a block count as
     * burning; column applies this to the ground and to the block above it.
     */
    private static boolean burns(BlockState s) {
        return s.m_60819_().m_205070_(FluidTags.f_13132_)
                || s.m_60713_(Blocks.f_50450_)
                || s.m_204336_(BlockTags.f_13076_)
                || s.m_204336_(BlockTags.f_13087_);
    }

    /**
     * Matches by registry namespace and path only; a block with no key or from another namespace
     * gives false.
     */
    static boolean namekGround(BlockState s) {
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(s.m_60734_());
        if (key == null || !"dragonminez".equals(key.m_135827_())) return false;
        String p = key.m_135815_();
        return p.equals("namek_stone") || p.equals("namek_deepslate") || p.equals("namek_dirt")
                || p.equals("namek_grass_block") || p.equals("namek_sacred_grass_block");
    }

    /** Every chunk the footprint and the exit column read. */
    static List<ChunkPos> chunks(BlockPos centre) {
        // x runs from reach below the centre up to the exit column at EXIT_DX, while z spans only
        // the footprint radius; the shift floors negative coordinates into the right chunk.
        // Example: centre (15, 0, 15) with reach 7 gives x chunks 0 to 1 (25 >> 4) and z chunks 0
        // to 1 (22 >> 4), four chunks.
        List<ChunkPos> out = new ArrayList<>();
        int reach = (int) Math.ceil(FOOTPRINT);
        for (int cx = (centre.m_123341_() - reach) >> 4; cx <= (centre.m_123341_() + EXIT_DX) >> 4; cx++) {
            for (int cz = (centre.m_123343_() - reach) >> 4; cz <= (centre.m_123343_() + reach) >> 4; cz++) {
                out.add(new ChunkPos(cx, cz));
            }
        }
        return out;
    }

    /**
     * Reads the centre column once as the reference ground, then every column within FOOTPRINT of
     * it; on refusal the reason is appended to why and null returned, otherwise the block-centred
     * site.
     */
    static Vec3 measure(ServerLevel level, BlockPos centre, StringBuilder why) {
        int x = centre.m_123341_(), z = centre.m_123343_();
        Column middle = column(level, x, z);
        List<Column> footprint = new ArrayList<>();
        int reach = (int) Math.ceil(FOOTPRINT);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                // With reach 7 the squared limit is 42.25: offset (6, 3) gives 45 and is skipped,
                // (6, 2) gives 40 and is kept.
                if (dx * dx + dz * dz > FOOTPRINT * FOOTPRINT) continue;
                footprint.add(column(level, x + dx, z + dz));
            }
        }
        // The columns between the footprint and the exit count as footprint too.
        for (int dx = 7; dx <= 9; dx++) footprint.add(column(level, x + dx, z));
        // Everything is judged against the ground under the centre.
        String refused = refuse(middle.top(), footprint, column(level, x + EXIT_DX, z), level.m_141937_());
        if (refused != null) {
            why.append(refused);
            return null;
        }
        // The site stands one block above the centre column's top.
        return new Vec3(x + 0.5, middle.top() + 1, z + 0.5);
    }

    // =====================================================================
    // The search, resumable across ticks
    // =====================================================================

    static final class Search {
        final int ship;
        final ServerLevel level;
        final List<BlockPos> candidates;
        /**
         * Advanced only when a candidate is given up, so a candidate still waiting for chunks is
         * tried again on the next call.
         */
        int index;
        /**
         * The chunk currently ticketed for this search, or null; heldSince is the tick that ticket
         * was added and times LOAD_WAIT.
         */
        ChunkPos held;
        long heldSince;
        /**
         * Counts only candidates whose columns were read, not those skipped for distance or
         * loading, and is the number BUDGET limits.
         */
        int measured;
        /**
         * Tally per refusal reason; being a TreeMap, the logged summary is sorted by reason.
         */
        final Map<String, Integer> refused = new TreeMap<>();

        Search(int ship, ServerLevel level, List<BlockPos> candidates) {
            this.ship = ship;
            this.level = level;
            this.candidates = candidates;
        }
    }

    enum Step { SEARCHING, FOUND, EXHAUSTED }

    /**
     * Open searches by ship number; an entry is removed on FOUND or by drop, while an exhausted
     * one stays and keeps answering EXHAUSTED.
     */
    private static final Map<Integer, Search> SEARCHES = new ConcurrentHashMap<>();
    /** A found site's chunk stays ticketed until the ship is dropped. */
    private static final Map<Integer, ChunkPos> KEPT = new ConcurrentHashMap<>();
    /**
     * KEPT and KEPT_IN are always written and removed together; the level is needed to remove the
     * ticket in drop.
     */
    private static final Map<Integer, ServerLevel> KEPT_IN = new ConcurrentHashMap<>();
    /**
     * Sites found by step, waiting to be taken once through found().
     */
    private static final Map<Integer, Vec3> FOUND = new ConcurrentHashMap<>();

    /**
     * One piece of the search, for one tick. Returns FOUND with the site ready for
     * {@link #found}, SEARCHING when more can be walked, or EXHAUSTED when the candidates
     * or the budget ran out. Every reason a site is given up is counted. {@code taken}
     * holds the centres of other ships.
     */
    static Step step(int ship, ServerLevel level, Vec3 aim, long now, List<Vec3> taken) {
        // A search is restarted when none exists or the level changed; drop first clears any older
        // search, kept ticket and found site for this ship.
        Search search = SEARCHES.get(ship);
        if (search == null || search.level != level) {
            drop(ship);
            // Candidates are built once from the aim's block x and z; later aims for the same
            // level are ignored until the search is dropped.
            search = new Search(ship, level, candidates(
                    BlockPos.m_274446_(aim).m_123341_(), BlockPos.m_274446_(aim).m_123343_()));
            SEARCHES.put(ship, search);
            DMZSparking.LOGGER.info("[Ship] ship #{}: looking for a landing site in {} around {} "
                            + "({} candidates, {} measured at most).",
                    ship, level.m_46472_().m_135782_(), BlockPos.m_274446_(aim).m_123344_(),
                    search.candidates.size(), BUDGET);
        }
        // Tested first on every call, so an exhausted search gives up the ticket it still held.
        if (search.index >= search.candidates.size() || search.measured >= BUDGET) {
            release(search);
            return Step.EXHAUSTED;
        }
        BlockPos candidate = search.candidates.get(search.index);
        // A crowded candidate is skipped without loading chunks or spending budget.
        for (Vec3 other : taken) {
            double dx = other.f_82479_ - (candidate.m_123341_() + 0.5);
            double dz = other.f_82481_ - (candidate.m_123343_() + 0.5);
            // Keep 24 blocks from any other ship.
            if (dx * dx + dz * dz < 24.0 * 24.0) {
                count(search, "another ship");
                search.index++;
                return Step.SEARCHING;
            }
        }
        // Only the candidate's own chunk is ticketed; probe checks that every chunk chunks() reads
        // lies within two chunks of it.
        ChunkPos chunk = new ChunkPos(candidate);
        if (!chunk.equals(search.held)) {
            // The new ticket is added before the old one is released.
            level.m_7726_().m_8387_(TICKET, chunk, 2, ship);
            release(search);
            search.held = chunk;
            search.heldSince = now;
        }
        // Retried each call while its chunks are missing, and counted and skipped once more than
        // LOAD_WAIT ticks have passed since the ticket was added: a ticket from tick 1000 is given
        // up from tick 1401. A next candidate in the same chunk keeps the old heldSince, so its
        // wait is not restarted.
        if (!loaded(level, candidate)) {
            if (now - search.heldSince > LOAD_WAIT) {
                count(search, "chunks did not come");
                search.index++;
            }
            return Step.SEARCHING;
        }
        StringBuilder why = new StringBuilder();
        Vec3 site = measure(level, candidate, why);
        // The budget is spent only here, after the chunks are loaded.
        search.measured++;
        if (site == null) {
            count(search, why.toString());
            search.index++;
            return Step.SEARCHING;
        }
        // The search is removed without releasing its ticket; the held chunk moves into KEPT and
        // stays ticketed until drop.
        SEARCHES.remove(ship);
        KEPT.put(ship, search.held);
        KEPT_IN.put(ship, level);
        FOUND.put(ship, site);
        BlockPos at = BlockPos.m_274446_(site);
        // Logs the blocks below, at and CLEARANCE − 1 above the site, and the candidate's 1-based
        // number.
        DMZSparking.LOGGER.info("[Ship] ship #{}: landing site {} in {} | below={} feet={} head={}"
                        + " | targetY={} | rule -> SAFE (candidate {} of {}, {} measured; refused: {}).",
                ship, at.m_123344_(),
                level.m_46472_().m_135782_(),
                name(level, at.m_7495_()),
                name(level, at),
                name(level, at.m_6630_(CLEARANCE - 1)),
                at.m_123342_(), search.index + 1, search.candidates.size(),
                search.measured, search.refused.isEmpty() ? "none" : search.refused.toString());
        return Step.FOUND;
    }

    static Vec3 found(int ship) {
        // Gives the site once and removes it; a second call gives null until step finds another.
        return FOUND.remove(ship);
    }

    static String refusedSoFar(int ship) {
        Search s = SEARCHES.get(ship);
        // Progress text for an open search, or "-" when none is open.
        return s == null ? "-" : s.measured + " measured, refused " + s.refused;
    }

    /** Hold a ticket on the site's chunk for the ship. */
    static void keep(int ship, ServerLevel level, Vec3 site) {
        // Does nothing when the same chunk in the same level is already kept; otherwise drop
        // clears everything for this ship, including an open search and a site waiting in FOUND,
        // before the new ticket is added.
        ChunkPos chunk = new ChunkPos(BlockPos.m_274446_(site));
        if (chunk.equals(KEPT.get(ship)) && KEPT_IN.get(ship) == level) return;
        drop(ship);
        level.m_7726_().m_8387_(TICKET, chunk, 2, ship);
        KEPT.put(ship, chunk);
        KEPT_IN.put(ship, level);
    }

    static boolean siteLoaded(ServerLevel level, Vec3 site) {
        // Uses the same chunk set as a candidate, so the site's footprint and exit chunks must all
        // be loaded.
        return loaded(level, BlockPos.m_274446_(site));
    }

    /**
     * Each part is removed only when present, so a ship with nothing stored is left as it was.
     */
    static void drop(int ship) {
        Search search = SEARCHES.remove(ship);
        if (search != null) release(search);
        ChunkPos kept = KEPT.remove(ship);
        ServerLevel in = KEPT_IN.remove(ship);
        if (kept != null && in != null) in.m_7726_().m_8438_(TICKET, kept, 2, ship);
        FOUND.remove(ship);
    }

    /**
     * Empties the maps without removing any ticket from a level.
     */
    static void forgetAll() {
        SEARCHES.clear();
        KEPT.clear();
        KEPT_IN.clear();
        FOUND.clear();
    }

    /**
     * Clears held after removing the ticket, so a second call does nothing.
     */
    private static void release(Search search) {
        if (search.held != null) {
            search.level.m_7726_().m_8438_(TICKET, search.held, 2, search.ship);
            search.held = null;
        }
    }

    private static void count(Search search, String why) {
        // Starts a new reason at 1 and adds 1 to a known one.
        search.refused.merge(why, 1, Integer::sum);
    }

    private static String name(ServerLevel level, BlockPos pos) {
        return BuiltInRegistries.f_256975_.m_7981_(
                level.m_8055_(pos).m_60734_()).toString();
    }

    /**
     * False at the first needed chunk for which the chunk source returns null.
     */
    static boolean loaded(ServerLevel level, BlockPos centre) {
        for (ChunkPos c : chunks(centre)) {
            if (level.m_7726_().m_7131_(c.f_45578_, c.f_45579_) == null) return false;
        }
        return true;
    }

    // =====================================================================
    // The rule, checked by value
    // =====================================================================

    public static String probe() {
        // Runs the rule on made-up columns with ground 70 and floor −64, then the candidate grid
        // and the chunk reach; an empty string means every check matched.
        List<String> wrong = new ArrayList<>();
        Column flat = new Column(70, true, false, true, CLEARANCE);
        // Tops 69, 70 and 71 each lie within the one-block tolerance of ground 70.
        List<Column> meadow = List.of(flat, flat, new Column(71, true, false, true, CLEARANCE),
                new Column(69, true, false, true, CLEARANCE));
        expect(wrong, "a dry meadow", refuse(70, meadow, flat, -64), null);
        expect(wrong, "water under a leg", refuse(70, List.of(flat, new Column(70, false, false, true, CLEARANCE)), flat, -64), "water");
        expect(wrong, "lava under a leg", refuse(70, List.of(flat, new Column(70, true, true, true, CLEARANCE)), flat, -64), "lava or fire");
        expect(wrong, "a hole to the void", refuse(70, List.of(flat, new Column(-64, true, false, true, 0)), flat, -64), "void");
        expect(wrong, "a roof", refuse(70, List.of(flat, new Column(70, true, false, false, CLEARANCE)), flat, -64), "built ground");
        expect(wrong, "a step of two", refuse(70, List.of(flat, new Column(72, true, false, true, CLEARANCE)), flat, -64), "uneven");
        expect(wrong, "a tree in the way", refuse(70, List.of(flat, new Column(70, true, false, true, 6)), flat, -64), "no room for the hull");
        expect(wrong, "an exit into a lake", refuse(70, meadow, new Column(69, false, false, true, CLEARANCE), -64), "exit: water");
        // An exit at 60 lies ten below the ground, past the three allowed; the wall case has one
        // free block, below the two needed.
        expect(wrong, "an exit down a cliff", refuse(70, meadow, new Column(60, true, false, true, CLEARANCE), -64), "exit: too steep");
        expect(wrong, "an exit into a wall", refuse(70, meadow, new Column(71, true, false, true, 1), -64), "exit: blocked");
        List<BlockPos> c = candidates(100, -50);
        // The second candidate must lie STEP from the aim, so the first ring starts one grid step
        // out.
        if (c.size() != 289 || !c.get(0).equals(new BlockPos(100, 0, -50))
                || c.get(1).m_123333_(c.get(0)) != STEP) {
            wrong.add("the candidates are not 289 rings sixteen apart beginning at the aim");
        }
        // Every chunk the footprint needs lies within two chunks of the candidate's chunk.
        for (BlockPos centre : List.of(new BlockPos(0, 0, 0), new BlockPos(15, 0, 15),
                new BlockPos(6, 0, 9), new BlockPos(-7, 0, -1))) {
            // The centres include a chunk corner and negative coordinates, covering how the shift
            // rounds.
            ChunkPos held = new ChunkPos(centre);
            for (ChunkPos needed : chunks(centre)) {
                if (Math.abs(needed.f_45578_ - held.f_45578_) > 2 || Math.abs(needed.f_45579_ - held.f_45579_) > 2) {
                    wrong.add("a chunk under the hull at " + centre.m_123344_() + " lies outside the ticket");
                }
            }
        }
        return String.join("; ", wrong);
    }

    private static void expect(List<String> wrong, String what, String got, String expected) {
        // A null expectation passes only on a null verdict; otherwise the strings must be equal.
        if (expected == null ? got != null : !expected.equals(got)) {
            wrong.add(what + ": " + got + " instead of " + expected);
        }
    }

    private ShipLanding() {
    }
}
