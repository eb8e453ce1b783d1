// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.HitResult (Minecraft can't be had here).
package net.minecraft.world.phys;

/** What a ray or a look hit: a location and a kind. */
public abstract class HitResult {
    public enum Type { MISS, BLOCK, ENTITY }

    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public abstract Type getType();
    public Type m_6662_() { return getType(); }

    public Vec3 getLocation() { return location; }
    public Vec3 m_82450_() { return getLocation(); }

    public double distanceTo(net.minecraft.world.entity.Entity e) {
        return e.m_20182_().distanceToSqr(location);
    }
}
