// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BarrelBlockEntity (Minecraft can't be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A barrel: 27 slots. */
public class BarrelBlockEntity extends RandomizableContainerBlockEntity {
    public BarrelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 27);
    }
}
