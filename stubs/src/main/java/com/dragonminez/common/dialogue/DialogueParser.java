// Stand-in for DragonMineZ's com.dragonminez.common.dialogue.DialogueParser (DragonMineZ can't be had here).
package com.dragonminez.common.dialogue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads a dialogue tree: {"npcId", "startNode" (or "start"), "nodes": {id: node} or [node]}; a node has
 * "id", "text", "choices": [{"text", "goto" (or "next"), "conditions": [...], "actions": [{"type", "value"}]}].
 */
public final class DialogueParser {
    private DialogueParser() {
    }

    /** The tree, or null when the JSON lacks an npc id or nodes. */
    public static DialogueTree parse(JsonObject json, String source) {
        if (json == null || !json.has("npcId") || !json.has("nodes")) {
            System.out.println("[DragonMineZ] dialogue " + source + " has no npcId or nodes");
            return null;
        }
        String start = str(json, "startNode", str(json, "start", null));
        DialogueTree tree = new DialogueTree(json.get("npcId").getAsString(), start);
        JsonElement nodes = json.get("nodes");
        if (nodes.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : nodes.getAsJsonObject().entrySet()) {
                if (e.getValue().isJsonObject()) tree.addNode(node(e.getKey(), e.getValue().getAsJsonObject()));
            }
        } else if (nodes.isJsonArray()) {
            for (JsonElement e : nodes.getAsJsonArray()) {
                if (e.isJsonObject()) tree.addNode(node(str(e.getAsJsonObject(), "id", ""), e.getAsJsonObject()));
            }
        }
        if (start == null && !tree.getNodes().isEmpty()) tree = copyWithStart(tree, tree.getNodes().keySet().iterator().next());
        return tree;
    }

    private static DialogueTree copyWithStart(DialogueTree t, String start) {
        DialogueTree out = new DialogueTree(t.getNpcId(), start);
        t.getNodes().values().forEach(out::addNode);
        return out;
    }

    private static DialogueTree.DialogueNode node(String id, JsonObject o) {
        List<DialogueTree.DialogueChoice> choices = new ArrayList<>();
        if (o.has("choices") && o.get("choices").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("choices")) {
                if (!e.isJsonObject()) continue;
                JsonObject c = e.getAsJsonObject();
                List<String> conditions = null;
                if (c.has("conditions") && c.get("conditions").isJsonArray()) {
                    conditions = new ArrayList<>();
                    for (JsonElement x : c.getAsJsonArray("conditions")) conditions.add(x.isJsonPrimitive() ? x.getAsString() : x.toString());
                }
                List<DialogueAction> actions = new ArrayList<>();
                if (c.has("actions") && c.get("actions").isJsonArray()) {
                    for (JsonElement x : c.getAsJsonArray("actions")) {
                        if (!x.isJsonObject()) continue;
                        try {
                            actions.add(new DialogueAction(DialogueAction.Type.valueOf(str(x.getAsJsonObject(), "type", "").toUpperCase(Locale.ROOT)),
                                    str(x.getAsJsonObject(), "value", "")));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
                choices.add(new DialogueTree.DialogueChoice(str(c, "text", ""), str(c, "goto", str(c, "next", null)), conditions, actions));
            }
        }
        return new DialogueTree.DialogueNode(id, str(o, "text", ""), choices);
    }

    private static String str(JsonObject o, String key, String fallback) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : fallback;
    }

}
