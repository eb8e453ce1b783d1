// Stand-in for DragonMineZ's com.dragonminez.common.dialogue.DialogueService (DragonMineZ can't be had here).
package com.dragonminez.common.dialogue;

import java.util.ArrayList;
import java.util.List;

import com.dragonminez.client.gui.dialogue.NpcDialogueScreen;
import com.dragonminez.common.network.ClientboundSync;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.OpenDialogueNodeS2C;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.LocalConnection;

/** Opens NPC dialogues and carries out the player's choices. */
public final class DialogueService {
    private DialogueService() {
    }

    /** Opens the NPC's dialogue at its start node; false when the NPC has none. */
    public static boolean openDialogue(ServerPlayer player, String npcId, int entityId) {
        DialogueTree tree = DialogueRegistry.getTree(npcId);
        if (tree == null || tree.getNode(tree.getStartNodeId()) == null) return false;
        send(player, tree, tree.getNode(tree.getStartNodeId()), entityId);
        return true;
    }

    private static void send(ServerPlayer player, DialogueTree tree, DialogueTree.DialogueNode node, int entityId) {
        List<String> options = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < node.getChoices().size(); i++) {
            options.add(node.getChoices().get(i).getText());
            indices.add(i);
        }
        NetworkHandler.sendToPlayer(new OpenDialogueNodeS2C(tree.getNpcId(), entityId, node.getId(), node.getText(), options, indices), player);
    }

    /** Runs the picked choice's actions, then shows the node it leads to, or ends the dialogue (closes its window). */
    public static void handleChoice(ServerPlayer player, String npcId, int entityId, String nodeId, int choiceIndex) {
        DialogueTree tree = DialogueRegistry.getTree(npcId);
        DialogueTree.DialogueNode node = tree == null ? null : tree.getNode(nodeId);
        if (node == null || choiceIndex < 0 || choiceIndex >= node.getChoices().size()) return;
        DialogueTree.DialogueChoice choice = node.getChoices().get(choiceIndex);
        for (DialogueAction action : choice.getActions()) {
            switch (action.getType()) {
                case COMMAND -> {
                    String line = action.getValue().replace("%player%", player.m_6302_());
                    if (player.m_20194_() != null) player.m_20194_().m_129892_().m_230957_(player.m_20194_().m_129893_(), line);
                }
                case START_QUEST -> {
                    var refused = QuestService.startQuest(player, action.getValue());
                    if (refused != null) player.m_213846_(refused);
                }
                case OPEN_QUESTS -> {
                    var data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
                    NetworkHandler.sendToPlayer(new com.dragonminez.common.network.S2C.OpenQuestNPCDialogueS2C(npcId,
                            QuestService.collectNpcQuestOptions(npcId, data), true, false, entityId), player);
                }
                case OPEN, CLOSE -> System.out.println("[DragonMineZ] dialogue " + npcId + " -> " + action.getType() + " " + action.getValue());
            }
        }
        DialogueTree.DialogueNode next = tree.getNode(choice.getGotoNodeId());
        if (next != null) send(player, tree, next, entityId);
        else if (LocalConnection.handledHere(player)) NetworkHandler.sendToPlayer((ClientboundSync) () -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91080_ instanceof NpcDialogueScreen open && npcId.equals(open.npcId())) open.m_7379_();
        }, player);
    }
}
