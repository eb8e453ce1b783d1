// Stand-in for Mojang Brigadier's com.mojang.brigadier.suggestion.Suggestion (Brigadier can't be had here).
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

import java.util.Objects;

/** One offered completion: the text replacing a range of the input, maybe with a tooltip. */
public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    public Message getTooltip() {
        return tooltip;
    }

    /** The input with this suggestion put in. */
    public String apply(String input) {
        if (range.getStart() == 0 && range.getEnd() == input.length()) return text;
        StringBuilder out = new StringBuilder();
        if (range.getStart() > 0) out.append(input, 0, range.getStart());
        out.append(text);
        if (range.getEnd() < input.length()) out.append(input.substring(range.getEnd()));
        return out.toString();
    }

    /** This suggestion widened to the given range of the command. */
    public Suggestion expand(String command, StringRange range) {
        if (range.equals(this.range)) return this;
        StringBuilder out = new StringBuilder();
        if (range.getStart() < this.range.getStart()) out.append(command, range.getStart(), this.range.getStart());
        out.append(text);
        if (range.getEnd() > this.range.getEnd()) out.append(command, this.range.getEnd(), range.getEnd());
        return new Suggestion(range, out.toString(), tooltip);
    }

    @Override
    public int compareTo(Suggestion o) {
        return text.compareTo(o.text);
    }

    public int compareToIgnoreCase(Suggestion b) {
        return text.compareToIgnoreCase(b.text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion s && s.range.equals(range) && s.text.equals(text) && Objects.equals(s.tooltip, tooltip);
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, text, tooltip);
    }

    @Override
    public String toString() {
        // Unlike Brigadier, whose toString also prints the tooltip, this stub leaves the tooltip
        // out.
        return "Suggestion{range=" + range + ", text='" + text + "'}";
    }
}
