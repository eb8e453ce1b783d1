package com.nornelio.dmzsparking.testbau;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.state.BoneSnapshot;

/**
 * The throne-sitting rig.
 *
 * Models whose legs have no knee bone and whose arms have no elbow bone get one:
 * each such limb is cut at the middle of its first cube, and the part below the cut
 * becomes a child bone turning about the new joint.
 *
 * The split is made once per model, on a copy, and cached here. The source model's
 * bones are never changed; only the copy's bones, pivots and the texture of cut faces.
 */
public final class ThroneRig {

    /**
     * Only locations in the "dmzsparking" namespace whose path starts with this prefix count as
     * keys, and source() strips exactly this many characters.
     */
    static final String KEY_PREFIX = "thron_rig/";

    /** Name suffixes of the joint segments added to the limbs. */
    public static final String KNEE_R = "__thron_knie_r";
    public static final String KNEE_L = "__thron_knie_l";
    public static final String ELBOW_R = "__thron_ellbogen_r";
    public static final String ELBOW_L = "__thron_ellbogen_l";

    private static final float EPS = 1e-4f;

    /**
     * Entries are keyed by the source model object, so an entry can go once that model is no
     * longer otherwise reachable. WeakHashMap is not thread-safe on its own, so every access goes
     * through the synchronized derived().
     */
    private static final Map<BakedGeoModel, BakedGeoModel> DERIVED = new WeakHashMap<>();

    private ThroneRig() {}

    /** The model a thrown rider is drawn with: {@code dmzsparking:thron_rig/<namespace>/<path>}. */
    public static ResourceLocation key(ResourceLocation source) {
        // Example: dragonminez:geo/entity/races/human.geo.json becomes
        // dmzsparking:thron_rig/dragonminez/geo/entity/races/human.geo.json.
        return ResourceLocation.fromNamespaceAndPath("dmzsparking",
                KEY_PREFIX + source.m_135827_() + "/" + source.m_135815_());
    }

    public static boolean isKey(ResourceLocation location) {
        return location != null && "dmzsparking".equals(location.m_135827_())
                && location.m_135815_().startsWith(KEY_PREFIX);
    }

    /** The model a key stands for. The key carries its source in its path. */
    public static ResourceLocation source(ResourceLocation key) {
        // Expects a location that isKey accepts. The split is at the first slash after the prefix,
        // so the rest of the path, slashes and all, comes back whole.
        String rest = key.m_135815_().substring(KEY_PREFIX.length());
        int slash = rest.indexOf('/');
        return ResourceLocation.fromNamespaceAndPath(rest.substring(0, slash), rest.substring(slash + 1));
    }

    /** The split model for this source, built once and shared. */
    public static synchronized BakedGeoModel derived(BakedGeoModel source) {
        // split runs inside the lock, so while an entry lives a model is split once and all
        // callers share that copy.
        return DERIVED.computeIfAbsent(source, ThroneRig::split);
    }

    /**
     * A fresh copy whose elbows and knees exist.
     */
    static BakedGeoModel split(BakedGeoModel source) {
        // Bones are copied but cubes are not: the copy starts out sharing the source's GeoCube
        // objects. Splitting never writes to a cube; it puts new ones on the copy's bones.
        List<GeoBone> top = new ArrayList<>();
        for (GeoBone bone : source.topLevelBones()) {
            top.add(copy(bone, null));
        }
        BakedGeoModel model = new BakedGeoModel(top, source.properties());

        // A limb that is absent or has no cubes is skipped, so such models come back as plain
        // copies.
        splitLimb(model, "right_leg", "right_knee", KNEE_R);
        splitLimb(model, "left_leg", "left_knee", KNEE_L);
        splitLimb(model, "right_arm", "right_forearm", ELBOW_R);
        splitLimb(model, "left_arm", "left_forearm", ELBOW_L);
        return model;
    }

    // --- cloning -------------------------------------------------------------

    private static GeoBone copy(GeoBone source, GeoBone parent) {
        GeoBone bone = new GeoBone(parent, source.getName(), source.getMirror(), source.getInflate(),
                source.shouldNeverRender(), source.getReset());
        bone.setPivotX(source.getPivotX());
        bone.setPivotY(source.getPivotY());
        bone.setPivotZ(source.getPivotZ());
        // Take the bone's rest rotation, not whatever pose is currently applied to it.
        BoneSnapshot rest = source.getInitialSnapshot();
        bone.setRotX(rest != null ? rest.getRotX() : source.getRotX());
        bone.setRotY(rest != null ? rest.getRotY() : source.getRotY());
        bone.setRotZ(rest != null ? rest.getRotZ() : source.getRotZ());
        bone.getCubes().addAll(source.getCubes());
        for (GeoBone child : source.getChildBones()) {
            bone.getChildBones().add(copy(child, bone));
        }
        // Saved after pivot and rotation are set, so the copy's rest pose is the copied one.
        bone.saveInitialSnapshot();
        return bone;
    }

    /**
     * Depth first, parents before children; the first bone with the name wins.
     */
    private static GeoBone find(List<GeoBone> bones, String name) {
        for (GeoBone bone : bones) {
            if (bone.getName().equals(name)) return bone;
            GeoBone found = find(bone.getChildBones(), name);
            if (found != null) return found;
        }
        return null;
    }

    // --- one limb ------------------------------------------------------------

    private static void splitLimb(BakedGeoModel model, String limbName, String nativeJoint, String suffix) {
        GeoBone limb = find(model.topLevelBones(), limbName);
        if (limb == null || limb.getCubes().isEmpty()) return;
        // Only the limb's own subtree is searched, so a model with its own joint there keeps the
        // limb whole.
        if (find(limb.getChildBones(), nativeJoint) != null) return; // never two

        // Cut at the middle of the limb's first cube.
        float[] range = yRange(limb.getCubes().get(0));
        // In vertex units, not pixels. A cube spanning 0 to 0.75 gives a cut of 0.375.
        float cut = (range[0] + range[1]) / 2f;

        // The subtree is gathered before splitting because splitBone adds a twin child to each
        // bone. Walking a fixed list keeps the new twins out of the loop. Every bone under the
        // limb is cut at the same height.
        List<GeoBone> subtree = new ArrayList<>();
        collect(limb, subtree);
        for (GeoBone bone : subtree) {
            splitBone(bone, cut, limb, suffix);
        }
    }

    private static void collect(GeoBone bone, List<GeoBone> out) {
        out.add(bone);
        for (GeoBone child : bone.getChildBones()) collect(child, out);
    }

    // --- splitting one bone at a plane --------------------------------------

    /**
     * Cut one bone's boxes at {@code cut}. The boxes above stay on the bone,
     * the ones below go to a {@code <name><suffix>} child turning about the joint.
     * Empty anchor bones below the joint move with it. A box the plane runs through is
     * cut in two, its faces re-divided along the plane.
     */
    static GeoBone splitBone(GeoBone bone, float cut, GeoBone limb, String suffix) {
        List<GeoCube> upper = new ArrayList<>();
        List<GeoCube> lower = new ArrayList<>();

        for (GeoCube cube : bone.getCubes()) {
            float[] r = yRange(cube);
            // Cubes that reach the plane within EPS are not cut. A cube with no vertices has a
            // range of MAX..-MAX and lands here.
            if (r[1] <= cut + EPS) { lower.add(cube); continue; }
            if (r[0] >= cut - EPS || !isZero(cube.rotation())) { upper.add(cube); continue; }

            // A box the plane runs through. One with a rotation is left whole.
            GeoCube[] halves = cutCube(cube, cut);
            upper.add(halves[0]);
            lower.add(halves[1]);
        }

        List<GeoBone> below = new ArrayList<>();
        for (GeoBone child : bone.getChildBones()) {
            // Twins already made with this suffix are left alone.
            if (child.getName().endsWith(suffix)) continue;
            // Only empty bones whose pivot sits below the new joint move with it.
            boolean belowJoint = child.getPivotY() / 16f < cut - EPS;
            boolean hasMesh = child.getCubes().stream().anyMatch(c -> yRange(c)[1] > cut + EPS);
            if (belowJoint && !hasMesh && child.getChildBones().isEmpty() && child.getCubes().isEmpty())
                below.add(child);
        }
        // With nothing below the cut, the bone is left unchanged and no twin is made.
        if (lower.isEmpty() && below.isEmpty()) return null;

        GeoBone twin = new GeoBone(bone, bone.getName() + suffix, bone.getMirror(), bone.getInflate(),
                bone.shouldNeverRender(), bone.getReset());
        // The joint pivots on the limb's axis, at the height of the cut.
        twin.setPivotX(limb.getPivotX());
        // Back to pixels: a cut of 0.375 gives a pivot of 6.
        twin.setPivotY(cut * 16f);
        twin.setPivotZ(limb.getPivotZ());
        twin.getCubes().addAll(lower);
        for (GeoBone anchor : below) {
            // The anchor is rebuilt under the twin, so its parent is the twin rather than the
            // bone.
            bone.getChildBones().remove(anchor);
            twin.getChildBones().add(copy(anchor, twin));
        }

        bone.getCubes().clear();
        bone.getCubes().addAll(upper);
        bone.getChildBones().add(twin);
        // The twin carries no rotation. Its snapshot is taken after the pivot is set, so the rest
        // pose holds the joint position.
        twin.saveInitialSnapshot();
        return twin;
    }

    private static boolean isZero(Vec3 rotation) {
        // A null rotation counts as none.
        return rotation == null || (Math.abs(rotation.f_82479_) < EPS && Math.abs(rotation.f_82480_) < EPS
                && Math.abs(rotation.f_82481_) < EPS);
    }

    // --- geometry, kept as the model gave it --------------------------------

    static float[] yRange(GeoCube cube) {
        // With no vertices, lo stays above hi.
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (GeoQuad quad : cube.quads()) {
            if (quad == null) continue;
            for (GeoVertex v : quad.vertices()) {
                lo = Math.min(lo, v.position().y());
                hi = Math.max(hi, v.position().y());
            }
        }
        return new float[]{lo, hi};
    }

    static GeoCube[] cutCube(GeoCube cube, float cut) {
        float[] r = yRange(cube);
        List<GeoQuad> upper = new ArrayList<>();
        List<GeoQuad> lower = new ArrayList<>();
        GeoQuad up = null, down = null, front = null;

        for (GeoQuad quad : cube.quads()) {
            if (quad == null) continue;
            // The top face stays with the upper half and the bottom face with the lower half.
            // Every other face is split in two.
            if (quad.direction() == Direction.UP) { up = quad; upper.add(quad); continue; }
            if (quad.direction() == Direction.DOWN) { down = quad; lower.add(quad); continue; }
            // The NORTH face serves as the front for texturing the caps. Without one, the caps
            // keep the UVs of the face they copy.
            if (quad.direction() == Direction.NORTH) front = quad;
            upper.add(sideHalf(quad, cut, true));
            lower.add(sideHalf(quad, cut, false));
        }
        // The upper half gets the bottom face moved to the plane as its new floor, and the lower
        // half gets the top face as its new roof. A cube lacking either face gets no cap on that
        // side.
        if (down != null) upper.add(cap(down, cut, front, true));
        if (up != null) lower.add(cap(up, cut, front, false));

        // The floor of 1e-4 keeps a flat cube from dividing by zero. Example: a size of 12 over
        // 0..0.75 cut at 0.375 gives halves of 6 and 6. Vertices, pivot and rotation stay, so the
        // halves sit where the whole cube was.
        double whole = Math.max(1e-4f, r[1] - r[0]);
        Vec3 size = cube.size();
        GeoCube top = new GeoCube(upper.toArray(GeoQuad[]::new), cube.pivot(), cube.rotation(),
                new Vec3(size.f_82479_, size.f_82480_ * (r[1] - cut) / whole, size.f_82481_),
                cube.inflate(), cube.mirror());
        GeoCube bottom = new GeoCube(lower.toArray(GeoQuad[]::new), cube.pivot(), cube.rotation(),
                new Vec3(size.f_82479_, size.f_82480_ * (cut - r[0]) / whole, size.f_82481_),
                cube.inflate(), cube.mirror());
        return new GeoCube[]{top, bottom};
    }

    /**
     * One half of a side face: each vertex on the other side of the plane is moved onto
     * the plane, its texture coordinates interpolated along the edge to its partner.
     */
    private static GeoQuad sideHalf(GeoQuad quad, float cut, boolean keepTop) {
        GeoVertex[] in = quad.vertices();
        GeoVertex[] out = new GeoVertex[in.length];
        for (int i = 0; i < in.length; i++) {
            GeoVertex v = in[i];
            // A vertex exactly on the plane counts as below.
            boolean top = v.position().y() > cut;
            if (top == keepTop) { out[i] = v; continue; }
            GeoVertex other = partner(in, v);
            float y0 = v.position().y(), y1 = other.position().y();
            // Example: going from y 0 to its partner at 0.75 with the cut at 0.375 gives t 0.5, so
            // V lands halfway between the bottom and top rows. A partner at the same height gives
            // t 0 and the vertex keeps its own UV.
            float t = Math.abs(y1 - y0) < EPS ? 0f : (cut - y0) / (y1 - y0);
            out[i] = new GeoVertex(
                    new org.joml.Vector3f(v.position().x(), cut, v.position().z()),
                    v.texU() + (other.texU() - v.texU()) * t,
                    v.texV() + (other.texV() - v.texV()) * t);
        }
        return new GeoQuad(out, quad.normal(), quad.direction());
    }

    /** The other end of the vertical edge: a different height, closest in x and z. */
    private static GeoVertex partner(GeoVertex[] vertices, GeoVertex v) {
        GeoVertex best = null;
        float bestD = Float.MAX_VALUE;
        for (GeoVertex o : vertices) {
            // Distance is the sum of the x and z gaps. Vertices at the same height within EPS are
            // never partners; with none, the vertex itself is returned.
            if (o == v || Math.abs(o.position().y() - v.position().y()) < EPS) continue;
            float d = Math.abs(o.position().x() - v.position().x()) + Math.abs(o.position().z() - v.position().z());
            if (d < bestD) { bestD = d; best = o; }
        }
        return best != null ? best : v;
    }

    /**
     * The plane's cap, its texture sampled so it continues what the front face shows.
     *
     * The cap takes the front face's texture row at the height of the cut, with U spread
     * along the front face's width.
     *
     * {@code upperHalf} pushes the sampled row a hair into the half this cap belongs to.
     * The height itself is never changed.
     */
    static GeoQuad cap(GeoQuad flat, float cut, GeoQuad front, boolean upperHalf) {
        GeoQuad moved = atHeight(flat, cut);
        if (front == null) return moved;

        GeoVertex[] f = front.vertices();
        // xa and xb are two front vertices apart in x, used to map x to U. ya and yb are two apart
        // in height, used to map height to V.
        GeoVertex xa = f[0], xb = null, ya = f[0], yb = null;
        for (GeoVertex v : f) {
            if (xb == null && Math.abs(v.position().x() - xa.position().x()) > EPS) xb = v;
            if (yb == null && Math.abs(v.position().y() - ya.position().y()) > EPS) yb = v;
        }
        // A front face with no spread in x or in height gives no mapping, so the cap keeps its
        // copied UVs.
        if (xb == null || yb == null) return moved;

        // This is V per unit of height. The test front face has V 0.3125 at 0.75 and 0.5 at 0, so
        // dv is -0.25 and vCut at 0.375 is 0.40625.
        float dv = (yb.texV() - ya.texV()) / (yb.position().y() - ya.position().y());
        float vCut = ya.texV() + (cut - ya.position().y()) * dv;
        // Keep the sample inside the half of the sheet this face belongs to.
        vCut += (upperHalf ? 0.01f : -0.01f) * dv;

        GeoVertex[] out = new GeoVertex[moved.vertices().length];
        for (int i = 0; i < out.length; i++) {
            GeoVertex v = moved.vertices()[i];
            // U follows x across the front face's width. Every cap vertex gets the same V, so the
            // cap shows that one row stretched across its depth.
            float t = (v.position().x() - xa.position().x()) / (xb.position().x() - xa.position().x());
            out[i] = new GeoVertex(v.position(), xa.texU() + (xb.texU() - xa.texU()) * t, vCut);
        }
        return new GeoQuad(out, moved.normal(), moved.direction());
    }

    private static GeoQuad atHeight(GeoQuad quad, float y) {
        GeoVertex[] in = quad.vertices();
        GeoVertex[] out = new GeoVertex[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = new GeoVertex(new org.joml.Vector3f(in[i].position().x(), y, in[i].position().z()),
                    in[i].texU(), in[i].texV());
        }
        return new GeoQuad(out, quad.normal(), quad.direction());
    }

    // --- self-test -----------------------------------------------------------

    /** Checks the key and the split on a test leg; returns what went wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        ResourceLocation src = ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/races/human.geo.json");
        // The key must be recognised and lead back to its source, and a plain source must not pass
        // as a key.
        if (!isKey(key(src)) || !source(key(src)).equals(src) || isKey(src))
            wrong.add("the throne key does not round-trip");

        GeoBone leg = new GeoBone(null, "right_leg", false, 0.0, false, false);
        leg.setPivotX(1.9f);
        leg.setPivotY(12f);
        leg.getCubes().add(box(-0.24375f, 0f, -0.125f, 0.25f, 0.75f, 0.25f, 0f, 0.25f, 64f));
        // The layer is split on its own below, as splitLimb does for every bone in the subtree.
        GeoBone layer = new GeoBone(leg, "right_leg_layer", false, 0.0, false, false);
        layer.getCubes().add(box(-0.24375f, 0f, -0.125f, 0.25f, 0.75f, 0.25f, 0f, 0.5f, 64f));
        leg.getChildBones().add(layer);

        // The leg spans 0..0.75, so 0.375 is the cut splitLimb would pick.
        GeoBone twin = splitBone(leg, 0.375f, leg, KNEE_R);
        GeoBone layerTwin = splitBone(layer, 0.375f, leg, KNEE_R);
        if (twin == null || layerTwin == null) { wrong.add("no knee bone made"); return wrong; }

        float[] upper = yRange(leg.getCubes().get(0));
        float[] lower = yRange(twin.getCubes().get(0));
        if (Math.abs(upper[0] - 0.375f) > EPS || Math.abs(upper[1] - 0.75f) > EPS
                || Math.abs(lower[0]) > EPS || Math.abs(lower[1] - 0.375f) > EPS)
            wrong.add("halves " + upper[0] + ".." + upper[1] + " / " + lower[0] + ".." + lower[1]
                    + " instead of 0.375..0.75 / 0..0.375");
        if (Math.abs(twin.getPivotY() - 6f) > EPS || !twin.getName().equals("right_leg" + KNEE_R)
                || twin.getParent() != leg)
            wrong.add("knee bone at " + twin.getPivotY() + " named " + twin.getName());

        // The layer's lower half has to be the layer's child, so it moves and hides with it.
        if (layer.getChildBones().stream().noneMatch(b -> b == layerTwin))
            wrong.add("the layer's lower half is not under the layer (it would not hide with it)");

        // The cut edge of the front face must sample the same texture row on both halves.
        float vCutUpper = Float.NaN, vCutLower = Float.NaN;
        for (GeoQuad q : leg.getCubes().get(0).quads())
            if (q.direction() == Direction.NORTH)
                for (GeoVertex v : q.vertices()) if (Math.abs(v.position().y() - 0.375f) < EPS) vCutUpper = v.texV();
        for (GeoQuad q : twin.getCubes().get(0).quads())
            if (q.direction() == Direction.NORTH)
                for (GeoVertex v : q.vertices()) if (Math.abs(v.position().y() - 0.375f) < EPS) vCutLower = v.texV();
        float expected = 0.40625f; // half way down the front face's rows
        if (Math.abs(vCutUpper - expected) > 1e-3f || Math.abs(vCutLower - expected) > 1e-3f)
            wrong.add("texture jumps at the knee: " + vCutUpper + " / " + vCutLower
                    + " instead of " + expected);

        // The caps the plane made have to sample the front's row across their whole width.
        for (GeoCube cube : new GeoCube[]{leg.getCubes().get(0), twin.getCubes().get(0)}) {
            for (GeoQuad q : cube.quads()) {
                boolean joint = q.direction() == Direction.DOWN && cube == leg.getCubes().get(0)
                        || q.direction() == Direction.UP && cube != leg.getCubes().get(0);
                if (!joint) continue;
                for (GeoVertex v : q.vertices())
                    if (Math.abs(v.texV() - expected) > 5e-3f || v.texU() < -1e-4f || v.texU() > 0.0626f) {
                        wrong.add("joint face textured at " + v.texU() + "/" + v.texV()
                                + " instead of the front's row " + expected);
                        return wrong;
                    }
            }
        }
        return wrong;
    }

    // --- test fixtures -------------------------------------------------------

    private static GeoCube box(float x0, float y0, float z0, float x1, float y1, float z1,
                               float u0, float v0, float sheet) {
        // With v0 at 0.25, the side rows run from 0.3125 down to 0.5, and their midpoint is the
        // 0.40625 the test expects.
        float vTop = v0 + 4f / sheet, vBottom = vTop + 12f / sheet;
        GeoQuad[] q = new GeoQuad[6];
        q[0] = side(Direction.NORTH, x0, z0, x1, z0, y0, y1, u0, vTop, vBottom);
        q[1] = side(Direction.SOUTH, x1, z1, x0, z1, y0, y1, u0, vTop, vBottom);
        q[2] = side(Direction.EAST, x1, z0, x1, z1, y0, y1, u0, vTop, vBottom);
        q[3] = side(Direction.WEST, x0, z1, x0, z0, y0, y1, u0, vTop, vBottom);
        q[4] = flat(Direction.UP, x0, z0, x1, z1, y1, u0, v0);
        q[5] = flat(Direction.DOWN, x0, z0, x1, z1, y0, u0, v0);
        // The size is 4, 12, 4 whatever the coordinates. Pivot and rotation are zero, so this cube
        // is cut rather than kept whole.
        return new GeoCube(q, Vec3.f_82478_, Vec3.f_82478_, new Vec3(4, 12, 4), 0.0, false);
    }

    private static GeoQuad side(Direction d, float xa, float za, float xb, float zb,
                                float y0, float y1, float u, float vTop, float vBottom) {
        // Vertex order is top-a, top-b, bottom-b, bottom-a. For the NORTH face, f[0] is the top
        // vertex at x0, which cap uses as its reference.
        return new GeoQuad(new GeoVertex[]{
                new GeoVertex(new org.joml.Vector3f(xa, y1, za), u, vTop),
                new GeoVertex(new org.joml.Vector3f(xb, y1, zb), u + 0.0625f, vTop),
                new GeoVertex(new org.joml.Vector3f(xb, y0, zb), u + 0.0625f, vBottom),
                new GeoVertex(new org.joml.Vector3f(xa, y0, za), u, vBottom)
        }, new org.joml.Vector3f(d.m_122429_(), d.m_122430_(), d.m_122431_()), d);
    }

    private static GeoQuad flat(Direction d, float x0, float z0, float x1, float z1,
                                float y, float u, float v) {
        return new GeoQuad(new GeoVertex[]{
                new GeoVertex(new org.joml.Vector3f(x0, y, z0), u, v),
                new GeoVertex(new org.joml.Vector3f(x1, y, z0), u + 0.0625f, v),
                new GeoVertex(new org.joml.Vector3f(x1, y, z1), u + 0.0625f, v + 0.0625f),
                new GeoVertex(new org.joml.Vector3f(x0, y, z1), u, v + 0.0625f)
        }, new org.joml.Vector3f(d.m_122429_(), d.m_122430_(), d.m_122431_()), d);
    }
}
