/*
 * Builds the numbers, colours and tooltip contents the stats frame shows for one StatsData
 * snapshot, reading stats, server configuration, skills and client gravity state as it goes. Each
 * tooltip is packed as a Tip record. Stat indexes 0..5 follow STATS order and statistic rows 0..7
 * follow STATISTICS order, and every switch here relies on those orders. Several extra sections
 * appear only while Shift is held, and advancedHint adds a hint line when Shift is up and such a
 * section exists. When OverhaulStats.on() is true, the second stat and the strike row take
 * different keys, values and extra lines.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.client.gui.character.util.RegenScalingFormat;
import com.dragonminez.client.render.shader.ClientGravityState;
import com.dragonminez.client.util.BonusNameFormatter;
import com.dragonminez.client.util.NumberFormattingUtil;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceStatsConfig;
import com.dragonminez.common.init.MainEnchants;
import com.dragonminez.common.racial.RacialContext;
import com.dragonminez.common.racial.RacialRegistry;
import com.dragonminez.common.racial.impl.GlindDivinity;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.BonusStats;
import com.dragonminez.common.stats.extras.DynamicGrowthMath;
import com.dragonminez.common.stats.extras.DynamicGrowthStat;
import com.dragonminez.common.util.FusionForms;
import com.dragonminez.server.events.players.combat.SpeedDodgeHandler;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.dmz.DmzVersions;
import com.nornelio.dmzsparking.openworld.OpenWorld;
import com.nornelio.dmzsparking.vegeta.GravityMastery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

/** Stat values and tooltip text for the stats frame. */
final class StatsTexts {

    /**
     * Tooltip payload. The title is null for full(), and extras is null for alignment(), mastery()
     * and full(), so readers must accept null in both. The colour is an 0xRRGGBB value handed over
     * with the text.
     */
    record Tip(Component title, List<Component> desc, List<Component> extras, int colour) {}

    /**
     * Shared prefix of the translation keys; other keys are built as P plus a suffix.
     */
    static final String P = "gui.dragonminez.character_stats.";
    /**
     * Parallel to STATS: index i gives the lowercase key suffix, and STATS[i] gives the name used
     * for multipliers and bonuses. base() uses the same order.
     */
    static final String[] STAT_KEYS = {"str", "skp", "res", "vit", "pwr", "ene"};
    static final String[] STATS = {"STR", "SKP", "RES", "VIT", "PWR", "ENE"};
    /**
     * Row order read by value(), valueText(), valueColour() and the switch in statistic(StatsData,
     * int); row 7 is speed.
     */
    static final String[] STATISTICS = {"melee_damage", "strike_damage", "stamina", "defense",
            "health", "ki_damage", "max_energy", "speed"};

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private StatsTexts() {}

    static String statKey(int i) {
        // Only index 1 is remapped when overhaul is on: i = 1 gives P + "spd", and every other
        // index gives P + STAT_KEYS[i].
        return P + (i == 1 && OverhaulStats.on() ? "spd" : STAT_KEYS[i]);
    }

    static String statistic(String name) {
        // Only names starting with "strike_damage" move to the other key family, keeping the
        // suffix: "strike_damage.tooltip2" becomes "gui.dmzrevamp.character_stats.speed.tooltip2".
        // Every other name, and every name when overhaul is off, gets P in front.
        return OverhaulStats.on() && name.startsWith("strike_damage")
                ? "gui.dmzrevamp.character_stats.speed" + name.substring("strike_damage".length())
                : P + name;
    }

    static MutableComponent tr(String key, Object... args) {
        return MenuPaint.tr(key, args);
    }

    static MutableComponent txt(String s) {
        return MenuPaint.lit(s);
    }

    static String one(double v) {
        return NumberFormattingUtil.formatUpToOneDecimal(v);
    }

    static String two(double v) {
        return NumberFormattingUtil.formatUpToTwoDecimals(v);
    }

    static boolean differs(double v) {
        // Tolerance used across the file to decide whether a multiplier counts as changed: 1.005
        // is treated as 1, while 1.02 turns text yellow and adds multiplier lines.
        return Math.abs(v - 1.0) > 0.01;
    }

    static Tip alignment(StatsData d) {
        int value = d.getResources().getAlignment();
        // Above 60 is good, 41..60 neutral, and 40 or less evil. For example, 60 is neutral and 61
        // is good.
        String kind = value > 60 ? "good" : value > 40 ? "neutral" : "evil";
        return new Tip(tr(P + "alignment").m_130940_(ChatFormatting.GOLD),
                List.of(tr(P + "alignment." + kind, value).m_130940_(ChatFormatting.YELLOW)),
                null, 0xFFFF00);
    }

    static Component form(StatsData d) {
        com.dragonminez.common.stats.character.Character c = d.getCharacter();
        String form = c.getActiveForm();
        String stack = c.getActiveStackForm();
        // Null, empty and "base" all count as no race form, the same test mastery() uses.
        boolean base = form == null || form.isEmpty() || form.equals("base");
        boolean hasStack = stack != null && !stack.isEmpty();
        String stackGroup = c.getActiveStackFormGroup();
        // Either the base label or the translated race form name, used directly when no stack form
        // is active.
        Component baseForm = base ? tr("race.dragonminez.base")
                : tr(FusionForms.formTranslationKey(c.getRaceName(), c.getActiveFormGroup(), form));
        // Race form plus stack form: the form name is copied first so that appending the stack
        // form name does not change the component made above.
        if (!base && hasStack) {
            return baseForm.m_6881_().m_130946_(" ")
                    .m_7220_(tr("race.dragonminez.stack.form." + stackGroup + "." + stack));
        }
        // Stack form alone: the stack group label replaces the base label, followed by the stack
        // form name.
        if (base && hasStack) {
            return tr("race.dragonminez.stack.group." + stackGroup).m_130946_(" ")
                    .m_7220_(tr("race.dragonminez.stack.form." + stackGroup + "." + stack));
        }
        return baseForm;
    }

    /** Equipped race-form mastery 0..1, or -1 in base form or without a configured form. */
    static double masteryShare(StatsData d) {
        com.dragonminez.common.stats.character.Character c = d.getCharacter();
        String form = c.getActiveForm();
        String group = c.getActiveFormGroup();
        // A missing group is treated like base form, so callers get -1 and not a lookup with an
        // empty group.
        if (form == null || form.isEmpty() || form.equals("base")
                || group == null || group.isEmpty()) return -1;
        var cfg = ConfigManager.getFormGroup(c.getRaceName(), group);
        var data = cfg == null ? null : cfg.getForm(form);
        // A null group config, a missing form entry or a non-positive max all give -1, which also
        // rules out dividing by zero.
        if (data == null || data.getMaxMastery() <= 0) return -1;
        // Clamped to 0..1. For example, mastery 150 against max 100 gives 1, and 25 against 100
        // gives 0.25.
        return Mth.m_14008_(c.getFormMasteries().getMastery(group, form) / data.getMaxMastery(), 0, 1);
    }

    static Tip mastery(StatsData d) {
        com.dragonminez.common.stats.character.Character c = d.getCharacter();
        String form = c.getActiveForm();
        boolean base = form == null || form.isEmpty() || form.equals("base");
        // The description list carries its own gold heading line at the start, on top of the Tip
        // title.
        List<Component> lines = new ArrayList<>();
        // Records whether the race-form branch already added the heading, so the stack branch adds
        // it at most once.
        boolean titled = false;
        if (!base) {
            String group = c.getActiveFormGroup();
            var cfg = group == null || group.isEmpty() ? null
                    : ConfigManager.getFormGroup(c.getRaceName(), group);
            var data = cfg == null ? null : cfg.getForm(form);
            if (data != null) {
                lines.add(tr(P + "form.mastery").m_130940_(ChatFormatting.GOLD));
                titled = true;
                Component name = tr(FusionForms.formTranslationKey(c.getRaceName(), group, form));
                // Reads " <form>: 12.35 / 100", with the current mastery to two decimals and the
                // max as a whole number, both in US format so the decimal point does not depend on
                // the locale.
                lines.add(txt(" ").m_7220_(name.m_6881_().m_130940_(ChatFormatting.GRAY))
                        .m_7220_(txt(": " + String.format(Locale.US, "%.2f",
                                c.getFormMasteries().getMastery(group, form)) + " / "
                                + String.format(Locale.US, "%.0f", data.getMaxMastery()))
                                .m_130940_(ChatFormatting.AQUA)));
            }
        }
        // The stack form's mastery goes under the same title, adding it if the race form gave none.
        String stack = c.getActiveStackForm();
        String stackGroup = c.getActiveStackFormGroup();
        // The group is needed as well as the form name, because both the config lookup and the
        // mastery lookup are keyed by group.
        if (stack != null && !stack.isEmpty() && stackGroup != null && !stackGroup.isEmpty()) {
            var cfg = ConfigManager.getStackFormGroup(stackGroup);
            var data = cfg == null ? null : cfg.getForm(stack);
            if (data != null) {
                if (!titled) lines.add(tr(P + "form.mastery").m_130940_(ChatFormatting.GOLD));
                Component name = tr("race.dragonminez.stack.group." + stackGroup).m_130946_(" ")
                        .m_7220_(tr("race.dragonminez.stack.form." + stackGroup + "." + stack));
                lines.add(txt(" ").m_7220_(name.m_6881_().m_130940_(ChatFormatting.GRAY))
                        .m_7220_(txt(": " + String.format(Locale.US, "%.2f",
                                c.getStackFormMasteries().getMastery(stackGroup, stack)) + " / "
                                + String.format(Locale.US, "%.0f", data.getMaxMastery()))
                                .m_130940_(ChatFormatting.AQUA)));
            }
        }
        // Null when neither form has config data, so callers must be ready to show no tooltip.
        if (lines.isEmpty()) return null;
        return new Tip(tr(P + "form.mastery").m_130940_(ChatFormatting.GOLD), lines, null, 0xFFCC00);
    }

    static Tip full(String number) {
        // No title and no extras: a single yellow line showing the given number text.
        return new Tip(null, List.of(txt(number).m_130940_(ChatFormatting.YELLOW)),
                null, 0xFFFF00);
    }

    static int base(StatsData d, int i) {
        var s = d.getStats();
        // The order matches STATS. Index 5 and any other index fall to energy.
        return switch (i) {
            case 0 -> s.getStrength();
            case 1 -> s.getStrikePower();
            case 2 -> s.getResistance();
            case 3 -> s.getVitality();
            case 4 -> s.getKiPower();
            default -> s.getEnergy();
        };
    }

    static String statText(StatsData d, int i) {
        // The total multiplier is looked up by the uppercase name at the same index.
        double mult = d.getTotalMultiplier(STATS[i]);
        int base = base(d, i);
        // Only a changed multiplier shows the scaled value and the factor. The product is
        // truncated to int, so base 3 with multiplier 1.5 shows 4, and base 200 with 1.25 shows
        // 250 next to the formatted 1.25.
        return differs(mult)
                ? NumberFormattingUtil.formatLargeNumber((int) (base * mult))
                        + " x" + NumberFormattingUtil.formatLargeNumber(mult)
                : NumberFormattingUtil.formatLargeNumber(base);
    }

    static int statColour(StatsData d, int i) {
        // Yellow flags a changed multiplier; the pale colour is the unmodified look. valueColour()
        // uses the same pair.
        return differs(d.getTotalMultiplier(STATS[i])) ? 0xFFFF00 : 0xFFD7AB;
    }

    static Tip stat(StatsData d, int i) {
        String name = STATS[i];
        double mult = d.getTotalMultiplier(name);
        int base = base(d, i);
        List<Component> extras = new ArrayList<>();
        // Base, modified and breakdown lines appear only when the total multiplier differs from 1;
        // bonuses and growth are listed either way.
        if (differs(mult)) {
            extras.add(tr(P + "base_value").m_130946_(": " + NumberFormattingUtil.formatNumber(base))
                    .m_130940_(ChatFormatting.GRAY));
            extras.add(tr(P + "modified_value").m_130946_(
                    ": " + NumberFormattingUtil.formatNumber((int) (base * mult)))
                    .m_130940_(ChatFormatting.YELLOW));
            // RES has no breakdown of its own; it is explained through the DEF and STM
            // multipliers.
            if (name.equals("RES")) resistanceMultipliers(d, extras);
            else {
                double form = d.getFormMultiplier(name);
                double stack = d.getStackFormMultiplier(name);
                double effects = d.getEffectsMultiplier(name);
                double secondary = d.getSecondaryStatEffects().getMultiplier(name);
                // The heading is added only when at least one part differs, so an unchanged
                // breakdown leaves no empty section.
                if (differs(form) || differs(stack) || differs(effects) || differs(secondary)) {
                    extras.add(tr(P + "multipliers").m_130940_(ChatFormatting.AQUA));
                    if (differs(form)) extras.add(tr(P + "form_multiplier")
                            .m_130946_(" x" + String.format(Locale.US, "%.2f", form))
                            .m_130940_(ChatFormatting.GOLD));
                    if (differs(stack)) extras.add(tr(P + "stack_multiplier")
                            .m_130946_(" x" + String.format(Locale.US, "%.2f", stack))
                            .m_130940_(ChatFormatting.RED));
                    if (differs(effects)) extras.add(tr(P + "effects_multiplier")
                            .m_130946_(" x" + String.format(Locale.US, "%.2f", effects))
                            .m_130940_(ChatFormatting.LIGHT_PURPLE));
                    if (differs(secondary)) extras.add(tr(P + "secondary_multiplier")
                            .m_130946_(" x" + String.format(Locale.US, "%.2f", secondary))
                            .m_130940_(ChatFormatting.DARK_AQUA));
                }
            }
        }
        // Copied into a new list so the RES merge and the sort below never touch the list returned
        // by getBonuses.
        List<BonusStats.StatBonus> bonuses = new ArrayList<>(d.getBonusStats().getBonuses(name));
        // RES also lists DEF and STM bonuses. A bonus whose name has already been seen is skipped,
        // so the first one met wins, in RES, then DEF, then STM order.
        if (name.equals("RES")) {
            List<String> seen = new ArrayList<>();
            for (var b : bonuses) seen.add(b.name);
            for (String other : new String[] {"DEF", "STM"}) {
                for (var b : d.getBonusStats().getBonuses(other)) {
                    if (!seen.contains(b.name)) {
                        bonuses.add(b);
                        seen.add(b.name);
                    }
                }
            }
        }
        // Sorting by name gives a stable order, independent of where the bonuses came from.
        bonuses.sort((first, second) -> first.name.compareTo(second.name));
        if (!bonuses.isEmpty()) {
            extras.add(tr(P + "bonus").m_130940_(ChatFormatting.AQUA));
            for (var b : bonuses) {
                // A "*" bonus shows as a factor with two decimals, such as x1.25. Any other
                // operation shows its own symbol and a whole number, so "+" with 5.0 shows +5.
                boolean times = b.operation.equals("*");
                extras.add(txt("  " + BonusNameFormatter.display(b.name) + ": "
                        + (times ? "x" : b.operation)
                        + (times ? String.format(Locale.US, "%.2f", b.value)
                                : String.format(Locale.US, "%.0f", b.value)))
                        .m_130940_(ChatFormatting.GREEN));
            }
        }
        // Growth progress is measured against the unmultiplied base value, not the modified one.
        dynamicGrowth(d, extras, name, base);
        return new Tip(tr(statKey(i)).m_130940_(ChatFormatting.BOLD),
                List.of(tr(statKey(i) + ".desc")), extras, 0xD71432);
    }

    private static void resistanceMultipliers(StatsData d, List<Component> extras) {
        // DEF and STM are each read for form, stack and effects; only DEF is read for the
        // secondary multiplier.
        double formDef = d.getFormMultiplier("DEF");
        double formStm = d.getFormMultiplier("STM");
        double stackDef = d.getStackFormMultiplier("DEF");
        double stackStm = d.getStackFormMultiplier("STM");
        double effDef = d.getEffectsMultiplier("DEF");
        double effStm = d.getEffectsMultiplier("STM");
        double secDef = d.getSecondaryStatEffects().getMultiplier("DEF");
        boolean form = differs(formDef) || differs(formStm);
        boolean stack = differs(stackDef) || differs(stackStm);
        boolean eff = differs(effDef) || differs(effStm);
        boolean sec = differs(secDef);
        // With every part near 1 the section is skipped, heading included.
        if (!form && !stack && !eff && !sec) return;
        extras.add(tr(P + "multipliers").m_130940_(ChatFormatting.AQUA));
        if (form) extras.add(pair(P + "form_multiplier", formDef, formStm).m_130940_(ChatFormatting.GOLD));
        if (stack) extras.add(pair(P + "stack_multiplier", stackDef, stackStm).m_130940_(ChatFormatting.RED));
        if (eff) extras.add(pair(P + "effects_multiplier", effDef, effStm).m_130940_(ChatFormatting.LIGHT_PURPLE));
        if (sec) extras.add(tr(P + "secondary_multiplier").m_7220_(txt(" ("))
                .m_7220_(tr(P + "def")).m_7220_(txt(": x" + String.format(Locale.US, "%.2f", secDef) + ")"))
                .m_130940_(ChatFormatting.DARK_AQUA));
    }

    private static MutableComponent pair(String key, double def, double stm) {
        // Produces "<label> (<def>: x1.20, <stm>: x1.00)", with both stat labels translated and
        // both factors to two decimals.
        return tr(key).m_7220_(txt(" ("))
                .m_7220_(tr(P + "def"))
                .m_7220_(txt(": x" + String.format(Locale.US, "%.2f", def) + ", "))
                .m_7220_(tr(P + "stm"))
                .m_7220_(txt(": x" + String.format(Locale.US, "%.2f", stm) + ")"));
    }

    private static void dynamicGrowth(StatsData d, List<Component> extras, String name, int current) {
        // Nothing is shown when dynamic growth is disabled in the server config.
        if (!ConfigManager.getServerConfig().getDynamicGrowth().isEnabled()) return;
        DynamicGrowthStat stat;
        try {
            // Stat names without a matching DynamicGrowthStat constant make valueOf throw
            // IllegalArgumentException, which is caught so those stats just get no growth section.
            stat = DynamicGrowthStat.valueOf(name);
        } catch (IllegalArgumentException e) {
            return;
        }
        extras.add(tr("dynamicgrowth.dragonminez.title").m_130940_(ChatFormatting.AQUA));
        // No further increase allowed for a one-step raise means the stat is treated as maxed, and
        // no XP line is shown.
        if (d.getMaxAllowedIncreaseForStat(name, 1) <= 0) {
            extras.add(txt("  ").m_7220_(tr("dynamicgrowth.dragonminez.maxed"))
                    .m_130940_(ChatFormatting.GREEN));
            return;
        }
        int required = DynamicGrowthMath.requiredXp(current);
        double xp = d.getDynamicGrowth().getPracticeXp(stat);
        // A non-positive requirement counts as complete. For example, 30 XP of 120 gives 25.0%.
        double pct = required <= 0 ? 100 : (xp / required) * 100;
        // Clamped to 0..100 so overshoot shows 100 (150 of 120 would be 125), and a NaN or
        // infinite result shows 0.
        pct = Double.isFinite(pct) ? Math.max(0, Math.min(100, pct)) : 0;
        extras.add(txt("  " + String.format(Locale.US, "%.1f", xp) + " / " + required
                + " XP (" + String.format(Locale.US, "%.1f", pct) + "%)")
                .m_130940_(ChatFormatting.GREEN));
    }

    static Tip cost(StatsData d) {
        int ap = d.getPendingAttributePoints();
        // Pending attribute points take priority: while any remain, the tooltip explains them and
        // never shows the training point cost.
        if (ap > 0) {
            return new Tip(tr(P + "ap").m_130940_(ChatFormatting.LIGHT_PURPLE),
                    List.of(tr(P + "ap.desc")),
                    List.of(tr(P + "ap.pending", NumberFormattingUtil.formatNumber(ap))
                            .m_130940_(ChatFormatting.YELLOW)),
                    0xB36BFF);
        }
        List<Component> extras = new ArrayList<>();
        // With Shift held the three formula lines replace the hint. Otherwise the hint is always
        // added, because Shift is known to be up here and true is passed.
        if (Screen.m_96638_()) {
            for (int k = 1; k <= 3; k++) {
                extras.add(tr(P + "tpc.formula" + k).m_130940_(ChatFormatting.GRAY));
            }
        } else advancedHint(extras, true);
        return new Tip(tr(P + "tpc").m_130940_(ChatFormatting.AQUA),
                List.of(tr(P + "tpc.desc")), extras, 0x2BFFE2);
    }

    /**
     * Returns {points gained, training point cost} for raising one stat by the given step. Pending
     * attribute points are spent first, and only the part they cannot cover is bought with
     * training points.
     */
    static int[] preview(StatsData d, String stat, int multiplier) {
        int allowed = d.getMaxAllowedIncreaseForStat(stat, multiplier);
        // Nothing allowed gives {0, 0}, so the caller can treat a zero first element as blocked.
        if (allowed <= 0) return new int[] {0, 0};
        // For example, with 10 allowed and 4 pending attribute points, 4 come from those points
        // and the other 6 are priced in training points.
        int ap = Math.min(d.getPendingAttributePoints(), allowed);
        int remaining = allowed - ap;
        double tps = d.getResources().getTrainingPointsExact();
        int bought = 0;
        int cost = 0;
        if (remaining > 0 && tps > 0) {
            int max = d.getConfiguredMaxValue();
            bought = d.calculateStatIncrease(remaining, tps, max);
            if (bought > 0) {
                cost = d.calculateRecursiveCost(bought, max);
                // If the recursive cost comes out higher than the points held, the purchase is
                // dropped completely, but the attribute points counted above still stay in the
                // result.
                if (cost > tps) {
                    bought = 0;
                    cost = 0;
                }
            }
        }
        return new int[] {ap + bought, cost};
    }

    /**
     * Takes the highest affordable cost over all six stats. When none is affordable, it falls back
     * to the cost of the largest allowed increase, so a price still shows even when nothing can be
     * bought.
     */
    static int displayedCost(StatsData d, int multiplier) {
        int affordable = 0;
        int requested = 0;
        for (String s : STATS) {
            affordable = Math.max(affordable, preview(d, s, multiplier)[1]);
            requested = Math.max(requested, d.getMaxAllowedIncreaseForStat(s, multiplier));
        }
        return affordable > 0 ? affordable
                : d.calculateRecursiveCost(requested, d.getConfiguredMaxValue());
    }

    static double value(StatsData d, int row) {
        return switch (row) {
            case 0 -> d.getMeleeDamage();
            // Under overhaul, row 1 shows the speed figure in place of strike damage.
            case 1 -> OverhaulStats.on() ? OverhaulStats.speed(d) : d.getStrikeDamage();
            case 2 -> d.getMaxStamina();
            case 3 -> d.getFlatMitigation();
            // Health prefers the live client player's max health and falls back to the stored
            // value when the client has no player.
            case 4 -> Minecraft.m_91087_().f_91074_ == null
                    ? (double) d.getMaxHealth() : Minecraft.m_91087_().f_91074_.m_21233_();
            case 5 -> d.getKiDamage();
            case 6 -> d.getMaxEnergy();
            default -> d.getSpeed();
        };
    }

    static String valueText(StatsData d, int row) {
        // Row 7 shows as a percentage: speed 1.255 becomes 125.5 before formatting with at most
        // one decimal. Other rows use the large-number format.
        return row == 7 ? speedPercent(d.getSpeed()) : NumberFormattingUtil.formatLargeNumber(value(d, row));
    }

    static int valueColour(StatsData d, int row) {
        // Maps rows 0..6 to the multiplier behind each value, with stamina on STM and defense on
        // DEF. Row 7 compares the speed value itself to 1, so rows must stay within 0..7.
        String[] behind = {"STR", "SKP", "STM", "DEF", "VIT", "PWR", "ENE"};
        double m = row == 7 ? d.getSpeed() : d.getTotalMultiplier(behind[row]);
        return differs(m) ? 0xFFFF00 : 0xFFD7AB;
    }

    static String speedPercent(double speed) {
        return one(speed * 100.0) + "%";
    }

    static Tip statistic(StatsData d, int row) {
        List<Component> desc = new ArrayList<>();
        List<Component> extras = new ArrayList<>();
        // Null when the race or class has no stats config; the regen lines below are skipped in
        // that case.
        var cls = classStats(d);
        // Drain lines appear only while a race form or a stack form is active.
        boolean transformed = d.getCharacter().hasActiveForm() || d.getCharacter().hasActiveStackForm();
        switch (row) {
            case 0 -> {
                desc.add(tr(P + "melee_damage.tooltip1"));
                desc.add(tr(P + "melee_damage.tooltip2", one(d.getStatScaling("STR")))
                        .m_130940_(ChatFormatting.YELLOW));
                desc.add(tr(P + "max_value", one(d.getMaxMeleeDamage())).m_130940_(ChatFormatting.GREEN));
                penetration(d, extras);
            }
            case 1 -> {
                desc.add(tr(statistic("strike_damage.tooltip1")));
                desc.add(tr(statistic("strike_damage.tooltip2"), one(d.getStatScaling("SKP")))
                        .m_130940_(ChatFormatting.YELLOW));
                desc.add(tr(P + "max_value", one(
                        OverhaulStats.on() ? OverhaulStats.maxSpeed(d) : d.getMaxStrikeDamage()))
                        .m_130940_(ChatFormatting.GREEN));
                penetration(d, extras);
            }
            case 2 -> {
                desc.add(tr(P + "stamina.tooltip1"));
                desc.add(tr(P + "stamina.tooltip2", one(d.getStatScaling("STM")))
                        .m_130940_(ChatFormatting.YELLOW));
                if (cls != null) {
                    extras.add(Component.m_237115_("gui.dragonminez.customization.stat.regen.stm")
                            .m_130946_(": ")
                            .m_7220_(txt(String.format(Locale.US, "%.1f/s", d.getStaminaRegenPerSecond())))
                            .m_7220_(txt(RegenScalingFormat.stamina(cls))
                                    .m_130940_(ChatFormatting.DARK_GRAY))
                            .m_130940_(ChatFormatting.AQUA));
                }
                extras.add(tr(P + "stamina_per_hit").m_130946_(": ").m_7220_(txt(one(staminaPerHit(d)))).m_130940_(ChatFormatting.GOLD));
                // Shows the stamina drain line plus the drain multiplier when it is not exactly 1.
                if (transformed) staminaDrain(d, extras);
            }
            case 3 -> {
                desc.add(tr(P + "defense.tooltip1"));
                // The defense and health descriptions use the scaling at the current resistance or
                // vitality, because those two follow a curve; defenseCurve and vitalityCurve add
                // its maximum and knee.
                desc.add(tr(P + "defense.tooltip2", one(d.getDefenseScalingAt(d.getStats().getResistance())))
                        .m_130940_(ChatFormatting.YELLOW));
                defenseCurve(d, desc);
                desc.add(tr(P + "max_value", one(d.getMaxFlatMitigation())).m_130940_(ChatFormatting.GREEN));
                extras.add(tr(P + "flat_mitigation").m_130946_(": ").m_7220_(txt(one(d.getFlatMitigation()))).m_130940_(ChatFormatting.AQUA));
                reduction(d, extras);
            }
            case 4 -> {
                desc.add(tr(P + "health.tooltip1"));
                desc.add(tr(P + "health.tooltip2", one(d.getVitalityScalingAt(d.getStats().getVitality())))
                        .m_130940_(ChatFormatting.YELLOW));
                vitalityCurve(d, desc);
                if (cls != null) {
                    // Health regen per second is the class base plus vitality times its total
                    // multiplier times the class scaling, times 0.2. For example, base 10,
                    // vitality 100, multiplier 1 and scaling 0.1 give (10 + 10) × 0.2 = 4.0/s.
                    double regen = (cls.getBaseHp5()
                            + d.getStats().getVitality() * d.getTotalMultiplier("VIT") * cls.getHp5VitScaling()) * 0.2;
                    extras.add(Component.m_237115_("gui.dragonminez.customization.stat.regen.hp")
                            .m_130946_(": ").m_7220_(txt(String.format(Locale.US, "%.1f/s", regen)))
                            .m_130940_(ChatFormatting.AQUA));
                }
                // The effective drain is rounded to a whole number before drain() chooses between
                // a cost line and a regen line.
                if (transformed) drain(extras, "health", Math.round(d.getEffectiveHealthDrain()));
            }
            case 5 -> {
                desc.add(tr(P + "ki_damage.tooltip1"));
                desc.add(tr(P + "ki_damage.tooltip2", one(d.getStatScaling("PWR")))
                        .m_130940_(ChatFormatting.YELLOW));
                desc.add(tr(P + "max_value", one(d.getMaxKiDamage())).m_130940_(ChatFormatting.GREEN));
                penetration(d, extras);
            }
            case 6 -> {
                desc.add(tr(P + "max_energy.tooltip1"));
                desc.add(tr(P + "max_energy.tooltip2", one(d.getStatScaling("ENE")))
                        .m_130940_(ChatFormatting.YELLOW));
                if (cls != null) extras.add(Component.m_237115_("gui.dragonminez.customization.stat.regen.ki")
                        .m_130946_(": ").m_7220_(txt(String.format(Locale.US, "%.1f/s", baseEnergyRegen(d))))
                        .m_130940_(ChatFormatting.AQUA));
                if (transformed) drain(extras, "energy", energyDrain(d));
            }
            default -> speed(d, desc, extras);
        }
        // The Shift-only skill sections come after the row's own lines. Each helper checks Shift
        // itself and adds nothing when it is up.
        if (row == 0 || row == 1) attackSkills(d, extras);
        if (row == 3) kiProtection(d, extras);
        if (row == 2) meditation(d, extras, false);
        if (row == 6) meditation(d, extras, true);
        // Tells advancedHint whether a Shift section exists for this row. && binds tighter than
        // ||, so each row is paired with its own skill test.
        boolean advanced = (row == 0 || row == 1) && hasAttackSkillInfo(d)
                || row == 3 && hasKiProtection(d)
                || (row == 2 || row == 6) && hasMeditation(d);
        if (OverhaulStats.on()) overhaulExtras(d, row, extras);
        // Under overhaul, row 1 never gets the Shift hint.
        if (!OverhaulStats.on() || row != 1) advancedHint(extras, advanced);
        return new Tip(tr(statistic(STATISTICS[row])).m_130940_(ChatFormatting.BOLD),
                desc, extras, 0x7CFDD6);
    }

    /**
     * Hex chart corners use stat indexes 0..5, not statistic rows. Corner 2 (resistance) combines
     * defense and stamina, and every corner uses the stat-tooltip colour.
     */
    static Tip hexCorner(StatsData d, int stat) {
        List<Component> desc = new ArrayList<>();
        List<Component> extras = new ArrayList<>();
        boolean transformed = d.getCharacter().hasActiveForm() || d.getCharacter().hasActiveStackForm();
        boolean advanced = false;
        switch (stat) {
            case 0, 1 -> {
                String k = stat == 0 ? "melee_damage" : "strike_damage";
                // Only corner 1 turns into speed under overhaul; corner 0 always stays melee.
                boolean speed = stat == 1 && OverhaulStats.on();
                desc.add(tr(speed ? P + "spd.desc" : P + k + ".tooltip1"));
                desc.add(tr(speed ? P + "spd.desc_extra" : P + k + ".tooltip2",
                        one(d.getStatScaling(stat == 0 ? "STR" : "SKP"))).m_130940_(ChatFormatting.YELLOW));
                double max = stat == 0 ? d.getMaxMeleeDamage()
                        : speed ? OverhaulStats.maxSpeed(d) : d.getMaxStrikeDamage();
                double now = stat == 0 ? d.getMeleeDamage()
                        : speed ? OverhaulStats.speed(d) : d.getStrikeDamage();
                desc.add(tr(P + "max_value", one(max)).m_130940_(ChatFormatting.GREEN));
                // The current value line uses the strike or melee key, even when the speed figure
                // is shown.
                extras.add(tr(statistic(k)).m_130946_(": ").m_7220_(txt(one(now))).m_130940_(ChatFormatting.AQUA));
                penetration(d, extras);
                attackSkills(d, extras);
                advanced = hasAttackSkillInfo(d);
                if (OverhaulStats.on()) {
                    overhaulExtras(d, stat, extras);
                    // With overhaul on, the speed variant of corner 1 never shows the Shift hint.
                    advanced &= !speed;
                }
            }
            case 2 -> {
                // Defense and stamina share the resistance slot on the chart.
                double scaling = (d.getStatScaling("DEF") + d.getStatScaling("STM")) / 2.0;
                desc.add(tr(P + "defense.tooltip1"));
                desc.add(tr(P + "defense.tooltip2", one(scaling)).m_130940_(ChatFormatting.YELLOW));
                desc.add(tr(P + "max_value", one(d.getMaxFlatMitigation())).m_130940_(ChatFormatting.GREEN));
                // An empty line separates the defense text from the stamina text.
                desc.add(Component.m_237119_());
                desc.add(tr(P + "stamina.tooltip1"));
                desc.add(tr(P + "stamina.tooltip2", one(scaling)).m_130940_(ChatFormatting.YELLOW));
                defenseCurve(d, desc);
                extras.add(tr(P + "flat_mitigation").m_130946_(": ").m_7220_(txt(one(d.getFlatMitigation()))).m_130940_(ChatFormatting.AQUA));
                // Uses the same flat mitigation figure as the line above, under the defense label.
                extras.add(tr(P + "defense").m_130946_(": ").m_7220_(txt(one(d.getFlatMitigation()))).m_130940_(ChatFormatting.AQUA));
                extras.add(tr(P + "stamina").m_130946_(": ").m_7220_(txt(one(d.getMaxStamina()))).m_130940_(ChatFormatting.AQUA));
                extras.add(tr(P + "stamina_per_hit").m_130946_(": ").m_7220_(txt(one(staminaPerHit(d)))).m_130940_(ChatFormatting.GOLD));
                if (transformed) staminaDrain(d, extras);
                // An empty line sets the reduction and skill lines apart from the value lines.
                extras.add(txt(""));
                reduction(d, extras);
                kiProtection(d, extras);
                meditation(d, extras, false);
                advanced = hasKiProtection(d) || hasMeditation(d);
            }
            case 3 -> {
                desc.add(tr(P + "health.tooltip1"));
                desc.add(tr(P + "health.tooltip2", one(d.getVitalityScalingAt(d.getStats().getVitality())))
                        .m_130940_(ChatFormatting.YELLOW));
                vitalityCurve(d, desc);
                extras.add(tr(P + "health").m_130946_(": ").m_7220_(txt(one(d.getMaxHealth()))).m_130940_(ChatFormatting.AQUA));
                if (transformed) drain(extras, "health", Math.round(d.getEffectiveHealthDrain()));
            }
            case 4 -> {
                desc.add(tr(P + "ki_damage.tooltip1"));
                desc.add(tr(P + "ki_damage.tooltip2", one(d.getStatScaling("PWR"))).m_130940_(ChatFormatting.YELLOW));
                desc.add(tr(P + "max_value", one(d.getMaxKiDamage())).m_130940_(ChatFormatting.GREEN));
                extras.add(tr(P + "ki_damage").m_130946_(": ").m_7220_(txt(one(d.getKiDamage()))).m_130940_(ChatFormatting.AQUA));
                penetration(d, extras);
                // Passes 5 and 6, the statistic row numbers for ki damage and max energy, not the
                // corner indexes 4 and 5.
                if (OverhaulStats.on()) OverhaulStats.extras(d, 5, extras);
            }
            default -> {
                desc.add(tr(P + "max_energy.tooltip1"));
                desc.add(tr(P + "max_energy.tooltip2", one(d.getStatScaling("ENE"))).m_130940_(ChatFormatting.YELLOW));
                extras.add(tr(P + "max_energy").m_130946_(": ").m_7220_(txt(one(d.getMaxEnergy()))).m_130940_(ChatFormatting.AQUA));
                if (transformed) drain(extras, "energy", energyDrain(d));
                meditation(d, extras, true);
                advanced = hasMeditation(d);
                if (OverhaulStats.on()) OverhaulStats.extras(d, 6, extras);
            }
        }
        advancedHint(extras, advanced);
        return new Tip(tr(statKey(stat)).m_130940_(ChatFormatting.BOLD), desc, extras, 0xD71432);
    }

    static Tip speedTip(StatsData d) {
        List<Component> desc = new ArrayList<>();
        List<Component> extras = new ArrayList<>();
        speed(d, desc, extras);
        // Passing false makes advancedHint add nothing, so this tooltip never has a hint line.
        advancedHint(extras, false);
        return new Tip(tr(P + "speed").m_130940_(ChatFormatting.BOLD), desc, extras, 0xD71432);
    }

    /** Descriptions plus the capped movement bonus and the meditation dodge chance, or a locked line. */
    private static void speed(StatsData d, List<Component> desc, List<Component> extras) {
        // Always adds the movement line first, then an optional cap line, and always ends with the
        // dodge or locked line. overhaulExtras relies on that last line.
        double speed = d.getSpeed();
        var combat = ConfigManager.getCombatConfig();
        double cap = combat.getSpeedMovementCap();
        desc.add(tr(P + "speed.tooltip1"));
        desc.add(tr(P + "speed.tooltip2",
                NumberFormattingUtil.formatLargeNumber(combat.getSpeedReferenceStat()))
                .m_130940_(ChatFormatting.YELLOW));
        extras.add(tr(P + "speed.movement").m_130946_(": ")
                .m_7220_(txt(speedPercent(Math.min(cap, speed)))).m_130940_(ChatFormatting.AQUA));
        if (speed > cap) {
            extras.add(tr(P + "speed.capped", speedPercent(cap)).m_130940_(ChatFormatting.GOLD));
        }
        int meditation = d.getSkills().getSkillLevel("meditation");
        // Without meditation, or with speed dodge switched off, a locked line takes the place of
        // the dodge chances.
        if (meditation <= 0 || !combat.getEnableSpeedDodge()) {
            extras.add(tr(P + "speed.dodge.locked").m_130940_(ChatFormatting.DARK_GRAY));
            return;
        }
        // The two chances differ only in the boolean passed, true for the first percentage and
        // false for the second, and each goes through the racial dodge modifier.
        double pvp = GlindDivinity.modifyMeditationDodge(d,
                SpeedDodgeHandler.maxChance(meditation, true, combat));
        double pve = GlindDivinity.modifyMeditationDodge(d,
                SpeedDodgeHandler.maxChance(meditation, false, combat));
        extras.add(tr(P + "speed.dodge", speedPercent(pvp), speedPercent(pve))
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    /** Overhaul extras; the speed row drops the strike-only lines and takes the dodge line. */
    private static void overhaulExtras(StatsData d, int row, List<Component> extras) {
        // Strike-only lines already added are removed before the overhaul lines, so the speed row
        // keeps only lines that fit it.
        if (row == 1) {
            extras.removeIf(OverhaulStats::strikeOnly);
            OverhaulStats.extras(d, 1, extras);
            // The last speed extra is the dodge line.
            List<Component> speed = new ArrayList<>();
            // Runs speed() into throwaway lists to reuse its last line. Since speed() always adds
            // the movement line, the list is never empty.
            speed(d, new ArrayList<>(), speed);
            extras.add(speed.get(speed.size() - 1));
        } else OverhaulStats.extras(d, row, extras);
    }

    private static void reduction(StatsData d, List<Component> extras) {
        // Under overhaul the pair from damageReduction is reworked by OverhaulStats.defense;
        // either way index 0 is the total and index 1 the Protection share.
        double[] pct = OverhaulStats.on()
                ? OverhaulStats.defense(d, damageReduction(d)) : damageReduction(d);
        extras.add(tr(P + "defense").m_130946_(": ").m_7220_(txt(two(pct[0]) + "% "))
                .m_7220_(tr(P + "dmg_reduction")).m_130940_(ChatFormatting.AQUA));
        // The Protection line shows only when armour Protection adds something.
        if (pct[1] > 0) extras.add(tr(P + "protection").m_130946_(": ").m_7220_(txt(two(pct[1]) + "% "))
                .m_7220_(tr(P + "dmg_reduction")).m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    private static void staminaDrain(StatsData d, List<Component> extras) {
        drain(extras, "stamina", Math.round(d.getEffectiveStaminaDrain()));
        double mult = d.getAdjustedStaminaDrainMultiplier();
        // This check is an exact comparison, unlike differs(). Values above 1 are red as a higher
        // cost, and values below 1 are green.
        if (mult != 1.0) extras.add(tr(P + "form_drain.stamina.multiplier", one(mult))
                .m_130940_(mult > 1.0 ? ChatFormatting.RED : ChatFormatting.GREEN));
    }

    private static void drain(List<Component> extras, String kind, double drain) {
        // A positive value is a cost and a negative value is shown as regen using its magnitude,
        // so -3 reads as regen 3. Zero adds nothing.
        if (drain > 0) extras.add(tr(P + "form_drain." + kind + ".cost", one(drain))
                .m_130940_(ChatFormatting.RED));
        else if (drain < 0) extras.add(tr(P + "form_drain." + kind + ".regen", one(Math.abs(drain)))
                .m_130940_(ChatFormatting.GREEN));
    }

    private static void vitalityCurve(StatsData d, List<Component> desc) {
        double max = d.getVitalityScalingMax();
        // The curve line shows only when the curve's maximum scaling differs from the flat VIT
        // scaling by at least 0.001.
        if (Math.abs(max - d.getStatScaling("VIT")) >= 0.001)
            desc.add(tr(P + "health.scaling_curve", one(max), NumberFormattingUtil.formatLargeNumber(d.getVitalityCurveKnee()))
                    .m_130940_(ChatFormatting.GOLD));
    }

    private static void defenseCurve(StatsData d, List<Component> desc) {
        double max = d.getDefenseScalingMax();
        // Same test as vitalityCurve, but against DEF scaling, and the maximum is shown with up to
        // two decimals.
        if (Math.abs(max - d.getStatScaling("DEF")) >= 0.001)
            desc.add(tr(P + "defense.scaling_curve", two(max), NumberFormattingUtil.formatLargeNumber(d.getDefenseCurveKnee()))
                    .m_130940_(ChatFormatting.GOLD));
    }

    private static void penetration(StatsData d, List<Component> extras) {
        double pen = penetrationPercent(d);
        // No line at zero penetration.
        if (pen > 0) extras.add(tr(P + "defense_penetration").m_7220_(txt(": " + one(pen) + "%"))
                .m_130940_(ChatFormatting.RED));
    }

    static void advancedHint(List<Component> extras, boolean hasAdvanced) {
        // The hint shows only while Shift is up and the caller has a hidden section to offer.
        if (Screen.m_96638_() || !hasAdvanced) return;
        extras.add(tr(P + "shift_hint").m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** Whether the attack rows have a Shift section to show. */
    private static boolean hasAttackSkillInfo(StatsData d) {
        var s = d.getSkills();
        // Mirrors the conditions in attackSkills, so the hint is offered only when that method
        // would add a line.
        if (s.hasSkill("ki_infusion") && s.getSkillLevel("ki_infusion") > 0) return true;
        if (s.hasSkill("kimanipulation") && s.getSkillLevel("kimanipulation") > 0) {
            // Ki manipulation counts only when the current weapon type has a combat config entry,
            // the same condition attackSkills needs to compute damage.
            String type = d.getStatus().getKiWeaponType();
            return type != null && ConfigManager.getCombatConfig().getKiWeaponConfig(type) != null;
        }
        return false;
    }

    private static boolean hasKiProtection(StatsData d) {
        return d.getSkills().hasSkill("kiprotection") && d.getSkills().getSkillLevel("kiprotection") > 0;
    }

    private static boolean hasMeditation(StatsData d) {
        return d.getSkills().getSkillLevel("meditation") > 0;
    }

    /** Aqua when the skill is active, gray with an inactive suffix otherwise. */
    private static MutableComponent skillLine(String key, String value, boolean active) {
        // The suffix is appended straight after the value, with no space, unlike the ki protection
        // line.
        MutableComponent line = tr(key).m_130946_(": ").m_7220_(txt(value))
                .m_130940_(active ? ChatFormatting.AQUA : ChatFormatting.GRAY);
        if (!active) {
            line.m_7220_(tr(P + "inactive_suffix").m_130940_(ChatFormatting.DARK_GRAY));
        }
        return line;
    }

    /** Ki infusion and ki weapon damage as flat "+x" lines, shown while Shift is held. */
    private static void attackSkills(StatsData d, List<Component> extras) {
        // Shift-only section; with Shift up nothing is added.
        if (!Screen.m_96638_()) return;
        var s = d.getSkills();
        int infusion = s.getSkillLevel("ki_infusion");
        if (s.hasSkill("ki_infusion") && infusion > 0) {
            // Infusion damage is max energy times the per-level config times the level. For
            // example, 1000 × 0.01 × 3 gives +30.
            double dmg = d.getMaxEnergy() * ConfigManager.getCombatConfig().getKiInfusionDamagePerLevel() * infusion;
            extras.add(skillLine(P + "infuse_damage", "+" + one(dmg), s.isSkillActive("ki_infusion")));
        }
        int weapon = s.getSkillLevel("kimanipulation");
        if (s.hasSkill("kimanipulation") && weapon > 0) {
            String type = d.getStatus().getKiWeaponType();
            var cfg = type != null ? ConfigManager.getCombatConfig().getKiWeaponConfig(type) : null;
            if (cfg != null) {
                // Weapon damage is the base damage plus ki damage times the weapon scaling times
                // the level times 0.1. For example, 5 + 200 × 0.5 × 2 × 0.1 gives +25.
                double dmg = cfg.getBaseDamage() + d.getKiDamage() * cfg.getKiScalingDamage() * weapon * 0.1;
                extras.add(skillLine(P + "ki_weapon_damage", "+" + one(dmg),
                        s.isSkillActive("kimanipulation")));
            }
        }
    }

    private static void kiProtection(StatsData d, List<Component> extras) {
        if (!Screen.m_96638_() || !hasKiProtection(d)) return;
        var s = d.getSkills();
        // For example, level 4 at 0.05 per level shows 20% reduction.
        double pct = s.getSkillLevel("kiprotection")
                * ConfigManager.getCombatConfig().getKiProtectionMitigationPerLevel() * 100;
        boolean active = s.isSkillActive("kiprotection");
        MutableComponent line = tr(P + "ki_protection").m_130946_(": ").m_7220_(txt(one(pct) + "% "))
                .m_7220_(tr(P + "dmg_reduction"))
                .m_130940_(active ? ChatFormatting.AQUA : ChatFormatting.GRAY);
        if (!active) {
            // Unlike skillLine, a space goes before the inactive suffix here.
            line.m_130946_(" ").m_7220_(tr(P + "inactive_suffix").m_130940_(ChatFormatting.DARK_GRAY));
        }
        extras.add(line);
    }

    private static void meditation(StatsData d, List<Component> extras, boolean energy) {
        if (!Screen.m_96638_()) return;
        int level = d.getSkills().getSkillLevel("meditation");
        if (level <= 0) return;
        double base = energy ? baseEnergyRegen(d) : baseStaminaRegen(d);
        // Meditation adds 5% per level. For example, level 3 gives 15%, and a base of 20/s shows a
        // bonus of 3.0.
        double pct = level * 0.05;
        extras.add(tr(P + "meditation_bonus", one(base * pct), one(pct * 100))
                .m_130940_(ChatFormatting.GREEN));
    }

    private static RaceStatsConfig.ClassStats classStats(StatsData d) {
        RaceStatsConfig cfg = ConfigManager.getRaceStats(d.getCharacter().getRaceName());
        // Null when the race has no stats config; otherwise whatever the race config holds for the
        // character's class.
        return cfg != null ? cfg.getClassStats(d.getCharacter().getCharacterClass()) : null;
    }

    // Current stamina regen with the meditation multiplier divided back out.
    private static double baseStaminaRegen(StatsData d) {
        // Returns 0 without class stats, in line with the regen lines that are skipped in that
        // case.
        if (classStats(d) == null) return 0.0;
        int level = d.getSkills().getSkillLevel("meditation");
        // For example, meditation level 2 gives a divisor of 1.1, so a current 11/s reports a base
        // of 10/s.
        double mult = level > 0 ? 1.0 + level * 0.05 : 1.0;
        return d.getStaminaRegenPerSecond() / mult;
    }

    // Energy regen per second from the class base and the scaled energy stat.
    private static double baseEnergyRegen(StatsData d) {
        var cls = classStats(d);
        // Same shape as health regen: the class base plus energy times its total multiplier times
        // the class scaling, times 0.2.
        return cls == null ? 0.0 : (cls.getBaseEp5() + d.getStats().getEnergy()
                * d.getTotalMultiplier("ENE") * cls.getEp5EneScaling()) * 0.2;
    }

    /**
     * Stamina cost of one melee hit: the unmultiplied melee damage, scaled by the current
     * attack (off hand at 90%), the consumption ratio, net gravity and the form drain multiplier.
     */
    private static int staminaPerHit(StatsData d) {
        double damage = d.getMeleeDamageNoMultipliers();
        // Without a client player the attack multiplier and the off-hand cut are skipped, and the
        // unmultiplied damage is used as it is.
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            var first = PlayerAttackHelper.getCurrentAttack(player, 0);
            if (first != null) {
                damage *= first.attack().damageMultiplier();
                if (first.isOffHand()) damage *= 0.9;
            }
        }
        // Rounded up before gravity is applied. For example, damage 100 with attack multiplier 1.2
        // and off hand gives 108, and a ratio of 0.1 gives ceil(10.8) = 11.
        int base = (int) Math.ceil(damage * ConfigManager.getCombatConfig().getStaminaConsumptionRatio());
        double gravity = ClientGravityState.getNetGravity();
        // Gravity raises the cost linearly: net gravity 2 at 0.25 per unit gives ×1.5, so 11
        // becomes 16.5, which the final cast truncates to 16 when the drain multiplier is 1.
        double gravityMult = gravity <= 0 ? 1.0
                : 1.0 + gravity * ConfigManager.getServerConfig().getGravity().getConsumptionPerGravity();
        return (int) (base * gravityMult * d.getAdjustedStaminaDrainMultiplier());
    }

    /** Form energy drain after any racial upkeep hook; the raw drain stands if the hook fails. */
    private static int energyDrain(StatsData d) {
        // The drain is rounded before the racial hook sees it.
        int raw = (int) Math.round(d.getEffectiveEnergyDrain());
        try {
            // When no racial entry exists, the empty result falls back to the raw value, and any
            // RuntimeException from the hook does the same.
            return RacialRegistry.forPlayer(d)
                    .map(r -> r.consumeFormUpkeep(new RacialContext(null, d), raw)).orElse(raw);
        } catch (RuntimeException e) {
            return raw;
        }
    }

    /** Defense penetration from skill and enchantment levels, capped at 50%. */
    private static double penetrationPercent(StatsData d) {
        int skill = d.getSkills().getSkillLevel("defense_penetration");
        // Without a client player only the skill level counts.
        int ench = Minecraft.m_91087_().f_91074_ == null ? 0 : EnchantmentHelper.m_44836_(
                MainEnchants.DEFENSE_PENETRATION.get(), Minecraft.m_91087_().f_91074_);
        // Each skill level and each enchantment level adds 2.5%, capped at 50%. For example, skill
        // 10 and enchantment 12 give 55%, which is cut to 50.
        return Math.min(0.50, skill * 0.025 + ench * 0.025) * 100.0;
    }

    /**
     * Damage reduction from defense plus armour Protection. Returns the total (0..100)
     * and the Protection share.
     */
    private static double[] damageReduction(StatsData d) {
        double def = d.getDefense();
        var combat = ConfigManager.getCombatConfig();
        double base = DmzVersions.baseDamageReduction(d, def);
        // The base reduction is a fraction from 0 up to the configured base cap.
        base = Mth.m_14008_(base, 0.0, combat.getBaseDamageReductionCap());
        int protection = 0;
        if (Minecraft.m_91087_().f_91074_ != null) {
            // Protection levels are summed over every armour slot.
            for (ItemStack stack : Minecraft.m_91087_().f_91074_.m_6168_()) {
                protection += EnchantmentHelper.m_44843_(Enchantments.f_44965_, stack);
            }
        }
        double ench = 0;
        if (protection > 0) {
            // Each further block of four levels counts half as much as the one before.
            double effective = 0;
            double mult = 1.0;
            // For example, 10 levels count as 4 + 4 × 0.5 + 2 × 0.25 = 6.5, which gives 6.5 / 26.5
            // ≈ 0.245.
            for (int left = protection; left > 0; left -= 4) {
                effective += Math.min(left, 4) * mult;
                mult *= 0.5;
            }
            ench = effective / (20.0 + effective);
            // Protection only fills the room left below the enchantment cap.
            double allowed = (combat.getEnchantmentDamageReductionCap() - base) / (1.0 - base);
            ench = Mth.m_14008_(ench, 0.0, Math.max(0.0, allowed));
        }
        // The two parts combine multiplicatively, not by adding: base 0.4 and Protection 0.245
        // give 1 − 0.6 × 0.755 ≈ 54.7%.
        double total = 1.0 - (1.0 - base) * (1.0 - ench);
        // The second value is Protection on its own, not its share of the total.
        return new double[] {Mth.m_14008_(total * 100.0, 0.0, 100.0), ench * 100.0};
    }

    static Component gravityValue() {
        double net = ClientGravityState.getNetGravity();
        double mult = ClientGravityState.getStatMult();
        // Net gravity of 0.01 or less shows "--", the same threshold gravityActive uses.
        if (net <= 0.01) return txt("--");
        // The penalty is shown only below 0.999. For example, net 3 with stat multiplier 0.85
        // reads "3g -15%".
        return txt(one(net) + "g" + (mult < 0.999 ? " -" + one((1.0 - mult) * 100) + "%" : ""));
    }

    static boolean gravityActive() {
        return ClientGravityState.getNetGravity() > 0.01;
    }

    static Tip gravity() {
        double env = ClientGravityState.getEnvironmentalGravity();
        double net = ClientGravityState.getNetGravity();
        double statMult = ClientGravityState.getStatMult();
        int total = ClientGravityState.getTotalWeight();
        int effective = ClientGravityState.getEffectiveWeight();
        int ideal = ClientGravityState.getIdealWeight();
        int zone = ClientGravityState.getZone();
        double weightTp = ClientGravityState.getWeightTpMult();
        double gravityTp = ClientGravityState.getTpGravityMult();
        String w = "gui.dragonminez.character_stats.gravity.tooltip.";
        List<Component> desc = new ArrayList<>();
        desc.add(tr(w + "environmental", one(env)).m_130940_(ChatFormatting.YELLOW));
        // When the effective weight is above the carried weight, both are shown in the load form;
        // otherwise only the carried weight is shown.
        if (total > 0) desc.add(effective > total
                ? tr(w + "weight_load", NumberFormattingUtil.formatNumber(total),
                        NumberFormattingUtil.formatNumber(effective)).m_130940_(ChatFormatting.YELLOW)
                : tr(w + "weight", NumberFormattingUtil.formatNumber(total)).m_130940_(ChatFormatting.YELLOW));
        List<Component> extras = new ArrayList<>();
        if (ideal > 0) {
            var g = ConfigManager.getServerConfig().getGravity();
            // Both ends are rounded to whole numbers. For example, ideal 100 with ratios 0.8 and
            // 1.2 reads "80 - 120".
            String range = NumberFormattingUtil.formatNumber((int) Math.round(ideal * g.getTpIdealRatioLow())) + " - "
                    + NumberFormattingUtil.formatNumber((int) Math.round(ideal * g.getTpIdealRatioHigh()));
            extras.add(tr(w + "ideal_weight", range).m_130940_(ChatFormatting.GOLD));
        }
        // The zone line needs carried weight and a zone above 0. Zones above 4 fall back to
        // "none", and zones 1 and above 4 are gray.
        if (total > 0 && zone > 0) {
            String[] zones = {"none", "light", "ideal", "heavy", "overload"};
            ChatFormatting colour = switch (zone) {
                case 2 -> ChatFormatting.GREEN;
                case 3 -> ChatFormatting.GOLD;
                case 4 -> ChatFormatting.RED;
                default -> ChatFormatting.GRAY;
            };
            extras.add(tr(w + "zone", tr("gui.dragonminez.character_stats.gravity.zone." + zones[zone > 4 ? 0 : zone])).m_130940_(colour));
        }
        // Red while any net gravity is above 0.01; green otherwise.
        extras.add(tr(w + "net", one(net)).m_130940_(net > 0.01 ? ChatFormatting.RED : ChatFormatting.GREEN));
        if (statMult < 0.999) extras.add(tr(w + "stat_penalty", one((1.0 - statMult) * 100)).m_130940_(ChatFormatting.RED));
        if (gravityTp > 1.0) extras.add(tr(w + "tp_bonus", two(gravityTp)).m_130940_(ChatFormatting.GREEN));
        // The weight bonus line needs a multiplier above 1.01 and some carried weight.
        if (weightTp > 1.01 && total > 0) extras.add(tr(w + "weight_bell", two(weightTp)).m_130940_(ChatFormatting.AQUA));
        extras.addAll(masteryLines(env, net));
        return new Tip(tr(P + "gravity").m_130940_(ChatFormatting.GOLD), desc, extras, 0xFF7722);
    }

    static List<Component> masteryLines(double env, double net) {
        GravityMastery.Shown m = GravityMastery.shown();
        // Returns an empty immutable list when mastery is unavailable or disabled, so callers add
        // it rather than change it.
        if (m == null || !m.enabled()) return List.of();
        String k = "gui.dmzsparking.frame.stats.mastery";
        List<Component> out = new ArrayList<>();
        out.add(tr(k, one(m.value()), m.stage(), m.stages()).m_130940_(ChatFormatting.LIGHT_PURPLE));
        // A negative next threshold means every stage is complete, so a completion line replaces
        // the progress line.
        out.add(m.next() < 0 ? tr(k + ".all").m_130940_(ChatFormatting.LIGHT_PURPLE)
                : tr(k + ".next", one(m.next()), m.progress(), m.need()).m_130940_(ChatFormatting.GRAY));
        // Shown when the environment has gravity above 1, net gravity is about 0 and mastery is
        // above 1.
        if (env > 1.0 && net <= 0.01 && m.value() > 1.0) {
            out.add(tr(k + ".here").m_130940_(ChatFormatting.GREEN));
        }
        if (m.factor() > 1.0001) {
            out.add(tr(k + ".tp", two(m.factor())).m_130940_(ChatFormatting.GREEN));
        }
        return out;
    }

    /**
     * The legs of {@link StatsData#getTpTotalMultiplier()}: general and class always, the
     * rest one line each when they deviate from 1.
     */
    static List<Component> tpParts(StatsData d) {
        // Optional legs are hidden within 0.005 of 1: 1.004 is hidden and 1.01 is shown.
        double eps = 0.005;
        String t = "gui.dragonminez.character_stats.tp_multiplier.tooltip.";
        List<Component> out = new ArrayList<>();
        out.add(tr(t + "general", two(d.getTpGlobalMultiplier())).m_130940_(ChatFormatting.GRAY));
        out.add(tr(t + "class", two(d.getTpClassMultiplier())).m_130940_(ChatFormatting.AQUA));
        // The frost demon line depends on the passive being active, not on how far its multiplier
        // is from 1.
        if (d.isFrostDemonTpPassiveActive()) {
            out.add(tr(t + "frost_demon", two(d.getTpFrostDemonMultiplier())).m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // values, keys and colours are parallel arrays of six entries each and must stay aligned.
        double[] values = {
                d.getTpHTCMultiplier(),
                ClientGravityState.getTpGravityMult(),
                ClientGravityState.getWeightTpMult(),
                d.getTpPotionEffectMultiplier(),
                d.getMutantTpMultiplier(),
                d.getProgressionTpGainMultiplier()
        };
        String[] keys = {"htc", "gravity", "weight", "effect", "mutant", "progression"};
        ChatFormatting[] colours = {ChatFormatting.GOLD, ChatFormatting.GREEN, ChatFormatting.YELLOW,
                ChatFormatting.LIGHT_PURPLE, ChatFormatting.DARK_PURPLE, ChatFormatting.GOLD};
        for (int i = 0; i < values.length; i++) {
            if (Math.abs(values[i] - 1.0) > eps) {
                out.add(tr(t + keys[i], two(values[i])).m_130940_(colours[i]));
            }
        }
        return out;
    }

    static Tip tpMultiplier(StatsData d) {
        String total = two(d.getTpTotalMultiplier());
        List<Component> parts = tpParts(d);
        // The prestige line is added only above 1.000001, so a factor of exactly 1 stays hidden.
        if (OverhaulStats.prestigeEnabled() && OverhaulStats.prestigeTp(d) > 1.000001) {
            // Each optional section copies the list before adding, so the list tpParts returned is
            // never extended in place.
            parts = new ArrayList<>(parts);
            parts.add(OverhaulStats.prestigeTpLine(d));
        }
        var mastery = GravityMastery.shown();
        if (mastery != null && mastery.enabled() && mastery.factor() > 1.0001) {
            parts = new ArrayList<>(parts);
            parts.add(tr("gui.dmzsparking.frame.stats.mastery.tp", two(mastery.factor())).m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        var ow = OpenWorld.shown();
        if (ow != null && ow.enabled()) {
            parts = new ArrayList<>(parts);
            String k = "gui.dmzsparking.frame.stats.openworld";
            parts.add(tr(k, two(ow.rate()), one(ow.today())).m_130940_(ChatFormatting.AQUA));
            // The budget line turns red once today's amount reaches the budget.
            if (ow.budget() > 0) parts.add(tr(k + ".budget", one(ow.today()), one(ow.budget()))
                    .m_130940_(ow.today() >= ow.budget() ? ChatFormatting.RED : ChatFormatting.GRAY));
            if (ow.capped()) parts.add(tr(k + ".capped").m_130940_(ChatFormatting.RED));
            if (!ow.picks().isEmpty()) {
                // Counts the picks that also appear in the done set. For example, 2 of 3 picks
                // done gives the arguments 2 and 3.
                long done = ow.picks().stream().filter(ow.done()::contains).count();
                parts.add(tr(k + ".orders", done, ow.picks().size()).m_130940_(ChatFormatting.GRAY));
            }
        }
        return new Tip(tr(P + "tp_multiplier").m_130940_(ChatFormatting.GOLD),
                List.of(tr(P + "tp_multiplier.tooltip.total", total).m_130940_(ChatFormatting.YELLOW)),
                parts, 0x7CFDD6);
    }

}
