// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.AbstractFurnaceBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A furnace-like block. */
public abstract class AbstractFurnaceBlock extends BaseEntityBlock {

    protected AbstractFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
