package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.client.MeteorSky;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A falling meteor (or pod) on the sky: where its flight starts, where it comes down, the server
 * tick of the impact and how many ticks the flight lasts. The client draws it on its own clock
 * until the impact. {@code gone} tells the client to drop the meteor of that stage at once; the
 * other fields are then zero and unread.
 */
public record MeteorS2CPacket(String stageId, double startX, double startY, double startZ,
                              double targetX, double targetY, double targetZ,
                              long impactAt, int flightTicks, boolean gone) {
    /** Longest stage id on the wire: an event id, perhaps with "#index" of its crater. */
    private static final int ID_LENGTH = 256;

    public MeteorS2CPacket(FriendlyByteBuf b) {
        // Fields are read in exactly the order encode writes them. Any change must be made in both
        // places.
        this(b.m_130136_(ID_LENGTH), b.readDouble(), b.readDouble(), b.readDouble(),
                b.readDouble(), b.readDouble(), b.readDouble(),
                b.readLong(), b.readInt(), b.readBoolean());
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130072_(stageId, ID_LENGTH);
        b.writeDouble(startX); b.writeDouble(startY); b.writeDouble(startZ);
        b.writeDouble(targetX); b.writeDouble(targetY); b.writeDouble(targetZ);
        b.writeLong(impactAt); b.writeInt(flightTicks); b.writeBoolean(gone);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // Applied on the main thread. DistExecutor runs it only on the client, so a server never
        // touches MeteorSky.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MeteorSky.apply(this)));
        ctx.setPacketHandled(true);
    }
}
