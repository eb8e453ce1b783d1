// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.InstantTransmissionTravelC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Instant transmission to a remembered master. */
public class InstantTransmissionTravelC2S implements ServerboundMessage {
    private final String masterId;

    public InstantTransmissionTravelC2S(String masterId) {
        this.masterId = masterId;
    }

    public String masterId() { return masterId; }

    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        var master = data.getCharacter().getInteractedMasters().get(masterId);
        if (master == null || master.getPos() == null) return;
        String refused = com.dragonminez.common.util.ITTeleportHelper.transmit(sender, data, master.getDimension(), master.getPos());
        if (refused != null) sender.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.dragonminez.instant_transmission." + refused), true);
    }
}
