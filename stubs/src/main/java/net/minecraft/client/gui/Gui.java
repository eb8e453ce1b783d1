// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Gui (Minecraft can't be had here).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;

/** The in-game HUD: chat and boss bars. */
public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat;
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();

    /**
     * Holds only chat and boss bars; Minecraft's Gui also draws and ticks the HUD.
     */
    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
    }

    public ChatComponent getChat() {
        return this.chat;
    }

    public ChatComponent m_93076_() {
        return getChat();
    }

    public BossHealthOverlay getBossOverlay() {
        return this.bossOverlay;
    }

    public BossHealthOverlay m_93090_() {
        return getBossOverlay();
    }
}
