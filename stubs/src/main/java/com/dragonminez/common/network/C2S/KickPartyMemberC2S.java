// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.KickPartyMemberC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

/** The leader removes a member. */
public class KickPartyMemberC2S implements ServerboundMessage {
    private final UUID target;

    public KickPartyMemberC2S(UUID target) {
        this.target = target;
    }

    public UUID target() { return target; }

    @Override
    public void handle(ServerPlayer sender) {
        if (!com.dragonminez.common.quest.PartyManager.isPartyLeader(sender)) return;
        var other = sender.m_20194_() == null ? null : sender.m_20194_().m_6846_().m_11259_(target);
        if (other == null || !com.dragonminez.common.quest.PartyManager.areInSameParty(sender, other)) return;
        var members = com.dragonminez.common.quest.PartyManager.getAllPartyMembers(sender);
        com.dragonminez.common.quest.PartyManager.leaveParty(other);
        members.forEach(com.dragonminez.common.network.S2C.StatsSyncS2C::sendRequested);
    }
}
