// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.DeleteTechniqueC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Forgets a technique. */
public class DeleteTechniqueC2S implements ServerboundMessage {
    private final String techniqueId;

    public DeleteTechniqueC2S(String techniqueId) {
        this.techniqueId = techniqueId;
    }

    public String techniqueId() { return techniqueId; }

    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        data.getTechniques().remove(techniqueId);
        com.dragonminez.common.network.S2C.StatsSyncS2C.sendRequested(sender);
    }
}
