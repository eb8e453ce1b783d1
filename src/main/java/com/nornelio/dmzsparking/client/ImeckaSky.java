package com.nornelio.dmzsparking.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * DAY and NIGHT are filled in this order, so index i names the same face in both arrays.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
/**
 * The sky of the imecka dimension, for the client side.
 *
 * A night skybox with a day skybox faded over it by the time of day, a sun
 * that is white high and red at the horizon, and two moons. The vanilla sky
 * is not drawn (sky type NONE).
 */
public final class ImeckaSky {

    private static final String[] FACES = {"up", "down", "north", "south", "east", "west"};
    private static final ResourceLocation[] DAY = new ResourceLocation[FACES.length];
    private static final ResourceLocation[] NIGHT = new ResourceLocation[FACES.length];
    private static final ResourceLocation SUN =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/environment/sun.png");
    /** Spritesheet: four phases across, two rows. */
    private static final ResourceLocation MOON =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/environment/moon_phases.png");

    static {
        for (int i = 0; i < FACES.length; i++) {
            DAY[i] = ResourceLocation.fromNamespaceAndPath("dmzsparking",
                    "textures/environment/sky_imecka_tag_" + FACES[i] + ".png");
            NIGHT[i] = ResourceLocation.fromNamespaceAndPath("dmzsparking",
                    "textures/environment/sky_imecka_nacht_" + FACES[i] + ".png");
        }
    }

    /** After the first failure the plain sky stays for good. */
    private static boolean failed;

    private ImeckaSky() {
    }

    /** Registers the sky effects for the imecka dimension. */
    @SubscribeEvent
    public static void register(RegisterDimensionSpecialEffectsEvent event) {
        event.register(ResourceLocation.fromNamespaceAndPath("dmzsparking", "imecka"),
                new Effects());
    }

    private static final class Effects extends DimensionSpecialEffects {

        Effects() {
            // A NaN cloud height means no cloud layer is drawn.
            super(Float.NaN, true, SkyType.NONE, false, false);
        }

        @Override
        public Vec3 m_5927_(Vec3 fogColour, float daylight) {
            // The darker it gets, the more the fog leans toward a violet haze.
            double blend = daylight * 0.9 + 0.1;
            // Example: at daylight 0 the blend is 0.1, so red is 10% fog plus 0.162 of violet. At
            // daylight 1 the fog colour passes through unchanged.
            return new Vec3(fogColour.f_82479_ * blend + 0.18 * (1 - blend),
                    fogColour.f_82480_ * blend + 0.08 * (1 - blend),
                    fogColour.f_82481_ * blend + 0.24 * (1 - blend));
        }

        @Override
        public boolean m_5781_(int x, int z) {
            return false;
        }

        @Override
        public boolean renderSky(ClientLevel level, int ticks, float partialTick,
                                 PoseStack poseStack, Camera camera, Matrix4f projectionMatrix,
                                 boolean nearFog, Runnable setupFog) {
            // Nothing in this class ever clears failed, so the custom sky stays off until the
            // class is loaded again.
            if (failed) {
                return false;
            }
            try {
                // The day fade and the bodies share this one value, so they stay in step within a
                // frame.
                float celestial = level.m_46942_(partialTick);
                // The night faces are drawn fully, the day faces over them
                // faded by the time of day.
                VoidSky.drawAll(poseStack, NIGHT);
                // Example: at celestial 0.25, day() gives 0.5, so the day faces go over the night
                // at alpha 128.
                VoidSky.drawAll(poseStack, DAY, Math.round(day(celestial) * 255F));
                drawBodies(poseStack, celestial);
                return true;
            } catch (Throwable view) {
                // Any failure turns the custom sky off for good; the plain
                // sky shows instead.
                failed = true;
                DMZSparking.LOGGER.error(
                        "[Imecka] Sky could not be drawn - the plain sky stays.", view);
                return false;
            }
        }
    }

    /** How much of the day sky shows at the given celestial angle: full at noon, none at midnight. */
    static float day(float celestial) {
        // The cosine is doubled and shifted, so the fade covers only cos -0.25 to 0.25. Above that
        // is full day, below it full night.
        return Math.max(0F, Math.min(1F, (float) Math.cos(celestial * Math.PI * 2D) * 2F + 0.5F));
    }

    /**
     * The sun fades from white to red with its height: white high, red at
     * the horizon.
     */
    static float[] sunColour(float celestial) {
        float height = (float) Math.cos(celestial * Math.PI * 2D);
        // Example: at a height of 0.5 or more, warm is 1 and the sun is (1, 0.95, 0.90). At 0.05
        // or below it is (1, 0.32, 0.24).
        float warm = Math.max(0F, Math.min(1F, (height - 0.05F) / 0.45F));
        return new float[]{1F, 0.32F + 0.63F * warm, 0.24F + 0.66F * warm};
    }

    private static void drawBodies(PoseStack poseStack, float celestial) {
        RenderSystem.enableBlend();
        // Colour is added to what is already drawn, weighted by texture alpha, so the bodies
        // brighten the sky rather than cover it.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO);
        // The bodies write no depth, so they cannot hide anything drawn after them.
        RenderSystem.depthMask(false);
        // The quads are shown from both sides.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);
        float[] sun = sunColour(celestial);
        // The sun uses the whole texture. size is the half-width, so it spans 60 units at a
        // distance of 100.
        quad(poseStack, SUN, celestial, 0F, 30F, 0F, 0F, 1F, 1F, sun[0], sun[1], sun[2], 1F);
        // Two tinted moons, tilted apart and trailing the sun, each showing
        // one phase of the moon sheet.
        quad(poseStack, MOON, celestial + 0.47F, 12F, 14F, 0F, 0F, 0.25F, 0.5F, 0.72F, 0.84F, 0.74F, 1F);
        // The moon offsets are in turns: 0.47 and 0.55 place them about 169 and 198 degrees from
        // the sun. UV 0 to 0.25 by 0 to 0.5 takes the top-left cell of the four-by-two sheet.
        quad(poseStack, MOON, celestial + 0.55F, -18F, 8F, 0F, 0F, 0.25F, 0.5F, 0.80F, 0.82F, 0.76F, 1F);
        // These reset to fixed defaults, not to whatever state was set before the call.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    private static void quad(PoseStack poseStack, ResourceLocation texture, float celestial,
                             float slant, float size, float u0, float v0, float u1, float v1,
                             float red, float green, float blue, float alpha) {
        // The pop at the end must match this push, or everything drawn after the sky would be
        // shifted.
        poseStack.m_85836_();
        // slant tilts the path. The second rotation moves the body by celestial turns, a full
        // circle per 1.0.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-90F + slant));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(celestial * 360F));
        Matrix4f m = poseStack.m_85850_().m_252922_();
        RenderSystem.setShaderTexture(0, texture);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // Example: 0.72 becomes 184.
        int r = Math.round(red * 255F);
        int g = Math.round(green * 255F);
        int b = Math.round(blue * 255F);
        int a = Math.round(alpha * 255F);
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // All four corners sit 100 units out and form a square with sides of 2 * size.
        buffer.m_252986_(m, -size, 100F, -size).m_7421_(u0, v0).m_6122_(r, g, b, a).m_5752_();
        buffer.m_252986_(m, size, 100F, -size).m_7421_(u1, v0).m_6122_(r, g, b, a).m_5752_();
        buffer.m_252986_(m, size, 100F, size).m_7421_(u1, v1).m_6122_(r, g, b, a).m_5752_();
        buffer.m_252986_(m, -size, 100F, size).m_7421_(u0, v1).m_6122_(r, g, b, a).m_5752_();
        tesselator.m_85914_();
        poseStack.m_85849_();
    }

    /** Checks the day fade and the sun colour; returns a message for each failure. */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        float[] noon = sunColour(0F);
        float[] low = sunColour(0.25F);
        // At celestial 0.25 the height is near zero, so warm clamps to 0 and green must be at its
        // low end, 0.32.
        if (day(0F) < 0.99F || day(0.5F) > 0.01F
                || noon[1] < 0.9F || low[1] > 0.4F || low[0] < 0.99F) {
            out.add("imecka sky: the day does not fade to night, "
                    + "or the sun is not white high and red low");
        }
        return out;
    }
}
