package com.nornelio.dmzsparking.testbau;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The hair of the incubator children, seen from afar: a merged mesh with half the quads of each
 * strand, the distance from which its error stays under a pixel limit, the switch between the
 * two with a band against flicker, and the quads hidden inside the head.
 *
 * <p>A mesh is flat floats, four corners a quad and {@link #STRIDE} floats a corner: position
 * (0-2), colour (3-6), uv (7-8), normal (9-11). Corners 0 and 1 lie on a quad's start edge along
 * its strand, corners 2 and 3 on its end edge.</p>
 */
public final class IncubatorHair {

    /** Floats a corner. */
    static final int STRIDE = 12;
    /** Floats a quad. */
    static final int QUAD = 4 * STRIDE;

    /** The merged mesh and the largest distance any dropped corner lies from it, in mesh units. */
    public record Merged(float[] mesh, double maxError) {
    }

    private IncubatorHair() {
    }

    /**
     * Whether the far mesh is drawn: it is taken from {@code enterDistance} on and kept until the
     * camera comes nearer than {@code enterDistance - band}. An unknown distance keeps the last choice.
     */
    public static boolean far(boolean wasFar, double distance, double enterDistance, double band) {
        if (Double.isNaN(distance) || Double.isNaN(enterDistance)) return wasFar;
        return wasFar ? distance >= enterDistance - band : distance >= enterDistance;
    }

    /**
     * From which distance an error of {@code errorBlocks} covers at most {@code limitPx} pixels;
     * infinite when the pixel scale is unknown, 0 for a merge without error.
     */
    public static double enterDistance(double errorBlocks, double pxPerBlockAtOne, double limitPx) {
        if (!(pxPerBlockAtOne > 0) || !(limitPx > 0)) return Double.POSITIVE_INFINITY;
        if (!(errorBlocks > 0)) return 0;
        return errorBlocks * pxPerBlockAtOne / limitPx;
    }

    /**
     * Merges each strand's quads pairwise along the strand: the first quad's start edge and the
     * second's end edge make one quad. {@code starts} holds the quad index where each strand
     * starts; an odd quad at a strand's end is kept as it is.
     */
    public static Merged merge(float[] mesh, int[] starts) {
        int quads = mesh.length / QUAD;
        int[] bounds = Arrays.copyOf(starts, starts.length + 1);
        bounds[starts.length] = quads;
        Arrays.sort(bounds);
        List<float[]> out = new ArrayList<>();
        double error = 0;
        // Quads before the first start are a strand of their own.
        int from = 0;
        for (int b = 0; b <= bounds.length; b++) {
            int to = b < bounds.length ? Math.min(quads, Math.max(from, bounds[b])) : quads;
            int q = from;
            for (; q + 1 < to; q += 2) {
                float[] merged = new float[QUAD];
                System.arraycopy(mesh, q * QUAD, merged, 0, 2 * STRIDE);
                System.arraycopy(mesh, (q + 1) * QUAD + 2 * STRIDE, merged, 2 * STRIDE, 2 * STRIDE);
                // The shared edge dropped: how far its corners lie from the merged quad's sides.
                error = Math.max(error, dropped(mesh, q, 1, 2));
                error = Math.max(error, dropped(mesh, q, 0, 3));
                out.add(merged);
            }
            if (q < to) out.add(Arrays.copyOfRange(mesh, q * QUAD, (q + 1) * QUAD));
            from = to;
        }
        float[] flat = new float[out.size() * QUAD];
        for (int i = 0; i < out.size(); i++) System.arraycopy(out.get(i), 0, flat, i * QUAD, QUAD);
        return new Merged(flat, error);
    }

    /**
     * Distance of the dropped corner {@code end} of quad q (on the shared edge) from the straight
     * side running from corner {@code start} of quad q to corner {@code end} of quad q + 1.
     */
    private static double dropped(float[] mesh, int q, int start, int end) {
        int a = q * QUAD + start * STRIDE;
        int m = q * QUAD + end * STRIDE;
        int b = (q + 1) * QUAD + end * STRIDE;
        double[] ab = {mesh[b] - mesh[a], mesh[b + 1] - mesh[a + 1], mesh[b + 2] - mesh[a + 2]};
        double[] am = {mesh[m] - mesh[a], mesh[m + 1] - mesh[a + 1], mesh[m + 2] - mesh[a + 2]};
        double len2 = ab[0] * ab[0] + ab[1] * ab[1] + ab[2] * ab[2];
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (am[0] * ab[0] + am[1] * ab[1] + am[2] * ab[2]) / len2));
        double dx = am[0] - t * ab[0];
        double dy = am[1] - t * ab[1];
        double dz = am[2] - t * ab[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** For each quad, whether all four corners lie inside the box from {@code min} to {@code max} (the head). */
    public static boolean[] hidden(float[] mesh, float[] min, float[] max) {
        boolean[] out = new boolean[mesh.length / QUAD];
        for (int q = 0; q < out.length; q++) {
            boolean inside = true;
            for (int c = 0; c < 4 && inside; c++) {
                int v = q * QUAD + c * STRIDE;
                for (int a = 0; a < 3; a++) {
                    float lo = Math.min(min[a], max[a]);
                    float hi = Math.max(min[a], max[a]);
                    if (mesh[v + a] < lo || mesh[v + a] > hi) {
                        inside = false;
                        break;
                    }
                }
            }
            out[q] = inside;
        }
        return out;
    }

    /** Self check on a made-up strand; empty when all holds. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // One straight strand of four quads along y, and a bent one of three.
        float[] straight = strand(new float[][]{{0, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 4}});
        float[] bent = strand(new float[][]{{0, 0}, {0, 1}, {1, 2}, {1, 3}});
        float[] mesh = new float[straight.length + bent.length];
        System.arraycopy(straight, 0, mesh, 0, straight.length);
        System.arraycopy(bent, 0, mesh, straight.length, bent.length);
        Merged m = merge(mesh, new int[]{0, 4});
        if (m.mesh().length / QUAD != 4) wrong.add("merge: " + m.mesh().length / QUAD + " quads from 4 + 3, expected 2 + 2");
        Merged flat = merge(straight, new int[]{0});
        if (flat.maxError() > 1e-6) wrong.add("merge: a straight strand has error " + flat.maxError());
        if (!(m.maxError() > 0.1)) wrong.add("merge: a bent strand has no error");
        if (Math.abs(enterDistance(0.01, 800, 2) - 4.0) > 1e-9 || enterDistance(0.01, 0, 2) != Double.POSITIVE_INFINITY)
            wrong.add("enterDistance wrong");
        if (far(false, 9, 10, 2) || !far(false, 10, 10, 2) || !far(true, 8.5, 10, 2) || far(true, 7.9, 10, 2)
                || !far(true, Double.NaN, 10, 2))
            wrong.add("far: the switch does not keep its band");
        boolean[] h = hidden(straight, new float[]{-1, -0.5f, -1}, new float[]{1, 2.5f, 1});
        if (!h[0] || !h[1] || h[2] || h[3]) wrong.add("hidden: " + Arrays.toString(h));
        return wrong;
    }

    /** A strand of quads 0.2 wide along the given (x, y) spine points. */
    private static float[] strand(float[][] spine) {
        float[] out = new float[(spine.length - 1) * QUAD];
        for (int q = 0; q + 1 < spine.length; q++) {
            float[][] corners = {
                    {spine[q][0] - 0.1f, spine[q][1]}, {spine[q][0] + 0.1f, spine[q][1]},
                    {spine[q + 1][0] + 0.1f, spine[q + 1][1]}, {spine[q + 1][0] - 0.1f, spine[q + 1][1]}};
            for (int c = 0; c < 4; c++) {
                int v = q * QUAD + c * STRIDE;
                out[v] = corners[c][0];
                out[v + 1] = corners[c][1];
                out[v + 11] = 1;
            }
        }
        return out;
    }
}
