// Stand-in for Mojang Brigadier's com.mojang.brigadier.context.ParsedArgument (Brigadier can't be had here).
package com.mojang.brigadier.context;

/** The value read for an argument, with where it stood in the input. */
public class ParsedArgument<S, T> {
    private final StringRange range;
    private final T result;

    public ParsedArgument(int start, int end, T result) {
        this.range = StringRange.between(start, end);
        this.result = result;
    }

    public StringRange getRange() {
        return range;
    }

    public T getResult() {
        return result;
    }
}
