package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Companions as people. A companion body does not carry who it is itself:
 * it has a stable key, and that key is looked up in {@link People}. A key
 * with no record is a body with no record.
 */
public final class CompanionPeople {

    /** The character block a companion was made from, kept in its record. */
    public static final String BLOCK = "begleiter";
    public static final String FELL = "begleiter_gefallen";
    /** The companion's own values, kept in its record. */
    public static final String VALUES = "werte";

    private CompanionPeople() {}

    /** The record of a companion, or none if it has no record. */
    private static People.Person person(MinecraftServer server, String key) {
        return server == null || key == null ? null : People.of(server).get(key);
    }

    /** Whether this companion has a record at all. */
    public static boolean exists(MinecraftServer server, String key) {
        return person(server, key) != null;
    }

    /** Whether this companion is a person, and still alive. */
    public static boolean alive(MinecraftServer server, String key) {
        People.Person p = person(server, key);
        return p != null && !p.dead();
    }

    /** A copy of the character block the companion was made from, or none. */
    public static CompoundTag block(MinecraftServer server, String key) {
        People.Person p = person(server, key);
        // The copy means edits by the caller never reach the stored record; only a compound under
        // BLOCK counts as a block.
        return p == null || !p.saved.m_128425_(BLOCK, 10) ? null : p.saved.m_128469_(BLOCK).m_6426_();
    }

    /**
     * Sets what a companion was made from. A null block removes it.
     * Returns whether the companion has a record to write to.
     */
    public static boolean putBlock(MinecraftServer server, String key, CompoundTag block) {
        People.Person p = person(server, key);
        if (p == null) return false;
        if (block == null) p.saved.m_128473_(BLOCK);
        else p.saved.m_128365_(BLOCK, block.m_6426_());
        // Flags the store as changed so the edit is saved with it.
        People.of(server).m_77762_();
        return true;
    }

    /** A copy of the companion's own values, or an empty tag. */
    public static CompoundTag values(MinecraftServer server, String key) {
        People.Person p = person(server, key);
        // An empty tag instead of null lets callers read from it directly; nothing is stored until
        // putValues.
        return p == null || !p.saved.m_128425_(VALUES, 10) ? new CompoundTag() : p.saved.m_128469_(VALUES).m_6426_();
    }

    /** Writes the companion's values into its own record. */
    public static void putValues(MinecraftServer server, String key, CompoundTag values) {
        People.Person p = person(server, key);
        // Unlike putBlock, a null here changes nothing rather than removing the values.
        if (p == null || values == null) return;
        p.saved.m_128365_(VALUES, values.m_6426_());
        People.of(server).m_77762_();
    }

    /** The keys of all people that came from a character block. */
    public static List<String> withBlock(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        for (People.Person p : People.of(server).people.values()) {
            // Records holding something other than a compound under BLOCK are left out.
            if (p.saved.m_128425_(BLOCK, 10)) out.add(p.key);
        }
        return out;
    }

    /** The name a companion answers to, or none if it was never given one. */
    public static String name(MinecraftServer server, String key) {
        People.Person p = person(server, key);
        // A name that ResidentNames.given rejects is reported as none.
        return p == null || !ResidentNames.given(p.name) ? null : p.name;
    }

    /** The look the companion wears, or none for one with no record. */
    public static SaiyanLook look(MinecraftServer server, String key) {
        People.Person p = person(server, key);
        return p == null ? null : p.look;
    }

    /** The place the companion claims, or none. */
    public static String placeOf(MinecraftServer server, String key) {
        People.Person p = person(server, key);
        // This is only the claim; holdsPlace tells whether the place is still really held.
        return p == null ? null : People.slotOf(p.key, p.place);
    }

    /** Whether this companion still holds the place it claims. */
    public static boolean holdsPlace(MinecraftServer server, String key) {
        People.Person p = person(server, key);
        if (p == null) return false;
        String slot = People.slotOf(p.key, p.place);
        // Identity check: the holder of this slot in the same source must be this very record.
        return slot != null && People.of(server).holder(People.sourceOf(p.key), slot) == p;
    }

    /** Lets the companion's claim go. */
    public static void leavePlace(MinecraftServer server, String key) {
        People.Person p = person(server, key);
        if (p != null) People.of(server).placeAt(p, "");
    }

    /**
     * The companion takes a place for itself, only if no living companion at
     * home holds it. Returns whether it got the place.
     */
    public static boolean takePlace(MinecraftServer server, String key, String slot) {
        People.Person p = person(server, key);
        // A null or empty slot is never taken.
        if (p == null || slot == null || slot.isEmpty()) return false;
        People people = People.of(server);
        People.Person holder = people.holder(People.sourceOf(key), slot);
        // A place with a living holder at home belongs to that holder.
        if (holder != null && holder != p && !holder.dead() && !away(holder)) return false;
        people.placeAt(p, slot);
        // Once the place is really the companion's, the village forgets the body
        // that stood there.
        ServerLevel level = levelOf(server, key);
        if (level != null && LivingData.of(level.m_46472_()).isPresent()
                && people.holder(People.sourceOf(key), slot) == p) {
            Village.forgetBody(level, slot);
        }
        // Read back from People rather than assumed, since placeAt alone is not taken as proof.
        return people.holder(People.sourceOf(key), slot) == p;
    }

    /** Whether the companion has an owner and is not in home mode. */
    static boolean away(People.Person p) {
        // Without a block a companion is never away.
        if (p == null || !p.saved.m_128425_(BLOCK, 10)) return false;
        CompoundTag b = p.saved.m_128469_(BLOCK);
        // getString gives an empty string for a missing key, so an owner with no mode set counts
        // as away.
        return b.m_128441_("besitzer") && !"zuhause".equals(b.m_128461_("modus"));
    }

    /** Removes a school or resident body; a resident's slot forgets it first. */
    public static void takeAway(Entity body) {
        // School bodies have no village slot, so they are removed at once.
        if (body != null && body.m_19880_().contains("dmzsparking.schule")) {
            body.m_146870_();
            return;
        }
        // A resident not on a server level is left in place.
        if (body != null && body.m_19880_().contains("dmzsparking.resident")
                && body.m_9236_() instanceof ServerLevel level) {
            Village.forgetBody(level, body.getPersistentData().m_128461_("dmzsparking_resident"));
            body.m_146870_();
        }
    }

    /** Records a happening in the companion's record. */
    public static void happened(MinecraftServer server, String key, String kind, String note) {
        People.Person p = person(server, key);
        if (p == null) return;
        // Stamped with the overworld's game time, so happenings from all levels share one clock.
        People.of(server).happened(p, server.m_129783_().m_46467_(), kind, note);
    }

    /**
     * The key of a resident body: the key of whoever holds its slot, or one
     * built from its level and slot id. Null for a body that is no resident
     * or has no slot id.
     */
    public static String keyOf(Entity body) {
        if (body == null || !body.m_19880_().contains("dmzsparking.resident")) return null;
        if (!(body.m_9236_() instanceof ServerLevel level)) return null;
        String id = body.getPersistentData().m_128461_("dmzsparking_resident");
        // A missing slot id reads as empty, so such a resident gets no key.
        if (id.isEmpty()) return null;
        People.Person holder = People.of(level.m_7654_())
            .holder(People.source(level.m_46472_().m_135782_()), id);
        // A held slot yields its holder's key, so the body speaks for whoever holds the place.
        return holder != null ? holder.key : People.key(level.m_46472_(), id);
    }

    /** The slot id a resident body stands in, or null for a body with none. */
    public static String idOf(Entity body) {
        if (body == null || !body.m_19880_().contains("dmzsparking.resident")) return null;
        String id = body.getPersistentData().m_128461_("dmzsparking_resident");
        return id.isEmpty() ? null : id;
    }

    /** The level a keyed person lives on, or none if it is not loaded. */
    public static ServerLevel levelOf(MinecraftServer server, String key) {
        String world = People.worldOf(key);
        // tryParse gives null for a malformed world part instead of throwing.
        ResourceLocation at = world == null ? null : ResourceLocation.m_135820_(world);
        // Null when that level is not loaded.
        return at == null ? null : server.m_129880_(ResourceKey
            .m_135785_(Registries.f_256858_, at));
    }

    /**
     * Newcomers draw one entry from each of these palettes.
     */
    private static final int[] HAIR = {0x1B1B1D, 0x2E2018, 0x4A2E1B, 0x6B4A2B, 0x3A3A44};
    private static final int[] SKIN = {0xF4C7AE, 0xE8B98F, 0xD9A47A, 0xC68A5E, 0x9A6440};

    /**
     * Makes a school student a person the first time it is asked for, then
     * returns the key of whoever holds its home place, if anyone may.
     */
    public static String schoolStudent(MinecraftServer server, String source, String id, SaiyanLook look, String fallbackName) {
        People people = People.of(server);
        // Same source:id form that homeHolder checks for an existing record.
        String key = source + ":" + id;
        // Adopted only once; later calls leave the name and look alone.
        if (people.get(key) == null) {
            People.Person p = people.adopt(key, People.worldOf(key), null, look);
            people.name(p, fallbackName, server.m_129783_().m_46467_());
            DMZSparking.LOGGER.info("[Companion] the school's student {} \"{}\" is a person now.", key, fallbackName);
        }
        // Answers through homeHolder even right after the record was made here.
        return CompanionPlaces.homeHolder(server, source, id);
    }

    /**
     * A newcomer moves into a school place whose holder is gone, dead or away:
     * the base look with colours from its own seed, and a name from its
     * source's pool that nobody there holds yet. Returns the newcomer's key, or
     * null when the place is still held or the level is not loaded.
     */
    public static String schoolNewcomer(MinecraftServer server, String placeKey, SaiyanLook base) {
        ServerLevel level = levelOf(server, placeKey);
        String source = People.sourceOf(placeKey);
        if (level == null || source == null || base == null) return null;
        // Everything after the first colon, e.g. "src:abc" gives "abc"; a key with no colon gives
        // the whole key.
        String slot = placeKey.substring(placeKey.indexOf(':') + 1);
        People people = People.of(server);
        People.Person holder = people.holder(source, slot);
        // Same rule as takePlace: only a living holder at home keeps the place.
        if (holder != null && !holder.dead() && !away(holder)) return null;
        String next = people.nextNewcomer(source, slot);
        // Same colon rule as for the slot above.
        String id = next.substring(next.indexOf(':') + 1);
        // Colours from the newcomer's own seed, not the base look's.
        Random r = new Random(
            SaiyanLook.seed(level.m_7328_(), id));
        // Hair is drawn before skin; swapping the draws would change every newcomer's colours for
        // the same seed.
        SaiyanLook look = new SaiyanLook(base.hairId(),
            HAIR[r.nextInt(HAIR.length)], SKIN[r.nextInt(SKIN.length)],
            base.bodyType(), base.female(), base.armor(), "", base.size());
        List<String> pool = ResidentNames.lists().pools().get(source);
        Set<String> taken = new HashSet<>();
        // Names held anywhere in the source count as taken, so the newcomer's name is not a
        // duplicate there.
        for (People.Person p : people.ofSource(source))
            if (ResidentNames.given(p.name)) taken.add(p.name);
        // With no pool for the source the name stays null, and the newcomer still arrives.
        String name = pool == null ? null : ResidentNames.newcomerName(
            level.m_7328_(), id, List.of(), Map.of(), pool,
            ResidentNames.lists().reserved(), taken);
        People.Person arrived = people.arrive(source, slot, level.m_46467_(),
            level.m_46472_().m_135782_().toString(), look, name);
        DMZSparking.LOGGER.info("[Companion] newcomer {} \"{}\" moved into the "
            + "school's place {} (E2).", arrived.key, name, slot);
        return arrived.key;
    }
}
