package com.nornelio.dmzsparking.majin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;

/**
 * Every opponent a player has absorbed, and which is worn.
 *
 * <p>Kept in the player's persistent data under {@link #TAG}.
 */
public final class AbsorptionState {

    public static final String TAG = "dmzsparking_absorb";
    public static final int NONE = -1;

    private static final String LIST = "list";
    private static final String ACTIVE = "active";

    private static final String RACE = "race";
    private static final String NAME = "name";
    private static final String HAIR = "hair";
    private static final String BODY = "body";
    private static final String AURA = "aura";
    private static final String SOURCE = "source";
    private static final String GAIN = "gain";

    /** Canonical order of {@link AbsorptionGain}'s six values. */
    public static final String[] STATS = {"STR", "SKP", "RES", "VIT", "PWR", "ENE"};

    /** One absorption: whom they were, what they looked like, and what they left the eater. */
    public record Entry(String race, String name, String source,
                        int hair, int body, int aura, int[] gain) {

        public CompoundTag write() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_(RACE, race);
            tag.m_128359_(NAME, name);
            tag.m_128359_(SOURCE, source);
            tag.m_128405_(HAIR, hair);
            tag.m_128405_(BODY, body);
            tag.m_128405_(AURA, aura);
            // A null gain is written as six zeros, so the stored array always has the canonical
            // length.
            tag.m_128385_(GAIN, gain == null ? new int[STATS.length] : gain);
            return tag;
        }

        public static Entry read(CompoundTag tag) {
            int[] gain = tag.m_128465_(GAIN);
            return new Entry(
                    tag.m_128461_(RACE),
                    tag.m_128461_(NAME),
                    tag.m_128461_(SOURCE),
                    tag.m_128451_(HAIR),
                    tag.m_128451_(BODY),
                    tag.m_128451_(AURA),
                    gain.length == STATS.length ? gain : new int[STATS.length]);
        }
    }

    private final List<Entry> entries;
    /** Index into {@link #entries}, or {@link #NONE}. */
    private int active;

    private AbsorptionState(List<Entry> entries, int active) {
        this.entries = entries;
        // A stored index that is out of range reads as none, rather than failing later in
        // activeEntry.
        this.active = active >= 0 && active < entries.size() ? active : NONE;
    }

    public static AbsorptionState of(Player player) {
        // Each call builds a new state from the stored tag. Changes stay local until saveTo.
        return read(player.getPersistentData().m_128469_(TAG));
    }

    public static AbsorptionState read(CompoundTag root) {
        List<Entry> entries = new ArrayList<>();
        // 10 is the compound tag type
        ListTag list = root.m_128437_(LIST, 10);
        for (int i = 0; i < list.size(); i++) {
            entries.add(Entry.read(list.m_128728_(i)));
        }
        return new AbsorptionState(entries, root.m_128441_(ACTIVE) ? root.m_128451_(ACTIVE) : NONE);
    }

    public CompoundTag write() {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        for (Entry entry : entries) list.add(entry.write());
        root.m_128365_(LIST, list);
        // NONE is written too, as -1. On read, the constructor's range check maps it back to NONE.
        root.m_128405_(ACTIVE, active);
        return root;
    }

    public void saveTo(Player player) {
        player.getPersistentData().m_128365_(TAG, write());
    }

    public List<Entry> entries() {
        // This is the live backing list, not a copy.
        return entries;
    }

    public int activeIndex() {
        return active;
    }

    public Entry activeEntry() {
        return active == NONE ? null : entries.get(active);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** Appends a new absorption and wears it. */
    public void add(Entry entry) {
        entries.add(entry);
        // The newest absorption is always the one worn right after add.
        active = entries.size() - 1;
    }

    /** Advances to the next absorption, past the last back to none. */
    public void cycle() {
        if (entries.isEmpty()) {
            active = NONE;
            return;
        }
        // Example with three entries: NONE, 0, 1, 2, then NONE again. This works because NONE + 1
        // is 0.
        active = active + 1 >= entries.size() ? NONE : active + 1;
    }

    /** Wears none, keeping every absorption in the list. */
    public void deactivate() {
        active = NONE;
    }

    /** Wears the absorption at {@code index}, or none for {@link #NONE} or anything out of range. */
    public void setActive(int index) {
        active = index >= 0 && index < entries.size() ? index : NONE;
    }
}
