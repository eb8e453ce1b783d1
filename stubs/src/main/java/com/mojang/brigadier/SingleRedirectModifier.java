// Stand-in for Mojang Brigadier's com.mojang.brigadier.SingleRedirectModifier (Brigadier can't be had here).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A redirect modifier giving exactly one source. */
@FunctionalInterface
public interface SingleRedirectModifier<S> {
    S apply(CommandContext<S> context) throws CommandSyntaxException;
}
