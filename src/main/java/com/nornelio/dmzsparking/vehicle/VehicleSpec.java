/*
 * Loads and caches, once per vehicle kind, the layout data of that kind (door groups, seats,
 * tanks, devices, storage box, walkable and climbable cells) from a bundled JSON resource, and
 * converts model-space points and boxes to and from world space. `of` is the only way to get an
 * instance. It calls `load`, which fills the final fields through the constructor and then sets
 * the optional collections on the new object before returning it. A missing or malformed file
 * yields `null`, and callers such as `VehicleStowage` treat that as "no data". `turn` and
 * `turnBack` are exact inverses for the four horizontal facings, and the world/model conversions
 * and `yawOf` are built on them.
 */
package com.nornelio.dmzsparking.vehicle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Die Daten einer Fahrzeugart, geladen aus {@code data/dmzsparking/vehicle/<art>.json}.
 * Punkte und Boxen liegen in Modellkoordinaten bei Richtung {@code north};
 * {@link #toWorld} bringt sie in die Welt, {@link #toModel} zurueck.
 */
public final class VehicleSpec {

    /**
     * One animated part group; `operate` holds model-space click boxes, `sweepCells` is empty
     * unless the JSON lists `sweep_cells`, and `operateByState` defaults to false when the key is
     * missing.
     */
    public record Group(String name, List<String> tracks, List<String> hiddenWhenClosed,
                        List<String> bones, int openTicks, int closeTicks,
                        List<AABB> operate, List<BlockPos> sweepCells, boolean operateByState) {}

    /**
     * One seat; `index` is its position in the `seats` array, `pilot` is true only for role
     * "pilot", and `exits` and `exitNames` are parallel lists filled from the same JSON objects in
     * the same order.
     */
    public record Seat(int index, String bone, boolean pilot, Vec3 center, double faceX, double faceZ,
                       AABB operate, List<Vec3> exits, List<String> exitNames) {}

    /**
     * One tank; `index` is its position in the `tanks` array, and its cell, exit point and
     * exit-name lists are immutable copies parallel in order as for seats.
     */
    public record Tank(int index, Vec3 center, List<BlockPos> cells, AABB operate, List<Vec3> exits,
                       List<String> exitNames) {}

    public record Device(String block, BlockPos cell) {}

    /**
     * Stays the empty list unless the JSON has a `tanks` array; `load` assigns it after
     * construction, so it is not final.
     */
    private List<Tank> tanks = List.of();
    /**
     * `null` unless `stats.cells_sha256` is present.
     */
    private String cellsSha;

    public String cellsSha() {
        return cellsSha;
    }

    private List<Device> devices = List.of();
    /**
     * `null` when the kind has no `storage` box; `VehicleStowage.of` and `refusal` then report
     * that there is no stowage.
     */
    private AABB storage;

    public AABB storage() { return storage; }

    public List<Tank> tanks() {
        return tanks;
    }

    public List<Device> devices() {
        return devices;
    }

    /**
     * Cells decoded from the flat `ways` triple list; empty when the key is missing.
     */
    private List<BlockPos> ways = List.of();

    public List<BlockPos> ways() { return ways; }

    /** Kletterbare Zellen, als gepackte {@link BlockPos}-Longs. */
    private Set<Long> climb = Set.of();
    private final VehicleKind kind;
    private final List<Group> groups;
    private final List<Seat> seats;
    private final AABB console;
    private final AABB nav;
    private final Vec3 pilotStand;
    private final List<String> glassBones;
    private final AABB extent;
    private final int cellCount;

    /**
     * Packs the coordinates into a long the same way `load` packed the `climb` triples, so a
     * lookup is a single set-membership test.
     */
    public boolean climbable(int x, int y, int z) {
        return climb.contains(BlockPos.m_121882_(x, y, z));
    }

    /**
     * Unpacks each stored long back into a position; the set has no defined order, so neither does
     * the result.
     */
    List<BlockPos> climbCells() {
        return climb.stream().map(BlockPos::m_122022_).toList();
    }

    private VehicleSpec(VehicleKind kind, List<Group> groups, List<Seat> seats,
                        AABB console, AABB nav, Vec3 pilotStand,
                        List<String> glassBones, AABB extent, int cellCount) {
        this.kind = kind;
        this.groups = groups;
        this.seats = seats;
        this.console = console;
        this.nav = nav;
        this.pilotStand = pilotStand;
        this.glassBones = glassBones;
        this.extent = extent;
        this.cellCount = cellCount;
    }

    /**
     * Cache per kind, including `null` results; access goes only through the synchronized `of`.
     */
    private static final Map<VehicleKind, VehicleSpec> LOADED
            = new EnumMap<>(VehicleKind.class);

    /** Die Daten einer Art oder {@code null}, wenn die Datei fehlt oder unlesbar ist. */
    public static synchronized VehicleSpec of(VehicleKind kind) {
        if (kind == null) return null;
        // `containsKey` is used rather than a null check so that a failed load is stored as `null`
        // and is neither retried nor logged again.
        if (!LOADED.containsKey(kind)) LOADED.put(kind, load(kind));
        return LOADED.get(kind);
    }

    static String path(VehicleKind kind) {
        return "/data/dmzsparking/vehicle/" + kind.id() + ".json";
    }

    /**
     * `groups`, `seats` and `extent` are required: reading a missing one throws inside the try,
     * and the catch below turns that into a logged `null`. The other keys are optional and get
     * empty or `null` defaults.
     */
    private static VehicleSpec load(VehicleKind kind) {
        try (InputStream in = VehicleSpec.class.getResourceAsStream(path(kind))) {
            if (in == null) {
                DMZSparking.LOGGER.error("[Vehicle] {} missing - {} cannot stand.",
                        path(kind), kind.id());
                return null;
            }
            // The reader is not closed separately; closing the stream in try-with-resources is
            // enough.
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();

            List<Group> groups = new ArrayList<>();
            for (JsonElement e : root.getAsJsonArray("groups")) {
                JsonObject g = e.getAsJsonObject();
                List<AABB> ops = new ArrayList<>();
                for (JsonElement op : g.getAsJsonArray("operate")) ops.add(box(op.getAsJsonArray()));
                List<BlockPos> sweep = new ArrayList<>();
                // `operate`, `tracks` etc. differ here: `operate` must be an array, while the
                // string lists go through `strings`, which accepts a missing array.
                if (g.has("sweep_cells"))
                    for (JsonElement c : g.getAsJsonArray("sweep_cells")) {
                        JsonArray p = c.getAsJsonArray();
                        sweep.add(new BlockPos(p.get(0).getAsInt(), p.get(1).getAsInt(),
                                p.get(2).getAsInt()));
                    }
                // `open_ticks` and `close_ticks` are required integers; `operate_by_state` is
                // false unless present and true.
                groups.add(new Group(g.get("name").getAsString(),
                        strings(g.getAsJsonArray("tracks")),
                        strings(g.getAsJsonArray("hidden_when_closed")),
                        strings(g.getAsJsonArray("bones")),
                        g.get("open_ticks").getAsInt(), g.get("close_ticks").getAsInt(),
                        ops, sweep,
                        g.has("operate_by_state") && g.get("operate_by_state").getAsBoolean()));
            }

            List<Seat> seats = new ArrayList<>();
            for (JsonElement e : root.getAsJsonArray("seats")) {
                JsonObject s = e.getAsJsonObject();
                List<Vec3> ex = new ArrayList<>();
                List<String> exn = new ArrayList<>();
                for (JsonElement x : s.getAsJsonArray("exits")) {
                    JsonObject o = x.getAsJsonObject();
                    ex.add(vec(o.getAsJsonArray("point")));
                    exn.add(o.get("name").getAsString());
                }
                JsonArray facing = s.getAsJsonArray("facing");
                // `seats.size()` before the add gives the seat its zero-based position, so the
                // first seat is 0 and the second 1.
                seats.add(new Seat(seats.size(), s.get("bone").getAsString(),
                        "pilot".equals(s.get("role").getAsString()),
                        vec(s.getAsJsonArray("center")),
                        facing.get(0).getAsDouble(), facing.get(1).getAsDouble(),
                        box(s.getAsJsonArray("operate")), ex, exn));
            }

            // `console`, `nav` and `pilot_stand` are optional and stay `null` when absent.
            AABB console = root.has("console") ? box(root.getAsJsonArray("console")) : null;
            AABB nav = root.has("nav") ? box(root.getAsJsonArray("nav")) : null;
            Vec3 pstand = root.has("pilot_stand") ? vec(root.getAsJsonArray("pilot_stand")) : null;
            // A missing `stats` object gives a cell count of 0.
            int cells = root.has("stats")
                    ? root.getAsJsonObject("stats").get("cells").getAsInt() : 0;

            // The mutable lists are copied into immutable ones before they are stored;
            // `glass_bones` may be missing and then becomes an empty list.
            VehicleSpec out = new VehicleSpec(kind, List.copyOf(groups), List.copyOf(seats),
                    console, nav, pstand, strings(root.getAsJsonArray("glass_bones")),
                    box(root.getAsJsonArray("extent")),
                    cells);
            List<Tank> tanks = new ArrayList<>();
            // Each tank needs `cells`, `exits`, `center` and `operate`; a missing one throws and
            // the whole kind fails to load.
            if (root.has("tanks"))
                for (JsonElement e : root.getAsJsonArray("tanks")) {
                    JsonObject o = e.getAsJsonObject();
                    List<BlockPos> tcells = new ArrayList<>();
                    for (JsonElement c : o.getAsJsonArray("cells")) {
                        JsonArray p = c.getAsJsonArray();
                        tcells.add(new BlockPos(p.get(0).getAsInt(), p.get(1).getAsInt(), p.get(2).getAsInt()));
                    }
                    List<Vec3> tex = new ArrayList<>();
                    List<String> texn = new ArrayList<>();
                    for (JsonElement x : o.getAsJsonArray("exits")) {
                        tex.add(vec(x.getAsJsonObject().getAsJsonArray("point")));
                        texn.add(x.getAsJsonObject().get("name").getAsString());
                    }
                    tanks.add(new Tank(tanks.size(), vec(o.getAsJsonArray("center")), List.copyOf(tcells),
                            box(o.getAsJsonArray("operate")), List.copyOf(tex),
                            List.copyOf(texn)));
                }
            List<Device> devs = new ArrayList<>();
            // Each device needs a `block` string and a three-number `cell`.
            if (root.has("devices"))
                for (JsonElement e : root.getAsJsonArray("devices")) {
                    JsonObject o = e.getAsJsonObject();
                    JsonArray c = o.getAsJsonArray("cell");
                    devs.add(new Device(o.get("block").getAsString(),
                            new BlockPos(c.get(0).getAsInt(), c.get(1).getAsInt(), c.get(2).getAsInt())));
                }
            // The optional collections are set only after the tank and device parsing has
            // succeeded; any earlier exception discards `out` entirely.
            out.tanks = List.copyOf(tanks);
            out.devices = List.copyOf(devs);
            // Wege und Kletterzellen stehen als flache Liste von x, y, z-Tripeln
            if (root.has("ways")) {
                JsonArray wa = root.getAsJsonArray("ways");
                List<BlockPos> ws = new ArrayList<>(wa.size() / 3);
                // The loop stops while three values remain, so a trailing remainder is dropped.
                // For example, 7 numbers give two positions and the seventh is ignored.
                for (int i = 0; i + 2 < wa.size(); i += 3)
                    ws.add(new BlockPos(wa.get(i).getAsInt(), wa.get(i + 1).getAsInt(), wa.get(i + 2).getAsInt()));
                out.ways = List.copyOf(ws);
            }
            if (root.has("climb")) {
                JsonArray arr = root.getAsJsonArray("climb");
                Set<Long> s = new HashSet<>();
                // The same triple rule as for `ways`, but each position is stored packed as a long
                // for the fast `climbable` lookup.
                for (int i = 0; i + 2 < arr.size(); i += 3)
                    s.add(BlockPos.m_121882_(arr.get(i).getAsInt(), arr.get(i + 1).getAsInt(), arr.get(i + 2).getAsInt()));
                out.climb = Set.copyOf(s);
            }
            out.storage = root.has("storage") ? box(root.getAsJsonArray("storage")) : null;
            // Needs both `stats` and its `cells_sha256` key; otherwise it stays `null`.
            out.cellsSha = root.has("stats") && root.getAsJsonObject("stats").has(
                    "cells_sha256") ? root.getAsJsonObject("stats").get("cells_sha256").getAsString() : null;
            return out;
        } catch (Exception err) {
            DMZSparking.LOGGER.error(
                    "[Vehicle] {} unreadable - {} cannot stand.", path(kind), kind.id(), err);
            return null;
        }
    }

    /**
     * A missing array yields an empty immutable list rather than `null`.
     */
    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) for (JsonElement e : a) out.add(e.getAsString());
        return List.copyOf(out);
    }

    private static Vec3 vec(JsonArray a) {
        return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    /**
     * The JSON form is `[[x,y,z],[x,y,z]]`; the two corners may be given in any order because the
     * box normalises its minima and maxima.
     */
    private static AABB box(JsonArray a) {
        return new AABB(vec(a.get(0).getAsJsonArray()), vec(a.get(1).getAsJsonArray()));
    }

    public VehicleKind kind() { return kind; }
    public List<Group> groups() { return groups; }
    public List<Seat> seats() { return seats; }
    /**
     * Returns the first seat marked pilot, or `null` when the kind has none.
     */
    public Seat pilotSeat() {
        for (Seat s : seats) if (s.pilot()) return s;
        return null;
    }
    public AABB console() { return console; }
    public AABB nav() { return nav; }
    public Vec3 pilotStand() { return pilotStand; }
    public List<String> glassBones() { return glassBones; }
    public AABB extent() { return extent; }
    public int cellCount() { return cellCount; }

    /** Groesster Abstand einer Ecke der Box zur Mitte (nur Boden-Ebene). */
    public double radius() {
        // Takes the four floor corners of `extent` from its x and z bounds. For example, x -2..3
        // and z -1..4 give the largest corner distance hypot(3, 4) = 5; y is ignored.
        double r = 0;
        for (double x : new double[]{extent.f_82288_, extent.f_82291_})
            for (double z : new double[]{extent.f_82290_, extent.f_82293_})
                r = Math.max(r, Math.hypot(x, z));
        return r;
    }

    /** Modell-Koordinate in eine Welt-Position. */
    public static Vec3 toWorld(BlockPos base, Direction facing, Vec3 p) {
        // Model x/z are measured from the base block's centre, hence the +0.5, while y is added to
        // the block's bottom. For example, base (10, 64, 20), facing EAST and p (1, 2, 3) turn to
        // (-3, 1), giving (7.5, 66, 21.5).
        double[] d = turn(p.f_82479_, p.f_82481_, facing);
        return new Vec3(base.m_123341_() + 0.5 + d[0], base.m_123342_() + p.f_82480_,
                base.m_123343_() + 0.5 + d[1]);
    }

    /**
     * Only the two corners are transformed. A rotation can swap which corner is smaller, and
     * building the box from the two points re-sorts the minima and maxima.
     */
    public static AABB toWorld(BlockPos base, Direction facing, AABB box) {
        Vec3 a = toWorld(base, facing, new Vec3(box.f_82288_, box.f_82289_, box.f_82290_));
        Vec3 b = toWorld(base, facing, new Vec3(box.f_82291_, box.f_82292_, box.f_82293_));
        return new AABB(a, b);
    }

    /** Welt-Position in Modell-Koordinaten. */
    public static Vec3 toModel(BlockPos base, Direction facing, Vec3 world) {
        // Undoes `toWorld` step by step: it removes the base centre offset, turns back by the
        // facing, and subtracts the base y.
        double dx = world.f_82479_ - base.m_123341_() - 0.5;
        double dz = world.f_82481_ - base.m_123343_() - 0.5;
        double[] d = turnBack(dx, dz, facing);
        return new Vec3(d[0], world.f_82480_ - base.m_123342_(), d[1]);
    }

    /** Dreht eine Modell-Koordinate (x, z) in die Blickrichtung. */
    static double[] turn(double x, double z, Direction f) {
        // Rotates in quarter turns; NORTH and the vertical directions leave the point unchanged.
        // For example, (1, 2) becomes (-2, 1) for EAST and (-1, -2) for SOUTH.
        return switch (f) {
            case EAST  -> new double[]{-z,  x};
            case SOUTH -> new double[]{-x, -z};
            case WEST  -> new double[]{ z, -x};
            default    -> new double[]{ x,  z};
        };
    }

    /** Welt-Koordinate, relativ zur Basis - Umkehrung von {@link #turn}. */
    static double[] turnBack(double dx, double dz, Direction f) {
        // Inverse of each `turn` case. EAST maps (-2, 1) back to (1, 2) and WEST maps (2, -1) back
        // to (1, 2).
        return switch (f) {
            case EAST  -> new double[]{ dz, -dx};
            case SOUTH -> new double[]{-dx, -dz};
            case WEST  -> new double[]{-dz,  dx};
            default    -> new double[]{ dx,  dz};
        };
    }

    /** Welt-Yaw (Minecraft-Konvention) einer Modell-Richtung:
     *  {@code atan2(-x, z)}, Nord bleibt 0. */
    public static float yawOf(double fx, double fz, Direction f) {
        // Turns the model direction first, then takes the angle. For NORTH, (0, 1) gives 0 degrees
        // and (1, 0) gives atan2(-1, 0) = -90 degrees.
        double[] d = turn(fx, fz, f);
        // atan2(sin, cos) mit sin = -x und cos = +z.
        return (float) Math.toDegrees(Math.atan2(-d[0], d[1]));
    }
}
