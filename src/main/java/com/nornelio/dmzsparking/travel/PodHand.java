package com.nornelio.dmzsparking.travel;

import com.nornelio.dmzsparking.space.StarSystem;

import net.minecraft.world.phys.Vec3;

/**
 * Hand steering of a pod in space, and the move budget of the player who steers it.
 */
public final class PodHand {
    private PodHand() {}

    /** Top speed per tick of a hand-steered pod. */
    public static final double HAND_LIMIT = 9.9D;

    /** Least move budget of a player steering his own pod by hand in space. */
    public static final double MOVE_BUDGET = 49005.0D;

    /**
     * The vanilla budget, raised to at least {@link #MOVE_BUDGET} when the player steers his own
     * pod by hand in space.
     */
    public static double moveBudget(boolean ownPodByHandInSpace, double vanillaBudget) {
        // The budget is only ever raised, never lowered below the vanilla one.
        return ownPodByHandInSpace ? Math.max(vanillaBudget, MOVE_BUDGET) : vanillaBudget;
    }

    /** A move scaled so that it can be checked against the vanilla budget of 100. */
    public static double scaledMove(boolean ownPodByHandInSpace, double moved) {
        // Dividing by the raised budget shrinks the move: with the flag set, a move of 49005
        // becomes 100; without it the move is unchanged.
        return moved * 100.0D / moveBudget(ownPodByHandInSpace, 100.0D);
    }

    /**
     * One tick of hand steering. Without input the pod coasts and slowly loses speed; input
     * against the motion brakes; otherwise the heading turns toward the input and the speed
     * rises to a cap (9 when pushing forward, 3 otherwise). The result goes through
     * {@link StarSystem#guard} and is clamped to {@link #HAND_LIMIT}.
     *
     * @return {velocity, position} after the tick
     */
    public static Vec3[] steer(Vec3 pos, Vec3 velocity, Vec3 look,
                               double forward, double right, double up, double dayTime) {
        Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // Looking straight up or down leaves no horizontal heading, so +x serves as the side
        // direction.
        Vec3 side = flat.m_82556_() < 1.0E-6D
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : new Vec3(-flat.f_82481_, 0.0D, flat.f_82479_).m_82541_();
        Vec3 wish = look.m_82490_(forward).m_82549_(side.m_82490_(right)).m_82520_(0.0D, up, 0.0D);

        double speed = velocity.m_82553_();
        Vec3 dir = speed > 1.0E-6D ? velocity.m_82490_(1.0D / speed) : Vec3.f_82478_;
        Vec3 v;
        if (wish.m_82556_() < 1.0E-4D) {
            // no input: above 9 the speed falls back toward 9, below it it bleeds off slowly
            speed = speed > 9.0D ? Math.max(9.0D,
                    Math.min(speed * 0.90D, HAND_LIMIT)) : speed * 0.98D;
            v = dir.m_82490_(speed);
        } else {
            // "Against" means more than 120 degrees between motion and input (cosine below -0.5).
            boolean against = speed > 1.0E-6D && dir.m_82526_(wish.m_82541_()) < -0.5D;
            // At 0.5 or less, opposing input does not brake but turns the heading straight to the
            // input.
            if (against && speed > 0.5D) {
                // input against the motion: brake
                v = dir.m_82490_(Math.max(0.0D, speed - 0.45D));
            } else {
                // the heading turns three tenths of the way toward the input each tick
                Vec3 heading = (speed <= 1.0E-6D || against)
                        ? wish.m_82541_()
                        : dir.m_82490_(0.7D).m_82549_(wish.m_82541_().m_82490_(0.3D));
                // If motion and input nearly cancel in the blend, the input direction is used to
                // keep the heading a unit vector.
                heading = heading.m_82556_() < 1.0E-8D ? wish.m_82541_() : heading.m_82541_();
                double cap = forward > 0.01 ? 9.0D : 3.0D;
                speed = speed > cap
                        ? Math.max(cap, Math.min(speed * 0.90D, HAND_LIMIT))
                        : Math.min(cap, speed + 0.2D);
                v = heading.m_82490_(speed);
            }
        }
        v = StarSystem.guard(pos, v, dayTime);
        double s = v.m_82553_();
        // Clamped after guard, so the returned velocity never exceeds HAND_LIMIT whatever guard
        // returns.
        if (s > HAND_LIMIT) v = v.m_82490_(HAND_LIMIT / s);
        return new Vec3[] { v, pos.m_82549_(v) };
    }

    /**
     * {@link #steer} with the velocity scaled down by {@code k} and the result scaled back up,
     * clamped again to {@link #HAND_LIMIT}.
     */
    public static Vec3[] steerScaled(Vec3 pos, Vec3 velocity, Vec3 look,
                                     double forward, double right, double up, double dayTime, double k) {
        // k must not be zero, since the velocity is divided by it. With k = 2, a velocity of 18 is
        // steered at 9, scaled back to 18 and clamped to 9.9.
        Vec3[] r = steer(pos, velocity.m_82490_(1.0D / k), look, forward, right, up, dayTime);
        Vec3 v = r[0].m_82490_(k);
        double s = v.m_82553_();
        if (s > HAND_LIMIT) v = v.m_82490_(HAND_LIMIT / s);
        return new Vec3[] { v, pos.m_82549_(v) };
    }
}
