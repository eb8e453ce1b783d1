// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.FarmBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Farmland. */
public class FarmBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty MOISTURE = net.minecraft.world.level.block.state.properties.BlockStateProperties.MOISTURE;
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty f_53243_ = MOISTURE;

    /**
     * This stub never registers MOISTURE, which Minecraft's farmland adds to its state.
     */
    public FarmBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
