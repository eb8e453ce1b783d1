package com.nornelio.dmzsparking.majin;

import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Stats;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * What one absorbed opponent adds to each of the six stats in {@link AbsorptionState#STATS}.
 *
 * <p>The opponent's own DMZ stats are read when it carries them; otherwise one value for every stat
 * is estimated from its battle power. Each stat is scaled by
 * {@link SparkingServerConfig#absorptionStatShare()} and then capped at half the absorber's current
 * value of that stat, and at the configured stat limit when there is one.
 */
public final class AbsorptionGain {

    /** Scale of the battle-power-to-stat curve. */
    private static final double K = 100.0;

    /** Battle power the curve is normalised against, and the exponent whose inverse shapes it. */
    private static final double BP_REF_VALUE = 1200.0;
    private static final double BP_CURVE_EXPONENT = 1.2;

    private static final double SUPPORT_STAT_BP_WEIGHT = 0.5;

    /** Raw power that makes up one stat point. */
    private static final double RAW_POWER_PER_STAT = 5.0;

    /** Fraction of the absorber's own stat that one absorption may add at most. */
    private static final double CEILING_PER_ABSORPTION = 0.5;

    private AbsorptionGain() {}

    /** The six-value bonus {@code absorber} gains from absorbing {@code target}. */
    public static int[] capture(ServerPlayer absorber, LivingEntity target) {
        // Every early return yields all zeros: when the absorber has no stats, or when the share
        // is zero or less.
        int[] gain = new int[AbsorptionState.STATS.length];
        StatsData own = StatsProvider.get(StatsCapability.INSTANCE, absorber).resolve().orElse(null);
        if (own == null || own.getStats() == null) return gain;
        double share = SparkingServerConfig.absorptionStatShare();
        if (share <= 0.0) return gain;

        // The absorber's stats as they are now. The gain is stored with the entry and never
        // recomputed.
        int[] mine = read(own.getStats());
        int[] source = statsOf(target);
        if (source == null) {
            // a target that does not carry real DMZ stats is estimated from its battle power instead
            double equivalent = equivalentStat(battlePowerOf(target));
            if (equivalent <= 0.0) return gain;
            source = new int[gain.length];
            for (int i = 0; i < source.length; i++) {
                // Every stat gets the same estimate, capped at Integer.MAX_VALUE before the cast.
                source[i] = (int) Math.min(equivalent, Integer.MAX_VALUE);
            }
        }
        int limit = own.getConfiguredMaxTotalStats();
        for (int i = 0; i < gain.length; i++) {
            // Per-stat share first: an opponent strong in one attribute only moves that attribute.
            double value = source[i] * share;
            // Ceiling second: half the absorber's current value, and the configured limit if any.
            double room = mine[i] * CEILING_PER_ABSORPTION;
            // Example: a source of 200 with a share of 0.1 gives 20. An absorber holding 30 has
            // room for 15, so the gain is 15. A limit of 0 or less means no configured cap, and an
            // absorber stat of 0 gives 0.
            double ceiling = limit > 0 ? Math.min(room, limit) : room;
            // Values below 1 give 0. Otherwise the cast truncates toward zero.
            gain[i] = value < 1.0 ? 0 : (int) Math.min(value, ceiling);
        }
        return gain;
    }

    /**
     * The per-stat value estimated from {@code battlePower}, for entities with no real stat data;
     * {@link #capture} then clamps it.
     */
    public static double equivalentStat(double battlePower) {
        if (battlePower <= 0.0) return 0.0;
        // Example: a battle power of 1200 gives 100 raw power, or 20 per stat. Doubling it to 2400
        // gives about 178 raw, or 35.6 per stat.
        double rawPower = K * Math.pow(battlePower / BP_REF_VALUE, 1.0 / BP_CURVE_EXPONENT);
        return rawPower / RAW_POWER_PER_STAT;
    }

    /** The battle power an opponent was worth, or 0 when none can be read. */
    public static double battlePowerOf(LivingEntity target) {
        // The first source that matches wins: saga entities, then other battle-power carriers,
        // then DMZ stats, then saved data.
        if (target instanceof DBSagasEntity saga) return saga.getBattlePower();
        if (target instanceof IBattlePower carrier) return carrier.getBattlePower();
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, target).resolve().orElse(null);
        if (data != null) return data.getBattlePower();
        // Otherwise fall back to a saved "BattlePower" value, if the entity writes one.
        try {
            CompoundTag saved = target.m_20240_(new CompoundTag());
            if (!saved.m_128441_("BattlePower")) return 0.0;
            return saved.m_128451_("BattlePower");
        } catch (Throwable unreadable) {
            return 0.0;
        }
    }

    /** Null when the target carries no real DMZ stats to read. */
    private static int[] statsOf(LivingEntity target) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, target).resolve().orElse(null);
        // A target whose Stats object is null counts as having no stats and is estimated from
        // battle power.
        return data == null || data.getStats() == null ? null : read(data.getStats());
    }

    private static int[] read(Stats stats) {
        return new int[]{
                stats.getStrength(), stats.getStrikePower(), stats.getResistance(),
                stats.getVitality(), stats.getKiPower(), stats.getEnergy()};
    }
}
