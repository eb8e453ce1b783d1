// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.NPCActionC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/**
 * An action with an NPC (talk, train, buy), carried out when an NPC of that id stands within reach:
 * "buy" opens that master's shop, shown by the entity that spoke; the others have no work here.
 */
public class NPCActionC2S implements ServerboundMessage {
    private final String npcId;
    private final int entityId;
    private final String action;

    public NPCActionC2S(String npcId, int entityId, String action) {
        this.npcId = npcId;
        this.entityId = entityId;
        this.action = action;
    }

    public String npcId() { return npcId; }
    public int entityId() { return entityId; }
    public String action() { return action; }

    @Override
    public void handle(ServerPlayer sender) {
        if (!isNpcInRange(sender, npcId)) return;
        if ("buy".equals(action)) com.dragonminez.common.init.entities.MastersEntity.openShop(sender, npcId, entityId);
    }

    /** Whether a quest NPC or master with that id stands within 8 blocks of the player. */
    public static boolean isNpcInRange(ServerPlayer player, String npcId) {
        if (player == null || npcId == null) return false;
        var box = player.m_20191_().m_82400_(8.0);
        for (var e : player.m_9236_().m_45976_(net.minecraft.world.entity.LivingEntity.class, box)) {
            if (npcId.equals(com.dragonminez.common.alignment.NpcDispositionService.resolveNpcKey(e))) return true;
        }
        return false;
    }
}
