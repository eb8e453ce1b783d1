// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.ki.KiDiskEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** A cutting ki disk that may home in. */
public class KiDiskEntity extends AbstractKiProjectile {
    public KiDiskEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public KiDiskEntity(Level level, LivingEntity owner) {
        super(MainEntities.KI_DISK.get(), level, owner);
    }

    private int homingTarget = -1;

    public void setupKiDisk(LivingEntity owner, float damage, float speed, int color, float size, int castTime) {
        m_5602_(owner);
        setKiDamage(damage);
        setKiSpeed(speed);
        setColors(color, color, color);
        setSize(size);
        setCastTime(castTime);
        setKiType(KiType.DISK);
    }

    public int getHomingTarget() { return homingTarget; }
    public void setHomingTarget(int v) { homingTarget = v; }
}
