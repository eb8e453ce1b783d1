package com.nornelio.dmzsparking.living;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * The names of ordinary residents, taken from the name lists in
 * data/dmzsparking/living/namen.json.
 *
 * A name is planned deterministically per world seed and person and given at
 * the first meeting; once given it is kept. Within one list no name is given
 * twice, and names reserved for known figures are never given. When a list is
 * spent, the remaining residents keep their role's name.
 *
 * A missing or unreadable file is logged once; the residents then keep their
 * role's name.
 */
public final class ResidentNames {

    private static final String FILE = "/data/dmzsparking/living/namen.json";
    private static final String SALT = "name:";

    /** The name lists per source, with the names reserved for the known figures. */
    record Lists(Map<String, List<String>> pools, Set<String> reserved) {}

    private static Lists lists;

    private ResidentNames() {}

    // ---------------------------------------------------------------- the lists

    /** The name lists, read once on first use. */
    static synchronized Lists lists() {
        // A failed read is cached as empty lists and never retried. With no pools, every lookup
        // gives null and residents keep the role's name.
        if (lists == null) lists = read();
        return lists;
    }

    private static Lists read() {
        try (InputStream in = ResidentNames.class.getResourceAsStream(FILE)) {
            if (in == null) {
                DMZSparking.LOGGER.error(
                        "[Living] {} is missing from this build - residents keep their role's name.", FILE);
                return new Lists(Map.of(), Set.of());
            }
            return parse(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (Exception broken) {
            DMZSparking.LOGGER.error("[Living] {} does not read - residents keep their role's name: {}",
                    FILE, broken.toString());
            return new Lists(Map.of(), Set.of());
        }
    }

    /** Reads the lists: every object with a "namen" array is a pool; "reserviert" holds the reserved names. */
    static Lists parse(JsonObject root) {
        Set<String> reserved = new HashSet<>();
        if (root.has("reserviert"))
            root.getAsJsonArray("reserviert").forEach(item -> reserved.add(item.getAsString().toLowerCase(Locale.ROOT)));
        Map<String, List<String>> pools = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : root.entrySet()) {
            // Keys starting with "_" are notes, not lists.
            if (e.getKey().startsWith("_") || !e.getValue().isJsonObject()
                    || !e.getValue().getAsJsonObject().has("namen")) continue;
            List<String> names = new ArrayList<>();
            e.getValue().getAsJsonObject().getAsJsonArray("namen").forEach(n -> names.add(n.getAsString()));
            // A name listed twice stays in the pool; plan skips the second one because the
            // lower-cased name is already used.
            pools.put(e.getKey(), List.copyOf(names));
        }
        // The LinkedHashMap keeps the pools in file order.
        return new Lists(Collections.unmodifiableMap(pools), Set.copyOf(reserved));
    }

    // ---------------------------------------------------------------- who is named

    /** Is this a real name? A blank one is a broken field, not a name, and counts as unnamed. */
    static boolean given(String name) { return name != null && !name.isBlank(); }

    /** A person who may be given a name: no fixed name key, not a Namekian unless born on
     *  site, not one of the named figures and not from the central city. */
    static boolean candidate(LivingData.Person person) {
        if (person.nameKey() != null) return false;
        // A Namekian can be named only when born on site.
        if (person.namekian() && person.origin() != LivingData.Origin.SITE) return false;
        if (NamedLife.NAMED.contains(person.id())) return false;
        return !"zentralstadt".equals(SitePeople.kindOf(person.id()));
    }

    /** The inhabitants of one world that may be named, in data order (stable). */
    static List<String> candidates(LivingData.World world) {
        List<String> ids = new ArrayList<>();
        // Only persons from the data are planned; the others get a newcomer name.
        for (LivingData.Person person : world.persons())
            if (candidate(person) && person.origin() == LivingData.Origin.DATA) ids.add(person.id());
        return ids;
    }

    // ---------------------------------------------------------------- plan

    /**
     * The naming. Deterministic per (world seed, person), so the order of meeting does
     * not matter. A name already given is kept; everyone else takes, from their seed
     * point in the list, the first name not yet taken and not reserved. When no name is
     * left, the person stays unnamed.
     */
    static Map<String, String> plan(long worldSeed, List<String> ids, Map<String, String> already,
                                    List<String> pool, Set<String> reserved) {
        Map<String, String> out = new LinkedHashMap<>();
        // The reserved names arrive lower-cased (parse and withNewcomers store them so), which
        // matches the lower-cased keys added below.
        Set<String> used = new HashSet<>(reserved);
        // All kept names go into used before anyone new is placed. This way a new pick never
        // collides with a name given earlier, whoever was met first.
        for (String id : ids) {                 // given names are kept, even when no longer on the list
            String kept = already.get(id);
            if (given(kept)) {
                out.put(id, kept);
                used.add(kept.toLowerCase(Locale.ROOT));
            }
        }
        // This check must come before floorMod, which throws on a size of zero.
        if (pool.isEmpty()) return out;         // empty list: nobody new is named
        for (String id : ids)
            if (!out.containsKey(id)) {
                // floorMod keeps the start point in 0..size-1 even for a negative seed: a seed of
                // -7 with 5 names starts at index 3. The salt and the person id make each person's
                // start point differ within one world.
                int start = Math.floorMod(SaiyanLook.seed(worldSeed, SALT + id), pool.size());
                for (int i = 0; i < pool.size(); i++) {       // first free name, going on from the seed point
                    // The index wraps around the list, so with start 3 and 5 names the order tried
                    // is 3, 4, 0, 1, 2 and every name is tried once.
                    String name = pool.get((start + i) % pool.size());
                    // Names are compared in lower case, so "Raditz" and "raditz" count as one
                    // name. The add fails for a reserved name, a kept name or one already planned
                    // in this run.
                    if (used.add(name.toLowerCase(Locale.ROOT))) { out.put(id, name); break; }
                }                                            // a spent list names nobody twice
            }
        return out;
    }

    /** The person's name, giving one at the first look if the person may have one;
     *  null when the person keeps the role's name. */
    static String nameOf(ServerLevel level, LivingData.World world, LivingData.Person person, People.Person who) {
        if (!candidate(person) || who == null) return null;
        if (given(who.name)) return who.name;
        // A newcomer key that was not caught by the origin branch below is never named here.
        if (People.newcomer(who.key) && person.origin() == LivingData.Origin.DATA)
            return null;    // an unnamed newcomer keeps the role's name
        if (person.origin() != LivingData.Origin.DATA) {
            // Persons not from the data get a newcomer name.
            String fresh = newcomerName(level, world, who.key);
            if (fresh != null && People.of(level.m_7654_()).name(who, fresh, level.m_46467_()))
                DMZSparking.LOGGER.info("[Living] {} is named {}.", who.key, fresh);
            // The stored name is returned rather than fresh, so a refused naming gives null and
            // the role's name is shown.
            return given(who.name) ? who.name : null;
        }
        String source = People.source(level.m_46472_().m_135782_());
        List<String> pool = lists().pools().get(source);
        if (pool == null || pool.isEmpty()) return null;            // no list, no name
        // A blank name is a broken field: it is given anew, and told once.
        if (who.name != null && TOLD.add("blank/" + who.key))
            DMZSparking.LOGGER.warn("[Living] {} had a blank name in the people record - a broken field; given anew.", who.key);
        // The same plan for the whole world, with the names already given kept.
        People people = People.of(level.m_7654_());
        List<String> ids = candidates(world);
        Map<String, String> already = new HashMap<>();
        for (String id : ids) {
            People.Person other = people.get(People.key(level.m_46472_(), id));
            if (other != null && given(other.name)) already.put(id, other.name);
        }
        // The whole world is planned on every call and only this person's entry is used.
        // Newcomers' names are blocked too, so no resident repeats one.
        String name = plan(level.m_7328_(), ids, already, pool,
                withNewcomers(lists().reserved(), people, source)).get(person.id());
        if (name == null) {    // the list is spent: told once per source
            // add is true only the first time, so each source is warned about once until forget().
            if (TOLD.add("spent/" + source))
                DMZSparking.LOGGER.warn("[Living] the name list of {} is spent - {} keeps the role's name.", source, who.key);
            return null;       // the person keeps the role's name
        }
        if (people.name(who, name, level.m_46467_()))
            DMZSparking.LOGGER.info("[Living] {} is named {}.", who.key, name);
        return who.name;
    }
    // Warnings already logged, so each is told once; read from several threads.
    private static final Set<String> TOLD = ConcurrentHashMap.newKeySet();

    /** What is shown: the person's name, otherwise the role's name. */
    static Component shown(ServerLevel level, LivingData.World world, LivingData.Person person, People.Person who) {
        String name = nameOf(level, world, person, who);
        return name != null ? Component.m_237113_(name) : Component.m_237115_(LivingData.nameKey(world, person));
    }

    /** Label text: the given name in quotes, and for a newcomer its record key. */
    static String label(ServerLevel level, LivingData.Person person) {
        People.Person who = People.of(level.m_7654_())
                .holder(People.source(level.m_46472_().m_135782_()), person.id());
        String name = (who == null || !given(who.name)) ? "" : " \"" + who.name + "\"";
        return (who != null && People.newcomer(who.key)) ? name + " [newcomer " + who.key + "]" : name;
    }

    /** The reserved names plus the names already given to newcomers of this source,
     *  so no resident gets a newcomer's name. */
    private static Set<String> withNewcomers(Set<String> reserved, People people, String source) {
        // The reserved set is copied only when a newcomer name must be added; otherwise the
        // shared, unmodifiable set is returned as it is.
        Set<String> out = null;
        for (People.Person p : people.ofSource(source))
            if (People.newcomer(p.key) && given(p.name)) {
                if (out == null) out = new HashSet<>(reserved);
                out.add(p.name.toLowerCase(Locale.ROOT));
            }
        return out == null ? reserved : out;
    }

    /** A newcomer's name from the list: the first name from its seed point that is neither
     *  reserved, taken, nor planned for a resident. */
    static String newcomerName(long worldSeed, String newcomerId, List<String> ids,
                               Map<String, String> already, List<String> pool, Set<String> reserved, Set<String> taken) {
        // Same guard as in plan: floorMod by zero would throw.
        if (pool.isEmpty()) return null;
        Set<String> blocked = new HashSet<>(reserved);
        taken.forEach(name -> blocked.add(name.toLowerCase(Locale.ROOT)));
        // The full resident plan is blocked as well, so a newcomer never takes a name that a
        // resident not yet met will get later.
        for (String n : plan(worldSeed, ids, already, pool, blocked).values())
            blocked.add(n.toLowerCase(Locale.ROOT));
        int start = Math.floorMod(SaiyanLook.seed(worldSeed, SALT + newcomerId), pool.size());
        for (int i = 0; i < pool.size(); i++) {
            String name = pool.get((start + i) % pool.size());
            if (!blocked.contains(name.toLowerCase(Locale.ROOT))) return name;
        }
        return null; // list spent
    }

    /** The newcomer name for a record key in this world. */
    static String newcomerName(ServerLevel level, LivingData.World world, String newcomerKey) {
        String source = People.source(level.m_46472_().m_135782_());
        List<String> pool = lists().pools().get(source);
        // An empty pool is not turned away here; the other newcomerName returns null for it.
        if (pool == null) return null;
        People people = People.of(level.m_7654_());
        List<String> ids = candidates(world);
        Map<String, String> already = new HashMap<>();
        for (String id : ids) {
            People.Person other = people.get(People.key(level.m_46472_(), id));
            if (other != null && given(other.name)) already.put(id, other.name);
        }
        Set<String> taken = new HashSet<>();
        // Names already given are compared in lower case inside newcomerName.
        for (People.Person p : people.ofSource(source))   // every name given in this source is blocked,
            if (given(p.name)) taken.add(p.name);      // or two records carry the same name
        // Only the part after the first ':' seeds the pick, so "vegeta:x" is seeded as "x". A key
        // without ':' is used whole, because indexOf gives -1.
        return newcomerName(level.m_7328_(), newcomerKey.substring(newcomerKey.indexOf(':') + 1), ids, already, pool,
                lists().reserved(), taken);
    }

    /** Forgets which warnings were told. */
    static void forget() { TOLD.clear(); }

    // ---------------------------------------------------------------- check

    /**
     * Everything that can go wrong with the names; empty means all is well.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        Lists lists = lists();
        List<String> pool = lists.pools().get("vegeta");
        if (pool == null) { wrong.add("no name list for Vegeta in " + FILE); return wrong; }
        // A list shorter than 44 would leave some of a world's people with the role's name.
        if (pool.size() < 44)
            wrong.add("the Vegeta name list has " + pool.size() + " names, fewer than a world's 44 people");
        Set<String> seen = new HashSet<>();
        for (String name : pool) {
            // A name must already be stripped; " Tora" would be compared and shown with its space.
            if (!given(name) || !name.equals(name.strip())) wrong.add("a blank or padded name in the Vegeta list: '" + name + "'");
            else if (!seen.add(name.toLowerCase(Locale.ROOT))) wrong.add("'" + name + "' twice in the Vegeta list");
            if (lists.reserved().contains(name.toLowerCase(Locale.ROOT)))
                wrong.add("'" + name + "' is on the list and reserved for a known figure");
        }
        JsonObject lang = null;
        try (InputStream in = ResidentNames.class.getResourceAsStream("/assets/dmzsparking/lang/en_us.json")) {
            lang = in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception broken) { wrong.add("our language file unreadable: " + broken); }
        if (lang == null) wrong.add("our language file is missing - names cannot be told from our figures'");
        else for (Map.Entry<String, JsonElement> e : lang.entrySet())
            if (seen.contains(e.getValue().getAsString().toLowerCase(Locale.ROOT)))
                wrong.add("'" + e.getValue().getAsString() + "' is a name of the list and also " + e.getKey());

        LivingData.World vegeta = LivingData.read("/data/dmzsparking/living/dmzsparking/vegeta.json").orElse(null);
        if (vegeta == null) { wrong.add("the jar's Vegeta data does not read"); return wrong; }
        for (LivingData.Person person : vegeta.persons())
            if (person.nameKey() != null) {   // a fixed name belongs to a figure and must be reserved
                if (candidate(person)) wrong.add(person.id() + " has a name of its own in the data and would be given another");
                String fixed = lang == null || !lang.has(person.nameKey()) ? null : lang.get(person.nameKey()).getAsString();
                if (fixed == null || !lists.reserved().contains(fixed.toLowerCase(Locale.ROOT)))
                    wrong.add(person.id() + "'s fixed name " + fixed + " is not reserved - an ordinary resident could be given it");
            }
        for (String figure : List.of("King Vegeta", "Gine"))   // may never be given
            if (!lists.reserved().contains(figure.toLowerCase(Locale.ROOT)))
                wrong.add(figure + " is not reserved");
        for (String id : NamedLife.NAMED) {
            // This person has no name key and comes from the data, so only the NAMED check can
            // turn it away.
            LivingData.Person stand = new LivingData.Person(id, "wache_markt", "", null, 0xFFFFFF, 1f,
                    "saiyajin", "palast", null, null, false);
            if (candidate(stand)) wrong.add("the named figure " + id + " would be given a name");
        }
        LivingData.World namek = LivingData.read("/data/dmzsparking/living/dmzsparking/namek_origin.json").orElse(null);
        // The island must have no candidates and no pool of its own.
        if (namek == null || !candidates(namek).isEmpty() || lists.pools().containsKey("namek_origin"))
            wrong.add("the island's people would be given names (or its data does not read) - the island stays as it was");

        List<String> ids = candidates(vegeta);
        // A fixed seed makes the check give the same result on every run.
        long seed = 4711;
        Map<String, String> all = plan(seed, ids, Map.of(), pool, lists.reserved());
        if (all.size() != ids.size() || ids.isEmpty())
            wrong.add("the plan names " + all.size() + " of " + ids.size() + " ordinary Vegeta residents");
        Set<String> apart = new HashSet<>();
        for (String name : all.values())
            if (!apart.add(name.toLowerCase(Locale.ROOT)) || lists.reserved().contains(name.toLowerCase(Locale.ROOT)))
                wrong.add("the plan gives '" + name + "' twice or a known figure's name");

        if (!all.equals(plan(seed, ids, Map.of(), pool, lists.reserved())))
            wrong.add("the same seed plans other names");
        // Different seeds must give different plans, or the seed has no effect.
        if (all.equals(plan(seed + 1, ids, Map.of(), pool, lists.reserved())))
            wrong.add("two worlds plan the very same names - the seed is not used");
        for (boolean backwards : new boolean[]{false, true}) {  // the order of meeting may not matter
            Map<String, String> met = new HashMap<>();
            List<String> order = new ArrayList<>(ids);
            if (backwards) Collections.reverse(order);
            // Each meeting passes the names given so far as already. The end result must equal the
            // plan made in one go, in either order.
            for (String id : order) met.put(id, plan(seed, ids, met, pool, lists.reserved()).get(id));
            if (!met.equals(all))
                wrong.add("the names depend on who is met first (" + (backwards ? "backwards" : "in order") + ")");
        }
        List<LivingData.Person> moved = new ArrayList<>();      // a change of role keeps the name
        for (LivingData.Person p : vegeta.persons())
            moved.add(candidate(p) ? new LivingData.Person(p.id(), "haendler", p.skin(), p.partner(),
                    p.tint(), p.size(), p.body(), p.settlement(), p.nameKey(), p.look(), p.sheltered()) : p);
        LivingData.World changed = new LivingData.World(vegeta.places(), vegeta.groups(), List.copyOf(moved),
                vegeta.roles(), vegeta.body(), vegeta.speech(), vegeta.settlements(), vegeta.looks());
        if (!plan(seed, candidates(changed), Map.of(), pool, lists.reserved()).equals(all))
            wrong.add("a change of role changes a name");

        if (ids.size() >= 2) {  // a given name is kept, even when no longer on the list
            String first = ids.get(0), other = all.get(ids.get(1));
            Map<String, String> kept = plan(seed, ids, Map.of(first, other), pool, lists.reserved());
            if (!other.equals(kept.get(first)) || Collections.frequency(new ArrayList<>(kept.values()), other) != 1)
                wrong.add("a given name is not kept, or given a second time");
            // "Zzold" is not on the list, yet it must be kept while everyone else is still named.
            Map<String, String> old = plan(seed, ids, Map.of(first, "Zzold"), pool, lists.reserved());
            if (!"Zzold".equals(old.get(first)) || old.size() != ids.size())
                wrong.add("a given name no longer on the list is not kept");
        }
        // A spent list names nobody twice.
        Map<String, String> spent = plan(seed, List.of("a", "b"), Map.of(), List.of("Solo"), Set.of());
        if (spent.size() != 1 || !spent.containsValue("Solo"))
            wrong.add("counter-check: a spent list doubles a name or names nobody");
        // A reserved name is never given, even when it is on the list.
        if (!plan(seed, List.of("a"), Map.of(), List.of("Raditz"), Set.of("raditz")).isEmpty())
            wrong.add("counter-check: a reserved name is given");

        People people = new People();
        String key = "vegeta:" + (ids.isEmpty() ? "x" : ids.get(0));
        People.Person who = people.adopt(key, "dmzsparking:vegeta", 7L, null);
        // An empty save read back must know nobody.
        People.Person fresh = People.read(new People().m_7176_(new CompoundTag())).get(key);
        if (fresh != null) wrong.add("an empty record knows a person");
        if (who.name != null) wrong.add("a person met for the first time already has a name");
        // The first naming must succeed; a second must be refused and leave the first name in
        // place.
        if (!people.name(who, "Wirsk", 1) || people.name(who, "Mangor", 2) || !"Wirsk".equals(who.name))
            wrong.add("a name is not given once, or a second naming renames");
        // The name survives saving, a death and a revival, and the naming is written once.
        people.died(who, new People.Death(3, 0, "player", "dmzsparking:vegeta", BlockPos.f_121853_, "", ""));
        People.Result back = people.reviveRecord(key, "test", "test", 4);
        People read = People.read(people.m_7176_(new CompoundTag()));
        People.Person again = read.get(key);
        if (!back.done() || again == null || again.dead() || !"Wirsk".equals(again.name))
            wrong.add("a name does not survive saving, a death and a revival (revival " + back.why() + ")");
        // A revival or a re-read must not add a second "benannt" entry.
        long namings = again == null ? 0 : again.history.stream().filter(h -> "benannt".equals(h.kind())).count();
        if (namings != 1) wrong.add("the naming is written " + namings + " times into the person's story");
        // An older record without a name reads as unnamed; a blank name is broken and given anew.
        CompoundTag before = new CompoundTag();
        CompoundTag persons = new CompoundTag();
        CompoundTag blank = new CompoundTag();
        // A single space is blank, so given() counts it as unnamed.
        blank.m_128359_("name", " ");
        persons.m_128365_("vegeta:alt", new CompoundTag());
        persons.m_128365_("vegeta:leer", blank);
        before.m_128365_("personen", persons);
        People old = People.read(before);
        if (old.get("vegeta:alt").name != null || given(old.get("vegeta:leer").name))
            wrong.add("a record from before is read with a name, or a blank name is taken for one");
        if (!old.name(old.get("vegeta:leer"), "Pastak", 1) || !"Pastak".equals(old.get("vegeta:leer").name))
            wrong.add("a blank (broken) name is not given anew");
        return wrong;
    }
}
