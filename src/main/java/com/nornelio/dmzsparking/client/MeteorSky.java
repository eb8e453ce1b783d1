/*
 * Keeps the story's live meteors in a map keyed by stage id, filled and emptied by server packets
 * and cleared on logout, and draws each one once per frame after particles. A meteor's position
 * each frame is blended between two whole-tick results of Arrival.positionAt, and its distance
 * from the eye splits a weight between a far view projected onto a fixed sphere and a close view
 * drawn at its real offset. Blend, depth and fog state are switched on before the first meteor
 * that actually draws and set back only if they were switched. Tails are triangle strips and glows
 * are triangle fans, and the tesselator is flushed after each shape.
 */
package com.nornelio.dmzsparking.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.Arrival;
import com.nornelio.dmzsparking.story.MeteorS2CPacket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
 * Draws the story's meteors on the client. Far off, each one is a fiery core with a tail pinned to a sphere
 * around the camera; nearer, it becomes a ball in the world with a wake trailing behind it. The two views
 * fade into each other with distance, and both follow the one arc from {@link Arrival#positionAt}.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class MeteorSky {

    /** Where the far-off core sits, on a hidden sphere - so it never parallaxes with the player. */
    private static final float SPHERE = 100f;
    /**
     * Scale of the far core on the sphere: the outer glow disc is 1.6 times it, the inner one 0.70
     * times it, and the tail starts 0.45 times it plus 0.05 to each side.
     */
    private static final float FAR_HEAD = 2.6f;
    /** How far back along the flight the far tail reaches. */
    private static final double FAR_TAIL_BLOCKS = 64;

    /**
     * Radii in blocks of the close ball's white core and its outer glow; the middle glow uses
     * SHELL * 0.6.
     */
    private static final double CORE = 1.1, SHELL = 2.6;
    /** Longest the close tail gets behind the ball. */
    private static final double TAIL_BLOCKS = 26;
    /**
     * Half-width of the close tail at the ball, narrowing along the tail: at its end it is 2.2 *
     * 0.08 + 0.08 = 0.256 before the wobble.
     */
    private static final double TAIL_WIDTH = 2.2;
    /** Distance scale over which the ball fades out as it reaches the camera. */
    private static final double CLOSE = 7.0;
    /**
     * Edge steps around every disc; the close view also passes it as the flicker argument, where
     * any positive value turns the wobble on.
     */
    private static final int SEGMENTS = 20;

    /**
     * impactAt is on the same tick clock that onRender reads from the level; flightTicks is handed
     * to positionAt unchanged.
     */
    private record Meteor(Vec3 start, Vec3 target, long impactAt, int flightTicks) {}
    /**
     * A concurrent map lets onRender remove finished meteors while it walks the entry set, and a
     * second packet for the same stage id replaces the first.
     */
    private static final Map<String, Meteor> METEORS = new ConcurrentHashMap<>();

    private MeteorSky() {}

    /**
     * A packet marked gone drops that stage's meteor; any other packet adds it or overwrites it.
     */
    public static void apply(MeteorS2CPacket packet) {
        if (packet.gone()) { METEORS.remove(packet.stageId()); return; }
        METEORS.put(packet.stageId(), new Meteor(new Vec3(packet.startX(), packet.startY(), packet.startZ()),
                new Vec3(packet.targetX(), packet.targetY(), packet.targetZ()),
                packet.impactAt(), packet.flightTicks()));
        // Both ends of the line and the client clock are logged, so a sky that never draws can be followed:
        // if the client clock is already past impactAt the meteor was finished before it was ever seen.
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded the clock is logged as 0, so the ticks-to-go figure is then just
        // impactAt.
        long now = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
        DMZSparking.LOGGER.info("[Story] meteor on the sky for {}: impact at tick {} (client clock {}, {} ticks to go), from {} to {}.",
                packet.stageId(), packet.impactAt(), now, packet.impactAt() - now,
                new Vec3(packet.startX(), packet.startY(), packet.startZ()),
                new Vec3(packet.targetX(), packet.targetY(), packet.targetZ()));
    }

    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) { METEORS.clear(); }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // The event fires for each render stage, so without the stage check every meteor would be
        // drawn several times a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || METEORS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        long now = mc.f_91073_.m_46467_();
        // The partial tick moves the meteor smoothly between ticks.
        double nowExact = now + event.getPartialTick();
        Camera camera = event.getCamera();
        Vec3 eye = camera.m_90583_();
        Matrix4f pose = event.getPoseStack().m_85850_().m_252922_();
        // The value read from the game renderer, floored at 64, sets where the fade from the close
        // view to the sky view happens.
        double far = Math.max(64.0, mc.f_91063_.m_109152_());

        // If every meteor is finished or sits on the eye, the frame never changes GL state and the
        // restore step at the end is skipped.
        boolean stateSet = false;
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buffer = tess.m_85915_();

        for (Map.Entry<String, Meteor> entry : METEORS.entrySet()) {
            Meteor m = entry.getValue();
            // Expiry uses the whole tick, so a meteor is dropped on the first frame whose tick
            // reaches impactAt.
            if (now >= m.impactAt()) { METEORS.remove(entry.getKey()); continue; }

            Vec3 pos = at(m, nowExact);
            Vec3 rel = pos.m_82546_(eye);
            double distance = rel.m_82553_();
            // A meteor at the eye has no direction to normalise, so it is skipped for this frame.
            if (distance < 0.001) continue;

            if (!stateSet) {
                stateSet = true;
                RenderSystem.enableBlend();
                // Colour is added to what is already drawn, scaled by the vertex alpha, so
                // overlapping glows brighten.
                RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE,
                        GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
                // Depth writes are off so translucent layers don't hide each other, while the
                // depth test stays on so terrain can still hide the close ball.
                RenderSystem.depthMask(false);
                RenderSystem.enableDepthTest();
                RenderSystem.disableCull();
                RenderSystem.setShader(GameRenderer::m_172811_);
                FogRenderer.m_109017_();
            }

            // The tails point along the straight start-to-target direction, not along the local
            // tangent of the arc.
            Vec3 motion = m.target().m_82546_(m.start()).m_82541_();

            // The distance flown caps both tail lengths, so just after launch no tail reaches back
            // past the start.
            double flown = pos.m_82554_(m.start());
            // The world view is whole within 70% of the render distance and gone at its edge; the sky view
            // takes what is left.
            double world = smooth(1 - (distance - far * 0.7) / (far * 0.3));
            // The two weights always sum to 1. With far 160, a meteor within 112 blocks is all
            // world view, at 136 blocks (136 - 112) / 48 = 0.5 gives 0.5 of each, and at 160 or
            // more it is all sky.
            double sky = 1 - world;
            double breathe = nowExact * 0.9;

            // The head and the tail end are both turned into directions from the eye; drawFar
            // places them on the sphere.
            if (sky > 0.01) drawFar(buffer, tess, pose, rel.m_82541_(),
                    pos.m_82546_(motion.m_82490_(Math.min(FAR_TAIL_BLOCKS, flown))).m_82546_(eye).m_82541_(), (float) sky);
            if (world > 0.01) {
                // Fades the ball out as it reaches the camera: 0 at 3.5 blocks or nearer, 1 at
                // 10.5 or more.
                double close = smooth((distance - CLOSE * 0.5) / CLOSE);
                drawClose(buffer, tess, pose, camera, rel, motion,
                        Math.min(TAIL_BLOCKS, flown), (float) (world * close), breathe);
            }
        }

        if (stateSet) {
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            // The terrain fog is set back with the renderer's distance, floored at 32.
            FogRenderer.m_234172_(camera, FogRenderer.FogMode.FOG_TERRAIN,
                    Math.max(mc.f_91063_.m_109152_(), 32f), false, event.getPartialTick());
        }
    }

    /**
     * Blends the two whole-tick positions by the fraction of a tick: at 100.25 it goes a quarter
     * of the way from tick 100's position to tick 101's.
     */
    private static Vec3 at(Meteor m, double now) {
        long whole = (long) Math.floor(now);
        Vec3 a = Arrival.positionAt(m.start(), m.target(), m.impactAt(), m.flightTicks(), whole);
        Vec3 b = Arrival.positionAt(m.start(), m.target(), m.impactAt(), m.flightTicks(), whole + 1);
        return a.m_165921_(b, now - whole);
    }

    /**
     * A clamped smoothstep: smooth(0.25) = 0.0625 * 2.5 = 0.15625, and smooth(0.5) = 0.5.
     */
    private static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    // ======================================================================================== far = a sky object

    private static void drawFar(BufferBuilder buffer, Tesselator tess, Matrix4f pose, Vec3 head, Vec3 tail, float alpha) {
        // The tail streams back along the sky the meteor already flew over.
        Vec3 along = tail.m_82546_(head);
        // When the head and tail directions match (e.g. nothing flown yet), a tiny upward vector
        // keeps the side vector from collapsing.
        if (along.m_82556_() < 1.0e-6) along = new Vec3(0, 0.01, 0);
        Vec3 side = along.m_82537_(head).m_82541_();
        Vec3 up = along.m_82541_();

        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
        int steps = 6;
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            // Each strip point is pushed back onto the sphere, so the tail bends along it rather
            // than cutting inside.
            Vec3 p = head.m_165921_(tail, t).m_82541_().m_82490_(SPHERE);
            // Width falls from 1.22 at the head to 0.05 at the end.
            double w = FAR_HEAD * 0.45 * (1 - t) + 0.05;
            int[] c = tailColour(t);
            int a = (int) (c[3] * alpha);
            vertex(buffer, pose, p.m_82549_(side.m_82490_(w)), c[0], c[1], c[2], a);
            vertex(buffer, pose, p.m_82546_(side.m_82490_(w)), c[0], c[1], c[2], a);
        }
        tess.m_85914_();

        // Neither far disc flickers; the faint orange glow is drawn first and the bright core
        // added over it.
        disc(buffer, tess, pose, head.m_82490_(SPHERE), side, up, FAR_HEAD * 1.6, 255, 170, 60, (int) (70 * alpha), 0, 0);
        disc(buffer, tess, pose, head.m_82490_(SPHERE), side, up, FAR_HEAD * 0.70, 255, 250, 230, (int) (255 * alpha), 0, 0);
    }

    // ======================================================================================== close = a ball

    private static void drawClose(BufferBuilder buffer, Tesselator tess, Matrix4f pose, Camera camera,
                                  Vec3 rel, Vec3 motion, double tailLength, float alpha, double time) {
        if (alpha <= 0) return;
        Vec3 view = rel.m_82541_();
        // The discs use the camera's own axes, so the ball always faces the viewer.
        Vec3 left = new Vec3(camera.m_252775_());
        Vec3 up = new Vec3(camera.m_253028_());

        Vec3 tailDir = motion.m_82490_(-1);
        Vec3 side = tailDir.m_82537_(view);
        // A meteor flying straight toward or away from the eye has no side across the view, so the
        // camera's left axis is used instead.
        if (side.m_82556_() < 1.0e-6) side = left;
        side = side.m_82541_();

        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
        int steps = 10;
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            // A 12% ripple that travels along the tail over time.
            double wobble = 1 + 0.12 * Math.sin(time * 1.7 + t * 9.0);
            Vec3 p = rel.m_82549_(tailDir.m_82490_(t * tailLength));
            double w = (TAIL_WIDTH * (1 - t * 0.92) + 0.08) * wobble;
            int[] c = tailColour(t);
            int a = (int) (c[3] * alpha);
            vertex(buffer, pose, p.m_82549_(side.m_82490_(w)), c[0], c[1], c[2], a);
            vertex(buffer, pose, p.m_82546_(side.m_82490_(w)), c[0], c[1], c[2], a);
        }
        tess.m_85914_();

        // The two glow layers flicker out of step through different time offsets; the core passes
        // time 0, so its outline keeps an uneven shape that holds still.
        disc(buffer, tess, pose, rel, left, up, SHELL, 255, 120, 30, (int) (95 * alpha), SEGMENTS, time);
        disc(buffer, tess, pose, rel, left, up, SHELL * 0.6, 255, 225, 130, (int) (150 * alpha), SEGMENTS, time * 1.3 + 2);
        disc(buffer, tess, pose, rel, left, up, CORE, 255, 255, 255, (int) (230 * alpha), SEGMENTS, 0);
    }

    // ======================================================================================== shared

    /** Hot white at the head, orange through the body, deep red and then nothing at the end. */
    private static int[] tailColour(double t) {
        // Three bands at 0-0.15, 0.15-0.55 and 0.55-1; t = 0.35 sits halfway through the middle
        // band and gives (255, 180, 88, 175).
        if (t < 0.15) return mix(new int[]{255, 255, 240, 235}, new int[]{255, 230, 140, 210}, t / 0.15);
        if (t < 0.55) return mix(new int[]{255, 230, 140, 210}, new int[]{255, 130, 35, 140}, (t - 0.15) / 0.40);
        return mix(new int[]{255, 130, 35, 140}, new int[]{140, 30, 10, 0}, (t - 0.55) / 0.45);
    }

    private static int[] mix(int[] a, int[] b, double t) {
        // Clamping makes any t outside 0-1 return the end colours unchanged.
        t = Math.max(0, Math.min(1, t));
        int[] out = new int[4];
        for (int i = 0; i < 4; i++) out[i] = (int) Math.round(a[i] + (b[i] - a[i]) * t);
        return out;
    }

    private static void disc(BufferBuilder buffer, Tesselator tess, Matrix4f pose, Vec3 centre, Vec3 axisA, Vec3 axisB,
                             double radius, int r, int g, int b, int a, int flicker, double time) {
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        // Only the centre has alpha; every rim vertex has alpha 0, so each disc fades to its edge.
        vertex(buffer, pose, centre, r, g, b, a);
        // Running to i == SEGMENTS repeats the first rim point at angle 2π, where the wobble
        // matches angle 0, so the fan closes.
        for (int i = 0; i <= SEGMENTS; i++) {
            double angle = i * Math.PI * 2 / SEGMENTS;
            double wobble = flicker > 0
                    ? 1 + 0.18 * Math.sin(time * 2.3 + angle * 3) + 0.09 * Math.sin(time * 5.1 - angle * 5) : 1;
            Vec3 p = centre.m_82549_(axisA.m_82490_(Math.cos(angle) * radius * wobble))
                    .m_82549_(axisB.m_82490_(Math.sin(angle) * radius * wobble));
            vertex(buffer, pose, p, r, g, b, 0);
        }
        tess.m_85914_();
    }

    private static void vertex(BufferBuilder buffer, Matrix4f pose, Vec3 p, int r, int g, int b, int a) {
        // Alpha is clamped to 0-255, which keeps a negative scaled value from reaching the buffer;
        // the colour channels are passed as given.
        buffer.m_252986_(pose, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_(r, g, b, Math.max(0, Math.min(255, a)))
                .m_5752_();
    }
}
