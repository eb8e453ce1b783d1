package com.nornelio.dmzsparking.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/**
 * How the Gine's head and body follow what she looks at.
 *
 * <p>All angles are compared wrapped to +-180, so a head and body on either
 * side of the seam are measured by their real distance.
 */
public final class FigureLook {

    /** How far the head may be off the body before the body starts to follow. */
    public static final float BODY_FOLLOWS = 30f;
    /** The most the body turns in a tick. */
    public static final float BODY_SPEED = 4f;
    /** A follow distance no head can reach: the body stays where it is. */
    public static final float BODY_FIXED = 360f;

    private FigureLook() {}

    /**
     * Turns the body toward the head (server side only), sets the body rotation
     * to the mob's yaw and holds the head within its limit of the body.
     */
    public static void turn(Mob mob, float followDegrees) {
        if (!mob.m_9236_().m_5776_()) {
            // The body follows steadily, at most BODY_SPEED a tick the short way round.
            float body = body(mob.m_146908_(), mob.f_20885_, followDegrees, BODY_SPEED);
            if (body != mob.m_146908_()) mob.m_146922_(body);
        }
        mob.f_20883_ = mob.m_146908_();
        mob.f_20885_ = head(mob.f_20885_, mob.f_20883_, mob.m_8085_());
    }

    /**
     * Where the head ends up: the head's distance from the body, held in
     * +-limit on the head's side. With the head at -170 and the body at 170
     * the distance is 20, not 340.
     */
    public static float head(float head, float reference, float limit) {
        float off = Mth.m_14177_(head - reference);
        return Math.abs(off) <= limit ? head : reference + Math.signum(off) * limit;
    }

    /** The body steps toward the head once it is {@code follow} away, at most {@code speed} a tick the short way round. */
    public static float body(float body, float head, float follow, float speed) {
        float off = Mth.m_14177_(head - body);
        if (Math.abs(off) <= follow) return body;
        return body + Mth.m_14036_(off - Math.signum(off) * follow, -speed, speed);
    }

    /**
     * Checks the head limit and the body's following across the +-180 seam;
     * returns a description of every case that fails.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        if (head(-170, 170, 75) != -170) wrong.add("a head 20 degrees off across +-180 is clamped as if 340 off");
        if (Math.abs(Mth.m_14177_(head(-60, 170, 75) - 245)) > 0.001f) wrong.add("a head 130 degrees off across +-180 is not held at 75 on its own side");
        if (head(-100, 0, 75) != -75 || head(100, 0, 75) != 75 || head(75, 0, 75) != 75) wrong.add("the head limit is not 75 degrees each way, edge included");
        if (head(180, 0, 75) != head(180, 0, 75) || Math.abs(head(180, 0, 75)) != 75) wrong.add("a head straight behind is not held at the limit");

        // The body: still inside its reach, following when outside it, at most 4 per tick.
        if (body(0, 30, 30, 4) != 0 || body(0, 40, 30, 4) != 4
                || body(0, 32, 30, 4) != 2 || body(0, -100, 30, 4) != -4)
            wrong.add("the body does not follow a head past 30 degrees by at most 4 a tick, the short way");

        if (body(170, -150, 30, 4) != 174) wrong.add("the body turns the long way round across +-180");

        // A body that does not turn stays put whatever the head is doing.
        if (body(0, 180, 360, 4) != 0 || body(0, 75, 360, 4) != 0) wrong.add("a fixed body turns");
        return wrong;
    }
}
