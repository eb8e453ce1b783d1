package com.nornelio.dmzsparking.client.space;

import com.nornelio.dmzsparking.client.SpaceSteering;
import com.nornelio.dmzsparking.space.Course;
import com.nornelio.dmzsparking.space.ShipVoyage;
import com.nornelio.dmzsparking.space.SpaceLayout;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.travel.TravelPod;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side view of a space jump.
 *
 * Tracks the local player's travel pod through run-up, transit and exit, carries the camera
 * from the departure point to the arrival point, hands the sky a {@link SpaceScenery.Warp},
 * and drives the FOV punch, camera shake and engine sounds.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class WarpView {

    private WarpView() {}

    /** Field scroll speed, per second, at full strength. */
    private static final double FIELD_TOP = 900.0;
    private static final double TRAIL_SECONDS = 0.08;
    /** Strength during an under-way jump. */
    private static final double CALM_FIELD    = 0.60;
    /** Strength the field settles to at the end of a jump and fades from on exit. */
    private static final double ENDS_FIELD    = 0.35;

    /** Ticks the exit effect lasts. */
    private static final int OUT_TICKS = 25;
    private static final double STRETCH_SECONDS = 0.35;
    private static final double STRETCH_RISE = 0.25;
    /** Ticks a jump or a full build may go unseen before it is taken to have ended. */
    private static final int GAP_TICKS = 40;
    /** Ticks the view takes to leave jump space after exit. */
    private static final int RETURN_TICKS = (int) Math.round(20.0);
    /** Negative = the camera pulls back while the effect builds. */
    private static final double RUN_UP_FOV = -0.06;
    private static final double TRAVEL_FOV = +0.08;
    private static final double RUN_UP_SHAKE = 0.6;

    private enum Phase {
        NONE, RUN_UP, TRANSIT, OUT
    }

    private static Phase phase = Phase.NONE;

    /** The pod's last position in space off the lanes. */
    private static Vec3 lastInSpace;
    /** What it was pointed at. */
    private static StarSystem.Body lastTarget;

    // Journey anchors, frozen when the journey starts.
    private static int journeyPod           = -1;
    private static Vec3 from;
    private static Vec3 to;
    private static StarSystem.Body toward;
    /** Seconds under way. */
    private static double flownBefore, flownNow;

    /** Last tick a jump was seen under way. */
    private static long lastTransitTick = Long.MIN_VALUE / 2;
    /**
     * Like the other "last tick" fields, this starts at half of Long.MIN_VALUE, so tick minus it
     * stays a huge positive number. Starting at Long.MIN_VALUE itself would overflow negative and
     * wrongly pass the "< GAP_TICKS" tests.
     */
    private static long outStart        = Long.MIN_VALUE / 2;

    /** How far along the charge build we are, 0..1. */
    private static double runUp, runUpBefore;
    /** The last tick the build was (nearly) full. */
    private static long fullRunUpTick = Long.MIN_VALUE / 2;

    /** Whether the pod has already been pushed toward the target after exit. */
    private static boolean carried;
    private static double fieldBefore, fieldNow;
    private static double strengthBefore, strengthNow;
    private static double burstBefore, burstNow;
    private static double glowBefore, glowNow;
    /** How far into jump space the view is, 0..1. */
    private static double jumpBefore, jumpNow;

    private static Vec3 axis = new Vec3(1, 0, 0);
    private static int  tint = 0xFFF0D0;

    private static Engine engine;
    /** Rush layer, played in every phase but the run-up. */
    private static Engine rush;

    /** Logging out mid-jump: drop everything, the next world has its own pod. */
    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        phase = Phase.NONE;
        lastInSpace = null;
        lastTarget = null;
        journeyPod = -1;
        from = null;
        to = null;
        runUp = 0;
        strengthNow = strengthBefore = 0;
        burstNow = burstBefore = 0;
        glowNow = glowBefore = 0;
        jumpNow = jumpBefore = 0;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91104_()) return;

        // Every "Before" value is copied from "Now" before any phase logic runs, so render code
        // can interpolate the last two ticks with partialTick. Returning above while paused
        // freezes both values together.
        long tick = mc.f_91073_.m_46467_();
        fieldBefore = fieldNow;
        strengthBefore = strengthNow;
        burstBefore = burstNow;
        glowBefore = glowNow;
        jumpBefore = jumpNow;
        runUpBefore = runUp;
        flownBefore = flownNow;

        boolean inSpace = mc.f_91073_.m_46472_().equals(ShipVoyage.SPACE);
        TravelPod pod = mc.f_91074_.m_20202_() instanceof TravelPod p
                && p.flight() == TravelPod.Flight.SPACE ? p : null;

        Phase was = phase;

        // The branches run in priority order: a moving pod, then a lane shortly after a jump or
        // full build, then the exit, then idle or run-up.
        if (inSpace && pod != null && pod.mode() == TravelPod.Mode.TRANSIT) {
            // A pod is actually moving: spaceflight wins outright, even over a lane.
            startJourney(mc, pod.m_19879_(), pod.target() != null ? pod.target() : lastTarget);
            phase = Phase.TRANSIT;
            lastTransitTick = tick;
            // Maps voyage() onto the 360-tick (18 s) scale. A voyage() of 0.5 gives 9.0 seconds.
            flownNow = pod.voyaging() ? pod.voyage() * 360.0 / 20.0
                    : transitFlown(pod, 1F);
            runUp = 0;
        } else if (inSpace && StarSystem.onLane(mc.f_91074_.m_20182_())
                && (phase == Phase.TRANSIT ? tick - lastTransitTick < GAP_TICKS
                                            : tick - fullRunUpTick < GAP_TICKS)) {
            // On a lane right after a jump or a full build: the transit has not ended, the
            // journey keeps creeping toward cruise.
            if (phase != Phase.TRANSIT) {
                // Uses -2 rather than a pod id; a lane journey has no pod of its own.
                startJourney(mc, -2, lastTarget);
                phase = Phase.TRANSIT;
                flownNow = 0;
                lastTransitTick = tick;
            } else {
                // Adds 0.05 s per tick, i.e. one second per second, and stops at the 18 s journey
                // length used everywhere else.
                flownNow = Math.min(18.0, flownNow + 0.05);
            }
            runUp = 0;
        } else if (inSpace && (phase == Phase.TRANSIT || phase == Phase.OUT)
                && tick - lastTransitTick < OUT_TICKS + GAP_TICKS) {
            // The jump is over: the streaks die and the view settles.
            if (phase == Phase.TRANSIT) {
                // This runs only on the first exit tick. It starts the exit clock, re-arms the
                // one-off carry and plays the exit sound once.
                outStart = tick;
                carried = false;
                play(mc, SoundEvents.f_12517_, 1.3F, 0.9F);
            }
            phase = Phase.OUT;
            // Push a hand-steered pod, once, nine blocks toward the target's centre, or along
            // the jump axis when there is no target or it sits on the pod.
            if (!carried && pod != null && pod.mode() == TravelPod.Mode.HAND
                    && !StarSystem.onLane(pod.m_20182_())) {
                carried = true;
                Vec3 at = toward != null
                        ? toward.centre(mc.f_91073_.m_46468_()).m_82546_(pod.m_20182_())
                        : axis;
                // A near-zero vector is replaced by axis times 9, since normalising it would give
                // nothing usable.
                pod.carry(at.m_82556_() < 1.0E-9 ? axis.m_82490_(9) : at.m_82541_().m_82490_(9));
            }
            // The exit ends after 25 ticks whether or not the carry happened.
            if (tick - outStart >= OUT_TICKS) phase = Phase.NONE;
        } else {
            phase = Phase.NONE;
            if (inSpace && pod != null && !StarSystem.onLane(pod.m_20182_())) {
                lastInSpace = pod.m_20182_();
                lastTarget = pod.target();
                runUp = runUpShare(pod);
                // The 0.9 threshold marks the build as "full" for the lane test above.
                if (runUp >= 0.9) fullRunUpTick = tick;
                if (runUp > 0) {
                    phase = Phase.RUN_UP;
                    axis = startBearing(mc, pod);
                    tint = starColour(pod.target());
                }
            } else {
                runUp = 0;
            }
            // The charge sound plays only on the tick a build starts from zero.
            if (phase == Phase.RUN_UP && runUpBefore <= 0) {
                play(mc, SoundEvents.f_11736_, 0.8F, 0.6F);
            }
        }

        // Entry sounds play once per entry into transit, whichever branch caused it.
        if (phase == Phase.TRANSIT && was != Phase.TRANSIT) {
            play(mc, SoundEvents.f_12519_, 0.65F, 1.0F);
            play(mc, SoundEvents.f_11739_, 0.6F, 0.8F);
        }

        strengthNow = strength(tick);
        burstNow = burst();
        glowNow = glow(tick);
        jumpNow = jumpShare(tick);
        // While a voyage runs, its rate sets the field's pace and direction and damps the strength,
        // floored so a creeping jump still does something.
        double pace = 1.0;
        if (phase == Phase.TRANSIT && pod != null && pod.voyaging()) {
            // Clamps voyageRate times 1200 into -1..1; a rate of 0.0005 gives pace 0.6. The sign
            // sets the field's direction.
            pace = Math.max(-1, Math.min(1, pod.voyageRate() * 60.0 * 20.0));
            strengthNow *= Math.max(0.15, Math.abs(pace));
        }
        // The field accumulates each tick. At strength 0.6 and |pace| of at least 0.15 it moves
        // 900 × 0.6 / 20 = 27 per tick. A pace of 0 stops it, and a negative pace runs it
        // backwards.
        fieldNow = fieldBefore + FIELD_TOP * strengthNow * Math.signum(pace)
                * Math.min(1.0, Math.abs(pace) / 0.15) / 20.0;

        sounds(mc);
    }

    // ------------------------------------------------------------------ journey

    /** Freeze what the carry has to fly along, once per journey. */
    private static void startJourney(Minecraft mc, int id, StarSystem.Body target) {
        // A null to (after onLeave) forces fresh anchors even for the same pod id.
        if (id == journeyPod && to != null && phase == Phase.TRANSIT) return;
        journeyPod = id;
        toward = target;
        double day = mc.f_91073_.m_46468_();
        if (toward == null) {
            // No destination: the view leaves along the current axis.
            from = lastInSpace != null ? lastInSpace : Vec3.f_82478_;
            to = from.m_82549_(axis.m_82490_(1000));
            return;
        }
        from = lastInSpace != null ? lastInSpace
                : toward.centre(day).m_82520_(200_000, 0, 0);
        to = StarSystem.arrivalPoint(toward, from, day, List.of());
        Vec3 way = to.m_82546_(from);
        // A degenerate run keeps the previous axis.
        axis = way.m_82556_() < 1.0E-9 ? axis : way.m_82541_();
        tint = starColour(toward);
    }

    /** Seconds under way, read off the pod's course; the last value when it has none. */
    private static double transitFlown(TravelPod pod, float partialTick) {
        Course c = pod.course();
        if (c == null) return flownNow;
        // A course shorter than 360 ticks starts part way in, so every jump ends at 18 s. Duration
        // 200 with 50 flown gives 360 − 200 + 50 = 210 ticks, i.e. 10.5 s.
        double ticks = 360 - c.duration() + Math.min(c.duration(),
                pod.flown(partialTick));
        return Math.max(0.0, Math.min(360.0, ticks)) / 20.0;
    }

    /** How far along the current build is, 0..1, as the pod reports it. */
    private static double runUpShare(TravelPod pod) {
        if (pod.mode() == TravelPod.Mode.CHARGE) {
            Course c = pod.course();
            return c == null ? 0 : c.runUpShare(pod.courseTime());
        }
        if (pod.mode() == TravelPod.Mode.HAND) {
            return SpaceSteering.runUpShare(pod);
        }
        return 0;
    }

    /** Where to look during the build: the jump direction toward the target, or where the
     *  player is looking when there is none. */
    private static Vec3 startBearing(Minecraft mc, TravelPod pod) {
        StarSystem.Body target = pod.target();
        return target == null ? mc.f_91074_.m_20154_()
                : StarSystem.jumpDirection(target, pod.m_20182_());
    }

    /** A body's streak colour: its sun's tint, or the default when unresolved. */
    private static int starColour(StarSystem.Body target) {
        if (target != null) {
            for (StarSystem.Sun s : StarSystem.Sun.values()) {
                if (s.group == target.group) {
                    // Packs 0xRRGGBB from 0..1 channels; a channel above 1 would spill bits into
                    // the next one.
                    return ((int) (s.r * 255) << 16) | ((int) (s.g * 255) << 8) | (int) (s.b * 255);
                }
            }
        }
        // The same default as the initial tint.
        return 0xFFF0D0;
    }

    /** Field strength from wherever the current phase is along its own clock. */
    private static double strength(long tick) {
        return switch (phase) {
            case TRANSIT -> {
                // Eases in over the first seconds, then settles toward ENDS_FIELD near the end.
                double total = 18.0;
                // The argument goes from 0 at 0.3 s to 1 at 1.5 s.
                double rise = CALM_FIELD * SpaceLayout.smooth((flownNow - 0.3) / 1.2);
                // The argument goes from 1 at 16 s to 0 at 18 s; the min keeps whichever curve is
                // lower.
                double ends = ENDS_FIELD + STRETCH_RISE
                        * SpaceLayout.smooth((total - flownNow) / 2.0);
                yield Math.min(rise, ends);
            }
            // Fades from ENDS_FIELD over 25 ticks. The hum divides by ENDS_FIELD, so its volume
            // runs from 1 down.
            case OUT -> ENDS_FIELD * (1 - SpaceLayout.smooth((tick - outStart) / (double) OUT_TICKS));
            default -> 0;
        };
    }

    /** The burst: rises over the first quarter second of transit, then decays. */
    private static double burst() {
        return switch (phase) {
            // The pieces join up: a full run-up ends at 0.18 × 1⁴ = 0.18, and at 0.25 s the rise's
            // top, 0.18 + 0.82 = 1, equals exp(0).
            case TRANSIT -> flownNow < 0.25
                    ? 0.18 + 0.82 * SpaceLayout.smooth(flownNow / 0.25)
                    : Math.exp(-(flownNow - 0.25) / 0.35);
            // Charging: a short ^4 stretch, so the build reads as gathering.
            case RUN_UP -> 0.18 * Math.pow(runUp, 4.0);
            default -> 0;
        };
    }

    /** How far into jump space the view is, 0..1. */
    private static double jumpShare(long tick) {
        return switch (phase) {
            case TRANSIT -> {
                double length = from != null && to != null ? to.m_82554_(from) : 0.0;
                double total = 18.0;
                yield StarSystem.jumpSpaceShare(StarSystem.transitAlong(length, flownNow, total),
                        flownNow);
            }
            // Uses RETURN_TICKS (20), so the view is back out of jump space five ticks before the
            // 25-tick exit phase ends.
            case OUT -> 1 - SpaceLayout.smooth((double) (tick - outStart) / RETURN_TICKS);
            default -> 0;
        };
    }

    /** Drive glow, from bright at the start of transit down to a steady level. */
    private static double glow(long tick) {
        return switch (phase) {
            case TRANSIT -> 0.45 + 0.55 * Math.exp(-flownNow / 0.8);
            case OUT -> 0.45 * (1 - SpaceLayout.smooth((tick - outStart) / (double) OUT_TICKS));
            case RUN_UP -> 0.2 + 0.6 * runUp;
            default -> 0;
        };
    }

    public static double driveGlow(float partialTick) {
        return Mth.m_14139_(partialTick, glowBefore, glowNow);
    }

    /** The point the view sits at during an under-way jump, {@code seconds} into it, on the
     *  straight run {@link #from}→{@link #to}. */
    private static Vec3 eyeAt(double seconds) {
        Vec3 way = to.m_82546_(from);
        double len = way.m_82553_();
        // For a zero-length run, the view sits at the arrival point.
        if (len < 1.0E-6) return to;
        // transitAlong gives a distance; dividing by len turns it into a fraction of the run.
        return from.m_82549_(way.m_82490_(StarSystem.transitAlong(len, seconds, 18.0) / len));
    }

    /** Where the camera is while a jump is under way, keeping its offset from the vehicle,
     *  or null when no jump is. */
    public static Vec3 journeyEye(Vec3 camera, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (phase != Phase.TRANSIT || from == null || to == null || mc.f_91074_ == null) return null;
        double seconds = Mth.m_14139_(partialTick, flownBefore, flownNow);
        Vec3 offset = mc.f_91074_.m_20202_() != null
                ? camera.m_82546_(mc.f_91074_.m_20202_().m_20182_()) : Vec3.f_82478_;
        // Too far from the vehicle to be a seat offset: drop it.
        if (offset.m_82556_() > 20.0 * 20.0) offset = Vec3.f_82478_;
        return eyeAt(seconds).m_82549_(offset);
    }

    /** Where the star view reads from this frame: the journey eye while under way, the last
     *  spot in space while on a lane, otherwise null. */
    public static Vec3 sceneEye(Vec3 camera, float partialTick) {
        Vec3 journey = journeyEye(camera, partialTick);
        if (journey != null) return journey;
        return lastInSpace != null && StarSystem.onLane(camera) ? lastInSpace : null;
    }

    /** The sky's warp state for this frame, or null when there is nothing to show. */
    public static SpaceScenery.Warp warp(float partialTick) {
        double s = Mth.m_14139_(partialTick, strengthBefore, strengthNow);
        double b = Mth.m_14139_(partialTick, burstBefore, burstNow);
        double j = Mth.m_14139_(partialTick, jumpBefore, jumpNow);
        // Returning null when all three are near zero lets the sky skip the warp entirely.
        if (s <= 0.005 && b <= 0.005 && j <= 0.001) return null;
        double f = Mth.m_14139_(partialTick, fieldBefore, fieldNow);
        Minecraft mc = Minecraft.m_91087_();
        Vec3 dest = toward == null || mc.f_91073_ == null ? null
                : toward.centre(mc.f_91073_.m_46468_());
        return new SpaceScenery.Warp(axis, s, f,
                FIELD_TOP * s * TRAVEL_FOV + 4, tint, b, j, dest);
    }

    /** The unit direction from the journey eye to the target body, or null outside a jump. */
    public static Vec3 journeyTargetDirection(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (phase != Phase.TRANSIT || toward == null || from == null || to == null
                || mc.f_91073_ == null) return null;
        Vec3 view = eyeAt(Mth.m_14139_(partialTick, flownBefore, flownNow));
        Vec3 bodyDir = toward.centre(mc.f_91073_.m_46468_()).m_82546_(view);
        return bodyDir.m_82556_() < 1.0E-9 ? null : bodyDir.m_82541_();
    }

    /** The body the under-way jump is heading for, or null. */
    public static StarSystem.Body journeyTarget() {
        return phase == Phase.TRANSIT ? toward : null;
    }

    /** Is a jump actually under way right now. */
    public static boolean onJourney() {
        return phase == Phase.TRANSIT;
    }

    /** Whole ticks since cruise began. */
    public static int journeyTicks() {
        // 18 s gives 360.
        return (int) Math.round(flownNow * 20.0);
    }

    // ------------------------------------------------------------------ feel

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        if (!event.usedConfiguredFov() || phase == Phase.NONE) return;
        Minecraft mc = Minecraft.m_91087_();
        // Scaled by the player's FOV effects setting.
        double allow = mc.f_91066_.m_231925_().m_231551_();
        float pt = (float) event.getPartialTick();

        double delta = switch (phase) {
            case RUN_UP -> {
                double k = Mth.m_14139_(pt, runUpBefore, runUp);
                // Squared, so the change starts gently. At a full build with the setting at 1, FOV
                // is multiplied by 0.94.
                yield RUN_UP_FOV * k * k;
            }
            case TRANSIT -> transitFov(Mth.m_14139_(pt, flownBefore, flownNow),
                    Mth.m_14139_(pt, strengthBefore, strengthNow));
            case OUT -> {
                double since = mc.f_91073_.m_46467_() - outStart + pt;
                // Starts from the end-of-transit value at exit strength and fades over the 25 exit
                // ticks.
                yield transitFov(18.0, ENDS_FIELD) * (1 - SpaceLayout.smooth(since / OUT_TICKS));
            }
            case NONE -> 0;
        };
        // Multiplicative, so the change is relative to whatever FOV is already in effect.
        event.setFOV(event.getFOV() * (1 + delta * allow));
    }

    /** FOV change during transit: from the run-up pull-back to the cruise punch. */
    private static double transitFov(double seconds, double strength) {
        double cruise = TRAVEL_FOV * Math.min(1, strength / CALM_FIELD);
        // Blends from RUN_UP_FOV at 0 s, so transit starts exactly where a full run-up ended.
        return RUN_UP_FOV + (cruise - RUN_UP_FOV) * SpaceLayout.smooth(seconds / 1.2);
    }

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (phase == Phase.NONE) return;
        Minecraft mc = Minecraft.m_91087_();
        // Scaled by the player's screen effects setting.
        double allow = mc.f_91066_.m_231924_().m_231551_();
        if (allow <= 0) return;

        float pt = (float) event.getPartialTick();
        double time = mc.f_91073_.m_46467_() + pt;
        double amount = switch (phase) {
            case TRANSIT -> {
                double along = Mth.m_14139_(pt, flownBefore, flownNow);
                double cruise = 0.12 + 0.2 * StarSystem.transitPace(along, 18.0);
                // Starts at RUN_UP_SHAKE, the run-up's full value, so the shake has no jump at the
                // phase change.
                yield (RUN_UP_SHAKE + (cruise - RUN_UP_SHAKE)
                        * SpaceLayout.smooth(along / 1.0));
            }
            case OUT -> {
                double since = mc.f_91073_.m_46467_() - outStart + pt;
                // 0.12 is the cruise shake's lowest level.
                yield 0.12 * (1 - SpaceLayout.smooth(since / OUT_TICKS));
            }
            case RUN_UP -> {
                double k = Mth.m_14139_(pt, runUpBefore, runUp);
                yield RUN_UP_SHAKE * k * k;
            }
            default -> 0;
        };
        amount *= allow;
        // Three different frequencies, so the shake does not read as a simple repeating wobble.
        event.setPitch(event.getPitch() + (float) (Math.sin(time * 2.9) * amount));
        event.setYaw(event.getYaw() + (float) (Math.sin(time * 2.3 + 1.0) * amount));
        event.setRoll(event.getRoll() + (float) (Math.sin(time * 3.7 + 2.0) * amount * 0.8));
    }

    // ------------------------------------------------------------------ audio

    private static void play(Minecraft mc, SoundEvent sound, float pitch, float volume) {
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    /**
     * The hums exist exactly as long as their effect does, ramp with it, and stop
     * themselves when it ends; this only restarts one that is no longer playing.
     */
    private static void sounds(Minecraft mc) {
        if (phase == Phase.NONE) return;

        // A new sound is made only when the old one has finished or was never started.
        if (engine == null || !mc.m_91106_().m_120403_(engine)) {
            engine = new Engine(SoundEvents.f_11737_, true);
            mc.m_91106_().m_120367_(engine);
        }

        // A second layer, left out during the run-up.
        if (phase == Phase.RUN_UP) return;
        if (rush == null || !mc.m_91106_().m_120403_(rush)) {
            rush = new Engine(SoundEvents.f_11886_, false);
            mc.m_91106_().m_120367_(rush);
        }
    }

    /** A looping sound whose volume and pitch follow the effect, and which stops itself when
     *  the effect ends. */
    private static final class Engine extends AbstractTickableSoundInstance {
        private final boolean hum;

        Engine(SoundEvent sound, boolean hum) {
            super(sound, SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.hum = hum;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119582_ = true;
            this.f_119580_ = Attenuation.NONE;
            this.f_119573_ = 0.01F;
            this.f_119574_ = 0.6F;
        }

        @Override
        public void m_7788_() {
            // Every layer stops itself once phase is NONE, so sounds() never has to stop one.
            if (phase == Phase.NONE) {
                m_119609_();
                return;
            }
            if (hum) {
                switch (phase) {
                    case TRANSIT -> {
                        f_119573_ = 1.0F;
                        f_119574_ = (float) (1 + 0.6 * StarSystem.transitPace(flownNow, 18.0));
                    }
                    case RUN_UP -> {
                        f_119573_ = (float) (0.25 + 0.75 * runUp);
                        f_119574_ = (float) (0.5 + 0.7 * runUp);
                    }
                    default -> {
                        // Fades out with the exit strength.
                        f_119573_ = (float) (strengthNow / ENDS_FIELD);
                        f_119574_ = (float) (0.6 + 0.4 * strengthNow / ENDS_FIELD);
                    }
                }
            } else {
                f_119573_ = (float) Math.min(1, strengthNow * 0.9);
                f_119574_ = (float) (0.8 + 0.5 * strengthNow);
            }
            // The floor is 0.01, even when strength is 0.
            f_119573_ = Math.max(0.01F, f_119573_);
        }
    }
}
