package com.nornelio.dmzsparking.world.blend;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.FlatJigsawStructure;
import com.nornelio.dmzsparking.city.Cities;
import com.nornelio.dmzsparking.origin.StructureSite;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Bends the natural terrain around each town up or down to the town's ground.
 *
 * Chunks of the ring are picked near the players (a new one is looked for once a
 * second when a town has nothing queued), planned once and painted a few columns per
 * tick within a time budget. Progress is saved, so a partly painted chunk survives a
 * restart.
 *
 * Each town carries its own progress.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class TerrainBlend extends SavedData {

    /** Every town of the map is blended. */
    static final List<ResourceKey<Structure>> BLENDED =
            Cities.ALL.stream().map(Cities.Town::key).toList();

    /** Offset of the ground's top block above the structure's bottom, when the structure does not tell. */
    static final int GROUND_BLOCK = 2;

    /** Chunks lived in for this many ticks (an hour) are left as they are. */
    static final long INHABITED_LIMIT = 72000L;

    /**
     * Time allowed per tick for picking, planning and painting together, 3 ms. The deadline is
     * taken before any town is looked at.
     */
    static final long BUDGET_NANOS = 3_000_000L;
    /**
     * Ticks between retries for a town whose last scan found nothing; 20 ticks is one second at
     * the normal tick rate.
     */
    static final int SCAN_TICKS = 20;

    /** Plan value of a column that is left untouched. */
    static final int SKIP = Integer.MIN_VALUE;

    /**
     * Key under which the progress is stored; a different value would not find progress already
     * saved.
     */
    static final String NAME = "dmzsparking_terrain_blend";

    /** Per-town blend progress, keyed by structure id. */
    private static final class Progress {
        /**
         * Packed chunk positions finished for this town; pick never offers them again.
         */
        final LongOpenHashSet done = new LongOpenHashSet();

        /** The chunk being painted (when {@link #plan} is present). */
        long chunk;
        /**
         * 256 heights, one per column, with Integer.MIN_VALUE (same as SKIP) for a column left
         * untouched. Null when no chunk is in progress.
         */
        int[] plan;

        /** Index (x << 4 | z) of the next column to paint on this pass. */
        int next;

        /** Blocks changed on this pass: to log the real number, not a column count. */
        int changed;

        /** Whether the last scan found (and planned) something to do for this town. */
        boolean streak = true;
    }

    /**
     * Keyed by the structure's id string, the same form used by blended() and in the saved tag.
     */
    private final Map<String, Progress> progress = new HashMap<>();

    private TerrainBlend() {
    }

    /** Whether a chunk has already had its blend for the given structure. */
    public static boolean blended(MinecraftServer server, ResourceKey<Structure> key, long chunk) {
        // Structures that are not tiled are never blended: report them as done.
        if (!tiled(server, key)) {
            return true;
        }

        Progress progress = of(server).progress.get(key.m_135782_().toString());
        return progress != null && progress.done.contains(chunk);
    }

    static boolean tiled(MinecraftServer server, ResourceKey<Structure> key) {
        Structure structure = server.m_206579_()
                .m_175515_(Registries.f_256944_)
                .m_6246_(key);

        return structure instanceof FlatJigsawStructure;
    }

    static TerrainBlend of(MinecraftServer server) {
        return server.m_129783_()
                .m_8895_()
                .m_164861_(TerrainBlend::load, TerrainBlend::new, NAME);
    }

    static TerrainBlend load(CompoundTag tag) {
        TerrainBlend data = new TerrainBlend();

        for (String id : tag.m_128431_()) {
            CompoundTag sub = tag.m_128469_(id);
            Progress progress = new Progress();

            for (long chunk : sub.m_128467_("done")) {
                progress.done.add(chunk);
            }

            int[] plan = sub.m_128465_("plan");

            // Any other length is dropped, so the town picks a chunk again instead of indexing
            // past a short plan. The done set is kept either way.
            if (plan.length == 256) {
                progress.plan = plan;
                progress.chunk = sub.m_128454_("chunk");
                progress.next = Math.max(0, sub.m_128451_("next"));
            }

            // changed and streak are not stored. After a load the count restarts at 0 and streak
            // is true, so the town is scanned right away.
            data.progress.put(id, progress);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        progress.forEach((id, progress) -> {
            CompoundTag sub = new CompoundTag();
            sub.m_128365_("done", new LongArrayTag(progress.done.toLongArray()));

            // Only a chunk in progress writes chunk, plan and next, which is why load checks the
            // plan's length before trusting them.
            if (progress.plan != null) {
                sub.m_128356_("chunk", progress.chunk);
                sub.m_128385_("plan", progress.plan);
                sub.m_128405_("next", progress.next);
            }
            tag.m_128365_(id, sub);
        });
        return tag;
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // The counter is static, so it outlives one server within the same process. Resetting it
        // keeps the scan phase the same on each start.
        tick = 0;
    }

    private static int tick;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        ServerLevel level = event.getServer().m_129783_();
        List<ServerPlayer> players = level.m_6907_();

        // With nobody online nothing is done and the tick counter does not advance.
        if (players.isEmpty()) {
            return;
        }

        boolean scan = ++tick % SCAN_TICKS == 0;
        long until = System.nanoTime() + BUDGET_NANOS;
        TerrainBlend data = null;

        // At most one town is worked per tick, because the loop returns after the first work call.
        // A town earlier in BLENDED with pending chunks therefore goes first.
        for (ResourceKey<Structure> key : BLENDED) {
            // Not a tiled city: leave it alone.
            if (!tiled(level.m_7654_(), key)) {
                continue;
            }

            // Only a site that is ready, as seen from the first player, is blended.
            StructureSite.State state = StructureSite.state(
                    level.m_7654_(),
                    Level.f_46428_,
                    key,
                    players.get(0).m_20183_()
            );

            if (state != StructureSite.State.READY) {
                continue;
            }

            StructureStart start = StructureSite.start(Level.f_46428_, key);

            if (start == null) {
                continue;
            }

            // Loaded on first need, so ticks where no town is ready never touch the stored data.
            if (data == null) {
                data = of(level.m_7654_());
            }

            Progress progress = data.progress.computeIfAbsent(
                    key.m_135782_().toString(),
                    id -> new Progress()
            );

            if (progress.plan == null) {
                // A town whose last scan found nothing is not scanned every tick: it is
                // revisited once a second and is never removed from the rotation.
                if (!scan && !progress.streak) {
                    continue;
                }

                if (!pick(level, key, start, progress, players, data)) {
                    // Nothing to paint: wait for the next scan.
                    progress.streak = false;
                    continue;
                }
                progress.streak = true;
            }

            // A chunk in progress that is not loaded now waits, and the next town is looked at.
            if (level.m_7726_().m_7131_(
                    ChunkPos.m_45592_(progress.chunk),
                    ChunkPos.m_45602_(progress.chunk)
            ) == null) {
                continue;
            }

            // Also runs on the tick that just planned, sharing the same deadline.
            work(level, key, start, progress, until, data);
            return;
        }
    }

    /** Chooses the loaded pending chunk of the structure's ring closest to any player. */
    private static boolean pick(
            ServerLevel level,
            ResourceKey<Structure> key,
            StructureStart start,
            Progress progress,
            List<ServerPlayer> players,
            TerrainBlend data
    ) {
        BoundingBox box = start.m_73601_();
        long best = 0L;
        double bestDist = Double.MAX_VALUE;

        // Covers every chunk holding a ring column: the box widened by RING on each side.
        for (int cx = BlendProfile.chunkMin(box.m_162395_()); cx <= BlendProfile.chunkMax(box.m_162399_()); cx++) {
            for (int cz = BlendProfile.chunkMin(box.m_162398_()); cz <= BlendProfile.chunkMax(box.m_162401_()); cz++) {
                long chunk = ChunkPos.m_45589_(cx, cz);

                if (progress.done.contains(chunk)) {
                    continue;
                }

                // A chunk this returns null for is not a candidate now; it is considered again on
                // a later scan.
                if (level.m_7726_().m_7131_(cx, cz) == null) {
                    continue;
                }

                // Distance is measured to the chunk's centre.
                double mx = cx * 16 + 8;
                double mz = cz * 16 + 8;

                for (ServerPlayer player : players) {
                    // Passing the player's own Y means only horizontal distance counts.
                    double d = player.m_20275_(mx, player.m_20186_(), mz);

                    if (d < bestDist) {
                        bestDist = d;
                        best = chunk;
                    }
                }
            }
        }

        // Still the sentinel: no pending chunk was available.
        if (bestDist == Double.MAX_VALUE) {
            return false;
        }

        LevelChunk chunk = level.m_7726_().m_7131_(
                ChunkPos.m_45592_(best),
                ChunkPos.m_45602_(best)
        );
        String name = key.m_135782_().m_135815_();

        // Lived-in terrain is not redone: see INHABITED_LIMIT.
        if (chunk.m_6319_() >= INHABITED_LIMIT) {
            // Marked done and reported as nothing found, so the next chunk waits for the next
            // scan.
            progress.done.add(best);
            data.m_77762_();

            DMZSparking.LOGGER.debug(
                    "[Terrain] {} chunk {},{} left as it is: lived in for {} ticks",
                    name,
                    chunk.m_7697_().f_45578_,
                    chunk.m_7697_().f_45579_,
                    chunk.m_6319_()
            );
            return false;
        }

        // Painting restarts from the first column of the new plan.
        progress.chunk = best;
        progress.plan = plan(level, chunk, start, name);
        progress.next = 0;
        progress.changed = 0;
        data.m_77762_();
        return true;
    }

    /**
     * Computes the height to paint for each column of the chunk, or {@link #SKIP} for a
     * column left as it is. Inside the footprint, a column whose surface rises above the
     * tile top is cut down to it; in the ring, the ground follows
     * {@link BlendProfile#target}.
     */
    static int[] plan(ServerLevel level, LevelChunk chunk, StructureStart start, String name) {
        BoundingBox box = start.m_73601_();
        // City ground height: the box's bottom plus the ground offset.
        int cityTop = box.m_162396_() + groundBlock(start);
        int[] plan = new int[256];

        int baseX = chunk.m_7697_().m_45604_();
        int baseZ = chunk.m_7697_().m_45605_();

        // Measured once at the chunk's centre and used for every footprint column of the chunk.
        // Integer.MIN_VALUE there means nothing inside is cut.
        int tileTop = tileTop(start, baseX + 8, baseZ + 8);
        int lowGround = Integer.MAX_VALUE;
        int highGround = Integer.MIN_VALUE;
        int lowTarget = Integer.MAX_VALUE;
        int highTarget = Integer.MIN_VALUE;
        int bent = 0;
        int steepest = 0;

        for (int i = 0; i < 256; i++) {
            // i holds local x in the high 4 bits and z in the low 4: i = 37 is x + 2, z + 5.
            int x = baseX + (i >> 4);
            int z = baseZ + (i & 0xF);
            double d = BlendProfile.distance(x, z, box.m_162395_(), box.m_162398_(), box.m_162399_(), box.m_162401_());

            if (d == 0) {
                // Inside the footprint only what sticks out above the tiles is cut.
                plan[i] = tileTop != Integer.MIN_VALUE
                        && chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z) > tileTop
                        ? tileTop : Integer.MIN_VALUE;
                continue;
            }

            // Columns at or past RING, and ring columns with no land above the world's bottom,
            // stay untouched.
            Column col = d >= BlendProfile.RING ? null : Column.read(level, chunk, x, z);
            plan[i] = col == null
                    ? Integer.MIN_VALUE
                    : BlendProfile.target(cityTop, col.ground, d);

            if (col != null) {
                bent++;
                lowGround = Math.min(lowGround, col.ground);
                highGround = Math.max(highGround, col.ground);
                lowTarget = Math.min(lowTarget, plan[i]);
                highTarget = Math.max(highTarget, plan[i]);
            }
        }

        // Vertical slope between adjacent painted columns, for the log.
        for (int i = 0; i < 256; i++) {
            if (plan[i] == Integer.MIN_VALUE) {
                continue;
            }

            int x = baseX + (i >> 4);
            int z = baseZ + (i & 0xF);

            if (BlendProfile.distance(x, z, box.m_162395_(), box.m_162398_(), box.m_162399_(), box.m_162401_()) == 0) {
                continue;
            }

            // The z + 1 neighbour, only while z is below 15, so the index does not wrap into the
            // next x row.
            if ((i & 0xF) < 15 && plan[i + 1] != Integer.MIN_VALUE) {
                steepest = Math.max(steepest, Math.abs(plan[i + 1] - plan[i]));
            }

            // The x + 1 neighbour, 16 indices ahead; the last row (i >= 240) has none.
            if (i < 240 && plan[i + 16] != Integer.MIN_VALUE) {
                steepest = Math.max(steepest, Math.abs(plan[i + 16] - plan[i]));
            }
        }

        if (bent > 0) {
            DMZSparking.LOGGER.debug(
                    "[Terrain] {} chunk {},{} planned: city ground y={}, {} ring columns, natural y={}..{} -> target y={}..{}, steepest step {}",
                    name,
                    chunk.m_7697_().f_45578_,
                    chunk.m_7697_().f_45579_,
                    cityTop,
                    bent,
                    lowGround,
                    highGround,
                    lowTarget,
                    highTarget,
                    steepest
            );
        } else {
            DMZSparking.LOGGER.debug(
                    "[Terrain] {} chunk {},{} planned: inside, tile top y={}",
                    name,
                    chunk.m_7697_().f_45578_,
                    chunk.m_7697_().f_45579_,
                    tileTop
            );
        }
        return plan;
    }

    private static int groundBlock(StructureStart start) {
        // Tiled structures use ground() - 1 as the offset; other structures fall back to
        // GROUND_BLOCK.
        return start.m_226861_() instanceof FlatJigsawStructure tiled
                ? tiled.ground() - 1
                : GROUND_BLOCK;
    }

    /** Highest top of the pieces covering the column, or Integer.MIN_VALUE if none does. */
    private static int tileTop(StructureStart start, int x, int z) {
        int top = Integer.MIN_VALUE;
        for (StructurePiece piece : start.m_73602_()) {
            BoundingBox b = piece.m_73547_();
            if (x >= b.m_162395_() && x <= b.m_162399_() && z >= b.m_162398_() && z <= b.m_162401_()) {
                top = Math.max(top, b.m_162400_());
            }
        }
        return top;
    }

    /** Paints part of the plan and observes the budget. */
    private static void work(
            ServerLevel level,
            ResourceKey<Structure> key,
            StructureStart start,
            Progress progress,
            long until,
            TerrainBlend data
    ) {
        LevelChunk chunk = level.m_7726_().m_7131_(
                ChunkPos.m_45592_(progress.chunk),
                ChunkPos.m_45602_(progress.chunk)
        );

        if (chunk == null) {
            return;
        }

        BoundingBox box = start.m_73601_();
        int baseX = chunk.m_7697_().m_45604_();
        int baseZ = chunk.m_7697_().m_45605_();
        // The log takes its mode from the lowest-corner column; each planned column is cut to
        // the tiles or laid as ring by its own position.
        boolean inside = BlendProfile.distance(
                baseX,
                baseZ,
                box.m_162395_(),
                box.m_162398_(),
                box.m_162399_(),
                box.m_162401_()
        ) == 0;

        // The do-while paints at least one column per call even when the deadline has passed, so a
        // chunk always advances.
        do {
            int i = progress.next;

            if (progress.plan[i] != Integer.MIN_VALUE) {
                int x = baseX + (i >> 4);
                int z = baseZ + (i & 0xF);
                // Footprint columns are cleared with no water level, so everything above the tiles
                // becomes air.
                boolean footprint = BlendProfile.distance(
                        x,
                        z,
                        box.m_162395_(),
                        box.m_162398_(),
                        box.m_162399_(),
                        box.m_162401_()
                ) == 0;
                progress.changed += footprint
                        ? clear(level, chunk, x, z, progress.plan[i], Integer.MIN_VALUE)
                        : lay(level, chunk, x, z, progress.plan[i]);
            }

            progress.next++;
        } while (progress.next < 256 && System.nanoTime() < until);

        // Partial progress that survives a restart.
        data.m_77762_();

        if (progress.next < 256) {
            return;
        }

        DMZSparking.LOGGER.debug(
                "[Terrain] {} chunk {},{} blended: {} blocks changed{}",
                key.m_135782_().m_135815_(),
                chunk.m_7697_().f_45578_,
                chunk.m_7697_().f_45579_,
                progress.changed,
                inside ? " above the tiles" : ""
        );

        progress.done.add(progress.chunk);
        progress.plan = null;
        progress.next = 0;
        progress.changed = 0;
    }

    /** Ground of a column: its height, the highest water above it, its top block and the block under. */
    record Column(int ground, int water, BlockState top, BlockState under) {

        /** First land block from the surface down, or null if there is none above the bottom of the world. */
        static Column read(ServerLevel level, LevelChunk chunk, int x, int z) {
            // Starts at the WORLD_SURFACE height and walks down to just above the world's minimum
            // height.
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                    x,
                    chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z),
                    z
            );

            // Water closest to the surface (lake on the hillside, immersed tile).
            int water = Integer.MIN_VALUE;

            while (pos.m_123342_() > level.m_141937_()) {
                BlockState state = chunk.m_8055_(pos);

                // Only the first water met from the top is kept, so the level recorded is the
                // highest one above the ground.
                if (water == Integer.MIN_VALUE && state.m_60819_().m_205070_(FluidTags.f_13131_)) {
                    water = pos.m_123342_();
                }

                if (isLand(state)) {
                    BlockState under = chunk.m_8055_(pos.m_7495_());

                    // A non-land block under the ground is swapped for a fixed fallback block, so
                    // a raised column is filled with land.
                    return new Column(
                            pos.m_123342_(),
                            water,
                            state,
                            isLand(under) ? under : Blocks.f_50493_.m_49966_()
                    );
                }
                pos.m_122184_(0, -1, 0);
            }
            return null;
        }
    }

    /** Natural ground: not air, not replaceable, no fluid, not in the excluded tags, no block entity. */
    static boolean isLand(BlockState state) {
        return !state.m_60795_()
                && state.m_280555_()
                && !state.m_247087_()
                && state.m_60819_().m_76178_()
                && !state.m_204336_(BlockTags.f_13035_)
                && !state.m_204336_(BlockTags.f_144280_)
                && !state.m_155947_();
    }

    /**
     * Clears the column above the target and builds it up to the target height: from the
     * old ground when raising, or the top three blocks when lowering.
     */
    private static int lay(ServerLevel level, LevelChunk chunk, int x, int z, int target) {
        Column col = Column.read(level, chunk, x, z);

        if (col == null) {
            return 0;
        }

        // Above the target, water is kept up to the column's old water level, so lakes and
        // immersed tiles stay wet.
        int changed = clear(level, chunk, x, z, target, col.water);

        if (target != col.ground) {
            // Raising fills from the old ground up; lowering rewrites only target - 2 to target.
            // Example: ground 80, target 74 clears 75 upward and writes under at 72 and 73, top at
            // 74. Ground 60, target 65 writes under at 60 to 64, top at 65.
            int from = target > col.ground ? col.ground : target - 2;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

            for (int y = from; y <= target; y++) {
                changed += set(level, chunk, pos.m_122178_(x, y, z), y == target ? col.top : col.under);
            }
        }
        return changed;
    }

    /** Replaces everything above the given height with air, or with water up to the water level if there is one. */
    private static int clear(
            ServerLevel level,
            LevelChunk chunk,
            int x,
            int z,
            int above,
            int water
    ) {
        int changed = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int from = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z);

        // From the surface height down to above + 1; nothing at or below above is touched.
        for (int y = from; y > above; y--) {
            changed += set(
                    level,
                    chunk,
                    pos.m_122178_(x, y, z),
                    water != Integer.MIN_VALUE && y <= water
                            ? Blocks.f_49990_.m_49966_()
                            : Blocks.f_50016_.m_49966_()
            );
        }
        return changed;
    }

    /**
     * Writes the block if it changed, counting real modifications.
     *
     * Blocks with a block entity are left untouched.
     */
    private static int set(ServerLevel level, LevelChunk chunk, BlockPos pos, BlockState state) {
        BlockState now = chunk.m_8055_(pos);

        // An identical state or a block with a block entity is neither written nor counted, so the
        // count reflects only real writes.
        if (now == state || now.m_155947_()) {
            return 0;
        }
        level.m_7731_(pos, state, 3);
        return 1;
    }
}
