// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.LevelRenderer (Minecraft can't be had here).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public class LevelRenderer {
    /** The packed block and sky light at a position. */
    public static int getLightColor(Level level, BlockPos pos) {
        return LightTexture.pack(level.m_45517_(LightLayer.BLOCK, pos), level.m_45517_(LightLayer.SKY, pos));
    }

    public static int m_109541_(Level level, BlockPos pos) {
        return getLightColor(level, pos);
    }
}
