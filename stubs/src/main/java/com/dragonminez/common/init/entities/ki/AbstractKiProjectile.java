// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.ki.AbstractKiProjectile (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.ki;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A ki shot: damage, speed, size, colours, technique id and how long it lives. On the server a shot
 * with a cast time charges for it, then goes off (see release); fired, it flies on its motion and
 * strikes what it touches.
 */
public abstract class AbstractKiProjectile extends Projectile {
    public enum KiType { SMALL_BALL, MEDIUM_BALL, GIANT_BALL, BARRAGE, WAVE, LASER, BEAM, DISK, SHIELD, EXPLOSION }

    private float kiDamage;
    private float kiSpeed = 1.0F;
    private float size = 1.0F;
    private int color = 0xFFFFFF;
    private int colorBorder = 0xFFFFFF;
    private int colorOutline = 0xFFFFFF;
    private KiType kiType = KiType.SMALL_BALL;
    private int kiRenderType;
    private String techniqueId = "";
    private Float castSize;
    private int castWave;
    private float[] castOffsets = new float[3];
    private boolean heal;
    private int fireTick;
    private int armorPenetration;
    private int maxLife = 100;
    private int life;
    private int castTime;
    private boolean blockDestructionEnabled = true;
    private boolean firing;
    private boolean storyMode;

    protected AbstractKiProjectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    protected AbstractKiProjectile(EntityType<? extends Projectile> type, Level level, LivingEntity owner) {
        super(type, level);
        m_5602_(owner);
    }

    public float getKiDamage() { return kiDamage; }
    public void setKiDamage(float v) { kiDamage = v; }
    public float getKiSpeed() { return kiSpeed; }
    public void setKiSpeed(float v) { kiSpeed = v; }
    public float getSize() { return size; }
    public void setSize(float v) { size = v; }
    public int getColor() { return color; }
    public int getColorBorder() { return colorBorder; }
    public int getColorOutline() { return colorOutline; }
    public void setColors(int main, int border, int outline) { color = main; colorBorder = border; colorOutline = outline; }
    public KiType getKiType() { return kiType; }
    public void setKiType(KiType v) { kiType = v; }
    public int getKiRenderType() { return kiRenderType; }
    public void setKiRenderType(int v) { kiRenderType = v; }
    public String getTechniqueId() { return techniqueId; }
    public void setTechniqueId(String v) { techniqueId = v == null ? "" : v; }
    public Float getCastSize() { return castSize; }
    public void setCastSize(Float v) { castSize = v; }
    public int getCastWave() { return castWave; }
    public void setCastWave(int v) { castWave = v; }
    public float[] getCastOffsets() { return castOffsets.clone(); }
    public void setCastOffsets(float x, float y, float z) { castOffsets = new float[]{x, y, z}; }
    public boolean isHeal() { return heal; }
    public void setHeal(boolean v) { heal = v; }
    public int getFireTick() { return fireTick; }
    public void setFireTick(int v) { fireTick = v; }
    public int getArmorPenetration() { return armorPenetration; }
    public void setArmorPenetration(int v) { armorPenetration = v; }

    private static float[] rgb(int c) { return new float[]{((c >> 16) & 255) / 255F, ((c >> 8) & 255) / 255F, (c & 255) / 255F}; }
    public float[] getRgbColorMain() { return rgb(color); }
    public float[] getRgbColorBorder() { return rgb(colorBorder); }
    public float[] getRgbColorOutline() { return rgb(colorOutline); }

    /** Starts the shot; it lives the given number of ticks from now. */
    public void fireHability(int finalMaxLife) {
        setMaxLife(life + finalMaxLife);
        setFiring(true);
        fireTick = life;
    }

    /** Whether a touched entity takes damage: anything but the owner. */
    public boolean shouldDamage(net.minecraft.world.entity.Entity target) {
        return target != null && target != m_19749_();
    }

    /** Hurts the target by the amount, or heals it for a healing shot. */
    public void applyDamageOrHeal(net.minecraft.world.entity.LivingEntity target, float amount) {
        if (target == null || amount <= 0) return;
        if (heal) {
            target.m_5634_(amount);
        } else {
            net.minecraft.world.entity.Entity owner = m_19749_();
            target.m_6469_(com.dragonminez.common.init.MainDamageTypes.kiblast(m_9236_(), this, owner), amount);
        }
    }
    public int getMaxLife() { return maxLife; }
    public void setMaxLife(int v) { maxLife = v; }
    public int getLife() { return life; }
    public int getCastTime() { return castTime; }
    public void setCastTime(int v) { castTime = v; }
    public boolean isBlockDestructionEnabled() { return blockDestructionEnabled; }
    public void setBlockDestructionEnabled(boolean v) { blockDestructionEnabled = v; }
    public boolean isFiring() { return firing; }
    public void setFiring(boolean v) { firing = v; }
    public boolean isStoryMode() { return storyMode; }
    public void setStoryMode(boolean v) { storyMode = v; }

    @Override
    protected void m_8097_() {
    }

    /** Whether the shot waits where it is, neither going off nor striking (a held ball). */
    protected boolean holds() { return false; }

    /**
     * The charged shot goes off (on its own once its cast time has passed): it fires from now on,
     * turned to its owner's target (a fighter's) or along its owner's look, and flies at its ki speed
     * unless it was given a motion already. The owner's charge of this technique ends.
     */
    public void release() {
        setFiring(true);
        fireTick = life;
        endCharge();
        net.minecraft.world.entity.Entity owner = m_19749_();
        if (owner == null) return;
        LivingEntity target = owner instanceof net.minecraft.world.entity.Mob mob ? mob.m_5448_() : null;
        Vec3 aim = target != null ? target.m_20191_().m_82399_().m_82546_(m_20182_()) : owner.m_20154_();
        if (aim.m_82556_() < 1.0e-7) return;
        aim = aim.m_82541_();
        m_146922_((float) Math.toDegrees(Math.atan2(-aim.f_82479_, aim.f_82481_)));
        m_146926_((float) Math.toDegrees(Math.asin(-aim.f_82480_)));
        if (travels() && m_20184_().m_82556_() < 1.0e-7) m_20256_(aim.m_82490_(kiSpeed));
    }

    /** The owner's charge of this technique ends (the shot goes off or its life is over). */
    private void endCharge() {
        if (m_19749_() instanceof net.minecraft.world.entity.player.Player player) {
            com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, player)
                    .ifPresent(d -> { if (techniqueId.equals(d.getTechniques().getChargingTechniqueId())) d.getTechniques().setChargingTechniqueId(null); });
        }
    }

    /** Whether the shot flies off when released (a ball); a beam grows from where it stands. */
    protected boolean travels() { return true; }

    /** A fired shot strikes the first living entity it touches, not its owner, goes off there (see blast) and is spent. */
    protected void strike() {
        for (LivingEntity e : m_9236_().m_45976_(LivingEntity.class, m_20191_().m_82400_(size * 0.5))) {
            if (e.m_6084_() && shouldDamage(e)) {
                applyDamageOrHeal(e, kiDamage);
                blast();
                m_146870_();
                return;
            }
        }
    }

    /**
     * The shot's blast where it strikes: an explosion of its size (at least a block), which breaks
     * blocks only when the shot may break blocks and the ki grief rule lets it there (its gate for the shot's
     * level and owner, asked for the block struck); a healing shot
     * has none.
     */
    protected void blast() {
        if (heal) return;
        boolean breaks = blockDestructionEnabled
                && new com.dragonminez.common.init.MainGameRules.KiGriefGate(m_9236_(), m_19749_()).canGrief(m_20183_());
        m_9236_().m_254849_(this, m_20185_(), m_20186_(), m_20189_(), Math.max(1.0F, size),
                breaks ? Level.ExplosionInteraction.BLOCK : Level.ExplosionInteraction.NONE);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_ && !holds()) {
            if (!firing && castTime > 0 && life >= castTime) release();
            if (firing) {
                Vec3 step = m_20184_();
                m_6034_(m_20185_() + step.f_82479_, m_20186_() + step.f_82480_, m_20189_() + step.f_82481_);
                strike();
            }
        }
        if (++life > maxLife && maxLife > 0) {
            endCharge();
            m_146870_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("KiDamage", kiDamage);
        tag.m_128350_("KiSpeed", kiSpeed);
        tag.m_128350_("Size", size);
        tag.m_128359_("TechniqueId", techniqueId);
        tag.m_128405_("MaxLife", maxLife);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        kiDamage = tag.m_128457_("KiDamage");
        kiSpeed = tag.m_128457_("KiSpeed");
        size = tag.m_128457_("Size");
        techniqueId = tag.m_128461_("TechniqueId");
        maxLife = tag.m_128451_("MaxLife");
    }
}
