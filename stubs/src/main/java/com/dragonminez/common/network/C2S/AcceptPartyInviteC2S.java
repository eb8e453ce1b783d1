// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.AcceptPartyInviteC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

/** Accepts the pending party invite (confirmed when the party is harder). */
public class AcceptPartyInviteC2S implements ServerboundMessage {
    private final boolean confirmed;
    private final UUID partyId;

    public AcceptPartyInviteC2S() {
        this.confirmed = false;
        this.partyId = null;
    }

    public AcceptPartyInviteC2S(boolean confirmed) {
        this.confirmed = confirmed;
        this.partyId = null;
    }

    public AcceptPartyInviteC2S(boolean confirmed, UUID partyId) {
        this.confirmed = confirmed;
        this.partyId = partyId;
    }

    public boolean confirmed() { return confirmed; }
    public UUID partyId() { return partyId; }

    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        var invite = data.getPlayerQuestData().getPendingPartyInviteData();
        if (invite == null || partyId != null && !partyId.equals(invite.getPartyId())) return;
        var inviter = sender.m_20194_() == null ? null : sender.m_20194_().m_6846_().m_11259_(invite.getInviterId());
        if (inviter != null) com.dragonminez.common.quest.PartyManager.addMember(inviter, sender);
        data.getPlayerQuestData().removePartyInvite(invite.getPartyId());
        com.dragonminez.common.quest.PartyManager.getAllPartyMembers(sender).forEach(com.dragonminez.common.network.S2C.StatsSyncS2C::sendRequested);
    }
}
