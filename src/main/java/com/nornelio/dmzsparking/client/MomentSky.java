package com.nornelio.dmzsparking.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.MomentPose;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The storm sky of the story's moment, drawn on the client alone: the sky is darkened by a multiplied veil
 * and the fog colour is pulled toward a dark haze, both fading in and out over {@link #FADE} seconds.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class MomentSky {

    /** Seconds the sky takes to turn. */
    static final float FADE = 2.0f;

    // The sky is not redrawn over the natural one: it is multiplied by these colours, darkest overhead and a
    // little lighter toward the horizon. A multiply can only darken.
    static final float[] TOP  = {0.30f, 0.27f, 0.22f};
    static final float[] LOW  = {0.38f, 0.35f, 0.30f};
    /** The colour the fog is pulled toward. */
    private static final float[] FOG = {0.17f, 0.18f, 0.22f};
    /** How much of the way toward {@link #FOG} the fog colour is pulled at full darkness. */
    static final float FOG_SHARE = 0.75f;

    /**
     * since is the nanoTime a full fade would have started from. volatile makes each write visible
     * at once to every thread.
     */
    private static volatile boolean dark;
    private static volatile long since;

    private MomentSky() {}

    public static void apply(boolean show) {
        // A repeat of the current state does not restart the fade.
        if (dark == show) return;
        float now = level();
        dark = show;
        // Start where it already is, so a change in mid-fade goes back the way it came instead of
        // leaping to its end.
        float done = show ? now : 1 - now;
        // Example: halfway through fading out, show gives done 0.5. since is then set one second
        // back, and the level carries on upward from 0.5.
        since = System.nanoTime() - (long) (done * FADE * 1.0e9);
        DMZSparking.LOGGER.info("[Story] the moment's storm sky {} on this sky.",
                show ? "comes" : "goes");
    }

    static float level() {
        // Runs from 0 to 1 over FADE seconds after since.
        float t = Mth.m_14036_((System.nanoTime() - since) / 1.0e9f / FADE, 0, 1);
        return dark ? t : 1 - t;
    }

    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        dark = false;
        since = 0;
        MomentPose.clear();
    }

    @SubscribeEvent
    public static void onRespawn(ClientPlayerNetworkEvent.Clone event) {
        // A respawn clears the pose but leaves the sky as it is.
        MomentPose.clear();
    }

    /** Pulls the fog colour toward {@link #FOG} as the sky darkens. */
    @SubscribeEvent
    public static void onFogColour(ViewportEvent.ComputeFogColor event) {
        float k = level() * FOG_SHARE;
        if (k <= 0) return;
        // One-sided: moves the colour only toward dark, so a fog already darker than FOG is left as it is.
        event.setRed(Mth.m_14179_(k, event.getRed(), Math.min(event.getRed(), FOG[0])));
        event.setGreen(Mth.m_14179_(k, event.getGreen(), Math.min(event.getGreen(), FOG[1])));
        event.setBlue(Mth.m_14179_(k, event.getBlue(), Math.min(event.getBlue(), FOG[2])));
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Drawn straight after the sky, so terrain drawn later is not darkened.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        veil(event.getPoseStack().m_85850_().m_252922_(), level());
    }

    /**
     * A multiply over the whole sky. {@code DST_COLOR * ZERO} is an exact multiply by the source colour, and
     * the box around the camera turns with it under the same pose.
     */
    private static void veil(Matrix4f pose, float level) {
        // Below 1% the veil hardly shows.
        if (level <= 0.01f) return;

        int[] top = keep(TOP, level);
        int[] low = keep(LOW, level);

        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.DST_COLOR, GlStateManager.DestFactor.ZERO);
        RenderSystem.depthMask(false);
        // With no depth test, the box 50 blocks out covers the whole sky. It writes no depth, so
        // it hides nothing drawn later.
        RenderSystem.disableDepthTest();
        // The camera sits inside the box and sees its faces from within.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder b = tess.m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float s = 50f;
        b.m_252986_(pose, -s, s, -s).m_6122_(top[0], top[1], top[2], 255).m_5752_();
        b.m_252986_(pose,  s, s, -s).m_6122_(top[0], top[1], top[2], 255).m_5752_();
        b.m_252986_(pose,  s, s,  s).m_6122_(top[0], top[1], top[2], 255).m_5752_();
        b.m_252986_(pose, -s, s,  s).m_6122_(top[0], top[1], top[2], 255).m_5752_();
        // The corners are walked in order round the box, and (i + 1) % 4 joins the last back to
        // the first.
        float[][] corners = {{-s, -s}, {s, -s}, {s, s}, {-s, s}};
        for (int i = 0; i < 4; i++) {
            float[] p = corners[i];
            float[] q = corners[(i + 1) % 4];
            // Side walls: the horizon colour at the bottom, the overhead colour at the top.
            b.m_252986_(pose, p[0], -s, p[1]).m_6122_(low[0], low[1], low[2], 255).m_5752_();
            b.m_252986_(pose, q[0], -s, q[1]).m_6122_(low[0], low[1], low[2], 255).m_5752_();
            b.m_252986_(pose, q[0],  s, q[1]).m_6122_(top[0], top[1], top[2], 255).m_5752_();
            b.m_252986_(pose, p[0],  s, p[1]).m_6122_(top[0], top[1], top[2], 255).m_5752_();
        }
        tess.m_85914_();

        // Put back so later stages draw with the usual state.
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /** {@code level} of the way from untouched to {@code full}. */
    static int[] keep(float[] full, float level) {
        int[] out = new int[3];
        for (int i = 0; i < 3; i++) {
            // Level 0 gives 255, a multiply by one. TOP red at level 0.5 gives round(255 × 0.65) =
            // 166.
            out[i] = Math.round(255 * Mth.m_14179_(Mth.m_14036_(level, 0, 1), 1, full[i]));
        }
        return out;
    }
}
