// Stand-in for DragonMineZ's com.dragonminez.client.gui.hair.HairEditorScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui.hair;

import com.dragonminez.common.stats.character.Character;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Edits a character's hair; closing returns to the parent screen. */
public class HairEditorScreen extends Screen {
    private final Screen parent;
    private final Character character;

    public HairEditorScreen(Screen parent, Character character) {
        super(Component.m_237115_("gui.dragonminez.hair_editor.title"));
        this.parent = parent;
        this.character = character;
    }

    public Character character() { return character; }

    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 8, 0xFFFFFF);
        if (character != null)
            g.m_280614_(this.f_96547_, Component.m_237113_("Hair colour: " + character.getHairColor()), 10, 24, 0xFFFFFF, false);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
