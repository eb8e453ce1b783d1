/*
 * Draws each ParkedPodBlockEntity with GeckoLib through a model object whose model, texture and
 * animation locations are fixed and the same for every pod. The render type is built from the
 * texture GeckoLib hands in. After the superclass turns the pose to the block's facing, the model
 * is scaled by SCALE. The renderer also reports a longer view distance than the default.
 */
package com.nornelio.dmzsparking.testbau;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Renders the parked pod with DragonMineZ's space pod model, scaled up by {@link #SCALE}.
 *
 * @see ParkedPodBlockEntity
 */
public class ParkedPodRenderer extends GeoBlockRenderer<ParkedPodBlockEntity> {

    /**
     * All three resources live in the other mod's namespace and are shared by every pod; none of
     * them depends on the block entity passed in.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "geo/entity/spacepod.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/entity/spacepod.png");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/spacepod.animation.json");

    /**
     * A factor of 1.1 makes the model ten percent larger on each of the three axes.
     */
    private static final float SCALE = 1.1f;

    public ParkedPodRenderer() {
        // The anonymous GeoModel ignores its animatable argument and returns the constants above
        // each time.
        super(new GeoModel<>() {
            @Override
            public ResourceLocation getModelResource(ParkedPodBlockEntity animatable) {
                return MODEL;
            }

            @Override
            public ResourceLocation getTextureResource(ParkedPodBlockEntity animatable) {
                return TEXTURE;
            }

            @Override
            public ResourceLocation getAnimationResource(ParkedPodBlockEntity animatable) {
                return ANIMATION;
            }
        });
    }

    @Override
    public RenderType getRenderType(ParkedPodBlockEntity animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // The texture argument is the one returned by getTextureResource, so every pod uses the
        // same render type.
        return RenderType.m_110473_(texture);
    }

    /** Draws the pod from further away than the default block-entity distance. */
    public int m_142163_() {
        return 128;
    }

    /** Turns the model with the block and scales it up. */
    @Override
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        // The scale is pushed onto the pose after the facing rotation, so it acts on every vertex
        // drawn afterwards; a point one block from the pose origin ends 1.1 blocks away.
        super.rotateBlock(facing, poseStack);
        poseStack.m_85841_(SCALE, SCALE, SCALE);
    }
}
