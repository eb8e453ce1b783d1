// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockGetter (Minecraft can't be had here).
package net.minecraft.world.level;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Something blocks can be read from by position. */
public interface BlockGetter extends LevelHeightAccessor {
    BlockState m_8055_(BlockPos pos);

    BlockEntity m_7702_(BlockPos pos);

    default BlockState getBlockState(BlockPos pos) { return m_8055_(pos); }

    default BlockEntity getBlockEntity(BlockPos pos) { return m_7702_(pos); }

    default FluidState m_6425_(BlockPos pos) { return m_8055_(pos).getFluidState(); }
    default FluidState getFluidState(BlockPos pos) { return m_6425_(pos); }

    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> m_141902_(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = m_7702_(pos);
        return be != null && be.getType() == type ? Optional.of((T) be) : Optional.empty();
    }
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) { return m_141902_(pos, type); }

    default int m_7146_(BlockPos pos) { return m_8055_(pos).getLightEmission(); }
    default int getLightEmission(BlockPos pos) { return m_7146_(pos); }

    default int m_7469_() { return 15; }

    /** The top of the collision shape at {@code pos} (else of the block below, less one), or 0 when neither has one. */
    default double m_45573_(BlockPos pos) {
        VoxelShape here = m_8055_(pos).getCollisionShape(this, pos);
        if (!here.isEmpty()) return here.max(net.minecraft.core.Direction.Axis.Y);
        BlockPos below = pos.m_7495_();
        VoxelShape under = m_8055_(below).getCollisionShape(this, below);
        // When the block below tops out under 1, the game gives negative infinity; here an empty
        // shape gives 0 and a half slab gives -0.5.
        return under.isEmpty() ? 0.0 : under.max(net.minecraft.core.Direction.Axis.Y) - 1.0;
    }
    default double getBlockFloorHeight(BlockPos pos) { return m_45573_(pos); }
    default int getMaxLightLevel() { return m_7469_(); }

    /**
     * Steps along the ray block by block and returns the first block (or fluid, as the context
     * says) shape it meets; a miss carries the ray's end.
     */
    default BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        if (from.equals(to)) {
            return BlockHitResult.miss(to, net.minecraft.core.Direction.UP, BlockPos.m_274446_(to));
        }
        double dist = from.distanceTo(to);
        // Samples points about a quarter block apart rather than walking each block the ray
        // enters, so a corner the ray only grazes can be missed.
        int steps = (int) Math.ceil(dist * 4) + 1;
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.lerp(to, (double) i / steps);
            BlockPos bp = BlockPos.m_274446_(p);
            if (bp.equals(last)) continue;
            last = bp;
            BlockState state = m_8055_(bp);
            VoxelShape shape;
            switch (ctx.block()) {
                case COLLIDER:
                case FALLDAMAGE_RESETTING:
                    shape = state.getCollisionShape(this, bp, ctx.entity() == null ? CollisionContext.empty() : CollisionContext.of(ctx.entity()));
                    break;
                default:
                    shape = state.getShape(this, bp);
            }
            BlockHitResult hit = shape.isEmpty() ? null : shape.clip(from, to, bp);
            FluidState fluid = m_6425_(bp);
            if (hit == null && ctx.fluid().canPick(fluid)) {
                // A fluid counts as a full cube, and only after the block shape misses; the game
                // uses the fluid's own shape and keeps the nearer hit.
                hit = net.minecraft.world.phys.shapes.Shapes.block().clip(from, to, bp);
            }
            if (hit != null) return hit;
        }
        Vec3 d = from.subtract(to);
        // The miss face always points along the positive axis, whereas the game takes the sign
        // from the ray.
        return BlockHitResult.miss(to, net.minecraft.core.Direction.m_122372_(
                Math.abs(d.x) >= Math.abs(d.y) && Math.abs(d.x) >= Math.abs(d.z) ? net.minecraft.core.Direction.Axis.X
                        : Math.abs(d.y) >= Math.abs(d.z) ? net.minecraft.core.Direction.Axis.Y : net.minecraft.core.Direction.Axis.Z,
                net.minecraft.core.Direction.AxisDirection.POSITIVE), BlockPos.m_274446_(to));
    }
    default BlockHitResult clip(ClipContext ctx) { return m_45547_(ctx); }
}
