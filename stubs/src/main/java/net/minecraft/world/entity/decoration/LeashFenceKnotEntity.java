// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.decoration.LeashFenceKnotEntity (Minecraft can't be had here).
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The knot a lead makes on a fence. */
public class LeashFenceKnotEntity extends HangingEntity {
    public LeashFenceKnotEntity(EntityType<? extends LeashFenceKnotEntity> type, Level level) {
        super(type, level);
    }
}
