// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ChunkMap (Minecraft can't be had here).
package net.minecraft.server.level;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/**
 * The chunk storage of a level (nothing is stored on disk here, so reads find nothing) and its
 * entity tracking: which players see which entity, and what their clients are sent of it.
 */
public class ChunkMap {
    /** The level's entities and the players tracking each. */
    private final Map<Entity, TrackedEntity> tracked = new LinkedHashMap<>();
    /** The server's view distance, in chunks, as of the last tick. */
    private int viewDistance;

    /** Reads a chunk's saved data. */
    public CompletableFuture<Optional<CompoundTag>> m_223454_(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /**
     * Once a tick, as the game's tracking does: each entity of the level is tracked (a
     * {@link TrackedEntity} each), and each player of the level is paired with it or unpaired
     * ({@link TrackedEntity#updatePlayer}); an entity removed or gone from the level, or a player
     * who left it, is unpaired. A tracked entity's moves, synched data and riders go to its
     * trackers as they change ({@link ServerEntity}).
     */
    public void tick(ServerLevel level) {
        List<ServerPlayer> players = level.m_6907_();
        Map<Entity, TrackedEntity> now = new LinkedHashMap<>();
        if (!players.isEmpty()) {
            for (Entity entity : level.allEntities()) {
                TrackedEntity t = tracked.get(entity);
                now.put(entity, t != null ? t : new TrackedEntity(entity));
            }
        }
        for (TrackedEntity gone : tracked.values()) {
            if (!now.containsKey(gone.f_140472_)) for (ServerPlayer p : List.copyOf(gone.seenBy)) gone.removePlayer(p);
        }
        tracked.clear();
        tracked.putAll(now);
        viewDistance = level.m_7654_().m_6846_().m_11312_();
        for (TrackedEntity t : now.values()) {
            for (ServerPlayer p : List.copyOf(t.seenBy)) if (!players.contains(p)) t.removePlayer(p);
            for (ServerPlayer p : players) t.updatePlayer(p);
            t.serverEntity.sendChanges();
        }
    }

    /** Sends the packet to the players tracking the entity. */
    public void broadcast(Entity entity, Packet<?> packet) {
        TrackedEntity t = tracked.get(entity);
        if (t != null) t.broadcast(packet);
    }

    /** One entity of the level and the players tracking it. */
    class TrackedEntity {
        final ServerEntity serverEntity;
        final Entity f_140472_;
        final Set<ServerPlayer> seenBy = new LinkedHashSet<>();

        TrackedEntity(Entity entity) {
            this.f_140472_ = entity;
            this.serverEntity = new ServerEntity(entity, this::broadcast);
        }

        /** The range, in blocks, within which the entity is sent: its type's tracking range (in chunks). */
        int getEffectiveRange() {
            return f_140472_.m_6095_().m_20681_() * 16;
        }

        /**
         * Pairs the player with the entity (it is sent to his client, then Forge's StartTracking is
         * posted) when he is within its range sideways, no farther than the view distance, and the
         * entity lets itself be sent to him; otherwise a paired player is unpaired.
         */
        void updatePlayer(ServerPlayer player) {
            if (player == f_140472_) return;
            double dx = player.m_20185_() - f_140472_.m_20185_(), dz = player.m_20189_() - f_140472_.m_20189_();
            double range = Math.min(getEffectiveRange(), viewDistance * 16.0);
            if (dx * dx + dz * dz <= range * range && f_140472_.broadcastToPlayer(player)) {
                if (seenBy.add(player)) serverEntity.addPairing(player);
            } else {
                removePlayer(player);
            }
        }

        /** Unpairs the player: the entity's removal goes to his client, then StopTracking is posted. */
        void removePlayer(ServerPlayer player) {
            if (seenBy.remove(player)) serverEntity.removePairing(player);
        }

        void broadcast(Packet<?> packet) {
            for (ServerPlayer p : seenBy) ServerEntity.send(p, packet);
        }
    }
}
