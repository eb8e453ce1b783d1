/*
 * Loads a gzipped table of hull cells for each vehicle kind from the class path and turns each
 * cell into a block collision shape. A cell sits at a block offset from the vehicle's anchor. It
 * holds fixed boxes plus, for each access group it depends on, a shut set and an open set of
 * boxes. of() loads each kind once and shares the result. shape() rotates a cell's boxes to the
 * vehicle's facing, snaps them onto an 8×8×8 grid and caches the result per cell, facing and
 * two-bit open mask. Static helpers turn offsets between model and world axes and list the chunks
 * a placed vehicle touches.
 */
package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.shapes.ArrayVoxelShape;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class VehicleCells {

    /**
     * One hull cell: its offset from the anchor, its fixed boxes, and parallel arrays where
     * groups[g] is a group id whose boxes are shut[g] or open[g]. Each box array holds six signed
     * bytes per box (min x, y, z, then max x, y, z) in sixteenths of a block.
     */
    record Cell(int dx, int dy, int dz,
                byte[] fixed, int[] groups, byte[][] shut, byte[][] open) {
        boolean dependsOn(int group) {
            for (int g : groups) if (g == group) return true;
            return false;
        }
    }

    private final VehicleKind kind;
    /**
     * Holds the same cells as list, keyed by key(dx, dy, dz); a later cell with a repeated offset
     * replaces the earlier one here but stays in list.
     */
    private final Map<Long, Cell> cells;
    private final List<Cell> list;

    /**
     * Per-cell cache of built shapes with 16 slots each: four facing indices times four open
     * masks, filled lazily by shape().
     */
    private final Map<Long, VoxelShape[]> shapes = new ConcurrentHashMap<>();
    /**
     * Group count from the table head; it is 0 for kinds that never read a table.
     */
    private final int groupCount;
    private VehicleCells(VehicleKind kind, List<Cell> list, int groupCount) {
        this.kind = kind;
        this.list = Collections.unmodifiableList(list);
        Map<Long, Cell> map = new HashMap<>();
        for (Cell c : list) map.put(key(c.dx(), c.dy(), c.dz()), c);
        this.cells = map;
        this.groupCount = groupCount;
    }

    /**
     * Holds one table per kind, filled on first request; of() is synchronized so each kind is
     * loaded once, and a failed load is kept as an empty table as well.
     */
    private static final Map<VehicleKind, VehicleCells> LOADED = new EnumMap<>(VehicleKind.class);

    public static synchronized VehicleCells of(VehicleKind kind) {
        VehicleCells c = LOADED.get(kind);
        if (c == null) { c = load(kind); LOADED.put(kind, c); }
        return c;
    }

    static String path(VehicleKind kind) {
        return "/data/dmzsparking/vehicle/" + kind.id() + ".cells";
    }

    private static VehicleCells load(VehicleKind kind) {
        List<Cell> out = new ArrayList<>();
        int groups = 0;
        // Only anchor-carried kinds have a table; any other kind gets an empty one without opening
        // a resource.
        if (kind.carrier() != VehicleKind.Carrier.ANCHOR) {
            return new VehicleCells(kind, out, 0);
        }
        try (InputStream raw = VehicleCells.class.getResourceAsStream(path(kind))) {
            if (raw == null) {
                DMZSparking.LOGGER.error("[Vehicle] {} missing - {} would have no collision.",
                        path(kind), kind.id());
                return new VehicleCells(kind, out, 0);
            }
            // Layout after gunzip: magic, short version (only 1 is accepted), unsigned byte group
            // count and int cell count. Then, per cell, come three shorts for the offset, the
            // fixed boxes, an unsigned byte count of groups, and for each group its id, shut boxes
            // and open boxes.
            DataInputStream in = new DataInputStream(new GZIPInputStream(raw));
            byte[] magic = new byte[4];
            in.readFully(magic);
            if (magic[0] != 'D' || magic[1] != 'M' || magic[2] != 'Z' || magic[3] != 'V') {
                throw new IllegalStateException("not a DMZV cell table");
            }
            int version = in.readShort();
            if (version != 1) throw new IllegalStateException("cell table version " + version);
            groups = in.readUnsignedByte();
            int cellCount = in.readInt();
            for (int k = 0; k < cellCount; k++) {
                int dx = in.readShort(), dy = in.readShort(), dz = in.readShort();
                byte[] fixed = boxes(in);
                int cellGroups = in.readUnsignedByte();
                int[] groupIds = new int[cellGroups];
                byte[][] shut = new byte[cellGroups][];
                byte[][] open = new byte[cellGroups][];
                for (int g = 0; g < cellGroups; g++) {
                    groupIds[g] = in.readUnsignedByte();
                    shut[g] = boxes(in);
                    open[g] = boxes(in);
                }
                out.add(new Cell(dx, dy, dz, fixed, groupIds, shut, open));
            }
        } catch (Exception broken) {
            DMZSparking.LOGGER.error("[Vehicle] {} unreadable - {} would have no collision.",
                    path(kind), kind.id(), broken);
            out.clear();
        }
        return new VehicleCells(kind, out, groups);
    }

    /**
     * Reads only the table head and returns {group count, cell count}; it returns null when the
     * resource is missing or unreadable, has the wrong magic, or is not version 1. No cells are
     * parsed.
     */
    static int[] header(VehicleKind kind) {
        try (InputStream raw = VehicleCells.class.getResourceAsStream(path(kind))) {
            if (raw == null) return null;
            DataInputStream in = new DataInputStream(new GZIPInputStream(raw));
            byte[] magic = new byte[4];
            in.readFully(magic);
            if (magic[0] != 'D' || magic[1] != 'M' || magic[2] != 'Z' || magic[3] != 'V'
                    || in.readShort() != 1) return null;
            int groups = in.readUnsignedByte();
            return new int[] { groups, in.readInt() };
        } catch (Exception broken) {
            return null;
        }
    }

    /**
     * A box list is an unsigned short count followed by six bytes per box, so a count of 3 reads
     * 18 bytes.
     */
    private static byte[] boxes(DataInputStream in) throws IOException {
        int count = in.readUnsignedShort();
        byte[] b = new byte[count * 6];
        in.readFully(b);
        return b;
    }


    /**
     * Packs an offset into one long through BlockPos; the cell map and the shape cache both use
     * this key.
     */
    static long key(int dx, int dy, int dz) {
        return BlockPos.m_121882_(dx, dy, dz);
    }

    public VehicleKind kind() { return kind; }


    List<Cell> listForTest() { return list; }

    public int size() { return list.size(); }

    public int groupCount() { return groupCount; }

    public List<BlockPos> offsets() {
        List<BlockPos> out = new ArrayList<>(list.size());
        for (Cell c : list) out.add(new BlockPos(c.dx(), c.dy(), c.dz()));
        return out;
    }

    boolean has(int dx, int dy, int dz) {
        return cells.containsKey(key(dx, dy, dz));
    }

    /**
     * Returns the offsets, in table order, of every cell that has boxes for group g.
     */
    List<BlockPos> dependent(int g) {
        List<BlockPos> out = new ArrayList<>();
        for (Cell c : list) if (c.dependsOn(g)) out.add(new BlockPos(c.dx(), c.dy(), c.dz()));
        return out;
    }


    /**
     * Offsets without a cell, and facings on the Y axis, get the same Shapes value that build
     * returns for an empty grid. Only the low two bits of openMask count. The slot is the
     * m_122416_ index times four plus those bits, so index 2 with mask 3 gives slot 11.
     */
    public VoxelShape shape(int dx, int dy, int dz, Direction facing, int openMask) {
        Cell c = cells.get(key(dx, dy, dz));
        if (c == null || facing.m_122434_() == Direction.Axis.Y) return Shapes.m_83040_();
        VoxelShape[] cached = shapes.computeIfAbsent(key(dx, dy, dz), k -> new VoxelShape[16]);
        int slot = facing.m_122416_() * 4 + (openMask & 0b11);
        VoxelShape s = cached[slot];
        if (s == null) {
            s = build(c, facing, openMask & 0b11);
            cached[slot] = s;
        }
        return s;
    }

    /**
     * Stamps the fixed boxes, then each group's shut or open boxes, onto one grid. A group is open
     * only when its id is 0 or 1 and that bit is set in openMask; ids 2 and up always use their
     * shut boxes.
     */
    private static VoxelShape build(Cell c, Direction facing, int openMask) {
        BitSetDiscreteVoxelShape grid = new BitSetDiscreteVoxelShape(8, 8, 8);
        int[] filled = { 0 };

        fill(grid, c.fixed(), facing, filled);
        for (int g = 0; g < c.groups().length; g++) {
            boolean open = c.groups()[g] < 2 && (openMask & (1 << c.groups()[g])) != 0;
            fill(grid, open ? c.open()[g] : c.shut()[g], facing, filled);
        }
        // A grid with no voxels set, or all 512 set, is returned as a shared Shapes value instead
        // of a new GridShape.
        if (filled[0] == 0) return Shapes.m_83040_();
        if (filled[0] == 512) return Shapes.m_83144_();
        return new GridShape(grid);
    }


    /**
     * A voxel shape over the 8×8×8 grid whose voxel walls fall on the EIGHTHS boundaries on every
     * axis.
     */
    static final class GridShape extends ArrayVoxelShape {
        GridShape(BitSetDiscreteVoxelShape grid) {
            super(grid, EIGHTHS, EIGHTHS, EIGHTHS);
        }
    }

    private static final double[] EIGHTHS = { 0, 0.125, 0.25, 0.375, 0.5, 0.625, 0.75, 0.875, 1 };

    // Boxes are stored in sixteenths of a block; the grid has eighths, so each box is widened to whole grid steps.
    private static void fill(BitSetDiscreteVoxelShape grid, byte[] boxes, Direction facing,
                             int[] filled) {
        // Steps six bytes at a time; a trailing partial box is ignored.
        for (int k = 0; k + 5 < boxes.length; k += 6) {
            double[] turned = turnBox(new double[] {
                    boxes[k], boxes[k + 1], boxes[k + 2],
                    boxes[k + 3], boxes[k + 4], boxes[k + 5] }, facing);
            // Mins round down and maxes round up, so a box from 1 to 15 sixteenths becomes grid 0
            // to 8 and covers the whole span; the loops below clamp to 0..8.
            int x0 = (int) Math.floor(turned[0] / 2), y0 = (int) Math.floor(turned[1] / 2),
                    z0 = (int) Math.floor(turned[2] / 2);
            int x1 = (int) Math.ceil(turned[3] / 2), y1 = (int) Math.ceil(turned[4] / 2),
                    z1 = (int) Math.ceil(turned[5] / 2);
            for (int x = Math.max(0, x0); x < Math.min(8, x1); x++)
                for (int y = Math.max(0, y0); y < Math.min(8, y1); y++)
                    for (int z = Math.max(0, z0); z < Math.min(8, z1); z++) {
                        // Skipping voxels that are already set keeps filled a count of distinct
                        // voxels, which build compares with 0 and 512.
                        if (grid.m_6696_(x, y, z)) continue;
                        grid.m_142703_(x, y, z);
                        filled[0]++;
                    }
        }
    }


    /**
     * Rotates a box in sixteenths about the block's vertical centre line, matching turn(); NORTH
     * and every other facing get an unchanged copy. For EAST, a box with x 0 to 4 and z 0 to 16
     * becomes x 0 to 16 and z 0 to 4.
     */
    static double[] turnBox(double[] b, Direction facing) {
        double x0 = b[0], y0 = b[1], z0 = b[2], x1 = b[3], y1 = b[4], z1 = b[5];
        return switch (facing) {
            case EAST  -> new double[] { 16 - z1, y0, x0, 16 - z0, y1, x1 };
            case SOUTH -> new double[] { 16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0 };
            case WEST  -> new double[] { z0, y0, 16 - x1, z1, y1, 16 - x0 };
            default    -> b.clone();
        };
    }

    /**
     * Turns a model offset into world axes for a facing; for EAST, (1, 2) becomes (-2, 1).
     */
    static int[] turn(int dx, int dz, Direction facing) {
        return switch (facing) {
            case EAST  -> new int[] { -dz, dx };
            case SOUTH -> new int[] { -dx, -dz };
            case WEST  -> new int[] { dz, -dx };
            default    -> new int[] { dx, dz };
        };
    }

    /**
     * Undoes turn for each facing, so for EAST (-2, 1) maps back to (1, 2); offsetOf uses it to
     * recover a model offset from a world position.
     */
    static int[] turnBack(int wx, int wz, Direction facing) {
        return switch (facing) {
            case EAST  -> new int[] { wz, -wx };
            case SOUTH -> new int[] { -wx, -wz };
            case WEST  -> new int[] { -wz, wx };
            default    -> new int[] { wx, wz };
        };
    }


    /**
     * Turns the offset's x and z to the facing, keeps its y, and adds the result to the anchor.
     */
    public static BlockPos cellAt(BlockPos anchor, Direction facing, BlockPos offset) {
        int[] t = turn(offset.m_123341_(), offset.m_123343_(), facing);
        return anchor.m_7918_(t[0], offset.m_123342_(), t[1]);
    }

    public static BlockPos offsetOf(BlockPos anchor, Direction facing, BlockPos world) {
        int[] t = turnBack(world.m_123341_() - anchor.m_123341_(),
                world.m_123343_() - anchor.m_123343_(), facing);
        return new BlockPos(t[0], world.m_123342_() - anchor.m_123342_(), t[1]);
    }

    /**
     * Collects the anchor's chunk and the chunk of every cell. Shifting x and z right by 4 floors
     * negative values, so world x -1 falls in chunk -1. Cell heights play no part.
     */
    public Set<ChunkPos> chunks(BlockPos anchor, Direction facing) {
        Set<ChunkPos> out = new HashSet<>();
        out.add(new ChunkPos(anchor));
        for (Cell c : list) {
            int[] t = turn(c.dx(), c.dz(), facing);
            out.add(new ChunkPos((anchor.m_123341_() + t[0]) >> 4,
                    (anchor.m_123343_() + t[1]) >> 4));
        }
        return out;
    }

    /**
     * Sums the volumes of the boxes the built shape reports; the checks compare these sums across
     * facings and open masks.
     */
    double volume(int dx, int dy, int dz, Direction facing, int openMask) {
        VoxelShape s = shape(dx, dy, dz, facing, openMask);
        double[] total = { 0 };
        s.m_83286_((x0, y0, z0, x1, y1, z1) ->
                total[0] += (x1 - x0) * (y1 - y0) * (z1 - z0));
        return total[0];
    }
}
