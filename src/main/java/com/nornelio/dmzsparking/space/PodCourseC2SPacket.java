/*
 * Carries a chosen destination and a launch flag from client to server, where the request is tried
 * first as a vehicle voyage and otherwise boards the ship, launches the pod or only sets its
 * course.
 */
package com.nornelio.dmzsparking.space;

import com.nornelio.dmzsparking.origin.ShipGuests;
import com.nornelio.dmzsparking.travel.PodTakeover;
import com.nornelio.dmzsparking.vehicle.VehicleVoyage;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client tells the server the chosen destination, and whether to launch towards it. */
public record PodCourseC2SPacket(String target, boolean launch) {

    public PodCourseC2SPacket(FriendlyByteBuf buffer) {
        // Reads fields in the same order and with the same 32-character cap that encode writes
        // them.
        this(buffer.m_130136_(32), buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(target, 32);
        buffer.writeBoolean(launch);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // Without a sending player nothing is queued, but the packet is still marked handled.
        if (player != null) {
            context.enqueueWork(() -> {
                // A true result here ends handling, so no boarding, launch or course change
                // follows.
                if (VehicleVoyage.fromChart(player, target)) return;
                if (launch && "frieza_ship".equals(target)) ShipGuests.board(player);
                else if (launch) PodTakeover.launch(player, target);
                else PodTakeover.setCourse(player, target);
            });
        }
        context.setPacketHandled(true);
    }
}
