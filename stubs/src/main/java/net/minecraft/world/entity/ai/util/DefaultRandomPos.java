// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.util.DefaultRandomPos (Minecraft can't be had here).
package net.minecraft.world.entity.ai.util;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Random walk targets around a mob (straight offsets; no path check here). */
public class DefaultRandomPos {
    private DefaultRandomPos() {
    }

    /** A random spot within the horizontal and vertical range. */
    public static Vec3 m_148403_(PathfinderMob mob, int horizontal, int vertical) {
        RandomSource random = mob.m_217043_();
        double angle = random.m_188500_() * Math.PI * 2;
        return offset(mob, angle, horizontal, vertical);
    }

    /** A random spot in the direction of the target, within the angle around it. */
    public static Vec3 m_148412_(PathfinderMob mob, int horizontal, int vertical, Vec3 toward, double maxAngle) {
        double dx = toward.f_82479_ - mob.m_20185_();
        double dz = toward.f_82481_ - mob.m_20189_();
        double angle = Math.atan2(dz, dx) + (mob.m_217043_().m_188500_() * 2 - 1) * maxAngle;
        return offset(mob, angle, horizontal, vertical);
    }

    /** A random spot away from the given point. */
    public static Vec3 m_148407_(PathfinderMob mob, int horizontal, int vertical, Vec3 awayFrom) {
        Vec3 away = new Vec3(2 * mob.m_20185_() - awayFrom.f_82479_, mob.m_20186_(), 2 * mob.m_20189_() - awayFrom.f_82481_);
        return m_148412_(mob, horizontal, vertical, away, Math.PI / 2);
    }

    private static Vec3 offset(PathfinderMob mob, double angle, int horizontal, int vertical) {
        RandomSource random = mob.m_217043_();
        double distance = 1 + random.m_188500_() * Math.max(0, horizontal - 1);
        int dy = vertical <= 0 ? 0 : random.m_188503_(2 * vertical + 1) - vertical;
        return new Vec3(Math.floor(mob.m_20185_() + Math.cos(angle) * distance) + 0.5,
                Math.floor(mob.m_20186_()) + dy,
                Math.floor(mob.m_20189_() + Math.sin(angle) * distance) + 0.5);
    }
}
