// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.vehicle.DismountHelper (Minecraft can't be had here).
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Finds where a rider can get off. */
public class DismountHelper {
    private DismountHelper() {
    }

    /** The spot on the block where an entity of the type fits, or null. */
    public static Vec3 m_38441_(EntityType<?> type, Level level, BlockPos pos, boolean checkDangerous) {
        Vec3 spot = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        AABB box = type.m_20585_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        return level.m_45772_(box) ? spot : null;
    }

    /** Whether the entity fits into the box. */
    public static boolean m_38456_(Level level, LivingEntity entity, AABB box) {
        return level.m_45756_(entity, box);
    }
}
