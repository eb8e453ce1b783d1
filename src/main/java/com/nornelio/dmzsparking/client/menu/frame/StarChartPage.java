/*
 * Shows the star chart as a menu page: a list of pod or vehicle destinations, a map of suns and
 * bodies that can be panned and zoomed, and buttons that send course, warp, autopilot, launch and
 * liberate requests to the server. initPage builds the entries, creates the right-plate buttons
 * and fits the camera. tickPage and select call refresh, which relabels and enables the buttons
 * for the current mode: vehicle helm, pod in flight, pod on the ground, or view only.
 * renderContent draws the map first, which refills the hit boxes that a map click reads in pick,
 * and then draws the two sliding plates. The entries list, the selected index and the hits list
 * are shared by the builders, the click handlers and the drawing code, and selected is either -1
 * or an index into entries.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.C2S.TravelToPlanetC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.SpaceHud;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.client.space.SpaceKeys;
import com.nornelio.dmzsparking.client.space.SpaceTextures;
import com.nornelio.dmzsparking.client.space.StarChartScreen;
import com.nornelio.dmzsparking.client.space.WarpView;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.galaxy.guard.GuardNet;
import com.nornelio.dmzsparking.menu.FrameRules;
import com.nornelio.dmzsparking.menu.TravelArenaFit;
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
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

/**
 * The star chart as a menu frame page: the destination list on the left plate,
 * a zoomable and draggable map in the middle, and the chosen entry's details and
 * buttons on the right plate.
 *
 * <p>{@link #chart()} and {@link #ship(ShipNet.Chart)} fall back to
 * {@link StarChartScreen} while this page is not built.</p>
 */
public final class StarChartPage extends MenuFrame {

    /** Destination left out of the pod list. */
    private static final String CEREAL = "dragonminez:cereal_planet";

    /** Below this many ui units across, a star system is drawn as a single mark. */
    private static final int SYSTEM_MARK = 60;

    /** Row pitch and row height in the list. */
    private static final int ROW = 22;
    /**
     * Two units less than ROW, so each row is followed by a two-unit gap, and a click that lands
     * in that gap selects nothing.
     */
    private static final int ROW_H = 20;

    /** Accent colour for far courses and unchecked landings. */
    private static final int NAV = -8861441;

    /** The vehicle's chart when opened at a helm, or null for the player's own pod chart. */
    private final ShipNet.Chart shipChart;

    /** One row to draw and choose. */
    private record Entry(SpacePodDestinationDefinition definition, Component name,
        StarSystem.Body body, boolean unlocked, ShipNet.Dest dest) {
        /** An entry of the player's own chart, with no vehicle destination. */
        Entry(SpacePodDestinationDefinition definition, Component name,
            StarSystem.Body body, boolean unlocked) {
            // A null destination is what the player's own chart uses, so dest() is only non-null
            // on a vehicle chart.
            this(definition, name, body, unlocked, null);
        }

        /** Identity of the entry, used to keep the selection across rebuilds. */
        String key() {
            // The prefix keeps a destination id, a body name and a definition id that share the
            // same text from matching each other. The entry with all three fields null, which is
            // the Frieza ship entry built in podEntries, always gets the key "ship".
            return dest != null ? "d:" + dest.id()
                : body != null ? "b:" + body.name()
                : definition != null ? "x:" + definition.id() : "ship";
        }
    }

    /** A body as it was drawn, so a click can find it again. */
    private record Hit(float x0, float y0, float x1, float y1, StarSystem.Body body) {}

    /**
     * Filled by buildEntries and indexed by selected, the list order is also the order in which
     * the rows are drawn and hit-tested.
     */
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Hit boxes of the bodies in ui units. drawMap clears and refills the list on every frame, so
     * pick always works on the last frame drawn.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * -1 means nothing is chosen. chosen() checks the range, so an out-of-range index reads as no
     * choice and does not throw.
     */
    private int selected = -1;
    /**
     * listScroll is in ui units and is clamped to maxListScroll wherever it is set. detailScroll
     * is clamped again in detailPlate on every frame against the current text height.
     */
    private int listScroll, detailScroll;
    /**
     * Set by the detail text's draw call when text runs past the bottom. The wheel only scrolls
     * the detail further down while this is true.
     */
    private boolean detailMore;

    /**
     * Created in initPage. refresh returns early while action is still null, so refresh is
     * harmless if it runs before the page is built.
     */
    private SlantButton action, second;
    /** Liberate or repel, for the chosen planet's empire state. */
    private SlantButton liberate;

    /** Map camera: the world coordinate under the centre, and ui units per block. */
    private double viewX, viewZ, scale = -1.0;
    /**
     * pressedOnMap is set by a left press inside the map box. dragged turns true once the cursor
     * has moved more than 3 units from the press point, and from then on the release no longer
     * counts as a click.
     */
    private boolean pressedOnMap, dragged;
    /**
     * Press position in ui units, used only for the drag threshold.
     */
    private double pressX, pressY;

    /**
     * The player's own chart, driven by the pod the player rides or sits in.
     */
    public StarChartPage() {
        this(null);
    }

    /**
     * The vehicle chart is fixed for the life of the page and selects the vehicle branch in every
     * rule method below.
     */
    public StarChartPage(ShipNet.Chart shipChart) {
        super(FrameRules.Page.STAR_CHART);
        this.shipChart = shipChart;
    }

    // --- entry points ---

    /** Opens the chart at a vehicle's helm. */
    public static void openShip(ShipNet.Chart chart) {
        // Builds a page bound to this vehicle chart and passes it to the same client call that
        // chart() results are opened with, then logs the ship name and the destination count.
        Minecraft.m_91087_().m_91152_(new StarChartPage(chart));
        DMZSparking.LOGGER.info("[Vehicle] star chart at the helm of {}: {} destinations.",
            chart.ship().getString(), chart.dests().size());
    }

    /** The HUD's star chart: this page when built, else the old screen. */
    public static Screen chart() {
        // The page is used only when the frame rules list it as built; otherwise the older
        // StarChartScreen is returned.
        return FramePages.BUILT.contains(FrameRules.Page.STAR_CHART)
            ? new StarChartPage() : new StarChartScreen();
    }

    /** A vehicle's chart: this page when built, else the old screen. */
    public static void ship(ShipNet.Chart chart) {
        // Same choice as chart(), but each branch opens its screen itself.
        if (FramePages.BUILT.contains(FrameRules.Page.STAR_CHART)) openShip(chart);
        else StarChartScreen.openShip(chart);
    }

    /**
     * Always true, whatever the world state.
     */
    public static boolean available() {
        return true;
    }

    /** The chart does not pause the game. */
    @Override
    public boolean m_7043_() {
        return false;
    }

    // --- world state ---

    /** Riding a travel pod in space flight. */
    private boolean inFlight() {
        // True only while the player's vehicle is a TravelPod whose flight state is SPACE. A pod
        // in any other flight state counts as neither in flight nor on the ground.
        return f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.m_20202_()
            instanceof TravelPod pod && pod.flight() == TravelPod.Flight.SPACE;
    }

    /** Seated in a DragonMineZ space pod. */
    private boolean onGround() {
        // Only a SpacePodEntity vehicle counts here, so a TravelPod is never on the ground by this
        // test.
        return f_96541_ != null && f_96541_.f_91074_ != null
            && f_96541_.f_91074_.m_20202_() instanceof SpacePodEntity;
    }

    /** Neither a vehicle chart nor seated in a pod: the chart can only be read. */
    private boolean viewOnly() {
        // In view-only mode refresh disables the action button and act returns at once.
        return shipChart == null && !inFlight() && !onGround();
    }

    /**
     * Null when there is no level, or when the current dimension maps to no planet or no body.
     */
    private StarSystem.Body hereBody() {
        return f_96541_ != null && f_96541_.f_91073_ != null
            ? StarSystem.Body.of(SpaceLayout.Planet.of(f_96541_.f_91073_.m_46472_().m_135782_())) : null;
    }

    private Entry chosen() {
        // Range check on selected, so a list that shrank between ticks yields no choice and no
        // exception.
        return selected >= 0 && selected < entries.size() ? entries.get(selected) : null;
    }

    /** Whether the body lies outside the reach of the current star group. */
    private boolean far(StarSystem.Body b) {
        // A null body is never far. Otherwise the body's group is compared with the group at
        // here(), so the answer changes as the player moves between reaches.
        return b != null && !b.group.sameReach(StarSystem.groupAt(here()));
    }

    /** The Frieza ship entry is the only one with no definition, body or destination. */
    private static boolean ship(Entry e) {
        // Vehicle entries always carry a destination, so this test is only ever true on the
        // player's own chart.
        return e != null && e.definition() == null && e.body() == null && e.dest() == null;
    }

    /** Whether a vehicle destination is the current dimension. */
    private boolean shipHere(Entry e) {
        // Compares the destination's dimension string with the current dimension id written as
        // text.
        return e != null && e.dest() != null && f_96541_ != null && f_96541_.f_91073_ != null
            && e.dest().dimension().equals(f_96541_.f_91073_.m_46472_().m_135782_().toString());
    }

    /** Riding a ship hull whose kind cannot land on the body. */
    private boolean hullCannotLand(StarSystem.Body b) {
        // A hull with no kind never blocks a landing. A body with no planet always blocks it,
        // because there is no dimension to check.
        return b != null && f_96541_ != null && f_96541_.f_91074_ != null
            && f_96541_.f_91074_.m_20202_() instanceof ShipHull hull && hull.kind() != null
            && (b.planet == null || !VehicleAreas.landsOn(b.planet.dimension.toString(), hull.kind()));
    }

    // --- page lifecycle ---

    @Override
    protected Object signature() {
        // Two characters per body, for unlocked and warp open, followed by the ship flag and the
        // two mode flags. For example, three bodies with only the first unlocked start with
        // "100000". Any change to an unlock, a warp, the ship or the riding state changes the
        // string.
        StringBuilder s = new StringBuilder();
        for (StarSystem.Body b : StarSystem.Body.values()) {
            s.append(SpaceHud.unlocked(b) ? '1' : '0').append(SpaceHud.warpOpen(b) ? '1' : '0');
        }
        return s.append(SpaceHud.shipOpen()).append(inFlight()).append(onGround()).toString();
    }

    @Override
    protected void tickPage() {
        // Only the buttons are refreshed on each tick; the entries are rebuilt in buildEntries,
        // which runs from initPage.
        refresh();
    }

    // --- entries ------------------------------------------------------

    private void buildEntries() {
        // The key is read before the list is cleared, because chosen() depends on the old entries.
        Entry before = chosen();
        String keep = before == null ? null : before.key();
        entries.clear();
        selected = -1;

        // With no player or level the page keeps an empty list and no selection.
        if (f_96541_ == null || f_96541_.f_91074_ == null || f_96541_.f_91073_ == null) return;

        // keep the previous selection when it is still listed
        if (keep != null) {
            // First pass, without choosing: it only rebuilds the list so the old key can be looked
            // up again.
            if (shipChart != null) shipEntries(false); else podEntries(false);
            for (int i = 0; i < entries.size(); i++) {
                // The loop does not break, so if two entries shared a key, the last one would win.
                if (entries.get(i).key().equals(keep)) selected = i;
            }
            // The old choice was found, so the default choice is skipped.
            if (selected >= 0) return;
            // The first pass is discarded because the second pass adds every entry again.
            entries.clear();
        }

        // Second pass, which also picks a default selection.
        if (shipChart != null) shipEntries(true); else podEntries(true);
    }

    /** Entries from a vehicle's destinations. */
    private void shipEntries(boolean choose) {
        // The current dimension as text, compared below with each destination's dimension.
        String world = f_96541_.f_91073_.m_46472_().m_135782_().toString();
        for (ShipNet.Dest d : shipChart.dests()) {
            // The body is null when the destination's dimension maps to no known planet or body.
            StarSystem.Body body = StarSystem.Body.of(
                SpaceLayout.Planet.of(ResourceLocation.m_135820_(d.dimension())));
            // On a vehicle chart a destination's open flag alone decides whether it is unlocked.
            entries.add(new Entry(null, d.name(), body, d.open(), d));
        }
        // List.sort is stable, so entries with the same order value, such as every destination
        // without a body at 100, keep the order in which the chart gave them.
        entries.sort((a, b) -> Integer.compare(order(a), order(b)));
        if (!choose) return;
        // select the first open destination outside the current dimension
        for (int i = 0; i < entries.size() && selected < 0; i++) {
            // Picks the first open destination that is not the current dimension, after sorting.
            if (entries.get(i).unlocked() && !entries.get(i).dest().dimension().equals(world)) {
                selected = i;
            }
        }
        // Falls back to the first row even when it is locked, so a non-empty list always has a
        // choice.
        if (selected < 0 && !entries.isEmpty()) selected = 0;
    }

    /**
     * Entries from the pod destinations and the non-landable bodies, then the
     * Frieza ship, then the destinations without a body.
     */
    private void podEntries(boolean choose) {
        // The current pod course is only known in flight; on the ground there is no course to
        // prefer.
        StarSystem.Body course = inFlight() ? ((TravelPod) f_96541_.f_91074_.m_20202_()).target() : null;
        StarSystem.Body here = hereBody();

        // special collects destinations with no body. They are appended after the Frieza ship
        // entry, so sorting never moves them.
        List<Entry> special = new ArrayList<>();
        // Bodies already given a row, so that a second destination pointing at the same body is
        // dropped.
        List<StarSystem.Body> listed = new ArrayList<>();
        // Each client pod destination becomes a row unless it is skipped below.
        for (SpacePodDestinationDefinition d : SpacePodDestinationRegistry.getClientDestinations()) {
            // The CEREAL destination is skipped here, before any lock test.
            if (CEREAL.equals(d.dimension())) continue;
            // The definition's translate flag decides whether its name is a translation key or
            // literal text.
            Component name = d.translate() ? Component.m_237115_(d.name())
                : Component.m_237113_(d.name());
            StarSystem.Body body = StarSystem.Body.of(
                SpaceLayout.Planet.of(ResourceLocation.m_135820_(d.dimension())));
            // A known body takes its unlock state from SpaceHud. A destination with no body tests
            // its own unlock rules against the player.
            boolean unlocked = body != null ? SpaceHud.unlocked(body)
                : d.unlockRules().test(f_96541_.f_91074_);
            // Locked destinations are listed only when listedWhileLocked allows it.
            if (!unlocked && !listedWhileLocked(d, body)) continue;
            // destinations without a body go after the bodies; each body is listed once
            if (body == null) { special.add(new Entry(d, name, null, unlocked)); continue; }
            // The first destination seen for a body wins, and later ones for the same body are
            // dropped.
            if (listed.contains(body)) continue;
            listed.add(body);
            entries.add(new Entry(d, name, body, unlocked));
        }
        // non-landable bodies that no destination lists, unless hidden
        for (StarSystem.Body b : StarSystem.Body.values()) {
            // Landable bodies are listed only through destinations, so here only non-landable
            // bodies without a row are added.
            if (listed.contains(b) || b.landable()) continue;
            boolean unlocked = SpaceHud.unlocked(b);
            // Hidden bodies are left out, using the same test that drawMap uses to skip them on
            // the map.
            if (b.hidden(SpaceHud::tagged, unlocked)) continue;
            entries.add(new Entry(null, SpaceHud.bodyName(b), b, unlocked));
        }
        // Only body rows exist at this point, so the sort never touches the ship entry or the
        // specials that follow.
        entries.sort((a, b) -> Integer.compare(order(a), order(b)));
        // The ship entry has no definition, body or destination, which is the shape ship(Entry)
        // tests for.
        entries.add(new Entry(null, Component.m_237115_("gui.dmzsparking.star_chart.frieza_ship"),
            null, SpaceHud.shipOpen()));
        entries.addAll(special);

        if (!choose) return;
        // select the current course, otherwise the first open planet other than this one
        for (int i = 0; i < entries.size() && selected < 0; i++) {
            // Entries without a body, including the ship and the specials, are skipped by the
            // check below, so they are only chosen through the fallback.
            Entry e = entries.get(i);
            if (!e.unlocked() || e.body() == null) continue;
            // With a course, the row whose body is the course target is chosen. Without one, the
            // first open planet other than the current body is chosen. The loop stops at the first
            // match.
            if (course != null ? e.body() == course
                : e.body() != here && e.body().kind == StarSystem.Kind.PLANET) selected = i;
        }
        // If nothing matched, the first row is chosen whatever its state.
        if (selected < 0 && !entries.isEmpty()) selected = 0;
    }

    /** Near groups first, then by body order; entries without a body last. */
    private static int order(Entry e) {
        // For example, a near-group body with ordinal 3 gets 3, a far-group body with ordinal 3
        // gets 53, and any entry without a body gets 100.
        return e.body() == null ? 100 : (e.body().group.near ? 0 : 50) + e.body().ordinal();
    }

    /** This mod's bodies decide whether they show while locked; other destinations follow their definition. */
    private static boolean listedWhileLocked(SpacePodDestinationDefinition d, StarSystem.Body body) {
        // The destination's dimension id is parsed so its namespace can be checked.
        ResourceLocation dimension = ResourceLocation.m_135820_(d.dimension());
        // Treated as this mod's own only when the namespace is dmzsparking.
        boolean ours = dimension != null && "dmzsparking".equals(dimension.m_135827_());
        // This mod's bodies use the body's own rule. Every other case, including a dmzsparking
        // dimension with no known body, uses the definition's showWhenLocked flag.
        return ours && body != null ? body.listedWhileLocked() : d.showWhenLocked();
    }

    // --- the plates ----------------------------------------------------

    private FrameRules.Box listPlate() {
        return plates().left();
    }

    private float listTop() {
        // The list starts 29 units below the plate top, leaving room for the header that
        // PlateKit.side draws there.
        return listPlate().y() + 26 + 3;
    }

    private float listBottom() {
        // Six units are kept free at the bottom of the plate.
        return listPlate().bottom() - 6;
    }

    private int maxListScroll() {
        // For example, 10 entries need 220 units; with 150 units visible the list can scroll by
        // 70, and with 220 or fewer needed it cannot scroll at all.
        return Math.max(0, entries.size() * ROW - Math.round(listBottom() - listTop()));
    }

    /** The map area, as x0, y0, x1, y1. */
    private float[] mapBox() {
        // TravelArenaFit places the map between the plates. Every map method reads the box afresh,
        // so it follows plate changes.
        return TravelArenaFit.starMap(plates());
    }

    private boolean onMap(double ux, double uy) {
        float[] m = mapBox();
        // The box is half-open: the right and bottom edges are outside the map.
        return ux >= m[0] && ux < m[2] && uy >= m[1] && uy < m[3];
    }

    // --- buttons and their rules --------------------------------------

    @Override
    protected void initPage() {
        // Entries are built before the scroll is set, because the scroll depends on selected and
        // the list size.
        buildEntries();
        // Scrolls so that the selected row sits at the bottom of the view. For example, selected 8
        // with 150 visible units gives 176 - 128 = 48, which is then clamped to 0..maxListScroll.
        // With no selection the result is negative and clamps to 0.
        listScroll = Math.max(0, Math.min(maxListScroll(), selected * ROW - Math.round(listBottom() - listTop() - ROW)));

        // The detail plate's box sets where every button on the right plate goes.
        FrameRules.Box d = PlateKit.detail(plates());
        int bx = d.x() + 8;
        int bw = d.w() - 16;
        // The buttons stack upward from the plate bottom: action at -18, second at -34, liberate
        // at -50. detailPlate keeps the detail text above them. Labels start empty and are filled
        // in by refresh.
        second = right(PlateKit.button(bx, d.bottom() - 34, bw, 12, Component.m_237119_(),
            SlantButton.Look.ACTION, this::actSecond, 0.65F));
        liberate = right(PlateKit.button(bx, d.bottom() - 50, bw, 12, Component.m_237119_(),
            SlantButton.Look.ACTION, this::actLiberate, 0.65F));
        // The action button is 34 units narrower than the others, leaving room for the 30-unit
        // close button and a 4-unit gap.
        action = right(PlateKit.button(bx, d.bottom() - 18, bw - 34, 13, Component.m_237119_(),
            SlantButton.Look.PRIMARY, this::act, 0.7F));
        // The close button calls m_7379_, the same call every action handler makes after sending
        // its request.
        right(PlateKit.button(bx + bw - 30, d.bottom() - 18, 30, 13,
            MenuPaint.tr("gui.dmzsparking.star_chart.close"), SlantButton.Look.ACTION,
            this::m_7379_, 0.65F));

        // Sets the button labels once the buttons exist; refresh returns early before then.
        refresh();
        // the map keeps its camera between inits; fit it only the first time
        if (scale < 0) fit();
    }

    private void refresh() {
        // Returns while the buttons are not built yet or no player is present.
        if (action == null || f_96541_ == null || f_96541_.f_91074_ == null) return;
        // states() sets the label and active flag of action and second for the current mode.
        states();
        // outside a pod or helm nothing can be sent
        if (viewOnly()) {
            // Overrides whatever states() set, because act() would ignore the click in view-only
            // mode anyway.
            action.f_93623_ = false;
            action.m_93666_(Component.m_237115_("gui.dmzsparking.frame.star_chart.pod_only"));
        }
        // The current labels are wrapped with MenuPaint.inFont before they are measured and scaled
        // below.
        action.m_93666_(MenuPaint.inFont(action.m_6035_()));
        second.m_93666_(MenuPaint.inFont(second.m_6035_()));
        // shrink the labels to fit their buttons
        action.scale(TravelArenaFit.scaleToFit(f_96547_.m_92852_(action.m_6035_()),
            TravelArenaFit.buttonRoom(action.m_5711_()), 0.7F, 0.6F));
        // Each label's text width is compared with the room inside its button, between the given
        // largest and smallest scales, so a long label shrinks but never goes below 0.6.
        second.scale(TravelArenaFit.scaleToFit(f_96547_.m_92852_(second.m_6035_()),
            TravelArenaFit.buttonRoom(second.m_5711_()), 0.65F, 0.6F));
        // The look follows the active flag, so a disabled button is drawn as DEAD.
        action.look(action.f_93623_ ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD);
        second.look(second.f_93623_ ? SlantButton.Look.ACTION : SlantButton.Look.DEAD);

        // only on the player's own chart, and only when the empire row offers an action
        GuardNet.Row row = shipChart == null ? empire(chosen()) : null;
        // On a vehicle chart row is null, so the liberate button is hidden there. Action code 2
        // switches the label to repel; any other non-zero code shows liberate.
        liberate.f_93624_ = row != null && row.action() != 0;
        // A visible liberate button is always active, and a hidden one is never active.
        liberate.f_93623_ = liberate.f_93624_;
        liberate.m_93666_(MenuPaint.inFont(Component.m_237115_(row != null && row.action() == 2
            ? "gui.dmzsparking.star_chart.empire.repel" : "gui.dmzsparking.star_chart.empire.liberate")));
    }

    /** The empire row of the entry's planet, if any. */
    private static GuardNet.Row empire(Entry e) {
        // GuardNet.chart is keyed by the planet name lower-cased with Locale.ROOT; drawMap looks
        // rows up the same way.
        return e == null || e.body() == null || e.body().planet == null ? null
            : GuardNet.chart.get(e.body().planet.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Asks to liberate (or defend) the chosen planet and, when it is an open planet
     * elsewhere, sets the pod's course there as well.
     */
    private void actLiberate() {
        Entry e = chosen();
        GuardNet.Row row = empire(e);
        // A non-null row means the entry is non-null too, because empire returns null for a null
        // entry; the later e.body() calls rely on this.
        if (f_96541_ == null || f_96541_.f_91074_ == null || row == null || row.action() == 0) return;

        // The liberate request is sent first, whether or not a course follows.
        GuardNet.sendLiberate(row.planet());
        // A course follows only for an open planet that is not the current body.
        if (e.body() != hereBody() && e.unlocked() && e.body().kind == StarSystem.Kind.PLANET) {
            // In flight the course is sent with the flag false. On the ground it is sent with
            // true, but only while standing on a known body, matching what act() requires.
            if (inFlight()) SparkingNetwork.sendPodCourse(e.body().name(), false);
            else if (onGround() && hereBody() != null) SparkingNetwork.sendPodCourse(e.body().name(), true);
        }
        m_7379_();
    }

    /** Sets the labels and states of the action and second buttons. */
    private void states() {
        // Every branch starts from a disabled action and a hidden, blank second button, and
        // enables only what that mode allows.
        Entry e = chosen();
        action.f_93623_ = false;
        second.f_93624_ = false;
        second.m_93666_(Component.m_237119_());

        // Vehicle branch. It returns at the end, so the pod rules below never apply to a helm
        // chart.
        if (shipChart != null) {
            // The call-off button shows only while the vehicle is under way, and it is always
            // active when shown.
            second.f_93624_ = shipChart.underway();
            second.f_93623_ = true;
            second.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.ship_call_off"));
            // The checks run in order: no choice, locked, already here, already under way. Only
            // when all of them pass does the button become active, with the countdown in its
            // label.
            if (e == null) action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.choose"));
            else if (!e.unlocked()) action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.locked"));
            else if (shipHere(e)) action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.you_are_here"));
            else if (shipChart.underway()) action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.ship_under_way"));
            else {
                action.m_93666_(Component.m_237110_("gui.dmzsparking.star_chart.ship_set_course",
                    shipChart.countdown()));
                action.f_93623_ = true;
            }
            return;
        }

        // Pod-in-flight branch. It always returns, so the ground rules are skipped.
        if (inFlight()) {
            // inFlight() has already confirmed that the vehicle is a TravelPod, so the cast cannot
            // fail here.
            TravelPod pod = (TravelPod) f_96541_.f_91074_.m_20202_();
            // The origin of the current course, used for the back-to-start label; it is null
            // without a course.
            StarSystem.Body origin = SpaceHud.course() == null ? null
                : StarSystem.Body.named(SpaceHud.course().origin());

            // The checks run from the most basic to the most specific, and only the first one that
            // matches sets the label.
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
                // a far course already set: the button chooses or drops the warp
                boolean warpChosen = SpaceHud.course() != null && SpaceHud.course().warp();
                // For a far course already set, the button can drop a chosen warp, or choose one
                // when the warp to that body is open.
                boolean open = SpaceHud.warpOpen(e.body());
                action.m_93666_(warpChosen
                    ? Component.m_237115_("gui.dmzsparking.star_chart.warp_unchoose")
                    : open
                        ? Component.m_237110_("gui.dmzsparking.star_chart.warp", 18)
                        : Component.m_237115_("gui.dmzsparking.star_chart.warp_shut"));
                // Active when a warp can be dropped or chosen; a shut warp leaves the button
                // disabled.
                action.f_93623_ = warpChosen || open;
            } else if (e.body() == pod.target()) {
                // The body is already the target and no warp applies, so the button stays
                // disabled.
                action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.course_is_set"));
            } else {
                action.m_93666_(Component.m_237115_(e.body() == origin
                    ? "gui.dmzsparking.star_chart.back_to_start"
                    : far(e.body()) ? "gui.dmzsparking.star_chart.set_far_course"
                        : "gui.dmzsparking.star_chart.set_course"));
                // A new course can be set except while the pod is in ENTRY or TRANSIT mode.
                action.f_93623_ = pod.mode() != TravelPod.Mode.ENTRY
                    && pod.mode() != TravelPod.Mode.TRANSIT;
            }

            // In flight the second button is always shown; the cases below decide whether it is
            // active.
            second.f_93624_ = true;
            // during a voyage the second button offers the warp
            if (pod.voyaging()) {
                // The warp is offered only when the pod has a target whose warp is open.
                boolean open = pod.target() != null && SpaceHud.warpOpen(pod.target());
                second.f_93623_ = open;
                // The label shows warp seconds as warpTicks / 20 with a floor of 1. For example,
                // 50 ticks shows 2, and 10 ticks would give 0 and shows 1.
                second.m_93666_(open
                    ? Component.m_237110_("gui.dmzsparking.star_chart.warp",
                        Math.max(1, CourseFlight.warpTicks(pod.voyage()) / 20))
                    : Component.m_237115_("gui.dmzsparking.star_chart.warp_shut"));
                return;
            }
            // otherwise it toggles the autopilot, which needs a target
            boolean running = pod.autopilot() || pod.mode() == TravelPod.Mode.CHARGE;
            // The autopilot toggle needs a target and is active only in HAND or HOLD mode, or
            // while already running. A pod in CHARGE mode counts as running.
            second.f_93623_ = pod.target() != null && (pod.mode() == TravelPod.Mode.HAND
                || running || pod.mode() == TravelPod.Mode.HOLD);
            second.m_93666_(Component.m_237115_(running
                ? "gui.dmzsparking.star_chart.autopilot_off" : "gui.dmzsparking.star_chart.autopilot_on"));
            return;
        }

        // Ground branch, which is also where view-only pages end up; refresh then overrides the
        // action button.
        StarSystem.Body here = hereBody();
        if (onGround() && here != null) {
            // Launching into space is offered only from a pod standing on a known body.
            second.f_93624_ = true;
            second.f_93623_ = true;
            second.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.into_space"));
        }
        // Off the ground there is nothing to send, so only the choose label is shown and the
        // button stays disabled.
        if (e == null || !onGround()) {
            action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.choose"));
            return;
        }
        // The order of checks matches act(), so every label that marks the button active leads to
        // a request there.
        if (!e.unlocked()) {
            action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.locked"));
        } else if (ship(e)) {
            action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.visit_ship"));
            action.f_93623_ = true;
        } else if (e.body() == null) {
            // A destination without a body counts as here when its dimension string equals the
            // current dimension.
            boolean there = e.definition().dimension()
                .equals(f_96541_.f_91073_.m_46472_().m_135782_().toString());
            action.m_93666_(Component.m_237115_(there
                ? "gui.dmzsparking.star_chart.you_are_here" : "gui.dmzsparking.star_chart.travel_dmz"));
            // Enabled only when the destination is elsewhere.
            action.f_93623_ = !there;
        } else if (e.body().kind != StarSystem.Kind.PLANET) {
            // Bodies that are not planets have no landing site yet.
            action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.no_site_yet"));
        } else if (e.body() == here) {
            // The chosen planet is the one the player is on.
            action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.you_are_here"));
        } else if (here == null) {
            // not on a known body: only the DragonMineZ travel can take you there
            action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.travel_dmz"));
            // Enabled only for rows that come from a destination definition, because act() sends
            // that definition's id. Non-landable body rows have no definition and stay disabled.
            action.f_93623_ = e.definition() != null;
        } else {
            action.m_93666_(Component.m_237115_("gui.dmzsparking.star_chart.launch_course"));
            // The launch course is the case where a body is chosen while standing on another known
            // body.
            action.f_93623_ = true;
        }
    }

    private void act() {
        Entry e = chosen();
        // The same guards as states() are checked again here, so the click only sends a request in
        // the cases where the button was offered.
        if (f_96541_ == null || f_96541_.f_91074_ == null || e == null || viewOnly()) return;

        if (shipChart != null) {
            // The same three refusals as the vehicle branch in states().
            if (!e.unlocked() || shipHere(e) || shipChart.underway()) return;
            // Vehicle courses are sent as "@ship:" followed by the destination id, with the flag
            // true.
            SparkingNetwork.sendPodCourse("@ship:" + e.dest().id(), true);
            m_7379_();
            return;
        }

        if (inFlight()) {
            TravelPod pod = (TravelPod) f_96541_.f_91074_.m_20202_();
            // Choosing the far target again sends space control code 4, the same code actSecond
            // sends during a voyage, instead of a new course.
            if (e.body() != null && e.body() == pod.target() && far(e.body())) {
                // far target already set: toggle the warp
                SparkingNetwork.sendSpaceControl(4);
                m_7379_();
            } else if (e.body() != null && e.body().kind == StarSystem.Kind.PLANET && e.unlocked()) {
                // A near planet sends a course with the flag false; every ground send below uses
                // true.
                SparkingNetwork.sendPodCourse(e.body().name(), false);
                m_7379_();
            }
        } else if (onGround() && e.unlocked()) {
            if (ship(e)) {
                // The Frieza ship entry sends the fixed course name "frieza_ship".
                SparkingNetwork.sendPodCourse("frieza_ship", true);
                m_7379_();
            } else if (e.body() != null && hereBody() != null) {
                if (e.body().kind == StarSystem.Kind.PLANET) {
                    SparkingNetwork.sendPodCourse(e.body().name(), true);
                    m_7379_();
                }
            } else if (e.definition() != null) {
                // Reached for rows without a body, and for body rows while the current body is
                // unknown. Either way the definition's id goes out in a TravelToPlanetC2S packet,
                // matching the travel label that states() shows.
                NetworkHandler.sendToServer(new TravelToPlanetC2S(e.definition().id()));
                m_7379_();
            }
        }
    }

    private void actSecond() {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        if (shipChart != null) {
            // On a vehicle chart the second button only calls off, so this request is sent without
            // any further check.
            SparkingNetwork.sendPodCourse("@ship!", true);
            m_7379_();
            return;
        }
        if (inFlight()) {
            TravelPod pod = (TravelPod) f_96541_.f_91074_.m_20202_();
            // During a voyage the second button stands for the warp, and sends control code 4 like
            // act().
            if (pod.voyaging()) {
                SparkingNetwork.sendSpaceControl(4);
                m_7379_();
                return;
            }
            boolean running = pod.autopilot() || pod.mode() == TravelPod.Mode.CHARGE;
            // Sends 0 while the autopilot runs (CHARGE counts as running) and 1 otherwise, the
            // same test that picks the autopilot label in states().
            SparkingNetwork.sendSpaceControl(running ? 0 : 1);
            m_7379_();
        } else if (onGround()) {
            // an empty course launches the pod into space
            SparkingNetwork.sendPodCourse("", true);
            // The launch request uses an empty course string.
            m_7379_();
        }
    }
    // --- the list and its clicks ---------------------------------------

    private void select(int i) {
        selected = i;
        // A new entry's detail text starts from the top.
        detailScroll = 0;
        // Buttons are refreshed at once, so the labels match the new choice before the next tick.
        refresh();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Buttons and anything else the frame handles come first.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        double ux = toUiX(mouseX), uy = toUiY(mouseY);

        // the list plate slides in, so its offset is taken off the cursor
        FrameRules.Box l = listPlate();
        // Only the x axis is shifted, because the plate slides horizontally.
        double lx = ux - leftOffset(0f);
        // The 6-unit left margin and the 10-unit right margin around the scrollbar are excluded
        // from the clickable rows.
        if (lx >= l.x() + 6 && lx <= l.right() - 10 && uy >= listTop() && uy < listBottom()) {
            // The row is found from the scrolled offset. For example, an offset of 50 gives row 2
            // at 6 units into the row, which is selected; an offset of 21 gives row 0 at 21 units
            // in, which falls in the gap and selects nothing.
            int i = (int) Math.floor((uy - listTop() + listScroll) / ROW);
            if (i >= 0 && i < entries.size() && (uy - listTop() + listScroll - i * ROW) < ROW_H) {
                select(i);
                // The camera is refitted because choosing a far body switches fit() to the
                // whole-galaxy framing.
                fit();
                return true;
            }
        }

        if (onMap(ux, uy)) {
            // right click refits; left click starts a press that may become a drag
            if (button == 1) { fit(); return true; }
            // The press is recorded and consumed. Whether it turns into a pick or a drag is
            // decided on release.
            if (button == 0) { pressedOnMap = true; dragged = false; pressX = ux; pressY = uy; return true; }
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        // Panning needs a fitted camera; scale stays -1 until fit() has run.
        if (pressedOnMap && button == 0 && scale > 0) {
            double ux = toUiX(mouseX), uy = toUiY(mouseY);
            // Small jitter under 3 units does not count as a drag, so a slightly shaky click still
            // picks a body.
            if (!dragged && Math.hypot(ux - pressX, uy - pressY) > 3) dragged = true;
            if (dragged) {
                // dx and dy are screen pixels; the map works in ui units
                viewX -= dx / getUiScale() / scale;
                viewZ -= dy / getUiScale() / scale;
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (pressedOnMap && button == 0) {
            pressedOnMap = false;
            // A release without a drag counts as a click on the map.
            if (!dragged) pick(toUiX(mouseX), toUiY(mouseY));
            return true;
        }
        // Releases that did not start on the map go to the frame.
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double ux = toUiX(mouseX), uy = toUiY(mouseY);
        FrameRules.Box l = listPlate();
        FrameRules.Box d = PlateKit.detail(plates());
        double lx = ux - leftOffset(0f);
        if (lx >= l.x() && lx < l.right() && uy >= listTop() && uy < listBottom()) {
            // One row per wheel notch, whatever the size of delta, clamped to the list's range.
            listScroll = Math.max(0, Math.min(maxListScroll(), listScroll - (int) Math.signum(delta) * ROW));
            return true;
        }
        // The detail plate slides in too, so its offset is removed from the cursor's x.
        double rx = ux - rightOffset(0f);
        // the detail text, above the buttons
        if (rx >= d.x() && rx < d.right() && uy >= d.y() && uy < d.bottom() - 38) {
            // Scrolling down moves 16 units and only while more text remains; scrolling up stops
            // at 0.
            if (delta < 0 && detailMore) detailScroll += 16;
            else if (delta > 0) detailScroll = Math.max(0, detailScroll - 16);
            return true;
        }
        // zoom around the cursor
        if (onMap(ux, uy) && scale > 0) {
            float[] m = mapBox();
            // The map centre, in ui units, is where viewX and viewZ sit on screen.
            double cx = (m[0] + m[2]) / 2, cz = (m[1] + m[3]) / 2;
            // The world point under the cursor at the current scale.
            double wx = viewX + (ux - cx) / scale, wz = viewZ + (uy - cz) / scale;
            // Each notch multiplies the scale by 1.25, or divides by it for negative delta,
            // clamped between minScale and maxScale.
            double next = Math.max(minScale(), Math.min(maxScale(), scale * Math.pow(1.25D, delta)));
            // The view is moved so that the same world point stays under the cursor at the new
            // scale.
            viewX = wx - (ux - cx) / next; viewZ = wz - (uy - cz) / next; scale = next;
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Either the star chart key or the space pod menu key closes the page.
        if (SpaceKeys.STAR_CHART.m_90832_(key, scan)
            || KeyBinds.SPACEPOD_MENU.m_90832_(key, scan)) { m_7379_(); return true; }
        return super.m_7933_(key, scan, modifiers);
    }

    private void pick(double ux, double uy) {
        // the nearest drawn body within 4 units of the click
        StarSystem.Body best = null;
        // Hits are drawn boxes widened by 4 units; among those that contain the click, the one
        // whose centre is nearest wins.
        double bestD = Double.MAX_VALUE;
        for (Hit h : hits) {
            if (ux < h.x0() - 4 || ux > h.x1() + 4 || uy < h.y0() - 4 || uy > h.y1() + 4) continue;
            double dist = Math.hypot(ux - (h.x0() + h.x1()) / 2, uy - (h.y0() + h.y1()) / 2);
            // Ties keep the earlier hit because the comparison is strict, so bodies drawn at one
            // shared mark resolve to the first of them in body order.
            if (dist < bestD) { bestD = dist; best = h.body(); }
        }
        // A body without a row in the list, such as one hidden from it, is found on the map but
        // selects nothing.
        for (int i = 0; best != null && i < entries.size(); i++) {
            if (entries.get(i).body() == best) { select(i); return; }
        }
    }

    // --- the map's camera ---------------------------------------------

    /** Frames the groups in reach, or every group centre when the chosen body is far. */
    private void fit() {
        // Without a level the camera keeps its last values, which may still be the unfitted -1
        // scale.
        if (f_96541_ == null || f_96541_.f_91073_ == null) return;
        Entry e = chosen();
        // Galaxy framing is used only when the chosen entry is a far body.
        boolean galaxy = e != null && e.body() != null && far(e.body());
        StarSystem.Group hereGroup = StarSystem.groupAt(here());
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (StarSystem.Group grp : StarSystem.Group.values()) {
            // Near framing keeps only the groups in the same reach as the current group.
            if (!galaxy && !grp.sameReach(hereGroup)) continue;
            // In galaxy framing each group counts as its bare centre; otherwise its zone radius
            // widens the box.
            double r = galaxy ? 0 : grp.zone();
            minX = Math.min(minX, grp.zoneCentre().f_82479_ - r); maxX = Math.max(maxX, grp.zoneCentre().f_82479_ + r);
            minZ = Math.min(minZ, grp.zoneCentre().f_82481_ - r); maxZ = Math.max(maxZ, grp.zoneCentre().f_82481_ + r);
        }
        float[] m = mapBox();
        double pad = galaxy ? 35 : 10;
        // The scale is the tighter of the two axes after padding. Math.max(1, span) keeps a single
        // group from dividing by zero. For example, a 300-unit-wide map with 10 padding and a
        // 560-block span gives (300 - 20) / 560 = 0.5.
        scale = Math.min((m[2] - m[0] - 2 * pad) / Math.max(1, maxX - minX), (m[3] - m[1] - 2 * pad) / Math.max(1, maxZ - minZ));
        // The view is centred on the middle of the framed box.
        viewX = (minX + maxX) / 2; viewZ = (minZ + maxZ) / 2;
    }

    /** Half the scale at which every group centre fits the map. */
    private double minScale() {
        // Always uses every group centre, whatever the chosen entry, so the zoom-out limit does
        // not change with the selection.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (StarSystem.Group grp : StarSystem.Group.values()) {
            minX = Math.min(minX, grp.zoneCentre().f_82479_); maxX = Math.max(maxX, grp.zoneCentre().f_82479_);
            minZ = Math.min(minZ, grp.zoneCentre().f_82481_); maxZ = Math.max(maxZ, grp.zoneCentre().f_82481_);
        }
        float[] m = mapBox();
        // Half the scale that fits all the centres, so the user can zoom out to twice that span.
        return 0.5 * Math.min((m[2] - m[0]) / Math.max(1, maxX - minX), (m[3] - m[1]) / Math.max(1, maxZ - minZ));
    }

    /** Zoomed in until Earth's diameter spans half the map. */
    private double maxScale() {
        float[] m = mapBox();
        // For example, a 200 by 160 map gives 0.5 × 160 / (2 × EARTH.half).
        return 0.5 * Math.min(m[2] - m[0], m[3] - m[1]) / (StarSystem.Body.EARTH.half * 2);
    }

    // --- drawing -------------------------------------------------------

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (f_96541_ == null || f_96541_.f_91073_ == null) return;
        // The camera is fitted here too, covering the case where initPage ran before the level was
        // available.
        if (scale < 0) fit();

        // map background and frame, and the map clipped to its box
        float[] m = mapBox();
        // Background first, then the outline, then a clip so that no body or line is drawn outside
        // the map box.
        MenuPaint.rect(g, m[0], m[1], m[2] - m[0], m[3] - m[1], -435943398);
        g.m_280637_(Math.round(m[0]), Math.round(m[1]), Math.round(m[2] - m[0]), Math.round(m[3] - m[1]), -1606652246);
        // The clip takes screen coordinates, so the ui box is converted with toScreenCoord.
        g.m_280588_(toScreenCoord(m[0]), toScreenCoord(m[1]), toScreenCoord(m[2]), toScreenCoord(m[3]));
        drawMap(g, m, partialTick);
        // Ends the map clip before the hint and the plates are drawn.
        g.m_280618_();
        // controls hint under the map
        Component hint = MenuPaint.tr("gui.dmzsparking.star_chart.controls");
        // The text is drawn at 0.55 scale, so the room in unscaled font pixels is the ui width
        // divided by 0.55.
        FormattedCharSequence shown = MenuPaint.fit(f_96547_, hint,
            Math.round((getUiWidth() - 16) / 0.55F));
        // Centred under the map using the text's scaled width.
        MenuPaint.text(g, f_96547_, shown,
            (getUiWidth() - f_96547_.m_92724_(shown) * 0.55F) / 2, m[3] + 2f, -6906192, false, 0.55F);

        // The plate's slide offset is applied to the pose, and the mouse x is moved into the
        // plate's own space.
        int left = leftOffset(partialTick);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, 0, 0);
        listPlate(g, mouseX - left, mouseY, left);
        g.m_280168_().m_85849_();

        // The detail plate slides from the right the same way but takes no mouse position.
        int right = rightOffset(partialTick);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(right, 0, 0);
        detailPlate(g, partialTick);
        g.m_280168_().m_85849_();
    }

    private void listPlate(GuiGraphics g, int mx, int my, int shift) {
        FrameRules.Box l = listPlate();
        // PlateKit.side draws the title and returns the y below it, where the mode line goes.
        float y = PlateKit.side(g, f_96547_, l, MenuPaint.tr("gui.dmzsparking.star_chart.title"), -669616);
        Component mode = shipChart != null
            ? MenuPaint.tr("gui.dmzsparking.star_chart.mode_ship", shipChart.ship())
            : MenuPaint.tr(inFlight() ? "gui.dmzsparking.star_chart.mode_flight"
                : onGround() ? "gui.dmzsparking.star_chart.mode_ground"
                    : "gui.dmzsparking.frame.star_chart.mode_view");
        PlateKit.kicker(g, f_96547_, mode, l.x() + 8, y - 4, l.w() - 16);

        float top = listTop(), bottom = listBottom();
        // The clip is given in screen coordinates, which the pose translation does not reach, so
        // the shift is added by hand.
        g.m_280588_(toScreenCoord(l.x() + shift + 1), toScreenCoord(top),
            toScreenCoord(l.right() + shift - 1), toScreenCoord(bottom));
        // room for a name, in unscaled font pixels at 0.85 scale
        int room = Math.round((l.w() - 30) / 0.85F);
        for (int i = 0; i < entries.size(); i++) {
            float ry = top + i * ROW - listScroll;
            // Rows that lie wholly outside the visible band are skipped.
            if (ry + ROW_H < top || ry > bottom) continue;
            Entry e = entries.get(i);
            boolean sel = i == selected;
            // The hover band is cut to the visible area, so a half-hidden row only reacts where it
            // can be seen.
            boolean hover = mx >= l.x() + 6 && mx <= l.right() - 10
                && my >= Math.max(top, ry) && my < Math.min(bottom, ry + ROW_H);
            if (sel) MenuPaint.panel(g, l.x() + 6, ry, l.w() - 16, ROW_H, 2.5f,
                -332782572, -334097910, -669616, 0.75f);
            else if (hover) MenuPaint.rect(g, l.x() + 7, ry, l.w() - 18, ROW_H, MenuPaint.withAlpha(-12168592, 70));
            Component name = MenuPaint.inFont(e.name());
            FormattedCharSequence shown = MenuPaint.fit(f_96547_, name, room);
            // Locked rows are dimmed; open rows use the accent colour when selected.
            MenuPaint.text(g, f_96547_, shown, l.x() + 10, ry + 3, e.unlocked() ? (sel ? -669616 : -1250068) : -6906192, false, 0.85F);
            GuardNet.Row row = shipChart == null ? empire(e) : null;
            // The empire mark appears only on the player's own chart, 16 units from the right
            // edge.
            if (row != null) empireMark(g, l.right() - 16, ry + 4, row.state());
            Component under = MenuPaint.inFont(under(e));
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, under, Math.round((l.w() - 24) / 0.6F)),
                l.x() + 10, ry + 12, -6906192, false, 0.6F);
            // a cut name shows in full in a tooltip
            if (hover && f_96547_.m_92724_(shown) < f_96547_.m_92852_(name)) {
                // The tooltip takes screen-space x, so the shift is added back.
                tooltip(g, mx + shift, my, name, List.of(MenuPaint.inFont(under(e))),
                    List.of(), -669616);
            }
        }
        g.m_280618_();
        // The scrollbar compares the visible height with the full content height, entries × ROW.
        PlateKit.scrollbar(g, l.right() - 7, top, bottom - top, listScroll,
            Math.round(bottom - top), entries.size() * ROW);
    }

    private void detailPlate(GuiGraphics g, float partialTick) {
        FrameRules.Box d = PlateKit.detail(plates());
        Entry e = chosen();
        float y = PlateKit.side(g, f_96547_, d, e == null
            ? MenuPaint.tr("gui.dmzsparking.star_chart.title") : MenuPaint.inFont(e.name()), -669616);
        if (e == null) return;

        float x = d.x() + 8;
        float w = d.w() - 16;
        // The text stops 38 units above the bottom, or 54 when the liberate button is shown.
        float bottom = d.bottom() - (liberate != null && liberate.f_93624_ ? 54 : 38);
        PlateKit.Lines lines = detail(e, w, partialTick);
        // The scroll is clamped to how far the text overflows its space, so it returns to 0 when
        // the text fits.
        detailScroll = Math.max(0, Math.min(detailScroll, Math.max(0, lines.height() - Math.round(bottom - y))));
        // The draw call reports whether text remains below, which both the wheel handler and the
        // arrows use.
        detailMore = lines.draw(g, x, y, bottom, detailScroll);
        PlateKit.arrows(g, f_96547_, d.right() - 8, y, bottom, detailScroll > 0, detailMore);
    }

    private PlateKit.Lines detail(Entry e, float w, float partialTick) {
        PlateKit.Lines out = new PlateKit.Lines(f_96547_, w);

        // A vehicle chart always shows its crew first, whatever the entry.
        if (shipChart != null) {
            out.kv(MenuPaint.tr("gui.dmzsparking.star_chart.ship_crew"),
                MenuPaint.lit(shipChart.crew()), -675282, -1250068);
        }

        // The branches mirror states(): locked, the ship, no body, not a planet, then a full
        // planet entry.
        if (!e.unlocked()) {
            out.kicker(MenuPaint.tr("gui.dmzsparking.star_chart.locked"))
                .wrap(MenuPaint.inFont(lockReason(e)), -3287836, 0.6F);
        } else if (ship(e)) {
            out.kv(MenuPaint.tr("gui.dmzsparking.star_chart.danger_label"), MenuPaint.lit("?"), -675282, -1250068);
            out.wrap(MenuPaint.tr("gui.dmzsparking.star_chart.frieza_ship_long"), -3287836, 0.6F);
        } else if (e.body() == null) {
            out.wrap(MenuPaint.tr(shipChart != null ? "gui.dmzsparking.star_chart.hint_ship"
                : "gui.dmzsparking.star_chart.direct_long"), -3287836, 0.6F);
        } else if (e.body().kind != StarSystem.Kind.PLANET) {
            out.wrap(MenuPaint.tr("gui.dmzsparking.star_chart.moon_long"), -3287836, 0.6F);
        } else {
            // Far courses show fixed voyage times from CourseFlight instead of a distance.
            if (far(e.body())) {
                // far courses: autopilot and thrust times of the voyage
                out.kicker(MenuPaint.tr("gui.dmzsparking.star_chart.way_label"))
                    .wrap(MenuPaint.tr("gui.dmzsparking.star_chart.far_way_voyage",
                        clock(CourseFlight.autopilotTicks() / 20), clock(CourseFlight.thrustTicks() / 20), 18),
                        -3287836, 0.55F);
            } else {
                // near courses: distance, and estimated autopilot and hand-flown times
                double dist = distanceTo(e.body(), partialTick);
                // Both values are seconds for clock. For example, 1700 blocks gives an autopilot
                // time of 1700 / 8.5 × 1.25 / 20 = 12.5, rounded to 13, and a hand time of 1700 /
                // 180 = 9.4, rounded to 9, shown as 0:13 and 0:09.
                int auto = (int) Math.round(dist / 8.5 * 1.25D / 20D);
                int hand = (int) Math.round(dist / 180.0);
                out.kv(MenuPaint.tr("gui.dmzsparking.star_chart.distance_label"),
                    MenuPaint.lit(Math.round(dist) + " m"), -675282, -1250068);
                out.kicker(MenuPaint.tr("gui.dmzsparking.star_chart.flight_label"))
                    .wrap(MenuPaint.tr("gui.dmzsparking.star_chart.flight", clock(auto), clock(hand)),
                    -3287836, 0.6F);
            }

            // the landing site is only known for the course being flown
            PodCourseS2CPacket c = SpaceHud.course();
            Component landing;
            int colour;
            if (!e.body().landable()) {
                landing = MenuPaint.tr("gui.dmzsparking.star_chart.no_world");
                colour = -675282;
            } else if (hullCannotLand(e.body())) {
                landing = MenuPaint.tr("gui.dmzsparking.star_chart.ship_no_site");
                colour = -675282;
            } else if (inFlight() && c != null && e.body().name().equals(c.target())
                && !"none".equals(c.site())) {
                String at = c.siteX() + " / " + c.siteY() + " / " + c.siteZ();
                // The site name picks the translation key. The argument is the coordinates, except
                // that a failed site that was not checked gets the space pod menu key's name.
                landing = MenuPaint.tr("gui.dmzsparking.space.site." + c.site(),
                    c.siteChecked() ? at : "failed".equals(c.site()) ? KeyBinds.SPACEPOD_MENU.m_90863_() : at);
                // Checked sites use a confirming colour; unchecked or failed ones use the warning
                // colour.
                colour = c.siteChecked() ? -8987044 : -675282;
            } else {
                landing = MenuPaint.tr("gui.dmzsparking.star_chart.landing_unchecked");
                colour = NAV;
            }
            out.kicker(MenuPaint.tr("gui.dmzsparking.star_chart.landing_label"))
                .wrap(landing, colour, 0.6F);

            // Empire lines appear only on the player's own chart.
            empireLines(out, shipChart == null ? empire(e) : null);

            out.kv(MenuPaint.tr("gui.dmzsparking.star_chart.danger_label"), MenuPaint.lit("?"), -675282, -1250068);
            // The closing hint depends on the chart kind, then on flight, then on whether the body
            // is far.
            out.gap(3).wrap(MenuPaint.tr(shipChart != null ? "gui.dmzsparking.star_chart.hint_ship"
                : inFlight() ? (far(e.body()) ? "gui.dmzsparking.star_chart.hint_far"
                    : "gui.dmzsparking.star_chart.hint_flight") : "gui.dmzsparking.star_chart.hint_ground"),
                -6906192, 0.55F);
        }
        return out;
    }

    /** The empire's state, tribute and timers for a planet. */
    private static void empireLines(PlateKit.Lines out, GuardNet.Row row) {
        if (row == null) return;
        // ticks since the chart arrived, so the timers count down between updates
        long ago = (System.currentTimeMillis() - GuardNet.chartAt) / 50L;
        out.kicker(MenuPaint.tr("gui.dmzsparking.star_chart.empire.label"));
        out.kv(MenuPaint.tr("gui.dmzsparking.star_chart.empire.state"),
            MenuPaint.tr("gui.dmzsparking.star_chart.empire.state." + row.state(), row.tier()),
            -675282, empireColour(row.state()));
        // A negative timer means no landing is scheduled, so the line is left out.
        if (row.landingIn() >= 0)
            out.wrap(MenuPaint.tr("gui.dmzsparking.star_chart.empire.landing",
                clock((int) (Math.max(0L, row.landingIn() - ago) / 20L))), -40876, 0.6F);
        // Tribute shows in states 2 and 3, and whenever a roll is pending.
        if (row.state() == 2 || row.state() == 3 || row.rollIn() >= 0) {
            out.kv(MenuPaint.tr("gui.dmzsparking.star_chart.empire.tribute"),
                MenuPaint.inFont(row.tribute()), -675282, -1250068);
        }
        // The amount owed shows only in state 2.
        if (row.state() == 2)
            out.kv(MenuPaint.tr("gui.dmzsparking.star_chart.empire.owed"),
                MenuPaint.lit(String.valueOf(row.owed())), -675282, -1250068);
        // A pending roll shows its countdown and chance. Otherwise, state 4 with no landing
        // scheduled shows that an attack is open.
        if (row.rollIn() >= 0)
            out.wrap(MenuPaint.tr("gui.dmzsparking.star_chart.empire.next_roll",
                clock((int) (Math.max(0L, row.rollIn() - ago) / 20L)), row.chance()), -3287836, 0.6F);
        else if (row.state() == 4 && row.landingIn() < 0)
            out.wrap(MenuPaint.tr("gui.dmzsparking.star_chart.empire.attack_open"), -40876, 0.6F);
    }

    /** Colour of an empire state. */
    private static int empireColour(byte state) {
        // Any state other than 0 to 3 uses the default colour, the one state 4 uses.
        return switch (state) {
            case 0 -> -40876;
            case 1 -> -6906192;
            case 2 -> -669616;
            case 3 -> -6897921;
            default -> -1148898;
        };
    }

    /** A filled square for states 0, 2 and 4, an outline for the rest; state 4 blinks. */
    private static void empireMark(GuiGraphics g, float x, float y, byte state) {
        int c = empireColour(state);
        // The colour alternates every 400 ms, based on the wall clock.
        if (state == 4 && System.currentTimeMillis() / 400 % 2 == 0) c = -12973;
        boolean held = state == 0 || state == 4 || state == 2;
        if (held) MenuPaint.rect(g, x, y, 4, 4, c);
        else MenuPaint.outline(g, x, y, 4, 4, c);
    }

    /** Why the entry is locked. */
    private static Component lockReason(Entry e) {
        if (e.dest() != null && !e.dest().open()) return e.dest().lock();
        if (ship(e)) return Component.m_237115_("gui.dmzsparking.star_chart.locked.frieza_ship");
        if (e.body() != null && e.body().unlockTag != null)
            return Component.m_237115_("gui.dmzsparking.star_chart.locked." + e.body().name().toLowerCase(Locale.ROOT));
        return Component.m_237115_("gui.dmzsparking.star_chart.locked_dmz");
    }

    /** The line under an entry's name in the list. */
    private Component under(Entry e) {
        if (!e.unlocked()) return Component.m_237115_("gui.dmzsparking.star_chart.locked");
        if (ship(e)) return Component.m_237115_(inFlight() ? "gui.dmzsparking.star_chart.ground_only"
            : "gui.dmzsparking.star_chart.guest");
        if (shipHere(e)) return Component.m_237115_("gui.dmzsparking.star_chart.you_are_here");
        if (e.dest() != null && e.body() == null) return Component.m_237115_("gui.dmzsparking.star_chart.ship_dest");
        if (e.body() == null) return Component.m_237115_(inFlight()
            ? "gui.dmzsparking.star_chart.ground_only" : "gui.dmzsparking.star_chart.direct");
        if (e.body().kind != StarSystem.Kind.PLANET) return Component.m_237115_("gui.dmzsparking.star_chart.no_site_yet");
        if (e.body() == hereBody()) return Component.m_237115_("gui.dmzsparking.star_chart.you_are_here");
        if (far(e.body())) return e.body().landable()
            ? Component.m_237110_("gui.dmzsparking.star_chart.far_voyage", clock(CourseFlight.autopilotTicks() / 20), 18)
            : Component.m_237115_("gui.dmzsparking.star_chart.far_no_world");
        return Component.m_237110_("gui.dmzsparking.star_chart.distance", Math.round(distanceTo(e.body(), 0)));
    }

    // --- the map -------------------------------------------------------

    private void drawMap(GuiGraphics g, float[] m, float partialTick) {
        // Game time plus the partial tick, so orbiting bodies move smoothly between ticks.
        double day = f_96541_.f_91073_.m_46468_() + partialTick;
        double cx = (m[0] + m[2]) / 2, cz = (m[1] + m[3]) / 2;
        // World x and z are projected to ui units around the map centre at the current scale.
        DoubleUnaryOperator sx = v -> cx + (v - viewX) * scale;
        DoubleUnaryOperator sz = v -> cz + (v - viewZ) * scale;
        // Hits are rebuilt while drawing, so pick only ever sees bodies that were actually drawn.
        hits.clear();

        Entry e = chosen();
        Vec3 here = here();
        // The player's marker position; its square is drawn last, on top of every body.
        float hx = (float) sx.applyAsDouble(here.f_82479_), hz = (float) sz.applyAsDouble(here.f_82481_);
        // A course line is drawn only when the chosen entry is a planet.
        if (e != null && e.body() != null && e.body().kind == StarSystem.Kind.PLANET) {
            // a far course points at its group's centre, a near one at the station toward the body
            if (far(e.body())) dashed(g, hx, hz,
                (float) sx.applyAsDouble(e.body().group.centre.f_82479_),
                (float) sz.applyAsDouble(e.body().group.centre.f_82481_), NAV);
            else {
                // A near line points at the station toward the body at the current time, the same
                // point distanceTo measures to.
                Vec3 to = StarSystem.stationToward(e.body(), here, day);
                dashed(g, hx, hz, (float) sx.applyAsDouble(to.f_82479_),
                    (float) sz.applyAsDouble(to.f_82481_), -669616);
            }
        }
        for (StarSystem.Sun s : StarSystem.Sun.values()) {
            // suns of systems drawn as a mark are skipped, except near ones
            if (s.group.zone() * 2 * scale < SYSTEM_MARK && !s.group.near) continue;
            Vec3 p = s.position(day);
            float px = (float) sx.applyAsDouble(p.f_82479_), pz = (float) sz.applyAsDouble(p.f_82481_);
            // Suns are at least 2 units in radius, so they stay visible when zoomed out.
            float r = (float) Math.max(2, s.half * scale);
            // The sun's float channels, from 0 to 1, are packed into an opaque colour.
            int rgb = 0xFF000000 | (int) (s.r * 255) << 16 | (int) (s.g * 255) << 8 | (int) (s.b * 255);
            MenuPaint.rect(g, px - r, pz - r, r * 2, r * 2, rgb);
            // outline of the sun's heat zone, when it is big enough to see
            float heat = (float) ((s.half + 1500) * scale);
            // Drawn only when it reaches at least 3 units past the sun's square.
            if (heat >= r + 3) MenuPaint.outline(g, px - heat, pz - heat, heat * 2, heat * 2, -2130733504);
        }
        for (StarSystem.Body b : StarSystem.Body.values()) {
            // Hidden bodies are neither drawn nor added to the hits, so they cannot be picked.
            if (b.hidden(SpaceHud::tagged, SpaceHud.unlocked(b))) continue;
            // Same SYSTEM_MARK test as for the suns, but without the near exception, so near
            // systems can still collapse to a mark.
            boolean mark = b.group.zone() * 2 * scale < SYSTEM_MARK;
            // non-planets only when their system is not a mark and they sit apart from its centre
            if (b.kind != StarSystem.Kind.PLANET && (mark || b.centre(day).m_82554_(b.group.centre) * scale < 14)) continue;
            // The ring is centred on the group centre, with the body's round radius.
            if (!mark && b.roundRadius() > 0) MenuPaint.ring(g,
                (float) sx.applyAsDouble(b.group.centre.f_82479_), (float) sz.applyAsDouble(b.group.centre.f_82481_),
                (float) (b.roundRadius() * scale), 0.5f, MenuPaint.withAlpha(-12168592, 150));
            // In a mark, every planet of the group is drawn at the group centre, so their boxes
            // overlap and pick resolves them by body order.
            Vec3 c = mark ? b.group.centre : b.centre(day);
            float px = (float) sx.applyAsDouble(c.f_82479_), pz = (float) sz.applyAsDouble(c.f_82481_);
            // At least 2 units for moons and 3 for other bodies.
            int r = Math.max(b.kind == StarSystem.Kind.MOON ? 2 : 3, (int) (b.half * scale));
            boolean open = SpaceHud.unlocked(b);
            int ix = Math.round(px), iz = Math.round(pz);
            // Textured only when the textures are ready and the body is at least 3 units;
            // otherwise a flat square is drawn.
            if (SpaceTextures.ready() && r >= 3) {
                g.m_280411_(SpaceTextures.surface(b), ix - r, iz - r, r * 2, r * 2, 0, 0, 256, 256, 768, 512);
                // locked bodies are dimmed
                if (!open) g.m_280509_(ix - r, iz - r, ix + r, iz + r, -1778055153);
            } else {
                g.m_280509_(ix - r, iz - r, ix + r, iz + r, open ? -9406336 : -12960186);
            }
            boolean isChosen = e != null && e.body() == b;
            if (isChosen) MenuPaint.outline(g, ix - r - 2, iz - r - 2, r * 2 + 4, r * 2 + 4, -669616);
            // The hit box is the drawn square, before the outline, in ui units.
            hits.add(new Hit(ix - r, iz - r, ix + r, iz + r, b));

            // empire mark beside the planet, on the player's own chart
            GuardNet.Row row = shipChart == null && b.planet != null
                ? GuardNet.chart.get(b.planet.name().toLowerCase(Locale.ROOT)) : null;
            // Placed above and to the right of the body's square.
            if (row != null) empireMark(g, ix + r + 1, iz - r - 5, row.state());

            Component name = MenuPaint.inFont(SpaceHud.bodyName(b));
            // 0.3 is half of the 0.6 text scale, so the name is centred on the body.
            MenuPaint.text(g, f_96547_, name, px - f_96547_.m_92852_(name) * 0.3f, iz + r + 3,
                isChosen ? -669616 : (open ? -3287836 : -6906192), false, 0.6f);
        }

        // Drawn last, so the player's marker sits above every body.
        MenuPaint.rect(g, hx - 1.5f, hz - 1.5f, 3, 3, -9508609);
        MenuPaint.text(g, f_96547_, MenuPaint.tr("gui.dmzsparking.star_chart.you"), hx + 4, hz - 3,
            -9508609, false, 0.6f);
    }

    /** A dashed line of twelve dashes. */
    private static void dashed(GuiGraphics g, float ax, float az, float bx, float bz, int colour) {
        int steps = 24;
        // 24 steps with only the even ones drawn gives 12 dashes and 12 gaps of equal length.
        for (int i = 0; i < steps; i += 2) {
            MenuPaint.line(g, ax + (bx - ax) * i / steps, az + (bz - az) * i / steps,
                ax + (bx - ax) * (i + 1) / steps, az + (bz - az) * (i + 1) / steps, 0.75f, colour);
        }
    }

    /**
     * The player's place on the map: in transit the warp's eye (or the target's
     * centre), in space the player, otherwise the pod start of the current planet,
     * with Earth's as the fallback.
     */
    private Vec3 here() {
        // With no player or level, the map centres on Earth's pod start.
        if (f_96541_ == null || f_96541_.f_91074_ == null || f_96541_.f_91073_ == null) return SpaceLayout.podStart(SpaceLayout.Planet.EARTH);
        if (f_96541_.f_91074_.m_20202_() instanceof TravelPod pod && pod.mode() == TravelPod.Mode.TRANSIT) {
            // The warp eye may be null; the target's centre is used then, and if there is no
            // target either, the checks below decide.
            Vec3 journey = WarpView.journeyEye(pod.m_20182_(), 1f);
            if (journey != null) return journey;
            if (pod.target() != null) return pod.target().centre(f_96541_.f_91073_.m_46468_());
        }
        // In the space dimension, the player's own position is used.
        if (f_96541_.f_91073_.m_46472_().equals(ShipVoyage.SPACE)) return f_96541_.f_91074_.m_20182_();
        SpaceLayout.Planet p = SpaceLayout.Planet.of(f_96541_.f_91073_.m_46472_().m_135782_());
        // Unknown dimensions fall back to Earth's pod start, as with a missing level.
        return p != null ? SpaceLayout.podStart(p) : SpaceLayout.podStart(SpaceLayout.Planet.EARTH);
    }

    private double distanceTo(StarSystem.Body b, float partialTick) {
        // Time 0 is used when no level is present.
        double day = f_96541_ != null && f_96541_.f_91073_ != null ? f_96541_.f_91073_.m_46468_() + partialTick : 0;
        Vec3 from = here();
        // Measured to the station toward the body, not to the body's centre.
        return from.m_82554_(StarSystem.stationToward(b, from, day));
    }

    private static String clock(int seconds) {
        int s = Math.max(0, seconds);
        // For example, 75 seconds gives "1:15", and negative input gives "0:00". Locale.ROOT keeps
        // the digits the same in every locale.
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }
}
