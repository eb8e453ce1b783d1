// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.DeleteMasterC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Forgets a remembered master. */
public class DeleteMasterC2S implements ServerboundMessage {
    private final String masterId;

    public DeleteMasterC2S(String masterId) {
        this.masterId = masterId;
    }

    public String masterId() { return masterId; }

    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        data.getCharacter().removeInteractedMaster(masterId);
        com.dragonminez.common.network.S2C.StatsSyncS2C.sendRequested(sender);
    }
}
