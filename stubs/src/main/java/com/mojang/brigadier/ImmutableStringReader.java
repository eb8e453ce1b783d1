// Stand-in for Mojang Brigadier's com.mojang.brigadier.ImmutableStringReader (Brigadier can't be had here).
package com.mojang.brigadier;

/** Read-only view of a StringReader. */
public interface ImmutableStringReader {
    String getString();

    int getRemainingLength();

    int getTotalLength();

    int getCursor();

    String getRead();

    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    char peek();

    char peek(int offset);
}
