// Stand-in for DragonMineZ's com.dragonminez.client.gui.character.minigames.BaseMinigameScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui.character.minigames;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.ServerboundMessage;
import com.dragonminez.common.training.MinigameLogic;
import com.dragonminez.common.training.MinigameOrigin;
import com.dragonminez.common.training.MinigameSessionManager;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A training minigame screen: the level's target and a button for each of the targets; a pick goes
 * to the server, which judges it and sends back the levels cleared, the mistakes and the next
 * target. Opened from the menu it asks the server to start the game; Escape leaves the game.
 */
public class BaseMinigameScreen extends Screen {
    private final String game;
    private final MinigameOrigin origin;
    private int score;
    private int mistakes;
    private int target;
    private boolean started;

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

    /** What the server judged: levels cleared, mistakes and the next level's target. */
    public void show(int levels, int mistakes, int target) {
        this.score = levels;
        this.mistakes = mistakes;
        this.target = target;
    }

    @Override
    protected void m_7856_() {
        for (int i = 1; i <= MinigameLogic.CHOICES; i++) {
            int choice = i;
            m_142416_(Button.m_253074_(Component.m_237113_(String.valueOf(i)), b -> NetworkHandler.sendToServer(
                    (ServerboundMessage) sender -> MinigameSessionManager.answer(sender, choice))).m_252987_(10 + 30 * (i - 1), 60, 24, 20).m_253136_());
        }
        if (!started && origin == MinigameOrigin.MENU) {
            NetworkHandler.sendToServer((ServerboundMessage) sender -> MinigameSessionManager.startMenuSession(sender, game));
        }
        started = true;
    }

    /** Escape leaves the game: the server ends it with what was cleared. */
    @Override
    public void m_7379_() {
        NetworkHandler.sendToServer((ServerboundMessage) MinigameSessionManager::finish);
        super.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 8, 0xFFFFFF);
        g.m_280614_(this.f_96547_, Component.m_237113_("Score: " + score), 10, 24, 0xFFFFFF, false);
        g.m_280614_(this.f_96547_, Component.m_237113_("Mistakes: " + mistakes + "/" + MinigameLogic.MISTAKES), 10, 34, 0xFFFFFF, false);
        if (target > 0) g.m_280614_(this.f_96547_, Component.m_237113_("Target: " + target), 10, 44, 0xFFFFFF, false);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
