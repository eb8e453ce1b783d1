/*
 * Renders the round scout ship with GeckoLib in two passes joined by the glassPass flag. The
 * normal pass draws every non-root bone except the spec's glass bones. The Glass layer then sets
 * the flag and renders the whole model again with a translucent render type over a ShipGlass copy
 * of the texture, and only the glass bones show in that pass. Model, texture and animation all
 * come from the fixed BARDOCK_LEEK kind.
 */
package com.nornelio.dmzsparking.vehicle.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nornelio.dmzsparking.vehicle.RoundShipEntity;
import com.nornelio.dmzsparking.vehicle.VehicleKind;
import com.nornelio.dmzsparking.vehicle.VehicleSpec;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * 圆形侦查船 (BARDOCK_LEEK) 的渲染器.
 *
 * 分两遍画: 本体走第一遍, 玻璃骨骼在第二遍用压低了 alpha 的贴图半透加画 (见 Glass).
 */
public class RoundShipRenderer extends GeoEntityRenderer<RoundShipEntity> {

    private static final VehicleKind KIND = VehicleKind.BARDOCK_LEEK;

    /** 阴影半径 */
    { this.f_114477_ = 2.7f; }

    public RoundShipRenderer(EntityRendererProvider.Context context) {
        // The anonymous GeoModel ignores the entity it is given and always returns the
        // BARDOCK_LEEK resources.
        super(context, new GeoModel<RoundShipEntity>() {
            @Override
            public ResourceLocation getModelResource(RoundShipEntity e) {
                return KIND.model();
            }

            @Override
            public ResourceLocation getTextureResource(RoundShipEntity e) {
                return KIND.texture();
            }

            @Override
            public ResourceLocation getAnimationResource(RoundShipEntity e) {
                return KIND.animation();
            }
        });
        // Registering Glass as a render layer is what causes the second, glass-only pass after the
        // main model.
        addRenderLayer(new Glass(this));
    }

    @Override
    public RenderType getRenderType(RoundShipEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.m_110458_(texture);
    }

    /**
     * 玻璃骨骼第一遍藏掉, 第二遍画; 普通骨骼第一遍画, 第二遍藏.
     */
    @Override
    public void renderRecursively(PoseStack poseStack, RoundShipEntity animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // 根骨不参与门控 — 藏掉它会连带整个模型
        if (bone.getParent() != null) {
            VehicleSpec spec = VehicleSpec.of(KIND);
            // A bone is hidden when its glass membership differs from the pass. A glass bone in
            // the first pass gives true != false, so it is hidden; in the glass pass true != true,
            // so it is shown. With no spec no bone counts as glass, so the glass pass hides every
            // non-root bone.
            bone.setHidden((spec != null && spec.glassBones().contains(bone.getName())) != glassPass);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(RoundShipEntity entityLivingBaseIn) {
        // Returning 0 removes the rotation GeckoLib applies to a dying entity.
        return 0;
    }

    /**
     * Instance state read by renderRecursively; it is true only while Glass.render is running its
     * re-render.
     */
    private boolean glassPass;

    /** 第二遍: 用 ShipGlass 做出的半透贴图画玻璃骨骼 */
    static final class Glass extends GeoRenderLayer<RoundShipEntity> {

        private final RoundShipRenderer owner;

        Glass(RoundShipRenderer owner) {
            super(owner);
            this.owner = owner;
        }

        @Override
        public void render(PoseStack poseStack, RoundShipEntity animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
            // ShipGlass.of builds the translucent copy once per texture. If the copy fails it
            // returns the original texture, and glass is then drawn with its shipped alpha.
            RenderType glass = RenderType.m_110473_(ShipGlass.of(KIND.texture()));
            // Set before reRender and reset in finally, so a throwing re-render cannot leave the
            // flag set and invert bone visibility on later frames.
            owner.glassPass = true;
            try {
                // 再整棵画一遍, 只露玻璃骨骼; 半透交给 glass 贴图自己
                owner.reRender(bakedModel, poseStack, bufferSource, animatable, glass, bufferSource.m_6299_(glass), partialTick, packedLight, packedOverlay, 1.0f, 1.0f, 1.0f, 1.0f);
            } finally {
                owner.glassPass = false;
            }
        }
    }
}
