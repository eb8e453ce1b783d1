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
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * The chunk storage of a level (nothing is stored on disk here, so reads find nothing) and its
 * entity tracking: which players see which entity, and what their clients are sent of it.
 */
public class ChunkMap {
    /** The level's entities and the players tracking each, with what they were last sent. */
    private final Map<Entity, Tracked> tracked = new LinkedHashMap<>();

    /** Reads a chunk's saved data. */
    public CompletableFuture<Optional<CompoundTag>> m_223454_(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /**
     * Once a tick, as the game's tracking does: a player of the level tracks each other entity
     * whose type's tracking range (in chunks, no farther than the view distance) reaches him
     * sideways. Pairing sends the entity to his client, then Forge's StartTracking is posted; an
     * entity out of range, removed or gone from the level, or a player who left it, is unpaired
     * (its removal is sent, then StopTracking). A tracked entity's moves, synched data and riders
     * go to its trackers as they change.
     */
    public void tick(ServerLevel level) {
        List<ServerPlayer> players = level.m_6907_();
        Map<Entity, Tracked> now = new LinkedHashMap<>();
        if (!players.isEmpty()) {
            for (Entity entity : level.allEntities()) {
                Tracked t = tracked.get(entity);
                now.put(entity, t != null ? t : new Tracked(entity));
            }
        }
        for (Tracked gone : tracked.values()) {
            if (!now.containsKey(gone.entity)) for (ServerPlayer p : List.copyOf(gone.seenBy)) gone.unpair(p);
        }
        tracked.clear();
        tracked.putAll(now);
        double view = level.m_7654_().m_6846_().m_11312_() * 16.0;
        for (Tracked t : now.values()) {
            double range = Math.min(t.entity.m_6095_().m_20681_() * 16.0, view);
            for (ServerPlayer p : List.copyOf(t.seenBy)) if (!players.contains(p) || !t.near(p, range)) t.unpair(p);
            for (ServerPlayer p : players) if (p != t.entity && !t.seenBy.contains(p) && t.near(p, range)) t.pair(p);
            t.sendChanges();
        }
    }

    /** Sends the packet to the players tracking the entity. */
    public void broadcast(Entity entity, Packet<?> packet) {
        Tracked t = tracked.get(entity);
        if (t != null) t.broadcast(packet);
    }

    private static void send(ServerPlayer player, Packet<?> packet) {
        if (player.f_8906_ != null) player.f_8906_.m_9829_(packet);
    }

    private static final class Tracked {
        final Entity entity;
        final Set<ServerPlayer> seenBy = new LinkedHashSet<>();
        double x, y, z;
        float yRot, xRot;
        List<Entity> riders;

        Tracked(Entity entity) {
            this.entity = entity;
            remember();
            riders = List.copyOf(entity.m_20197_());
        }

        /** Whether the player is within the range sideways. */
        boolean near(ServerPlayer player, double range) {
            double dx = player.m_20185_() - entity.m_20185_(), dz = player.m_20189_() - entity.m_20189_();
            return dx * dx + dz * dz <= range * range;
        }

        void pair(ServerPlayer player) {
            seenBy.add(player);
            send(player, new ClientboundAddEntityPacket(entity));
            if (!entity.m_20197_().isEmpty()) send(player, new ClientboundSetPassengersPacket(entity));
            if (entity.m_20202_() != null) send(player, new ClientboundSetPassengersPacket(entity.m_20202_()));
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
        }

        void unpair(ServerPlayer player) {
            seenBy.remove(player);
            send(player, new ClientboundRemoveEntitiesPacket(entity.m_19879_()));
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, entity));
        }

        void sendChanges() {
            if (x != entity.m_20185_() || y != entity.m_20186_() || z != entity.m_20189_()
                    || yRot != entity.m_146908_() || xRot != entity.m_146909_()) broadcast(new ClientboundTeleportEntityPacket(entity));
            if (entity.m_20088_().isDirty()) broadcast(new ClientboundSetEntityDataPacket(entity.m_19879_(), entity.m_20088_().packDirty()));
            if (!riders.equals(entity.m_20197_())) {
                riders = List.copyOf(entity.m_20197_());
                broadcast(new ClientboundSetPassengersPacket(entity));
            }
            remember();
        }

        void remember() {
            x = entity.m_20185_();
            y = entity.m_20186_();
            z = entity.m_20189_();
            yRot = entity.m_146908_();
            xRot = entity.m_146909_();
        }

        void broadcast(Packet<?> packet) {
            for (ServerPlayer p : seenBy) send(p, packet);
        }
    }
}
