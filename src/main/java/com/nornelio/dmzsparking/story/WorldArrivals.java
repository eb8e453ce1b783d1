package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.PlayerQuestData;
import com.nornelio.dmzsparking.galaxy.GalaxyState;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * World arrival events of the story: their tokens are ready once the world's stage is built and the
 * player's gate is open.
 */
public final class WorldArrivals {

    private WorldArrivals() {}

    /** The token is ready when the stage is BUILT and the personal gate is open. */
    public static boolean tokenReady(GalaxyState.StageState state, boolean personalGateOpen) {
        // Both conditions are required. A built stage with a closed gate is not ready.
        return state == GalaxyState.StageState.BUILT && personalGateOpen;
    }

    /** The WORLD_ARRIVAL event whose token {@code next} requires, or null. */
    static StoryEvent arrivalFor(StoryEvent next) {
        // Returns the first match in StoryEvents.all() order, or null when no arrival is required.
        for (StoryEvent event : StoryEvents.all()) {
            if (event.kind() == StoryEvent.Kind.WORLD_ARRIVAL
                    && next.requiredEvents().contains(event.resolvedToken())) {
                return event;
            }
        }
        return null;
    }

    /** The arrival tokens that are ready for this player. */
    static Set<String> worldTokens(ServerPlayer player, CompoundTag record, PlayerQuestData pqd) {
        // Keeps the order of StoryEvents.all() and holds each token once.
        Set<String> out = new LinkedHashSet<>();
        MinecraftServer server = player.m_20194_();
        CompoundTag galaxy = GalaxyState.of(server).data();
        for (StoryEvent event : StoryEvents.all()) {
            if (event.kind() != StoryEvent.Kind.WORLD_ARRIVAL) continue;
            // A null gate means the gate is open for this player.
            boolean forHere = StoryController.gate(player, record, pqd, event, false) == null;
            if (tokenReady(GalaxyState.stageState(galaxy, event.id()), forHere)) {
                out.add(event.resolvedToken());
            }
        }
        return out;
    }

    /**
     * Why the next event still waits on a world arrival it requires: the arrival's gate, a given-up
     * or missing stage, or the stage's state. Null when nothing holds it.
     */
    static StoryStatus.Status pending(ServerPlayer player, CompoundTag record, PlayerQuestData pqd, StoryEvent next) {
        MinecraftServer server = player.m_20194_();
        CompoundTag galaxy = GalaxyState.of(server).data();
        for (StoryEvent event : StoryEvents.all()) {
            if (event.kind() != StoryEvent.Kind.WORLD_ARRIVAL
                    || !next.requiredEvents().contains(event.resolvedToken()) || past(record, pqd, event)) continue;
            StoryStatus.Status gate = StoryController.gate(player, record, pqd, event, false);
            // The arrival's gate is reported before anything about its stage.
            if (gate != null) return gate;
            GalaxyState.StageState stage = GalaxyState.stageState(galaxy, event.id());
            if (stage == null) {
                // A given-up stage is never rebuilt. The player has to start it by hand.
                if (Stages.givenUp(event.id())) return new StoryStatus.Status(StoryStatus.Reason.MANUAL_START, null);
                // no stage yet: have the arrival built
                Stages.ensureArrival(server, event);
                return new StoryStatus.Status(StoryStatus.Reason.ON_ITS_WAY, null);
            }
            StoryStatus.Status status = switch (stage) {
                case BUILT -> null;
                case UNKNOWN -> new StoryStatus.Status(StoryStatus.Reason.STAGE_UNKNOWN, event.id());
                case INCOMING -> new StoryStatus.Status(StoryStatus.Reason.INCOMING, null);
                // Every other stage state counts as on its way.
                default -> new StoryStatus.Status(StoryStatus.Reason.ON_ITS_WAY, null);
            };
            // Returns at the first unresolved required arrival that is not built.
            // A built one lets the later required arrivals be checked.
            if (status != null) return status;
        }
        return null;
    }

    /** Whether the arrival is already resolved for this player or lies behind completed quests. */
    static boolean past(CompoundTag record, PlayerQuestData pqd, StoryEvent arrival) {
        // Without quest data, no quest counts as completed.
        Predicate<String> done = pqd == null ? q -> false : pqd::isQuestCompleted;
        return StoryController.resolvedEvents(record, pqd).contains(arrival.resolvedToken())
                || StoryProgress.pastArrivals(StoryEvents.all(), done).contains(arrival.resolvedToken());
    }
}
