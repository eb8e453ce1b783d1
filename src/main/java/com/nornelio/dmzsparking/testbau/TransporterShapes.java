package com.nornelio.dmzsparking.testbau;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Collision boxes of the transporter, read from the bundled table. One entry per part:
 * the cell offset from the anchor, the boxes "zu" (shut) and "offen" (open) in sixteenths
 * of a block within the cell, and whether the part depends on the door.
 */
public final class TransporterShapes {

    /**
     * The leading slash makes the Class resource lookup start at the classpath root and not at
     * this package.
     */
    static final String TABLE = "/data/dmzsparking/vegeta/transporter_formteile.json";
    /**
     * Part numbers run from 0 to 65, which is 66 parts. check() and the SHAPES size depend on this
     * value.
     */
    public static final int LAST_PART = 65;

    /**
     * The offsets are in blocks from the anchor for a NORTH facing. Each box is {x0, y0, z0, x1,
     * y1, z1} in sixteenths.
     */
    record Part(int number, int dx, int dy, int dz,
                double[][] shut, double[][] open, boolean door) {}

    /**
     * This is loaded once at class init. A missing table leaves it empty, and a broken one keeps
     * the parts read before the failure.
     */
    private static final List<Part> PARTS = load();

    // [part][open?1:0][facing 2D index] - each combination is built once.
    private static final VoxelShape[][][] SHAPES = new VoxelShape[LAST_PART + 1][2][4];

    // PARTS by their cell offsets; built lazily.
    private static Map<BlockPos, Part> byCell;

    private TransporterShapes() {}

    static List<Part> parts() {
        return PARTS;
    }

    /** Number of parts in the table. */
    public static int cellCount() {
        return PARTS.size();
    }

    static Part part(int number) {
        // This looks a part up by its list index, not by its number field. check() makes sure the
        // two match.
        return number >= 0 && number < PARTS.size() ? PARTS.get(number) : null;
    }

    private static List<Part> load() {
        List<Part> out = new ArrayList<>();
        try (InputStream in = TransporterShapes.class.getResourceAsStream(TABLE)) {
            if (in == null) {
                DMZSparking.LOGGER.error("[Transporter] collision table {} missing - the parked transporters have no collision.", TABLE);
                return out;
            }
            JsonObject doc = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing key or a wrong type throws here, which ends loading with the parts read so
            // far.
            for (JsonElement el : doc.getAsJsonArray("teile")) {
                JsonObject p = el.getAsJsonObject();
                JsonArray v = p.getAsJsonArray("versatz");
                out.add(new Part(
                        p.get("teil").getAsInt(),
                        v.get(0).getAsInt(), v.get(1).getAsInt(), v.get(2).getAsInt(),
                        boxes(p.getAsJsonArray("zu")),
                        boxes(p.getAsJsonArray("offen")),
                        p.get("tuerabhaengig").getAsBoolean()));
            }
        } catch (Exception broken) {
            DMZSparking.LOGGER.error("[Transporter] collision table {} unreadable.", TABLE, broken);
        }
        return out;
    }

    private static double[][] boxes(JsonArray list) {
        double[][] out = new double[list.size()][];
        for (int i = 0; i < list.size(); i++) {
            JsonArray b = list.get(i).getAsJsonArray();
            // A box with fewer than six numbers throws, with the same partial result.
            out[i] = new double[] {
                    b.get(0).getAsDouble(), b.get(1).getAsDouble(), b.get(2).getAsDouble(),
                    b.get(3).getAsDouble(), b.get(4).getAsDouble(), b.get(5).getAsDouble()
            };
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Turning: the table is given for NORTH and turned to the other horizontal facings.

    /** A cell offset turned to the horizontal facing. */
    static int[] turn(int dx, int dz, Direction facing) {
        // For example, the NORTH offset (dx 1, dz 2) becomes (-2, 1) for EAST, (-1, -2) for SOUTH
        // and (2, -1) for WEST. Vertical facings are left as NORTH.
        return switch (facing) {
            case EAST -> new int[] {-dz, dx};
            case SOUTH -> new int[] {-dx, -dz};
            case WEST -> new int[] {dz, -dx};
            default -> new int[] {dx, dz};
        };
    }

    /** World position of part {@code number} for an anchor at {@code anchor}, or null for an unknown number. */
    public static BlockPos partAt(BlockPos anchor, Direction facing, int number) {
        Part p = part(number);
        if (p == null) return null;
        int[] t = turn(p.dx(), p.dz(), facing);
        return anchor.m_7918_(t[0], p.dy(), t[1]);
    }

    /** The anchor a part block belongs to, or null for an unknown number. */
    static BlockPos anchorOf(BlockPos part, Direction facing, int number) {
        Part p = part(number);
        if (p == null) return null;
        int[] t = turn(p.dx(), p.dz(), facing);
        // This undoes partAt: the turned offset is subtracted again and dy never turns. So
        // anchorOf(partAt(a, f, n), f, n) equals a.
        return part.m_7918_(-t[0], -p.dy(), -t[1]);
    }

    /** A box from the table turned within its cell to {@code facing}. */
    static double[] turnBox(double[] b, Direction facing) {
        double x0 = b[0], y0 = b[1], z0 = b[2];
        double x1 = b[3], y1 = b[4], z1 = b[5];
        return switch (facing) {
            // For example, {0,0,0, 4,16,2} becomes {14,0,0, 16,16,4}. Taking 16 - max as the new
            // min keeps min below max.
            case EAST -> new double[] {16 - z1, y0, x0, 16 - z0, y1, x1};
            case SOUTH -> new double[] {16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0};
            case WEST -> new double[] {z0, y0, 16 - x1, z1, y1, 16 - x0};
            // The clone keeps callers from changing the table's own array.
            default -> b.clone();
        };
    }

    /**
     * The part's shape for the {@code facing} and open state. A number outside
     * 0..{@link #LAST_PART} or a vertical facing gives an empty shape.
     */
    static VoxelShape shape(int number, boolean open, Direction facing) {
        // This bound protects the SHAPES index. part() below still handles a table shorter than
        // LAST_PART.
        if (number < 0 || number > LAST_PART || facing.m_122434_() == Direction.Axis.Y) {
            return Shapes.m_83040_();
        }
        int f = facing.m_122416_();
        VoxelShape s = SHAPES[number][open ? 1 : 0][f];
        if (s == null) {
            Part p = part(number);
            s = Shapes.m_83040_();
            if (p != null) {
                for (double[] b : (open ? p.open() : p.shut())) {
                    double[] t = turnBox(b, facing);
                    s = Shapes.m_83110_(s, Block.m_49796_(
                            t[0], t[1], t[2], t[3], t[4], t[5]));
                }
                s = s.m_83296_();
            }
            // An empty shape is cached as well, so a part with no entry stays empty for as long as
            // the class is loaded.
            SHAPES[number][open ? 1 : 0][f] = s;
        }
        return s;
    }

    /**
     * The cleanup rule without a world: a part may go only if it is ours, has the expected
     * number and facing, leads back to the expected anchor, and that anchor no longer stands.
     */
    static boolean removable(boolean ourPart, int number, Direction facing, BlockPos at,
                             int expectedNumber, Direction expectedFacing, BlockPos expectedAnchor,
                             boolean anchorStands) {
        if (!ourPart || number != expectedNumber || facing != expectedFacing) {
            return false;
        }
        // The anchor is worked out again from the position, so a matching part sitting in another
        // anchor's cell is kept.
        BlockPos back = anchorOf(at, facing, number);
        return back != null && back.equals(expectedAnchor) && !anchorStands;
    }

    // ------------------------------------------------------------------
    // Chunks

    /** Set of chunks the parts land in if the anchor stands at {@code anchor} facing {@code facing}. */
    public static Set<ChunkPos> chunks(BlockPos anchor, Direction facing) {
        // The set drops repeats, since many parts share a chunk. With the anchor at chunk-local
        // 15, any part turned to a positive offset lands in the next chunk.
        Set<ChunkPos> out = new HashSet<>();
        for (Part p : PARTS) {
            BlockPos at = partAt(anchor, facing, p.number());
            out.add(new ChunkPos(at));
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Self-checks: table contents, turning, chunks, the cleanup rule and the door passage.

    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        // The check stops early because the checks below index parts 0 and 7 directly.
        if (PARTS.size() != 66) {
            wrong.add("collision table has " + PARTS.size() + " parts, the blocks expect 66");
            return wrong;
        }

        Set<String> offsets = new HashSet<>();
        for (int k = 0; k < PARTS.size(); k++) {
            Part p = PARTS.get(k);
            if (p.number() != k) wrong.add("part " + k + " numbered " + p.number());
            if (!offsets.add(p.dx() + "," + p.dy() + "," + p.dz())) {
                wrong.add("part " + k + " shares its cell with another part");
            }
            for (double[][] list : new double[][][] {p.shut(), p.open()}) {
                for (double[] b : list) {
                    // Each box must lie within 0..16 on every axis and have positive size.
                    if (b[0] < 0 || b[1] < 0 || b[2] < 0 || b[3] > 16 || b[4] > 16 || b[5] > 16
                            || b[0] >= b[3] || b[1] >= b[4] || b[2] >= b[5]) {
                        wrong.add("part " + k + " has a box outside its cell: " + Arrays.toString(b));
                    }
                }
            }
        }
        if (PARTS.get(0).dx() != 0 || PARTS.get(0).dy() != 0 || PARTS.get(0).dz() != 0) {
            wrong.add("part 0 is not the anchor's own cell");
        }

        // Each part leads back to its anchor for every facing, and turning keeps the
        // volume of its boxes.
        BlockPos anchor = new BlockPos(205, 147, -204);
        for (Direction f : Direction.Plane.HORIZONTAL) {
            for (Part p : PARTS) {
                BlockPos at = partAt(anchor, f, p.number());
                if (!anchor.equals(anchorOf(at, f, p.number()))) {
                    wrong.add("part " + p.number() + " facing " + f + " does not lead back to its anchor");
                }
                double v0 = volume(p.shut(), Direction.NORTH);
                double v1 = volume(p.shut(), f);
                // The tolerance absorbs floating-point rounding in the turned sizes.
                if (Math.abs(v0 - v1) > 1.0e-9) {
                    wrong.add("part " + p.number() + " changes volume when turned " + f);
                }
            }
        }

        // -> [chunk-local anchor x, anchor z, expected number of chunks]
        int[][] corners = {{8, 8, 1}, {15, 8, 2}, {8, 0, 2}, {15, 15, 4}, {0, 0, 4}};
        for (int[] c : corners) {
            for (Direction f : Direction.Plane.HORIZONTAL) {
                int n = chunks(new BlockPos(c[0], 64, c[1]), f).size();
                if (n != c[2]) {
                    wrong.add("anchor at chunk-local " + c[0] + "/" + c[1] + " facing " + f
                            + " reaches " + n + " chunks, expected " + c[2]);
                }
            }
        }

        // Cleanup rule, checked on part 7 facing east.
        Direction east = Direction.EAST;
        BlockPos at = partAt(anchor, east, 7);
        // Each call below changes exactly one input from the removable case.
        if (!removable(true, 7, east, at, 7, east, anchor, false)) {
            wrong.add("cleanup keeps an orphaned part of its own");
        }
        if (removable(false, 7, east, at, 7, east, anchor, false)) {
            wrong.add("cleanup removes a stranger's block at a part's place");
        }
        if (removable(true, 8, east, at, 7, east, anchor, false)) {
            wrong.add("cleanup removes a part with another number");
        }
        if (removable(true, 7, Direction.NORTH, at, 7, east, anchor, false)) {
            wrong.add("cleanup removes a part with another facing");
        }
        if (removable(true, 7, east, at, 7, east, anchor, true)) {
            wrong.add("cleanup removes a part whose anchor stands");
        }
        if (removable(true, 7, east, at.m_7494_(), 7, east, anchor, false)) {
            wrong.add("cleanup removes a part belonging to another anchor");
        }

        wrong.addAll(walks());

        return wrong;
    }

    private static double volume(double[][] boxes, Direction f) {
        double v = 0;
        for (double[] b : boxes) {
            double[] t = turnBox(b, f);
            v += (t[3] - t[0]) * (t[4] - t[1]) * (t[5] - t[2]);
        }
        return v;
    }

    // ------------------------------------------------------------------
    // Walkable: can a box of this width and height walk in through the door?
    //
    // Uses only the untransformed table geometry; the walker may step up at most 0.6
    // blocks at a time.

    static List<String> walks() {
        List<String> wrong = new ArrayList<>();
        // The door is 2.0 high. The first two must pass and the 0.7 x 2.1 box must not.
        if (!walk(true, 0.6, 1.9)) {
            wrong.add("a 0.6 x 1.9 player cannot walk in through the open door");
        }
        if (!walk(true, 0.6, 2.0)) {
            wrong.add("a 0.6 x 2.0 player (scale 1.05) cannot walk in through the open door");
        }
        if (walk(false, 0.6, 1.8)) {
            wrong.add("the shut door lets a player through");
        }
        if (walk(true, 0.7, 2.1)) {
            wrong.add("counter-check: a 0.7 x 2.1 box (scale 1.1) walks in upright, though the door is 2.0 high");
        }
        return wrong;
    }

    private static Map<BlockPos, Part> byCell() {
        if (byCell == null) {
            Map<BlockPos, Part> m = new HashMap<>();
            for (Part p : PARTS) m.put(new BlockPos(p.dx(), p.dy(), p.dz()), p);
            byCell = m;
        }
        return byCell;
    }

    /** Whether the point lies inside a box of the untransformed table. */
    private static boolean solid(boolean open, double x, double y, double z) {
        // Cells here are raw table offsets, which means the anchor is at the origin and faces
        // NORTH.
        int cx = (int) Math.floor(x), cy = (int) Math.floor(y), cz = (int) Math.floor(z);
        Part p = byCell().get(new BlockPos(cx, cy, cz));
        if (p == null) return false;
        double lx = (x - cx) * 16, ly = (y - cy) * 16, lz = (z - cz) * 16;
        for (double[] b : (open ? p.open() : p.shut())) {
            // The comparisons are strict, so a point exactly on a box face does not count as
            // solid.
            if (lx > b[0] && lx < b[3] && ly > b[1] && ly < b[4] && lz > b[2] && lz < b[5]) return true;
        }
        return false;
    }

    /** Whether the box standing at {@code feet} is free of solid geometry. */
    private static boolean boxFree(boolean open, double cx, double feet, double cz, double width, double height) {
        double h = width / 2;
        // Samples sit at the centres of a sixteenth grid, 1/32 in from each edge, so they never
        // land on a box face. For width 0.6 at cx 0.5, x runs from 0.23125 to below 0.8.
        for (double x = cx - h + 1.0 / 32; x < cx + h; x += 1.0 / 16) {
            for (double z = cz - h + 1.0 / 32; z < cz + h; z += 1.0 / 16) {
                for (double y = feet + 1.0 / 32; y < feet + height; y += 1.0 / 16) {
                    if (solid(open, x, y, z)) return false;
                }
            }
        }
        return true;
    }

    /** Highest solid top under the box, up to step height above the feet. */
    private static double support(boolean open, double cx, double feet, double cz, double width) {
        double h = width / 2;
        // With nothing solid below, support is 0, which is the floor at table height 0.
        double top = 0;
        for (double x = cx - h + 1.0 / 32; x < cx + h; x += 1.0 / 16) {
            for (double z = cz - h + 1.0 / 32; z < cz + h; z += 1.0 / 16) {
                for (double y = 1.0 / 32; y < feet + 0.6 + 1.0e-6; y += 1.0 / 16) {
                    // The top of the sixteenth holding the sample counts. A hit at y 0.53125 gives
                    // floor(8.5)/16 + 1/16 = 0.5625.
                    if (solid(open, x, y, z)) top = Math.max(top, Math.floor(y * 16) / 16 + 1.0 / 16);
                }
            }
        }
        return top;
    }

    private static boolean walk(boolean open, double width, double height) {
        // The walker starts at z 19/32 = 0.59375 and x 3, and moves towards the door one sixteenth
        // at a time.
        double z = 19.0 / 32;
        double feet = 0;
        for (double x = 3; x >= 0.5; x -= 1.0 / 16) { // approach along x towards the door
            double s = support(open, x, feet, z, width);
            // A rise above 0.6, or any overlap at the new feet height, stops the walk. The 1e-6
            // slack absorbs rounding.
            if (s - feet > 0.6 + 1.0e-6 || !boxFree(open, x, s, z, width, height)) return false;
            feet = s;
        }
        // then along z in both directions
        return along(open, feet, z, -3.0 / 4, width, height) && along(open, feet, z, 15.0 / 8, width, height);
    }

    private static boolean along(boolean open, double feet, double from, double to, double width, double height) {
        // The sign of to - from sets the step direction, and the end is included.
        for (double zz = from; (to < from ? zz >= to : zz <= to); zz += to < from ? -1.0 / 16 : 1.0 / 16) {
            double s = support(open, 0.5, feet, zz, width);
            if (s - feet > 0.6 + 1.0e-6 || !boxFree(open, 0.5, s, zz, width, height)) return false;
            feet = s;
        }
        return true;
    }

}
