// Stand-in for DragonMineZ's com.dragonminez.common.network.S2C.OpenDialogueNodeS2C (DragonMineZ can't be had here).
package com.dragonminez.common.network.S2C;

import java.util.List;

/** Opens (or advances) an NPC dialogue window on the client: the node's text and its answer options. */
public class OpenDialogueNodeS2C implements com.dragonminez.common.network.ClientboundSync {
    private final String npcId;
    private final int entityId;
    private final String nodeId;
    private final String text;
    private final List<String> options;
    private final List<Integer> optionIndices;

    public OpenDialogueNodeS2C(String npcId, int entityId, String nodeId, String text, List<String> options, List<Integer> optionIndices) {
        this.npcId = npcId;
        this.entityId = entityId;
        this.nodeId = nodeId;
        this.text = text;
        this.options = options == null ? List.of() : List.copyOf(options);
        this.optionIndices = optionIndices == null ? List.of() : List.copyOf(optionIndices);
    }

    public String npcId() { return npcId; }

    public int entityId() { return entityId; }

    public String nodeId() { return nodeId; }

    public String text() { return text; }

    public List<String> options() { return options; }

    public List<Integer> optionIndices() { return optionIndices; }

    @Override
    public void applyOnClient() {
        com.dragonminez.client.gui.dialogue.NpcDialogueScreen.handleNode(this);
    }

    @Override
    public boolean forThisClientOnly() { return true; }
}
