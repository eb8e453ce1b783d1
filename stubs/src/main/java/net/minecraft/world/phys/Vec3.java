// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.Vec3 (Minecraft can't be had here).
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

/** An immutable 3D vector of doubles. Both the SRG and the mapped names are here; they do the same. */
public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);
    /** SRG name of {@link #ZERO}. */
    public static final Vec3 f_82478_ = ZERO;

    public final double x;
    public final double y;
    public final double z;
    /** SRG names of x, y, z (same values). */
    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
    }

    public Vec3(org.joml.Vector3f v) {
        this(v.x(), v.y(), v.z());
    }

    // ---- factories ----
    public static Vec3 atLowerCornerOf(Vec3i p) { return new Vec3(p.m_123341_(), p.m_123342_(), p.m_123343_()); }
    public static Vec3 m_82528_(Vec3i p) { return atLowerCornerOf(p); }

    public static Vec3 atLowerCornerWithOffset(Vec3i p, double dx, double dy, double dz) {
        return new Vec3(p.m_123341_() + dx, p.m_123342_() + dy, p.m_123343_() + dz);
    }

    public static Vec3 atCenterOf(Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5); }
    public static Vec3 m_82512_(Vec3i p) { return atCenterOf(p); }

    public static Vec3 atBottomCenterOf(Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5); }
    public static Vec3 m_82539_(Vec3i p) { return atBottomCenterOf(p); }

    public static Vec3 upFromBottomCenterOf(Vec3i p, double up) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + up, p.m_123343_() + 0.5); }

    /** Unit vector looking along pitch (xRot) and yaw (yRot), in degrees. */
    public static Vec3 directionFromRotation(float pitch, float yaw) {
        // Exact double Math.cos and Math.sin are used here, unlike Minecraft, which works in float
        // with its lookup-table sine, so the vector can differ slightly from the game's.
        double f = Math.cos(-yaw * (Math.PI / 180.0) - Math.PI);
        double f1 = Math.sin(-yaw * (Math.PI / 180.0) - Math.PI);
        double f2 = -Math.cos(-pitch * (Math.PI / 180.0));
        double f3 = Math.sin(-pitch * (Math.PI / 180.0));
        return new Vec3(f1 * f2, f3, f * f2);
    }
    public static Vec3 m_82498_(float pitch, float yaw) { return directionFromRotation(pitch, yaw); }

    public static Vec3 directionFromRotation(Vec2 rot) { return directionFromRotation(rot.x, rot.y); }

    public static Vec3 fromRGB24(int rgb) {
        return new Vec3(((rgb >> 16) & 255) / 255.0, ((rgb >> 8) & 255) / 255.0, (rgb & 255) / 255.0);
    }

    // ---- accessors ----
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }

    public double get(net.minecraft.core.Direction.Axis axis) {
        switch (axis) {
            case X: return x;
            case Y: return y;
            default: return z;
        }
    }

    public Vec3 with(net.minecraft.core.Direction.Axis axis, double v) {
        switch (axis) {
            case X: return new Vec3(v, y, z);
            case Y: return new Vec3(x, v, z);
            default: return new Vec3(x, y, v);
        }
    }
    public Vec3 m_193103_(net.minecraft.core.Direction.Axis axis, double v) { return with(axis, v); }

    // ---- arithmetic ----
    public Vec3 vectorTo(Vec3 o) { return new Vec3(o.x - x, o.y - y, o.z - z); }

    public Vec3 normalize() {
        double len = Math.sqrt(x * x + y * y + z * z);
        return len < 1.0E-4 ? ZERO : new Vec3(x / len, y / len, z / len);
    }
    public Vec3 m_82541_() { return normalize(); }

    public double dot(Vec3 o) { return x * o.x + y * o.y + z * o.z; }
    public double m_82526_(Vec3 o) { return dot(o); }

    public Vec3 cross(Vec3 o) { return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
    public Vec3 m_82537_(Vec3 o) { return cross(o); }

    public Vec3 subtract(Vec3 o) { return subtract(o.x, o.y, o.z); }
    public Vec3 m_82546_(Vec3 o) { return subtract(o); }
    public Vec3 subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }
    public Vec3 m_82492_(double dx, double dy, double dz) { return subtract(dx, dy, dz); }

    public Vec3 add(Vec3 o) { return add(o.x, o.y, o.z); }
    public Vec3 m_82549_(Vec3 o) { return add(o); }
    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 m_82520_(double dx, double dy, double dz) { return add(dx, dy, dz); }

    public boolean closerThan(Vec3 o, double d) { return distanceToSqr(o) < d * d; }
    public boolean m_82509_(Vec3 o, double d) { return closerThan(o, d); }

    public double distanceTo(Vec3 o) { return Math.sqrt(distanceToSqr(o)); }
    public double m_82554_(Vec3 o) { return distanceTo(o); }

    public double distanceToSqr(Vec3 o) { return distanceToSqr(o.x, o.y, o.z); }
    public double m_82557_(Vec3 o) { return distanceToSqr(o); }
    public double distanceToSqr(double px, double py, double pz) {
        double dx = px - x, dy = py - y, dz = pz - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_82531_(double px, double py, double pz) { return distanceToSqr(px, py, pz); }

    public Vec3 scale(double f) { return multiply(f, f, f); }
    public Vec3 m_82490_(double f) { return scale(f); }

    public Vec3 reverse() { return scale(-1.0); }

    public Vec3 multiply(Vec3 o) { return multiply(o.x, o.y, o.z); }
    public Vec3 multiply(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }
    public Vec3 m_82542_(double fx, double fy, double fz) { return multiply(fx, fy, fz); }

    public double length() { return Math.sqrt(lengthSqr()); }
    public double m_82553_() { return length(); }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public double m_82556_() { return lengthSqr(); }

    public double horizontalDistance() { return Math.sqrt(horizontalDistanceSqr()); }
    public double m_165924_() { return horizontalDistance(); }
    public double horizontalDistanceSqr() { return x * x + z * z; }
    public double m_165925_() { return horizontalDistanceSqr(); }

    /** Linear interpolation towards {@code o} by {@code t}. */
    public Vec3 lerp(Vec3 o, double t) { return new Vec3(x + (o.x - x) * t, y + (o.y - y) * t, z + (o.z - z) * t); }
    public Vec3 m_165921_(Vec3 o, double t) { return lerp(o, t); }

    /** Rotation about the X axis by {@code a} radians. */
    public Vec3 xRot(float a) {
        // As in directionFromRotation, this uses exact double trigonometry, where Minecraft takes
        // float cosine and sine from its table; yRot and zRot do likewise.
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(x, y * c + z * s, z * c - y * s);
    }

    /** Rotation about the Y axis by {@code a} radians. */
    public Vec3 yRot(float a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(x * c + z * s, y, z * c - x * s);
    }

    /** Rotation about the Z axis by {@code a} radians. */
    public Vec3 zRot(float a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(x * c + y * s, y * c - x * s, z);
    }

    public Vec3 relative(net.minecraft.core.Direction d, double len) {
        return add(d.m_122429_() * len, d.m_122430_() * len, d.m_122431_() * len);
    }

    public org.joml.Vector3f toVector3f() { return new org.joml.Vector3f((float) x, (float) y, (float) z); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3)) return false;
        Vec3 v = (Vec3) o;
        return Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() {
        long a = Double.doubleToLongBits(x), b = Double.doubleToLongBits(y), c = Double.doubleToLongBits(z);
        int r = (int) (a ^ (a >>> 32));
        r = 31 * r + (int) (b ^ (b >>> 32));
        return 31 * r + (int) (c ^ (c >>> 32));
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
