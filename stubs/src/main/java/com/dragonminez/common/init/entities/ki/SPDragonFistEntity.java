// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.ki.SPDragonFistEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** The dragon fist. */
public class SPDragonFistEntity extends AbstractKiProjectile {
    public SPDragonFistEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public SPDragonFistEntity(Level level, LivingEntity owner) {
        super(MainEntities.SP_DRAGON_FIST.get(), level, owner);
    }
}
