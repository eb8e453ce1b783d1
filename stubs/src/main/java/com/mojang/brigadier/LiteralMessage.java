// Stand-in for Mojang Brigadier's com.mojang.brigadier.LiteralMessage (Brigadier can't be had here).
package com.mojang.brigadier;

/** A plain text message. */
public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
