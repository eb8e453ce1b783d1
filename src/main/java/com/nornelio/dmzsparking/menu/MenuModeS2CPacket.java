package com.nornelio.dmzsparking.menu;

import com.nornelio.dmzsparking.client.menu.MenuClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: whether the world runs the dynamic story, so the menu shows the matching
 * pages. Sent at login and whenever the common config is reloaded.
 */
public record MenuModeS2CPacket(boolean dynamic) {

    public MenuModeS2CPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(dynamic);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> MenuClientState.acceptMode(dynamic)));
        context.setPacketHandled(true);
    }
}
