/*
 * Keeps the server's saved record of ships and of the rewards each player has received, stored as
 * saved data and read back through load. Entries start packed in create, move between the two
 * states through parked and packed, and leave through forget; each of these marks the book as
 * changed so it is written out again. load rebuilds entries from a compound tag, accepting older
 * layouts and dropping records it cannot use, while m_7176_ writes every entry and reward list
 * back with an explicit state. check round-trips books built in memory, plus some old and damaged
 * records, and returns the failures, empty when all hold.
 */
package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * <p>Saved record of every ship: its kind, owner, where it stands or that it is packed, and the
 * rewards each player has already received.</p>
 */
public final class VehicleBook extends SavedData {
    /**
     * Key the book is stored under in the world's data storage; a different key would make
     * existing saves load as an empty book.
     */
    static final String NAME = "dmzsparking_fahrzeuge";

    /**
     * A PACKED entry carries no world, position or facing once packed or loaded; a PARKED one
     * normally has all three.
     */
    public enum Where { PARKED, PACKED }

    /**
     * Record of one ship. Only id and kind are fixed; the rest is changed by the book's methods,
     * by load and directly by code in this package.
     */
    public static final class Entry {
        final UUID id;
        final VehicleKind kind;
        UUID owner;
        String ownerName;
        Where where;
        String dimension;
        BlockPos pos;
        Direction facing;
        /**
         * Insertion-ordered sets: a duplicate UUID is kept once, and the saved lists keep the
         * order people were added.
         */
        final Set<UUID> passengers = new LinkedHashSet<>();
        final Set<UUID> pilots = new LinkedHashSet<>();
        boolean capsuleOwed;
        boolean lost;
        /** Device data by slot number. */
        final java.util.Map<Integer, CompoundTag> devices = new LinkedHashMap<>();
        /** How the ship was lost. */
        String lostHow;
        /**
         * Set only when load finds stowage and the kind has a hold; save writes it only when it
         * reports not empty.
         */
        VehicleStowage.Hold stowage;
        /** Stowage read for a kind that keeps none - written back unchanged. */
        net.minecraft.nbt.ListTag keptStowage;
        /**
         * Filled through VehicleFurnishing.load and written back as a copy under "einrichtung"
         * only when it holds something.
         */
        final net.minecraft.nbt.ListTag furnishing = new net.minecraft.nbt.ListTag();
        /**
         * Written only when true, so a record without the key reads as false.
         */
        boolean standsGiven;
        int issue;             // the capsule's issue number - an older copy carries a lower one
        boolean capsuleIssued; // whether a capsule for this ship was handed out
        /**
         * load clamps a negative stored value to 0, and save writes it only above 0.
         */
        int tier;              // engine tier
        Entry(UUID id, VehicleKind kind) { this.id = id; this.kind = kind; }

        public UUID id() { return id; }
        public VehicleKind kind() { return kind; }
        public UUID owner() { return owner; }
        public String ownerName() { return ownerName; }
        public Where where() { return where; }
        public String dimension() { return dimension; }
        public BlockPos pos() { return pos; }
        public Direction facing() { return facing; }
        /**
         * Returns the live set, so a caller's additions or removals change what is saved next.
         */
        public Set<UUID> passengers() { return passengers; }
        public Set<UUID> pilots() { return pilots; }
    }

    /**
     * Keyed by ship id in insertion order, so the saved ship list keeps creation order.
     */
    final Map<UUID, Entry> entries = new LinkedHashMap<>();

    /** Rewards each player has already received, by player. */
    final Map<UUID, Set<String>> rewards = new LinkedHashMap<>();

    /**
     * A player with no record reads as an empty set, so the answer is false and nothing is stored.
     */
    boolean rewarded(UUID player, String key) {
        return rewards.getOrDefault(player, Set.of()).contains(key);
    }

    /**
     * Creates the player's set on the first reward. Adding a key already present changes nothing
     * in the set but still marks the book changed.
     */
    void markRewarded(UUID player, String key) {
        rewards.computeIfAbsent(player, k -> new LinkedHashSet<>()).add(key);
        m_77762_();
    }

    /**
     * The book lives in the overworld's data storage: it is read with load when saved data exists
     * and made empty otherwise, so all worlds share one book.
     */
    public static VehicleBook of(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(VehicleBook::load, VehicleBook::new, NAME);
    }

    /** A ship by its id, or null. */
    public Entry get(UUID id) { return id == null ? null : entries.get(id); }

    /**
     * Returns an unmodifiable copy, so callers can loop over it while ships are added or
     * forgotten.
     */
    public List<Entry> all() { return List.copyOf(entries.values()); }

    /**
     * A new ship always starts packed with a random id; owner and ownerName may be null, as for
     * the unowned ship in check.
     */
    Entry create(VehicleKind kind, UUID owner, String ownerName) {
        Entry e = new Entry(UUID.randomUUID(), kind);
        e.owner = owner;
        e.ownerName = ownerName;
        e.where = Where.PACKED;
        entries.put(e.id, e);
        m_77762_();
        return e;
    }

    /**
     * Stores an immutable form of the position, so a mutable position passed in cannot shift the
     * stored place later.
     */
    void parked(Entry e, String dimension, BlockPos pos, Direction facing) {
        e.where = Where.PARKED;
        e.dimension = dimension;
        e.pos = pos.m_7949_();
        e.facing = facing;
        m_77762_();
    }

    /**
     * Clearing the place fields means save writes no "welt", "ort" or "richtung" for this ship.
     */
    void packed(Entry e) {
        e.where = Where.PACKED;
        e.dimension = null;
        e.pos = null;
        e.facing = null;
        m_77762_();
    }

    /**
     * Marks the book changed only when something was removed; an unknown id does nothing.
     */
    void forget(UUID id) {
        if (entries.remove(id) != null) m_77762_();
    }

    /**
     * Lists are read by NBT element type (10 compound, 11 int array, 8 string); elements of
     * another type are not read.
     */
    static VehicleBook load(CompoundTag tag) {
        VehicleBook b = new VehicleBook();
        ListTag list = tag.m_128437_("schiffe", 10);
        for (int k = 0; k < list.size(); k++) {
            CompoundTag t = list.m_128728_(k);
            // An unknown "art" gives a null kind, and the record is dropped like one without an
            // id, as the broken record in check shows.
            VehicleKind kind = VehicleKind.byId(t.m_128461_("art"));
            if (!t.m_128403_("id") || kind == null) {
                // A record without id or kind cannot be used - it is dropped.
                DMZSparking.LOGGER.warn(
                        "[Vehicle] ship record {} without a readable number or kind - dropped.", k);
                continue;
            }
            Entry e = new Entry(t.m_128342_("id"), kind);
            e.owner = t.m_128403_("besitzer") ? t.m_128342_("besitzer") : null;
            e.ownerName = t.m_128441_("besitzer_name") ? t.m_128461_("besitzer_name") : null;
            // Old layout without explicit state: a filed place means it stands, a missing place
            // means it is packed.
            boolean placeKnown = t.m_128441_("welt") && t.m_128441_("ort");
            // A missing "zustand" reads as an empty string, matching neither state, so the choice
            // falls to whether a place was filed.
            String where = t.m_128461_("zustand");
            e.where = "abgestellt".equals(where) ? Where.PARKED
                    : "eingepackt".equals(where) ? Where.PACKED
                    : placeKnown ? Where.PARKED : Where.PACKED;
            // A record marked "eingepackt" but with a filed place keeps no place, so packed
            // entries never carry coordinates.
            if (placeKnown && e.where == Where.PARKED) {
                e.dimension = t.m_128461_("welt");
                e.pos = NbtUtils.m_129239_(t.m_128469_("ort"));
                // A missing or vertical facing reads as north.
                Direction f = Direction.m_122402_(t.m_128461_("richtung"));
                // A record without "richtung" gives null and faces NORTH; a stored "up" or "down"
                // has axis Y and also faces NORTH.
                e.facing = f == null || f.m_122434_() == Direction.Axis.Y ? Direction.NORTH : f;
            }
            e.capsuleOwed = t.m_128471_("kapsel_offen");
            e.standsGiven = t.m_128471_("ausbau_staender");
            e.issue = t.m_128451_("kapsel_folge");
            e.tier = Math.max(0, t.m_128451_("triebwerk"));
            // For example, an old parked record without the mark reads false, so its owner can
            // still be handed a capsule, while an old packed one reads true.
            e.capsuleIssued = t.m_128441_("kapsel_ausgegeben") ? t.m_128471_("kapsel_ausgegeben") : e.where == Where.PACKED;   // a known packed ship already has one
            net.minecraft.nbt.ListTag dev = t.m_128437_("geraete", 10);
            for (int i = 0; i < dev.size(); i++) {
                CompoundTag d = dev.m_128728_(i);
                // Device records missing "nr" or "daten" are skipped; a repeated slot number keeps
                // the later data.
                if (d.m_128441_("nr") && d.m_128441_("daten")) e.devices.put(d.m_128451_("nr"), d.m_128469_("daten"));
            }
            e.lost = t.m_128471_("verloren");
            e.lostHow = t.m_128441_("verloren_wie") ? t.m_128461_("verloren_wie") : null;
            if (t.m_128441_("stauraum")) {
                // Stowage goes into the kind's hold; a kind without one keeps the raw list,
                // so it is written back unchanged.
                VehicleStowage.Hold hold = VehicleStowage.of(b, e);
                if (hold != null) VehicleStowage.load(hold, t.m_128437_("stauraum", 10));
                else {
                    DMZSparking.LOGGER.warn(
                            "[Vehicle] ship {} ({}) has stowage contents but its kind keeps none - kept as written.",
                            e.id, kind.id());
                    e.keptStowage = t.m_128437_("stauraum", 10);
                }
            }
            VehicleFurnishing.load(e, t);
            // UUIDs are stored as int arrays; a repeated UUID collapses into one set element.
            for (net.minecraft.nbt.Tag u : t.m_128437_("mitfahrer", 11))
                e.passengers.add(NbtUtils.m_129233_(u));
            for (net.minecraft.nbt.Tag u : t.m_128437_("piloten", 11))
                e.pilots.add(NbtUtils.m_129233_(u));
            b.entries.put(e.id, e);
        }
        net.minecraft.nbt.ListTag r = tag.m_128437_("belohnungen", 10);
        for (int k = 0; k < r.size(); k++) {
            CompoundTag t = r.m_128728_(k);
            // Reward records without a player id are skipped; if a player appears twice, the later
            // record replaces the earlier.
            if (!t.m_128403_("spieler")) continue;
            Set<String> got = new LinkedHashSet<>();
            net.minecraft.nbt.ListTag l = t.m_128437_("erhalten", 8);
            for (int i = 0; i < l.size(); i++) got.add(l.m_128778_(i));
            b.rewards.put(t.m_128342_("spieler"), got);
        }
        return b;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Entry e : entries.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("id", e.id);
            t.m_128359_("art", e.kind.id());
            if (e.owner != null) t.m_128362_("besitzer", e.owner);
            if (e.ownerName != null) t.m_128359_("besitzer_name", e.ownerName);
            t.m_128359_("zustand", e.where == Where.PARKED ? "abgestellt" : "eingepackt");
            // A parked entry with no position is written with its state only and reloads as parked
            // with no world, position or facing.
            if (e.where == Where.PARKED && e.pos != null) {
                t.m_128359_("welt", e.dimension);
                t.m_128365_("ort", NbtUtils.m_129224_(e.pos));
                t.m_128359_("richtung", e.facing.m_122433_());
            }
            if (e.capsuleOwed) t.m_128379_("kapsel_offen", true);
            if (e.standsGiven) t.m_128379_("ausbau_staender", true);
            // The issue number is always written, even when 0.
            t.m_128405_("kapsel_folge", e.issue);
            if (e.tier > 0) t.m_128405_("triebwerk", e.tier);
            // Always written, so load falls back to the packed/parked guess only for records saved
            // without it.
            t.m_128379_("kapsel_ausgegeben", e.capsuleIssued);
            if (!e.devices.isEmpty()) t.m_128365_("geraete", VehicleTanks.saveDevices(e.devices));
            // A hold with contents wins; an empty or absent hold falls back to keptStowage when
            // one was read.
            if (e.stowage != null && !e.stowage.m_7983_())
                t.m_128365_("stauraum", VehicleStowage.save(e.stowage));
            else if (e.keptStowage != null)
                t.m_128365_("stauraum", e.keptStowage);
            if (!e.furnishing.isEmpty()) t.m_128365_("einrichtung", e.furnishing.m_6426_());
            if (e.lost) {
                t.m_128379_("verloren", true);
                if (e.lostHow != null) t.m_128359_("verloren_wie", e.lostHow);
            }
            net.minecraft.nbt.ListTag p = new net.minecraft.nbt.ListTag();
            e.passengers.forEach(u -> p.add(NbtUtils.m_129226_(u)));
            // Passenger and pilot lists are written even when empty.
            t.m_128365_("mitfahrer", p);
            net.minecraft.nbt.ListTag q = new net.minecraft.nbt.ListTag();
            e.pilots.forEach(u -> q.add(NbtUtils.m_129226_(u)));
            t.m_128365_("piloten", q);
            list.add(t);
        }
        tag.m_128365_("schiffe", list);
        net.minecraft.nbt.ListTag r = new net.minecraft.nbt.ListTag();
        for (Map.Entry<UUID, Set<String>> e : rewards.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("spieler", e.getKey());
            net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
            e.getValue().forEach(s -> l.add(net.minecraft.nbt.StringTag.m_129297_(s)));
            t.m_128365_("erhalten", l);
            r.add(t);
        }
        tag.m_128365_("belohnungen", r);
        return tag;
    }

    /** Failures of the book as type - empty means round trip and reading of broken data work. */
    static List<String> check() {
        List<String> wrong = new java.util.ArrayList<>();
        VehicleBook b = new VehicleBook();
        Entry a = b.create(VehicleKind.CC_NAMEK, java.util.UUID.fromString("00000000-0000-0000-0000-00000000000a"), "Ilka");
        b.parked(a, "minecraft:overworld", new BlockPos(10, 64, -20), Direction.EAST);
        a.passengers.add(java.util.UUID.fromString("00000000-0000-0000-0000-00000000000b"));
        a.pilots.add(java.util.UUID.fromString("00000000-0000-0000-0000-00000000000c"));
        Entry c = b.create(VehicleKind.BARDOCK_LEEK, null, null);   // unowned
        // Saves the book into a fresh tag and loads it back, so every field checked below passes
        // through both m_7176_ and load.
        VehicleBook back = load(b.m_7176_(new CompoundTag()));
        Entry a2 = back.get(a.id);
        Entry c2 = back.get(c.id);
        if (a2 == null || c2 == null || a2.kind != VehicleKind.CC_NAMEK
                || !a.owner.equals(a2.owner) || a2.where != Where.PARKED
                || !new BlockPos(10, 64, -20).equals(a2.pos) || a2.facing != Direction.EAST
                || !a2.passengers.equals(a.passengers) || !a2.pilots.equals(a.pilots))
            wrong.add("a parked ship does not survive saving and loading");
        if (c2 == null || c2.owner != null || c2.where != Where.PACKED)
            wrong.add("an ownerless packed ship does not survive saving and loading");
        // Old or damaged records: no state, owner or facing, and one without an id.
        CompoundTag old = new CompoundTag();
        ListTag l = new ListTag();
        CompoundTag noState = new CompoundTag();       // no state, but a place: reads as parked
        noState.m_128362_("id", java.util.UUID.fromString("00000000-0000-0000-0000-0000000000d1"));
        noState.m_128359_("art", "king_cold");
        noState.m_128359_("welt", "minecraft:overworld");
        noState.m_128365_("ort", NbtUtils.m_129224_(new BlockPos(1, 2, 3)));
        l.add(noState);
        CompoundTag broken = new CompoundTag();
        broken.m_128359_("art", "no_such_ship");
        l.add(broken);
        old.m_128365_("schiffe", l);
        VehicleBook o = load(old);
        Entry d = o.get(java.util.UUID.fromString("00000000-0000-0000-0000-0000000000d1"));
        if (d == null || d.where != Where.PARKED || d.owner != null || d.facing != Direction.NORTH)
            wrong.add("an entry without state, owner or facing does not read as parked, ownerless, facing north");
        // Only record d1 should survive: the broken record has neither an id nor a known kind.
        if (o.entries.size() != 1) wrong.add("a broken entry is kept");
        // An old parked ship has no capsule issued yet.
        if (d == null || d.capsuleIssued || d.issue != 0)
            wrong.add("an old parked ship reads as having its capsule - its owner would never get a key");
        CompoundTag oldPacked = new CompoundTag();
        ListTag ol = new ListTag();
        CompoundTag op = new CompoundTag();
        op.m_128362_("id", java.util.UUID.fromString("00000000-0000-0000-0000-0000000000d2"));
        op.m_128359_("art", "cc_namek");
        op.m_128359_("zustand", "eingepackt");   // packed without a mark: counts as having its capsule
        ol.add(op);
        oldPacked.m_128365_("schiffe", ol);
        Entry p2 = load(oldPacked).get(java.util.UUID.fromString("00000000-0000-0000-0000-0000000000d2"));
        if (p2 == null || !p2.capsuleIssued)
            wrong.add("an old packed ship reads as without capsule - its owner would get a second one");
        // Raised after the first save and saved again, to show that a changed issue number and
        // mark reach the new save.
        a.issue = 3;
        a.capsuleIssued = true;
        Entry a3 = load(b.m_7176_(new CompoundTag())).get(a.id);
        if (a3 == null || a3.issue != 3 || !a3.capsuleIssued)
            wrong.add("a capsule's issue does not survive saving and loading - an old copy would be valid again");
        // Rewards, lost marks and device data must survive a round trip.
        VehicleBook r = new VehicleBook();
        java.util.UUID pl = java.util.UUID.fromString("00000000-0000-0000-0000-0000000000e1");
        Entry lostOne = r.create(VehicleKind.CC_NAMEK, pl, "P");
        lostOne.lost = true;
        lostOne.lostHow = "fell out of the world";
        r.markRewarded(pl, "cc_bulma");
        net.minecraft.nbt.CompoundTag fuel = new net.minecraft.nbt.CompoundTag();
        fuel.m_128405_("burnTime", 77);
        lostOne.devices.put(1, fuel);
        // One round trip covers the reward set, the lost mark with its reason, and slot 1's device
        // data with burnTime 77.
        VehicleBook rb = load(r.m_7176_(new CompoundTag()));
        if (!rb.rewarded(pl, "cc_bulma") || rb.rewarded(pl, "other")
                || !rb.get(lostOne.id).lost || !"fell out of the world".equals(rb.get(lostOne.id).lostHow)
                || rb.get(lostOne.id).devices.get(1) == null
                || rb.get(lostOne.id).devices.get(1).m_128451_("burnTime") != 77)
            wrong.add("rewards, a lost mark or kept device data do not survive saving and loading");
        return wrong;
    }
}
