// Stand-in for Minecraft 1.20.1's net.minecraft.util.FormattedCharSink (Minecraft can't be had here).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Takes styled characters one by one; returning false stops the walk. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, Style style, int codePoint);
}
