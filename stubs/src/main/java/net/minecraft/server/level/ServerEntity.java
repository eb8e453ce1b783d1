// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerEntity (Minecraft can't be had here).
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** What the clients of a tracked entity's trackers are sent of it, with what they were last sent. */
public class ServerEntity {
    private final Entity entity;
    /** To the entity's trackers. */
    private final Consumer<Packet<?>> broadcast;
    private double x, y, z;
    private float yRot, xRot;
    private List<Entity> riders;

    public ServerEntity(Entity entity, Consumer<Packet<?>> broadcast) {
        this.entity = entity;
        this.broadcast = broadcast;
        remember();
        riders = List.copyOf(entity.m_20197_());
    }

    /** Sends the entity (and its riders, or its vehicle) to the player's client, then Forge's StartTracking is posted. */
    public void addPairing(ServerPlayer player) {
        send(player, new ClientboundAddEntityPacket(entity));
        if (!entity.m_20197_().isEmpty()) send(player, new ClientboundSetPassengersPacket(entity));
        if (entity.m_20202_() != null) send(player, new ClientboundSetPassengersPacket(entity.m_20202_()));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
    }

    /** Sends the entity's removal to the player's client, then Forge's StopTracking is posted. */
    public void removePairing(ServerPlayer player) {
        send(player, new ClientboundRemoveEntitiesPacket(entity.m_19879_()));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, entity));
    }

    /** The entity's moves, synched data and riders, as they changed since the last time. */
    public void sendChanges() {
        if (x != entity.m_20185_() || y != entity.m_20186_() || z != entity.m_20189_()
                || yRot != entity.m_146908_() || xRot != entity.m_146909_()) broadcast.accept(new ClientboundTeleportEntityPacket(entity));
        if (entity.m_20088_().isDirty()) broadcast.accept(new ClientboundSetEntityDataPacket(entity.m_19879_(), entity.m_20088_().packDirty()));
        if (!riders.equals(entity.m_20197_())) {
            riders = List.copyOf(entity.m_20197_());
            broadcast.accept(new ClientboundSetPassengersPacket(entity));
        }
        remember();
    }

    private void remember() {
        x = entity.m_20185_();
        y = entity.m_20186_();
        z = entity.m_20189_();
        yRot = entity.m_146908_();
        xRot = entity.m_146909_();
    }

    static void send(ServerPlayer player, Packet<?> packet) {
        if (player.f_8906_ != null) player.f_8906_.m_9829_(packet);
    }
}
