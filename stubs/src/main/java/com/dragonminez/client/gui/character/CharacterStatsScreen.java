// Stand-in for DragonMineZ's com.dragonminez.client.gui.character.CharacterStatsScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.util.TextUtil;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** DragonMineZ's character stats page: level, stats and the training point multiplier. */
public class CharacterStatsScreen extends BaseMenuScreen {
    private StatsData statsData;

    public CharacterStatsScreen() {
        super(Component.m_237115_("gui.dragonminez.character_stats.title"));
    }

    @Override
    protected void m_7856_() {
        statsData = this.f_96541_ == null || this.f_96541_.f_91074_ == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, this.f_96541_.f_91074_).orElse(null);
        super.m_7856_();
    }

    public StatsData statsData() {
        return statsData;
    }

    private void renderStatsInfo(GuiGraphics g, int x, int y) {
        if (statsData == null) return;
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.dragonminez.character_stats.level")
                .m_130946_(": " + statsData.getLevel()), x, y, 0xFFFFFF, false);
    }

    private void renderTpMultiplierInfo(GuiGraphics g, int mouseX, int mouseY) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_("gui.dragonminez.character_stats.tp_multiplier.desc"));
        TextUtil.renderAdvancedTooltip(g, this.f_96547_, mouseX, mouseY, getUiWidth(), getUiHeight(),
                Component.m_237115_("gui.dragonminez.character_stats.tp_multiplier"), lines, new ArrayList<>(), 0xFFD700);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 8, 0xFFFFFF);
        // Only the level line is drawn in this stub; the other stats and the training point
        // multiplier tooltip never appear, because nothing here calls renderTpMultiplierInfo.
        renderStatsInfo(g, 10, 24);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
