// Stand-in for DragonMineZ's com.dragonminez.client.gui.character.TechniqueCreatorScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui.character;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Designs a new ki technique from a draft; closing returns to the parent screen. */
public class TechniqueCreatorScreen extends Screen {
    private final Screen parent;
    private final TechniqueDraft draft;

    public TechniqueCreatorScreen(Screen parent, TechniqueDraft draft) {
        super(Component.m_237115_("gui.dragonminez.technique_creator.title"));
        this.parent = parent;
        this.draft = draft;
    }

    public TechniqueDraft draft() { return draft; }

    public Screen parent() { return parent; }

    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 8, 0xFFFFFF);
        // Only the draft's name and type are shown; this stub has no widgets to edit the draft,
        // and its colour and power are never drawn.
        g.m_280614_(this.f_96547_, Component.m_237113_(draft.getName() + " (" + draft.getType() + ")"), 10, 24, 0xFFFFFF, false);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
