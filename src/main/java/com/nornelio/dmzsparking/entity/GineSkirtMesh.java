package com.nornelio.dmzsparking.entity;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Gine's skirt as a net of {@code ROWS * COLUMNS} vertices, in pixel units.
 *
 * <p>Row 0 is the waistband and never moves; the rows below hang from it.
 * {@link #pose} pushes the cloth out of both thighs, smooths every row toward
 * its neighbours and restores each stitch down a column to its rest length,
 * for a fixed number of rounds, then keeps the cloth from folding inward.
 */
public final class GineSkirtMesh {

    /** Vertices around the waist. */
    public static final int COLUMNS = 28;
    /** Vertices from the band down to the hem. */
    public static final int ROWS = 7;

    /** Height of the waistband. */
    static final float BAND_Y = 12.5f;
    /** Height of the hem at rest. */
    static final float HEM_Y = 7.8f;
    /** Half width of the band's cross-section. */
    static final float HALF_X = 4.3f;
    /** Half depth of the band's cross-section. */
    static final float HALF_Z = 2.45f;
    /** Radius of the band's rounded corners. */
    static final float CORNER = 0.6f;
    /** How far the cloth flares outward below the band. */
    static final float FLARE = (float) Math.toRadians(12);
    /** Rounds of lifting out of the thighs and restoring stitch lengths. */
    static final int ROUNDS = 12;
    /** Share of its rest distance outward from the band a vertex keeps at least. */
    static final float OUTWARD_KEPT = 0.6f;

    /** Half depth of a thigh. */
    static final float THIGH_Z = 2.0f;
    /** Height range of a thigh the cloth is kept out of. */
    static final float THIGH_LOW = 5.5f, THIGH_HIGH = 12.5f;

    /** The net at rest. */
    private static final float[] REST = rest();
    /** Rest lengths of the stitches down each column, ordered like the vertices below row 0. */
    private static final float[] LENGTH = lengths();

    private GineSkirtMesh() {}

    /** Index of a vertex's x in the flat array; columns wrap around the waist. */
    static int at(int row, int column) {
        return (row * COLUMNS + Math.floorMod(column, COLUMNS)) * 3;
    }

    /** A copy of the net at rest. */
    public static float[] restNet() {
        return REST.clone();
    }

    /**
     * The hanging cloth for a pair of leg transforms, each taking leg space
     * into band space.
     */
    public static float[] pose(Matrix4f rightLeg, Matrix4f leftLeg) {
        float[] net = REST.clone();
        Matrix4f[] toBand = {rightLeg, leftLeg};
        Matrix4f[] toLeg = {new Matrix4f(rightLeg).invert(), new Matrix4f(leftLeg).invert()};
        float[] copy = new float[net.length];

        for (int round = 0; round < ROUNDS; round++) {
            for (int leg = 0; leg < 2; leg++) outOfThigh(net, toBand[leg], toLeg[leg], THIGH_X[leg]);
            System.arraycopy(net, 0, copy, 0, net.length);
            for (int row = 1; row < ROWS; row++) {
                for (int column = 0; column < COLUMNS; column++) {
                    int i = at(row, column);
                    // Smooth toward the neighbours in the same row.
                    {
                        int l = at(row, column - 1), r = at(row, column + 1);
                        for (int k = 0; k < 3; k++)
                            net[i + k] = 0.6f * copy[i + k] + 0.2f * copy[l + k] + 0.2f * copy[r + k];
                    }
                    // Put the vertex back at its rest distance from the one above.
                    int u = at(row - 1, column);
                    float dx = net[i] - net[u], dy = net[i + 1] - net[u + 1], dz = net[i + 2] - net[u + 2];
                    float scale = LENGTH[(row - 1) * COLUMNS + column]
                            / Math.max((float) Math.sqrt(dx * dx + dy * dy + dz * dz), 1.0e-6f);
                    net[i] = net[u] + dx * scale;
                    net[i + 1] = net[u + 1] + dy * scale;
                    net[i + 2] = net[u + 2] + dz * scale;
                }
            }
        }
        for (int leg = 0; leg < 2; leg++) outOfThigh(net, toBand[leg], toLeg[leg], THIGH_X[leg]);
        notInward(net);
        return net;
    }

    /** The x range of each thigh in its leg's space, {@code [leg][minimum, maximum]}, right leg first. */
    static final float[][] THIGH_X = {{-0.1f, 3.9f}, {-3.9f, 0.1f}};

    /**
     * Moves every vertex inside a thigh's box, widened by {@link #MARGIN}, out
     * through the nearest of its four side walls.
     */
    static void outOfThigh(float[] net, Matrix4f toBand, Matrix4f toLeg, float[] xs) {
        float x0 = xs[0] - MARGIN, x1 = xs[1] + MARGIN, z0 = -THIGH_Z - MARGIN, z1 = THIGH_Z + MARGIN;
        Vector3f p = new Vector3f();
        for (int row = 1; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                int i = at(row, column);
                transform(toLeg, net[i], net[i + 1], net[i + 2], p);
                if (p.x <= x0 || p.x >= x1 || p.z <= z0 || p.z >= z1 || p.y <= THIGH_LOW || p.y >= THIGH_HIGH) continue;
                float a = p.x - x0, b = x1 - p.x, c = p.z - z0, d = z1 - p.z, least = Math.min(Math.min(a, b), Math.min(c, d));
                if (least == a) p.x = x0; else if (least == b) p.x = x1; else if (least == c) p.z = z0; else p.z = z1;
                transform(toBand, p.x, p.y, p.z, p);
                net[i] = p.x; net[i + 1] = p.y; net[i + 2] = p.z;
            }
        }
    }

    /**
     * Keeps every vertex at least {@link #OUTWARD_KEPT} of its rest distance
     * outward from the band point above it, measured horizontally.
     */
    static void notInward(float[] net) {
        for (int row = 1; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                int i = at(row, column);
                // Horizontal outward direction of this vertex at rest, from the band point above it.
                int top = at(0, column);
                float nx = REST[i] - REST[top];
                float nz = REST[i + 2] - REST[top + 2];
                float n = Math.max((float) Math.sqrt(nx * nx + nz * nz), 1.0e-6f);
                nx /= n; nz /= n;
                float now = (net[i] - REST[top]) * nx + (net[i + 1] - REST[top + 1]) * 0f + (net[i + 2] - REST[top + 2]) * nz;
                float wanted = OUTWARD_KEPT * ((REST[i] - REST[top]) * nx + (REST[i + 2] - REST[top + 2]) * nz);
                if (now < wanted) {
                    net[i] += nx * (wanted - now);
                    net[i + 2] += nz * (wanted - now);
                }
            }
        }
    }

    /** Transforms a point in pixels by a matrix that works in blocks. */
    static void transform(Matrix4f m, float x, float y, float z, Vector3f out) {
        out.set(x / 16f, y / 16f, z / 16f);
        m.transformPosition(out);
        out.mul(16f);
    }

    /** Gap kept between the cloth and a thigh. */
    static final float MARGIN = 0.6f;

    private static float[] rest() {
        float[] net = new float[ROWS * COLUMNS * 3];
        float[] edge = new float[4];
        for (int column = 0; column < COLUMNS; column++) {
            bandEdge(column / (float) COLUMNS, edge);
            for (int row = 0; row < ROWS; row++) {
                float drop = (BAND_Y - HEM_Y) * row / (ROWS - 1);
                float out = drop * (float) Math.tan(FLARE);
                int i = at(row, column);
                net[i] = edge[0] + edge[2] * out;
                net[i + 1] = BAND_Y - drop;
                net[i + 2] = edge[1] + edge[3] * out;
            }
        }
        return net;
    }

    private static float[] lengths() {
        float[] length = new float[(ROWS - 1) * COLUMNS];
        for (int row = 1; row < ROWS; row++)
            for (int column = 0; column < COLUMNS; column++) {
                int i = at(row, column), u = at(row - 1, column);
                float dx = REST[i] - REST[u], dy = REST[i + 1] - REST[u + 1], dz = REST[i + 2] - REST[u + 2];
                length[(row - 1) * COLUMNS + column] = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
        return length;
    }

    /**
     * The point at {@code t} (0..1) around the band's cross-section, a
     * rectangle of +-{@link #HALF_X} by +-{@link #HALF_Z} with quarter-circle
     * corners of radius {@link #CORNER}, as {x, z, outward x, outward z}.
     */
    static void bandEdge(float t, float[] out) {
        float a = HALF_X - CORNER, b = HALF_Z - CORNER, arc = CORNER * (float) Math.PI / 2;
        float[] lengths = {2 * a, arc, 2 * b, arc, 2 * a, arc, 2 * b, arc};
        float round = 0;
        for (float l : lengths) round += l;
        float s = (t * round + a) % round;
        for (int part = 0; part < lengths.length; part++) {
            float l = lengths[part];
            if (s > l && part != lengths.length - 1) { s -= l; continue; }
            float f = l > 0 ? Math.min(s / l, 1) : 0;
            switch (part) {
                case 0 -> set(out, -a + 2 * a * f, -HALF_Z, 0, -1);
                case 2 -> set(out, HALF_X, -b + 2 * b * f, 1, 0);
                case 4 -> set(out, a - 2 * a * f, HALF_Z, 0, 1);
                case 6 -> set(out, -HALF_X, b - 2 * b * f, -1, 0);
                default -> {
                    float cx = part == 1 || part == 3 ? a : -a, cz = part == 1 || part == 7 ? -b : b;
                    // Each corner sweeps a quarter turn, starting where the previous side ends.
                    float w = 1.5707963267948966f * (part / 2 - 1) + 1.5707963267948966f * f;
                    float cos = (float) Math.cos(w), sin = (float) Math.sin(w);
                    set(out, cx + CORNER * cos, cz + CORNER * sin, cos, sin);
                }
            }
            return;
        }
    }

    private static void set(float[] out, float x, float z, float nx, float nz) {
        out[0] = x; out[1] = z; out[2] = nx; out[3] = nz;
    }

    /**
     * Poses the cloth for a range of leg swings and checks that
     * a) the band row does not move,
     * b) no stitch down a column stretches by more than a tenth up to 16 degrees,
     *    and no stitch along a row grows wider than the widest at rest,
     * c) no vertex ends up inside a thigh.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        float widest = restStitch() + 1.0e-3f;
        for (float degrees : new float[]{-25, -16, 0, 16, 25}) {
            Matrix4f right = swing(1.9f, degrees), left = swing(-1.9f, -degrees);
            float[] net = pose(right, left);

            // (a) The band row stays where it is at rest.
            for (int column = 0; column < COLUMNS; column++) {
                int i = at(0, column);
                if (Math.abs(net[i] - REST[i]) + Math.abs(net[i + 1] - REST[i + 1]) + Math.abs(net[i + 2] - REST[i + 2]) > 1.0e-4f) {
                    wrong.add("swing " + degrees + ": band row moved at column " + column);
                    break;
                }
            }

            // (b) Stitch lengths down the columns and widths along the rows.
            for (int row = 1; row < ROWS; row++)
                for (int column = 0; column < COLUMNS; column++) {
                    int i = at(row, column), u = at(row - 1, column);
                    float dx = net[i] - net[u], dy = net[i + 1] - net[u + 1], dz = net[i + 2] - net[u + 2];
                    float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // The stretch limit is only checked up to 16 degrees of swing.
                    if (Math.abs(degrees) <= 16 && l > LENGTH[(row - 1) * COLUMNS + column] * 1.1f) {
                        wrong.add("swing " + degrees + ": column " + column + " stretched by more than a tenth at row " + row);
                    }

                    int k = at(row, column + 1);
                    float sx = net[k] - net[i], sy = net[k + 1] - net[i + 1], sz = net[k + 2] - net[i + 2];
                    if ((float) Math.sqrt(sx * sx + sy * sy + sz * sz) > widest) {
                        wrong.add("swing " + degrees + ": stitch wider than at rest at row " + row + ", column " + column);
                    }
                }

            // (c) No vertex inside either thigh.
            Matrix4f[] toLeg = {new Matrix4f(right).invert(), new Matrix4f(left).invert()};
            Vector3f p = new Vector3f();
            for (int leg = 0; leg < 2; leg++)
                for (int row = 1; row < ROWS; row++)
                    for (int column = 0; column < COLUMNS; column++) {
                        int i = at(row, column);
                        transform(toLeg[leg], net[i], net[i + 1], net[i + 2], p);
                        if (p.x > THIGH_X[leg][0] && p.x < THIGH_X[leg][1]
                                && Math.abs(p.z) < THIGH_Z && p.y > 6.0f && p.y < THIGH_HIGH)
                            wrong.add("swing " + degrees + ": cloth inside thigh " + leg + " at row " + row + ", column " + column);
                    }
        }
        return wrong;
    }

    /** The widest stitch between neighbours along a row, over the whole net at rest. */
    static float restStitch() {
        float widest = 0;
        for (int row = 0; row < ROWS; row++)
            for (int column = 0; column < COLUMNS; column++) {
                int i = at(row, column), k = at(row, column + 1);
                float x = REST[k] - REST[i], y = REST[k + 1] - REST[i + 1], z = REST[k + 2] - REST[i + 2];
                widest = Math.max(widest, (float) Math.sqrt(x * x + y * y + z * z));
            }
        return widest;
    }

    /** A leg swung by {@code degrees} about the x axis through a hip pivot at x, 12 px up. */
    static Matrix4f swing(float pivotX, float degrees) {
        return new Matrix4f().translate(pivotX / 16f, 12f / 16f, 0).rotateX((float) Math.toRadians(degrees)).translate(-pivotX / 16f, -12f / 16f, 0);
    }
}
