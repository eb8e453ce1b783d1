package com.nornelio.dmzsparking.space;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Projection helpers for drawing the shell: the game's perspective matrix with its depth range
 * refitted to the depths actually drawn, and a test for geometry lying wholly off screen.
 */
public final class ShellPicture {

    private ShellPicture() {}

    /**
     * The game's own matrix with only its depth fields changed, so that {@code -nearDepth} maps
     * to -1 and {@code -farDepth} to 1; x, y and w are left as the game has them.
     */
    public static Matrix4f fitted(Matrix4f base, double nearDepth, double farDepth) {
        // The copy leaves the caller's matrix untouched.
        Matrix4f out = new Matrix4f(base);
        // This is the standard depth row for an OpenGL perspective. With near 100 and far 900: m22
        // = 1000 / -800 = -1.25 and m32 = 180000 / -800 = -225. A point at z = -100 then gives
        // (125 - 225) / 100 = -1.
        out.m22((float) ((farDepth + nearDepth) / (nearDepth - farDepth)));
        out.m32((float) (2.0 * farDepth * nearDepth / (nearDepth - farDepth)));
        return out;
    }

    /**
     * Whether a set of projected points, in 0..1 screen space, all lie outside the view past the
     * same edge.
     */
    public static boolean offView(float[][] xy) {
        boolean left = true, right = true, below = true, above = true;
        for (float[] p : xy) {
            // NaN coordinates fail every comparison, so such a point counts as on screen.
            left &= p[0] < 0.0f;
            right &= p[0] > 1.0f;
            below &= p[1] < 0.0f;
            above &= p[1] > 1.0f;
        }
        // The result is true only when all points lie past one shared edge. Points split across
        // different edges read false. An empty array reads true.
        return left || right || below || above;
    }

    /**
     * Self-test of {@link #fitted} and {@link #offView}: {@code null} when all holds, otherwise
     * what failed.
     */
    public static String check() {
        // A separate 70 degree, 16:9 matrix tests the maths without depending on the game's own
        // matrix.
        Matrix4f generic = new Matrix4f().perspective((float) Math.toRadians(70),
                16f / 9f, 0.05f, 512f);
        Matrix4f p = fitted(generic, 100, 900);
        Vector4f onAxis = new Vector4f(10, 5, -100, 1).mul(p);
        Vector4f deep = new Vector4f(10, 5, -900, 1).mul(p);
        Vector4f genericOnAxis = new Vector4f(10, 5, -100, 1).mul(generic);
        // Near and far depths must land on -1 and 1.
        if (Math.abs(onAxis.z / onAxis.w + 1) > 1e-4f) return "fitted depth does not map near/far to -1/1";
        if (Math.abs(deep.z / deep.w - 1) > 1e-4f) return "fitted depth does not map near/far to -1/1";
        // The depth fit must leave x and y on screen unchanged.
        if (Math.abs(onAxis.x / onAxis.w - genericOnAxis.x / genericOnAxis.w) > 1e-6f
                || Math.abs(onAxis.y / onAxis.w - genericOnAxis.y / genericOnAxis.w) > 1e-6f)
            return "fitted depth moved the picture";
        // Wholly off the left edge: must read true.
        if (!offView(new float[][]{{-0.1f, 0.5f}, {-0.2f, 0.6f}, {-0.3f, 0.1f}, {-0.01f, 0.9f}}))
            return "off-view test wrong";
        // Straddling the edge: must read false.
        if (offView(new float[][]{{-0.1f, 0.5f}, {0.2f, 0.6f}, {0.3f, 0.1f}, {0.01f, 0.9f}}))
            return "off-view test wrong";
        // null means every check passed.
        return null;
    }
}
