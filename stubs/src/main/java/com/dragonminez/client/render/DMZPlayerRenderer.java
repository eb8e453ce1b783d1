// Stand-in for DragonMineZ's com.dragonminez.client.render.DMZPlayerRenderer (DragonMineZ can't be had here).
package com.dragonminez.client.render;

import com.dragonminez.client.model.DMZPlayerModel;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Draws players with their DragonMineZ body. Draws nothing; counts what it was asked to draw. */
public class DMZPlayerRenderer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoEntityRenderer<T> {
    private int drawn;

    public DMZPlayerRenderer(EntityRendererProvider.Context context, DMZPlayerModel<T> model) {
        super(context, model);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        drawn++;
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    public int drawn() {
        return drawn;
    }
}
