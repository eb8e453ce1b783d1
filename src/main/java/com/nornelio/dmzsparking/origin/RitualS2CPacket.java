package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.client.RitualView;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the ritual overlay. Carries the ticks (positive = begin,
 * negative = arrival, zero = end) and which of the LOOK_ values to show.
 */
public record RitualS2CPacket(int ticks, int look) {
    public static final int LOOK_RITUAL = 0;
    public static final int LOOK_KAIKAI = 1;
    public static final int LOOK_PASSAGE = 2;
    public static final int LOOK_WHITE = 3;
    public static final int HOLD_MAX = 600;

    /**
     * Look 0 is LOOK_RITUAL, so the one-argument form always shows the plain ritual overlay.
     */
    public RitualS2CPacket(int ticks) {
        this(ticks, 0);
    }

    public RitualS2CPacket(FriendlyByteBuf buf) {
        // Reads the two values in the order encode writes them. Changing the order on either side
        // swaps ticks and look.
        this(buf.m_130242_(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(ticks);
        buf.m_130130_(look);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Runs on the queued work rather than the network thread, and only on the client dist, so
        // the server never touches RitualView.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RitualView.show(ticks, look)));
        context.setPacketHandled(true);
    }

    /** What the client should show for a given ticks value. */
    public static Kind kind(int ticks) {
        return ticks > 0 ? Kind.BEGIN : ticks < 0 ? Kind.ARRIVE : Kind.END;
    }

    public enum Kind {
        /** Positive ticks: the ritual begins. */
        BEGIN,
        /** Negative ticks: the arrival. */
        ARRIVE,
        /** Zero ticks: the ritual is over. */
        END
    }
}
