// Stand-in for Mojang Brigadier's com.mojang.brigadier.context.ParsedCommandNode (Brigadier can't be had here).
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node the input went through, with the part of the input it read. */
public class ParsedCommandNode<S> {
    private final CommandNode<S> node;
    private final StringRange range;

    public ParsedCommandNode(CommandNode<S> node, StringRange range) {
        this.node = node;
        this.range = range;
    }

    public CommandNode<S> getNode() {
        return node;
    }

    public StringRange getRange() {
        return range;
    }

    @Override
    public String toString() {
        return node + "@" + range;
    }
}
