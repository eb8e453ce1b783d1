package com.nornelio.dmzsparking.space;

import com.nornelio.dmzsparking.client.PodHandoverClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The server hands the client the vehicle it now rides: the handover's generation, the
 * vehicle's entity id and where the server holds it. The client answers with
 * {@link PodHandoverC2SPacket}.
 */
public record PodHandoverS2CPacket(int gen, int vehicle, double x, double y, double z) {

    /** Read in exactly the order {@link #encode} writes. */
    public PodHandoverS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(gen);
        buf.m_130130_(vehicle);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // Runs on the game thread and only on a client, so the client half is never loaded on a
        // server.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PodHandoverClient.receive(gen, vehicle, x, y, z)));
        c.setPacketHandled(true);
    }
}
