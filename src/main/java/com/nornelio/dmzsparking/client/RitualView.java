/*
 * Drives the client side of the ritual from server packets through shared static counters: show()
 * starts or ends a phase, the client tick advances it, and two render hooks draw a light column in
 * the world and a white screen overlay with translated words. ran counts the rise up to lasts,
 * then held counts the white hold up to HOLD_MAX, then fading counts down from WHITE_TICKS.
 * arriving counts down separately, so the sinking column can overlap the fade. Logging out resets
 * all four counters to -1.
 */
package com.nornelio.dmzsparking.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nornelio.dmzsparking.origin.RitualS2CPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The client half of the ritual:
 *
 *   BEGIN  → a column of light rises from the player and the screen turns white as it ends;
 *   then   → the screen is held white with the ritual's words, until ARRIVE or END;
 *   ARRIVE → the white fades and the column sinks away from the player.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class RitualView {
    /**
     * Length in ticks of both the whitening at the end of the rise and the fade afterwards.
     */
    private static final int WHITE_TICKS = 30;
    private static final float RADIUS = 1.3f;
    private static final float HEIGHT = 40f;
    private static final int TEXT_COLOUR = 0x1F6B2C;

    /**
     * For ran, held, fading and arriving, -1 means that phase is not running.
     */
    private static int ran = -1;
    private static int lasts;
    private static int held = -1;
    private static int fading = -1;
    /**
     * Picks words and colours: 1 and 2 have their own, 3 shows a white column and no words, and
     * any other value uses the default set.
     */
    private static int look = 0;
    private static int arriving = -1;
    /**
     * Starts at 1 so the arrival progress never divides by zero, even before any ARRIVE packet.
     */
    private static int arriveLasts = 1;

    private RitualView() {}

    /** Applies a ritual packet: {@code ticks} selects the phase, {@code seen} the look. */
    public static void show(int ticks, int seen) {
        // END keeps the current look, so a fade that is still running keeps its colours.
        if (RitualS2CPacket.kind(ticks) != RitualS2CPacket.Kind.END) look = seen;
        switch (RitualS2CPacket.kind(ticks)) {
            // BEGIN cancels every other phase, so the rise always starts from a clear screen.
            case BEGIN -> { lasts = Math.max(1, ticks); ran = 0; held = -1; fading = -1; arriving = -1; }
            case ARRIVE -> {
                // Whether white was showing. Only then does a fade start, from the white shown.
                int white = fadeFromNow();
                // fading is -1 when no white was showing, so an early ARRIVE sinks the column
                // without any flash.
                ran = -1; held = -1; fading = white;
                arriveLasts = Math.max(1, -ticks); arriving = arriveLasts; }
            case END -> {
                // Only a rise or hold can start a fade here; otherwise fading keeps its current
                // value.
                if (ran >= 0 || held >= 0) fading = fadeFromNow();
                ran = -1; held = -1; }
            default -> {}
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The else-if chain advances only one screen phase per tick, in the order rise, hold,
        // fade.
        if (ran >= 0) { if (++ran >= lasts) { ran = -1; held = 0; } }
        else if (held >= 0) { if (++held >= RitualS2CPacket.HOLD_MAX) { held = -1; fading = WHITE_TICKS; } }
        else if (fading > 0) --fading;
        // Runs on its own, so the column can keep sinking while the screen fades.
        if (arriving > 0) --arriving;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ran = -1; held = -1; fading = -1; arriving = -1;
    }

    /** The column of light at the player's feet, drawn in the world. */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws only while rising or arriving, and once per frame at a single stage.
        if ((ran < 0 && arriving <= 0)
                || event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        float bottom, top, glow;
        if (ran >= 0) {
            // With lasts 100, ran 50 and partial tick 0: progress 0.5, top 40 × 0.8 = 32, glow
            // 0.43. The top reaches full height at progress 0.625.
            float progress = Math.min(1f, (ran + event.getPartialTick()) / lasts);
            bottom = 0f;
            top = HEIGHT * Math.min(1f, progress * 1.6f);
            glow = 0.18f + 0.50f * progress;
        } else {
            // With arriveLasts 40 and arriving 30: progress 0.25, bottom 16, glow 0.51. The bottom
            // climbs to the top, and glow reaches 0 at the end.
            float progress = Math.min(1f, (arriveLasts - arriving + event.getPartialTick()) / arriveLasts);
            bottom = HEIGHT * Math.min(1f, progress * 1.6f);
            top = HEIGHT;
            glow = 0.68f * (1f - progress);
        }
        // Skips an empty or invisible column, such as the last arrival frame.
        if (glow <= 0f || top <= bottom) return;

        Vec3 camera = event.getCamera().m_90583_();
        Vec3 feet = mc.f_91074_.m_20318_(event.getPartialTick());
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Moves the pose by the player's interpolated feet minus the camera position.
        pose.m_85837_(feet.f_82479_ - camera.f_82479_, feet.f_82480_ - camera.f_82480_,
                feet.f_82481_ - camera.f_82481_);

        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        RenderType layer = RenderType.m_110502_();
        VertexConsumer out = buffers.m_6299_(layer);
        Matrix4f m = pose.m_85850_().m_252922_();
        // Turns 0.05 radians per tick and follows whichever counter is running.
        float spin = ((ran >= 0 ? ran : arriving) + event.getPartialTick()) * 0.05f;

        float[] c = colour();
        // Ring 0 has radius 1.3 at 55% of glow. Ring 1 has radius 0.78 at 90% of glow.
        for (int ring = 0; ring < 2; ring++) {
            float radius = RADIUS * (ring == 0 ? 1f : 0.6f);
            float alpha = glow * (ring == 0 ? 0.55f : 0.9f);
            for (int side = 0; side < 4; side++) {
                // Four quarter-turn sides make a square, and the inner ring spins the other way.
                double a0 = spin * (ring == 0 ? 1 : -1) + side * Math.PI / 2;
                double a1 = a0 + Math.PI / 2;
                float x0 = (float) Math.cos(a0) * radius, z0 = (float) Math.sin(a0) * radius;
                float x1 = (float) Math.cos(a1) * radius, z1 = (float) Math.sin(a1) * radius;
                // A prism: solid at the bottom, transparent at the top.
                out.m_252986_(m, x0, bottom, z0).m_85950_(c[0], c[1], c[2], alpha).m_5752_();
                out.m_252986_(m, x1, bottom, z1).m_85950_(c[0], c[1], c[2], alpha).m_5752_();
                out.m_252986_(m, x1, top, z1).m_85950_(c[0], c[1], c[2], 0f).m_5752_();
                out.m_252986_(m, x0, top, z0).m_85950_(c[0], c[1], c[2], 0f).m_5752_();
            }
        }
        buffers.m_109912_(layer);
        pose.m_85849_();
    }

    /** The white over the screen, and the words shown while it is held. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        float white;
        if (ran >= 0) {
            int left = lasts - ran;
            // With lasts 100 and ran 80: 20 ticks are left, so white = 1 − 20/30 ≈ 0.33.
            white = left >= WHITE_TICKS ? 0f : 1f - left / (float) WHITE_TICKS;
        } else if (held >= 0) {
            white = 1f;
        } else if (fading > 0) {
            white = fading / (float) WHITE_TICKS;
        } else return;
        if (white <= 0f) return;

        GuiGraphics g = event.getGuiGraphics();
        int width = event.getWindow().m_85445_();
        int height = event.getWindow().m_85446_();
        // For example, white 0.33 gives alpha 85, packed as ARGB over pure white.
        int alpha = Math.min(255, Math.round(white * 255));
        g.m_280509_(0, 0, width, height, (alpha << 24) | 0xFFFFFF);
        // Words appear only during the hold, and never for look 3.
        if (held < 0 || look == 3) return;

        Font font = Minecraft.m_91087_().f_91062_;
        // Each base key gets ".target" and ".carried" suffixes for its two lines.
        String words = look == 1 ? "prologue.dmzsparking.kai.kaikai"
                : look == 2 ? "prologue.dmzsparking.majin.passage"
                : "prologue.dmzsparking.namek.ritual";
        Component target = Component.m_237115_(words + ".target");
        Component carried = Component.m_237115_(words + ".carried");
        int text = look == 1 ? 0x8A6410
                : look == 2 ? 0x5B2A86 : TEXT_COLOUR;
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(2f, 2f, 1f);
        // At 2× scale, x = (width/2 − w)/2 becomes width/2 − w on screen, so the text of on-screen
        // width 2w is centred.
        g.m_280614_(font, target, (width / 2 - font.m_92852_(target)) / 2, height / 4 - 10, text, false);
        g.m_280168_().m_85849_();
        g.m_280614_(font, carried, (width - font.m_92852_(carried)) / 2, height / 2 + 6, text, false);
    }

    /** Fade ticks matching the white shown now, or -1 when none is showing. */
    private static int fadeFromNow() {
        if (held >= 0) return WHITE_TICKS;
        // The fade starts at the whiteness reached: with 20 ticks left it returns 10, and 10/30
        // matches 1 − 20/30.
        if (ran >= 0 && lasts - ran < WHITE_TICKS) return WHITE_TICKS - (lasts - ran);
        return -1;
    }

    private static float[] colour() {
        // RGB multipliers for the column vertices, chosen by look.
        if (look == 3) return new float[] {1f, 1f, 1f};
        return look == 1 ? new float[] {1f, 0.85f, 0.4f}
                : look == 2 ? new float[] {0.8f, 0.4f, 1f}
                : new float[] {0.35f, 1f, 0.45f};
    }
}
