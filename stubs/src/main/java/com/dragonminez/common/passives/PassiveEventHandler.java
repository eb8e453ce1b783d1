// Stand-in for DragonMineZ's com.dragonminez.common.passives.PassiveEventHandler (DragonMineZ can't be had here).
package com.dragonminez.common.passives;

/** Racial and form passives; a heal done while suppressHealingBonus is set gets no passive bonus. */
public final class PassiveEventHandler {
    public static boolean suppressHealingBonus;

    private PassiveEventHandler() {
    }

    /** The heal after passives: the form's healing bonus unless suppressed. */
    public static float applyHealingBonus(float amount, double bonus) {
        return suppressHealingBonus ? amount : (float) (amount * (1.0 + bonus));
    }
}
