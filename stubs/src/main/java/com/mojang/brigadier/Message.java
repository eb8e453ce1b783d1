// Stand-in for Mojang Brigadier's com.mojang.brigadier.Message (Brigadier can't be had here).
package com.mojang.brigadier;

/** A text shown to the user, e.g. an error or a tooltip. */
public interface Message {
    String getString();
}
