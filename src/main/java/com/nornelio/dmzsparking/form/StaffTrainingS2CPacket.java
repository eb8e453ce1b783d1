package com.nornelio.dmzsparking.form;

import com.nornelio.dmzsparking.client.WhisStaffView;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: Whis' staff sends the player into the training menu. It carries nothing;
 * its arrival is the whole message.
 */
public final class StaffTrainingS2CPacket {

    public StaffTrainingS2CPacket() {
    }

    /** Nothing is read; the buffer is empty. */
    public StaffTrainingS2CPacket(FriendlyByteBuf buf) {
    }

    /** Nothing is written. */
    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The menu opens only on the client.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> WhisStaffView::openTraining));
        context.setPacketHandled(true);
    }
}
