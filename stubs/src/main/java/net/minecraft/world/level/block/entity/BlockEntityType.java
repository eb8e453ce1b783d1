// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntityType (Minecraft can't be had here).
package net.minecraft.world.level.block.entity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of block entity: how to make one and which blocks may hold it. */
public class BlockEntityType<T extends BlockEntity> {
    /** Makes a block entity for a position and state. */
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final BlockEntityType<HopperBlockEntity> HOPPER = Builder.of(HopperBlockEntity::new, net.minecraft.world.level.block.Blocks.HOPPER).build(null);

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks, Object dataType) {
        this.factory = factory;
        this.validBlocks = Collections.unmodifiableSet(new LinkedHashSet<>(validBlocks));
    }

    public T create(BlockPos pos, BlockState state) { return factory.create(pos, state); }

    public boolean isValid(BlockState state) { return validBlocks.contains(state.getBlock()); }

    public Set<Block> validBlocks() { return validBlocks; }

    /** Collects a factory and blocks. */
    public static final class Builder<T extends BlockEntity> {
        private final BlockEntitySupplier<? extends T> factory;
        private final Set<Block> validBlocks;

        private Builder(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
            this.factory = factory;
            this.validBlocks = validBlocks;
        }

        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            Set<Block> set = new LinkedHashSet<>();
            Collections.addAll(set, blocks);
            return new Builder<>(factory, set);
        }
        public static <T extends BlockEntity> Builder<T> m_155273_(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            return of(factory, blocks);
        }

        /** The type (the data-fixer type is not used here). */
        public BlockEntityType<T> build(Object dataType) { return new BlockEntityType<>(factory, validBlocks, dataType); }
        public BlockEntityType<T> m_58966_(Object dataType) { return build(dataType); }
    }
}
