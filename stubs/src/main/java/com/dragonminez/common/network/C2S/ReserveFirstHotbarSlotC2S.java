// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.ReserveFirstHotbarSlotC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Tells the server whether the first hotbar slot is kept for DragonMineZ. */
public class ReserveFirstHotbarSlotC2S implements ServerboundMessage {
    private final boolean reserve;

    public ReserveFirstHotbarSlotC2S(boolean reserve) {
        this.reserve = reserve;
    }

    public boolean reserve() { return reserve; }

    @Override
    public void handle(ServerPlayer sender) {
        com.dragonminez.common.network.NetworkHandler.setReservedHotbar(sender, reserve);
    }
}
