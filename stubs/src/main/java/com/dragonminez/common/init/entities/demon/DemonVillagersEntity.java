// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.demon.DemonVillagersEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.demon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** A villager of the demon realm. */
public class DemonVillagersEntity extends PathfinderMob {
    public DemonVillagersEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /** A demon villager who lives in a village. */
    public static class Resident extends DemonVillagersEntity {
        public Resident(EntityType<? extends PathfinderMob> type, Level level) {
            super(type, level);
        }
    }
}
