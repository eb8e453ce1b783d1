package com.nornelio.dmzsparking.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.nornelio.dmzsparking.DMZSparking;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * A full moon for the scene, drawn as a haloed disc in the sky of dimensions that have a
 * sky light, while the server has it switched on.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class SceneMoonSky {
    /** Distance of the moon from the camera. */
    private static final float SPHERE = 100f;
    /**
     * Radii at SPHERE distance; the halo is twice the disc.
     */
    private static final double DISC = 8.5;
    private static final double HALO = 17.0;
    private static final int SEGMENTS = 28;

    /** Set from the network thread, read on the render thread. */
    private static volatile boolean on;

    private SceneMoonSky() {}

    /** Switches the scene's moon on or off. */
    public static void apply(boolean show) {
        // Logs only on a change of state.
        if (on != show) {
            DMZSparking.LOGGER.info("[Story] the scene's full moon {} on this sky.", show ? "appears" : "goes");
        }
        on = show;
    }

    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        // Off on leaving, so the moon does not show in the next world.
        on = false;
    }

    /** Draws the halo and the disc after particles, then restores blending and terrain fog. */
    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (!on || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        // Only in dimensions with sky light.
        if (mc.f_91073_ == null || !mc.f_91073_.m_6042_().f_223549_()) return;

        Vec3 dir = moonDirection(mc.f_91073_.m_46942_(event.getPartialTick()));
        // Skipped once it is more than 0.05 below the horizon.
        if (dir.f_82480_ < -0.05) return;

        Camera camera = event.getCamera();
        Matrix4f pose = event.getPoseStack().m_85850_().m_252922_();
        Vec3 centre = dir.m_82490_(SPHERE);
        Vec3 a = new Vec3(0, 0, 1);
        // dir has z = 0, so its cross with the z axis is never zero. a and b then span a plane
        // facing the camera along dir.
        Vec3 b = dir.m_82537_(a).m_82541_();
        // Fades in just above the horizon, and out with rain.
        float fade = (float) Math.min(1.0, (dir.f_82480_ + 0.05) / 0.15)
                * (1f - mc.f_91073_.m_46722_(event.getPartialTick()));

        RenderSystem.enableBlend();
        // Colour is added to what is behind it; alpha is written as is.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // Depth is tested so terrain hides the moon, but not written, so later transparent drawing
        // is not blocked.
        RenderSystem.depthMask(false);
        RenderSystem.enableDepthTest();
        // Cull off, so the fan shows whichever way it winds.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        FogRenderer.m_109017_();

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buffer = tess.m_85915_();
        // Halo first, then the disc over it.
        disc(buffer, tess, pose, centre, a, b, HALO, 200, 210, 230, (int) (40 * fade));
        disc(buffer, tess, pose, centre, a, b, DISC, 250, 248, 225, (int) (235 * fade));

        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        // Put the terrain fog back for the rest of the stage.
        FogRenderer.m_234172_(camera, FogRenderer.FogMode.FOG_TERRAIN,
                Math.max(mc.f_91063_.m_109152_(), 32f), false, event.getPartialTick());
    }

    private static void disc(BufferBuilder buffer, Tesselator tess, Matrix4f pose,
                             Vec3 centre, Vec3 axisA, Vec3 axisB, double radius,
                             int r, int g, int b, int alpha) {
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        buffer.m_252986_(pose, (float) centre.f_82479_, (float) centre.f_82480_, (float) centre.f_82481_)
                .m_6122_(r, g, b, alpha).m_5752_();
        // Runs to SEGMENTS inclusive, so the last point meets the first and the fan closes.
        for (int i = 0; i <= SEGMENTS; i++) {
            double angle = i * Math.PI * 2 / SEGMENTS;
            Vec3 p = centre.m_82549_(axisA.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(axisB.m_82490_(Math.sin(angle) * radius));
            // The halo fades out to its edge; the disc stays nearly opaque.
            int edge = radius > DISC ? 0 : (int) (alpha * 0.85);
            buffer.m_252986_(pose, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                    .m_6122_(r, g, b, edge).m_5752_();
        }
        tess.m_85914_();
    }

    /** Direction of the moon for the given time of day. */
    public static Vec3 moonDirection(float timeOfDay) {
        // Time 0 points straight down, 0.25 to +x on the horizon, and 0.5 straight up.
        double angle = timeOfDay * Math.PI * 2;
        return new Vec3(Math.sin(angle), -Math.cos(angle), 0);
    }
}
