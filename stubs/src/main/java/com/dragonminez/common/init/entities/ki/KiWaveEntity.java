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

    /** The synched aim the wave went off at (its beam keeps it) and how far its beam reaches. */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Float> FIXED_YAW =
            net.minecraft.network.syncher.SynchedEntityData.m_135353_(KiWaveEntity.class, net.minecraft.network.syncher.EntityDataSerializers.f_135029_);
    private static final net.minecraft.network.syncher.EntityDataAccessor<Float> FIXED_PITCH =
            net.minecraft.network.syncher.SynchedEntityData.m_135353_(KiWaveEntity.class, net.minecraft.network.syncher.EntityDataSerializers.f_135029_);
    private static final net.minecraft.network.syncher.EntityDataAccessor<Float> BEAM_LENGTH =
            net.minecraft.network.syncher.SynchedEntityData.m_135353_(KiWaveEntity.class, net.minecraft.network.syncher.EntityDataSerializers.f_135029_);

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(FIXED_YAW, 0.0F);
        this.f_19804_.m_135372_(FIXED_PITCH, 0.0F);
        this.f_19804_.m_135372_(BEAM_LENGTH, 0.0F);
    }

    /** How far the wave reaches now: fired, it grows by its speed every tick (not while held in a beam clash). */
    public float getBeamLength() {
        return this.f_19804_.m_135370_(BEAM_LENGTH);
    }

    /** The wave goes off: its aim is fixed where it looks now and its beam starts from nothing. */
    private void fix() {
        this.f_19804_.m_135381_(FIXED_YAW, m_146908_());
        this.f_19804_.m_135381_(FIXED_PITCH, m_146909_());
        this.f_19804_.m_135381_(BEAM_LENGTH, 0.0F);
    }

    @Override
    public void release() {
        super.release();
        fix();
    }

    @Override
    public void fireHability(int finalMaxLife) {
        super.fireHability(finalMaxLife);
        fix();
    }

    /** A wave that goes ends the beam clash it is in. */
    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (!m_9236_().f_46443_) com.dragonminez.common.combat.clash.BeamClashManager.holds(this);
    }

    /** The beam: from the wave along its fixed aim, as far as it reaches. */
    public net.minecraft.world.phys.Vec3 getBeamEnd() {
        return m_20182_().m_82549_(net.minecraft.world.phys.Vec3.m_82498_(this.f_19804_.m_135370_(FIXED_PITCH),
                this.f_19804_.m_135370_(FIXED_YAW)).m_82490_(getBeamLength()));
    }

    /** Called after the wave hurt an entity. */
    public void onSuccessfulHit(net.minecraft.world.entity.Entity target) {
    }

    private final java.util.Set<Integer> struck = new java.util.HashSet<>();

    @Override
    protected boolean travels() { return false; }

    /**
     * The fired wave grows by its speed, unless it is held in a beam clash (see BeamClashManager),
     * and strikes, once each, the living entities its beam reaches along its fixed aim.
     */
    @Override
    protected void strike() {
        if (!com.dragonminez.common.combat.clash.BeamClashManager.holds(this)) {
            this.f_19804_.m_135381_(BEAM_LENGTH, getBeamLength() + getKiSpeed());
        }
        net.minecraft.world.phys.Vec3 from = m_20182_();
        net.minecraft.world.phys.Vec3 to = getBeamEnd();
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
