// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.RejectPartyInviteC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

/** Turns down a party invite (the newest when no party is named). */
public class RejectPartyInviteC2S implements ServerboundMessage {
    private final UUID partyId;

    public RejectPartyInviteC2S() {
        this.partyId = null;
    }

    public RejectPartyInviteC2S(UUID partyId) {
        this.partyId = partyId;
    }

    public UUID partyId() { return partyId; }

    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        var invite = partyId != null ? null : data.getPlayerQuestData().getPendingPartyInviteData();
        UUID id = partyId != null ? partyId : invite == null ? null : invite.getPartyId();
        if (id != null) data.getPlayerQuestData().removePartyInvite(id);
        com.dragonminez.common.network.S2C.StatsSyncS2C.sendRequested(sender);
    }
}
