// Stand-in for DragonMineZ's com.dragonminez.client.gui.quest.QuestNPCDialogueScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui.quest;

import com.dragonminez.client.gui.character.util.ScaledScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** The dialogue panel of a quest NPC, with its buttons. */
public class QuestNPCDialogueScreen extends ScaledScreen {
    public static final int PANEL_WIDTH = 260;
    public static final int PANEL_HEIGHT = 150;

    private final String npcId;
    private final int entityId;
    private int panelX;
    private int panelY;
    private int panelW;

    public QuestNPCDialogueScreen(String npcId, int entityId) {
        super(Component.m_237115_("entity.dragonminez." + npcId));
        this.npcId = npcId;
        this.entityId = entityId;
    }

    public String npcId() { return npcId; }

    public int entityId() { return entityId; }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        panelW = Math.min(PANEL_WIDTH, getUiWidth() - 20);
        panelX = (getUiWidth() - panelW) / 2;
        panelY = (getUiHeight() - PANEL_HEIGHT) / 2;
        initButtons();
    }

    /** The panel's own buttons; the stand-in has none. */
    private void initButtons() {
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280614_(this.f_96547_, this.m_96636_(), panelX + 8, panelY + 8, 0xFFFFFF, false);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
