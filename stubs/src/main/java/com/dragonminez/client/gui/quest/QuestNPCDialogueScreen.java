// Stand-in for DragonMineZ's com.dragonminez.client.gui.quest.QuestNPCDialogueScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui.quest;

import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.client.gui.dialogue.NpcDialogueContent;
import com.dragonminez.common.network.C2S.ClaimQuestRewardC2S;
import com.dragonminez.common.network.C2S.NPCActionC2S;
import com.dragonminez.common.network.C2S.QuestActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.OpenQuestNPCDialogueS2C;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The dialogue panel of a quest NPC, with its buttons: the quests he offers (accepted here) and those
 * ready to hand in, a master's skills (his shop, a service the server carries out) unless he only talks
 * or dislikes the player, and leave.
 */
public class QuestNPCDialogueScreen extends ScaledScreen {
    public static final int PANEL_WIDTH = 260;
    public static final int PANEL_HEIGHT = 150;

    private final String npcId;
    private final int entityId;
    private final OpenQuestNPCDialogueS2C offer;
    private int panelX;
    private int panelY;
    private int panelW;
    private int rowY;

    public QuestNPCDialogueScreen(String npcId, int entityId) {
        this(npcId, entityId, null);
    }

    /** The panel the server's message opens. */
    public QuestNPCDialogueScreen(OpenQuestNPCDialogueS2C offer) {
        this(offer.npcId(), offer.entityId(), offer);
    }

    private QuestNPCDialogueScreen(String npcId, int entityId, OpenQuestNPCDialogueS2C offer) {
        super(Component.m_237115_("entity.dragonminez." + npcId));
        this.npcId = npcId;
        this.entityId = entityId;
        this.offer = offer;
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

    /** The panel's own buttons, one row each inside the panel. */
    private void initButtons() {
        rowY = panelY + 24;
        if (offer != null && offer.allowQuests() && offer.options() != null) {
            for (String key : offer.options().available())
                row(questName(key), () -> NetworkHandler.sendToServer(new QuestActionC2S(QuestActionC2S.ActionType.START, key, "")));
            for (String key : offer.options().readyToTurnIn())
                row(questName(key), () -> NetworkHandler.sendToServer(new ClaimQuestRewardC2S(key)));
        }
        boolean master = ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation("dragonminez", "master_" + npcId));
        if (master && !NpcDialogueContent.textOnly(npcId) && (offer == null || !offer.disliked()))
            row(Component.m_237115_("gui.dragonminez.npc.skills"), () -> NetworkHandler.sendToServer(new NPCActionC2S(npcId, entityId, "buy")));
        row(Component.m_237115_("gui.dragonminez.dialogue.leave"), () -> { });
    }

    /** A button that does its part and closes the panel, unless its part opened another screen. */
    private void row(Component label, Runnable action) {
        m_142416_(Button.m_253074_(label, b -> {
            action.run();
            if (this.f_96541_ != null && this.f_96541_.f_91080_ == this) m_7379_();
        }).m_252987_(panelX + 8, rowY, panelW - 16, 14).m_253136_());
        rowY += 16;
    }

    private static Component questName(String key) {
        Quest quest = QuestRegistry.getClientQuest(key);
        return quest != null && quest.getTitle() != null && !quest.getTitle().isEmpty()
                ? Component.m_237115_(quest.getTitle()) : Component.m_237113_(key);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280614_(this.f_96547_, this.m_96636_(), panelX + 8, panelY + 8, 0xFFFFFF, false);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
