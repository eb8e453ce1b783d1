package com.nornelio.dmzsparking.arena;

import com.nornelio.dmzsparking.DMZSparking;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Blends the ground around each tournament arena into the surrounding terrain.
 *
 * <p>When an overworld chunk containing the arena structure loads, the arena's bounding box
 * is remembered. Every loaded chunk near it is then queued, and each column within the apron
 * is raised or lowered towards the arena's ground level, easing off with distance until it
 * matches the natural terrain. Work is queued and a budget of it is taken each tick.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ArenaTerrain {

    /** DragonMineZ's structure id. */
    private static final ResourceLocation ARENA =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "tournament_arena");

    /** how far out from the arena's box the ground is blended. */
    private static final int APRON = 36;

    /** units of work per tick: columns measured, and block writes. */
    private static final int COLUMNS_PER_TICK = 256;
    /**
     * Both budgets are shared by every job in a tick, so one chunk's work can run over several
     * ticks.
     */
    private static final int WRITES_PER_TICK = 1024;

    /** arenas found, keyed by the chunk of their structure start, and the chunk jobs queued. */
    private static final Map<Long, Arena> ARENAS = new HashMap<>();
    /**
     * Holds a key for each chunk job queued or finished, so a chunk is blended at most once per
     * arena. The key is dropped again if the chunk goes away mid-job. Finished keys are also kept
     * in the world's {@link Done}, so a restart does not blend a chunk again over its own result.
     */
    private static final Set<Long> BLENDED = new HashSet<>();
    private static final Queue<Job> TASKS = new ArrayDeque<>();

    /**
     * an arena and the level it stands on.
     * {@code ground} is the y the surrounding terrain is blended towards.
     */
    private record Arena(BoundingBox box, int ground) {
    }

    private record Placement(BlockPos position, BlockState state) {
    }

    /** the keys of the chunk jobs finished in this world, kept across restarts. */
    private static final class Done extends SavedData {
        private static final String NAME = "dmzsparking_arena_terrain";
        final LongOpenHashSet set = new LongOpenHashSet();

        static Done of(ServerLevel level) {
            return level.m_8895_().m_164861_(Done::load, Done::new, NAME);
        }

        static Done load(CompoundTag tag) {
            Done done = new Done();
            for (long key : tag.m_128467_("done")) {
                done.set.add(key);
            }
            return done;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128388_("done", set.toLongArray());
            return tag;
        }
    }

    private static final class Job {
        final ServerLevel level;
        final Arena arena;
        final ChunkPos chunk;
        final long key;
        final ArrayDeque<Placement> writes = new ArrayDeque<>();
        /**
         * Runs 0..256. A column index maps to x = index & 15 and z = index >> 4 within the chunk.
         */
        int column = 0;

        Job(ServerLevel level, Arena arena, ChunkPos chunk, long key) {
            this.level = level;
            this.arena = arena;
            this.chunk = chunk;
            this.key = key;
        }
    }

    private ArenaTerrain() {
    }

    // --- discovery ---

    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load incoming) {
        // Only the overworld is watched, so jobs only ever hold overworld levels.
        if (!((Object) incoming.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) {
            return;
        }
        ChunkAccess chunk = incoming.getChunk();
        learn(level, chunk);
        // after any arena in this chunk has been learned, queue the chunk for every known arena it lies near.
        for (Arena arena : ARENAS.values()) {
            enqueue(level, arena, chunk.m_7697_());
        }
    }

    private static void learn(ServerLevel level, ChunkAccess chunk) {
        Structure structure = level.m_9598_()
                .m_175515_(Registries.f_256944_)
                .m_7745_(ARENA);
        // Either check failing leaves the chunk unlearned.
        if (structure == null || chunk.m_213649_(structure).isEmpty()) {
            return;
        }
        StructureStart start = startIn(level, chunk.m_7697_(), structure);
        if (start == null) {
            return;
        }
        BoundingBox box = start.m_73601_();
        // Keyed by the start's chunk, so an arena seen from several chunks is learned once.
        long key = ChunkPos.m_45589_(start.m_163625_().f_45578_, start.m_163625_().f_45579_);
        if (ARENAS.containsKey(key)) {
            return;
        }
        // ground level as FlatJigsawStructure reports it for the arena, counted from the bottom of the box.
        Arena arena = new Arena(box, box.m_162396_() + FlatJigsawStructure.groundLevel(ARENA));
        ARENAS.put(key, arena);
        DMZSparking.LOGGER.info("[Terrain] Arena at {} {} to {} {}, ground y={} - blending {} blocks of ground around it.",
                box.m_162395_(), box.m_162398_(), box.m_162399_(), box.m_162401_(), arena.ground(), APRON);

        // >> 4 turns block coordinates into chunk coordinates, rounding down for negatives too.
        // For example, box x 100..160 spans chunks (64>>4)=4 to (196>>4)=12. Chunks not returned
        // here are queued later by chunkLoaded.
        for (int x = (box.m_162395_() - APRON) >> 4; x <= (box.m_162399_() + APRON) >> 4; x++) {
            for (int z = (box.m_162398_() - APRON) >> 4; z <= (box.m_162401_() + APRON) >> 4; z++) {
                if (level.m_7726_().m_7131_(x, z) != null) {
                    enqueue(level, arena, new ChunkPos(x, z));
                }
            }
        }
    }

    private static StructureStart startIn(ServerLevel level, ChunkPos pos, Structure structure) {
        for (StructureStart start : level.m_215010_()
                .m_220504_(net.minecraft.core.SectionPos.m_123196_(pos, 0), structure)) {
            // The first start that passes m_73603_ is used; null if none does.
            if (start.m_73603_()) {
                return start;
            }
        }
        return null;
    }

    /** every arena found so far. */
    static List<BoundingBox> boxes() {
        List<BoundingBox> out = new ArrayList<>(ARENAS.size());
        for (Arena arena : ARENAS.values()) {
            out.add(arena.box());
        }
        return out;
    }

    private static void enqueue(ServerLevel level, Arena arena, ChunkPos pos) {
        BoundingBox box = arena.box();
        // The chunk's x/z block span must overlap the box grown by APRON. Height is not
        // considered.
        boolean near = pos.m_45604_() <= box.m_162399_() + APRON
                && pos.m_45608_() >= box.m_162395_() - APRON
                && pos.m_45605_() <= box.m_162401_() + APRON
                && pos.m_45609_() >= box.m_162398_() - APRON;
        if (!near) {
            return;
        }
        // Mixes the box corner into the chunk key so the same chunk can be queued once for each
        // arena.
        long key = ((long) box.m_162395_() * 31 + box.m_162398_()) << 20 ^ pos.m_45588_();
        if (Done.of(level).set.contains(key) || !BLENDED.add(key)) {
            return;
        }
        TASKS.add(new Job(level, arena, pos, key));
    }

    // --- work ---

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent incoming) {
        if (incoming.phase != TickEvent.Phase.END
                || !(incoming.level instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) {
            return;
        }

        int columns = COLUMNS_PER_TICK;
        int writes = WRITES_PER_TICK;
        while ((columns > 0 || writes > 0) && !TASKS.isEmpty()) {
            Job job = TASKS.peek();
            // The queue runs strictly in order. A head job for another level stops this tick's
            // work instead of being skipped.
            if (job.level != level) {
                return;
            }
            // The job is dropped with its pending writes, and its key is freed so a later load can
            // queue the chunk again.
            if (level.m_7726_().m_7131_(job.chunk.f_45578_, job.chunk.f_45579_) == null) {
                TASKS.poll();
                BLENDED.remove(job.key);
                continue;
            }

            // Measuring only queues writes; they are applied below, in this tick or later ones.
            while (columns > 0 && job.column < 256) {
                int index = job.column++;
                columns--;
                measure(job, job.chunk.m_45604_() + (index & 15), job.chunk.m_45605_() + (index >> 4));
            }
            while (writes > 0 && !job.writes.isEmpty()) {
                Placement placement = job.writes.pollFirst();
                writes--;
                // flag 2 sends the change to clients without neighbour updates.
                job.level.m_7731_(placement.position(), placement.state(), 2);
            }
            // A job leaves the queue only when all 256 columns are measured and every write is
            // applied. An unfinished job keeps the head, and the tick ends.
            if (job.column >= 256 && job.writes.isEmpty()) {
                TASKS.poll();
                Done done = Done.of(level);
                done.set.add(job.key);
                done.m_77762_();
            } else if (columns <= 0 && writes <= 0) {
                return;
            } else if (job.column < 256 || !job.writes.isEmpty()) {
                return;
            }
        }
    }

    private static void measure(Job job, int x, int z) {
        BoundingBox box = job.arena.box();
        // 0 when x lies within the box span, otherwise the blocks past the nearer edge.
        int dx = x < box.m_162395_() ? box.m_162395_() - x : Math.max(0, x - box.m_162399_());
        int dz = z < box.m_162398_() ? box.m_162398_() - z : Math.max(0, z - box.m_162401_());
        // distance counted from the footprint edge, so the apron starts where the building does.
        // Ceiling, not floor: a column one block into the apron has to fall inside it.
        int spacing = (int) Math.ceil(Math.sqrt((double) dx * dx + (double) dz * dz));
        if (spacing == 0) {
            // inside the footprint nothing is blended; tagged blocks left inside the box are cleared.
            strip(job, x, z);
            return;
        }
        if (spacing > APRON) {
            return;
        }

        ServerLevel level = job.level;
        // ground is found by scanning down from the surface heightmap, skipping vegetation,
        // which the heightmap counts.
        int roof = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        int terrain = naturalSurface(level, x, z, roof);
        // Taking the lower of the two lets the fill over water start from the seabed.
        int floor = Math.min(terrain, level.m_6924_(Heightmap.Types.OCEAN_FLOOR, x, z) - 1);

        // smoothstep from the arena's ground at the edge to the natural terrain at the apron's end.
        double t = spacing / (double) APRON;
        // Quintic smoothstep: 0 at the edge, 1 at spacing APRON, flat at both ends. Spacing 18
        // gives t=0.5 and ease 0.5, so ground 70 and terrain 90 give target 80.
        double ease = t * t * t * (t * (t * 6 - 15) + 10);
        int target = (int) Math.round(job.arena.ground() * (1.0 - ease) + terrain * ease);

        // clear vegetation above the ground
        for (int y = terrain + 1; y <= roof + 8; y++) {
            BlockPos vegetation = new BlockPos(x, y, z);
            if (isVegetation(level.m_8055_(vegetation))) {
                job.writes.addLast(new Placement(vegetation, Blocks.f_50016_.m_49966_()));
            }
        }

        // The existing block is reused where it is solid and dry, otherwise the fallback state.
        BlockState surface = solidAt(level, x, terrain, z, Blocks.f_50440_.m_49966_());
        BlockState filler = solidAt(level, x, terrain - 1, z, Blocks.f_50493_.m_49966_());

        // Fills floor+1..target: target gets surface, the three below get filler, and deeper
        // blocks get the third state. Floor 60 and target 66 give 61-62 deep, 63-65 filler, 66
        // surface. Nothing is written when target equals floor.
        if (target >= floor) {
            for (int y = floor + 1; y <= target; y++) {
                BlockState state = y == target ? surface : (y >= target - 3 ? filler
                        : Blocks.f_50069_.m_49966_());
                job.writes.addLast(new Placement(new BlockPos(x, y, z), state));
            }
        }
        // Can run after the fill when floor <= target < terrain. Writes apply in queue order, so
        // this clearing and then the cap come last.
        if (terrain > target) {
            for (int y = target + 1; y <= Math.max(roof + 8, terrain + 5); y++) {
                job.writes.addLast(new Placement(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_()));
            }
            // cap the lowered column with the old surface block.
            job.writes.addLast(new Placement(new BlockPos(x, target, z), surface));
        }
    }

    /** tagged blocks within the box's height at one column, returned to air. */
    private static void strip(Job job, int x, int z) {
        BoundingBox box = job.arena.box();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, 0, z);
        // Scans the box's full height at this column.
        for (int y = box.m_162396_(); y <= box.m_162400_(); y++) {
            if (job.level.m_8055_(cursor.m_142448_(y)).m_204336_(BlockTags.f_13035_)) {
                job.writes.addLast(new Placement(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_()));
            }
        }
    }

    /** the topmost non-air, non-vegetation, dry block in a column, searched up to 64 below the roof. */
    private static int naturalSurface(ServerLevel level, int x, int z, int roof) {
        // The search goes no lower than 64 below roof or the level's minimum height. If nothing
        // qualifies, roof is returned.
        int floor = Math.max(level.m_141937_(), roof - 64);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, roof, z);
        for (int y = roof; y >= floor; y--) {
            BlockState state = level.m_8055_(cursor.m_142448_(y));
            // Air, vegetation and any block holding fluid are passed over.
            if (state.m_60795_() || isVegetation(state) || !state.m_60819_().m_76178_()) {
                continue;
            }
            return y;
        }
        return roof;
    }

    private static BlockState solidAt(ServerLevel level, int x, int y, int z, BlockState fallback) {
        // Outside the build height, the fallback is used.
        if (y < level.m_141937_() || y >= level.m_151558_()) {
            return fallback;
        }
        BlockState state = level.m_8055_(new BlockPos(x, y, z));
        if (state.m_60795_() || !state.m_60819_().m_76178_() || state.m_247087_()) {
            return fallback;
        }
        return state;
    }

    private static boolean isVegetation(BlockState state) {
        if (state.m_60795_()) {
            return false;
        }
        // A tagged block counts as vegetation, and so does a dry block that fails m_280555_.
        return state.m_204336_(BlockTags.f_13035_)
                || state.m_204336_(BlockTags.f_13106_)
                || (state.m_60819_().m_76178_() && !state.m_280555_());
    }

    @SubscribeEvent
    public static void serverStopped(net.minecraftforge.event.server.ServerStoppedEvent incoming) {
        // Static state outlives the server in the same process, so it is cleared to keep a new
        // server from inheriting arenas, keys or jobs holding the old level.
        ARENAS.clear();
        BLENDED.clear();
        TASKS.clear();
    }
}
