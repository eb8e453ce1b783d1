// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.ChatScreen (Minecraft can't be had here).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The chat input, opened with its starting text. */
public class ChatScreen extends Screen {
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.m_237115_("chat_screen.title"));
        this.initial = initial;
    }

    public String initialText() {
        return this.initial;
    }
}
