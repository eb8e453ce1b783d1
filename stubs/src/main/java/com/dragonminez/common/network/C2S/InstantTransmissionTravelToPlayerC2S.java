// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.InstantTransmissionTravelToPlayerC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

/** Instant transmission to another player. */
public class InstantTransmissionTravelToPlayerC2S implements ServerboundMessage {
    private final UUID targetId;

    public InstantTransmissionTravelToPlayerC2S(UUID targetId) {
        this.targetId = targetId;
    }

    public UUID targetId() { return targetId; }

    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        var other = sender.m_20194_() == null ? null : sender.m_20194_().m_6846_().m_11259_(targetId);
        if (other == null) return;
        String refused = com.dragonminez.common.util.ITTeleportHelper.transmit(sender, data,
                other.m_9236_().m_46472_().m_135782_().toString(), other.m_20183_());
        if (refused != null) sender.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.dragonminez.instant_transmission." + refused), true);
    }
}
