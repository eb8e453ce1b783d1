// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.InstantTransmissionTravelToPlayerC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

/** Instant transmission to another player. */
public class InstantTransmissionTravelToPlayerC2S implements ServerboundMessage {
    private final UUID target;

    public InstantTransmissionTravelToPlayerC2S(UUID target) {
        this.target = target;
    }

    public UUID target() { return target; }

    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        var other = sender.m_20194_() == null ? null : sender.m_20194_().m_6846_().m_11259_(target);
        if (other == null) return;
        com.dragonminez.common.util.ITTeleportHelper.applyTeleportCooldown(sender, data);
        sender.m_6021_(other.m_20185_(), other.m_20186_(), other.m_20189_());
    }
}
