// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;

/** Tells the client an entity's new position. */
public class ClientboundTeleportEntityPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final Entity entity;

    public ClientboundTeleportEntityPacket(Entity entity) {
        this.entity = entity;
    }

}
