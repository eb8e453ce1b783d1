package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.nornelio.dmzsparking.battlepower.BattlePower;
import com.nornelio.dmzsparking.story.classic.ClassicTournament;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The battle power a scene gives the figures it casts: the table value where
 * it fits the enemy's saga, otherwise a share of the enemy's power from the
 * owner's current quest.
 */
public final class ScenePower {

    /** DragonMineZ' default power; a derived value is never left on it. */
    public static final long DEFAULT = 20L;

    /** Share of the enemy's power a figure in base form is given. */
    static final double BASE = 0.9;
    /** Share of the enemy's power a transformed figure is given. */
    static final double FORM = 1.0;

    /** Power of a civilian without a table value of his own. */
    static final long CIVILIAN = 5L;

    /** Figures who do not fight and read as civilians. */
    static final Set<String> CIVILIANS = Set.of("dmzsparking:saga_bubbles",
            "dmzsparking:saga_bulma_android", "dmzsparking:saga_bulma_buu",
            "dmzsparking:saga_bulma_classic", "dmzsparking:saga_bulma_gt",
            "dmzsparking:saga_bulma_namek", "dmzsparking:saga_cl_mai",
            "dmzsparking:saga_cl_puar", "dmzsparking:saga_cl_shu",
            "dmzsparking:saga_cl_pilaf", "dmzsparking:saga_gregory",
            "dmzsparking:saga_super_future_mai", "dmzsparking:saga_super_jaco",
            "dmzsparking:saga_super_mai", "dmzsparking:saga_super_pilaf", "dmzsparking:saga_super_shu",
            "dmzsparking:saga_super_zuno", "dmzsparking:scene_civilian", "dragonminez:saga_bulma",
            "dragonminez:saga_chichi", "dragonminez:saga_oolong",
            "dragonminez:saga_mr_satan", "dragonminez:saga_world_tournament_announcer");

    /** Beings whose power cannot be read; they read as {@link Long#MAX_VALUE}. */
    static final Set<String> UNREADABLE = Set.of("dmzsparking:saga_super_zeno",
            "dmzsparking:saga_super_future_zeno", "dmzsparking:saga_super_zeno_guard",
            "dmzsparking:saga_super_grand_priest",
            "dmzsparking:saga_super_vados", "dmzsparking:saga_super_gowasu",
            "dmzsparking:scene_shenron", "dmzsparking:scene_super_shenron",
            "dragonminez:saga_beerus");

    /** Parts of an entity name that mark a transformed figure. */
    private static final Set<String> FORMS = Set.of("ssj", "ssj2", "ssj3", "ssj4",
            "ssg", "ssg2", "ssg3", "ssb", "ssbe", "ssbk", "blue", "rose",
            "ultimate", "beast", "ui", "mui", "golden", "fp", "majin");

    /** How many quests either way are searched for a fight. */
    private static final int REACH = 12;

    /**
     * Static holder only.
     */
    private ScenePower() {
    }

    /**
     * The power shown for a figure cast by a scene, or -1 when it is not a
     * scene's cast or is itself the enemy of the owner's quest.
     */
    public static long of(LivingEntity living, ResourceLocation type) {
        // Empty when the entity was not cast by a scene; otherwise it starts with the owner's uuid
        // and a colon.
        String cast = living.getPersistentData().m_128461_("dmzsparking.classicCast");
        if (!cast.isEmpty() && type != null) {
            String quest = questOf(living, cast);
            Enemy enemy = quest.isEmpty() ? Enemy.NONE : enemyAround(quest);
            // The quest's own enemy keeps its normal reading.
            if (enemy.types().contains(type.toString())) {
                // -1 tells the caller to keep its usual reading, as for any figure not cast by a
                // scene.
                return -1L;
            }
            return value(type.toString(), BattlePower.of(type),
                    BattlePower.sagaOf(type.toString()), enemy.power(), enemy.saga());
        }
        return -1L;
    }

    /**
     * The power of {@code figure}: unreadable beings read as the maximum,
     * civilians as their table value or {@link #CIVILIAN}, a table value from
     * the enemy's saga (or without an enemy) as itself, and otherwise a share
     * of the enemy's power.
     */
    static long value(String figure, long table, String saga, long enemy,
                      String enemySaga) {
        // Order matters: unreadable beats civilian, and civilian beats the table and any enemy
        // share.
        if (UNREADABLE.contains(figure) || BattlePower.unreadable(
                ResourceLocation.m_135820_(figure))) {
            return Long.MAX_VALUE;
        }
        if (CIVILIANS.contains(figure)) {
            // A civilian keeps his table value even when it belongs to another saga.
            return table > 0L ? table : CIVILIAN;
        }
        // && binds tighter: a share is used when there is no table value, or when an enemy exists
        // whose saga differs. A table value with no enemy stands as it is.
        if (table <= 0L || enemy > 0L && !Objects.equals(saga, enemySaga)) {
            if (enemy <= 0L) {
                // Without a table value or an enemy there is nothing to derive from.
                return 0L;
            }
            // Enemy 160 bn in base form gives round(144 bn) = 144 bn. Enemy 22 gives round(19.8) =
            // 20, which the next line lifts to 21.
            long n = Math.max(1L, Math.round(enemy * (transformed(figure) ? FORM : BASE)));
            // Never land on DragonMineZ' default.
            return n == DEFAULT ? n + 1L : n;
        }
        return table;
    }

    /** Whether the figure's name marks one of the {@link #FORMS}. */
    static boolean transformed(String figure) {
        // Drops the namespace, or nothing when there is no colon.
        // "dmzsparking:saga_super_goku_ssb" splits into saga, super, goku and ssb, and "ssb" marks
        // a form.
        String path = figure.substring(figure.indexOf(':') + 1).toLowerCase(Locale.ROOT);
        for (String part : path.split("_")) {
            if (FORMS.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** The current quest of the player whose uuid prefixes the cast, or nothing. */
    private static String questOf(LivingEntity living, String cast) {
        int colon = cast.indexOf(':');
        // No colon, or nothing before it, means no owner uuid.
        if (colon <= 0 || living.m_20194_() == null) {
            return "";
        }
        UUID owner;
        try {
            owner = UUID.fromString(cast.substring(0, colon));
        } catch (IllegalArgumentException notAPlayer) {
            return "";
        }
        ServerPlayer player = living.m_20194_().m_6846_().m_11259_(owner);
        // An owner who is offline gives no quest, and with it no enemy.
        return player == null ? "" : StorySnapshot.currentQuest(player);
    }

    /**
     * The enemy of a quest.
     *
     * @param power the strongest kill target's power
     * @param saga  the saga of that target
     * @param types every kill target's entity id
     */
    record Enemy(long power, String saga, java.util.Set<String> types) {
        static final Enemy NONE = new Enemy(0L, null, java.util.Set.of());
    }

    /**
     * The enemy of this quest or, when it has no power, the power and saga of
     * the nearest numbered quest that has one, keeping this quest's own types.
     */
    private static Enemy enemyAround(String questKey) {
        Enemy own = enemyOf(questKey);
        int colon = questKey.lastIndexOf(':');
        // A key without a trailing number after its last colon cannot be searched around.
        if (own.power() > 0L || colon < 0) {
            return own;
        }
        int n;
        try {
            n = Integer.parseInt(questKey.substring(colon + 1));
        } catch (NumberFormatException noNumber) {
            return own;
        }
        for (int step : nearest(n, REACH)) {
            // Same prefix with a different number. Own types are kept, so this quest's own targets
            // still read normally.
            Enemy near = enemyOf(questKey.substring(0, colon + 1) + step);
            if (near.power() > 0L) {
                return new Enemy(near.power(), near.saga(), own.types());
            }
        }
        return own;
    }

    /**
     * Every number within {@code reach} of {@code n}, nearest first and the
     * lower one first on a tie, never below 1.
     */
    static java.util.List<Integer> nearest(int n, int reach) {
        java.util.List<Integer> out = new java.util.ArrayList<>();
        for (int d = 1; d <= reach; d++) {
            // Lower neighbour first on a tie: nearest(3, 2) gives 2, 4, 1, 5 and nearest(1, 1)
            // gives only 2.
            if (n - d >= 1) {
                out.add(n - d);
            }
            out.add(n + d);
        }
        return out;
    }

    private static Enemy enemyOf(String questKey) {
        Quest quest = QuestRegistry.getQuest(questKey);
        if (quest == null || quest.getObjectives() == null) {
            return Enemy.NONE;
        }
        long best = 0L;
        long formula = 0L;
        String saga = null;
        Set<String> types = new HashSet<>();
        for (QuestObjective objective : quest.getObjectives()) {
            if (!(objective instanceof KillObjective kill)) {
                continue;
            }
            EntityType<?> type = kill.resolveEntityType();
            ResourceLocation id = type == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(type);
            if (id == null) {
                continue;
            }
            types.add(id.toString());
            // Unreadable targets count as 0, so they never become the enemy's power or saga.
            long v = BattlePower.unreadable(id) ? 0L : BattlePower.of(id);
            // Strictly greater: among equally strong targets, the first one supplies the saga.
            if (v > best) {
                best = v;
                saga = BattlePower.sagaOf(id.toString());
            }
            // The formula is the maximum over all kill targets, whatever their table values.
            formula = Math.max(formula, ClassicTournament.questPower(kill));
        }
        // The table value wins; the quest formula is used only when no target has one.
        return new Enemy(best > 0L ? best : formula, saga, types);
    }

    /** Checks every figure the scenes cast and the worked examples of {@link #value}. */
    public static List<String> check() {
        List<String> bad = new ArrayList<>();
        Map<String, String> figures = new TreeMap<>();
        // A figure cast under several roles keeps the last role seen; the TreeMap sorts the report
        // by id.
        for (Map<String, String> m : List.of(SuperScenes.TYPE, SaiyanScenes.TYPE,
                FriezaScenes.TYPE, FriezaScenes.FORCE_TYPE)) {
            m.forEach((role, figure) -> {
                figures.put(figure, role);
            });
        }
        for (String id : figures.keySet()) {
            // A probe enemy of 1,000,000 from "saga_none" forces every figure with a table value
            // from another saga onto a derived share.
            long v = value(id, BattlePower.of(ResourceLocation.m_135820_(id)),
                    BattlePower.sagaOf(id), 1_000_000L, "saga_none");
            if (v <= 0L || v == DEFAULT) {
                bad.add(id + " (" + figures.get(id) + ") would read " + v);
            }
        }
        if (value("dmzsparking:saga_super_goku", 0L, null, 0L, null) != 0L) {
            bad.add("a figure without any value was given one");
        }
        // 22 × 0.9 = 19.8 rounds to 20 and must be lifted to 21.
        if (value("dmzsparking:saga_super_goku", 0L, null, 22L, "x") == 20L) {
            bad.add("an enemy of 22 put a base friend on DragonMineZ' default 20");
        }
        long black = 160_000_000_000L;
        if (value("dmzsparking:saga_super_vegeta", 154_000_000_000L, "saga_black",
                black, "saga_black") != 154_000_000_000L
                || value("dragonminez:saga_ftrunks_base", 50_000_000L, "saga_android",
                black, "saga_black") != 144_000_000_000L
                || value("dmzsparking:saga_super_goku_ssb", 0L, null, black, "saga_black") != black
                || value("dmzsparking:saga_bulma_android", 0L, null, black, "saga_black") != CIVILIAN
                || value("dmzsparking:saga_super_zeno", 0L, null, black, "saga_black") != Long.MAX_VALUE) {
            bad.add("the Black arc example no longer reads Vegeta 154 bn, Trunks 144 bn, "
                    + "Goku Blue 160 bn, Bulma " + CIVILIAN + ", Zeno ???");
        }
        if (!nearest(3, 2).equals(List.of(2, 4, 1, 5))
                || !nearest(1, 1).equals(List.of(2))) {
            bad.add("a talk does not look for the nearest fight, the earlier one first");
        }
        return bad;
    }
}
