// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.ChatComponent (Minecraft can't be had here).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The chat: keeps each message and prints it ("[chat] text") on standard output. */
public class ChatComponent {
    private final Minecraft minecraft;
    private final List<Component> messages = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addMessage(Component message) {
        this.messages.add(message);
        System.out.println("[chat] " + message.getString());
    }

    public void m_93785_(Component message) {
        addMessage(message);
    }

    public List<Component> messages() {
        return Collections.unmodifiableList(this.messages);
    }

    public void clearMessages() {
        this.messages.clear();
    }
}
