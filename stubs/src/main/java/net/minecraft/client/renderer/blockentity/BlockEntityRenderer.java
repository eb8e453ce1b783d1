// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.blockentity.BlockEntityRenderer (Minecraft can't be had here).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Draws a block entity type. */
public interface BlockEntityRenderer<T extends BlockEntity> {
    void m_6922_(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            int packedOverlay);

    /** View distance in blocks. */
    default int m_142163_() {
        return 64;
    }

    default boolean m_5932_(T blockEntity) {
        return false;
    }

    /** Drawn when the block's centre is within the view distance of the camera. */
    default boolean m_142756_(T blockEntity, Vec3 camera) {
        BlockPos pos = blockEntity.m_58899_();
        double dx = pos.m_123341_() + 0.5 - camera.f_82479_;
        double dy = pos.m_123342_() + 0.5 - camera.f_82480_;
        double dz = pos.m_123343_() + 0.5 - camera.f_82481_;
        double range = m_142163_();
        return dx * dx + dy * dy + dz * dz < range * range;
    }
}
