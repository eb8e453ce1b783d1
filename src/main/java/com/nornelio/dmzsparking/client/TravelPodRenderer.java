/*
 * Draws the travel pod through GeckoLib, choosing the capsule or the space pod model and texture
 * for each entity. For a non-capsule pod, when ShipWindowView reports the after-shader pass and
 * Split has cut the pod texture, the normal draw uses the opaque body texture and records the pose
 * in ShaderFrame. glassAfterShader later replays each recorded pod with the translucent glass
 * texture. The static layer field carries the chosen layer from the draw method into
 * getRenderType, so it must be set before the superclass draw and reset afterwards. Otherwise the
 * pod is drawn whole with its own texture, plus a glow plate while the local player rides it.
 */
package com.nornelio.dmzsparking.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.v2.client.V2ClientReload;
import com.nornelio.dmzsparking.client.space.ShaderFrame;
import com.nornelio.dmzsparking.client.space.SpaceTextures;
import com.nornelio.dmzsparking.client.space.WarpView;
import com.nornelio.dmzsparking.travel.TravelPod;

import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * The travel pod. When the shader pass is active and the pod texture could be split, the pod
 * is drawn in two layers: the opaque BODY in the normal pass and the GLASS replayed after the
 * shader. Otherwise the pod is drawn whole.
 */
public class TravelPodRenderer extends GeoEntityRenderer<TravelPod> {
    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/spacepod.geo.json");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/spacepod.png");
    private static final ResourceLocation ANIMATION =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/spacepod.animation.json");
    private static final ResourceLocation CAPSULE_MODEL =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/vehicles/frieza_capsule.geo.json");
    private static final ResourceLocation CAPSULE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/vehicles/frieza_capsule.png");
    private static final float CAPSULE_SCALE = 0.7f;

    /**
     * WHOLE draws with the model's own texture; BODY and GLASS draw with the matching Split
     * texture.
     */
    private enum Layer {WHOLE, BODY, GLASS}

    /**
     * Shared by every instance and read in getRenderType. Outside a draw it is WHOLE again,
     * because each method that changes it puts it back in a finally block.
     */
    private static Layer layer = Layer.WHOLE;

    public TravelPodRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>() {
            @Override
            public ResourceLocation getModelResource(TravelPod pod) {
                // Capsule pods get their own model and texture but share the space pod's animation
                // file.
                return pod.capsule() ? CAPSULE_MODEL : MODEL;
            }

            @Override
            public ResourceLocation getTextureResource(TravelPod pod) {
                return pod.capsule() ? CAPSULE_TEXTURE : TEXTURE;
            }

            @Override
            public ResourceLocation getAnimationResource(TravelPod pod) {
                return ANIMATION;
            }
        });
    }

    @Override
    public void m_7392_(TravelPod entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // The split path needs the layer still at WHOLE, so a GLASS replay from glassAfterShader
        // never records itself again or switches to BODY. Capsules are left out because Split cuts
        // only the space pod texture.
        boolean shaderPass = layer == Layer.WHOLE && !entity.capsule()
                && ShipWindowView.afterShader(partialTick) && Split.ready();
        if (shaderPass) {
            layer = Layer.BODY;
        }
        // Remember this draw so the glass can be replayed after the shader on the same pose.
        if (shaderPass) {
            // The pose is recorded before the scale below is pushed, so the replay starts from the
            // same unscaled pose and applies the scale itself.
            ShaderFrame.podBody(entity, poseStack.m_85850_(), entityYaw, partialTick, packedLight);
        }
        try {
            poseStack.m_85836_();
            // The space pod is drawn at 1.1 times model size and the capsule at CAPSULE_SCALE
            // (0.7).
            float scale = entity.capsule() ? CAPSULE_SCALE : 1.1f;
            poseStack.m_85841_(scale, scale, scale);
            super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
            poseStack.m_85849_();
        } finally {
            // Only a call that switched to BODY puts WHOLE back; during a replay the layer stays
            // GLASS for glassAfterShader to reset.
            if (shaderPass) {
                layer = Layer.WHOLE;
            }
        }
        // The drive glow is only drawn outside the shader pass.
        if (!shaderPass) {
            driveGlow(entity, partialTick, poseStack, bufferSource);
        }
    }

    /**
     * The GLASS pass, replayed after the shader for every pod drawn this frame, on the pose
     * recorded during the body pass.
     */
    public static void glassAfterShader(MultiBufferSource.BufferSource bufferSource) {
        // Returns without drawing when no level is loaded or the split textures are not usable,
        // since the replay depends on the GLASS texture.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || !Split.ready()) {
            return;
        }
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        for (ShaderFrame.PodDraw draw : ShaderFrame.podsOfThisFrame()) {
            TravelPod pod = draw.pod();
            // Skips recorded pods that fail the first check or are no longer in the client's
            // current level.
            if (pod.m_213877_() || pod.m_9236_() != mc.f_91073_) {
                continue;
            }
            // The dispatcher may hand back another renderer for the entity; only a
            // TravelPodRenderer reads the GLASS layer.
            if (!(dispatcher.m_114382_(pod) instanceof TravelPodRenderer renderer)) {
                continue;
            }
            PoseStack poseStack = new PoseStack();
            // A fresh stack gets both matrices of the recorded pose copied in, so the replay
            // transforms vertices and normals as the body pass did.
            poseStack.m_85850_().m_252922_().set(draw.pose().m_252922_());
            poseStack.m_85850_().m_252943_().set(draw.pose().m_252943_());
            // Setting GLASS before the draw makes the draw method skip the split path and makes
            // getRenderType pick Split.GLASS.
            layer = Layer.GLASS;
            try {
                renderer.m_7392_(pod, draw.yaw(), draw.partialTick(), poseStack, bufferSource, draw.light());
            } finally {
                layer = Layer.WHOLE;
            }
        }
        // Flush the glass right away instead of leaving it for a later batch.
        bufferSource.m_109911_();
    }

    /** A camera-facing glow plate behind the pod while the local player rides it. */
    private void driveGlow(TravelPod entity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
        Minecraft mc = Minecraft.m_91087_();
        // The plate is drawn only while the local player's vehicle is this pod and the space
        // textures are ready.
        if (mc.f_91074_ == null || mc.f_91074_.m_20202_() != entity || !SpaceTextures.ready()) {
            return;
        }
        double glow = WarpView.driveGlow(partialTick);
        // Below 0.01 the plate colour would be nearly black, so nothing is drawn.
        if (glow <= 0.01) {
            return;
        }
        // 1.05 blocks behind the pod along its yaw, 1.05 blocks up.
        float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_()) * ((float) Math.PI / 180.0f);
        float backX = Mth.m_14031_(yaw) * 1.05f;
        float backZ = -Mth.m_14089_(yaw) * 1.05f;
        poseStack.m_85836_();
        poseStack.m_252880_(backX, 1.05f, backZ);
        // Camera-facing billboard.
        poseStack.m_252781_(f_114476_.m_253208_());
        // The half-width grows with the glow: at glow 0.5 it is 0.9 + 0.7 = 1.6, so the plate
        // spans 3.2 blocks. The colour scales the same way, giving 70, 98, 128 at 0.5 and 140,
        // 195, 255 at full glow.
        float size = (float) (0.9 + 1.4 * glow);
        int r = (int) Math.round(140 * glow);
        int g = (int) Math.round(195 * glow);
        int b = (int) Math.round(255 * glow);
        VertexConsumer out = bufferSource.m_6299_(RenderType.m_110488_(SpaceTextures.glow()));
        PoseStack.Pose last = poseStack.m_85850_();
        // Each corner holds x and y, then the u and v texture coordinates, going round the square
        // once.
        float[][] corners = {{-size, -size, 0, 1}, {size, -size, 1, 1}, {size, size, 1, 0}, {-size, size, 0, 0}};
        for (float[] c : corners) {
            vertex(out, last, c, r, g, b);
        }
        for (int i = 3; i >= 0; i--) { // the reverse winding keeps the plate visible against backface culling
            vertex(out, last, corners[i], r, g, b);
        }
        poseStack.m_85849_();
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose last,
                               float[] c, int r, int g, int b) {
        // Every vertex lies in the plate's z = 0 plane and is transformed by the current pose and
        // normal matrices. It gets full alpha, the overlay constant and an upward normal.
        out.m_252986_(last.m_252922_(), c[0], c[1], 0).m_6122_(r, g, b, 255).m_7421_(c[2], c[3])
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880) // fullbright
                .m_252939_(last.m_252943_(), 0, 1, 0).m_5752_();
    }

    @Override
    protected void applyRotations(TravelPod animatable, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {
        // The yaw passed in is replaced with the pod's yaw interpolated by partialTick, the same
        // value driveGlow uses, so the model turns in step with the glow plate.
        super.applyRotations(animatable, poseStack, ageInTicks,
                Mth.m_14189_(partialTick, animatable.f_19859_, animatable.m_146908_()), partialTick);
    }

    @Override
    public RenderType getRenderType(TravelPod animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Picks the texture from the static layer: the cut body or glass texture during a split
        // draw, and otherwise the texture the model chose, which covers the capsule.
        return RenderType.m_110473_(
                layer == Layer.BODY ? Split.BODY : layer == Layer.GLASS ? Split.GLASS : texture);
    }

    /**
     * spacepod.png cut into an opaque BODY texture and a translucent GLASS texture. Rebuilt
     * whenever the client reload count changes.
     */
    private static final class Split {
        static final ResourceLocation BODY = ResourceLocation.fromNamespaceAndPath("dmzsparking", "pod_split/body");
        static final ResourceLocation GLASS = ResourceLocation.fromNamespaceAndPath("dmzsparking", "pod_split/glass");

        /**
         * Holds the reload count the last cut was made for. usable caches that cut's result, so a
         * failed cut is not retried until the count changes.
         */
        private static int cutFor = Integer.MIN_VALUE;
        private static boolean usable;

        static boolean ready() {
            int reloads = V2ClientReload.reloads();
            if (reloads != cutFor) {
                cutFor = reloads;
                usable = cut();
            }
            return usable;
        }

        private static boolean cut() {
            Minecraft mc = Minecraft.m_91087_();
            // Reads the space pod texture through the client's resource manager. The stream and
            // the decoded source image are closed when the block ends.
            try (InputStream in = mc.m_91098_().m_215595_(TEXTURE);
                 NativeImage source = NativeImage.m_85058_(in)) {
                NativeImage body = new NativeImage(source.m_84982_(), source.m_85084_(), false);
                NativeImage glass = new NativeImage(source.m_84982_(), source.m_85084_(), false);
                int solid = 0;
                int seeThrough = 0;
                for (int y = 0; y < source.m_85084_(); y++) {
                    for (int x = 0; x < source.m_84982_(); x++) {
                        int c = source.m_84985_(x, y);
                        // The top byte is the alpha. A pixel 0x80xxxxxx has alpha 128 and lands in
                        // the glass, while a pixel with alpha 0 is counted in neither total.
                        int a = c >>> 24;
                        // Fully opaque pixels go to the body, partly transparent ones to the glass;
                        // the other layer keeps the colour with zero alpha.
                        body.m_84988_(x, y, a == 255 ? c : (c & 0xFFFFFF));
                        glass.m_84988_(x, y, a > 0 && a < 255 ? c : (c & 0xFFFFFF));
                        if (a == 255) {
                            solid++;
                        } else if (a > 0) {
                            seeThrough++;
                        }
                    }
                }
                // The cut images are registered under the fixed BODY and GLASS names that
                // getRenderType uses.
                mc.m_91097_().m_118495_(BODY, new DynamicTexture(body));
                mc.m_91097_().m_118495_(GLASS, new DynamicTexture(glass));
                DMZSparking.LOGGER.info("[Space] pod texture {} cut for the shader pass: {} body pixels, {} window pixels (Doku/82 X3)",
                        TEXTURE, solid, seeThrough);
                return true;
            } catch (Exception cannotCut) {
                DMZSparking.LOGGER.warn("[Space] pod texture {} could not be cut for the shader pass - the pod is drawn whole: {}",
                        TEXTURE, cannotCut.toString());
                return false;
            }
        }
    }
}
