// Stand-in for DragonMineZ's com.dragonminez.client.gui.character.MinigamesScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** One of DragonMineZ's character menu pages (minigames). */
public class MinigamesScreen extends BaseMenuScreen {
    public MinigamesScreen() {
        super(Component.m_237115_("gui.dragonminez.minigames.title"));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 8, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
