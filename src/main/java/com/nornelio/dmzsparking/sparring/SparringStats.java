package com.nornelio.dmzsparking.sparring;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * What an opponent hits with and has, as a function of battle power.
 */
public final class SparringStats {

    /**
     * Health is COEFFICIENT × power^EXPONENT. A power of 1,000,000 gives about 3720 health, 154
     * melee and 143.6 ki.
     */
    private static final double EXPONENT = 0.3377;
    private static final double COEFFICIENT = 35.02193;

    /** Melee and ki blast damage as fractions of the opponent's health. */
    public static final double MELEE_SHARE = 0.0414;
    public static final double KI_SHARE = 0.0386;

    /**
     * Power 1 gives 35.02, which is raised to 50. The 600000 cap is reached at a power of about
     * 3.4e12.
     */
    private static final double MIN_HEALTH = 50.0;
    private static final double MAX_HEALTH = 600000.0;

    private SparringStats() { }

    /**
     * @param battlePower the scaled power of the opponent. Non-positive gives a
     *        flat 200 health.
     */
    public static double health(long battlePower) {
        // Non-positive powers give 200, which is more than the 50 a power of 1 gets.
        if (battlePower <= 0) return 200.0;
        double hp = COEFFICIENT * Math.pow(battlePower, EXPONENT);
        return Math.max(MIN_HEALTH, Math.min(MAX_HEALTH, hp));
    }

    /** Sets the opponent's health and damage from its battle power. */
    public static void apply(LivingEntity opponent, long battlePower) {
        double hp = health(battlePower);
        apply(opponent, hp, hp * MELEE_SHARE, hp * KI_SHARE);
    }

    /** Sets the opponent's health and damage from numbers worked out elsewhere. */
    public static void apply(LivingEntity opponent, double hp, double melee, double ki) {
        var maxHealth = opponent.m_21051_(Attributes.f_22276_);
        // Max health is set before current health, because setHealth clamps to the maximum in
        // force at that moment.
        if (maxHealth != null) maxHealth.m_22100_(hp);
        var attack = opponent.m_21051_(Attributes.f_22281_);
        if (attack != null) attack.m_22100_(melee);
        opponent.m_21153_((float) hp);

        // Ki damage only exists on sagas entities; other mobs keep their own.
        if (opponent instanceof DBSagasEntity sagas) sagas.setKiBlastDamage((float) ki);
    }
}
