package com.nornelio.dmzsparking.vegeta;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Lays the far way network into each generated Vegeta chunk: bank, deck,
 *  clearance above it, tree removal around it and lamps. */
public final class FarRoadFeature extends net.minecraft.world.level.levelgen.feature.Feature<net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration> {

    // Columns around the chunk that are walked for neighbour tree clearing.
    static final int MARGIN = 8;

    static final int DEEPER = 8;

    // Extra reach for following trees and sweeping stranded leaves.
    static final int TREE_REACH = 7;

    // Only the first route failure is logged.
    private static volatile boolean reported;

    public FarRoadFeature() {
        super(net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(net.minecraft.world.level.levelgen.feature.FeaturePlaceContext<net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration> context) {
        net.minecraft.world.level.WorldGenLevel level = context.m_159774_();
        net.minecraft.server.level.ServerLevel server = level.m_6018_();
        if (!com.nornelio.dmzsparking.vegeta.VegetaWorldgen.VEGETA.equals(server.m_46472_())) {
            return false; // returns before the network is even built
        }
        net.minecraft.world.level.ChunkPos chunk = new net.minecraft.world.level.ChunkPos(context.m_159777_());
        // Chunks that do not ask stop here, before FarRoadNetwork.of is reached.
        if (!asksNetwork(chunk.f_45578_, chunk.f_45579_)) {
            return false;
        }
        int x0 = chunk.m_45604_();
        int z0 = chunk.m_45605_();
        int x1 = x0 + 15;
        int z1 = z0 + 15;
        FarRoadNetwork network = FarRoadNetwork.of(server, context.m_159775_());
        List<FarRoadRules.Route> routes;
        // A route failure leaves this chunk without ways rather than failing
        // its generation.
        try {
            // The query covers the chunk plus MARGIN plus TREE_REACH on each side. For chunk 0, 0
            // that is x and z from -15 to 30.
            routes = network.routes(
                x0 - MARGIN - TREE_REACH,
                z0 - MARGIN - TREE_REACH,
                x1 + MARGIN + TREE_REACH,
                z1 + MARGIN + TREE_REACH
            );
        } catch (RuntimeException e) {
            if (!reported) {
                reported = true;
                com.nornelio.dmzsparking.DMZSparking.LOGGER.error(
                        "[Vegeta] far ways could not be worked out near chunk {} - left out.", chunk, e);
            }
            return false;
        }
        if (routes.isEmpty()) {
            return false;
        }
        java.util.Map<Long, SliceCells.Chunk> slices = SliceCells.cells();
        // A slice chunk gets nothing, even when routes pass through it.
        if (slices.containsKey(SliceCells.pack(chunk.f_45578_, chunk.f_45579_))) {
            return false;
        }
        net.minecraft.world.level.levelgen.structure.BoundingBox own = new net.minecraft.world.level.levelgen.structure.BoundingBox(
            x0,
            level.m_141937_(),
            z0,
            x1,
            level.m_151558_() - 1,
            z1
        );
        // Logs cut while clearing; whole trees are followed from them later.
        java.util.Set<BlockPos> logs = new java.util.HashSet<>();
        // The start values are inverted, so low <= high below holds only once some column was
        // handled.
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        // Each column takes the nearest route.
        boolean laid = false;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // This walks 32 by 32 columns, the chunk and MARGIN around it, so tree parts over routes
        // just outside the chunk are cleared as well.
        for (int x = x0 - MARGIN; x <= x1 + MARGIN; x++) {
            for (int z = z0 - MARGIN; z <= z1 + MARGIN; z++) {
                FarRoadRules.Hit hit = FarRoadRules.nearest(routes, x, z);
                if (hit == null) {
                    continue;
                }
                // Slice columns and columns owned by a descent are left alone.
                if (inSlice(slices, x, z) || network.descentOwns(x, z)) {
                    continue;
                }
                boolean mine = x >= x0 && x <= x1 && z >= z0 && z <= z1;
                // Own columns read this chunk's ground, others the route's
                // sampled ground.
                int gy = mine
                        ? network.chunkGround(chunk.f_45578_, chunk.f_45579_)[(((z & 15) << 4) | (x & 15)) * 2] + 1
                        : hit.route().ground[hit.sample()];
                // gy is the ground passed to the column rules. For own columns it is the even
                // entry of the column's pair from chunkGround plus one.
                FarRoadRules.Column c = FarRoadRules.column(
                        hit.route().height(hit.sample()), hit.d(), gy);
                if (mine) {
                    build(level, at, x, z, c, logs);
                    laid = true;
                } else if (!c.parapet()) {
                    // Outside this chunk only tree parts are cleared.
                    clearTreeParts(level, at, x, z, c, logs);
                }
                // Vertical span touched, for the stranded-leaf sweep below.
                low = Math.min(low, c.top() + 1);
                high = Math.max(high, c.clearTo());
            }
        }
        // Remove whole trees whose logs were cut.
        removeTrees(level, logs, x0 - MARGIN - TREE_REACH, z0 - MARGIN - TREE_REACH, x1 + MARGIN + TREE_REACH, z1 + MARGIN + TREE_REACH, slices);
        // This runs only if at least one column was handled.
        if (low <= high) {
            // Remove leaves left floating near the routes.
            double zone = 17.5;
            int lx0 = x0 - TREE_REACH;
            int lz0 = z0 - TREE_REACH;
            int lx1 = x1 + TREE_REACH;
            int lz1 = z1 + TREE_REACH;
            int y0 = Math.max(level.m_141937_(), low);
            // The sweep reaches 24 blocks above the highest clearance, clamped to the level's top.
            int y1 = Math.min(level.m_151558_() - 1, high + 24);
            for (BlockPos p : VegetaSiteGround.strandedLeaves(
                level, lx0, y0, lz0, lx1, y1, lz1,
                (x, z) -> !inSlice(slices, x, z) && FarRoadRules.near(routes, x, z, zone), own)) {
                if (inSlice(slices, p.m_123341_(), p.m_123343_())) {
                    continue;
                }
                level.m_7731_(p, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 2);
            }
        }
        for (int[] p : FarRoadRules.lamps(routes, x0, z0, x1, z1)) {
            int x = p[0];
            int z = p[1];
            FarRoadRules.Hit hit = FarRoadRules.nearest(routes, x, z);
            if (hit == null || inSlice(slices, x, z) || network.descentOwns(x, z)) {
                continue;
            }
            int gy = network.chunkGround(chunk.f_45578_, chunk.f_45579_)[(((z & 15) << 4) | (x & 15)) * 2] + 1;
            FarRoadRules.Column c = FarRoadRules.column(
                    hit.route().height(hit.sample()), hit.d(), gy);
            if (!c.walk()) {
                continue; // lamps stand only on a walkable deck
            }
            // On a half-slab deck the lamp base replaces the slab at the deck's own height. On a
            // full deck it stands one block above.
            int base = c.half() ? c.top() : c.top() + 1;
            level.m_7731_(at.m_122178_(x, base, z), net.minecraft.world.level.block.Blocks.f_50609_.m_49966_(), 2);
            level.m_7731_(at.m_122178_(x, base + 1, z), net.minecraft.world.level.block.Blocks.f_50681_.m_49966_(), 2);
        }
        return laid;
    }

    /** Extra padding around a chunk when asking whether any way is near. */
    static final int SAMPLE_PAD = (int) Math.ceil(FarRoadRules.REACH) + 1;

    /** Whether a chunk may carry far ways: not a slice chunk, and the
     *  padded chunk area is not wayless. */
    static boolean asksNetwork(int cx, int cz) {
        if (SliceCells.cells().containsKey(SliceCells.pack(cx, cz))) {
            return false;
        }
        int pad = MARGIN + SAMPLE_PAD;
        int x0 = cx << 4;
        int z0 = cz << 4;
        // Example: chunk 2, -1 checks x 19..60 and z -29..12.
        return !FarRoadNetwork.wayless(x0 - pad, z0 - pad, x0 + 15 + pad, z0 + 15 + pad);
    }

    /** Self-check: chunks around the plaza and the palace slices must not
     *  ask the far-way network, every valley exit's chunk must, and open
     *  land far outside the valley must not read as wayless. */
    public static List<String> checkArrival() {
        List<String> wrong = new ArrayList<>();
        com.nornelio.dmzsparking.vegeta.VegetaPalaceBuilder.Index index =
                com.nornelio.dmzsparking.vegeta.VegetaPalaceBuilder.index();
        if (index == null || com.nornelio.dmzsparking.vegeta.VegetaGround.get() == null) {
            wrong.add("no palace index or valley data to check the arrival's chunks against");
            return wrong;
        }
        java.util.Set<Long> arrival = new java.util.TreeSet<>(); // ordered = deterministic skip
        java.util.function.BiConsumer<Integer, Integer> around = (cx, cz) -> {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    arrival.add(ChunkPos.m_45589_(cx + dx, cz + dz));
                }
            }
        };
        around.accept(index.plaza().m_123341_() >> 4, index.plaza().m_123343_() >> 4);
        for (com.nornelio.dmzsparking.vegeta.VegetaPalaceBuilder.Slice s : index.slices()) {
            if ("palast".equals(s.set())) {
                around.accept(s.chunkX(), s.chunkZ());
            }
        }
        // Only the first three offending chunks are named.
        int asking = 0;
        // The TreeSet order fixes which three chunks get named. asking is bumped only for chunks
        // that ask, since && short-circuits.
        for (long c : arrival) {
            if (asksNetwork(ChunkPos.m_45592_(c), ChunkPos.m_45602_(c)) && ++asking <= 3) {
                wrong.add("arrival chunk " + ChunkPos.m_45592_(c) + " " + ChunkPos.m_45602_(c)
                        + " asks the far-way network");
            }
        }
        if (asking > 3) {
            wrong.add("... " + asking + " of " + arrival.size() + " arrival chunks ask the network (budget 0)");
        }
        for (com.nornelio.dmzsparking.vegeta.ValleyExits.Exit e : com.nornelio.dmzsparking.vegeta.ValleyExits.EXITS) {
            // >> 4 rounds toward negative infinity, so negative coordinates land in the right
            // chunk.
            if (!asksNetwork(e.x() >> 4, e.z() >> 4)) {
                wrong.add("the chunk of " + e.name() + " does not ask the network"
                        + " - its ways would be lost");
            }
        }
        // The box is x -3000..-2990 and z 3000..3010, in asksNetwork's argument order.
        if (FarRoadNetwork.wayless(-3000, 3000, -2990, 3010)) {
            wrong.add("open land far outside the valley reads as wayless");
        }
        return wrong;
    }

    /** Number of distinct chunks in the 3x3 rings around the palace slices. */
    public static int arrivalChunks() {
        com.nornelio.dmzsparking.vegeta.VegetaPalaceBuilder.Index index =
                com.nornelio.dmzsparking.vegeta.VegetaPalaceBuilder.index();
        if (index == null) {
            return 0;
        }
        java.util.Set<Long> arrival = new java.util.TreeSet<>();
        for (com.nornelio.dmzsparking.vegeta.VegetaPalaceBuilder.Slice s : index.slices()) {
            if ("palast".equals(s.set())) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        arrival.add(ChunkPos.m_45589_(s.chunkX() + dx, s.chunkZ() + dz));
                    }
                }
            }
        }
        return arrival.size();
    }

    private static boolean inSlice(Map<Long, SliceCells.Chunk> slices, int x, int z) {
        return slices.containsKey(SliceCells.pack(x >> 4, z >> 4));
    }

    private static BlockState band(int y) {
        // Block names not listed here fall to the default branch.
        return switch (FarRoadRules.BANDS[FarRoadRules.band(y)]) {
            case "red_terracotta" -> Blocks.f_50301_.m_49966_();
            case "brown_terracotta" -> Blocks.f_50299_.m_49966_();
            case "pink_terracotta" -> Blocks.f_50293_.m_49966_();
            default -> Blocks.f_50352_.m_49966_();
        };
    }

    private static BlockState surface(int x, int z, FarRoadRules.Column c) {
        if (c.half()) {
            return Blocks.f_220849_.m_49966_().m_61124_(
                net.minecraft.world.level.block.SlabBlock.f_56353_,
                net.minecraft.world.level.block.state.properties.SlabType.BOTTOM
            );
        }
        if (c.edge()) {
            return Blocks.f_220843_.m_49966_();
        }
        return switch (FarRoadRules.FIELD[FarRoadRules.field(x, z)]) {
            case "coarse_dirt" -> Blocks.f_50546_.m_49966_();
            case "packed_mud" -> Blocks.f_220843_.m_49966_();
            default -> Blocks.f_152481_.m_49966_();
        };
    }

    /** Solid blocks other than leaves and logs. */
    static boolean ground(BlockState s) {
        // Leaves and logs are left out, so the bank extension in build runs on through canopy
        // instead of stopping on it.
        return s.m_280555_()
            && !(s.m_60734_() instanceof net.minecraft.world.level.block.LeavesBlock)
            && !s.m_204336_(net.minecraft.tags.BlockTags.f_13106_);
    }

    /** Logs and non-persistent leaves. */
    static boolean treePart(BlockState s) {
        return s.m_204336_(net.minecraft.tags.BlockTags.f_13106_)
            || s.m_60734_() instanceof net.minecraft.world.level.block.LeavesBlock
                && !s.m_61143_(net.minecraft.world.level.block.LeavesBlock.f_54419_);
    }

    private static void build(
        WorldGenLevel level,
        BlockPos.MutableBlockPos at,
        int x,
        int z,
        FarRoadRules.Column c,
        java.util.Set<BlockPos> logs
    ) {
        int min = level.m_141937_();
        if (c.walk() || c.parapet()) {
            // Bank from below the deck (or the parapet's top) down to its
            // foot, then on down to real ground for at most eight blocks.
            int upTo = c.walk() ? c.top() - 1 : c.top() + 1;
            for (int y = upTo; y >= c.bankFrom() && y >= min; y--) {
                level.m_7731_(at.m_122178_(x, y, z), band(y), 2);
            }
            // The extension runs only when the bank loop had rows. It goes on from one below the
            // foot and stops at ground, at min Y or after 8 blocks. The put in its body reuses the
            // position set in the loop test.
            if (c.bankFrom() <= upTo) {
                int y = c.bankFrom() - 1;
                for (int n = 0; y >= min && n < DEEPER && !ground(level.m_8055_(at.m_122178_(x, y, z))); y--, n++) {
                    level.m_7731_(at, band(y), 2);
                }
            }
        }
        if (c.walk()) {
            level.m_7731_(at.m_122178_(x, c.top(), z), surface(x, z, c), 2);
        }
        if (!c.parapet()) {
            // Parapet columns keep whatever stands above them.
            clear(level, at, x, z, c.top() + 1, c.clearTo(), logs);
        }
    }

    // Clears a column span to air, noting logs in it and just above it.
    private static void clear(
        WorldGenLevel level,
        BlockPos.MutableBlockPos at,
        int x,
        int z,
        int from,
        int to,
        java.util.Set<BlockPos> logs
    ) {
        for (int y = from; y <= to; y++) {
            BlockState s = level.m_8055_(at.m_122178_(x, y, z));
            if (s.m_204336_(net.minecraft.tags.BlockTags.f_13106_)) {
                logs.add(at.m_7949_());
            }
            if (!s.m_60795_()) {
                level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
            }
        }
        // A log just above the cleared span is noted too, so a trunk cut from beneath is still
        // followed by removeTrees.
        if (level.m_8055_(at.m_122178_(x, to + 1, z)).m_204336_(net.minecraft.tags.BlockTags.f_13106_)) {
            logs.add(at.m_7949_());
        }
    }

    /** Clears only tree parts from a column's clearance span, noting logs. */
    private static void clearTreeParts(
        WorldGenLevel level,
        BlockPos.MutableBlockPos at,
        int x,
        int z,
        FarRoadRules.Column c,
        java.util.Set<BlockPos> logs
    ) {
        // Only logs and non-persistent leaves go; other blocks in the span stay.
        for (int y = c.top() + 1; y <= c.clearTo(); y++) {
            BlockState s = level.m_8055_(at.m_122178_(x, y, z));
            if (!treePart(s)) {
                continue;
            }
            if (s.m_204336_(net.minecraft.tags.BlockTags.f_13106_)) {
                logs.add(at.m_7949_());
            }
            level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
        }
    }

    /** Follows logs connected to the given ones inside the box and the
     *  level's height, then removes every such log outside slices. */
    static void removeTrees(
        WorldGenLevel level,
        java.util.Set<BlockPos> start,
        int x0,
        int z0,
        int x1,
        int z1,
        Map<Long, SliceCells.Chunk> slices
    ) {
        if (start.isEmpty()) {
            return;
        }
        // This is a breadth-first walk from the cut logs. seen is seeded with them, so none is
        // queued twice.
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(start);
        java.util.Set<BlockPos> seen = new java.util.HashSet<>(start);
        List<BlockPos> out = new ArrayList<>();
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            out.add(p);
            // Logs connect through any of the 26 neighbours.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos n = p.m_7918_(dx, dy, dz);
                        // Neighbours outside the box or the level's height are neither marked nor
                        // queued.
                        if (n.m_123341_() < x0 || n.m_123341_() > x1 || n.m_123343_() < z0 || n.m_123343_() > z1
                                || n.m_123342_() < level.m_141937_() || n.m_123342_() >= level.m_151558_()
                                || !seen.add(n)) {
                            continue;
                        }
                        if (level.m_8055_(n).m_204336_(net.minecraft.tags.BlockTags.f_13106_)) {
                            queue.add(n);
                        }
                    }
                }
            }
        }
        // Starting logs already cleared to air fail the log test and are left alone. Columns in
        // slices keep their logs.
        for (BlockPos p : out) {
            if (!inSlice(slices, p.m_123341_(), p.m_123343_())
                    && level.m_8055_(p).m_204336_(net.minecraft.tags.BlockTags.f_13106_)) {
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }

}
