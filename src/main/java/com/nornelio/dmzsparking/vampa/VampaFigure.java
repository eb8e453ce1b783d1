/*
 * A stationary, GeckoLib-animated mob for the named figures: the Kind enum supplies the model
 * name, the displayed name and a collision size, and the constructor builds a looping idle
 * animation whose key comes from the model name. A synced string entry carries a line of speech,
 * defined empty during data setup and written through setSpeech. A single goal turns the figure
 * toward nearby players, body turning is handed to FigureLook, and overrides drop pushing and
 * despawning.
 */
package com.nornelio.dmzsparking.vampa;

import com.nornelio.dmzsparking.entity.FigureLook;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * One of Vampa's figures (Cheelai, Lemo, Broly): it stays where it is,
 * looks at nearby players, can show a line of speech, and is never
 * despawned or pushed.
 */
public class VampaFigure extends PathfinderMob implements GeoEntity {
    /**
     * id() prefixes the model name, so BROLY gives "vampa_broly"; the model string also picks the
     * idle animation, so renaming it changes both.
     */
    public enum Kind {
        // width/height are the figure's collision size.
        CHEELAI("cheelai", "Cheelai", 0.5f, 1.7f),
        LEMO("lemo", "Lemo", 0.7f, 1.8f),
        BROLY("broly", "Broly", 0.8f, 2.2f);

        public final String model;
        public final String name;
        public final float width;
        public final float height;

        Kind(String model, String name, float width, float height) {
            this.model = model;
            this.name = name;
            this.width = width;
            this.height = height;
        }

        public String id() {
            return "vampa_" + model;
        }
    }

    /** What this figure is saying right now, "" for nothing. */
    private static final EntityDataAccessor<String> SPEECH =
            SynchedEntityData.m_135353_(VampaFigure.class, EntityDataSerializers.f_135030_);

    private final Kind kind;
    private final RawAnimation idle;
    /**
     * Created once per instance from this entity and returned by getAnimatableInstanceCache, so
     * GeckoLib keeps separate animation state for every figure.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public VampaFigure(EntityType<? extends PathfinderMob> type, Level level, Kind kind) {
        super(type, level);
        this.kind = kind;
        // For CHEELAI the looped clip is "animation.cheelai.idle"; the clip is looked up by that
        // exact name.
        this.idle = RawAnimation.begin()
                .thenLoop("animation." + kind.model + ".idle");
        this.m_21530_(); // never despawns
    }

    public Kind kind() {
        return kind;
    }

    /**
     * Starts from Mob's base attribute set and overrides four of its entries with fixed numbers.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200)
                .m_22268_(Attributes.f_22279_, 0)
                .m_22268_(Attributes.f_22278_, 1)
                .m_22268_(Attributes.f_22277_, 10);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // SPEECH has to be defined here, after the super call, before setSpeech or speech touch
        // it; the empty default stands for no line.
        this.f_19804_.m_135372_(SPEECH, "");
    }

    /**
     * A null line is stored as "", so the synced value and speech() never return null.
     */
    public void setSpeech(String line) {
        this.f_19804_.m_135381_(SPEECH, line == null ? "" : line);
    }

    public String speech() {
        return this.f_19804_.m_135370_(SPEECH);
    }

    @Override
    protected void m_8099_() {
        // Looks at players within eight blocks.
        this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 8.0F, 1.0F));
    }

    @Override
    public int m_8085_() {
        return 75;
    }

    /** The head is turned by FigureLook, at most 30 degrees at a time. */
    @Override
    protected float m_5632_(float present, float turnTo) {
        // FigureLook.turn runs each time this hook does, and turnTo is returned exactly as passed
        // in.
        FigureLook.turn(this, FigureLook.BODY_FOLLOWS);
        return turnTo;
    }

    /** Shown by the figure's name. */
    protected Component m_5677_() {
        return Component.m_237113_(kind.name);
    }

    /** Takes no damage except from sources in the tag checked here. */
    @Override
    public boolean m_6673_(DamageSource source) {
        return !source.m_269533_(DamageTypeTags.f_268738_);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    /** Pushes nothing. */
    protected void m_7324_(Entity entity) {
    }

    /** Never despawned. */
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller named "idle" with a 10-tick transition; setAndContinue keeps the
        // looping idle playing on every animation pass.
        controllers.add(new AnimationController<>(this, "idle", 10,
                state -> state.setAndContinue(idle)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
