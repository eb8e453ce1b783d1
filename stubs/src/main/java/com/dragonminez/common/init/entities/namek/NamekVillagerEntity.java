// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.namek.NamekVillagerEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.namek;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** A Namekian villager. */
public class NamekVillagerEntity extends PathfinderMob {
    public NamekVillagerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
