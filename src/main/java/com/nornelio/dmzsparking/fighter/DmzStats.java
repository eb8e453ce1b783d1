package com.nornelio.dmzsparking.fighter;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.stats.StatsData;
import com.mojang.authlib.GameProfile;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Reads DragonMineZ's exact battle power ({@code getBattlePowerExact()}) off
 * stats sheets that no real player holds, and searches for the stats that
 * reach a given power.
 */
public final class DmzStats {

    /**
     * This order fixes the index of every weight and stat array: 0 str, 1 skp, 2 res, 3 vit, 4
     * pwr, 5 ene.
     */
    public static final String[] KEYS = {"str", "skp", "res", "vit", "pwr", "ene"};

    private static boolean warned;
    private static boolean held;
    /**
     * One fixed profile, so every read asks the factory for the same fake player.
     */
    private static final GameProfile HOLDER = new GameProfile(
            UUID.fromString("5d6f0c1e-7a43-4b8e-9f21-d3a5c0e8b917"), "[dmzsparking sheet]");

    private DmzStats() {
    }

    /** The parts a style's stat points are spread between. */
    static int[] weights(FighterRules.Style style) {
        // A null style is spread as DISCIPLINED.
        return switch (style == null ? FighterRules.Style.DISCIPLINED : style) {
            case COMPETITIVE -> new int[]{3, 3, 1, 1, 2, 1};
            case HONORABLE   -> new int[]{2, 2, 2, 2, 1, 1};
            case DISCIPLINED -> new int[]{2, 1, 2, 2, 2, 1};
            case SOCIABLE    -> new int[]{1, 2, 1, 1, 3, 2};
        };
    }

    /**
     * A style's weights tilted toward a focus, and two more toward a chosen
     * master stat when one is given.
     */
    static int[] weights(FighterRules.Style style, FighterRules.Focus focus, int masterStat) {
        int[] w = weights(style).clone();
        switch (focus == null ? FighterRules.Focus.BALANCED : focus) {
            case STRENGTH -> {
                w[0] += 2;
                w[1]++;
            }
            case KI -> {
                w[4] += 2;
                w[5]++;
            }
            case SPEED -> {
                w[1] += 2;
                w[2]++;
            }
            default -> {
            }
        }
        // A master stat outside 0–5 (e.g. -1) adds nothing.
        if (masterStat >= 0 && masterStat < KEYS.length) {
            w[masterStat] += 2;
        }
        return w;
    }

    /** The most points the stats search spreads; a sheet summing to this many never reached its power. */
    static final int MOST_POINTS = 16_777_216;

    /**
     * The smallest spread of points over the weights, kept at least at
     * {@code now}, whose battle power reaches {@code target}: the points are
     * doubled until the power is reached, then bisected between the last two.
     * {@code null} when the power cannot be read or no spread up to
     * {@link #MOST_POINTS} reaches the target.
     */
    public static int[] reach(String race, int[] w, int[] now, long target) {
        if (power(race, atLeast(now, new int[KEYS.length])) < 0) return null;
        if (power(race, atLeast(now, new int[KEYS.length])) >= target) return atLeast(now, new int[KEYS.length]);
        int lo = 0, hi = 1;
        // The total doubles from 1 and is capped at MOST_POINTS, so hi * 2 stays far below int
        // overflow. A read that fails returns -1 and counts as a miss.
        while (power(race, atLeast(now, spread(hi, w))) < target) {
            // The cap was tried and still missed, so no spread reaches the target.
            if (hi >= MOST_POINTS) return null;
            lo = hi;
            hi = Math.min(MOST_POINTS, hi * 2);
        }
        // Bisection keeps lo below the target and hi at or above it, and it ends when they are
        // adjacent. Finding the smallest total relies on power not falling as points grow, and the
        // spread is checked for that in check().
        while (hi - lo > 1) {
            int mid = lo + (hi - lo) / 2;
            if (power(race, atLeast(now, spread(mid, w))) >= target) hi = mid;
            else lo = mid;
        }
        return atLeast(now, spread(hi, w));
    }

    /**
     * {@code total} points spread by the weights: each part rounded down,
     * and what is short handed out in turn to the parts with a weight.
     */
    static int[] spread(int total, int[] w) {
        // The weights must sum above zero, or the division fails.
        int sum = 0;
        for (int x : w) sum += x;
        int[] out = new int[w.length];
        long given = 0;
        for (int i = 0; i < w.length; i++) {
            // Each part is rounded down, with the product in long. For example, 37 points over
            // COMPETITIVE {3,3,1,1,2,1} (sum 11) gives 10,10,3,3,6,3 = 35.
            out[i] = (int) ((long) total * w[i] / sum);
            given += out[i];
        }
        // hand out what the rounding left over, one point at a time
        for (int i = 0; given < total; i = (i + 1) % w.length) {
            if (w[i] > 0) {
                out[i]++;
                given++;
            }
        }
        return out;
    }

    /** The higher of each stat's two levels. */
    static int[] atLeast(int[] stats, int[] distribution) {
        int[] out = new int[KEYS.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = Math.max(stats != null ? stats[i] : 0, distribution[i]);
        }
        return out;
    }

    /**
     * A sheet over the fighter's race and stats with the given form skills
     * registered and granted to their levels. Never attached to a real player.
     */
    static StatsData sheet(String race, int[] stats, Map<String, Integer> formSkills) {
        return sheet(race, stats, formSkills, null);
    }

    /** The sheet with the fighter's form masteries too, by {@code "<form id>.<name>"}. */
    static StatsData sheet(String race, int[] stats, Map<String, Integer> formSkills,
                           Map<String, Double> masteries) {
        StatsData sd = bare(null, race, stats);
        if (formSkills != null) {
            // transformation skill limits before the levels are granted
            sd.updateTransformationSkillLimits(race);
            RaceCharacterConfig rc = ConfigManager.getRaceCharacter(race);
            sd.getCharacter().setHasSaiyanTail(rc != null && Boolean.TRUE.equals(rc.getHasSaiyanTail()));
            formSkills.forEach((skill, level) -> {
                // A skill missing from the sheet is registered with the race's ceiling before its
                // level is granted.
                if (!sd.getSkills().hasSkill(skill)) {
                    sd.getSkills().registerDefaultSkill(skill, ceiling(race, skill));
                }
                sd.grantSkillLevel(skill, level);
            });
        }
        if (masteries != null) {
            masteries.forEach((id, m) -> {
                int dot = id.indexOf('.');
                // The id splits at its first dot, and ids with no dot or a leading dot are
                // skipped.
                if (dot > 0) {
                    sd.getCharacter().getFormMasteries()
                            .setMastery(id.substring(0, dot), id.substring(dot + 1), m, 100.0);
                }
            });
        }
        return sd;
    }

    /** An empty-handed fake player on the overworld to hold a sheet's stats, or null without a server. */
    private static Player keeper() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = server == null ? null : server.m_129783_();
        return level == null ? null : FakePlayerFactory.get(level, HOLDER);
    }

    /** A sheet of the race with the given stats (zeros when null), its stats held by the keeper. */
    private static StatsData bare(Player holder, String race, int[] stats) {
        StatsData sd = new StatsData(holder);
        // The stats are always held by the keeper, whatever holder the sheet was built with, and
        // are null without a server.
        sd.getStats().setPlayer(keeper());
        sd.getResources().setPlayer(null);
        sd.getCharacter().setRace(race);
        for (int i = 0; i < KEYS.length; i++) {
            sd.getStats().setStat(KEYS[i], stats != null ? stats[i] : 0);
        }
        return sd;
    }

    /**
     * DM's exact battle power of a bare sheet with the given stats, release and
     * form. The sheet is read without a holder first; when that fails for want
     * of one, it is read held by the fake player, and every later read is too.
     */
    private static double exact(String race, int[] stats, int release, String form) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Once one read has needed a holder, every later read goes straight to the fake player and
        // skips the failing attempt.
        if (held && server != null) {
            return exact(FakePlayerFactory.get(server.m_129783_(), HOLDER), race, stats, release, form);
        }
        try {
            return exact(null, race, stats, release, form);
        } catch (NullPointerException needsAHolder) {
            // Without a server there is no fake player, so the original failure propagates.
            if (server == null) throw needsAHolder;
            double p = exact(FakePlayerFactory.get(server.m_129783_(), HOLDER), race, stats, release, form);
            // Only the first switch to the fake player is logged.
            if (!held) {
                held = true;
                DMZSparking.LOGGER.info("[Fighters] the battle power in use reads a holder's armour - fighters' sheets are held by an empty-handed fake player ({} {} -> {}).",
                        race, form.isEmpty() ? "base" : form, p);
            }
            return p;
        }
    }

    private static double exact(Player holder, String race, int[] stats, int release, String form) {
        StatsData sd = bare(holder, race, stats);
        // keeper() gives null without a server, and that is reported as this state error rather
        // than a later null dereference.
        if (sd.getStats().getPlayer() == null) throw new IllegalStateException("no server to keep a fighter's stats");
        // A negative release leaves the sheet's own power release untouched.
        if (release >= 0) sd.getResources().setPowerRelease(release);
        // a form is "<group>.<name>", optionally followed by "+<group>.<name>" for a stacked form
        int plus = form.indexOf('+');
        String main = plus < 0 ? form : form.substring(0, plus);
        String stack = plus < 0 ? "" : form.substring(plus + 1);
        int dot = main.indexOf('.');
        int sdot = stack.indexOf('.');
        if (dot > 0) sd.getCharacter().setActiveForm(main.substring(0, dot), main.substring(dot + 1));
        if (sdot > 0) sd.getCharacter().setActiveStackForm(stack.substring(0, sdot), stack.substring(sdot + 1));
        return sd.getBattlePowerExact();
    }

    /** A form skill's grantable ceiling (the most levels its cost table holds), or 0. */
    static int ceiling(String race, String skill) {
        try {
            // Any runtime failure while reading the configs gives a ceiling of 0.
            RaceCharacterConfig rc = ConfigManager.getRaceCharacter(race);
            Integer[] prices = rc == null ? null : rc.getFormSkillTpCosts(skill);
            int own = prices == null ? 0 : prices.length;
            SkillsConfig sc = ConfigManager.getSkillsConfig();
            List<Integer> costs = sc == null ? null : sc.getSkillCosts(skill).getCosts();
            // The ceiling is the longer of the race's own form-skill cost table and the general
            // skill cost list.
            return Math.max(own, costs == null ? 0 : costs.size());
        } catch (RuntimeException notLoaded) {
            return 0;
        }
    }

    /** A fighter's exact battle power, or -1 when the formula cannot be read. */
    public static double power(String race, int[] stats) {
        return powerAt(race, stats, -1);
    }

    /** The fighter's exact battle power at a fixed power release (a negative one leaves it unset). */
    static double powerAt(String race, int[] stats, int release) {
        try {
            return exact(race, stats, release, "");
        } catch (RuntimeException needsAPlayer) {
            // The warned flag is shared with formFactor, so only the first failure of either
            // method is logged.
            if (!warned) {
                warned = true;
                DMZSparking.LOGGER.error("[Fighters] DragonMineZ' battle power of a fighter's stats failed - fighters keep their single power.", needsAPlayer);
            }
            return -1;
        }
    }

    /**
     * How a form multiplies a fighter's base battle power, as DM reads both;
     * exactly 1 when there is no form or stats, or the factor cannot be measured.
     */
    public static double formFactor(String race, int[] stats, String form) {
        // The form must have a dot after its first character or start with "+" (a stacked form
        // alone). Anything else is treated as base.
        if (form == null || (form.indexOf('.') <= 0 && !form.startsWith("+")) || stats == null) return 1.0;
        try {
            double b = exact(race, stats, -1, "");
            double f = exact(race, stats, -1, form);
            // A non-positive base or a non-finite form power gives no usable ratio, so the factor
            // falls back to 1.
            return b > 0 && f > 0 && !Double.isNaN(f) && !Double.isInfinite(f) ? f / b : 1.0;
        } catch (RuntimeException | LinkageError notAnswerable) {
            if (!warned) {
                warned = true;
                DMZSparking.LOGGER.error("[Fighters] DragonMineZ' battle power of a fighter in form {} failed - fighters fight in base.", form, notAnswerable);
            }
            return 1.0;
        }
    }

    /** A fighter's base power in a form: its factor times the base, at least 1. */
    static long inForm(long base, double factor) {
        // A factor of exactly 1 returns base untouched. Otherwise 1000 × 2.5 gives 2500, and a
        // tiny factor never gives less than 1.
        return factor == 1.0 ? base : Math.max(1, Math.round(base * factor));
    }

    /** {@link #reach} under a style's weights. */
    public static int[] reach(String race, FighterRules.Style style, int[] now, long target) {
        return reach(race, weights(style), now, target);
    }

    /** The stats behind an old fighter's single power, searched from nothing; null when none are found. */
    static int[] migrate(String race, FighterRules.Style style, long power) {
        // A power below 1 is searched as 1, starting from all-zero stats.
        return reach(race, style, null, Math.max(1, power));
    }

    /**
     * Whether the stats are the record of a search that never reached its
     * power: their sum is at least {@link #MOST_POINTS}.
     */
    static boolean poisoned(int[] stats) {
        if (stats == null) return false;
        long sum = 0;
        // The sum is taken in long so large stats cannot overflow past the threshold.
        for (int s : stats) sum += s;
        return sum >= MOST_POINTS;
    }

    /**
     * A fighter's power as shown: the exact battle power rounded up, at least 1;
     * -1 when the formula cannot be read.
     */
    static long shown(String race, int[] stats) {
        double p = power(race, stats);
        // Subtracting 1e-6 keeps floating noise from rounding up a whole power. 1500.0000004 shows
        // as 1500, while 1500.2 shows as 1501.
        return p < 0 ? -1 : Math.max(1, Math.round(Math.ceil(p - 0.000001)));
    }

    /**
     * A player's six stats as the sheet shows them, in {@link #KEYS} order; null without a sheet
     * or when every stat is still 0.
     */
    static int[] shown(StatsData data) {
        if (data == null || data.getStats() == null) return null;
        int[] out = new int[KEYS.length];
        boolean any = false;
        for (int i = 0; i < KEYS.length; i++) {
            out[i] = Math.max(0, data.getStats().getStat(KEYS[i]));
            any |= out[i] > 0;
        }
        return any ? out : null;
    }

    /** The index of the highest stat, as {@link Fighters#strongest}; -1 for none. */
    static int strongestStat(int[] stats) {
        return stats == null ? -1 : Fighters.strongest(stats);
    }

    /**
     * The stat a race fights with when nothing is shown yet: Saiyans and Frost Demons by strength,
     * Namekians and Bio-Androids by ki power, Majins by vitality, everyone else by strike power.
     * An unknown or null race competes as a human.
     */
    static int competition(String raceName) {
        return switch (raceName == null ? "human" : raceName.toLowerCase(Locale.ROOT)) {
            case "saiyan", "frostdemon" -> 0;
            case "namekian", "bioandroid" -> 4;
            case "majin" -> 3;
            default -> 1;
        };
    }

    /**
     * The forms this fighter's sheet holds, as listed by {@link FormLadder#held};
     * the empty list without form skills or when DM cannot answer.
     */
    public static List<String> forms(String race, int[] stats, Map<String, Integer> formSkills) {
        List<String> out = new ArrayList<>();
        if (formSkills == null || formSkills.isEmpty()) return out;
        try {
            out.addAll(FormLadder.held(race, sheet(race, stats, formSkills)));
        } catch (RuntimeException notAnswerable) {
            // Unlike power failures, this warning is logged on every failure.
            DMZSparking.LOGGER.warn("[Fighters] DragonMineZ could not list a {} fighter's forms: {}", race, notAnswerable.toString());
        }
        return out;
    }

    /** The {@code "<form id>.<name>"} DM speaks of a form name, or null when the race has no such form. */
    static String formId(String race, String form) {
        // The first form group holding the exact name wins, and groups mapped to null are skipped.
        for (var e : ConfigManager.getAllFormsForRace(race).entrySet()) {
            for (FormConfig.FormData f : e.getValue() == null ? List.<FormConfig.FormData>of() : e.getValue().getForms().values()) {
                if (f != null && form.equals(f.getName())) return e.getKey() + "." + form;
            }
        }
        return null;
    }

    /**
     * Self-checks of the weights and the spread and, when DragonMineZ answers,
     * of its battle power; returns what is wrong.
     */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        for (FighterRules.Style s : FighterRules.Style.values()) {
            int[] w = weights(s);
            // Going from 37 to 38 points must raise no stat's loss, and 37 must be spread in full.
            int[] a = spread(37, w);
            int[] b = spread(38, w);
            int sum = 0;
            for (int i = 0; i < KEYS.length; i++) {
                sum += a[i];
                if (b[i] < a[i]) wrong.add("a stat falls when a " + s + " fighter gains a point");
            }
            if (sum != 37) wrong.add("the points of a " + s + " fighter do not add up (" + sum + " of 37)");
        }
        // a focus or a master stat tilts the weights, and neither leaves them as they are
        int[] plain = weights(FighterRules.Style.SOCIABLE);
        int[] ki = weights(FighterRules.Style.SOCIABLE, FighterRules.Focus.KI, -1);
        if (ki[4] <= plain[4] || weights(FighterRules.Style.SOCIABLE, FighterRules.Focus.BALANCED, 0)[0] <= plain[0]
                || !Arrays.equals(weights(FighterRules.Style.SOCIABLE, FighterRules.Focus.BALANCED, -1), plain)) {
            wrong.add("a focus or a master's strength does not tilt where a fighter's points go, or tilts without either");
        }
        // only a spread of the search's most points counts as poisoned
        if (!poisoned(atLeast(null, spread(MOST_POINTS, weights(FighterRules.Style.COMPETITIVE))))
                || poisoned(spread(MOST_POINTS / 2, weights(FighterRules.Style.COMPETITIVE)))
                || poisoned(null)) {
            wrong.add("a record of the stats search that never reached its power is not told from a grown fighter");
        }
        // raising stats never lowers one that was higher
        if (atLeast(new int[]{5, 0, 0, 0, 0, 9}, new int[]{1, 2, 3, 4, 5, 6})[5] != 9) {
            wrong.add("raising the stats can lower one that was higher");
        }
        // a form multiplies base power, and base is never changed
        if (inForm(1000, 1.0) != 1000 || inForm(1000, 2.5) != 2500
                || formFactor("saiyan", new int[KEYS.length], "") != 1.0
                || formFactor("saiyan", null, "ssgrades.supersaiyan") != 1.0) {
            wrong.add("a fighter's power in a form is not the base times DragonMineZ' factor, or base is changed");
        }
        double base;
        try {
            base = power("saiyan", new int[KEYS.length]);
        } catch (Throwable notLoaded) {
            // Throwable is caught so that DragonMineZ being absent still returns the pure checks.
            return wrong; // DragonMineZ cannot be read: only the checks above are run
        }
        if (base < 0) {
            wrong.add("DragonMineZ' battle power does not answer for a fighter's sheet - fighters would keep their old single power");
            return wrong;
        }
        // old single powers convert to stats at least as strong, and not far stronger
        for (long old : new long[]{1, 300, 1500, 6000, 120_000}) {
            int[] stats = migrate("saiyan", FighterRules.Style.COMPETITIVE, old);
            long shown = stats == null ? -1 : shown("saiyan", stats);
            if (stats == null || shown < old) wrong.add("an old fighter of power " + old + " is converted to " + shown + " - lower than they were");
            else if (shown > old + Math.max(old / 50, 50)) wrong.add("an old fighter of power " + old + " is converted to " + shown + " - far stronger than they were");
        }
        // a grown fighter raised to a higher power keeps its stats and reaches the power
        int[] low = migrate("human", FighterRules.Style.SOCIABLE, 2000);
        int[] high = low == null ? null : reach("human", FighterRules.Style.SOCIABLE, low, 4000);
        // Only strength is compared with the old stats, and the raised fighter must show at least
        // 4000.
        if (low == null || high == null || atLeast(low, high)[0] != high[0] || shown("human", high) < 4000) {
            wrong.add("a fighter's growth to a higher power lowers a stat or misses the power");
        }
        // Super Saiyan must raise a Saiyan fighter's battle power
        int[] saiyan = migrate("saiyan", FighterRules.Style.COMPETITIVE, 6000);
        String super1 = formId("saiyan", "supersaiyan");
        double ssj = super1 == null ? 0.0 : formFactor("saiyan", saiyan, super1);
        if (ssj <= 1.0) {
            wrong.add("DragonMineZ' Super Saiyan (" + super1
                    + ") does not raise a Saiyan fighter's battle power (factor " + ssj
                    + ") - forms would fight in base");
        }
        DMZSparking.LOGGER.info("[Fighters] DragonMineZ battle power of a bare Saiyan sheet: {}; of a converted 1500: {}; Super Saiyan factor of a 6000 fighter: {}.",
                base, shown("saiyan", migrate("saiyan", FighterRules.Style.COMPETITIVE, 1500)),
                String.format(Locale.ROOT, "%.3f", ssj));
        return wrong;
    }
}
