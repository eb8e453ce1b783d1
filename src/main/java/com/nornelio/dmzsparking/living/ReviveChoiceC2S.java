package com.nornelio.dmzsparking.living;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * What the player chose on the revive screen: a key to revive, or to decide later.
 */
public record ReviveChoiceC2S(long token, byte action, String key) {

    static final byte CHOOSE = 0;
    static final byte LATER = 1;
    /** Longest key accepted from the client. */
    static final int KEY_MOST = 128;

    public ReviveChoiceC2S(FriendlyByteBuf buffer) {
        // Fields are read in the order encode writes them: token, action, key. Both sides use the
        // KEY_MOST limit.
        this(buffer.readLong(), buffer.readByte(), buffer.m_130136_(KEY_MOST));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeLong(token);
        buffer.writeByte(action);
        buffer.m_130072_(key, KEY_MOST);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        var context = supplier.get();
        // Always the connection's sender, never a player named by the packet.
        var player = context.getSender();
        if (player != null) {
            // Any other action value is dropped without a reply.
            if (action == CHOOSE) WishRevival.choose(player, token, key);
            else if (action == LATER) WishRevival.later(player);
            // Unknown actions are ignored.
        }
        // Marked handled whatever the action or sender, even when nothing was done.
        context.setPacketHandled(true);
    }
}
