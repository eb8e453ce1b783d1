/*
 * Defines the block that anchors a vehicle. Its state carries the vehicle kind, the horizontal
 * facing and an access state for each of two groups. The collision shape comes from VehicleCells
 * for the kind, turned by the facing and narrowed by which groups are walkable. The block creates
 * a VehicleAnchorBlockEntity, hands main-hand use to VehicleInteraction and hands m_213897_ to
 * VehicleAccess. It reports placement and removal to VehicleCleanup only when the kind or facing
 * really changes.
 */
package com.nornelio.dmzsparking.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Ankerblock eines Transportmittels: trägt Art, Ausrichtung und den
 * Zugangszustand zweier Gruppen; gezeichnet wird er animiert über sein Blockobjekt.
 */
public class VehicleAnchorBlock extends HorizontalDirectionalBlock implements EntityBlock, LiquidBlockContainer {
    /**
     * Only kinds whose carrier is ANCHOR are valid values, so the default CC_NAMEK set in the
     * constructor has to pass this filter.
     */
    public static final EnumProperty<VehicleKind> KIND = EnumProperty.m_61594_(
            "ship", VehicleKind.class, kind -> kind.carrier() == VehicleKind.Carrier.ANCHOR);

    /**
     * There is one access property per group; access(int) chooses between them by index.
     */
    public static final EnumProperty<AccessState> ACCESS_0 = EnumProperty.m_61587_("access_0", AccessState.class);
    public static final EnumProperty<AccessState> ACCESS_1 = EnumProperty.m_61587_("access_1", AccessState.class);

    /**
     * Default state: facing north, kind CC_NAMEK, and both groups CLOSED.
     */
    public VehicleAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(KIND, VehicleKind.CC_NAMEK)
                .m_61124_(ACCESS_0, AccessState.CLOSED)
                .m_61124_(ACCESS_1, AccessState.CLOSED));
    }

    /** Der Block nimmt keine Flüssigkeiten auf. */
    public boolean m_6044_(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        return false;
    }

    /**
     * Returns false for every fluid state, in line with the two other fluid hooks in this class.
     */
    @Override
    public boolean m_7361_(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
        return false;
    }

    public boolean m_5946_(BlockState state, Fluid fluid) {
        return false;
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property read through m_61143_ in these classes has to be registered here, or the
        // read fails at runtime.
        builder.m_61104_(f_54117_, KIND, ACCESS_0, ACCESS_1);
    }

    public static EnumProperty<AccessState> access(int group) {
        // Only 0 selects ACCESS_0; any other index, including negative ones or 2, falls through to
        // ACCESS_1.
        return group == 0 ? ACCESS_0 : ACCESS_1;
    }

    /** Maske der begehbaren Gruppen (Bit 0: Gruppe 0, Bit 1: Gruppe 1). */
    public static int walkableMask(BlockState state) {
        // Example: ACCESS_0 walkable and ACCESS_1 not gives 1|0 = 1; both walkable gives 1|2 = 3.
        return (state.m_61143_(ACCESS_0).walkable() ? 1 : 0) | (state.m_61143_(ACCESS_1).walkable() ? 2 : 0);
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Because the mask is part of the shape, a change to an access property alone changes the
        // collision shape, with no change to kind or facing.
        return VehicleCells.of(state.m_61143_(KIND))
                .shape(0, 0, 0, state.m_61143_(f_54117_), walkableMask(state));
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new VehicleAnchorBlockEntity(pos, state);
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The off-hand call returns PASS, so only the main hand reaches VehicleInteraction.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        return VehicleInteraction.use(level, pos, player);
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        VehicleAccess.finishOpenings(level, pos, state);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        // The super call runs first. The report goes only to server levels, and never when the old
        // state was the same ship.
        super.m_6807_(state, level, pos, old, moving);
        if (level instanceof ServerLevel serverLevel && !sameShip(old, state)) {
            VehicleCleanup.anchorPlaced(serverLevel, pos, state.m_61143_(KIND), state.m_61143_(f_54117_));
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState now, boolean moving) {
        // The removal is reported before super runs. For example, if only ACCESS_0 changes, kind
        // and facing still match, sameShip returns true and nothing is reported.
        if (level instanceof ServerLevel serverLevel && !sameShip(state, now)) {
            VehicleCleanup.anchorRemoved(serverLevel, pos, state.m_61143_(KIND), state.m_61143_(f_54117_));
        }
        super.m_6810_(state, level, pos, now, moving);
    }

    /** Zustandswechsel desselben Schiffs sind keine Auf- und Abbauten. */
    static boolean sameShip(BlockState a, BlockState b) {
        // Both states must belong to an anchor block. A change of kind or facing at the same
        // position therefore counts as a removal followed by a placement.
        return a.m_60734_() instanceof VehicleAnchorBlock && b.m_60734_() instanceof VehicleAnchorBlock
                && a.m_61143_(KIND) == b.m_61143_(KIND) && a.m_61143_(f_54117_) == b.m_61143_(f_54117_);
    }

    /** Spieler können den Anker nicht abbauen. */
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        return false;
    }

    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
        return 0;
    }

    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        return ItemStack.f_41583_;
    }
}
