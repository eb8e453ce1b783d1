package com.nornelio.dmzsparking.client.space;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nornelio.dmzsparking.client.SpaceHud;
import com.nornelio.dmzsparking.space.SpaceLayout;
import com.nornelio.dmzsparking.space.StarSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The view of space: the star sky, the suns with their glow, and every body of the star map as a
 * lit cube, each where {@link StarSystem#shown} puts it and drawn inside a sphere round the
 * camera, farthest first. During a jump the stars stream along the way and the view washes
 * white.
 *
 * <p>Everything is drawn around the camera: a body's direction and angular size are kept, its
 * distance is brought inside the sphere, so the scenery never reaches past the far plane.
 */
public final class SpaceScenery {

    /** The share of the far distance the star sky is drawn at - the back of the scenery. */
    private static final float BACK = 1.0F;

    /** The share of the far distance the bodies are brought inside. */
    private static final double BODIES = 0.85;

    /** Full light for the lightmap: sky 15, block 15. */
    private static final int FULL_BRIGHT = 0xF000F0;

    /** Streaks drawn during a jump. */
    private static final int STREAKS = 240;

    /**
     * What one frame looks at.
     *
     * @param eye   where the eye is on the star map
     * @param space how much of space shows, 0 to 1 (on the way up or down only partly)
     * @param near  the planet near the eye, drawn even when it is not on the chart
     * @param headX the bow's x on the star map (a ship's view turns with it)
     * @param headZ the bow's z
     * @param far   the radius the scenery is drawn within, in blocks
     * @param fade  the whole scenery's alpha, 0 to 1
     * @param full  everything, or only sky, suns and the near planet (a pod on its way)
     * @param day   the day time the bodies stand at
     * @param warp  the jump's state, or null
     * @param face  the near planet's face the eye is off; up unless a pod comes down on a side
     */
    public record Sight(Vec3 eye, double space, SpaceLayout.Planet near, double headX, double headZ,
                       float far, float fade, boolean full, double day, Warp warp, Vec3 face) {

        public Sight(Vec3 eye, double space, SpaceLayout.Planet near, double headX, double headZ,
                     float far, float fade, boolean full, double day) {
            this(eye, space, near, headX, headZ, far, fade, full, day, null, SpaceLayout.UP);
        }

        public Sight(Vec3 eye, double space, SpaceLayout.Planet near, double headX, double headZ,
                     float far, float fade, boolean full, double day, Warp warp) {
            this(eye, space, near, headX, headZ, far, fade, full, day, warp, SpaceLayout.UP);
        }

        public Sight {
            if (face == null) face = SpaceLayout.UP;
        }
    }

    /**
     * A jump under way.
     *
     * @param axis     the way of the jump
     * @param strength how hard the stars stream, 0 to 1
     * @param field    how far the streaming field has moved, in blocks
     * @param fov      how wide the streaks open, in degrees
     * @param tint     the streaks' colour, 0xRRGGBB
     * @param burst    the flash of going in or coming out, 0 to 1
     * @param jump     how far into jump space the view is, 0 to 1
     * @param dest     where the target stands on the star map, or null
     */
    public record Warp(Vec3 axis, double strength, double field, double fov, int tint, double burst,
                       double jump, Vec3 dest) {
    }

    private SpaceScenery() {
    }

    /** The share of the far distance the back of the scenery lies at. */
    public static float backShare() {
        return BACK;
    }

    /**
     * The colour a face of the body takes: Minecraft's block shade, lit from its system's sun
     * (the first sun of its system; a system without one is lit from above).
     */
    public static int faceLight(StarSystem.Body body, double[] normal) {
        return faceLight(body, normal, 0);
    }

    /** The colour a face of the body takes with the bodies standing at day {@code day}. */
    private static int faceLight(StarSystem.Body body, double[] normal, double day) {
        double shade = StarSystem.faceShade(normal[0], normal[1], normal[2]);
        Vec3 light = new Vec3(0, 1, 0);
        for (StarSystem.Sun s : StarSystem.Sun.values()) {
            if (s.group == body.group) {
                Vec3 d = s.position(day).m_82546_(body.centre(day));
                if (d.m_82556_() > 1.0e-9) light = d.m_82541_();
                break;
            }
        }
        double len = Math.sqrt(normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2]);
        double lit = len < 1.0e-9 ? 0 : (normal[0] * light.f_82479_ + normal[1] * light.f_82480_
                + normal[2] * light.f_82481_) / len;
        int c = (int) Math.round(255 * shade * (0.45 + 0.55 * Math.max(0, lit)));
        c = Math.max(0, Math.min(255, c));
        return c << 16 | c << 8 | c;
    }

    /** One full-bright vertex on the sphere of {@code radius} in direction {@code dir}. */
    public static void emit(VertexConsumer out, Matrix4f pose, Matrix3f normal, double[] dir, float radius,
                            int rgb, int alpha, float u, float v) {
        out.m_252986_(pose, (float) (dir[0] * radius), (float) (dir[1] * radius), (float) (dir[2] * radius))
                .m_6122_(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(FULL_BRIGHT)
                // The normal faces the eye, so the vertex is lit the same from every side.
                .m_252939_(normal, (float) -dir[0], (float) -dir[1], (float) -dir[2])
                .m_5752_();
    }

    /** Draws the frame's scenery into {@code buffers}, under the view's rotation. */
    public static void draw(MultiBufferSource.BufferSource buffers, PoseStack.Pose view, Sight sight) {
        if (sight == null || !SpaceTextures.ready()) return;
        double show = Math.max(0, Math.min(1, sight.space())) * Math.max(0, Math.min(1, sight.fade()));
        if (show < 0.004) return;
        int alpha = (int) Math.round(255 * show);
        Matrix4f pose = view.m_252922_();
        Matrix3f normal = view.m_252943_();
        Frame frame = new Frame(sight);
        float far = Math.max(1.0F, sight.far());

        // The star sky, at the back.
        sky(buffers, pose, normal, frame, far * BACK, alpha);

        // The suns and bodies, farthest first.
        List<Thing> things = new ArrayList<>();
        Vec3 eye = sight.eye();
        for (StarSystem.Sun s : StarSystem.Sun.values()) {
            Vec3 at = StarSystem.shown(eye, s.group, s.position(sight.day()));
            things.add(new Thing(null, s, at, at.m_82554_(eye)));
        }
        StarSystem.Body nearBody = StarSystem.Body.of(sight.near());
        for (StarSystem.Body b : StarSystem.Body.values()) {
            if (b != nearBody && (!sight.full() || b.hidden(SpaceHud::tagged, SpaceHud.unlocked(b)))) continue;
            Vec3 at = StarSystem.shown(eye, b.group, b.centre(sight.day()));
            things.add(new Thing(b, null, at, at.m_82554_(eye)));
        }
        things.sort(Comparator.comparingDouble(Thing::distance).reversed());
        double room = far * BODIES;
        for (Thing t : things) {
            if (t.sun() != null) sun(buffers, pose, normal, frame, eye, t, room, alpha);
            else body(buffers, pose, normal, frame, eye, t, room, alpha);
        }

        if (sight.warp() != null) warp(buffers, pose, normal, frame, sight.warp(), far * BACK * 0.95F, show);
        buffers.m_109911_();
    }

    // -- the parts -------------------------------------------------------------------------------

    private record Thing(StarSystem.Body body, StarSystem.Sun sun, Vec3 at, double distance) {
    }

    /**
     * Turns star-map directions into the view's: a ship's view turns with its bow, a pod's with
     * the face it is off.
     */
    private static final class Frame {
        private final double cos, sin;
        private final double[][] columns = new double[3][];
        /** The day time the bodies stand at. */
        private final double day;

        Frame(Sight sight) {
            day = sight.day();
            double a = Math.atan2(sight.headZ(), sight.headX());
            cos = Math.cos(-a);
            sin = Math.sin(-a);
            Vec3 face = sight.face();
            columns[0] = SpaceLayout.tilt(face, 1, 0, 0);
            columns[1] = SpaceLayout.tilt(face, 0, 1, 0);
            columns[2] = SpaceLayout.tilt(face, 0, 0, 1);
        }

        double[] turn(double x, double y, double z) {
            // The bow first (about the vertical), then the face: the inverse of the face's tilt.
            double rx = x * cos - z * sin;
            double rz = x * sin + z * cos;
            return new double[] {
                    columns[0][0] * rx + columns[0][1] * y + columns[0][2] * rz,
                    columns[1][0] * rx + columns[1][1] * y + columns[1][2] * rz,
                    columns[2][0] * rx + columns[2][1] * y + columns[2][2] * rz};
        }
    }

    private static void sky(MultiBufferSource.BufferSource buffers, Matrix4f pose, Matrix3f normal,
                            Frame frame, float radius, int alpha) {
        ResourceLocation sky = SpaceTextures.sky();
        if (sky == null) return;
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(sky));
        // Each face in 8 x 8 pieces, bent onto the sphere so no corner reaches past the radius.
        int n = 8;
        double[][] k = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int f = 0; f < 6; f++) {
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    for (double[] c : k) {
                        double u = (i + c[0]) / n * 2 - 1, v = (j + c[1]) / n * 2 - 1;
                        Vec3 d = SpaceTextures.direction(f, u, v).m_82541_();
                        double[] t = frame.turn(d.f_82479_, d.f_82480_, d.f_82481_);
                        emit(out, pose, normal, t, radius, 0xFFFFFF, alpha,
                                (float) ((f % 3 + (u + 1) / 2) / 3.0), (float) ((f / 3 + (v + 1) / 2) / 2.0));
                    }
                }
            }
        }
        buffers.m_109912_(RenderType.m_110473_(sky));
    }

    private static void sun(MultiBufferSource.BufferSource buffers, Matrix4f pose, Matrix3f normal,
                            Frame frame, Vec3 eye, Thing t, double room, int alpha) {
        StarSystem.Sun s = t.sun();
        double d = Math.max(1, StarSystem.sunShownDistance(s, t.distance()));
        Vec3 dir = t.at().m_82546_(eye).m_82541_();
        double scale = Math.min(1, room / d);
        double half = s.half * scale;
        int tint = (int) (s.r * 255) << 16 | (int) (s.g * 255) << 8 | (int) (s.b * 255);
        // The glow first, so the body of the sun lies over it.
        ResourceLocation glow = SpaceTextures.glow();
        if (glow != null) {
            double angle = 2 * Math.atan(s.half / d);
            // The glow's reach is an angle; at the drawn distance it becomes a half size in blocks.
            double reach = StarSystem.glowReach(angle) * Math.min(room, d);
            billboard(buffers.m_6299_(RenderType.m_110488_(glow)), pose, normal, frame,
                    dir.m_82490_(Math.min(room, d)), Math.max(half * 2, reach), tint, alpha);
            buffers.m_109912_(RenderType.m_110488_(glow));
        }
        ResourceLocation grain = SpaceTextures.sunGrain();
        if (grain != null) {
            cube(buffers, RenderType.m_110488_(grain), pose, normal, frame, dir.m_82490_(Math.min(room, d)),
                    half, f -> tint, alpha, false);
        }
    }

    private static void body(MultiBufferSource.BufferSource buffers, Matrix4f pose, Matrix3f normal,
                             Frame frame, Vec3 eye, Thing t, double room, int alpha) {
        StarSystem.Body b = t.body();
        ResourceLocation surface = SpaceTextures.surface(b);
        if (surface == null) return;
        double d = Math.max(1, t.distance());
        double scale = Math.min(1, room / d);
        Vec3 at = t.at().m_82546_(eye).m_82490_(scale);
        double half = StarSystem.drawnHalf(b, eye, d, 0) * scale;
        cube(buffers, RenderType.m_110473_(surface), pose, normal, frame, at, half,
                f -> faceLight(b, SpaceTextures.AXES[f], frame.day), alpha, true);
        ResourceLocation clouds = SpaceTextures.clouds(b);
        if (clouds != null) {
            // The cloud layer a little above the ground.
            cube(buffers, RenderType.m_110473_(clouds), pose, normal, frame, at, half * 1.02,
                    f -> faceLight(b, SpaceTextures.AXES[f], frame.day), alpha, true);
        }
    }

    private interface FaceColour {
        int of(int face);
    }

    /** A cube round {@code centre} (relative to the eye, star-map frame), textured 3 x 2. */
    private static void cube(MultiBufferSource.BufferSource buffers, RenderType type, Matrix4f pose,
                             Matrix3f normal, Frame frame, Vec3 centre, double half, FaceColour colour,
                             int alpha, boolean cull) {
        if (half <= 0) return;
        VertexConsumer out = buffers.m_6299_(type);
        double[][] k = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int f = 0; f < 6; f++) {
            double[] n = SpaceTextures.AXES[f];
            double fx = centre.f_82479_ + n[0] * half;
            double fy = centre.f_82480_ + n[1] * half;
            double fz = centre.f_82481_ + n[2] * half;
            // A face turned away from the eye is left out.
            if (cull && fx * n[0] + fy * n[1] + fz * n[2] >= 0) continue;
            double[] t1 = SpaceTextures.TANGENTS[f][0];
            double[] t2 = SpaceTextures.TANGENTS[f][1];
            int rgb = colour.of(f);
            double[] nn = frame.turn(n[0], n[1], n[2]);
            for (double[] c : k) {
                double u = (c[0] * 2 - 1) * half, v = (c[1] * 2 - 1) * half;
                double[] p = frame.turn(fx + t1[0] * u + t2[0] * v, fy + t1[1] * u + t2[1] * v,
                        fz + t1[2] * u + t2[2] * v);
                out.m_252986_(pose, (float) p[0], (float) p[1], (float) p[2])
                        .m_6122_(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, alpha)
                        .m_7421_((float) ((f % 3 + c[0]) / 3.0), (float) ((f / 3 + c[1]) / 2.0))
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(FULL_BRIGHT)
                        .m_252939_(normal, (float) nn[0], (float) nn[1], (float) nn[2])
                        .m_5752_();
            }
        }
        buffers.m_109912_(type);
    }

    /** A square facing the eye at {@code centre}, of half size {@code half}. */
    private static void billboard(VertexConsumer out, Matrix4f pose, Matrix3f normal, Frame frame,
                                  Vec3 centre, double half, int rgb, int alpha) {
        double[] c = frame.turn(centre.f_82479_, centre.f_82480_, centre.f_82481_);
        Vec3 d = new Vec3(c[0], c[1], c[2]);
        Vec3 side = d.m_82537_(new Vec3(0, 1, 0));
        side = side.m_82556_() < 1.0e-9 ? new Vec3(1, 0, 0) : side.m_82541_();
        Vec3 up = side.m_82537_(d).m_82541_();
        double[][] k = {{-1, -1, 0, 1}, {1, -1, 1, 1}, {1, 1, 1, 0}, {-1, 1, 0, 0}};
        Vec3 back = d.m_82541_().m_82490_(-1);
        for (double[] q : k) {
            Vec3 p = d.m_82549_(side.m_82490_(q[0] * half)).m_82549_(up.m_82490_(q[1] * half));
            out.m_252986_(pose, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_6122_(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, alpha)
                    .m_7421_((float) q[2], (float) q[3])
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(FULL_BRIGHT)
                    .m_252939_(normal, (float) back.f_82479_, (float) back.f_82480_, (float) back.f_82481_)
                    .m_5752_();
        }
    }

    /**
     * The jump: stars streaming back along the axis, longer the harder the drive, a flash going
     * in and coming out, and the white of jump space over everything.
     */
    private static void warp(MultiBufferSource.BufferSource buffers, Matrix4f pose, Matrix3f normal,
                             Frame frame, Warp warp, float radius, double show) {
        ResourceLocation white = SpaceTextures.white();
        if (white == null) return;
        Vec3 axis = warp.axis() == null || warp.axis().m_82556_() < 1.0e-9 ? new Vec3(1, 0, 0) : warp.axis().m_82541_();
        RenderType type = RenderType.m_110488_(white);
        VertexConsumer out = buffers.m_6299_(type);
        double strength = Math.max(0, Math.min(1, warp.strength()));
        double open = Math.toRadians(Math.max(1, warp.fov()));
        // The same streaks every frame; the field's travel slides them along the axis.
        Random random = new Random(811L);
        double shift = (warp.field() % 1000.0) / 1000.0;
        for (int i = 0; i < STREAKS && strength > 0.005; i++) {
            Vec3 p = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian());
            if (p.m_82556_() < 1.0e-9) continue;
            p = p.m_82541_();
            // The streaks gather round the way ahead, within the opening.
            double lean = Math.min(1, open / Math.PI);
            Vec3 d = axis.m_82490_(1 - lean).m_82549_(p.m_82490_(lean)).m_82541_();
            double phase = (random.nextDouble() + shift) % 1.0;
            double length = (0.02 + 0.25 * strength) * (0.5 + phase);
            Vec3 tail = d.m_82546_(axis.m_82490_(length)).m_82541_();
            Vec3 across = d.m_82537_(axis);
            across = across.m_82556_() < 1.0e-9 ? new Vec3(0, 1, 0) : across.m_82541_().m_82490_(0.0015);
            int a = (int) Math.round(255 * show * strength * (0.4 + 0.6 * phase));
            for (Vec3 q : new Vec3[] {d.m_82549_(across), d.m_82546_(across), tail.m_82546_(across), tail.m_82549_(across)}) {
                double[] t = frame.turn(q.f_82479_, q.f_82480_, q.f_82481_);
                emit(out, pose, normal, t, radius, warp.tint(), a, 0.5F, 0.5F);
            }
        }
        buffers.m_109912_(type);
        // Jump space and the flash: a veil over the whole view.
        double veil = Math.max(Math.max(0, Math.min(1, warp.jump())) * 0.85, Math.max(0, Math.min(1, warp.burst())));
        if (veil > 0.004) {
            RenderType wash = RenderType.m_110473_(white);
            cube(buffers, wash, pose, normal, frame, Vec3.f_82478_, radius * 0.5, f -> warp.tint(),
                    (int) Math.round(255 * veil * show), false);
        }
    }
}
