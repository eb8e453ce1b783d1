// Stand-in for DragonMineZ's com.dragonminez.client.gui.character.CharacterCustomizationScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui.character;

import com.dragonminez.client.gui.character.util.FormPreview;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** Character creation: race, looks and a form preview of the chosen race. */
public class CharacterCustomizationScreen extends Screen {
    private final Screen parent;
    private String race = "human";
    private FormPreview preview;

    public CharacterCustomizationScreen(Screen parent) {
        super(Component.m_237115_("gui.dragonminez.customization.title"));
        this.parent = parent;
    }

    public void setRace(String race) {
        this.race = race;
        this.preview = null;
    }

    public String race() { return race; }

    /** Shows the selected preview form on the player while the screen draws it. */
    private FormPreview.Snapshot applyPreviewTransformationToPlayer(Player player, int option) {
        if (preview == null) preview = new FormPreview(race);
        preview.select(option);
        return preview.apply(player);
    }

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
