package com.nornelio.dmzsparking.tournament;

import com.nornelio.dmzsparking.form.SparkingServerConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Whether a bound fighter has left the ring. Each kind of fight has its own rule, and the server
 * config decides whether ring-outs count in fights with players.
 */
public interface RingOutRule {

    /** Whether the fighter counts as out of the ring this tick. */
    boolean isOut(LivingEntity fighter, ServerLevel level, BlockPos ringCentre);

    /** The rule for one kind of fight: the Tournament of Power's own, the Tenkaichi one otherwise. */
    static RingOutRule forKind(TournamentState.Kind kind) {
        // The rules hold no state, so a fresh instance per call is enough.
        return kind == TournamentState.Kind.TOURNAMENT_OF_POWER ? new TopRingOutRule() : new TenkaichiRingOutRule();
    }

    /**
     * With a player behind either contender, the PVP and PVE config decide; with none, only the kind
     * does.
     */
    static RingOutRule between(TournamentState.Kind kind, boolean leftIsPlayer, boolean rightIsPlayer) {
        if (!leftIsPlayer && !rightIsPlayer) {
            return forKind(kind);
        }
        // Both sides players: the PVP setting. One player and one non-player: the PVE setting.
        boolean on = leftIsPlayer && rightIsPlayer
                ? SparkingServerConfig.ringOutInPvp() : SparkingServerConfig.ringOutInPve();
        // With the setting off, nobody is ever ruled out of the ring.
        return on ? forKind(kind) : NEVER;
    }

    /** No fighter leaves the ring. */
    RingOutRule NEVER = (fighter, level, ringCentre) -> false;
}
