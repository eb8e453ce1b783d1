package com.nornelio.dmzsparking.story;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix3f;
import org.joml.Vector3f;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;

/**
 * Writes story postures onto a figure's GeckoLib bones, blending them in and
 * out, and plays the one-off slap.
 */
public final class MomentPose {

    /**
     * PoseS2C sends these by ordinal. Reordering or inserting values changes what a received byte
     * means.
     */
    public enum Posture { NONE, BOW, KNEEL, LIE, SLAP }

    /**
     * Angles in degrees about the bone's own axes, and a position offset.
     */
    record Turn(float x, float y, float z, float px, float py, float pz) {
        static Turn rot(float x, float y, float z) {
            return new Turn(x, y, z, 0, 0, 0);
        }
    }

    /** Seconds to blend a posture out. */
    static final float OUT = 0.5f;

    /** Seconds to blend a posture in. */
    static final float IN = 0.6f;

    /** Seconds of the slap's wind-up. */
    static final float WIND = 0.2f;

    /** Seconds of the slap's strike and of its return. */
    static final float STRIKE = 0.15f;
    static final float BACK = 0.15f;

    /** Amplitude in degrees and frequency of the bow's tremble. */
    static final float TREMBLE = 1.2f;
    static final float TREMBLE_HZ = 7f;

    /*
     * Keys are the model's bone names.
     */

    static final Map<String, Turn> BOW = Map.of(
            "waist", Turn.rot(-18, 0, 0),
            "head", Turn.rot(-40, 0, 0),
            "right_arm", Turn.rot(-25, 0, 10),
            "left_arm", Turn.rot(-25, 0, -10));

    /*
     * Knees on the floor: the left leg kneels forward, the right knee is
     * folded back.
     */
    static final Map<String, Turn> KNEEL = Map.ofEntries(
            Map.entry("left_leg", Turn.rot(90, 0, -5)),
            Map.entry("left_knee", Turn.rot(-90, 0, 0)),
            Map.entry("right_leg", Turn.rot(-5, 0, 5)),
            Map.entry("right_knee", Turn.rot(-85, 0, 0)),
            Map.entry("waist", Turn.rot(-18, 0, 0)),
            Map.entry("head", Turn.rot(-25, 0, 0)),
            Map.entry("right_arm", Turn.rot(45, 0, 5)),
            Map.entry("right_forearm", Turn.rot(20, 0, 0)),
            Map.entry("left_arm", Turn.rot(15, 0, -10)),
            Map.entry("left_forearm", Turn.rot(30, 0, 0)));

    /**
     * Lying flat: the root is turned onto the floor and lifted, the limbs
     * spread a little.
     */
    static final Map<String, Turn> LIE = Map.ofEntries(
            Map.entry("root", new Turn(90, 0, 0, 0, 2, 0)),
            Map.entry("right_arm", Turn.rot(0, 0, 25)),
            Map.entry("left_arm", Turn.rot(0, 0, -25)),
            Map.entry("right_forearm", Turn.rot(10, 0, 0)),
            Map.entry("left_forearm", Turn.rot(10, 0, 0)),
            Map.entry("head", Turn.rot(0, 25, 0)),
            Map.entry("right_leg", Turn.rot(0, 0, 6)),
            Map.entry("left_leg", Turn.rot(0, 0, -4)));

    /** The slap's wind-up. */
    static final Map<String, Turn> SLAP_WIND = Map.of(
            "right_arm", Turn.rot(20, 0, 70),
            "waist", Turn.rot(0, -15, 0));

    /** The slap's hit. */
    static final Map<String, Turn> SLAP_HIT = Map.of(
            "waist", Turn.rot(-8, 28, 0),
            "head", Turn.rot(12, -24, 0),
            "right_arm", Turn.rot(80, 0, -15),
            "right_forearm", Turn.rot(0, 0, 0),
            "left_arm", Turn.rot(-15, 0, -12),
            "left_forearm", Turn.rot(25, 0, 0));

    /** No bone posed. */
    static final Map<String, Turn> REST = Map.of();

    static Map<String, Turn> shape(Posture posture) {
        return switch (posture) {
            case BOW -> BOW;
            case KNEEL -> KNEEL;
            case LIE -> LIE;
            // The slap is posed by slap(), not from here.
            case SLAP, NONE -> REST;
        };
    }

    /**
     * How far the root is lowered for a kneel: the right knee's pivot height,
     * or 6 when there is none.
     */
    static float shin(AnimationProcessor<?> bones) {
        var knee = bones.getBone("right_knee");
        // 6 is used when the bone is missing or its pivot is not above zero.
        return knee != null && knee.getPivotY() > 0 ? knee.getPivotY() : 6f;
    }

    /**
     * since is the System.nanoTime() at which the current blend, in or out, began.
     */
    private record State(Posture posture, boolean on, long since, long seen) {}

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private static final Map<UUID, Long> SLAPS = new ConcurrentHashMap<>();

    private MomentPose() {}

    /**
     * Applies a posture order from the server.
     *
     * <p>Repeating the posture already held changes nothing. NONE stands the
     * figure up from wherever its blend had got to. A slap starts at once and
     * runs out by itself.
     *
     * @param atOnce whether the posture starts fully blended in
     */
    public static void hold(UUID figure, Posture posture, boolean atOnce) {
        // Blends use real time, not game ticks.
        long now = System.nanoTime();
        if (posture == Posture.SLAP) {
            // A new slap restarts one already running.
            SLAPS.put(figure, now);
            return;
        }
        var was = STATES.get(figure);
        if (posture == Posture.NONE) {
            // Nothing to stand up from when no posture is on or it is already leaving.
            if (was == null || !was.on) return;
            // Start the blend out at the height the blend in had reached.
            float done = 1f - weight(was, now);
            STATES.put(figure, new State(was.posture, false,
                    now - (long) (unease(done) * OUT * 1_000_000_000.0), now));
            return;
        }
        // Only an identical repeat is ignored. A different posture starts its own blend from
        // weight 0.
        if (was != null && was.on && was.posture == posture) {
            return;
        }
        // Backdating since by WARM, at least IN seconds, makes weight clamp to 1 from the first
        // frame.
        STATES.put(figure, new State(posture, true, atOnce ? now - WARM : now, now));
    }

    /** The blend-in time in nanoseconds, so a posture given at once starts fully in. */
    private static final long WARM = 600_000_023L;

    public static void clear() {
        STATES.clear();
        SLAPS.clear();
    }

    /** True while a posture or a slap is on the figure. */
    public static boolean active(Entity entity) {
        // A finished blend or slap still counts until apply() next removes it for this figure.
        return entity != null && (STATES.containsKey(entity.m_20148_())
                || SLAPS.containsKey(entity.m_20148_()));
    }

    /** How far the posture is blended in: 0 not at all, 1 fully. */
    static float weight(State s, long now) {
        // Example: 0.3 s into a blend in gives t = 0.5 and, after easing, a weight of 0.5.
        float t = (now - s.since) / 1_000_000_000f / (s.on ? IN : OUT);
        float e = ease(Mth.m_14036_(t, 0f, 1f));
        return s.on ? e : 1f - e;
    }

    /** Smoothstep. */
    static float ease(float t) {
        // Maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        return t * t * (3 - 2 * t);
    }

    /** The inverse of {@link #ease}, found by bisection. */
    private static float unease(float e) {
        float lo = 0f, hi = 1f;
        // Valid because ease rises steadily on 0..1. Twenty halvings narrow the answer to about
        // 1e-6.
        for (int i = 0; i < 20; i++) {
            float mid = (lo + hi) / 2;
            if (ease(mid) < e) lo = mid; else hi = mid;
        }
        return (lo + hi) / 2;
    }

    public static void apply(AnimationProcessor<?> bones, Entity entity) {
        UUID id = entity.m_20148_();
        long now = System.nanoTime();

        var s = STATES.get(id);
        if (s != null) {
            float w = weight(s, now);
            // A finished blend out is dropped. The two-argument remove keeps a new hold that
            // arrived meanwhile.
            if (!s.on && w <= 0f) {
                STATES.remove(id, s);
            } else {
                // Only a kneel lowers the root, by the shin height.
                pose(bones, shape(s.posture), w, s.posture == Posture.KNEEL
                        ? shin(bones) : 0f);
                if (s.posture == Posture.BOW) {
                    // A small tremble on the waist and head while bowing.
                    float shake = TREMBLE * w * Mth.m_14031_(
                            (now % 1_000_000_000L) / 1_000_000_000f * 6.2831855f * TREMBLE_HZ)
                            * 0.017453292f;
                    // Added after pose(), so the tremble sits on top of the bow.
                    add(bones.getBone("waist"), shake);
                    add(bones.getBone("head"), shake * 0.5f);
                }
            }
        }

        var slap = SLAPS.get(id);
        if (slap != null) {
            float t = (now - slap) / 1_000_000_000f;
            // The slap is over after wind-up, strike and return.
            if (t >= WIND + STRIKE + BACK) {
                SLAPS.remove(id, slap);
            } else {
                // Posed after the posture, so on shared bones the slap wins.
                slap(bones, t);
            }
        }
    }

    /**
     * The slap at {@code t} seconds: wind-up, strike from wind-up to hit, then
     * back to rest.
     */
    static void slap(AnimationProcessor<?> bones, float t) {
        if (t < WIND) {
            // The wind-up blends in from whatever the bones hold at the time.
            pose(bones, SLAP_WIND, ease(t / WIND), 0f);
        } else if (t < WIND + STRIKE) {
            float k = ease((t - WIND) / STRIKE);
            // At k = 0.5 the right arm's Z is 27.5, halfway between 70 and -15.
            pose(bones, mix(SLAP_WIND, SLAP_HIT, k), 1f, 0f);
        } else {
            float k = ease((t - WIND - STRIKE) / BACK);
            // The return fades the hit out towards the bones' current values.
            pose(bones, SLAP_HIT, 1f - k, 0f);
        }
    }

    /** Two postures, angle by angle. A bone present in only one is at rest in
     * the other. */
    static Map<String, Turn> mix(Map<String, Turn> a, Map<String, Turn> b, float k) {
        Map<String, Turn> out = new HashMap<>();
        Set<String> names = new HashSet<>(a.keySet());
        names.addAll(b.keySet());
        // Used for a bone missing from one side, so it blends to or from rest.
        Turn zero = Turn.rot(0, 0, 0);
        for (String n : names) {
            var p = a.getOrDefault(n, zero);
            var q = b.getOrDefault(n, zero);
            out.put(n, new Turn(p.x + (q.x - p.x) * k, p.y + (q.y - p.y) * k, p.z + (q.z - p.z) * k,
                    p.px + (q.px - p.px) * k, p.py + (q.py - p.py) * k, p.pz + (q.pz - p.pz) * k));
        }
        return out;
    }

    /** Writes a shape over the current bones with weight {@code w}. */
    private static void pose(AnimationProcessor<?> bones, Map<String, Turn> shape, float w, float drop) {
        for (var e : shape.entrySet()) {
            set(bones.getBone(e.getKey()), e.getValue(), 0f, w);
        }
        // Lowers the root by the drop.
        if (drop > 0f) set(bones.getBone("root"),
                shape.getOrDefault("root", Turn.rot(0, 0, 0)), -drop, w);
    }

    private static void set(CoreGeoBone bone, Turn t, float lift, float w) {
        // With a weight of zero or less the bone is left as it is.
        if (bone == null || w <= 0f) return;
        // Blends from the bone's current values towards its rest plus the turn.
        var rest = bone.getInitialSnapshot();
        // Degrees to radians.
        final float r = 0.017453292f;
        bone.setRotX(blend(bone.getRotX(), rest.getRotX() + t.x * r, w));
        bone.setRotY(blend(bone.getRotY(), rest.getRotY() + t.y * r, w));
        bone.setRotZ(blend(bone.getRotZ(), rest.getRotZ() + t.z * r, w));
        // px is subtracted, so a positive px moves the bone towards negative X; py and pz are
        // added.
        bone.setPosX(blend(bone.getPosX(), rest.getOffsetX() - t.px, w));
        // pose() passes -drop as lift, so the root moves down.
        bone.setPosY(blend(bone.getPosY(), rest.getOffsetY() + t.py + lift, w));
        bone.setPosZ(blend(bone.getPosZ(), rest.getOffsetZ() + t.pz, w));
    }

    private static float blend(float from, float to, float w) {
        // A weight of 1 lands on the target, and 0 keeps the current value.
        return from + (to - from) * w;
    }

    /** Adds to a bone's X rotation. */
    private static void add(CoreGeoBone bone, float x) {
        if (bone != null) bone.setRotX(bone.getRotX() + x);
    }

    /**
     * Checks the blend curves and the geometry of the postures, and returns
     * what is wrong.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        if (ease(0f) != 0f || ease(1f) != 1f || Math.abs(ease(0.5f) - 0.5f) > 1e-6)
            wrong.add("pose: ease does not run 0..1");
        long now = System.nanoTime();
        var in = new State(Posture.KNEEL, true, now - (long) (IN * 1E09), now);
        // Halfway through IN, t is 0.5, and ease(0.5) = 0.5.
        var half = new State(Posture.KNEEL, true, now - (long) (IN * 0.5E09), now);
        var out = new State(Posture.KNEEL, false, now - (long) (OUT * 1_000_000_000), now);
        var fresh = new State(Posture.KNEEL, true, now, now);
        if (weight(in, now) != 1f || weight(out, now) != 0f || weight(fresh, now) != 0f
                || Math.abs(weight(half, now) - 0.5f) > 0.001)
            wrong.add("pose: blend in/out does not run 0..1 over 0.6 / 0.5 s");

        /*
         * Standing up mid-kneel must start from the height already reached.
         */
        float done = 1f - weight(half, now);
        var leaving = new State(Posture.KNEEL, false,
                now - (long) (unease(done) * OUT * 1E09), now);
        if (Math.abs(weight(leaving, now) - weight(half, now)) > 0.01f)
            wrong.add("pose: standing up mid-kneel jumps from " + weight(half, now)
                    + " to " + weight(leaving, now));

        // Knees and feet of the kneel, with the hips lowered by a shin of 6.
        float drop = 6f;
        // The hip sits at 12 and the thigh runs 6 down. A right leg turned -5 degrees about X ends
        // about 5.98 below the hip, which gives a knee y near 0.02 after the 6 drop.
        var rKnee = turn(KNEEL.get("right_leg"), 0, -6, 0).add(0, 12 - drop, 0);
        var rFoot = turnAll(new Turn[]{KNEEL.get("right_leg"), KNEEL.get("right_knee")}, 0, -6, 0).add(rKnee);
        var lKnee = turn(KNEEL.get("left_leg"), 0, -6, 0).add(0, 12 - drop, 0);
        var lFoot = turnAll(new Turn[]{KNEEL.get("left_leg"), KNEEL.get("left_knee")}, 0, -6, 0).add(lKnee);
        if (Math.abs(rKnee.y) > 0.6f || rFoot.z < 3f || Math.abs(lFoot.y) > 0.6f
                || Math.abs(lFoot.z - lKnee.z) > 1f || lKnee.z > -4f)
            wrong.add("pose: kneel puts the right knee at " + rKnee + " (foot " + rFoot
                    + "), the left foot at " + lFoot + " under " + lKnee);

        // 90 degrees about X carries (0, 24, 0) to (0, 0, 24) and (0, 0, -1) to (0, 1, 0).
        Vector3f top = turn(LIE.get("root"), 0, 24, 0);
        Vector3f front = turn(LIE.get("root"), 0, 0, -1);
        if (Math.abs(top.y) > 0.01f || top.z < 23f || front.y < 0.99f)
            wrong.add("pose: the lie leaves the head at " + top + ", the front facing " + front);

        Vector3f hand = turn(SLAP_HIT.get("right_arm"), 0, -1, 0);
        Vector3f shoulder = turn(SLAP_HIT.get("waist"), 1, 0, 0);
        Vector3f wound = turn(SLAP_WIND.get("right_arm"), 0, -1, 0);
        Vector3f back = turn(SLAP_WIND.get("waist"), 1, 0, 0);
        if (hand.z > -0.9f || hand.x > 0.0f || shoulder.z >= 0.0f
                || wound.x < 0.8f || back.z <= 0.0f)
            wrong.add("pose: the slap hits with the hand at " + hand
                    + " (shoulder " + shoulder + "), winds up to " + wound
                    + " (shoulder " + back + ")");

        // The strike is a blend between wind-up and hit.
        var mid = mix(SLAP_WIND, SLAP_HIT, 0.5f);
        // Expected values are the midpoints: right_arm Z is (70 - 15) / 2 = 27.5 and head Y is (0
        // - 24) / 2 = -12.
        if (Math.abs(mid.get("right_arm").z - 27.5f) > 0.001
                || Math.abs(mid.get("head").y + 12f) > 0.001)
            wrong.add("pose: the strike does not run between wind-up and hit");

        for (String knee : new String[]{"left_knee", "right_knee"}) {
            if (LIE.containsKey(knee) && LIE.get(knee).x < 0.0f)
                wrong.add("pose: the lie bends " + knee
                        + " - its wedge would show the sole's colour on the knee");
        }
        // Compares identity: shape() returns the very map constants.
        if (shape(Posture.NONE) != REST || shape(Posture.SLAP) != REST || shape(Posture.LIE) != LIE)
            wrong.add("pose: a posture without a shape poses something");

        return wrong;
    }

    /**
     * Turns a point through one turn: Z, then Y, then X.
     */
    private static Vector3f turn(Turn t, float x, float y, float z) {
        return turnAll(new Turn[]{t}, x, y, z);
    }

    /** Turns a point through a chain of turns, outermost first. */
    private static Vector3f turnAll(Turn[] chain, float x, float y, float z) {
        var m = new Matrix3f();
        for (var t : chain)
            m.rotateZ(t.z * 0.017453292f).rotateY(t.y * 0.017453292f).rotateX(t.x * 0.017453292f);
        return m.transform(new Vector3f(x, y, z));
    }
}
