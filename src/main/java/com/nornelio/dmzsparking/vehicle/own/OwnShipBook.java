/*
 * Keeps every player-built ship by id, plus at most one owed place per player, and turns both to
 * and from named tags stored under NAME in the server's saved data. Each Entry writes and reads
 * its own record, and the book's save and load wrap those records in the lists "schiffe" and
 * "offen". A record that lacks a key it needs is dropped on load. A state word the enum does not
 * know survives a read and write unchanged, while an unknown reason or colour falls back to RETURN
 * or WHITE. Callers get the book through of, change its maps, and then mark it dirty, for example
 * through saveNow, so the change is written. check is a self-test of the whole format.
 */
package com.nornelio.dmzsparking.vehicle.own;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * World-saved record of the ships players built themselves, and of the places owed to players because of them.
 */
public final class OwnShipBook extends SavedData {
    /**
     * The key the book is stored under; with a different key the saved ships would not be found
     * and an empty book would be created.
     */
    public static final String NAME = "dmzsparking_eigenbau";

    /**
     * Where the ship is to its owner, as the book knows it.
     */
    public enum State {
        STANDING("steht"),
        FLYING("fliegt"),
        PACKED("eingepackt"),
        BUILDING("baut"),
        /**
         * A state word this version does not know; the word itself is kept and written back unchanged.
         */
        UNKNOWN("");

        final String key;

        State(String key) {
            this.key = key;
        }

        /**
         * The loop skips UNKNOWN, so only the four real words can match; every other word falls
         * through to UNKNOWN.
         */
        static State of(String key) {
            for (State state : values()) {
                if (state != UNKNOWN && state.key.equals(key)) {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Why the ship is on its way; unknown words read as {@link #RETURN}.
     */
    public enum Reason {
        LANDING("landung"),
        RETURN("rueckkehr"),
        CAPSULE("kapsel");

        final String key;

        Reason(String key) {
            this.key = key;
        }

        /**
         * Matching is exact and case-sensitive, so "Landung" also reads as RETURN.
         */
        static Reason of(String key) {
            for (Reason reason : values()) {
                if (reason.key.equals(key)) {
                    return reason;
                }
            }
            return RETURN;
        }
    }

    /**
     * One ship.
     */
    public static final class Entry {
        /**
         * The id is the book's map key and the capsule's link to the ship, so it never changes
         * after construction.
         */
        final UUID id;
        UUID owner;
        String ownerName = "";
        String name = "";
        DyeColor colour = DyeColor.WHITE;
        int tier;
        State state = State.STANDING;
        /** The state word as read, kept along if {@link State} does not know it. */
        String stateWord = State.STANDING.key;
        String world = "";
        /**
         * Both core positions start at the origin and are read back as the origin when their array
         * is malformed.
         */
        BlockPos core = BlockPos.f_121853_;
        String startWorld = "";
        BlockPos startCore = BlockPos.f_121853_;
        Reason reason = Reason.RETURN;
        /**
         * Block records of the ship, kept as raw tags; the book neither reads nor checks their
         * contents.
         */
        ListTag pieces = new ListTag();
        /** Crew members and their positions relative to the ship. */
        final Map<UUID, Vec3> crew = new LinkedHashMap<>();
        /**
         * Null unless someone pilots the ship; crewOf only looks at ships where this is set.
         */
        UUID pilot;
        String template = "";
        boolean capsuleOwed;

        Entry(UUID id) {
            this.id = id;
        }

        public UUID id() {
            return id;
        }

        /**
         * Owner and pilot are left out when null, so load reads them back as null, and an UNKNOWN
         * state writes its kept word instead of UNKNOWN's own key.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("id", id);
            if (owner != null) {
                tag.m_128362_("besitzer", owner);
            }
            tag.m_128359_("besitzerName", ownerName);
            tag.m_128359_("name", name);
            tag.m_128359_("farbe", colour.m_41065_());
            tag.m_128405_("stufe", tier);
            tag.m_128359_("zustand", state == State.UNKNOWN ? stateWord : state.key);
            tag.m_128359_("welt", world);
            tag.m_128385_("kern", new int[]{core.m_123341_(), core.m_123342_(), core.m_123343_()});
            tag.m_128359_("startWelt", startWorld);
            tag.m_128385_("startKern", new int[]{startCore.m_123341_(), startCore.m_123342_(), startCore.m_123343_()});
            tag.m_128359_("grund", reason.key);
            tag.m_128365_("teile", pieces.m_6426_());
            ListTag crewTag = new ListTag();
            // Crew goes out in map order, one compound per member holding the player and the x, y
            // and z offset.
            crew.forEach((who, at) -> {
                CompoundTag pos = new CompoundTag();
                pos.m_128362_("spieler", who);
                pos.m_128347_("x", at.f_82479_);
                pos.m_128347_("y", at.f_82480_);
                pos.m_128347_("z", at.f_82481_);
                crewTag.add(pos);
            });
            tag.m_128365_("mannschaft", crewTag);
            if (pilot != null) {
                tag.m_128362_("pilot", pilot);
            }
            tag.m_128359_("vorlage", template);
            tag.m_128379_("kapselOffen", capsuleOwed);
            return tag;
        }

        // Missing keys read as their defaults; a record without an id is not taken.
        static Entry load(CompoundTag tag) {
            if (!tag.m_128403_("id")) {
                return null;
            }
            Entry ship = new Entry(tag.m_128342_("id"));
            ship.owner = tag.m_128403_("besitzer") ? tag.m_128342_("besitzer") : null;
            ship.ownerName = tag.m_128461_("besitzerName");
            ship.name = tag.m_128461_("name");
            // A colour name that is missing or not a dye name becomes WHITE.
            ship.colour = DyeColor.m_41057_(tag.m_128461_("farbe"), DyeColor.WHITE);
            ship.tier = tag.m_128451_("stufe");
            // A missing state key reads as STANDING, while a present but unknown word is kept:
            // "im_dock" reads as UNKNOWN and is saved back as "im_dock".
            ship.stateWord = tag.m_128441_("zustand") ? tag.m_128461_("zustand") : State.STANDING.key;
            ship.state = State.of(ship.stateWord);
            ship.world = tag.m_128461_("welt");
            ship.core = pos(tag.m_128465_("kern"));
            ship.startWorld = tag.m_128461_("startWelt");
            ship.startCore = pos(tag.m_128465_("startKern"));
            ship.reason = Reason.of(tag.m_128461_("grund"));
            // Asking for type 10, the compound tag type, means only compound elements are taken
            // from the list.
            ship.pieces = tag.m_128437_("teile", 10).m_6426_();
            ListTag crew = tag.m_128437_("mannschaft", 10);
            for (int i = 0; i < crew.size(); i++) {
                CompoundTag pos = crew.m_128728_(i);
                // Crew elements without a player id are skipped, and if two share an id the later
                // position replaces the earlier one.
                if (pos.m_128403_("spieler")) {
                    ship.crew.put(pos.m_128342_("spieler"),
                            new Vec3(pos.m_128459_("x"), pos.m_128459_("y"), pos.m_128459_("z")));
                }
            }
            ship.pilot = tag.m_128403_("pilot") ? tag.m_128342_("pilot") : null;
            ship.template = tag.m_128461_("vorlage");
            ship.capsuleOwed = tag.m_128471_("kapselOffen");
            return ship;
        }

        /**
         * Any array that is not exactly three long gives the origin instead of failing on the
         * index.
         */
        private static BlockPos pos(int[] coords) {
            return coords.length == 3 ? new BlockPos(coords[0], coords[1], coords[2]) : BlockPos.f_121853_;
        }
    }

    /**
     * A place owed to a player: an offset in one of their ships, with a fallback position.
     */
    record Owed(UUID ship, Vec3 offset, String fallbackWorld, BlockPos fallback) {
        /**
         * The player is written beside the place because the record itself does not hold who is
         * owed; load needs the player, the ship and a three-long position, or it drops the record.
         */
        CompoundTag save(UUID who) {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("spieler", who);
            tag.m_128362_("schiff", ship);
            tag.m_128347_("x", offset.f_82479_);
            tag.m_128347_("y", offset.f_82480_);
            tag.m_128347_("z", offset.f_82481_);
            tag.m_128359_("welt", fallbackWorld);
            tag.m_128385_("ort", new int[]{fallback.m_123341_(), fallback.m_123342_(), fallback.m_123343_()});
            return tag;
        }
    }

    /**
     * Ships are kept in insertion order, which is the order they are saved in and the order
     * piloted and crewOf search.
     */
    final Map<UUID, Entry> ships = new LinkedHashMap<>();
    /** Places owed to players, by player. */
    final Map<UUID, Owed> owed = new LinkedHashMap<>();

    /**
     * Reads the saved book with load the first time and later returns the stored instance, or
     * creates an empty book when none is saved.
     */
    public static OwnShipBook of(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                OwnShipBook::load, OwnShipBook::new, NAME);
    }

    /**
     * Marks the book dirty first, then makes the data storage write at once, so the change reaches
     * disk right away.
     */
    static void saveNow(MinecraftServer server) {
        of(server).m_77762_();
        server.m_129783_().m_8895_().m_78151_();
    }

    static OwnShipBook load(CompoundTag tag) {
        OwnShipBook book = new OwnShipBook();
        ListTag list = tag.m_128437_("schiffe", 10);
        for (int i = 0; i < list.size(); i++) {
            Entry ship = Entry.load(list.m_128728_(i));
            if (ship != null) {
                // If a later record has the same id, it replaces the earlier one.
                book.ships.put(ship.id, ship);
            }
        }
        ListTag offen = tag.m_128437_("offen", 10);
        for (int i = 0; i < offen.size(); i++) {
            CompoundTag entry = offen.m_128728_(i);
            int[] ort = entry.m_128465_("ort");
            // The position is read before the check so its length can be tested; a record missing
            // any of the three parts is skipped.
            if (entry.m_128403_("spieler") && entry.m_128403_("schiff") && ort.length == 3) {
                book.owed.put(entry.m_128342_("spieler"), new Owed(
                        entry.m_128342_("schiff"),
                        new Vec3(entry.m_128459_("x"), entry.m_128459_("y"), entry.m_128459_("z")),
                        entry.m_128461_("welt"), new BlockPos(ort[0], ort[1], ort[2])));
            }
        }
        return book;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        ships.values().forEach(ship -> list.add(ship.save()));
        tag.m_128365_("schiffe", list);
        ListTag offen = new ListTag();
        owed.forEach((who, place) -> offen.add(place.save(who)));
        tag.m_128365_("offen", offen);
        return tag;
    }

    Entry get(UUID id) {
        return id == null ? null : ships.get(id);
    }

    /** The ship this player is piloting, if any. */
    Entry piloted(UUID pilot) {
        // A linear search: if two ships name the same pilot, the one inserted first is returned.
        if (pilot == null) {
            return null;
        }
        for (Entry ship : ships.values()) {
            if (pilot.equals(ship.pilot)) {
                return ship;
            }
        }
        return null;
    }

    /** The piloted ship whose crew list holds this player, if any. */
    Entry crewOf(UUID player) {
        // A player listed only on a ship that has no pilot is not found, and the first match in
        // insertion order wins.
        for (Entry ship : ships.values()) {
            if (ship.pilot != null && ship.crew.containsKey(player)) {
                return ship;
            }
        }
        return null;
    }

    List<Entry> all() {
        // Returns a new list, so callers can iterate it while ships are added to or removed from
        // the book.
        return new ArrayList<>(ships.values());
    }

    /** Self-check of the book's save format; returns the problems found. */
    static List<String> check() {
        // Runs four checks and adds one message for each check that fails; an empty list means the
        // format held.
        List<String> wrong = new ArrayList<>(roundTrip(Entry::load));
        // With the tier-zeroing loader the sample's tier 3 is saved back as 0, so the tags must
        // differ; an empty result here would mean the comparison cannot catch a lost field.
        if (roundTrip(tag -> {
            Entry ship = Entry.load(tag);
            ship.tier = 0;
            return ship;
        }).isEmpty()) {
            wrong.add("ownship: a book that forgets the engine tier passes the round trip");
        }
        // A record holding only an id must read with every other value at its default.
        CompoundTag bare = new CompoundTag();
        bare.m_128362_("id", UUID.fromString("00000000-0000-0000-0000-0000000000e1"));
        Entry old = Entry.load(bare);
        if (old == null || old.colour != DyeColor.WHITE || old.tier != 0
                || old.state != State.STANDING || !old.pieces.isEmpty() || !old.crew.isEmpty()
                || old.capsuleOwed || Entry.load(new CompoundTag()) != null) {
            wrong.add("ownship: a record without the new keys does not read as their defaults, or one without an id is taken");
        }
        // An unknown state word must read as UNKNOWN and be written back unchanged.
        CompoundTag future = old.save();
        future.m_128359_("zustand", "im_dock");
        Entry newer = Entry.load(future);
        if (newer.state != State.UNKNOWN || !"im_dock".equals(newer.save().m_128461_("zustand"))) {
            wrong.add("ownship: a state of a newer jar is read as one of ours, or rewritten");
        }
        // Owed places and ships must survive a save of the whole book.
        OwnShipBook book = new OwnShipBook();
        // The owed place reuses the ship's id only as test data; the equality check relies on Owed
        // being a record, whose fields Vec3 and BlockPos compare by value.
        book.owed.put(old.id, new Owed(old.id, new Vec3(1.5, 2.0, -3.25), "minecraft:overworld",
                new BlockPos(4, 70, 8)));
        book.ships.put(old.id, old);
        OwnShipBook back = OwnShipBook.load(book.m_7176_(new CompoundTag()));
        if (!back.owed.equals(book.owed) || back.ships.size() != 1) {
            wrong.add("ownship: the book's owed places or ships do not survive a save");
        }
        return wrong;
    }

    /**
     * Fills every field with a value that differs from its default, saves it, loads a copy through
     * the given loader and compares the re-saved tag with the first; it returns one message if
     * they differ or if the loader returns null.
     */
    private static List<String> roundTrip(Function<CompoundTag, Entry> loader) {
        Entry ship = new Entry(UUID.fromString("00000000-0000-0000-0000-0000000000e2"));
        ship.owner = UUID.fromString("00000000-0000-0000-0000-0000000000e3");
        ship.ownerName = "Tobin";
        ship.name = "Capsule Corp.";
        ship.colour = DyeColor.YELLOW;
        ship.tier = 3;
        ship.state = State.BUILDING;
        ship.world = "dmzsparking:imecka";
        ship.core = new BlockPos(-12, 80, 400);
        ship.startWorld = "minecraft:overworld";
        ship.startCore = new BlockPos(5, 64, 5);
        ship.reason = Reason.LANDING;
        CompoundTag piece = new CompoundTag();
        piece.m_128385_("o", new int[]{1, -2, 3});
        CompoundTag states = new CompoundTag();
        states.m_128359_("Name", "dmzsparking:ship_plating");
        piece.m_128365_("block", states);
        CompoundTag data = new CompoundTag();
        data.m_128405_("probe", 7);
        piece.m_128365_("daten", data);
        ship.pieces.add(piece);
        ship.crew.put(ship.owner, new Vec3(0.25, 1.0, -2.5));
        ship.pilot = ship.owner;
        ship.template = "gt";
        ship.capsuleOwed = true;
        CompoundTag tag = ship.save();
        Entry back = loader.apply(tag.m_6426_());
        List<String> wrong = new ArrayList<>();
        if (back == null || !tag.equals(back.save())) {
            wrong.add("ownship: a ship's book entry does not read back as it was written");
        }
        return wrong;
    }
}
