package com.nornelio.dmzsparking.vegeta;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * The stepped counterpart to a whole-template placement.
 *
 * Vanilla places a whole template in one {@code place} call. This class cuts the same placement
 * into single operations behind the {@link Ops interface}, so the caller can spread the block work
 * across server ticks. {@link Placement} holds one stepped placement and the work it recorded.
 */
final class VegetaSliceSteps {

    /** Chunk coordinates of the two comparison areas. */
    static final int AREA_A_CHUNK_X = 1024;
    /**
     * 16 chunks, 256 blocks, east of area A.
     */
    static final int AREA_B_CHUNK_X = 1040;
    /**
     * The 3x3 therefore spans chunk z -1 to 1, blocks -16 to 31.
     */
    static final int AREA_CHUNK_Z = 0;
    /** Operations per step of the stepped side in the full comparison. */
    static final int COMPARE_OPS = 7;
    /** Blocks around a slice's box that are compared. */
    static final int COMPARED_MARGIN = 2;
    /** Blocks around a slice's box that are wiped after its comparison. */
    static final int WIPED_MARGIN = 3;
    /** Clearing passes before a region counts as not staying clear. */
    static final int MAX_PASSES = 4;
    /** Block update flags used when clearing. */
    static final int CLEAR_FLAGS = 50;

    private VegetaSliceSteps() {}

    /** {@link StructureTemplate}'s private {@code palettes}, reached by reflection; null when out of reach. */
    private static final class Palettes {

        /**
         * Looked up once, when the class is first used. Null makes begin return null for every
         * slice, and per the warning slices are then placed whole.
         */
        static final Field FIELD = find();

        private static Field find() {
            try {
                return ObfuscationReflectionHelper.findField(StructureTemplate.class, "f_74482_");
            } catch (Throwable missing) {
                // Catching Throwable keeps a failed lookup from breaking class initialisation; it
                // only turns stepping off.
                DMZSparking.LOGGER.warn("[Vegeta] the template's palettes are out of reach ({}) - slices are placed whole.",
                        missing.toString());
                return null;
            }
        }
    }

    /** Where the stepped walk stands between two operations. */
    enum Phase { PREPARE, BLOCKS, LIQUIDS, FACES, EDGE, SHAPES, DONE }

    /**
     * The walk itself, without the level: small enough to exercise every phase with recording
     * operations.
     */
    static final class Cursor {
        Phase phase = Phase.PREPARE;
        /**
         * Shared by BLOCKS, EDGE and SHAPES, and reset to 0 on every phase change, so each phase
         * counts from 0.
         */
        int index;
        /**
         * The processed count from prepare. BLOCKS runs exactly this many operations.
         */
        int blocks;
        /**
         * Blocks that took. SHAPES runs once per placed block, so this must equal the number of
         * positions block() recorded; block() returns true exactly when it appends to setPos and
         * setNbt.
         */
        int placed;
        int faces;
        boolean knownShape;
        /**
         * Meaningful only at DONE. It stays false until then.
         */
        boolean result;

        /** The prepared list. A negative count means there is nothing to place and ends the walk failing. */
        void prepared(int processed, boolean knownShape) {
            this.knownShape = knownShape;
            // Only a negative count ends failing. Neither liquids nor any later phase runs.
            if (processed < 0) {
                result = false;
                phase = Phase.DONE;
                return;
            }
            blocks = processed;
            index = 0;
            // A list that processes to nothing skips BLOCKS. LIQUIDS then finds placed at 0 and
            // ends the walk as a success, unlike a negative count.
            phase = blocks == 0 ? Phase.LIQUIDS : Phase.BLOCKS;
        }

        void blockDone(boolean took) {
            if (took) {
                placed++;
            }
            if (++index >= blocks) {
                index = 0;
                phase = Phase.LIQUIDS;
            }
        }

        void liquidsDone() {
            index = 0;
            // With nothing placed there are no faces or shapes to update, so the walk ends here as
            // a success, whether or not blocks were processed.
            if (placed == 0) {
                result = true;
                phase = Phase.DONE;
            } else {
                // A known shape skips FACES and EDGE, but SHAPES still runs for the block
                // entities.
                phase = knownShape ? Phase.SHAPES : Phase.FACES;
            }
        }

        void facesDone(int count) {
            faces = count;
            index = 0;
            // With no faces, EDGE would call edge(0) past the end, so it is skipped.
            phase = count == 0 ? Phase.SHAPES : Phase.EDGE;
        }

        void edgeDone() {
            if (++index >= faces) {
                index = 0;
                phase = Phase.SHAPES;
            }
        }

        void shapeDone() {
            // Reached only with placed above 0, since liquidsDone ends the walk otherwise. The
            // last shape sets the success.
            if (++index >= placed) {
                result = true;
                phase = Phase.DONE;
            }
        }
    }

    /** The placement, cut into single block-level operations. */
    interface Ops {

        int prepare();

        boolean knownShape();

        boolean block(int index);

        void liquids();

        int faces();

        void edge(int index);

        void shape(int index);
    }

    /**
     * Runs until the budget is spent or the walk finishes; must be re-entered to continue.
     *
     * @return whether the walk has finished (the outcome is then {@link Cursor#result}).
     */
    static boolean run(Cursor c, Ops ops, long deadline, int maxOps, LongSupplier clock, int[] counted) {
        int done = 0;
        try {
            while (c.phase != Phase.DONE) {
                // At least one operation always runs so the walk cannot stall on a deadline that is
                // already past.
                if (done > 0 && (done >= maxOps || clock.getAsLong() >= deadline)) {
                    // Returning false leaves the cursor where it stands, and the next call resumes
                    // at the same phase and index. Example: 20 operations with maxOps 7 finish in
                    // three calls of 7, 7 and 6.
                    return false;
                }
                switch (c.phase) {
                    case PREPARE -> c.prepared(ops.prepare(), ops.knownShape());
                    case BLOCKS -> c.blockDone(ops.block(c.index));
                    case LIQUIDS -> {
                        ops.liquids();
                        c.liquidsDone();
                    }
                    case FACES -> c.facesDone(ops.faces());
                    case EDGE -> {
                        ops.edge(c.index);
                        c.edgeDone();
                    }
                    case SHAPES -> {
                        ops.shape(c.index);
                        c.shapeDone();
                    }
                    default -> { }
                }
                done++;
            }
            return true;
        } finally {
            // Counted in finally, so operations already run are added even when one throws. The
            // total accumulates over every call that shares the array.
            counted[0] += done;
        }
    }

    // ----- the placement itself -----

    /**
     * Opens one stepped placement, or {@code null} when this slice cannot be stepped: the palettes
     * are out of reach, the template is missing, or entities are not ignored. Nothing is written
     * before a placement is returned.
     */
    static Placement begin(ServerLevel level, VegetaPalaceBuilder.Slice s) {
        if (Palettes.FIELD == null) {
            return null;
        }
        Optional<StructureTemplate> template = level.m_215082_().m_230407_(VegetaPalaceBuilder.templateName(s));
        StructurePlaceSettings settings = VegetaPalaceBuilder.settings(s);
        if (template.isEmpty() || !settings.m_74408_()) {
            return null;
        }
        return new Placement(level, template.get(), s.at(), settings, level.m_213780_());
    }

    /** One stepped placement from {@link #begin}, advanced by its own {@link Cursor}. */
    static final class Placement implements Ops {
        final ServerLevel level;
        final StructureTemplate template;
        final BlockPos at;
        final StructurePlaceSettings settings;
        final RandomSource random;
        final Cursor cursor = new Cursor();
        // Block update flags of the placement.
        final int flags = 2;
        /**
         * One element so run can add to it from its finally. It holds every operation of this
         * placement across all steps.
         */
        final int[] ops = new int[1];
        /**
         * Calls of advance, including the one that finishes.
         */
        int steps;
        // The operation under way and the slowest single operation, named so a report can point at it.
        Phase opPhase = Phase.PREPARE;
        int opIndex;
        boolean inOp;
        long slowestNanos;
        Phase slowestPhase;
        int slowestIndex = -1;
        BlockPos slowestPos;
        /**
         * run is handed this wrapper, so every operation is timed and named.
         */
        private final Ops timed = new Timed();
        // Prepared by prepare().
        private List<StructureTemplate.StructureBlockInfo> infos;
        private BoundingBox box;
        private boolean keepLiquids;
        /**
         * Containers given a flowing liquid, waiting for a source in liquids.
         */
        private final List<BlockPos> flowing = new ArrayList<>();
        /**
         * Placed positions whose own state holds a source; liquids never draws from these.
         */
        private final List<BlockPos> sources = new ArrayList<>();
        // Placed positions and their block entity data, for the later phases.
        private final List<BlockPos> setPos = new ArrayList<>();
        /**
         * Index-aligned with setPos. Null where the block had no block entity data.
         */
        private final List<CompoundTag> setNbt = new ArrayList<>();
        /**
         * Start inverted so the first placed block sets both bounds. faces reads them only after
         * at least one block took.
         */
        private int minX = Integer.MAX_VALUE, minY = minX, minZ = minX, maxX = Integer.MIN_VALUE, maxY = maxX, maxZ = maxX;
        // The boundary faces, flat: direction ordinal and x, y, z relative to the origin, four ints
        // per face.
        private int[] faceData = new int[0];
        /**
         * The minimum corner captured by faces. edge and posOf add it to the relative face
         * positions.
         */
        private int originX, originY, originZ;

        Placement(ServerLevel level, StructureTemplate template, BlockPos at,
                  StructurePlaceSettings settings, RandomSource random) {
            this.level = level;
            this.template = template;
            this.at = at;
            this.settings = settings;
            this.random = random;
        }

        /**
         * Advances the placement up to the budget.
         *
         * @return whether the placement has finished; {@link #result} tells the outcome.
         */
        boolean advance(long deadline, int maxOps) {
            // The slowest record is reset per call, so slowest() describes only the latest step.
            steps++;
            slowestNanos = 0L;
            slowestPhase = null;
            slowestIndex = -1;
            slowestPos = null;
            // The deadline must come from System.nanoTime, the clock run compares against.
            return run(cursor, timed, deadline, maxOps, System::nanoTime, ops);
        }

        /** The slowest single operation of the last step, named. */
        String slowest() {
            return slowestPhase == null ? "-"
                    : String.format(Locale.ROOT, "%s %d at %s (%.1f ms)", slowestPhase, slowestIndex,
                    slowestPos == null ? "-" : slowestPos.m_123344_(), slowestNanos / 1e6);
        }

        /** The operation the placement stands in now. */
        String operation() {
            return inOp ? opPhase + " " + opIndex + " at " + posOf(opPhase, opIndex).m_123344_()
                    : "between operations";
        }

        /**
         * Records the operation before it runs, so operation() can name it while it is under way.
         */
        private long enter(Phase phase, int index) {
            opPhase = phase;
            opIndex = index;
            inOp = true;
            return System.nanoTime();
        }

        /**
         * Runs in finally, so a throwing operation still clears inOp and can still count as the
         * slowest.
         */
        private void leave(long started) {
            long spent = System.nanoTime() - started;
            inOp = false;
            if (spent > slowestNanos) {
                slowestNanos = spent;
                slowestPhase = opPhase;
                slowestIndex = opIndex;
                slowestPos = posOf(opPhase, opIndex);
            }
        }

        /** The position an operation works on, recomputed from the recorded work. */
        private BlockPos posOf(Phase phase, int i) {
            // Out-of-range indices fall back to the placement position, so naming an operation
            // never throws.
            return switch (phase) {
                case BLOCKS -> infos != null && i >= 0 && i < infos.size()
                        ? infos.get(i).f_74675_() : at;
                case SHAPES -> i >= 0 && i < setPos.size() ? setPos.get(i) : at;
                // Checks the flat array's length, not the face count, since the array may be
                // longer than the faces written.
                case EDGE -> i >= 0 && i * 4 + 3 < faceData.length
                        ? new BlockPos(originX + faceData[i * 4 + 1], originY + faceData[i * 4 + 2],
                        originZ + faceData[i * 4 + 3]) : at;
                default -> at;
            };
        }

        /** The operations with their time taken, wrapping {@code Placement}'s own. */
        private final class Timed implements Ops {

            @Override
            public int prepare() {
                long t = enter(Phase.PREPARE, 0);
                try {
                    return Placement.this.prepare();
                } finally {
                    leave(t);
                }
            }

            @Override
            public boolean knownShape() {
                // A settings read, not timed, and it leaves opPhase untouched.
                return Placement.this.knownShape();
            }

            @Override
            public boolean block(int i) {
                long t = enter(Phase.BLOCKS, i);
                try {
                    return Placement.this.block(i);
                } finally {
                    leave(t);
                }
            }

            @Override
            public void liquids() {
                long t = enter(Phase.LIQUIDS, 0);
                try {
                    Placement.this.liquids();
                } finally {
                    leave(t);
                }
            }

            @Override
            public int faces() {
                long t = enter(Phase.FACES, 0);
                try {
                    return Placement.this.faces();
                } finally {
                    leave(t);
                }
            }

            @Override
            public void edge(int i) {
                long t = enter(Phase.EDGE, i);
                try {
                    Placement.this.edge(i);
                } finally {
                    leave(t);
                }
            }

            @Override
            public void shape(int i) {
                long t = enter(Phase.SHAPES, i);
                try {
                    Placement.this.shape(i);
                } finally {
                    leave(t);
                }
            }
        }

        boolean done() {
            return cursor.phase == Phase.DONE;
        }

        boolean result() {
            return cursor.result;
        }

        String where() {
            return cursor.phase + " " + cursor.index;
        }

        /** What prepare left behind, without re-running it. */
        List<StructureTemplate.StructureBlockInfo> prepared() {
            return infos;
        }

        /** The preparation of {@code StructureTemplate.place}: the processed block list, or -1. */
        @Override
        public int prepare() {
            List<StructureTemplate.Palette> palettes;
            try {
                palettes = (List<StructureTemplate.Palette>) Palettes.FIELD.get(template);
            } catch (IllegalAccessException unreachable) {
                // FIELD is not null here, because begin opens no placement without it.
                throw new IllegalStateException(unreachable);
            }
            // Every -1 is a failed placement, and nothing has been written at any of them.
            if (palettes.isEmpty()) {
                return -1;
            }
            List<StructureTemplate.StructureBlockInfo> blocks = settings
                    .m_74387_(palettes, at).m_74652_();
            if (blocks.isEmpty()) {
                // Nothing to place: vanilla's "not placed".
                return -1;
            }
            // A template with any dimension below 1 also counts as not placed.
            Vec3i size = template.m_163801_();
            if (size.m_123341_() < 1 || size.m_123342_() < 1 || size.m_123343_() < 1) {
                return -1;
            }
            box = settings.m_74409_();
            keepLiquids = settings.m_74413_();
            // BLOCKS indexes this processed list, not the raw palette.
            infos = StructureTemplate.processBlockInfos(level, at, at, settings, blocks, template);
            // The walk runs BLOCKS exactly this many times; 0 is a successful, empty placement.
            return infos.size();
        }

        @Override
        public boolean knownShape() {
            return settings.m_74410_();
        }

        /** One placed block, replaying vanilla's erase-then-place. */
        @Override
        public boolean block(int i) {
            StructureTemplate.StructureBlockInfo info = infos.get(i);
            BlockPos pos = info.f_74675_();
            // A block outside the settings' box is neither placed nor recorded, and returning
            // false keeps it out of placed.
            if (box != null && !box.m_71051_(pos)) {
                return false;
            }
            // Read before the block is replaced, since the new state overwrites what is there.
            FluidState fluid = keepLiquids ? level.m_6425_(pos) : null;
            BlockState state = info.f_74676_().m_60715_(settings.m_74401_())
                    .m_60717_(settings.m_74404_());
            if (info.f_74677_() != null) {
                // Clear the old block entity and replace the block first, so a new one is created.
                BlockEntity old = level.m_7702_(pos);
                Clearable.m_18908_(old);
                level.m_7731_(pos, Blocks.f_50375_.m_49966_(), 20);
            }
            // A refused set returns false before anything is recorded, so placed, setPos and
            // setNbt stay in step.
            if (!level.m_7731_(pos, state, flags)) {
                return false;
            }
            // Bounds grow only for blocks that took, so they always match setPos.
            minX = Math.min(minX, pos.m_123341_());
            minY = Math.min(minY, pos.m_123342_());
            minZ = Math.min(minZ, pos.m_123343_());
            maxX = Math.max(maxX, pos.m_123341_());
            maxY = Math.max(maxY, pos.m_123342_());
            maxZ = Math.max(maxZ, pos.m_123343_());
            setPos.add(pos);
            setNbt.add(info.f_74677_());
            if (info.f_74677_() != null) {
                BlockEntity entity = level.m_7702_(pos);
                if (entity != null) {
                    if (entity instanceof RandomizableContainerBlockEntity) {
                        // The seed is drawn from this placement's random, so a whole and a stepped
                        // placement differ in it. The comparison leaves this key out.
                        info.f_74677_().m_128356_("LootTableSeed", random.m_188505_());
                    }
                    entity.m_142466_(info.f_74677_());
                }
            }
            // Only when liquids are kept. A state that holds a source itself is noted so liquids
            // will not draw from it. A liquid container takes the old fluid, and one left with a
            // flowing fluid waits for liquids.
            if (fluid != null) {
                if (state.m_60819_().m_76170_()) {
                    sources.add(pos);
                } else if (state.m_60734_() instanceof LiquidBlockContainer container) {
                    container.m_7361_(level, pos, state, fluid);
                    if (!fluid.m_76170_()) {
                        flowing.add(pos);
                    }
                }
            }
            return true;
        }

        /**
         * Indexed by the direction ordinals stored in faceData.
         */
        private static final Direction[] DIRECTIONS = Direction.values();
        /**
         * No DOWN, so a container never draws from below.
         */
        private static final Direction[] AROUND = {
                Direction.UP, Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
        };

        @Override
        public void liquids() {
            // Containers holding a flowing liquid take a source from a neighbour that is not one of
            // the placed sources, repeated while any container changes.
            boolean again = true;
            // Each pass that fills anything removes at least one position. The loop therefore runs
            // at most once per queued position plus one final pass. Example: 3 queued positions
            // take at most 4 passes.
            while (again && !flowing.isEmpty()) {
                again = false;
                Iterator<BlockPos> it = flowing.iterator();
                while (it.hasNext()) {
                    BlockPos pos = it.next();
                    FluidState fluid = level.m_6425_(pos);
                    // Stops at the first source in AROUND's order, UP first.
                    for (int k = 0; k < AROUND.length && !fluid.m_76170_(); k++) {
                        BlockPos next = pos.m_121945_(AROUND[k]);
                        FluidState there = level.m_6425_(next);
                        if (there.m_76170_() && !sources.contains(next)) {
                            fluid = there;
                        }
                    }
                    // A position still without a source stays queued, because a neighbour filled
                    // later in this pass can serve it in the next one.
                    if (fluid.m_76170_()) {
                        BlockState state = level.m_8055_(pos);
                        Block block = state.m_60734_();
                        if (block instanceof LiquidBlockContainer container) {
                            container.m_7361_(level, pos, state, fluid);
                            again = true;
                            it.remove();
                        }
                    }
                }
            }
        }

        /**
         * The boundary faces of the placed region, for the neighbour shape updates of
         * {@code StructureTemplate.place}.
         */
        @Override
        public int faces() {
            // Only reached after at least one block took, so every size is at least 1. Example:
            // placed x from 10 to 13 gives a width of 4.
            BitSetDiscreteVoxelShape shape = new BitSetDiscreteVoxelShape(
                    maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
            originX = minX;
            originY = minY;
            originZ = minZ;
            // Positions are marked relative to the minimum corner, which edge adds back.
            for (BlockPos pos : setPos) {
                shape.m_142703_(pos.m_123341_() - originX, pos.m_123342_() - originY,
                        pos.m_123343_() - originZ);
            }
            int[] count = new int[1];
            // Wrapped in an array so the callback can replace it. It starts with room for 64
            // faces.
            int[][] data = {new int[256]};
            shape.m_82810_((direction, x, y, z) -> {
                int n = count[0] * 4;
                if (n + 4 > data[0].length) {
                    // Doubling keeps room for the next four ints: 256, then 512, then 1024.
                    data[0] = java.util.Arrays.copyOf(data[0], data[0].length * 2);
                }
                data[0][n] = direction.ordinal();
                data[0][n + 1] = x;
                data[0][n + 2] = y;
                data[0][n + 3] = z;
                count[0]++;
            });
            faceData = data[0];
            // The number of edge calls that follow. Ints past count times 4 are never read by
            // edge.
            return count[0];
        }

        /** One boundary face's shape update on both sides; reads live state. */
        @Override
        public void edge(int i) {
            int n = i * 4;
            Direction direction = DIRECTIONS[faceData[n]];
            BlockPos inner = new BlockPos(originX + faceData[n + 1], originY + faceData[n + 2],
                    originZ + faceData[n + 3]);
            BlockPos outer = inner.m_121945_(direction);
            BlockState in = level.m_8055_(inner);
            BlockState out = level.m_8055_(outer);
            // The inner side is updated first, and the outer side then sees the inner's new state,
            // not the old one.
            BlockState inNow = in.m_60728_(direction, out, level, inner, outer);
            // Writes only when the update changed the state.
            if (in != inNow) {
                level.m_7731_(inner, inNow, 2);
            }
            BlockState outNow = out.m_60728_(direction.m_122424_(), inNow, level, outer, inner);
            if (out != outNow) {
                level.m_7731_(outer, outNow, 2);
            }
        }

        /** Per recorded block: the shape update unless the shape is known, then the block entity's setChanged. */
        @Override
        public void shape(int i) {
            BlockPos pos = setPos.get(i);
            // The same flag as knownShape(). With it, only the block entities are marked.
            if (!settings.m_74410_()) {
                BlockState before = level.m_8055_(pos);
                BlockState after = Block.m_49931_(before, level, pos);
                if (before != after) {
                    level.m_7731_(pos, after, 18);
                }
                level.m_6289_(pos, after.m_60734_());
            }
            // setNbt is aligned with setPos, so index i names the same block as in block().
            if (setNbt.get(i) != null) {
                BlockEntity entity = level.m_7702_(pos);
                if (entity != null) {
                    entity.m_6596_();
                }
            }
        }
    }

    // ----- the on-demand comparison -----

    /**
     * Places the largest slices whole and, beside them, stepped, and compares the two regions
     * block for block.
     */
    static List<String> compare(ServerLevel level, int count, int opsPerStep) {
        List<String> lines = new ArrayList<>();
        List<VegetaPalaceBuilder.Slice> largest = largest(count);
        if (largest.isEmpty()) {
            lines.add("no palace index with block counts in this build");
            return lines;
        }
        int k = 0;
        for (VegetaPalaceBuilder.Slice s : largest) {
            // Each slice gets its own offset 32 chunks on, with the stepped copy 16 chunks
            // further. Example: k = 0 shifts by 16384 and 16640 blocks, k = 1 by 16896 and 17152.
            int shiftA = 16 * (AREA_A_CHUNK_X + 32 * k);
            int shiftB = shiftA + 256;
            k++;
            lines.add(compareOne(level, s, shiftA, shiftB, opsPerStep));
        }
        return lines;
    }

    private static String compareOne(ServerLevel level, VegetaPalaceBuilder.Slice s,
                                     int shiftA, int shiftB, int opsPerStep) {
        Optional<StructureTemplate> found = level.m_215082_()
                .m_230407_(VegetaPalaceBuilder.templateName(s));
        if (found.isEmpty()) {
            return s.key() + ": template missing";
        }
        StructureTemplate template = found.get();
        StructurePlaceSettings settings = VegetaPalaceBuilder.settings(s);
        BlockPos atA = s.at().m_7918_(shiftA, 0, 0);
        BlockPos atB = s.at().m_7918_(shiftB, 0, 0);
        BoundingBox boxA = template.m_74633_(settings, atA);
        // Clear both regions with their margin.
        int bottom = level.m_141937_();
        int top = level.m_151558_() - 1;
        // Cleared with a 2-block margin but compared with 1, so the outermost cleared ring stays
        // out of the comparison.
        clear(level, boxA.m_191961_(COMPARED_MARGIN), bottom, top);
        clear(level, boxA.m_191961_(COMPARED_MARGIN).m_71045_(shiftB - shiftA, 0, 0), bottom, top);

        boolean wholeOk = template.m_230328_(level, atA, atA, settings,
                level.m_213780_(), 2);
        // The stepped copy's chunk x is taken from its own position.
        Placement p = begin(level, new VegetaPalaceBuilder.Slice(s.set(), s.name(), atB.m_123341_() >> 4,
                s.chunkZ(), atB, s.rotation()));
        if (p == null) {
            return s.key() + ": cannot be stepped (palettes out of reach)";
        }
        // With no deadline only opsPerStep cuts each step, and the whole stepped placement runs
        // within this call.
        while (!p.advance(Long.MAX_VALUE, opsPerStep)) {}

        int compared = 0;
        int differ = 0;
        String first = "";
        // The box with a one-block margin.
        BoundingBox look = boxA.m_191961_(1);
        BlockPos.MutableBlockPos a = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos b = new BlockPos.MutableBlockPos();
        for (int x = look.m_162395_(); x <= look.m_162399_(); x++) {
            // Heights are clipped to the level, so no position outside it is read.
            for (int y = Math.max(bottom, look.m_162396_()); y <= Math.min(top, look.m_162400_()); y++) {
                for (int z = look.m_162398_(); z <= look.m_162401_(); z++) {
                    a.m_122178_(x, y, z);
                    b.m_122178_(x + shiftB - shiftA, y, z);
                    compared++;
                    BlockState sa = level.m_8055_(a);
                    BlockState sb = level.m_8055_(b);
                    String why = sa != sb ? sa + " / " + sb
                            : entityDiffers(level.m_7702_(a), level.m_7702_(b));
                    // Only the first difference is described; the rest are counted.
                    if (why != null && differ++ == 0) {
                        first = " - first at " + a.m_123344_() + ": " + why;
                    }
                }
            }
        }
        return String.format(Locale.ROOT,
                "%s: whole %s, stepped %s in %d steps of at most %d operations (%d operations); "
                        + "%d blocks compared, %d differ%s; whole at %s, stepped at %s.",
                s.key(), wholeOk, p.result(), p.steps, opsPerStep, p.ops[0], compared, differ,
                first, atA.m_123344_(), atB.m_123344_());
    }

    /** Compares the block entities' data, the loot table seed left out. */
    private static String entityDiffers(BlockEntity a, BlockEntity b) {
        // No block entity on either side counts as agreeing.
        if (a == null && b == null) {
            return null;
        }
        if (a == null || b == null) {
            return "block entity only on one side";
        }
        CompoundTag ta = a.m_187482_();
        CompoundTag tb = b.m_187482_();
        // The seed is drawn per placement, so it is removed from both copies before comparing.
        ta.m_128473_("LootTableSeed");
        tb.m_128473_("LootTableSeed");
        return ta.equals(tb) ? null : "block entity data " + ta + " / " + tb;
    }

    private static void clear(ServerLevel level, BoundingBox box, int bottom, int top) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.f_50016_.m_49966_();
        for (int x = box.m_162395_(); x <= box.m_162399_(); x++) {
            for (int y = Math.max(bottom, box.m_162396_()); y <= Math.min(top, box.m_162400_()); y++) {
                for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
                    p.m_122178_(x, y, z);
                    // Only positions not counting as air are set, so an empty region writes
                    // nothing.
                    if (!level.m_8055_(p).m_60795_()) {
                        level.m_7731_(p, air, 18);
                    }
                }
            }
        }
    }

    /** The {@code count} slices with the most recorded blocks. */
    private static List<VegetaPalaceBuilder.Slice> largest(int count) {
        VegetaPalaceBuilder.Index index = VegetaPalaceBuilder.index();
        Map<String, Integer> sizes = new HashMap<>();
        try (InputStream in = VegetaSliceSteps.class
                .getResourceAsStream("/data/dmzsparking/vegeta/palast.json")) {
            // No resource or no index leaves nothing to rank, and the caller reports the empty
            // list.
            if (in == null || index == null) {
                return List.of();
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String set : new String[]{"palast", "weg"}) {
                for (JsonElement e : root.getAsJsonArray(set)) {
                    JsonObject o = e.getAsJsonObject();
                    // Keyed set/name for both sets. An entry without bloecke ranks as 0.
                    sizes.put(set + "/" + o.get("name").getAsString(),
                            o.has("bloecke") ? o.get("bloecke").getAsInt() : 0);
                }
            }
        } catch (Exception broken) {
            // No counts to rank by; the caller reports it.
            return List.of();
        }
        List<VegetaPalaceBuilder.Slice> slices = new ArrayList<>(index.slices());
        // Largest first. List.sort is stable, so equal counts keep the index's order, and slices
        // missing from the file rank as 0.
        slices.sort((x, y) -> Integer.compare(sizes.getOrDefault(y.key(), 0), sizes.getOrDefault(x.key(), 0)));
        return List.copyOf(slices.subList(0, Math.min(count, slices.size())));
    }

    /** Where the full comparison currently stands. */
    enum Stage { LOAD, CLEAR, WHOLE, STEPPED, SCAN, WIPE, DONE }

    /**
     * The stage machine on its own, without a level; an order it does not expect is refused with
     * an exception.
     */
    static final class CompareCursor {
        final int slices;
        Stage stage = Stage.LOAD;
        int slice;

        CompareCursor(int slices) {
            this.slices = slices;
        }

        private void expect(Stage... allowed) {
            for (Stage s : allowed) {
                if (stage == s) {
                    return;
                }
            }
            // A call out of order throws instead of moving on, so no stage is passed over
            // unnoticed.
            throw new IllegalStateException("comparison at " + stage + ", not " + java.util.Arrays.toString(allowed));
        }

        void loaded() {
            expect(Stage.LOAD);
            stage = Stage.CLEAR;
        }

        void cleared() {
            expect(Stage.CLEAR);
            // With no slices the comparison ends right after clearing.
            stage = slices == 0 ? Stage.DONE : Stage.WHOLE;
        }

        void placedWhole() {
            expect(Stage.WHOLE);
            stage = Stage.STEPPED;
        }

        void placedStepped() {
            expect(Stage.STEPPED);
            stage = Stage.SCAN;
        }

        void scanned() {
            expect(Stage.SCAN);
            stage = Stage.WIPE;
        }

        /** A slice is skipped from whichever stage a failure found it in. */
        void skip() {
            // Every skip goes through WIPE, so whatever was placed is wiped before the next slice.
            expect(Stage.WHOLE, Stage.STEPPED, Stage.SCAN);
            stage = Stage.WIPE;
        }

        void wiped() {
            expect(Stage.WIPE);
            // The only place the slice number advances.
            stage = ++slice >= slices ? Stage.DONE : Stage.WHOLE;
        }
    }

    /**
     * Every position of a box, x outermost and z innermost, walked in whatever portions the budget
     * allows. State is one counter only.
     */
    static final class BoxWalk {
        final int minX, minY, minZ, sizeY, sizeZ;
        final long total;
        long next;

        BoxWalk(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            int sizeX = maxX - minX + 1;
            this.sizeY = maxY - minY + 1;
            this.sizeZ = maxZ - minZ + 1;
            // Any empty dimension gives 0 positions, so an inverted box walks nothing. The long
            // product keeps large boxes from overflowing int.
            this.total = sizeX > 0 && sizeY > 0 && sizeZ > 0 ? (long) sizeX * sizeY * sizeZ : 0;
        }

        /** The box's positions, its heights clipped to {@code bottom} and {@code top}. */
        static BoxWalk of(BoundingBox box, int bottom, int top) {
            // Clipping can leave minY above maxY, which gives an empty walk.
            return new BoxWalk(box.m_162395_(), Math.max(bottom, box.m_162396_()), box.m_162398_(),
                    box.m_162399_(), Math.min(top, box.m_162400_()), box.m_162401_());
        }

        boolean done() {
            return next >= total;
        }

        /** Writes the next position into out, or returns false past the last. */
        boolean next(BlockPos.MutableBlockPos out) {
            if (next >= total) {
                return false;
            }
            long i = next++;
            // Example: sizeY 2 and sizeZ 5 make a column of 10 positions, so index 13 is x + 1, y
            // + 0, z + 3.
            long column = (long) sizeY * sizeZ;
            int x = (int) (i / column);
            long rest = i % column;
            out.m_122178_(minX + x, minY + (int) (rest / sizeZ), minZ + (int) (rest % sizeZ));
            return true;
        }
    }

    /**
     * The clearing passes as state: a region is cleared again until a pass changes nothing, and
     * given up after {@link #MAX_PASSES} passes that all changed something.
     */
    static final class Passes {
        int pass;
        int changedThisPass;
        int changedTotal;
        boolean gaveUp;
        boolean clean;

        void changed() {
            changedThisPass++;
            changedTotal++;
        }

        /**
         * A pass has ended.
         *
         * @return whether another pass is needed; false with {@link #clean} meaning the region
         *     rests, and with {@link #gaveUp} meaning it did not within the limit.
         */
        boolean passEnded() {
            pass++;
            // A pass that changed nothing ends clean even when it is the last allowed, so this
            // check comes before the limit. Example: 5, 3, 1, 0 is clean after four passes, while
            // 5, 5, 5, 5 gives up.
            if (changedThisPass == 0) {
                clean = true;
                return false;
            }
            if (pass >= MAX_PASSES) {
                gaveUp = true;
                return false;
            }
            // Reset only when another pass follows, so after giving up it still holds the last
            // pass's count for the report.
            changedThisPass = 0;
            return true;
        }
    }

    /** The same placement in another area: the same position relative to the area's chunk. */
    static BlockPos inArea(BlockPos at, int chunkX, int chunkZ, int areaChunkX, int areaChunkZ) {
        // Keeps the position within its chunk and its height. Example: chunk x 3 moved into area
        // chunk 1024 shifts 16336 blocks in x.
        return at.m_7918_((areaChunkX - chunkX) * 16, 0, (areaChunkZ - chunkZ) * 16);
    }

    /** Whether a box lies inside the 3x3 chunks around the area's chunk. */
    static boolean insideArea(BoundingBox box, int areaChunkX, int areaChunkZ) {
        // For area chunk 1024 and chunk z 0 this allows x 16368 to 16415 and z -16 to 31. Heights
        // are not checked.
        return box.m_162395_() >= (areaChunkX - 1) * 16
                && box.m_162399_() <= (areaChunkX + 1) * 16 + 15
                && box.m_162398_() >= (areaChunkZ - 1) * 16
                && box.m_162401_() <= (areaChunkZ + 1) * 16 + 15;
    }

    /** Both areas' 3x3 chunks. */
    static long[] areaChunks() {
        // 2 areas times 3 by 3 chunks.
        long[] out = new long[18];
        int k = 0;
        for (int area : new int[]{AREA_A_CHUNK_X, AREA_B_CHUNK_X}) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    out[k++] = ChunkPos.m_45589_(area + dx, AREA_CHUNK_Z + dz);
                }
            }
        }
        return out;
    }

    /**
     * The whole-versus-stepped comparison of every slice as a budgeted machine, advanced tick by
     * tick: the areas are cleared, then each slice is placed whole in area A and stepped in area B,
     * the regions are scanned and wiped again.
     */
    static final class FullCompare {
        final ServerLevel level;
        final List<VegetaPalaceBuilder.Slice> slices;
        final CompareCursor cursor;
        /**
         * The same 18 chunks are checked for loading, play and ticking.
         */
        final long[] chunks = areaChunks();
        final int bottom, top;
        // Block offset from area A to area B.
        final int shiftB = 16 * (AREA_B_CHUNK_X - AREA_A_CHUNK_X);
        final long started = System.nanoTime();
        int ticks;
        /**
         * Ticks spent waiting for chunks.
         */
        int loadWait;
        /** Whether a tick's work is under way. */
        boolean working;
        int loadsDuringWork;
        /** Why the comparison stopped. */
        String broken;
        // The walks and passes of the clearing or wiping under way.
        private BoxWalk walkA;
        private BoxWalk walkB;
        private Passes passes;
        // Blocks found outside this box (or its twin in area B) on the first wipe pass count as strays.
        private BoundingBox strayA;
        private VegetaPalaceBuilder.Slice slice;
        private StructureTemplate template;
        private StructurePlaceSettings settings;
        private BlockPos atA;
        private BoundingBox boxA;
        private Placement stepped;
        private boolean wholeOk;
        private BoxWalk scan;
        // Differences of the slice under way; counted into the whole-comparison totals at its end.
        private long sliceCompared;
        private long sliceDiffer;
        private String sliceFirst;
        int compared, skipped, slicesDiffer, resultsDiffer, wholeFalse, steppedFalse;
        long blocks, differ, steps, operations, areaCleared, sliceCleared, strays;
        /** One line per differing slice. */
        final List<String> differences = new ArrayList<>();
        final List<String> skips = new ArrayList<>();
        // Lines to report as they come.
        final List<String> news = new ArrayList<>();

        FullCompare(ServerLevel level, List<VegetaPalaceBuilder.Slice> slices) {
            this.level = level;
            // A copy, so the cursor's slice count stays valid.
            this.slices = List.copyOf(slices);
            this.cursor = new CompareCursor(this.slices.size());
            this.bottom = level.m_141937_();
            this.top = level.m_151558_() - 1;
        }

        Stage stage() {
            return cursor.stage;
        }

        /**
         * One tick's work; true once it has finished or must stop ({@link #broken} says why).
         * While the areas are not loaded, the tick waits and returns false.
         */
        boolean tick(long budgetNanos) {
            ticks++;
            long deadline = System.nanoTime() + budgetNanos;
            // LOAD runs once. After its checks the cursor moves to CLEAR, and work starts in the
            // same tick.
            if (cursor.stage == Stage.LOAD) {
                // Wait until every area chunk is loaded.
                for (long c : chunks) {
                    // One missing chunk returns at once. The wait is retried next tick and counted
                    // in loadWait.
                    if (level.m_7726_().m_7131_(ChunkPos.m_45592_(c), ChunkPos.m_45602_(c)) == null) {
                        loadWait++;
                        return false;
                    }
                }
                // Areas that have been played in are left alone.
                for (long c : chunks) {
                    LevelChunk chunk = level.m_7726_().m_7131_(
                            ChunkPos.m_45592_(c), ChunkPos.m_45602_(c));
                    // Checked before anything is cleared, so a refused comparison has written
                    // nothing.
                    if (chunk != null && chunk.m_6319_() > 0L) {
                        broken = "comparison area chunk " + ChunkPos.m_45592_(c) + ", " + ChunkPos.m_45602_(c)
                                + " has been played in (" + chunk.m_6319_()
                                + " ticks with a player near) - nothing cleared, nothing placed";
                        return true;
                    }
                }
                cursor.loaded();
                startAreaClear();
            }
            // Checked every tick, before any work of that tick.
            for (long c : chunks) {
                if (level.m_183438_(c)) {
                    broken = "the comparison areas began to tick (a player near) - both sides would no longer see the same world";
                    return true;
                }
            }
            working = true;
            // The first stage call always runs, even past the deadline, so every tick makes
            // progress.
            boolean first = true;
            try {
                // Several stages can run in one tick while time remains.
                while (cursor.stage != Stage.DONE && broken == null
                        && (first || System.nanoTime() < deadline)) {
                    first = false;
                    switch (cursor.stage) {
                        case CLEAR -> clearAreas(deadline);
                        case WHOLE -> placeWhole();
                        case STEPPED -> stepOn(deadline);
                        case SCAN -> scanOn(deadline);
                        case WIPE -> wipeOn(deadline);
                        default -> { }
                    }
                }
            } finally {
                // working is true only during the stage calls, and finally clears it on a throw
                // too.
                working = false;
            }
            return cursor.stage == Stage.DONE || broken != null;
        }

        private void startAreaClear() {
            walkA = areaWalk(AREA_A_CHUNK_X);
            walkB = areaWalk(AREA_B_CHUNK_X);
            passes = new Passes();
        }

        private BoxWalk areaWalk(int areaChunkX) {
            return new BoxWalk((areaChunkX - 1) * 16, bottom, -16, (areaChunkX + 1) * 16 + 15, top, 31);
        }

        /**
         * Clears both areas in budgeted portions, pass after pass until one changes nothing, then
         * drops their scheduled ticks.
         */
        private void clearAreas(long deadline) {
            // A is walked to the end before B starts, and a pass ends only when both walks are
            // done.
            if (walk(walkA, deadline, null) && walk(walkB, deadline, null)) {
                if (passes.passEnded()) {
                    // Fresh walks for the next pass, while passes keeps counting.
                    walkA = areaWalk(AREA_A_CHUNK_X);
                    walkB = areaWalk(AREA_B_CHUNK_X);
                    return;
                }
                areaCleared = passes.changedTotal;
                if (passes.gaveUp) {
                    broken = "the areas would not stay clear: " + passes.changedThisPass
                            + " blocks still changed in pass " + passes.pass;
                    return;
                }
                // Scheduled ticks are dropped only after the areas rest, over the same bounds the
                // walks covered.
                for (int area : new int[]{AREA_A_CHUNK_X, AREA_B_CHUNK_X}) {
                    BoundingBox box = new BoundingBox((area - 1) * 16, bottom, -16, (area + 1) * 16 + 15, top, 31);
                    level.m_183326_().m_193234_(box);
                    level.m_183324_().m_193234_(box);
                }
                news.add(String.format(Locale.ROOT,
                        "areas cleared: %d blocks set to air in %d passes "
                                + "(the last found nothing).", areaCleared, passes.pass));
                passes = null;
                cursor.cleared();
            }
        }

        /**
         * Sets every non-air block of the walk to air until the walk ends or the deadline passes,
         * counting the changes for the passes; with a {@code strayBox}, also counts changes outside
         * it (and its twin in area B) on the first pass.
         *
         * @return whether the walk has finished.
         */
        private boolean walk(BoxWalk walk, long deadline, BoundingBox strayBox) {
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            BlockState air = Blocks.f_50016_.m_49966_();
            int n = 0;
            while (walk.next(p)) {
                BlockState state = level.m_8055_(p);
                // Compared by identity with the default air state. Any other state is set and
                // counted as a change.
                if (state != air) {
                    BlockEntity entity = level.m_7702_(p);
                    if (entity != null) {
                        Clearable.m_18908_(entity);
                    }
                    level.m_7731_(p, air, CLEAR_FLAGS);
                    passes.changed();
                    // Only blocks outside the compared box on the first pass count. Since the
                    // walks cover the wiped margin, that is the ring between the two margins, in A
                    // or in B.
                    if (strayBox != null && passes.pass == 0 && !strayBox.m_71051_(p)
                            && !strayBox.m_71045_(shiftB, 0, 0).m_71051_(p)) {
                        strays++;
                    }
                }
                // The deadline is read only every 256 positions.
                if ((++n & 0xFF) == 0 && System.nanoTime() >= deadline) {
                    // A walk whose last position fell on this check reports finished, so the pass
                    // is not held back a tick.
                    return walk.done();
                }
            }
            return true;
        }

        /** Places a slice whole in area A, after checking it can be stepped in area B; otherwise skips it. */
        private void placeWhole() {
            slice = slices.get(cursor.slice);
            // Per-slice counts are reset at the start of each slice.
            sliceCompared = 0;
            sliceDiffer = 0;
            sliceFirst = "";
            Optional<StructureTemplate> found = level.m_215082_()
                    .m_230407_(VegetaPalaceBuilder.templateName(slice));
            if (found.isEmpty()) {
                skip("template missing");
                return;
            }
            template = found.get();
            settings = VegetaPalaceBuilder.settings(slice);
            atA = inArea(slice.at(), slice.chunkX(), slice.chunkZ(), AREA_A_CHUNK_X, AREA_CHUNK_Z);
            BoundingBox box = template.m_74633_(settings, atA);
            // Checked with the wiped margin, so the later wipe stays inside the cleared 3x3.
            if (!insideArea(box.m_191961_(WIPED_MARGIN), AREA_A_CHUNK_X, AREA_CHUNK_Z)) {
                skip("its box " + box + " does not fit the area's 3x3 chunks");
                return;
            }
            boxA = box;
            BlockPos atB = atA.m_7918_(shiftB, 0, 0);
            // Opened before the whole placement, so a slice that cannot be stepped places nothing
            // in either area.
            stepped = begin(level, new VegetaPalaceBuilder.Slice(
                    slice.set(), slice.name(), AREA_B_CHUNK_X, AREA_CHUNK_Z, atB, slice.rotation()));
            if (stepped == null) {
                skip("cannot be stepped (palettes out of reach, or entities not ignored)");
                return;
            }
            wholeOk = template.m_230328_(level, atA, atA, settings, level.m_213780_(), 2);
            cursor.placedWhole();
        }

        private void skip(String why) {
            skipped++;
            String line = slice.key() + " skipped: " + why;
            skips.add(line);
            news.add(line);
            cursor.skip();
            // boxA can still be null here, when the template was missing or its box did not fit.
            // startWipe then sets up no walks.
            startWipe();
        }

        /** Advances the stepped placement until it finishes or the deadline passes. */
        private void stepOn(long deadline) {
            do {
                // Each call is one step of at most COMPARE_OPS operations. The tick deadline
                // decides only how many steps run.
                if (stepped.advance(Long.MAX_VALUE, COMPARE_OPS)) {
                    // Totals are added once, when the placement finishes.
                    steps += stepped.steps;
                    operations += stepped.ops[0];
                    wholeFalse += wholeOk ? 0 : 1;
                    steppedFalse += stepped.result() ? 0 : 1;
                    resultsDiffer += wholeOk == stepped.result() ? 0 : 1;
                    // The scan covers the compared margin, one ring inside the wiped one.
                    scan = BoxWalk.of(boxA.m_191961_(COMPARED_MARGIN), bottom, top);
                    cursor.placedStepped();
                    return;
                }
            } while (System.nanoTime() < deadline);
        }

        /** Compares the two regions position by position in budgeted portions, then records the slice. */
        private void scanOn(long deadline) {
            BlockPos.MutableBlockPos a = new BlockPos.MutableBlockPos();
            BlockPos.MutableBlockPos b = new BlockPos.MutableBlockPos();
            int n = 0;
            while (scan.next(a)) {
                b.m_122178_(a.m_123341_() + shiftB, a.m_123342_(), a.m_123343_());
                sliceCompared++;
                String why = differs(a, b);
                if (why != null && sliceDiffer++ == 0) {
                    sliceFirst = "first at " + a.m_123344_() + " (B " + b.m_123344_() + "): " + why;
                }
                if ((++n & 0xFF) == 0 && System.nanoTime() >= deadline) {
                    // Past the deadline but with nothing left, the slice is finished now instead
                    // of next tick.
                    if (scan.done()) {
                        break;
                    }
                    return;
                }
            }
            compared++;
            blocks += sliceCompared;
            differ += sliceDiffer;
            boolean resultDiffers = wholeOk != stepped.result();
            if (sliceDiffer > 0 || resultDiffers) {
                slicesDiffer++;
                String line = String.format(Locale.ROOT,
                        "%s differs: %d of %d blocks%s; whole %s, stepped %s - %s",
                        slice.key(), sliceDiffer, sliceCompared,
                        resultDiffers ? " and the results" : "", wholeOk, stepped.result(),
                        sliceDiffer > 0 ? sliceFirst : "blocks equal");
                differences.add(line);
                news.add(line);
            }
            cursor.scanned();
            startWipe();
        }

        /** Blocks, block entities and scheduled block and fluid ticks; null when they agree. */
        private String differs(BlockPos a, BlockPos b) {
            // Checked in order: state, block entity, block tick, fluid tick. The first difference
            // found is the one reported.
            BlockState sa = level.m_8055_(a);
            BlockState sb = level.m_8055_(b);
            if (sa != sb) {
                return sa + " / " + sb;
            }
            String why = entityDiffers(level.m_7702_(a), level.m_7702_(b));
            if (why != null) {
                return why;
            }
            if (level.m_183326_().m_183582_(a, sa.m_60734_())
                    != level.m_183326_().m_183582_(b, sb.m_60734_())) {
                return "scheduled block tick on one side only (" + sa + ")";
            }
            FluidState fa = sa.m_60819_();
            // Fluid ticks only for states holding a fluid.
            if (!fa.m_76178_()
                    && level.m_183324_().m_183582_(a, fa.m_76152_())
                    != level.m_183324_().m_183582_(b, sb.m_60819_().m_76152_())) {
                return "scheduled fluid tick on one side only (" + sa + ")";
            }
            return null;
        }

        private void startWipe() {
            // No box means nothing was located to wipe, and wipeOn moves straight on.
            if (boxA == null) {
                walkA = null;
                walkB = null;
                return;
            }
            BoundingBox wipe = boxA.m_191961_(WIPED_MARGIN);
            walkA = BoxWalk.of(wipe, bottom, top);
            walkB = BoxWalk.of(wipe.m_71045_(shiftB, 0, 0), bottom, top);
            // Strays are judged against the compared box, not the wiped one.
            strayA = boxA.m_191961_(COMPARED_MARGIN);
            passes = new Passes();
        }

        /**
         * Wipes the slice's region in both areas, pass after pass like {@link #clearAreas}, then
         * drops their scheduled ticks and moves on to the next slice.
         */
        private void wipeOn(long deadline) {
            // Null walks mean nothing to wipe, so the slice is closed at once.
            if (walkA != null) {
                if (!walk(walkA, deadline, strayA) || !walk(walkB, deadline, strayA)) {
                    return;
                }
                if (passes.passEnded()) {
                    startWipeAgain();
                    return;
                }
                sliceCleared += passes.changedTotal;
                // On giving up, the cursor stays at WIPE and tick stops on broken.
                if (passes.gaveUp) {
                    // The comparison stops here rather than keep placing into a region that does
                    // not stay clear.
                    broken = slice.key() + ": its region would not stay clear ("
                            + passes.changedThisPass + " blocks in pass " + passes.pass + ")";
                    return;
                }
                BoundingBox wipe = boxA.m_191961_(WIPED_MARGIN);
                level.m_183326_().m_193234_(wipe);
                level.m_183324_().m_193234_(wipe);
                level.m_183326_().m_193234_(wipe.m_71045_(shiftB, 0, 0));
                level.m_183324_().m_193234_(wipe.m_71045_(shiftB, 0, 0));
            }
            // Cleared so status and abandon see no slice under way.
            slice = null;
            template = null;
            settings = null;
            atA = null;
            boxA = null;
            stepped = null;
            scan = null;
            walkA = null;
            walkB = null;
            passes = null;
            cursor.wiped();
        }

        private void startWipeAgain() {
            BoundingBox wipe = boxA.m_191961_(WIPED_MARGIN);
            walkA = BoxWalk.of(wipe, bottom, top);
            walkB = BoxWalk.of(wipe.m_71045_(shiftB, 0, 0), bottom, top);
        }

        /**
         * Wipes the slice under way, if one is, without a budget, so it is not left behind in both
         * areas; returns a sentence for the report.
         */
        String abandon() {
            // boxA is set from a slice's placement until its wipe finishes, so it marks a slice
            // that may have left blocks.
            if (boxA != null && cursor.stage != Stage.DONE) {
                String key = slice.key();
                if (cursor.stage != Stage.WIPE) {
                    // A placed but unscanned slice is skipped, not counted as compared.
                    cursor.skip();
                    startWipe();
                }
                // The earlier reason is kept; a fault of the wipe itself is reported separately.
                String earlier = broken;
                broken = null;
                working = true;
                try {
                    // Runs the wipe passes without a deadline until the slice is wiped or the wipe
                    // gives up.
                    while (cursor.stage == Stage.WIPE && broken == null) {
                        wipeOn(Long.MAX_VALUE);
                    }
                } finally {
                    working = false;
                }
                String wipeFault = broken;
                // The earlier reason wins, and the wipe's own reason appears in the returned
                // sentence.
                broken = earlier != null ? earlier : wipeFault;
                return wipeFault != null
                        ? " The slice under way, " + key + ", could not be wiped: " + wipeFault
                        : " The slice under way, " + key + ", was wiped from both areas.";
            }
            return cursor.stage == Stage.CLEAR
                    ? " The areas were left cleared in part; the next comparison clears them first." : "";
        }

        /** The progress line. */
        String status() {
            return String.format(Locale.ROOT,
                    "%d of %d slices compared (%d skipped), %d blocks, %d differ in %d slices; "
                            + "stage %s%s; %d ticks, %.1f s",
                    compared, slices.size(), skipped, blocks, differ, slicesDiffer,
                    cursor.stage, slice == null ? "" : " at " + slice.key(),
                    ticks, (System.nanoTime() - started) / 1e9);
        }
    }

    // ----- the verification, without a world -----

    /**
     * The stepped walk, verified with recording operations against a hand-written order, in
     * budgets of several sizes, plus a step past its deadline.
     */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Each case is processed, mask, knownShape as 1, faces. Bit i of the mask makes block i
        // take. Example: 22 takes blocks 1, 2 and 4, so three shapes; 2049 takes blocks 0 and 11;
        // -1 takes all.
        int[][] cases = {{-1, 0, 0, 0}, {0, 0, 0, 0}, {5, 0, 0, 3}, {5, -1, 0, 0},
                {5, -1, 0, 4}, {5, 22, 0, 2}, {5, -1, 1, 9}, {1, -1, 0, 6}, {12, 2049, 0, 5}};
        for (int[] c : cases) {
            List<String> reference = reference(c[0], c[1], c[2] == 1, c[3]);
            // Integer.MAX_VALUE runs each case in one call.
            for (int step : new int[]{1, 2, 3, 7, Integer.MAX_VALUE}) {
                Recording ops = new Recording(c[0], c[1], c[2] == 1, c[3]);
                Cursor cursor = new Cursor();
                int[] counted = new int[1];
                int steps = 0;
                boolean through = false;
                while (!through && steps < 10_000) {
                    steps++;
                    // A clock stuck at 0 never reaches the deadline, so only the step size cuts
                    // the walk.
                    through = run(cursor, ops, Long.MAX_VALUE, step, () -> 0L, counted);
                    if (!through && cursor.result) {
                        wrong.add("case " + Arrays.toString(c) + " step " + step
                                + ": result showed before the end");
                    }
                }
                if (!ops.asked.equals(reference)) {
                    wrong.add("case " + Arrays.toString(c) + " step " + step + ": " + ops.asked
                            + " instead of " + reference);
                }
                // Every non-negative count succeeds, including 0 processed and 0 placed.
                boolean expected = c[0] >= 0;
                // counted must equal the reference's length, one operation per entry.
                if (cursor.result != expected || counted[0] != reference.size()) {
                    wrong.add("case " + Arrays.toString(c) + " step " + step + ": result "
                            + cursor.result + ", " + counted[0] + " operations counted");
                }
            }
        }

        // A deadline already past still runs one operation: the walk cannot stall.
        Cursor cursor = new Cursor();
        int[] counted = new int[1];
        // Deadline 0 against a clock at 1 is already past.
        run(cursor, new Recording(5, -1, false, 2), 0, 100, () -> 1L, counted);
        if (counted[0] != 1) {
            wrong.add("a step past its deadline ran " + counted[0] + " operations, not one");
        }
        return wrong;
    }

    /**
     * The comparison's own moving parts, without a level: the box walk against an order written
     * out by hand, in portions of several sizes, the stage cursor, the clearing passes, and the
     * palace index's slices against the comparison areas.
     */
    static List<String> checkCompare() {
        List<String> wrong = new ArrayList<>();

        // The order written out by hand: x outermost, z innermost.
        int[][] boxes = {
                {0, 0, 0, 0, 0, 0},
                {-3, 5, 7, -1, 6, 11},
                {16, -64, 0, 31, -58, 15},
                {4, 4, 4, 3, 9, 9},
        };
        // The boxes cover a single block, negative coordinates, heights from -64, and an inverted
        // x range that must walk nothing.
        for (int[] bx : boxes) {
            BoxWalk reference = new BoxWalk(bx[0], bx[1], bx[2], bx[3], bx[4], bx[5]);
            List<Long> expected = new ArrayList<>();
            for (int x = bx[0]; x <= bx[3]; x++) {
                for (int y = bx[1]; y <= bx[4]; y++) {
                    for (int z = bx[2]; z <= bx[5]; z++) {
                        expected.add(BlockPos.m_121882_(x, y, z));
                    }
                }
            }
            if (reference.total != expected.size()) {
                wrong.add("box walk " + Arrays.toString(bx) + ": " + reference.total
                        + " positions, " + expected.size() + " expected");
            }
            // Every portion size must give the same order and nothing after the end.
            for (int portion : new int[]{1, 2, 7, 64, 1000, Integer.MAX_VALUE}) {
                BoxWalk walk = new BoxWalk(bx[0], bx[1], bx[2], bx[3], bx[4], bx[5]);
                List<Long> seen = new ArrayList<>();
                BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
                int guard = 0;
                while (!walk.done() && guard++ < 100_000) {
                    for (int k = 0; k < portion && walk.next(p); k++) {
                        seen.add(p.m_121878_());
                    }
                }
                if (!seen.equals(expected) || walk.next(p)) {
                    wrong.add("box walk " + Arrays.toString(bx) + " in portions of " + portion
                            + ": " + seen.size() + " positions, not the " + expected.size()
                            + " expected in order, or more after the end");
                }
            }
        }

        // Three slices; one skips at placement, one at the scan.
        CompareCursor c = new CompareCursor(3);
        List<String> stages = new ArrayList<>();
        c.loaded();
        c.cleared();
        while (c.stage != Stage.DONE && stages.size() < 50) {
            stages.add(c.stage + " " + c.slice);
            switch (c.stage) {
                case WHOLE -> {
                    if (c.slice == 1) {
                        c.skip();
                    } else {
                        c.placedWhole();
                    }
                }
                case STEPPED -> c.placedStepped();
                case SCAN -> {
                    if (c.slice == 2) {
                        c.skip();
                    } else {
                        c.scanned();
                    }
                }
                case WIPE -> c.wiped();
                default -> stages.add("unexpected " + c.stage);
            }
        }
        // Slice 1, skipped at WHOLE, goes straight to WIPE. Slice 2, skipped at SCAN, still went
        // through STEPPED.
        List<String> expectedStages = List.of("WHOLE 0", "STEPPED 0", "SCAN 0", "WIPE 0",
                "WHOLE 1", "WIPE 1", "WHOLE 2", "STEPPED 2", "SCAN 2", "WIPE 2");
        if (!stages.equals(expectedStages) || c.slice != 3) {
            wrong.add("comparison cursor: " + stages + " instead of " + expectedStages);
        }
        CompareCursor none = new CompareCursor(0);
        none.loaded();
        none.cleared();  // no slices: clearing the areas is already everything
        if (none.stage != Stage.DONE) {
            wrong.add("comparison cursor without slices does not end after clearing");
        }
        // Illegal order is refused.
        try {
            new CompareCursor(2).placedWhole();
            wrong.add("comparison cursor places a slice before its areas are loaded and cleared");
        } catch (IllegalStateException expected) {
            // expected
        }

        // The clearing passes: how many changed per pass, up to and including the giving-up case.
        int[][] runs = {{0}, {5, 0}, {5, 3, 1, 0}, {5, 5, 5, 5, 5}};
        for (int[] r : runs) {
            Passes passes = new Passes();
            int used = 0;
            boolean again = true;
            while (again && used < r.length) {
                for (int k = 0; k < r[used]; k++) {
                    passes.changed();
                }
                used++;
                again = passes.passEnded();
            }
            // Only more changing passes than MAX_PASSES should give up, and then exactly
            // MAX_PASSES are used.
            boolean shouldGiveUp = r.length > MAX_PASSES;
            if (passes.gaveUp != shouldGiveUp || passes.clean == shouldGiveUp
                    || used != Math.min(r.length, MAX_PASSES)) {
                wrong.add("clearing passes " + Arrays.toString(r) + ": " + used + " passes, clean "
                        + passes.clean + ", gave up " + passes.gaveUp);
            }
        }

        VegetaPalaceBuilder.Index index = VegetaPalaceBuilder.index();
        if (index != null) {
            int far = 0;
            int near = 0;
            for (VegetaPalaceBuilder.Slice s : index.slices()) {
                BlockPos a = inArea(s.at(), s.chunkX(), s.chunkZ(), AREA_A_CHUNK_X, AREA_CHUNK_Z);
                // Moving between areas must keep the position within its chunk and at its height.
                boolean sameInside = (a.m_123341_() & 15) == (s.at().m_123341_() & 15)
                        && (a.m_123343_() & 15) == (s.at().m_123343_() & 15)
                        && a.m_123342_() == s.at().m_123342_();
                // The slice's position must lie in its own chunk and land in the area's centre chunk.
                boolean landsInCentre = s.at().m_123341_() >> 4 == s.chunkX()
                        && s.at().m_123343_() >> 4 == s.chunkZ()
                        && a.m_123341_() >> 4 == AREA_A_CHUNK_X && a.m_123343_() >> 4 == AREA_CHUNK_Z;
                if (!sameInside || !landsInCentre) {
                    far++;
                }
                for (int area : new int[]{AREA_A_CHUNK_X, AREA_B_CHUNK_X}) {
                    // Any facility slice within two chunks of an area chunk is reported.
                    if (Math.abs(s.chunkX() - area) <= 2 && Math.abs(s.chunkZ() - AREA_CHUNK_Z) <= 2) {
                        near++;
                    }
                }
            }
            if (far != 0) {
                wrong.add("comparison areas: " + far + " slices would not keep their place in "
                        + "the chunk or leave the 3x3");
            }
            if (near != 0) {
                wrong.add("comparison areas: " + near + " slices of the facility lie within two "
                        + "chunks of an area");
            }
        }
        // x 16367 is one block west of area A's 3x3, which starts at 16368.
        if (insideArea(new BoundingBox(16367, 0, 0, 16384, 0, 0),
                AREA_A_CHUNK_X, AREA_CHUNK_Z)) {
            wrong.add("comparison areas: a box one block past the 3x3 counts as inside");
        }
        return wrong;
    }

    /** What the phases must do, written by hand: no budget, just the order. */
    private static List<String> reference(int processed, int mask, boolean knownShape, int faces) {
        List<String> out = new ArrayList<>();
        out.add("prepare");
        if (processed < 0) {
            return out;
        }
        int placed = 0;
        for (int i = 0; i < processed; i++) {
            out.add("block " + i);
            // Bit i of mask marks block i as taking.
            if ((mask >> i & 1) == 1) {
                placed++;
            }
        }
        out.add("liquids");
        // Mirrors the cursor: with nothing placed the walk ends after liquids.
        if (placed > 0) {
            if (!knownShape) {
                out.add("faces");
                for (int i = 0; i < faces; i++) {
                    out.add("edge " + i);
                }
            }
            for (int i = 0; i < placed; i++) {
                out.add("shape " + i);
            }
        }
        return out;
    }

    /**
     * Records each operation by name and index and answers from the case's numbers, so the order
     * can be compared with reference.
     */
    private static final class Recording implements Ops {
        final int processed;
        final int mask;
        final boolean known;
        final int faceCount;
        final List<String> asked = new ArrayList<>();

        Recording(int processed, int mask, boolean known, int faceCount) {
            this.processed = processed;
            this.mask = mask;
            this.known = known;
            this.faceCount = faceCount;
        }

        @Override
        public int prepare() {
            asked.add("prepare");
            return processed;
        }

        @Override
        public boolean knownShape() {
            return known;
        }

        @Override
        public boolean block(int i) {
            asked.add("block " + i);
            return (mask >> i & 1) == 1;
        }

        @Override
        public void liquids() {
            asked.add("liquids");
        }

        @Override
        public int faces() {
            asked.add("faces");
            return faceCount;
        }

        @Override
        public void edge(int i) {
            asked.add("edge " + i);
        }

        @Override
        public void shape(int i) {
            asked.add("shape " + i);
        }
    }
}
