/*
 * Keeps the per-world record of guarded planets and the empire's progress as server saved data,
 * and converts it to and from NBT. Each planet maps to an Entry holding its protectors, the time
 * they took over, per-player payment times, a rolled-day marker and an attack flag. Alongside
 * these sit the set of free planets, pending landing deadlines, the last landing time and the
 * current era. Package-private mutators edit this state and call m_77762_; remove, setFree,
 * endLanding and reach call it only on a real change. load and m_7176_ mirror each other key by
 * key, and check runs a round-trip self-test over both.
 */
package com.nornelio.dmzsparking.galaxy.guard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class GuardState extends SavedData {

    private static final String NAME = "dmzsparking_planetguard";

    /**
     * One planet's guard record; the protector list is an unmodifiable copy, while paid, rolledDay
     * and attack are edited in place, and such edits bypass the state's mutators, so changed() has
     * to be called after them.
     */
    public static final class Entry {

        final List<UUID> protectors;

        final long since;

        /**
         * Last payment time per protector; a protector with no entry counts as paid at since, see
         * paidAt.
         */
        final Map<UUID, Long> paid = new LinkedHashMap<>();

        /**
         * Long.MIN_VALUE means no roll yet; it is then left out of the saved tag and restored as
         * MIN_VALUE by load.
         */
        long rolledDay;

        boolean attack;

        Entry(List<UUID> protectors, long since, long rolledDay) {
            this.protectors = List.copyOf(protectors);
            this.since = since;
            this.rolledDay = rolledDay;
        }

        /**
         * Falls back to since, so a protector with no payment counts as paid when the planet was
         * taken; the self-check's bare planet with seit 700 reads paidAt 700.
         */
        long paidAt(UUID who) {
            return paid.getOrDefault(who, since);
        }

        public List<UUID> protectors() {
            return protectors;
        }
    }

    private final Map<String, Entry> planets = new LinkedHashMap<>();

    private boolean seeded;

    /**
     * LinkedHashSet keeps insertion order, which is also the order the free planets are saved in.
     */
    private final Set<String> free = new LinkedHashSet<>();

    /**
     * Planet name to landing deadline, in whatever time units the caller passes to land.
     */
    private final Map<String, Long> landings = new LinkedHashMap<>();

    /**
     * MIN_VALUE stands for no landing yet and is not written to NBT.
     */
    private long lastLanding = Long.MIN_VALUE;

    /**
     * Saved as its ordinal, so reordering the Era constants would change what existing saves read
     * back as.
     */
    private GuardRules.Era era = GuardRules.Era.EMPIRE;

    /**
     * Fetches the shared instance from the server's data storage under NAME, reading it with load
     * when a save exists or building an empty one with the constructor otherwise.
     */
    public static GuardState of(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(GuardState::load, GuardState::new, NAME);
    }

    public Entry get(String planet) {
        return planets.get(planet);
    }

    /**
     * Returns the live map, not a copy; edits made through it do not set the change flag.
     */
    public Map<String, Entry> all() {
        return planets;
    }

    void put(String planet, Entry entry) {
        planets.put(planet, entry);
        m_77762_();
    }

    void remove(String planet) {
        if (planets.remove(planet) != null) {
            m_77762_();
        }
    }

    boolean seeded() {
        return seeded;
    }

    /**
     * Adds to any free planets already present rather than replacing them, and marks the world
     * seeded so callers can use seeded() to seed only once.
     */
    void seed(Collection<String> freePlanets) {
        free.addAll(freePlanets);
        seeded = true;
        m_77762_();
    }

    public boolean isFree(String planet) {
        return free.contains(planet);
    }

    void setFree(String planet, boolean on) {
        // Set add and remove report whether the set changed, so the flag is only set on a real
        // change.
        if (on ? free.add(planet) : free.remove(planet)) {
            m_77762_();
        }
    }

    public Map<String, Long> landings() {
        return landings;
    }

    void land(String planet, long deadline) {
        landings.put(planet, deadline);
        m_77762_();
    }

    void endLanding(String planet) {
        if (landings.remove(planet) != null) {
            m_77762_();
        }
    }

    long lastLanding() {
        return lastLanding;
    }

    void lastLanding(long at) {
        lastLanding = at;
        m_77762_();
    }

    public GuardRules.Era era() {
        return era;
    }

    /**
     * Moves the era to atLeast(next) and reports whether it changed; the self-check expects asking
     * for EMPIRE after REMNANTS to keep REMNANTS.
     */
    boolean reach(GuardRules.Era next) {
        GuardRules.Era after = era.atLeast(next);
        if (after == era) {
            return false;
        }
        era = after;
        m_77762_();
        return true;
    }

    /**
     * For edits made directly on an Entry's fields.
     */
    void changed() {
        m_77762_();
    }

    static GuardState load(CompoundTag tag) {
        GuardState state = new GuardState();
        CompoundTag list = tag.m_128469_("planeten");
        for (String planet : list.m_128431_()) {
            CompoundTag one = list.m_128469_(planet);
            List<UUID> who = new ArrayList<>();
            // 11 = int array tag, the form UUIDs are stored in
            for (Tag t : one.m_128437_("schutzherren", 11)) {
                who.add(NbtUtils.m_129233_(t));
            }
            // A planet whose protector list is missing or empty is dropped, so no Entry is loaded
            // without protectors.
            if (who.isEmpty()) {
                continue;
            }
            long since = one.m_128454_("seit");
            // A missing gewuerfelt key becomes MIN_VALUE, matching how m_7176_ omits it.
            Entry e = new Entry(who, since, one.m_128441_("gewuerfelt") ? one.m_128454_("gewuerfelt") : Long.MIN_VALUE);
            CompoundTag paid = one.m_128469_("bezahlt");
            for (String k : paid.m_128431_()) {
                // Keys that are not valid UUID text are skipped instead of failing the whole load.
                try {
                    e.paid.put(UUID.fromString(k), paid.m_128454_(k));
                } catch (IllegalArgumentException ignored) {

                }
            }
            e.attack = one.m_128471_("angriff");
            state.planets.put(planet, e);
        }
        CompoundTag empire = tag.m_128469_("reich");
        state.seeded = empire.m_128471_("angelegt");
        // 8 = string tag
        for (Tag t : empire.m_128437_("frei", 8)) {
            state.free.add(t.m_7916_());
        }
        CompoundTag landing = empire.m_128469_("landung");
        for (String planet : landing.m_128431_()) {
            state.landings.put(planet, landing.m_128454_(planet));
        }
        state.lastLanding = empire.m_128441_("zuletzt")
                ? empire.m_128454_("zuletzt") : Long.MIN_VALUE;
        // The era comes from the ordinal written by m_7176_; turning it back into a constant is
        // left to Era.ofSaved.
        state.era = GuardRules.Era.ofSaved(empire.m_128451_("aera"));
        return state;
    }

    /**
     * Writes exactly the layout load reads: a planeten compound keyed by planet name and a reich
     * compound for the empire-wide fields, with the MIN_VALUE sentinels omitted rather than
     * stored.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag list = new CompoundTag();
        for (Map.Entry<String, Entry> p : planets.entrySet()) {
            Entry e = p.getValue();
            CompoundTag one = new CompoundTag();
            ListTag who = new ListTag();
            e.protectors.forEach(uuid -> who.add(NbtUtils.m_129226_(uuid)));
            one.m_128365_("schutzherren", who);
            one.m_128356_("seit", e.since);
            CompoundTag paid = new CompoundTag();
            e.paid.forEach((uuid, when) -> paid.m_128356_(uuid.toString(), when));
            one.m_128365_("bezahlt", paid);
            if (e.rolledDay != Long.MIN_VALUE) {
                one.m_128356_("gewuerfelt", e.rolledDay);
            }
            one.m_128379_("angriff", e.attack);
            list.m_128365_(p.getKey(), one);
        }
        tag.m_128365_("planeten", list);
        CompoundTag empire = new CompoundTag();
        empire.m_128379_("angelegt", seeded);
        ListTag freeList = new ListTag();
        free.forEach(name -> freeList.add(StringTag.m_129297_(name)));
        empire.m_128365_("frei", freeList);
        CompoundTag landing = new CompoundTag();
        landings.forEach(landing::m_128356_);
        empire.m_128365_("landung", landing);
        if (lastLanding != Long.MIN_VALUE) {
            empire.m_128356_("zuletzt", lastLanding);
        }
        empire.m_128405_("aera", era.ordinal());
        tag.m_128365_("reich", empire);
        return tag;
    }

    /**
     * Round-trip self-test returning one message per failed expectation, so an empty list means it
     * passed; it saves a full planet, injects one without protectors and one with only
     * schutzherren and seit, then checks what load keeps and what defaults fill in.
     */
    static List<String> check() {
        List<String> out = new ArrayList<>();
        GuardState s = new GuardState();
        UUID owner = new UUID(1, 2);
        Entry e = new Entry(List.of(owner), 500L, 3L);
        e.paid.put(owner, 900L);
        e.attack = true;
        s.planets.put("imecka", e);
        CompoundTag saved = s.m_7176_(new CompoundTag());
        CompoundTag broken = new CompoundTag();
        broken.m_128356_("seit", 1L);
        saved.m_128469_("planeten").m_128365_("luud", broken);
        CompoundTag bare = new CompoundTag();
        ListTag who = new ListTag();
        who.add(NbtUtils.m_129226_(owner));
        bare.m_128365_("schutzherren", who);
        bare.m_128356_("seit", 700L);
        saved.m_128469_("planeten").m_128365_("m2", bare);
        GuardState back = load(saved);
        Entry r = back.get("imecka");
        if (r == null || !r.protectors.equals(List.of(owner))
                || r.since != 500L || r.paidAt(owner) != 900L
                || r.rolledDay != 3L || !r.attack) {
            out.add("planetguard: a saved planet does not read back whole");
        }
        if (back.get("luud") != null) {
            out.add("planetguard: a planet without protectors was kept");
        }
        Entry m = back.get("m2");
        if (m == null || m.paidAt(owner) != 700L || m.attack
                || m.rolledDay != Long.MIN_VALUE) {
            out.add("planetguard: missing fields are not their defaults");
        }

        // A state whose empire fields are all at their defaults must read back unseeded, in era
        // EMPIRE, with no landings, free planets or last landing.
        if (back.seeded || back.era != GuardRules.Era.EMPIRE
                || !back.landings.isEmpty()
                || back.lastLanding != Long.MIN_VALUE
                || !back.free.isEmpty()) {
            out.add("planetguard: a world from before Frieza's empire does not read as one");
        }
        // Second pass covers the empire fields across a save and reload, including that the era
        // does not drop from REMNANTS back to EMPIRE.
        GuardState w = new GuardState();
        w.seed(List.of("yardrat", "vampa"));
        w.land("vampa", 4800L);
        w.lastLanding(1200L);
        w.reach(GuardRules.Era.REMNANTS);
        w.reach(GuardRules.Era.EMPIRE);
        GuardState wb = load(w.m_7176_(new CompoundTag()));
        if (!wb.seeded || !wb.isFree("yardrat") || !wb.isFree("vampa")
                || wb.isFree("imecka")
                || wb.landings.getOrDefault("vampa", 0L) != 4800L
                || wb.lastLanding != 1200L
                || wb.era != GuardRules.Era.REMNANTS) {
            out.add("planetguard: Frieza's empire does not read back whole after a restart, or its era went back");
        }
        return out;
    }
}
