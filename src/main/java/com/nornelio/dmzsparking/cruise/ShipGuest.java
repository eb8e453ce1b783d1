/*
 * Defines a cruise-ship guest NPC with a size value synced to clients, idle and walk animations,
 * and damage from only two damage types. Each tick it checks ClassicScenes.lying before the normal
 * tick and, while lying, stops the guest and restores the rotation captured beforehand, so the
 * tick's movement and turning are undone.
 */
package com.nornelio.dmzsparking.cruise;

import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.nornelio.dmzsparking.story.ClassicScenes;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * A guest aboard the cruise ship, with a synced size and walk/idle animations.
 */
public class ShipGuest extends QuestNPCEntity {

    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("idle");
    /**
     * Registered against ShipGuest so the size is synced like other entity data.
     */
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.m_135353_(ShipGuest.class,
                    EntityDataSerializers.f_135029_);

    public ShipGuest(EntityType<? extends PathfinderMob> type,
                     Level level) {
        super(type, level);
    }

    private static final RawAnimation WALK =
            RawAnimation.begin().thenLoop("walk");

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Every guest starts at size 1 until setSize changes it.
        f_19804_.m_135372_(SIZE, 1.0f);
    }

    /** The guest's size, synced to clients. */
    public float size() {
        return f_19804_.m_135370_(SIZE);
    }

    public void setSize(float size) {
        // Zero, negative and NaN sizes all fall back to 1, since none pass size > 0; for example
        // setSize(-2) stores 1.
        f_19804_.m_135381_(SIZE, size > 0 ? size : 1f);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from MastersEntity's attributes and sets one of them to 0.25.
        return MastersEntity.createAttributes()
                .m_22268_(Attributes.f_22279_, 0.25);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller that switches between WALK and IDLE, with a 4-tick transition between
        // them.
        controllers.add(new AnimationController<>(
                this, "controller", 4,
                event -> event.setAndContinue(event.isMoving() ? WALK : IDLE)));
    }

    /** Only these two damage types can hurt a guest. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Other sources are refused without calling super, so they have no effect on the guest.
        if (source.m_276093_(DamageTypes.f_268724_)
                || source.m_276093_(DamageTypes.f_286979_)) {
            return super.m_6469_(source, amount);
        }
        return false;
    }

    /** While lying (see {@link ClassicScenes#lying}), the guest stops and keeps its rotation. */
    @Override
    public void m_8119_() {
        // Checked before the normal tick, so the state at the start of the tick decides whether
        // rotation is restored.
        boolean still = ClassicScenes.lying(this);
        float yaw = m_146908_();
        float head = m_6080_();
        float body = f_20883_;
        float pitch = m_146909_();
        // The normal tick may move and turn the guest; the values captured above are what gets put
        // back.
        super.m_8119_();
        if (still) {
            // Yaw, head and body are each written to both of their fields, so neither copy keeps
            // the turn made during the tick.
            m_21573_().m_26573_();
            m_146922_(yaw);
            f_19859_ = yaw;
            m_5616_(head);
            f_20886_ = head;
            f_20883_ = body;
            f_20884_ = body;
            m_146926_(pitch);
        }
    }

    @Override
    public boolean m_142391_() {
        return false;
    }
}
