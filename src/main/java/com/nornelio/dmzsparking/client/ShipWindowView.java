package com.nornelio.dmzsparking.client;

import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.space.ShaderFrame;
import com.nornelio.dmzsparking.client.space.SpaceScenery;
import com.nornelio.dmzsparking.client.space.WarpView;
import com.nornelio.dmzsparking.space.ShipViewS2CPacket;
import com.nornelio.dmzsparking.space.ShipVoyage;
import com.nornelio.dmzsparking.space.SpaceLayout;
import com.nornelio.dmzsparking.travel.TravelPod;
import com.nornelio.dmzsparking.vehicle.client.ShipHullRenderer;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * What the windows of a ship, and a travel pod, look out on: the space scenery.
 *
 * <p>Without a shader pack the scenery is drawn with the world after the entities. With a shader
 * pack it is drawn after the level, into the finished picture, with the view and projection
 * {@link ShaderFrame} kept of this frame.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class ShipWindowView {

    /** The far distance of the scenery at the least. */
    private static final float IN_SHIP = 26;

    /** Over how many blocks of a pod's flight the scenery fades in or out. */
    private static final double FADE = 70;

    /** The view of the ship the player is in, as last sent by the server; cleared on leaving. */
    private static volatile ShipViewS2CPacket view;

    /** Our own buffer source instead of the shared one. */
    private static MultiBufferSource.BufferSource own;

    /** Whether the scenery was drawn after the shader pass last frame; null before the first frame. */
    private static Boolean drawnAfterShader;

    /** Whether the missing view of this frame has already been logged. */
    private static boolean viewMissingNoted;

    /** Whether the full sky light under the shader pack has already been logged. */
    private static boolean litNoted;

    /** Asking Iris costs a little more than reading the clock - not every frame. */
    private static final ShaderPoll SHADER = new ShaderPoll(100);

    private ShipWindowView() {
    }

    /** The packet arrives (client thread) - store it and log what changed. */
    public static void apply(ShipViewS2CPacket packet) {
        ShipViewS2CPacket before = view;
        // The old value is kept in before so the fields of the two packets can be compared.
        view = packet;
        boolean flightChanged = before != null && before.flying() != packet.flying();
        boolean voyageChanged = before != null && before.ship() != packet.ship();
        boolean landingChanged = before != null && before.descentAt() != packet.descentAt();
        // The first packet (before is null) is always logged. After that, only a change in flight,
        // ship or descent is logged.
        if (before != null && !flightChanged && !voyageChanged && !landingChanged) {
            return;
        }
        DMZSparking.LOGGER.info("[Ship] windows of ship #{}: {}", packet.ship(), packet.flying()
                ? packet.from() + " -> " + packet.to() + ", started " + packet.startedAt()
                + (packet.descentAt() == Long.MIN_VALUE ? ", landing site not yet known"
                        : ", descent at " + packet.descentAt())
                : "standing on " + packet.from());
    }

    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout keeps the next world from showing the old ship's view. It also stops
        // descentFace from using a pod position from the old world.
        view = null;
        lastInSpace = null;
    }

    /** Without a shader pack the scenery is drawn here, after the entities. */
    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        // Both stage handlers ask afterShader, so each frame is drawn by one or the other.
        if (afterShader(event.getPartialTick())) {
            // drawn after the shader pass instead - only keep the view of this frame
            ShaderFrame.takeView(event);
            return;
        }
        SpaceScenery.Sight sight = sight(mc, event);
        if (sight != null) {
            draw(mc, event, sight);
        }
        // The glass comes after the scenery so it lies over it.
        ShipHullRenderer.glassAfterSpace(own(), event.getPartialTick());
    }

    /** With a shader pack the scenery is drawn here, into the finished picture. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderAfterShader(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        boolean after = mc.f_91073_ != null && mc.f_91074_ != null && afterShader(event.getPartialTick());
        // Only a change is logged; null forces the first decision to be recorded.
        if (drawnAfterShader == null || drawnAfterShader != after) {
            // the first "not drawn after the shader" is not logged
            if (after || drawnAfterShader != null) {
                DMZSparking.LOGGER.info(after
                        ? "[Space] scenery drawn after the shader pass in {} (Doku/82 X3)"
                        : "[Space] scenery drawn with the world again in {}",
                        mc.f_91073_ == null ? "-" : mc.f_91073_.m_46472_().m_135782_());
            }
            drawnAfterShader = after;
        }
        if (!after) {
            return;
        }
        PoseStack.Pose view = ShaderFrame.viewOfThisFrame(event);
        if (view == null) {
            // The warning is logged once while the view stays missing. It is logged again only
            // after a view has come back in between.
            if (!viewMissingNoted) {
                viewMissingNoted = true;
                DMZSparking.LOGGER.warn("[Space] no view of this frame from the shader's picture - nothing drawn after it (Doku/86)");
            }
            return;
        }
        viewMissingNoted = false;
        Matrix4f projection = ShaderFrame.projection();
        // no depth writes into the finished picture
        mc.m_91385_().m_83947_(false);
        // the projection of this frame and the fog are put back after the pass
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        // The colour is cloned so fog set up during the pass cannot change the saved values if the
        // array is shared.
        float[] fogColour = RenderSystem.getShaderFogColor().clone();
        FogShape fogShape = RenderSystem.getShaderFogShape();
        // The finally block puts projection and fog back even when drawing throws, so the rest of
        // the frame is not drawn with them.
        try {
            SpaceScenery.Sight sight = sight(mc, event);
            if (sight != null) {
                FogRenderer.m_109017_();
                SpaceScenery.draw(own(), view, sight);
            }
            TravelPodRenderer.glassAfterShader(own());
            ShipHullRenderer.glassAfterSpace(own(), event.getPartialTick());
        } finally {
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderFogColor(fogColour[0], fogColour[1], fogColour[2], fogColour[3]);
            RenderSystem.setShaderFogShape(fogShape);
            RenderSystem.restoreProjectionMatrix();
        }
    }

    /** Whether a shader pack is in use, asked at most every 100 ms. */
    private static boolean shaderInUse() {
        // The clock is in milliseconds, as ShaderPoll expects, so Iris is asked at most every 100
        // ms.
        return SHADER.get(Util.m_137550_(), IrisCompat::isShaderPackInUse);
    }

    /**
     * Whether the scenery is drawn after the shader pass this frame: with a shader pack, in the
     * space dimension, or riding a travel pod that is not in space while its scenery shows.
     */
    public static boolean afterShader(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a shader pack, this is always false and everything is drawn with the world.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !shaderInUse()) {
            return false;
        }
        if (mc.f_91073_.m_46472_().equals(ShipVoyage.SPACE)) {
            return true;
        }
        // The 0.01 threshold matches sight(). Below it sight() returns null, so both agree that
        // nothing shows.
        return mc.f_91074_.m_20202_() instanceof TravelPod pod && pod.flight() != TravelPod.Flight.SPACE
                && podFade(pod, partialTick) >= 0.01;
    }

    /**
     * Whether an entity of the client level in the space dimension is lit with full sky light -
     * only under a shader pack.
     */
    public static boolean fullSkyLight(Entity entity) {
        Minecraft mc = Minecraft.m_91087_();
        // Only entities of the current client level in the space dimension qualify.
        if (mc.f_91073_ == null
                || entity.m_9236_() != mc.f_91073_
                || !mc.f_91073_.m_46472_().equals(ShipVoyage.SPACE)
                || !shaderInUse()) {
            return false;
        }
        // This is logged once per game session, not per entity or frame.
        if (!litNoted) {
            litNoted = true;
            DMZSparking.LOGGER.info("[Space] bodies in space lit with full sky light under the shader pack (Doku/82 X3, K2 test)");
        }
        return true;
    }

    /**
     * What is looked at in this frame: the space dimension from the camera, a ship interior
     * from the ship's view, a travel pod on its way up or down from its planet; otherwise nothing.
     */
    private static SpaceScenery.Sight sight(Minecraft mc, RenderLevelStageEvent event) {
        double dayTime = mc.f_91073_.m_46467_() + event.getPartialTick();
        double dayPhase = mc.f_91073_.m_46468_() + event.getPartialTick();
        float backShare = mc.f_91063_.m_172790_() * 0.7F / SpaceScenery.backShare();
        if (mc.f_91073_.m_46472_().equals(ShipVoyage.SPACE)) {
            if (mc.f_91074_.m_20202_() instanceof TravelPod pod) {
                // This is remembered for descentFace when the pod later comes down on a planet.
                lastInSpace = pod.m_20182_();
            }
            Vec3 camera = event.getCamera().m_90583_();
            Vec3 ship = WarpView.sceneEye(camera, event.getPartialTick());
            // The eye from WarpView is used when it has one; otherwise the camera's eye.
            Vec3 eye = ship != null ? ship : camera;
            SpaceLayout.Planet spot = nearest(eye);
            // The far distance is never below IN_SHIP, 26.
            return new SpaceScenery.Sight(eye, 1, spot, 1, 0, Math.max(IN_SHIP, backShare),
                    1, true, dayPhase, WarpView.warp(event.getPartialTick()));
        }
        if (mc.f_91073_.m_46472_().equals(ShipVoyage.INTERIORS)) {
            return shipSight(dayTime, dayPhase);
        }
        if (mc.f_91074_.m_20202_() instanceof TravelPod pod && pod.flight() != TravelPod.Flight.SPACE) {
            double fade = podFade(pod, event.getPartialTick());
            if (fade < 0.01) {
                return null;
            }
            // the planet of this dimension, Earth when there is none
            SpaceLayout.Planet body = SpaceLayout.Planet.of(mc.f_91073_.m_46472_().m_135782_());
            // This covers dimensions with no planet of their own.
            if (body == null) {
                body = SpaceLayout.Planet.EARTH;
            }
            // A descending pod comes down over the side it was last seen over. An ascending one
            // always starts from UP.
            Vec3 face = pod.flight() == TravelPod.Flight.DESCENT ? descentFace(body) : SpaceLayout.UP;
            return new SpaceScenery.Sight(SpaceLayout.podStart(body, face), 1, body, 1, 0,
                    Math.max(IN_SHIP, backShare), (float) fade, false, dayPhase, null, face);
        }
        return null;
    }

    private static void draw(Minecraft mc, RenderLevelStageEvent event, SpaceScenery.Sight sight) {
        FogRenderer.m_109017_();
        SpaceScenery.draw(own(), event.getPoseStack().m_85850_(), sight);
        // terrain fog set up again for the rest of the world
        FogRenderer.m_234172_(event.getCamera(), FogRenderer.FogMode.FOG_TERRAIN,
                Math.max(mc.f_91063_.m_109152_(), 32), false, event.getPartialTick());
    }

    /** Our own buffer source instead of the shared one - see {@link #own}. */
    private static MultiBufferSource.BufferSource own() {
        if (own == null) {
            // This is created on first use and kept for the rest of the session. 262144 bytes is
            // the starting size of the builder.
            own = MultiBufferSource.m_109898_(new BufferBuilder(262144));
        }
        return own;
    }

    /** Where the player's pod was last seen in the space dimension. */
    private static Vec3 lastInSpace;

    /**
     * The face of {@code planet} a descending pod comes down on: the side it was last seen over in
     * space, or up when that was not near this planet.
     */
    public static Vec3 descentFace(SpaceLayout.Planet planet) {
        Vec3 at = lastInSpace;
        // The remembered position counts only if this planet is the closest one to it. Otherwise
        // the pod comes down from UP.
        return at != null && nearest(at) == planet ? SpaceLayout.faceOf(at.m_82546_(planet.centre)) : SpaceLayout.UP;
    }

    /** How much of the scenery shows around a pod: fading in on the way up, out on the way down. */
    private static double podFade(TravelPod pod, float partialTick) {
        double flown = pod.flown(partialTick);
        if (pod.flight() == TravelPod.Flight.ASCENT) {
            // Fading in starts after 10 blocks of flight: flown 10 gives smooth(0), flown 45 gives
            // smooth(0.5), flown 80 gives smooth(1).
            return SpaceLayout.smooth((flown - 10) / FADE);
        }
        // On the way down it is the reverse: flown 0 gives 1 - smooth(0), flown 70 gives 1 -
        // smooth(1).
        return 1 - SpaceLayout.smooth(flown / FADE);
    }

    /** Which planet the eye is closest to. */
    private static SpaceLayout.Planet nearest(Vec3 eye) {
        // The comparison is strict. A planet at exactly the same distance as the current best does
        // not replace it, and Earth, checked first, wins ties.
        SpaceLayout.Planet best = SpaceLayout.Planet.EARTH;
        for (SpaceLayout.Planet planet : SpaceLayout.Planet.values()) {
            if (planet.centre.m_82554_(eye) < best.centre.m_82554_(eye)) {
                best = planet;
            }
        }
        return best;
    }

    /**
     * The view out of a ship's windows from the last packet: parked at its planet, or along its
     * flight; without a known voyage a fixed spot beside Earth.
     */
    private static SpaceScenery.Sight shipSight(double now, double day) {
        ShipViewS2CPacket v = view;
        SpaceLayout.Planet from = v == null ? null : SpaceLayout.Planet.named(v.from());
        SpaceLayout.Planet to = v == null ? null : SpaceLayout.Planet.named(v.to());
        // Both names must resolve. One unknown planet name falls back to the fixed spot.
        if (from != null && to != null) {
            Vec3 eye;
            double space;
            SpaceLayout.Planet near;
            double heading;
            if (!v.flying()) {
                eye = from.parked();
                space = 0;
                near = from;
                heading = v.heading();
            } else {
                SpaceLayout.Phase phase = SpaceLayout.phaseAt(v.startedAt(), v.descentAt(), now);
                eye = SpaceLayout.positionAt(from, to, v.startedAt(), v.descentAt(), now);
                // the planet left on the way up, the closer one while cruising, the target after
                near = phase == SpaceLayout.Phase.ASCENT ? from
                        : phase == SpaceLayout.Phase.CRUISE && eye.m_82554_(from.centre) < eye.m_82554_(to.centre)
                        ? from : to;
                space = SpaceLayout.spaceFactorAt(v.startedAt(), v.descentAt(), now);
                heading = SpaceLayout.headingAt(v.headingBefore(), v.heading(), v.turnAt(), now);
            }
            // The heading is turned a quarter turn into a direction. Heading 0 gives (cos, sin) =
            // (0, 1).
            double a = heading + Math.PI / 2;
            return new SpaceScenery.Sight(eye, space, near, Math.cos(a), Math.sin(a), IN_SHIP, 1, true, day);
        }
        // With no view, or an unknown planet, the fixed spot is 1500, 200, 0 from Earth's entry.
        return new SpaceScenery.Sight(SpaceLayout.Planet.EARTH.entry().m_82520_(1500, 200, 0), 1,
                SpaceLayout.Planet.EARTH, 1, 0, IN_SHIP, 1, true, day);
    }

    /** Dimension effects without sky, clouds or weather - the scenery is drawn instead. */
    public static final class Effects extends DimensionSpecialEffects {

        public Effects() {
            // A NaN cloud level means no cloud height.
            super(Float.NaN, false, SkyType.NONE, false, false);
        }

        @Override
        public Vec3 m_5927_(Vec3 colour, float brightness) {
            // The fog colour is always black, whatever colour and brightness come in.
            return Vec3.f_82478_;
        }

        @Override
        public boolean m_5781_(int x, int y) {
            return false;
        }

        public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                                 Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
            // Returning true tells Forge the sky is handled, so the vanilla sky is skipped.
            return true; // nothing drawn
        }

        public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                                    double camX, double camY, double camZ, Matrix4f projectionMatrix) {
            // Returning true skips the vanilla clouds.
            return true;
        }

        public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture,
                                         double camX, double camY, double camZ) {
            // Returning true skips vanilla rain and snow.
            return true;
        }
    }
}
