package com.nornelio.dmzsparking.vehicle.own;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Die Außenhaut eines Schiffs, in jeder Farbstofffarbe; ohne Angabe weiß.
 */
public class ShipPlatingBlock extends Block {
    /** Welche Farbe die Platte hat. */
    public static final EnumProperty<DyeColor> COLOR = EnumProperty.m_61587_("color", DyeColor.class);

    public ShipPlatingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is white, so plating placed without a colour shows white.
        m_49959_(f_49792_.m_61090_().m_61124_(COLOR, DyeColor.WHITE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(COLOR);
    }

    /** Für den Tint: die Farbe der Platte als 0xRRGGBB. */
    public static int tint(DyeColor color) {
        // Scales each 0..1 component to 0..255, truncating, and packs them. For example, 1.0, 0.5,
        // 0.0 gives 0xFF7F00.
        float[] c = color.m_41068_();
        return ((int) (c[0] * 255) << 16) | ((int) (c[1] * 255) << 8) | (int) (c[2] * 255);
    }
}
