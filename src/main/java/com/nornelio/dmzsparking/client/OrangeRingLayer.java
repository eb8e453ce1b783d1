package com.nornelio.dmzsparking.client;

import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.HeadPortraitRenderer;
import com.dragonminez.client.render.firstperson.DMZPOVPlayerRenderer;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.client.render.shader.TransformationMaskBufferSource;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.init.entities.sagas.SagaPiccoloEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.event.GeoRenderEvent;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * The orange ring drawn behind a Namekian in a golden divine form, and behind the Kami saga
 * entity's matching texture variant.
 *
 * <p>The quad is anchored at the {@code body} bone's pose.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class OrangeRingLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {

    static final ResourceLocation TEXTURE = new ResourceLocation("dmzsparking",
            "textures/entity/form/orange_ring.png");

    /**
     * One model pixel in blocks.
     */
    static final float PX = 0.0625F;
    /**
     * Edge length of the ring quad, in model pixels.
     */
    static final float QUAD = 21F;
    static final float CENTER_Y = 20F;
    /**
     * Model pixels behind the body bone's plane.
     */
    static final float BEHIND = 6.5F;
    static final float BOB = 0.4F;

    @SubscribeEvent
    public static void onCompileLayers(GeoRenderEvent.Entity.CompileRenderLayers event) {
        GeoRenderer renderer = event.getRenderer();
        // the player and saga renderers, never the first-person view.
        if ((renderer instanceof DMZPlayerRenderer && !(renderer instanceof DMZPOVPlayerRenderer))
                || renderer instanceof DBSagasRenderer) {
            // One layer per renderer, so the pose fields below are shared by every entity that
            // renderer draws in turn.
            event.addLayer(new OrangeRingLayer<>(renderer));
        }
    }

    /**
     * True for the Namekian divine forms that carry the orange ring.
     */
    static boolean orangeForm(String race, String group, String form) {
        // Literal-first equals, so a null race, group or form gives false rather than throwing.
        return "namekian".equals(race) && "divineforms".equals(group)
                && ("golden".equals(form) || "awakenedgoldengiant".equals(form));
    }

    private static boolean carriesRing(Entity entity) {
        if (entity instanceof SagaPiccoloEntity.SagaPiccoloKamiEntity piccolo) {
            // Only this one texture variant of the Kami entity carries the ring. Its other
            // variants and all other saga entities fall through to false.
            return piccolo.getTextureVariant() == 109;
        }
        // Spectators never get the ring.
        if (entity instanceof AbstractClientPlayer player && !player.isSpectator()) {
            Minecraft mc = Minecraft.getInstance();
            // the local player in first person gets no ring; other players draw it in every perspective.
            if (player == mc.player && mc.options.getCameraType().m_90612_()) return false;
            // A player without the stats capability gets no ring.
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            com.dragonminez.common.stats.character.Character character = data == null ? null : data.getCharacter();
            // not while charging ki
            return character != null && character.hasActiveForm()
                    && !data.getStatus().isChargingKi()
                    && orangeForm(character.getRaceName(), character.getActiveFormGroup(), character.getActiveForm());
        }
        return false;
    }

    private OrangeRingLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    /**
     * Per-layer scratch state. It is written by renderForBone and read once by the next render
     * call.
     */
    private final Matrix4f bodyPose = new Matrix4f();
    private final Matrix3f bodyNormal = new Matrix3f();
    private boolean bodySeen;
    private float seenAt;

    @Override
    public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                              MultiBufferSource bufferSource, VertexConsumer buffer,
                              float partialTick, int packedLight, int packedOverlay) {
        // remember the body bone's pose so render() can draw the ring there afterwards.
        if (!"body".equals(bone.getName()) || !(animatable instanceof Entity entity) || entity.m_20145_()) return;
        // skipped for the head portrait, the skin preview and the shadow pass.
        if (HeadPortraitRenderer.isActive() || DMZSkinLayer.PREVIEW_MODE
                || IrisCompat.isRenderingShadowPass()
                || !carriesRing(entity)) return;

        // Copied by value, because the stack's pose changes after this bone.
        bodyPose.set(poseStack.m_85850_().m_252922_());
        bodyNormal.set(poseStack.m_85850_().m_252943_());
        // The time is captured with the pose, so the bob and pulse in render() use the same
        // instant the pose was taken at.
        seenAt = entity.f_19797_ + partialTick;
        bodySeen = true;
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
                       MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        // The flag is cleared on use. The next entity drawn by this renderer whose body bone was
        // skipped draws nothing instead of reusing this pose.
        if (!bodySeen) return;
        bodySeen = false;

        float time = seenAt;
        // Example: sine 1 gives (20 + 0.4) * 0.0625 = 1.275 blocks. Sine -1 gives 1.225.
        float y = (CENTER_Y + Mth.m_14031_(time * 0.07F) * BOB) * PX;
        float z = BEHIND * PX;
        // Half the edge: 21 / 2 * 0.0625 = 0.65625 blocks.
        float h = QUAD / 2F * PX;
        // the texture is tinted only through the vertex colour, pulsing between 0.76 and 1.
        int glow = Math.round(255F * (0.88F + 0.12F * Mth.m_14031_(time * 0.13F)));

        // a scratch stack carrying the recorded body bone pose.
        PoseStack shaped = new PoseStack();
        shaped.m_85850_().m_252922_().set(bodyPose);
        shaped.m_85850_().m_252943_().set(bodyNormal);

        // Mask capture is blocked only while the ring is drawn. The finally block restores it even
        // if drawing throws.
        TransformationMaskBufferSource mask = bufferSource instanceof TransformationMaskBufferSource m ? m : null;
        if (mask != null) mask.setMaskCaptureBlocked(true);
        try {
            VertexConsumer out = bufferSource.m_6299_(RenderType.m_110488_(TEXTURE));
            PoseStack.Pose pose = shaped.m_85850_();
            // front and back drawn so the ring shows from both sides.
            float[][] quad = {{-h, -h, 0F, 1F}, {h, -h, 1F, 1F}, {h, h, 1F, 0F}, {-h, h, 0F, 0F}};
            // Each row holds x, y offset, u and v. The lower edge (-h) maps to v = 1, so the
            // texture is upright.
            for (float[] c : quad) vertex(out, pose, c, y, z, glow);
            // The same corners in reverse order give the opposite winding, which produces the back
            // face.
            for (int i = 3; i >= 0; i--) vertex(out, pose, quad[i], y, z, glow);
        } finally {
            if (mask != null) mask.setMaskCaptureBlocked(false);
        }
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose, float[] corner,
                               float y, float z, int glow) {
        // The bob offset is added to every corner's y. The normal is fixed along +Z in the body
        // bone's frame.
        out.m_252986_(pose.m_252922_(), corner[0], y + corner[1], z)
                .m_6122_(glow, glow, glow, 255)
                .m_7421_(corner[2], corner[3])
                .m_86008_(OverlayTexture.f_118083_)
                // full bright
                .m_85969_(15728880)
                .m_252939_(pose.m_252943_(), 0F, 0F, 1F)
                .m_5752_();
    }
}
