// Stand-in for DragonMineZ's com.dragonminez.client.events.KiSenseEvent (DragonMineZ can't be had here).
package com.dragonminez.client.events;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

/** Ki sense: battle power labels over sensed entities. Draws nothing. */
public class KiSenseEvent {
    /** The last label text, kept for reading back. */
    private static String lastLabel;

    public static String lastLabel() {
        return lastLabel;
    }

    /** The battle power label above an entity. */
    public static void renderBPLabel(PoseStack poseStack, LivingEntity entity, float topY) {
        drawText(poseStack, Component.m_237113_("BP: ?"), 0f, topY, 0xFFFFFF, 1f, null);
    }

    private static void drawText(PoseStack poseStack, MutableComponent text, float textX, float textY, int rgb, float alpha,
                                 MultiBufferSource.BufferSource bufferSource) {
        lastLabel = text.getString();
    }
}
