// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.ki.SPMajinCandyEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** The candy beam of Majin Buu. */
public class SPMajinCandyEntity extends AbstractKiProjectile {
    public SPMajinCandyEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public SPMajinCandyEntity(Level level, LivingEntity owner) {
        super(MainEntities.SP_MAJIN_CANDY.get(), level, owner);
    }

    private int targetId = -1;

    public int getTargetId() { return targetId; }
    public void setTargetId(int v) { targetId = v; }
}
