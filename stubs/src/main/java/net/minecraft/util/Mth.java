// Stand-in for Minecraft 1.20.1's net.minecraft.util.Mth (Minecraft can't be had here).
package net.minecraft.util;

/** Small maths helpers. Angles are in degrees where named so, else radians. */
public final class Mth {
    public static final float HALF_PI = (float) (Math.PI / 2.0);

    private Mth() {
    }

    public static float m_14031_(float radians) {
        return (float) Math.sin(radians);
    }

    public static float sin(float radians) {
        return m_14031_(radians);
    }

    public static float m_14089_(float radians) {
        return (float) Math.cos(radians);
    }

    public static float cos(float radians) {
        return m_14089_(radians);
    }

    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    public static double atan2(double y, double x) {
        return m_14136_(y, x);
    }

    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    public static int m_14165_(double value) {
        return (int) Math.ceil(value);
    }

    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int clamp(int value, int min, int max) {
        return m_14045_(value, min, max);
    }

    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float m_14179_(float t, float from, float to) {
        return from + t * (to - from);
    }

    public static double m_14139_(double t, double from, double to) {
        return from + t * (to - from);
    }

    public static double lerp(double t, double from, double to) {
        return m_14139_(t, from, to);
    }

    /** An angle in degrees brought into [-180, 180). */
    public static float m_14177_(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    /** Interpolates between two angles (degrees) the short way round. */
    public static float m_14189_(float t, float from, float to) {
        return from + t * m_14177_(to - from);
    }

    /** Turns an angle (degrees) toward a target by at most maxStep. */
    public static float m_14148_(float current, float target, float maxStep) {
        float delta = m_14036_(m_14177_(target - current), -maxStep, maxStep);
        return current + delta;
    }

    public static double m_144952_(double value) {
        return value * value;
    }

    /** The ceiling of log2 of the value. */
    public static int m_14163_(int value) {
        int pow = value <= 1 ? 1 : Integer.highestOneBit(value - 1) << 1;
        return 31 - Integer.numberOfLeadingZeros(pow);
    }

    /** Integer division rounding up (for positive divisors). */
    public static int m_14042_(int value, int divisor) {
        return -Math.floorDiv(-value, divisor);
    }
}
