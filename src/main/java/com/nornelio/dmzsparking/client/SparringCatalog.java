package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.battlepower.BattlePower;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The sparring roster, folded into families of forms and grouped by era.
 */
public final class SparringCatalog {

    private SparringCatalog() {}

    /** A fighter and every form of him, the root first. */
    public record Family(String id, List<String> fighters, List<String> labels) {
        public String root() {
            return fighters.get(0);
        }
    }

    /**
     * Files a flat roster under its eras, forms of one fighter folded into one family.
     *
     * @return era name to families, eras in the roster's own order, families in theirs too
     */
    public static Map<String, List<Family>> sort(List<String> fighters) {
        // Both maps keep insertion order, so eras appear in the order their first fighter does,
        // and families within an era in the order their first form does.
        Map<String, Map<String, Family>> byEra = new LinkedHashMap<>();
        for (String s : fighters) {
            String group = eraOf(s);
            String[] family = split(s);
            Map<String, Family> bucket = byEra.computeIfAbsent(group, k -> new LinkedHashMap<>());
            // The key is the id left after split, so every form of one fighter in the same era
            // lands in one family. The same id under two eras makes two separate families.
            Family f = bucket.get(family[0]);
            if (f == null) {
                // Mutable lists, because later forms are appended through the record's accessors.
                // A List.of result alone would refuse the add.
                bucket.put(family[0], new Family(family[0], new ArrayList<>(List.of(s)),
                        new ArrayList<>(List.of(family[1]))));
            } else {
                f.fighters().add(s);
                f.labels().add(family[1]);
            }
        }
        Map<String, List<Family>> out = new LinkedHashMap<>();
        // The family maps are only a lookup while folding. Their values are copied out, still in
        // first-seen order.
        byEra.forEach((k, v) -> out.put(k, new ArrayList<>(v.values())));
        return out;
    }

    /** The same folding, over a roster that arrives already grouped by era; empty eras are left out. */
    public static Map<String, List<Family>> sortInto(Map<String, List<String>> eras) {
        Map<String, List<Family>> out = new LinkedHashMap<>();
        eras.forEach((era, flat) -> {
            Map<String, Family> bucket = new LinkedHashMap<>();
            for (String s : flat) {
                String[] family = split(s);
                Family f = bucket.get(family[0]);
                if (f == null) {
                    bucket.put(family[0], new Family(family[0], new ArrayList<>(List.of(s)),
                            new ArrayList<>(List.of(family[1]))));
                } else {
                    f.fighters().add(s);
                    f.labels().add(family[1]);
                }
            }
            if (!bucket.isEmpty()) out.put(era, new ArrayList<>(bucket.values()));
        });
        return out;
    }

    /** {family id, form label}: form suffixes are peeled off the end, then an era suffix is dropped. */
    public static String[] split(String fighter) {
        // The "saga_" prefix, five characters long, is stripped before any suffix is looked at.
        String s = fighter.startsWith("saga_") ? fighter.substring(5) : fighter;
        List<String> tokens = new ArrayList<>();
        boolean peeled = true;
        while (peeled) {
            peeled = false;
            // After each peel the scan restarts from the top of FORMS, so stacked suffixes come
            // off one at a time. For example, "goku_ssj_fp" loses "_fp" and then "_ssj".
            for (String[] form : FORMS) {
                // The strict length check keeps a suffix from swallowing the whole name, so "_fp"
                // on its own stays as the id.
                if (s.length() > form[0].length() && s.endsWith(form[0])) {
                    // Suffixes come off the end, so each label is put at the front and labels read
                    // in name order: "goku_ssj_fp" gives "Super Saiyan Full Power".
                    tokens.add(0, form[1]);
                    s = s.substring(0, s.length() - form[0].length());
                    peeled = true;
                    break;
                }
            }
        }
        // Era suffixes are checked in a single pass, with no restart, after the forms are gone.
        // "frieza_namek_final" gives {"frieza", "Final Form"}, and the era adds nothing to the
        // label.
        for (String era : ERAS) {
            if (s.length() > era.length() && s.endsWith(era)) {
                s = s.substring(0, s.length() - era.length());
            }
        }
        // A fighter with no form suffix is labelled "Base".
        return new String[] {s, tokens.isEmpty() ? "Base" : String.join(" ", tokens)};
    }

    /** Form suffixes and their labels, tried in this order; the first that matches is peeled. */
    private static final String[][] FORMS = {
            {"_superperfect", "Super Perfect"}, {"_semiperfect", "Semi Perfect"},
            {"_imperfect", "Imperfect"}, {"_fullpower", "Full Power"}, {"_unleashed", "Unleashed"},
            {"_noweights", "No Weights"},
            {"_ultimate", "Ultimate"}, {"_evolved", "Evolved"}, {"_charged", "Charged"},
            {"_perfect", "Perfect"}, {"_oozaru", "Great Ape"},
            {"_second", "Second Form"}, {"_mystic", "Mystic"}, {"_giant", "Giant"}, {"_majin", "Majin"},
            {"_first", "First Form"}, {"_third", "Third Form"},
            {"_final", "Final Form"}, {"_super", "Super"}, {"_lssj", "Legendary Super Saiyan"},
            {"_ssg3", "Super Saiyan Grade 3"}, {"_ssj3", "Super Saiyan 3"}, {"_ssj2", "Super Saiyan 2"},
            {"_ssg2", "Super Saiyan Grade 2"}, {"_rose", "Rose"}, {"_meta", "Meta"}, {"_true", "True Form"},
            {"_ssj", "Super Saiyan"}, {"_base", "Base"}, {"_kid", "Kid"},
            {"_fp", "Full Power"}};
    private static final String[] ERAS = {"_early", "_mid", "_end", "_namek"};

    /** Where a fighter stands in the story. */
    public static String eraOf(String fighter) {
        String saga = BattlePower.sagaOf(fighter);
        // A fighter with no saga is filed under "Other", like any saga not listed below.
        if (saga == null) return "Other";
        return switch (saga) {
            case "saga_dball" -> "Dragon Ball";
            case "saga_frieza" -> "Saiyan & Frieza";
            case "saga_android" -> "Android & Cell";
            case "saga_buu" -> "Buu";
            case "saga_gt" -> "GT";
            case "saga_beerus" -> "Battle of Gods";
            case "saga_rof" -> "Resurrection F";
            case "saga_u6" -> "Universe 6";
            case "saga_future" -> "Future";
            case "saga_black" -> "Goku Black";
            case "saga_top" -> "Tournament of Power";
            case "saga_movies" -> "Movies";
            default -> "Other";
        };
    }

    /**
     * A family id as readable words: one known prefix drops, underscores become spaces,
     * each word is capitalised.
     */
    public static String prettify(String familyId) {
        String s = familyId;
        // At most one prefix is dropped, the first that matches. "gt_baby_vegeta" becomes "Baby
        // Vegeta".
        for (String p : new String[] {"gt_", "mv_", "tk_", "cl_", "rof_",
                "u2_", "u3_", "u4_", "u6_", "u9_", "u10_", "u11_"}) {
            if (s.startsWith(p)) {
                s = s.substring(p.length());
                break;
            }
        }
        StringBuilder out = new StringBuilder();
        for (String w : s.split("_")) {
            // Leading, trailing or doubled underscores give empty words; they are skipped so no
            // extra spaces appear.
            if (w.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            // The rest of each word is lowercased with Locale.ROOT, so the result does not depend
            // on the player's locale.
            out.append(Character.toUpperCase(w.charAt(0)))
                    .append(w.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }
}
