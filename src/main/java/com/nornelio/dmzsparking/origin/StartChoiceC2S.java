package com.nornelio.dmzsparking.origin;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: the answer to the start question ("prologue", "regular" or "z"). The client
 * only names the answer; {@link StartChoice#choose} decides whether it counts.
 */
public record StartChoiceC2S(String choice) {

    /** Longest answer read; a longer one is refused by the reader. */
    private static final int TEXT_MOST = 32;

    public StartChoiceC2S(FriendlyByteBuf buf) {
        this(buf.m_130136_(TEXT_MOST));
    }

    public void encode(FriendlyByteBuf buf) {
        // A null or over-long answer is sent as "", which the server refuses as unknown.
        buf.m_130072_(choice != null && choice.length() <= TEXT_MOST ? choice : "", TEXT_MOST);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        ServerPlayer player = context.getSender();
        // Registered as a main-thread consumer, so the choice is judged on the server thread.
        // Without a sender nothing happens, but the packet is still marked handled.
        if (player != null) StartChoice.choose(player, choice);
        context.setPacketHandled(true);
    }
}
