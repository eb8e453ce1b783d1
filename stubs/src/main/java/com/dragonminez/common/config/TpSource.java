// Stand-in for DragonMineZ's com.dragonminez.common.config.TpSource (DragonMineZ can't be had here).
package com.dragonminez.common.config;

/** Where training points come from, each with its own multiplier. */
public enum TpSource {
    TRAINING(1.0), COMBAT(1.0), QUEST(1.0), MINIGAME(1.0), MEDITATION(1.0);

    private final double multiplier;

    TpSource(double multiplier) {
        this.multiplier = multiplier;
    }

    public double multiplier() {
        return multiplier;
    }
}
