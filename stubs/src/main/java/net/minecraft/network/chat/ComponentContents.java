// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.ComponentContents (Minecraft can't be had here).
package net.minecraft.network.chat;

/** What a component says before its style and siblings: literal text, a translation, a key name. */
public interface ComponentContents {
    /** The plain text of these contents. */
    String text();
}
