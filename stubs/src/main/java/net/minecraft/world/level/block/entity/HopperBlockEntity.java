// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.HopperBlockEntity (Minecraft can't be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A hopper: 5 slots (moving items is not modelled). */
public class HopperBlockEntity extends RandomizableContainerBlockEntity {
    public HopperBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 5);
    }
}
