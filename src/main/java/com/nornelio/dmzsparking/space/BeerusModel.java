package com.nornelio.dmzsparking.space;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * The model Beerus is drawn with: a voxel grid read from a shipped resource,
 * meshed into quads over the surface that can be seen from outside, joined
 * where neighbours share a colour, and ordered farthest first for drawing.
 */
public final class BeerusModel {
    /** Model resource, gzipped {@link #read stream}. */
    public static final String RESOURCE = "/assets/dmzsparking/space/beerus_orbit.bin";

    private static final byte[] MAGIC = "DMZBO1".getBytes(StandardCharsets.US_ASCII);

    /** How far {@link #shellShare} may move a side from its size, as a fraction. */
    public static final double BAND = 0.009;

    /** The angle of one piece, three degrees. */
    public static final double PIECE = Math.toRadians(3.0);

    /** The most Beerus is split into. */
    public static final int MOST_SPLITS = 7;

    /** The angle, eight degrees, below which the coarser model is meant. */
    public static final double COARSE_BELOW = Math.toRadians(8.0);

    /** The most quads the shipped model may have. */
    public static final int MOST_QUADS = 40000;

    /** A palette entry: a block texture and its tint, or -1 for none. */
    public record Block(String texture, int tint) {}

    /**
     * A grid of palette indices (0 is empty), with blocksPerCell blocks to
     * a cell's edge. Cells outside the grid read as empty.
     */
    public record Grid(int sx, int sy, int sz, int blocksPerCell, List<Block> palette, byte[] cells) {
        public int at(int x, int y, int z) {
            if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) return 0;
            // Cells lie y outermost, then z, then x. coarser, grid and the padded index in outside
            // use the same order.
            return cells[(y * sz + z) * sx + x] & 0xff;
        }
    }

    /**
     * The quads of a grid's surface: side and palette index of each, four
     * corners and the middle, the grid's half size and the reach of its corner.
     */
    public record Mesh(int count, byte[] face, byte[] colour, float[] corners, float[] middle, double[] half,
            double reach) {
        /** The edge of one cell for a body of the given half width. */
        public double cellEdge(double bodyHalf) {
            // For example, half widths 20 and 16 with bodyHalf 10 give a cell edge of 0.5, so the
            // wider of x and z spans the body.
            return bodyHalf / Math.max(half[0], half[2]);
        }
    }

    private BeerusModel() {}

    /**
     * Read a gzipped grid stream: header, palette, then run-length coded
     * cells. Throws when the header or a run does not check out.
     */
    public static Grid read(InputStream gz) throws java.io.IOException {
        // The gzip stream is closed with the grid read, so its inflater is let go at once.
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(gz))) {
            return readGrid(in);
        }
    }

    private static Grid readGrid(DataInputStream in) throws java.io.IOException {
        byte[] magic = new byte[MAGIC.length];
        in.readFully(magic);
        if (!Arrays.equals(magic, MAGIC)) throw new java.io.IOException("not a Beerus orbit grid");
        int sx = in.readUnsignedShort();
        int sy = in.readUnsignedShort();
        int sz = in.readUnsignedShort();
        int k = in.readUnsignedShort();
        int n = in.readUnsignedByte();
        List<Block> palette = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            byte[] name = new byte[in.readUnsignedShort()];
            in.readFully(name);
            palette.add(new Block(new String(name, StandardCharsets.UTF_8), in.readInt()));
        }
        long volume = (long) sx * sy * sz;
        // Zero sides and grids over 1 << 26 (67,108,864) cells are refused before the cell array
        // is allocated.
        if (sx == 0 || sy == 0 || sz == 0 || volume > (1 << 26)) {
            throw new java.io.IOException("grid of " + sx + " x " + sy + " x " + sz + " cells");
        }
        byte[] cells = new byte[(int) volume];
        int at = 0;
        while (at < cells.length) {
            int run = 0;
            int shift = 0;
            int b;
            // Run lengths are little-endian groups of seven bits, and a set high bit means another
            // byte follows. Bytes 0x96 0x01 give 0x16 + (1 << 7) = 150. At most five bytes are
            // read.
            do {
                b = in.readUnsignedByte();
                run |= (b & 0x7f) << shift;
                shift += 7;
            } while ((b & 0x80) != 0 && shift < 32);
            int value = in.readUnsignedByte();
            // Runs must be positive and end within the grid. Value 0 is empty and 1 to n name
            // palette entries, so n itself is allowed. A run whose groups overflow the int turns
            // negative and fails here.
            if (run <= 0 || at + run > cells.length || value > n) {
                throw new java.io.IOException("broken run at cell " + at);
            }
            java.util.Arrays.fill(cells, at, at + run, (byte) value);
            at += run;
        }
        return new Grid(sx, sy, sz, k, palette, cells);
    }

    /** The shipped model, or {@code null} when it cannot be read. */
    public static Grid shipped() {
        try (InputStream in = BeerusModel.class.getResourceAsStream(RESOURCE)) {
            // getResourceAsStream gives null for a missing resource. Short or corrupt streams
            // throw IOException, which also yields null.
            return in == null ? null : read(in);
        } catch (java.io.IOException broken) {
            return null;
        }
    }

    /**
     * The model with every two cells of each side merged into one. A merged
     * cell stays when at least two of its eight are solid, and takes the
     * colour of its upper half where that has any, else of its lower half.
     */
    public static Grid coarser(Grid g) {
        // Odd sides round up, and the cells past the edge read as empty through at().
        int sx = (g.sx() + 1) / 2;
        int sy = (g.sy() + 1) / 2;
        int sz = (g.sz() + 1) / 2;
        byte[] cells = new byte[sx * sy * sz];
        for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) for (int x = 0; x < sx; x++) {
            int solid = 0;
            int top = 0;
            for (int dy = 0; dy < 2; dy++) for (int dz = 0; dz < 2; dz++) for (int dx = 0; dx < 2; dx++) {
                int v = g.at(x * 2 + dx, y * 2 + dy, z * 2 + dz);
                if (v != 0) {
                    solid++;
                    // The lower half is scanned first. Any solid in the upper half overwrites top,
                    // so the last upper one in z, x order wins; otherwise the first lower one is
                    // kept.
                    if (dy == 1 || top == 0) top = v;
                }
            }
            cells[(y * sz + z) * sx + x] = (byte) (solid >= 2 ? top : 0);
        }
        return new Grid(sx, sy, sz, g.blocksPerCell() * 2, g.palette(), cells);
    }

    /** Empty cells of the grid, padded by one, that connect to the outside through air. */
    static boolean[] outside(Grid g) {
        int px = g.sx() + 2;
        int py = g.sy() + 2;
        int pz = g.sz() + 2;
        // Padding by one leaves a shell of air round the grid, so index 0 (grid cell -1,-1,-1) is
        // always empty and seeds the fill. Air it never reaches stays closed, and faces towards it
        // are not drawn.
        boolean[] open = new boolean[px * py * pz];
        // A cell is marked when it is queued, so each is queued at most once and the queue never
        // outgrows the padded volume.
        int[] queue = new int[open.length];
        int head = 0;
        int tail = 0;
        open[0] = true;
        queue[tail++] = 0;
        int[][] steps = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        while (head < tail) {
            int i = queue[head++];
            // This inverts the index (y * pz + z) * px + x built below. With px = pz = 4, i = 37
            // gives x = 1, z = 1, y = 2.
            int x = i % px;
            int y = i / (px * pz);
            int z = (i / px) % pz;
            for (int[] s : steps) {
                int nx = x + s[0];
                int ny = y + s[1];
                int nz = z + s[2];
                if (nx < 0 || ny < 0 || nz < 0 || nx >= px || ny >= py || nz >= pz) continue;
                int j = (ny * pz + nz) * px + nx;
                if (!open[j] && g.at(nx - 1, ny - 1, nz - 1) == 0) {
                    open[j] = true;
                    queue[tail++] = j;
                }
            }
        }
        return open;
    }

    // Normal per side: +Y, -Y, +X, -X, +Z, -Z.
    public static final int[][] NORMALS = {{0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};

    /**
     * Link the surface of the grid into quads: one face per side that faces
     * empty space that leads to the outside, joined where neighbours match.
     * Coordinates run from -half to +half along each axis.
     */
    public static Mesh mesh(Grid g) {
        boolean[] open = outside(g);
        int px = g.sx() + 2;
        int pz = g.sz() + 2;
        int[] size = {g.sx(), g.sy(), g.sz()};
        List<float[]> quads = new ArrayList<>();
        List<int[]> kinds = new ArrayList<>(); // {side, colour}
        for (int f = 0; f < 6; f++) {
            int[] n = NORMALS[f];
            // a is the axis of the normal, and u and v are the other two in ascending order: x
            // gives y,z; y gives x,z; z gives x,y.
            int a = n[0] != 0 ? 0 : n[1] != 0 ? 1 : 2;
            int sign = n[a];
            int u = a == 0 ? 1 : 0;
            int v = a == 2 ? 1 : 2;
            int[] mask = new int[size[u] * size[v]];
            int[] c = new int[3];
            for (int s = 0; s < size[a]; s++) {
                for (int j = 0; j < size[v]; j++) for (int i = 0; i < size[u]; i++) {
                    c[a] = s;
                    c[u] = i;
                    c[v] = j;
                    int here = g.at(c[0], c[1], c[2]);
                    int value = 0;
                    if (here != 0) {
                        // This is the neighbour across the side, shifted by one into padded
                        // coordinates. It lies in 0 to size + 1, so it always falls within the
                        // padded array. A face shows only when that neighbour is outside air,
                        // never when it is solid or a closed room.
                        int ox = c[0] + n[0] + 1;
                        int oy = c[1] + n[1] + 1;
                        int oz = c[2] + n[2] + 1;
                        if (open[(oy * pz + oz) * px + ox]) value = here;
                    }
                    mask[j * size[u] + i] = value;
                }
                for (int j = 0; j < size[v]; j++) {
                    int i = 0;
                    while (i < size[u]) {
                        int value = mask[j * size[u] + i];
                        if (value == 0) {
                            i++;
                            continue;
                        }
                        // Greedy merge: widen along u over equal values, then add rows along v
                        // while the whole width matches. Clearing the covered mask keeps a cell
                        // from joining two quads.
                        int w = 1;
                        while (i + w < size[u] && mask[j * size[u] + i + w] == value) w++;
                        int h = 1;
                        grow:
                        while (j + h < size[v]) {
                            for (int k = 0; k < w; k++) {
                                if (mask[(j + h) * size[u] + i + k] != value) break grow;
                            }
                            h++;
                        }
                        for (int jj = 0; jj < h; jj++) {
                            java.util.Arrays.fill(mask, (j + jj) * size[u] + i, (j + jj) * size[u] + i + w, 0);
                        }
                        // A positive side lies on the far face of the cell (plane s + 1), a
                        // negative one on plane s.
                        float plane = s + (sign > 0 ? 1 : 0);
                        float[] q = new float[12];
                        // Corners go round the rectangle in order, so corners 0-1 and 1-2 are its
                        // two edges; area() relies on this.
                        int[][] uv = {{i, j}, {i + w, j}, {i + w, j + h}, {i, j + h}};
                        for (int k = 0; k < 4; k++) {
                            float[] p = new float[3];
                            p[a] = plane;
                            p[u] = uv[k][0];
                            p[v] = uv[k][1];
                            q[k * 3] = p[0] - size[0] / 2f;
                            q[k * 3 + 1] = p[1] - size[1] / 2f;
                            q[k * 3 + 2] = p[2] - size[2] / 2f;
                        }
                        quads.add(q);
                        kinds.add(new int[]{f, value});
                        i += w;
                    }
                }
            }
        }
        int count = quads.size();
        byte[] face = new byte[count];
        byte[] colour = new byte[count];
        float[] corners = new float[count * 12];
        float[] middle = new float[count * 3];
        for (int q = 0; q < count; q++) {
            face[q] = (byte) kinds.get(q)[0];
            // The palette has at most 255 entries, so the index fits an unsigned byte. Read it
            // back with & 0xff.
            colour[q] = (byte) kinds.get(q)[1];
            float[] p = quads.get(q);
            System.arraycopy(p, 0, corners, q * 12, 12);
            for (int d = 0; d < 3; d++) {
                middle[q * 3 + d] = (p[d] + p[3 + d] + p[6 + d] + p[9 + d]) / 4f;
            }
        }
        double[] half = {size[0] / 2.0, size[1] / 2.0, size[2] / 2.0};
        return new Mesh(count, face, colour, corners, middle, half,
                Math.sqrt(half[0] * half[0] + half[1] * half[1] + half[2] * half[2]));
    }

    /**
     * The average colour of a block's texture. Transparent texels do not
     * count but darken the mean slightly; with a tint (tint >= 0) the
     * brightness of the texture is kept and the hue taken from the tint.
     */
    public static int meanColour(int[] argb, int width, int tint) {
        int n = Math.min(argb.length, width * width);
        long r = 0;
        long g = 0;
        long b = 0;
        int solid = 0;
        for (int i = 0; i < n; i++) {
            int c = argb[i];
            // Only alpha above 25 counts as solid.
            if ((c >>> 24) > 25) {
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
                solid++;
            }
        }
        // This also covers n = 0 (an empty array or width 0), since solid stays 0.
        if (solid == 0) return tint >= 0 ? tint : 0x999999;
        // k turns the sums into the mean over solid texels, scaled between 0.95 and 1 by the
        // transparent share. With n = 256 and 128 solid, the mean is multiplied by 0.975.
        double k = (solid + 0.95 * (n - solid)) / n / solid;
        double mr = r * k;
        double mg = g * k;
        double mb = b * k;
        if (tint >= 0) {
            // Luminance keeps the texture, the hue comes from the tint, boosted by 1.6.
            double grey = (mr + mg + mb) / 3.0;
            mr = grey * ((tint >> 16) & 0xff) / 255.0 * 1.6;
            mg = grey * ((tint >> 8) & 0xff) / 255.0 * 1.6;
            mb = grey * (tint & 0xff) / 255.0 * 1.6;
        }
        // Channels are clamped to 255, and the result carries no alpha.
        return (int) Math.min(255, Math.round(mr)) << 16
                | (int) Math.min(255, Math.round(mg)) << 8
                | (int) Math.min(255, Math.round(mb));
    }

    /** Whether a side faces the eye. */
    public static boolean faces(Mesh m, int q, double ex, double ey, double ez) {
        int[] n = NORMALS[m.face()[q]];
        int i = q * 12;
        // Any corner lies in the side's plane, so the sign of the eye's offset along the normal
        // tells which side it is on. An eye in the plane sees nothing.
        return (ex - m.corners()[i]) * n[0] + (ey - m.corners()[i + 1]) * n[1]
                + (ez - m.corners()[i + 2]) * n[2] > 0;
    }

    /**
     * A scale within {@link #BAND} of 1 by where the depth lies against the
     * middle: below 1 nearer, above 1 farther, held at the band beyond one reach.
     */
    public static double shellShare(double depth, double middle, double reach) {
        // The 1e-6 floor keeps a zero reach from dividing by zero. With depth 12.5, middle 10 and
        // reach 5, t = 0.5 and the share is 1.0045.
        double t = (depth - middle) / Math.max(1e-6, reach);
        return 1 + BAND * Math.max(-1, Math.min(1, t));
    }

    /** The sides of a mesh that face the eye, the farthest first. */
    public static int[] order(Mesh m, double ex, double ey, double ez) {
        int[] seen = new int[m.count()];
        int n = 0;
        for (int q = 0; q < m.count(); q++) {
            if (faces(m, q, ex, ey, ez)) seen[n++] = q;
        }
        long[] keyed = new long[n];
        float[] mid = m.middle();
        for (int k = 0; k < n; k++) {
            int q = seen[k];
            double dx = mid[q * 3] - ex;
            double dy = mid[q * 3 + 1] - ey;
            double dz = mid[q * 3 + 2] - ez;
            float d = (float) (dx * dx + dy * dy + dz * dz);
            // Squared distance is never negative, and for non-negative floats the raw bits grow
            // with the value. MAX_VALUE minus the bits is therefore non-negative and shrinks as
            // the distance grows, so the ascending sort puts the farthest first. The quad index in
            // the low half keeps every key distinct and breaks ties by the lower index. For
            // example, 1.0f has bits 0x3f800000 and 4.0f has 0x40800000, so the quad at distance 4
            // sorts ahead.
            keyed[k] = ((long) (Integer.MAX_VALUE - Float.floatToIntBits(d)) << 32) | q;
        }
        java.util.Arrays.sort(keyed);
        int[] out = new int[n];
        for (int k = 0; k < n; k++) out[k] = (int) (keyed[k] & 0xffffffffL);
        return out;
    }

    /**
     * Model checks with no world behind: a linked cube drawn as six faces,
     * a closed room inside not drawn, colour boundaries follow the colour,
     * the eye only sees its own side, and the shipped model reads and has
     * the expected shape. Returns what is wrong.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        Grid cube = grid(2, 2, 2, (x, y, z) -> 1);
        Mesh m = mesh(cube);
        if (m.count() != 6) wrong.add("a 2x2x2 block of one colour gives " + m.count() + " quads, not 6");
        Grid room = grid(3, 3, 3, (x, y, z) -> x == 1 && y == 1 && z == 1 ? 0 : 1);
        if (mesh(room).count() != 6) wrong.add("a closed room inside a 3x3x3 block is drawn (" + mesh(room).count() + " quads, not 6)");
        // Colour boundaries follow the colour.
        Grid two = grid(2, 1, 1, (x, y, z) -> x + 1);
        // Each cell shows five sides, and the shared side faces solid, so there are 10 quads.
        if (mesh(two).count() != 10) wrong.add("two colours side by side give " + mesh(two).count() + " quads, not 10");
        // An L of three cells: area 14 in 10 quads.
        Grid l = grid(2, 1, 2, (x, y, z) -> x == 1 && z == 1 ? 0 : 1);
        Mesh lm = mesh(l);
        if (area(lm) != 14 || lm.count() != 10) wrong.add("an L of three cells: area " + area(lm)
                + " (14) in " + lm.count() + " quads (10)");
        // The coarser grid merges two cells of each side into one.
        Grid merged = coarser(grid(2, 2, 2, (x, y, z) -> y == 1 ? 2 : 1));
        Grid lone = coarser(grid(2, 2, 2, (x, y, z) -> x == 0 && y == 0 && z == 0 ? 1 : 0));
        if (merged.sx() != 1 || merged.at(0, 0, 0) != 2 || lone.at(0, 0, 0) != 0) {
            wrong.add("the coarser grid does not merge two cells per side by the accepted rule");
        }
        if (order(m, 0, 10, 0).length != 1 || m.face()[order(m, 0, 10, 0)[0]] != 0) {
            wrong.add("from straight above more than the top faces the eye");
        }
        if (order(m, 10, 10, 10).length != 3) wrong.add("from a corner " + order(m, 10, 10, 10).length + " sides face the eye, not 3");
        // The farthest still goes first, check one eye for it.
        int[] from = order(lm, 10, 0.2, 0.3);
        for (int k = 1; k < from.length; k++) {
            // order ranks by float distance while dist is double, hence the 1e-4 slack.
            if (dist(lm, from[k], 10, 0.2, 0.3) > dist(lm, from[k - 1], 10, 0.2, 0.3) + 1e-4) {
                wrong.add("the order is not the farthest first");
                break;
            }
        }
        if (shellShare(10, 10, 5) != 1 || !(shellShare(9, 10, 5) < shellShare(11, 10, 5))
                || shellShare(100, 10, 5) > 1 + BAND || shellShare(-100, 10, 5) < 1 - BAND) {
            wrong.add("the depth is not kept in order within its band round the shell");
        }
        // The shipped model and what the drawing gets of it.
        Grid g = shipped();
        if (g == null) {
            wrong.add("/assets/dmzsparking/space/beerus_orbit.bin is missing or broken - Beerus would be drawn as the old cube");
            return wrong;
        }
        Mesh s = mesh(g);
        if (s.count() == 0 || s.count() > MOST_QUADS) wrong.add("the shipped model has " + s.count() + " quads (1 to 40000)");
        Mesh far = mesh(coarser(g));
        // The coarser model must have at most half the quads.
        if (far.count() == 0 || far.count() * 2 > s.count()) {
            wrong.add("the coarser model has " + far.count() + " quads against " + s.count() + " - no saving from afar");
        }
        // summary holds "not checked" until check() gets this far.
        summary = g.sx() + " x " + g.sy() + " x " + g.sz() + " cells of " + g.blocksPerCell()
                + " blocks, " + g.palette().size() + " blocks, " + s.count() + " quads near, "
                + far.count() + " from afar";
        // The shape: no taller than wide, the widest layer in the upper half, a narrow tip at the bottom.
        if (s.half()[1] > Math.max(s.half()[0], s.half()[2])) {
            wrong.add("the shipped model is taller than wide - it would reach out of Beerus' shell");
        }
        int widest = -1;
        int most = 0;
        int[] layer = new int[g.sy()];
        for (int y = 0; y < g.sy(); y++) {
            for (int z = 0; z < g.sz(); z++) for (int x = 0; x < g.sx(); x++) {
                if (g.at(x, y, z) != 0) layer[y]++;
            }
            if (layer[y] > most) { most = layer[y]; widest = y; }
        }
        // The widest layer must be in the upper half (+Y is up), and the bottom layer at most a
        // twentieth of it.
        if (widest < g.sy() / 2 || layer[0] * 20 > most) {
            wrong.add("the shipped model is no platform over a pyramid: widest layer "
                    + widest + " of " + g.sy() + ", tip " + layer[0] + " of " + most);
        }
        for (Block b : g.palette()) {
            if (!b.texture().contains(":block/")) wrong.add("palette entry without a block texture: " + b.texture());
        }
        return wrong;
    }

    public static String summary() {
        return summary;
    }

    private static String summary = "not checked";

    private static Grid grid(int sx, int sy, int sz, Fill fill) {
        byte[] cells = new byte[sx * sy * sz];
        for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) for (int x = 0; x < sx; x++) {
            cells[(y * sz + z) * sx + x] = (byte) fill.at(x, y, z);
        }
        return new Grid(sx, sy, sz, 1, List.of(
                new Block("minecraft:block/stone", -1),
                new Block("minecraft:block/dirt", -1)), cells);
    }

    private interface Fill {
        int at(int x, int y, int z);
    }

    private static double area(Mesh m) {
        double sum = 0;
        float[] c = m.corners();
        for (int q = 0; q < m.count(); q++) {
            int i = q * 12;
            // Sides are axis-aligned, so each edge has one nonzero term and the product is the
            // area.
            double a = Math.abs(c[i + 3] - c[i]) + Math.abs(c[i + 4] - c[i + 1]) + Math.abs(c[i + 5] - c[i + 2]);
            double b = Math.abs(c[i + 6] - c[i + 3]) + Math.abs(c[i + 7] - c[i + 4]) + Math.abs(c[i + 8] - c[i + 5]);
            sum += a * b;
        }
        return sum;
    }

    private static double dist(Mesh m, int q, double ex, double ey, double ez) {
        float[] mid = m.middle();
        double dx = mid[q * 3] - ex;
        double dy = mid[q * 3 + 1] - ey;
        double dz = mid[q * 3 + 2] - ez;
        return dx * dx + dy * dy + dz * dz;
    }
}
