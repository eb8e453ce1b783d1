package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestUnlocks;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.compat.OverhaulGate;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Reads the quest preview values DragonMineZ-Overhaul derives, by reflection.
 *
 * <p>Without Overhaul, or when a reflective call fails, every method falls back
 * to DragonMineZ' own value.
 */
public final class OverhaulQuests {

    private static final String PRESTIGE = "com.dmzrevamp.revamp.prestige.PrestigeSystem";
    private static final String PREVIEW =
            "com.dmzrevamp.revamp.battlepower.QuestPreviewBattlePowerCalculator";
    private static final String PREVIEW_KEY = "gui.dmzrevamp.quest_tree.preview.";
    private static final String BP_EVENTS =
            "com.dmzrevamp.revamp.battlepower.ManualBattlePowerStatEvents";
    private static final String COMPACT =
            "com.dmzrevamp.util.CompactNumberFormatter";

    /** Colour of the battle power value. */
    public static final int BATTLE_POWER = 0xFFFFC857;
    private static final int HEALTH = 0xFFFF6B6B;
    private static final int MELEE  = 0xFFE0A060;
    private static final int KI     = 0xFF6FB7FF;
    /** Colour of the extra preview stats. */
    public static final int EXTRA = 0xFF55FFFF;
    /** Colour of the colon after a label. */
    private static final int COLON = 0xFFAAAAAA;

    /**
     * Resolved methods are kept so each reflective lookup happens once.
     */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    /**
     * Ids that failed once are never tried again. This makes the fallback immediate and the
     * warning single.
     */
    private static final Map<String, Boolean> MISSING = new ConcurrentHashMap<>();

    /** One dummy entity per kill entity id, for the current level. */
    private static final Map<String, LivingEntity> DUMMIES = new HashMap<>();
    private static Level dummyLevel;

    private OverhaulQuests() {
    }

    /** Reflective call; warns once and answers null if it can't be (the fallback path). */
    private static Object call(String owner, String name, Class<?>[] types, Object... args) {
        // The id includes the parameter count, e.g. the prestige multiplier lookup becomes
        // "...PrestigeSystem.storyDifficultyMultiplier1".
        String id = owner + "." + name + types.length;
        if (MISSING.containsKey(id)) {
            return null;
        }
        try {
            Method m = METHODS.get(id);
            if (m == null) {
                m = Class.forName(owner, true, OverhaulQuests.class.getClassLoader()).getMethod(name, types);
                METHODS.put(id, m);
            }
            return m.invoke(null, args);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // putIfAbsent lets only the first failure for an id log, even if two calls fail
            // together.
            if (MISSING.putIfAbsent(id, Boolean.TRUE) == null) {
                DMZSparking.LOGGER.warn("[Menu] Overhaul {} not readable ({}); the quest pages show DragonMineZ' value there.", id, e.toString());
            }
            return null;
        }
    }

    /** The local player's stats, or null. */
    private static StatsData viewer() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
    }

    /** base times the prestige factor (1 when unreadable), rounded Overhaul's way when it can. */
    static double prestiged(double base, String which) {
        if (!OverhaulGate.loaded()) {
            return base;
        }
        StatsData d = viewer();
        // Factor is 1.0 without stats or a Double answer. For example, base 1.5 with factor 2.0
        // sends 3.0 to Overhaul's rounding, and if rounding is unreadable, 3.0 is returned as is.
        double factor = d != null && call(PRESTIGE, which, new Class[]{com.dragonminez.common.stats.StatsData.class}, d) instanceof Double f ? f : 1.0;
        return call(PRESTIGE, "roundedDifficultyValue", new Class[]{double.class}, base * factor) instanceof Double r ? r : base * factor;
    }

    /** Flat HP multiplier with Overhaul's prestige applied. */
    public static double health(Difficulty difficulty) {
        return prestiged(difficulty.hpMultiplier(), "storyDifficultyMultiplier");
    }

    /** Flat damage multiplier with Overhaul's prestige applied. */
    public static double damage(Difficulty difficulty) {
        return prestiged(difficulty.damageMultiplier(), "storyDifficultyMultiplier");
    }

    /** Reward multiplier with Overhaul's prestige applied. */
    public static double reward(Difficulty difficulty) {
        return prestiged(difficulty.questRewardMultiplier(), "storyRewardMultiplier");
    }

    /**
     * Overhaul's extra preview stats for a quest spawn, or {@code null} when
     * they do not apply or cannot be read.
     */
    public static MutableComponent extras(Quest quest, KillObjective kill, Difficulty difficulty) {
        // Only quest-mode spawns have Overhaul extras.
        if (!OverhaulGate.loaded() || kill == null || kill.getSpawnMode() != KillObjective.SpawnMode.QUEST) {
            return null;
        }
        Object stats = call(PREVIEW, "extraStats", new Class[]{Quest.class, KillObjective.class}, quest, kill);
        if (stats == null) {
            return null;
        }
        MutableComponent line = null;
        // Field name on Overhaul's stats object, then the suffix of its label key.
        String[][] rows = {
                {"defense", "defense"},
                {"armor", "armor"},
                {"armorToughness", "armor_toughness"},
                {"protection", "protection"},
                {"movementSpeed", "movement_speed"},
        };
        for (String[] row : rows) {
            double value;
            try {
                // Fields that are not Doubles, are zero or below, or are NaN are skipped.
                if (!(stats.getClass().getField(row[0]).get(stats) instanceof Double v) || !(v > 0.0)) {
                    continue;
                }
                value = v;
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Failed fields are marked under "class#field" so each warns once. The field is
                // still read again on later calls.
                if (MISSING.putIfAbsent(PREVIEW + '#' + row[0], Boolean.TRUE) == null) {
                    DMZSparking.LOGGER.warn("[Menu] Overhaul preview value {} not readable ({}).", row[0], e.toString());
                }
                continue;
            }
            // Defense scales with the difficulty's damage; movement speed reads
            // as a percentage of 0.2.
            String s = switch (row[0]) {
                // For example, defense 4 on a difficulty with damage multiplier 1.5 shows 6, and a
                // null difficulty leaves it at 4.
                case "defense" -> overhaulNumber(value * (difficulty == null ? 1d : difficulty.damageMultiplier()));
                // For example, a speed of 0.25 gives 0.25 / 0.2 * 100 = 125, shown as "125%".
                case "movementSpeed" -> overhaulNumber(value / 0.2 * 100) + '%';
                default -> overhaulNumber(value);
            };
            String text = s;
            line = joined(line, stat(PREVIEW_KEY + row[1], text, EXTRA));
        }
        return line;
    }

    /**
     * The spawn's battle power, health, melee and ki damage on one line; health
     * reads "?" when there is no number for it.
     */
    public static MutableComponent figures(Quest quest, KillObjective kill, Difficulty difficulty, int party) {
        // A null difficulty means NORMAL, and a party below 1 counts as 1. The kill must not be
        // null here.
        Difficulty d = difficulty == null ? Difficulty.NORMAL : difficulty;
        int size = Math.max(1, party);
        MutableComponent line = battlePower(quest, kill, d, size);
        // Non-quest spawns get no health figure, so they show "?" and no melee or ki values.
        double health = kill.getSpawnMode() == KillObjective.SpawnMode.QUEST
                ? quest.getScaledKillHealth(kill, size) * health(d) : 0;
        if (!(health > 0)) {
            // No number for this spawn: a question mark rather than a zero.
            return joined(line, stat("gui.dragonminez.quest_tree.preview.health", "?", HEALTH));
        }
        line = joined(line, stat("gui.dragonminez.quest_tree.preview.health", number(health), HEALTH));
        double melee = quest.getScaledKillMeleeDamage(kill, size) * damage(d);
        if (melee > 0) {
            line = joined(line, stat("gui.dragonminez.quest_tree.preview.melee", number(melee), MELEE));
        }
        double ki = quest.getScaledKillKiDamage(kill, size) * damage(d);
        if (ki > 0) {
            line = joined(line, stat("gui.dragonminez.quest_tree.preview.ki", number(ki), KI));
        }
        return line;
    }

    /** "Label: value" with a grey colon and a coloured value. */
    private static MutableComponent stat(String key, String value, int colour) {
        return MenuPaint.tr(key)
                .m_7220_(MenuPaint.lit(": ").m_130938_(s -> s.m_178520_(COLON & 0xFFFFFF)))
                .m_7220_(MenuPaint.lit(value).m_130938_(s -> s.m_178520_(colour & 0xFFFFFF)));
    }

    /** Two figures on one line, two spaces apart. */
    private static MutableComponent joined(MutableComponent line, MutableComponent part) {
        // A null line, such as when battle power was unavailable, starts with the part alone.
        return line == null ? part : line.m_7220_(MenuPaint.lit("  ")).m_7220_(part);
    }

    /**
     * The spawn's battle power: "???" before the scouter calibration quest or
     * for hidden entities, Overhaul's preview when it is loaded; {@code null}
     * without a player or a saga entity for the kill.
     */
    public static MutableComponent battlePower(Quest quest, KillObjective kill, Difficulty difficulty, int party) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Without a player, a creatable entity, or when the entity is not a saga entity, there is
        // no line at all.
        if (player == null || !(dummy(kill) instanceof DBSagasEntity enemy)) {
            return null;
        }
        String value;
        // The calibration gate comes first, so before it every spawn reads "???", with or without
        // Overhaul.
        if (!QuestUnlocks.isCompleted(player, "bulma_scouter_calibration")) {
            value = "???";
        } else if (!OverhaulGate.loaded()) {
            // Without Overhaul, the entity's own battle power.
            value = abbreviate(enemy.getBattlePower());
        } else if (call(BP_EVENTS, "isKiSenseHiddenEntity", new Class[]{LivingEntity.class}, enemy) instanceof Boolean hidden
                && hidden) {
            value = "???";
        } else {
            Object calculated = call(PREVIEW, "calculate",
                    new Class[]{Quest.class, KillObjective.class, Difficulty.class, int.class, LivingEntity.class, StatsData.class},
                    quest, kill, difficulty == null ? Difficulty.NORMAL : difficulty, Math.max(1, party), enemy, viewer());
            // A missing, non-Long or non-positive preview falls back to the entity's own battle
            // power.
            long bp = calculated instanceof Long l && l > 0 ? l : enemy.getBattlePower();
            value = call(COMPACT, "format", new Class[]{double.class, double.class}, (double) bp, 10_000d) instanceof String s
                    ? s : abbreviate(bp);
        }
        return stat("gui.dragonminez.quest_tree.preview.battle_power", value, BATTLE_POWER);
    }

    /** A client-side instance of the kill's entity, cached per entity id for the current level. */
    private static LivingEntity dummy(KillObjective kill) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || kill == null || kill.isTag()) {
            return null;
        }
        // Entities are made against the current level, so a new level discards the old ones.
        if (mc.f_91073_ != dummyLevel) {
            DUMMIES.clear();
            dummyLevel = mc.f_91073_;
        }
        String id = kill.getEntityId();
        // containsKey, not get, so an id cached as null is not created again on every call.
        if (!DUMMIES.containsKey(id)) {
            LivingEntity living = null;
            try {
                EntityType<?> type = kill.resolveEntityType();
                Entity created = type == null ? null : type.m_20615_(mc.f_91073_);
                living = created instanceof LivingEntity l ? l : null;
            } catch (RuntimeException ignored) {
                // not creatable here: the miss is cached as null
            }
            DUMMIES.put(id, living);
        }
        return DUMMIES.get(id);
    }

    /** Whole numbers abbreviated, others with one decimal. */
    static String number(double v) {
        // Whole finite values abbreviate, e.g. 12000 gives "12K". Others get one decimal in the
        // default locale, e.g. 2.5 gives "2.5", and NaN prints as "NaN".
        if (v == Math.floor(v) && !Double.isInfinite(v)) {
            return abbreviate((long) v);
        }
        return String.format("%.1f", v);
    }

    /** Overhaul's compact number format for whole numbers, ours when it cannot answer. */
    private static String overhaulNumber(double v) {
        // NaN and infinities show as "0".
        if (!Double.isFinite(v)) {
            return "0";
        }
        if (v == Math.floor(v)) {
            // Values at or above 2^63 saturate to Long.MAX_VALUE before formatting.
            long whole = v >= 9.223372036854775807E18 ? Long.MAX_VALUE : (long) v;
            return call(COMPACT, "format", new Class[]{double.class, double.class},
                    (double) whole, 10_000d) instanceof String s ? s : abbreviate(whole);
        }
        // Locale.ROOT keeps the decimal point regardless of the user's locale.
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private static String abbreviate(long v) {
        // For example, 2_000_000_000 gives "2B", 1_500_000 gives "1.5M", 12_000 gives "12K", and
        // 9_999 gives "9,999". Negative values take the grouped form.
        if (v >= 1_000_000_000L) {
            return trim(v / 1e9) + "B";
        }
        if (v >= 1_000_000L) {
            return trim(v / 1e6) + "M";
        }
        if (v >= 10_000L) {
            return trim(v / 1e3) + "K";
        }
        return String.format("%,d", v);
    }

    private static String trim(double d) {
        // A trailing ".0" is dropped, so 2.0 gives "2" while 2.5 stays "2.5".
        String s = String.format("%.1f", d);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /**
     * Whether a saga is unlocked. With Overhaul loaded, {@code prestige_saga}
     * keeps the given answer once any of its quests is started, and is otherwise
     * unlocked once {@code daima_saga} and {@code gt_saga} are both completed.
     *
     * @param overhaulRegister the unlock answer to keep for every other case
     */
    public static boolean sagaUnlocked(Saga saga, StatsData stats, boolean overhaulRegister) {
        // The rule applies only with Overhaul loaded, both arguments present, and a saga id of
        // prestige_saga in any case.
        if (!OverhaulGate.loaded() || saga == null || stats == null
                || !"prestige_saga".equalsIgnoreCase(saga.getId())) {
            return overhaulRegister;
        }
        PlayerQuestData pqd = stats.getPlayerQuestData();
        // A started prestige saga keeps its given answer and is never locked again here.
        for (Quest quest : saga.getQuests()) {
            if (pqd.getQuestStatus(PlayerQuestData.sagaQuestKey(saga.getId(), quest.getId()))
                    != PlayerQuestData.QuestStatus.NOT_STARTED) {
                return overhaulRegister;
            }
        }
        return completed("daima_saga", pqd) && completed("gt_saga", pqd);
    }

    /** Whether every quest of a client-registry saga is completed; false if it has none. */
    private static boolean completed(String sagaId, PlayerQuestData pqd) {
        Saga saga = QuestRegistry.getClientSagas().get(sagaId);
        // An unknown or empty saga never counts as completed, which keeps the prestige saga
        // locked.
        if (saga == null || saga.getQuests().isEmpty()) {
            return false;
        }
        for (Quest quest : saga.getQuests()) {
            if (!pqd.isQuestCompleted(PlayerQuestData.sagaQuestKey(sagaId, quest.getId()))) {
                return false;
            }
        }
        return true;
    }
}
