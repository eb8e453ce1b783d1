// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.RequestITTargetsC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ClientboundSync;
import com.dragonminez.common.network.ITTargetEntry;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.ServerboundMessage;
import com.dragonminez.common.util.ITTeleportHelper;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Asks for the instant transmission targets. From the menu's skill level on, the server answers
 * with the party members and the masters met, which the client shows in its Instant Transmission
 * screen; another world is reachable from the cross-dimension level on.
 */
public class RequestITTargetsC2S implements ServerboundMessage {
    /** The Instant Transmission level that opens the targets menu, and the one that reaches other worlds. */
    private static final int MENU_SKILL_LEVEL = 5;
    private static final int CROSS_DIMENSION_SKILL_LEVEL = 10;

    public RequestITTargetsC2S() {
    }


    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        int level = data.getSkills().getSkillLevel("instant_transmission");
        if (level < MENU_SKILL_LEVEL) {
            sender.m_5661_(Component.m_237115_("message.dragonminez.instant_transmission.level"), true);
            return;
        }
        List<ITTargetEntry> targets = new ArrayList<>();
        for (ServerPlayer member : com.dragonminez.common.quest.PartyManager.getAllPartyMembers(sender)) {
            if (member != sender) targets.add(target(sender, level, ITTargetEntry.Type.PARTY, member.m_20149_(), member.m_6302_(),
                    member.m_9236_().m_46472_().m_135782_().toString(), member.m_20183_()));
        }
        for (var master : data.getCharacter().getInteractedMasters().values()) {
            if (master.getPos() != null) targets.add(target(sender, level, ITTargetEntry.Type.MASTER, master.getMasterId(),
                    master.getDisplayName(), master.getDimension(), master.getPos()));
        }
        NetworkHandler.sendToPlayer((ClientboundSync) () -> net.minecraft.client.Minecraft.m_91087_()
                .m_91152_(new com.dragonminez.client.gui.InstantTransmissionScreen(targets, level)), sender);
    }

    private static ITTargetEntry target(ServerPlayer sender, int level, ITTargetEntry.Type type, String id, String name,
            String dimension, BlockPos at) {
        String here = sender.m_9236_().m_46472_().m_135782_().toString();
        double distance = Math.sqrt(sender.m_20238_(net.minecraft.world.phys.Vec3.m_82539_(at)));
        return new ITTargetEntry(type, id, name, dimension, here.equals(dimension) || level >= CROSS_DIMENSION_SKILL_LEVEL,
                ITTeleportHelper.travelKiCost(ITTeleportHelper.BASE_KI_COST, distance, here, dimension));
    }
}
