// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundSetPassengersPacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;

/** Tells the client who rides a vehicle. */
public class ClientboundSetPassengersPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this.vehicle = vehicle.m_19879_();
        this.passengers = vehicle.m_20197_().stream().mapToInt(Entity::m_19879_).toArray();
    }

    public int getVehicle() {
        return vehicle;
    }

    public int[] getPassengers() {
        return passengers.clone();
    }
}
