/*
 * Block that forms a placed vehicle: it draws no model, takes no fluid, resists players breaking
 * it, and defers its shape, climbing and right-click use to the ship VehicleRegistry finds at the
 * position. Shape and climbing are looked up on every call through VehicleRegistry.shapeAt and
 * climbAt. A main-hand click is forwarded to VehicleInteraction.use at the ship's anchor, so
 * clicking any cell of the hull acts on the same ship.
 */
package com.nornelio.dmzsparking.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The invisible block a vehicle is made of; its shape, climbing and use come from the ship
 *  placed there. */
public class VehicleHullBlock extends Block implements LiquidBlockContainer {

    public VehicleHullBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shape comes from the registry at call time, so it follows whichever ship is placed
        // at pos.
        return VehicleRegistry.shapeAt(level, pos);
    }

    /** Climbable where the placed ship says so. */
    @Override
    public boolean isLadder(BlockState state, LevelReader level, BlockPos pos, LivingEntity entity) {
        return VehicleRegistry.climbAt(level, pos);
    }

    /* Hull blocks take no fluid. */

    @Override
    public boolean m_6044_(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        // VehicleHealBlock extends this class and keeps these refusals, while reporting its own
        // fluid state through m_5888_.
        return false;
    }

    @Override
    public boolean m_7361_(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
        return false;
    }

    @Override
    public boolean m_5946_(BlockState state, Fluid fluid) {
        return false;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // INVISIBLE means no block model is drawn for this block.
        return RenderShape.INVISIBLE;
    }

    /**
     * Right-clicking a hull block uses the ship it belongs to, through that ship's anchor.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Only the main hand answers.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        VehicleRegistry.Placed ship = VehicleRegistry.shipAt(level, pos);
        // A cell with no registered ship passes, so the click is not consumed.
        if (ship == null) return InteractionResult.PASS;

        // Using the anchor instead of pos means a click anywhere on the hull reaches the same
        // ship.
        return VehicleInteraction.use(level, ship.anchor(), player);
    }

    /**
     * Players cannot break the hull.
     */
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        // Returning false leaves the block in place after a player's break attempt.
        return false;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
        return 0;
    }

    @Override
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        // Returns ItemStack.f_41583_, so this query yields no item for the hull.
        return ItemStack.f_41583_;
    }
}
