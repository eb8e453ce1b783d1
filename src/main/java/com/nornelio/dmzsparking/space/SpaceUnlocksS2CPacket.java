package com.nornelio.dmzsparking.space;

import com.nornelio.dmzsparking.client.SpaceHud;

import java.util.BitSet;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The bodies, warps and ship a player may fly to, as the unlock mask of
 * {@code PodTakeover.unlockMask}: a bit per body ordinal, then a bit per body warp, then the
 * ship's bit.
 */
public record SpaceUnlocksS2CPacket(BitSet mask) {

    public SpaceUnlocksS2CPacket {
        // A copy, so the sender's mask may change after sending without touching the packet.
        mask = mask == null ? new BitSet() : (BitSet) mask.clone();
    }

    /** Read in exactly the order {@link #encode} writes: a count, then the mask's words. */
    public SpaceUnlocksS2CPacket(FriendlyByteBuf buf) {
        this(read(buf));
    }

    private static BitSet read(FriendlyByteBuf buf) {
        int words = buf.m_130242_();
        // A mask of more than 64 words (4096 bits) is no mask of ours.
        if (words < 0 || words > 64) {
            throw new IllegalArgumentException("unlock mask of " + words + " words");
        }
        long[] longs = new long[words];
        for (int i = 0; i < words; i++) longs[i] = buf.readLong();
        return BitSet.valueOf(longs);
    }

    public void encode(FriendlyByteBuf buf) {
        long[] longs = mask.toLongArray();
        buf.m_130130_(longs.length);
        for (long l : longs) buf.writeLong(l);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SpaceHud.applyUnlocks(mask)));
        c.setPacketHandled(true);
    }
}
