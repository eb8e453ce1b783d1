// Stand-in for DragonMineZ's com.dragonminez.client.util.NumberFormattingUtil (DragonMineZ can't be had here).
package com.dragonminez.client.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Number texts for the menus: grouped, compact (1.2M), scientific and short decimals. */
public class NumberFormattingUtil {
    private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.ROOT);
    private static final String[] SUFFIXES = {"", "K", "M", "B", "T", "Q"};
    public static final double COMPACT_FROM = 1_000_000d;
    public static final double SCIENTIFIC_FROM = 1e15;

    public static String formatNumber(double value) {
        DecimalFormat f = new DecimalFormat("#,##0.##", SYMBOLS);
        return f.format(value);
    }

    public static boolean shouldUseCompactForm(double value) {
        return Math.abs(value) >= COMPACT_FROM;
    }

    public static boolean shouldUseScientificForm(double value) {
        return Math.abs(value) >= SCIENTIFIC_FROM;
    }

    /** Compact form from a million on (1.25M), the grouped number below. */
    public static String formatLargeNumber(double value) {
        if (!shouldUseCompactForm(value)) return formatNumber(value);
        int tier = 0;
        double v = value;
        while (Math.abs(v) >= 1000 && tier < SUFFIXES.length - 1) {
            v /= 1000;
            tier++;
        }
        return new DecimalFormat("0.##", SYMBOLS).format(v) + SUFFIXES[tier];
    }

    public static String formatScientificNumber(double value) {
        if (!shouldUseScientificForm(value)) return formatLargeNumber(value);
        return new DecimalFormat("0.##E0", SYMBOLS).format(value);
    }

    /** Training points written out in full, without grouping. */
    public static String formatFullTps(double value) {
        return new BigDecimal(value).setScale(0, RoundingMode.DOWN).toPlainString();
    }

    public static String formatUpToOneDecimal(double value) {
        return new DecimalFormat("0.#", SYMBOLS).format(value);
    }

    public static String formatUpToTwoDecimals(double value) {
        return new DecimalFormat("0.##", SYMBOLS).format(value);
    }
}
