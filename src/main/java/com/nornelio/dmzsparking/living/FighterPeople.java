package com.nornelio.dmzsparking.living;

import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.fighter.KanonRules;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Fighter people (combatants of the road).
 *
 * <p>A fighter of the road is one record with a fighter block in the shared {@link People}
 * registry, with its own key namespace {@code kaempfer:<record>}. Whether a player's companion
 * is attached is asked through {@link CompanionPeople} ({@link #withPlayer}).</p>
 */
public final class FighterPeople {

    /** Resident source tag. */
    public static final String SOURCE = "kaempfer";
    /** The fighter block of the record. */
    public static final String BLOCK = "kaempfer";

    private FighterPeople() {}

    /**
     * Every lookup below goes through here, so a null server or a null key reads as an unknown
     * record and never reaches the registry.
     */
    private static People.Person person(MinecraftServer server, String key) {
        return server != null && key != null ? People.of(server).get(key) : null;
    }

    // --- Queries ----------------------------------------------------------------------------

    /** Registry keys of every fighter of the road, without the retired ones. */
    public static List<String> keys(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        // Order follows the registry's source listing, and retired keys are filtered out.
        for (People.Person p : People.of(server).ofSource(SOURCE)) {
            if (!KanonRules.retired(p.key)) {
                out.add(p.key);
            }
        }
        return out;
    }

    /**
     * Make a person of the road a resident - one entry with its name, the fighter block and
     * the values, plus a first "generiert" note. False - untouched - if {@code key} is not a
     * fighter key or is already taken.
     */
    public static boolean create(MinecraftServer server, String key, String name, SaiyanLook look,
            String dimension, long chunkIndex, CompoundTag block, CompoundTag values, long time) {
        People people = People.of(server);
        // Both refusals come before adopt, so a foreign or already taken key leaves the registry
        // untouched and returns false.
        if (!ownKey(key) || people.get(key) != null) {
            return false;
        }
        // The record has to exist before the name and the first note can be attached to it.
        People.Person p = people.adopt(key, dimension, chunkIndex, look);
        p.state = "lebend";
        people.name(p, name, time);
        // block and values must not be null here, unlike in putBlock, which refuses null.
        p.saved.m_128365_(BLOCK, block.m_6426_());
        p.saved.m_128365_("werte", values.m_6426_());
        // The first note carries the creation tick and the dimension as its text.
        people.happened(p, time, "generiert", dimension);
        return true;
    }

    /** Is {@code key} a fighter-of-the-road key ({@code kaempfer:} plus a record)? Pure. */
    public static boolean ownKey(String key) {
        // The key needs at least one character after the prefix: "kaempfer:" (9 characters) is
        // refused and "kaempfer:1" (10) is accepted. A leading extra character, as in
        // "xkaempfer:2", is refused.
        return key != null && key.startsWith(BLOCK + ":") && key.length() > BLOCK.length() + 1;
    }

    /** The planet's strength band for fighters, or {@code null} when the planet sets none. Pure. */
    public static long[] planetStrength(String dimension) {
        // Either step can come up empty: there may be no profile for the dimension, or the profile
        // may have no fighter entry.
        PlanetProfiles.Profile p = PlanetProfiles.current().forDimension(dimension);
        PlanetProfiles.Strength s = p == null ? null : p.strength().get(BLOCK);
        // An inverted band gives null. An equal band is kept, so from 500 to 500 gives {500, 500}.
        return s != null && s.to() >= s.from() ? new long[] {s.from(), s.to()} : null;
    }

    /** Is this record a fighter of the road (a record carrying a fighter block)? */
    public static boolean isFighter(MinecraftServer server, String key) {
        People.Person p = person(server, key);
        // A record counts as a fighter because it carries the block, not because of its key.
        return p != null && p.saved.m_128425_(BLOCK, 10);
    }

    /** Race value of the fighter block (saiyan), or {@code null}. */
    public static String race(MinecraftServer server, String key) {
        CompoundTag b = block(server, key);
        // The result is null both when the record has no fighter block and when the block has no
        // "rasse" entry.
        return b != null && b.m_128441_("rasse") ? b.m_128461_("rasse") : null;
    }

    /** Is this record away with a player as a companion? */
    public static boolean withPlayer(MinecraftServer server, String key) {
        // An unknown key passes null on to CompanionPeople.away.
        return CompanionPeople.away(person(server, key));
    }

    public static boolean alive(MinecraftServer server, String key) {
        People.Person p = person(server, key);
        // An unknown key counts as not alive.
        return p != null && !p.dead();
    }

    // --- Fighter block (persistent data) ----------------------------------------------------

    /** Fresh copy of the fighter block, or {@code null}. */
    public static CompoundTag block(MinecraftServer server, String key) {
        People.Person p = person(server, key);
        // The result is a copy, so edits to it reach the record only through putBlock.
        return p != null && p.saved.m_128425_(BLOCK, 10)
                ? p.saved.m_128469_(BLOCK).m_6426_() : null;
    }

    /** Writes a new fighter block and marks the registry dirty. */
    public static boolean putBlock(MinecraftServer server, String key, CompoundTag block) {
        People.Person p = person(server, key);
        // There is no key check here, so any known record given a block turns true for isFighter.
        // To delete a block, use putNamed with null.
        if (p == null || block == null) {
            return false;
        }
        p.saved.m_128365_(BLOCK, block.m_6426_());
        // The registry is marked dirty so that the new block is saved with it.
        People.of(server).m_77762_();
        return true;
    }

    // --- Life block -------------------------------------------------------------------------

    /** Fresh copy of the life block, or {@code null} (unknown key). */
    public static CompoundTag lifeBlock(MinecraftServer server, String key) {
        People.Person p = person(server, key);
        // There is no presence check, so a known record always yields a block and null means only
        // an unknown key.
        return p == null ? null : p.saved.m_128469_("leben").m_6426_();
    }

    /** Writes a new life block and marks the registry dirty. */
    public static boolean putLifeBlock(MinecraftServer server, String key, CompoundTag block) {
        People.Person p = person(server, key);
        if (p == null || block == null) {
            return false;
        }
        p.saved.m_128365_("leben", block.m_6426_());
        People.of(server).m_77762_();
        return true;
    }

    // --- Generic block access ---------------------------------------------------------------

    /** Fresh copy of any block of the record by name ("werte" etc), or {@code null}. */
    public static CompoundTag named(MinecraftServer server, String key, String name) {
        People.Person p = person(server, key);
        return p != null && p.saved.m_128425_(name, 10)
                ? p.saved.m_128469_(name).m_6426_() : null;
    }

    /** Write target for a named block. Null deletes it. */
    public static boolean putNamed(MinecraftServer server, String key, String name, CompoundTag block) {
        People.Person p = person(server, key);
        if (p == null) {
            return false;
        }
        // A null block deletes the entry. The registry is marked dirty even when the name was not
        // present.
        if (block == null) {
            p.saved.m_128473_(name);
        } else {
            p.saved.m_128365_(name, block.m_6426_());
        }
        People.of(server).m_77762_();
        return true;
    }

    /** Updates the appearance of the fighter record. */
    public static void relook(MinecraftServer server, String key, SaiyanLook look) {
        People.Person p = person(server, key);
        if (p != null) {
            // An unknown key is ignored without notice, as it is in at and happened.
            People.of(server).look(p, look);
        }
    }

    // --- Location (mobile) - piggybacks on the People record ---------------------------------

    /** Updates the record's anchored position. */
    public static void at(MinecraftServer server, String key, String dimension, long chunkIndex) {
        People.Person p = person(server, key);
        if (p != null) {
            People.of(server).at(p, dimension, chunkIndex);
        }
    }

    public static Long chunk(MinecraftServer server, String key) {
        People.Person p = person(server, key);
        // The result is boxed so that null can stand for an unknown key.
        return p == null ? null : p.chunk;
    }

    public static String dimension(MinecraftServer server, String key) {
        People.Person p = person(server, key);
        return p == null ? null : p.dimension;
    }

    /** Resolves the record key to a display name on the current server. */
    public static String nameOf(String key) {
        // This uses the running server from the lifecycle hooks. Outside a running server that
        // value is null.
        return CompanionPeople.name(net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer(), key);
    }

    /** Dimension of the fighter record on the current server, or {@code null}. */
    public static String dimensionOf(String key) {
        return dimension(net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer(), key);
    }

    // --- Biography (life note) ----------------------------------------------------------

    /** Adds a note to the fighter record's history. */
    public static void happened(MinecraftServer server, String key, long tick, String kind, String note) {
        People.Person p = person(server, key);
        if (p != null) {
            People.of(server).happened(p, tick, kind, note);
        }
    }

    /** The fighter record's history, oldest first, rendered as ready made lines. */
    public static List<String> history(MinecraftServer server, String key) {
        List<String> out = new ArrayList<>();
        People.Person p = person(server, key);
        if (p != null) {
            for (People.Happening h : p.history) {
                // An empty note leaves out the separator: kind "generiert" with note "x" gives
                // "generiert: x", and with an empty note gives just "generiert".
                out.add(h.kind() + (h.note().isEmpty() ? "" : ": " + h.note()));
            }
        }
        return out;
    }

    /** Recent life events, newest first, as {tickText, kind, note}. */
    public static List<String[]> life(MinecraftServer server, String key, int max) {
        List<String[]> out = new ArrayList<>();
        People.Person p = person(server, key);
        if (p != null) {
            // This walks from the newest note backwards and stops after max entries. A max of 0 or
            // less gives an empty list.
            for (int i = p.history.size() - 1; i >= 0 && out.size() < max; i--) {
                People.Happening h = p.history.get(i);
                out.add(new String[] {Long.toString(h.time()), h.kind(), h.note()});
            }
        }
        return out;
    }

    // --- Death ------------------------------------------------------------------------

    /** Records the death; false if the record is unknown or already dead. */
    public static boolean died(MinecraftServer server, String key, long tick, long day, String cause,
            String dimension, BlockPos pos, String by, String byId) {
        People.Person p = person(server, key);
        // A death is recorded once only. A second call returns false and keeps the first death.
        if (p == null || p.dead()) {
            return false;
        }
        // A null killer name or id is stored as "", which is what death() tests with isEmpty.
        People.of(server).died(p, new People.Death(tick, day, cause, dimension, pos,
                by == null ? "" : by, byId == null ? "" : byId));
        return true;
    }

    /** Death summary, or {@code null} if alive / unknown. */
    public static String death(MinecraftServer server, String key) {
        People.Person p = person(server, key);
        // A dead record without a death entry also yields null.
        if (p == null || !p.dead() || p.death == null) {
            return null;
        }
        // For example, cause "fall" on day 12 gives "fall, day 12", and with a killer "raider" it
        // gives "fall / raider, day 12".
        return p.death.cause() + (p.death.by().isEmpty() ? "" : " / " + p.death.by())
                + ", day " + p.death.day();
    }

    // --- Self check ---------------------------------------------------------------------------

    /**
     * Checks, on in-memory records only:
     *
     * <ul>
     *   <li>a fighter of the road without a companion block is not away;</li>
     *   <li>with a following companion block it is away, at home or after the release it is not;</li>
     *   <li>the change of role leaves every block of the fighter untouched;</li>
     *   <li>keys of other sources are refused, a fighter's own key is accepted.</li>
     * </ul>
     *
     * Returns the failures; empty means every check passed.
     */
    public static List<String> check() {
        // The records below are built in memory only and are never registered, so the check writes
        // nothing to the world.
        List<String> wrong = new ArrayList<>();

        // A fighter without a companion block is not away.
        People.Person p = new People.Person(SOURCE + ":1");
        CompoundTag fighter = new CompoundTag();
        fighter.m_128359_("rasse", "saiyan");
        CompoundTag values = new CompoundTag();
        values.m_128356_("kampfkraft", 777L);
        values.m_128405_("potenzial", 1200);
        p.saved.m_128365_(BLOCK, fighter);
        p.saved.m_128365_("werte", values);
        if (CompanionPeople.away(p)) {
            wrong.add("a fighter of the road counts as away with a player");
        }
        // Following a player: away; at home or released: not away.
        CompoundTag companion = new CompoundTag();
        // Any fixed owner works here; the check only needs an owner to be present.
        companion.m_128362_("besitzer", new java.util.UUID(7, 7));
        companion.m_128359_("modus", "folgt");
        p.saved.m_128365_("begleiter", companion);
        boolean following = CompanionPeople.away(p);
        // The same tag is switched to "zuhause" and stored again, so all three states are checked
        // on one record in this order.
        companion.m_128359_("modus", "zuhause");
        p.saved.m_128365_("begleiter", companion);
        boolean home = CompanionPeople.away(p);
        p.saved.m_128473_("begleiter");
        boolean released = CompanionPeople.away(p);
        if (!following || home || released) {
            wrong.add("a fighter along with a player is not away, or still away at home or after the release "
                + "(one body rule)");
        }
        // The change of role does not touch the identity.
        if (!p.saved.m_128425_(BLOCK, 10)
                || !"saiyan".equals(p.saved.m_128469_(BLOCK).m_128461_("rasse"))
                || p.saved.m_128469_("werte").m_128454_("kampfkraft") != 777L
                || p.saved.m_128469_("werte").m_128451_("potenzial") != 1200
                || !(SOURCE + ":1").equals(p.key)) {
            // Both role changes must have left the fighter's block, its values and its key exactly
            // as they were set above.
            wrong.add("the change of role touched the fighter's identity, power or potential");
        }

        // Counter check: a second record following a player must still count as away.
        People.Person copy = new People.Person("begleiter:1");
        // The second record gets its own copy of the companion block. The mode is then set on the
        // stored copy, so companion itself stays at "zuhause".
        copy.saved.m_128365_("begleiter", companion.m_6426_());
        copy.saved.m_128469_("begleiter").m_128359_("modus", "folgt");
        // p was released above, so p must still not be away while the copy is.
        if (!CompanionPeople.away(copy) || CompanionPeople.away(p)) {
            wrong.add("Gegenprobe: the copy case (a second body on the road) is not told apart from the one record");
        }
        // Foreign keys are refused, own keys accepted.
        for (String resident : new String[] {"vegeta:3", "dmzsparking_vegeta:3", "namek:1",
                "begleiter:1", SOURCE, SOURCE + ":", "x" + SOURCE + ":2"}) {
            // The list covers foreign sources, the bare source, the source with an empty record
            // and a prefixed source.
            if (ownKey(resident)) {
                wrong.add("a person of another source could be made a fighter: " + resident);
            }
        }
        // A record of several digits must pass as well.
        if (!ownKey(SOURCE + ":12")) {
            wrong.add("a fighter's own key is refused");
        }
        return wrong;
    }

    // --- Looks ------------------------------------------------------------------------------

    /**
     * The appearance rolled from the parsed frame and the named outfit;
     * {@link SaiyanLook#DEFAULT} when the outfit is unknown.
     */
    public static SaiyanLook rollLook(long seed, JsonObject frameWhole, String lookId) {
        // The frame is parsed again on every call. An unknown outfit returns DEFAULT without
        // rolling.
        SaiyanLook.Frame frame = SaiyanLook.Frame.parse(frameWhole);
        SaiyanLook.Outfit look = frame.outfit(lookId);
        return look == null ? SaiyanLook.DEFAULT : SaiyanLook.roll(seed, frame, look);
    }

    /** What the parsed frame says the given appearance resembles. */
    public static String resembles(JsonObject frameWhole, SaiyanLook look) {
        return SaiyanLook.Frame.parse(frameWhole).resembles(look);
    }
}
