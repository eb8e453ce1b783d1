/*
 * Carries a list of tag strings from the server to the client. encode writes the list with each
 * string capped at 128 characters, and the buffer constructor reads it back with the same cap.
 * handle queues MirroredTagsClient.apply on the main thread, and it runs only on the client side.
 */
package com.nornelio.dmzsparking.divine;

import com.nornelio.dmzsparking.client.MirroredTagsClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record MirroredTagsS2CPacket(List<String> tags) {

    public MirroredTagsS2CPacket(FriendlyByteBuf buffer) {
        // This 128 limit must match the one in encode, or a longer string written there fails to
        // read here.
        this(buffer.m_236845_(b -> b.m_130136_(128)));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_236828_(tags, (b, tag) -> b.m_130072_(tag, 128));
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> MirroredTagsClient.apply(tags)));
        context.setPacketHandled(true);
    }
}
