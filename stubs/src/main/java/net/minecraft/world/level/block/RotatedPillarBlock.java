// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.RotatedPillarBlock (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A block along an axis (logs, pillars). */
public class RotatedPillarBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction.Axis> AXIS = net.minecraft.world.level.block.state.properties.BlockStateProperties.AXIS;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.core.Direction.Axis> f_55923_ = AXIS;

    public RotatedPillarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
