package com.nornelio.dmzsparking.testbau;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * One leg of the armour, cut at the knee.
 *
 * <p>Builds a {@link ModelPart} per half out of the <i>rendered</i> leg cube: the quads are
 * cut at the knee height and keep their UV corners, so both halves add up to the whole.
 * The lower half is re-based at the knee pivot.
 */
public final class ThroneArmorPart {

    /** A part that draws nothing. */
    public static final ModelPart NOTHING = new ModelPart(List.of(), Map.of());

    /**
     * Weak keys: a whole part's cached halves go away once nothing else holds the whole part.
     */
    private static final Map<ModelPart, Map<String, ModelPart>> HALVES = new WeakHashMap<>();

    /** Halves whose corner is at the knee - see {@link #isLower}. */
    private static final Set<ModelPart> LOWER = Collections.newSetFromMap(new WeakHashMap<>());

    private ThroneArmorPart() {
    }

    /**
     * The upper or lower half of {@code whole}, cut where the upper bone ends. Cached by cut
     * share and lower pivot offset, per whole part.
     */
    public static synchronized ModelPart half(ModelPart whole, GeoBone upper, GeoBone lower, boolean lowerHalf) {
        // A null part gives a null half, and so does a NaN share or a part with no cube of its
        // own.
        if (whole == null) {
            return null;
        }
        float share = ThroneArmor.upperShare(upper, lower);
        ModelPart.Cube ref = firstCube(whole);
        if (Float.isNaN(share) || ref == null) {
            return null;
        }
        // Geckolib size per model unit, read off the cube itself.
        GeoCube up = upper.getCubes().get(0);
        // Both bones must carry at least one cube, since get(0) on an empty cube list throws.
        GeoCube down = lower.getCubes().get(0);
        // The Math.max floor keeps a zero-width cube from dividing by zero. Height uses both
        // bones' cubes, because the whole part's cube spans upper and lower together.
        float sx = (float) up.size().f_82479_ / Math.max(0.0001F, ref.f_104338_ - ref.f_104335_);
        float sy = (float) (up.size().f_82480_ + down.size().f_82480_)
                / Math.max(0.0001F, ref.f_104339_ - ref.f_104336_);
        float sz = (float) up.size().f_82481_ / Math.max(0.0001F, ref.f_104340_ - ref.f_104337_);
        // Offset from the upper pivot to the lower one, in model units; only the lower half is shifted.
        float tx = -(lower.getPivotX() - upper.getPivotX()) / sx;
        // x and y change sign between the Geckolib pivots and model units, but z does not.
        float ty = -(lower.getPivotY() - upper.getPivotY()) / sy;
        float tz = (lower.getPivotZ() - upper.getPivotZ()) / sz;
        // A different share or pivot offset builds and caches a new half. The old one stays in the
        // cache until its whole part is collected.
        String key = (lowerHalf ? "L" : "U") + share + "/" + tx + "/" + ty + "/" + tz;
        ModelPart part = HALVES.computeIfAbsent(whole, w -> new HashMap<>())
                .computeIfAbsent(key, k -> build(whole, ref, share, lowerHalf, lowerHalf
                        ? new float[]{tx, ty, tz}
                        : new float[]{0, 0, 0}));
        // The two flags are copied on every call, not at build time, so the shared cached half
        // follows the whole part's current state.
        part.f_104207_ = whole.f_104207_;
        part.f_233556_ = whole.f_233556_;
        return part;
    }

    /** {@code true} if the part was made as a lower half. */
    public static boolean isLower(ModelPart part) {
        // Takes the same class lock as half(), because WeakHashMap is not thread-safe.
        synchronized (ThroneArmorPart.class) {
            return LOWER.contains(part);
        }
    }

    /** The first cube directly on {@code whole}, or {@code null}. */
    private static ModelPart.Cube firstCube(ModelPart whole) {
        // One-element array so the lambda can hand the cube out. An empty path means the part's
        // own cubes, and index 0 is the first of them.
        ModelPart.Cube[] first = new ModelPart.Cube[1];
        whole.m_171309_(new PoseStack(), (pose, path, index, cube) -> {
            if (path.isEmpty() && index == 0) {
                first[0] = cube;
            }
        });
        return first[0];
    }

    private static ModelPart build(ModelPart whole, ModelPart.Cube ref, float share, boolean lowerHalf,
                                   float[] shift) {
        // Cut height at the given share of the reference cube's height. For example, 0..12 with
        // share 0.25 gives 3.
        float cut = ref.f_104336_ + share * (ref.f_104339_ - ref.f_104336_);

        // The part's own cubes, and the names of its direct children (taken from deeper paths too).
        List<ModelPart.Cube> own = new ArrayList<>();
        Set<String> childNames = new LinkedHashSet<>();
        whole.m_171309_(new PoseStack(), (pose, path, index, cube) -> {
            if (path.isEmpty()) {
                own.add(cube);
            } else {
                // Deeper paths are reduced to their first segment. The set drops repeats and keeps
                // visiting order.
                String rest = path.startsWith("/") ? path.substring(1) : path;
                int slash = rest.indexOf('/');
                childNames.add(slash < 0 ? rest : rest.substring(0, slash));
            }
        });

        List<float[][]> faces = new ArrayList<>();
        List<float[]> normals = new ArrayList<>();
        for (ModelPart.Cube cube : own) {
            Recorder recorder = new Recorder();
            // Identity pose, so the recorded vertices are in the cube's own model units. Light,
            // overlay and colour do not matter for recording.
            cube.m_171332_(new PoseStack().m_85850_(), recorder, 0, 0, 1, 1, 1, 1);
            faces.addAll(recorder.faces);
            normals.addAll(recorder.normals);
        }

        List<float[][]> kept = new ArrayList<>();
        List<float[]> keptNormals = new ArrayList<>();
        for (int i = 0; i < faces.size(); i++) {
            // One face at a time, so every returned piece is paired with its source face's normal
            // and both lists stay parallel. A face wholly on the other side gives no piece.
            for (float[][] faceHalf : ThroneArmor.half(Collections.singletonList(faces.get(i)), cut, !lowerHalf)) {
                for (float[] v : faceHalf) {
                    // The vertex arrays were freshly recorded, so shifting them in place leaves
                    // the whole part's cube untouched.
                    v[0] -= shift[0];
                    v[1] -= shift[1];
                    v[2] -= shift[2];
                }
                kept.add(faceHalf);
                keptNormals.add(normals.get(i));
            }
        }
        // The new cube's box covers only this half, from the bottom to the cut or from the cut to
        // the top.
        float y0 = lowerHalf ? cut : ref.f_104336_;
        float y1 = lowerHalf ? ref.f_104339_ : cut;
        ModelPart.Cube cube = new HalfCube(
                ref.f_104335_ - shift[0], y0 - shift[1], ref.f_104337_ - shift[2],
                ref.f_104338_ - ref.f_104335_, y1 - y0, ref.f_104340_ - ref.f_104337_,
                kept, keptNormals);
        // Each child goes to the half its pivot lies in: at or below the cut to the lower half.
        Map<String, ModelPart> children = new LinkedHashMap<>();
        for (String name : childNames) {
            ModelPart child = whole.m_171324_(name);
            if ((child.f_104201_ >= cut) == lowerHalf) {
                if (lowerHalf) {
                    // A carrier undoes the lower half's shift, so the child stays where it was.
                    ModelPart carrier = new ModelPart(List.of(), Map.of(name, child));
                    carrier.m_104227_(-shift[0], -shift[1], -shift[2]);
                    children.put(name, carrier);
                } else {
                    children.put(name, child);
                }
            }
        }
        // The upper half holds the whole part's own child objects, not copies.
        ModelPart part = new ModelPart(List.of(cube), children);
        if (lowerHalf) {
            // Marks this half as a lower one so isLower() can find it; the whole part is never
            // added.
            LOWER.add(part);
        }
        return part;
    }

    /** A cube that draws pre-cut faces instead of its own box. */
    static final class HalfCube extends ModelPart.Cube {
        private final List<float[][]> faces;

        /** Parallel to {@link #faces}. */
        private final List<float[]> normals;

        HalfCube(float x, float y, float z, float w, float h, float d,
                 List<float[][]> faces, List<float[]> normals) {
            // No directions, so the base cube builds no polygons of its own. Only the pre-cut
            // faces are drawn, and each carries its own UV.
            super(0, 0, x, y, z, w, h, d, 0, 0, 0, false, 64, 64, EnumSet.noneOf(Direction.class));
            this.faces = faces;
            this.normals = normals;
        }

        @Override
        public void m_171332_(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
                              float red, float green, float blue, float alpha) {
            Matrix4f matrix = pose.m_252922_();
            Matrix3f normalMatrix = pose.m_252943_();
            for (int i = 0; i < faces.size(); i++) {
                float[] n = normals.get(i);
                Vector3f normal = normalMatrix.transform(new Vector3f(n[0], n[1], n[2]));
                for (float[] v : faces.get(i)) {
                    // Faces are stored in model units, so they are scaled by 1/16 here, the
                    // reverse of the Recorder's ×16.
                    Vector4f p = matrix.transform(new Vector4f(v[0] / 16, v[1] / 16, v[2] / 16, 1));
                    consumer.m_5954_(p.x(), p.y(), p.z(),
                            red, green, blue, alpha,
                            v[3], v[4], overlay, light,
                            normal.x(), normal.y(), normal.z());
                }
            }
        }
    }

    /** Stand-in consumer that remembers the vertices instead of sending them to the GPU. */
    private static final class Recorder implements VertexConsumer {
        /**
         * Parallel lists: face i has normal i.
         */
        final List<float[][]> faces = new ArrayList<>();
        final List<float[]> normals = new ArrayList<>();
        private final List<float[]> pending = new ArrayList<>();

        public VertexConsumer m_5483_(double x, double y, double z) {
            return this;
        }

        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            return this;
        }

        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        public VertexConsumer m_5601_(float x, float y, float z) {
            return this;
        }

        public void m_5752_() {
        }

        public void m_7404_(int red, int green, int blue, int alpha) {
        }

        public void m_141991_() {
        }

        /**
         * Only this all-in-one vertex call records anything; the other calls do nothing. Each run
         * of four vertices is closed as one quad, with the normal taken from its fourth vertex.
         */
        public void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
                            float u, float v, int overlay, int light, float nx, float ny, float nz) {
            // Back into model units
            pending.add(new float[]{x * 16, y * 16, z * 16, u, v});
            if (pending.size() == 4) {
                faces.add(pending.toArray(float[][]::new));
                normals.add(new float[]{nx, ny, nz});
                pending.clear();
            }
        }
    }

    /**
     * Synthetic check of the halves.
     */
    public static List<String> check() {
        // An empty list means every check passed. Each entry describes one failure.
        List<String> wrong = new ArrayList<>();
        // DMZ's leg armour as a box 4x12x4, grown by 0.18, hanging down from the pivot.
        ModelPart.Cube box = new ModelPart.Cube(0, 16, -2, 0, -2, 4, 12, 4,
                0.18F, 0.18F, 0.18F, false, 64, 32, EnumSet.allOf(Direction.class));
        ModelPart leg = new ModelPart(List.of(box), Map.of());

        GeoBone limb = new GeoBone(null, "right_leg", false, 0.0, false, false);
        limb.setPivotX(-1.9f);
        limb.setPivotY(12);
        GeoBone armour = new GeoBone(limb, "armorRightLeg", false, 0.0, false, false);
        armour.setPivotX(-1.9f);
        armour.setPivotY(12);
        // The same box on the Geckolib side.
        armour.getCubes().add(geoBox());
        limb.getChildBones().add(armour);
        // Without a knee twin there is no lower bone to cut against, so the check stops here.
        GeoBone twin = ThroneRig.splitBone(armour, 0.375f, limb, "__thron_knie_r");
        if (twin == null) {
            wrong.add("no knee twin made");
            return wrong;
        }
        ModelPart upper = half(leg, armour, twin, false);
        ModelPart lower = half(leg, armour, twin, true);
        if (upper == null || lower == null) {
            wrong.add("no halves for DMZ's leg armour");
            return wrong;
        }
        ModelPart.Cube u = firstCube(upper);
        ModelPart.Cube l = firstCube(lower);
        // Both halves have to hang from their own pivot (local 0..6).
        if (u == null || l == null
                || Math.abs(u.f_104336_) > 1e-4 || Math.abs(u.f_104339_ - 6) > 1e-4
                || Math.abs(l.f_104336_) > 1e-4 || Math.abs(l.f_104339_ - 6) > 1e-4) {
            wrong.add("halves span " + (u == null ? "-" : u.f_104336_ + ".." + u.f_104339_)
                    + " and " + (l == null ? "-" : l.f_104336_ + ".." + l.f_104339_)
                    + " instead of 0..6 each (the lower one from the knee)");
        }

        // Each half keeps five faces, and together their texture corners are the whole's.
        Recorder whole = new Recorder();
        Recorder top = new Recorder();
        Recorder bottom = new Recorder();
        box.m_171332_(new PoseStack().m_85850_(), whole, 0, 0, 1, 1, 1, 1);
        u.m_171332_(new PoseStack().m_85850_(), top, 0, 0, 1, 1, 1, 1);
        l.m_171332_(new PoseStack().m_85850_(), bottom, 0, 0, 1, 1, 1, 1);
        // Each half has the box's six faces minus the end cap lying wholly in the other half,
        // because the cut is left open.
        if (top.faces.size() != 5 || bottom.faces.size() != 5) {
            wrong.add("faces " + top.faces.size() + " / " + bottom.faces.size()
                    + " instead of 5 / 5 (top or sole lost, or a side)");
        }
        Set<String> uvWhole = new TreeSet<>();
        Set<String> uvHalves = new TreeSet<>();
        for (float[][] f : whole.faces) {
            for (float[] v : f) {
                // UVs are rounded to 1/4096 so float noise does not split corners that are really
                // the same.
                uvWhole.add(Math.round(v[3] * 4096) + "/" + Math.round(v[4] * 4096));
            }
        }
        for (Recorder r : List.of(top, bottom)) {
            for (float[][] f : r.faces) {
                for (float[] v : f) {
                    // The 0.2 margin allows for the box's 0.18 growth beyond 0..6.
                    if (r == bottom && (v[1] < -0.2f || v[1] > 6.2f)) {
                        wrong.add("lower half corner at " + v[1] + " px from the knee");
                    }
                    String uv = Math.round(v[3] * 4096) + "/" + Math.round(v[4] * 4096);
                    // Corners on the cut are new; only the others are compared with the whole.
                    if (Math.abs(v[1] - (r == top ? 6 : 0)) > 1e-3) {
                        uvHalves.add(uv);
                    }
                }
            }
        }
        if (!uvWhole.equals(uvHalves)) {
            wrong.add("the halves' texture corners differ from the whole's: "
                    + uvHalves.size() + " against " + uvWhole.size());
        }
        if (!isLower(lower) || isLower(upper) || isLower(leg)) {
            wrong.add("the lower half is not told from the upper one");
        }
        return wrong;
    }

    /** The Geckolib cube of the same leg armour, size 4x12x4. */
    private static GeoCube geoBox() {
        // Four faces of a cube 0.25 x 0.75 x 0.25.
        float[][][] q = {
                {{-0.24375f, 0.75f, -0.125f}, {0.00625f, 0.75f, -0.125f}, {0.00625f, 0, -0.125f}, {-0.24375f, 0, -0.125f}},
                {{0.00625f, 0.75f, 0.125f}, {-0.24375f, 0.75f, 0.125f}, {-0.24375f, 0, 0.125f}, {0.00625f, 0, 0.125f}},
                {{-0.24375f, 0.75f, -0.125f}, {0.00625f, 0.75f, -0.125f}, {0.00625f, 0.75f, 0.125f}, {-0.24375f, 0.75f, 0.125f}},
                {{-0.24375f, 0, -0.125f}, {0.00625f, 0, -0.125f}, {0.00625f, 0, 0.125f}, {-0.24375f, 0, 0.125f}}
        };
        // Coordinates are in blocks: 4/16 = 0.25 and 12/16 = 0.75.
        Direction[] d = {Direction.NORTH, Direction.SOUTH, Direction.UP, Direction.DOWN};
        GeoQuad[] quads = new GeoQuad[4];
        for (int i = 0; i < 4; i++) {
            GeoVertex[] v = new GeoVertex[4];
            for (int k = 0; k < 4; k++) {
                v[k] = new GeoVertex(
                        new Vector3f(q[i][k][0], q[i][k][1], q[i][k][2]), 0, 0);
            }
            quads[i] = new GeoQuad(v,
                    new Vector3f(d[i].m_122429_(), d[i].m_122430_(), d[i].m_122431_()), d[i]);
        }
        // Size (4, 12, 4) is what half() divides by the model cube's extent to get units per model
        // unit.
        return new GeoCube(
                quads, Vec3.f_82478_, Vec3.f_82478_,
                new Vec3(4, 12, 4), 0, false);
    }
}
