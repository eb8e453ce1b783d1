/*
 * Carries a player's menu choice to the server as token, entity and action, read back in the order
 * they are written; the handler passes them, with the sending player, to Interaction.choose.
 */
package com.nornelio.dmzsparking.living;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The action a player chose from a resident's menu. The client only names the action; the server
 * decides what happens.
 */
public record InteractChoiceC2S(long token, int entity, String action) {

    private static final int TEXT_MOST = 32;

    public InteractChoiceC2S(FriendlyByteBuf buffer) {
        this(buffer.readLong(), buffer.m_130242_(), buffer.m_130136_(TEXT_MOST));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeLong(token);
        buffer.m_130130_(entity);
        // A null or over-long action goes out as an empty string, so the write never exceeds the
        // 32-character limit the reader enforces.
        buffer.m_130072_(action != null && action.length() <= TEXT_MOST ? action : "", TEXT_MOST);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) Interaction.choose(player, token, entity, action);
        context.setPacketHandled(true);
    }
}
