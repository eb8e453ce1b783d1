// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.contents.KeybindContents (Minecraft can't be had here).
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;

/** The name of a key binding; shown as the binding's translated name (or its id). */
public record KeybindContents(String name) implements ComponentContents {
    @Override
    public String text() {
        return Language.m_128107_().getOrDefault(name);
    }
}
