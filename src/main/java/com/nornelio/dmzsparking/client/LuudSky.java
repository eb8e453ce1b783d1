/*
 * Registers an effects object for the dmzsparking:luud id, and its renderSky draws three layers in
 * order: the six night faces, the six day faces at an alpha taken from ImeckaSky.day of the
 * level's time angle, and a sun quad turned by that same angle. All drawing goes through the pose
 * stack that renderSky receives. The static failed flag is shared by every Effects instance and
 * switches the whole sky off after the first throw.
 */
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

/** Luud's sky: a night sky box with the day sky box faded over it by the time of day, and a sun on top.
 *  It is cosmetics only: a crash in the drawing is caught, reported once and put aside, never retried every frame - the plain sky stays. */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LuudSky {

    /**
     * The face names build both texture arrays below, so DAY[i] and NIGHT[i] always belong to
     * FACES[i]; for example, index 2 gives sky_luud_tag_north.png and sky_luud_nacht_north.png.
     */
    private static final String[] FACES = { "up", "down", "north", "south", "east", "west" };
    private static final ResourceLocation[] DAY = new ResourceLocation[FACES.length];
    private static final ResourceLocation[] NIGHT = new ResourceLocation[FACES.length];

    /** The vanilla sun texture. */
    private static final ResourceLocation SUN = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/environment/sun.png");

    /**
     * Only renderSky's catch sets this, and nothing in this class clears it, so once set it holds
     * for the rest of the run.
     */
    private static boolean failed;

    static {
        for (int i = 0; i < FACES.length; i++) {
            DAY[i] = ResourceLocation.fromNamespaceAndPath("dmzsparking", "textures/environment/sky_luud_tag_" + FACES[i] + ".png");
            NIGHT[i] = ResourceLocation.fromNamespaceAndPath("dmzsparking", "textures/environment/sky_luud_nacht_" + FACES[i] + ".png");
        }
    }

    private LuudSky() {}

    @SubscribeEvent
    public static void register(RegisterDimensionSpecialEffectsEvent event) {
        // Effects is used only where the effects id is dmzsparking:luud.
        event.register(ResourceLocation.fromNamespaceAndPath("dmzsparking", "luud"), new Effects());
    }

    private static final class Effects extends DimensionSpecialEffects {

        Effects() {
            // A NaN cloud height means no clouds are drawn, and SkyType.NONE keeps the vanilla sky
            // shape out because renderSky draws everything itself.
            super(Float.NaN, true, DimensionSpecialEffects.SkyType.NONE, false, false);
        }

        @Override
        public Vec3 m_5927_(Vec3 fog, float brightness) {
            // For brightness from 0 to 1, b runs from 0.1 to 1; at brightness 0 the result is fog
            // times 0.1 plus (0.027, 0.045, 0.126), and at brightness 1 it is the fog unchanged.
            double b = brightness * 0.9 + 0.1;
            // the darker it gets, the more the fog leans toward a deep blue.
            return new Vec3(fog.f_82479_ * b + 0.03 * (1 - b), fog.f_82480_ * b + 0.05 * (1 - b), fog.f_82481_ * b + 0.14 * (1 - b));
        }

        @Override
        public boolean m_5781_(int x, int z) {
            // Answers false for every column, whatever x and z are.
            return false;
        }

        @Override
        public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack stack, Camera camera,
                                 Matrix4f projection, boolean foggy, Runnable setupFog) {
            if (failed) return false;
            try {
                // The angle is a fraction of a full turn, because drawSun multiplies it by 360
                // degrees; for example, 0.25 turns the sun 90 degrees.
                float angle = level.m_46942_(partialTick);
                VoidSky.drawAll(stack, NIGHT);
                // The night faces go down first with no fade, so the day faces can blend over
                // them; a day factor of 0.5 gives alpha round(127.5) = 128.
                VoidSky.drawAll(stack, DAY, Math.round(ImeckaSky.day(angle) * 255.0F));
                drawSun(stack, angle);
                // True tells the renderer this sky has been drawn, so its own sky is skipped.
                return true;
            } catch (Throwable t) {
                // Catching Throwable covers errors as well as exceptions, and with failed set,
                // later frames return false at once, so the log gets a single entry.
                failed = true;
                DMZSparking.LOGGER.error("[Luud] Sky could not be drawn - the plain sky stays.", t);
                return false;
            }
        }
    }

    /** The sun turns with the time of day. Additive blending: the alpha of the texture is the shape of the sun. */
    private static void drawSun(PoseStack stack, float angle) {
        // Source colour times its alpha is added to what is already there, so clear texels add
        // nothing, while the alpha channel takes the source alpha as is.
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // The sun writes no depth, and with culling off the quad shows from either side as it
        // swings round.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);

        // The push and the later pop leave the caller's pose as it was; the Y turn of -90 degrees
        // sets the axis along which the X turn of angle * 360 swings the sun.
        stack.m_85836_();
        stack.m_252781_(Axis.f_252436_.m_252977_(-90.0F));
        stack.m_252781_(Axis.f_252529_.m_252977_(angle * 360.0F));
        Matrix4f m = stack.m_85850_().m_252922_();
        RenderSystem.setShaderTexture(0, SUN);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();
        // Builds a 60-wide square at height 100 in the turned pose, with UV corners from 0 to 1 in
        // the same winding as the positions, all white and opaque.
        float size = 30.0F;
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        buf.m_252986_(m, -size, 100.0F, -size).m_7421_(0.0F, 0.0F).m_6122_(255, 255, 255, 255).m_5752_();
        buf.m_252986_(m, size, 100.0F, -size).m_7421_(1.0F, 0.0F).m_6122_(255, 255, 255, 255).m_5752_();
        buf.m_252986_(m, size, 100.0F, size).m_7421_(1.0F, 1.0F).m_6122_(255, 255, 255, 255).m_5752_();
        buf.m_252986_(m, -size, 100.0F, size).m_7421_(0.0F, 1.0F).m_6122_(255, 255, 255, 255).m_5752_();
        tess.m_85914_();
        stack.m_85849_();

        // These calls set cull, depth writes and blending back to their defaults, not to whatever
        // they were before the call.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }
}
