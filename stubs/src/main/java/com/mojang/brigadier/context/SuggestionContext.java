// Stand-in for Mojang Brigadier's com.mojang.brigadier.context.SuggestionContext (Brigadier can't be had here).
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** The node whose children are offered at a cursor, and where the offered text starts. */
public class SuggestionContext<S> {
    public final CommandNode<S> parent;
    public final int startPos;

    public SuggestionContext(CommandNode<S> parent, int startPos) {
        this.parent = parent;
        this.startPos = startPos;
    }
}
