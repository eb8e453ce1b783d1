/*
 * Carries one integer action from the client to the server. The buffer constructor and encode read
 * and write it as a single byte, and handle passes it to PodTakeover.control for the sending
 * player.
 */
package com.nornelio.dmzsparking.space;

import com.nornelio.dmzsparking.travel.PodTakeover;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: a control input in the space seat, sent as one discrete
 * action.
 */
public record SpaceControlC2SPacket(int action) {

    public static final int AUTOPILOT_OFF = 0;
    public static final int AUTOPILOT_ON = 1;
    public static final int LEAVE_HOLD = 2;
    public static final int JUMP = 3;
    public static final int WARP = 4;

    public SpaceControlC2SPacket(FriendlyByteBuf buffer) {
        // readByte returns a signed byte, so only actions from -128 to 127 arrive unchanged; the
        // constants 0 to 4 fit.
        this(buffer.readByte());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeByte(action);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            // enqueueWork runs the call on the server thread; without a sender nothing runs, but
            // the packet is still marked handled.
            context.enqueueWork(() -> PodTakeover.control(player, action));
        }
        context.setPacketHandled(true);
    }
}
