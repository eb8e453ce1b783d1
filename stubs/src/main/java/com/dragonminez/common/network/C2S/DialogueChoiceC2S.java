// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.DialogueChoiceC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Picks an answer in an NPC dialogue. */
public class DialogueChoiceC2S implements ServerboundMessage {
    private final String npcId;
    private final int entityId;
    private final String nodeId;
    private final int choice;

    public DialogueChoiceC2S(String npcId, int entityId, String nodeId, int choice) {
        this.npcId = npcId;
        this.entityId = entityId;
        this.nodeId = nodeId;
        this.choice = choice;
    }

    public String npcId() { return npcId; }
    public int entityId() { return entityId; }
    public String nodeId() { return nodeId; }
    public int choice() { return choice; }

    @Override
    public void handle(ServerPlayer sender) {
        com.dragonminez.common.dialogue.DialogueService.handleChoice(sender, npcId, entityId, nodeId, choice);
    }
}
