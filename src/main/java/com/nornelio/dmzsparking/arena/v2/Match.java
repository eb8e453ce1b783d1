package com.nornelio.dmzsparking.arena.v2;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * One 1v1. A match is an explicit, inspectable state machine the session can
 * tick, judge, and abort: at {@link #abort} every player is sent back through
 * {@link Return} and every bot is removed.
 *
 * There is one path to {@link #finish} no matter why the match stopped.
 */
public final class Match {

    /** Ticks the countdown lasts before the fight starts (4 seconds). */
    public static final long COUNTDOWN_TICKS = 80L;
    /** Ticks a fight may last before it is called off as a draw (10 minutes). */
    public static final long TIMEOUT_TICKS = 20L * 60 * 10;
    /** Ticks the winner is shown before the match tears itself down. */
    public static final long PRESENTATION_TICKS = 80L;

    /** One side of the match: who, from where, alive, and why not. */
    public static final class Side {
        /**
         * Not final: staging swaps in the spawned roster participant, whose entity id is what lets
         * body() find the bot.
         */
        private Participant who;
        private final BlockPos spot;
        private boolean alive = true;
        /**
         * Only describe() reads this, and only while the side is not alive.
         */
        private String out = "";

        private Side(Participant who, BlockPos spot) {
            this.who = who;
            this.spot = spot;
        }

        public Participant who() { return who; }
        public BlockPos spot() { return spot; }
        public boolean alive() { return alive; }
        /** Why this side is out - empty while alive. */
        public String out() { return out; }

        /**
         * Only player sides match here; roster bots are found through sideOfBody.
         */
        boolean is(UUID player) { return who instanceof Participant.PlayerParticipant p
                && p.playerId().equals(player); }
    }

    private final MatchId id = MatchId.fresh();
    private final Ring ring;
    private final Kind kind;
    private final Side a;
    private final Side b;
    private final Strength strength;
    private final Difficulty difficulty;
    /** Resolved once at staging from {@link Rules#ringOutFor} - not flipped mid-match. */
    private final boolean ringOut;
    /** 0 when no roster fighter takes part. */
    private final int reward;

    /**
     * fightAt and timeoutAt are set only by stage, after the constructor; an unstaged match has
     * both at 0.
     */
    private Phase phase = Phase.COUNTDOWN;
    private long fightAt;
    private long timeoutAt;
    private long endsAt;
    private Side winner;
    private String verdict = "";
    private boolean aborted;
    /** Set by {@link #eliminate}; the next tick turns it into a decision. */
    private boolean verdictPending;

    private Match(Ring ring, Kind kind, Participant a, Participant b,
                  Strength strength, Difficulty difficulty, int reward) {
        this.ring = ring;
        this.kind = kind;
        this.a = new Side(a, ring.spotA());
        this.b = new Side(b, ring.spotB());
        this.strength = strength;
        this.difficulty = difficulty;
        // Computed from the participants as given, before any roster entity id is filled in.
        this.ringOut = Rules.ringOutFor(a, b);
        this.reward = reward;
    }

    public MatchId id() { return id; }
    public Ring ring() { return ring; }
    public Kind kind() { return kind; }
    public Phase phase() { return phase; }
    public Side a() { return a; }
    public Side b() { return b; }
    public Strength strength() { return strength; }
    public Difficulty difficulty() { return difficulty; }
    public Side winner() { return winner; }
    public boolean aborted() { return aborted; }

    /** The roster side that owned this entity's body, or null. */
    public Side sideOfBody(UUID entityId) {
        for (Side s : new Side[] { a, b }) {
            if (s.who instanceof Participant.RosterParticipant r && entityId.equals(r.entityId())) {
                return s;
            }
        }
        return null;
    }

    /** True if this entity is a player or a roster body in this match. */
    public boolean isInside(UUID entityId) {
        return involves(entityId) || sideOfBody(entityId) != null;
    }

    public boolean involves(UUID player) { return a.is(player) || b.is(player); }

    public Side sideOf(UUID player) {
        return a.is(player) ? a : b.is(player) ? b : null;
    }

    private Side other(Side s) { return s == a ? b : a; }

    // === Staging: everything that must be true BEFORE anyone moves =======

    /** The precondition checks, in one place; then players are placed and fighters spawned. */
    public static Staged stage(ServerLevel level, MinecraftServer server, Ring ring, Kind kind,
                               Participant pa, Participant pb, Strength strength, Difficulty difficulty) {
        // Every human fighter has to be there and fightable.
        for (Participant who : new Participant[] { pa, pb }) {
            // Roster fighters need no presence check here; a failed spawn is caught further down.
            if (!(who instanceof Participant.PlayerParticipant p)) continue;
            ServerPlayer player = server.m_6846_().m_11259_(p.playerId());
            // Every refusal before the ring claim leaves nothing to undo: no ring held, nobody
            // moved.
            if (player == null || !player.m_6084_()) return new Staged(null, "A fighter is not here.");
            if (player.m_5833_() || player.m_7500_()) {
                return new Staged(null, player.m_36316_().getName() + " must leave creative or spectator mode first.");
            }
        }

        // The fighter, if any, sets the strength from the HUMAN's real state.
        ServerPlayer opposing = playerOf(server, pa) != null ? playerOf(server, pa)
                : playerOf(server, pb);
        // Used only for the staged log line; each roster side computes its own budget at spawn.
        // The opposing player above is side A's if online, else side B's, and null when neither
        // side is a player.
        Budget budget = null;
        String fighterId = null;
        // Only the first roster side is read: with two roster fighters, side A alone sets the
        // existence check, log origin and reward.
        if (pa instanceof Participant.RosterParticipant r) fighterId = r.fighterId();
        else if (pb instanceof Participant.RosterParticipant r) fighterId = r.fighterId();
        if (fighterId != null) {
            if (!Fighters.exists(fighterId)) return new Staged(null, "Unknown fighter: " + fighterId + ".");
            budget = strength == Strength.MATCHED
                    ? Budget.matched(opposing, fighterId, difficulty)
                    : Budget.original(fighterId, difficulty);
        }
        // 0 with no roster fighter; finish only pays a reward above 0.
        int reward = fighterId == null ? 0 : Fighters.reward(fighterId, kind, strength, difficulty);

        Match match = new Match(ring, kind, pa, pb, strength, difficulty, reward);
        // Claimed after every check that needs no cleanup, and before any player moves.
        if (!ring.claim(match.id)) return new Staged(null, "The ring is taken.");

        // Players go to their spots, facing each other; where they came from is remembered.
        for (Side s : new Side[] { match.a, match.b }) {
            ServerPlayer player = playerOf(server, s.who);
            if (player == null) continue;
            // Remembered before the teleport, so Return.restore later brings the player back to
            // where they were.
            Return.remember(player);
            BlockPos spot = s.spot;
            float yaw = Fighters.facing(spot, match.other(s).spot);
            // The 0.5 offsets centre the player on the block; the yaw faces the other side's spot.
            player.m_8999_(level, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, yaw, 0f);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0f;
        }

        // Roster fighters spawn on their spots; a failed spawn hands everything back.
        for (Side s : new Side[] { match.a, match.b }) {
            if (!(s.who instanceof Participant.RosterParticipant r)) continue;
            float yaw = Fighters.facing(s.spot, match.other(s).spot);
            // Each roster side is budgeted on its own against the same opposing player.
            Budget own = strength == Strength.MATCHED
                    ? Budget.matched(opposing, r.fighterId(), difficulty)
                    : Budget.original(r.fighterId(), difficulty);
            Mob body = Fighters.spawn(level, r.fighterId(), own, s.spot, yaw, match.id);
            // By now players may already be moved and side A's bot may exist; undoStaging reverts
            // both and frees the ring.
            if (body == null) {
                match.undoStaging(level, server);
                return new Staged(null, "Could not create " + Fighters.nameOf(r.fighterId()) + ".");
            }
            // Without this swap body() stays null, and the fight sweep would call this side
            // "vanished".
            s.who = r.spawned(body.m_20148_());
        }

        // Example: staged at tick 1000, the fight starts at 1080 and times out at 1080 + 12000 =
        // 13080.
        long now = level.m_46467_();
        match.fightAt = now + COUNTDOWN_TICKS;
        match.timeoutAt = match.fightAt + TIMEOUT_TICKS;
        match.tell(server, Component.m_237113_(match.a.who.name(server) + " vs " + match.b.who.name(server)
                + " - " + strength.label() + ", " + difficulty + ".").m_130940_(ChatFormatting.GOLD), false);
        DMZSparking.LOGGER.info("[Arena v2] match {} staged: {} vs {} ({}, {}, {}, {}, ring-out {}).",
                match.id, match.a.who.name(server), match.b.who.name(server),
                kind, strength, difficulty,
                budget == null ? "no fighter" : budget.origin(), match.ringOut ? "on" : "off");
        return new Staged(match, null);
    }

    /** Released when staging fails partway: fighters back, bots gone, ring free. */
    private void undoStaging(ServerLevel level, MinecraftServer server) {
        for (Side s : new Side[] { a, b }) {
            ServerPlayer player = playerOf(server, s.who);
            if (player != null) Return.restore(player);
            // A side whose spawn failed still has no entity id, so body() is null and nothing is
            // removed.
            if (level != null && !s.who.isPlayer()) {
                LivingEntity body = s.who.body(level);
                if (body != null) body.m_146870_();
            }
        }
        ring.free(id);
        // DONE makes tick, abort and finish all return at once.
        phase = Phase.DONE;
    }

    // === Ticking: the state machine ======================================

    public void tick(ServerLevel level, MinecraftServer server) {
        if (phase == Phase.DONE) return;
        long now = level.m_46467_();
        switch (phase) {
            case COUNTDOWN -> countdown(level, server, now);
            case FIGHT -> fight(level, server, now);
            case ENDING -> {
                if (now >= endsAt) finish(level, server);
            }
            default -> { }
        }
    }

    private void countdown(ServerLevel level, MinecraftServer server, long now) {
        // A participant may have dropped during the countdown; resolve before anything else.
        if (verdictPending) { decide(level, server); return; }
        for (Side s : new Side[] { a, b }) {
            ServerPlayer player = playerOf(server, s.who);
            if (player == null) continue;
            // Held on their spots and still, with the seconds left shown.
            BlockPos spot = s.spot;
            // Re-pinned every tick, so a player cannot walk off the spot before the fight starts.
            player.m_6021_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0f;
            player.f_19864_ = true;
            // Shown only on whole seconds: 80 ticks left shows 4, 20 shows 1. At 0 nothing is
            // shown, because "FIGHT!" follows.
            long left = fightAt - now;
            if (left > 0 && left % 20 == 0) {
                player.m_5661_(Component.m_237113_(String.valueOf(left / 20))
                        .m_130940_(ChatFormatting.GOLD), true);
            }
        }
        // The phase stays COUNTDOWN until fightAt; every check above runs again next tick.
        if (now < fightAt) return;

        phase = Phase.FIGHT;
        for (Side s : new Side[] { a, b }) {
            // Only Mob bodies are released and aimed; the target may be the player's body or the
            // other bot.
            if (s.who.body(level) instanceof Mob mob) {
                mob.m_21557_(false);
                LivingEntity target = other(s).who.body(level);
                if (target != null) mob.m_6710_(target);
            }
        }
        tell(server, Component.m_237113_("FIGHT!").m_130940_(ChatFormatting.RED), true);
    }

    private void fight(ServerLevel level, MinecraftServer server, long now) {
        // One sweep, every tick.
        for (Side s : new Side[] { a, b }) {
            // A side already out is skipped, so its out message is not repeated every tick.
            if (!s.alive) continue;
            String reason = whyOut(level, server, s);
            if (reason != null) eliminate(server, s, reason);
        }
        // One decision point for the whole match.
        if (verdictPending) decide(level, server);
        if (phase != Phase.FIGHT) return;

        // Checked after eliminations: a knockout on the timeout tick still wins.
        if (now >= timeoutAt) end(level, server, null, "Time is up - no winner.");
    }

    /** Categorical check for one side (the ring, via Rules, decides position). */
    private String whyOut(ServerLevel level, MinecraftServer server, Side s) {
        LivingEntity body = s.who.body(level);
        if (s.who.isPlayer()) {
            if (body == null) return "disconnected";
            // A player side's body comes from the player lookup, so the cast holds here.
            if (!body.m_6084_() || ((ServerPlayer) body).m_5833_()) return "down";
        } else {
            if (body == null) return "vanished";
            if (body.m_21224_()) return "defeated";
        }
        // A null result means this side is still in.
        return Rules.check(ring, level, body, ringOut);
    }

    /**
     * A side is out - and that is ALL this does. The match decides later, in one
     * place, so a simultaneous exit can never crown two winners.
     */
    public void eliminate(MinecraftServer server, Side s, String reason) {
        // Reports that arrive after the match has ended are ignored.
        if (phase != Phase.COUNTDOWN && phase != Phase.FIGHT) return;
        // A second report for the same side is dropped, so the first reason stands.
        if (s == null || !s.alive) return;
        s.alive = false;
        s.out = reason;
        String name = s.who.name(server);
        tell(server, Component.m_237113_(name + " is out: " + reason + ".").m_130940_(ChatFormatting.YELLOW), false);
        verdictPending = true;
    }

    /**
     * The winner side index by aliveness, or 0 for "no verdict from here". Pure,
     * so the simultaneous-exit rule is pinned without a server: both out in the
     * same tick means nobody wins, never one fighter over the other.
     *
     * @return 0 = no verdict yet, 1 = side A wins, 2 = side B wins
     */
    public static int verdict(boolean aAlive, boolean bAlive) {
        // Example: (true, false) gives 1; (false, false) and (true, true) both give 0.
        if (aAlive == bAlive) return 0;       // both alive, or both out
        return aAlive ? 1 : 2;
    }

    /** Turns {@link #eliminate} marks into a verdict. Safe to call often. */
    private void decide(ServerLevel level, MinecraftServer server) {
        // Cleared first, so a call in any other phase still drops the mark.
        verdictPending = false;
        if (phase != Phase.COUNTDOWN && phase != Phase.FIGHT) return;
        switch (verdict(a.alive, b.alive)) {
            case 1 -> end(level, server, a, a.who.name(server) + " wins!");
            case 2 -> end(level, server, b, b.who.name(server) + " wins!");
            default -> {
                // Both alive: nothing to decide. Both out: a draw.
                if (!a.alive && !b.alive) end(level, server, null, "Both are out - no winner.");
            }
        }
    }

    /** The single win/loss/draw path. */
    private void end(ServerLevel level, MinecraftServer server, Side won, String message) {
        // Only the first end counts; its winner and message are never overwritten.
        if (phase == Phase.ENDING || phase == Phase.DONE) return;
        phase = Phase.ENDING;
        this.winner = won;
        this.verdict = message;
        // Without a level, endsAt is just PRESENTATION_TICKS; abort does not wait for it because
        // it finishes straight away.
        this.endsAt = (level == null ? 0 : level.m_46467_()) + PRESENTATION_TICKS;

        // Frozen so the defeated bot does not keep hitting back after "done".
        if (level != null) {
            for (Side s : new Side[] { a, b }) {
                if (s.who.body(level) instanceof Mob mob) {
                    mob.m_21557_(true);
                    mob.m_6710_(null);
                }
            }
        }
        tell(server, Component.m_237113_(message).m_130940_(ChatFormatting.GOLD), false);
        DMZSparking.LOGGER.info("[Arena v2] match {} ended: {}", id, message);
    }

    /**
     * The emergency exit. Whatever this match thought about the world, every
     * player comes back and every bot leaves.
     */
    public void abort(ServerLevel level, MinecraftServer server, String reason) {
        if (phase == Phase.DONE) return;
        this.aborted = true;
        // The winner is null, so an aborted match never pays a reward.
        end(level, server, null, reason);
        finish(level, server);
    }

    /** End-of-match teardown: the reward, bots removed, players sent back, ring freed. */
    private void finish(ServerLevel level, MinecraftServer server) {
        if (phase == Phase.DONE) return;

        // Paid only in PvE, only to a player winner who is online at teardown; a winner who is
        // offline by then gets nothing.
        if (winner != null && kind == Kind.PVE_1V1 && winner.who.isPlayer()) {
            ServerPlayer player = playerOf(server, winner.who);
            if (player != null && reward > 0) {
                StatsProvider.get(StatsCapability.INSTANCE, player)
                        .ifPresent(s -> s.getResources().addTrainingPoints(reward, false));
                NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
                player.m_5661_(Component.m_237113_("+" + reward + " TP").m_130940_(ChatFormatting.GREEN), false);
            }
        }

        // Bots are removed even if a player cannot be restored; offline players are skipped.
        for (Side s : new Side[] { a, b }) {
            if (level != null && !s.who.isPlayer()) {
                LivingEntity body = s.who.body(level);
                if (body != null) body.m_146870_();
            }
            ServerPlayer player = playerOf(server, s.who);
            if (player != null) Return.restore(player);
        }

        ring.free(id);
        phase = Phase.DONE;
    }

    /** Shutdown path: bots are removed, players are not moved. */
    public void abortForShutdown(MinecraftServer server) {
        // Unlike abort, this neither calls end nor restores anyone. The ring is still freed.
        if (phase == Phase.DONE) return;
        this.aborted = true;
        // With no server or level, bots stay in the world; the ring is still freed.
        ServerLevel level = server == null ? null : server.m_129880_(ring.level());
        if (level != null) {
            for (Side s : new Side[] { a, b }) {
                if (!s.who.isPlayer()) {
                    LivingEntity body = s.who.body(level);
                    if (body != null) body.m_146870_();
                }
            }
        }
        ring.free(id);
        phase = Phase.DONE;
        DMZSparking.LOGGER.info("[Arena v2] match {} dropped for shutdown; players keep their way home.", id);
    }

    // === Helpers =========================================================

    private static ServerPlayer playerOf(MinecraftServer server, Participant who) {
        // Null for roster sides, for offline players and when server is null.
        return who instanceof Participant.PlayerParticipant p && server != null
                ? server.m_6846_().m_11259_(p.playerId()) : null;
    }

    private void tell(MinecraftServer server, Component what, boolean overlay) {
        for (Side s : new Side[] { a, b }) {
            ServerPlayer player = playerOf(server, s.who);
            if (player != null) player.m_5661_(what, overlay);
        }
    }

    /** A one-line summary of this match. */
    public String describe(MinecraftServer server) {
        return id + " " + kind + " " + phase + ": " + a.who.name(server)
                + (a.alive ? "" : " (out: " + a.out + ")") + " vs "
                + b.who.name(server) + (b.alive ? "" : " (out: " + b.out + ")")
                + (verdict.isEmpty() ? "" : " - " + verdict);
    }

    public enum Kind { PVE_1V1, PVP_1V1, TOURNAMENT_1V1 }

    public enum Phase { COUNTDOWN, FIGHT, ENDING, DONE }

    /** Either a staged match, or why it could not start. */
    public record Staged(Match match, String refusal) {}
}
