package com.nornelio.dmzsparking.space;

import com.nornelio.dmzsparking.travel.PodGuard;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The client's answer to a {@link PodHandoverS2CPacket}: the generation it answers and the
 * position it holds the vehicle at.
 */
public record PodHandoverC2SPacket(int gen, double x, double y, double z) {

    /** Read in exactly the order {@link #encode} writes. */
    public PodHandoverC2SPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(gen);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        ServerPlayer player = c.getSender();
        // Without a sender nothing runs; PodGuard itself drops stale or foreign answers.
        if (player != null) {
            c.enqueueWork(() -> PodGuard.confirmed(player, gen, x, y, z));
        }
        c.setPacketHandled(true);
    }
}
