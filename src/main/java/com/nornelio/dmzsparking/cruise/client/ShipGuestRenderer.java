/*
 * Renders a ship guest through DragonMineZ's quest-figure renderer and changes only the model
 * scale. scaleModelForRender multiplies both the width scale and the height scale by the guest's
 * size before passing them on, so the figure keeps its proportions.
 */
package com.nornelio.dmzsparking.cruise.client;

import com.dragonminez.client.init.entities.renderer.QuestNPCRenderer;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.nornelio.dmzsparking.cruise.ShipGuest;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Draws a ship guest as DragonMineZ's quest figure, scaled by the guest's size.
 */
public class ShipGuestRenderer extends QuestNPCRenderer {
    public ShipGuestRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack pose,
                                    QuestNPCEntity animatable, BakedGeoModel model,
                                    boolean isReRender, float partialTick, int packedLight, int packedOverlay) {
        // Any quest figure that is not a ShipGuest keeps factor 1. For example, a size of 0.5 with
        // incoming scales 1 and 1 passes 0.5 and 0.5.
        float s = animatable instanceof ShipGuest g ? g.size() : 1.0F;
        super.scaleModelForRender(widthScale * s, heightScale * s, pose, animatable, model,
                isReRender, partialTick, packedLight, packedOverlay);
    }
}
