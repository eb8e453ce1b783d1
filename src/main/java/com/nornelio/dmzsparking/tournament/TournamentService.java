package com.nornelio.dmzsparking.tournament;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.ArenaEvent;
import com.nornelio.dmzsparking.divine.SparkingNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Runs the tournaments on the server. Every tournament is stepped once each server tick, and
 * the event handlers keep the arena from killing or hurting anybody outside a running fight.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class TournamentService {

    /**
     * The pause between the last result and closing, in ticks: 160 ticks, eight seconds at 20
     * ticks a second.
     */
    private static final long CELEBRATE_TICKS = 20L * 8;
    /**
     * The pause between pairings, in ticks: 140 ticks, seven seconds.
     */
    private static final long BREATHE_TICKS = 20L * 7;
    private static final int DOUBLE_OUT_TRIES = 3;
    private static final Set<UUID> COMPLAINED = new HashSet<>();

    private TournamentService() { }

    // === Commands ===========================================================

    /** Claims the ring for a new event, or returns {@code null} if there is no data or the spot is taken. */
    public static TournamentState open(ServerLevel level, BlockPos at, TournamentState.Kind kind) {
        TournamentSavedData data = TournamentSavedData.of(level);
        if (data == null) return null;
        // The spot is checked in this level's dimension, so the same position in another dimension
        // counts as a separate ring.
        if (!data.isFree(level.m_46472_(), at)) return null;
        return data.claim(level.m_46472_(), at, kind);
    }

    /** Enrols a player into a tournament in the next free slot. */
    public static TournamentParticipant enter(TournamentState state, ServerPlayer player, int team) {
        // The slot is taken from nextSlot() before the participant is handed to the state.
        return state.enter(TournamentParticipant.of(state.nextSlot(), player, team));
    }

    /** Switches the power tier of an event. */
    public static void power(TournamentState state, TournamentPower power) {
        state.power(power);
    }

    /** Makes a participant a spectator. */
    public static void watching(TournamentState state, TournamentParticipant who) {
        who.status(TournamentParticipant.Status.SPECTATOR);
        state.touched();
    }

    /** Names a team. */
    public static void teamName(TournamentState state, int team, String name) {
        state.teamName(team, name);
    }

    /** Enrols a recruited fighter in the next free slot. */
    public static TournamentParticipant enter(TournamentState state, String fighterId, int team) {
        return state.enter(TournamentParticipant.of(state.nextSlot(), fighterId, team));
    }

    /** Seeds the draw. Returns false if there is nobody to fight. */
    public static boolean begin(TournamentState state, ServerLevel level) {
        List<Integer> slots = new ArrayList<>();
        for (TournamentParticipant p : state.participants()) {
            if (p.inTheRunning()) slots.add(p.slot());
        }
        if (slots.size() < 2) return false;

        state.format(shapeOfTheEvent(state, slots));
        // Rounds are counted from 0. The announcements add one, so round 0 is shown as "Round 1".
        state.round(0);
        state.phase(TournamentState.Phase.BETWEEN);
        // The phase ends now, so the first pairing is staged on the very next tick.
        state.phaseEndsAt(level.m_46467_());
        return true;
    }

    /**
     * A team battle when every entrant still in the running is on team 0 or team 1 and both
     * teams have somebody; otherwise a bracket drawn from everybody.
     */
    private static TournamentFormat shapeOfTheEvent(TournamentState state, List<Integer> slots) {
        List<Integer> blue = new ArrayList<>();
        List<Integer> red = new ArrayList<>();
        for (TournamentParticipant p : state.participants()) {
            if (!p.inTheRunning()) continue;
            if (p.team() == 0) blue.add(p.slot());
            else if (p.team() == 1) red.add(p.slot());
            else return TournamentBracket.draw(slots); // one fighter unteamed: not a team battle
        }
        // A team battle needs somebody on both sides.
        if (blue.isEmpty() || red.isEmpty()) return TournamentBracket.draw(slots);
        DMZSparking.LOGGER.info("[Tournament] team battle: {} against {}.", blue.size(), red.size());
        return TeamLineup.of(blue, red);
    }

    // === The tick ===========================================================

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // The server tick event fires at both START and END, so this check makes the tournaments
        // step once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // All tournament data is read from the overworld's saved data, but each tournament is
        // stepped in its own arena level.
        TournamentSavedData data = TournamentSavedData.of(server.m_129783_());
        if (data == null) return;

        for (TournamentState state : data.all()) {
            ServerLevel level = server.m_129880_(state.arenaLevel());
            if (level == null) {
                // Complain once per tournament; the state is left exactly as it is.
                if (COMPLAINED.add(state.id())) {
                    DMZSparking.LOGGER.error("[Tournament] {} sits in {}, which will not load. It "
                            + "is stuck and holds its ring; /dmzsparking tournament abort clears it.",
                            state.id(), state.arenaLevel().m_135782_());
                }
                continue;
            }
            step(state, level, data);
        }
    }

    private static void step(TournamentState state, ServerLevel level, TournamentSavedData data) {
        switch (state.phase()) {
            case SIGNUP -> {
                // Entrants are enrolled by commands. A state that was still being assembled
                // when the server stopped is abandoned and its ring let go.
                if (state.abandonedDuringSetup()) {
                    DMZSparking.LOGGER.warn("[Tournament] {} was still being assembled when the "
                            + "server stopped; letting the ring go.", state.arenaKey());
                    abandon(state, level);
                }
            }
            case BETWEEN -> {
                // The pause after a result or restage must run out before the next pairing is
                // staged.
                if (level.m_46467_() >= state.phaseEndsAt()) nextPairing(state, level, data);
            }
            case COUNTDOWN -> {
                sweepTheRing(state, level);
                countdown(state, level, data);
            }
            case FIGHTING -> {
                sweepTheRing(state, level);
                fight(state, level, data);
            }
            case DONE -> {
                if (level.m_46467_() >= state.phaseEndsAt()) close(state, level, data);
            }
            default -> DMZSparking.LOGGER.warn("[Tournament] unhandled phase {}", state.phase());
        }
    }

    /** How often the ring is swept, in ticks. */
    private static final int SWEEP_EVERY = 5;

    /** Clears the ring of strangers every {@link #SWEEP_EVERY} ticks. */
    private static void sweepTheRing(TournamentState state, ServerLevel level) {
        // At 5 ticks the sweep runs four times a second at 20 ticks per second. The sweep just
        // before the bell calls clearTheRing() directly, so it does not wait for this.
        if (level.m_46467_() % SWEEP_EVERY != 0) return;
        clearTheRing(state, level);
    }

    /** How far out from the centre the sweep looks for somewhere to put a stranger. */
    private static final double OFF_THE_RING = 96.0;

    /** Walks everybody who does not fight out of the place there is a fight. */
    private static void clearTheRing(TournamentState state, ServerLevel level) {
        BlockPos center = state.ringCentre();
        if (center == null) return;
        double ring = ringRadius(state, level);
        // A Tenkaichi ring with a known box is inside the box and on the ring's floor; any
        // other ring is a circle around the centre.
        BoundingBox box = TournamentArena.bounds(level, center);
        for (ServerPlayer player : level.m_6907_()) {
            // The box and floor test applies only to a Tenkaichi ring whose box was found. Any
            // other ring compares squared distance with the squared radius, so a 7-block radius
            // admits m_123331_ up to 49.
            boolean inTheRing = state.kind() == TournamentState.Kind.TENKAICHI && box != null
                    ? box.m_71051_(player.m_20183_())
                    && TenkaichiRingOutRule.onTheFloor(level, player.m_20183_(), center)
                    : player.m_20183_().m_123331_(center) <= ring * ring;
            if (!inTheRing) continue;
            // The two who belong there stay; everyone else is put back out.
            TournamentParticipant p = inTheRing(state, player.m_20148_());
            if (p != null) continue;

            double dx = player.m_20185_() - (center.m_123341_() + 0.5);
            double dz = player.m_20189_() - (center.m_123343_() + 0.5);
            double off = Math.sqrt(dx * dx + dz * dz);
            // A stranger standing on the centre has no direction out, so they are walked along +x.
            if (off < 0.01) { dx = 1.0; dz = 0.0; off = 1.0; }

            // Walk straight out from the centre, one block at a time, until a step is off the ring.
            BlockPos spot = null;
            // The walk starts two blocks out and takes at most 95 steps, up to 96 blocks. If no
            // step lands off the ring, the stranger is left in place.
            for (double out = 2.0; out <= OFF_THE_RING; out += 1.0) {
                double x = center.m_123341_() + 0.5 + dx / off * out;
                double z = center.m_123343_() + 0.5 + dz / off * out;
                BlockPos feet = TournamentArena.standing(level,
                        new BlockPos((int) Math.floor(x), center.m_123342_(), (int) Math.floor(z)));
                // Off the ring by the same test used above: box and floor, or the circle.
                if (state.kind() == TournamentState.Kind.TENKAICHI && box != null
                        ? !box.m_71051_(feet) || !TenkaichiRingOutRule.onTheFloor(level, feet, center)
                        : feet.m_123331_(center) > ring * ring) {
                    spot = feet;
                    break;
                }
            }
            if (spot == null) continue;

            player.m_8999_(level, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                    TournamentSeats.facing(spot, center), 0.0f);
            player.m_20256_(Vec3.f_82478_);
            // Fall distance is cleared so the move cannot turn into fall damage on landing.
            player.f_19789_ = 0.0f;
            player.m_5661_(Component.m_237113_("Stay out of the ring - there is a fight on.")
                    .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /**
     * How far from the ring's centre the ring reaches: the farthest fight spot plus one block,
     * or twelve blocks when there are no spots.
     */
    private static double ringRadius(TournamentState state, ServerLevel level) {
        double widest = 0.0;
        for (BlockPos spot : TournamentArena.fightSpots(level, state.ringCentre(), state.kind())) {
            widest = Math.max(widest, Math.sqrt(spot.m_123331_(state.ringCentre())));
        }
        // A fight spot 5 blocks from the centre gives a 6-block ring.
        return widest > 0 ? widest + 1.0 : 12.0;
    }

    /**
     * Holds both fighters on their marks through the countdown: all motion but falling is taken
     * off them, and a fighter more than two blocks off their mark is put back on it.
     */
    private static void hold(TournamentState state, ServerLevel level) {
        for (TournamentParticipant p : new TournamentParticipant[]{state.left(), state.right()}) {
            if (p == null || !p.isPlayer()) continue;
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(p.playerId());
            if (player == null) continue;
            BlockPos mark = TournamentMatch.markOf(state, level, p == state.left());
            Vec3 was = player.m_20184_();
            // Only downward motion is kept.
            player.m_20334_(0.0, Math.min(0.0, was.f_82480_), 0.0);
            player.f_19789_ = 0.0f;
            // Push the changed motion to the client.
            player.f_19864_ = true;
            // Only put them back once they have strayed from the mark.
            if (mark != null && player.m_20183_().m_123331_(mark) > 4.0) {
                player.m_8999_(level, mark.m_123341_() + 0.5, mark.m_123342_(), mark.m_123343_() + 0.5,
                        player.m_146908_(), player.m_146909_());
            }
        }
    }

    // === Phase: between rounds ==============================================

    private static void nextPairing(TournamentState state, ServerLevel level, TournamentSavedData data) {
        TournamentFormat format = state.format();
        // With no format there is nothing to draw, so the event goes straight to DONE and closes
        // on the next tick.
        if (format == null) {
            state.phase(TournamentState.Phase.DONE);
            state.phaseEndsAt(level.m_46467_());
            return;
        }
        TournamentFormat.Pairing pairing = format.next();
        if (pairing == null) {
            // A round with no pairings left either opens the next round or, if the draw cannot
            // advance, ends the event.
            if (format.advance()) {
                state.round(format.currentRound());
                state.touched();
                announce(state, level, Component.m_237113_("Round " + (state.round() + 1)));
                board(state, level);
                return;
            }
            finish(state, level);
            return;
        }

        state.pair(pairing.left(), pairing.right());
        announce(state, level, Component.m_237113_(name(state.left()) + "   vs   " + name(state.right()))
                .m_130940_(ChatFormatting.GOLD));

        // Count who is still in the running.
        int remaining = 0;
        // This counts everyone still in the running, not just the two in the ring.
        for (TournamentParticipant p : state.participants()) if (p.inTheRunning()) remaining++;
        announce(state, level, Component.m_237113_("Round " + (state.round() + 1)
                + "  -  " + remaining + " still in").m_130940_(ChatFormatting.GRAY));
        DMZSparking.LOGGER.info("[Tournament] staging slot {} against slot {} at {}",
                pairing.left(), pairing.right(), state.ringCentre());

        // A pairing that cannot be staged is decided by walkover.
        if (!TournamentMatch.begin(state, level)) {
            int winner = walkoverTo(state, level, pairing);
            DMZSparking.LOGGER.warn("[Tournament] could not stage that pairing; slot {} advances "
                    + "by walkover.", winner);
            decide(state, level, pairing, winner, data);
            return;
        }
        board(state, level);
    }

    /**
     * Who wins a pairing that could not be staged: the other side if exactly one side has given
     * up, otherwise a side whose body can be found, and failing both the left side.
     */
    private static int walkoverTo(TournamentState state, ServerLevel level, TournamentFormat.Pairing pairing) {
        boolean leftGone = gaveUp(state.left());
        boolean rightGone = gaveUp(state.right());
        // Exactly one side gave up: the other side wins outright. If both gave up, neither body
        // check runs and the left side is awarded below.
        if (leftGone != rightGone) return leftGone ? pairing.right() : pairing.left();
        if (!leftGone) {
            if (TournamentMatch.bodyOf(state.left(), level) != null) return pairing.left();
        }
        if (!rightGone) {
            if (TournamentMatch.bodyOf(state.right(), level) != null) return pairing.right();
        }
        // Neither side can be found: the left side goes through so the draw can go on.
        DMZSparking.LOGGER.warn("[Tournament] neither side of a pairing at {} could be put in the"
                + " ring; awarding it so the draw can go on.", state.arenaKey());
        return pairing.left();
    }

    private static boolean gaveUp(TournamentParticipant p) {
        return p != null && p.status() == TournamentParticipant.Status.ELIMINATED;
    }

    // === Phase: countdown ===================================================

    private static void countdown(TournamentState state, ServerLevel level, TournamentSavedData data) {
        TournamentFormat.Pairing pairing = openPairing(state);
        // The ring no longer matches the draw's open pairing, so the count is thrown away and the
        // pairing staged again after the pause.
        if (!staged(state, pairing)) { restage(state, level); return; }

        NoFlightRule.hold(state, level);

        // Both bodies must still be found; either having gone awards the pairing.
        boolean l = TournamentMatch.bodyOf(state.left(), level) != null;
        boolean r = TournamentMatch.bodyOf(state.right(), level) != null;
        if (!l || !r) {
            DMZSparking.LOGGER.warn("[Tournament] a fighter vanished during the count (left present:"
                    + " {}, right present: {}); awarding the pairing.", l, r);
            // If only the left body is found, left wins. In every other case right wins, including
            // when neither body is found.
            decide(state, level, pairing, l ? pairing.left() : pairing.right(), data);
            return;
        }

        // Held in place every tick of the count; the seconds left are shown once a second.
        hold(state, level);
        long remaining = state.phaseEndsAt() - level.m_46467_();
        // Only whole seconds are shown. At 20 ticks per second, 60 ticks left shows "3" in red and
        // 100 ticks left shows "5" in gold.
        if (remaining > 0 && remaining % 20 == 0) {
            long seconds = remaining / 20;
            announce(state, level, Component.m_237113_(String.valueOf(seconds))
                    .m_130940_(ChatFormatting.GOLD));
            for (TournamentParticipant p : new TournamentParticipant[]{state.left(), state.right()}) {
                if (p == null || !p.isPlayer()) continue;
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(p.playerId());
                if (player != null) player.m_5661_(
                        Component.m_237113_(String.valueOf(seconds))
                                .m_130940_(seconds <= 3 ? ChatFormatting.RED : ChatFormatting.GOLD), true);
            }
        }
        // The bell rings on the first tick where no time is left.
        if (remaining <= 0) {
            // Strangers are cleared out before the bell.
            clearTheRing(state, level);
            TournamentMatch.ringTheBell(state, level);
            announce(state, level, Component.m_237113_("FIGHT!").m_130940_(ChatFormatting.RED));
            DMZSparking.LOGGER.info("[Tournament] the bell has gone.");
            board(state, level);
        }
    }

    // === Phase: fighting ====================================================

    private static void fight(TournamentState state, ServerLevel level, TournamentSavedData data) {
        TournamentFormat.Pairing pairing = openPairing(state);
        if (!staged(state, pairing)) {
            // The ring and the draw have come apart: nobody is awarded anything, the ring is
            // cleared and the pairing staged again.
            DMZSparking.LOGGER.warn("[Tournament] the ring and the draw disagree at {}; clearing"
                    + " the ring and staging the fight again.", state.arenaKey());
            restage(state, level);
            return;
        }
        TournamentMatch.aimAtEachOther(state, level);

        // No flying in the ring.
        NoFlightRule.hold(state, level);

        // The judge reports the losing slot, -2 while there is no result, or -3 when both are out.
        int loser = TournamentMatch.judge(state, level);
        // -2 means the fight goes on and is judged again next tick.
        if (loser == -2) return; // no result yet; the fight goes on
        if (loser == -3) {
            // Both out: the fight is staged again, until it has happened too often in a row.
            state.doubleOuts(state.doubleOuts() + 1);
            state.touched();
            // The check is "greater than", so the tournament is called off on the fourth double
            // ring-out in a row, not the third. With DOUBLE_OUT_TRIES = 3, outs one to three
            // restage the fight.
            if (state.doubleOuts() > DOUBLE_OUT_TRIES) {
                DMZSparking.LOGGER.error("[Tournament] {} double ring-outs in a row at {} - the"
                        + " marks are outside the ring by its own rule. Calling it.",
                        state.doubleOuts(), state.arenaKey());
                announce(state, level, Component.m_237113_("This ring cannot hold a fight - the"
                        + " tournament is called off.").m_130940_(ChatFormatting.RED));
                abort(state, level);
                return;
            }
            announce(state, level, Component.m_237113_("Both out - fight it again!")
                    .m_130940_(ChatFormatting.GOLD));
            restage(state, level);
            return;
        }

        // Any loser value other than -2 or -3 is taken as a slot. If it is the left slot the right
        // side wins; otherwise the left side wins.
        decide(state, level, pairing, loser == pairing.left() ? pairing.right() : pairing.left(), data);
    }

    /** The pairing being fought now, or null. */
    private static TournamentFormat.Pairing openPairing(TournamentState state) {
        // The open pairing is the one the draw offers next. The draw only moves once a result has
        // been reported.
        return state.format() == null ? null : state.format().next();
    }

    /** Whether the fighters in the ring are the ones the draw's open pairing names. */
    private static boolean staged(TournamentState state, TournamentFormat.Pairing pairing) {
        // A missing pairing or an empty ring side is never counted as staged, so it leads to a
        // restage.
        if (pairing == null || state.left() == null || state.right() == null) return false;
        return state.left().slot() == pairing.left() && state.right().slot() == pairing.right();
    }

    /**
     * Throws away a staging that never produced a result: clears the ring, and stages the
     * pairing again after a pause. The draw has not moved.
     */
    private static void restage(TournamentState state, ServerLevel level) {
        TournamentMatch.clear(state.left(), level);
        TournamentMatch.clear(state.right(), level);
        state.clearPair();
        state.phase(TournamentState.Phase.BETWEEN);
        // The double-out counter is left alone here, so consecutive "both out" results keep adding
        // up across restagings; only decide() sets it back to zero once a pairing has a winner.
        state.phaseEndsAt(level.m_46467_() + BREATHE_TICKS);
    }

    private static void decide(TournamentState state, ServerLevel level, TournamentFormat.Pairing pairing,
                               int winner, TournamentSavedData data) {
        TournamentParticipant left = state.left();
        TournamentParticipant right = state.right();
        TournamentParticipant w = state.bySlot(winner);
        // The loser is the ring side that is not the winner. When the winner's slot matches
        // neither side of the ring, the left side is taken as the loser.
        TournamentParticipant loser = (w == left) ? right : left;

        // The draw is offered the result first; if it refuses, the fight is staged again.
        if (state.format() != null && !state.format().report(pairing, winner)) {
            DMZSparking.LOGGER.warn("[Tournament] the draw at {} refused a result for slot {};"
                    + " staging the fight again.", state.arenaKey(), winner);
            restage(state, level);
            return;
        }
        state.touched();
        // -2 means the draw has no champion yet.
        boolean over = state.format() != null && state.format().champion() != -2;

        if (loser != null) {
            TournamentMatch.clear(loser, level);
            if (!over) {
                TournamentSpectatorService.toStands(state, loser, level);
            } else {
                loser.status(TournamentParticipant.Status.ELIMINATED);
                state.touched();
            }
        }
        if (w != null) {
            w.status(TournamentParticipant.Status.WAITING);
            TournamentMatch.clear(w, level);
            announce(state, level, Component.m_237113_(name(w) + " wins").m_130940_(ChatFormatting.GOLD));
        }

        state.doubleOuts(0);
        state.touched();
        state.clearPair();
        state.phase(TournamentState.Phase.BETWEEN);
        state.phaseEndsAt(level.m_46467_() + BREATHE_TICKS);
        DMZSparking.LOGGER.info("[Tournament] slot {} took that one.", winner);
        board(state, level);
    }

    private static void finish(TournamentState state, ServerLevel level) {
        // -2 means the draw has no champion, and a neutral closing line is shown.
        int champion = state.format() == null ? -2 : state.format().champion();
        TournamentParticipant c = champion == -2 ? null : state.bySlot(champion);
        announce(state, level, c == null
                ? Component.m_237113_("The tournament is over.")
                : Component.m_237113_(name(c) + " is the champion!").m_130940_(ChatFormatting.GOLD));
        state.phase(TournamentState.Phase.DONE);
        // 160 ticks is eight seconds before close() sends everyone home.
        state.phaseEndsAt(level.m_46467_() + CELEBRATE_TICKS);
        DMZSparking.LOGGER.info("[Tournament] over; champion slot {}.", champion);
        board(state, level);
    }

    /** Everyone is returned and the ring is given back. */
    private static void close(TournamentState state, ServerLevel level, TournamentSavedData data) {
        // Every participant is cleared and sent home, not just the two in the ring.
        for (TournamentParticipant p : state.participants()) {
            TournamentMatch.clear(p, level);
            sendHome(p, level);
        }
        data.release(state);
        // The ring is only marked free when the level passed in is the tournament's own arena
        // level.
        if (level.m_46472_().equals(state.arenaLevel())) {
            ArenaEvent.ringFree(level, state.ringCentre());
        }
    }

    // === Watching over ======================================================

    /**
     * A player has left: they are out of the first tournament they are in and sent home. If they
     * were one of the two in the ring, the fight is judged at once, ringing the bell first when
     * it was still counting down.
     */
    public static void leave(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        TournamentSavedData data = TournamentSavedData.of(server.m_129783_());
        if (data == null) return;
        for (TournamentState state : data.all()) {
            TournamentParticipant p = null;
            for (TournamentParticipant x : state.participants()) {
                if (x.isPlayer() && player.m_20148_().equals(x.playerId())) { p = x; break; }
            }
            if (p == null) continue;
            ServerLevel level = server.m_129880_(state.arenaLevel());
            boolean fighting = p == state.left() || p == state.right();
            // The status changes before anything else. inTheRing() only matches FIGHTING
            // participants, so from here on this player no longer counts as being in the ring for
            // the damage and death handlers.
            p.status(TournamentParticipant.Status.ELIMINATED);
            p.downed(true);
            state.touched();
            // The participant stays eliminated even when the arena level cannot be found. Nothing
            // is sent home or judged in that case.
            if (level == null) return;
            sendHome(p, level);
            if (!fighting) return;
            // A fighter who leaves during the count gets the bell rung first, so fight() judges a
            // started fight rather than one still counting down.
            if (state.phase() == TournamentState.Phase.COUNTDOWN) {
                clearTheRing(state, level);
                TournamentMatch.ringTheBell(state, level);
            }
            fight(state, level, data);
            return;
        }
    }

    /** Abandons an event that cannot be run. */
    public static void abandon(TournamentState state, ServerLevel level) {
        // Unlike abort(), this closes the event without announcing anything.
        TournamentSavedData data = TournamentSavedData.of(level);
        if (data != null) close(state, level, data);
    }

    /** Calls off an event that is still running, returning everybody who needs getting back. */
    public static void abort(TournamentState state, ServerLevel level) {
        TournamentSavedData data = TournamentSavedData.of(level);
        if (data == null) return;
        announce(state, level, Component.m_237113_("The tournament was called off.").m_130940_(ChatFormatting.GRAY));
        close(state, level, data);
    }

    // === Death suppression ==================================================

    /**
     * Nobody taking part dies at the ring: the death is cancelled and they are left on one
     * health. A death in the ring during the fight counts them out.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer dying)) return;
        MinecraftServer server = dying.m_20194_();
        if (server == null) return;
        TournamentSavedData data = TournamentSavedData.of(server.m_129783_());
        if (data == null) return;

        // Only a tournament whose ring the dying player is near and in the same dimension as
        // counts. A participant dying far from every ring dies normally.
        TournamentState state = nearest(data, dying);
        if (state == null) return;
        TournamentParticipant self = inTheEvent(state, dying);
        if (self == null) return;

        // Any death of a participant near the ring is cancelled and leaves them on one health,
        // whatever the phase.
        event.setCanceled(true);
        dying.m_21153_(1.0f);
        dying.m_7311_(0);
        // Only a death in the ring during the fight counts them out.
        if (state.phase() == TournamentState.Phase.FIGHTING && inTheRing(state, dying.m_20148_()) != null) {
            self.downed(true);
        }
        state.touched();
        DMZSparking.LOGGER.info("[Tournament] {} would have died at the ring during {}; saved{}.",
                dying.m_36316_().getName(), state.phase(),
                state.phase() == TournamentState.Phase.FIGHTING ? " and counted out" : " and it counts for nothing");
    }

    /** The tournament the player takes part in whose ring is closest to them. */
    private static TournamentState nearest(TournamentSavedData data, ServerPlayer player) {
        TournamentState best = null;
        double bestDist = Double.MAX_VALUE;
        for (TournamentState state : data.all()) {
            if (inTheEvent(state, player) == null) continue;
            double d = player.m_20183_().m_123331_(state.ringCentre());
            if (d < bestDist) { bestDist = d; best = state; }
        }
        return best;
    }

    /**
     * Near a ring, players may only hurt each other when both are the fighters in it and the
     * bell has gone; any other blow between players is cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void arenaIsSafe(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer target)) return;
        // Only player-on-player blows are judged here; damage from anything else is left alone.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker)) return;
        // Hurting yourself is never blocked.
        if (target == attacker) return;
        MinecraftServer server = target.m_20194_();
        if (server == null) return;
        TournamentSavedData data = TournamentSavedData.of(server.m_129783_());
        if (data == null) return;

        // The blow belongs to the ring that the closer of the two players is near.
        TournamentState state = null;
        double bestDist = Double.MAX_VALUE;
        for (TournamentState s : data.all()) {
            if (s.ringCentre() == null) continue;
            // Only rings in the target's dimension are considered.
            if (!target.m_9236_().m_46472_().equals(s.arenaLevel())) continue;
            double reach = near(s, target.m_284548_());
            double toHurt = target.m_20183_().m_123331_(s.ringCentre());
            double toHitter = attacker.m_20183_().m_123331_(s.ringCentre());
            // Both values are squared distances. The blow belongs to a ring if either player is
            // within its reach.
            if (toHurt > reach && toHitter > reach) continue;
            double d = Math.min(toHurt, toHitter);
            if (d < bestDist) { bestDist = d; state = s; }
        }
        if (state == null) return;

        // The two fighters may hit each other once the fight is on.
        boolean duellingNow = state.phase() == TournamentState.Phase.FIGHTING
                && inTheRing(state, target.m_20148_()) != null
                && inTheRing(state, attacker.m_20148_()) != null;
        if (duellingNow) return;

        event.setCanceled(true);
        attacker.m_5661_(Component.m_237113_(state.phase() == TournamentState.Phase.COUNTDOWN
                ? "Not until the bell." : "Not here - this is the arena.")
                .m_130940_(ChatFormatting.GRAY), true);
    }

    /**
     * A blow that would kill a fighter in the ring is cancelled. Outside the fighting phase it
     * counts for nothing; during the fight they are left on one health and counted out.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer dying)) return;

        // Only damage at least as large as their health and absorption together is fatal.
        if (event.getAmount() < dying.m_21223_() + dying.m_6103_()) return;

        MinecraftServer server = dying.m_20194_();
        if (server == null) return;
        TournamentSavedData data = TournamentSavedData.of(server.m_129783_());
        if (data == null) return;
        TournamentState state = nearest(data, dying);
        if (state == null) return;
        // Only the two fighters with FIGHTING status are protected here. Others near the ring are
        // handled by onDeath().
        TournamentParticipant self = inTheRing(state, dying.m_20148_());
        if (self == null) return;

        // Outside the fight the blow is cancelled in full: no damage, no count-out.
        if (state.phase() != TournamentState.Phase.FIGHTING) {
            event.setCanceled(true);
            DMZSparking.LOGGER.info("[Tournament] a killing blow on {} during {} was cancelled and"
                    + " counts for nothing.", dying.m_36316_().getName(), state.phase());
            return;
        }

        event.setCanceled(true);
        dying.m_21153_(1.0f);
        self.downed(true);
        state.touched();
        DMZSparking.LOGGER.info("[Tournament] {} took the blow that would have killed him;"
                + " counted out instead.", dying.m_36316_().getName());
    }

    // === Queries ============================================================

    /**
     * Whether two players are the pair fighting each other in a ring right now: the fight is on,
     * both are in the ring, near it and in its level, and both are the bodies the match knows.
     */
    public static boolean facingInTheRing(Player a, Player b) {
        // This always returns false on the client side and when a player is paired with
        // themselves.
        if (a == null || b == null || a == b || a.m_9236_().m_5776_()) return false;
        MinecraftServer server = a.m_20194_();
        if (server == null) return false;
        TournamentSavedData data = TournamentSavedData.of(server.m_129783_());
        if (data == null) return false;

        for (TournamentState state : data.all()) {
            if (state.phase() != TournamentState.Phase.FIGHTING) continue;
            if (state.ringCentre() == null) continue;
            TournamentParticipant left = state.left();
            TournamentParticipant right = state.right();
            if (left == null || right == null) continue;

            // The two must be this fight's pairing, either way round.
            boolean sameFight = (names(left, a) && names(right, b)) || (names(left, b) && names(right, a));
            if (!sameFight) continue;
            if (inTheRing(state, a.m_20148_()) == null || inTheRing(state, b.m_20148_()) == null) continue;

            // And both must be the bodies standing for them at this ring.
            ServerLevel level = server.m_129880_(state.arenaLevel());
            if (level == null) continue;
            if (a.m_9236_() != level || b.m_9236_() != level) continue;
            double reach = near(state, level);
            if (a.m_20183_().m_123331_(state.ringCentre()) > reach) continue;
            if (b.m_20183_().m_123331_(state.ringCentre()) > reach) continue;
            // Each player must also be the exact body the match holds for their side.
            if (TournamentMatch.bodyOf(left, level) != (names(left, a) ? a : b)) continue;
            if (TournamentMatch.bodyOf(right, level) != (names(right, a) ? a : b)) continue;
            return true;
        }
        return false;
    }

    private static boolean names(TournamentParticipant p, Player player) {
        return p != null && p.isPlayer() && player.m_20148_().equals(p.playerId());
    }

    private static TournamentParticipant inTheRing(TournamentState state, UUID who) {
        for (TournamentParticipant p : new TournamentParticipant[]{state.left(), state.right()}) {
            // Only a participant whose status is FIGHTING counts as in the ring. An eliminated or
            // waiting participant on a ring side does not.
            if (p != null && p.isPlayer() && who.equals(p.playerId())
                    && p.status() == TournamentParticipant.Status.FIGHTING) return p;
        }
        return null;
    }

    private static TournamentParticipant inTheEvent(TournamentState state, ServerPlayer player) {
        if (state.ringCentre() == null) return null;
        // Same dimension AND near the ring.
        if (!player.m_9236_().m_46472_().equals(state.arenaLevel())) return null;
        // Both sides are squared distances, as near() returns a squared reach.
        if (player.m_20183_().m_123331_(state.ringCentre()) > near(state, player.m_284548_())) return null;

        for (TournamentParticipant p : state.participants()) {
            if (p.isPlayer() && player.m_20148_().equals(p.playerId())) return p;
        }
        return null;
    }

    /**
     * The squared distance from the ring's centre within which a player counts as at this ring:
     * twice the farthest fight spot plus four blocks, or 24 blocks when there are no spots.
     */
    private static double near(TournamentState state, ServerLevel level) {
        double widest = 0.0;
        for (BlockPos seat : TournamentArena.fightSpots(level, state.ringCentre(), state.kind())) {
            widest = Math.max(widest, Math.sqrt(seat.m_123331_(state.ringCentre())));
        }
        double r = widest > 0 ? widest * 2 + 4 : 24.0;
        // The value is squared so callers can compare it with m_123331_, which is also squared. If
        // the farthest spot is 6 blocks out, r = 16 and this returns 256. With no spots it returns
        // 576.
        return r * r;
    }

    // === Rendering: messages here so name() lives in one place ==============

    /** A participant's name: a recruited fighter's entity name, or the player's name. */
    private static String name(TournamentParticipant p) {
        if (!p.isPlayer()) {
            // A recruited fighter: named after its entity type in this mod or in dragonminez,
            // or by its id when neither has it.
            String key = p.fighterId();
            // This mod's own entity types are looked up before dragonminez. An id found in neither
            // falls back to the raw fighter id.
            for (String ns : new String[]{ "dmzsparking", "dragonminez" }) {
                EntityType<?> entity = ForgeRegistries.ENTITY_TYPES
                        .getValue(ResourceLocation.fromNamespaceAndPath(ns, key));
                if (entity != null) return entity.m_20676_().getString();
            }
            return p.fighterId();
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(p.playerId());
        // A player who is not online is shown as "a fighter".
        return player == null ? "a fighter" : player.m_36316_().getName();
    }

    /** Sends the tournament board to every player taking part. */
    private static void board(TournamentState state, ServerLevel level) {
        for (TournamentParticipant p : state.participants()) {
            if (!p.isPlayer()) continue;
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(p.playerId());
            if (player != null) SparkingNetwork.sendTournamentBoard(player, state);
        }
    }

    private static void announce(TournamentState state, ServerLevel level, Component message) {
        for (TournamentParticipant p : state.participants()) {
            if (!p.isPlayer()) continue;
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(p.playerId());
            if (player != null) player.m_5661_(message, true);
        }
    }

    /** Puts a player back where they were before the event took them. */
    private static void sendHome(TournamentParticipant p, ServerLevel levelHint) {
        // Recruited fighters have no place to return to.
        if (!p.isPlayer()) return;
        ServerPlayer player = levelHint.m_7654_().m_6846_().m_11259_(p.playerId());
        TournamentSpectatorService.release(p, player, levelHint);
        WayBack.forget(player);
        // Release and forget run even when no return spot is recorded or the player is offline.
        // Only the teleport needs both.
        if (p.returnLevel() == null || p.returnTo() == null) return;
        if (player == null) return;
        ServerLevel home = levelHint.m_7654_().m_129880_(p.returnLevel());
        if (home == null) return;
        player.m_8999_(home, p.returnTo().f_82479_, p.returnTo().f_82480_, p.returnTo().f_82481_,
                p.returnYaw(), p.returnPitch());
    }
}
