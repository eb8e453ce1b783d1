// Stand-in for DragonMineZ's com.dragonminez.client.gui.config.HudEditorScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui.config;

import com.dragonminez.client.gui.hud.HudStyle;
import com.dragonminez.client.gui.hud.layout.HudLayout;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Lays out the HUD elements (drag to move); closing returns to the parent screen. */
public class HudEditorScreen extends Screen {
    private final Screen parent;

    public HudEditorScreen(Screen parent) {
        super(Component.m_237115_("gui.dragonminez.hud_editor.title"));
        this.parent = parent;
    }

    public Screen parent() {
        return parent;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        HudLayout.setPreview(true);
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        HudLayout.setPreview(false);
    }

    @Override
    public void m_7379_() {
        HudLayout.setPreview(false);
        if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280614_(this.f_96547_, Component.m_237113_("HUD style: " + HudStyle.current()), 10, 10, 0xFFFFFF, false);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
