// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.TrapDoorBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A trapdoor. */
public class TrapDoorBlock extends Block {

    public TrapDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
