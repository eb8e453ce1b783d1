/*
 * Shows a star chart screen in one of two modes: given a ShipNet.Chart it lists that ship's
 * destinations, and without one it lists pod destinations from the registry, extra StarSystem
 * bodies, a Frieza ship entry and body-less destinations. The screen has a scrollable list on the
 * left, a pan-and-zoom map in the middle, and a details panel with buttons on the right. The
 * selected index ties these together: list clicks and map picks set it, refresh() relabels the
 * buttons from it, fit() frames the map around it, and the render pass reads it. Rendering
 * rebuilds the map's hit boxes each frame, and a map click picks from the last frame's boxes.
 * act() and actSecond() send the chosen request to the server and close the screen.
 */
package com.nornelio.dmzsparking.client.space;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.C2S.TravelToPlanetC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.SpaceHud;
import com.nornelio.dmzsparking.client.menu.CutTooltip;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.space.PodCourseS2CPacket;
import com.nornelio.dmzsparking.space.ShipVoyage;
import com.nornelio.dmzsparking.space.SpaceLayout;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.travel.CourseFlight;
import com.nornelio.dmzsparking.travel.TravelPod;
import com.nornelio.dmzsparking.vehicle.ShipHull;
import com.nornelio.dmzsparking.vehicle.ShipNet;
import com.nornelio.dmzsparking.vehicle.VehicleAreas;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

public class StarChartScreen extends Screen {

    /**
     * Colours are packed ARGB ints, alpha in the top byte, passed straight to the fill and text
     * calls.
     */
    private static final int PANEL = 0xd20a_1222;
    private static final int EDGE = 0xff5a_a0e6;
    private static final int GOLD = 0xffff_c85a;
    private static final int NAV = 0xff78_c8ff;
    private static final int GREEN = 0xff96_ffaa;
    private static final int AMBER = 0xffff_b050;
    private static final int GREY = 0xff8c_8c96;
    private static final int TEXT = 0xffeb_ebf0;
    private static final int DIM = 0xffb4_becd;
    /**
     * Height of one list row in pixels. It is used for click hit-testing, drawing, wheel steps and
     * the scroll limit, so all four stay in step.
     */
    private static final int ROW = 30;
    /**
     * Registry destinations with this dimension are skipped in podEntries and never listed in pod
     * mode.
     */
    private static final String CEREAL = "dragonminez:cereal_planet";
    // Below this on-screen size a far system collapses into a single mark.
    private static final int SYSTEM_MARK = 60;

    private final ShipNet.Chart shipChart;

    /**
     * definition is null for bodies added straight from StarSystem and for the Frieza ship entry.
     * body is null for registry destinations outside the star layout and for the Frieza ship. dest
     * is set only in ship mode, through the canonical constructor.
     */
    private record Entry(SpacePodDestinationDefinition definition, Component name,
                         StarSystem.Body body, boolean unlocked, ShipNet.Dest dest) {
        Entry(SpacePodDestinationDefinition definition, Component name, StarSystem.Body body,
              boolean unlocked) {
            this(definition, name, body, unlocked, null);
        }
    }

    /**
     * Order matters because selected and pick() refer to rows by position in this list.
     */
    private final List<Entry> entries = new ArrayList<>();

    /**
     * Moons count as scenery: podEntries does not add them as extra rows, and drawMap skips them.
     */
    private static boolean scenery(StarSystem.Body b) {
        return b.kind == StarSystem.Kind.MOON;
    }

    /**
     * -1 means nothing is chosen. entries.clear() does not reset it, so a selection survives a
     * rebuild, and chosen() guards against an index that outgrew a shorter list.
     */
    private int selected = -1;
    /**
     * Pixel offset of the list. The wheel moves it in ROW steps; the rebuild can set it to any
     * value between 0 and maxListScroll().
     */
    private int listScroll;
    private Button action;
    private Button second;

    /**
     * Map centre in layout X/Z coordinates. scale is pixels per layout unit, and -1 marks a map
     * that has not been fitted yet.
     */
    private double viewX;
    private double viewZ;
    private double scale = -1;
    /**
     * Drag state: set by a left press on the map. dragged turns true once the cursor moves more
     * than 3 pixels from the press point, and from then on the release no longer counts as a
     * click.
     */
    private boolean pressedOnMap;
    private boolean dragged;
    private double pressX;
    private double pressY;

    /**
     * Screen rectangle of one body drawn on the map, used only to turn a click back into a body.
     */
    private record Hit(int x0, int y0, int x1, int y1, StarSystem.Body body) {
    }

    /**
     * Cleared and refilled by drawMap on every frame, so pick() always tests against the last
     * drawn layout.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Opens the chart in pod mode.
     */
    public StarChartScreen() {
        this(null);
    }

    private StarChartScreen(ShipNet.Chart shipChart) {
        super(Component.m_237115_("gui.dmzsparking.star_chart.title"));
        this.shipChart = shipChart;
    }

    /**
     * Ship mode is entered only through this method. It shows the screen first, then logs the ship
     * name and how many destinations it offers.
     */
    public static void openShip(ShipNet.Chart chart) {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91152_(new StarChartScreen(chart));
        DMZSparking.LOGGER.info("[Vehicle] star chart at the helm of {}: {} destinations.",
                chart.ship().getString(), chart.dests().size());
    }

    @Override
    protected void m_7856_() {
        // Cleared first so that running this again rebuilds the list instead of appending to it.
        entries.clear();
        if (f_96541_ == null || f_96541_.f_91074_ == null || f_96541_.f_91073_ == null) {
            return;
        }
        if (shipChart != null) {
            shipEntries();
        } else {
            podEntries();
        }
        // Scrolls so the selected row sits just above the list bottom, clamped to the valid range.
        // With height 240 and 20 rows, listBottom is 228 and the limit is 20*30-184 = 416.
        // Selected row 10 gives 300-(228-40-30) = 142.
        listScroll = Math.max(0, Math.min(maxListScroll(),
                selected * ROW - (listBottom() - 40 - ROW)));

        // bx is the left edge of the right panel. The buttons stack upward from its bottom: close,
        // then action, then second. They start with empty labels because refresh() fills those in.
        int bx = f_96543_ - 196;
        second = m_142416_(Button.m_253074_(Component.m_237119_(), b -> actSecond())
                .m_252987_(bx + 8, f_96544_ - 86, 176, 20).m_253136_());
        action = m_142416_(Button.m_253074_(Component.m_237119_(), b -> act())
                .m_252987_(bx + 8, f_96544_ - 62, 176, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.dmzsparking.star_chart.close"),
                        b -> m_7379_())
                .m_252987_(bx + 8, f_96544_ - 38, 176, 20).m_253136_());

        // refresh() has to run after the buttons exist, because it returns early while action is
        // still null.
        refresh();
        // Only an unfitted map is framed here, so pan and zoom survive a rebuild of the screen.
        if (scale < 0) {
            fit();
        }
    }

    /**
     * Lists the ship's destinations, mapping each dimension to a star body for sorting and map
     * distance. Then, if nothing is selected yet, it picks the first open destination that is not
     * the current world, falling back to row 0.
     */
    private void shipEntries() {
        String world = f_96541_.f_91073_.m_46472_().m_135782_().toString();
        for (ShipNet.Dest d : shipChart.dests()) {
            StarSystem.Body body = StarSystem.Body.of(SpaceLayout.Planet.of(ResourceLocation.m_135820_(d.dimension())));
            entries.add(new Entry(null, d.name(), body, d.open(), d));
        }
        // Sorted before the selection search, so the first match depends on order(), not on the
        // chart's order.
        entries.sort((a, b) -> Integer.compare(order(a), order(b)));
        for (int i = 0; i < entries.size() && selected < 0; i++) {
            if (entries.get(i).unlocked() && !entries.get(i).dest().dimension().equals(world)) {
                selected = i;
            }
        }
        if (selected < 0 && !entries.isEmpty()) {
            selected = 0;
        }
    }

    /**
     * Builds the pod-mode list in four stages. Registry destinations come first: one row per body,
     * and body-less ones are held back. Next come unlisted bodies that cannot be landed on. The
     * list is then sorted, and the Frieza ship row and held-back destinations are appended last.
     * If nothing is selected yet, it prefers the pod's course target while flying, and otherwise
     * the first open planet that is not the current one.
     */
    private void podEntries() {
        StarSystem.Body course = inFlight() ? ((TravelPod) f_96541_.f_91074_.m_20202_()).target() : null;
        StarSystem.Body here = hereBody();
        List<Entry> special = new ArrayList<>();
        List<StarSystem.Body> listed = new ArrayList<>();
        for (SpacePodDestinationDefinition d : SpacePodDestinationRegistry.getClientDestinations()) {
            if (CEREAL.equals(d.dimension())) {
                continue;
            }
            Component name = d.translate() ? Component.m_237115_(d.name()) : Component.m_237113_(d.name());
            StarSystem.Body body = StarSystem.Body.of(SpaceLayout.Planet.of(ResourceLocation.m_135820_(d.dimension())));
            // Bodies in the star layout take their lock state from SpaceHud. Other destinations
            // run the definition's own unlock rules against the player.
            boolean unlocked = body != null ? SpaceHud.unlocked(body)
                    : d.unlockRules().test(f_96541_.f_91074_);
            if (unlocked || listedWhileLocked(d, body)) {
                if (body == null) {
                    special.add(new Entry(d, name, null, unlocked));
                } else if (!listed.contains(body)) {
                    listed.add(body);
                    entries.add(new Entry(d, name, body, unlocked));
                }
            }
        }
        // Adds bodies that no destination covers, that cannot be landed on and that are not moons,
        // unless the body reports itself hidden for the current tag and lock state. These rows
        // have no definition.
        for (StarSystem.Body b : StarSystem.Body.values()) {
            if (!listed.contains(b) && !b.landable() && !scenery(b)) {
                boolean unlocked = SpaceHud.unlocked(b);
                if (!b.hidden(SpaceHud::tagged, unlocked)) {
                    entries.add(new Entry(null, SpaceHud.bodyName(b), b, unlocked));
                }
            }
        }
        entries.sort((a, b) -> Integer.compare(order(a), order(b)));
        // Appended after sorting, so the Frieza ship row always follows every sorted row and comes
        // before the body-less destinations.
        entries.add(new Entry(null, Component.m_237115_("gui.dmzsparking.star_chart.frieza_ship"),
                null, SpaceHud.shipOpen()));
        entries.addAll(special);
        for (int i = 0; i < entries.size() && selected < 0; i++) {
            Entry e = entries.get(i);
            // While flying with a course, only the course target qualifies. Otherwise it must be a
            // planet that differs from the current body.
            if (e.unlocked() && e.body() != null && (course != null ? e.body() == course
                    : e.body() != here && e.body().kind == StarSystem.Kind.PLANET)) {
                selected = i;
            }
        }
        if (selected < 0 && !entries.isEmpty()) {
            selected = 0;
        }
    }

    /**
     * Sort key: near-group bodies use their ordinal, far-group bodies 50 plus ordinal, and
     * body-less rows 100. A far body with ordinal 3 sorts at 53, after a near one at 3. Near
     * bodies stay ahead of far ones only while ordinals stay below 50.
     */
    private static int order(Entry e) {
        if (e.body() == null) {
            return 100;
        }
        return (e.body().group.near ? 0 : 50) + e.body().ordinal();
    }

    // The Frieza ship entry is the only one without definition, body and ship destination.
    private static boolean ship(Entry e) {
        return e != null && e.definition() == null && e.body() == null && e.dest() == null;
    }

    /**
     * True when a ship-mode destination's dimension string equals the current world's dimension
     * id.
     */
    private boolean shipHere(Entry e) {
        return e != null && e.dest() != null && f_96541_ != null && f_96541_.f_91073_ != null
                && e.dest().dimension().equals(f_96541_.f_91073_.m_46472_().m_135782_().toString());
    }

    /**
     * True only while riding a ShipHull with a non-null kind, when the body either has no planet
     * or VehicleAreas rejects that planet's dimension for the hull kind. Riding anything else
     * gives false.
     */
    private boolean hullCannotLand(StarSystem.Body b) {
        return b != null && f_96541_ != null && f_96541_.f_91074_ != null
                && f_96541_.f_91074_.m_20202_() instanceof ShipHull hull
                && hull.kind() != null
                && (b.planet == null || !VehicleAreas.landsOn(b.planet.dimension.toString(), hull.kind()));
    }

    /**
     * Flight mode means riding a TravelPod whose flight state is SPACE; a pod in another flight
     * state does not count.
     */
    private boolean inFlight() {
        return f_96541_ != null && f_96541_.f_91074_ != null
                && f_96541_.f_91074_.m_20202_() instanceof TravelPod pod
                && pod.flight() == TravelPod.Flight.SPACE;
    }

    /**
     * Ground mode means riding a SpacePodEntity. When neither this nor inFlight() holds, refresh()
     * leaves the action button inactive.
     */
    private boolean onGround() {
        return f_96541_ != null && f_96541_.f_91074_ != null
                && f_96541_.f_91074_.m_20202_() instanceof SpacePodEntity;
    }

    /**
     * Null when the current dimension is not a planet of the star layout.
     */
    private StarSystem.Body hereBody() {
        return f_96541_ != null && f_96541_.f_91073_ != null
                ? StarSystem.Body.of(SpaceLayout.Planet.of(f_96541_.f_91073_.m_46472_().m_135782_()))
                : null;
    }

    private Entry chosen() {
        return selected >= 0 && selected < entries.size() ? entries.get(selected) : null;
    }

    /**
     * A body is far when its group is not within reach of the group at the current position. Far
     * targets get the voyage or warp path instead of a plain course.
     */
    private boolean far(StarSystem.Body b) {
        return b != null && !b.group.sameReach(StarSystem.groupAt(here()));
    }

    /**
     * Sets the label and state of both buttons from the mode and the selection. action starts
     * inactive and second hidden, and each branch turns on only what applies. act() and
     * actSecond() repeat only some of these checks, so the active flags set here are what keep
     * disallowed clicks from reaching them.
     */
    private void refresh() {
        if (action == null || f_96541_ == null || f_96541_.f_91074_ == null) {
            return;
        }
        Entry e = chosen();
        action.f_93623_ = false;
        second.f_93624_ = false;
        if (shipChart != null) {
            // In ship mode the second button is shown only while the ship is underway, and it then
            // offers to call the trip off.
            second.f_93624_ = shipChart.underway();
            second.f_93623_ = true;
            second.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.ship_call_off"));
            if (e == null) {
                action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.choose"));
            } else if (!e.unlocked()) {
                action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.locked"));
            } else if (shipHere(e)) {
                action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.you_are_here"));
            } else if (shipChart.underway()) {
                action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.ship_under_way"));
            } else {
                action.m_93666_(Component.m_237110_("gui.dmzsparking.star_chart.ship_set_course",
                        shipChart.countdown()));
                action.f_93623_ = true;
            }
            return;
        }
        if (inFlight()) {
            TravelPod pod = (TravelPod) f_96541_.f_91074_.m_20202_();
            // The course origin is looked up by name so that choosing the starting body again can
            // be labelled as a return.
            StarSystem.Body origin = SpaceHud.course() == null ? null
                    : StarSystem.Body.named(SpaceHud.course().origin());
            if (e == null) {
                action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.choose"));
            } else if (e.body() == null) {
                action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.ground_only"));
            } else if (!e.unlocked()) {
                action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.locked"));
            } else if (e.body().kind != StarSystem.Kind.PLANET) {
                action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.no_site_yet"));
            } else if (hullCannotLand(e.body())) {
                action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.ship_no_site"));
            } else if (e.body() == pod.target() && far(e.body()) && !pod.voyaging()
                    && pod.mode() != TravelPod.Mode.TRANSIT) {
                boolean chosen = SpaceHud.course() != null && SpaceHud.course().warp();
                boolean open = SpaceHud.warpOpen(e.body());
                action.m_93666_(chosen ? Component.m_237115_("gui.dmzsparking.star_chart.warp_unchoose")
                        : open ? Component.m_237110_("gui.dmzsparking.star_chart.warp", 18)
                        : Component.m_237115_("gui.dmzsparking.star_chart.warp_shut"));
                action.f_93623_ = chosen || open;
            } else if (e.body() == pod.target()) {
                action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.course_is_set"));
            } else {
                action.m_93666_(Component.m_237115_(e.body() == origin
                        ? "gui.dmzsparking.star_chart.back_to_start"
                        : far(e.body()) ? "gui.dmzsparking.star_chart.set_far_course"
                        : "gui.dmzsparking.star_chart.set_course"));
                // A new course can be set except during ENTRY and TRANSIT.
                action.f_93623_ = pod.mode() != TravelPod.Mode.ENTRY && pod.mode() != TravelPod.Mode.TRANSIT;
            }

            second.f_93624_ = true;
            if (pod.voyaging()) {
                // During a voyage the second button offers warp, showing the remaining warp time
                // in whole seconds with a floor of 1. For example, 50 ticks shows 2 and 10 ticks
                // shows 1.
                boolean open = pod.target() != null && SpaceHud.warpOpen(pod.target());
                second.f_93623_ = open;
                second.m_93666_(open
                        ? Component.m_237110_("gui.dmzsparking.star_chart.warp",
                        Math.max(1, CourseFlight.warpTicks(pod.voyage()) / 20))
                        : Component.m_237115_("gui.dmzsparking.star_chart.warp_shut"));
            } else {
                // Otherwise it toggles autopilot. A CHARGE mode counts as running, and the toggle
                // needs a target plus HAND, HOLD or a running autopilot.
                boolean running = pod.autopilot() || pod.mode() == TravelPod.Mode.CHARGE;
                second.f_93623_ = pod.target() != null
                        && (pod.mode() == TravelPod.Mode.HAND || running || pod.mode() == TravelPod.Mode.HOLD);
                second.m_93666_(Component.m_237115_(running
                        ? "gui.dmzsparking.star_chart.autopilot_off"
                        : "gui.dmzsparking.star_chart.autopilot_on"));
            }
            return;
        }

        StarSystem.Body here = hereBody();
        // On the ground, the second button offers to launch into space, but only from a planet the
        // star layout knows.
        if (onGround() && here != null) {
            second.f_93624_ = true;
            second.f_93623_ = true;
            second.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.into_space"));
        }

        if (e != null && onGround()) {
            if (!e.unlocked()) {
                action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.locked"));
            } else if (ship(e)) {
                action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.visit_ship"));
                action.f_93623_ = true;
            } else if (e.body() == null) {
                // Body-less destinations compare their dimension id with the current world. The
                // button stays inactive when you are already there.
                boolean there = e.definition().dimension()
                        .equals(f_96541_.f_91073_.m_46472_().m_135782_().toString());
                action.m_93666_(Component.m_237115_(there
                        ? "gui.dmzsparking.star_chart.you_are_here"
                        : "gui.dmzsparking.star_chart.travel_dmz"));
                action.f_93623_ = !there;
            } else if (e.body().kind != StarSystem.Kind.PLANET) {
                action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.no_site_yet"));
            } else if (e.body() == here) {
                action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.you_are_here"));
            } else if (here == null) {
                action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.travel_dmz"));
                action.f_93623_ = e.definition() != null;
            } else {
                action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.launch_course"));
                action.f_93623_ = true;
            }
        } else {
            action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.choose"));
        }
    }

    /**
     * For this mod's own dimensions with a known body, the body decides whether a locked row still
     * shows. Every other destination uses the definition's showWhenLocked flag.
     */
    private static boolean listedWhileLocked(SpacePodDestinationDefinition d,
                                             StarSystem.Body body) {
        ResourceLocation dimension = ResourceLocation.m_135820_(d.dimension());
        boolean ours = dimension != null && "dmzsparking".equals(dimension.m_135827_());
        return ours && body != null ? body.listedWhileLocked() : d.showWhenLocked();
    }

    /**
     * Sends the request the action button stands for and closes the screen. Each branch mirrors a
     * branch of refresh(), which has already labelled and gated the button for the same selection.
     */
    private void act() {
        Entry e = chosen();
        if (f_96541_ == null || f_96541_.f_91074_ == null || e == null) {
            return;
        }
        if (shipChart != null) {
            if (e.unlocked() && !shipHere(e) && !shipChart.underway()) {
                // Ship courses are sent as "@ship:" followed by the destination id.
                SparkingNetwork.sendPodCourse("@ship:" + e.dest().id(), true);
                m_7379_();
            }
            return;
        }
        if (inFlight()) {
            TravelPod pod = (TravelPod) f_96541_.f_91074_.m_20202_();
            // Selecting the far course target sends space control code 4, the same code actSecond
            // sends during a voyage. When warp is shut, refresh() has left the button inactive.
            if (e.body() != null && e.body() == pod.target() && far(e.body())) {
                SparkingNetwork.sendSpaceControl(4);
                m_7379_();
                return;
            }
            if (e.body() != null && e.body().kind == StarSystem.Kind.PLANET && e.unlocked()) {
                SparkingNetwork.sendPodCourse(e.body().name(), false);
                m_7379_();
            }
            return;
        }
        if (onGround() && e.unlocked()) {
            if (ship(e)) {
                SparkingNetwork.sendPodCourse("frieza_ship", true);
                m_7379_();
                return;
            }
            // A known planet with a known current body launches a pod course by body name. On a
            // world outside the layout, a body row falls to the else branch and uses the registry
            // definition instead, which matches the travel_dmz label in refresh().
            if (e.body() != null && hereBody() != null) {
                if (e.body().kind == StarSystem.Kind.PLANET) {
                    SparkingNetwork.sendPodCourse(e.body().name(), true);
                    m_7379_();
                }
            } else if (e.definition() != null) {
                NetworkHandler.sendToServer(new TravelToPlanetC2S(e.definition().id()));
                m_7379_();
            }
        }
    }

    private void actSecond() {
        if (f_96541_ == null || f_96541_.f_91074_ == null) {
            return;
        }
        if (shipChart != null) {
            SparkingNetwork.sendPodCourse("@ship!", true);
            m_7379_();
            return;
        }
        if (inFlight()) {
            TravelPod pod = (TravelPod) f_96541_.f_91074_.m_20202_();

            if (pod.voyaging()) {
                SparkingNetwork.sendSpaceControl(4);
                m_7379_();
                return;
            }

            // running must match the same test in refresh(), so the sent code agrees with the
            // label the player saw.
            boolean running = pod.autopilot() || pod.mode() == TravelPod.Mode.CHARGE;
            SparkingNetwork.sendSpaceControl(running ? 0 : 1);
            m_7379_();
        } else if (onGround()) {
            SparkingNetwork.sendPodCourse("", true);
            m_7379_();
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Rows are laid out from y = 40 minus the scroll. Each row is clickable over its top ROW-2
        // pixels, between x 10 and 170.
        int y = 40 - listScroll;
        for (int i = 0; i < entries.size(); i++) {
            if (mx >= 10 && mx <= 170 && my >= y && my < y + ROW - 2) {
                // A row counts only inside the visible list band, so rows scrolled out of view
                // don't catch clicks. Picking a row also reframes the map around it.
                if (my >= 34 && my < listBottom()) {
                    selected = i;
                    refresh();
                    fit();
                    return true;
                }
            }
            y += ROW;
        }
        if (onMap(mx, my)) {
            // A right click on the map refits the view. A left press only records where it
            // started, and the release decides between a pick and a drag.
            if (button == 1) {
                fit();
                return true;
            }
            if (button == 0) {
                pressedOnMap = true;
                dragged = false;
                pressX = mx;
                pressY = my;
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (pressedOnMap && button == 0 && scale > 0) {
            // Movements within 3 pixels of the press are ignored, so a slightly shaky click still
            // selects.
            if (!dragged && Math.hypot(mx - pressX, my - pressY) > 3) {
                dragged = true;
            }
            if (dragged) {
                // Dividing by scale turns the pixel delta into layout units. Subtracting makes the
                // map follow the cursor: at scale 0.02, a 10-pixel drag right moves viewX by -500.
                viewX -= dx / scale;
                viewZ -= dy / scale;
            }
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (pressedOnMap && button == 0) {
            pressedOnMap = false;
            if (!dragged) {
                pick(mx, my);
            }
            return true;
        }
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // The wheel over the list scrolls one row per notch, whatever the magnitude of delta.
        if (mx >= 8 && mx < 172 && my >= 34 && my < listBottom()) {
            listScroll = Math.max(0, Math.min(maxListScroll(), listScroll - (int) Math.signum(delta) * ROW));
            return true;
        }
        if (onMap(mx, my) && scale > 0) {
            int[] m = mapBox();
            double cx = (m[0] + m[2]) / 2.0;
            double cz = (m[1] + m[3]) / 2.0;
            // Zooms about the cursor: it finds the layout point under the cursor, scales by 1.25
            // per notch within the limits, then moves the centre so that point stays under the
            // cursor. At scale 0.02 with the cursor 100 pixels right of centre, one notch gives
            // 0.025 and shifts viewX 1000 units toward the cursor.
            double wx = viewX + (mx - cx) / scale;
            double wz = viewZ + (my - cz) / scale;
            double next = Math.max(minScale(), Math.min(maxScale(), scale * Math.pow(1.25, delta)));
            viewX = wx - (mx - cx) / next;
            viewZ = wz - (my - cz) / next;
            scale = next;
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    /**
     * Each hit box is widened by 4 pixels. When several contain the click, the box whose centre is
     * nearest wins, and on equal distance the box drawn first wins. The body then selects its
     * first list row. A body with no row changes nothing.
     */
    private void pick(double mx, double my) {
        StarSystem.Body best = null;
        double dBest = Double.MAX_VALUE;
        for (Hit h : hits) {
            if (mx >= h.x0() - 4 && mx <= h.x1() + 4 && my >= h.y0() - 4 && my <= h.y1() + 4) {
                double d = Math.hypot(mx - (h.x0() + h.x1()) / 2.0, my - (h.y0() + h.y1()) / 2.0);
                if (d < dBest) {
                    dBest = d;
                    best = h.body();
                }
            }
        }
        if (best == null) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).body() == best) {
                selected = i;
                refresh();
                return;
            }
        }
    }

    /**
     * Draws the text without shadow, and also hands the same text and position to CutTooltip.drawn
     * when hover is set.
     */
    private void fitted(GuiGraphics g, FormattedCharSequence text, int x, int y, int colour, boolean hover) {
        g.m_280649_(f_96547_, text, x, y, colour, false);
        if (hover) {
            CutTooltip.drawn(g, f_96547_, text, x, y);
        }
    }

    private int listBottom() {
        return f_96544_ - 12;
    }

    /**
     * Scrolling stops once the last row fits. For example, 10 rows in 200 pixels of room allow 100
     * pixels of scroll, and a list that already fits allows 0.
     */
    static int maxListScroll(int rows, int room) {
        return Math.max(0, rows * ROW - room);
    }

    private int maxListScroll() {
        // The room is the list band from its first row at 40 down to 4 pixels above the list
        // bottom.
        return maxListScroll(entries.size(), listBottom() - 40 - 4);
    }

    /**
     * Returned as {x0, y0, x1, y1} in screen pixels, filling the gap between the left list, which
     * ends at 172, and the right panel, which starts 196 from the right edge.
     */
    private int[] mapBox() {
        return new int[]{180, 34, f_96543_ - 204, f_96544_ - 12};
    }

    private boolean onMap(double mx, double my) {
        int[] m = mapBox();
        return mx >= m[0] && mx < m[2] && my >= m[1] && my < m[3];
    }

    /**
     * Frames the map. For a far selection it fits the centres of every group with 70 pixels of
     * padding. Otherwise it fits the zones of the groups within reach of the current position,
     * with 20 pixels of padding. Math.max(1, ...) keeps a single point from dividing by zero. One
     * zone of 2000 at the origin in a 216x254 box gives min(176/4000, 214/4000) = 0.044.
     */
    private void fit() {
        if (f_96541_ == null || f_96541_.f_91073_ == null) {
            return;
        }
        Entry e = chosen();
        boolean galaxy = e != null && e.body() != null && far(e.body());
        StarSystem.Group hereGroup = StarSystem.groupAt(here());
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (StarSystem.Group grp : StarSystem.Group.values()) {
            if (galaxy || grp.sameReach(hereGroup)) {
                double r = galaxy ? 0 : grp.zone();
                minX = Math.min(minX, grp.zoneCentre().f_82479_ - r);
                maxX = Math.max(maxX, grp.zoneCentre().f_82479_ + r);
                minZ = Math.min(minZ, grp.zoneCentre().f_82481_ - r);
                maxZ = Math.max(maxZ, grp.zoneCentre().f_82481_ + r);
            }
        }
        int[] m = mapBox();
        double pad = galaxy ? 70 : 20;
        scale = Math.min((m[2] - m[0] - 2 * pad) / Math.max(1, maxX - minX),
                (m[3] - m[1] - 2 * pad) / Math.max(1, maxZ - minZ));
        viewX = (minX + maxX) / 2;
        viewZ = (minZ + maxZ) / 2;
    }

    /**
     * Limits zooming out to half the scale at which all group centres just fit the box.
     */
    private double minScale() {
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (StarSystem.Group grp : StarSystem.Group.values()) {
            minX = Math.min(minX, grp.zoneCentre().f_82479_);
            maxX = Math.max(maxX, grp.zoneCentre().f_82479_);
            minZ = Math.min(minZ, grp.zoneCentre().f_82481_);
            maxZ = Math.max(maxZ, grp.zoneCentre().f_82481_);
        }
        int[] m = mapBox();
        return 0.5 * Math.min((m[2] - m[0]) / Math.max(1, maxX - minX),
                (m[3] - m[1]) / Math.max(1, maxZ - minZ));
    }

    /**
     * Limits zooming in to the point where Earth's diameter spans half the shorter side of the
     * box: 108 pixels in a 216x254 box.
     */
    private double maxScale() {
        int[] m = mapBox();
        return 0.5 * Math.min(m[2] - m[0], m[3] - m[1]) / (StarSystem.Body.EARTH.half * 2);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Either the chart key or the pod menu key closes the screen, so the key that opened it
        // also closes it.
        if (SpaceKeys.STAR_CHART.m_90832_(key, scan) || KeyBinds.SPACEPOD_MENU.m_90832_(key, scan)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draw order is background, header, list, scrollbar, map, then details. The buttons are
        // drawn last by the superclass call so they sit on top of the panel.
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xf205_080f);
        g.m_280614_(f_96547_, f_96539_, 12, 12, GOLD, false);
        Component where = shipChart != null
                ? Component.m_237110_("gui.dmzsparking.star_chart.mode_ship", shipChart.ship())
                : Component.m_237115_(inFlight()
                ? "gui.dmzsparking.star_chart.mode_flight"
                : "gui.dmzsparking.star_chart.mode_ground");
        g.m_280614_(f_96547_, where, 12 + f_96547_.m_92852_(f_96539_) + 12, 12, DIM, false);

        g.m_280509_(8, 34, 172, f_96544_ - 12, PANEL);
        g.m_280637_(8, 34, 164, f_96544_ - 46, EDGE);

        // Rows use the same layout as the click test in m_6375_, so drawn rows and clickable rows
        // line up.
        int y = 40 - listScroll;
        g.m_280588_(9, 35, 171, listBottom() - 1);
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            if (i == selected) {
                g.m_280509_(10, y - 2, 170, y + ROW - 4, 0xc83c_3214);
                g.m_280637_(10, y - 2, 160, ROW - 2, GOLD);
            }
            // Only rows fully inside the list offer the cut-text tooltip.
            boolean shown = y + 2 >= 35 && y + 22 <= listBottom();
            fitted(g, MenuPaint.fit(f_96547_, e.name(), 152), 16, y + 2,
                    e.unlocked() ? (i == selected ? GOLD : TEXT) : GREY, shown);
            fitted(g, MenuPaint.fit(f_96547_, under(e), 152), 16, y + 14, DIM, shown);
            y += ROW;
        }
        g.m_280618_();

        int most = maxListScroll();
        if (most > 0) {
            int track = listBottom() - 4 - 38;
            // The knob shrinks as the scroll grows, with a floor of 12 pixels, and moves in
            // proportion to the scroll. With track 186 and limit 416, the knob is 57 pixels; at
            // scroll 142 its top is 38 + 129*142/416 = 82.
            int knob = Math.max(12, track * track / (track + most));
            int top = 38 + (track - knob) * listScroll / most;
            g.m_280509_(167, top, 169, top + knob, EDGE);
        }

        int[] m = mapBox();
        g.m_280509_(m[0], m[1], m[2], m[3], 0xff04_081a);
        g.m_280637_(m[0], m[1], m[2] - m[0], m[3] - m[1], 0xa03c_6eaa);

        Entry chosen = chosen();
        // Fits here too, because fit() does nothing until a level is present, so the map may still
        // be unfitted when the first frame draws.
        if (scale < 0) {
            fit();
        }
        g.m_280588_(m[0] + 1, m[1] + 1, m[2] - 1, m[3] - 1);
        drawMap(g, m[0], m[1], m[2], m[3], partialTick);
        g.m_280618_();
        g.m_280614_(f_96547_, Component.m_237115_("gui.dmzsparking.star_chart.controls"),
                m[0] + 6, m[3] - 12, DIM, false);

        int bx = f_96543_ - 196;
        g.m_280509_(bx, 34, f_96543_ - 8, f_96544_ - 12, PANEL);
        g.m_280637_(bx, 34, f_96543_ - 8 - bx, f_96544_ - 46, EDGE);
        Entry e = chosen;
        // The details panel stacks label and value pairs downward through line(), which returns
        // the next free y.
        if (e != null) {
            int py = 42;
            if (shipChart != null) {
                py = line(g, bx, py, "gui.dmzsparking.star_chart.ship_crew",
                        Component.m_237113_(shipChart.crew()), TEXT);
            }
            fitted(g, MenuPaint.fit(f_96547_, e.name(), 172), bx + 8, py, GOLD, true);
            py += 18;
            if (!e.unlocked()) {
                py = line(g, bx, py, "gui.dmzsparking.star_chart.locked", lockReason(e), AMBER);
            } else if (ship(e)) {
                py = line(g, bx, py, "gui.dmzsparking.star_chart.danger_label",
                        Component.m_237113_("?"), TEXT);
                g.m_280554_(f_96547_, Component.m_237115_("gui.dmzsparking.star_chart.frieza_ship_long"),
                        bx + 8, py, 176, TEXT);
            } else if (e.body() == null) {
                g.m_280554_(f_96547_, Component.m_237115_(shipChart != null
                        ? "gui.dmzsparking.star_chart.hint_ship"
                        : "gui.dmzsparking.star_chart.direct_long"), bx + 8, py, 176, TEXT);
            } else if (e.body().kind != StarSystem.Kind.PLANET) {
                g.m_280554_(f_96547_, Component.m_237115_("gui.dmzsparking.star_chart.moon_long"),
                        bx + 8, py, 176, TEXT);
            } else {
                if (far(e.body())) {
                    py = line(g, bx, py, "gui.dmzsparking.star_chart.way_label",
                            Component.m_237110_("gui.dmzsparking.star_chart.far_way_voyage",
                                    clock(CourseFlight.autopilotTicks() / 20),
                                    clock(CourseFlight.thrustTicks() / 20),
                                    18), TEXT);
                } else {
                    double d = distanceTo(e.body(), partialTick);
                    // The estimates scale linearly with distance, in seconds. For 3400 units,
                    // autopilot gives round(3400/8.5*1.25/20) = 25, shown as 0:25, and hand flight
                    // gives round(3400/180) = 19, shown as 0:19.
                    int auto = (int) Math.round(d / 8.5 * 1.25 / 20);
                    int hand = (int) Math.round(d / 180.0);
                    py = line(g, bx, py, "gui.dmzsparking.star_chart.distance_label",
                            Component.m_237113_(Math.round(d) + " m"), TEXT);
                    py = line(g, bx, py, "gui.dmzsparking.star_chart.flight_label",
                            Component.m_237110_("gui.dmzsparking.star_chart.flight",
                                    clock(auto), clock(hand)), TEXT);
                }
                Component landing;
                int colour;
                PodCourseS2CPacket c = SpaceHud.course();
                if (!e.body().landable()) {
                    landing = Component.m_237115_("gui.dmzsparking.star_chart.no_world");
                    colour = AMBER;
                } else if (hullCannotLand(e.body())) {
                    landing = Component.m_237115_("gui.dmzsparking.star_chart.ship_no_site");
                    colour = AMBER;
                } else if (inFlight() && c != null && e.body().name().equals(c.target())
                        && !"none".equals(c.site())) {
                    String at = c.siteX() + " / " + c.siteY() + " / " + c.siteZ();
                    landing = Component.m_237110_("gui.dmzsparking.space.site." + c.site(),
                            c.siteChecked() ? at : "failed".equals(c.site())
                                    ? KeyBinds.SPACEPOD_MENU.m_90863_() : at);
                    colour = c.siteChecked() ? GREEN : AMBER;
                } else {
                    landing = Component.m_237115_("gui.dmzsparking.star_chart.landing_unchecked");
                    colour = NAV;
                }
                py = line(g, bx, py, "gui.dmzsparking.star_chart.landing_label", landing, colour);
                py = line(g, bx, py, "gui.dmzsparking.star_chart.danger_label",
                        Component.m_237113_("?"), TEXT);
                g.m_280554_(f_96547_, Component.m_237115_(shipChart != null
                        ? "gui.dmzsparking.star_chart.hint_ship"
                        : inFlight() ? far(e.body()) ? "gui.dmzsparking.star_chart.hint_far"
                        : "gui.dmzsparking.star_chart.hint_flight"
                        : "gui.dmzsparking.star_chart.hint_ground"), bx + 8, py + 4, 176, DIM);
            }
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Picks the most specific lock reason, in order: the ship destination's own reason, the Frieza
     * ship, a key named after a tagged body, and otherwise a generic reason.
     */
    private static Component lockReason(Entry e) {
        if (e.dest() != null && !e.dest().open()) {
            return e.dest().lock();
        }
        if (ship(e)) {
            return Component.m_237115_("gui.dmzsparking.star_chart.locked.frieza_ship");
        }
        if (e.body() != null && e.body().unlockTag != null) {
            return Component.m_237115_("gui.dmzsparking.star_chart.locked."
                    + e.body().name().toLowerCase(Locale.ROOT));
        }
        return Component.m_237115_("gui.dmzsparking.star_chart.locked_dmz");
    }

    /**
     * Draws a grey label with its value wrapped to 176 pixels on the line below, and returns the y
     * just past the value plus a 4-pixel gap.
     */
    private int line(GuiGraphics g, int bx, int py, String label, Component value, int colour) {
        g.m_280614_(f_96547_, Component.m_237115_(label), bx + 8, py, 0xffaa_b4c3, false);
        g.m_280554_(f_96547_, value, bx + 8, py + 10, 176, colour);
        return py + 12 + f_96547_.m_239133_(value, 176) + 4;
    }

    /**
     * Chooses the row subtitle. Checks run in order: locked, the Frieza ship, here, ship
     * destination, body-less, non-planet, current body, far, and finally the distance. Reordering
     * them changes which subtitle a row gets.
     */
    private Component under(Entry e) {
        if (!e.unlocked()) {
            return Component.m_237115_("gui.dmzsparking.star_chart.locked");
        }
        if (ship(e)) {
            return Component.m_237115_(inFlight()
                    ? "gui.dmzsparking.star_chart.ground_only"
                    : "gui.dmzsparking.star_chart.guest");
        }
        if (shipHere(e)) {
            return Component.m_237115_("gui.dmzsparking.star_chart.you_are_here");
        }
        if (e.dest() != null && e.body() == null) {
            return Component.m_237115_("gui.dmzsparking.star_chart.ship_dest");
        }
        if (e.body() == null) {
            return Component.m_237115_(inFlight()
                    ? "gui.dmzsparking.star_chart.ground_only"
                    : "gui.dmzsparking.star_chart.direct");
        }
        if (e.body().kind != StarSystem.Kind.PLANET) {
            return Component.m_237115_("gui.dmzsparking.star_chart.no_site_yet");
        }
        if (e.body() == hereBody()) {
            return Component.m_237115_("gui.dmzsparking.star_chart.you_are_here");
        }
        if (far(e.body())) {
            return e.body().landable()
                    ? Component.m_237110_("gui.dmzsparking.star_chart.far_voyage",
                    clock(CourseFlight.autopilotTicks() / 20), 18)
                    : Component.m_237115_("gui.dmzsparking.star_chart.far_no_world");
        }
        return Component.m_237110_("gui.dmzsparking.star_chart.distance",
                Math.round(distanceTo(e.body(), 0)));
    }

    private void drawMap(GuiGraphics g, int x0, int y0, int x1, int y1, float partialTick) {
        // Orbits are computed from the level time plus the partial tick, so bodies move smoothly
        // between ticks.
        double day = f_96541_.f_91073_.m_46468_() + partialTick;
        double cx = (x0 + x1) / 2.0;
        double cz = (y0 + y1) / 2.0;
        // Layout coordinates become pixels about the centre of the map box: a point at viewX lands
        // in the middle, and points further away are multiplied by scale.
        ToIntFunction<Double> sx = v -> (int) Math.round(cx + (v - viewX) * scale);
        ToIntFunction<Double> sz = v -> (int) Math.round(cz + (v - viewZ) * scale);
        hits.clear();
        Entry e = chosen();
        Vec3 here = here();
        int hx = sx.applyAsInt(here.f_82479_);
        int hz = sz.applyAsInt(here.f_82481_);

        if (e != null && e.body() != null && e.body().kind == StarSystem.Kind.PLANET) {
            // The route line to a far planet runs to its group's centre. A near planet gets a gold
            // line to the point that StarSystem.stationToward returns.
            if (far(e.body())) {
                dashed(g, hx, hz, sx.applyAsInt(e.body().group.centre.f_82479_),
                        sz.applyAsInt(e.body().group.centre.f_82481_), NAV);
            } else {
                Vec3 to = StarSystem.stationToward(e.body(), here, day);
                dashed(g, hx, hz, sx.applyAsInt(to.f_82479_), sz.applyAsInt(to.f_82481_), GOLD);
            }
        }

        for (StarSystem.Sun s : StarSystem.Sun.values()) {
            // A far system that would draw smaller than SYSTEM_MARK pixels across is collapsed,
            // and its suns are skipped. Suns of the near group are always drawn.
            if (s.group.zone() * 2 * scale < SYSTEM_MARK && !s.group.near) {
                continue;
            }
            Vec3 p = s.position(day);
            int px = sx.applyAsInt(p.f_82479_);
            int pz = sz.applyAsInt(p.f_82481_);
            int r = Math.max(2, (int) (s.half * scale));
            // Each colour channel is multiplied by 255 and packed into an opaque ARGB int.
            int rgb = 0xff00_0000 | (int) (s.r * 255) << 16 | (int) (s.g * 255) << 8 | (int) (s.b * 255);
            g.m_280509_(px - r, pz - r, px + r, pz + r, rgb);
            // A heat ring 1500 units beyond the sun's half size is drawn only when it clears the
            // disc by at least 3 pixels.
            int heat = (int) ((s.half + 1500) * scale);
            if (heat >= r + 3) {
                g.m_280637_(px - heat, pz - heat, heat * 2, heat * 2, 0x80ff_9640);
            }
        }
        for (StarSystem.Body b : StarSystem.Body.values()) {
            if (scenery(b) || b.hidden(SpaceHud::tagged, SpaceHud.unlocked(b))) {
                continue;
            }
            // Planets are always drawn. Other bodies are drawn only in an expanded system and at
            // least 14 pixels from their group centre. In a collapsed system, planets are drawn at
            // the group centre, where their hit boxes overlap.
            boolean mark = b.group.zone() * 2 * scale < SYSTEM_MARK;
            if (b.kind == StarSystem.Kind.PLANET || !mark
                    && !(b.centre(day).m_82554_(b.group.centre) * scale < 14)) {
                Vec3 c = mark ? b.group.centre : b.centre(day);
                int px = sx.applyAsInt(c.f_82479_);
                int pz = sz.applyAsInt(c.f_82481_);
                // A minimum radius keeps tiny bodies clickable. Textures are used only once they
                // are ready and the radius reaches 4 pixels, and locked bodies get a dark overlay.
                int r = Math.max(b.kind == StarSystem.Kind.MOON ? 3 : 5, (int) (b.half * scale));
                boolean open = SpaceHud.unlocked(b);
                if (SpaceTextures.ready() && r >= 4) {
                    g.m_280411_(SpaceTextures.surface(b), px - r, pz - r, r * 2, r * 2,
                            0, 0, 256, 256, 768, 512);
                    if (!open) {
                        g.m_280509_(px - r, pz - r, px + r, pz + r, 0x9605_080f);
                    }
                } else {
                    g.m_280509_(px - r, pz - r, px + r, pz + r, open ? 0xff70_7880 : 0xff3a_3e46);
                }
                boolean isChosen = e != null && e.body() == b;
                if (isChosen) {
                    g.m_280637_(px - r - 3, pz - r - 3, r * 2 + 6, r * 2 + 6, GOLD);
                }
                // Every drawn body records its box, so pick() can select exactly what is on
                // screen.
                hits.add(new Hit(px - r, pz - r, px + r, pz + r, b));
                g.m_280653_(f_96547_, SpaceHud.bodyName(b), px, pz + r + 4,
                        isChosen ? GOLD : open ? TEXT : GREY);
            }
        }
        g.m_280509_(hx - 2, hz - 2, hx + 3, hz + 3, NAV);
        g.m_280614_(f_96547_, Component.m_237115_("gui.dmzsparking.star_chart.you"),
                hx + 5, hz - 4, NAV, false);
    }

    /**
     * Splits the segment into 24 equal parts and draws every other part, giving 12 dashes.
     */
    private static void dashed(GuiGraphics g, int ax, int az, int bx, int bz, int colour) {
        int steps = 24;
        for (int i = 0; i < steps; i += 2) {
            int px0 = ax + (bx - ax) * i / steps;
            int pz0 = az + (bz - az) * i / steps;
            int px1 = ax + (bx - ax) * (i + 1) / steps;
            int pz1 = az + (bz - az) * (i + 1) / steps;
            line(g, px0, pz0, px1, pz1, colour);
        }
    }

    /**
     * Plots one pixel per step along the longer axis. Math.max(1, n) handles a zero-length line,
     * drawing a single pixel.
     */
    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int colour) {
        int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= n; i++) {
            int x = x0 + (x1 - x0) * i / Math.max(1, n);
            int y = y0 + (y1 - y0) * i / Math.max(1, n);
            g.m_280509_(x, y, x + 1, y + 1, colour);
        }
    }

    /**
     * Position on the map, tried in order: Earth's pod start when no player or level exists;
     * during TRANSIT, the warp journey eye or else the target's centre; in the space dimension,
     * the player's own position; otherwise the pod start of the current planet, with Earth as the
     * last fallback.
     */
    private Vec3 here() {
        if (f_96541_ == null || f_96541_.f_91074_ == null || f_96541_.f_91073_ == null) {
            return SpaceLayout.podStart(SpaceLayout.Planet.EARTH);
        }
        if (f_96541_.f_91074_.m_20202_() instanceof TravelPod pod
                && pod.mode() == TravelPod.Mode.TRANSIT) {
            Vec3 journey = WarpView.journeyEye(pod.m_20182_(), 1);
            if (journey != null) {
                return journey;
            }
            if (pod.target() != null) {
                return pod.target().centre(f_96541_.f_91073_.m_46468_());
            }
        }
        if (f_96541_.f_91073_.m_46472_().equals(ShipVoyage.SPACE)) {
            return f_96541_.f_91074_.m_20182_();
        }
        SpaceLayout.Planet p = SpaceLayout.Planet.of(f_96541_.f_91073_.m_46472_().m_135782_());
        return p != null ? SpaceLayout.podStart(p) : SpaceLayout.podStart(SpaceLayout.Planet.EARTH);
    }

    private double distanceTo(StarSystem.Body b, float partialTick) {
        // Without a level the time is 0, so the distance is still defined.
        double day = f_96541_ != null && f_96541_.f_91073_ != null
                ? f_96541_.f_91073_.m_46468_() + partialTick : 0;
        Vec3 from = here();
        return from.m_82554_(StarSystem.stationToward(b, from, day));
    }

    /**
     * Formats whole seconds as minutes and two-digit seconds, so 125 gives "2:05". Negative input
     * shows as "0:00".
     */
    private static String clock(int seconds) {
        int s = Math.max(0, seconds);
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }
}
