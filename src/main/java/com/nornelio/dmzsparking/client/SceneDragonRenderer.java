package com.nornelio.dmzsparking.client;

import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.entity.SceneDragon;

import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * The story's dragons: Shenron with DragonMineZ' model, or recoloured for the ultimate form,
 * and Super Shenron, which is drawn out in the sky.
 */
public class SceneDragonRenderer extends GeoEntityRenderer<SceneDragon> {

    /** DragonMineZ' Shenron texture. */
    static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/dragon/shenron.png");

    /** The recoloured Shenron texture, built on first use. */
    private static ResourceLocation red;

    /** The sky dragon's own buffers, flushed right after it is drawn. */
    private static MultiBufferSource.BufferSource sky;

    private final boolean inSky;

    public SceneDragonRenderer(EntityRendererProvider.Context context, boolean ultimate) {
        // A null texture makes the model ask for redTexture() when drawn.
        this(context,
                ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/dragon/shenron.geo.json"),
                ultimate ? null : TEXTURE,
                ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/dragon/shenron.animation.json"),
                /*size*/ 3.5f, false);
    }

    /** Super Shenron, with this mod's model, texture and animation, drawn in the sky. */
    public static SceneDragonRenderer superShenron(EntityRendererProvider.Context context) {
        return new SceneDragonRenderer(context,
                ResourceLocation.fromNamespaceAndPath("dmzsparking", "geo/entity/scene/super_shenron.geo.json"),
                ResourceLocation.fromNamespaceAndPath("dmzsparking", "textures/entity/scene/super_shenron.png"),
                ResourceLocation.fromNamespaceAndPath("dmzsparking", "animations/entity/scene/super_shenron.animation.json"),
                /*size*/ 30f, true);
    }

    private SceneDragonRenderer(EntityRendererProvider.Context context, ResourceLocation model,
                                ResourceLocation texture, ResourceLocation animation, float scale,
                                boolean inSky) {
        super(context, new GeoModel<>() {
            @Override
            public ResourceLocation getModelResource(SceneDragon e) {
                return model;
            }

            @Override
            public ResourceLocation getTextureResource(SceneDragon e) {
                // Resolved at draw time, since the recoloured texture needs the resource manager.
                return texture == null ? redTexture() : texture;
            }

            @Override
            public ResourceLocation getAnimationResource(SceneDragon e) {
                return animation;
            }
        });
        // No shadow.
        this.f_114477_ = 0.0f;
        this.inSky = inSky;
        withScale(scale);
    }

    @Override
    public void m_7392_(SceneDragon entity, float entityYaw, float partialTick,
                         PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (this.inSky) {
            renderInSky(entity, entityYaw, partialTick, poseStack);
            return;
        }
        // Always drawn at full brightness.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, 0xF000F0);
    }

    /**
     * Draws the dragon offset out into the sky and scaled by the render distance, into its own
     * buffers. The fog state is restored afterwards; nothing is drawn in the shader shadow pass.
     */
    private void renderInSky(SceneDragon dragon, float entityYaw, float partialTick, PoseStack poseStack) {
        // Nothing is drawn in the shader shadow pass, or the dragon would cast a shadow from the
        // sky.
        if (IrisCompat.isRenderingShadowPass()) return;

        double share = SceneDragon.Sky.share(Minecraft.m_91087_().f_91063_.m_172790_());
        double[] at = SceneDragon.Sky.offset(dragon.m_146908_(), share);

        // Created once, with a 64 KiB start, and shared by every sky dragon.
        if (sky == null) sky = MultiBufferSource.m_109898_(new BufferBuilder(64 * 1024));
        // Rescaled each frame with the render distance: share 0.5 gives 15.
        withScale((float) (30.0 * share));

        // Save the fog state so it can be put back after drawing.
        float fogStart = RenderSystem.getShaderFogStart(), fogEnd = RenderSystem.getShaderFogEnd();
        // Copied, so later fog changes cannot alter the saved colour.
        float[] fogColour = RenderSystem.getShaderFogColor().clone();
        FogShape fogShape = RenderSystem.getShaderFogShape();

        poseStack.m_85836_();
        try {
            poseStack.m_85837_(at[0], at[1], at[2]);
            // The fog is changed for this draw; the finally block puts back the saved values.
            FogRenderer.m_109017_();
            super.m_7392_(dragon, entityYaw, partialTick, poseStack, sky, 0xF000F0);
            // Drawn at once, so the dragon uses this pose and fog before they are restored.
            sky.m_109911_();
        } finally {
            poseStack.m_85849_();
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderFogColor(fogColour[0], fogColour[1], fogColour[2], fogColour[3]);
            RenderSystem.setShaderFogShape(fogShape);
        }
    }

    @Override
    protected void applyRotations(SceneDragon animatable, PoseStack poseStack,
                                   float ageInTicks, float rotationYaw, float partialTick) {
        // Uses the entity's own yaw, blended from its previous value by the partial tick, instead
        // of the one passed in.
        super.applyRotations(animatable, poseStack, ageInTicks,
                Mth.m_14189_(partialTick, animatable.f_19859_, animatable.m_146908_()), partialTick);
    }

    @Override
    protected float getDeathMaxRotation(SceneDragon animatable) {
        return 0f; // no death tilt
    }

    /**
     * DragonMineZ' Shenron texture with every pixel passed through {@code SceneDragon.Rules.ultimate},
     * made once. Falls back to the plain texture if it cannot be read.
     */
    static ResourceLocation redTexture() {
        if (red == null) {
            Minecraft mc = Minecraft.m_91087_();
            try (InputStream in = mc.m_91098_().m_215595_(TEXTURE)) {
                NativeImage image = NativeImage.m_85058_(in);
                for (int x = 0; x < image.m_84982_(); x++) {
                    for (int y = 0; y < image.m_85084_(); y++) {
                        // ABGR in a NativeImage; the channels are swapped to RGB and back, the alpha stays.
                        int abgr = image.m_84985_(x, y);
                        // R and B are swapped: ABGR 0xFF112233 becomes RGB 0x332211. The same swap
                        // writes it back.
                        int rgb = (abgr & 0xFF) << 16 | ((abgr >> 8) & 0xFF) << 8 | (abgr >> 16) & 0xFF;
                        int out = SceneDragon.Rules.ultimate(rgb);
                        image.m_84988_(x, y, (abgr & 0xFF000000) | (out & 0xFF) << 16
                                | ((out >> 8) & 0xFF) << 8 | (out >> 16) & 0xFF);
                    }
                }
                // Registered once; the cached location skips the rebuild on later calls.
                red = mc.m_91097_().m_118490_("dmzsparking_ultimate_shenron", new DynamicTexture(image));
            } catch (Exception e) {
                // Better the green dragon than none.
                DMZSparking.LOGGER.warn("[Story] Ultimate Shenron: DragonMineZ' dragon texture could not be read, drawn green: {}", e.toString());
                // The failure is cached too, so the read is not retried every frame.
                red = TEXTURE;
            }
        }
        return red;
    }
}
