/*
 * Keeps the guide beam position and dimension that the server sends, and draws the beam each frame
 * in the world. apply sets or clears the target from a packet, onLeave clears it on logout, and
 * onRenderLevel reads both fields. The beam is drawn only after translucent blocks and only while
 * the client's current dimension matches the stored one. It is two nested square tubes that rise
 * from the target, turn in opposite directions and pulse in brightness. openDifficulty is a
 * separate helper that opens the difficulty screen.
 */
package com.nornelio.dmzsparking.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nornelio.dmzsparking.client.menu.DifficultyScreen;
import com.nornelio.dmzsparking.origin.GuideBeamS2CPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side holder and renderer of the guide beam sent by the server.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class GuideBeamView {

    /** Half width of the beam, in blocks. */
    private static final float RADIUS = 0.45f;
    /** The beam runs up from the target this many blocks. */
    private static final float HEIGHT = 72f;

    /**
     * A null position means no beam is drawn.
     */
    private static Vec3 at;
    private static ResourceLocation dimension;

    private GuideBeamView() {}

    /** Updates the beam from a server packet. */
    public static void apply(GuideBeamS2CPacket msg) {
        // When the packet's flag is off, the position is cleared, but the dimension is still
        // overwritten.
        at = msg.on() ? new Vec3(msg.x(), msg.y(), msg.z()) : null;
        dimension = msg.dimension();
    }

    /** Opens the difficulty screen if no other screen is open. */
    public static void openDifficulty() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91080_ == null) {
            mc.m_91152_(new DifficultyScreen(null));
        }
    }

    /** Clears the beam on logout. */
    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut e) {
        at = null;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        if (at == null || e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().equals(dimension)) {
            return;
        }
        // Adding the partial tick keeps the pulse and the spin smooth between ticks. The alpha
        // swings between 0.30 and 0.54 (0.42 ± 0.12).
        double t = mc.f_91073_.m_46467_() + e.getPartialTick();
        float pulse = 0.42F + 0.12F * (float) Math.sin(t * 0.08F);
        Vec3 cam = e.getCamera().m_90583_();
        PoseStack pose = e.getPoseStack();
        pose.m_85836_();
        // Offsetting by target minus camera puts the origin at the beam's base in camera-relative
        // space.
        pose.m_85837_(at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_);
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        RenderType type = RenderType.m_110502_(); // additive — reads as light, not as an obstacle
        VertexConsumer vc = buf.m_6299_(type);
        Matrix4f mat = pose.m_85850_().m_252922_();
        // Two shells of different size rotating in opposite directions.
        for (int shell = 0; shell < 2; shell++) {
            // The outer shell has a radius of 0.45 and draws at 60% of the pulse, so about 0.25 at
            // the mid pulse of 0.42. The inner shell has a radius of 0.225 and draws at the full
            // pulse.
            float r = RADIUS * (shell == 0 ? 1f : 0.5f);
            float alpha = pulse * (shell == 0 ? 0.6f : 1f);
            double spin = t * 0.03F * (shell == 0 ? 1 : -1);
            for (int face = 0; face < 4; face++) {
                // The corners sit a quarter turn apart on the circle, so the four faces form a
                // square tube turned by spin.
                double a0 = spin + face * Math.PI / 2;
                double a1 = a0 + Math.PI / 2;
                float x0 = (float) Math.cos(a0) * r, z0 = (float) Math.sin(a0) * r;
                float x1 = (float) Math.cos(a1) * r, z1 = (float) Math.sin(a1) * r;
                // Opaque bottom, transparent top.
                vc.m_252986_(mat, x0, 0f, z0).m_85950_(1f, 0.82f, 0.32f, alpha).m_5752_();
                vc.m_252986_(mat, x1, 0f, z1).m_85950_(1f, 0.82f, 0.32f, alpha).m_5752_();
                vc.m_252986_(mat, x1, HEIGHT, z1).m_85950_(1f, 0.82f, 0.32f, 0f).m_5752_();
                vc.m_252986_(mat, x0, HEIGHT, z0).m_85950_(1f, 0.82f, 0.32f, 0f).m_5752_();
            }
        }
        // This render type's batch is drawn now, before the pose is restored.
        buf.m_109912_(type);
        pose.m_85849_();
    }
}
