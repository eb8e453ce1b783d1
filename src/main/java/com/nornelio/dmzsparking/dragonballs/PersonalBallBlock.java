/*
 * Holds a personal dragon ball as a block whose state carries a star number from 1 to 7 and a
 * facing, and whose look comes from its block entity rather than a block model. It can only sit on
 * a supporting floor and turns into air once the block below can no longer hold it. While its
 * block entity marks it as scenery, mining makes no progress and explosions leave it standing.
 * Only server levels get a ticker, which hands every tick to the block entity.
 */
package com.nornelio.dmzsparking.dragonballs;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Block of a personal dragon ball: a star number from 1 to 7 and a facing, a
 * half-size shape, and a block entity that ticks on the server.
 */
public final class PersonalBallBlock extends Block implements EntityBlock {

    /**
     * Stored in the block state, so each of the seven star values is a separate state of this one
     * block.
     */
    public static final IntegerProperty STAR = IntegerProperty.m_61631_("star", 1, 7);
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /** 8x8x8 pixels, centred, standing on the floor. */
    private static final VoxelShape SHAPE = Block.m_49796_(4, 0, 4, 12, 8, 12);

    /**
     * Chosen when the block is made; the map colour and anything else that tells the ball kinds
     * apart reads it.
     */
    final PersonalBalls.Kind kind;

    public PersonalBallBlock(PersonalBalls.Kind kind) {
        // Pistons destroy the ball rather than push it, and the block does not hide the faces of
        // its neighbours.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(kind == PersonalBalls.Kind.BLACK_STAR ? MapColor.f_283750_ : MapColor.f_283743_)
                .m_60978_(0.5f)
                .m_60918_(SoundType.f_56744_)
                .m_60955_()
                .m_222994_()
                .m_278166_(PushReaction.DESTROY));
        this.kind = kind;
        // Star 1 facing north is only the default; a ball placed with another star or facing needs
        // its state set explicitly.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(STAR, 1)
                .m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be added here, otherwise setting them in the constructor's default
        // state fails; this runs inside the superclass constructor, before kind is assigned, so it
        // must not read kind.
        builder.m_61104_(STAR, FACING);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // The block draws no model of its own, so what shows in the world depends on a renderer
        // for the block entity.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    // --- Placement ---

    /** Only on ground that can support a block at its centre. */
    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return Block.m_49863_(level, pos.m_7495_(), Direction.UP);
    }

    /** Breaks off when the ground below goes. */
    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbour,
                                  LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only a change below is checked, so a ball keeps standing whatever happens beside or
        // above it.
        return dir == Direction.DOWN && !m_7898_(state, level, pos)
                ? Blocks.f_50016_.m_49966_() : state;
    }

    /** No item on pick-block. */
    @Override
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        return ItemStack.f_41583_;
    }

    // While it is scenery the ball cannot be mined and withstands explosions.
    @Override
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // A progress of 0 per tick means the block never breaks, however long it is mined.
        return scenery(level, pos) ? 0f : super.m_5880_(state, player, level, pos);
    }

    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        // Ordinary explosions come nowhere near this resistance, so they leave scenery balls in
        // place.
        return scenery(level, pos) ? 3_600_000f : super.getExplosionResistance(state, level, pos, explosion);
    }

    /** Scenery while the block entity's sceneryUntil is above 0. */
    private static boolean scenery(BlockGetter level, BlockPos pos) {
        // Without a block entity of this type at the position, or at 0 or below, the ball is
        // ordinary.
        return level.m_7702_(pos) instanceof PersonalBallBlockEntity be && be.sceneryUntil > 0;
    }

    // --- Block entity -------------------------------------------------------

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PersonalBallBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Checking the type before the cast keeps another block entity type from being cast;
        // client levels get null and so never tick.
        return (!level.f_46443_ && type == PersonalBallBlocks.ENTITY.get())
                ? (blockLevel, blockPos, blockState, blockEntity) -> ((PersonalBallBlockEntity) blockEntity).serverTick()
                : null;
    }
}
