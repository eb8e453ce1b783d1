package com.nornelio.dmzsparking.story.classic;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.TournamentDefinition;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.server.world.tournament.Tournament;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.story.ClassicEnds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.joml.Vector3f;

/**
 * Story bouts in DragonMineZ' tournament rings - the Budokai ring and Cell's
 * arena. One bout holds a ring at a time, others wait in line and get their
 * turn when it frees; a DragonMineZ' tournament running at the same ring
 * holds it back. Each arena decides whether leaving the ring ends the bout.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class RingBooking {

    public static final ResourceLocation BUDOKAI = new ResourceLocation("dragonminez", "budokai_tenkaichi");
    public static final ResourceLocation CELL_ARENA = new ResourceLocation("dragonminez", "cell_arena");
    /** Border around the ring's radius: the Budokai's, and Cell's platform. */
    static final int BORDER = 3;
    static final int CELL_BORDER = 22;

    public record Arena(ResourceLocation structure, String definition,
                        int border, boolean ringOut, String name) {}

    /** The Budokai: leaving the ring ends the bout. */
    public static final Arena BUDOKAI_RING = new Arena(
            BUDOKAI, "budokai", BORDER, true, "Budokai ring");
    /** Cell's games: leaving the platform does not end a bout. */
    public static final Arena CELL_RING = new Arena(
            CELL_ARENA, "cell", CELL_BORDER, false, "Cell's ring");

    /** A ring in a dimension; its arena sets where the border lies and
     *  whether leaving it ends the bout. */
    public record Ring(ResourceKey<Level> dimension, BlockPos centre,
                       int radius, Arena arena) {
        String key() { return dimension.m_135782_() + "@" + centre.m_123344_(); }
        /** The bordered square's half-width - the ring's own radius plus
         *  its arena's border. */
        int half() { return radius + arena.border(); }
        boolean holds(Entity body) {
            return body.m_9236_().m_46472_() == dimension
                    && !out(body.m_20183_(), this);
        }
    }
    /** How long a claim holds the ring. */
    static final long CLAIM_TICKS = 2400;
    /** How long the first in line has to begin once the ring is his. */
    static final long TURN_TICKS = 600;
    /** How long the ring stays held for the next bout of the same quest. */
    static final long FOLLOW_TICKS = 300;
    /** How far the owner may be from the ring's centre before the bout stops. */
    static final double AWAY = 60.0;
    /** How close a DragonMineZ' run's ring centre counts as this ring. */
    static final double SAME_RING = 64.0;

    /** A bout in a ring. */
    static final class Fight {
        final Ring ring;
        final UUID owner, lead, enemy;
        /** All enemies of the bout, the first one included. */
        final Set<UUID> enemies = new LinkedHashSet<>();
        /** The quest this bout belongs to. */
        final String questKey;
        final Set<UUID> fighters;
        /** Fighters out of the bout - they may no longer strike its enemies. */
        final Set<UUID> out = new HashSet<>();
        /** The last player of the side to strike an enemy. */
        UUID striker;
        Outcome ended;

        Fight(Ring ring, UUID owner, UUID lead, UUID enemy,
              String questKey, Set<UUID> fighters) {
            this.ring = ring;
            this.owner = owner;
            this.lead = lead;
            this.enemy = enemy;
            this.enemies.add(enemy);
            this.questKey = questKey;
            this.fighters = fighters;
        }
        /** Decided at most once. */
        boolean end(Outcome outcome) {
            if (ended != null) return false;
            ended = outcome;
            return true;
        }
        /** Those not yet out. */
        int in() {
            int n = 0;
            for (UUID f : fighters) if (!out.contains(f)) n++;
            return n;
        }
    }

    /** One start in progress: the enemy is not in the ring yet. */
    record Starting(Ring ring, UUID lead, UUID presser) {}

    /** The booking: who holds each ring and who waits in line for it. */
    static class Book {
        enum Kind { CLAIM, TURN, FOLLOW, FIGHT }
        record Hold(UUID lead, long until, Kind kind) {}
        final Map<String, Hold> holds = new HashMap<>();
        final Map<String, List<UUID>> waiting = new HashMap<>();

        /** The current hold, or null - a lapsed hold is dropped, and a lapsed
         *  turn also loses its place in line. */
        Hold hold(String ring, long now) {
            final Hold h = holds.get(ring);
            // The check is strict, so a hold still counts in the tick equal to its "until" value.
            if (h != null && h.until() < now) {
                holds.remove(ring);
                if (h.kind() == Kind.TURN) {
                    final List<UUID> line = waiting.get(ring);
                    if (line != null) line.remove(h.lead());
                }
                return null;
            }
            return h;
        }

        /** Starts: 0 = go, n = in line as number n.
         *  The holder starting again keeps the ring. */
        int request(String ring, UUID lead, long now, boolean dmzHere) {
            final Hold h = hold(ring, now);
            final List<UUID> line = waiting.computeIfAbsent(ring, k -> new ArrayList<>());
            final boolean his = h != null && h.lead().equals(lead);
            // A DragonMineZ' tournament at the ring queues every start, even the holder's.
            // Otherwise the holder keeps the ring, and a free ring goes only to someone who has
            // nobody ahead of him in line.
            if (!dmzHere && (his
                    || (h == null && (line.isEmpty() || line.get(0).equals(lead))))) {
                line.remove(lead);
                // A FIGHT hold is never turned back into a CLAIM. Otherwise a lead starting again
                // during his bout would give the ring a 2400-tick expiry.
                if (!his || h.kind() != Kind.FIGHT)
                    holds.put(ring, new Hold(lead, now + CLAIM_TICKS, Kind.CLAIM));
                return 0;
            }
            if (!line.contains(lead)) line.add(lead);
            // Places count from 1. A player already in line keeps his place instead of joining
            // again at the back.
            return line.indexOf(lead) + 1;
        }
        boolean holds(String ring, UUID lead, long now) {
            final Hold h = hold(ring, now);
            return h != null && h.lead().equals(lead);
        }
        void fight(String ring, UUID lead) {
            // A FIGHT hold never lapses through hold(). Only release(), leave() or a new put ends
            // it.
            holds.put(ring, new Hold(lead, Long.MAX_VALUE, Kind.FIGHT)); // until the bout ends
        }
        void follow(String ring, UUID lead, long now) {
            holds.put(ring, new Hold(lead, now + FOLLOW_TICKS, Kind.FOLLOW));
        }
        void release(String ring, UUID lead) {
            final Hold h = holds.get(ring);
            if (h != null && h.lead().equals(lead)) holds.remove(ring);
        }
        /** A player who left gives up his places in line and his holds,
         *  except a running bout's. */
        void leave(UUID lead) {
            waiting.values().forEach(line -> line.remove(lead));
            // FIGHT holds survive, so the ring stays with a running bout until gone() releases it.
            holds.entrySet().removeIf(
                    e -> e.getValue().lead().equals(lead) && e.getValue().kind() != Kind.FIGHT);
        }
        /** Where in line - 0 when not waiting. */
        int place(String ring, UUID lead) {
            final List<UUID> line = waiting.get(ring);
            return line == null ? 0 : line.indexOf(lead) + 1;
        }
        /** Hands the ring to the first present player of the line if it is free
         *  and no DragonMineZ' tournament runs there; null if not. */
        UUID next(String ring, long now, boolean dmzHere, Predicate<UUID> present) {
            final Hold h = hold(ring, now);
            final List<UUID> line = waiting.get(ring);
            if (line == null) return null;
            // Absent players leave the line even while the ring is held, so the place messages
            // count only those still near.
            line.removeIf(id -> !present.test(id));
            if (h == null && !dmzHere && !line.isEmpty()) {
                final UUID first = line.get(0);
                // 600 ticks is 30 s at 20 ticks per second, which matches the log line in
                // onServerTick. If the turn is not taken by then, hold() also drops him from the
                // line.
                holds.put(ring, new Hold(first, now + TURN_TICKS, Kind.TURN));
                return first;
            }
            return null;
        }
    }

    /** The ring-out judgement: outside the bordered square or below the
     *  ring's floor is out; flying above the square is not. */
    public static boolean out(int dx, int dy, int dz, int half) {
        // The border is a square, not a circle: only the larger of |dx| and |dz| counts. With half
        // 11, (11, 0, -11) is in and (12, 0, 0) is out. Any height above the floor is in, and one
        // block below it is out.
        return Math.abs(dx) > half || Math.abs(dz) > half || dy < 0;
    }

    static boolean out(BlockPos feet, Ring ring) {
        return out(feet.m_123341_() - ring.centre().m_123341_(),
                feet.m_123342_() - ring.centre().m_123342_(),
                feet.m_123343_() - ring.centre().m_123343_(),
                ring.half());
    }

    /** How a bout can end. */
    public enum Outcome { WON, LOST, INTERRUPTED }

    interface Judge { Outcome judge(boolean dmzHere, boolean ownerGone,
                                    boolean enemyDown, boolean enemyOut, int in); }

    /** The bout's verdict: a DragonMineZ' tournament at the ring or the owner
     *  gone stops it; a fallen enemy is left to its own ending; an enemy out
     *  of the ring wins; nobody of the side left loses; otherwise it goes on. */
    public static Outcome judge(boolean dmzHere, boolean ownerGone,
                                boolean enemyDown, boolean enemyOut, int in) {
        if (dmzHere || ownerGone) return Outcome.INTERRUPTED;
        if (enemyDown) return null;
        return enemyOut ? Outcome.WON : in <= 0 ? Outcome.LOST : null;
    }

    /** A ring enemy loaded from a save is removed unless it is down. */
    public static boolean leftover(boolean ringTag, boolean down) {
        return ringTag && !down;
    }

    /** The ring of the given arena at a spot, read from the arena structure
     *  there and its tournament definition's ring offset; null if none. */
    public static Ring ringAt(ServerLevel level, BlockPos pos) {
        return ringAt(level, pos, BUDOKAI_RING);
    }

    public static Ring ringAt(ServerLevel level, BlockPos pos, Arena arena) {
        try {
            final StructureStart start = Tournament.RingAnchor.arenaAt(level, pos);
            if (start == null) return null;
            final ResourceLocation id = level.m_9598_()
                    .m_175515_(Registries.f_256944_).m_7981_(start.m_226861_());
            final Tournament.RingAnchor.Area area =
                    arena.structure().equals(id) ? Tournament.RingAnchor.areaAt(level, pos) : null;
            final TournamentDefinition def = ConfigManager.getTournament(arena.definition());
            final TournamentDefinition.RingOffset r = def == null ? null : def.getRing();
            if (area == null || r == null) return null;
            final BlockPos centre = Tournament.RingAnchor.toWorld(
                    area.box(), area.rotation(), r.x(), r.y(), r.z());
            // A configured radius of 0 or less is raised to 1.
            final Ring ring = new Ring(level.m_46472_(), centre, Math.max(1, r.radius()), arena);
            // Every ring read is cached under its key, so the tick handler can turn a waiting
            // line's key back into a ring.
            RINGS.put(ring.key(), ring);
            return ring;
        } catch (RuntimeException unreadable) {
            DMZSparking.LOGGER.debug("[Story] {} not readable at {}: {}",
                    arena.name(), pos.m_123344_(), unreadable.toString());
            return null;
        }
    }
    static final Book BOOK = new Book();
    private static final Map<String, Ring> RINGS = new HashMap<>();
    private static final Map<UUID, Fight> FIGHTS = new HashMap<>();
    private static final Map<UUID, Starting> STARTING = new HashMap<>();

    private RingBooking() {}

    /** A DragonMineZ' tournament run whose ring centre lies within SAME_RING
     *  of this ring in the same dimension. */
    static boolean dmzHere(MinecraftServer server, Ring ring) {
        for (Tournament.Run run : Tournament.Progress.get(server.m_129783_()).activeRuns()) {
            final BlockPos c = run.getRingCentre();
            // This compares squared distances: 64 * 64 = 4096.
            if (c != null && ring.dimension().equals(run.getDimension())
                    && c.m_123331_(ring.centre()) <= SAME_RING * SAME_RING) return true;
        }
        return false;
    }

    static boolean inDmzRun(ServerPlayer player) {
        return Tournament.Progress.get(player.f_8924_.m_129783_()).runOf(player.m_20148_()) != null
                || Tournament.Manager.isFighting(player.m_20148_());
    }

    static Set<ServerPlayer> side(ServerPlayer owner) {
        final Set<ServerPlayer> out = new LinkedHashSet<>();
        out.add(owner);
        for (ServerPlayer member : PartyManager.getAllPartyMembers(owner))
            if (member != null) out.add(member);
        return out;
    }

    /** Game time of the overworld - the book counts in ticks. */
    static long now(MinecraftServer server) {
        // Every dimension's holds are counted on the overworld's clock.
        return server.m_129783_().m_46467_();
    }

    /** Starts: 0 = go, n = in line as number n; a DragonMineZ' tournament
     *  running there queues the start. */
    static int request(MinecraftServer server, Ring ring, UUID lead) {
        return BOOK.request(ring.key(), lead, now(server), dmzHere(server, ring));
    }
    static boolean holds(MinecraftServer server, Ring ring, UUID lead) {
        return BOOK.holds(ring.key(), lead, now(server));
    }
    static void release(Ring ring, UUID lead) { BOOK.release(ring.key(), lead); }
    static int place(Ring ring, UUID lead) { return BOOK.place(ring.key(), lead); }

    /** Free for him right now: no DragonMineZ' tournament, no other hold, and
     *  nobody ahead of him in line. */
    static boolean freeFor(MinecraftServer server, Ring ring, UUID lead) {
        // Reading the hold here also drops it if it has lapsed, which can take a player out of the
        // line when a turn has expired.
        final Book.Hold h = BOOK.hold(ring.key(), now(server));
        final List<UUID> line = BOOK.waiting.get(ring.key());
        return !dmzHere(server, ring)
                && (h == null || h.lead().equals(lead))
                && (line == null || line.isEmpty() || line.get(0).equals(lead));
    }

    /** The key a start is kept under - the lead, or the presser when there is none. */
    public static UUID startKey(UUID presser, UUID lead) {
        // A start with no lead is stored under the presser. seat() then looks it up by the owner's
        // UUID.
        return lead != null ? lead : presser;
    }

    static void starting(ServerPlayer presser, Ring ring, UUID lead) {
        STARTING.put(startKey(presser.m_20148_(), lead),
                new Starting(ring, lead, presser.m_20148_()));
    }

    static void started(ServerPlayer presser) {
        // This removes every pending start this player pressed, whatever key it is stored under.
        STARTING.values().removeIf(s -> s.presser().equals(presser.m_20148_()));
    }

    static Fight fightOfEnemy(UUID enemy) { return FIGHTS.get(enemy); }

    /** Whether the player stands in a running bout. */
    public static boolean fighting(UUID player) {
        return FIGHTS.values().stream()
                .anyMatch(f -> f.ended == null && f.fighters.contains(player));
    }

    /** The running bout of a lead, or null. */
    static Fight fightOf(UUID lead) {
        for (Fight f : FIGHTS.values())
            if (f.lead.equals(lead) && f.ended == null) return f;
        return null;
    }

    /** Tag on ring enemies, holding the lead of their bout. */
    static final String RING_TAG = "dmzsparking.ringFight";

    /** Places a started quest's enemy at the ring's edge and opens its bout, or
     *  joins the lead's running bout of the same quest and ring; null when no
     *  start is pending for the owner in this world. */
    static Fight seat(ServerLevel level, LivingEntity enemy,
                             ServerPlayer owner, String questKey) {
        final Starting s = STARTING.get(owner.m_20148_());
        // A start seats an enemy only in the ring's own dimension.
        if (s == null || level.m_46472_() != s.ring().dimension()) return null;
        final Ring ring = s.ring();
        final Fight leadFight = fightOf(s.lead());
        // A second enemy joins only the lead's running bout in the same ring for the same quest.
        // Anything else opens a new bout.
        final Fight joined = leadFight != null && leadFight.ring.equals(ring)
                && leadFight.questKey.equals(questKey) ? leadFight : null;
        final BlockPos c = ring.centre();
        final int i = joined == null ? 0 : joined.enemies.size();
        /* Further enemies stand along the edge, two blocks apart, alternating sides. */
        final double x = c.m_123341_() + 0.5 + ring.radius();
        final double z = c.m_123343_() + 0.5
                + (i % 2 == 1 ? -2 * ((i + 1) / 2) : 2 * (i / 2));
        enemy.m_7678_(x, c.m_123342_(), z, 270, 0);
        // The tag stores the lead. onJoin checks only whether the tag is present.
        enemy.getPersistentData().m_128359_(RING_TAG, s.lead().toString());
        final BlockPos at = BlockPos.m_274561_(x, c.m_123342_(), z);
        DMZSparking.LOGGER.info("[Story] Tor-3 ring bout {} for {}: ring centre {} "
                        + "(below {}), enemy target {} - below {}, at feet {}, above "
                        + "head {}; target Y {}, radius {}, border half {}; rule 'in "
                        + "the ring' = {}.",
                questKey, owner.m_36316_().getName(), c.m_123344_(),
                level.m_8055_(c.m_7495_()).m_60734_(), at.m_123344_(),
                level.m_8055_(at.m_7495_()).m_60734_(),
                level.m_8055_(at).m_60734_(),
                level.m_8055_(at.m_6630_(2)).m_60734_(), c.m_123342_(),
                ring.radius(), ring.half(), !out(at, ring));
        if (joined != null) {
            joined.enemies.add(enemy.m_20148_());
            FIGHTS.put(enemy.m_20148_(), joined);
            return joined;
        }
        final Set<UUID> fighters = new LinkedHashSet<>();
        for (ServerPlayer p : side(owner))
            if (p.m_9236_() == level && ring.holds(p)) fighters.add(p.m_20148_());
        // The owner is always a fighter, even when he is outside the ring.
        fighters.add(owner.m_20148_());
        final Fight fight = new Fight(ring, owner.m_20148_(), s.lead(), enemy.m_20148_(),
                questKey, fighters);
        // FIGHTS is keyed by enemy UUID, so one bout sits under as many keys as it has enemies.
        FIGHTS.put(enemy.m_20148_(), fight);
        // From here on the hold is a FIGHT hold and does not lapse.
        BOOK.fight(ring.key(), s.lead());
        return fight;
    }

    /** A new body takes over a bout only if the bout runs, is the same owner's
     *  and quest's, and the body is not the bout's enemy already. */
    public static boolean nextForm(boolean running, boolean sameOwner, boolean sameQuest, boolean sameBody) {
        return running && sameOwner && sameQuest && !sameBody;
    }

    /** A transformed enemy carries on its predecessor's bout; null if none fits. */
    static Fight handOver(LivingEntity enemy, ServerPlayer owner, String questKey) {
        // This iterates over a copy because the loop body removes and adds entries of FIGHTS.
        for (Fight f : List.copyOf(FIGHTS.values())) {
            if (!nextForm(f.ended == null, f.owner.equals(owner.m_20148_()),
                    f.questKey.equals(questKey), f.enemy.equals(enemy.m_20148_()))) continue;
            // The successor shares the same fighters set and starts with the new body in place of
            // the first enemy, keeping the others.
            final Fight next = new Fight(f.ring, f.owner, f.lead, enemy.m_20148_(), questKey, f.fighters);
            next.out.addAll(f.out);
            next.striker = f.striker;
            // The predecessor's key is removed, the new body takes over under its own UUID, and
            // the other enemies move to the successor.
            FIGHTS.remove(f.enemy);
            FIGHTS.put(enemy.m_20148_(), next);
            for (UUID id : f.enemies)
                if (!id.equals(f.enemy) && next.enemies.add(id)) FIGHTS.put(id, next);
            enemy.getPersistentData().m_128359_(RING_TAG, f.lead.toString());
            DMZSparking.LOGGER.info("[Story] {} turned into {} in the ring - the bout goes on with it.",
                    questKey, enemy.m_6095_().m_20675_());
            return next;
        }
        return null;
    }

    /** Every ten ticks: watches the bouts and hands free rings to the next in
     *  line; every forty ticks tells those waiting their place. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Nothing is booked and no bout runs, so the tick costs nothing.
        if (event.phase != TickEvent.Phase.END
                || (FIGHTS.isEmpty() && BOOK.waiting.isEmpty() && BOOK.holds.isEmpty())) return;
        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Work runs every 10 server ticks. The board refresh runs every 20, and place messages
        // every 40.
        if (server == null || server.m_129921_() % 10 != 0) return;
        final long now = now(server);
        final boolean hud = server.m_129921_() % 20 == 0;
        // Collecting into a set watches a bout under several enemy keys once. The copy also lets
        // watch() remove entries.
        for (Fight f : new LinkedHashSet<>(FIGHTS.values())) watch(server, f, hud);
        for (String key : List.copyOf(BOOK.waiting.keySet())) {
            final Ring ring = RINGS.get(key);
            if (ring == null) continue;
            final boolean cell = ring.arena() == CELL_RING;
            // next() drops players who are not present before picking whose turn it is.
            final UUID turn = BOOK.next(key, now, dmzHere(server, ring), id -> present(server, ring, id));
            if (turn != null) {
                final ServerPlayer p = server.m_6846_().m_11259_(turn);
                if (cell) CellArena.yourTurn(p);
                else ClassicTournament.yourTurn(p, ring);
                DMZSparking.LOGGER.info("[Story] {} {} free - {} has 30 s to begin.",
                        ring.arena().name(), key, p == null ? turn : p.m_36316_().getName());
                continue;
            }
            // 40 is a multiple of 20, so this fires every 40 ticks.
            if (hud && server.m_129921_() % 40 == 0) {
                final List<UUID> line = BOOK.waiting.get(key);
                for (int i = 0; line != null && i < line.size(); i++) {
                    final ServerPlayer p = server.m_6846_().m_11259_(line.get(i));
                    if (p != null)
                        p.m_5661_((cell
                                ? Component.m_264642_("message.dmzsparking.cell.place",
                                        "Cell's ring taken - you are number %s in line", i + 1)
                                : Component.m_264642_("message.dmzsparking.ring.place",
                                        "Budokai ring taken - you are number %s in line", i + 1))
                                .m_130940_(ChatFormatting.GOLD), true);
                }
            }
        }
    }

    /** The bout's enemies still alive in the level. */
    private static List<LivingEntity> living(ServerLevel level, Fight f) {
        final List<LivingEntity> out = new ArrayList<>();
        for (UUID id : f.enemies) {
            final Entity e = level == null ? null : level.m_8791_(id);
            if (e instanceof LivingEntity alive && alive.m_6084_()) out.add(alive);
        }
        return out;
    }

    /** Online, in the ring's dimension and within 120 blocks of its centre. */
    static boolean present(MinecraftServer server, Ring ring, UUID id) {
        final ServerPlayer p = server.m_6846_().m_11259_(id);
        return p != null
                && p.m_9236_().m_46472_() == ring.dimension()
                && p.m_20182_().m_82554_(Vec3.m_82539_(ring.centre())) <= 120.0;
    }

    private static void watch(MinecraftServer server, Fight f, boolean hud) {
        final ServerLevel level = server.m_129880_(f.ring.dimension());
        final List<LivingEntity> living = living(level, f);
        // With no enemy alive, the bout is dropped whether it ended or not.
        if (living.isEmpty()) { gone(server, f); return; }
        // A decided bout only waits here until its enemies are gone.
        if (f.ended != null) return;

        /* In a ring-out arena, fighters who left the ring or the world are out. */
        final boolean ringOut = f.ring.arena().ringOut();
        final ServerPlayer owner = server.m_6846_().m_11259_(f.owner);
        // The owner counts as gone when he is offline, dead, in another level, or more than 60
        // blocks from the centre.
        final boolean ownerGone = owner == null || owner.m_21224_()
                || owner.m_9236_() != level
                || owner.m_20182_().m_82554_(Vec3.m_82539_(f.ring.centre()))
                > AWAY;
        for (UUID fighter : f.fighters) {
            final ServerPlayer p = server.m_6846_().m_11259_(fighter);
            // Only ring-out arenas put fighters out here. An offline fighter is out too, but only
            // an online one is told.
            if (ringOut && !f.out.contains(fighter) && (p == null || p.m_9236_() != level
                    || !f.ring.holds(p))) {
                f.out.add(fighter);
                if (p != null) ringOutLine(level, f, p);
            }
        }

        /* All enemies down, or the first standing enemy of ours outside the ring. */
        boolean down = true;
        // The first living enemy is the fallback target for the verdict and the board.
        LivingEntity enemy = living.get(0);
        LivingEntity outside = null;
        for (LivingEntity e : living) {
            if (!ClassicEnds.isDown(e)) {
                down = false;
                // Only the first standing enemy for which ClassicEnds.ours holds, and which is
                // outside the ring, can win the bout.
                if (outside == null && ringOut
                        && ClassicEnds.ours(e) && !f.ring.holds(e))
                    outside = e;
            }
        }

        final Outcome verdict = judge(dmzHere(server, f.ring), ownerGone, down,
                outside != null, f.in());
        if (verdict != null)
            conclude(level, f, outside != null ? outside : enemy, verdict,
                    verdict == Outcome.INTERRUPTED ? (ownerGone ? "away" : "dmz") : "ring");
        else if (!down && ringOut) {
            border(level, f);
            if (hud) for (UUID fighter : f.fighters) {
                final ServerPlayer p = server.m_6846_().m_11259_(fighter);
                if (p != null && p.m_9236_() == level)
                    StatusBoard.show(p, hudBoard(f, p, enemy));
            }
        }
    }

    /** The fighter's ring board: a note for those out, otherwise the distance
     *  to the edge and both sides' health. */
    static StatusBoard.Board hudBoard(Fight f, ServerPlayer p, LivingEntity enemy) {
        if (f.out.contains(p.m_20148_()))
            return StatusBoard.steps(StatusBoard.title("ring"),
                    Component.m_264568_("message.dmzsparking.ring.hud_out",
                            "You are out of the ring - your side fights on without you"),
                    "", 0, 0);
        final BlockPos feet = p.m_20183_();
        // This is the distance to the nearer edge of the square. With half 11 and feet at dx 7, dz
        // -3, edge = 11 - 7 = 4. Outside the square the value is shown as 0.
        final int edge = f.ring.half() - Math.max(
                Math.abs(feet.m_123341_() - f.ring.centre().m_123341_()),
                Math.abs(feet.m_123343_() - f.ring.centre().m_123343_()));
        return StatusBoard.duel(StatusBoard.title("ring"),
                Component.m_237110_("status.dmzsparking.board.ring_edge",
                        Math.max(0, edge)),
                enemy.m_5446_(),
                enemy.m_21223_() / Math.max(1f, enemy.m_21233_()),
                0f,
                p.m_21223_() / Math.max(1f, p.m_21233_()), 0f);
    }

    /** Logs where a fighter left the ring and tells him he is out. */
    private static void ringOutLine(ServerLevel level, Fight f, ServerPlayer p) {
        final BlockPos feet = p.m_20183_();
        DMZSparking.LOGGER.info("[Story] Tor-3 ring out {} in {}: ring centre "
                        + "{}, at {} - below {}, at feet {}, above head {}; "
                        + "onGround {}, flying {}; rule out = {}.",
                p.m_36316_().getName(), f.questKey, f.ring.centre().m_123344_(),
                feet.m_123344_(), level.m_8055_(feet.m_7495_()).m_60734_(),
                level.m_8055_(feet).m_60734_(),
                level.m_8055_(feet.m_6630_(2)).m_60734_(), p.m_20096_(),
                p.m_150110_().f_35935_ || p.m_21255_(),
                RingBooking.out(feet, f.ring));
        if (f.in() > 0)
            p.m_5661_(Component.m_264568_("message.dmzsparking.ring.you_out",
                            "Ring out - you are out of this bout.")
                    .m_130940_(ChatFormatting.RED), false);
    }

    /** Ends a bout once. A win hands the enemy to its ring-out ending; a loss
     *  or a stop removes the standing enemies and closes the bout. */
    static void conclude(ServerLevel level, Fight f, LivingEntity enemy,
                                 Outcome outcome, String why) {
        // onDeath and watch() can both conclude the same bout. Only the first call acts.
        if (!f.end(outcome)) return;
        DMZSparking.LOGGER.info("[Story] Budokai ring bout {} (lead {}): {} ({}).",
                f.questKey, f.lead, outcome, why);
        if (outcome == Outcome.WON) {
            // A won bout stays in FIGHTS, marked ended, until its enemies vanish. watch() then
            // calls gone().
            if (!ClassicEnds.ringOut(level, enemy))
                DMZSparking.LOGGER.info("[Story] {} left the ring but is no enemy "
                        + "of ours to end - DragonMineZ' KILL stays.", f.questKey);
        } else {
            for (LivingEntity e : living(level, f))
                if (!ClassicEnds.isDown(e)) e.m_146870_();
            if (f.ring.arena() == CELL_RING) CellArena.over(level, f, outcome, why);
            else ClassicTournament.over(level, f, outcome, why);
            gone(level.m_7654_(), f);
        }
    }

    /** Drops a bout whose enemies are gone and frees its ring; a bout that
     *  neither lost nor stopped keeps the ring briefly for the quest's next. */
    private static void gone(MinecraftServer server, Fight f) {
        boolean statedHere = false;
        // The |= operator does not short-circuit, so every enemy key is removed. If no key was
        // present, another path already dropped the bout.
        for (UUID id : f.enemies) statedHere |= FIGHTS.remove(id) != null;
        if (!statedHere) return; // already dropped
        final ServerLevel level = server.m_129880_(f.ring.dimension());
        if (level != null && f.ring.arena() == BUDOKAI_RING)
            ClassicTournament.dismiss(level, f);
        BOOK.release(f.ring.key(), f.lead);
        // Only a won bout, or one whose enemies vanished undecided, keeps the ring for the quest's
        // next bout.
        if (f.ended != Outcome.LOST && f.ended != Outcome.INTERRUPTED
                && ClassicTournament.goesOn(f.questKey))
            BOOK.follow(f.ring.key(), f.lead, now(server));
    }

    /** Gold dust marking the ring's border. */
    private static final DustParticleOptions EDGE =
            new DustParticleOptions(new Vector3f(1f, 0.82f, 0.25f), 0.9f);

    /** Draws the border for the bout's fighters only. */
    private static void border(ServerLevel level, Fight f) {
        final BlockPos c = f.ring.centre();
        // The upper bound is half + 1, so the lines run along the outer faces of the outermost
        // blocks. With half 11, i runs -11, -9, ..., 11.
        final int lo = -f.ring.half(), hi = f.ring.half() + 1;
        final double y = c.m_123342_() + 0.15;
        final List<ServerPlayer> side = new ArrayList<>();
        for (UUID id : f.fighters) {
            final ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
            if (p != null && p.m_9236_() == level) side.add(p);
        }
        for (int i = lo; i <= hi; i += 2) {
            final double[][] points = {
                    { c.m_123341_() + i, c.m_123343_() + lo },
                    { c.m_123341_() + i, c.m_123343_() + hi },
                    { c.m_123341_() + lo, c.m_123343_() + i },
                    { c.m_123341_() + hi, c.m_123343_() + i } };
            for (double[] at : points)
                for (ServerPlayer p : side)
                    level.m_8624_(p, EDGE, false, at[0], y, at[1], 1, 0, 0, 0, 0);
        }
    }

    /** A fighter killed by a bout's enemy is out of the bout. In Cell's games
     *  the death stands; elsewhere it is cancelled into a knockdown at a tenth
     *  of his health. The bout is lost when nobody of the side is left. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        // The highest priority, together with receiving cancelled events, lets this run first and
        // still see deaths another handler cancelled.
        if (!(event.getEntity() instanceof ServerPlayer victim) || FIGHTS.isEmpty()) return;
        final Entity author = event.getSource().m_7639_();
        // Only deaths caused by a bout's enemy count, and only for that bout's fighters.
        final Fight f = author == null ? null : FIGHTS.get(author.m_20148_());
        if (f == null || !f.fighters.contains(victim.m_20148_())) return;
        // In Cell's arena the death stands. The player is marked out once, and only while the bout
        // runs.
        if (!spares(f.ring.arena())) {
            if (f.ended == null && f.out.add(victim.m_20148_())) {
                DMZSparking.LOGGER.info("[Story] {} died in {} by {} ({}) - "
                                + "out of the bout.", victim.m_36316_().getName(),
                        f.ring.arena().name(),
                        author.m_7755_().getString(), f.questKey);
                // The loss is concluded here only when the killer is a living entity. Otherwise
                // watch() judges it on a later tick.
                if (f.in() <= 0 && author instanceof LivingEntity enemy)
                    conclude(victim.m_284548_(), f, enemy, Outcome.LOST, "death");
            }
            return;
        }
        event.setCanceled(true);
        // A player with 20 maximum health is left at 2, and never at less than 1.
        victim.m_21153_(Math.max(1f, victim.m_21233_() * 0.1f));
        // The death is cancelled even after the bout ended. Only the out mark and the messages
        // depend on a running bout.
        if (f.ended == null && f.out.add(victim.m_20148_())) {
            DMZSparking.LOGGER.info("[Story] {} knocked down in the ring by {} ({}) "
                    + "- out of the bout, alive.",
                    victim.m_36316_().getName(),
                    author.m_7755_().getString(), f.questKey);
            if (f.in() <= 0 && author instanceof LivingEntity enemy)
                conclude(victim.m_284548_(), f, enemy, Outcome.LOST, "knockout");
            else
                victim.m_5661_(Component.m_264568_(
                        "message.dmzsparking.ring.you_down",
                        "Knocked down - you are out of this bout.")
                        .m_130940_(ChatFormatting.RED), false);
        }
    }

    /** Fighters out of the bout cannot strike its enemies; otherwise the last
     *  striker of a running bout is recorded. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        final Fight f = FIGHTS.isEmpty() ? null : FIGHTS.get(event.getEntity().m_20148_());
        if (f != null && event.getSource().m_7639_() instanceof ServerPlayer p) {
            // Out fighters stay blocked from striking the enemies after the bout ended.
            if (f.out.contains(p.m_20148_())) event.setCanceled(true);
            else if (f.ended == null) f.striker = p.m_20148_();
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        left(event.getEntity().m_20148_(), "logout");
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        left(event.getEntity().m_20148_(), "another world");
    }

    /** A player left: his bookings go, and his running bouts stop if he owns
     *  or leads them - an ally is only out of the bout. */
    static void left(UUID id, String why) {
        // Bookings go first, so a stopped bout cannot be handed back to him through the line.
        BOOK.leave(id);
        STARTING.remove(id);
        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (Fight f : new LinkedHashSet<>(FIGHTS.values())) {
            if (f.ended != null) continue;
            if (f.owner.equals(id) || f.lead.equals(id) || f.fighters.contains(id)) {
                // An ally who leaves is only marked out, and the bout goes on without him.
                if (!f.owner.equals(id) && !f.lead.equals(id)) {
                    f.out.add(id);
                    continue;
                }
                final ServerLevel level = server == null ? null
                        : server.m_129880_(f.ring.dimension());
                final List<LivingEntity> living = living(level, f);
                // With no enemy alive, only the keys and the hold are dropped. No dismissal or
                // follow-on hold is set.
                if (!living.isEmpty())
                    conclude(level, f, living.get(0), Outcome.INTERRUPTED, why);
                else { f.enemies.forEach(FIGHTS::remove);
                       BOOK.release(f.ring.key(), f.lead); }
            }
        }
    }

    /** Removes ring enemies loaded from a save unless they are down. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only entities loaded from disk on the server side are checked. Fresh spawns pass
        // untouched.
        if (!(event.loadedFromDisk()) || event.getLevel().m_5776_()) return;
        final Entity entity = event.getEntity();
        if (leftover(entity.getPersistentData().m_128441_(RING_TAG),
                ClassicEnds.isDown(entity))) {
            DMZSparking.LOGGER.info("[Story] {} from a ring bout before the restart "
                            + "removed at {} - the quest stays open for SUMMON AGAIN.",
                    entity.m_6095_().m_20675_(), entity.m_20183_().m_123344_());
            // Cancelling the join and discarding the entity keeps it out of the level.
            event.setCanceled(true);
            entity.m_146870_();
        }
    }

    /** Removes the standing ring enemies before the server stops. */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        for (Fight f : new LinkedHashSet<>(FIGHTS.values())) {
            final ServerLevel level = event.getServer().m_129880_(f.ring.dimension());
            for (UUID id : f.enemies) {
                final Entity e = level == null ? null : level.m_8791_(id);
                if (e != null && !ClassicEnds.isDown(e)) e.m_146870_();
            }
            if (level != null && f.ring.arena() == BUDOKAI_RING)
                ClassicTournament.dismiss(level, f);
        }
        FIGHTS.clear();
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        FIGHTS.clear();
        STARTING.clear();
        RINGS.clear();
        BOOK.holds.clear();
        BOOK.waiting.clear();
    }

    /** Whether an arena spares a player's death - every arena but Cell's. */
    static boolean spares(Arena arena) {
        // Arenas are compared by identity, so an equal Arena built elsewhere counts as a different
        // arena.
        return arena != CELL_RING;
    }

    /** Self-check of the ring rules; each entry is a broken rule. */
    public static List<String> check() {
        final List<String> out = new ArrayList<>();
        if (spares(CELL_RING) || !spares(BUDOKAI_RING))
            out.add("ring: Cell's games spare a player's death, or the Budokai ring lets him die");
        out.addAll(outRule(RingBooking::out));
        /* Wrong rules the checks must catch. */
        final OutRule standingOnly = (dx, dy, dz, half) -> false;
        final OutRule noFloor = (dx, dy, dz, half) -> Math.abs(dx) > half || Math.abs(dz) > half;
        final OutRule circle = (dx, dy, dz, half) -> dx * dx + dz * dz > half * half || dy < 0;
        if (outRule(standingOnly).isEmpty() || outRule(noFloor).isEmpty() || outRule(circle).isEmpty())
            out.add("ring: the ring-out check does not catch 'flying is never out', 'below the floor is in' or a round ring");
        out.addAll(judgeRule(RingBooking::judge));
        // This one judges a ring-out before a tournament or the owner's absence, and judgeRule
        // must reject it.
        final Judge outFirst = (dmz, gone, down, enemyOut, in) -> enemyOut ? Outcome.WON
                : in <= 0 ? Outcome.LOST : !dmz && !gone ? null : Outcome.INTERRUPTED;
        if (judgeRule(outFirst).isEmpty())
            out.add("ring: the bout's check does not catch a ring-out judged before DragonMineZ' tournament");
        // The ring can be null here because Fight's constructor only stores it.
        final Fight f = new Fight(null, new UUID(1, 1), new UUID(1, 1), new UUID(2, 2), "classic_saga:9",
                new HashSet<>(Set.of(new UUID(1, 1))));
        if (!f.end(Outcome.WON) || f.end(Outcome.LOST) || f.ended != Outcome.WON)
            out.add("ring: a bout can end twice (won and lost in the same moment)");
        out.addAll(bookRule(Book::new));
        // This book hands out the ring on every request, and bookRule must report it.
        final Supplier<Book> greedy = () -> new Book() {
            @Override
            int request(String ring, UUID lead, long now, boolean dmzHere) {
                holds.put(ring, new Book.Hold(lead, now + CLAIM_TICKS, Book.Kind.CLAIM));
                return 0;
            }
        };
        if (bookRule(greedy).isEmpty())
            out.add("ring: the booking check does not catch two starts in one tick both getting the ring");
        if (!nextForm(true, true, true, false) || nextForm(false, true, true, false)
                || nextForm(true, false, true, false) || nextForm(true, true, false, false)
                || nextForm(true, true, true, true))
            out.add("ring: a transformed enemy takes over a bout that is over, another owner's or another quest's - or itself");
        if (!leftover(true, false) || leftover(true, true) || leftover(false, false))
            out.add("ring: a ring enemy from a save would stay, an owed credit would be lost, or a stranger's entity removed");
        final Ring cell = new Ring(null, BlockPos.f_121853_, 6, CELL_RING);
        final Ring budokai = new Ring(null, BlockPos.f_121853_, 8, BUDOKAI_RING);
        // The expected halves follow from 6 + 22 = 28 and 8 + 3 = 11. (28, 0, -28) is on Cell's
        // edge, and (29, 0, 0) is one block past it.
        if (cell.half() != 28 || budokai.half() != 11 || out(new BlockPos(28, 0, -28), cell)
                || !out(new BlockPos(29, 0, 0), cell) || CELL_RING.ringOut() || !BUDOKAI_RING.ringOut())
            out.add("ring: Cell's ring is not its platform, ends a bout by leaving it, or moves the Budokai's border");
        final Fight juniors = new Fight(cell, new UUID(1, 1), new UUID(1, 1), new UUID(3, 1), "android_saga:14",
                new HashSet<>(Set.of(new UUID(1, 1))));
        juniors.enemies.add(new UUID(3, 2));
        if (juniors.enemies.size() != 2 || !juniors.enemies.contains(juniors.enemy)
                || !juniors.end(Outcome.INTERRUPTED) || juniors.end(Outcome.LOST))
            out.add("ring: a bout of several enemies loses its first one or ends twice");
        return out;
    }

    /** Checks a ring-out rule: inside the square, at its edge or flying above
     *  it is in; past the border, standing or flying, and below the floor is
     *  out; a smaller ring moves the edge. */
    static List<String> outRule(OutRule rule) {
        final List<String> out = new ArrayList<>();
        // The cases use half 11: the centre, a corner, and two points flying above the square are
        // all in.
        if (rule.out(0, 0, 0, 11) || rule.out(11, 0, -11, 11)
                || rule.out(8, 5, 0, 11) || rule.out(-11, 20, 11, 11))
            out.add("ring: a body inside the bordered square - standing at the edge or"
                    + " flying above it - is out");
        if (!rule.out(12, 0, 0, 11) || !rule.out(0, 0, -12, 11))
            out.add("ring: standing past the border is not out");
        if (!rule.out(14, 6, 3, 11) || !rule.out(-3, 9, 30, 11))
            out.add("ring: flying out past the border is not out");
        if (!rule.out(0, -1, 0, 11)) out.add("ring: below the ring's floor is not out");
        // With half 10, the corner (11, 0, 11) must be out.
        if (!rule.out(11, 0, 11, 10)) out.add("ring: a smaller configured ring does not move the edge");
        return out;
    }

    static List<String> judgeRule(Judge rule) {
        final List<String> out = new ArrayList<>();
        // A tournament at the ring must stop the bout even when the enemy is out or nobody is
        // left.
        if (rule.judge(true, false, false, true, 0) != Outcome.INTERRUPTED
                || rule.judge(true, false, false, false, 0) != Outcome.INTERRUPTED)
            out.add("ring: pushed out by DragonMineZ' tournament counts as a"
                    + " ring-out or a loss instead of a stop");
        if (rule.judge(false, true, false, false, 0) != Outcome.INTERRUPTED)
            out.add("ring: the owner gone (logout, other world, away) is a loss instead of a stop");
        if (rule.judge(false, false, false, true, 1) != Outcome.WON
                || rule.judge(false, false, false, false, 0) != Outcome.LOST
                || rule.judge(false, false, false, false, 1) != null
                || rule.judge(false, false, true, true, 0) != null)
            out.add("ring: enemy out does not win, nobody of the side left does"
                    + " not lose, or a fallen enemy's ending is judged again");
        return out;
    }

    static List<String> bookRule(Supplier<Book> make) {
        final List<String> out = new ArrayList<>();
        final UUID a = new UUID(0, 1), b = new UUID(0, 2), c = new UUID(0, 3);

        final Book book = make.get();
        // At tick 100, a gets the ring and b and c stand in line as 1 and 2.
        if (book.request("r", a, 100, false) != 0 || book.request("r", b, 100, false) != 1
                || book.request("r", c, 100, false) != 2) {
            out.add("ring: two starts in the same tick both get the ring, or the line is not 1, 2");
            return out;
        }
        book.fight("r", a);
        // During a's bout, b stays number 1 and nobody is handed the ring.
        if (book.request("r", b, 200, false) != 1 || book.next("r", 200, false, id -> true) != null)
            out.add("ring: the ring is handed on during a bout");
        book.release("r", a);
        // Once the ring is free, b gets a TURN. c stays number 2, and b starting at 301 turns the
        // TURN into a CLAIM.
        if (!b.equals(book.next("r", 300, false, id -> true))
                || book.request("r", c, 300, false) != 2 || book.request("r", b, 301, false) != 0)
            out.add("ring: the first in line does not get his turn when the ring frees");
        book.release("r", b);
        // While a tournament runs, c is only queued, as number 1.
        if (book.next("r", 400, true, id -> true) != null || book.request("r", c, 400, true) == 0)
            out.add("ring: a story bout gets the ring while DragonMineZ' tournament runs there");
        // c's TURN runs to 500 + 600 = 1100. At 1101 it has lapsed, so the ring is free and c has
        // lost his place.
        if (!c.equals(book.next("r", 500, false, id -> true))
                || book.next("r", 500 + TURN_TICKS + 1, false, id -> true) != null
                || book.place("r", c) != 0)
            out.add("ring: a turn not taken in time keeps its place, or the ring stays held");
        // a's CLAIM must go when he leaves, so b gets the ring at once.
        book.request("r", a, 2000, false);
        book.leave(a);
        if (book.request("r", b, 2001, false) != 0)
            out.add("ring: a player who left still holds the ring");
        final Book restarted = make.get();
        // A new Book stands for a restart and must start empty.
        if (restarted.request("r", c, 0, false) != 0)
            out.add("ring: after a restart the ring is still held");
        return out;
    }

    interface OutRule { boolean out(int dx, int dy, int dz, int half); }

}
