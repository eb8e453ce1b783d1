// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.InstantTransmissionTravelC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Instant transmission to a remembered master. */
public class InstantTransmissionTravelC2S implements ServerboundMessage {
    private final String destinationId;

    public InstantTransmissionTravelC2S(String destinationId) {
        this.destinationId = destinationId;
    }

    public String destinationId() { return destinationId; }

    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        var master = data.getCharacter().getInteractedMasters().get(destinationId);
        if (master == null || master.getPos() == null) return;
        com.dragonminez.common.util.ITTeleportHelper.applyTeleportCooldown(sender, data);
        sender.m_6021_(master.getPos().m_123341_() + 0.5, master.getPos().m_123342_(), master.getPos().m_123343_() + 0.5);
    }
}
