/*
 * Block that owns a ShipCoreBlockEntity and is drawn as a plain model. When a ServerPlayer places
 * it, the new entity is stamped with a random ship UUID and the placer's UUID and name. A
 * main-hand click by a server player opens OwnShipMenu at the core's position. When the block at
 * the position really changes to another block and the entity holds a ship, OwnShips.coreGone is
 * told the position and that ship.
 */
package com.nornelio.dmzsparking.vehicle.own;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Der Schiffskern. Beim Setzen bekommt er ein neues Schiff und merkt sich, wer ihn gesetzt hat;
 * ein Klick mit der Haupthand öffnet das Schiffsmenü.
 */
public class ShipCoreBlock extends BaseEntityBlock {
    public ShipCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(BlockPos position, BlockState state) {
        // Each position gets its own entity, and the placement and removal code below looks it up
        // again through level.m_7702_ with an instanceof check.
        return new ShipCoreBlockEntity(position, state);
    }

    @Override
    public void m_6402_(Level level, BlockPos position, BlockState state, LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, position, state, placer, stack);
        // If any guard trips (level.f_46443_ set, no core entity, or a placer that is not a
        // ServerPlayer, including null), nothing is stamped and ship stays null, so the removal
        // code below never reports this core.
        if (level.f_46443_
                || !(level.m_7702_(position) instanceof ShipCoreBlockEntity core)
                || !(placer instanceof ServerPlayer owner)) {
            return;
        }

        // Jedes Setzen stempelt ein neues Schiff und den setzenden Spieler als Besitzer
        core.ship = UUID.randomUUID();
        core.owner = owner.m_20148_();
        // The name is copied once, here, and not refreshed later if the player is renamed.
        core.ownerName = owner.m_36316_().getName();
        core.m_6596_();
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos position, Player player, InteractionHand hand,
                                 BlockHitResult hit) {
        // Nothing happens when level.f_46443_ is set, so the ServerLevel cast below is only
        // reached when it is false.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        // Off-hand clicks and players that are not ServerPlayer open nothing but still fall
        // through to CONSUME.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer serverPlayer) {
            OwnShipMenu.open(serverPlayer, (ServerLevel) level, position);
        }

        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos position, BlockState newState, boolean moved) {
        // Nur wenn der Kern wirklich weg ist, nicht bei einem bloßen Zustandswechsel desselben Blocks.
        if (!level.f_46443_
                && !state.m_60713_(newState.m_60734_())
                && level.m_7702_(position) instanceof ShipCoreBlockEntity core
                && core.ship != null) {
            OwnShips.coreGone((ServerLevel) level, position, core.ship);
        }

        // Runs after the coreGone report, so the report reads the core entity before the base
        // class handles the removal.
        super.m_6810_(state, level, position, newState, moved);
    }
}
