// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.LeavePartyC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Leaves the party. */
public class LeavePartyC2S implements ServerboundMessage {
    public LeavePartyC2S() {
    }


    @Override
    public void handle(ServerPlayer sender) {
        var members = com.dragonminez.common.quest.PartyManager.getAllPartyMembers(sender);
        com.dragonminez.common.quest.PartyManager.leaveParty(sender);
        members.forEach(com.dragonminez.common.network.S2C.StatsSyncS2C::sendRequested);
    }
}
