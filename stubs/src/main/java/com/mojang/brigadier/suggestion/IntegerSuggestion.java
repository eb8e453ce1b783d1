// Stand-in for Mojang Brigadier's com.mojang.brigadier.suggestion.IntegerSuggestion (Brigadier can't be had here).
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

/** A suggested number; sorts by value. */
public class IntegerSuggestion extends Suggestion {
    private final int value;

    public IntegerSuggestion(StringRange range, int value) {
        this(range, value, null);
    }

    public IntegerSuggestion(StringRange range, int value, Message tooltip) {
        super(range, Integer.toString(value), tooltip);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public int compareTo(Suggestion o) {
        if (o instanceof IntegerSuggestion i) return Integer.compare(value, i.value);
        return super.compareTo(o);
    }

    @Override
    public int compareToIgnoreCase(Suggestion b) {
        return compareTo(b);
    }
}
