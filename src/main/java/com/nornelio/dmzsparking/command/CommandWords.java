package com.nornelio.dmzsparking.command;

import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Checks that command literals stay English: plain ASCII letters and no
 * German word, whole or as a part of an underscored name.
 */
public final class CommandWords {

    /** German words no literal may be or hold. */
    public static final Set<String> GERMAN = Set.of(
            "abbrechen", "alle", "an", "ansicht", "anzahl", "art", "aus",
            "aussenposten", "bardockhaus", "bauen", "begrenzt", "bestaetigen",
            "dorf", "entfernen", "figur", "figuren", "freigeben", "inhalt",
            "inkubator", "konflikte", "laden", "landeplatz", "loeschen",
            "messen", "neu", "oben", "orte", "palast", "palastneu", "platz",
            "pruefen", "quelle", "scheibe", "sekunden", "setzen", "spieler",
            "starten", "stoppen", "testbau", "thronsaal", "trainingslager",
            "truppe", "tuer", "ueberblick", "vergleich", "voll", "vorbereiten",
            "weiler", "zeigen", "ziel", "zurueckholen", "zuzug");

    /** Paths that are German only as a whole, at the end of a command path. */
    public static final Set<String> GERMAN_PATHS = Set.of("vegeta stand");

    private CommandWords() {}

    /**
     * Why the last literal of this path is not English, or null when it is.
     * A non-ASCII letter, a German word, or a German part of an underscored
     * name refuses it.
     */
    public static String judge(String path) {
        // With no space in the path, lastIndexOf gives -1 and the whole path is judged.
        // Locale.ROOT keeps the lower-casing the same on every system locale.
        String name = path.substring(path.lastIndexOf(' ') + 1)
                .toLowerCase(Locale.ROOT);
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // Any character above 0x7F refuses the name, for example the ß in "größe".
            if (ch > 0x7F) return "'" + name + "' holds the letter '" + ch + "'";
        }
        if (GERMAN.contains(name)) return "'" + name + "' is German";
        // A name without an underscore splits into itself, which the whole-word test has already
        // judged. So "neu_pruefen" is refused for "neu".
        for (String part : name.split("_")) {
            if (!part.equals(name) && GERMAN.contains(part))
                return "'" + name + "' holds the German '" + part + "'";
        }
        for (String german : GERMAN_PATHS) {
            // This compares whole words against the full path, not lower-cased. The leading space
            // keeps "xvegeta stand" from matching, and "story stand" passes.
            if (path.equals(german) || path.endsWith(" " + german))
                return "'" + german + "' is German there";
        }
        return null;
    }

    /**
     * Every node path below root that judge refuses, each with its reason;
     * counted[0] is raised once per node visited.
     */
    public static <S> List<String> germanNodes(CommandNode<S> root, int[] counted) {
        List<String> out = new ArrayList<>();
        // Paths start empty, so the root's own name never appears in them.
        walk(root, "", out, counted, new IdentityHashMap<>());
        return out;
    }

    private static <S> void walk(CommandNode<S> node, String path, List<String> out,
                                 int[] counted, IdentityHashMap<CommandNode<S>, Boolean> seen) {
        // A node reached twice is walked once, so shared nodes cannot loop.
        if (seen.put(node, Boolean.TRUE) != null) return;
        for (CommandNode<S> child : node.getChildren()) {
            String here = path.isEmpty() ? child.getName() : path + " " + child.getName();
            // A node shared by two parents is counted and judged on each path, but its subtree is
            // walked only once.
            counted[0]++;
            String why = judge(here);
            if (why != null) out.add(here + ": " + why);
            walk(child, here, out, counted, seen);
        }
    }

    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        for (String german : List.of("testbau", "vegeta stand",
                "vegeta konflikte neu_pruefen", "test sites zeigen",
                "test incubator inhalt", "vegeta conflicts release scheibe",
                "test sites survey trainingslager", "test größe")) {
            if (judge(german) == null) wrong.add("'" + german + "' passed as English");
        }
        for (String english : List.of("test", "vegeta status", "story stand",
                "story stand figure", "vegeta conflicts recheck",
                "vegeta conflicts release slice confirm code",
                "test sites survey training_camp", "test fasha remove",
                "test team", "living newcomer slot",
                "test vegeta measure compare all")) {
            String why = judge(english);
            if (why != null) wrong.add("'" + english + "' was refused: " + why);
        }
        return wrong;
    }
}
