package com.nornelio.dmzsparking.testbau;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Renders the parked transporter.
 *
 * <p>The shell is drawn in the normal pass; the canopy glass is translucent
 * and is drawn in a pass of its own by the {@link Glass} layer.
 */
public class ParkedTransporterRenderer extends GeoBlockRenderer<ParkedTransporterBlockEntity> {

    /**
     * All three resources are returned for every block entity alike, so every parked transporter
     * shares one model, texture and animation.
     */
    static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
            "dmzsparking", "geo/block/parked_transporter.geo.json");
    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "dmzsparking", "textures/block/parked_transporter.png");
    static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "dmzsparking", "animations/block/parked_transporter.animation.json");

    /** The bone holding the glass of the canopy. */
    static final String GLASS = "canopy";

    // True while the glass layer renders the model again.
    private boolean glassPass;

    public ParkedTransporterRenderer() {
        super(new GeoModel<ParkedTransporterBlockEntity>() {
            @Override
            public ResourceLocation getModelResource(ParkedTransporterBlockEntity animatable) {
                return MODEL;
            }

            @Override
            public ResourceLocation getTextureResource(ParkedTransporterBlockEntity animatable) {
                return TEXTURE;
            }

            @Override
            public ResourceLocation getAnimationResource(ParkedTransporterBlockEntity animatable) {
                return ANIMATION;
            }
        });
        // The layer runs after the normal render and draws the model a second time with the glass
        // pass flag set.
        addRenderLayer(new Glass(this));
    }

    @Override
    public RenderType getRenderType(ParkedTransporterBlockEntity animatable, ResourceLocation texture,
            MultiBufferSource bufferSource, float partialTick) {
        return RenderType.m_110458_(texture);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, ParkedTransporterBlockEntity animatable, GeoBone bone,
            RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
            float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Every bone below the root is shown in exactly one pass: the glass in
        // the glass pass, the rest in the normal one. The root itself is never
        // hidden, it carries everything.
        if (bone.getParent() != null) {
            // Visibility is set on every call, so a bone hidden in one pass is shown again in the
            // other. The name must match the bone in the model file exactly, case included.
            // Example: the canopy in the glass pass gives true != true, which is false, so it is
            // shown.
            bone.setHidden(GLASS.equals(bone.getName()) != glassPass);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public int m_142163_() {
        return 128;
    }

    /**
     * The glass of the canopy follows the same animation as the shell; the
     * shell is not repeated here.
     */
    static final class Glass extends GeoRenderLayer<ParkedTransporterBlockEntity> {

        /**
         * Kept as the concrete renderer type because the layer must set its private glassPass flag
         * and call its reRender.
         */
        private final ParkedTransporterRenderer owner;

        Glass(ParkedTransporterRenderer owner) {
            super(owner);
            this.owner = owner;
        }

        @Override
        public void render(PoseStack poseStack, ParkedTransporterBlockEntity animatable, BakedGeoModel bakedModel,
                RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                float partialTick, int packedLight, int packedOverlay) {
            // Built from the shell's own texture; only the render type differs from the normal
            // pass.
            RenderType glass = RenderType.m_110473_(TEXTURE);
            // While the flag is set, renderRecursively shows only the glass bone.
            owner.glassPass = true;
            try {
                // Colour factors of 1 leave the texture's colours and alpha as they are.
                owner.reRender(bakedModel, poseStack, bufferSource, animatable, glass,
                        bufferSource.m_6299_(glass), partialTick, packedLight, packedOverlay, 1, 1, 1, 1);
            } finally {
                // Reset in finally so that a failing re-render cannot leave the shell hidden in
                // every later frame.
                owner.glassPass = false;
            }
        }
    }
}
