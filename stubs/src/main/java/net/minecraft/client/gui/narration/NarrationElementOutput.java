// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.narration.NarrationElementOutput (Minecraft can't be had here).
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Where a widget puts what a narrator would read. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);

    default void m_169146_(NarratedElementType type, Component contents) {
        add(type, contents);
    }
}
