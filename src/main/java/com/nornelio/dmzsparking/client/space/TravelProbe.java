package com.nornelio.dmzsparking.client.space;

import com.dragonminez.client.render.util.IrisCompat;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.ShaderPoll;
import com.nornelio.dmzsparking.client.ShipWindowView;
import com.nornelio.dmzsparking.dev.DevMode;
import com.nornelio.dmzsparking.space.ShipVoyage;
import com.nornelio.dmzsparking.space.SpaceLayout;
import com.nornelio.dmzsparking.travel.TravelPod;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The travelling probes (X1, X2). Active only in dev mode.
 *
 * <ol>
 * <li><b>X1</b> - the time from the last frame drawn in the old dimension to the first frame
 *     drawn in the new one, how much of it was behind the loading screen, and how the descent
 *     looked from the first picture on.</li>
 * <li><b>X2</b> - a two-second window per rider flying a pod through space, then a line: how often
 *     the rider was not drawn, how often his box was out of view, how far he was drawn off the
 *     seat, and how far the pod moved per frame.</li>
 * </ol>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class TravelProbe {

    private static final long WINDOW_NANOS = 2_000_000_000L;         // how long a rider's window runs
    private static final long GIVE_UP_NANOS = 60_000_000_000L;       // stop waiting for the loading screen after this
    /**
     * The flown tick count that fade() divides by.
     */
    private static final double FADE = 70.0;
    /**
     * Used only as the total in the descent log line.
     */
    private static final double DESCENT_TICKS = 80.0;
    private static final ShaderPoll SHADER = new ShaderPoll(1_000L);

    // the dimension and time of the last frame
    private static ResourceKey<Level> lastDimension;
    private static long lastFrameNanos;

    // the last dimension change, until its first picture
    private static ResourceKey<Level> cutFrom;
    private static ResourceKey<Level> cutTo;
    private static long cutLastOld;
    private static long cutFirstNew;
    private static boolean awaitingPicture;

    // the descent, followed from the first picture after a cut
    private static boolean watchingDescent;
    private static double descentFirstFlown;
    private static double descentLastFlown;
    private static long descentFrames;

    private static final Map<UUID, Window> WINDOWS = new HashMap<>();

    private static long countedFrame = -1L;
    private static long frame;

    private static final class Window {
        final String name;
        final boolean self;
        final long start;
        int frames;
        int notDrawn;
        int boxOut;
        int gapped;
        double gapMax;
        double stepMax;        // the pod's biggest distance drawn in one frame
        double slowest = Double.MAX_VALUE;
        double fastest;
        double partialLow = 1.0;
        double partialHigh;
        int firstPerson;
        int back;              // camera modes seen during the window
        int front;
        boolean noCulling;     // the player's noCulling flag
        Vec3 lastDrawn;

        Window(String name, boolean self, long start) {
            this.name = name;
            this.self = self;
            this.start = start;
        }
    }

    private TravelProbe() {}

    /** Samples the riders once per frame after the entities, then closes the frame after the level. */
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (!DevMode.on()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            // The AFTER_ENTITIES stage can be raised more than once in a frame; only the first one
            // per frame samples the riders, so no window counts a frame twice.
            if (countedFrame != frame) {
                countedFrame = frame;
                riders(mc, event);
            }
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            long now = System.nanoTime();
            frameEnd(mc, event.getPartialTick(), now);
            flushWindows(mc, now, false);
            // Closing the frame here lets the next AFTER_ENTITIES pass the guard above. The frame
            // stays unclosed when the stage returned early for a missing level or player.
            frame++;
        }
    }

    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        if (!DevMode.on()) return;
        // On logout every window is written, whatever the level holds.
        flushWindows(Minecraft.m_91087_(), System.nanoTime(), true);
        // Clearing the dimension keeps the next world's first frame from being logged as a cut.
        lastDimension = null;
        awaitingPicture = false;
        watchingDescent = false;
    }

    // === the cut and the descent =====================================================

    /** End of each frame: notices a dimension change and follows the descent. */
    private static void frameEnd(Minecraft mc, float partialTick, long now) {
        ResourceKey<Level> here = mc.f_91073_.m_46472_();
        // With no last dimension (just joined, or after logging out) the first frame is not taken
        // for a cut.
        if (lastDimension != null && !here.equals(lastDimension)) {
            cutFrom = lastDimension;
            cutTo = here;
            // This must be read before lastFrameNanos is overwritten below. It is the last frame
            // drawn in the old dimension.
            cutLastOld = lastFrameNanos;
            cutFirstNew = now;
            awaitingPicture = true;
            // A new cut ends any descent still being followed, without logging it.
            watchingDescent = false;
        }
        lastDimension = here;
        lastFrameNanos = now;

        if (awaitingPicture) {
            // The first frame with no loading screen is the first picture. If the screen never
            // showed, this is the cut frame itself and the time behind it logs as 0 ms.
            if (!(mc.f_91080_ instanceof ReceivingLevelScreen)) {
                awaitingPicture = false;
                firstPicture(mc, partialTick, now);
            } else if (now - cutFirstNew > GIVE_UP_NANOS) {
                // still loading after a minute - report it and stop waiting
                awaitingPicture = false;
                // The reported time runs from the last old frame, so it covers the whole wait, not
                // just the loading screen.
                DMZSparking.LOGGER.info("[X1probe] client {}->{}: still behind the loading screen after {} ms - given up",
                        cutFrom.m_135782_(), cutTo.m_135782_(), ms(now - cutLastOld));
            }
        }

        if (watchingDescent) {
            TravelPod pod = mc.f_91074_.m_20202_() instanceof TravelPod p ? p : null;
            // The descent line is written once, on the first frame the rider is out of the pod or
            // no longer descending. The flown values are from the last descending frame.
            if (pod == null || pod.flight() != TravelPod.Flight.DESCENT) {
                watchingDescent = false;
                DMZSparking.LOGGER.info("[X1probe] client descent seen in {}: from tick {} to {} of {} ({} frames); space visible from alpha {}",
                        here.m_135782_(), f1(descentFirstFlown), f1(descentLastFlown),
                        (int) DESCENT_TICKS, descentFrames, f2(fade(descentFirstFlown)));
            } else {
                descentLastFlown = pod.flown(partialTick);
                descentFrames++;
            }
        }
    }

    /** Logs the cut once the first frame past the loading screen is drawn. */
    private static void firstPicture(Minecraft mc, float partialTick, long now) {
        TravelPod pod = mc.f_91074_.m_20202_() instanceof TravelPod p ? p : null;
        String flight = pod == null ? "none" : pod.flight().name();
        double flown = pod == null ? -1.0 : pod.flown(partialTick);
        // The alpha only means something while descending. Any other flight logs "-".
        String alpha = pod == null || pod.flight() != TravelPod.Flight.DESCENT ? "-" : f2(fade(flown));

        // Where the eye is: in space, or off a face of the planet of the world we arrived in
        // (Earth when the world has no planet of its own).
        SpaceLayout.Planet planet = SpaceLayout.Planet.of(cutTo.m_135782_());
        SpaceLayout.Planet near = planet != null ? planet : SpaceLayout.Planet.EARTH;
        String face = SpaceLayout.faceName(pod != null && pod.flight() == TravelPod.Flight.DESCENT
                ? ShipWindowView.descentFace(near) : SpaceLayout.UP);
        String eye = cutTo.equals(ShipVoyage.SPACE) ? "space"
                : "off the " + face + " of " + near.name() + (planet != null ? "" : " (no planet of its own)");

        boolean shader = SHADER.get(Util.m_137550_(), IrisCompat::isShaderPackInUse);
        DMZSparking.LOGGER.info("[X1probe] client {}->{}: cut {} ms (last frame there to the first one seen here), {} ms of it behind the loading screen"
                        + " | shader={} | first frame: flight={} flown={} spaceAlpha={} eye={} camera={} look={}",
                cutFrom.m_135782_(), cutTo.m_135782_(), ms(now - cutLastOld), ms(now - cutFirstNew),
                shader, flight, f1(flown), alpha, eye,
                mc.f_91066_.m_92176_().name(),
                String.format(Locale.ROOT, "%.1f/%.1f", mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_()));

        if (pod != null && pod.flight() == TravelPod.Flight.DESCENT) {
            watchingDescent = true;
            descentFirstFlown = flown;
            descentLastFlown = flown;
            descentFrames = 0;
        }
    }

    /** Space's alpha at this point of the descent. */
    private static double fade(double flown) {
        // Flown ticks are scaled by FADE, so 35 ticks in gives 1 - smooth(0.5).
        return 1.0 - SpaceLayout.smooth(flown / FADE);
    }

    // === the riders ==================================================================

    private static void riders(Minecraft mc, RenderLevelStageEvent event) {
        if (!mc.f_91073_.m_46472_().equals(ShipVoyage.SPACE)) return;
        Frustum frustum = event.getFrustum();
        // Without a frustum neither visibility check can run, so the frame is not sampled at all.
        if (frustum == null) return;
        float pt = event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();
        long now = System.nanoTime();
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            // only players still in the world and flying a pod through space
            if (p.m_213877_() || !(p.m_20202_() instanceof TravelPod pod)) continue;
            if (pod.flight() != TravelPod.Flight.SPACE) continue;

            // The window starts on the first frame a rider is sampled, and keeps the name and the
            // self flag from that frame.
            Window w = WINDOWS.computeIfAbsent(p.m_20148_(), k -> new Window(p.m_36316_().getName(), p == mc.f_91074_, now));
            w.frames++;
            // which camera the watcher used during the window
            switch (mc.f_91066_.m_92176_()) {
                case FIRST_PERSON -> w.firstPerson++;
                case THIRD_PERSON_BACK -> w.back++;
                case THIRD_PERSON_FRONT -> w.front++;
            }
            // Only the value from the window's last frame is kept.
            w.noCulling = p.f_19811_;

            // whether the entity renderer would draw this player from here
            if (!mc.m_91290_().m_114397_(p, frustum, cam.f_82479_, cam.f_82480_, cam.f_82481_)) w.notDrawn++;

            // the player's culling box, grown a little, against the view
            if (!frustum.m_113029_(p.m_6921_().m_82400_(0.5))) w.boxOut++;

            // where the rider is drawn against where the seat is drawn, both at the same partial
            Vec3 rider = drawn(p, pt);
            // The seat is the pod's drawn position raised by the offsets the pod and the rider
            // report.
            Vec3 seat = drawn(pod, pt).m_82520_(0, pod.m_6048_() + p.m_6049_(), 0);
            double gap = rider.m_82554_(seat);
            // A gap over 0.05 blocks counts as drawn off the seat.
            if (gap > 0.05) w.gapped++;
            w.gapMax = Math.max(w.gapMax, gap);

            // how far the pod moved on screen since the last counted frame
            Vec3 podDrawn = drawn(pod, pt);
            // The first frame has no previous position, so it adds no step.
            if (w.lastDrawn != null) w.stepMax = Math.max(w.stepMax, podDrawn.m_82554_(w.lastDrawn));
            w.lastDrawn = podDrawn;

            // the slowest and fastest shown speed, and the range of partial ticks, over the window
            double speed = pod.shownSpeed();
            // Starts at Double.MAX_VALUE; write() shows 0 if it was never lowered.
            w.slowest = Math.min(w.slowest, speed);
            w.fastest = Math.max(w.fastest, speed);
            // Starts inverted (low 1, high 0) so the first frame sets both ends.
            w.partialLow = Math.min(w.partialLow, pt);
            w.partialHigh = Math.max(w.partialHigh, pt);
        }
    }

    /** Where the entity is drawn at this partial tick. */
    private static Vec3 drawn(Entity e, float pt) {
        return new Vec3(
                Mth.m_14139_(pt, e.f_19854_, e.m_20185_()),
                Mth.m_14139_(pt, e.f_19855_, e.m_20186_()),
                Mth.m_14139_(pt, e.f_19856_, e.m_20189_()));
    }

    /** Writes out and drops the windows of riders that left space or ran their two seconds (all of them when {@code all}). */
    private static void flushWindows(Minecraft mc, long now, boolean all) {
        Iterator<Map.Entry<UUID, Window>> it = WINDOWS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Window> e = it.next();
            Window w = e.getValue();
            boolean stillHere = false;
            if (!all && mc.f_91073_ != null) {
                // The rider is looked up by UUID. If he is gone from the level or not in SPACE
                // flight, his window closes early with what it has.
                Player p = mc.f_91073_.m_46003_(e.getKey());
                stillHere = p != null && p.m_20202_() instanceof TravelPod pod
                        && pod.flight() == TravelPod.Flight.SPACE;
            }
            // A rider still in space after his two seconds gets a fresh window on the next sampled
            // frame.
            if (all || !stillHere || now - w.start >= WINDOW_NANOS) {
                it.remove();
                if (w.frames > 0) write(w, now);
            }
        }
    }

    private static void write(Window w, long now) {
        boolean shader = SHADER.get(Util.m_137550_(), IrisCompat::isShaderPackInUse);
        DMZSparking.LOGGER.info("[X2probe] {} {} {} ms: frames={} speed={}-{} b/t camera first={} back={} front={} shader={} noCulling={} | not drawn by the rule {} | tick-end box out of view {} | drawn off the seat >0.05: {} (max {}) | pod step per frame max {} | partial {}-{}",
                w.name, w.self ? "self" : "other", ms(now - w.start), w.frames,
                f2(w.slowest == Double.MAX_VALUE ? 0 : w.slowest), f2(w.fastest),
                w.firstPerson, w.back, w.front, shader, w.noCulling,
                w.notDrawn, w.boxOut, w.gapped, f3(w.gapMax), f2(w.stepMax), f2(w.partialLow), f2(w.partialHigh));
    }

    /**
     * Truncates, so 1_999_999 ns gives 1 ms.
     */
    private static long ms(long nanos) { return nanos / 1_000_000L; }

    /**
     * Locale.ROOT keeps a dot as the decimal mark whatever the client's locale.
     */
    private static String f1(double v) { return String.format(Locale.ROOT, "%.1f", v); }

    private static String f2(double v) { return String.format(Locale.ROOT, "%.2f", v); }

    private static String f3(double v) { return String.format(Locale.ROOT, "%.3f", v); }
}
