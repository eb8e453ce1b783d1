package com.nornelio.dmzsparking.majin;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: which absorption to wear. An index of 0 or more wears that entry,
 * {@link #TAKE_OFF} wears none, {@link #CYCLE} wears the next one.
 */
public record AbsorptionRequestC2SPacket(int request) {

    /** Wear none. */
    public static final int TAKE_OFF = -1;
    /** Wear the next absorption, or none after the last. */
    public static final int CYCLE = -2;

    public AbsorptionRequestC2SPacket(FriendlyByteBuf buf) {
        this(buf.readInt());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(request);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> {
            if (sender == null) return;
            // Any other negative value asks for nothing.
            if (request >= 0) AbsorptionSync.select(sender, request);
            else if (request == TAKE_OFF) AbsorptionSync.deactivate(sender);
            else if (request == CYCLE) AbsorptionSync.cycle(sender);
        });
        context.setPacketHandled(true);
    }
}
