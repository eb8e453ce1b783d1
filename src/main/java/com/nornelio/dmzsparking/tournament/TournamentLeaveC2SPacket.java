package com.nornelio.dmzsparking.tournament;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A player leaves the tournament he is in; it carries nothing but the wish. */
public final class TournamentLeaveC2SPacket {

    public TournamentLeaveC2SPacket() {
    }

    public TournamentLeaveC2SPacket(FriendlyByteBuf buffer) {
        this();
    }

    public void encode(FriendlyByteBuf buffer) {
        // Nothing to write.
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) TournamentService.leave(player);
        });
        context.setPacketHandled(true);
    }
}
