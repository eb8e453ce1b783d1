// Stand-in for Mojang's com.mojang.math.Axis from Minecraft 1.20.1 (Minecraft can't be had here).
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A rotation axis: makes quaternions turning about it. */
@FunctionalInterface
public interface Axis {
    Axis f_252529_ = angle -> new Quaternionf().rotationX(angle);
    Axis XP = f_252529_;
    Axis f_252436_ = angle -> new Quaternionf().rotationY(angle);
    Axis YP = f_252436_;
    Axis f_252403_ = angle -> new Quaternionf().rotationZ(angle);
    Axis ZP = f_252403_;

    /** A rotation about an arbitrary axis. */
    static Axis of(Vector3f axis) {
        return angle -> new Quaternionf().rotationAxis(angle, axis);
    }

    /** The rotation by an angle in radians. */
    Quaternionf m_252961_(float radians);

    default Quaternionf rotation(float radians) {
        return m_252961_(radians);
    }

    /** The rotation by an angle in degrees. */
    default Quaternionf m_252977_(float degrees) {
        return m_252961_(degrees * ((float) Math.PI / 180.0F));
    }

    default Quaternionf rotationDegrees(float degrees) {
        return m_252977_(degrees);
    }
}
