package com.nornelio.dmzsparking.cup;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.TournamentDefinition;
import com.dragonminez.server.world.tournament.Tournament;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.comfort.ComfortConfig;
import com.nornelio.dmzsparking.comfort.CrowdNet;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.Sidelines;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Server-side upkeep of running tournament rings: crowds, benches of waiting fighters, ring-outs,
 * border particles and the watch line shown to onlookers.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CupWatch {

    /** How far from the ring an onlooker sees the border and the watch line. */
    static final double WATCH_REACH = 64.0;

    /** Where each of our cups was last seen, so its end can still be cleaned up and announced. */
    private static final Map<String, Seen> SEEN = new HashMap<>();

    private record Seen(String dimension, BlockPos ring) {}

    /** Crowds shown at rings of tournaments that are not ours. */
    private static final Map<String, Seen> DMZ_CROWDS = new HashMap<>();

    /** Tournaments whose crowd has been shown; a new entry forces an immediate resend. */
    private static final Set<String> CROWDED = new HashSet<>();

    /** Ticks between regular crowd resends. */
    static final long CROWD_EVERY = 600L;

    /** Each ring's bench - slot to the key of the figure standing for it. */
    private static final Map<String, Map<String, String>> BENCH = new HashMap<>();

    /** Most figures on one bench. */
    static final int BENCH_MOST = 8;

    private record Crowd(BlockPos centre, int half, long seed) {}

    private CupWatch() {}

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        Tournament.Progress data = Tournament.Progress.get(level);
        long now = level.m_46467_();
        // Work marked per second runs on every 20th tick.
        boolean second = now % 20L == 0L;
        List<Crowd> crowds = new ArrayList<>();
        /* Set when a ring gets its crowd for the first time, so it is sent right away. */
        boolean fresh = false;
        for (Tournament.Run run : data.activeRuns()) {
            String id = run.getTournamentId();
            // Each level handles only the runs in its own dimension.
            if (!level.m_46472_().equals(run.getDimension())) continue;
            if (run.getRingCentre() == null) continue;
            if (!CupRules.ours(id)) {
                /* Other tournaments only get a crowd, and only when enabled. */
                if (ComfortConfig.cupCrowdAtDmz()) {
                    crowds.add(new Crowd(run.getRingCentre(), dmzHalf(id),
                            run.getRingCentre().m_121878_() ^ id.hashCode()));
                    DMZ_CROWDS.put(id, new Seen(level.m_46472_().m_135782_().toString(), run.getRingCentre()));
                    // CROWDED.add is true only the first time an id is added, so a newly seen ring
                    // is sent this tick instead of waiting for the next resend.
                    fresh |= CROWDED.add(id);
                }
                continue;
            }

            CupState.Entry entry = CupState.of(level.m_7654_()).get(id);
            crowds.add(new Crowd(run.getRingCentre(), crowdHalf(CupRules.venueOf(id)),
                    run.getRingCentre().m_121878_() ^ (entry == null ? 0L : entry.started())));
            fresh |= CROWDED.add(id);

            if (second) bench(level, run);

            CupOrphans.mark(level, run, entry);

            /* Ring-outs are only judged while a bout is actually running. */
            if (entry != null && entry.ringOut() && run.getPhase() == Tournament.Run.Phase.BOUT) {
                ringOut(level, run, now);
            }

            // The border is drawn every 10 ticks.
            if (now % 10L == 0L) border(level, run);

            if (!second) continue;
            SEEN.put(id, new Seen(level.m_46472_().m_135782_().toString(), run.getRingCentre()));
            onlookers(level, run);
        }

        // Without a new ring, crowds are resent every 600 ticks, about 30 seconds.
        if (fresh || now % CROWD_EVERY == 0L) crowd(level, crowds);

        if (!second) return;
        CupOrphans.sweep(level);
        dmzCrowdsGone(level, data);
        /* Ended cups are swept from the overworld only. */
        if (!second || level != level.m_7654_().m_129783_()) return;
        sweep(level, data);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // The static maps would otherwise carry state into the next server started in the same
        // process.
        SEEN.clear();
        DMZ_CROWDS.clear();
        CROWDED.clear();
        BENCH.clear();
    }

    /** Shows each player in reach the crowd of the nearest ring. */
    private static void crowd(ServerLevel level, List<Crowd> crowds) {
        if (crowds.isEmpty()) return;
        for (ServerPlayer player : level.m_6907_()) {
            Crowd best = null;
            // Distances are compared squared, so the limit is reach squared. With <=, a player
            // exactly at reach still qualifies, and on equal distance the later crowd wins.
            double bestDist = CrowdNet.reach() * CrowdNet.reach();
            for (Crowd c : crowds) {
                double d = player.m_20238_(Vec3.m_82539_(c.centre()));
                if (d <= bestDist) {
                    best = c;
                    bestDist = d;
                }
            }
            if (best != null) CrowdNet.showTo(player, best.centre(), best.half(), best.seed());
        }
    }

    /** Half the crowd's square for a venue. */
    static int crowdHalf(int venue) {
        // Only the venue after FIRST_ARENA gets the 28 half; all others get 8.
        return venue == CupRules.FIRST_ARENA + 1 ? 28 : 8;
    }

    /** Half the crowd's square for another tournament's ring: its radius plus a margin. */
    private static int dmzHalf(String id) {
        TournamentDefinition def = ConfigManager.getTournament(id);
        // A missing definition or ring falls back to radius 8, and the radius is at least 1.
        // Radius 10 gives a half of 13; no definition gives 11.
        int radius = def != null && def.getRing() != null ? Math.max(1, def.getRing().radius()) : 8;
        return radius + 3;
    }

    /** Takes down crowds at other tournaments' rings once their run is over or the option is off. */
    private static void dmzCrowdsGone(ServerLevel level, Tournament.Progress data) {
        String here = level.m_46472_().m_135782_().toString();
        Iterator<Map.Entry<String, Seen>> it = DMZ_CROWDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Seen> e = it.next();
            Tournament.Run run = data.getRun(e.getKey());
            // Entries from other dimensions are left for that level's own tick.
            if (!here.equals(e.getValue().dimension())) continue;
            // The crowd stays while its run is live and the option is on; turning the option off
            // removes every crowd shown.
            if (run != null && !run.isFinished() && ComfortConfig.cupCrowdAtDmz()) continue;
            CrowdNet.hide(level, e.getValue().ring());
            CROWDED.remove(e.getKey());
            it.remove();
        }
    }

    /**
     * Non-player slots still waiting for a later match, without the pair fighting next, in order and
     * at most {@link #BENCH_MOST}.
     */
    static List<String> waiting(Tournament.Bracket b) {
        if (b == null || !b.isActive()) return List.of();
        int r = b.getRound();
        int next = b.nextMatchIndex(r);
        // A linked set keeps bracket order and drops slots that appear in more than one list.
        Set<String> out = new LinkedHashSet<>();
        if (b.isQualifierRound(r)) {
            out.addAll(b.winnersOf(r));
            for (int m = next + 1; m < b.pairCount(r); m++) out.addAll(Arrays.asList(b.matchSlots(r, m)));
        }
        if (r <= b.semiRound()) out.add(b.getSemifinalist());
        if (b.hasFinalist() && r <= b.finalistRound()) out.add(b.getFinalist());
        if (r <= b.finalRound()) out.add(b.getChampion());
        // The pair fighting next is taken out last, so it stays off the bench even if a line above
        // added it.
        if (next < b.pairCount(r)) out.removeAll(Arrays.asList(b.matchSlots(r, next)));

        List<String> list = new ArrayList<>();
        for (String slot : out) {
            if (slot == null || slot.isEmpty()) continue;
            if (Tournament.Bracket.isPlayerSlot(slot)) continue;
            if (slot.startsWith("#")) continue;
            // Only the first BENCH_MOST slots in bracket order are kept; the rest are dropped, not
            // deferred.
            if (list.size() < BENCH_MOST) list.add(slot);
        }
        return list;
    }

    /** Keeps a figure standing beside the ring for each waiting slot and removes the rest. */
    private static void bench(ServerLevel level, Tournament.Run run) {
        String id = run.getTournamentId();
        /* Empty while the rules are shown or when benches are switched off. */
        List<String> want = ComfortConfig.cupBench() && run.getPhase() != Tournament.Run.Phase.RULES
                ? waiting(run.getBracket()) : List.of();
        Map<String, String> standing = BENCH.computeIfAbsent(id, k -> new LinkedHashMap<>());
        // Figures whose slot is no longer waiting are removed before the wanted ones are placed.
        standing.entrySet().removeIf(e -> {
            if (want.contains(e.getKey())) return false;
            ClassicScenes.removeFigure(level, e.getValue(), false);
            return true;
        });

        BlockPos c = run.getRingCentre();
        Vec3 centre = Vec3.m_82539_(c);
        int venue = CupRules.venueOf(id);
        for (int i = 0; i < want.size(); i++) {
            String slot = want.get(i);
            /* This venue has fixed bench seats; elsewhere the figures line up off one side of the ring. */
            Vec3 seat = venue == CupRules.FIRST_ARENA + 2
                    ? Sidelines.seat(level.m_46472_(), "u6.bench7." + i) : null;
            // Seats are spaced 2.5 apart and centred on the ring's x: with three figures the
            // offsets are -2.5, 0 and 2.5. They stand crowdHalf + 1 blocks toward lower z, so 9.5
            // blocks from the block centre at an 8 half.
            Vec3 at = seat != null ? seat
                    : new Vec3(c.m_123341_() + 0.5 + (i - (want.size() - 1) / 2.0) * 2.5,
                    c.m_123342_(), c.m_123343_() + 0.5 - crowdHalf(venue) - 1.0);
            // floorMod keeps the suffix in 0..99999 even when the hash code is negative, and the
            // same slot always gets the same key.
            String key = "cup:" + id + ":" + slot + ".bench" + Math.floorMod(slot.hashCode(), 100000);
            // The key is recorded only when a figure was actually spawned. A failed spawn leaves
            // the slot unrecorded, and it is tried again next second.
            if (ClassicScenes.spawnFigure(level, slot, at, centre, -1, key, false) != null) standing.put(slot, key);
        }
    }

    /** Removes every bench figure of a tournament. */
    private static void benchGone(ServerLevel level, String id) {
        Map<String, String> standing = BENCH.remove(id);
        if (standing == null) return;
        for (String key : standing.values()) ClassicScenes.removeFigure(level, key, false);
    }

    /**
     * Knocks out the first fighting player found out of the ring; without a rival player, knocks out
     * the fighter's mob opponent when it is out instead.
     */
    private static void ringOut(ServerLevel level, Tournament.Run run, long now) {
        BlockPos ring = run.getRingCentre();
        // The fighter is checked before the rival, and the return means at most one knockout per
        // tick.
        for (UUID id : new UUID[] {run.getActiveFighter(), run.getActiveRival()}) {
            if (id == null) continue;
            if (!Tournament.Manager.isFighting(id) || Tournament.Manager.isInGrace(id, now)) continue;
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
            if (player == null || player.m_9236_() != level) continue;
            if (!judge(level, player, ring, run.getTournamentId())) continue;
            player.m_213846_(Component.m_237115_("message.dmzsparking.cup.ring_out")
                    .m_130940_(ChatFormatting.RED));
            Tournament.Manager.knockOut(player);
            return;
        }

        UUID fighter = run.getActiveFighter();
        // Mob opponents are judged only when there is no rival player and no player was knocked
        // out above.
        if (run.getActiveRival() == null && fighter != null && Tournament.Manager.isFighting(fighter)
                && !Tournament.Manager.isInGrace(fighter, now) && run.getStandingOpponent() != null) {
            Entity opponent = level.m_8791_(run.getStandingOpponent());
            if (!(opponent instanceof Mob mob) || !mob.m_6084_()) return;
            // Only a mob belonging to this fighter may be knocked out for leaving the ring.
            if (!fighter.equals(Tournament.Manager.ownerOf(mob))) return;
            if (!judge(level, mob, ring, run.getTournamentId())) return;
            ServerPlayer winner = level.m_7654_().m_6846_().m_11259_(fighter);
            if (winner != null) {
                winner.m_213846_(Component.m_237115_("message.dmzsparking.cup.opponent_ring_out")
                        .m_130940_(ChatFormatting.GREEN));
            }
            Tournament.Manager.knockOutOpponent(mob);
        }
    }

    private static final DustParticleOptions EDGE =
            new DustParticleOptions(new Vector3f(1.0f, 0.82f, 0.25f), 0.9f);

    /** Outlines the ring with dust on block corners around the centre block, for players nearby. */
    private static void border(ServerLevel level, Tournament.Run run) {
        BlockPos c = run.getRingCentre();
        Vec3 centre = Vec3.m_82539_(c);
        List<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_())
            if (player.m_20182_().m_82554_(centre) <= WATCH_REACH) near.add(player);
        if (near.isEmpty()) return;

        // Corners run from -6 to +7 around the centre block's corner, so the outline encloses the
        // 13 by 13 blocks centred on the ring block.
        int lo = -6, hi = 7;
        double y = c.m_123342_() + 0.15;
        for (int i = lo; i <= hi; i++) {
            double[][] points = { {c.m_123341_() + i, c.m_123343_() + lo}, {c.m_123341_() + i, c.m_123343_() + hi},
                    {c.m_123341_() + lo, c.m_123343_() + i}, {c.m_123341_() + hi, c.m_123343_() + i} };
            for (double[] at : points) {
                for (ServerPlayer player : near) {
                    level.m_8624_(player, EDGE, false, at[0], y, at[1], 1, 0d, 0d, 0d, 0d);
                }
            }
        }
    }

    /** Whether a body counts as out of the ring; each ring-out is logged with its surroundings. */
    private static boolean judge(ServerLevel level, Entity body, BlockPos ring, String id) {
        BlockPos feet = body.m_20183_();
        boolean standing = body.m_20096_() || body.m_20069_() || body.m_20077_();
        // Only x and z are compared with the ring; height reaches the rule only through standing.
        boolean out = CupRules.ringOut(feet.m_123341_(), feet.m_123343_(), ring.m_123341_(), ring.m_123343_(), standing);
        if (out) {
            DMZSparking.LOGGER.info(
                    "[Cup] ring out in {}: {} marker {}, below {}, feet {}, head {}, target Y {}, at {}, onGround {}, standing {}, rule out {}",
                    id, body.m_7755_().getString(), ring.m_123344_(),
                    CupService.block(level, feet.m_7495_()), CupService.block(level, feet),
                    CupService.block(level, feet.m_6630_(2)), ring.m_123342_(), feet.m_123344_(),
                    body.m_20096_(), standing, out);
        }
        return out;
    }

    private static void onlookers(ServerLevel level, Tournament.Run run) {
        Tournament.Run.Phase phase = run.getPhase();
        if (phase == Tournament.Run.Phase.RULES) return;

        Component line = Component.m_237110_("message.dmzsparking.cup.watch",
                new Object[] {CupRules.venueOf(run.getTournamentId()), run.getBracket().getRound() + 1,
                name(level, run.getActiveFighter(), null), opponent(level, run)});
        // Participants are skipped, so only onlookers get the watch line.
        send(level, run.getRingCentre(), run.getParticipants(), line);
    }

    private static Component opponent(ServerLevel level, Tournament.Run run) {
        if (run.getActiveRival() != null) return name(level, run.getActiveRival(), null);
        Entity standing = run.getStandingOpponent() != null ? level.m_8791_(run.getStandingOpponent()) : null;
        return standing != null ? standing.m_5446_() : Component.m_237113_("?");
    }

    private static Component name(ServerLevel level, UUID id, Component fallback) {
        ServerPlayer one = id == null ? null : level.m_7654_().m_6846_().m_11259_(id);
        return one != null ? one.m_7755_() : fallback != null ? fallback : Component.m_237113_("?");
    }

    /** Shows a line on the status board of every player near the ring who is not skipped. */
    private static void send(ServerLevel level, BlockPos ring, List<UUID> skip, Component line) {
        Vec3 centre = Vec3.m_82539_(ring);
        for (ServerPlayer player : level.m_6907_()) {
            if (skip.contains(player.m_20148_())) continue;
            if (player.m_20182_().m_82554_(centre) > WATCH_REACH) continue;
            StatusBoard.show(player, StatusBoard.steps(StatusBoard.title("cup"), line, "", 0, 0));
        }
    }

    /** Drops state of cups whose run is gone, clearing their crowd and bench and announcing the end. */
    private static void sweep(ServerLevel overworld, Tournament.Progress data) {
        CupState state = CupState.of(overworld.m_7654_());
        boolean changed = false;
        Iterator<Map.Entry<String, CupState.Entry>> it = state.all().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, CupState.Entry> e = it.next();
            // A state entry without a run means the cup has ended.
            if (data.getRun(e.getKey()) != null) continue;
            it.remove();
            changed = true;
            // Forgetting the id lets a later cup with the same id trigger an immediate crowd send.
            CROWDED.remove(e.getKey());
            Seen seen = SEEN.remove(e.getKey());
            // A cup that never reached a second tick in its level has no SEEN entry, so nothing is
            // hidden or announced for it.
            if (seen != null) {
                for (ServerLevel level : overworld.m_7654_().m_129785_()) {
                    if (!level.m_46472_().m_135782_().toString().equals(seen.dimension())) continue;
                    CrowdNet.hide(level, seen.ring());
                    benchGone(level, e.getKey());
                    // The skip list is empty so the fighters also see the end.
                    send(level, seen.ring(), List.of(),
                            Component.m_237110_("message.dmzsparking.cup.watch_over",
                                    new Object[] {CupRules.venueOf(e.getKey())})
                                    .m_130940_(ChatFormatting.GRAY));
                }
            }
        }
        /* Marked dirty once per sweep rather than per removed entry. */
        if (changed) state.m_77762_();
    }
}
