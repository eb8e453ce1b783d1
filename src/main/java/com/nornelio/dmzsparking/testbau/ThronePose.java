package com.nornelio.dmzsparking.testbau;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix3f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;

/**
 * Seated throne posture: the numbers for player and king, the blend in and out of the seat,
 * and the pure angle math, which {@link #check} verifies by arithmetic alone.
 */
public final class ThronePose {

    /** Seated angles in degrees; positive lean tips the waist forward. */
    public record Sit(float thigh, float spread, float shin, float armOut, float forearmOut, float lean) {}
    public static final Sit PLAYER = new Sit(86f, 13f, 8f, 11f, 9f, 2f);
    public static final Sit KING   = new Sit(86f, 15f, 6f, 12f, 8f, 0f);

    private ThronePose() {}

    public static boolean throneNpc(Entity e) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        // A type without a registry key is never the throne NPC.
        return key != null && "dmzsparking".equals(key.m_135827_()) && KING_ID.equals(key.m_135815_());
    }

    public static boolean seated(Entity e) {
        return e != null && e.m_20202_() instanceof ThroneSeat;
    }

    public static boolean active(Entity e) {
        return weight(e) > 0f;
    }

    // ---- posing ----

    static final float DOWN = 0.45f;
    static final float UP = 0.35f;
    public static final float ARMREST_TOP = 16.2f;
    // per-entity blend state, keyed by uuid
    private record State(boolean seated, long since, long seen) {}
    /**
     * This is a plain HashMap, so every read and write must go through the synchronized weight.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    public static final String KING_ID = "saga_king_vegeta";
    static final float CAPE_FORWARD = 1.25f, CAPE_NARROW = 0.5f, CUSHION_TOP = 10.2f;
    static final float CAPE_LIFT = 0.3f, CAPE_OUT = 0.4f, CAPE_YAW = 9f, CAPE_HANG = 3f;

    /** Pose weight from 0 (standing) to 1 (seated), eased over DOWN seconds going down and UP seconds getting up. */
    static synchronized float weight(Entity e) {
        if (e == null) return 0f;
        boolean seated = seated(e);
        long now = System.nanoTime();
        State s = STATES.get(e.m_20148_());
        if (s == null) {
            // The first sighting is backdated by a full span, so the blend is already complete: an
            // entity first seen seated gets weight 1 at once, and one first seen standing gets 0.
            s = new State(seated, now - (long) ((seated ? DOWN : UP) * 1e9), now);
            prune(now);
        } else if (s.seated() != seated) {
            // reversing mid-blend: start the new direction from the current weight
            float w = blend(s, now);
            float span = seated ? DOWN : UP;
            float done = seated ? w : 1f - w;
            // Reversing mid-blend backdates the start so the blend continues from the current
            // weight without a jump. If getting up had reached w 0.5 and the entity sits again,
            // unease(0.5) is 0.5, so since lies 0.5 × 0.45 s = 0.225 s back.
            s = new State(seated, now - (long) (unease(done) * span * 1e9), now);
        } else {
            s = new State(s.seated(), s.since(), now);
        }
        STATES.put(e.m_20148_(), s);
        return blend(s, now);
    }

    private static float blend(State s, long now) {
        // The time is normalised by the span of the current direction only, so t past 1 clamps to
        // a finished blend.
        float t = (now - s.since()) / 1e9f / (s.seated() ? DOWN : UP);
        float e = ease(Mth.m_14036_(t, 0f, 1f));
        return s.seated() ? e : 1f - e;
    }

    static float ease(float t) { // smoothstep
        return t * t * (3 - 2 * t);
    }

    // inverse of ease by bisection
    private static float unease(float e) {
        float lo = 0, hi = 1;
        // 20 halvings pin the inverse to within 2^-20. This relies on ease rising steadily over
        // 0..1.
        for (int i = 0; i < 20; i++) { float m = (lo + hi) / 2; if (ease(m) < e) lo = m; else hi = m; }
        return (lo + hi) / 2;
    }

    private static void prune(long now) {
        // Pruning runs only when a new entity is added and the map holds more than 256 entries. It
        // drops entries not seen for 60 s, so the map can stay above 256 if all are recent.
        if (STATES.size() > 256) STATES.entrySet().removeIf(e -> now - e.getValue().seen() > 1_000_000_000L * 60);
    }

    /**
     * Poses the model's bones for the entity: the player's sit for players, the king's for everything else.
     */
    public static void apply(AnimationProcessor<?> p, Entity e) {
        float w = weight(e);
        // A weight of 0 leaves the bones untouched.
        if (w <= 0f) return;
        if (e instanceof Player) pose(p, PLAYER, w, seated(e), ThroneFit.of(e));
        else pose(p, KING, w, seated(e), null);
    }

    public static void pose(AnimationProcessor<?> p, Sit s, float w, boolean mounting) {
        pose(p, s, w, mounting, null);
    }

    static void pose(AnimationProcessor<?> p, Sit s, float w, boolean mounting, ThroneFit.Fit fit) {
        float lean = s.lean() * 0.017453292F;
        float thigh = fit != null ? fit.thigh() : s.thigh();
        float spread = fit != null ? fit.spread() : s.spread();
        float scale = fit != null ? fit.sy() : 1f;
        // A fit lowers the armrest by fit.up() and divides by fit.sy(). With up 1 and sy 2, this
        // gives 7.6 instead of 16.2.
        float up = fit != null ? (ARMREST_TOP - fit.up()) / scale : ARMREST_TOP;
        set(p.getBone("waist"), lean, 0, 0, w, mounting);
        set(p.getBone("body"), 0, 0, 0, w, mounting);
        for (int side = -1; side <= 1; side += 2) {
            boolean r = side > 0;
            legs(p, r ? "right_leg" : "left_leg", r ? "right_knee" : "left_knee", r ? "__thron_knie_r" : "__thron_knie_l", side, thigh, spread, s.shin(), w, mounting);
            arms(p, r ? "right_arm" : "left_arm", r ? "right_forearm" : "left_forearm", r ? "__thron_ellbogen_r" : "__thron_ellbogen_l", side, s, lean, up, w, mounting);
        }
        cape(p, w, mounting);
    }

    /**
     * Folds the cape over the seat: the root moves forward, the side strips narrow, and each
     * side's lower parts lie flat on the cushion with the end hanging over its front.
     */
    private static void cape(AnimationProcessor<?> p, float w, boolean mounting) {
        var root = p.getBone("cape");
        var upper = p.getBone("cape2");
        var lower = p.getBone("cape3");
        var stub = p.getBone("cape2_r");
        // Without all four shared bones the whole cape is left alone. Each side's own bones are
        // checked separately below.
        if (root == null || upper == null || lower == null || stub == null) return;
        put(root, 0, 0, 0, 0, 0, -CAPE_FORWARD, 1, 1, w, mounting);
        put(upper, 0, 0, 0, 0, 0, 0, 1, 1, w, mounting);
        put(lower, 0, 0, 0, 0, 0, 0, 1, 1, w, mounting);
        for (int side = -1; side <= 1; side += 2) {
            var suffix = side > 0 ? "_r" : "_l";
            var two    = p.getBone("cape2" + suffix);
            var three  = p.getBone("cape3" + suffix);
            var inner  = p.getBone("cape3b" + suffix);
            var end    = p.getBone("cape3c" + suffix);
            if (two == null || three == null || inner == null || end == null) continue;
            var fold = capeFold(inner.getPivotY(), end.getPivotY(), height(end));
            var yaw = -side * CAPE_YAW * 0.017453292F;
            put(two, 0, 0, 0, 0, 0, 0, CAPE_NARROW, 1, w, mounting);
            put(three, 0, 0, 0, 0, 0, 0, CAPE_NARROW, 1, w, mounting);
            // A 90° pitch lays this strip flat. The yaw turns each side the opposite way.
            put(inner, 1.5707964F, yaw, 0, -side * fold[0], fold[1], 0, CAPE_NARROW, 1, w, mounting);
            put(end, 0, 0, 0, -side * fold[2], fold[3], -fold[4], CAPE_NARROW, fold[5], w, mounting);
        }
    }

    /**
     * Offsets for the folded cape: the lying strip's x and y, the end's x, y and z, and the end's y scale.
     */
    static float[] capeFold(float innerPivotY, float endPivotY, float endHeight) {
        // This yaw is CAPE_YAW in radians, written as a literal. It does not follow CAPE_YAW if
        // that constant changes.
        float out = CAPE_OUT, yaw = 0.15707964F;
        float slant = innerPivotY - endPivotY;
        float step = 10.5f;
        // Both the lying strip and the end pivot land at y 10.5 (step), above CUSHION_TOP 10.2,
        // and check requires the two to be equal. With pivots 7.45 and 1.65 and height 0.65, this
        // gives x 1.31, z 5.73 and y scale 3 / 0.65 = 4.6.
        return new float[] { out, step - innerPivotY, out + slant * Mth.m_14031_(yaw), step - endPivotY,
                slant * Mth.m_14089_(yaw), endHeight > 0 ? CAPE_HANG / endHeight : 1f};
    }

    // vertical extent of the bone's mesh in pixels
    private static float height(CoreGeoBone b) {
        if (!(b instanceof GeoBone g) || g.getCubes().isEmpty()) return 0;
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (var cube : g.getCubes()) for (var q : cube.quads()) if (q != null) for (var v : q.vertices()) {
            lo = Math.min(lo, v.position().y() * 16f); hi = Math.max(hi, v.position().y() * 16f);
        }
        // A bone with no cubes or no vertical extent reports 0, which makes capeFold leave the
        // end's y scale at 1.
        return hi > lo ? hi - lo : 0;
    }

    /** Per-axis setter; scale 1 is the resting value. */
    private static void put(CoreGeoBone b, float x, float y, float z, float dx, float dy, float dz, float sx, float sy, float w, boolean mounting) {
        if (b == null) return;
        // When mounting, the blend starts from rest (zero rotation and offset, scale 1) instead of
        // the bone's current animated values.
        float nx = mounting ? 0 : b.getRotX(), ny = mounting ? 0 : b.getRotY(), nz = mounting ? 0 : b.getRotZ();
        float ox = mounting ? 0 : b.getPosX(), oy = mounting ? 0 : b.getPosY(), oz = mounting ? 0 : b.getPosZ();
        float cx = mounting ? 1f : b.getScaleX(), cy = mounting ? 1f : b.getScaleY();
        b.setRotX(nx + (x - nx) * w); b.setRotY(ny + (y - ny) * w); b.setRotZ(nz + (z - nz) * w);
        b.setPosX(ox + (dx - ox) * w); b.setPosY(oy + (dy - oy) * w); b.setPosZ(oz + (dz - oz) * w);
        b.setScaleX(cx + (sx - cx) * w); b.setScaleY(cy + (sy - cy) * w);
    }

    private static void legs(AnimationProcessor<?> p, String hipBone, String kneeGroup, String kneeSuffix, int side, float thigh, float spread, float shin, float w, boolean mounting) {
        float hip = thigh * 0.017453292F;
        set(p.getBone(hipBone), hip, -side * spread * 0.017453292F, 0, w, mounting);
        // the knee undoes the thigh's pitch and adds the shin's own angle
        float knee = shin * 0.017453292F - hip;
        for (var b : joints(p, kneeGroup, kneeSuffix)) set(b, knee, 0, 0, w, mounting);
    }

    private static void arms(AnimationProcessor<?> p, String shoulderBone, String elbowGroup, String elbowSuffix, int side, Sit s, float lean, float up, float w, boolean mounting) {
        var shoulder = p.getBone(shoulderBone);
        var joints = joints(p, elbowGroup, elbowSuffix);
        if (shoulder == null) return;
        // Prefers a bone named like the group or like shoulder + suffix, then the first joint
        // found, and falls back to null when there are none.
        var elbow = joints.stream().filter(b -> b.getName().equals(elbowGroup) || b.getName().equals(shoulderBone + elbowSuffix)).findFirst().orElse(joints.isEmpty() ? null : joints.get(0));
        float elbowY = elbow != null ? elbow.getPivotY() : shoulder.getPivotY() - 4f;
        // Multiplying by the sign of the shoulder's x makes outward positive on both sides. A
        // shoulder pivot at x 0 gives 0.
        float elbowOut = elbow != null ? (elbow.getPivotX() - shoulder.getPivotX()) * Math.signum(shoulder.getPivotX()) : 0;
        // forearm geometry comes off the mesh
        var fore = elbow != null ? forearm(elbow) : new float[]{2f, 6f};
        float drawnTilt = s.armOut() * 0.017453292F;
        // the waist lean turns around y 12, so the shoulder height scales by cos(lean)
        float lift = 12f + (shoulder.getPivotY() - 12f) * Mth.m_14089_(lean);
        float[] a = arm(lift, elbowOut, shoulder.getPivotY() - elbowY, drawnTilt, fore[0], fore[1], up);
        var target = new Matrix3f().rotateZ(side * drawnTilt).rotateX(a[0]);
        // A 90° pitch turns the hanging forearm level, and the droop tips it back down.
        var foreR = new Matrix3f().rotateY(-side * s.forearmOut() * 0.017453292F).rotateX(1.5707964F - a[1]);
        var drawn = new Matrix3f().rotateX(lean);
        // world rotations brought into each bone's parent frame
        var arm = euler(new Matrix3f(drawn).invert().mul(target));
        var fore2 = euler(new Matrix3f(target).invert().mul(foreR));
        set(shoulder, arm.x, arm.y, arm.z, w, mounting);
        for (var joint : joints) set(joint, fore2.x, fore2.y, fore2.z, w, mounting);
    }

    /**
     * ZYX Euler angles of a rotation matrix.
     */
    static Vector3f euler(Matrix3f r) {
        // ZYX order matches the rotateZYX that check uses to rebuild the forearm from these
        // angles.
        return r.getEulerAnglesZYX(new Vector3f());
    }

    /** Half the forearm mesh's depth and the drop from the elbow pivot to the mesh's lowest point. */
    private static float[] forearm(CoreGeoBone elbow) {
        if (!(elbow instanceof GeoBone g) || g.getCubes().isEmpty()) return new float[]{2f, 6f};
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE, base = Float.MAX_VALUE;
        for (var cube : g.getCubes()) for (var q : cube.quads()) if (q != null) for (var v : q.vertices()) {
            lo = Math.min(lo, v.position().z() * 16f);
            hi = Math.max(hi, v.position().z() * 16f);
            base = Math.min(base, v.position().y() * 16f);
        }
        // If the mesh has no depth, the defaults are used. The drop is kept at 1 px or more.
        return hi > lo ? new float[]{(hi - lo) / 2f, Math.max(1f, g.getPivotY() - base)} : new float[]{2f, 6f};
    }

    /**
     * Solves the upper arm's pitch so the forearm rests on the armrest; when the elbow already
     * hangs above it, returns the forearm's droop onto the armrest instead.
     */
    static float[] arm(float shoulderY, float elbowOut, float shoulderToElbow, float tilt, float halfWidth, float anchorDrop) {
        return arm(shoulderY, elbowOut, shoulderToElbow, tilt, halfWidth, anchorDrop, ARMREST_TOP);
    }

    static float[] arm(float shoulderY, float elbowOut, float shoulderToElbow, float tilt, float halfWidth, float anchorDrop, float anchor) {
        // A zero or negative upper-arm length yields no pitch and no droop.
        if (shoulderToElbow <= 0) return new float[]{0, 0};
        float drop = shoulderY - (anchor + halfWidth);
        // qc is the cosine of the upper-arm pitch that puts the elbow at anchor + halfWidth. With
        // 22, 0, 4, 11°, 2 it is 3.8 / 3.9265 = 0.968, about 14.6°, leaving the elbow at 18.2.
        // Values below -1 clamp to a pitch of π.
        float qc = (drop + elbowOut * Mth.m_14031_(tilt)) / (shoulderToElbow * Mth.m_14089_(tilt));
        if (qc <= 1f) return new float[]{(float) Math.acos(Math.max(-1f, qc)), 0};
        // Here the arm hangs straight down and the elbow is still above anchor + halfWidth, so
        // slack is always larger than halfWidth. At m 0 the test holds and the bisection moves up
        // from there.
        float elbowUncapped = shoulderY + elbowOut * Mth.m_14031_(tilt) - shoulderToElbow * Mth.m_14089_(tilt);
        float slack = elbowUncapped - anchor;
        float lo = 0, hi = 1.2f;
        // Finds the droop where anchorDrop·sin + halfWidth·cos uses up the slack, capped at 1.2
        // rad. The king's case in check gives about 0.16 rad.
        for (int i = 0; i < 30; i++) { float m = (lo + hi) / 2; if (slack - anchorDrop * Mth.m_14031_(m) - halfWidth * Mth.m_14089_(m) > 0) lo = m; else hi = m; }
        return new float[]{0, (lo + hi) / 2};
    }

    /**
     * The named bone if the model has it, otherwise every bone whose name ends in the suffix.
     */
    private static List<CoreGeoBone> joints(AnimationProcessor<?> p, String group, String suffix) {
        List<CoreGeoBone> out = new ArrayList<>();
        var one = p.getBone(group);
        if (one != null) {
            out.add(one);
        } else {
            // Several bones may match the suffix, and all of them get the same rotation.
            for (var b : p.getRegisteredBones()) if (b.getName().endsWith(suffix)) out.add(b);
        }
        return out;
    }

    /**
     * Blends the rotation toward the posed one and the position offsets toward zero.
     */
    private static void set(CoreGeoBone b, float x, float y, float z, float w, boolean mounting) {
        if (b == null) return;
        float nx = mounting ? 0 : b.getRotX(), ny = mounting ? 0 : b.getRotY(), nz = mounting ? 0 : b.getRotZ();
        float ox = mounting ? 0 : b.getPosX(), oy = mounting ? 0 : b.getPosY(), oz = mounting ? 0 : b.getPosZ();
        b.setRotX(nx + (x - nx) * w);
        b.setRotY(ny + (y - ny) * w);
        b.setRotZ(nz + (z - nz) * w);
        // Position offsets fade toward zero as w rises and are gone at w 1.
        b.setPosX(ox * (1f - w));
        b.setPosY(oy * (1f - w));
        b.setPosZ(oz * (1f - w));
    }

    // ---- the pure half, checkable by arithmetic ----

    /**
     * Checks the pose math by arithmetic alone, without touching a model; returns what is off.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (ease(0) != 0 || ease(1) != 1 || Math.abs(ease(0.5f) - 0.5f) > 1e-6) wrong.add("ease does not run 0..1");

        // a leg: hip pivot at (1.9, 12, 0), thigh and shin 6 px each
        for (var sit : new Sit[] {PLAYER, KING}) {
            String who = sit == PLAYER ? "player" : "king";
            float th = sit.thigh() * 0.017453292F;
            float sp = -sit.spread() * 0.017453292F;
            var thigh = new Matrix3f().rotateY(sp).rotateX(th);
            var knee = thigh.transform(new Vector3f(0, -6, 0)).add(1.9f, 12, 0);
            var foot = new Matrix3f(thigh).rotateX(sit.shin() * 0.017453292F - th).transform(new Vector3f(0, -6, 0)).add(knee);
            // This is the gap between the mirrored knees less 4 px. The feet are measured the same
            // way.
            float kspread = 2f * knee.x - 4f, fspread = 2f * foot.x - 4f;
            if (kspread < 2 || kspread > 6) wrong.add(who + ": knees " + kspread + " px apart (wanted 2..6: neither pressed together nor splayed)");
            if (fspread < kspread - .5f || fspread > kspread + 3) wrong.add(who + ": feet " + fspread + " px apart against knees " + kspread);
            if (knee.z > -5 || foot.z > knee.z + .5f || Math.abs(knee.y - 12) > 1) wrong.add(who + ": knee at " + knee + ", foot at " + foot + " (thigh not level or shin not hanging forward)");
            if (foot.y < 5.0f || foot.y > 6.8f) wrong.add(who + ": sole at " + foot.y + " px, the footstool's top at 5.8");
        }

        // the player's elbow lands at the armrest plus half the forearm
        float[] a = arm(22, 0, 4, PLAYER.armOut() * 0.017453292F, 2, 6);
        float tPlayer = PLAYER.armOut() * 0.017453292F;
        float ellbow = 22 - 4 * Mth.m_14089_(tPlayer) * (float) Math.cos(a[0]);
        if (Math.abs(ellbow - 18.2f) > 1e-3 || a[1] != 0) wrong.add("player arm: elbow at " + ellbow + ", droop " + a[1]);
        // a short upper arm cannot reach down, so the forearm droops a little instead
        float[] b = arm(22, 1, 3, KING.armOut() * 0.017453292F, 2, 7);
        if (b[0] != 0 || b[1] <= 0 || b[1] > .5f) wrong.add("saga arm: " + b[0] + " / " + b[1]);

        // the forearm must point level, forward and out to its own side
        var upper = new Matrix3f().rotateZ(tPlayer).rotateX(a[0]);
        var foreR = new Matrix3f().rotateY(-PLAYER.forearmOut() * 0.017453292F).rotateX(1.5707964F);
        var foreA = euler(new Matrix3f(upper).invert().mul(foreR));
        var point = new Matrix3f(upper).rotateZYX(foreA.z, foreA.y, foreA.x).transform(new Vector3f(0, -1, 0));
        if (Math.abs(point.y) > 1e-3 || point.z > -.9f || point.x <= 0) wrong.add("forearm points " + point + " (wanted level, forward, out to the right)");

        // the cape fold: lying above the cushion, in front of the body, the end hanging over the front
        float[] f = capeFold(7.45f, 1.65f, 0.65f);
        float r2 = 0.15707964F;
        float backOfDrape = 5.1f + f[0], frontOfDrape = 5.1f + f[2];
        float endOfWall = frontOfDrape + 1.45f * Mth.m_14089_(r2);
        float lying = 7.45f + f[1];
        float nearZ = 1.5f - f[4];
        float floor = 1.65f + f[3] - 0.65f * f[5];
        if (lying <= CUSHION_TOP || backOfDrape <= 5.42f || frontOfDrape <= 6.06f
                || endOfWall >= 8 || nearZ >= -4 || floor <= 5.3f
                || Math.abs((1.65f + f[3]) - lying) > 1e-4f) wrong.add("cape fold: lying at " + lying + " from x " + backOfDrape + " to " +
                frontOfDrape + ".." + endOfWall + ", front at z " + nearZ + ", end down to " + floor);
        return wrong;
    }
}
