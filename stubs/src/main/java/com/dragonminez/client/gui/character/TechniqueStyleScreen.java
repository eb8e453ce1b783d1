// Stand-in for DragonMineZ's com.dragonminez.client.gui.character.TechniqueStyleScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui.character;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Chooses the look of the player's techniques; closing returns to the parent screen. */
public class TechniqueStyleScreen extends Screen {
    private final Screen parent;
    private String style = "default";

    public TechniqueStyleScreen(Screen parent) {
        super(Component.m_237115_("gui.dragonminez.technique_style.title"));
        this.parent = parent;
    }

    public String style() { return style; }

    public void setStyle(String style) { this.style = style; }

    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 8, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
