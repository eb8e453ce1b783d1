// Stand-in for DragonMineZ's com.dragonminez.client.gui.dialogue.NpcDialogueScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui.dialogue;

import com.dragonminez.common.network.C2S.DialogueChoiceC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.OpenDialogueNodeS2C;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** The NPC dialogue window: the speaking NPC, the current node's text and its answers, which a click picks. */
public class NpcDialogueScreen extends Screen {
    private final String npcId;
    private final int entityId;
    private final int trackColor;
    private boolean masterNpc;
    private boolean npcDisliked;
    private OpenDialogueNodeS2C node;
    private NpcDialogueContent content;
    /** The root's answers, while no node is shown. */
    private List<DialogueOption> root = List.of();

    public NpcDialogueScreen(String npcId, int entityId) {
        super(Component.m_237113_(npcId == null ? "" : npcId));
        this.npcId = npcId;
        this.entityId = entityId;
        this.trackColor = 0xFF16241A;
    }

    /** An NPC's dialogue at its root: a master's, or one who dislikes the player. */
    public static NpcDialogueScreen root(String npcId, int entityId, boolean masterNpc, boolean npcDisliked) {
        NpcDialogueScreen screen = new NpcDialogueScreen(npcId, entityId);
        screen.masterNpc = masterNpc;
        screen.npcDisliked = npcDisliked;
        return screen;
    }

    /** Shows a dialogue node: advances the open window of the same NPC, or opens a new one. */
    public static void handleNode(OpenDialogueNodeS2C packet) {
        Minecraft mc = Minecraft.m_91087_();
        NpcDialogueScreen screen = mc.f_91080_ instanceof NpcDialogueScreen open && open.entityId == packet.entityId()
                && open.npcId.equals(packet.npcId()) ? open : new NpcDialogueScreen(packet.npcId(), packet.entityId());
        screen.node = packet;
        if (mc.f_91080_ != screen) mc.m_91152_(screen);
    }

    public String npcId() { return npcId; }

    public int entityId() { return entityId; }

    public OpenDialogueNodeS2C node() { return node; }

    public NpcDialogueContent content() {
        if (content == null) content = new NpcDialogueContent(this, npcId, masterNpc, npcDisliked);
        return content;
    }

    /** The speaker's name: the NPC entity's name while it is loaded, else the NPC id. */
    private Component npcName() {
        Minecraft mc = Minecraft.m_91087_();
        Entity npc = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(entityId);
        return npc != null ? npc.m_7755_() : Component.m_237113_(npcId == null ? "" : npcId);
    }

    /** The portrait's backing: the dialogue green under the alpha it is drawn with (opaque; this window does not fade). */
    private void renderPortrait(GuiGraphics g, int x, int y, int size) {
        int alpha = 0xFF;
        g.m_280509_(x, y, x + size, y + size, alpha << 24 | 0x050B06);
    }

    /** Opened without a node, the window shows the root's answers. */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (node == null) root = content().rootOptions();
    }

    /**
     * A click on an answer sends it to the server, which shows the node it leads to or ends the dialogue;
     * at the root, the clicked answer does its own work.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int i = (int) Math.floor((mouseY - 40) / 12);
        if (node != null) {
            if (mouseX >= 50 && mouseY >= 40 && i < node.options().size()) {
                NetworkHandler.sendToServer(new DialogueChoiceC2S(npcId, entityId, node.nodeId(), node.optionIndices().get(i)));
                return true;
            }
        } else if (mouseX >= 50 && mouseY >= 40 && i < root.size()) {
            root.get(i).choose();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderPortrait(g, 10, 10, 32);
        g.m_280614_(this.f_96547_, npcName(), 50, 10, 0xFFFFFF, false);
        if (node != null) {
            g.m_280614_(this.f_96547_, Component.m_237113_(node.text()), 50, 24, 0xFFFFFF, false);
            List<String> options = node.options();
            for (int i = 0; i < options.size(); i++)
                g.m_280614_(this.f_96547_, Component.m_237113_((i + 1) + ". " + options.get(i)), 50, 40 + i * 12, trackColor & 0xFFFFFF | 0xA0A0A0, false);
        } else {
            for (int i = 0; i < root.size(); i++)
                g.m_280614_(this.f_96547_, Component.m_237113_((i + 1) + ". ").m_7220_(root.get(i).label()), 50, 40 + i * 12, trackColor & 0xFFFFFF | 0xA0A0A0, false);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
