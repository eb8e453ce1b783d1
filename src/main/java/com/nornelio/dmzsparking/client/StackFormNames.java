package com.nornelio.dmzsparking.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Display-name cleanup for stack forms: when a name starts with a group name
 * and the rest repeats that group, the leading group and its separator are
 * dropped.
 */
public final class StackFormNames {
    private StackFormNames() {}

    /**
     * {@code [spaces] group + [": "|" "] rest}, where the rest contains the
     * group again as whole words; anything else passes through untouched.
     * Leading spaces are kept.
     */
    public static String dedupe(String text, Collection<String> groups) {
        if (text == null || groups == null) {
            return text;
        }
        int lead = 0;
        while (lead < text.length() && text.charAt(lead) == ' ') {
            lead++;
        }
        String body = text.substring(lead);
        List<String> longestFirst = new ArrayList<>(groups);
        // Longest first, so a group that is a prefix of another group cannot match before the
        // longer one.
        longestFirst.sort((a, b) -> Integer.compare(b.length(), a.length()));
        for (String group : longestFirst) {
            if (group == null || group.isEmpty() || !body.startsWith(group)) {
                continue;
            }
            String rest = body.substring(group.length());
            // The tail after the separator must repeat the group as whole words.
            for (String separator : new String[]{": ", " "}) {
                if (rest.startsWith(separator)
                        && containsWords(rest.substring(separator.length()), group)) {
                    // With group "Ultra", "Ultra: Ultra Form" becomes "Ultra Form". Leading spaces
                    // from the input are put back in front.
                    return text.substring(0, lead) + rest.substring(separator.length());
                }
            }
        }
        return text;
    }

    /** The group occurs in the text, bounded by spaces or a trailing colon. */
    static boolean containsWords(String text, String group) {
        int from = 0;
        while (true) {
            int i = text.indexOf(group, from);
            if (i < 0) {
                return false;
            }
            // A match must start the text or follow a space, and must end the text or be followed
            // by a space or colon.
            boolean startOk = i == 0 || text.charAt(i - 1) == ' ';
            int end = i + group.length();
            boolean endOk = end == text.length() || text.charAt(end) == ' ' || text.charAt(end) == ':';
            if (startOk && endOk) {
                return true;
            }
            // Searching resumes one character later, so overlapping occurrences are still checked.
            from = i + 1;
        }
    }

    /**
     * The same cleanup keeping the styles: the cut is computed with
     * {@link #dedupe(String, Collection)} and then applied piece by piece to
     * the component.
     */
    public static Component dedupe(Component component, Collection<String> groups) {
        if (component == null) {
            return null;
        }
        String text = component.getString();
        String clean = dedupe(text, groups);
        // When nothing is removed, the same component instance is returned.
        if (clean.equals(text)) {
            return component;
        }
        int from = leading(text);
        // The string form only drops group and separator right after the leading spaces. "  Ultra:
        // Ultra Form" gives lead 2 and 7 removed characters, so the cut is [2, 9).
        int to = from + text.length() - clean.length();
        MutableComponent out = Component.m_237119_();
        int[] at = {0};
        // Visits each styled piece in order, with at[0] holding the piece's offset in the whole
        // text. Returning empty keeps the visit going.
        component.m_7451_((style, piece) -> {
            String kept = cut(piece, at[0], from, to);
            at[0] += piece.length();
            if (!kept.isEmpty()) {
                // Each surviving piece keeps its own style; pieces that are cut away entirely are
                // dropped.
                out.m_7220_(Component.m_237113_(kept).m_130948_(style));
            }
            return Optional.empty();
        }, Style.f_131099_);
        return out;
    }

    /** Number of leading spaces. */
    static int leading(String text) {
        int lead = 0;
        while (lead < text.length() && text.charAt(lead) == ' ') {
            lead++;
        }
        return lead;
    }

    /**
     * Drops the characters of {@code piece} that fall into {@code [from, to)}
     * of the whole text, where the piece begins at {@code start}.
     */
    public static String cut(String piece, int start, int from, int to) {
        StringBuilder kept = new StringBuilder(piece.length());
        for (int i = 0; i < piece.length(); i++) {
            int whole = start + i;
            if (whole < from || whole >= to) {
                kept.append(piece.charAt(i));
            }
        }
        return kept.toString();
    }
}
