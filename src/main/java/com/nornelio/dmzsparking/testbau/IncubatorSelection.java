package com.nornelio.dmzsparking.testbau;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Which yellow capsules in the vegeta dimension show their scene.
 *
 * <p>Only the eight chosen places stay on; every other plain (colour 0) capsule there is
 * switched off and glows with the faint {@link #STANDBY} light. Coloured capsules, the home
 * incubator and capsules in any other dimension always stay on. A development switch turns
 * every capsule on.</p>
 */
public final class IncubatorSelection {

    /**
     * Capsules are only ever switched off in this dimension; any other id, or none, keeps them on.
     */
    public static final String VEGETA = "dmzsparking:vegeta";
    public static final String FULL_PROPERTY = "dmzsparking.incubatorFull";

    public enum Detail { FULL, OFF }

    /**
     * Development only: with this switch every capsule shows its scene. Can be turned on
     * with {@code -Ddmzsparking.incubatorFull=true}.
     */
    public static volatile boolean everyFull = Boolean.getBoolean(FULL_PROPERTY);

    /** The eight yellow places which stay on. */
    static final long[][] CHOSEN_XYZ = {
            {37, 155, -221}, {37, 155, -213},
            {46, 155, -221}, {44, 155, -213},
            {33, 155, -245}, {31, 155, -189},
            {42, 155, -243}, {42, 155, -191},
    };
    /**
     * Must stay below CHOSEN_XYZ, because static fields start in order and chosen() would read a
     * null array if this came first.
     */
    private static final Set<Long> CHOSEN = chosen();

    /** The block light of a capsule which is switched off. */
    static final int STANDBY = 4;

    private IncubatorSelection() {
    }

    private static Set<Long> chosen() {
        HashSet<Long> out = new HashSet<>();
        for (long[] p : CHOSEN_XYZ) {
            out.add(key((int) p[0], (int) p[1], (int) p[2]));
        }
        // Unmodifiable, so no place can be added after start. A duplicate row collapses into one
        // entry, which check() then reports as fewer than 8.
        return Collections.unmodifiableSet(out);
    }

    private static long key(int x, int y, int z) {
        // Packs x and z into 26 bits each and y into the low 12 bits. Places get distinct keys
        // only while x and z lie in -33554432..33554431 and y in 0..4095; y = -1 shares a key with
        // y = 4095. Example: (37, 155, -221) gives 37 << 38 | 67108643 << 12 | 155.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /**
     * How much of one capsule shows its scene: only plain capsules in the vegeta dimension
     * outside the chosen places are switched off.
     */
    public static Detail detail(boolean everyFull, boolean home, int colour, String dimension,
                                int x, int y, int z) {
        // A null dimension fails the equals test, so it stays FULL. The everyFull parameter
        // decides here, not the field.
        if (everyFull || home || colour != 0 || !VEGETA.equals(dimension)) {
            return Detail.FULL;
        }
        return CHOSEN.contains(key(x, y, z)) ? Detail.FULL : Detail.OFF;
    }

    /** The block light of one emitter: its own when it emits, {@link #STANDBY} when it does not. */
    public static int light(int on, Detail detail) {
        // OFF ignores the emitter's own level, so an OFF capsule always gives 4, even one that
        // would emit less when on.
        return detail == Detail.FULL ? on : STANDBY;
    }

    /** A selection function under test; {@link #detail} is the production one. */
    interface Rule {
        Detail detail(boolean everyFull, boolean home, int colour, String dimension, int x, int y, int z);
    }

    /** Checks one rule against the expected selection; returns what it got wrong. */
    static List<String> verify(Rule rule) {
        List<String> wrong = new ArrayList<>();
        for (long[] p : CHOSEN_XYZ) {
            if (rule.detail(false, false, 0, VEGETA, (int) p[0], (int) p[1], (int) p[2]) != Detail.FULL) {
                wrong.add("chosen yellow capsule " + p[0] + " " + p[1] + " " + p[2] + " not on");
            }
        }
        // Places near or mirrored to chosen ones, which must stay off.
        int[][] others = {{35, 155, -221}, {37, 156, -221}, {37, 155, -222}, {36, 155, -221}, {53, 155, -221}, {0, 0, 0}, {-37, 155, 221}};
        // Each place misses a chosen one by one coordinate or a sign, so a key that drops or mixes
        // up a coordinate shows up here. The y + 1 place catches a rule that ignores height.
        for (int[] p : others) {
            if (rule.detail(false, false, 0, VEGETA, p[0], p[1], p[2]) != Detail.OFF) {
                wrong.add("yellow capsule " + p[0] + " " + p[1] + " " + p[2] + " on though not chosen");
            }
        }
        // (35, 155, -221) is not chosen, so only the dimension test keeps it on. The null entry
        // catches a rule that treats a missing dimension as vegeta.
        for (String d : new String[]{"minecraft:overworld", "dmzsparking:space", null}) {
            if (rule.detail(false, false, 0, d, 35, 155, -221) != Detail.FULL) {
                wrong.add("a yellow capsule in " + d + " switched off");
            }
        }
        // Starting at colour 1 catches a rule that switches colour 1 off along with the plain
        // capsules.
        for (int colour = 1; colour <= 6; colour++) {
            if (rule.detail(false, false, colour, VEGETA, 1, 158, -218) != Detail.FULL) {
                wrong.add("coloured capsule " + colour + " switched off");
            }
        }
        // Same unchosen place, so only the home flag or the development switch can keep it on.
        if (rule.detail(false, true, 0, VEGETA, 35, 155, -221) != Detail.FULL) {
            wrong.add("the home incubator switched off");
        }
        if (rule.detail(true, false, 0, VEGETA, 35, 155, -221) != Detail.FULL) {
            wrong.add("the development switch does not turn every capsule on");
        }
        return wrong;
    }

    /** The invariants of the selection, against the production rule and eight broken probes. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>(verify(IncubatorSelection::detail));
        // Duplicate rows shrink the set, so a size below 8 means two rows name the same place.
        if (CHOSEN.size() != 8 || CHOSEN_XYZ.length != 8) {
            wrong.add("chosen yellow places: " + CHOSEN.size() + " distinct of " + CHOSEN_XYZ.length + ", 8 expected");
        }
        // With eight chosen places this is 15 + 8 = 23, inside 20-24.
        if (15 + CHOSEN.size() < 20 || 15 + CHOSEN.size() > 24) {
            wrong.add("capsules on in the hall " + (15 + CHOSEN.size()) + ", outside 20-24");
        }
        if (light(13, Detail.FULL) != 13 || light(15, Detail.FULL) != 15 || light(13, Detail.OFF) != STANDBY) {
            wrong.add("block light not the capsule's own when on, or not the faint standby light (1..6) when off");
        }
        // Each probe weakens the rule one way; verify has to catch every one.
        Rule[] broken = {
                (e, h, c, d, x, y, z) -> Detail.FULL,                                    // everything on
                (e, h, c, d, x, y, z) -> !e && !h && c == 0 && VEGETA.equals(d) ? Detail.OFF : Detail.FULL, // chosen capsules off too
                (e, h, c, d, x, y, z) -> !e && c == 0 && VEGETA.equals(d) && !CHOSEN.contains(key(x, y, z)) ? Detail.OFF : Detail.FULL, // home turned off
                (e, h, c, d, x, y, z) -> !h && c == 0 && VEGETA.equals(d) && !CHOSEN.contains(key(x, y, z)) ? Detail.OFF : Detail.FULL,  // development switch ignored
                (e, h, c, d, x, y, z) -> !e && !h && c == 0 && !CHOSEN.contains(key(x, y, z)) ? Detail.OFF : Detail.FULL, // capsules off in every dimension
                (e, h, c, d, x, y, z) -> !e && !h && c <= 1 && VEGETA.equals(d) && !CHOSEN.contains(key(x, y, z)) ? Detail.OFF : Detail.FULL, // coloured capsules forgotten
                (e, h, c, d, x, y, z) -> !e && !h && c == 0 && VEGETA.equals(d) && !CHOSEN.contains(key(x, 155, z)) ? Detail.OFF : Detail.FULL, // height ignored
                (e, h, c, d, x, y, z) -> !e && !h && c == 0 && (d == null || VEGETA.equals(d)) && !CHOSEN.contains(key(x, y, z)) ? Detail.OFF : Detail.FULL, // capsules without a dimension switched off
        };
        // A probe that passes verify means verify no longer covers that case. Probes are numbered
        // from 1 in the message.
        for (int i = 0; i < broken.length; i++) {
            if (verify(broken[i]).isEmpty()) {
                wrong.add("counter-probe " + (i + 1) + " (a broken selection rule) went unnoticed");
            }
        }
        return wrong;
    }
}
