/*
 * Runs the client side of pod and ship space travel: it holds the latest course packet and unlock
 * mask sent by the server, turns key presses into screens or network messages each client tick,
 * and draws the flight HUD. Handlers run in this order: the client tick handles keys and counts
 * ticks spent without the pod, the level render stage copies the camera matrices, the camera-angle
 * event adds ascent and descent shake, and render builds text lines into a plate and draws
 * markers. Markers are projected with the matrices captured that frame, and the drawn flag gates
 * them. The course and unlock fields are volatile, and each reader copies them into a local once
 * before use.
 */
package com.nornelio.dmzsparking.client;

import com.dragonminez.client.gui.hud.HudStyle;
import com.dragonminez.client.gui.hud.layout.HudElement;
import com.dragonminez.client.gui.hud.layout.HudLayout;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.mojang.math.Axis;
import com.nornelio.dmzsparking.client.menu.frame.StarChartPage;
import com.nornelio.dmzsparking.client.space.SpaceKeys;
import com.nornelio.dmzsparking.client.space.SpaceTextures;
import com.nornelio.dmzsparking.client.space.StarChartScreen;
import com.nornelio.dmzsparking.client.space.WarpView;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.space.Course;
import com.nornelio.dmzsparking.space.PodCourseS2CPacket;
import com.nornelio.dmzsparking.space.PodHudLayout;
import com.nornelio.dmzsparking.space.ShipVoyage;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.travel.CourseFlight;
import com.nornelio.dmzsparking.travel.TravelPod;
import com.nornelio.dmzsparking.vehicle.RoundShipEntity;
import com.nornelio.dmzsparking.vehicle.VehicleSeat;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Client-side space flight HUD: the course plate, target marks, camera
 * shake and key handling for the travel pod.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class SpaceHud {

    /**
     * Packed colours with alpha in the top byte, as GuiGraphics fill and drawString take them;
     * PLATE and BACKING are partly transparent so the world shows through.
     */
    private static final int GOLD = 0xFFFFC85A;
    private static final int NAV = 0xFF78C8FF;
    private static final int GREEN = 0xFF96FFAA;
    private static final int AMBER = 0xFFFFB050;
    private static final int TEXT = 0xFFEBEBF0;
    private static final int DIM = 0xFFB4BECD;
    private static final int PLATE = 0xB40A1222;
    private static final int EDGE = 0xFF5AA0E6;
    private static final int BACKING = 0x96000000;
    /**
     * Row height in pixels of each plate line, used both for the plate's height and to step
     * between lines.
     */
    private static final int LINE = 11;

    /**
     * Latest course from the server, or null when there is none; every HUD branch treats null as
     * having no course.
     */
    private static volatile PodCourseS2CPacket course;
    /**
     * Unlock mask, null until the first one arrives; unlocked, warpOpen and shipOpen each treat
     * null in their own way.
     */
    private static volatile BitSet unlocks;

    private SpaceHud() {}

    public static void apply(PodCourseS2CPacket packet) {
        // An empty phase clears the course, so an empty packet works as a "no course" message.
        course = packet.phase().isEmpty() ? null : packet;
    }

    public static PodCourseS2CPacket course() {
        return course;
    }

    public static void applyUnlocks(BitSet mask) {
        // The mask must be non-null because equals is called on it; the first mask always counts
        // as changed, since equals on a null argument gives false.
        boolean changed = !mask.equals(unlocks);
        unlocks = mask;
        Minecraft mc = Minecraft.getInstance();
        // Rebuilds an open star chart so that it reflects the new unlocks; this happens only on a
        // real change, so a repeated identical mask does not reset the screen.
        if (changed && mc.screen instanceof StarChartScreen chart) {
            chart.init(mc, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        }
    }

    public static boolean tagged(String tag) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player this is always false.
        return mc.player != null && mc.player.getTags().contains(tag);
    }

    /** Bodies the player is cleared to land on; before the unlock mask
     *  arrives, only the near bodies count. */
    public static boolean unlocked(StarSystem.Body body) {
        // Read once so that the null check and the bit lookup use the same mask, even if a new one
        // is stored in between.
        BitSet mask = unlocks;
        return mask == null ? body.group.near : mask.get(body.ordinal());
    }

    /** Whether the player may warp to the body. */
    public static boolean warpOpen(StarSystem.Body body) {
        BitSet mask = unlocks;
        // Unlike unlocked, there is no fallback here: warping stays shut until a mask has arrived.
        return mask != null && mask.get(CourseFlight.warpBit(body));
    }

    /** Whether the player may set a ship's course. */
    public static boolean shipOpen() {
        BitSet mask = unlocks;
        return mask != null && mask.get(CourseFlight.shipBit());
    }

    /**
     * Clears all shared state on logout so that the next server starts with no course, no mask and
     * no projection from old matrices; podKeyWas and the escape-route cache are left as they are.
     */
    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        course = null;
        unlocks = null;
        drawn = false;
        withoutBody = 0;
        toldLost = false;
    }

    // Key handling for the chart, the pod menu and the autopilot.

    private static boolean podKeyWas;

    /**
     * Works once per tick at the END phase, and only with a player present; keys are handled first
     * and the missing-pod check runs last.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        SpaceTextures.ready();

        // Only the SPACE flight counts as flying, so during ascent or descent the chart key does
        // nothing for the pod.
        boolean flying = mc.player.getVehicle() instanceof TravelPod pod
                && pod.flight() == TravelPod.Flight.SPACE;
        // Not flying the pod, no screen open, and not sitting in a pod.
        boolean helm = !flying && mc.screen == null
                && !(mc.player.getVehicle() instanceof SpacePodEntity);
        // consumeClick is drained in a loop, so each press queued this tick gets its own action,
        // not just the first.
        while (SpaceKeys.STAR_CHART.consumeClick()) {
            if (flying) {
                mc.setScreen(StarChartPage.chart());
            } else if (helm) {
                // Ask the server for the ship's course page.
                SparkingNetwork.sendPodCourse("@ship", true);
            }
        }
        // Acts on the press only, not while the key is held.
        boolean podKey = KeyBinds.SPACEPOD_MENU.isDown();
        // A press is a down state this tick with an up state last tick; the chart opens only when
        // no other screen is up.
        if (podKey && !podKeyWas && flying && mc.screen == null) {
            mc.setScreen(StarChartPage.chart());
        } else if (podKey && !podKeyWas && helm
                && isShipSeat(mc.player.getVehicle())) {
            SparkingNetwork.sendPodCourse("@ship", true);
        }
        // Stored every tick whatever branch ran, so a key still held after a screen closes does
        // not count as a new press.
        podKeyWas = podKey;

        // Each queued autopilot press reads the pod's mode again and sends one control value;
        // presses while not flying in space are drained and dropped.
        while (SpaceKeys.AUTOPILOT.consumeClick()) {
            if (mc.player.getVehicle() instanceof TravelPod pod
                    && pod.flight() == TravelPod.Flight.SPACE) {
                // Stops a running autopilot or charge, otherwise starts
                // the autopilot.
                boolean running = pod.autopilot()
                        || pod.mode() == TravelPod.Mode.CHARGE;
                SparkingNetwork.sendSpaceControl(running ? 0 : 1);
            }
        }
        // Runs every tick, including ticks where no key was pressed.
        watchBody(mc);
    }

    /** Whether the entity is a seat aboard a ship. */
    private static boolean isShipSeat(Entity v) {
        return v instanceof VehicleSeat || v instanceof RoundShipEntity;
    }

    /** Tells the server once the pod has been missing from the player's
     *  seat for twenty ticks during a course, and again when it is back. */
    private static int withoutBody;
    private static boolean toldLost;
    /**
     * Dimension in which withoutBody was last counted, used to restart the count after a dimension
     * change.
     */
    private static ResourceKey<Level> countedIn;

    private static void watchBody(Minecraft mc) {
        // Trace: while a course is set and the game is not paused, each tick off the pod adds one;
        // on the twentieth tick toldLost is set and one message is sent. Later ticks pass 20, so
        // the == test does not send again until the count is reset.
        if (mc.level == null) return;
        boolean riding = mc.player.getVehicle() instanceof TravelPod;
        // The count starts over in each dimension.
        if (mc.level.dimension() != countedIn) {
            countedIn = mc.level.dimension();
            withoutBody = 0;
        }
        if (riding) {
            // Being back on the pod resets the count, and the server hears "back" only if it was
            // told "lost" before.
            withoutBody = 0;
            if (toldLost) {
                toldLost = false;
                SparkingNetwork.sendPodView(true);
            }
        } else if (course != null && !mc.isPaused()) {
            if (++withoutBody == 20) {
                toldLost = true;
                SparkingNetwork.sendPodView(false);
            }
        } else if (course == null) {
            // With no course the flag is dropped without a message, so a later course starts from
            // a clean count.
            withoutBody = 0;
            toldLost = false;
        }
    }

    // Frame capture: the camera's matrices and position this frame, for
    // projecting world points onto the screen.

    private static final Matrix4f PROJECTION = new Matrix4f();
    /**
     * Filled each frame by onLevelStage and read only by project; until then both matrices are
     * identity and drawn is false.
     */
    private static final Matrix4f VIEW = new Matrix4f();
    private static Vec3 eye = Vec3.ZERO;
    /**
     * Set once matrices exist; every marker method returns early while it is false.
     */
    private static boolean drawn;

    @SubscribeEvent
    public static void onLevelStage(RenderLevelStageEvent event) {
        // Captures at AFTER_ENTITIES only, once per frame, so the HUD later projects with this
        // frame's camera.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        PROJECTION.set(event.getProjectionMatrix());
        // The pose stack's top matrix serves as the view transform; project applies it before
        // PROJECTION and takes the camera-space side and up offsets from between the two.
        VIEW.set(event.getPoseStack().last().pose());
        eye = event.getCamera().getPosition();
        drawn = true;
    }

    // Camera shake during ascent and descent, fading out over the first
    // blocks flown. These are camera offsets only; the facing is untouched.

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        // Shake runs only while riding a TravelPod in ascent or descent; the SPACE flight returns
        // at once.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null
                || !(mc.player.getVehicle() instanceof TravelPod pod)
                || pod.flight() == TravelPod.Flight.SPACE) {
            return;
        }
        // Trace for ascent at 15 blocks flown: left is 1 − 15/30 = 0.5 and k is 0.25 × 1.1 = 0.275
        // degrees at peak; at 30 blocks left reaches 0 and the method returns. Descent fades over
        // 40 blocks with amplitude 1.6.
        double flown = pod.flown((float) event.getPartialTick());
        double length = pod.flight() == TravelPod.Flight.ASCENT ? 30.0 : 40.0;
        double left = 1.0 - flown / length;
        if (left <= 0.0) return;
        // Squaring left makes the shake die out quickly near the end; with the different sine
        // rates and phases per axis, the pitch, yaw and roll do not move in step.
        double k = left * left * (pod.flight() == TravelPod.Flight.ASCENT
                ? 1.1 : 1.6);
        double t = flown * 1.7;
        event.setPitch(event.getPitch() + (float) (Math.sin(t * 3.1) * k));
        event.setYaw(event.getYaw() + (float) (Math.sin(t * 2.3 + 1.0) * k));
        // Rolls harder than it pitches.
        event.setRoll(event.getRoll() + (float) (Math.sin(t * 4.7 + 2.0) * k * 1.4));
    }

    // -- Rendering ------------------------------------------------------

    private record Line(Component text, int colour) {}

    /**
     * Called with the GUI-scaled screen size; it picks one of four layouts: a pod-menu hint, a
     * voyage, a warp transit, or general flight, or, outside space, just the name and site.
     */
    public static void render(ForgeGui gui, GuiGraphics g, float partialTick,
                              int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while the GUI is hidden or before the player and level exist.
        if (mc.player == null || mc.level == null || mc.options.hideGui) return;
        // Hidden under the star chart.
        if (mc.screen instanceof StarChartScreen || mc.screen instanceof StarChartPage) {
            return;
        }
        Font font = mc.font;
        // One read of the volatile course, used for the whole frame.
        PodCourseS2CPacket c = course;

        // Aboard the pod with no course yet: show the pod menu key.
        if (mc.player.getVehicle() instanceof SpacePodEntity && c == null) {
            plate(g, font, List.of(new Line(
                            Component.translatable("gui.dmzsparking.space.pod_menu",
                                    KeyBinds.SPACEPOD_MENU.getTranslatedKeyMessage()),
                            TEXT)),
                    width, height);
            return;
        }
        // Everything past here needs both a course and a TravelPod vehicle.
        if (c == null || !(mc.player.getVehicle() instanceof TravelPod pod)) return;

        // named can give null for a target it does not know; name is then null and each line that
        // needs it is skipped.
        StarSystem.Body to = StarSystem.Body.named(c.target());
        boolean inSpace = mc.level.dimension().equals(ShipVoyage.SPACE)
                && pod.flight() == TravelPod.Flight.SPACE;

        Component name = to == null ? null : bodyName(to);
        // Ascent and descent pick their title by flight alone; in space the mode picks it, with
        // TRANSIT split by whether a voyage is running.
        String title = switch (pod.flight()) {
            case ASCENT -> "gui.dmzsparking.space.phase.ascent";
            case DESCENT -> "gui.dmzsparking.space.phase.descent";
            default -> switch (pod.mode()) {
                case AUTOPILOT -> "gui.dmzsparking.space.phase.autopilot";
                case HOLD -> "gui.dmzsparking.space.phase.hold";
                case ENTRY -> "gui.dmzsparking.space.phase.entry";
                case OUT -> "gui.dmzsparking.space.phase.out";
                case CHARGE -> "gui.dmzsparking.space.phase.charge";
                case TRANSIT -> pod.voyaging()
                        ? "gui.dmzsparking.space.phase.voyage"
                        : "gui.dmzsparking.space.phase.transit";
                default -> "gui.dmzsparking.space.phase.by_hand";
            };
        };

        List<Line> lines = new ArrayList<>();
        lines.add(new Line(Component.translatable(title), GOLD));
        // Built for every layout but added only in general flight and outside space.
        Line site = siteLine(c, to);

        // Voyage layout: its own plate, a top progress bar and the journey mark, then return.
        if (inSpace && pod.voyaging()) {
            double done = pod.voyage();
            // A negative count means the voyage is standing; the next line picks the amber hint
            // with the forward key instead of a clock.
            int left = CourseFlight.secondsLeft(done, pod.voyageRate());
            if (name != null) {
                lines.add(new Line(Component.translatable(
                        "gui.dmzsparking.space.voyage", name,
                        Math.round(done * 100.0)), TEXT));
            }
            lines.add(left < 0
                    // No time left to show: the voyage is standing.
                    ? new Line(Component.translatable(
                            "gui.dmzsparking.space.voyage.standing",
                            mc.options.keyUp.getTranslatedKeyMessage()), AMBER)
                    : new Line(Component.translatable(
                            "gui.dmzsparking.space.voyage.left", clock(left)),
                            GREEN));
            // At the helm of a ship the line shows the ship's keys.
            lines.add(new Line(Component.translatable(
                    SpaceSteering.standsUp(pod, mc.player)
                            ? "gui.dmzsparking.space.keys_voyage_ship"
                            : "gui.dmzsparking.space.keys_voyage",
                    mc.options.keyUp.getTranslatedKeyMessage(),
                    mc.options.keyDown.getTranslatedKeyMessage(),
                    SpaceKeys.AUTOPILOT.getTranslatedKeyMessage(),
                    mc.options.keyShift.getTranslatedKeyMessage()), DIM));
            // Whether a warp to the target is open.
            lines.add(new Line(to != null && warpOpen(to)
                    ? Component.translatable("gui.dmzsparking.space.voyage.warp_open",
                            KeyBinds.SPACEPOD_MENU.getTranslatedKeyMessage())
                    : Component.translatable(
                            "gui.dmzsparking.space.voyage.warp_shut"), DIM));
            plate(g, font, lines, width, height);
            // The whole voyage in seconds at the current rate; while standing it has no length,
            // so the bar falls back to the share done.
            int full = left < 0 ? -1 : Math.max(left, CourseFlight.secondsLeft(0.0, pod.voyageRate()));
            // While standing, the bar gets the share done in thousandths out of 1000, so it still
            // fills by how far the voyage has gone.
            progress(g, font, name, full < 0 ? (int) Math.round(done * 1000.0) : (full - left) * 20,
                    full < 0 ? 1000 : full * 20, width);
            journeyMark(g, partialTick, width, height);
            return;
        } else if (inSpace && pod.mode() == TravelPod.Mode.TRANSIT) {
            // Transit lasts a fixed 360 ticks; trace: at 100 journey ticks, left is 260, the clock
            // shows 0:13 and the bar 100 of 360. The clamp holds left at zero once the view runs
            // past 360.
            int total = 360;
            int left = Math.max(0, total - WarpView.journeyTicks());
            if (name != null) {
                lines.add(new Line(Component.translatable(
                        "gui.dmzsparking.space.transit", name, clock(left / 20)), TEXT));
            }
            lines.add(new Line(Component.translatable(
                    "gui.dmzsparking.space.keys_transit",
                    KeyBinds.SPACEPOD_MENU.getTranslatedKeyMessage()), DIM));

            plate(g, font, lines, width, height);
            progress(g, font, name, total - left, total, width);
            journeyMark(g, partialTick, width, height);
            return;
        }

        // General flight in space: course lines, speed, site, hold state, warnings and key hints,
        // all in one plate drawn below.
        if (inSpace) {
            // Partial tick is added so positions that depend on day time move smoothly between
            // ticks.
            double day = mc.level.getDayTime() + (double) partialTick;
            Vec3 at = pod.position();
            // The per-tick speed times 20 gives the shown figure; the hand ETA below divides by 20
            // again.
            double speed = pod.shownSpeed() * 20.0;

            // A far course targets another system: the plate gives the jump state and farMark
            // draws the mark over that system, not the body.
            if (to != null && StarSystem.farCourse(to, at)) {
                // A far course: the jump state, what to do next, and
                // the mark over the target system.
                Vec3 dir = StarSystem.jumpDirection(to, at);
                boolean charging = pod.mode() == TravelPod.Mode.CHARGE;
                // A blocker is looked up only when flying by hand; under autopilot or charge it
                // stays null.
                StarSystem.Blocker blocked = pod.mode() == TravelPod.Mode.HAND
                        ? SpaceSteering.blocker(pod) : null;
                boolean aimed = StarSystem.aimed(
                        mc.player.getLookAngle(), dir);
                double charged = charging ? chargeShare(pod) : 0.0;
                int colour;
                Component state;
                Vec3 aside = null;
                lines.add(new Line(Component.translatable(
                        "gui.dmzsparking.space.far_course", name), TEXT));
                if (charging) {
                    state = Component.translatable(charged > 0.0
                            ? "gui.dmzsparking.space.jump.charge_auto"
                            : "gui.dmzsparking.space.jump.auto_out");
                    colour = NAV;
                } else if (pod.autopilot()) {
                    state = Component.translatable(
                            "gui.dmzsparking.space.jump.auto_out");
                    colour = NAV;
                } else if (blocked != null) {
                    // Name what is in the way and the nearest way out
                    // of it.
                    double[] ways = awayFrom(mc, to, at, day);
                    int best = bestAway(ways);
                    if (best >= 0 && best != 4) {
                        aside = awayDirection(dir, best);
                    }
                    state = Component.translatable(
                            "gui.dmzsparking.space.jump.blocked",
                            blockerName(blocked), awayText(ways, best));
                    colour = AMBER;
                } else if (!aimed) {
                    state = Component.translatable(
                            "gui.dmzsparking.space.jump.aim");
                    colour = AMBER;
                } else {
                    state = Component.translatable(
                            "gui.dmzsparking.space.jump.hold",
                            mc.options.keyUp.getTranslatedKeyMessage());
                    colour = GREEN;
                }
                lines.add(new Line(state, colour));
                // Either the fixed warp text or a hint with the autopilot time in seconds and the
                // menu key.
                lines.add(c.warp()
                        ? new Line(Component.translatable(
                                "gui.dmzsparking.space.jump.then_warp",
                                18),
                                GREEN)
                        : new Line(Component.translatable(
                                "gui.dmzsparking.space.jump.then_voyage_or_warp",
                                clock(CourseFlight.autopilotTicks() / 20),
                                KeyBinds.SPACEPOD_MENU.getTranslatedKeyMessage()),
                                DIM));
                // Ready means a charge has begun, or by hand nothing blocks the jump; the mark's
                // share is the charge share, the run-up share when ready and aimed, else zero.
                boolean ready = charging ? charged > 0.0
                        : pod.mode() == TravelPod.Mode.HAND && blocked == null;
                double share = charging ? charged : ready && aimed
                        ? SpaceSteering.runUpShare(pod) : 0.0;
                farMark(g, font, to, name, ready, share,
                        mc.options.keyUp.getTranslatedKeyMessage(), dir, aside, width, height);
            } else if (to != null) {
                // Steer for the station toward the target.
                Vec3 way = StarSystem.stationToward(to, at, day);
                double distance = at.distanceTo(way);
                // Within 30 blocks the pod is at the station, and mark gets no way-in point.
                boolean atStation = distance < 30.0;
                // Guided flight uses the course's own count; flown by
                // hand, the time is estimated from the distance and
                // the current speed.
                int ticksLeft = pod.mode() == TravelPod.Mode.AUTOPILOT
                        || pod.mode() == TravelPod.Mode.ENTRY
                        ? pod.courseTicksLeft()
                        : (int) Math.round(distance / Math.max(speed / 20.0,
                                8.5));
                String metres = String.valueOf(Math.round(distance));
                lines.add(new Line(Component.translatable(
                        "gui.dmzsparking.space.course", name, metres, clock(ticksLeft / 20)), TEXT));
                // Entry hints appear only flying by hand near enough for entry: amber if the body
                // has no world, green once the site is checked, else amber while waiting.
                if (pod.mode() == TravelPod.Mode.HAND
                        && StarSystem.nearForEntry(to, at, day)) {
                    if (!to.landable()) {
                        lines.add(new Line(Component.translatable(
                                "gui.dmzsparking.space.entry_no_world"), AMBER));
                    } else if (c.siteChecked()) {
                        lines.add(new Line(Component.translatable(
                                "gui.dmzsparking.space.entry_ready",
                                SpaceKeys.AUTOPILOT.getTranslatedKeyMessage()), GREEN));
                    } else {
                        lines.add(new Line(Component.translatable(
                                "gui.dmzsparking.space.entry_wait"), AMBER));
                    }
                }
                // Passing null as the way in makes mark skip the way-in arrow once the pod is at
                // the station.
                mark(g, font, to, atStation ? null : way, name,
                        atStation
                                ? Component.translatable("gui.dmzsparking.space.at_station")
                                : Component.translatable("gui.dmzsparking.space.mark",
                                        metres, clock(ticksLeft / 20)),
                        day, width, height);
            } else {
                lines.add(new Line(Component.translatable(
                        "gui.dmzsparking.space.no_course",
                        KeyBinds.SPACEPOD_MENU.getTranslatedKeyMessage()), AMBER));
            }
            lines.add(new Line(Component.translatable(
                    "gui.dmzsparking.space.speed", Math.round(speed)), NAV));
            if (site != null) lines.add(site);
            // The hold value, lower-cased, names the text key; only "READY" is green.
            if (!c.hold().isEmpty()) {
                lines.add(new Line(Component.translatable(
                        "gui.dmzsparking.space.hold." + c.hold().toLowerCase(Locale.ROOT),
                        KeyBinds.SPACEPOD_MENU.getTranslatedKeyMessage(),
                        SpaceKeys.AUTOPILOT.getTranslatedKeyMessage()),
                        "READY".equals(c.hold()) ? GREEN : AMBER));
            }
            // Warnings go after the course lines and before the key hints.
            for (Line warning : warnings(at, day)) lines.add(warning);
            Options o = mc.options;
            lines.add(new Line(Component.translatable(
                    "gui.dmzsparking.space.keys_fly",
                    o.keyUp.getTranslatedKeyMessage(), o.keyDown.getTranslatedKeyMessage(),
                    o.keyLeft.getTranslatedKeyMessage(), o.keyRight.getTranslatedKeyMessage(),
                    o.keyJump.getTranslatedKeyMessage(),
                    KeyBinds.SECOND_FUNCTION_KEY.getTranslatedKeyMessage()), DIM));
            lines.add(new Line(Component.translatable(
                    "gui.dmzsparking.space.keys_pilot_chart",
                    SpaceKeys.AUTOPILOT.getTranslatedKeyMessage(),
                    KeyBinds.SPACEPOD_MENU.getTranslatedKeyMessage()), DIM));
        } else {
            if (name != null) lines.add(new Line(name, TEXT));
            if (site != null) lines.add(site);
        }
        // Reached only by the general and outside-space layouts; the voyage and transit layouts
        // drew their plate and returned.
        plate(g, font, lines, width, height);

        if (pod.flight() == TravelPod.Flight.DESCENT) {
            // Re-entry glow along the top and bottom edges, fading
            // over the descent.
            double glow = Math.max(0.0, 1.0 - pod.flown(partialTick) / 45.0);
            if (glow > 0.01) {
                int a = (int) (glow * 150.0);
                int edge = Math.max(12, height / 6);
                g.fillGradient(0, 0, width, edge, (a << 24) | 0xFF7020, 0xFF7020);
                g.fillGradient(0, height - edge, width, height, 0xFF7020, (a << 24) | 0xFF7020);
            }
        }
    }

    /** The translated name of a body. */
    public static Component bodyName(StarSystem.Body body) {
        // The text key comes from the enum constant's name in lower case.
        return Component.translatable("gui.dmzsparking.space.body." + body.name().toLowerCase(Locale.ROOT));
    }

    /** The landing site line, or null without a target or site. */
    private static Line siteLine(PodCourseS2CPacket c, StarSystem.Body to) {
        // "none" or a missing target gives no line; "checked" and "failed" have their own text,
        // and any other value shows as still searching, with the coordinates.
        if (to == null || "none".equals(c.site())) return null;
        String where = c.siteX() + " / " + c.siteY() + " / " + c.siteZ();
        return switch (c.site()) {
            case "checked" -> new Line(Component.translatable(
                    "gui.dmzsparking.space.site.checked", where), GREEN);
            case "failed" -> new Line(Component.translatable(
                    "gui.dmzsparking.space.site.failed",
                    KeyBinds.SPACEPOD_MENU.getTranslatedKeyMessage()), AMBER);
            default -> new Line(Component.translatable(
                    "gui.dmzsparking.space.site.searching", where), AMBER);
        };
    }

    /** Warnings for the sun, a moon close by and the edge of the area. */
    private static List<Line> warnings(Vec3 at, double day) {
        // Every moon within 250 blocks outside its shell gets a line, the main moon with its own
        // text; several moons can warn at once.
        List<Line> out = new ArrayList<>();
        if (StarSystem.sunNear(at, day) != null) {
            out.add(new Line(Component.translatable("gui.dmzsparking.space.warn.sun"), AMBER));
        }
        for (StarSystem.Body b : StarSystem.Body.values()) {
            if (b.kind == StarSystem.Kind.MOON && StarSystem.outsideShell(b, at, day) < 250.0) {
                out.add(new Line(b == StarSystem.Body.MOON
                        ? Component.translatable("gui.dmzsparking.space.warn.moon")
                        : Component.translatable("gui.dmzsparking.space.warn.companion", bodyName(b)),
                        AMBER));
            }
        }
        // Warns when less than 900 blocks of the area are left.
        if (StarSystem.areaLeft(at) < 900.0) {
            out.add(new Line(Component.translatable("gui.dmzsparking.space.warn.edge"), AMBER));
        }
        return out;
    }

    // -- Helpers --------------------------------------------------------

    /** The run-up share of the pod's current course, 0 without one. */
    private static double chargeShare(TravelPod pod) {
        // Zero without a course, so a charge with no course shows as not yet charging.
        Course c = pod.course();
        return c == null ? 0.0 : c.runUpShare(pod.courseTime());
    }

    // Escape-route reading, cached for ten ticks or until the pod moves
    // more than 25 blocks or changes target.

    private static long awayAt = Long.MIN_VALUE;
    /**
     * Escape-route cache: the pod position, target and game time of the last reading, plus the
     * result; awayAt starts at the lowest long so the first call always reads.
     */
    private static Vec3 awayFrom;
    private static StarSystem.Body awayFor;
    private static double[] away;

    private static double[] awayFrom(Minecraft mc, StarSystem.Body to, Vec3 at, double day) {
        long now = mc.level.getGameTime();
        // Trace: read at game time 100, reused up to 109, read again at 110; going back in time, a
        // new target or moving over 25 blocks also forces a new reading.
        if (away == null || awayFor != to || now - awayAt >= 10 || now < awayAt
                || awayFrom == null || awayFrom.distanceTo(at) > 25.0) {
            away = StarSystem.departureAway(at, to, day, 3000.0);
            awayAt = now;
            awayFrom = at;
            awayFor = to;
        }
        return away;
    }

    /** Index of the shortest free way out, -1 when none is free; ties
     *  keep the earlier way. */
    private static int bestAway(double[] ways) {
        // Negative entries mean that way is not free; trace on {-1, 120, 80, 80, 300}: index 1,
        // then 2, and 3 does not beat 80, so the result is 2.
        int best = -1;
        for (int i = 0; i < ways.length; i++) {
            if (ways[i] >= 0.0 && (best < 0 || ways[i] < ways[best])) best = i;
        }
        return best;
    }

    /** Unit direction of a way out: up, down, left or right of the
     *  jump in the world plane, or back along it. */
    private static Vec3 awayDirection(Vec3 jump, int way) {
        // A jump that is nearly straight up or down has no flat part, so +x is used as the forward
        // direction.
        Vec3 flat = new Vec3(jump.x, 0.0, jump.z).lengthSqr() < 1e-9
                ? new Vec3(1, 0, 0) : new Vec3(jump.x, 0.0, jump.z).normalize();
        // The right-hand side of travel in the world plane.
        Vec3 right = new Vec3(-flat.z, 0.0, flat.x);
        // Trace with forward (1, 0, 0): right is (0, 0, 1), left (0, 0, −1), back (−1, 0, 0).
        return switch (way) {
            case 0 -> new Vec3(0, 1, 0);
            case 1 -> new Vec3(0, -1, 0);
            case 2 -> right.scale(-1);
            case 3 -> right;
            default -> flat.scale(-1);
        };
    }

    /** The way out in words: up, down, left, right, back, or a pair
     *  when two opposite ways are within 25 blocks of each other. */
    private static Component awayText(double[] ways, int best) {
        // With no free way, the text names the autopilot key.
        if (best < 0) {
            return Component.translatable(
                    "gui.dmzsparking.space.jump.away.none",
                    SpaceKeys.AUTOPILOT.getTranslatedKeyMessage());
        }
        long n = Math.round(ways[best]);
        // Trace: up 100, down 110, best 0: both free and 10 apart, so the text reads up or down,
        // 100, with the distance taken from the best way.
        if (best <= 1 && ways[0] >= 0.0 && ways[1] >= 0.0
                && Math.abs(ways[0] - ways[1]) <= 25.0) {
            return Component.translatable("gui.dmzsparking.space.jump.away.up_down", n);
        }
        if ((best == 2 || best == 3) && ways[2] >= 0.0 && ways[3] >= 0.0
                && Math.abs(ways[2] - ways[3]) <= 25.0) {
            return Component.translatable("gui.dmzsparking.space.jump.away.left_right", n);
        }
        // Array order matches the way indices, so best picks its own text key.
        String[] keys = {"up", "down", "left", "right", "back"};
        return Component.translatable("gui.dmzsparking.space.jump.away." + keys[best], n);
    }

    /** The name of what blocks the jump. */
    private static Component blockerName(StarSystem.Blocker b) {
        // A body wins, then the sun; anything else is named as the area edge.
        if (b.body() != null) return bodyName(b.body());
        return Component.translatable(b.sun() != null
                ? "gui.dmzsparking.space.jump.what.sun"
                : "gui.dmzsparking.space.jump.what.edge");
    }

    /** Progress bar across the top, with elapsed and total seconds. */
    private static void progress(GuiGraphics g, Font font, Component name, int done, int total,
                                 int width) {
        // Bar at most 320 pixels wide and centred; times arrive in ticks and show as whole
        // seconds.
        int w = Math.min(320, width - 40);
        int x0 = (width - w) / 2;
        int y = 14;
        g.fill(x0 - 8, y - 6, x0 + w + 8, y + 22, BACKING);
        if (name != null) {
            g.drawString(font, Component.translatable("gui.dmzsparking.space.transit_bar", name),
                    x0, y - 2, GOLD, true);
        }
        String clock = (done / 20) + " / " + (total / 20) + " s";
        g.drawString(font, clock, x0 + w - font.width(clock), y - 2, TEXT, true);
        g.fill(x0, y + 10, x0 + w, y + 15, 0xFF283246);
        // The fill is clamped to the full width, and total is raised to 1 so a zero total cannot
        // divide by zero.
        g.fill(x0, y + 10, x0 + (int) Math.round(w * Math.min(1.0, done / (double) Math.max(1, total))),
                y + 15, GOLD);
    }

    /** A small bracket in the direction of the journey's target, when
     *  it is on screen. */
    private static void journeyMark(GuiGraphics g, float partialTick, int width,
                                    int height) {
        // The direction is placed 1000 blocks out from the eye so it projects like a far point;
        // the bracket is skipped unless at least 16 pixels inside the screen.
        if (!drawn) return;
        Vec3 dir = WarpView.journeyTargetDirection(partialTick);
        if (dir == null) return;
        Spot s = project(eye.add(dir.scale(1000.0)), width, height);
        if (!onScreen(s, width, height, 16)) return;
        int x = (int) s.x(), y = (int) s.y();
        bracket(g, x - 7, y - 7, x + 7, y + 7, 4);
    }

    /** The mark over a far target system: off screen, an edge pointer;
     *  not ready, a small bracket with an arrow to the way out when
     *  blocked; ready, a bracket that closes in as the charge fills. */
    private static void farMark(GuiGraphics g, Font font, StarSystem.Body to,
                                Component name, boolean ready, double share,
                                Component key, Vec3 jump, Vec3 aside,
                                int width, int height) {
        if (!drawn) return;
        // Off screen the edge pointer shows the name and the warp or voyage text; on screen the
        // look depends on ready.
        Vec3 star = StarSystem.shown(eye, to.group, to.group.centre);
        Spot s = project(star, width, height);
        PodCourseS2CPacket c = course;
        Component under = c != null && c.warp()
                ? Component.translatable("gui.dmzsparking.space.jump.mark_warp",
                        18)
                : Component.translatable("gui.dmzsparking.space.jump.mark_voyage");
        if (!onScreen(s, width, height, 16)) {
            edge(g, font, s, name, under, width, height);
            return;
        }
        int x = (int) s.x(), y = (int) s.y();
        if (!ready) {
            bracket(g, x - 9, y - 9, x + 9, y + 9, 6);
            label(g, font, name, x, y - 22, GOLD, width, height);
            label(g, font, under, x, y + 12, TEXT, width, height);
            // An arrow beside the mark, pointing the way out on screen.
            if (aside != null) {
                // Projects the jump point and one 150 blocks aside; their screen difference gives
                // the arrow's on-screen heading, rotated from the right-pointing triangle by
                // atan2.
                Spot a = project(eye.add(jump.scale(1000.0)), width, height);
                Spot b = project(eye.add(jump.scale(1000.0))
                        .add(aside.scale(150.0)), width, height);
                double dx = b.x() - a.x(), dy = b.y() - a.y();
                double len = Math.hypot(dx, dy);
                if (a.ahead() && b.ahead() && len > 1.0) {
                    dx /= len;
                    dy /= len;
                    Component arrow = Component.literal("\u25B6");
                    g.pose().pushPose();
                    g.pose().translate(x + dx * 24.0, y + dy * 24.0, 0.0);
                    g.pose().mulPose(Axis.ZP.rotation((float) Math.atan2(dy, dx)));
                    g.pose().scale(1.4f, 1.4f, 1.0f);
                    g.drawString(font, arrow, -font.width(arrow) / 2, -4, GOLD, true);
                    g.pose().popPose();
                }
            }
            return;
        }
        // The bracket closes from 30 to 8 pixels as the share fills.
        double f = Math.max(0.0, Math.min(1.0, share));
        // Smoothstep of the share: trace f = 0.5 gives 3f² − 2f³ = 0.5, so half = 30 − 11 = 19 and
        // the arms are 6 pixels.
        int half = (int) Math.round(30.0 - 22.0 * f * f * (3.0 - 2.0 * f));
        bracket(g, x - half, y - half, x + half, y + half, Math.max(4, half / 3));
        label(g, font, name, x, y - half - 13, GOLD, width, height);
        int w = 44, by = y + half + 5;
        g.fill(x - w / 2, by, x + w / 2, by + 3, 0xFF283246);
        g.fill(x - w / 2, by, x - w / 2 + (int) Math.round(w * f), by + 3,
                GOLD);
        Component what = f <= 0.0
                ? Component.translatable("gui.dmzsparking.space.jump.mark_hold", key)
                // The charge is shown in stages, up to three.
                : Component.translatable("gui.dmzsparking.space.jump.mark_charge",
                        Math.min(3, (int) Math.floor(f * 3.0 + 1e-6)));
        label(g, font, what, x, by + 6, TEXT, width, height);
    }

    /** Text plate near the top-left, placed by {@link PodHudLayout}
     *  clear of the first HUD element it would overlap. */
    private static void plate(GuiGraphics g, Font font, List<Line> lines, int width,
                              int height) {
        // Width is the widest line plus 6 pixels of padding on each side; height with three lines
        // is 6 + 33 = 39.
        int w = 0;
        for (Line line : lines) w = Math.max(w, font.width(line.text()));
        w += 12;
        int h = 6 + lines.size() * LINE;
        int[] at = plateAt(w, h, width, height);
        g.fill(at[0], at[1], at[0] + w, at[1] + h, PLATE);
        g.renderOutline(at[0], at[1], w, h, EDGE);
        int y = at[1] + 5;
        for (Line line : lines) {
            g.drawString(font, line.text(), at[0] + 6, y, line.colour(), true);
            y += LINE;
        }
    }

    private static int[] plateAt(int w, int h, int width, int height) {
        // The plate's default box is at (8, 8); only the first visible non-skill HUD element
        // overlapping it is passed on, or null when none does.
        int[] plate = {8, 8, 8 + w, 8 + h};
        int[] bars = null;
        for (HudElement el : HudLayout.elements(HudStyle.current())) {
            if (el.isSkill()) continue;
            HudLayout.Box b = HudLayout.resolve(el, width, height);
            if (b == null || !b.visible()) continue;
            // Rounded outward so the box fully covers the element's fractional bounds.
            int[] r = {(int) Math.floor(b.x()), (int) Math.floor(b.y()),
                    (int) Math.ceil(b.right()), (int) Math.ceil(b.bottom())};
            if (PodHudLayout.overlap(r, plate)) {
                bars = r;
                break;
            }
        }
        return PodHudLayout.plateAt(w, h, width, height, bars);
    }

    /**
     * Four corners, each of two 2-pixel-thick arms of length arm along the edges.
     */
    private static void bracket(GuiGraphics g, int x0, int y0, int x1, int y1, int arm) {
        g.fill(x0, y0, x0 + arm, y0 + 2, GOLD);
        g.fill(x0, y0, x0 + 2, y0 + arm, GOLD);
        g.fill(x1 - arm, y0, x1, y0 + 2, GOLD);
        g.fill(x1 - 2, y0, x1, y0 + arm, GOLD);
        g.fill(x0, y1 - 2, x0 + arm, y1, GOLD);
        g.fill(x0, y1 - arm, x0 + 2, y1, GOLD);
        g.fill(x1 - arm, y1 - 2, x1, y1, GOLD);
        g.fill(x1 - 2, y1 - arm, x1, y1, GOLD);
    }

    /** A screen position, whether it lies in front of the camera, and
     *  its side and up offsets in view space. */
    private record Spot(double x, double y, boolean ahead,
                        double side, double up) {}

    /** Where a world point lands on screen, and whether it is in
     *  front of us at all. */
    private static Spot project(Vec3 world, int width, int height) {
        // Works relative to the eye so float precision holds far from the origin; the view-space x
        // and y are kept before projection for the behind-camera pointer.
        Vector4f v = new Vector4f((float) (world.x - eye.x),
                (float) (world.y - eye.y), (float) (world.z - eye.z), 1f);
        VIEW.transform(v);
        double side = v.x, up = v.y;
        PROJECTION.transform(v);
        // A point with w near or below zero is behind the camera; it is given the screen centre
        // and marked not ahead.
        boolean ahead = v.w > 1.0e-4f;
        double nx = ahead ? v.x / v.w : 0.0;
        double ny = ahead ? v.y / v.w : 0.0;
        // Screen y is flipped from device space; trace on a 400×200 screen: device (0.5, 0.5)
        // lands at (300, 50).
        return new Spot((nx + 1) / 2 * width, (1 - ny) / 2 * height, ahead,
                side, up);
    }

    private static boolean onScreen(Spot s, int width, int height, int margin) {
        // Points behind the camera never count as on screen, whatever their x and y.
        return s.ahead() && s.x() >= margin && s.x() <= width - margin
                && s.y() >= margin && s.y() <= height - margin;
    }

    /** Marks the target body: a bracket round it when it fits on
     *  screen, otherwise the way in when that is on screen, otherwise
     *  a pointer at the screen edge. */
    private static void mark(GuiGraphics g, Font font, StarSystem.Body to, Vec3 wayIn,
                             Component name, Component under, double day, int width, int height) {
        // The body is boxed as a cube of half-size h around its shown centre; the three low bits
        // of i pick each corner's sign on x, y and z.
        if (!drawn) return;
        Vec3 centre = StarSystem.shown(eye, to.group, to.centre(day));
        double h = StarSystem.drawnHalf(to, eye, centre.distanceTo(eye), day);
        // Project all eight corners of the body's box; stop once one
        // falls behind the camera.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        boolean ahead = true;
        // A corner behind the camera ends the loop, but its centre-of-screen spot is already
        // folded into the bounds; framed then fails on ahead anyway.
        for (int i = 0; i < 8 && ahead; i++) {
            Spot s = project(centre.add(
                    (i & 1) == 0 ? -h : h,
                    (i & 2) == 0 ? -h : h,
                    (i & 4) == 0 ? -h : h), width, height);
            ahead = s.ahead();
            minX = Math.min(minX, s.x());
            maxX = Math.max(maxX, s.x());
            minY = Math.min(minY, s.y());
            maxY = Math.max(maxY, s.y());
        }
        // No way in, or one within 2 blocks of the eye, gives no entry spot.
        Spot entry = wayIn == null || wayIn.distanceTo(eye) < 2.0 ? null
                : project(StarSystem.shown(eye, to.group, wayIn), width, height);

        // Framed needs all corners ahead, a box under 80% of the screen each way, and some overlap
        // with the screen.
        boolean framed = ahead && maxX - minX < width * 0.8 && maxY - minY < height * 0.8
                && maxX > 0 && minX < width && maxY > 0 && minY < height;
        if (framed) {
            double cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
            // Each half-size gets 3 pixels of margin and is at least 9, so a distant body still
            // gets a readable bracket.
            int hw = (int) Math.max((maxX - minX) / 2 + 3, 9),
                    hh = (int) Math.max((maxY - minY) / 2 + 3, 9);
            int x0 = (int) cx - hw, y0 = (int) cy - hh, x1 = (int) cx + hw, y1 = (int) cy + hh;
            bracket(g, x0, y0, x1, y1, Math.min(8, Math.min(hw, hh)));
            // The way in is drawn inside the bracket only once the bracket is wide enough, and the
            // labels then move below it.
            if (entry != null && hw > 30 && onScreen(entry, width, height, 12)) {
                way(g, font, entry, width, height);
                label(g, font, name, (int) cx, y1 + 4, GOLD, width, height);
                label(g, font, under, (int) cx, y1 + 15, TEXT, width, height);
            } else {
                label(g, font, name, (int) cx, y0 - 12, GOLD, width, height);
                label(g, font, under, (int) cx, y1 + 4, TEXT, width, height);
            }
            return;
        }
        if (entry != null && onScreen(entry, width, height, 16)) {
            way(g, font, entry, width, height);
            label(g, font, name, (int) entry.x(), (int) entry.y() - 26, GOLD, width, height);
            label(g, font, under, (int) entry.x(), (int) entry.y() + 8, TEXT, width, height);
        } else {
            // With neither the body nor the way in on screen, the pointer aims at the way in when
            // there is one, else at the body's centre.
            edge(g, font, entry != null ? entry : project(centre, width, height), name,
                    under, width, height);
        }
    }

    private static void way(GuiGraphics g, Font font, Spot entry, int width, int height) {
        // A down-pointing triangle drawn at the entry point, with its label above it.
        Component arrow = Component.literal("\u25BC");
        g.drawString(font, arrow, (int) entry.x() - font.width(arrow) / 2,
                (int) entry.y() - 4, NAV, true);
        label(g, font, Component.translatable("gui.dmzsparking.space.way_in"),
                (int) entry.x(), (int) entry.y() - 15, NAV, width, height);
    }

    /** The off-screen pointer: an arrow at the screen edge along the
     *  way the target lies. */
    private static void edge(GuiGraphics g, Font font, Spot at, Component name, Component under,
                             int width, int height) {
        // Ahead, the heading is the offset from the screen centre; behind, the view-space side and
        // the negated up give it, since screen y grows downward.
        double dx, dy;
        if (at.ahead()) {
            dx = at.x() - width / 2.0;
            dy = at.y() - height / 2.0;
        } else {
            dx = at.side();
            dy = -at.up();
        }
        double len = Math.hypot(dx, dy);
        // A zero heading falls back to straight down.
        if (len < 1e-6) {
            dx = 0;
            dy = 1;
            len = 1;
        }
        dx /= len;
        dy /= len;
        double margin = 22.0;
        // Distance along the heading to the nearer inset border; trace on 400×200 heading (1, 0):
        // min(178, huge) = 178, so the arrow sits at (378, 100).
        double t = Math.min((width / 2.0 - margin) / Math.max(Math.abs(dx), 1e-6),
                (height / 2.0 - margin) / Math.max(Math.abs(dy), 1e-6));
        int sx = (int) (width / 2.0 + dx * t), sy = (int) (height / 2.0 + dy * t);
        Component arrow = Component.literal("\u25B6");
        g.pose().pushPose();
        g.pose().translate(sx, sy, 0);
        g.pose().mulPose(Axis.ZP.rotation((float) Math.atan2(dy, dx)));
        g.pose().scale(1.5f, 1.5f, 1.0f);
        g.drawString(font, arrow, -font.width(arrow) / 2, -4, GOLD, true);
        g.pose().popPose();
        // The labels are pulled back along the heading toward the centre so they stay clear of the
        // arrow.
        int lx = (int) (sx - dx * 34), ly = (int) (sy - dy * 20);
        label(g, font, name, lx, ly - 10, GOLD, width, height);
        label(g, font, under, lx, ly + 1, TEXT, width, height);
    }

    private static void label(GuiGraphics g, Font font, Component text, int x, int y,
                              int colour, int width, int height) {
        // Centred on x, then clamped 3 pixels inside the screen; Math.max keeps the clamp range
        // valid when the text is wider than the screen.
        int w = font.width(text);
        int left = Mth.clamp(x - w / 2, 3, Math.max(3, width - w - 3));
        int top = Mth.clamp(y, 3, Math.max(3, height - 12));
        g.fill(left - 2, top - 1, left + w + 2, top + 9, BACKING);
        g.drawString(font, text, left, top, colour, true);
    }

    private static String clock(int seconds) {
        // Negative input shows as 0:00; trace: 125 seconds gives 2:05.
        int s = Math.max(0, seconds);
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }
}
