package com.nornelio.dmzsparking.majin;

import com.nornelio.dmzsparking.client.AbsorptionClientState;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: one player's absorption state (the whole ABSORPTION-STATE tag), for the
 * entity with this id - the player himself or one his client tracks.
 */
public record AbsorptionSyncS2CPacket(int entityId, CompoundTag state) {

    public AbsorptionSyncS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130260_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130079_(state);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // A missing tag reads as an empty state, so the client forgets what it showed.
        CompoundTag read = state == null ? new CompoundTag() : state;
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AbsorptionClientState.apply(entityId, read)));
        context.setPacketHandled(true);
    }
}
