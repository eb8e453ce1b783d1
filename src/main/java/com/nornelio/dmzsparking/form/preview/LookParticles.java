package com.nornelio.dmzsparking.form.preview;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The particle settings and budget of the preview - the pure rules, kept here
 * so they can be checked away from Minecraft.
 */
public final class LookParticles {

    /** The stardust share in percent of a plain {@code mix}. */
    public static final int STARDUST_START = 70;
    /** What one player contributes, at most. */
    public static final int PER_PLAYER = 20;
    /** What all players together contribute, at most. */
    public static final int TOTAL = 80;
    public static final double RANGE = 32.0;
    /** Particle lifetime in ticks. */
    public static final int LIFE_MIN = 16;
    /**
     * Inclusive: lifetime returns 16 to 28.
     */
    public static final int LIFE_MAX = 28;
    public static final double RATE = 0.6;

    public enum Mode {
        OFF, DIVINE, MIX
    }

    /**
     * stardust is a percent from 0 to 100. parse sets it to 0 outside MIX.
     */
    public record Setting(Mode mode, int stardust) {

        public static final Setting OFF = new Setting(Mode.OFF, 0);

        /** The label shown to the player who set it - never a bare mode word. */
        public String label() {
            return switch (mode) {
                case OFF -> "Sparking extra off - DragonMineZ' own particles unchanged";
                case DIVINE -> "divine only, in the form's colours #E4DEED / #0052EB / #A15CE1";
                case MIX -> "mix: " + stardust + "% stardust, " + (100 - stardust) + "% divine";
            };
        }
    }

    /** The form's colours. */
    public static final int[] PALETTE = {
            0xE4DEED, // near-white
            0x0052EB, // deep blue
            0xA15CE1, // violet
    };

    public static final int[] SIGN_PALETTE = {
            0xB57EE7,
            0x1466FF,
            0xEFEBF4,
    };

    public static final double SIGN_RATE = 0.3;

    private LookParticles() {
    }

    /** Reads {@code off}, {@code divine}, {@code mix} or {@code mix:<stardust percent>}; {@code null} for anything else. */
    public static Setting parse(String raw) {
        // Null and blank input match nothing and give null. Locale.ROOT keeps the lower-casing
        // independent of the server's locale.
        String s = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (s.equals("off")) {
            return Setting.OFF;
        }
        if (s.equals("divine")) {
            return new Setting(Mode.DIVINE, 0);
        }
        if (s.equals("mix")) {
            return new Setting(Mode.MIX, STARDUST_START);
        }
        if (s.startsWith("mix:")) {
            try {
                // "mix:" alone throws on the empty number and gives null. Space after the colon
                // also fails, because only the outer ends are trimmed.
                int pct = Integer.parseInt(s.substring(4));
                // Both 0 and 100 are accepted.
                return pct < 0 || pct > 100 ? null : new Setting(Mode.MIX, pct);
            } catch (NumberFormatException nfe) {
                return null;
            }
        }
        return null;
    }

    /** How many particles one player may contribute while {@code players} play at once. */
    public static int allowed(int players) {
        // Zero or fewer players gives the full share and avoids dividing by zero.
        if (players <= 0) {
            return PER_PLAYER;
        }
        // 5 players gives 80/5 = 16, 8 gives 10, and 81 gives 0 by integer division.
        return Math.min(PER_PLAYER, TOTAL / players);
    }

    /** The share of particles for the client's particle setting: all, decreased, minimal. */
    public static double rateFactor(int particleStatus) {
        // Any status of 2 or more gives no particles.
        return particleStatus <= 0 ? 1.0 : particleStatus == 1 ? 0.5 : 0.0;
    }

    /** A lifetime between {@link #LIFE_MIN} and {@link #LIFE_MAX}, from a roll in [0, 1). */
    public static int lifetime(double roll) {
        // Roll 0.5 gives 6.5, cut to 6, so 22. Roll 0.999999 gives 12, so 28. min caps a roll of
        // 1.0 at 28.
        return LIFE_MIN + Math.min(LIFE_MAX - LIFE_MIN, (int) (roll * (LIFE_MAX - LIFE_MIN + 1)));
    }

    /**
     * Returns one line per broken rule. An empty list means every rule holds.
     */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // The settings read correctly and nothing else does.
        if (parse("off") != Setting.OFF || parse("divine").mode() != Mode.DIVINE
                || parse("mix").stardust() != STARDUST_START || parse("mix:40").stardust() != 40
                || parse("MIX:0").stardust() != 0 || parse("mix:100").stardust() != 100) {
            wrong.add("a particle setting does not read");
        }
        for (String bad : new String[]{"", "on", "mix:", "mix:101", "mix:-1", "mix:x", "divine:5"}) {
            if (parse(bad) != null) {
                wrong.add("the particle setting '" + bad + "' is accepted");
            }
        }
        // The fair share holds up to and beyond four players.
        if (allowed(1) != 20 || allowed(4) != 20 || allowed(5) != 16 || allowed(8) != 10 || allowed(81) != 0) {
            wrong.add("the fair share is " + allowed(1) + "/" + allowed(4) + "/" + allowed(5)
                    + "/" + allowed(8) + "/" + allowed(81));
        }
        // For 1 to 200 players, the share must keep the total within 80, stay within 20 each, and
        // never grow as players are added.
        for (int players = 1; players <= 200; players++) {
            if (allowed(players) * players > TOTAL || allowed(players) > PER_PLAYER
                    || allowed(players + 1) > allowed(players)) {
                wrong.add("the fair share breaks the totals at " + players + " players");
                break;
            }
        }
        // The client's particle setting is obeyed.
        if (rateFactor(0) != 1.0 || rateFactor(1) != 0.5 || rateFactor(2) != 0.0) {
            wrong.add("the particle setting is not obeyed");
        }
        // The lifetime stays in its range.
        if (lifetime(0) != LIFE_MIN || lifetime(0.999999) != LIFE_MAX
                || lifetime(0.5) < LIFE_MIN || lifetime(0.5) > LIFE_MAX) {
            wrong.add("the lifetime leaves " + LIFE_MIN + ".." + LIFE_MAX + " ticks");
        }
        return wrong;
    }
}
