package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiExplosionVisualEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.entity.SparkingEntities;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class SparkingWaveEntity extends KiWaveEntity {

    // Shapes: the stock round wave, or a straight column.
    public static final int FORM_ROUND = 0;
    public static final int FORM_COLUMN = 1;

    // Directions: along the look, or straight up from the thrower.
    public static final int DIRECTION_LOOK = 0;
    public static final int DIRECTION_UP = 1;
    public static final float UP_PITCH = -89.9F; // just short of straight up
    public static final double COLUMN_BASE = -0.2; // just below the thrower's feet
    public static final double CHEST_HEIGHT = 0.62; // fraction of hitbox height the lightning ring sits at

    // Colors of the Galaxy Breaker column.
    public static final int GALAXY_CORE = 0xF4FAFF;
    public static final int GALAXY_BORDER = 0xB8ECFF;
    public static final int GALAXY_OUTLINE = 0x2E9BFF;
    // Width and speed of the Galaxy Breaker column.
    public static final float GALAXY_SIZE = 1.6F;
    public static final float GALAXY_SPEED = 2.0F;

    // Life span of the finisher's column, in ticks.
    public static final int STORY_LIFE = 60;

    private boolean storyMode;

    public void setStoryMode(boolean story) {
        storyMode = story;
    }

    public boolean isStoryMode() {
        return storyMode;
    }

    // Spawns the upward column of the Galaxy Breaker finisher, owned by the
    // given entity. It deals no damage and breaks no blocks. Returns null if
    // the level does not accept the entity.
    public static SparkingWaveEntity storyFinisher(ServerLevel level, LivingEntity owner) {
        // Every setting is made before the entity is added, so the column enters the level already
        // shaped, aimed and harmless.
        SparkingWaveEntity column = new SparkingWaveEntity(SparkingEntities.SPARKING_WAVE.get(), level);
        column.setStoryMode(true);
        column.setTechniqueId("galaxy_breaker");
        column.setKiType(AbstractKiProjectile.KiType.WAVE);
        column.setShape(FORM_COLUMN);
        column.setWaveDirection(DIRECTION_UP);
        column.setLengthLimit(WaveSwap.UP_LIMIT.get("galaxy_breaker").floatValue());
        column.setSize(GALAXY_SIZE);
        column.setKiSpeed(GALAXY_SPEED);
        column.setKiDamage(0.0F);
        column.setColors(GALAXY_CORE, GALAXY_BORDER, GALAXY_OUTLINE);
        column.setBlockDestructionEnabled(false);
        // The owner is set before firing because aiming up reads the owner's position and body
        // yaw.
        column.m_5602_(owner);
        column.m_7678_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), owner.f_20883_, 0.0F);
        if (!level.m_7967_(column)) {
            return null;
        }
        // Fired only once the column is in the level.
        column.fireHability(STORY_LIFE);
        return column;
    }

    @Override
    public boolean m_142391_() {
        // A story column always answers false here, whatever the parent would say.
        return !storyMode && super.m_142391_();
    }
    /**
     * Synced keys registered for this class. Defaults are set in the data definition below.
     */
    private static final EntityDataAccessor<Integer> SHAPE =
            SynchedEntityData.m_135353_(SparkingWaveEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DIRECTION =
            SynchedEntityData.m_135353_(SparkingWaveEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> LENGTH_LIMIT =
            SynchedEntityData.m_135353_(SparkingWaveEntity.class, EntityDataSerializers.f_135029_);

    private boolean ending;

    // Level of visual effects: 1 adds the launch particles, 2 also the end
    // mark and the hit sparks.
    public static volatile int EFFECT_STAGE = 2;

    /** How far past the next step the ceiling scan looks. */
    static final double CEILING_LOOKAHEAD = 0.5;
    /** The nearest point, in blocks along the beam, a ceiling scan starts from. */
    static final double CEILING_FROM = 1.0;
    /** Below this speed the column counts as stalled. */
    static final float STALL_SPEED = 0.05F;

    /**
     * Whether the column has already been held at its limit; the hold is
     * logged only once.
     */
    private boolean held;

    public SparkingWaveEntity(EntityType<? extends Projectile> variant, Level level) {
        super((EntityType) variant, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(SHAPE, FORM_ROUND);
        this.f_19804_.m_135372_(DIRECTION, DIRECTION_LOOK);
        // A limit of 0 means no cap, so a fresh wave is a round wave along the look with unlimited
        // length.
        this.f_19804_.m_135372_(LENGTH_LIMIT, 0.0F);
    }

    public int getShape() {
        return this.f_19804_.m_135370_(SHAPE);
    }

    public void setShape(int form) {
        this.f_19804_.m_135381_(SHAPE, form);
    }

    public int getWaveDirection() {
        return this.f_19804_.m_135370_(DIRECTION);
    }

    public void setWaveDirection(int direction) {
        this.f_19804_.m_135381_(DIRECTION, direction);
    }

    public float getLengthLimit() {
        return this.f_19804_.m_135370_(LENGTH_LIMIT);
    }

    public void setLengthLimit(float blocks) {
        this.f_19804_.m_135381_(LENGTH_LIMIT, blocks);
    }

    /**
     * How long the column should be drawn: the beam length clamped to the
     * limit. A non-positive limit means there is no cap.
     */
    public static float visibleLength(float beamLength, float limit) {
        // Example: beam 12 with limit 10 draws 10. With limit 0 it draws 12.
        return limit > 0.0F ? Math.min(beamLength, limit) : beamLength;
    }

    /** Whether the beam has reached the cap. */
    public static boolean limitReached(float beamLength, float limit) {
        // A non-positive limit is never reached.
        return limit > 0.0F && beamLength >= limit;
    }

    /**
     * The length to hold the beam at so that its next step ends at the limit,
     * or -1 to leave it alone.
     */
    public static float heldLength(float beamLength, float speed, float limit) {
        // Example: limit 10, speed 2 and beam 9 gives 9 + 2 > 10, so the beam is held at 8 and its
        // next step of 2 ends at 10. A speed above the limit clamps the hold to 0, and a
        // non-positive limit always gives -1.
        return limit > 0.0F && beamLength + speed > limit
                ? Math.max(0.0F, limit - speed)
                : -1.0F;
    }

    /** The first point a ceiling scan walks from: never closer than {@link #CEILING_FROM}. */
    public static double ceilingFrom(float beamLength) {
        // Example: a beam of 0.3 still scans from 1.0 out.
        return Math.max(beamLength, CEILING_FROM);
    }

    /**
     * Fires the wave; an upward one is then turned to point up.
     */
    @Override
    public void fireHability(int finalMaxLife) {
        super.fireHability(finalMaxLife);
        if (getWaveDirection() == DIRECTION_UP) {
            aimUp();
        }
    }

    /**
     * Stands the column just below the thrower's feet and points it up.
     */
    private void aimUp() {
        Entity owner = m_19749_();
        // An owner that is not a living entity leaves the column where it stands, but it is still
        // pitched up below.
        if (owner instanceof LivingEntity living) {
            m_6034_(living.m_20185_(), living.m_20186_() + COLUMN_BASE, living.m_20189_());
            this.m_146922_(living.f_20883_);
            if (EFFECT_STAGE >= 1 && m_9236_() instanceof ServerLevel level) {
                double x = living.m_20185_();
                double z = living.m_20189_();
                double feet = living.m_20186_();
                // Example: a hitbox 1.8 tall puts the ring about 1.12 above the feet.
                double chest = feet + living.m_20206_() * CHEST_HEIGHT;
                // A ring of lightning at chest height, then dust and rock at the feet.
                for (int i = 0; i < 8; i++) {
                    // Eight points 45 degrees apart on a circle of radius 0.9 around the thrower.
                    double a = i * Math.PI / 4;
                    level.m_8767_(com.dragonminez.common.init.MainParticles.KI_LIGHTNING.get(), x + Math.cos(a) * 0.9, chest, z + Math.sin(a) * 0.9, 1, 0.1, 0.5, 0.1, 0.0);
                }
                level.m_8767_(com.dragonminez.common.init.MainParticles.DUST.get(), x, feet + 0.1, z, 10, 1.0, 0.15, 1.0, 0.02);
                level.m_8767_(com.dragonminez.common.init.MainParticles.ROCK.get(), x, feet + 0.2, z, 4, 0.6, 0.1, 0.6, 0.2);
            }
        }
        this.m_146926_(UP_PITCH);
        // Previous yaw and pitch match the new pose so the first frame does not interpolate from
        // the old aim.
        this.f_19859_ = this.m_146908_();
        this.f_19860_ = this.m_146909_();
        // Freeze the synced render pose at the upward pitch.
        this.f_19804_.m_135381_(com.nornelio.dmzsparking.dmz.mixin.KiWaveFixedAccessor.dmzsparking$fixedYaw(), this.m_146908_());
        this.f_19804_.m_135381_(com.nornelio.dmzsparking.dmz.mixin.KiWaveFixedAccessor.dmzsparking$fixedPitch(), UP_PITCH);
        // The launch is logged on the server only.
        if (!m_9236_().f_46443_) {
            DMZSparking.LOGGER.info("[Technique] {} column fired: id {}, base y {}, limit {} blocks, speed {}, life {} ticks, effects stage {}",
                    getTechniqueId(), m_19879_(),
                    String.format(java.util.Locale.ROOT, "%.2f", m_20186_()),
                    getLengthLimit(), getKiSpeed(), getMaxLife(), EFFECT_STAGE);
        }
    }

    /**
     * Whether the column's next step would push its tip into a solid block.
     */
    private boolean ceilingAhead() {
        Vec3 dir = beamDirection();
        // Start at least a block out so the thrower's own cell does not count.
        double fromBlocks = ceilingFrom(getBeamLength());
        double toBlocks = getBeamLength() + getKiSpeed() + CEILING_LOOKAHEAD;
        // Example: beam 0, speed 0.2 reaches only 0.7, short of the 1.0 start, so no scan is made
        // and there is no ceiling.
        if (toBlocks <= fromBlocks) {
            return false;
        }
        Vec3 from = this.m_20182_().m_82549_(dir.m_82490_(fromBlocks));
        Vec3 to = this.m_20182_().m_82549_(dir.m_82490_(toBlocks));
        // Only block collision shapes stop the scan. Fluids are ignored, and this entity is passed
        // so it does not hit itself.
        HitResult hit = this.m_9236_().m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.m_6662_() == HitResult.Type.BLOCK;
    }

    @Override
    public void m_8119_() {
        if (getWaveDirection() == DIRECTION_UP && isFiring()) {
            String why = null;
            // The ending flag latches, so the end checks and the end log run at most once. The
            // stall check comes first, so its reason wins when several apply.
            if (!ending) {
                if (getKiSpeed() < STALL_SPEED) {
                    why = "stalled, speed " + getKiSpeed();
                } else if (this.f_19797_ + 1 > getMaxLife()) {
                    why = "life span of " + getMaxLife() + " ticks over";
                } else if (!this.m_9236_().f_46443_ && ceilingAhead()) {
                    why = "ceiling ahead";
                }
            }
            if (why != null) {
                ending = true;
                // On the client the column is only flagged as ending, which stops it dealing
                // damage. Removal comes from the server.
                if (!this.m_9236_().f_46443_) {
                    DMZSparking.LOGGER.info("[Technique] {} column ends after {} ticks at {} blocks: {}",
                            getTechniqueId(), this.f_19797_,
                            String.format(java.util.Locale.ROOT, "%.1f", getBeamLength()), why);
                    // The end mark is placed before the discard while the position and beam length
                    // still hold. The return skips the parent tick for the removed column.
                    endMark();
                    this.m_146870_();
                    return;
                }
            }
            // Hold the beam short of the limit so its next step stops there.
            if (!this.m_9236_().f_46443_) {
                float hold = heldLength(getBeamLength(), getKiSpeed(), getLengthLimit());
                if (hold >= 0.0F) {
                    // Only the server writes the held length; clients get it through the synced
                    // data.
                    this.f_19804_.m_135381_(com.nornelio.dmzsparking.dmz.mixin.KiWaveFixedAccessor.dmzsparking$beamLength(), hold);
                    if (!held) {
                        held = true;
                        DMZSparking.LOGGER.info("[Technique] {} column stands at its limit of {} blocks after {} ticks; it holds until tick {}",
                                getTechniqueId(), getLengthLimit(), this.f_19797_, getMaxLife());
                    }
                }
            }
            // Keep the column pointing up.
            this.m_146926_(UP_PITCH);
            // The previous pitch is reset too, so the frame interpolates from up to up instead of
            // swinging from the parent's pose.
            this.f_19860_ = UP_PITCH;
        }
        super.m_8119_();
    }

    @Override
    public boolean shouldDamage(Entity target) {
        // The finisher and a column that is going out never damage, whatever the ki damage is set
        // to.
        if (ending || storyMode) {
            return false;
        }
        return super.shouldDamage(target);
    }

    /**
     * The column going out: a burst, particles and a sound at the tip where
     * it ended.
     */
    private void endMark() {
        if (EFFECT_STAGE >= 2 && m_9236_() instanceof ServerLevel level) {
            // The tip is the position plus the beam direction scaled by the beam length.
            Vec3 tip = this.m_20182_().m_82549_(beamDirection().m_82490_(getBeamLength()));
            KiExplosionVisualEntity burst = new KiExplosionVisualEntity(MainEntities.KI_EXPLOSION_VISUAL.get(), level);
            burst.m_6034_(tip.f_82479_, tip.f_82480_, tip.f_82481_);
            burst.setupExplosion(getColor(), getColorBorder(), getColorOutline(), 1.2F);
            level.m_7967_(burst);
            level.m_8767_(com.dragonminez.common.init.MainParticles.KI_SHEDDING.get(),
                    tip.f_82479_, tip.f_82480_, tip.f_82481_, 12, 0.6, 0.6, 0.6, 0.05);
            level.m_6263_(null, tip.f_82479_, tip.f_82480_, tip.f_82481_,
                    com.dragonminez.common.init.MainSounds.KI_EXPLOSION_IMPACT.get(),
                    net.minecraft.sounds.SoundSource.HOSTILE, 0.8F, 1.2F);
        }
    }

    /**
     * Sparks and a flash where an upward column hits a target.
     */
    @Override
    public void onSuccessfulHit(Entity target) {
        super.onSuccessfulHit(target);
        if (EFFECT_STAGE >= 2 && getWaveDirection() == DIRECTION_UP
                && target != null && m_9236_() instanceof ServerLevel level) {
            // The sparks and the flash are centered at half the target's height, spread up to 0.3
            // either way on each axis.
            double y = target.m_20186_() + target.m_20206_() * 0.5;
            for (int i = 0; i < 8; i++) {
                level.m_8767_(com.dragonminez.common.init.MainParticles.SPARKS.get(),
                        target.m_20185_() + (level.f_46441_.m_188500_() - 0.5) * 0.6,
                        y + (level.f_46441_.m_188500_() - 0.5) * 0.6,
                        target.m_20189_() + (level.f_46441_.m_188500_() - 0.5) * 0.6,
                        0, 1.0, 0.55, 0.15, 1.0);
            }
            level.m_8767_(com.dragonminez.common.init.MainParticles.KI_EXPLOSION_FLASH.get(),
                    target.m_20185_(), y, target.m_20189_(), 0, 1.0, 0.6, 0.2, 1.0);
        }
    }

    public Vec3 beamDirection() {
        return Vec3.m_82498_(this.m_146909_(), this.m_146908_());
    }
}
