package com.nornelio.dmzsparking.city.people;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.city.Cities;
import com.nornelio.dmzsparking.living.CityFolk;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Which of the cities' people keep which posts, and in which houses they
 * live - worked out once per city from the city's own plan.
 *
 * <p>What decides who keeps a post is the plan: there is a shopkeeper because
 * there is a shop, officers at King Castle where the city has it, an office
 * worker because the city has offices.
 *
 * <p>Each resident gets an ordered routine: at the post, home through the
 * door, along the street, sometimes over the park.
 *
 * <p>Everything here is pure - the plan is data, and placing it in the world
 * is someone else's business.
 */
public final class CityRoster {

    public static final String SHOP = "stadt_laden";
    public static final String POLICE = "stadt_polizei";
    public static final String OFFICE = "stadt_buero";
    public static final String PARK = "stadt_park";
    public static final String YOUTH = "stadt_jugend";

    /** Every role this city's people keep. */
    public static final List<String> ROLES = List.of(
            SHOP, POLICE, OFFICE, PARK, YOUTH);

    /** The fixed sizes of the plan, mirrored here to test against them too. */
    static final int LOT = 16;
    /**
     * The ground height used when the plan gives none.
     */
    static final int GROUND = 3;
    /**
     * Two posts, each a pair of (x, z) offsets from the castle tile. Officer i takes POSTS[i % 2]
     * and stands at both of its points.
     */
    static final int[][][] POSTS = {{{-5, 41}, {-12, 41}}, {{5, 41}, {12, 41}}};
    /**
     * The z offset every officer looks toward, shared so both posts face the same line.
     */
    static final int FACE_SOUTH = 26;

    /** The King Castle tile a plan without the landmark falls back to. */
    static final int OLD_CASTLE = 224;
    /** The park's walkable posts, as offsets into a park tile. */
    static final int[][] PARK_SPOTS = {{8, 4}, {12, 8}, {8, 12}, {4, 8}};

    /**
     * The plan, as much of it as the people need: a lot's place, its kind,
     * its door, whether it is a shop, and the heights of its floors.
     */
    public record Building(int x, int z, String type, BlockPos door, boolean shop,
                           List<Integer> floors) {

        boolean holds(BlockPos p) {
            // Half-open on x and z: a lot covers x to x + 15 and z to z + 15. y is not tested, so
            // a bed on any storey belongs to the lot.
            return p.m_123341_() >= x && p.m_123341_() < x + LOT && p.m_123343_() >= z && p.m_123343_() < z + LOT;
        }
    }

    public record Street(int x, int z, String axis) {}

    /** The plan, as the people need it. */
    public record Plan(List<Building> buildings, List<Street> streets, List<int[]> parks,
                       int ground, int castleX, int castleZ) {}

    /** One worked out resident: who, in which house, how they get about. */
    public record Planned(CityFolk.Resident resident, String note) {}

    private CityRoster() {}

    /** Read a city's plan from its own resource folder. A plan that does not read is a bug in it. */
    public static Plan plan(Cities.Town town) {
        String file = town.file("plan.json");
        try (InputStream in = CityRoster.class.getResourceAsStream(file)) {
            // A missing file and an I/O error both become IllegalStateException. Malformed JSON or
            // a missing key fail as runtime exceptions too, which CityPeople.check catches.
            if (in == null) {
                throw new IllegalStateException(file + " is missing");
            }
            return parse(JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException(file + " could not be read", e);
        }
    }

    /** The plan out of its JSON. */
    static Plan parse(JsonObject root) {
        List<Building> buildings = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray("buildings")) {
            JsonObject b = e.getAsJsonObject();
            List<Integer> floors = new ArrayList<>();
            b.getAsJsonArray("floors").forEach(f -> floors.add(f.getAsInt()));
            JsonArray d = b.getAsJsonArray("door");
            // Only "shop", "ground" and "landmarks" are optional; every other key read here must
            // be present.
            buildings.add(new Building(
                    b.getAsJsonArray("tile").get(0).getAsInt(),
                    b.getAsJsonArray("tile").get(1).getAsInt(),
                    b.get("type").getAsString(),
                    new BlockPos(d.get(0).getAsInt(), d.get(1).getAsInt(), d.get(2).getAsInt()),
                    b.has("shop") && b.get("shop").getAsBoolean(),
                    List.copyOf(floors)));
        }
        List<Street> streets = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray("streets")) {
            JsonObject s = e.getAsJsonObject();
            streets.add(new Street(s.getAsJsonArray("tile").get(0).getAsInt(),
                    s.getAsJsonArray("tile").get(1).getAsInt(), s.get("axis").getAsString()));
        }
        List<int[]> parks = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray("parks")) {
            parks.add(new int[]{e.getAsJsonArray().get(0).getAsInt(),
                                 e.getAsJsonArray().get(1).getAsInt()});
        }
        // Without a king_castle landmark both coordinates fall back to OLD_CASTLE. If there are
        // several, the last one wins.
        int castleX = OLD_CASTLE;
        int castleZ = OLD_CASTLE;
        if (root.has("landmarks")) {
            for (JsonElement e : root.getAsJsonArray("landmarks")) {
                JsonObject l = e.getAsJsonObject();
                if ("king_castle".equals(l.get("type").getAsString())) {
                    castleX = l.getAsJsonArray("tile").get(0).getAsInt();
                    castleZ = l.getAsJsonArray("tile").get(1).getAsInt();
                }
            }
        }
        return new Plan(List.copyOf(buildings), List.copyOf(streets), List.copyOf(parks),
                root.has("ground") ? root.get("ground").getAsInt() : GROUND, castleX, castleZ);
    }

    /**
     * How many of each role this city keeps, for a given setting.
     *
     * <p>Shops keep first and all - each needs its keeper - then the city's
     * own posts (two officers only where its King Castle is), then the
     * offices, the park and its youth, and whatever is left goes, round
     * robin, to the offices and then the park and its youth, because those
     * are the places that actually have places.
     */
    static Map<String, Integer> counts(Plan plan, int cap, boolean castle) {
        int shops = 0;
        int offices = 0;
        int flats = 0;
        for (Building b : plan.buildings()) {
            shops += b.shop() ? 1 : 0;
            offices += "office".equals(b.type()) ? 1 : 0;
            flats += "flats".equals(b.type()) ? 1 : 0;
        }
        // Indexed in ROLES order, which must match. Youth are counted off flats, not parks. For
        // example, 9 offices give 3 office workers, 5 parks give 2 park people, and 17 flats give
        // 3 youth.
        int[] wanted = {
                shops,
                castle ? 2 : 0,
                ceil(offices, 4),
                ceil(plan.parks().size(), 4),
                plan.parks().isEmpty() ? 0 : ceil(flats, 8)
        };
        Map<String, Integer> out = new LinkedHashMap<>();
        // A negative cap counts as zero.
        int left = Math.max(0, cap);
        for (int i = 0; i < ROLES.size(); i++) {
            // Filled in ROLES order, so a small cap is spent on shops first: cap 5 with 7 shops
            // gives 5 shopkeepers and nobody else.
            int n = Math.min(wanted[i], left);
            out.put(ROLES.get(i), n);
            left -= n;
        }
        // the leftovers round robin over whatever the plan actually gives them a reason for
        List<String> extra = new ArrayList<>();
        if (offices > 0) {
            extra.add(OFFICE);
        }
        if (!plan.parks().isEmpty()) {
            extra.add(PARK);
            extra.add(YOUTH);
        }
        // With extra = [OFFICE, PARK, YOUTH] and 4 left, offices get 2 and park and youth 1 each.
        // With no offices and no parks the leftovers are dropped, so the total can fall short of
        // the cap.
        for (int i = 0; left > 0 && !extra.isEmpty(); i++, left--) {
            out.merge(extra.get(i % extra.size()), 1, Integer::sum);
        }
        return out;
    }

    private static int ceil(int n, int per) {
        // Rounds up for n >= 0: ceil(0, 4) = 0, ceil(5, 4) = 2.
        return (n + per - 1) / per;
    }

    /**
     * The city's people, for a setting over the plan's beds.
     *
     * <p>One shopkeeper per shop, two officers at King Castle, then offices
     * and the park, each role spread over its places so two keepers do not
     * stand in one door. Each is given the free bed nearest their work, the
     * door of the house it is in, and a spot on the nearest sidewalk.
     */
    public static List<Planned> roster(Plan plan, List<BlockPos> beds, int cap, boolean castle) {
        // Every role is put in the map by counts, so the unboxing below never meets a missing key.
        Map<String, Integer> counts = counts(plan, cap, castle);
        List<Building> shops = plan.buildings().stream().filter(Building::shop).toList();
        List<Building> offices = plan.buildings().stream().filter(b -> "office".equals(b.type())).toList();
        List<BlockPos> free = new ArrayList<>(beds);
        List<Planned> out = new ArrayList<>();
        for (String role : ROLES) {
            int n = counts.get(role);
            for (int i = 0; i < n; i++) {
                List<CityFolk.Spot> spots = new ArrayList<>();
                // the work, spread over its places; the bed follows it
                BlockPos from;
                String work;
                switch (role) {
                    case SHOP, OFFICE -> {
                        Building b = SHOP.equals(role)
                                ? shops.get(i) : spread(offices, i, n);
                        // the keeper stands on the street in front of their door
                        from = front(b);
                        spots.add(new CityFolk.Spot("@arbeit", from, b.door()));
                        work = b.type() + " " + b.x() + "," + b.z();
                    }
                    case POLICE -> {
                        // Officers 0 and 1 take different posts; a third would share the first
                        // post.
                        int[][] post = POSTS[i % POSTS.length];
                        from = new BlockPos(plan.castleX() + post[0][0], plan.ground(),
                                plan.castleZ() + post[0][1]);
                        for (int[] p : post) {
                            spots.add(new CityFolk.Spot("@arbeit",
                                    new BlockPos(plan.castleX() + p[0], plan.ground(), plan.castleZ() + p[1]),
                                    new BlockPos(plan.castleX() + p[0], plan.ground(), plan.castleZ() + FACE_SOUTH)));
                        }
                        work = "King Castle's gate";
                    }
                    default -> {
                        int[] park = spread(plan.parks(), i, n);
                        // out.size() as k cycles the park posts over the whole roster, so
                        // consecutive park people stand at different posts.
                        from = parkSpot(plan, park, out.size());
                        work = "park " + park[0] + "," + park[1];
                    }
                }
                // Beds are taken greedily in roster order, so shopkeepers choose first and later
                // roles get what is left. With no free bed, nearest returns null, nothing is
                // removed and the resident has no home.
                BlockPos bed = nearest(free, from);
                free.remove(bed);
                // A bed outside every lot gives no home building, so there is no home spot and the
                // sidewalk is looked for near work.
                Building home = bed == null ? null : owner(plan, bed);
                BlockPos street = home != null ? front(home) : from;
                if (home != null) {
                    spots.add(new CityFolk.Spot("@wohnen", front(home), home.door()));
                }
                // a spot on the sidewalk nearest home, or nearest work without a home
                CityFolk.Spot walk = sidewalk(plan, street);
                if (walk != null) {
                    spots.add(walk);
                }
                // Shopkeepers and officers get no park spot. Office workers walk to a park post;
                // park people and youth stay at their own spot, facing the park's middle at offset
                // (8, 8).
                if (!SHOP.equals(role) && !POLICE.equals(role)) {
                    int[] park = nearestPark(plan, from);
                    if (park != null) {
                        BlockPos at = OFFICE.equals(role)
                                ? parkSpot(plan, park, out.size()) : from;
                        spots.add(new CityFolk.Spot("@park", at,
                                new BlockPos(park[0] + 8, plan.ground(), park[1] + 8)));
                    }
                }
                out.add(new Planned(new CityFolk.Resident(role, bed, List.copyOf(spots)),
                        role + " at " + work + ", "
                        + (home == null ? "no bed" : "home " + home.type()
                                + " " + home.x() + "," + home.z()
                                + " storey " + storey(home, bed.m_123342_()))));
            }
        }
        return out;
    }

    /** The i-th of n spread evenly over the list's places. */
    static <T> T spread(List<T> list, int i, int n) {
        // The index is i * size / n, computed in long so the product cannot overflow int. For
        // example, 3 people over 8 places take places 0, 2 and 5. max(1, n) guards n = 0, but the
        // list itself must not be empty.
        return list.get((int) ((long) i * list.size() / Math.max(1, n)));
    }

    /**
     * The spot before a door - two blocks out from it, on the side away from
     * the lot's middle.
     */
    static BlockPos front(Building b) {
        // 7.5 is the middle of a 16-block lot, and a tie goes to the z axis. A lot at (40, 40)
        // with its door at (48, y, 53) gives dx 0.5 and dz 5.5, so the spot is (48, y, 55).
        double dx = b.door().m_123341_() - (b.x() + 7.5);
        double dz = b.door().m_123343_() - (b.z() + 7.5);
        return Math.abs(dz) >= Math.abs(dx)
                ? b.door().m_7918_(0, 0, dz < 0 ? -2 : 2)
                : b.door().m_7918_(dx < 0 ? -2 : 2, 0, 0);
    }

    /** Which storey a bed is on, counted from the floors the plan builds. */
    static int storey(Building b, int y) {
        int storey = 0;
        for (int i = 0; i < b.floors().size(); i++) {
            // Counts the floors at or below y: with floors [8, 12, 16], y 3 gives 0, y 12 gives 2
            // and y 20 gives 3.
            if (b.floors().get(i) <= y) {
                storey = i + 1;
            }
        }
        return storey;
    }

    /** A park's walkable posts, cycled so two people do not share a post. */
    static BlockPos parkSpot(Plan plan, int[] park, int k) {
        // floorMod keeps any k, negative included, within the four posts.
        int[] s = PARK_SPOTS[Math.floorMod(k, PARK_SPOTS.length)];
        return new BlockPos(park[0] + s[0], plan.ground(), park[1] + s[1]);
    }

    /** The nearest of the beds; among equally near ones, the one closest in height. */
    static BlockPos nearest(List<BlockPos> beds, BlockPos from) {
        BlockPos best = null;
        long bestD = Long.MAX_VALUE;
        for (BlockPos b : beds) {
            // Height is weighted 1 against 1000 for distance, so it only breaks ties while the
            // height difference stays under 1000. On equal scores the earlier bed in the list
            // wins.
            long d = b.m_123333_(from) * 1000L + Math.abs(b.m_123342_() - from.m_123342_());
            if (d < bestD) {
                best = b;
                bestD = d;
            }
        }
        return best;
    }

    /** The house a place belongs to. */
    static Building owner(Plan plan, BlockPos bed) {
        for (Building b : plan.buildings()) {
            if (b.holds(bed)) {
                return b;
            }
        }
        return null;
    }

    /**
     * A spot on the sidewalk of the street tile nearest to a place, on the
     * place's side of it, facing the street's middle. Crossings are skipped.
     */
    static CityFolk.Spot sidewalk(Plan plan, BlockPos near) {
        Street best = null;
        long bestD = Long.MAX_VALUE;
        for (Street s : plan.streets()) {
            if ("crossing".equals(s.axis())) {
                continue;
            }
            long d = new BlockPos(s.x() + LOT / 2, plan.ground(), s.z() + LOT / 2).m_123333_(near);
            if (d < bestD) {
                best = s;
                bestD = d;
            }
        }
        // Reached when there are no streets, or only crossings; the resident then gets no sidewalk
        // spot.
        if (best == null) {
            return null;
        }
        BlockPos middle = new BlockPos(best.x() + LOT / 2, plan.ground(), best.z() + LOT / 2);
        // The stand is 1 or LOT - 2 (14) blocks in from the tile edge, on the side of the place.
        // For a street tile at z 32 and a place at z 35 (below the middle at 40), it is z 33.
        BlockPos stand = "x".equals(best.axis())
                // a street along x runs east-west: its sidewalks lie at the tile's north and south edges
                ? new BlockPos(best.x() + LOT / 2, plan.ground(),
                        best.z() + (near.m_123343_() < best.z() + LOT / 2 ? 1 : LOT - 2))
                : new BlockPos(best.x() + (near.m_123341_() < best.x() + LOT / 2 ? 1 : LOT - 2),
                        plan.ground(), best.z() + LOT / 2);
        return new CityFolk.Spot("@gehweg", stand, middle);
    }

    /** The closest park to a place. */
    static int[] nearestPark(Plan plan, BlockPos near) {
        int[] best = null;
        long bestD = Long.MAX_VALUE;
        for (int[] p : plan.parks()) {
            long d = new BlockPos(p[0] + LOT / 2, plan.ground(), p[1] + LOT / 2).m_123333_(near);
            if (d < bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    /** A bed's head: the block itself, or the block its foot faces. */
    static BlockPos head(BlockPos at, boolean isHead, Direction facing) {
        return isHead ? at : at.m_121945_(facing);
    }

    /** Checks the roster against Central City's plan; returns what is wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        Plan plan;
        try {
            plan = plan(com.nornelio.dmzsparking.city.Cities.CENTRAL_CITY);
        } catch (RuntimeException e) {
            return List.of("the city's plan does not read: " + e.getMessage());
        }
        // the spot before an entrance is two out from the door, whatever the side
        Building lot = new Building(40, 40, "dome_house", new BlockPos(48, GROUND, 53), false, List.of(8));
        if (!new BlockPos(48, GROUND, 55).equals(front(lot))
                || !new BlockPos(48, GROUND, 40).equals(front(
                        new Building(40, 40, "x", new BlockPos(48, GROUND, 42), false, List.of())))
                || !new BlockPos(56, GROUND, 48).equals(front(
                        new Building(40, 40, "x", new BlockPos(54, GROUND, 48), false, List.of())))) {
            wrong.add("the spot before a door is not two out from the lot's middle");
        }
        // a bed's head is read from its own foot and its facing
        if (!new BlockPos(2, GROUND, 9).equals(head(new BlockPos(2, GROUND, 10), false, Direction.NORTH))
                || !new BlockPos(2, GROUND, 10).equals(head(new BlockPos(2, GROUND, 10), true, Direction.NORTH))) {
            wrong.add("a bed's head is not read off its foot and facing");
        }
        // the storey is the floor the bed stands on, read off the plan
        if (storey(new Building(0, 0, "flats", BlockPos.f_121853_, false, List.of(8, 12, 16)), 3) != 0
                || storey(new Building(0, 0, "flats", BlockPos.f_121853_, false, List.of(8, 12, 16)), 12) != 2) {
            wrong.add("a bed's storey is not read off the plan's floors");
        }
        // beds: one per building that is not an office
        List<BlockPos> beds = new ArrayList<>();
        for (Building b : plan.buildings()) {
            if (!"office".equals(b.type())) {
                beds.add(b.door().m_7918_(0, 0, -2));
            }
        }
        long shops = plan.buildings().stream().filter(Building::shop).count();
        Map<String, Integer> counts = counts(plan, 41, true);
        List<Planned> all = roster(plan, beds, 41, true);
        // more people than the plan has seats: the setting wins
        Map<String, Integer> more = counts(plan, 120, true);
        // Reaching 120 needs the plan to have offices or parks to take the leftovers.
        if (more.values().stream().mapToInt(Integer::intValue).sum() != 120
                || more.get(SHOP) != shops || more.get(POLICE) != 2
                || roster(plan, beds, 120, true).size() != 120
                || counts(plan, 41, false).get(POLICE) != 0) {
            wrong.add("a higher setting does not fill the city past its plan, or a city without King Castle gets officers ("
                    + more + ")");
        }
        if (shops == 0 || counts.get(SHOP) != shops || counts.get(POLICE) != 2
                || all.size() > 41 || all.isEmpty()) {
            wrong.add("the roster does not keep every shop and two officers within the cap (" + counts + ")");
        }
        // the whole city: every resident's routine stays on the city's ground
        int edge = plan.streets().stream().mapToInt(s -> Math.max(s.x(), s.z())).max().orElse(0) + LOT;
        Set<BlockPos> shopFronts = new HashSet<>();
        // one person per bed
        Set<BlockPos> taken = new HashSet<>();
        for (Planned p : all) {
            CityFolk.Resident r = p.resident();
            // && binds tighter than ||: an empty routine always fails, and otherwise the first
            // spot must be at work unless the role is PARK or YOUTH.
            if (r.spots().isEmpty() || !"@arbeit".equals(r.spots().get(0).part())
                    && !PARK.equals(r.role()) && !YOUTH.equals(r.role())) {
                wrong.add(r.role() + " does not start at their work");
            }
            if (r.home() != null && !taken.add(r.home())) {
                wrong.add("two of the city's people share the bed at " + r.home().m_123344_());
            }
            if (r.home() != null && r.spots().stream().noneMatch(s -> "@wohnen".equals(s.part()))) {
                wrong.add(r.role() + " has a bed but no door to go home to");
            }
            // every shop its own keeper
            if (SHOP.equals(r.role())) {
                shopFronts.add(r.spots().get(0).stand());
            }
            for (CityFolk.Spot s : r.spots()) {
                if (s.stand().m_123342_() != plan.ground() || s.stand().m_123341_() < 0
                        || s.stand().m_123343_() < 0 || s.stand().m_123341_() >= edge
                        || s.stand().m_123343_() >= edge) {
                    wrong.add(r.role() + " has a spot off the city's ground at " + s.stand().m_123344_());
                }
            }
        }
        if (shopFronts.size() != shops) {
            wrong.add("not every shop has its own keeper at its door ("
                    + shopFronts.size() + " of " + shops + ")");
        }
        // the count stays the setting: declare fewer people and fewer come
        Map<String, Integer> small = counts(plan, 5, true);
        if (small.get(SHOP) != Math.min(5, shops)
                || small.values().stream().mapToInt(Integer::intValue).sum() != 5
                || counts(plan, 0, true).values().stream().anyMatch(v -> v != 0)) {
            wrong.add("a smaller cap does not keep the shops first");
        }
        // the police posts name no tile under the two scenes
        for (int[][] post : POSTS) {
            for (int[] p : post) {
                // Flags any post within 6 blocks of the castle's x and with a z offset from 32 to
                // 40.
                if (Math.abs(p[0]) < 7 && Math.abs(p[1] - 36) < 5) {
                    wrong.add("a police post stands on the scenes' square");
                }
            }
        }
        return wrong;
    }
}
