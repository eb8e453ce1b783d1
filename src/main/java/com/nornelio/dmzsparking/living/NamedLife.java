package com.nornelio.dmzsparking.living;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.galaxy.PlanetFate;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/**
 * The two named figures of the Vegeta world - <b>King Vegeta</b> and <b>Gine</b>. Their records live in
 * {@link People} under keys of the form {@code vegeta:<id>}; when they leave, return or may be placed anew
 * is decided by {@link LifeRule#REAL}.
 */
public final class NamedLife {

    /** The named figures' world (the prefix of their keys). */
    static final String SOURCE = "vegeta";
    public static final String KING = "koenig_vegeta";
    public static final String GINE = "gine";

    static final Set<String> NAMED = Set.of(KING, GINE);

    /** One minute in ticks - how long a lost named figure waits before it may return. */
    public static final long AGAIN = 1200L;

    /** Whether a named figure that left the world is kept (it still exists somewhere) or lost. */
    public enum Leave { KEEP, LOST }

    private NamedLife() {
    }

    /** Whether the given day time is night. */
    public static boolean bedtime(long dayTime) {
        return Homes.night(dayTime);
    }

    /** The record key of a named figure. */
    public static String key(String id) {
        return SOURCE + ":" + id;
    }

    /** The named figure's id behind a record key, or {@code null} if the key is no named figure. */
    public static String idOf(String key) {
        String prefix = SOURCE + ":";
        // Only an id listed in NAMED counts, so "vegeta:" (empty id), a null key and another
        // world's "gine" all give null.
        return key != null && key.startsWith(prefix) && NAMED.contains(key.substring(prefix.length()))
                ? key.substring(prefix.length()) : null;
    }

    /** The translation key of a named figure's name. */
    public static String nameKey(String id) {
        // Every id other than KING falls through to Gine's name, including unknown ids.
        return "entity.dmzsparking." + (KING.equals(id) ? "saga_king_vegeta" : "saga_gine");
    }

    /** Whether a known named figure is dead or its world is away. */
    public static boolean absent(MinecraftServer server, String id) {
        People.Person who = People.of(server).get(key(id));
        // A figure never met has no record and so is not absent.
        return who != null && (who.dead() || PlanetFate.away(server, who.key));
    }

    /**
     * How a removal is read for a named figure: under the returning rule only an unloading keeps it,
     * everything else loses it.
     */
    public static Leave leave(Entity.RemovalReason why) {
        // Any answer but KEEP, a death included, becomes LOST.
        return LifeRule.REAL.leave(why, LifeRule.Mode.RETURNS) == LifeRule.Leave.KEEP
                ? Leave.KEEP : Leave.LOST;
    }

    /** Whether a figure lost at {@code lostAt} still has to wait at {@code now} before it may return. */
    public static boolean waits(long lostAt, long now) {
        // Known, alive and last chunk loaded, so only the time decides. The wait covers lostAt up
        // to lostAt + AGAIN - 1: lost at 100000, it waits through 101199 and may return at 101200.
        return LifeRule.REAL.next(false, true, lostAt, true, now) == LifeRule.Next.WAIT;
    }

    /**
     * May the figure be placed afresh now? Not while its whereabouts are unknown and its last chunk is not
     * loaded - a body lying unloaded would then be doubled.
     */
    public static boolean mayPlace(boolean known, Long lostAt, boolean lastChunkLoaded, long now) {
        // Per the self-check, a figure not known is placed at once. A known one is placed only
        // once its chunk is loaded without it, or a minute after a seen loss.
        return LifeRule.REAL.next(false, known, lostAt, lastChunkLoaded, now) == LifeRule.Next.SET_DOWN;
    }

    /** The chunk the figure was last in, if that was in this level. */
    public static Long lastChunk(ServerLevel level, String id) {
        People.Person who = People.of(level.m_7654_()).get(key(id));
        // A chunk recorded in another dimension means nothing here, so null is returned for it.
        return who != null && who.chunk != null && level.m_46472_().m_135782_().toString().equals(who.dimension)
                ? who.chunk : null;
    }

    // ---- recording where the figures are ----------------------------------------------------------

    /** The figure stands in a loaded chunk - recorded there, and the first time noted as met. */
    public static void stands(ServerLevel level, String id, long chunk, String how) {
        People people = People.of(level.m_7654_());
        // Asked before adopt, which would create the record and hide the first meeting.
        boolean first = people.get(key(id)) == null;
        People.Person who = people.adopt(key(id), level.m_46472_().m_135782_().toString(), chunk, null);
        // The position is set through at in every case, not only for a record that adopt just
        // made.
        people.at(who, level.m_46472_().m_135782_().toString(), chunk);
        if (first) {
            // A first meeting without a reason is still recorded, as "standing".
            people.happened(who, level.m_46467_(), "erstmals", how == null ? "standing" : how);
        } else if (how != null) {
            people.happened(who, level.m_46467_(), how, "");
        }
    }

    /** The figure was unloaded with its chunk - its record remembers that chunk. */
    public static void unloaded(ServerLevel level, String id, long chunk) {
        People people = People.of(level.m_7654_());
        people.at(people.adopt(key(id), level.m_46472_().m_135782_().toString(), chunk, null),
                level.m_46472_().m_135782_().toString(), chunk);
    }

    /** The figure is lost - noted in its record with the reason. */
    public static void lost(ServerLevel level, String id, long chunk, String why) {
        People people = People.of(level.m_7654_());
        People.Person who = people.adopt(key(id), level.m_46472_().m_135782_().toString(), chunk, null);
        people.happened(who, level.m_46467_(), "verloren", why);
    }

    /** A one-line account of the figure: its state, the chunk it was last in and how much happened to it. */
    public static String said(MinecraftServer server, String id) {
        People.Person who = People.of(server).get(key(id));
        if (who == null) return "not met yet";
        return who.said() + (who.chunk == null ? ""
                : ", last in chunk " + ChunkPos.m_45592_(who.chunk.longValue()) + " "
                + ChunkPos.m_45602_(who.chunk.longValue()))
                + ", " + who.history.size() + " happening(s)";
    }

    /** The named figures' lines for a census of the Vegeta world; empty for any other level. */
    static String census(ServerLevel level) {
        // Only the level dmzsparking:vegeta has named figures; namespace and path are both
        // checked.
        if (!"dmzsparking".equals(level.m_46472_().m_135782_().m_135827_())
                || !"vegeta".equals(level.m_46472_().m_135782_().m_135815_())) return "";
        StringBuilder line = new StringBuilder();
        // A fixed list rather than NAMED, since Set.of gives no iteration order and the census
        // lines should keep the same order every time.
        for (String id : List.of(KING, GINE)) {
            line.append("\n").append(id).append(" (named figure) - ").append(said(level.m_7654_(), id));
        }
        return line.toString();
    }

    // ---- self-check ----------------------------------------------------------------------------------

    /** <b>Self-check</b> of the rules above; returns a description of every rule that does not hold. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        for (Entity.RemovalReason why : Entity.RemovalReason.values()) {
            Leave said = leave(why);
            // Both unload reasons must keep the figure; every other reason must lose it.
            boolean unloaded = why == Entity.RemovalReason.UNLOADED_TO_CHUNK
                    || why == Entity.RemovalReason.UNLOADED_WITH_PLAYER;
            if (said != (unloaded ? Leave.KEEP : Leave.LOST)) {
                wrong.add("a named figure leaving by " + why + " is said " + said);
            }
        }
        // Counter-check: under the final rule a kill must count as a death, or the check above proves nothing.
        if (LifeRule.REAL.leave(Entity.RemovalReason.KILLED, LifeRule.Mode.FINAL) != LifeRule.Leave.DEAD) {
            wrong.add("counter-check: under the world's death rule a kill is no death - the sheltered rule proves nothing");
        }
        // Large enough that t - AGAIN and t - 1 stay positive and far from the lostAt of 0 used
        // below.
        long t = 100_000L;
        if (!waits(t, t) || !waits(t, t + AGAIN - 1) || waits(t, t + AGAIN) || waits(0L, t)) {
            wrong.add("a lost named figure does not return after the sheltered team's minute (or returns before it)");
        }
        if (mayPlace(true, null, false, t)) {
            wrong.add("a named figure whose whereabouts are unknown may be placed anew - a body lying unloaded would be doubled");
        }
        // t - AGAIN is 98800, exactly one minute before t, so placing is allowed; t - 1 is still
        // inside the wait.
        if (!mayPlace(true, null, true, t) || !mayPlace(true, t - AGAIN, false, t) || mayPlace(true, t - 1, true, t)
                || !mayPlace(false, null, false, t)) {
            wrong.add("a named figure is not placed anew when its loss was seen (after the minute) or its last chunk is loaded without it");
        }
        // Counter-check: asked about the dead, the rule must never place them.
        if (LifeRule.REAL.next(true, true, null, true, t) != LifeRule.Next.NEVER) {
            wrong.add("counter-check: the residents' rule places the dead - asking it with 'never dead' proves nothing");
        }

        // A record survives a save and load, and a lost figure is not counted as dead.
        People people = new People();
        People.Person king = people.adopt(key(KING), "dmzsparking:vegeta", 7L, null);
        people.happened(king, 1L, "erstmals", "");
        people.happened(king, 2L, "verloren", "KILLED");
        // Round trip through a fresh tag, so only what the save writes comes back.
        People back = People.read(people.m_7176_(new CompoundTag()));
        People.Person read = back.get(key(KING));
        if (read == null || read.dead() || !"lebend".equals(read.said()) || read.history.size() != 2
                || !"verloren".equals(read.history.get(1).kind()) || read.look != null) {
            wrong.add("a named figure's record does not come back from its save alive, without a rolled look, with its story");
        }
        // The record was lost by KILLED yet must not appear among the dead.
        if (!back.dead().isEmpty()) wrong.add("a lost named figure is offered to a dragon's wish as dead");
        if (!"dmzsparking:vegeta".equals(People.worldOf(key(GINE))) || People.newcomer(key(GINE))) {
            wrong.add("a named figure's key " + key(GINE) + " is not a person of the Vegeta world");
        }

        // Keys: each named figure is told from its key and has a name of its own; other keys are not taken for one.
        for (String id : NAMED) {
            if (!id.equals(idOf(key(id))) || !nameKey(id).startsWith("entity.dmzsparking.saga_")) {
                wrong.add("the named figure " + id + " is not told from its key, or has no name of its own");
            }
        }
        // One key per way of going wrong: another id of the same world, a named id in another
        // world, null, and an empty id.
        if (idOf("vegeta:bardock") != null || idOf("namek:gine") != null || idOf(null) != null
                || idOf("vegeta:") != null) {
            wrong.add("a key that is no named figure is taken for one - it would be evacuated or kept away as King Vegeta or Gine");
        }

        // A figure that died with the planet is offered to a wish, and the wish brings it back.
        People fallen = new People();
        People.Person gine = fallen.adopt(key(GINE), "dmzsparking:vegeta", 7L, null);
        fallen.died(gine, new People.Death(3L, 0L, "planet_destroyed", "dmzsparking:vegeta",
                BlockPos.f_121853_, "", ""));
        if (fallen.dead().size() != 1 || !fallen.reviveRecord(key(GINE), "x", "shenron", 4L).done()
                || gine.dead()) {
            wrong.add("a named figure who died with the planet is not offered to a wish, or a wish does not bring her back");
        }

        // No resident in the jar's Vegeta data may share a named figure's id.
        try (InputStream in = NamedLife.class.getResourceAsStream(
                "/data/dmzsparking/living/dmzsparking/vegeta.json")) {
            // A missing resource is reported as a finding, not thrown.
            if (in == null) {
                wrong.add("the jar's Vegeta data is missing - the named figures' ids cannot be told apart from its residents");
            } else {
                JsonObject root = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // A resident with a named id would share its key vegeta:<id> and so its record.
                for (JsonElement e : root.getAsJsonArray("personen")) {
                    String id = e.getAsJsonObject().get("id").getAsString();
                    if (NAMED.contains(id)) {
                        wrong.add("the Vegeta data has a resident '" + id + "' - the same key as a named figure");
                    }
                }
            }
        } catch (Exception broken) {
            wrong.add("the jar's Vegeta data unreadable: " + broken);
        }
        return wrong;
    }
}
