package com.nornelio.dmzsparking.arena.v2;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Who fights: a player or a roster fighter.
 */
public sealed interface Participant {

    /** What to call this fighter. */
    String name(MinecraftServer server);

    /** The body this fighter stands in, in {@code level} - or null while it does not exist. */
    LivingEntity body(ServerLevel level);

    /** True for a human fighter. */
    boolean isPlayer();

    record PlayerParticipant(UUID playerId) implements Participant {
        @Override
        public String name(MinecraftServer server) {
            // Falls back to "a player" when offline or when server is null.
            ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(playerId);
            return player == null ? "a player" : player.m_36316_().getName();
        }

        @Override
        public LivingEntity body(ServerLevel level) {
            // The lookup goes by playerId only; the level matters only in being non-null.
            return level == null || level.m_7654_() == null ? null
                    : level.m_7654_().m_6846_().m_11259_(playerId);
        }

        @Override
        public boolean isPlayer() { return true; }
    }

    /** A roster fighter. {@code entityId} is the bot placed for this match (null until spawned). */
    record RosterParticipant(String fighterId, UUID entityId) implements Participant {
        @Override
        public String name(MinecraftServer server) {
            return Fighters.nameOf(fighterId);
        }

        @Override
        public LivingEntity body(ServerLevel level) {
            // Before spawning, entityId is null, so there is no body.
            if (level == null || entityId == null) return null;
            Entity entity = level.m_8791_(entityId);
            // An entity that is not living counts as absent.
            return entity instanceof LivingEntity live ? live : null;
        }

        @Override
        public boolean isPlayer() { return false; }

        /**
         * Records are immutable: the caller has to store the returned copy.
         */
        public RosterParticipant spawned(UUID id) {
            return new RosterParticipant(fighterId, id);
        }
    }
}
