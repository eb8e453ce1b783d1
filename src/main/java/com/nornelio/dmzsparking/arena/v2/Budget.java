package com.nornelio.dmzsparking.arena.v2;

import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.battlepower.BattlePower;
import com.nornelio.dmzsparking.compat.OverhaulGate;
import com.nornelio.dmzsparking.sparring.SparringStats;

import net.minecraft.server.level.ServerPlayer;

/**
 * The stats a fighter stands on for a bout.
 *
 * The **original** reading takes them from the fighter's table battle power, stepped by the
 * difficulty.
 *
 * The **matched** reading builds them from the player: the fighter's health is
 * {@link #HITS_TO_WIN} of the player's best hits, and his melee is solved so that
 * {@link #HITS_TO_LOSE} of his blows, after the player's mitigation, take the player's health.
 */
public record Budget(double health, double melee, double ki, int aiTier, String origin) {

    /** Hits of the player's best damage that make up the fighter's health. */
    public static final int HITS_TO_WIN = 25;

    /** Hits of the fighter that take the player's health. */
    public static final int HITS_TO_LOSE = 20;

    public static final double HIT_CAP_SHARE = 0.2;

    /** Ki damage as a share of melee damage. */
    private static final double KI_TO_MELEE = 0.9323671497584541;

    /** A floor, so a weak player still gets a fight rather than one hit. */
    private static final double MIN_HEALTH = 50.0;

    /** Budget from the fighter's table battle power. */
    public static Budget original(String fighterId, Difficulty difficulty) {
        // A negative table battle power is clamped to 0 before it feeds the health curve.
        long table = Math.max(0, BattlePower.of(fighterId));
        double defense = SparringStats.health(table);
        // For example, defense 10,000 at damage multiplier 1.0 gives melee 414 and ki about 386.
        double melee = defense * 0.0414 * difficulty.damageMultiplier();
        return new Budget(defense * difficulty.hpMultiplier(), melee,
                melee * KI_TO_MELEE, difficulty.aiTierId(), "original BP " + table);
    }

    /**
     * Budget matched to the player. Falls back to {@link #original} when the player has no stats
     * or no damage to match against.
     */
    public static Budget matched(ServerPlayer player, String fighterId, Difficulty difficulty) {
        // A null player is treated like one without stats and takes the table reading.
        StatsData data = player == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) {
            DMZSparking.LOGGER.warn("[Arena v2] no stats to match {} against; using the table.",
                    fighterId);
            return original(fighterId, difficulty);
        }
        double maxHealth = player.m_21233_();
        double melee = data.getMeleeDamage();
        // With Overhaul loaded, strike damage is left out of the reference.
        double strike = OverhaulGate.loaded() ? 0 : data.getStrikeDamage();
        double ki = data.getKiDamage();
        // The strongest of the three damage stats is the reference, so health is sized by the
        // player's best hit type.
        double offense = Math.max(melee, Math.max(strike, ki));
        if (offense <= 0 || maxHealth <= 0) {
            DMZSparking.LOGGER.warn("[Arena v2] {} has no damage to match {} against; using the table.",
                    player.m_36316_().getName(), fighterId);
            return original(fighterId, difficulty);
        }
        // For example, a best hit of 40 at hp multiplier 1.0 gives 40 × 25 = 1,000 health.
        // MIN_HEALTH only applies below 2 damage per hit.
        double wantHealth = Math.max(MIN_HEALTH, offense * HITS_TO_WIN * difficulty.hpMultiplier());
        // For example, 200 max health at damage multiplier 1.0 wants 10 damage per landed blow.
        double wantMelee = (maxHealth / HITS_TO_LOSE) * difficulty.damageMultiplier();
        // Solve for the raw hit that, after the player's own mitigation, lands the wanted damage.
        double raw = rawFor(data, wantMelee);
        // dealt is only reported in the log, to show how close the solve came to wantMelee.
        double dealt = data.calculatePostMitigationDamage(raw, false, 0.0);

        Budget budget = new Budget(wantHealth, raw, raw * KI_TO_MELEE, difficulty.aiTierId(),
                "matched to " + player.m_36316_().getName());
        // Log the inputs that built the budget.
        DMZSparking.LOGGER.info(
                "[Arena v2] budget for {} vs {} ({}): BP {} maxHP {} defense {} melee {} strike {} "
                        + "ki {} release {}% formSTR x{} -> fighter HP {} raw {} (expected {} after "
                        + "mitigation, wanted {}) ki {} tier {}",
                fighterId, player.m_36316_().getName(), difficulty,
                round(data.getBattlePowerExact()), round(maxHealth), round(data.getDefense()),
                round(melee), round(strike), round(ki),
                data.getResources().getPowerRelease(), round(data.getFormMultiplier("STR")),
                round(wantHealth), round(raw), round(dealt), round(wantMelee), round(budget.ki),
                budget.aiTier);
        return budget;
    }

    /** The raw damage that lands exactly [wanted] post-mitigation, against [data]'s own defense. */
    static double rawFor(StatsData data, double wanted) {
        // high starts at 1 or more so doubling can grow even from a zero or tiny target.
        double low = 0, high = Math.max(1, wanted);
        int grow = 0;
        // Doubling stops after 60 rounds, and the bisection then works inside whatever bracket was
        // reached.
        while (data.calculatePostMitigationDamage(high, false, 0.0) < wanted && grow++ < 60) {
            high *= 2;
        }
        // Fifty halvings shrink the bracket by about 10^15, close to double precision.
        for (int i = 0; i < 50; i++) {
            double mid = (low + high) / 2.0;
            if (data.calculatePostMitigationDamage(mid, false, 0.0) < wanted) low = mid;
            else high = mid;
        }
        // high is returned rather than low, so the result never lands just short of wanted once
        // the bracket holds it.
        return high;
    }

    private static long round(double value) {
        return Math.round(value);
    }
}
