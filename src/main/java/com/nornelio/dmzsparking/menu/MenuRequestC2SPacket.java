package com.nornelio.dmzsparking.menu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player pressed something in the menu. The server handles it and answers with a fresh
 * snapshot; an unknown action is read as a refresh.
 */
public record MenuRequestC2SPacket(MenuRequestC2SPacket.Action action) {
    public enum Action { REFRESH, TRACK_ON, TRACK_OFF, FACE, SKIP,
        LOCATE_ARENA, START_QUEST, SUMMON_AGAIN, CONTINUE_TALK, SKIP_PROLOGUE,
        ALLIES_ON, ALLIES_OFF, GIVE_UP }

    public MenuRequestC2SPacket(FriendlyByteBuf buf) {
        // Only the ordinal crosses the wire. A value out of range is read as REFRESH instead of
        // failing.
        this(read(buf.m_130242_()));
    }

    private static Action read(int value) {
        Action[] actions = Action.values();
        return value >= 0 && value < actions.length ? actions[value] : Action.REFRESH;
    }

    public void encode(FriendlyByteBuf buf) {
        // Because the action is sent by ordinal, new constants may only be appended. Reordering
        // changes what each side means.
        buf.m_130130_(action.ordinal());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        ServerPlayer sender = c.getSender();
        // The sender is taken before the work is queued. Without a sender nothing is done.
        c.enqueueWork(() -> {
            if (sender != null) MenuServer.handle(sender, action);
        });
        c.setPacketHandled(true);
    }
}
