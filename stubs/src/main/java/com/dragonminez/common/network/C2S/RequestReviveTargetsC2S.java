// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.RequestReviveTargetsC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Asks for the players a revive wish may target. */
public class RequestReviveTargetsC2S implements ServerboundMessage.InContext {
    public RequestReviveTargetsC2S() {
    }

    /** On the server's thread: sends the dead (revivable) online players to the sender. */
    @Override
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            java.util.List<com.dragonminez.common.network.S2C.ReviveTargetsS2C.Entry> entries = new java.util.ArrayList<>();
            if (sender.m_20194_() != null) {
                for (ServerPlayer p : sender.m_20194_().m_6846_().m_11314_()) {
                    if (GrantWishC2S.isRevivable(p)) entries.add(new com.dragonminez.common.network.S2C.ReviveTargetsS2C.Entry(p.m_20148_(), p.m_36316_().getName()));
                }
            }
            com.dragonminez.common.network.NetworkHandler.sendToPlayer(new com.dragonminez.common.network.S2C.ReviveTargetsS2C(entries), sender);
        });
        ctx.get().setPacketHandled(true);
    }
}
