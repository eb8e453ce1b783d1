/*
 * A gate guard that stands still, watches nearby players and speaks when clicked. Kind fixes each
 * guard's display name, his three built-in lines and his entity type key, and each instance is
 * bound to one kind at construction. A main-hand click on the server sends the current line
 * through Present.line, then advances a per-entity counter that wraps around. The overrides keep
 * him in place: zero movement speed, a single look goal, no pushing, no removal for distance, and
 * damage only from sources tagged to bypass invulnerability.
 */
package com.nornelio.dmzsparking.afterlife;

import com.nornelio.dmzsparking.entity.FigureLook;
import com.nornelio.dmzsparking.story.Present;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A gate guard: stands in his door of the administration, looks at players near
 * him, and talks when spoken to. Nothing else.
 *
 * <p>Each guard carries his own lines.
 */
public class HellGuard extends PathfinderMob implements GeoEntity {

    public enum Kind {
        GOZ("Goz", List.of(
                "Hey, no sneaking past the gate! This is Hell's administration.",
                "Lost? The counter hall is straight ahead. Enma's paperwork waits for nobody.",
                "Goz and Mez, the toughest ogres in Hell! Well... almost.")),
        MEZ("Mez", List.of(
                "Running won't help you down here. I've caught faster souls than you.",
                "The ones behind the bars earned their place. Don't feed them.",
                "Snake Way? Up through the clouds, then follow the road to King Yemma."));

        /** The guard's display name. */
        public final String name;
        /**
         * The list's order matches the translation keys line1, line2 and so on, and its size sets
         * where the spoken-line counter wraps; List.of makes it immutable.
         */
        final List<String> lines;

        Kind(String name, List<String> lines) {
            this.name = name;
            this.lines = lines;
        }

        /** The entity type key, lowercase. */
        public String key() {
            // Uses the constant's name, not the display name: GOZ gives "hoelle_goz", the key
            // HellFigures registers the type under.
            return "hoelle_" + name().toLowerCase(Locale.ROOT);
        }
    }

    private final Kind kind;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Index into kind.lines of the next line to speak; it stays between 0 and lines.size() - 1.
     */
    private int line;

    public HellGuard(EntityType<? extends PathfinderMob> type, Level level, Kind kind) {
        super(type, level);
        this.kind = kind;
        // Marks the guard persistent as soon as he is made, so he is not despawned like an
        // ordinary mob.
        m_21530_();
    }

    public Kind kind() {
        return kind;
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)   // he stands
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22277_, 10.0D);
    }

    /**
     * Priority 1 within 8 blocks; since this is the only goal, nothing else competes for his head
     * or body.
     */
    @Override
    protected void m_8099_() {
        // He stands at his gate; the only thing he does is look at players near him.
        f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 8.0f, 1.0f));
    }

    @Override
    public int m_8085_() {
        return 40;
    }

    @Override
    protected float m_5632_(float yBodyRot, float animStep) {
        // A gate guard's body turns with his head.
        FigureLook.turn(this, FigureLook.BODY_FIXED);
        // The body turning is left to FigureLook; yBodyRot is ignored and animStep is passed back
        // unchanged.
        return animStep;
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Only the main hand proceeds, so one click does not advance the counter twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!m_9236_().f_46443_) {
            // The key is one-based while the index is zero-based: Goz's first line is
            // entity.dmzsparking.hoelle_goz.line1, with its English text as the fallback.
            String key = "entity.dmzsparking." + kind.key() + ".line" + (line + 1);
            if (player instanceof ServerPlayer sp) {
                Present.line(sp, this, Component.m_237113_(kind.name), Component.m_264568_(key, kind.lines.get(line)));
            }
            // Advances even when the player is not a ServerPlayer; with three lines the index runs
            // 0, 1, 2, 0.
            line = (line + 1) % kind.lines.size();
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    /** The type's translation, with the guard's own name as the fallback. */
    @Override
    protected Component m_5677_() {
        return Component.m_264568_(m_6095_().m_20675_(), kind.name);
    }

    // He takes no damage except from what bypasses invulnerability, and cannot be pushed.
    @Override
    public boolean m_6673_(DamageSource source) {
        return !source.m_269533_(DamageTypeTags.f_268738_);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7324_(Entity entity) {
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No controllers: nothing plays.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
