package com.nornelio.dmzsparking.client.lockon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Aiming geometry for target selection: candidates are ranked by how centred they are on the
 * direction the player is facing rather than by raw distance.
 */
public final class LockOnAim {

    private LockOnAim() {
    }

    /**
     * Angle in radians between the aim direction and the bearing to the centre of {@code box}.
     *
     * <p>A box that contains {@code eye}, or that the ray from {@code eye}, {@code maxRange} long
     * along {@code look}, touches scores {@code 0.0}.
     *
     * @return {@code 0.0} when the eye is inside the box or the ray meets it, the crosshair's angular
     *         distance to the box centre otherwise
     */
    public static double angle(Vec3 eye, Vec3 look, AABB box, double maxRange) {
        // Only a box the ray misses gets a real angle. Any box the ray hits counts as dead centre,
        // so a large or close box is not penalised for its centre sitting off the crosshair.
        if (!box.m_82390_(eye) && box.m_82371_(eye, eye.m_82549_(look.m_82490_(maxRange))).isEmpty()) {
            Vec3 delta = box.m_82399_().m_82546_(eye);
            double len = delta.m_82553_();
            // A centre within 0.001 of the eye has no usable direction, and dividing by len would
            // blow up.
            if (len < 0.001) {
                return 0.0;
            }
            // look must be unit length for this to be a cosine. Example: look (0,0,1) and a centre
            // at (1,0,1) from the eye give cos 0.707, about 0.785 rad.
            double cos = look.m_82526_(delta.m_82490_(1.0 / len));
            // Rounding can push the dot product just past +-1, where acos returns NaN.
            return Math.acos(Mth.m_14008_(cos, -1.0, 1.0));
        }
        return 0.0;
    }

    /**
     * Self check. Empty list == pass. Tested with eyes outside their box.
     */
    public static java.util.List<String> check() {
        java.util.List<String> errors = new java.util.ArrayList<>();

        Vec3 eye = new Vec3(0, 1.62, 0);
        Vec3 look = new Vec3(0, 0, 1); // facing +Z
        AABB dead = new AABB(-0.3, 0, 3.0, 0.3, 1.8, 3.6);
        AABB far = new AABB(-0.3, 0, 8.0, 0.3, 1.8, 8.6);

        // A box under the crosshair scores exactly zero.
        if (angle(eye, look, dead, 30) != 0.0 || angle(eye, look, far, 30) != 0.0) {
            errors.add("lock-on: a crosshair on a hitbox is not dead centre");
        }
        // A box off to the side is penalized, and one beyond reach is not "aimed at" at all.
        Vec3 side = new Vec3(0.3, 0, 1).m_82541_();
        if (angle(eye, side, dead, 30) <= 0.0 || angle(eye, look, dead, 2.0) <= 0.0) {
            errors.add("lock-on: a box beside the crosshair or out of reach counts as aimed at");
        }
        return errors;
    }
}
