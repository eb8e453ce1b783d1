// Stand-in for DragonMineZ's com.dragonminez.common.dialogue.DialogueTree (DragonMineZ can't be had here).
package com.dragonminez.common.dialogue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An NPC's dialogue: nodes by id, a start node, and choices leading between nodes. */
public class DialogueTree {
    /** One answer the player may pick. */
    public static class DialogueChoice {
        private final String text;
        private final String gotoNodeId;
        private final List<String> conditions;
        private final List<DialogueAction> actions;

        public DialogueChoice(String text, String gotoNodeId, List<String> conditions, List<DialogueAction> actions) {
            this.text = text;
            this.gotoNodeId = gotoNodeId;
            this.conditions = conditions;
            this.actions = actions == null ? new ArrayList<>() : actions;
        }

        public String getText() { return text; }
        public String getGotoNodeId() { return gotoNodeId; }
        public List<String> getConditions() { return conditions; }
        public List<DialogueAction> getActions() { return actions; }
    }

    /** One thing the NPC says, with the answers. */
    public static class DialogueNode {
        private final String id;
        private final String text;
        private final List<DialogueChoice> choices;

        public DialogueNode(String id, String text, List<DialogueChoice> choices) {
            this.id = id;
            this.text = text;
            this.choices = choices == null ? new ArrayList<>() : choices;
        }

        public String getId() { return id; }
        public String getText() { return text; }
        public List<DialogueChoice> getChoices() { return choices; }
    }

    private final String npcId;
    private final String startNodeId;
    private final Map<String, DialogueNode> nodes = new LinkedHashMap<>();

    public DialogueTree(String npcId, String startNodeId) {
        this.npcId = npcId;
        this.startNodeId = startNodeId;
    }

    public DialogueTree(String npcId, String startNodeId, Map<String, DialogueNode> nodes) {
        this(npcId, startNodeId);
        if (nodes != null) this.nodes.putAll(nodes);
    }

    public String getNpcId() { return npcId; }
    public String getStartNodeId() { return startNodeId; }
    public Map<String, DialogueNode> getNodes() { return nodes; }
    public DialogueNode getNode(String id) { return id == null ? null : nodes.get(id); }
    public void addNode(DialogueNode node) { nodes.put(node.getId(), node); }
}
