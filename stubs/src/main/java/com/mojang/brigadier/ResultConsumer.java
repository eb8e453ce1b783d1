// Stand-in for Mojang Brigadier's com.mojang.brigadier.ResultConsumer (Brigadier can't be had here).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

/** Told the outcome of each command run. */
@FunctionalInterface
public interface ResultConsumer<S> {
    void onCommandComplete(CommandContext<S> context, boolean success, int result);
}
