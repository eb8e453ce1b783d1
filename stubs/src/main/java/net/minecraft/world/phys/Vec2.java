// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.Vec2 (Minecraft can't be had here).
package net.minecraft.world.phys;

/** An immutable pair of floats (often pitch/yaw). */
public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);

    public final float x;
    public final float y;
    public final float f_82470_;
    public final float f_82471_;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
        this.f_82470_ = x;
        this.f_82471_ = y;
    }

    public Vec2 scale(float f) { return new Vec2(x * f, y * f); }
    public Vec2 add(Vec2 o) { return new Vec2(x + o.x, y + o.y); }
    public float length() { return (float) Math.sqrt(x * x + y * y); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec2 && ((Vec2) o).x == x && ((Vec2) o).y == y;
    }

    @Override
    public int hashCode() { return 31 * Float.hashCode(x) + Float.hashCode(y); }
}
