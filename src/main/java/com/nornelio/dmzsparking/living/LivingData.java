package com.nornelio.dmzsparking.living;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The residents of a world: their places, the people, their roles and what they do,
 * read per dimension from the bundled JSON data.
 */
public final class LivingData {
    private LivingData() {}

    static final String ACT_SPAR   = "sparring";
    static final String ACT_KATA   = "kata";
    static final String ACT_REST   = "rast";
    static final String ACT_WORK   = "arbeit";
    static final String ACT_MEET   = "treffen";
    static final String ACT_PATROL = "wache";
    static final String ACT_WATCH  = "zuschauen";

    /** Visiting: the only act that needs no place. */
    static final String ACT_VISIT = "besuch";

    /** How a place is used. */
    enum Kind {
        /** Two stances on either side of a centre. */
        PAIR,
        /** A row of spots, each with a target. */
        ROW,
        /** One or more spots, each with a target. */
        POINT
    }

    /**
     * A place, belonging to a group of places.
     *
     * <p>A pair has a {@code centre} and two stances one block to either side of it along X
     * or Z; the other kinds list their spots in {@code stands} and what is looked at from
     * each in {@code targets}.</p>
     */
    record Place(String id, String group, Kind kind, BlockPos centre, boolean alongX,
                 Vec3 view, List<BlockPos> stands, List<BlockPos> targets,
                 boolean plants, boolean open, boolean passBy) {

        /** A place that is not a pass-by point. */
        Place(String id, String group, Kind kind, BlockPos centre, boolean alongX, Vec3 view,
              List<BlockPos> stands, List<BlockPos> targets, boolean plants, boolean open) {
            this(id, group, kind, centre, alongX, view, stands, targets, plants, open, false);
        }

        /** One of the two stances beside the centre: side 0 before it, any other after it. */
        BlockPos stance(int side) {
            // Side 0 gives -1 and every other value +1. With centre x=10 along X, stance(0) is at
            // x=9 and stance(1) at x=11, which probe requires to be two blocks apart.
            int d = side == 0 ? -1 : 1;
            return alongX ? centre.m_7918_(d, 0, 0) : centre.m_7918_(0, 0, d);
        }

        /** The block to walk to: the centre, or else the first spot. */
        BlockPos where() {
            // A place without a centre needs at least one spot, or get(0) throws; probe flags
            // non-pair places with no spots.
            return centre != null ? centre : stands.get(0);
        }
    }

    /**
     * A person.
     *
     * <p>{@code nameKey} is an explicit language key for the name, {@code look} a fixed
     * appearance, {@code home} an own bed, {@code takesOver} the id of the person this one
     * succeeds, and {@code nightWatch} whether the person keeps a night watch.</p>
     */
    record Person(String id, String role, String skin, String partner, int tint, float size,
                  String body, String settlement, String nameKey, SaiyanLook look,
                  boolean sheltered, net.minecraft.core.BlockPos home, String takesOver,
                  boolean nightWatch, Origin origin) {

        /** A person from the data, without home, successor role or night watch. */
        Person(String id, String role, String skin, String partner, int tint, float size,
               String body, String settlement, String nameKey, SaiyanLook look,
               boolean sheltered) {
            this(id, role, skin, partner, tint, size, body, settlement, nameKey, look, sheltered,
                    null, null, false, Origin.DATA);
        }

        /** The same person with another id, role, partner, home and origin; takes over nobody. */
        Person as(String newId, String newRole, String newPartner,
                  net.minecraft.core.BlockPos newHome, Origin newOrigin) {
            // The copy never takes over anybody, but it keeps the night watch of the original.
            return new Person(newId, newRole, skin, newPartner, tint, size, body, settlement,
                    nameKey, look, sheltered, newHome, null, nightWatch, newOrigin);
        }

        /** Whether this one leads: no partner, or the smaller id of the two. */
        boolean leads() {
            // Of a mutual pair exactly one leads, by string order: with ids "a1" and "b2", "a1"
            // leads. Two equal ids make neither lead, and probe reports that.
            return partner == null || id.compareTo(partner) < 0;
        }

        /** A person with a Namekian body. */
        boolean namekian() {
            return "namek".equals(body);
        }
    }

    /** Where a person comes from: the data, a guest, or a site's crew. */
    enum Origin { DATA, GUEST, SITE }

    /**
     * One step of a role's routine: an act at a place or group, with an optional work and
     * partner, lasting between the given seconds.
     *
     * @param pendulum whether the round runs back along itself ({@code runde: pendel})
     */
    record Step(String act, String place, String work, String with,
                int minSeconds, int maxSeconds, boolean pendulum) {}

    /**
     * A role: its steps, where it goes in reaction to events, its voice and outfit.
     *
     * <p>{@code template}: a role for recurring places only, not for persons of the data.</p>
     */
    record Role(String id, List<Step> steps, Map<String, String> reactions, String voice,
                String outfit, boolean template) {

        /** A role that is no template. */
        Role(String id, List<Step> steps, Map<String, String> reactions, String voice,
             String outfit) {
            this(id, steps, reactions, voice, outfit, false);
        }
    }

    /** A settlement and how many people may live in it at most. */
    record Settlement(String id, int most) {}

    /** The people each place of a recurring kind brings. */
    record SiteCrew(String kind, int places, List<SiteMember> members) {}

    record SiteMember(String role, boolean needsHome) {}

    /** How many guests a world takes, and their beds. */
    record Guests(int count, List<BlockPos> beds) {
        static final Guests NONE = new Guests(0, List.of());
    }

    /** The complete picture of one world. */
    record World(Map<String, Place> places, Map<String, List<Place>> groups,
                 List<Person> persons, Map<String, Role> roles, String body, String speech,
                 Map<String, Settlement> settlements, SaiyanLook.Frame looks,
                 Guests guests, Map<String, SiteCrew> crews) {

        /** A Namekian world without speech, settlements or looks. */
        World(Map<String, Place> places, Map<String, List<Place>> groups,
              List<Person> persons, Map<String, Role> roles) {
            // Guests and crews come out as Guests.NONE and empty through the constructor below.
            this(places, groups, persons, roles, "namek", null, Map.of(), null);
        }

        /** A world without guests or crews. */
        World(Map<String, Place> places, Map<String, List<Place>> groups,
              List<Person> persons, Map<String, Role> roles, String body, String speech,
              Map<String, Settlement> settlements, SaiyanLook.Frame looks) {
            this(places, groups, persons, roles, body, speech, settlements, looks,
                    Guests.NONE, Map.of());
        }

        /** The person who takes over the given one, or null. */
        Person successorOf(String id) {
            // The id must not be null. The first successor in list order is returned.
            for (Person p : persons) if (id.equals(p.takesOver())) return p;
            return null;
        }

        /** A place by id, or — if no place stands by that name — a group. */
        List<Place> resolve(String placeOrGroup) {
            // A place id shadows a group with the same name.
            if (placeOrGroup == null) return List.of();
            Place one = places.get(placeOrGroup);
            return one != null ? List.of(one) : groups.getOrDefault(placeOrGroup, List.of());
        }

        /** The person with this id, or null. */
        Person person(String id) {
            for (Person p : persons) if (p.id().equals(id)) return p;
            return null;
        }
    }

    static final Set<String> ACTS  = Set.of(ACT_SPAR, ACT_KATA, ACT_REST, ACT_WORK,
            ACT_MEET, ACT_PATROL, ACT_WATCH, ACT_VISIT);

    /** The known kinds of work. */
    static final Set<String> WORKS = Set.of("beet", "giessen", "schiff", "wasser", "abgeben",
            "abholen", "markt", "kisten", "wartung", "werk", "analyse");

    /** Reaction key: a player spars. */
    static final String WHEN_PLAYER_SPARS = "spieler_sparring";
    static final String BODY_NAMEK  = "namek";
    static final String BODY_SAIYAN = "saiyajin";
    static final String BODY_HUMAN = "mensch";

    /** The most people one world may hold. */
    static final int MOST_PER_WORLD = 44;

    /**
     * Empty results are cached too, so a missing or unreadable file is read once and never
     * retried. computeIfAbsent on this map reads each dimension at most once, even under
     * concurrent calls.
     */
    private static final Map<ResourceKey<Level>, Optional<World>> CACHE =
            new ConcurrentHashMap<>();

    /** Worlds with extra persons, places and roles merged in. */
    private static final Map<ResourceKey<Level>, World> EXTENDED = new ConcurrentHashMap<>();

    /** The world of a dimension, extended where it has been extended. */
    static Optional<World> of(ResourceKey<Level> dimension) {
        // An extension, where one exists, takes the place of the base world entirely.
        World w = EXTENDED.get(dimension);
        return w != null ? Optional.of(w) : base(dimension);
    }

    /** The world as read from the bundled data, without extensions. */
    static Optional<World> base(ResourceKey<Level> dimension) {
        return CACHE.computeIfAbsent(dimension, d -> read("/data/dmzsparking/living/"
                + d.m_135782_().m_135827_() + "/" + d.m_135782_().m_135815_() + ".json"));
    }

    /**
     * Merges extra persons, places and roles into a dimension's world. With all three empty
     * the extension is removed again.
     */
    static void extend(ResourceKey<Level> dimension, List<Person> persons,
                       List<Place> places, List<Role> roles) {
        World base = base(dimension).orElse(null);
        // Without a base world there is nothing to merge into, and the call does nothing.
        if (base == null) return;
        if (persons.isEmpty() && places.isEmpty() && roles.isEmpty()) {
            EXTENDED.remove(dimension);
            return;
        }
        // Each call replaces the earlier extension; additions are always merged onto the base,
        // never onto a previous extension.
        EXTENDED.put(dimension, merged(base, persons, places, roles));
    }

    /** The base world with the given additions; ids the base already knows keep the base's entry. */
    static World merged(World base, List<Person> persons, List<Place> places, List<Role> roles) {
        Map<String, Place> allPlaces = new java.util.LinkedHashMap<>(base.places());
        Map<String, List<Place>> groups = new java.util.HashMap<>();
        // Copies the lists so that appending never touches the base world's unmodifiable lists.
        base.groups().forEach((g, list) -> groups.put(g, new ArrayList<>(list)));
        for (Place place : places) {
            // The first entry for an id wins, whether it comes from the base or an earlier
            // addition. A rejected place is also kept out of its group, so groups only hold places
            // that are in the map.
            if (allPlaces.putIfAbsent(place.id(), place) == null) {
                groups.computeIfAbsent(place.group(), g -> new ArrayList<>()).add(place);
            }
        }
        Map<String, List<Place>> frozen = new java.util.HashMap<>();
        groups.forEach((g, list) -> frozen.put(g, List.copyOf(list)));
        List<Person> all = new ArrayList<>(base.persons());
        Set<String> ids = new java.util.HashSet<>();
        base.persons().forEach(p -> ids.add(p.id()));
        for (Person person : persons) {
            // Duplicate ids among the additions are dropped as well; duplicates already in the
            // base are copied as they are.
            if (ids.add(person.id())) all.add(person);
        }
        Map<String, Role> allRoles = new java.util.HashMap<>(base.roles());
        roles.forEach(r -> allRoles.putIfAbsent(r.id(), r));
        // Map.copyOf rejects null keys and values, so every added place needs an id and a group.
        return new World(Map.copyOf(allPlaces), Map.copyOf(frozen), List.copyOf(all),
                Map.copyOf(allRoles), base.body(), base.speech(), base.settlements(),
                base.looks(), base.guests(), base.crews());
    }

    /** Drops all extensions. */
    static void forgetExtensions() {
        EXTENDED.clear();
    }

    /** Reads and parses one world description; empty when it is missing or could not be read. */
    static Optional<World> read(String path) {
        try (var in = LivingData.class.getResourceAsStream(path)) {
            if (in == null) return Optional.empty();
            var root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            World world = parse(root);
            DMZSparking.LOGGER.info("[Living] {}: {} places, {} people, {} roles.",
                    path, world.places().size(), world.persons().size(), world.roles().size());
            return Optional.of(world);
        } catch (Exception e) {
            DMZSparking.LOGGER.error("[Living] {} could not be read - nobody lives there: {}",
                    path, e.toString());
            return Optional.empty();
        }
    }

    /** Turns the structure of one world description into a world. */
    static World parse(JsonObject root) {
        Map<String, Place> places = new java.util.LinkedHashMap<>();
        Map<String, List<Place>> groups = new java.util.HashMap<>();
        for (var e : root.getAsJsonObject("orte").entrySet()) {
            var o = e.getValue().getAsJsonObject();
            String kindName = o.get("art").getAsString();
            // Any kind other than "paar" or "reihe", a misspelt one included, becomes POINT.
            Kind kind = kindName.equals("paar") ? Kind.PAIR
                    : kindName.equals("reihe") ? Kind.ROW : Kind.POINT;
            // A missing "achse" means along X; any value other than "x" means along Z.
            Place place = new Place(e.getKey(),
                    o.get("gruppe").getAsString(),
                    kind,
                    o.has("mitte") ? pos(o.getAsJsonArray("mitte")) : null,
                    !o.has("achse") || o.get("achse").getAsString().equals("x"),
                    o.has("blick")
                            ? net.minecraft.world.phys.Vec3.m_82539_(pos(o.getAsJsonArray("blick")))
                            : null,
                    o.has("stehen") ? positions(o.getAsJsonArray("stehen")) : List.of(),
                    o.has("ziel") ? positions(o.getAsJsonArray("ziel")) : List.of(),
                    o.has("pflanzen") && o.get("pflanzen").getAsBoolean(),
                    o.has("offen") && o.get("offen").getAsBoolean(),
                    o.has("vorbei") && o.get("vorbei").getAsBoolean());
            places.put(place.id(), place);
            // Each group lists its places in the order they appear under "orte".
            groups.computeIfAbsent(place.group(), k -> new ArrayList<>()).add(place);
        }

        // A world without a body of its own is Namekian.
        String body = root.has("koerper") ? root.get("koerper").getAsString() : BODY_NAMEK;

        String speech = root.has("sprache") ? root.get("sprache").getAsString() : null;
        SaiyanLook.Frame looks = root.has("aussehen")
                ? SaiyanLook.Frame.parse(root.getAsJsonObject("aussehen")) : null;
        Map<String, Settlement> settlements = new java.util.LinkedHashMap<>();
        if (root.has("siedlungen")) root.getAsJsonObject("siedlungen").entrySet().forEach(e ->
                settlements.put(e.getKey(), new Settlement(e.getKey(),
                        e.getValue().getAsJsonObject().get("hoechstens").getAsInt())));

        List<Person> persons = new ArrayList<>();
        // "personen" and "rollen" are required; without them parsing throws and the world reads as
        // empty.
        for (var e : root.getAsJsonArray("personen")) {
            var o = e.getAsJsonObject();
            String id = o.get("id").getAsString();
            String role = o.get("rolle").getAsString();
            // A person may have another body than the world.
            String personBody = o.has("koerper") ? o.get("koerper").getAsString() : body;
            String nameKey = o.has("name") ? o.get("name").getAsString() : null;
            // The tint drops the first character and reads the rest as hex, so "#80FF40" gives
            // 0x80FF40. Defaults are white, size 1.0 and an empty skin.
            persons.add(new Person(id, role,
                    o.has("haut") ? o.get("haut").getAsString() : "",
                    o.has("partner") ? o.get("partner").getAsString() : null,
                    o.has("ton") ? Integer.parseInt(o.get("ton").getAsString().substring(1), 16) : 0xFFFFFF,
                    o.has("groesse") ? o.get("groesse").getAsFloat() : 1.0f,
                    personBody,
                    // Not every person lives in a settlement.
                    text(o, "siedlung"),
                    nameKey,
                    o.has("aussehen") ? SaiyanLook.fixed(o.getAsJsonObject("aussehen"), looks) : null,
                    o.has("geschuetzt") && o.get("geschuetzt").getAsBoolean(),
                    o.has("heim") ? pos(o.getAsJsonArray("heim")) : null,
                    text(o, "uebernimmt"),
                    o.has("nachtwache") && o.get("nachtwache").getAsBoolean(),
                    Origin.DATA));
        }

        Map<String, Role> roles = new java.util.HashMap<>();
        for (var e : root.getAsJsonObject("rollen").entrySet()) {
            var o = e.getValue().getAsJsonObject();
            List<Step> steps = new ArrayList<>();
            for (var s : o.getAsJsonArray("ablauf")) {
                var step = s.getAsJsonObject();
                // "sek" holds [min, max] in seconds, such as [20, 60]; probe wants min above zero
                // and not above max.
                var seconds = step.getAsJsonArray("sek");
                steps.add(new Step(step.get("tun").getAsString(),
                        text(step, "ort"), text(step, "art"), text(step, "mit"),
                        seconds.get(0).getAsInt(), seconds.get(1).getAsInt(),
                        "pendel".equals(text(step, "runde"))));
            }
            Map<String, String> reactions = new java.util.HashMap<>();
            if (o.has("reaktion")) o.getAsJsonObject("reaktion").entrySet().forEach(ev ->
                    reactions.put(ev.getKey(), ev.getValue().getAsString()));
            // Without "klick" the voice is the role's own id.
            roles.put(e.getKey(), new Role(e.getKey(), List.copyOf(steps), Map.copyOf(reactions),
                    o.has("klick") ? o.get("klick").getAsString() : e.getKey(),
                    text(o, "ausstattung"),
                    o.has("vorlage") && o.get("vorlage").getAsBoolean()));
        }
        Guests guests = Guests.NONE;
        if (root.has("gaeste")) {
            var g = root.getAsJsonObject("gaeste");
            // "anzahl" is required once "gaeste" is present; beds are optional.
            guests = new Guests(g.get("anzahl").getAsInt(),
                    g.has("betten") ? positions(g.getAsJsonArray("betten")) : List.of());
        }
        Map<String, SiteCrew> crews = new java.util.LinkedHashMap<>();
        if (root.has("ortsbesetzung")) for (var e : root.getAsJsonObject("ortsbesetzung").entrySet()) {
            // Keys starting with an underscore are skipped.
            if (e.getKey().startsWith("_")) continue; // the comment
            var o = e.getValue().getAsJsonObject();
            List<SiteMember> members = new ArrayList<>();
            for (var m : o.getAsJsonArray("personen")) {
                var mo = m.getAsJsonObject();
                members.add(new SiteMember(mo.get("rolle").getAsString(),
                        mo.has("wenn_heim") && mo.get("wenn_heim").getAsBoolean()));
            }
            crews.put(e.getKey(), new SiteCrew(e.getKey(), o.get("orte").getAsInt(),
                    List.copyOf(members)));
        }

        // Crews stay in insertion order through unmodifiableMap; the maps made with Map.copyOf
        // have no defined iteration order.
        return new World(Map.copyOf(places), Map.copyOf(groups), List.copyOf(persons),
                Map.copyOf(roles), body, speech, Map.copyOf(settlements), looks, guests,
                Collections.unmodifiableMap(crews));
    }

    /**
     * The language key a person's name is taken from: the person's own key where the data
     * gives one, a key per id for Namekians not from a site, otherwise the role's voice.
     */
    static String nameKey(World world, Person person) {
        // The explicit key comes first. A Namekian with id "n1" not from a site gets
        // "resident.dmzsparking.n1". Everyone else is named by the role's voice, or by the role id
        // when the role is unknown.
        if (person.nameKey() != null) return person.nameKey();
        if (person.namekian() && person.origin() != Origin.SITE)
            return "resident.dmzsparking." + person.id();
        Role role = world.roles().get(person.role());
        return "resident.dmzsparking.role." + (role == null ? person.role() : role.voice());
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : null;
    }

    private static BlockPos pos(JsonArray a) {
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }

    private static List<BlockPos> positions(JsonArray a) {
        List<BlockPos> out = new ArrayList<>();
        a.forEach(e -> out.add(pos(e.getAsJsonArray())));
        return List.copyOf(out);
    }

    /**
     * The DragonMineZ texture for a skin name ({@code krieger_…} or {@code haendler_…}),
     * or empty for any other skin.
     */
    static String texture(String skin) {
        // An empty result means no texture; probe relies on that. "krieger_3" gives the warrior
        // texture ending "namek_warrior_3.png".
        if (skin == null) return "";
        if (skin.startsWith("krieger_")) return "dragonminez:textures/entity/enemies/namek_warrior_"
                + skin.substring("krieger_".length()) + ".png";
        if (skin.startsWith("haendler_")) return "dragonminez:textures/entity/enemies/namek_trader_"
                + skin.substring("haendler_".length()) + ".png";
        return "";
    }

    /**
     * The most people a world can hold: the guests, the persons of the data and every
     * crew multiplied by its places.
     */
    static int most(World world) {
        // Only DATA persons count here; guests and site crews come in through their own counts.
        // With 2 guests, 5 data persons one of whom is taken over, and one crew of 3 places times
        // 2 members, the total is 2 + 4 + 6 = 12.
        int n = world.guests().count();
        for (Person p : world.persons()) {
            // A successor stands in the other's place, so the two count once.
            if (p.origin() == Origin.DATA && world.successorOf(p.id()) == null) n++;
        }
        for (SiteCrew crew : world.crews().values()) {
            // A negative place count adds nothing here; probe reports it separately.
            n += Math.max(0, crew.places()) * crew.members().size();
        }
        return n;
    }

    /** Checks a world for errors; returns them as one string, empty when all is well. */
    static String probe(World world) {
        StringBuilder wrong = new StringBuilder();
        Set<String> ids = new java.util.HashSet<>();
        // Namekians must not look exactly alike.
        Set<String> looks = new java.util.HashSet<>();
        Map<String, Integer> perSettlement = new java.util.HashMap<>();

        int most = most(world);
        if (most > MOST_PER_WORLD) {
            wrong.append(most).append(" people at most, more than ")
                    .append(MOST_PER_WORLD).append(" in one world; ");
        }
        // Every bed, a guest's or a person's home, may be taken only once.
        Set<BlockPos> beds = new java.util.HashSet<>(world.guests().beds());
        if (beds.size() != world.guests().beds().size()) wrong.append("a guest bed twice; ");
        if (world.guests().count() < 0 || world.guests().count() > 8) {
            wrong.append("guest places ").append(world.guests().count()).append(", not 0 to 8; ");
        }
        for (Person p : world.persons()) {
            if (p.home() != null && !beds.add(p.home())) {
                wrong.append(p.id()).append(" sleeps in a bed someone else (or a guest) has; ");
            }
            // A successor takes over exactly one ordinary person of the same role and settlement.
            if (p.takesOver() != null) {
                Person old = world.person(p.takesOver());
                // The one taken over must exist and be someone else. It must not take over anyone
                // itself and must have this person as its only successor. It must share role and
                // settlement, and have no own name key and no shelter.
                if (old == null || old == p || old.takesOver() != null
                        || world.successorOf(old.id()) != p ||
                        !old.role().equals(p.role())
                        || !Objects.equals(old.settlement(), p.settlement())
                        || old.nameKey() != null
                        || old.sheltered()) {
                    wrong.append(p.id()).append(" takes over ").append(p.takesOver())
                            .append(" - not one ordinary person of the same role and settlement, taken over once; ");
                }
            }
            // A night watch needs a patrol step in the role.
            if (p.nightWatch() && (world.roles().get(p.role()) == null
                    || world.roles().get(p.role()).steps().stream()
                    .noneMatch(s -> s.act().equals(ACT_PATROL)))) {
                wrong.append(p.id()).append(" keeps a night watch without a round to walk; ");
            }
            if (world.roles().get(p.role()) != null && world.roles().get(p.role()).template()) {
                wrong.append(p.id()).append(" has a role for recurring places only; ");
            }
        }
        for (SiteCrew crew : world.crews().values()) {
            if (crew.places() < 0 || crew.members().isEmpty()) {
                wrong.append("the crew of ").append(crew.kind()).append(" is empty or negative; ");
            }
            // Crews may only name template roles.
            for (SiteMember m : crew.members()) {
                Role r = world.roles().get(m.role());
                // An unknown role is reported just like a non-template one.
                if (r != null && r.template()) continue;
                wrong.append("the crew of ").append(crew.kind()).append(" names ")
                        .append(m.role()).append(", no role for recurring places; ");
            }
        }
        for (Person p : world.persons()) {
            if (p.namekian()) {
                // Skin, tint and size together make up the look that must be unique among
                // Namekians.
                if (!looks.add(p.skin() + "/" + p.tint() + "/" + p.size())) {
                    wrong.append(p.id()).append(" looks exactly like another resident; ");
                }
                // Allowed Namekian sizes run from 0.8 to 1.25 inclusive.
                if (p.size() < 0.8f || p.size() > 1.25f) {
                    wrong.append(p.id()).append(" has a size out of a Namekian's range; ");
                }
                if (texture(p.skin()).isEmpty()) {
                    wrong.append(p.id()).append(" has no DragonMineZ skin; ");
                }
            } else if (!BODY_SAIYAN.equals(p.body()) && !BODY_HUMAN.equals(p.body())) {
                wrong.append(p.id()).append(" has an unknown body ").append(p.body()).append("; ");
            } else {
                Role role = world.roles().get(p.role());
                // Without a fixed look the role's outfit must give one.
                if (p.look() == null && (world.looks() == null || role == null
                        || world.looks().outfit(role.outfit()) == null)) {
                    wrong.append(p.id()).append(" has neither a fixed look nor an outfit to roll one from; ");
                }
            }
            // Settlements are only checked in worlds that have any.
            if (!world.settlements().isEmpty()) {
                if (p.settlement() == null || !world.settlements().containsKey(p.settlement())) {
                    wrong.append(p.id()).append(" lives in no known settlement; ");
                } else if (world.successorOf(p.id()) == null) {
                    // Someone who is taken over is counted through the successor.
                    perSettlement.merge(p.settlement(), 1, Integer::sum);
                }
            }
            if (!ids.add(p.id())) wrong.append(p.id()).append(" twice; ");
            if (!world.roles().containsKey(p.role())) {
                wrong.append(p.id()).append(" has no role ").append(p.role()).append("; ");
            }
            Person pr = p.partner() == null ? null : world.person(p.partner());
            // The partner must exist, name this person back, and exactly one of the two must lead.
            if (p.partner() != null && (pr == null || !p.id().equals(pr.partner())
                    || pr.leads() == p.leads())) {
                wrong.append(p.id()).append(" and the partner do not name each other or both lead; ");
            }
        }
        perSettlement.forEach((s, n) -> {
            // Only known settlements were counted, so the lookup always finds one.
            if (n > world.settlements().get(s).most()) {
                wrong.append(s).append(" has ").append(n).append(" people, at most ")
                        .append(world.settlements().get(s).most()).append("; ");
            }
        });

        for (Role r : world.roles().values()) {
            // Template roles name parts of a place instead of places.
            if (r.template()) {
                for (Step s : r.steps()) {
                    // A template step needs a known act and, unless it is a visit, a place that is
                    // one of the place parts.
                    if (!ACTS.contains(s.act())
                            || !(s.act().equals(ACT_VISIT)
                            || SitePeople.PARTS.contains(s.place()))) {
                        wrong.append(r.id()).append(": ").append(s.act()).append(" at ")
                                .append(s.place()).append(" - no act or no part of a place; ");
                    }
                    if (s.act().equals(ACT_WORK) && !WORKS.contains(s.work())) {
                        wrong.append(r.id()).append(": unknown work ").append(s.work()).append("; ");
                    }
                }
                continue;
            }
            for (Step s : r.steps()) {
                // A round made only of pass-by points is rejected; a round with no places at all
                // is reported by the place check below.
                if (s.act().equals(ACT_PATROL) && !world.resolve(s.place()).isEmpty()
                        && world.resolve(s.place()).stream().allMatch(Place::passBy)) {
                    wrong.append(r.id()).append(": a round of pass-by points only; ");
                }
                if (!ACTS.contains(s.act())) {
                    wrong.append(r.id()).append(": unknown act ").append(s.act()).append("; ");
                }
                // A visit needs no place.
                if (!s.act().equals(ACT_VISIT) && world.resolve(s.place()).isEmpty()) {
                    wrong.append(r.id()).append(": no place ").append(s.place()).append("; ");
                }
                if (s.act().equals(ACT_WORK) && !WORKS.contains(s.work())) {
                    wrong.append(r.id()).append(": unknown work ").append(s.work()).append("; ");
                }
                // The only work at the incubators is analysis.
                if (s.act().equals(ACT_WORK) && "inkubator".equals(s.place())
                        && !"analyse".equals(s.work())) {
                    wrong.append(r.id()).append(": ").append(s.work())
                            .append(" at the incubators, not analyse; ");
                }
                // Without "mit" the lookup finds nobody, so a meeting always needs a known person.
                if (s.act().equals(ACT_MEET) && world.person(s.with()) == null) {
                    wrong.append(r.id()).append(": meets nobody known (").append(s.with()).append("); ");
                }
                if (s.minSeconds() <= 0 || s.minSeconds() > s.maxSeconds()) {
                    wrong.append(r.id()).append(": duration ").append(s.minSeconds())
                            .append('-').append(s.maxSeconds()).append("; ");
                }
            }
            r.reactions().forEach((when, where) -> {
                // Every reaction target must resolve to a place or a group.
                if (world.resolve(where).isEmpty()) {
                    wrong.append(r.id()).append(": no place ").append(where)
                            .append(" to answer ").append(when).append("; ");
                }
            });
        }
        for (Place p : world.places().values()) {
            if (p.kind() == Kind.PAIR && p.centre() == null) {
                wrong.append(p.id()).append(" is a pair place without a centre; ");
            }
            // Rows and points need at least one spot and exactly one target per spot.
            if (p.kind() != Kind.PAIR
                    && (p.stands().isEmpty() || p.stands().size() != p.targets().size())) {
                wrong.append(p.id()).append(": spots and targets do not match; ");
            }
            if (p.kind() == Kind.PAIR && p.centre() != null
                    && p.stance(0).m_123333_(p.stance(1)) != 2) {
                wrong.append(p.id()).append(": the two stances are not two blocks apart; ");
            }
        }
        return wrong.toString();
    }
}
