// Stand-in for DragonMineZ's com.dragonminez.client.gui.SpacePodScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The space pod's planet choice. */
public class SpacePodScreen extends Screen {
    private String chosenPlanet;

    public SpacePodScreen() {
        super(Component.m_237115_("gui.dragonminez.spacepod.title"));
    }

    public void choose(String planet) {
        chosenPlanet = planet;
    }

    public String chosenPlanet() {
        return chosenPlanet;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 10, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
