// Stand-in for Mojang Brigadier's com.mojang.brigadier.AmbiguityConsumer (Brigadier can't be had here).
package com.mojang.brigadier;

import com.mojang.brigadier.tree.CommandNode;

import java.util.Collection;

/** Told about sibling nodes that accept the same input. */
@FunctionalInterface
public interface AmbiguityConsumer<S> {
    void ambiguous(CommandNode<S> parent, CommandNode<S> child, CommandNode<S> sibling, Collection<String> inputs);
}
