// Stand-in for DragonMineZ's com.dragonminez.common.network.S2C.OpenQuestNPCDialogueS2C (DragonMineZ can't be had here).
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.quest.QuestService;

/** Opens a quest NPC dialogue with the quests the NPC offers, on the recipient's client. */
public class OpenQuestNPCDialogueS2C implements com.dragonminez.common.network.ClientboundSync {
    private final String npcId;
    private final QuestService.NPCQuestOptions options;
    private final boolean allowQuests;
    private final boolean disliked;
    private final int entityId;

    public OpenQuestNPCDialogueS2C(String npcId, QuestService.NPCQuestOptions options, boolean allowQuests, boolean disliked, int entityId) {
        this.npcId = npcId;
        this.options = options;
        this.allowQuests = allowQuests;
        this.disliked = disliked;
        this.entityId = entityId;
    }

    public String npcId() { return npcId; }
    public QuestService.NPCQuestOptions options() { return options; }
    public boolean allowQuests() { return allowQuests; }
    public boolean disliked() { return disliked; }
    public int entityId() { return entityId; }

    @Override
    public void applyOnClient() {
        net.minecraft.client.Minecraft.m_91087_().m_91152_(new com.dragonminez.client.gui.quest.QuestNPCDialogueScreen(this));
    }

    @Override
    public boolean forThisClientOnly() { return true; }
}
