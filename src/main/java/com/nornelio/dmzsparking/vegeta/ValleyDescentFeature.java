/*
 * Places the valley exits' descents into the world one chunk at a time during world generation.
 * The entry method checks the dimension and walks the exits in ValleyExits.EXITS. For each exit
 * whose descent lies near the chunk, it uses needsFoot to decide whether the road network's foot
 * and ramp plan is needed. It then hands the site to lay, which sets the site's cells, builds the
 * ramp columns through build and floating, clears trees from the passage, and deletes leaves left
 * stranded above it. Parsed palette states are cached per exit in a static array shared by all
 * generating threads, and a static flag and counter cap how much gets logged.
 */
package com.nornelio.dmzsparking.vegeta;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Lays the valley exits' descents from ValleyDescent chunk by chunk: the
 *  cells, and along the ramp the banks, the walked surface, the parapet or
 *  the tunnel; trees are cleared out of the passage's air space. */
public final class ValleyDescentFeature
        extends Feature<NoneFeatureConfiguration> {

    /** Blocks beyond the chunk edge a site is still looked at. */
    static final int MARGIN = 8;

    /** Logged once only - a broken descent site must not drown out
     *  everything else. */
    private static volatile boolean REPORTED;

    /**
     * Parsed palette per exit, indexed by the exit's position in ValleyDescent.exits(). The array
     * is never changed in place: states replaces it as a whole under the class lock, and the
     * volatile field lets lock-free readers see either the old or the new array.
     */
    private static volatile BlockState[][] STATES;

    /** Most warnings logged for ramp columns left over air. */
    static final int FLOAT_LINES = 200;

    public ValleyDescentFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(
            FeaturePlaceContext<NoneFeatureConfiguration> context) {
        final WorldGenLevel level = context.m_159774_();
        final ServerLevel server = level.m_6018_();
        // Outside the VEGETA dimension nothing is placed and the feature reports false.
        if (!VegetaWorldgen.VEGETA.equals(server.m_46472_())) return false;

        final ChunkPos chunk = new ChunkPos(context.m_159777_());
        final int x0 = chunk.m_45604_();
        final int z0 = chunk.m_45605_();
        // The chunk bounds are inclusive, so a chunk at block x 32 spans x0 32 to x1 47.
        final int x1 = x0 + 15;
        final int z1 = z0 + 15;
        final List<ValleyDescent.Exit> all = ValleyDescent.exits();
        boolean laid = false;
        for (int i = 0; i < ValleyExits.EXITS.size(); i++) {
            final ValleyDescent.Exit d =
                    ValleyDescent.of(ValleyExits.EXITS.get(i).name());
            // Exits with no descent data, or whose descent is not within MARGIN blocks of this
            // chunk, are skipped.
            if (d == null || !d.near(x0, z0, x1, z1, MARGIN)) continue;
            /* The foot and the ramp come from the road network's plan. */
            int foot = 0;
            ValleyDescent.Ramp ramp = null;
            // When no foot is needed, foot stays 0 and ramp stays null, so lay sets only the cells
            // valid for foot 0 and builds no ramp.
            if (needsFoot(d, chunk)) {
                try {
                    final FarRoadNetwork.Descent plan =
                            FarRoadNetwork.of(server, context.m_159775_())
                                    .descent(i);
                    foot = plan.foot();
                    ramp = plan.ramp();
                }
                catch (final RuntimeException e) {
                    // After the first failure is logged, later failures are skipped silently, but
                    // each failing site is still left out of its chunk.
                    if (!ValleyDescentFeature.REPORTED) {
                        ValleyDescentFeature.REPORTED = true;
                        DMZSparking.LOGGER.error("[Vegeta] the descent" +
                                " of {} could not be worked out near" +
                                " chunk {} - left out.", d.name, chunk, e);
                    }
                    continue;
                }
                /* A negative foot leaves the site out in this chunk. */
                if (foot < 0) continue;
            }
            // The palette cache is keyed by the descent's index in ValleyDescent.exits(), while
            // descent(i) receives the loop index over ValleyExits.EXITS. The results are ORed, so
            // the feature reports true if any site laid something.
            laid |= lay(level, server, context, chunk, all.indexOf(d), d,
                    foot, ramp);
        }
        return laid;
    }

    /* Whether the descent's foot must be worked out for this chunk: a
     * varying cell in or next to it, or a foot's ramp reaching it. */
    static boolean needsFoot(final ValleyDescent.Exit d,
            final ChunkPos chunk) {
        // A varying cell in this chunk or any of its eight neighbours needs the foot, because lay
        // visits the same 3-by-3 block of cells.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (d.varying.contains(SliceCells.pack(
                        chunk.f_45578_ + dx, chunk.f_45579_ + dz))) return true;
            }
        }
        /* Does a foot's ramp box overlap this chunk and its margin? */
        final int x0 = chunk.m_45604_() - MARGIN;
        final int z0 = chunk.m_45605_() - MARGIN;
        final int x1 = chunk.m_45608_() + MARGIN;
        final int z1 = chunk.m_45609_() + MARGIN;
        // Each foot's ramp is boxed from its origin to 76.5 blocks along its direction, widened by
        // 3.5 plus 1 on every side. For example, a foot at (100, 200) with direction (1, 0) ends
        // at x 176.5. That gives a box of x 95.5 to 181 and z 195.5 to 204.5, so the chunk at x
        // 176 (168 with margin) overlaps it.
        final double reach = 76.5;
        for (final ValleyDescent.Foot f : d.feet) {
            final double ex = f.ox() + f.ux() * reach;
            final double ez = f.oz() + f.uz() * reach;
            final double bx0 = Math.min(f.ox(), ex) - 3.5 - 1;
            final double bx1 = Math.max(f.ox(), ex) + 3.5 + 1;
            final double bz0 = Math.min(f.oz(), ez) - 3.5 - 1;
            final double bz1 = Math.max(f.oz(), ez) + 3.5 + 1;
            if (x1 >= bx0 && x0 <= bx1 && z1 >= bz0 && z0 <= bz1) return true;
        }
        return false;
    }

    private static BlockState[] states(final int exit,
            final ValleyDescent.Exit d) {
        // This is a double check: a lock-free read first, then a rebuild under the lock only when
        // the exit's entry is missing.
        BlockState[][] s = ValleyDescentFeature.STATES;
        if (s == null || s.length <= exit || s[exit] == null) {
            synchronized (ValleyDescentFeature.class) {
                /* Copy first: the cache stays unchanged for those on the
                 * lookup. */
                s = ValleyDescentFeature.STATES == null
                        ? new BlockState[ValleyDescent.exits().size()][]
                        : ValleyDescentFeature.STATES.clone();
                // Each palette string is parsed into a block state in the palette's own order, so
                // value indices v[0] from the descent select the matching state.
                final BlockState[] p = new BlockState[d.palette.length];
                for (int k = 0; k < p.length; k++) {
                    try {
                        p[k] = BlockStateParser.m_245437_(
                                BuiltInRegistries.f_256975_.m_255303_(),
                                d.palette[k], false).f_234748_();
                    }
                    catch (final Exception e) {
                        DMZSparking.LOGGER.error("[Vegeta] descent" +
                                " block '{}' unknown - laid as" +
                                " stone.", d.palette[k]);
                        // A string that fails to parse is logged and replaced by this fixed state,
                        // so one bad entry does not drop the whole palette.
                        p[k] = Blocks.f_50069_.m_49966_();
                    }
                }
                s[exit] = p;
                ValleyDescentFeature.STATES = s;
            }
        }
        return s[exit];
    }

    private static boolean lay(final WorldGenLevel level,
            final ServerLevel server,
            final FeaturePlaceContext<NoneFeatureConfiguration> context,
            final ChunkPos chunk, final int exit,
            final ValleyDescent.Exit d, final int foot,
            final ValleyDescent.Ramp ramp) {
        final int x0 = chunk.m_45604_();
        final int z0 = chunk.m_45605_();
        final int x1 = x0 + 15;
        final int z1 = z0 + 15;
        final BlockState[] palette = ValleyDescentFeature.states(exit, d);
        final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        /* Logs met on the way, removed as whole trees afterwards. */
        final Set<BlockPos> logs = new HashSet<>();
        final Set<Long> cellsHere = new HashSet<>();
        boolean laid = false;
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        // The cells of the 3-by-3 chunks around this one are visited. Only cells of this chunk are
        // set. Neighbours' cells within MARGIN are visited only to clear trees and to widen the
        // low/high span.
        for (int cx = chunk.f_45578_ - 1; cx <= chunk.f_45578_ + 1; cx++) {
            for (int cz = chunk.f_45579_ - 1; cz <= chunk.f_45579_ + 1; cz++) {
                for (final int i : d.cells(cx, cz)) {
                    final int x = d.x[i];
                    final int y = d.y[i];
                    final int z = d.z[i];
                    final boolean mine = cx == chunk.f_45578_ && cz == chunk.f_45579_;
                    // Neighbour cells beyond the chunk plus MARGIN are ignored.
                    if (!mine && (x < x0 - MARGIN || x > x1 + MARGIN
                            || z < z0 - MARGIN || z > z1 + MARGIN)) continue;
                    // value returns null for cells that do not exist at this foot. Otherwise v[0]
                    // is the palette index and v[1] marks an air-space cell of the passage.
                    final int[] v = d.value(i, foot);
                    if (v == null) continue;
                    if (mine) {
                        // Cells set here are remembered, so the ramp build cannot overwrite them
                        // later through set or the air clearing.
                        cellsHere.add(BlockPos.m_121882_(x, y, z));
                        final BlockState s = palette[v[0]];
                        final BlockState was =
                                level.m_8055_(at.m_122178_(x, y, z));
                        // A log is noted before it is replaced, so removeTrees can later remove
                        // the rest of its tree.
                        if (was.m_204336_(BlockTags.f_13106_)) logs.add(at.m_7949_());
                        level.m_7731_(at, s, 2);
                        laid = true;
                    }
                    else if (v[1] == 1) {
                        /* A neighbour's cells are not laid here, but trees
                         * growing into the passage are cleared. */
                        final BlockState was =
                                level.m_8055_(at.m_122178_(x, y, z));
                        // Only blocks that FarRoadFeature.treePart accepts are cleared in a
                        // neighbour's cells. Other blocks are left for that chunk's own pass.
                        if (FarRoadFeature.treePart(was)) {
                            if (was.m_204336_(BlockTags.f_13106_)) {
                                logs.add(at.m_7949_());
                            }
                            level.m_7731_(at, Blocks.f_50016_
                                    .m_49966_(), 2);
                        }
                    }
                    // low and high collect the vertical span of air-space cells. The leaf sweep
                    // below uses this span.
                    if (v[1] == 1) {
                        low = Math.min(low, y);
                        high = Math.max(high, y);
                    }
                }
            }
        }
        /* The ramp: built where it lies in this chunk, only cleared of
         * trees in the margin around it. */
        if (ramp != null) {
            final FarRoadNetwork net =
                    FarRoadNetwork.of(server, context.m_159775_());
            for (int x = x0 - MARGIN; x <= x1 + MARGIN; x++) {
                for (int z = z0 - MARGIN; z <= z1 + MARGIN; z++) {
                    // Only columns the ramp owns are handled, within the chunk plus MARGIN.
                    if (!ramp.owns(x, z)) continue;
                    final boolean mine = x >= x0 && x <= x1
                            && z >= z0 && z <= z1;
                    // Ground for the chunk's own columns comes from the network's per-chunk array
                    // through sub. Columns in the margin are queried one at a time.
                    final int[] g = mine
                            ? ValleyDescentFeature.sub(
                                    net.chunkGround(chunk.f_45578_, chunk.f_45579_), x, z)
                            : net.ground(x, z);
                    final ValleyDescent.Column c =
                            ValleyDescent.column(ramp, x, z, g[0], g[1]);
                    if (mine) {
                        build(level, at, x, z, c, logs, cellsHere);
                        // floating only logs and never changes blocks, so it runs after build has
                        // set the column.
                        floating(level, at, x, z, c, g, foot);
                        laid = true;
                    }
                    else if (!c.parapet()) {
                        // In the margin, non-parapet columns are only cleared of tree blocks from
                        // just above top up to clearTo.
                        for (int y = c.top() + 1; y <= c.clearTo(); y++) {
                            final BlockState was =
                                    level.m_8055_(at.m_122178_(x, y, z));
                            if (FarRoadFeature.treePart(was)) {
                                if (was.m_204336_(BlockTags.f_13106_)) {
                                    logs.add(at.m_7949_());
                                }
                                level.m_7731_(at, Blocks.f_50016_
                                        .m_49966_(),
                                        2);
                            }
                        }
                    }
                    // Every owned ramp column widens the span, whether or not it is in this chunk.
                    low = Math.min(low, c.top() + 1);
                    high = Math.max(high, c.clearTo());
                }
            }
        }
        /* The trees whose logs were met go as a whole. */
        final Map<Long, SliceCells.Chunk> slices = SliceCells.cells();
        // Whole trees are removed within 15 blocks of the chunk, starting from the logs noted
        // above. The slice map is handed on with them.
        final int reach = 15;
        FarRoadFeature.removeTrees(level, logs, x0 - reach, z0 - reach,
                x1 + reach, z1 + reach, slices);
        /* And no crown may be left stranded over the clearance. */
        if (low <= high) {
            // This box is the chunk's own full-height column, passed to the leaf search.
            final BoundingBox own = new BoundingBox(x0, level.m_141937_(),
                    z0, x1, level.m_151558_() - 1, z1);
            /* The leaf search reaches 7 blocks past the chunk. */
            final int lx0 = x0 - 7;
            final int lz0 = z0 - 7;
            final int lx1 = x1 + 7;
            final int lz1 = z1 + 7;
            // The leaf search covers heights from the lowest cleared block up to 24 above the
            // highest, clamped to the world's height range.
            final int y0 = Math.max(level.m_141937_(), low);
            final int y1 = Math.min(level.m_151558_() - 1, high + 24);
            /* Leaves count outside slice chunks, in the exit's zone or
             * within this distance of the ramp. */
            final int zone = 7 + 7;
            // The filter accepts leaves outside slice chunks that lie either in the exit's zone or
            // within 14 blocks of the ramp axis, as judged by near.
            for (final BlockPos p : VegetaSiteGround.strandedLeaves(level,
                    lx0, y0, lz0, lx1, y1, lz1, (sx, sz) -> !slices
                    .containsKey(SliceCells.pack(sx >> 4, sz >> 4))
                    && (d.zone(sx, sz) || ramp != null && ValleyDescentFeature
                            .near(ramp, sx, sz, zone)), own)) {
                /* Slice chunks are left as they are. */
                if (slices.containsKey(SliceCells.pack(
                        p.m_123341_() >> 4, p.m_123343_() >> 4))) continue;
                level.m_7731_(p, Blocks.f_50016_.m_49966_(),
                        2);
            }
        }
        return laid;
    }

    /* Warnings logged so far for ramp columns left over air. */
    private static final AtomicInteger FLOAT_SEEN = new AtomicInteger();

    /**
     * Logs a warning when a walk or parapet column built in this chunk sits over open space.
     * Tunnel columns and plain columns are never checked.
     */
    private static void floating(final WorldGenLevel level,
            final BlockPos.MutableBlockPos at, final int x, final int z,
            final ValleyDescent.Column c, final int[] g, final int foot) {
        if (c.tunnel() || !(c.walk() || c.parapet()))
            return;
        // The counter caps warnings at FLOAT_LINES across all chunks and threads. Once the cap is
        // reached, the scan is skipped.
        if (FLOAT_SEEN.get() >= FLOAT_LINES) return;
        /* The topmost solid block at or below the walk. */
        int y = c.walk() ? c.top() : c.top() + 1;
        final int min = level.m_141937_();
        while (y > min && level.m_8055_(at.m_122178_(x, y, z)).m_60795_()) y--;
        /* The first ground block below it. */
        int real = y;
        // real walks down from y to the first block FarRoadFeature.ground accepts, or stops at the
        // world's minimum height.
        while (real > min && !FarRoadFeature.ground(
                level.m_8055_(at.m_122178_(x, real, z)))) real--;
        // The warning fires only if the first non-air block lies below top and above real ground.
        // For example, with top 80, y 76 and real 70, it reports 6 open blocks. incrementAndGet
        // keeps concurrent chunks from logging past the cap.
        if (y > real && y < c.top()
                && ValleyDescentFeature.FLOAT_SEEN.incrementAndGet()
                        <= FLOAT_LINES) {
            DMZSparking.LOGGER.warn("[Vegeta] descent ramp column {} {}" +
                    " (foot {}) left over air: walk top {}, laid" +
                    " down to {}, noise floor {} (surface {}), real ground" +
                    " {} - {} blocks open below; walk={} parapet={}.",
                    x, z, foot, c.top(), y + 1, g[0], g[1], real, y - real,
                    c.walk(), c.parapet());
        }
    }

    /** Whether a column lies within range of the ramp axis at all. */
    private static boolean near(final ValleyDescent.Ramp r, final int x,
            final int z, final int pad) {
        // along is measured from the ramp's start and across from its axis. For example, with pad
        // 14 a column 17 across is out, and so is one at along -12.
        final double a = r.along(x, z);
        return a >= 2.5 - pad && a <= r.length() + pad
                && Math.abs(r.across(x, z)) <= 3.5 + pad;
    }

    /** A chunk-local column's pair out of {@link FarRoadNetwork#chunkGround}. */
    private static int[] sub(final int[] g, final int x, final int z) {
        // The array holds two ints per column, in z-major order. For example, x 19 and z 34 give
        // local 3 and 2, so i is (32 + 3) times 2, which is 70, and the pair is g[70] and g[71].
        final int i = (((z & 15) << 4) | (x & 15)) * 2;
        return new int[] { g[i], g[i + 1] };
    }

    /* Block states the ramp is built from. */
    private static final BlockState MIDDLE =
            Blocks.f_50470_.m_49966_();

    private static final BlockState MIDDLE_HALF =
            Blocks.f_50405_.m_49966_().m_61124_(
                    SlabBlock.f_56353_, SlabType.BOTTOM);

    private static final BlockState EDGE =
            Blocks.f_50387_.m_49966_();

    private static final BlockState EDGE_HALF =
            Blocks.f_50602_.m_49966_().m_61124_(
                    SlabBlock.f_56353_, SlabType.BOTTOM);

    private static final BlockState BANK =
            Blocks.f_50222_.m_49966_();

    private static final BlockState ROCK =
            Blocks.f_50069_.m_49966_();

    private static final BlockState POST =
            Blocks.f_50609_.m_49966_();

    private static final BlockState LAMP =
            Blocks.f_50681_.m_49966_();

    private static final BlockState HANGING = Blocks.f_50681_
            .m_49966_().m_61124_(LanternBlock.f_153459_, Boolean.TRUE);

    /**
     * Builds one ramp column in this chunk. It sets the bank, the walk surface, the tunnel stone,
     * the cleared air space and the lamps, in that order. Later steps can overwrite earlier ones,
     * except where a position is one of this chunk's cells.
     */
    private static void build(final WorldGenLevel level,
            final BlockPos.MutableBlockPos at, final int x, final int z,
            final ValleyDescent.Column c, final Set<BlockPos> logs,
            final Set<Long> cells) {
        final int min = level.m_141937_();
        // The bank's top depends on the column type. A walk column banks to one below the walk, a
        // parapet column to one above top, and any other column to top. A tunnel column that is
        // neither walk nor parapet gets no bank.
        int bankTo = c.walk() ? c.top() - 1
                : c.parapet() ? c.top() + 1
                : c.tunnel() ? Integer.MIN_VALUE : c.top();
        if (bankTo != Integer.MIN_VALUE) {
            // Bank blocks at or below top may overwrite this chunk's cells. Blocks above top leave
            // the cells in place.
            for (int y = bankTo; y >= c.bankFrom() && y >= min; y--) {
                ValleyDescentFeature.set(level, at, x, y, z,
                        ValleyDescentFeature.BANK,
                        y <= c.top() ? Set.of() : cells);
            }
            /* Fill up to 8 hollow blocks below the bank, down to the
             * ground. */
            if (c.bankFrom() <= bankTo) {
                int y = c.bankFrom() - 1;
                // Below the bank, at most FarRoadFeature.DEEPER non-ground blocks are filled. The
                // fill stops at the first ground block or at the world's minimum height.
                for (int n = 0; y >= min && n < FarRoadFeature.DEEPER && !FarRoadFeature.ground(
                        level.m_8055_(at.m_122178_(x, y, z))); y--, n++) {
                    ValleyDescentFeature.set(level, at, x, y, z,
                            ValleyDescentFeature.BANK, Set.of());
                }
            }
        }
        if (c.walk()) {
            // A half column gets a bottom slab and a full column gets a full block. The edge and
            // middle states are chosen by c.edge().
            ValleyDescentFeature.set(level, at, x, c.top(), z,
                    c.half() ? c.edge() ? ValleyDescentFeature.EDGE_HALF
                            : ValleyDescentFeature.MIDDLE_HALF
                            : c.edge() ? ValleyDescentFeature.EDGE
                                    : ValleyDescentFeature.MIDDLE,
                    Set.of());
        }
        if (c.tunnel()) {
            if (!c.walk()) {
                // A tunnel column without a walk is filled with ROCK from top to one above
                // clearTo. It returns early and gets no clearing or lamp.
                for (int y = c.top(); y <= c.clearTo() + 1; y++) {
                    ValleyDescentFeature.set(level, at, x, y, z,
                            ValleyDescentFeature.ROCK, cells);
                }
                return;
            }
            /* Stone over the passage. */
            ValleyDescentFeature.set(level, at, x, c.clearTo() + 1, z,
                    ValleyDescentFeature.ROCK, cells);
        }
        if (!c.parapet()) {
            /* Clear the air space, noting logs for removal. */
            for (int y = c.top() + 1; y <= c.clearTo(); y++) {
                // Air-space positions that are cells of this chunk are kept. Any other non-air
                // block is removed, and logs among them are noted first.
                if (cells.contains(BlockPos.m_121882_(x, y, z))) continue;
                final BlockState s = level.m_8055_(at.m_122178_(x, y, z));
                if (s.m_204336_(BlockTags.f_13106_)) logs.add(at.m_7949_());
                if (!s.m_60795_()) {
                    level.m_7731_(at, Blocks.f_50016_.m_49966_(),
                            2);
                }
            }
        }
        // Lamp code 1 sets a post with a lamp on top. Code 2 sets a lamp alone, two above top.
        // Code 3 hangs a lamp at the top of the air space.
        switch (c.lamp()) {
            case 1:
                ValleyDescentFeature.set(level, at, x, c.top() + 1, z,
                        ValleyDescentFeature.POST, cells);
                ValleyDescentFeature.set(level, at, x, c.top() + 2, z,
                        ValleyDescentFeature.LAMP, cells);
                break;
            case 2:
                ValleyDescentFeature.set(level, at, x, c.top() + 2, z,
                        ValleyDescentFeature.LAMP, cells);
                break;
            case 3:
                ValleyDescentFeature.set(level, at, x, c.clearTo(), z,
                        ValleyDescentFeature.HANGING, cells);
                break;
            default:
                break;
        }
    }

    /**
     * Every write in build goes through here, so a block in cells is never replaced.
     */
    private static void set(final WorldGenLevel level,
            final BlockPos.MutableBlockPos at, final int x, final int y,
            final int z, final BlockState s, final Set<Long> cells) {
        /* Cells laid in this chunk are not overwritten. */
        if (cells.contains(BlockPos.m_121882_(x, y, z))) return;
        level.m_7731_(at.m_122178_(x, y, z), s, 2);
    }

}
