// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.namek.CCNamekianEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.namek;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** A Namekian of Capsule Corp. */
public class CCNamekianEntity extends PathfinderMob {
    public CCNamekianEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
