package com.nornelio.dmzsparking.travel;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved store of live journeys by traveller, finished pod records by pod id, and debts by
 * traveller. Every change calls m_77762_ so the store gets written.
 */
public final class Journeys extends SavedData {
    private static final String NAME = "dmzsparking_journeys";

    private final Map<UUID, Journey> all = new LinkedHashMap<>();         // keyed by traveller
    /** How long a finished journey's pod id stays recorded: 7 Minecraft days
     *  (168000 game ticks). */
    public static final long ENDED_KEEP = 168_000L;

    /** A journey that ended, kept by its pod id until {@code until}. {@code gone}
     *  marks an entry that never expires. */
    public record Ended(UUID pod, Journey.Place at, long until, boolean gone) {}

    private final Map<UUID, Ended> ended = new LinkedHashMap<>(); // keyed by pod id
    /** Travellers who owe for a pod: traveller id -> pod id. */
    private final Map<UUID, UUID> owed = new LinkedHashMap<>();

    /**
     * The one store lives in the overworld's data storage under NAME. It is created empty when
     * nothing is saved yet.
     */
    public static Journeys of(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                Journeys::load, Journeys::new, NAME);
    }

    public Journey of(UUID traveller) { return all.get(traveller); }

    /**
     * Returns a copy, so callers can iterate while put or end change the map.
     */
    public Collection<Journey> all() { return List.copyOf(all.values()); }

    /**
     * A traveller has at most one journey: a new one replaces the old.
     */
    public void put(Journey journey) {
        all.put(journey.traveller(), journey);
        m_77762_();
    }

    public void end(UUID traveller) {
        // Marks the store dirty only when a journey was actually removed.
        if (all.remove(traveller) != null) m_77762_();
    }

    /** Record a finished journey (its pod + where the vessel stops), prune expired
     *  entries, and persist. */
    public void ended(UUID pod, Journey.Place at, long now) {
        // Example: ended at tick 1000, the pod stays recorded until tick 169000.
        ended.put(pod, new Ended(pod, at, now + ENDED_KEEP, false));
        // Expired entries are pruned only here, when another journey ends. The entry just added is
        // never pruned. Gone entries are never pruned because their until is Long.MAX_VALUE.
        ended.values().removeIf(e -> e.until() < now);
        m_77762_();
    }

    /** Seals the pod id at the given place with no expiry. Overwrites any earlier
     *  {@link #ended} entry, and a reuse lifts it like any other. */
    public void gone(UUID pod, Journey.Place at) {
        // Long.MAX_VALUE keeps the prune in ended from ever reaching this entry.
        ended.put(pod, new Ended(pod, at, Long.MAX_VALUE, true));
        m_77762_();
    }

    public Ended endedPod(UUID pod) { return ended.get(pod); }

    /** The pod was used again: its finished journey no longer holds it. */
    public void reused(UUID pod) {
        // Removes ended and gone entries alike.
        if (ended.remove(pod) != null) m_77762_();
    }

    /** Records that the traveller owes for the given pod. */
    public void owe(UUID traveller, UUID pod) {
        // One pod per traveller: a later debt replaces the earlier one.
        owed.put(traveller, pod);
        m_77762_();
    }

    public UUID owed(UUID traveller) { return owed.get(traveller); }

    /** Drops the traveller's debt. */
    public void paid(UUID traveller) {
        if (owed.remove(traveller) != null) m_77762_();
    }

    /** The live journey whose vehicle is waiting under this pod id, or null. */
    public Journey ofPod(UUID pod) {
        // Linear scan in insertion order. The first match wins, and journeys without a vehicle are
        // skipped.
        for (Journey j : all.values()) {
            if (j.vehicle() != null && pod.equals(j.vehicle().waiting())) {
                return j;
            }
        }
        return null;
    }

    // Marks the store dirty and writes it to disk right away.
    public static void saveNow(MinecraftServer server) {
        // Marked dirty first, so the save that follows writes this store.
        of(server).m_77762_();
        server.m_129783_().m_8895_().m_78151_();
    }

    /* A journey that cannot be read whole is logged and dropped, so one bad entry
       does not take the whole store with it. */
    static Journeys load(CompoundTag tag) {
        Journeys out = new Journeys();
        // Missing keys or entries of another tag type give an empty list, so an old or empty save
        // loads as an empty store.
        ListTag list = tag.m_128437_("journeys", 10); // 10 = compound tag
        for (int i = 0; i < list.size(); i++) {
            Journey one = Journey.load(list.m_128728_(i));
            if (one == null) {
                DMZSparking.LOGGER.warn("[Travel] a saved journey could not be read whole and is dropped: {}", list.m_128728_(i));
                continue;
            }
            out.all.put(one.traveller(), one);
        }
        ListTag gone = tag.m_128437_("ended", 10);
        for (int i = 0; i < gone.size(); i++) {
            CompoundTag e = gone.m_128728_(i);
            // The place is parsed through Journey.load via withPlace. This mirrors how m_7176_
            // writes it.
            Journey shell = e.m_128441_("at") ? Journey.load(withPlace(e.m_128469_("at"))) : null;
            Journey.Place at = shell != null ? shell.destination() : null;
            // An entry without a pod or a readable place is dropped without a log line.
            if (e.m_128403_("pod") && at != null)
                out.ended.put(e.m_128342_("pod"),
                        new Ended(e.m_128342_("pod"), at, e.m_128454_("until"), e.m_128471_("gone")));
        }
        ListTag debts = tag.m_128437_("owed", 10);
        for (int i = 0; i < debts.size(); i++) {
            CompoundTag d = debts.m_128728_(i);
            if (d.m_128403_("traveller") && d.m_128403_("pod"))
                out.owed.put(d.m_128342_("traveller"), d.m_128342_("pod"));
        }
        return out;
    }

    // Wraps a saved place as a journey's destination, so Journey.load can read it.
    private static CompoundTag withPlace(CompoundTag place) {
        CompoundTag t = new CompoundTag();
        // Only the destination of the loaded journey is used; the traveller value is never read
        // back.
        t.m_128362_("traveller", new UUID(0, 0));
        t.m_128365_("destination", place);
        return t;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Journey one : all.values()) list.add(one.save());
        tag.m_128365_("journeys", list);
        ListTag gone = new ListTag();
        for (Ended e : ended.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("pod", e.pod());
            // The place is written the way a journey writes its destination.
            t.m_128365_("at", new Journey(new UUID(0, 0), null, e.at(), Journey.Phase.ARRIVING, null, 0).save()
                    .m_128469_("destination"));
            t.m_128356_("until", e.until());
            // Written only when true, since load reads a missing flag as false.
            if (e.gone()) t.m_128379_("gone", true);
            gone.add(t);
        }
        tag.m_128365_("ended", gone);
        ListTag debts = new ListTag();
        for (var d : owed.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("traveller", d.getKey());
            t.m_128362_("pod", d.getValue());
            debts.add(t);
        }
        tag.m_128365_("owed", debts);
        return tag;
    }
}
