// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.contents.LiteralContents (Minecraft can't be had here).
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** Fixed text. */
public record LiteralContents(String f_237368_) implements ComponentContents {
    @Override
    public String text() {
        return f_237368_;
    }

    @Override
    public String toString() {
        return "literal{" + f_237368_ + "}";
    }
}
