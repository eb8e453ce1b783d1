package com.nornelio.dmzsparking.battlepower;

import java.util.Locale;

/**
 * Battle Power as text: a short suffixed figure, a dot-grouped number, or a marker for a value
 * that is not shown.
 */
public final class BattlePowerText {

    private BattlePowerText() {}

    /** Whether a value is at the ceiling of a long and so is not shown as a number. */
    public static boolean hidden(double n) {
        // Longs within a few hundred of Long.MAX_VALUE round to this same double, so they also
        // count as hidden.
        return n >= 9.223372036854776E18; // Long.MAX_VALUE
    }

    /** The marker, or a short number. */
    public static String of(long n) {
        if (hidden(n)) return "???";

        // Steps are tried from largest down, so the first that fits sets the suffix. For example,
        // 1_500_000 prints "1.5M" and 2_000_000 prints "2M".
        final long[] STEPS = {1_000_000_000_000L, 1_000_000_000L, 1_000_000L, 10_000L};
        final long[] DIVISORS = {1_000_000_000_000L, 1_000_000_000L, 1_000_000L, 1_000L};
        final String[] SUFFIX = {"T", "B", "M", "K"};
        for (int i = 0; i < STEPS.length; i++) {
            if (n >= STEPS[i]) {
                String mantissa = String.format(java.util.Locale.ROOT, "%.1f", (double) n / DIVISORS[i]);
                if (mantissa.endsWith(".0")) {
                    mantissa = mantissa.substring(0, mantissa.length() - 2);
                }
                return mantissa + SUFFIX[i];
            }
        }
        // Below the K step the full number is printed, grouped with dots.
        return String.format(java.util.Locale.ROOT, "%,d", n).replace(",", ".");
    }
}
