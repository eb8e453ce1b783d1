/*
 * Carries one ship's flight state from server to client. The buffer constructor reads the nine
 * fields in the same order that encode writes them, and handle queues the record for
 * ShipWindowView.apply on the receiving side.
 */
package com.nornelio.dmzsparking.space;

import com.nornelio.dmzsparking.client.ShipWindowView;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * What a client needs to show a ship's view: whether it flies, between which planets, when the
 * flight started and descends, and its headings before and after the turn.
 */
public record ShipViewS2CPacket(int ship, boolean flying,
                                String from, String to,
                                long startedAt, long descentAt,
                                double headingBefore, double heading, long turnAt) {

    /**
     * Must read in exactly the order encode writes. Both planet names are read with a limit of 32,
     * the same limit encode writes them with.
     */
    public ShipViewS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.readBoolean(), buf.m_130136_(32), buf.m_130136_(32),
                buf.readLong(), buf.readLong(), buf.readDouble(), buf.readDouble(), buf.readLong());
    }

    /**
     * The order of these writes is the wire format, so any change needs the same change in the
     * buffer constructor.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.ship);
        buf.writeBoolean(this.flying);
        buf.m_130072_(this.from, 32);
        buf.m_130072_(this.to, 32);
        buf.writeLong(this.startedAt);
        buf.writeLong(this.descentAt);
        buf.writeDouble(this.headingBefore);
        buf.writeDouble(this.heading);
        buf.writeLong(this.turnAt);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The work is queued onto the game thread and runs only on a client, so a dedicated server
        // never touches the client view class.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ShipWindowView.apply(this)));
        c.setPacketHandled(true);
    }
}
