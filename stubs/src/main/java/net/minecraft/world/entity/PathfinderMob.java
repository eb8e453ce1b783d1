// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.PathfinderMob (Minecraft can't be had here).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** A mob that walks to places it prefers. */
public class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /** How much the mob likes to walk to the block (higher is better). */
    public float m_5610_(BlockPos pos, net.minecraft.world.level.LevelReader level) {
        return 0.0f;
    }

}
