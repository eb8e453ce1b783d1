package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.client.GuideBeamView;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the guide beam of a prologue. {@code on} shows a beam standing at x, y, z in
 * the named world; off clears it. The guides keep the last packet per player and send only a
 * changed one, so the record's equality is what tells a change.
 */
public record GuideBeamS2CPacket(boolean on, ResourceLocation dimension, double x, double y, double z) {

    /** No beam. The dimension is only carried along; with on false nothing is drawn. */
    public static final GuideBeamS2CPacket OFF =
            new GuideBeamS2CPacket(false, new ResourceLocation("minecraft", "overworld"), 0, 0, 0);

    public GuideBeamS2CPacket(FriendlyByteBuf buf) {
        // Reads in the order encode writes: the switch, the world, then the three coordinates.
        this(buf.readBoolean(), buf.m_130281_(), buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(on);
        buf.m_130085_(dimension);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Only the client dist touches the view, as queued work.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GuideBeamView.apply(this)));
        context.setPacketHandled(true);
    }
}
