// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.GlassBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Glass. */
public class GlassBlock extends AbstractGlassBlock {

    public GlassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
