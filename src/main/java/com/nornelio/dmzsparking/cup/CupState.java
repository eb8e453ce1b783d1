package com.nornelio.dmzsparking.cup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Which cup of ours belongs to which host — <em>our</em> part of the cup.
 *
 * <p>The bracket itself is kept by DragonMineZ; we keep only the host, the
 * ring-out choice, the start and the guests of each cup.</p>
 */
public final class CupState extends SavedData {

    /**
     * Cups are loaded under this name; changing it leaves cups stored under the old name unread.
     */
    private static final String NAME = "dmzsparking_cups";

    /**
     * @param host     the player who opened the cup
     * @param ringOut  whether ring out counts as a loss
     * @param started  when the cup was opened
     * @param guests   the computer fighters by seat, with their values;
     *                 empty where none were stored
     */
    public record Entry(UUID host, boolean ringOut, long started,
                        Map<String, CupGuests.Values> guests) {

        public Entry(UUID host, boolean ringOut, long started) {
            // Map.of() cannot be changed; an entry built this way carries no guests.
            this(host, ringOut, started, Map.of());
        }
    }

    /**
     * Insertion order is kept, so saving writes cups in the order they were first put. Putting an
     * existing id again keeps its place.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public static CupState of(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(CupState::load, CupState::new, NAME);
    }

    public Entry get(String tournamentId) {
        return entries.get(tournamentId);
    }

    /** All cups we keep, keyed by their tournament id. */
    public Map<String, Entry> all() {
        // This is the live map: a change made through it does not pass through put, so m_77762_ is
        // not called for it.
        return entries;
    }

    public void put(String tournamentId, Entry entry) {
        entries.put(tournamentId, entry);
        this.m_77762_();
    }

    public void remove(String tournamentId) {
        // m_77762_ is called only when an entry was actually removed.
        if (entries.remove(tournamentId) != null) this.m_77762_();
    }

    static CupState load(CompoundTag tag) {
        CupState state = new CupState();
        // These key names must match those written in m_7176_; renaming one side loses stored
        // cups.
        CompoundTag list = tag.m_128469_("turniere");
        for (String id : list.m_128431_()) {
            CompoundTag one = list.m_128469_(id);
            // Entries without a host, or with an id not ours, are skipped.
            if (!one.m_128403_("gastgeber") || !CupRules.ours(id)) continue;
            Map<String, CupGuests.Values> guests = new LinkedHashMap<>();
            // 10 is the compound tag type, which the cast below relies on.
            for (Tag t : one.m_128437_("gaeste", 10)) {
                CompoundTag g = (CompoundTag) t;
                // A guest without a seat or without health is skipped.
                if (g.m_128461_("platz").isEmpty() || g.m_128459_("leben") <= 0) continue;
                // A later guest with the same seat replaces the earlier one.
                guests.put(g.m_128461_("platz"),
                        new CupGuests.Values(g.m_128459_("leben"), g.m_128459_("nahkampf"),
                                g.m_128459_("ki"), g.m_128451_("stufe")));
            }
            state.entries.put(id, new Entry(one.m_128342_("gastgeber"),
                    one.m_128471_("ringaus"), one.m_128454_("beginn"), guests));
        }
        return state;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag list = new CompoundTag();
        for (var e : entries.entrySet()) {
            CompoundTag one = new CompoundTag();
            one.m_128362_("gastgeber", e.getValue().host());
            one.m_128379_("ringaus", e.getValue().ringOut());
            one.m_128356_("beginn", e.getValue().started());
            ListTag guests = new ListTag();
            for (var g : e.getValue().guests().entrySet()) {
                CompoundTag v = new CompoundTag();
                v.m_128359_("platz", g.getKey());
                v.m_128347_("leben", g.getValue().health());
                v.m_128347_("nahkampf", g.getValue().melee());
                v.m_128347_("ki", g.getValue().ki());
                v.m_128405_("stufe", g.getValue().tier());
                guests.add(v);
            }
            // The guest list is only written when there are guests.
            if (!guests.isEmpty()) one.m_128365_("gaeste", guests);
            list.m_128365_(e.getKey(), one);
        }
        tag.m_128365_("turniere", list);
        return tag;
    }

    /** Round trip of the records, skipping of broken and foreign ones, and guests. */
    static List<String> check() {
        List<String> complaints = new ArrayList<>();
        CupState state = new CupState();
        UUID host = new UUID(1, 2);
        // This three-argument entry has no guests, and the guest check below expects it to read
        // back with none.
        state.put("dmzsparking_cup_1", new Entry(host, true, 77L));
        CompoundTag saved = state.m_7176_(new CompoundTag());
        // A record without a host is skipped on reading.
        saved.m_128469_("turniere").m_128365_("dmzsparking_cup_2", new CompoundTag());
        // A foreign tournament id is never read.
        CompoundTag foreign = new CompoundTag();
        foreign.m_128362_("gastgeber", host);
        saved.m_128469_("turniere").m_128365_("budokai", foreign);
        CupState back = load(saved);
        Entry one = back.get("dmzsparking_cup_1");
        if (one == null || !one.host().equals(host) || !one.ringOut() || one.started() != 77)
            complaints.add("a cup record did not read back as written");
        if (back.get("dmzsparking_cup_2") != null || back.get("budokai") != null
                || back.all().size() != 1)
            complaints.add("a broken or foreign cup record was read");

        // Guests round trip.
        CupState withGuests = new CupState();
        CupGuests.Values nam = new CupGuests.Values(1500, 60, 40, 2);
        withGuests.put("dmzsparking_cupnpc_7",
                new Entry(host, false, 5L, Map.of("dragonminez:saga_nam", nam)));
        Entry g = load(withGuests.m_7176_(new CompoundTag())).get("dmzsparking_cupnpc_7");
        if (g == null || !nam.equals(g.guests().get("dragonminez:saga_nam"))
                || g.guests().size() != 1 || !one.guests().isEmpty())
            complaints.add("a cup's guest values did not read back as written, or an old record got guests");

        if (saved.m_128469_("turniere").m_128469_("dmzsparking_cup_1")
                .m_128435_("ringaus") != 1)
            complaints.add("the ring-out choice is not stored as a flag");
        return complaints;
    }
}
