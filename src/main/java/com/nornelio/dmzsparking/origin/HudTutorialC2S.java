package com.nornelio.dmzsparking.origin;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: whether DragonMineZ' HUD tutorial is open on the client. The server only
 * notes it ({@link HudTutorialHold#reported}); an arrival waits while it is open.
 */
public record HudTutorialC2S(boolean open) {

    public HudTutorialC2S(FriendlyByteBuf buf) {
        this(buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        ServerPlayer player = context.getSender();
        // Registered as a main-thread consumer. Without a sender nothing is noted, but the packet
        // is still marked handled.
        if (player != null) HudTutorialHold.reported(player, open);
        context.setPacketHandled(true);
    }
}
