// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.ki.KiWaveEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** A ki wave (beam) that grows from its caster. */
public class KiWaveEntity extends AbstractKiProjectile {
    public KiWaveEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public KiWaveEntity(Level level, LivingEntity owner) {
        super(MainEntities.KI_WAVE.get(), level, owner);
    }

    private float steerRate;
    private boolean continuousFollow;
    private int targetId = -1;

    /** How far the wave reaches now: it grows by its speed every tick since it was fired. */
    public float getBeamLength() {
        return isFiring() ? Math.max(0, getLife() - getFireTick()) * getKiSpeed() : 0.0F;
    }

    /** Called after the wave hurt an entity. */
    public void onSuccessfulHit(net.minecraft.world.entity.Entity target) {
    }

    private final java.util.Set<Integer> struck = new java.util.HashSet<>();

    @Override
    protected boolean travels() { return false; }

    /** The fired wave strikes, once each, the living entities its beam reaches along its direction. */
    @Override
    protected void strike() {
        net.minecraft.world.phys.Vec3 from = m_20182_();
        net.minecraft.world.phys.Vec3 to = from.m_82549_(m_20154_().m_82490_(getBeamLength()));
        for (LivingEntity e : m_9236_().m_45976_(LivingEntity.class, new net.minecraft.world.phys.AABB(from, to).m_82400_(getSize()))) {
            if (e.m_6084_() && shouldDamage(e) && e.m_20191_().m_82400_(getSize() * 0.5).m_82371_(from, to).isPresent()
                    && struck.add(e.m_19879_())) {
                applyDamageOrHeal(e, getKiDamage());
                onSuccessfulHit(e);
            }
        }
    }

    private void setupWave(LivingEntity owner, float damage, float speed, float size, int color, int border, int outline, int castTime) {
        m_5602_(owner);
        setKiDamage(damage);
        setKiSpeed(speed);
        setSize(size);
        setColors(color, border, outline);
        setCastTime(castTime);
        setKiType(KiType.WAVE);
    }

    public void setupKiHame(LivingEntity owner, float damage, float speed, float size, int color, int border, int outline, int castTime) {
        setupWave(owner, damage, speed, size, color, border, outline, castTime);
        setTechniqueId("kamehameha");
    }

    public void setupKiGalickGun(LivingEntity owner, float damage, float speed, float size, int castTime) {
        setupWave(owner, damage, speed, size, 0xB04CFF, 0xE0B0FF, 0xFFFFFF, castTime);
        setTechniqueId("galick_gun");
    }

    public void setupKiMasenko(LivingEntity owner, float damage, float speed, float size, int castTime) {
        setupWave(owner, damage, speed, size, 0xFFE36B, 0xFFF6C0, 0xFFFFFF, castTime);
        setTechniqueId("masenko");
    }

    public void setupFinalFlash(LivingEntity owner, float damage, float speed, float size, int castTime) {
        setupWave(owner, damage, speed, size, 0xFFF27A, 0xFFFFD0, 0xFFFFFF, castTime);
        setTechniqueId("final_flash");
    }

    public float getSteerRate() { return steerRate; }
    public void setSteerRate(float v) { steerRate = v; }
    public boolean isContinuousFollow() { return continuousFollow; }
    public void setContinuousFollow(boolean v) { continuousFollow = v; }
    public int getTargetId() { return targetId; }
    public void setTargetId(int v) { targetId = v; }
}
