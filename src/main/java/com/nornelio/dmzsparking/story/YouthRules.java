package com.nornelio.dmzsparking.story;

import java.util.Locale;

/** Size rules for the young form of a player. */
public final class YouthRules {
    /**
     * Multiplier applied to the native scale values while young.
     */
    public static final float FACTOR = 0.65F;

    private YouthRules() {
    }

    /**
     * True if either the form name or the model names an adult-only form (Oozaru or Super Saiyan 4).
     */
    public static boolean adultForm(String name, String model) {
        // Either argument may be null; a null one never matches.
        return adultToken(name) || adultToken(model);
    }

    private static boolean adultToken(String value) {
        if (value == null) {
            return false;
        }
        // Strips everything but letters and digits, so "Super Saiyan 4 Full Power" becomes
        // "supersaiyan4fullpower". Matching is by substring.
        String token = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return token.contains("oozaru") || token.contains("ssj4") || token.contains("supersaiyan4");
    }

    /**
     * Returns a copy with every non-null value multiplied by {@link #FACTOR} when young and not in an
     * adult form; otherwise returns the given array itself.
     */
    public static Float[] scaled(Float[] nativeScale, boolean young, boolean adultForm) {
        // Returns the same array, or null, unchanged, so callers can tell by identity whether any
        // scaling happened.
        if (!young || adultForm || nativeScale == null) {
            return nativeScale;
        }
        // Works on a copy so the native values stay intact. Example: {1, 2, 1} becomes {0.65, 1.3,
        // 0.65}.
        Float[] result = nativeScale.clone();
        for (int i = 0; i < result.length; i++) {
            if (result[i] != null) {
                // Null entries stay null.
                result[i] = result[i] * FACTOR;
            }
        }
        return result;
    }

    /** Self-test; returns an empty string on success, otherwise a failure description. */
    public static String check() {
        Float[] nativeScale = {1F, 2F, 1F};
        Float[] small = scaled(nativeScale, true, false);
        // The identity comparisons check that a copy is made only when scaling applies. 2F * 0.65F
        // equals 1.3F exactly, because doubling a float is exact.
        if (small == nativeScale || nativeScale[1] != 2F || small[1] != 1.3F
                || scaled(nativeScale, false, false) != nativeScale
                || scaled(nativeScale, true, true) != nativeScale
                || !adultForm("SSJ4 Limit Breaker", "") || !adultForm("", "golden_oozaru")
                || !adultForm("Super Saiyan 4 Full Power", "") || adultForm("SSJ3", "")
                || adultForm("God", "") || adultForm("", null)) {
            return "youth size isolation or form exception";
        }
        return "";
    }
}
