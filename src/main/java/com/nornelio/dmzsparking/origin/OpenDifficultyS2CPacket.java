package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.client.GuideBeamView;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: opens the difficulty choice of a prologue. It carries nothing; its arrival is
 * the whole message.
 */
public final class OpenDifficultyS2CPacket {

    public OpenDifficultyS2CPacket() {
    }

    /** Nothing is read; the buffer is empty. */
    public OpenDifficultyS2CPacket(FriendlyByteBuf buf) {
    }

    /** Nothing is written. */
    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The screen opens only on the client, and only when no other screen is open there.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> GuideBeamView::openDifficulty));
        context.setPacketHandled(true);
    }
}
