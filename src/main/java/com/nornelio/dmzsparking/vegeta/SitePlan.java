/*
 * Builds fixed layouts for recurring places from a kind name and a seed. Each plan is a list of
 * named parts, each with a middle position and a quarter-turn rotation, plus point paths, all
 * relative to the place's middle. The element table is read once from a JSON resource and gives
 * each structure's size and doorways; footprint and turn use it to size parts and aim their
 * doorways. The private Builder keeps parts apart and lays the door paths. Each plan draws from
 * one Random in a fixed order, so moving any draw changes every later position. check() replays
 * the stored plans, runs seeded rule checks and returns its findings as strings.
 */
package com.nornelio.dmzsparking.vegeta;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The builder of the single recurring places - village, hamlet, outpost, landing pad, training
 * camp and tech hamlet. A seed and the element table give the same place every time;
 * {@link #check()} compares the plans with the ones the tool wrote.
 */
public final class SitePlan {

    /**
     * One row of the element table: the sizes come from "size", ground from "boden", the middle
     * from "mitte", and each door is five integers from "tueren". Only indices 2 and 3 of a door
     * are read here, as the doorway's facing step.
     */
    public record Element(String name, int sizeX, int sizeY, int sizeZ,
                          int ground, int middleX, int middleZ, List<int[]> doors) {}

    /**
     * A placed structure: x and z are its middle relative to the place's middle, and rotation is
     * the quarter-turn count used by footprint and check.
     */
    public record Part(String name, int x, int z, int rotation) {}

    /**
     * Paths are arrays of {x, z} points; the door paths here run from the part to the middle. None
     * of the kinds built in this class adds discs, while the dorf plan comes whole from
     * VillagePlan.
     */
    public record Plan(List<Part> parts, List<int[][]> paths, List<int[]> discs) {}

    /** The six forms a recurring place can take. */
    public static final String[] KINDS = {"dorf", "weiler", "aussenposten",
                                          "landeplatz", "trainingslager", "technikweiler"};
    public static final String TECH = "technikweiler";
    static final String TECH_PLAZA = "technik_platz";
    static final String TECH_SUPPLY = "haus_technik_versorgung";
    static final String TECH_TOWER = "technik_wasserturm";
    static final String[] TECH_HOMES = {"haus_technik_trommel", "haus_technik_hoch", "haus_technik_paar"};
    /** The tech hamlet's dwellings per place. */
    public static final int TECH_MIN = 3;
    public static final int TECH_MAX = 5;
    /** The tech hamlet's parts stand TECH_INNER plus up to TECH_SPREAD - 1 blocks from the
     * middle, plus half their footprint. */
    static final int TECH_INNER = 12;
    static final int TECH_SPREAD = 12;

    /** Sixteen directions as vectors 1000 times the unit length, so that positions come out
     * of integer floor division. */
    private static final int[][] DIRS16 = new int[16][2];
    static {
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * i / 8.0;
            DIRS16[i] = new int[]{(int) Math.round(Math.cos(a) * 1000),
                                  (int) Math.round(Math.sin(a) * 1000)};
        }
    }

    /** The unit step towards the open side of each rotation; rotation q faces side q. */
    private static final int[][] DOOR = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};

    /**
     * A hamlet picks houses from HOMES, and one of SUPPLY replaces the first house from four
     * houses up; check() requires a doorway for these and for WORKSHOP.
     */
    private static final String[] HOMES = {"haus_klein_wohnen", "haus_nische_wohnen",
        "haus_paar_wohnen", "haus_drei_wohnen", "haus_mini_wohnen", "haus_buckel_wohnen",
        "haus_klein_wache", "haus_lang_gemeinschaft", "haus_turm_wache"};
    private static final String[] SUPPLY = {"haus_gross_versorgung", "haus_kleeblatt_versorgung"};
    private static final String[] WORKSHOP = {"haus_gross_werkstatt", "haus_drei_werkstatt"};

    /**
     * Set once by elements() and never reset; it stays null until the first call.
     */
    private static Map<String, Element> elements;

    private SitePlan() {}

    /**
     * Reads the table lazily under the class lock, so concurrent first callers parse it only once.
     * A missing or unreadable resource is logged and leaves an empty map cached, so later calls do
     * not retry, and plans that need table entries then get nothing to look up.
     */
    public static synchronized Map<String, Element> elements() {
        if (elements == null) {
            Map<String, Element> found = new HashMap<>();
            // Resolved against the mod class, so the leading slash makes ELEMENTS an absolute
            // classpath path.
            try (InputStream in = DMZSparking.class.getResourceAsStream(ELEMENTS)) {
                if (in == null) {
                    DMZSparking.LOGGER.error("[Vegeta] {} is missing - no recurring places. "
                        + "Write it with Tools/vegeta_orte.py.", ELEMENTS);
                } else {
                    JsonObject root = JsonParser.parseReader(new InputStreamReader(
                        in, StandardCharsets.UTF_8)).getAsJsonObject();
                    // Each top-level key is an element name and is also the template name that
                    // check() looks up under structures/vegeta_orte.
                    for (var e : root.entrySet()) {
                        JsonObject o = e.getValue().getAsJsonObject();
                        JsonArray s = o.getAsJsonArray("size");
                        JsonArray m = o.getAsJsonArray("mitte");
                        List<int[]> doors = new ArrayList<>();
                        if (o.has("tueren")) {
                            for (var d : o.getAsJsonArray("tueren")) {
                                JsonArray t = d.getAsJsonArray();
                                // Every door entry must hold at least five numbers; a shorter one
                                // throws, and the catch below then logs the whole table as
                                // unreadable.
                                doors.add(new int[]{t.get(0).getAsInt(), t.get(1).getAsInt(),
                                    t.get(2).getAsInt(), t.get(3).getAsInt(), t.get(4).getAsInt()});
                            }
                        }
                        // The door list is copied to an immutable list so that Element values
                        // cannot be changed through the table.
                        found.put(e.getKey(), new Element(e.getKey(),
                            s.get(0).getAsInt(), s.get(1).getAsInt(), s.get(2).getAsInt(),
                            o.get("boden").getAsInt(), m.get(0).getAsInt(), m.get(1).getAsInt(),
                            List.copyOf(doors)));
                    }
                }
            } catch (Exception ex) {
                // Any parse or shape error lands here; what was collected so far still goes
                // through the copy below.
                DMZSparking.LOGGER.error("[Vegeta] {} is unreadable.", ELEMENTS, ex);
            }
            // Map.copyOf makes the cached table immutable, which keeps it shareable across callers
            // without the lock.
            elements = Map.copyOf(found);
        }
        return elements;
    }

    /** The footprint a rotation puts to the ground: {x size, z size}. */
    static int[] footprint(Map<String, Element> table, String name, int rotation) {
        // Odd rotations swap the axes. An element of size 7 by 5 in x and z gives {7, 5} for
        // rotations 0 and 2 and {5, 7} for rotations 1 and 3. An unknown name makes e null, and
        // the call throws.
        Element e = table.get(name);
        return rotation % 2 == 0 ? new int[]{e.sizeX(), e.sizeZ()} : new int[]{e.sizeZ(), e.sizeX()};
    }

    /** The rotation that turns the doorway of the structure's first room to {@code face};
     * {@code face} itself without a doorway. */
    static int turn(Map<String, Element> table, String name, int face) {
        Element e = table.get(name);
        // Without a first door there is nothing to aim, so the requested side is returned
        // unchanged as the rotation.
        if (e == null || e.doors().isEmpty()) return face;
        int[] d = e.doors().get(0);
        for (int q = 0; q < DOOR.length; q++) {
            // The doorway faces side q unturned, so face - q quarter turns bring it to face. A
            // doorway facing +z (q = 1) asked to face +x (0) gives floorMod(-1, 4) = 3. A facing
            // that is not one of the four unit steps falls through to return face.
            if (DOOR[q][0] == d[2] && DOOR[q][1] == d[3]) return Math.floorMod(face - q, 4);
        }
        return face;
    }

    /** The side (0 +x, 1 +z, 2 -x, 3 -z) a vector mostly points to. */
    static int rotationTowards(int dx, int dz) {
        // Ties go to the x axis, so (3, -3) gives 0, and (0, 0) gives 2 because dx > 0 fails; (-5,
        // 2) gives 2.
        if (Math.abs(dx) >= Math.abs(dz)) return dx > 0 ? 0 : 2;
        return dz > 0 ? 1 : 3;
    }

    /**
     * Uses the cached element table; from here down, each overload fills in one default.
     */
    public static Plan plan(String kind, long seed) {
        return plan(kind, seed, elements());
    }

    /**
     * Plans on dry ground everywhere, so no water limits the layout.
     */
    public static Plan plan(String kind, long seed, Map<String, Element> table) {
        return plan(kind, seed, table, VillagePlan.DRY);
    }

    /**
     * A post of -1 lets the outpost roll its own form; the other kinds ignore the post.
     */
    public static Plan plan(String kind, long seed, Map<String, Element> table, VillagePlan.Ground ground) {
        return plan(kind, seed, table, ground, -1);
    }

    /** The outpost form each fixed post is planned with. */
    public static final Map<String, Integer> FIXED_POSTS = Map.of(
        "dmzsparking:vegeta_nordpass", 0,
        "dmzsparking:vegeta_westwacht", 2,
        "dmzsparking:vegeta_kuestenposten", 1);

    static final String VILLAGE_STRIPE = "dorf_streifen";
    static final String VILLAGE_PATHS = "dorf_wege";
    static final String HAMLET_STRIPE = "weiler_streifen";
    static final String TECH_STRIPE = "technikweiler_streifen";
    /** Houses per hamlet. */
    static final int HAMLET_MIN = 2;
    static final int HAMLET_MAX = 5;

    /**
     * The seed fixes every random draw, so the same kind, seed, table and ground always give the
     * same plan. Kinds outside the six give an empty plan. The ground is only consulted for weiler
     * and the tech hamlet; the other kinds use dry ground or none at all.
     */
    public static Plan plan(String kind, long seed, Map<String, Element> table, VillagePlan.Ground ground,
                            int post) {
        // Draws come strictly in the order of the code below; the plans stored for check() were
        // made with the same order, so adding, removing or moving a draw shows up there as
        // differing seeds.
        Random r = new Random(seed);
        List<Part> parts = new ArrayList<>();
        List<int[][]> paths = new ArrayList<>();
        List<int[]> discs = new ArrayList<>();
        // The Builder shares the parts and paths lists, so its free and crosses tests always see
        // what is placed so far.
        Builder b = new Builder(table, parts, paths, kind.equals("weiler") || kind.equals(TECH)
            ? ground : VillagePlan.DRY);
        switch (kind) {
            case "dorf" -> {
                // The village is built by VillagePlan on dry ground; the stripe variant is only
                // planned from check() and villageRules.
                VillagePlan.Result v = VillagePlan.plan(seed, table, VillagePlan.DRY);
                // No arrangement: the place stays empty.
                return v == null ? new Plan(List.of(), List.of(), List.of()) : v.plan();
            }
            case "weiler" -> {
                // A recurring place is placed whole or not at all.
                if (!ground.dry("feuerstelle", 0, 0, 0)) return new Plan(List.of(), List.of(), List.of());
                // Gives 2 to 5 houses: nextInt(4) returns 0 to 3.
                int n = HAMLET_MIN + r.nextInt(HAMLET_MAX - HAMLET_MIN + 1);
                parts.add(new Part("feuerstelle", 0, 0, 0));
                List<String> hh = new ArrayList<>();
                for (int i = 0; i < n; i++) hh.add(HOMES[r.nextInt(HOMES.length)]);
                // Only a hamlet of four or five houses gets a supply hall, and it takes the first
                // slot, which ring places first.
                if (n >= 4) hh.set(0, SUPPLY[r.nextInt(SUPPLY.length)]);
                // Way 1 picks a random direction and a distance of 7 plus 0 to 17 plus half the
                // part's larger side; each house path runs from its door to 4 blocks out along
                // that direction. A house that finds no spot in 30 tries is left out.
                b.ring(r, hh, 7, 6, 1);
                // The way out is drawn after the houses, so its direction depends on how many
                // draws ring used.
                int[] d = DIRS16[r.nextInt(16)];
                // The way out runs from 4 to 45 blocks out. For d = {707, 707} the far end is
                // 31815 / 1000 = 31; for d = {-707, 707} floorDiv gives -32, not -31, because it
                // rounds towards negative infinity.
                int[][] out = {{Math.floorDiv(d[0] * 4, 1000), Math.floorDiv(d[1] * 4, 1000)},
                    {Math.floorDiv(d[0] * 45, 1000), Math.floorDiv(d[1] * 45, 1000)}};
                // Part 0 is the fireplace, so fewer than two placed houses, or a wet way out,
                // discards the whole hamlet.
                if (parts.size() - 1 < HAMLET_MIN || !VillagePlan.dryCells(ground, VillagePlan.cells(out))) {
                    return new Plan(List.of(), List.of(), List.of());
                }
                paths.add(out);
            }
            case "aussenposten" -> {
                // The roll is made even for a fixed form, so the rest of the plan stays the same.
                int kindOf = r.nextInt(3);
                if (post >= 0) kindOf = post;
                parts.add(new Part(kindOf == 1 ? "funkturm" : "wachturm", 0, 0, 0));
                String[] beside = kindOf == 1 ? new String[]{"leitstand"}
                    : kindOf == 0 ? new String[]{"zelt"} : new String[]{"zelt", "zelt"};
                for (int k = 0; k < beside.length; k++) {
                    // Beside parts stand 12 to 15 blocks along +x from the tower.
                    int x = 12 + r.nextInt(4);
                    // With two tents, k = 0 takes z from -9 to -4 and k = 1 from 4 to 9, one on
                    // each side; a single part takes z from -4 to 4.
                    int z = beside.length > 1 ? (2 * k - 1) * (4 + r.nextInt(6)) : r.nextInt(9) - 4;
                    // The side facing the tower.
                    int rot = rotationTowards(-x, -z);
                    // The footprint is taken at the rotation the part will actually be placed
                    // with, so free tests the true ground area.
                    int[] f = footprint(table, beside[k], turn(table, beside[k], rot));
                    int step = z < 0 ? -1 : 1;
                    // Slides the part away from the x axis, at most 24 blocks, until it keeps
                    // clear of the parts already placed; a part at z = 0 moves towards +z.
                    for (int n = 0; n < 24 && !b.free(x, z, f[0], f[1]); n++) z += step;
                    parts.add(new Part(beside[k], x, z, turn(table, beside[k], rot)));
                    // door takes the side rather than the turned rotation, since it does its own
                    // turn to size the footprint; every beside path ends at {4, 0}, next to the
                    // tower.
                    paths.add(new int[][]{b.door(beside[k], x, z, rot), {4, 0}});
                }
                // The way out leaves from {4, 0} to a point 40 to 59 blocks along +x with z from
                // -10 to 10.
                int ex = 40 + r.nextInt(20);
                int ez = r.nextInt(21) - 10;
                paths.add(new int[][]{{4, 0}, {ex, ez}});
            }
            case "landeplatz" -> {
                // One to four pads, each 12 blocks apart along x.
                int pads = 1 + r.nextInt(4);
                for (int i = 0; i < pads; i++) {
                    // The row is centred: with 3 pads, floorDiv(24, 2) = 12 puts them at -12, 0
                    // and 12; with 2 pads they stand at -6 and 6.
                    parts.add(new Part("pod_platz", i * 12 - Math.floorDiv((pads - 1) * 12, 2), 0, 0));
                }
                // The control post stands 17 blocks along +z, with its doorway turned to side 3
                // (-z), towards the pads.
                parts.add(new Part("leitstand", 0, 17, turn(table, "leitstand", 3)));
                int sz = 12 + r.nextInt(4);
                // The shed stands 10 blocks past half the row width, at x 28 for 3 pads, 12 to 15
                // blocks out in z, with its doorway to -x. It gets no door path.
                parts.add(new Part("schuppen", Math.floorDiv(pads * 12, 2) + 10, sz, turn(table, "schuppen", 2)));
                // A walk along z = 6 joins the middles of the outer pads; the control post's path
                // ends on it at {0, 6}.
                paths.add(new int[][]{{-Math.floorDiv((pads - 1) * 12, 2), 6},
                    {Math.floorDiv((pads - 1) * 12, 2), 6}});
                paths.add(new int[][]{b.door("leitstand", 0, 17, 3), {0, 6}});
                // The way out runs from 4 blocks past half the row width at z = 6 to 50 blocks
                // past it, with z from -4 to 16.
                int ez = 6 + r.nextInt(21) - 10;
                paths.add(new int[][]{{Math.floorDiv(pads * 12, 2) + 4, 6},
                    {Math.floorDiv(pads * 12, 2) + 50, ez}});
            }
            case "trainingslager" -> {
                parts.add(new Part("trainingsring", 0, 0, 0));
                // The post stands 16 blocks along +x with z from -4 to 4 and is never tested for
                // overlap.
                parts.add(new Part("trainingspfosten", 16, r.nextInt(9) - 4, 0));
                int tents = 1 + r.nextInt(2);
                for (int k = 0; k < tents; k++) {
                    // Tents stand 16 to 19 blocks along -x, their doorways turned to +x, towards
                    // the ring.
                    int x = -16 - r.nextInt(4);
                    // The first tent takes z from -6 to -2 and the second from 6 to 10; the slide
                    // below pushes each one further out on its own side.
                    int z = k * 12 - 6 + r.nextInt(5);
                    int[] f = footprint(table, "zelt", turn(table, "zelt", 0));
                    for (int n = 0; n < 24 && !b.free(x, z, f[0], f[1]); n++) z += k > 0 ? 1 : -1;
                    parts.add(new Part("zelt", x, z, turn(table, "zelt", 0)));
                    // Tent paths end at {-8, 0}, on the ring's -x side.
                    paths.add(new int[][]{b.door("zelt", x, z, 0), {-8, 0}});
                }
                // A short path at z = 0 joins the ring's +x side to the post.
                paths.add(new int[][]{{8, 0}, {11, 0}});
                int[] d = DIRS16[r.nextInt(16)];
                paths.add(new int[][]{{Math.floorDiv(d[0] * 9, 1000), Math.floorDiv(d[1] * 9, 1000)},
                    {Math.floorDiv(d[0] * 50, 1000), Math.floorDiv(d[1] * 50, 1000)}});
            }
            case TECH -> {
                // The plaza stands dry; the place is placed whole or not at all.
                if (!ground.dry(TECH_PLAZA, 0, 0, 0)) return new Plan(List.of(), List.of(), List.of());
                // Three to five dwellings are drawn.
                int n = TECH_MIN + r.nextInt(TECH_MAX - TECH_MIN + 1);
                parts.add(new Part(TECH_PLAZA, 0, 0, 0));
                // The supply hall and the water tower come first, so they get the first pick of
                // free ground; a dwelling that finds no spot is dropped.
                List<String> hh = new ArrayList<>(List.of(TECH_SUPPLY, TECH_TOWER));
                for (int i = 0; i < n; i++) hh.add(TECH_HOMES[r.nextInt(TECH_HOMES.length)]);
                // Half of the seeds add a landing pad as one more part.
                if (r.nextInt(2) == 0) hh.add("pod_platz");
                // Holds the cells of every accepted path, so that a later part cannot be built
                // over an earlier way.
                Set<Long> laid = new HashSet<>();
                for (String name : hh) {
                    for (int t = 0; t < 30; t++) {
                        int[] d = DIRS16[r.nextInt(16)];
                        // The distance is 12 to 23 blocks, plus half the larger side below, so the
                        // part's edge rather than its middle lands in that band.
                        int dist = TECH_INNER + r.nextInt(TECH_SPREAD);
                        // The doorway faces the plaza.
                        int rot = rotationTowards(-d[0], -d[1]);
                        int lay = turn(table, name, rot);
                        int[] f = footprint(table, name, lay);
                        // Uses the larger side whatever the direction, so a diagonal part is
                        // pushed out a little further than needed.
                        dist += Math.max(f[0], f[1]) / 2;
                        int x = Math.floorDiv(d[0] * dist, 1000);
                        int z = Math.floorDiv(d[1] * dist, 1000);
                        // The path ends 9 blocks out along the same direction, just inside the
                        // plaza area.
                        int[][] path = {b.door(name, x, z, rot),
                            {Math.floorDiv(d[0] * (TECH_INNER - 3), 1000),
                             Math.floorDiv(d[1] * (TECH_INNER - 3), 1000)}};
                        // Every part free and dry, its path dry, through no other part but the
                        // plaza and over no path laid before.
                        Set<Long> cells = VillagePlan.cells(path);
                        // crosses runs before the new part joins parts, so its own path may touch
                        // it; every test must pass in the same try, or the next try draws again.
                        if (!b.free(x, z, f[0], f[1]) || !ground.dry(name, x, z, lay)
                            || !VillagePlan.dryCells(ground, cells)
                            || b.crosses(cells, 0)
                            || VillagePlan.hits(VillagePlan.box(table, name, x, z, lay), laid, 0)) continue;
                        parts.add(new Part(name, x, z, lay));
                        // Exactly one path per accepted part, and none for the plaza, keeps path k
                        // tied to part k + 1, which techRules relies on.
                        paths.add(path);
                        laid.addAll(cells);
                        break;
                    }
                }
                // Counts placed dwellings only; the pad, tower and supply hall do not count.
                long homes = parts.stream().filter(p -> Arrays.asList(TECH_HOMES)
                    .contains(p.name())).count();
                if (parts.stream().noneMatch(p -> p.name().equals(TECH_SUPPLY))
                    || homes < TECH_MIN) return new Plan(List.of(), List.of(), List.of());
                // The way out: the first of the sixteen directions, from a random start, that
                // keeps a block clear of every part.
                int start = r.nextInt(16);
                int[][] out = null;
                for (int k = 0; k < 16 && out == null; k++) {
                    int[] d = DIRS16[(start + k) % 16];
                    int[][] probe = {{Math.floorDiv(d[0] * 10, 1000), Math.floorDiv(d[1] * 10, 1000)},
                        {Math.floorDiv(d[0] * 50, 1000), Math.floorDiv(d[1] * 50, 1000)}};
                    // Grid 1 is passed instead of the 0 used for door paths, and the plaza is
                    // skipped, so the way may leave across the plaza.
                    if (!b.crosses(VillagePlan.cells(probe), 1)) out = probe;
                }
                // No clear direction, or a wet way, discards the tech hamlet whole.
                if (out == null || !VillagePlan.dryCells(ground, VillagePlan.cells(out))) {
                    return new Plan(List.of(), List.of(), List.of());
                }
                paths.add(out);
            }
            default -> { }
        }
        // The lists are copied into immutable ones, so callers cannot change a plan afterwards.
        return new Plan(List.copyOf(parts), List.copyOf(paths), List.copyOf(discs));
    }

    static final String ELEMENTS = "/data/dmzsparking/vegeta/orte_elemente.json";
    static final String PLANS = "/data/dmzsparking/vegeta/orte_plaene.json";

    /** Places parts and their paths for one plan. */
    private record Builder(Map<String, Element> table, List<Part> parts, List<int[][]> paths,
                           VillagePlan.Ground ground) {

        /**
         * Treats x and z as middles. The test is |dx| < (w + fx) / 2 + 3 on both axes: for w = 7
         * and fx = 9, dx = 10 gives 20 < 22 and blocks, while dx = 11 gives 22 < 22 and passes.
         * Both axes must be close for a clash.
         */
        boolean free(int x, int z, int w, int l) {
            for (Part p : parts) {
                int[] f = footprint(table, p.name(), p.rotation());
                // Three blocks air, so the parts never share a wall.
                if (Math.abs(x - p.x()) * 2 < w + f[0] + 6 && Math.abs(z - p.z()) * 2 < l + f[1] + 6) {
                    return false;
                }
            }
            return true;
        }

        /** Whether the cells of a path run through any part but the tech plaza. */
        boolean crosses(Set<Long> cells, int grid) {
            for (Part p : parts) {
                if (p.name().equals(TECH_PLAZA)) continue;
                if (VillagePlan.hits(VillagePlan.box(table, p.name(), p.x(), p.z(), p.rotation()),
                        cells, grid)) return true;
            }
            return false;
        }

        /** The part's end of the door path. */
        int[] door(String name, int x, int z, int rotation) {
            // For rotation 0 and a footprint 9 wide in x, the end lies at x + 5, one block past
            // the half-width on the doorway side.
            int[] f = footprint(table, name, turn(table, name, rotation));
            return new int[]{x + DOOR[rotation][0] * (f[0] / 2 + 1), z + DOOR[rotation][1] * (f[1] / 2 + 1)};
        }

        /** Places the named parts in a ring around the middle, doorways inward, each with a
         * path towards the middle; up to 30 tries per part. Way 0 spreads them evenly, way 1
         * at random over a wider ring, otherwise over one half. */
        void ring(Random r, List<String> hh, int inner, int spread, int way) {
            for (int i = 0; i < hh.size(); i++) {
                String name = hh.get(i);
                for (int t = 0; t < 30; t++) {
                    int[] d;
                    int dist;
                    if (way == 0) {
                        // Way 0 gives part i a slot of the sixteen in proportion to its index,
                        // plus 0 or 1. For 3 parts, i = 1 gives floorDiv(16, 3) = 5, so index 5 or
                        // 6.
                        d = DIRS16[(Math.floorDiv(i * 16, hh.size()) + r.nextInt(2)) % 16];
                        dist = inner + r.nextInt(spread);
                    } else if (way == 1) {
                        d = DIRS16[r.nextInt(16)];
                        // Way 1 ignores the index and reaches up to three times the spread beyond
                        // the inner distance.
                        dist = inner + r.nextInt(spread * 3);
                    } else {
                        // Slots run from 4 upwards across eight directions, so the parts stay on
                        // the half between 90 and about 270 degrees.
                        d = DIRS16[(Math.floorDiv(i * 8, hh.size()) + 4 + r.nextInt(2)) % 16];
                        dist = inner + r.nextInt(spread);
                    }
                    int rot = rotationTowards(-d[0], -d[1]);
                    int placed = turn(table, name, rot);
                    int[] f = footprint(table, name, placed);
                    // Adding half the larger side keeps the part's edge, not just its middle,
                    // outside the inner radius.
                    dist += Math.max(f[0], f[1]) / 2;
                    int x = Math.floorDiv(d[0] * dist, 1000);
                    int z = Math.floorDiv(d[1] * dist, 1000);
                    int[][] path = {door(name, x, z, rot),
                        {Math.floorDiv(d[0] * (inner - 3), 1000), Math.floorDiv(d[1] * (inner - 3), 1000)}};
                    // Whole and dry and the way dry, or it is not laid at all.
                    if (free(x, z, f[0], f[1]) && ground.dry(name, x, z, turn(table, name, rot))
                            && VillagePlan.dryCells(ground, VillagePlan.cells(path))) {
                        parts.add(new Part(name, x, z, turn(table, name, rot)));
                        paths.add(path);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns an empty list when everything matches. A missing element table or plan file ends the
     * check at once, and any exception after that adds one finding and skips the remaining checks.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        Map<String, Element> table = elements();
        if (table.isEmpty()) {
            wrong.add("no element table in this jar");
            return wrong;
        }
        // The plan file maps each kind, or stripe key, to seeds, and each seed to an ordered array
        // of [name, x, z, rotation].
        try (InputStream in = DMZSparking.class.getResourceAsStream(PLANS)) {
            if (in == null) {
                wrong.add(PLANS + " is missing");
                return wrong;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in,
                StandardCharsets.UTF_8)).getAsJsonObject();
            // The village paths key holds points rather than parts and is compared separately
            // below.
            for (var kind : root.entrySet()) {
                if (kind.getKey().equals(VILLAGE_PATHS)) continue;
                for (var seed : kind.getValue().getAsJsonObject().entrySet()) {
                    // The stripe keys hold the plans on the water stripe.
                    List<Part> parts;
                    // The stripe keys replay the same seeds on the water stripe ground; every
                    // other key is taken as a kind and planned dry.
                    if (kind.getKey().equals(HAMLET_STRIPE)) {
                        parts = plan("weiler", Long.parseLong(seed.getKey()), table, VillagePlan.STRIPE).parts();
                    } else if (kind.getKey().equals(TECH_STRIPE)) {
                        parts = plan(TECH, Long.parseLong(seed.getKey()), table, VillagePlan.STRIPE).parts();
                    } else if (kind.getKey().equals(VILLAGE_STRIPE)) {
                        VillagePlan.Result v = VillagePlan.plan(Long.parseLong(seed.getKey()), table,
                            VillagePlan.STRIPE);
                        parts = v == null ? List.of() : v.plan().parts();
                    } else {
                        parts = plan(kind.getKey(), Long.parseLong(seed.getKey()), table).parts();
                    }
                    JsonArray expected = seed.getValue().getAsJsonArray();
                    // Order counts: part i must equal entry i in name, x, z and rotation, and a
                    // differing count already fails.
                    boolean same = expected.size() == parts.size();
                    for (int i = 0; same && i < parts.size(); i++) {
                        JsonArray e = expected.get(i).getAsJsonArray();
                        Part p = parts.get(i);
                        same = e.get(0).getAsString().equals(p.name()) && e.get(1).getAsInt() == p.x()
                            && e.get(2).getAsInt() == p.z() && e.get(3).getAsInt() == p.rotation();
                    }
                    if (!same) wrong.add(kind.getKey() + " seed " + seed.getKey()
                        + " differs from the tool's plan");
                }
            }
            if (root.has(VILLAGE_PATHS)) {
                for (var seed : root.getAsJsonObject(VILLAGE_PATHS).entrySet()) {
                    // Only the dorf paths are compared point by point; stripe village paths are
                    // not stored.
                    List<int[][]> paths = plan("dorf", Long.parseLong(seed.getKey()), table).paths();
                    JsonArray expected = seed.getValue().getAsJsonArray();
                    boolean same = expected.size() == paths.size();
                    for (int i = 0; same && i < paths.size(); i++) {
                        JsonArray line = expected.get(i).getAsJsonArray();
                        same = line.size() == paths.get(i).length;
                        for (int k = 0; same && k < line.size(); k++) {
                            JsonArray pt = line.get(k).getAsJsonArray();
                            same = pt.get(0).getAsInt() == paths.get(i)[k][0]
                                && pt.get(1).getAsInt() == paths.get(i)[k][1];
                        }
                    }
                    if (!same) wrong.add("village paths seed " + seed.getKey() + " differ from the tool's");
                }
            } else wrong.add(PLANS + " holds no village paths");
            wrong.addAll(villageRules(table));
            wrong.addAll(hamletRules(table));
            wrong.addAll(techRules(table));
            // Each fixed post has a structure set and always plans its own form.
            Map<Integer, List<String>> kinds = Map.of(
                0, List.of("wachturm", "zelt"),
                1, List.of("funkturm", "leitstand"),
                2, List.of("wachturm", "zelt", "zelt"));
            for (var post : FIXED_POSTS.entrySet()) {
                // Turns "dmzsparking:vegeta_nordpass" into "vegeta_nordpass", the structure set
                // file name.
                String set = post.getKey().substring(post.getKey().indexOf(':') + 1);
                if (DMZSparking.class.getResource("/data/dmzsparking/worldgen/structure_set/"
                        + set + ".json") == null) {
                    wrong.add("fixed post " + set + " has no structure set");
                }
                // 64 seeds spread by one fixed multiplier; the first mismatch for a post is
                // reported and the rest are skipped.
                for (long seed = 1; seed <= 64; seed += 1) {
                    List<String> kindsOf = plan("aussenposten", seed * -7046029254386353131L,
                            table, VillagePlan.DRY, post.getValue()).parts()
                        .stream().map(Part::name).toList();
                    if (!kindsOf.equals(kinds.get(post.getValue()))) {
                        wrong.add("fixed post " + set + " seed " + seed + " is " + kindsOf
                            + ", not " + kinds.get(post.getValue()));
                        break;
                    }
                }
            }
            // Every element named in the table needs a template of the same name.
            for (String name : table.keySet()) {
                if (DMZSparking.class.getResource("/data/dmzsparking/structures/vegeta_orte/"
                        + name + ".nbt") == null) {
                    wrong.add("template " + name + " is missing");
                }
            }
            // Rotation q must turn the doorway of every room to side q.
            List<String> roomed = new ArrayList<>(List.of(HOMES));
            roomed.addAll(List.of(SUPPLY));
            roomed.addAll(List.of(WORKSHOP));
            roomed.addAll(List.of("zelt", "leitstand", "schuppen", "wachturm", "funkturm",
                TECH_SUPPLY));
            roomed.addAll(List.of(TECH_HOMES));
            for (String name : roomed) {
                Element e = table.get(name);
                if (e == null || e.doors().isEmpty()) {
                    wrong.add(name + " has no doorway in the element table");
                    continue;
                }
                int[] d = e.doors().get(0);
                for (int r = 0; r < 4; r++) {
                    int[] f = {d[2], d[3]};
                    // Each pass turns the facing step a quarter towards +z, (x, z) to (-z, x): a
                    // doorway facing (0, 1) turned 3 times goes (-1, 0), (0, -1), (1, 0), which is
                    // side 0.
                    for (int q = 0; q < turn(table, name, r); q++) f = new int[]{-f[1], f[0]};
                    if (f[0] != DOOR[r][0] || f[1] != DOOR[r][1]) {
                        wrong.add(name + ": placed for side " + r + ", its doorway faces "
                            + f[0] + "," + f[1]);
                    }
                }
            }
        } catch (Exception e) {
            wrong.add("plans unreadable: " + e);
        }
        return wrong;
    }

    /** Checks 40 village seeds: a dry arrangement exists, it keeps the village rules, the same
     * seed gives the same village, and on the water stripe no part stands in the water. At
     * most ten findings. */
    static List<String> villageRules(Map<String, Element> table) {
        List<String> wrong = new ArrayList<>();
        // A fixed seed source makes the 40 sampled seeds the same on every run.
        java.util.Random seeds = new java.util.Random(19102026);
        int whole = 0, none = 0, moved = 0;
        for (int i = 0; i < 40; i++) {
            long seed = seeds.nextLong();
            VillagePlan.Result v = VillagePlan.plan(seed, table, VillagePlan.DRY);
            if (v == null) { wrong.add("village " + seed + ": no arrangement on dry ground"); continue; }
            wrong.addAll(VillagePlan.rules(table, seed, v));
            VillagePlan.Result again = VillagePlan.plan(seed, table, VillagePlan.DRY);
            // Compares the second plan's parts fully but its paths only by count.
            if (!again.plan().parts().equals(v.plan().parts())
                    || again.plan().paths().size() != v.plan().paths().size())
                wrong.add("village " + seed + ": the same seed gave another village");
            VillagePlan.Result wet = VillagePlan.plan(seed, table, VillagePlan.STRIPE);
            if (wet == null) { none++; continue; }
            whole++;
            wrong.addAll(VillagePlan.rules(table, seed, wet));
            // A stripe plan whose parts differ from the dry plan counts as moved; the summary
            // below needs at least one whole and one moved village.
            if (!wet.plan().parts().equals(v.plan().parts())) moved++;
            for (Part p : wet.plan().parts()) if (!VillagePlan.STRIPE.dry(
                p.name(), p.x(), p.z(), p.rotation()))
                wrong.add("village " + seed + ": " + p.name() + " stands in the water stripe");
        }
        // The stripe must both leave some villages whole and move some of them.
        if (whole == 0 || moved == 0) wrong.add("water stripe: " + whole + " whole villages, "
            + moved + " moved, " + none + " none - the move to dry ground is not exercised");
        // subList returns a view of the first ten findings; the rest are dropped.
        return wrong.size() > 10 ? wrong.subList(0, 10) : wrong;
    }

    /** Checks 60 hamlet seeds: a hamlet stands on dry ground, has two to five houses, every
     * path reaches the fireplace, and on the water stripe no part or path lies in the water.
     * At most ten findings. */
    static List<String> hamletRules(Map<String, Element> table) {
        List<String> wrong = new ArrayList<>();
        java.util.Random seeds = new java.util.Random(19102027);
        int whole = 0, moved = 0;
        for (int i = 0; i < 60; i++) {
            long seed = seeds.nextLong();
            Plan dry = plan("weiler", seed, table);
            Plan wet = plan("weiler", seed, table, VillagePlan.STRIPE);
            for (Plan p : new Plan[]{dry, wet}) {
                if (p.parts().isEmpty()) {
                    // Only an empty hamlet on dry ground is a finding.
                    if (p == dry) wrong.add("hamlet " + seed + ": none on dry ground");
                    continue;
                }
                long houses = p.parts().stream().filter(x -> VillagePlan.house(x.name())).count();
                if (houses < HAMLET_MIN || houses > HAMLET_MAX)
                    wrong.add("hamlet " + seed + ": " + houses + " houses");
                // The comparisons below read the box as min x, min z, max x, max z.
                int[] fire = VillagePlan.box(table, "feuerstelle", 0, 0, 0);
                for (int[][] path : p.paths()) {
                    int[] e = path[path.length - 1];
                    int[] first = path[0];
                    // A path reaches the fire when either end lies within 2 blocks of the box on
                    // both axes. For box [-3, -3, 3, 3], end (5, 0) gives max(-8, 2, -3, -3) = 2,
                    // which passes; the way out counts through its start at 4 blocks.
                    if (!(Math.max(Math.max(fire[0] - e[0], e[0] - fire[2]),
                            Math.max(fire[1] - e[1], e[1] - fire[3])) <= 2
                        || Math.max(Math.max(fire[0] - first[0], first[0] - fire[2]),
                            Math.max(fire[1] - first[1], first[1] - fire[3])) <= 2))
                        wrong.add("hamlet " + seed + ": a path does not reach the fireplace");
                }
                if (p == wet) {
                    whole++;
                    // Only non-empty stripe hamlets reach here, so whole counts the hamlets that
                    // survived the stripe.
                    if (!wet.parts().equals(dry.parts())) moved++;
                    for (Part q : p.parts()) if (!VillagePlan.STRIPE.dry(
                        q.name(), q.x(), q.z(), q.rotation()))
                        wrong.add("hamlet " + seed + ": " + q.name() + " stands in the water stripe");
                    for (int[][] path : p.paths()) if (!VillagePlan.dryCells(
                        VillagePlan.STRIPE, VillagePlan.cells(path)))
                        wrong.add("hamlet " + seed + ": a path runs through the water stripe");
                }
            }
        }
        if (whole == 0 || moved == 0) wrong.add("hamlet water stripe: " + whole + " whole, "
            + moved + " moved - the move to dry ground is not exercised");
        return wrong.size() > 10 ? wrong.subList(0, 10) : wrong;
    }

    /** Checks 60 tech hamlet seeds: three to five dwellings and the supply hall, every path
     * reaches the plaza and runs through no part but its own, on the water stripe no part or
     * path lies in the water, and few seeds give no hamlet on dry ground. At most ten
     * findings. */
    static List<String> techRules(Map<String, Element> table) {
        List<String> wrong = new ArrayList<>();
        java.util.Random seeds = new java.util.Random(20102026);
        int whole = 0, moved = 0, none = 0;
        for (int i = 0; i < 60; i++) {
            long seed = seeds.nextLong();
            Plan dry = plan(TECH, seed, table);
            Plan wet = plan(TECH, seed, table, VillagePlan.STRIPE);
            none += dry.parts().isEmpty() ? 1 : 0;
            for (Plan p : new Plan[]{dry, wet}) {
                if (p.parts().isEmpty()) continue;
                // Dry and stripe plans are both checked; empty stripe plans are skipped without a
                // finding.
                long houses = p.parts().stream().filter(x -> Arrays.asList(TECH_HOMES)
                    .contains(x.name())).count();
                boolean supply = p.parts().stream().anyMatch(x -> x.name().equals(TECH_SUPPLY));
                if (houses < TECH_MIN || houses > TECH_MAX || !supply)
                    wrong.add("tech hamlet " + seed + ": " + houses + " dwellings, supply hall " + supply);
                for (int k = 0; k < p.paths().size(); k++) {
                    int[][] path = p.paths().get(k);
                    // The last path is the way out and starts at the plaza; the others end there.
                    boolean way = k == p.paths().size() - 1;
                    int[] e = way ? path[0] : path[path.length - 1];
                    // 144 is 12 squared, so the plaza end must be within 12 blocks: a door path
                    // ends 9 out (81), and the way out starts 10 out (100).
                    if ((long) e[0] * e[0] + (long) e[1] * e[1] > 144)
                        wrong.add("tech hamlet " + seed + ": a path does not reach the plaza");
                    // Path k belongs to part k + 1; it may touch only that part and the plaza.
                    Set<Long> cells = VillagePlan.cells(path);
                    // The way out may touch no part but the plaza; a door path may also touch its
                    // own part.
                    for (int j = 0; j < p.parts().size(); j++)
                        if (!p.parts().get(j).name().equals(TECH_PLAZA) && (way || j != k + 1)
                                && VillagePlan.hits(VillagePlan.box(table, p.parts().get(j).name(),
                                    p.parts().get(j).x(), p.parts().get(j).z(),
                                    p.parts().get(j).rotation()), cells, 0))
                            wrong.add("tech hamlet " + seed + ": a path runs through " + p.parts().get(j).name());
                }
                if (p == wet) {
                    whole++;
                    if (!wet.parts().equals(dry.parts())) moved++;
                    for (Part q : p.parts()) if (!VillagePlan.STRIPE.dry(q.name(), q.x(), q.z(), q.rotation()))
                        wrong.add("tech hamlet " + seed + ": " + q.name() + " stands in the water stripe");
                    for (int[][] path : p.paths())
                        if (!VillagePlan.dryCells(VillagePlan.STRIPE, VillagePlan.cells(path)))
                            wrong.add("tech hamlet " + seed + ": a path runs through the water stripe");
                }
            }
        }
        // Empty dry plans from more than 6 of the 60 seeds, over ten percent, are a finding.
        if (none > 6) wrong.add("tech hamlet: " + none + " of 60 plans without a hamlet on dry ground");
        if (whole == 0 || moved == 0) wrong.add("tech hamlet water stripe: " + whole + " whole, "
            + moved + " moved - the move to dry ground is not exercised");
        return wrong.size() > 10 ? wrong.subList(0, 10) : wrong;
    }
}
