// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.sagas.DBSagasEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.sagas;

import software.bernie.geckolib.animatable.GeoEntity;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.ai.AiTier;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBarrierEntity;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiDiskEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.init.entities.ki.SPDragonFistEntity;
import com.dragonminez.common.init.entities.ki.SPMajinCandyEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * A saga fighter: battle power, AI tier, ki skills, combos, flight and the states the fight runs
 * through (charging, casting, transforming, stunned). What is set is kept.
 */
public class DBSagasEntity extends Monster implements IBattlePower, GeoEntity {
    public enum ComboType { BASIC, AIR, RAPID_KICKS, METEOR_COMBINATION, KI_CHARGE_ATTACK, ANDROID_ABSORPTION }

    public enum SkillRole { MELEE, RANGED_TRAVEL, HITSCAN, BARRIER, SUPPORT }

    /** Ki skills of saga fighters, each with its numeric id (the ids the callers name: 1, 3, 5, 17, 19, 23, 24) and the way it is used. */
    public enum KiSkillType {
        KI_SMALL(0, SkillRole.RANGED_TRAVEL), KAMEHAMEHA(1, SkillRole.HITSCAN), KI_VOLLEY(2, SkillRole.RANGED_TRAVEL),
        MAKANKOSAPPO(3, SkillRole.HITSCAN), KI_AIR_VOLLEY(4, SkillRole.RANGED_TRAVEL), KI_EXPLOSION(5, SkillRole.MELEE),
        KI_LASER(6, SkillRole.HITSCAN), TRIPLE_LASER(7, SkillRole.HITSCAN), KI_BARRIER(8, SkillRole.BARRIER),
        KIENZAN(9, SkillRole.RANGED_TRAVEL), DODONPA(10, SkillRole.HITSCAN), MASENKO(11, SkillRole.HITSCAN),
        GALICK_GUN(12, SkillRole.HITSCAN), FINAL_FLASH(13, SkillRole.HITSCAN), GENERIC_KI_WAVE(14, SkillRole.HITSCAN),
        SUPERNOVA_COOLER(15, SkillRole.RANGED_TRAVEL), OOZARU_BEAM(16, SkillRole.HITSCAN), BIG_BANG(17, SkillRole.RANGED_TRAVEL),
        OOZARU_ROAR(18, SkillRole.SUPPORT), MAJIN_CANDY(19, SkillRole.HITSCAN), DEATH_BALL(20, SkillRole.RANGED_TRAVEL),
        DRAGON_FIST(23, SkillRole.MELEE), KAMEHAMEHA_X10(24, SkillRole.HITSCAN), GUM_BIND(21, SkillRole.SUPPORT);

        private final int id;
        private final SkillRole role;

        KiSkillType(int id, SkillRole role) {
            this.id = id;
            this.role = role;
        }

        public int getId() { return id; }
        public SkillRole getRole() { return role; }

        public static KiSkillType byId(int id) {
            for (KiSkillType t : values()) if (t.id == id) return t;
            return null;
        }
    }

    /** One ki skill a fighter may use: type id, role, cooldown (and what is left of it), size and colours. */
    public static class KiSkill {
        public final int id;
        public final SkillRole role;
        public final int cooldown;
        public int currentCooldown;
        public final float size;
        public final int mainColor;
        public final int borderColor;
        public final int outlineColor;

        public KiSkill(int id, int cooldown, float size, int mainColor, int borderColor, int outlineColor) {
            this.id = id;
            KiSkillType type = KiSkillType.byId(id);
            this.role = type == null ? SkillRole.RANGED_TRAVEL : type.getRole();
            this.cooldown = cooldown;
            this.size = size;
            this.mainColor = mainColor;
            this.borderColor = borderColor;
            this.outlineColor = outlineColor;
        }

        public KiSkillType getType() { return KiSkillType.byId(id); }
        public boolean isReady() { return currentCooldown <= 0; }
    }

    private int battlePower;
    private AiTier aiTier = AiTier.NOVICE;
    private boolean supervillain;
    private boolean transformationDisabled;
    private boolean transforming;
    private boolean canFly = true;
    private boolean flying;
    private boolean flyingFast;
    private boolean kiCharge;
    private boolean casting;
    private boolean comboing;
    private boolean stunned;
    private boolean raidDormant;
    private boolean evade;
    private int evadeChance;
    private int zanzokenLevel;
    private int zanzokenCooldown;
    private boolean wildSense;
    private int wildSenseCooldown;
    private boolean lightning;
    private int lightningColor = 0xFFFFFF;
    private Integer auraColor;
    private int dbzStyle;
    private float scaleVal = 1.0F;
    private float kiBlastDamage = 1.0F;
    private float kiBlastSpeed = 1.0F;
    private String speech = "";
    private int comboCooldown;
    private final Set<ComboType> allowedCombos = EnumSet.of(ComboType.BASIC);
    private final List<KiSkill> skillPool = new ArrayList<>();
    private int skillMain = 0xFFFFFF;
    private int skillBorder = 0xFFFFFF;
    private int skillOutline = 0xFFFFFF;
    private KiSkill activeSkill;
    private int skillGraceTicks;
    private boolean sleepPose;

    public DBSagasEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 100.0)
                .m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22279_, 0.25);
    }

    public String getGeckolibModelName() { return "saga"; }
    public String getGeckolibTextureName() { return getGeckolibModelName(); }

    protected EntityDimensions getCoreDimensions() { return m_6095_().m_20680_(); }

    private DBSagasPart[] parts;

    /** Whether the fighter is hit by zones (legs, torso, head) instead of one box. */
    public boolean hasHitboxParts() { return false; }

    protected DBSagasPart[] createHitboxParts() { return new DBSagasPart[0]; }

    public DBSagasPart[] getHitboxParts() {
        if (parts == null) parts = hasHitboxParts() ? createHitboxParts() : new DBSagasPart[0];
        return parts;
    }
    public boolean isInSleepPose() { return sleepPose; }
    public void setSleepPose(boolean v) { sleepPose = v; }

    @Override public int getBattlePower() { return battlePower; }
    @Override public void setBattlePower(int value) { battlePower = value; }

    public AiTier getAiTier() { return aiTier; }
    public void setAiTier(AiTier tier) { aiTier = tier == null ? AiTier.NOVICE : tier; }
    public void setAiTierById(int id) { setAiTier(AiTier.byId(id)); }
    public boolean isSupervillain() { return supervillain; }
    public void setSupervillain(boolean v) { supervillain = v; }
    public boolean isTransformationDisabled() { return transformationDisabled; }
    public void setTransformationDisabled(boolean v) { transformationDisabled = v; }
    public boolean isTransforming() { return transforming; }
    public void setTransforming(boolean v) { transforming = v; }
    public boolean canFly() { return canFly; }
    public void setCanFly(boolean v) { canFly = v; if (!v) flying = false; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean v) { flying = v && canFly; }
    public boolean isFlyingFast() { return flyingFast; }
    public void setFlyingFast(boolean v) { flyingFast = v; }
    public boolean isCharge() { return kiCharge; }
    public void setKiCharge(boolean v) { kiCharge = v; }
    public boolean isCasting() { return casting; }
    public void setCasting(boolean v) { casting = v; }
    public boolean isComboing() { return comboing; }
    public void startCombo() { comboing = true; }
    public void stopCombo() { comboing = false; }
    public boolean isStunned() { return stunned; }
    public void setStunned(boolean v) { stunned = v; }
    public boolean isRaidDormant() { return raidDormant; }
    public void setRaidDormant(boolean v) { raidDormant = v; }
    public boolean isEvade() { return evade; }
    public int getEvadeChance() { return evadeChance; }
    public void setEvade(boolean v, int chance) { evade = v; evadeChance = chance; }
    public int getZanzokenLevel() { return zanzokenLevel; }
    public void setZanzoken(int level, int cooldown) { zanzokenLevel = level; zanzokenCooldown = cooldown; }
    public int getZanzokenCooldown() { return zanzokenCooldown; }
    public boolean hasWildSense() { return wildSense; }
    public void setWildSense(boolean v, int cooldown) { wildSense = v; wildSenseCooldown = cooldown; }
    public int getWildSenseCooldown() { return wildSenseCooldown; }
    public boolean isLightning() { return lightning; }
    public void setLightning(boolean v) { lightning = v; }
    public int getLightningColor() { return lightningColor; }
    public void setLightningColor(int v) { lightningColor = v; }
    public Integer getAuraColor() { return auraColor; }
    public void setAuraColor(Integer v) { auraColor = v; }
    public int getDBZStyle() { return dbzStyle; }
    public void setDBZStyle(int v) { dbzStyle = v; }
    public float getScaleVal() { return scaleVal; }
    public void setScaleVal(float v) { scaleVal = v; }
    public float getKiBlastDamage() { return kiBlastDamage; }
    public void setKiBlastDamage(float v) { kiBlastDamage = v; }
    public float getKiBlastSpeed() { return kiBlastSpeed; }
    public void setKiBlastSpeed(float v) { kiBlastSpeed = v; }
    public String getSpeech() { return speech; }
    public void setSpeech(String v) { speech = v == null ? "" : v; }

    public Set<ComboType> getAllowedCombos() { return allowedCombos; }
    public int getComboCooldown() { return comboCooldown; }

    public void setAllowedCombos(int cooldown, ComboType... combos) {
        comboCooldown = cooldown;
        allowedCombos.clear();
        if (combos != null) for (ComboType c : combos) allowedCombos.add(c);
    }

    public List<KiSkill> getSkillPool() { return skillPool; }

    public void addKiSkill(KiSkillType type, int cooldown, float size) {
        addKiSkill(type, cooldown, size, skillMain, skillBorder, skillOutline);
    }

    public void addKiSkill(KiSkillType type, int cooldown, float size, int main, int border) {
        addKiSkill(type, cooldown, size, main, border, skillOutline);
    }

    public void addKiSkill(KiSkillType type, int cooldown, float size, int main, int border, int outline) {
        skillPool.add(new KiSkill(type.getId(), cooldown, size, main, border, outline));
    }

    public void setSkillColors(int main, int border) { skillMain = main; skillBorder = border; }
    public void setSkillColors(int main, int border, int outline) { skillMain = main; skillBorder = border; skillOutline = outline; }
    public int[] getSkillColors() { return new int[]{skillMain, skillBorder, skillOutline}; }

    /** Starts a skill at once, e.g. in answer to a hit: it goes off now; the fighter casts until the grace period ends. */
    public void startSkillReactive(KiSkill skill) {
        activeSkill = skill;
        casting = true;
        skillGraceTicks = 20;
        releaseSkill(skill);
    }

    public KiSkill getActiveSkill() { return activeSkill; }

    /** Ticks a cast charges before its skill goes off. */
    public static final int CAST_TICKS = 20;
    private int castTicks;

    /**
     * Starts casting the pool's skill of that type id (or a plain one when the pool lacks it); it goes
     * off after {@link #CAST_TICKS}. Refused during the skill grace period or while the skill cools down.
     */
    public void startCasting(int skillId) {
        KiSkill found = null;
        for (KiSkill k : skillPool) if (k.id == skillId) found = k;
        if (skillGraceTicks > 0 || (found != null && !found.isReady())) return;
        activeSkill = found != null ? found : new KiSkill(skillId, 100, 1.0F, skillMain, skillBorder, skillOutline);
        casting = true;
        castTicks = CAST_TICKS;
    }

    public void stopCasting() { casting = false; activeSkill = null; castTicks = 0; }

    /** The skill goes off: its projectile, owned by the fighter, leaves his eyes for his target; the skill cools down. */
    private void releaseSkill(KiSkill skill) {
        KiSkillType type = skill == null ? null : skill.getType();
        if (type == null || type.getRole() == SkillRole.SUPPORT || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;
        float damage = kiBlastDamage;
        float speed = kiBlastSpeed;
        AbstractKiProjectile shot;
        switch (type) {
            case KI_SMALL, KI_VOLLEY, KI_AIR_VOLLEY -> {
                KiBlastEntity b = new KiBlastEntity(level, this);
                b.setupKiSmall(this, damage, speed, skill.mainColor);
                shot = b;
            }
            case KIENZAN -> {
                KiDiskEntity d = new KiDiskEntity(level, this);
                d.setupKiDisk(this, damage, speed, skill.mainColor, skill.size, 0);
                shot = d;
            }
            case KI_LASER, TRIPLE_LASER, DODONPA, MAKANKOSAPPO -> {
                KiLaserEntity l = new KiLaserEntity(level, this);
                if (type == KiSkillType.DODONPA) l.setupKiDodonpa(this, damage, speed * 3, 0);
                else if (type == KiSkillType.MAKANKOSAPPO) l.setupKiMakkankosanpo(this, damage, speed * 3, 0);
                else l.setupKiLaser(this, damage, speed * 3, skill.mainColor, skill.borderColor, 0);
                shot = l;
            }
            case KAMEHAMEHA, KAMEHAMEHA_X10, GENERIC_KI_WAVE, OOZARU_BEAM, GALICK_GUN, MASENKO, FINAL_FLASH -> {
                KiWaveEntity w = new KiWaveEntity(level, this);
                if (type == KiSkillType.GALICK_GUN) w.setupKiGalickGun(this, damage, speed, skill.size, 0);
                else if (type == KiSkillType.MASENKO) w.setupKiMasenko(this, damage, speed, skill.size, 0);
                else if (type == KiSkillType.FINAL_FLASH) w.setupFinalFlash(this, damage, speed, skill.size, 0);
                else {
                    w.setupKiHame(this, damage, speed, skill.size, skill.mainColor, skill.borderColor, skill.outlineColor, 0);
                    w.setTechniqueId(type.name().toLowerCase(java.util.Locale.ROOT));
                }
                shot = w;
            }
            case MAJIN_CANDY, DRAGON_FIST -> {
                shot = type == KiSkillType.MAJIN_CANDY ? new SPMajinCandyEntity(level, this) : new SPDragonFistEntity(level, this);
                shot.setKiDamage(damage);
            }
            case KI_BARRIER -> {
                KiBarrierEntity wall = new KiBarrierEntity(level, this);
                wall.setupKiBarrier(this, skill.mainColor, skill.borderColor, 5);
                shot = wall;
            }
            default -> {
                KiBlastEntity b = new KiBlastEntity(level, this);
                b.setupKiBlast(this, damage, speed, skill.mainColor, skill.borderColor, skill.size, 0);
                shot = b;
            }
        }
        shot.m_6034_(m_20185_(), m_20188_(), m_20189_());
        shot.release();
        level.m_7967_(shot);
        skill.currentCooldown = skill.cooldown;
    }

    /** The type id being cast, or -1. */
    public int getSkillType() { return activeSkill == null ? -1 : activeSkill.id; }

    private boolean evading;
    private boolean zanzokenState;
    private int zanzokenCooldownMax = 100;
    private int zanzokenTimer;
    private int comboTimer;
    private int textureVariant;
    private boolean combatFrozen;
    private int blindTicks;

    public boolean isEvading() { return evading; }
    public void setEvading(boolean v) { evading = v; }
    public boolean isZanzoken() { return zanzokenState; }
    public void setZanzokenState(boolean v) { zanzokenState = v; }
    public int getZanzokenCooldownMax() { return zanzokenCooldownMax; }
    public void setZanzokenCooldownMax(int v) { zanzokenCooldownMax = v; }
    public boolean isZanzokenReady() { return zanzokenLevel > 0 && zanzokenTimer <= 0; }
    public boolean isComboReady() { return !allowedCombos.isEmpty() && comboTimer <= 0; }
    public int getTextureVariant() { return textureVariant; }
    public void setTextureVariant(int v) { textureVariant = v; }
    public boolean isCombatFrozen() { return combatFrozen; }
    public void setCombatFrozen(boolean v) { combatFrozen = v; }
    public boolean isBlindedByTaiyoken() { return blindTicks > 0; }
    public void blind(int ticks) { blindTicks = Math.max(blindTicks, ticks); }
    public int getAiTierId() { return aiTier.getId(); }

    /** Starts a combo of the allowed kinds; the next one waits the combo cooldown. */
    public void startComboAuto() {
        if (allowedCombos.isEmpty()) return;
        comboing = true;
        comboTimer = comboCooldown;
    }

    /** Vanishes and reappears behind the target. */
    public void performTeleport(net.minecraft.world.entity.LivingEntity target) {
        if (target == null) return;
        var behind = target.m_20182_().m_82546_(target.m_20154_().m_82490_(1.5));
        m_6021_(behind.f_82479_, target.m_20186_(), behind.f_82481_);
        zanzokenState = true;
        zanzokenTimer = zanzokenCooldownMax;
    }

    /** The sleeping pose animation. */
    public software.bernie.geckolib.core.animation.RawAnimation getSleepAnimation() {
        return software.bernie.geckolib.core.animation.RawAnimation.begin().thenLoop("sleep");
    }
    public boolean isInSkillGracePeriod() { return skillGraceTicks > 0; }

    /** A Saibaman (saga_saibaman1 to 3) blows itself up as it falls: when it dies, an explosion (radius 3) goes off where it stands. */
    @Override
    public void m_6667_(net.minecraft.world.damagesource.DamageSource source) {
        boolean alive = !f_20890_;
        super.m_6667_(source);
        if (alive && f_20890_ && !m_9236_().f_46443_ && EntityType.m_20613_(m_6095_()).m_135815_().startsWith("saga_saibaman")) {
            m_9236_().m_254849_(this, m_20185_(), m_20186_(), m_20189_(), 3.0F, Level.ExplosionInteraction.MOB);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (skillGraceTicks > 0 && --skillGraceTicks == 0) casting = false;
        if (castTicks > 0 && --castTicks == 0) {
            releaseSkill(activeSkill);
            casting = false;
        }
        if (zanzokenTimer > 0) zanzokenTimer--;
        if (comboTimer > 0 && --comboTimer == 0) comboing = false;
        if (blindTicks > 0) blindTicks--;
        for (KiSkill k : skillPool) if (k.currentCooldown > 0) k.currentCooldown--;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("BattlePower", battlePower);
        tag.m_128405_("AiTier", aiTier.getId());
        tag.m_128379_("Supervillain", supervillain);
        tag.m_128379_("TransformationDisabled", transformationDisabled);
        tag.m_128379_("CanFly", canFly);
        tag.m_128350_("ScaleVal", scaleVal);
        tag.m_128359_("Speech", speech);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        battlePower = tag.m_128451_("BattlePower");
        if (tag.m_128441_("AiTier")) aiTier = AiTier.byId(tag.m_128451_("AiTier"));
        supervillain = tag.m_128471_("Supervillain");
        transformationDisabled = tag.m_128471_("TransformationDisabled");
        if (tag.m_128441_("CanFly")) canFly = tag.m_128471_("CanFly");
        if (tag.m_128441_("ScaleVal")) scaleVal = tag.m_128457_("ScaleVal");
        speech = tag.m_128461_("Speech");
    }

    // ---- GeckoLib ----

    private final software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache geoCache =
            software.bernie.geckolib.util.GeckoLibUtil.createInstanceCache(this);

    /** Walks when moving, idles otherwise. */
    @Override
    public void registerControllers(software.bernie.geckolib.core.animation.AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new software.bernie.geckolib.core.animation.AnimationController<>(this, "controller", 5,
                state -> state.setAndContinue(state.isMoving()
                        ? com.dragonminez.common.init.entities.sagas.helper.DBSagasAnimations.ANIM_WALK
                        : com.dragonminez.common.init.entities.sagas.helper.DBSagasAnimations.ANIM_IDLE)));
    }

    @Override
    public software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
