package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.fighter.FighterConfig;
import com.nornelio.dmzsparking.fighter.KanonRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The people record: per person symbol its state, looks, place, death, revivals and life
 * story, plus the kept wish credits of the players.
 */
public final class People extends SavedData {

    /**
     * File name of this record in the world's data storage.
     */
    static final String NAME = "dmzsparking_people";

    /** Life story entries kept per person. */
    static final int HISTORY = 32;

    /** zustand of a dead person. */
    static final String DEAD = "tot";
    /** zustand of a living person. */
    static final String ALIVE = "lebend";
    /** Dragon of test revivals. */
    static final String TEST_DRAGON = "test";
    /** Dragon of revivals by the operator. */
    static final String OPERATOR_DRAGON = "betreiber";

    /** One person's record. */
    static final class Person {

        /**
         * source:id, fixed for the life of the record; the map key equals it.
         */
        final String key;
        /** The whole tag as loaded; written back beneath the fields on save. */
        CompoundTag saved = new CompoundTag();
        /** {@link #ALIVE} / {@link #DEAD}, or null if never set. */
        String state;
        /** Resource key of the last known dimension. */
        String dimension;
        /** Last chunk position there. */
        Long chunk;
        /** The form the person lives in. */
        SaiyanLook look;
        /** platz: the slot this person lives in; null for the one derived from the key, empty for none. */
        String place;
        /** Death data; null if they never died (revived people keep theirs). */
        Death death;
        /** The name given to them; null if they have none. */
        String name;
        /** zugezogen: world time they moved in. */
        Long arrived;
        /** belebt: every revival, oldest first. */
        final List<Revival> revived = new ArrayList<>();
        /** geschichte: the person's life story ({@link #HISTORY} entries, oldest first). */
        final List<Happening> history = new ArrayList<>();

        Person(String key) {
            this.key = key;
        }

        /** Only the {@link #DEAD} state counts as dead. */
        boolean dead() {
            // A null state is not dead.
            return DEAD.equals(state);
        }

        /** The state as shown: alive when it was never set. */
        String said() {
            return state == null ? ALIVE : state;
        }
    }

    /** tot: when, how and where the person fell, and by whom. */
    record Death(long time, long day, String cause, String dimension, BlockPos at, String by, String byId) {
    }

    /** belebt: one revival - when, by whom, with which dragon. */
    record Revival(long time, String by, String dragon) {
    }

    /** geschichte: one line of someone's life. */
    record Happening(long time, String kind, String note) {
    }

    /** Outcome of a revival, with the reason for a refusal. */
    record Result(boolean done, String why) {

        /**
         * Shared instance for every granted revival, with an empty reason.
         */
        static final Result DONE = new Result(true, "");
    }

    /** A kept wish: which dragon, which list, at what time. */
    record Credit(String dragon, String list, long time) {
    }

    final Map<String, Person> people = new LinkedHashMap<>();
    /** Kept, unspent wishes per player. */
    final Map<UUID, List<Credit>> credits = new LinkedHashMap<>();
    /** Places whose holder is chosen among all the people living there. */
    private final Set<String> shared = new HashSet<>();

    static String key(ResourceKey<Level> dimension, String id) {
        // Keys have the form source:id. The id may end in ~n for a newcomer.
        return source(dimension.m_135782_()) + ":" + id;
    }

    /**
     * The source part of a key: the bare path for our own namespace, {@code namespace/path}
     * for everything else.
     */
    static String source(ResourceLocation dimension) {
        // For example minecraft:overworld gives the source "minecraft/overworld". Because the
        // source holds no colon, the first colon of a key always ends it.
        return "dmzsparking".equals(dimension.m_135827_())
                ? dimension.m_135815_()
                : dimension.m_135827_() + "/" + dimension.m_135815_();
    }

    /**
     * The dimension id a key's source stands for - the inverse of {@link #source}. A source
     * without namespace is read as our own.
     */
    static String worldOf(String key) {
        int colon = key == null ? -1 : key.indexOf(':');
        // Also null for a key starting with a colon, where the source would be empty.
        if (colon <= 0) {
            return null;
        }
        String source = key.substring(0, colon);
        int slash = source.indexOf('/');
        // A namespace cannot contain a slash, so the first slash is where the namespace ends.
        // "x/y:z" gives "x:y", and "y:z" gives "dmzsparking:y".
        return slash < 0 ? "dmzsparking:" + source
                : source.substring(0, slash) + ":" + source.substring(slash + 1);
    }

    /** Is this the key of a newcomer (numbered behind a tilde)? */
    static boolean newcomer(String key) {
        return key.indexOf('~') >= 0;
    }

    /** platz, or derived from the key's id up to any tilde. */
    static String slotOf(String key, String place) {
        if (place != null) {
            // An empty platz means no slot at all, which is different from null (slot derived from
            // the key).
            return place.isEmpty() ? null : place;
        }
        // A key without a colon gives indexOf -1, so the whole key is read as the id. For example
        // "a:b~2" yields slot "b".
        String id = key == null ? "" : key.substring(key.indexOf(':') + 1);
        int tilde = id.indexOf('~');
        return tilde < 0 ? id : id.substring(0, tilde);
    }

    /** The source part of a key, ahead of the colon; null if there is none. */
    static String sourceOf(String key) {
        int colon = key == null ? -1 : key.indexOf(':');
        return colon <= 0 ? null : key.substring(0, colon);
    }

    /**
     * When a person's current life began: the last revival after any death, else the arrival;
     * newcomers without either come right after everyone else without.
     */
    static long aliveSince(Person person) {
        if (!person.revived.isEmpty()) {
            long last = person.revived.get(person.revived.size() - 1).time();
            // Only a revival after the last death counts.
            if (person.death == null || last >= person.death.time()) {
                return last;
            }
        }
        if (person.arrived != null) {
            return person.arrived;
        }
        // Newcomers sort one step after people without any start time, so in a shared place an
        // original resident with no arrival or revival still outranks a newcomer without one.
        return newcomer(person.key) ? Long.MIN_VALUE + 1 : Long.MIN_VALUE;
    }

    static People of(MinecraftServer server) {
        // One record per server, kept in the overworld's data storage under NAME and created empty
        // when absent.
        return server.m_129783_().m_8895_().m_164861_(
                People::load, People::new, NAME);
    }

    Person get(String key) {
        return people.get(key);
    }

    /** Every person of one source, in record order. */
    List<Person> ofSource(String source) {
        List<Person> out = new ArrayList<>();
        String prefix = source + ":";
        for (Person person : people.values()) {
            if (person.key.startsWith(prefix)) {
                out.add(person);
            }
        }
        return out;
    }

    /**
     * The person who currently answers for a place: its own record unless the place is
     * shared; then the one alive the longest, else the last to die.
     */
    Person holder(String source, String slot) {
        Person own = people.get(source + ":" + slot);
        // In an unshared place only the key's own record answers, even when it is dead or null;
        // nobody else with the same slot is looked at.
        if (!shared.contains(source + ":" + slot)) {
            return own;
        }
        Person living = null;
        Person last = null;
        for (Person person : ofSource(source)) {
            if (!slot.equals(slotOf(person.key, person.place))) {
                continue;
            }
            if (!person.dead()) {
                // Strict comparison: on equal start times the person met first in record order
                // stays holder, so the result does not depend on hash order.
                if (living == null || aliveSince(person) < aliveSince(living)) {
                    living = person;
                }
            } else if (last == null || deathTime(person) > deathTime(last)) {
                last = person;
            }
        }
        return living != null ? living : last;
    }

    private static long deathTime(Person person) {
        return person.death == null ? Long.MIN_VALUE : person.death.time();
    }

    /** The holder of a place, else a record adopted for it. */
    Person occupant(String source, String slot, String dimension, Long chunk, SaiyanLook look) {
        Person holder = holder(source, slot);
        return holder != null ? holder : adopt(source + ":" + slot, dimension, chunk, look);
    }

    /** The next free newcomer id of a place. */
    String nextNewcomer(String source, String slot) {
        int most = 0;
        String prefix = source + ":" + slot + "~";
        for (String key : people.keySet()) {
            if (key.startsWith(prefix)) {
                try {
                    // Only whole numbers behind the tilde count. With ~1 and ~3 taken the next is
                    // ~4; gaps are never reused, and starting at 0 makes the first newcomer ~1.
                    most = Math.max(most, Integer.parseInt(key.substring(prefix.length())));
                } catch (NumberFormatException broken) {
                    // No number behind the tilde.
                }
            }
        }
        return prefix + (most + 1);
    }

    /**
     * A newcomer moves into a place: alive from now on, the place shared, the move recorded
     * and a given name taken over.
     */
    Person arrive(String source, String slot, long time, String dimension, SaiyanLook look, String name) {
        Person person = new Person(nextNewcomer(source, slot));
        person.state = ALIVE;
        person.place = slot;
        person.arrived = time;
        person.dimension = dimension;
        person.look = look;
        people.put(person.key, person);
        // From now on the place's holder is chosen among all its people.
        shared.add(source + ":" + slot);
        happened(person, time, "zugezogen", slot);
        if (ResidentNames.given(name)) {
            name(person, name, time);
        }
        m_77762_();
        return person;
    }

    /** The record of a key, created on first meeting. */
    Person adopt(String key, String dimension, Long chunk, SaiyanLook look) {
        Person person = people.get(key);
        if (person != null) {
            return person;
        }
        person = new Person(key);
        person.dimension = dimension;
        person.chunk = chunk;
        person.look = look;
        people.put(key, person);
        m_77762_();
        return person;
    }

    /** Follows a person's position. */
    void at(Person person, String dimension, long chunk) {
        // Marks dirty only on a real change of dimension or chunk. The Long is unboxed, so chunks
        // compare by value.
        if (!dimension.equals(person.dimension) || person.chunk == null || person.chunk != chunk) {
            person.dimension = dimension;
            person.chunk = chunk;
            m_77762_();
        }
    }

    /** Takes over a changed look. */
    void look(Person person, SaiyanLook look) {
        // A null look never clears the stored one.
        if (look != null && !look.equals(person.look)) {
            person.look = look;
            m_77762_();
        }
    }

    /** platz: sets the slot the person lives in; the key's own slot and the new one become shared. */
    void placeAt(Person person, String place) {
        // Taken from the key alone, ignoring the current platz, so the home slot becomes shared
        // even when the person lived elsewhere.
        String slot = slotOf(person.key, null);
        person.place = place;
        shared.add(sourceOf(person.key) + ":" + slot);
        if (place != null && !place.isEmpty()) {
            shared.add(sourceOf(person.key) + ":" + place);
        }
        m_77762_();
    }

    /**
     * Takes over a given name if the person does not have a name yet and the name is a real
     * one. Tells whether the name was taken.
     */
    boolean name(Person person, String name, long time) {
        // A name is taken only once; later names are ignored and nothing is recorded.
        if (!ResidentNames.given(person.name) && ResidentNames.given(name)) {
            person.name = name;
            happened(person, time, "benannt", name);
            return true;
        }
        return false;
    }

    /** New line of the life story, kept to {@link #HISTORY} entries. */
    void happened(Person person, long time, String kind, String note) {
        // A null note is stored as empty, so save always has a string to write.
        LifeRule.append(person.history, new Happening(time, kind, note == null ? "" : note), HISTORY);
        m_77762_();
    }

    /** Enters a death and records it in the life story. */
    void died(Person person, Death death) {
        // The earlier death is replaced; the revival list is left as is.
        person.state = DEAD;
        person.death = death;
        happened(person, death.time(), "tot", death.cause()
                + (death.by().isEmpty() ? "" : " / " + death.by()));
    }

    /** A canon revival of the record. */
    Result reviveRecord(String key, String by, String dragon, long time) {
        return reviveRecord(key, by, dragon, time, true);
    }

    /**
     * Revives the record unless refused - first refusal wins: the state rule ({@link LifeRule},
     * counting earlier revivals only for canon wishes), retirement, then one wish per dragon.
     */
    Result reviveRecord(String key, String by, String dragon, long time, boolean canon) {
        Person person = people.get(key);
        // For a non-canon wish an empty list is passed, so earlier revivals never count against it
        // under the state rule. A missing record reaches the rule as a null state.
        String refused = LifeRule.REAL.refusal(
                person == null ? null : person.said(),
                person != null && canon ? person.revived : List.of(),
                dragon);
        // Checked only after the state rule, so that rule's reason wins when both refuse.
        if (refused == null && KanonRules.retired(key)) {
            refused = "they have left this world for good";
        }
        if (refused == null && dragonRefuses(person, dragon)) {
            // The refusal text comes from the same check that made dragonRefuses true, so it is
            // not null here.
            refused = KanonRules.dragonUsed(dragonsOf(person), dragon);
        }
        if (refused != null) {
            return new Result(false, refused);
        }
        person.state = ALIVE;
        // Null names are stored as empty strings, so save always has a string to write.
        person.revived.add(new Revival(time, by == null ? "" : by, dragon == null ? "" : dragon));
        happened(person, time, "belebt", (dragon == null ? "" : dragon)
                + (by == null || by.isEmpty() ? "" : " / " + by));
        return Result.DONE;
    }

    /**
     * Whether the one-wish-per-dragon rule refuses this dragon: when the config asks for it,
     * for canon people and companions.
     */
    static boolean dragonRefuses(Person person, String dragon) {
        // Needs the config switch, a canon key or a companion flag in the saved tag, and an
        // earlier revival by this dragon; a missing record is never refused here.
        return person != null && FighterConfig.revivalOncePerDragon()
                && (KanonRules.canon(person.key)
                || person.saved.m_128441_("begleiter") || person.saved.m_128441_("begleiter_gefallen"))
                && KanonRules.dragonUsed(dragonsOf(person), dragon) != null;
    }

    /** The dragons that have already revived this person. */
    private static List<String> dragonsOf(Person person) {
        List<String> out = new ArrayList<>();
        for (Revival r : person.revived) {
            out.add(r.dragon());
        }
        return out;
    }

    /** Revives a person as a canon wish. Tells whether the wish could be granted. */
    public static Result revive(MinecraftServer server, String key, String by, String dragon) {
        return revive(server, key, by, dragon, true);
    }

    /**
     * Revives a person and, if they hold their place, forgets the place's old body. Tells
     * whether the wish could be granted.
     */
    public static Result revive(MinecraftServer server, String key, String by, String dragon, boolean canon) {
        People record = of(server);
        // Revival times use the overworld's game time, the same clock the death and arrival times
        // are compared against.
        Result result = record.reviveRecord(key, by, dragon, server.m_129783_().m_46467_(), canon);
        if (!result.done()) {
            return result;
        }
        Person person = record.get(key);
        ResourceLocation where = person.dimension == null ? null : ResourceLocation.m_135820_(person.dimension);
        ServerLevel level = where == null ? null
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, where));
        // Only the holder of the place gets its body; the others live on without one.
        String slot = slotOf(key, person.place);
        Person holder = slot == null ? null : record.holder(sourceOf(key), slot);
        // Identity check, made after the revival: the revived person is now alive and takes part
        // in choosing the holder.
        if (holder != person) {
            DMZSparking.LOGGER.info("[Living] {} revived ({}, by {}) - their place {} is held by {}: "
                            + "they live on without a body until it is free.",
                    key, dragon, by, slot, holder == null ? "nobody" : holder.key);
            return result;
        }
        // Fighter keys keep the place's body; only other holders have it forgotten.
        if (level != null && !FighterPeople.ownKey(key)) {
            Village.forgetBody(level, slot);
        }
        DMZSparking.LOGGER.info("[Living] {} revived ({}, by {}) - set down at the role's first place once its ground stands.",
                key, dragon, by);
        return result;
    }

    /** Alive, but without a place they hold. */
    boolean resting(Person person) {
        String slot = slotOf(person.key, person.place);
        // An empty platz gives a null slot, so such a person always rests while alive.
        return !person.dead() && (slot == null || holder(sourceOf(person.key), slot) != person);
    }

    /** The living person holding a slot, or null. */
    Person livingAt(String source, String slot) {
        Person h = holder(source, slot);
        // The slot check rejects an own record in an unshared place that has moved to another
        // slot.
        return h != null && !h.dead() && slot.equals(slotOf(h.key, h.place)) ? h : null;
    }

    /** Moves a person into another slot of their world; both slots become shared and the move is recorded. */
    void lodge(Person person, String slot, long time) {
        String home = slotOf(person.key, null);
        // Read before platz changes, so the life story shows the old slot.
        String from = slotOf(person.key, person.place);
        String source = sourceOf(person.key);
        // Moving back to the key's own slot stores null rather than the slot name, so the slot is
        // derived from the key again.
        person.place = slot.equals(home) ? null : slot;
        shared.add(source + ":" + home);
        shared.add(source + ":" + slot);
        happened(person, time, "umgezogen", from + " -> " + slot);
        m_77762_();
    }

    /** A record held by no People, never saved and never listed by {@link #dead}. */
    static Person detached(String key) {
        return new Person(key);
    }

    /** Dead people of the final worlds who are not retired. */
    List<Person> dead() {
        List<Person> dead = new ArrayList<>();
        for (Person person : people.values()) {
            if (person.dead() && LifeRule.FINAL_WORLDS.contains(worldOf(person.key))
                    && !KanonRules.retired(person.key)) {
                dead.add(person);
            }
        }
        return dead;
    }

    /** Dead fighters who are not retired. */
    List<Person> deadFighters() {
        List<Person> dead = new ArrayList<>();
        for (Person person : people.values()) {
            if (person.dead() && FighterPeople.ownKey(person.key) && !KanonRules.retired(person.key)) {
                dead.add(person);
            }
        }
        return dead;
    }

    /** The kept wish credits of one player, oldest first. */
    List<Credit> credits(UUID player) {
        // With no credits this is an unmodifiable empty list. Otherwise it is the stored list, so
        // changes made through it are not marked dirty.
        return credits.getOrDefault(player, List.of());
    }

    /** Keeps a wish credit for a player. */
    void credit(UUID player, Credit credit) {
        // Appended, so each player's list stays oldest first.
        credits.computeIfAbsent(player, k -> new ArrayList<>()).add(credit);
        m_77762_();
    }

    /** Spends a credit if it is still there; tells whether it was. */
    boolean spend(UUID player, Credit credit) {
        List<Credit> mine = credits.get(player);
        // Credits compare as records, so only the first equal one is removed and duplicates stay.
        if (mine == null || !mine.remove(credit)) {
            return false;
        }
        if (mine.isEmpty()) {
            credits.remove(player);
        }
        m_77762_();
        return true;
    }

    /** Reads a record from a saved tag. */
    static People read(CompoundTag tag) {
        return load(tag);
    }

    private static People load(CompoundTag tag) {
        People record = new People();
        CompoundTag all = tag.m_128469_("personen");
        for (String key : all.m_128431_()) {
            CompoundTag p = all.m_128469_(key);
            Person person = new Person(key);
            // A copy of the whole tag is kept, so fields this class does not read are written back
            // unchanged on save.
            person.saved = p.m_6426_();
            // A missing zustand stays null, which dead() treats as alive.
            person.state = p.m_128441_("zustand") ? p.m_128461_("zustand") : null;
            if (p.m_128441_("aufenthalt")) {
                CompoundTag at = p.m_128469_("aufenthalt");
                person.dimension = at.m_128441_("dimension") ? at.m_128461_("dimension") : null;
                person.chunk = at.m_128441_("chunk") ? Long.valueOf(at.m_128454_("chunk")) : null;
            }
            person.look = p.m_128441_("look") ? SaiyanLook.load(p.m_128469_("look")) : null;
            person.place = p.m_128441_("platz") ? p.m_128461_("platz") : null;
            person.name = p.m_128441_("name") ? p.m_128461_("name") : null;
            person.arrived = p.m_128441_("zugezogen") ? Long.valueOf(p.m_128454_("zugezogen")) : null;
            // Newcomers and placed people make their places shared.
            if (newcomer(key) || person.place != null) {
                record.shared.add(sourceOf(key) + ":" + slotOf(key, null));
                if (person.place != null && !person.place.isEmpty()) {
                    record.shared.add(sourceOf(key) + ":" + person.place);
                }
            }
            if (p.m_128441_("tod")) {
                CompoundTag d = p.m_128469_("tod");
                person.death = new Death(d.m_128454_("zeit"), d.m_128454_("tag"), d.m_128461_("ursache"),
                        d.m_128461_("dimension"), new BlockPos(d.m_128451_("x"), d.m_128451_("y"), d.m_128451_("z")),
                        d.m_128461_("durch"), d.m_128461_("durchId"));
            }
            // Type 10 asks for compound entries only, which the casts below rely on.
            for (Tag t : p.m_128437_("belebt", 10)) {
                CompoundTag r = (CompoundTag) t;
                person.revived.add(new Revival(r.m_128454_("zeit"), r.m_128461_("durch"), r.m_128461_("drache")));
            }
            for (Tag t : p.m_128437_("geschichte", 10)) {
                CompoundTag h = (CompoundTag) t;
                person.history.add(new Happening(h.m_128454_("zeit"), h.m_128461_("art"), h.m_128461_("text")));
            }
            record.people.put(key, person);
        }
        CompoundTag wishes = tag.m_128469_("wuensche");
        for (String who : wishes.m_128431_()) {
            UUID player;
            try {
                player = UUID.fromString(who);
            } catch (IllegalArgumentException broken) {
                // A broken id is skipped; the other wishes still load.
                DMZSparking.LOGGER.warn("[Living] a kept wish under '{}' has no player - left out.", who);
                // Only this player's credits are dropped. The whole map is written without them on
                // the next save.
                continue;
            }
            List<Credit> mine = new ArrayList<>();
            for (Tag t : wishes.m_128437_(who, 10)) {
                CompoundTag c = (CompoundTag) t;
                mine.add(new Credit(c.m_128461_("drache"), c.m_128461_("liste"), c.m_128454_("zeit")));
            }
            // An empty list is not kept, matching spend, which drops a player whose last credit is
            // gone.
            if (!mine.isEmpty()) {
                record.credits.put(player, mine);
            }
        }
        return record;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag all = new CompoundTag();
        for (Person person : people.values()) {
            // The copy of the loaded tag goes underneath, so any field set below overwrites the
            // loaded value.
            CompoundTag p = person.saved.m_6426_();
            // The limit of 2 keeps any further colons in the id: "a:b:c" gives quelle "a" and id
            // "b:c". A key without a colon gets an empty id.
            String[] parts = person.key.split(":", 2);
            p.m_128359_("quelle", parts[0]);
            p.m_128359_("id", parts.length > 1 ? parts[1] : "");
            if (person.state != null) {
                p.m_128359_("zustand", person.state);
            }
            if (person.dimension != null || person.chunk != null) {
                CompoundTag at = new CompoundTag();
                if (person.dimension != null) {
                    at.m_128359_("dimension", person.dimension);
                }
                if (person.chunk != null) {
                    at.m_128356_("chunk", person.chunk);
                }
                p.m_128365_("aufenthalt", at);
            }
            if (person.look != null) {
                p.m_128365_("look", person.look.save());
            }
            if (person.place != null) {
                p.m_128359_("platz", person.place);
            }
            if (person.name != null) {
                p.m_128359_("name", person.name);
            }
            if (person.arrived != null) {
                p.m_128356_("zugezogen", person.arrived);
            }
            if (person.death != null) {
                CompoundTag d = new CompoundTag();
                d.m_128356_("zeit", person.death.time());
                d.m_128356_("tag", person.death.day());
                d.m_128359_("ursache", person.death.cause());
                d.m_128359_("dimension", person.death.dimension());
                d.m_128405_("x", person.death.at().m_123341_());
                d.m_128405_("y", person.death.at().m_123342_());
                d.m_128405_("z", person.death.at().m_123343_());
                d.m_128359_("durch", person.death.by());
                d.m_128359_("durchId", person.death.byId());
                p.m_128365_("tod", d);
            }
            if (!person.revived.isEmpty()) {
                ListTag list = new ListTag();
                for (Revival r : person.revived) {
                    CompoundTag t = new CompoundTag();
                    t.m_128356_("zeit", r.time());
                    t.m_128359_("durch", r.by());
                    t.m_128359_("drache", r.dragon());
                    list.add(t);
                }
                p.m_128365_("belebt", list);
            }
            if (!person.history.isEmpty()) {
                ListTag list = new ListTag();
                for (Happening h : person.history) {
                    CompoundTag t = new CompoundTag();
                    t.m_128356_("zeit", h.time());
                    t.m_128359_("art", h.kind());
                    t.m_128359_("text", h.note());
                    list.add(t);
                }
                p.m_128365_("geschichte", list);
            }
            all.m_128365_(person.key, p);
        }
        tag.m_128365_("personen", all);
        // With no credits the wuensche tag is left out; load then reads an empty compound and
        // keeps no credits.
        if (!credits.isEmpty()) {
            CompoundTag wishes = new CompoundTag();
            credits.forEach((player, mine) -> {
                ListTag list = new ListTag();
                for (Credit c : mine) {
                    CompoundTag t = new CompoundTag();
                    t.m_128359_("drache", c.dragon());
                    t.m_128359_("liste", c.list());
                    t.m_128356_("zeit", c.time());
                    list.add(t);
                }
                wishes.m_128365_(player.toString(), list);
            });
            tag.m_128365_("wuensche", wishes);
        }
        return tag;
    }
}
