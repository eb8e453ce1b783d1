/*
 * Renders scenery vehicles with GeckoLib using whatever VehicleKind the entity reports. When kind
 * is null it falls back to the dragonminez space pod model, texture and animation. Drawing takes
 * two passes linked by glassPass: the main pass hides the spec's glass bones, and the Glass layer
 * re-renders the model with a translucent render type that shows only them. The glass pass uses
 * the entity's texture as it is, not a ShipGlass copy. It is skipped when the kind has no spec or
 * no glass bones.
 */
package com.nornelio.dmzsparking.vehicle.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nornelio.dmzsparking.vehicle.SceneryShip;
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
 * 景观载具的渲染器.
 *
 * 侦查船的渲染器写死了 KIND; 这里的模型、贴图和动画跟着实体的 kind 走.
 * 阴影半径 (f_114477_) 为 0.
 */
public class SceneryRenderer extends GeoEntityRenderer<SceneryShip> {

    /** 实体没有 kind 时用太空舱兜底 */
    static final ResourceLocation POD_MODEL =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/spacepod.geo.json");
    static final ResourceLocation POD_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/spacepod.png");
    static final ResourceLocation POD_ANIMATION =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/spacepod.animation.json");

    public SceneryRenderer(EntityRendererProvider.Context context) {
        // kind is read again on every call, so one renderer instance serves entities of any kind.
        super(context, new GeoModel<SceneryShip>() {
            @Override
            public ResourceLocation getModelResource(SceneryShip e) {
                VehicleKind k = e.kind();
                return k == null ? POD_MODEL : k.model();
            }

            @Override
            public ResourceLocation getTextureResource(SceneryShip e) {
                return texture(e);
            }

            @Override
            public ResourceLocation getAnimationResource(SceneryShip e) {
                VehicleKind k = e.kind();
                return k == null ? POD_ANIMATION : k.animation();
            }
        });
        this.f_114477_ = 0.0F;
        addRenderLayer(new Glass(this));
    }

    /** 实体 kind 的贴图, 没有 kind 时用太空舱的 */
    static ResourceLocation texture(SceneryShip e) {
        // Both the GeoModel and the Glass layer use this, so both passes draw with the same
        // texture.
        VehicleKind k = e.kind();
        return k == null ? POD_TEXTURE : k.texture();
    }

    @Override
    public RenderType getRenderType(SceneryShip animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.m_110458_(texture);
    }

    /** 见 RoundShipRenderer: 玻璃骨骼第一遍藏掉, 第二遍加画; 没有玻璃骨骼的载具只经过第一遍 */
    @Override
    public void renderRecursively(PoseStack poseStack, SceneryShip animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // kind and spec are looked up per bone, so each entity is gated by its own kind's glass
        // bones.
        VehicleKind k = animatable.kind();
        VehicleSpec spec = k == null ? null : VehicleSpec.of(k);
        // 根骨不参与门控, 没有规格的载具也不动骨骼
        if (bone.getParent() != null && spec != null) {
            // Same rule as the scout ship: hidden when glass membership differs from the pass.
            // With a null kind or no spec, setHidden is not called, so bones keep whatever hidden
            // state they already had.
            bone.setHidden(spec.glassBones().contains(bone.getName()) != glassPass);
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(SceneryShip entityLivingBaseIn) {
        // Returning 0 removes the rotation GeckoLib applies to a dying entity.
        return 0.0F;
    }

    /**
     * One flag per renderer, shared by entities of every kind; it is true only during
     * Glass.render's re-render.
     */
    private boolean glassPass;

    /** 第二遍: 用半透的 RenderType 画玻璃骨骼 */
    static final class Glass extends GeoRenderLayer<SceneryShip> {

        private final SceneryRenderer owner;

        Glass(SceneryRenderer owner) {
            super(owner);
            this.owner = owner;
        }

        @Override
        public void render(PoseStack poseStack, SceneryShip animatable, BakedGeoModel bakedModel, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
            VehicleKind k = animatable.kind();
            VehicleSpec spec = k == null ? null : VehicleSpec.of(k);
            // 没有玻璃骨骼的载具是正常形态, 不是出错
            if (spec == null || spec.glassBones().isEmpty()) return;
            // The texture is used with its own alpha, so how see-through the glass looks depends
            // only on the shipped texture.
            RenderType glass = RenderType.m_110473_(texture(animatable));
            // The finally resets the flag even if reRender throws, so the next frame's main pass
            // still hides glass bones instead of showing only them.
            owner.glassPass = true;
            try {
                owner.reRender(bakedModel, poseStack, bufferSource, animatable, glass, bufferSource.m_6299_(glass), partialTick, packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
            } finally {
                owner.glassPass = false;
            }
        }
    }
}
