// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;

/** Tells the client where its vehicle is. */
public class ClientboundMoveVehiclePacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final Entity vehicle;

    public ClientboundMoveVehiclePacket(Entity vehicle) {
        this.vehicle = vehicle;
    }

}
