package com.nornelio.dmzsparking.space;

import com.nornelio.dmzsparking.travel.PodTakeover;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** The client tells the server whether it sees its flying pod. */
public record PodViewC2SPacket(boolean sees) {

    public PodViewC2SPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(sees);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        ServerPlayer player = c.getSender();
        // There is no sender when the packet does not come from a player; it is still marked
        // handled.
        if (player != null) {
            c.enqueueWork(() -> PodTakeover.clientView(player, sees));
        }
        c.setPacketHandled(true);
    }
}
