package com.nornelio.dmzsparking.testbau;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * Geometry helpers for armour bones split at a knee or elbow joint: finding
 * the two halves of a split, the share of the upper half and cutting faces
 * at a plane of constant y, plus a self-test of all of it.
 */
public final class ThroneArmor {

    /** Name suffixes that mark the lower half of a split bone. */
    private static final String[] SUFFIXES = {"__thron_knie_r", "__thron_knie_l",
            "__thron_ellbogen_r", "__thron_ellbogen_l"};

    private static final float EPS = 0.0001f;

    private ThroneArmor() {
    }

    /** The bone this bone was split from, or null when it is no split twin. */
    public static GeoBone splitParent(GeoBone bone) {
        String name = bone.getName();
        for (String suffix : SUFFIXES) {
            if (name.endsWith(suffix)) {
                GeoBone parent = bone.getParent();
                // The suffix alone is not enough: the name must be exactly the parent's name plus
                // that suffix. No suffix ends another, so stopping at the first match misses
                // nothing.
                if (parent != null && name.equals(parent.getName() + suffix)) return parent;
                return null;
            }
        }
        return null;
    }

    /** The split twin among the children of this bone, or null. */
    public static GeoBone splitTwin(GeoBone bone) {
        for (GeoBone child : bone.getChildBones()) {
            // Identity check. The first matching child wins.
            if (splitParent(child) == bone) return child;
        }
        return null;
    }

    /**
     * The height of the upper piece as a fraction of the y range both pieces
     * span together, or {@code NaN} when the first cubes of the two bones do
     * not meet at the joint, differ in x or z size, or are flat.
     */
    public static float upperShare(GeoBone upper, GeoBone lower) {
        if (upper.getCubes().isEmpty() || lower.getCubes().isEmpty()) return Float.NaN;
        GeoCube u = upper.getCubes().get(0);
        GeoCube l = lower.getCubes().get(0);
        float[] uY = ThroneRig.yRange(u);
        float[] lY = ThroneRig.yRange(l);
        Vec3 uS = u.size();
        Vec3 lS = l.size();
        // The start of the upper range must equal the end of the lower range.
        if (Math.abs(uY[0] - lY[1]) > EPS) return Float.NaN;
        if (Math.abs(uS.f_82479_ - lS.f_82479_) > EPS) return Float.NaN;
        if (Math.abs(uS.f_82481_ - lS.f_82481_) > EPS) return Float.NaN;
        // Together with the joint check above, this keeps the divisor below positive.
        if (uY[1] - uY[0] <= EPS || lY[1] - lY[0] <= EPS) return Float.NaN;
        // Example: the upper piece spans 6 to 12 and the lower 0 to 6, so 6 / 12 = 0.5.
        return (uY[1] - uY[0]) / (uY[1] - lY[0]);
    }

    /**
     * Cuts the faces at a plane of constant y. Faces wholly on one side go to
     * that half; a face crossing the plane has its corners on the other side
     * moved onto the plane, with the texture coordinates interpolated.
     *
     * @param upper true for the upper piece (keep {@code y <= cutY}).
     */
    public static List<float[][]> half(List<float[][]> faces, float cutY, boolean upper) {
        List<float[][]> out = new ArrayList<>();
        for (float[][] face : faces) {
            boolean above = false;
            boolean below = false;
            for (float[] v : face) {
                // Smaller y counts as above, matching the upper piece keeping y <= cutY. Corners
                // within EPS of the plane count as neither side.
                above |= v[1] < cutY - EPS;
                below |= v[1] > cutY + EPS;
            }
            // A face lying wholly in the plane has no corner below, so it goes to the upper half
            // only.
            if (!below) {
                if (upper) out.add(face);
                continue;
            }
            if (!above) {
                if (!upper) out.add(face);
                continue;
            }
            // Face corners are {x, y, z, u, v}.
            float[][] part = new float[face.length][];
            for (int i = 0; i < face.length; i++) {
                float[] v = face[i];
                // This test uses the exact plane, not EPS. A corner barely past it is moved onto
                // the plane with t near 0.
                if (upper ? v[1] <= cutY : v[1] >= cutY) {
                    part[i] = v.clone();
                    continue;
                }
                float[] n = partner(face, v);
                // A crossing face always has a corner on each side, so a partner at another height
                // exists. If none does, partner returns the corner itself and t is 0, so the
                // corner drops onto the plane with its own texture coordinates. Example: a side
                // edge from y 0 to 12 cut at 6 gives t 0.5, and v goes from 0.3125 to 0.40625.
                float t = Math.abs(n[1] - v[1]) < EPS ? 0f : (cutY - v[1]) / (n[1] - v[1]);
                // The corner keeps its own x and z. It lands on the edge to its partner only when
                // the partner shares x and z, as on the vertical edges of a side face.
                part[i] = new float[]{v[0], cutY, v[2],
                        v[3] + (n[3] - v[3]) * t,
                        v[4] + (n[4] - v[4]) * t};
            }
            out.add(part);
        }
        return out;
    }

    /** The nearest corner in x and z that lies at another height than the given one. */
    private static float[] partner(float[][] face, float[] v) {
        float[] best = v;
        float bestDist = Float.MAX_VALUE;
        for (float[] n : face) {
            // Skip the corner itself and every corner at its own height.
            if (n == v || Math.abs(n[1] - v[1]) < EPS) continue;
            // Distance in x and z added together, ignoring y.
            float d = Math.abs(n[0] - v[0]) + Math.abs(n[2] - v[2]);
            if (d < bestDist) {
                bestDist = d;
                best = n;
            }
        }
        return best;
    }

    /**
     * Self-test of the split naming, the joint share and the face cutting;
     * returns one message per failure, empty when everything fits.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // The knee split of the leg armour, found from both sides.
        GeoBone lowerLeg = new GeoBone(null, "right_leg", false, 0.0, false, false);
        lowerLeg.setPivotX(-1.9f);
        lowerLeg.setPivotY(12f);
        GeoBone upperLeg = new GeoBone(lowerLeg, "armorRightLeg", false, 0.0, false, false);
        upperLeg.setPivotX(-1.9f);
        upperLeg.setPivotY(12f);
        upperLeg.getCubes().add(cube(-0.24375f, 0f, -0.125f, 0.25f, 0.75f, 0.25f, 12f));
        lowerLeg.getChildBones().add(upperLeg);
        GeoBone legLower = ThroneRig.splitBone(upperLeg, 0.375f, lowerLeg, "__thron_knie_r");
        if (legLower == null || splitParent(legLower) != upperLeg
                || splitTwin(upperLeg) != legLower || splitParent(upperLeg) != null) {
            wrong.add("the knee twin of armorRightLeg is not found both ways");
        } else if (Math.abs(upperShare(upperLeg, legLower) - 0.5f) > 0.0001) {
            wrong.add("leg armour share " + upperShare(upperLeg, legLower)
                    + " instead of 0.5");
        }
        // A bone carrying our suffix whose parent has another name is no twin.
        if (splitParent(new GeoBone(lowerLeg, "x__thron_knie_r", false, 0.0, false, false)) != null) {
            wrong.add("a bone with our suffix under another bone is taken for a twin");
        }

        // The buffed sleeve split at the elbow: the upper piece should hold a sixth.
        GeoBone arm = new GeoBone(null, "right_arm", false, 0.0, false, false);
        arm.setPivotY(22f);
        GeoBone sleeve = new GeoBone(arm, "armorRightArm", false, 0.0, false, false);
        sleeve.getCubes().add(cube(-0.546875f, 0.75f, -0.125f, 0.265625f, 0.75f, 0.25f, 12f));
        arm.getChildBones().add(sleeve);
        GeoBone forearm = ThroneRig.splitBone(sleeve, 1.375f, arm, "__thron_ellbogen_r");
        if (forearm == null
                || Math.abs(upperShare(sleeve, forearm) - 0.16666667f) > 0.0001) {
            wrong.add("buffed sleeve share "
                    + (forearm == null ? "-" : upperShare(sleeve, forearm))
                    + " instead of 1/6");
        }

        // A 4x12x4 box, cut at its middle.
        List<float[][]> faces = new ArrayList<>();
        float v0 = 0.3125f;
        float v1 = 0.5f;
        float[][] ring = {{-2f, -2f}, {2f, -2f}, {2f, 2f}, {-2f, 2f}};
        for (int i = 0; i < 4; i++) {
            float[] a = ring[i];
            float[] b = ring[(i + 1) % 4];
            faces.add(new float[][]{
                    {a[0], 0f, a[1], 0f, v0}, {b[0], 0f, b[1], 0.0625f, v0},
                    {b[0], 12f, b[1], 0.0625f, v1}, {a[0], 12f, a[1], 0f, v1}});
        }
        // Top and bottom faces: planes of constant y.
        faces.add(new float[][]{{-2f, 0f, -2f, 0f, 0f}, {2f, 0f, -2f, 1f, 0f},
                {2f, 0f, 2f, 1f, 1f}, {-2f, 0f, 2f, 0f, 1f}});
        faces.add(new float[][]{{-2f, 12f, -2f, 0f, 0f}, {2f, 12f, -2f, 1f, 0f},
                {2f, 12f, 2f, 1f, 1f}, {-2f, 12f, 2f, 0f, 1f}});
        List<float[][]> upper = half(faces, 6f, true);
        List<float[][]> lower = half(faces, 6f, false);
        float heights = 0f;
        for (List<float[][]> part : List.of(upper, lower)) {
            for (float[][] face : part) {
                float minY = Float.MAX_VALUE;
                float maxY = -Float.MAX_VALUE;
                for (float[] v : face) {
                    minY = Math.min(minY, v[1]);
                    maxY = Math.max(maxY, v[1]);
                    // Same tolerance as EPS.
                    if (part == upper && v[1] > 6.0001 || part == lower && v[1] < 5.9999) {
                        wrong.add("a corner of the " + (part == upper ? "upper" : "lower")
                                + " half lies across the cut at " + v[1]);
                    }
                    if (Math.abs(v[1] - 6f) < 0.0001 && Math.abs(v[4] - (v0 + v1) / 2f) > 1e-5) {
                        wrong.add("texture jumps at the joint: " + v[4] + " instead of "
                                + (v0 + v1) / 2f);
                    }
                }
                heights += maxY - minY;
            }
        }
        // Each half holds four side halves and one cap: the y=0 cap goes up and the y=12 cap goes
        // down. Caps are flat, so the eight side halves of height 6 add up to 48.
        if (upper.size() != 5 || lower.size() != 5 || Math.abs(heights - 48f) > 0.001) {
            wrong.add("halves of " + upper.size() + " and " + lower.size()
                    + " faces, side heights " + heights + " (wanted 5, 5, 48)");
        }
        return wrong;
    }

    /** An unrotated test cube with north, south, up and down faces; heightPx is its y size in pixels. */
    private static GeoCube cube(float minX, float minY, float minZ, float sx, float sy,
                                float sz, float heightPx) {
        float maxX = minX + sx;
        float maxY = minY + sy;
        float maxZ = minZ + sz;
        GeoQuad[] quads = new GeoQuad[]{
                quad(Direction.NORTH, new float[][]{
                        {minX, maxY, minZ}, {maxX, maxY, minZ},
                        {maxX, minY, minZ}, {minX, minY, minZ}}),
                quad(Direction.SOUTH, new float[][]{
                        {maxX, maxY, maxZ}, {minX, maxY, maxZ},
                        {minX, minY, maxZ}, {maxX, minY, maxZ}}),
                quad(Direction.UP, new float[][]{
                        {minX, maxY, minZ}, {maxX, maxY, minZ},
                        {maxX, maxY, maxZ}, {minX, maxY, maxZ}}),
                quad(Direction.DOWN, new float[][]{
                        {minX, minY, minZ}, {maxX, minY, minZ},
                        {maxX, minY, maxZ}, {minX, minY, maxZ}})
        };
        // Size is in pixels, 16 per unit; for example sx 0.25 gives 4.
        return new GeoCube(quads, Vec3.f_82478_, Vec3.f_82478_,
                new Vec3(sx * 16f, heightPx, sz * 16f), 0, false);
    }

    private static GeoQuad quad(Direction dir, float[][] v) {
        GeoVertex[] vertices = new GeoVertex[4];
        for (int i = 0; i < 4; i++) vertices[i] = new GeoVertex(new Vector3f(v[i][0], v[i][1], v[i][2]), 0, 0);
        // The normal is built from the direction's unit step. Vertex texture coordinates are left
        // at 0.
        return new GeoQuad(vertices, new Vector3f(dir.m_122429_(), dir.m_122430_(), dir.m_122431_()), dir);
    }
}
