package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.compat.OverhaulGate;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.player.Player;

/**
 * The stat-side seams of the frame: the Overhaul's numbers where it is installed,
 * DragonMineZ' values where it is not.
 *
 * It is read by NAME, so the seam is a lookup that degrades rather than a
 * reference that fails. A missing class, method or field reads as null and the
 * caller keeps what it already showed.
 *
 * @see OverhaulSkills
 */
final class OverhaulStats {
    private static final String PRESTIGE =
            "com.dmzrevamp.revamp.prestige.PrestigeSystem";
    private static final String LEVELING =
            "com.dmzrevamp.config.LevelingRevampConfig";
    private static final String HELPER =
            "com.dmzrevamp.revamp.DmzRevampHelper";
    private static final String SPEED =
            "com.dmzrevamp.revamp.DmzSpeedRevampEvents";
    private static final String CLASSES =
            "com.dmzrevamp.revamp.classes.DmzClassConfigManager";
    private static final String COST =
            "com.dmzrevamp.revamp.stats.LongTpCostHelper";
    private static final String CONFIG =
            "com.dmzrevamp.config.DmzRevampConfig";
    private static final String CONFIRM =
            "com.dmzrevamp.client.PrestigeConfirmationScreen";

    /**
     * Prefix of the Overhaul's character stats translation keys.
     */
    static final String K = "gui.dmzrevamp.character_stats.";

    /**
     * The prestige tooltip runs every lookup through callOn, so a seam that failed once reads as
     * 1.00x for the rest of the session.
     */
    static final int[] MORE_MULTIPLIERS = {10_000, 100_000};

    /**
     * Resolved methods and known misses, kept for the life of the client so
     * each seam is looked up at most once.
     */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> MISSING = new ConcurrentHashMap<>();

    private OverhaulStats() {
    }

    /**
     * Whether the Overhaul's rules are in use.
     */
    static boolean on() {
        return OverhaulGate.loaded();
    }

    /**
     * One static method on one Overhaul class. Null is the whole outcome when
     * the mod is absent, the signature moved, or the call itself threw.
     */
    static Object call(String owner, String name, Class<?>[] types, Object... args) {
        return callOn(owner, name, types, null, args);
    }

    /**
     * {@link #call} for an INSTANCE method: the same lookup, cache and one-time
     * warning, with the object the call runs on.
     */
    static Object callOn(String owner, String name, Class<?>[] types, Object self, Object... args) {
        // The key is owner, name and arity, for example "...PrestigeSystem.count1". Two overloads
        // with the same number of parameters share one slot.
        String id = owner + "." + name + types.length;
        // A miss is permanent for the life of the client, and the seam is never tried again.
        if (MISSING.containsKey(id)) return null;
        try {
            Method method = METHODS.get(id);
            if (method == null) {
                Class<?> cls = Class.forName(owner, true,
                        OverhaulStats.class.getClassLoader());
                method = cls.getMethod(name, types);
                METHODS.put(id, method);
            }
            // self is null for static methods. An exception thrown inside the Overhaul's method
            // arrives as an InvocationTargetException and also marks the seam missing.
            return method.invoke(self, args);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // putIfAbsent lets only the first failing caller log, even when several fail at once.
            if (MISSING.putIfAbsent(id, Boolean.TRUE) == null) {
                DMZSparking.LOGGER.warn("[Menu] Overhaul {} not readable ({}); the menu "
                        + "shows DragonMineZ' value there.", id, e.toString());
            }
            return null;
        }
    }

    private static final Class<?>[] DATA = {StatsData.class};

    private static double number(String owner, String name, StatsData d, double fallback) {
        // Any Number is widened, so an Integer 3 reads as 3.0.
        return call(owner, name, DATA, d) instanceof Number n ? n.doubleValue() : fallback;
    }

    private static boolean flag(String owner, String name) {
        return call(owner, name, new Class<?>[0]) instanceof Boolean b && b;
    }

    /**
     * One of the Overhaul's own config values, or null when it cannot be read.
     */
    private static Object config(String field) {
        // Field ids use '#' and method ids use '.', so the two never share a MISSING entry.
        String id = CONFIG + "#" + field;
        if (MISSING.containsKey(id)) return null;
        try {
            Class<?> spec = Class.forName(CONFIG, true,
                    OverhaulStats.class.getClassLoader());
            // The public static field holds a config node, and its get() returns the current
            // value.
            Object node = spec.getField(field).get(null);
            return node.getClass().getMethod("get").invoke(node);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            MISSING.put(id, Boolean.TRUE);
            DMZSparking.LOGGER.warn("[Menu] Overhaul setting {} not readable ({}).",
                    field, e.toString());
            return null;
        }
    }

    // ---- Prestige ------------------------------------------------------

    /**
     * Whether the Overhaul runs its prestige at all.
     */
    static boolean prestigeEnabled() {
        return on() && flag(LEVELING, "prestigeEnabled");
    }

    static int prestige(StatsData d) {
        // The cast truncates toward zero, so 2.9 reads as prestige 2.
        return (int) number(PRESTIGE, "count", d, 0);
    }

    /**
     * Whether prestige can be taken again, as the Overhaul decides it.
     */
    static boolean canPrestige(StatsData d) {
        // Not gated by on(). When the call fails it returns null, which reads as false.
        return call(PRESTIGE, "canPrestige", DATA, d) instanceof Boolean b && b;
    }

    /**
     * The prestige TP multiplier; 1 without the Overhaul.
     */
    static double prestigeTp(StatsData d) {
        return on() ? number(PRESTIGE, "tpMultiplier", d, 1.0) : 1.0;
    }

    /**
     * The prestige tooltip: the scale, mastery and saga multipliers, each 1.00x
     * when the Overhaul gives no value.
     */
    static StatsTexts.Tip prestigeTip(StatsData d) {
        java.util.List<Component> rows = java.util.List.of(
                two(K + "prestige.tooltip.scale",
                        number(PRESTIGE, "scaleMultiplier", d, 1.0)),
                two(K + "prestige.tooltip.mastery",
                        number(PRESTIGE, "masteryMultiplier", d, 1.0)),
                two(K + "prestige.tooltip.saga",
                        number(PRESTIGE, "storyDifficultyMultiplier", d, 1.0)));
        return new StatsTexts.Tip(
                MenuPaint.tr(K + "prestige")
                        .m_130940_(net.minecraft.ChatFormatting.GOLD),
                java.util.List.of(MenuPaint.tr(K + "prestige.tooltip.desc")
                        .m_130940_(net.minecraft.ChatFormatting.YELLOW)), rows,
                0xFF7722);
    }

    /**
     * The prestige TP multiplier line.
     */
    static Component prestigeTpLine(StatsData d) {
        return two(K + "tp_multiplier.prestige", prestigeTp(d));
    }

    private static Component two(String key, double value) {
        // Locale.US keeps the decimal point a '.', so 1.5 is shown as "1.50".
        return MenuPaint.tr(key, String.format(Locale.US, "%.2f", value))
                .m_130940_(net.minecraft.ChatFormatting.GOLD);
    }

    // ---- Prestige ceremony ----------------------------------------------

    /**
     * Open the Overhaul's own prestige confirmation screen; a failure is logged.
     */
    static void openPrestige(Screen parent) {
        try {
            Class<?> cls = Class.forName(CONFIRM, true,
                    OverhaulStats.class.getClassLoader());
            Object screen = cls.getConstructor(Screen.class).newInstance(parent);
            Minecraft.m_91087_().m_91152_((Screen) screen);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            DMZSparking.LOGGER.warn("[Menu] Overhaul's prestige screen did not open ({}).", e.toString());
        }
    }

    // ---- The class name, in its colour ---------------------------------

    private static final Class<?>[] TEXT = {String.class};

    /**
     * The character's class, named and coloured the way the Overhaul does it,
     * or null when it gives no name or colour.
     */
    static MutableComponent className(StatsData d) {
        return className(d.getCharacter().getCharacterClass());
    }

    static MutableComponent className(String classId) {
        if (!on() || classId == null) return null;
        Class<?>[] s = TEXT;
        if (!(call(CLASSES, "getDisplayName", s, classId) instanceof String name)) return null;
        if (!(call(CLASSES, "getDisplayColor", s, classId) instanceof Integer rgb)) return null;
        // The mask drops the alpha byte, so 0xFF55AAFF is drawn as 0x55AAFF.
        return MenuPaint.lit(name).m_130938_(st -> st.m_178520_(rgb & 0xFFFFFF));
    }

    // ---- The price of the next jump ------------------------------------

    /**
     * What {@code current} more points cost on the Overhaul's own curve; -1
     * where it gives no answer, and the caller keeps DragonMineZ' value.
     */
    static long cost(StatsData d, int current) {
        // Only a Long counts as an answer. Callers must treat -1 as "keep DragonMineZ' cost", not
        // as a price.
        if (!(call(COST, "calculateRecursiveCost",
                new Class<?>[]{StatsData.class, int.class}, d, current)
                instanceof Long l)) return -1;
        return l;
    }

    /**
     * The cost in the Overhaul's own TP formatting, or the plain number when
     * there is no formatter.
     */
    static String formatTp(long value) {
        return call(COST, "formatLikeTp", new Class<?>[]{long.class}, value)
                instanceof String s ? s : Long.toString(value);
    }

    // ---- Numbers the menu would otherwise recompute wrong --------------

    /**
     * The current speed value; DragonMineZ' strike damage without the Overhaul.
     */
    static double speed(StatsData d) {
        return number(HELPER, "getCurrentSpeedValue", d, d.getStrikeDamage());
    }

    /**
     * The maximum speed value, on the same scale {@link #speed} reports.
     */
    static double maxSpeed(StatsData d) {
        return number(HELPER, "getMaxSpeedValue", d, d.getMaxStrikeDamage());
    }

    /**
     * The reference value the hexagon is drawn against, at least 1. NaN when
     * the Overhaul's levels are off or it gives no value, so the caller keeps
     * its own.
     */
    static double hexReference(StatsData d) {
        // With levels off, the Overhaul's reference is not used even when it could be read.
        if (!on() || !flag(LEVELING, "levelsEnabled")) {
            return Double.NaN;
        }
        double reference = number(PRESTIGE, "hexStatReference", d, Double.NaN);
        if (Double.isNaN(reference) && call(PRESTIGE, "attributeFormulaMaximum",
                new Class<?>[0]) instanceof Number area) {
            // Fall back to the top of the attribute formula.
            reference = area.doubleValue();
        }
        // The floor keeps the reference at 1 or more, so 0.4 becomes 1.0.
        return Double.isNaN(reference) ? Double.NaN : Math.max(1.0, reference);
    }

    /**
     * How far one stat reaches on the hexagon under the Overhaul's custom curve.
     * Returns NaN where the caller should keep its own curve: no Overhaul,
     * levels off, or the custom hex curve disabled.
     */
    static double hexCurve(StatsData d, int stat, double share) {
        if (!on() || !flag(LEVELING, "levelsEnabled")
                || !Boolean.TRUE.equals(levelingField("customHexStatCurve"))) return Double.NaN;
        return hexCurve(share, hexFormFactor(d, stat));
    }

    /**
     * The curve itself: 0.1 plus twice the share, scaled by the form factor and
     * held between 0 and 1.5.
     */
    static double hexCurve(double share, double form) {
        // For example, share 0.5 with form 1.2 gives (0.1 + 1.0) × 1.2 = 1.32. Share 0.8 with form
        // 1.0 gives 1.7, which is capped at 1.5. A negative share counts as 0, which gives 0.1 ×
        // form.
        return Math.max(0.0,
                Math.min(1.5, (0.1 + Math.max(0.0, share) * 2.0) * form));
    }

    /**
     * Indexed by the stat number. Index 2 (RES) is read from DEF and STM instead, below.
     */
    private static final String[] HEX_KEYS = {"STR", "SKP", "RES", "VIT", "PWR", "ENE"};

    private static double hexFormFactor(StatsData d, int stat) {
        var character = d.getCharacter();
        // && binds tighter than ||. The factor is 1 when there is no character, or when neither a
        // form nor a stack form is active.
        if (character == null || !character.hasActiveForm() && !character.hasActiveStackForm()) return 1.0;
        final String combo = "com.dmzrevamp.revamp.battlepower.UniqueFormStackCombination";
        Class<?>[] types = {StatsData.class, String.class};
        double multiplier;
        if (stat == 2) {
            // RES is read as the average of the DEF and STM multipliers.
            double defense = num(call(combo, "formAndStackMultiplier", types, d, "DEF"));
            double stamina = num(call(combo, "formAndStackMultiplier", types, d, "STM"));
            multiplier = (defense + stamina) / 2.0;
        } else {
            // Out-of-range stats are clamped, so 9 reads ENE and -1 reads STR.
            multiplier = num(call(combo, "formAndStackMultiplier",
                    types, d, HEX_KEYS[Math.max(0, Math.min(5, stat))]));
        }
        // If either lookup has no answer the result is NaN, and the factor stays 1.
        if (!Double.isFinite(multiplier)) return 1.0;
        // For example, a multiplier of 25 gives 1.5, and -60 would give -0.2, which is held at 0.
        return Math.max(0.0, 1.0 + multiplier / 50.0);
    }

    private static double num(Object value) {
        return value instanceof Number n ? n.doubleValue() : Double.NaN;
    }

    private static Object levelingField(String name) {
        String id = LEVELING + "#" + name;
        if (MISSING.containsKey(id)) return null;
        try {
            Class<?> cls = Class.forName(LEVELING, true, OverhaulStats.class.getClassLoader());
            // get() returns the config instance. The setting sits one level down, inside its
            // levelsAndAttributes object.
            Object config = cls.getMethod("get").invoke(null);
            Object levels = config.getClass().getField("levelsAndAttributes").get(config);
            return levels.getClass().getField(name).get(levels);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            MISSING.put(id, Boolean.TRUE);
            DMZSparking.LOGGER.warn("[Menu] Overhaul setting {} not readable ({}).", name, e.toString());
            return null;
        }
    }

    /**
     * The defense values on the Overhaul's own curve, when its custom defense
     * curve is on; otherwise the given values unchanged.
     */
    static double[] defense(StatsData d, double[] given) {
        if (!on() || !Boolean.TRUE.equals(config("CUSTOM_DEFENSE_AND_SPEED_EFFECTS_CURVE"))) {
            return given;
        }
        // A missing reference stays NaN after scaling, and the check below then returns the given
        // values.
        double reference = number(HELPER, "getDefenseCurveReference", d, Double.NaN)
                * d.getStatScaling("DEF");
        double cap = ConfigManager.getCombatConfig().getBaseDamageReductionCap();
        Object base = call(HELPER, "getConfiguredDefenseStyleEffect",
                new Class<?>[]{double.class, double.class, double.class},
                d.getFlatDefense(), reference, cap);
        if (!(base instanceof Double b) || !Double.isFinite(reference)) return given;
        // given[1] is a percentage, clamped to a 0–1 fraction here.
        double vanilla = Math.max(0, Math.min(1, given[1] / 100.0));
        // The two reductions combine multiplicatively.
        double resistance = (1.0 - (1.0 - b) * (1.0 - vanilla)) * 100.0;
        // Only index 0 is replaced. Index 1 is passed through unchanged.
        return new double[]{Math.max(0, Math.min(100, resistance)), given[1]};
    }

    /**
     * The extra lines a stat row shows under its number with the Overhaul.
     * {@code row} is the panel's own index; other rows get nothing.
     */
    static void extras(StatsData d, int row, java.util.List<Component> out) {
        // May be null. Only row 6 needs the player, and it adds nothing without one.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        switch (row) {
            case 0 -> {
                out.add(aqua(K + "melee_damage.swim_speed",
                        number(HELPER, "getCurrentSwimSpeedDisplayPercent", d, 0)));
                out.add(aqua(K + "melee_damage.strike_dash_distance",
                        number(HELPER, "getSpdAttackSpeedIncrease", d, 0) * 100.0));
            }
            case 1 -> {
                out.add(aqua(K + "speed.movement",
                        number(HELPER, "getCurrentSpeedDisplayPercent", d, 0)));
                // The line appears only when the setting reads as a Double. The cap is added to
                // 100, so 25.0 is shown as "125.0".
                if (config("REVAMP_SPEED_BASE_CAP_PERCENT") instanceof Double cap) {
                    out.add(MenuPaint.tr(K + "speed.no_running_cap",
                            MenuPaint.lit(one(100.0 + cap))
                                    .m_130940_(ChatFormatting.AQUA))
                            .m_130940_(ChatFormatting.GRAY));
                }
                out.add(aqua(K + "speed.total_attack",
                        number(HELPER, "getCurrentAttackSpeedDisplayPercent", d, 0)));
                out.add(aqua(K + "speed.cooldown_reduction",
                        number(HELPER, "getSpdCooldownReduction", d, 0) * 100.0));
            }
            case 5 -> {
                out.add(aqua(K + "ki_damage.ki_attack_speed",
                        number(HELPER, "getSpdAttackSpeedIncrease", d, 0) * 100.0));
                out.add(aqua(K + "ki_damage.cast_time_reduction",
                        number(HELPER, "getKiOverchargeCastTimeReduction", d, 0) * 100.0));
            }
            case 6 -> {
                Class<?>[] pd = {Player.class, StatsData.class};
                if (player != null) {
                    out.add(aqua(K + "max_energy.combat_flight_speed",
                            call(SPEED, "getMaximumCombatFlightSpeedDisplayPercent", pd, player, d)
                                    instanceof Double v ? v : 0));
                    out.add(aqua(K + "max_energy.search_flight_speed",
                            call(SPEED, "getMaximumSearchFlightSpeedDisplayPercent", pd, player, d)
                                    instanceof Double v ? v : 0));
                }
            }
            default -> {
            }
        }
    }

    /**
     * Whether a line's translation key names a ki fist, ki weapon or infusion
     * effect, which only applies to strikes.
     */
    static boolean strikeOnly(Component effect) {
        // Content that is not translatable gives an empty key, which never matches. The key is
        // lowercased, so the match ignores case.
        String key = effect.m_214077_() instanceof TranslatableContents t
                ? t.m_237508_().toLowerCase(Locale.ROOT) : "";
        for (String name : new String[]{"ki_fist", "kifist", "ki_weapon", "kiweapon",
                "ki_infusion", "kiinfusion", "infuse_damage", "infusion_damage"}) {
            if (key.contains(name)) {
                return true;
            }
        }
        return false;
    }

    private static Component aqua(String key, double value) {
        return MenuPaint.tr(key, MenuPaint.lit(one(value))
                        .m_130938_(st -> st.m_178520_(0x55FFFF)))
                .m_130940_(ChatFormatting.AQUA);
    }

    private static String one(double value) {
        // One decimal with a '.' point whatever the user's locale, so 12.34 is shown as "12.3".
        return String.format(Locale.US, "%.1f", value);
    }
}
