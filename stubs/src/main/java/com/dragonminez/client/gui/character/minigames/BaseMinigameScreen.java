// Stand-in for DragonMineZ's com.dragonminez.client.gui.character.minigames.BaseMinigameScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui.character.minigames;

import com.dragonminez.common.training.MinigameOrigin;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A training minigame screen, keeping its score. */
public class BaseMinigameScreen extends Screen {
    private final String game;
    private final MinigameOrigin origin;
    private int score;

    protected BaseMinigameScreen(String game, MinigameOrigin origin) {
        super(Component.m_237115_("gui.dragonminez.minigame." + game));
        this.game = game;
        this.origin = origin;
    }

    /** The screen of the named minigame, started from the given place. */
    public static BaseMinigameScreen create(String game, MinigameOrigin origin) {
        return new BaseMinigameScreen(game, origin);
    }

    public String game() { return game; }

    public MinigameOrigin origin() { return origin; }

    public int score() { return score; }

    public void addScore(int points) { score += points; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 8, 0xFFFFFF);
        g.m_280614_(this.f_96547_, Component.m_237113_("Score: " + score), 10, 24, 0xFFFFFF, false);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
