package com.nornelio.dmzsparking.structure;

import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Sets a structure into the world — a bounded number of blocks per server tick, so a large
 * building has no single freeze moment.
 *
 * <p>Optionally the structure also gets a terrain seam: the surroundings blend across
 * {@link #SEAM} blocks toward the level of the floor, low ground is filled up, higher
 * terrain is taken off.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class StructurePlacer {

    /** How many block changes per tick. */
    private static final int PER_TICK = 750;

    /** Width of the terrain seam around the footprint, in blocks. */
    private static final int SEAM = 36;

    /** The build queue: one structure after another. */
    private static final Queue<Job> TASKS = new ArrayDeque<>();

    /** The .schem files read so far. */
    private static final Map<String, Schematic> LOADED = new ConcurrentHashMap<>();

    /**
     * Where the self-repair of each placed structure, keyed by id and anchor, left off: the
     * repair goes through the fixed cells of a structure step by step, with a bounded budget per
     * call.
     */
    private static final Map<String, Integer> REPAIR_POINTERS = new ConcurrentHashMap<>();

    private StructurePlacer() {
    }

    @SubscribeEvent
    public static void serverStopped(final ServerStoppedEvent event) {
        // Queue, schematic cache and repair position are all reset, so a later server start
        // rereads the .schem files and repairs from the first fixed cell.
        TASKS.clear();
        LOADED.clear();
        REPAIR_POINTERS.clear();
    }

    /** {@code true} while a structure is being put in. */
    public static boolean builds() {
        return !TASKS.isEmpty();
    }

    /** Id of the structure currently being built; {@code null} when idle. */
    public static String current() {
        Job job = TASKS.peek();
        return job == null ? null : job.entry.id();
    }

    /** Progress of the current structure: 0.0–1.0. */
    public static float progress() {
        Job job = TASKS.peek();
        // Only structure cells count, so progress stays at 0 while the seam is prepared and
        // placed.
        return job == null || job.schematic.volume() == 0 ? 0 :
                Math.min(1, (float) job.index / job.schematic.volume());
    }

    /** Cancels all pending buildings — the already placed blocks stay where they are. */
    public static int cancel() {
        int open = TASKS.size();
        // No callback fires for cancelled jobs.
        TASKS.clear();
        return open;
    }

    /**
     * Queues up a structure centered on {@code anchor}. At completion the callback receives
     * the anchor.
     *
     * @return {@code false} if the .schem is missing or empty; the callback does not fire then
     */
    public static boolean enqueue(
            final ServerLevel level,
            final Structures.Entry entry,
            final BlockPos anchor,
            final boolean terrain,
            final Consumer<BlockPos> onComplete) {

        Schematic schematic = load(entry);
        // A zero volume comes from a missing file, a read failure or a zero dimension. Since the
        // failure is cached, the id keeps failing until the server stops.
        if (schematic.volume() == 0) {
            DMZSparking.LOGGER.error("[Structure] {} is empty or unreadable ({}).",
                    entry.id(), entry.schematicPath());
            return false;
        }
        // Centered in X/Z by integer division, one block below the anchor.
        BlockPos origin = anchor.m_7918_(-schematic.width / 2, -1, -schematic.length / 2);
        TASKS.add(new Job(level, entry, anchor, origin, schematic, terrain, onComplete));
        return true;
    }

    /** The lower corner of a structure for a given anchor. */
    public static BlockPos originOf(final Structures.Entry entry, final BlockPos anchor) {
        Schematic schematic = load(entry);
        // This must match the formula in enqueue and repairFile, or marker offsets stop lining up
        // with the placed blocks.
        return anchor.m_7918_(-schematic.width / 2, -1, -schematic.length / 2);
    }

    /** Level tick: one step of the current structure. */
    public static void tick(final ServerLevel level) {
        Job job = TASKS.peek();
        // Only the head job is worked, and only on a tick of its own level; jobs behind it wait
        // even if they belong to another level.
        if (job == null || job.level != level) {
            return;
        }
        if (job.blendTerrain && !job.seamDone) {
            // Columns are scanned 512 per tick, independent of PER_TICK. No block is set until
            // every column is scanned. A 20x15 footprint scans 92x87=8004 columns, which takes 16
            // ticks.
            prepareSeam(job, 512);
            return;          // the first ticks belong to preparing the seam
        }
        // One budget covers both loops: seam placements take from it first, and structure cells
        // only get what is left.
        int stock = PER_TICK;
        // The terrain blends first, then the structure builds.
        while (stock-- > 0 && !job.seamPlacements.isEmpty()) {
            Placement placement = job.seamPlacements.pollFirst();
            if (level.m_46805_(placement.position())) {
                level.m_7731_(placement.position(), placement.state(), 2);
            }
        }
        while (stock-- > 0 && job.index < job.schematic.volume()) {
            int index = job.index++;
            // The cell order is x fastest, then z, then y, so layers go up from the bottom. With
            // width 10 and length 8, index 253 gives x=3, z=25%8=1, y=253/80=3.
            int x = index % job.schematic.width;
            int z = (index / job.schematic.width) % job.schematic.length;
            int y = index / (job.schematic.width * job.schematic.length);
            BlockPos target = job.origin.m_7918_(x, y, z);
            BlockState expected = job.schematic.stateAt(index);
            // Only the difference is written: everything that already
            // stands right stays untouched.
            if (level.m_46805_(target) && level.m_8055_(target) != expected) {
                // Flag 2 sends the change to clients without updating neighbouring blocks.
                level.m_7731_(target, expected, 2);
            }
        }
        // The job ends only once both the cells and the seam queue are drained; the callback
        // receives the anchor, not the lower corner.
        if (job.index >= job.schematic.volume() && job.seamPlacements.isEmpty()) {
            TASKS.poll();
            DMZSparking.LOGGER.info("[Structure] {} finished at {} ({} cells).",
                    job.entry.id(), job.center.m_123344_(), job.schematic.volume());
            if (job.done != null) {
                job.done.accept(job.center);
            }
        }
    }

    /**
     * Walks through a few fixed cells of the structure file and restores those that
     * differ from the world.
     */
    public static void repairFile(final ServerLevel level, final Structures.Entry entry,
                                  final BlockPos center, final int stock) {
        Schematic schematic = load(entry);
        if (schematic.solidBlocks.isEmpty()) {
            return;
        }
        BlockPos origin = center.m_7918_(-schematic.width / 2, -1, -schematic.length / 2);
        // stock is the number of fixed cells visited per call, not the number written; the
        // position carries over between calls of the same structure.
        String key = entry.id() + "@" + center;
        int repairPointer = REPAIR_POINTERS.getOrDefault(key, 0);
        for (int step = 0; step < stock; step++) {
            if (repairPointer >= schematic.solidBlocks.size()) {
                // The check comes before the read, so a position left past the end by a larger
                // schematic also starts over at 0.
                repairPointer = 0;           // a full pass gone, start fresh
            }
            int index = schematic.solidBlocks.get(repairPointer++);
            int x = index % schematic.width;
            int z = (index / schematic.width) % schematic.length;
            int y = index / (schematic.width * schematic.length);
            BlockPos target = origin.m_7918_(x, y, z);
            BlockState expected = schematic.stateAt(index);
            // Repeats the same filter that solidBlocks was built with.
            if (!expected.m_60795_() && level.m_46805_(target)
                    && level.m_8055_(target) != expected) {
                level.m_7731_(target, expected, 2);
            }
        }
        REPAIR_POINTERS.put(key, repairPointer);
    }

    /**
     * Terrain seam: a skirt around the footprint blends the ground height from the
     * structure level toward the natural terrain, so the building joins the terrain
     * without height steps.
     */
    private static void prepareSeam(final Job job, final int columnStock) {
        ServerLevel level = job.level;
        int minX = job.origin.m_123341_();
        int maxX = minX + job.schematic.width - 1;
        int minZ = job.origin.m_123343_();
        int maxZ = minZ + job.schematic.length - 1;
        int structureGround = job.origin.m_123342_();
        int seamWidth = job.schematic.width + SEAM * 2;
        int seamLength = job.schematic.length + SEAM * 2;
        int columns = seamWidth * seamLength;

        int columnsLeft = columnStock;
        while (columnsLeft-- > 0 && job.saumSpalte < columns) {
            int column = job.saumSpalte++;
            int x = minX - SEAM + column % seamWidth;
            int z = minZ - SEAM + column / seamWidth;
            // Distance to the footprint edge on each axis; 0 when the column lies within that axis
            // range.
            int dx = x < minX ? minX - x : Math.max(0, x - maxX);
            int dz = z < minZ ? minZ - z : Math.max(0, z - maxZ);
            // This is the distance to the footprint rectangle, rounded up, so the skirt has
            // rounded corners. dx=3, dz=4 gives 5; dx=1, dz=1 gives ceil(1.414)=2.
            int spacing = (int) Math.ceil(Math.sqrt((double) dx * dx + (double) dz * dz));
            // Skips the corners of the square scan area that lie beyond the seam radius.
            if (spacing == 0 || spacing > SEAM) {
                continue;        // inside the footprint or outside the seam skirt
            }
            int columnRoof = level.m_6924_(
                    Heightmap.Types.WORLD_SURFACE, x, z) - 1;
            // The natural surface is the first block below the column top that is
            // neither air nor vegetation.
            int terrain = naturalSurface(level, x, z, columnRoof);
            // Filling starts at the lower of the natural surface and the ocean floor.
            int baseBlock = Math.min(terrain,
                    level.m_6924_(Heightmap.Types.OCEAN_FLOOR, x, z) - 1);

            // Smootherstep ramp: flat at the structure, flat at the outer boundary.
            double t = spacing / (double) SEAM;
            // This is 6t^5-15t^4+10t^3: 0 at t=0, 1 at t=1, with zero slope at both ends. Spacing
            // 18 gives t=0.5 and soft=0.5, so structure ground 64 and terrain 80 give a target of
            // 72.
            double soft = t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
            int target = (int) Math.round(
                    structureGround * (1 - soft) + terrain * soft);

            // Vegetation above the natural surface is cleared.
            for (int y = terrain + 1; y <= columnRoof + 8; y++) {
                BlockPos vegetation = new BlockPos(x, y, z);
                if (isVegetation(level.m_8055_(vegetation))) {
                    job.seamPlacements.addLast(new Placement(vegetation, Blocks.f_50016_.m_49966_()));
                }
            }
            // Fill from the base up to the target level.
            if (target >= baseBlock) {
                // Top block, three layers below it, stone further down.
                for (int y = baseBlock + 1; y <= target; y++) {
                    // With target 70: 70 gets the top state, 67 to 69 the layer state, and 66 and
                    // below the deepest state.
                    BlockState state = y == target ? Blocks.f_50440_.m_49966_() :
                            y >= target - 3 ? Blocks.f_50493_.m_49966_() :
                            Blocks.f_50069_.m_49966_();
                    job.seamPlacements.addLast(new Placement(new BlockPos(x, y, z), state));
                }
            }
            // Terrain standing higher than the target level is taken off.
            if (terrain > target) {
                // The cut reaches at least 5 above the surface, and the column is then capped with
                // the top state at the target height.
                for (int y = target + 1; y <= Math.max(columnRoof + 8, terrain + 5); y++) {
                    job.seamPlacements.addLast(new Placement(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_()));
                }
                job.seamPlacements.addLast(new Placement(new BlockPos(x, target, z), Blocks.f_50440_.m_49966_()));
            }
        }
        // Placements for every column are kept in memory until the tick loop drains them.
        if (job.saumSpalte >= columns) {
            job.seamDone = true;
            DMZSparking.LOGGER.info("[Structure] Terrain seam prepared for {}: {} placements.",
                    job.entry.id(), job.seamPlacements.size());
        }
    }

    /**
     * The natural surface of a column: top-down, the first block that is neither air nor
     * vegetation; searches at most 64 blocks down.
     */
    private static int naturalSurface(final ServerLevel level, final int x,
                                      final int z, final int columnRoof) {
        // If no block qualifies within the bound, the column top itself counts as the surface.
        int lowerBound = Math.max(level.m_141937_(), columnRoof - 64);
        for (int y = columnRoof; y >= lowerBound; y--) {
            BlockState state = level.m_8055_(new BlockPos(x, y, z));
            if (!state.m_60795_() && !isVegetation(state)) {
                return y;
            }
        }
        return columnRoof;
    }

    /** Tagged plant blocks, and replaceable blocks without fluid — cover the seam clears. */
    private static boolean isVegetation(final BlockState state) {
        // && binds tighter than ||, so the fluid check applies only to the replaceable test.
        return state.m_204336_(BlockTags.f_13035_)
                || state.m_204336_(BlockTags.f_13106_)
                || state.m_60819_().m_76178_() && state.m_247087_();
    }

    /** Reads (and caches) a structure as a block grid. */
    private static Schematic load(final Structures.Entry entry) {
        // Failed reads are cached as EMPTY_SLOT as well.
        return LOADED.computeIfAbsent(entry.id(), id -> read(entry));
    }

    private static Schematic read(final Structures.Entry entry) {
        try (InputStream in = DMZSparking.class.getResourceAsStream(entry.schematicPath())) {
            if (in == null) {
                DMZSparking.LOGGER.error("[Structure] {} not found.", entry.schematicPath());
                return Schematic.EMPTY_SLOT;
            }
            CompoundTag root = NbtIo.m_128939_(in);
            // Reads both the layout wrapped in a "Schematic" tag and the unwrapped one.
            CompoundTag data = root.m_128441_("Schematic") ? root.m_128469_("Schematic") : root;

            // Dimensions are stored as signed shorts; reading them unsigned allows up to 65535, so
            // a stored -1 becomes 65535.
            int width = Short.toUnsignedInt(data.m_128448_("Width"));
            int height = Short.toUnsignedInt(data.m_128448_("Height"));
            int length = Short.toUnsignedInt(data.m_128448_("Length"));

            CompoundTag paletteTag = data.m_128469_("Palette");
            // The palette is sized by whichever is larger, PaletteMax or the entry count. Ids
            // outside it are dropped, and gaps get the same fallback state readState uses for
            // unknown blocks.
            int paletteSize = Math.max(data.m_128451_("PaletteMax"), paletteTag.m_128431_().size());
            BlockState[] palette = new BlockState[Math.max(1, paletteSize)];
            for (String text : paletteTag.m_128431_()) {
                int id = paletteTag.m_128451_(text);
                if (id >= 0 && id < palette.length) {
                    palette[id] = readState(text);
                }
            }
            for (int i = 0; i < palette.length; i++) {
                if (palette[i] == null) {
                    palette[i] = Blocks.f_50016_.m_49966_();
                }
            }

            int volume = Math.max(0, width * height * length);
            // Cells without data stay 0 and read as palette entry 0.
            int[] ids = varints(data.m_128463_("BlockData"), volume);
            // The fixed cells: what is not air — recorded once, the repair goes
            // through them with a budget.
            List<Integer> solidBlocks = new ArrayList<>();
            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                // Out-of-range ids are left out of the repair; stateAt maps them to the fallback.
                if (id >= 0 && id < palette.length && !palette[id].m_60795_()) {
                    solidBlocks.add(i);
                }
            }
            DMZSparking.LOGGER.info("[Structure] {} read: {}x{}x{}, {} fixed cells.",
                    entry.id(), width, height, length, solidBlocks.size());
            return new Schematic(width, height, length, palette, ids, List.copyOf(solidBlocks));
        } catch (Exception ex) {
            DMZSparking.LOGGER.error("[Structure] {} is unreadable.", entry.schematicPath(), ex);
            return Schematic.EMPTY_SLOT;
        }
    }

    /** Sponge varint stream: 7 bits per byte, the 8th bit marks "more follows". */
    private static int[] varints(final byte[] data, final int volume) {
        int[] values = new int[volume];
        int pointer = 0;
        for (int i = 0; i < volume && pointer < data.length; i++) {
            int value = 0;
            int shift = 0;
            int next;
            do {
                // Bytes 0xAC 0x02 decode as 44 | (2 << 7) = 300.
                next = data[pointer++] & 0xFF;
                value |= (next & 0x7F) << shift;
                shift += 7;
            } while ((next & 0x80) != 0 && pointer < data.length && shift < 35);
            values[i] = value;
        }
        return values;
    }

    /** "minecraft:oak_door[half=lower,facing=north]" → BlockState. */
    private static BlockState readState(final String text) {
        int bracket = text.indexOf('[');
        String blockId = bracket < 0 ? text : text.substring(0, bracket);
        ResourceLocation location = ResourceLocation.m_135820_(blockId);
        Block block = location == null ? null : ForgeRegistries.BLOCKS.getValue(location);
        if (block == null) {
            return Blocks.f_50016_.m_49966_();
        }
        BlockState state = block.m_49966_();
        // A "[" without a closing "]" yields the default state.
        if (bracket < 0 || !text.endsWith("]")) {
            return state;
        }
        for (String entry : text.substring(bracket + 1, text.length() - 1).split(",")) {
            int same = entry.indexOf('=');
            // Entries without "=" or with an empty name are skipped; unknown properties or values
            // leave the state unchanged.
            if (same <= 0) {
                continue;
            }
            Property<?> trait = block.m_49965_().m_61081_(entry.substring(0, same));
            if (trait != null) {
                state = setTrait(state, trait, entry.substring(same + 1));
            }
        }
        return state;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState setTrait(final BlockState state, final Property trait, final String amount) {
        // Raw types let a value parsed by a Property<?> be passed back to that same property.
        return (BlockState) trait.m_6215_(amount)
                .map(value -> state.m_61124_(trait, (Comparable) value))
                .orElse(state);
    }

    /** A structure in progress: which block comes next, and which blends still wait. */
    private static final class Job {

        private final ServerLevel level;
        private final Structures.Entry entry;
        private final BlockPos center;
        private final BlockPos origin;
        private final Schematic schematic;
        private final boolean blendTerrain;
        private final Consumer<BlockPos> done;

        private final ArrayDeque<Placement> seamPlacements = new ArrayDeque<>();
        private int index;
        /**
         * The next column index in the seam scan grid, row by row along x.
         */
        private int saumSpalte;
        private boolean seamDone;

        private Job(
                final ServerLevel level,
                final Structures.Entry entry,
                final BlockPos center,
                final BlockPos origin,
                final Schematic schematic,
                final boolean blendTerrain,
                final Consumer<BlockPos> done) {
            this.level = level;
            this.entry = entry;
            this.center = center;
            this.origin = origin;
            this.schematic = schematic;
            this.blendTerrain = blendTerrain;
            this.done = done;
        }
    }

    /** A single block change of the terrain blend. */
    private record Placement(BlockPos position, BlockState state) {
    }

    /**
     * A loaded .schem: dimensions, palette, cell data, and the fixed cells for the
     * self-repair.
     */
    private record Schematic(
            int width, int height, int length,
            BlockState[] palette, int[] ids,
            List<Integer> solidBlocks) {

        /**
         * A volume of 0 signals failure to enqueue; the single palette entry keeps stateAt in
         * range.
         */
        private static final Schematic EMPTY_SLOT =
                new Schematic(0, 0, 0, new BlockState[]{Blocks.f_50016_.m_49966_()}, new int[0], List.of());

        private int volume() {
            return ids.length;
        }

        private BlockState stateAt(final int index) {
            // Never throws: an out-of-range index reads id 0, and an out-of-range id gives the
            // fallback state.
            int id = index >= 0 && index < ids.length ? ids[index] : 0;
            return id >= 0 && id < palette.length ? palette[id] : Blocks.f_50016_.m_49966_();
        }
    }
}
