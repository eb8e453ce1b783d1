/*
 * Carries one quest-marker instruction from server to client, an on/off flag plus the figure's
 * UUID, written and read in that order. Handling queues the renderer call as main-thread work and
 * runs it only on the client side.
 */
package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.client.QuestMarkRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** "Mark this figure" or "take the mark off", and which figure: the entity's
 *  id, which the client's renderer looks up. */
public record QuestMarkS2CPacket(boolean on, UUID figure) {

    /**
     * Filler id sent when no figure is marked, since the buffer always carries a UUID.
     */
    private static final UUID NOBODY = new UUID(0L, 0L);

    public QuestMarkS2CPacket(FriendlyByteBuf buffer) {
        // Must read in the same order encode writes.
        this(buffer.readBoolean(), buffer.m_130259_());
    }

    public static QuestMarkS2CPacket of(UUID figure) {
        // A null figure yields an "off" packet.
        return figure == null ? new QuestMarkS2CPacket(false, NOBODY)
                : new QuestMarkS2CPacket(true, figure);
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeBoolean(on);
        buffer.m_130077_(figure == null ? NOBODY : figure);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Deferring avoids calling the renderer from the network thread.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> QuestMarkRenderer.apply(this)));
        context.setPacketHandled(true);
    }
}
