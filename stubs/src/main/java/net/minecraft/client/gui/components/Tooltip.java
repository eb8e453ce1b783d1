// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.Tooltip (Minecraft can't be had here).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The text a widget shows when hovered. */
public class Tooltip {
    private final Component message;
    private final Component narration;

    private Tooltip(Component message, Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message, message);
    }

    public static Tooltip m_257550_(Component message) {
        return create(message);
    }

    public static Tooltip create(Component message, Component narration) {
        return new Tooltip(message, narration);
    }

    public Component message() {
        return this.message;
    }

    public Component narration() {
        return this.narration;
    }
}
