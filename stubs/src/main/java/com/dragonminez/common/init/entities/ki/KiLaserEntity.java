// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.ki.KiLaserEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** A thin ki laser. */
public class KiLaserEntity extends AbstractKiProjectile {
    public KiLaserEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public KiLaserEntity(Level level, LivingEntity owner) {
        super(MainEntities.KI_LASER.get(), level, owner);
    }

    private int targetId = -1;

    private void setupBeam(LivingEntity owner, float damage, float speed, int color, int border, int castTime, String id) {
        m_5602_(owner);
        setKiDamage(damage);
        setKiSpeed(speed);
        setColors(color, border, border);
        setCastTime(castTime);
        setKiType(KiType.LASER);
        setTechniqueId(id);
    }

    public void setupKiLaser(LivingEntity owner, float damage, float speed, int color, int border, int castTime) {
        setupBeam(owner, damage, speed, color, border, castTime, "ki_laser");
    }

    public void setupKiDodonpa(LivingEntity owner, float damage, float speed, int castTime) {
        setupBeam(owner, damage, speed, 0xFFD24A, 0xE08A20, castTime, "dodonpa");
    }

    public void setupKiMakkankosanpo(LivingEntity owner, float damage, float speed, int castTime) {
        setupBeam(owner, damage, speed, 0xFFE36B, 0xB04CFF, castTime, "makankosappo");
    }

    public int getTargetId() { return targetId; }
    public void setTargetId(int v) { targetId = v; }
}
