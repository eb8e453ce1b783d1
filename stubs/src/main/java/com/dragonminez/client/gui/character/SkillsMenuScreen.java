// Stand-in for DragonMineZ's com.dragonminez.client.gui.character.SkillsMenuScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.util.TextUtil;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** DragonMineZ's skills page: skill levels and their costs, the form tree, technique import. */
public class SkillsMenuScreen extends BaseMenuScreen {
    /** The answer to the last technique import, set when the server replies. */
    private static Component pendingImportStatusText;
    private static Integer pendingImportStatusColor;
    private static Boolean pendingImportSuccess;

    private StatsData statsData;
    /** The form tree: group name -> shown forms. */
    private final Map<String, List<FormConfig.FormData>> formsTree = new LinkedHashMap<>();

    public SkillsMenuScreen() {
        super(Component.m_237115_("gui.dragonminez.skills.title"));
    }

    /** Keeps the server's answer to a technique import. */
    public static void setImportStatus(Component text, int color, boolean success) {
        pendingImportStatusText = text;
        pendingImportStatusColor = color;
        pendingImportSuccess = success;
    }

    @Override
    protected void m_7856_() {
        statsData = this.f_96541_ == null || this.f_96541_.f_91074_ == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, this.f_96541_.f_91074_).orElse(null);
        buildFormsTree();
        super.m_7856_();
    }

    private void buildFormsTree() {
        formsTree.clear();
        if (statsData == null) return;
        Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(statsData.getCharacter().getRaceName());
        if (groups == null) return;
        for (FormConfig group : groups.values()) formsTree.put(group.getGroupName(), new ArrayList<>(group.getForms().values()));
    }

    public Map<String, List<FormConfig.FormData>> formsTree() {
        return formsTree;
    }

    /** Training points to raise the skill to the target level, or -1 when it cannot be bought. */
    private int getUpgradeCostForTargetLevel(String skillKey, int targetLevel) {
        SkillsConfig.SkillCosts costs = ConfigManager.getSkillsConfig().getSkills().get(skillKey);
        if (costs == null) return -1;
        Integer cost = costs.getCost(targetLevel - 1);
        return cost == null ? -1 : cost;
    }

    private void renderFormsTree(GuiGraphics g, int mouseX, int mouseY) {
        int y = 24;
        for (Map.Entry<String, List<FormConfig.FormData>> e : formsTree.entrySet()) {
            g.m_280614_(this.f_96547_, Component.m_237113_(e.getKey() + " (" + e.getValue().size() + ")"), 10, y, 0xFFFFFF, false);
            y += 12;
        }
        if (!formsTree.isEmpty() && mouseY < 24) {
            TextUtil.renderAdvancedTooltip(g, this.f_96547_, mouseX, mouseY, getUiWidth(), getUiHeight(),
                    this.m_96636_(), new ArrayList<>(), new ArrayList<>(), 0xFFFFFF);
        }
    }

    /** The player model; android forms show only on an upgraded android, so a character in one is drawn upgraded. */
    private void renderPlayerModel(GuiGraphics g, int x, int y, float mouseX, float mouseY, float partialTick) {
        boolean upgrade = statsData != null && !statsData.getStatus().isAndroidUpgraded()
                && "androidforms".equals(statsData.getCharacter().getActiveFormGroup());
        if (upgrade) statsData.getStatus().setAndroidUpgraded(true);
        try {
            renderPlayer(g, x, y, getAdjustedModelScale(60), mouseX, mouseY, partialTick);
        } finally {
            if (upgrade) statsData.getStatus().setAndroidUpgraded(false);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 8, 0xFFFFFF);
        renderPlayerModel(g, getUiWidth() / 2, getUiHeight() - 40, mouseX, mouseY, partialTick);
        renderFormsTree(g, mouseX, mouseY);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
