// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.InvitePartyMemberC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

/** Invites a player into the sender's party. */
public class InvitePartyMemberC2S implements ServerboundMessage {
    private final UUID target;

    public InvitePartyMemberC2S(UUID target) {
        this.target = target;
    }

    public UUID target() { return target; }

    @Override
    public void handle(ServerPlayer sender) {
        var other = sender.m_20194_() == null ? null : sender.m_20194_().m_6846_().m_11259_(target);
        if (other == null || other == sender) return;
        var party = com.dragonminez.common.quest.PartyManager.createParty(sender);
        var otherData = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, other).orElse(null);
        var own = com.dragonminez.common.quest.PartyManager.difficultyOf(sender);
        if (otherData != null) otherData.getPlayerQuestData().addPartyInvite(new com.dragonminez.common.quest.PlayerQuestData.PartyInviteData(
                party.getId(), sender.m_20148_(), sender.m_36316_().getName(), own, System.currentTimeMillis() + 60_000L));
        com.dragonminez.common.network.S2C.StatsSyncS2C.sendRequested(sender);
        com.dragonminez.common.network.S2C.StatsSyncS2C.sendRequested(other);
    }
}
