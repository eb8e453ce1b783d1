/*
 * Keeps every ship by id in one saved-data object stored with the overworld, which of() fetches or
 * creates. create hands out increasing ids, and load and the save method turn ships into NBT and
 * back. Callers change a Ship's fields in place and must then call changed(), or the edit may
 * never be written. A voyage's descentAt and landing are optional in storage and come back as
 * Long.MIN_VALUE and null.
 */
package com.nornelio.dmzsparking.space;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Every ship that has been made, and the flight it is on. Saved with the overworld.
 */
public final class Ships extends SavedData {

    /** Where it stands, when it stands. */
    public record Spot(ResourceLocation dimension, Vec3 pos) {
    }

    /**
     * A flight, begun. descentAt is Long.MIN_VALUE while the landing is not known yet.
     */
    public record Voyage(SpaceLayout.Planet from, SpaceLayout.Planet to,
                         Vec3 fromPos, Vec3 aim, long startedAt, long descentAt,
                         Vec3 landing, double headingBefore, long turnAt, boolean homeward) {

        /** The same flight with its landing found. */
        public Voyage landingAt(Vec3 to, long descentAt) {
            // Copies every other field and sets landing and descentAt together, so the record
            // carries both of them at once.
            return new Voyage(this.from, this.to, this.fromPos, this.aim,
                    this.startedAt, descentAt, to, this.headingBefore, this.turnAt, this.homeward);
        }

    }

    /**
     * One ship. id and owner are fixed at creation; parked, exterior, heading and voyage are
     * changed in place by callers.
     */
    public static final class Ship {

        public final int id;
        public final UUID owner;
        /** Where it stands, or null. */
        public Spot parked;
        /** The id of the ship's exterior, or null while there is none. */
        public UUID exterior;
        /**
         * Saved and loaded as is; a new ship takes it from create, and a record without it loads
         * as 0.
         */
        public double heading;
        /** Null while parked. */
        public Voyage voyage;

        /**
         * Package-private, so ships come only from create or load.
         */
        Ship(int id, UUID owner) {
            this.id = id;
            this.owner = owner;
        }

    }

    /**
     * The key of this data in the overworld's storage. A different key would not find ships saved
     * under the old one.
     */
    private static final String NAME = "dmzsparking_ships";

    /**
     * Insertion order is kept, so save writes ships in creation or load order.
     */
    private final Map<Integer, Ship> all = new LinkedHashMap<>();
    /**
     * The next id to hand out; it only grows.
     */
    private int nextId;

    public static Ships of(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(Ships::load, Ships::new, NAME);
    }

    public Ship get(int id) {
        return all.get(id);
    }

    public Collection<Ship> all() {
        // A snapshot, so callers can iterate while ships are created. The Ship objects in it are
        // the live, mutable ones.
        return List.copyOf(all.values());
    }

    /** Whether any ship is on a voyage. */
    public boolean anyFlying() {
        for (Ship ship : all.values()) if (ship.voyage != null) return true;
        return false;
    }

    public Ship create(UUID owner, Spot at, double heading) {
        // Post-increment: the first ship gets id 0, and an id is never reused within a run.
        Ship ship = new Ship(nextId++, owner);
        ship.parked = at;
        ship.heading = heading;
        this.all.put(ship.id, ship);
        // Marks the data dirty so the new ship is written on the next save.
        this.m_77762_();
        return ship;
    }

    /** Call after mutating a ship the caller was handed: SavedData has no way to know. */
    public void changed() {
        this.m_77762_();
    }

    /**
     * Loads what parses. A ship whose voyage cannot be read stays where it stood, if it stood
     * anywhere; a ship that neither stands nor flies is dropped, and its number stays taken.
     */
    static Ships load(CompoundTag tag) {
        Ships out = new Ships();
        out.nextId = tag.m_128451_("nextId");
        ListTag list = tag.m_128437_("ships", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            int id = t.m_128451_("id");
            // A stale or missing nextId cannot reissue a loaded id. For example, a stored nextId
            // of 2 with a ship #5 gives 6.
            out.nextId = Math.max(out.nextId, id + 1);
            Ship ship = new Ship(id, t.m_128403_("owner") ? t.m_128342_("owner") : null);
            // A missing "parked" tag has no coordinates, so spot returns null.
            ship.parked = spot(t.m_128469_("parked"));
            ship.exterior = t.m_128403_("exterior") ? t.m_128342_("exterior") : null;
            ship.heading = t.m_128459_("heading");
            // Only a present key is parsed. Without one, the ship has no voyage.
            if (t.m_128441_("voyage")) {
                ship.voyage = voyage(t.m_128469_("voyage"));
                if (ship.voyage == null) broken(
                        "[Ship] ship #{}: its voyage cannot be read ({}) - {}.",
                        id, t.m_128469_("voyage"), ship.parked != null
                                ? "it stands where it stood" : "the record is dropped, its number stays taken");
            }
            // nextId was already raised past this id, so a dropped ship's number stays taken.
            if (ship.parked == null && ship.voyage == null) {
                broken("[Ship] ship #{} neither stands anywhere nor flies - a broken record, dropped; its number stays taken.", id);
            } else out.all.put(id, ship);
        }
        return out;
    }

    /** While set, broken records are logged at debug instead of warn. */
    static volatile boolean quiet;

    private static void broken(String line, Object... args) {
        if (quiet) DMZSparking.LOGGER.debug(line, args);
        else DMZSparking.LOGGER.warn(line, args);
    }

    /**
     * Writes each optional field only when it is non-null, which is what load reads back as null.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("nextId", this.nextId);
        ListTag list = new ListTag();
        for (Ship ship : this.all.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("id", ship.id);
            if (ship.owner != null) t.m_128362_("owner", ship.owner);
            if (ship.parked != null) t.m_128365_("parked", spot(ship.parked));
            if (ship.exterior != null) t.m_128362_("exterior", ship.exterior);
            t.m_128347_("heading", ship.heading);
            if (ship.voyage != null) t.m_128365_("voyage", voyage(ship.voyage));
            list.add(t);
        }
        tag.m_128365_("ships", list);
        return tag;
    }

    private static CompoundTag voyage(Voyage v) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("from", v.from().name());
        t.m_128359_("to", v.to().name());
        t.m_128365_("fromPos", vec(v.fromPos()));
        t.m_128365_("aim", vec(v.aim()));
        t.m_128356_("startedAt", v.startedAt());
        // An unknown descent is left out rather than written as the sentinel. load restores
        // Long.MIN_VALUE when the key is absent.
        if (v.descentAt() != Long.MIN_VALUE) t.m_128356_("descentAt", v.descentAt());
        if (v.landing() != null) t.m_128365_("landing", vec(v.landing()));
        t.m_128347_("headingBefore", v.headingBefore());
        t.m_128356_("turnAt", v.turnAt());
        t.m_128379_("homeward", v.homeward());
        return t;
    }

    private static Voyage voyage(CompoundTag t) {
        SpaceLayout.Planet from = SpaceLayout.Planet.named(t.m_128461_("from"));
        SpaceLayout.Planet to = SpaceLayout.Planet.named(t.m_128461_("to"));
        Vec3 fromPos = vec(t.m_128469_("fromPos"));
        Vec3 aim = vec(t.m_128469_("aim"));
        // An unknown planet name, or a missing fromPos or aim, makes the whole voyage unreadable,
        // and load reports it.
        if (from == null || to == null || fromPos == null || aim == null) return null;
        long descentAt = t.m_128441_("descentAt") ? t.m_128454_("descentAt") : Long.MIN_VALUE;
        Vec3 landing = t.m_128441_("landing") ? vec(t.m_128469_("landing")) : null;
        // A descentAt without a landing is treated as not yet known.
        if (landing == null) descentAt = Long.MIN_VALUE;
        return new Voyage(from, to, fromPos, aim, t.m_128454_("startedAt"), descentAt, landing,
                t.m_128459_("headingBefore"), t.m_128454_("turnAt"), t.m_128471_("homeward"));
    }

    /**
     * Stores the dimension id in the same flat compound as x, y and z.
     */
    private static CompoundTag spot(Spot spot) {
        CompoundTag t = vec(spot.pos());
        t.m_128359_("dimension", spot.dimension().toString());
        return t;
    }

    private static Spot spot(CompoundTag t) {
        // An id that does not parse gives null here, and the spot is rejected.
        ResourceLocation dimension = ResourceLocation.m_135820_(t.m_128461_("dimension"));
        Vec3 pos = vec(t);
        // a spot needs both a dimension and a position
        return dimension == null || t.m_128461_("dimension").isEmpty()
                || pos == null ? null : new Spot(dimension, pos);
    }

    private static CompoundTag vec(Vec3 v) {
        CompoundTag t = new CompoundTag();
        t.m_128347_("x", v.f_82479_);
        t.m_128347_("y", v.f_82480_);
        t.m_128347_("z", v.f_82481_);
        return t;
    }

    private static Vec3 vec(CompoundTag t) {
        // All three keys are required. Partial data gives null so callers can reject it.
        return t.m_128441_("x") && t.m_128441_("y") && t.m_128441_("z")
                ? new Vec3(t.m_128459_("x"), t.m_128459_("y"), t.m_128459_("z")) : null;
    }

}
