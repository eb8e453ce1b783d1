/*
 * Block entity for a placed personal ball that keeps an owner UUID and the sceneryUntil value,
 * saves both to the block's tag data and reads them back. On the server tick it hands itself to
 * PersonalBalls.tickPlaced, but only once every CHECK_EVERY ticks. No animation controllers are
 * registered, so GeckoLib draws the model without animation.
 */
package com.nornelio.dmzsparking.dragonballs;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Persönliche Kapsel: {@code besitzer} + gelegentlich geprüfter Ablauf
 * ({@code kulisse_bis}). Rendert STATISCH.
 */
public final class PersonalBallBlockEntity extends BlockEntity implements GeoBlockEntity {

    static final String OWNER = "besitzer";
    static final String SCENERY = "kulisse_bis";

    /**
     * Period in ticks between owner checks.
     */
    static final int CHECK_EVERY = 40;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    UUID owner;
    long sceneryUntil;

    public PersonalBallBlockEntity(BlockPos pos, BlockState state) {
        super(PersonalBallBlocks.ENTITY.get(), pos, state);
    }

    /**
     * The block's packed position is added to the game time, so different balls check on different
     * ticks. For example, a sum of 80 triggers the check and 81 does not.
     */
    void serverTick() {
        if (this.f_58857_ != null
                && (this.f_58857_.m_46467_() + this.f_58858_.m_121878_()) % CHECK_EVERY == 0L) {
            PersonalBalls.tickPlaced(this);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A tag with no UUID under the owner key leaves owner null.
        this.owner = tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
        // An absent key reads as 0, matching the save side, which skips non-positive values.
        this.sceneryUntil = tag.m_128454_(SCENERY);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // The owner is written only when set, so a null owner loads back as null.
        if (this.owner != null) {
            tag.m_128362_(OWNER, this.owner);
        }
        if (this.sceneryUntil > 0) {
            tag.m_128356_(SCENERY, this.sceneryUntil);
        }
    }

    // Animation deaktiviert: keine Controller registriert.

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
