// Stand-in for DragonMineZ's com.dragonminez.common.quest.Difficulty (DragonMineZ can't be had here).
package com.dragonminez.common.quest;

/** Story difficulty: scales enemies and rewards. */
public enum Difficulty {
    EASY(0.5, 0.5, 1, 0.75, 0.75),
    NORMAL(1.0, 1.0, 2, 1.0, 1.0),
    HARD(2.0, 2.0, 3, 1.5, 1.5);

    private final double hpMultiplier;
    private final double damageMultiplier;
    private final int aiTierId;
    private final double tpMultiplier;
    private final double questRewardMultiplier;

    Difficulty(double hp, double damage, int aiTier, double tp, double reward) {
        this.hpMultiplier = hp;
        this.damageMultiplier = damage;
        this.aiTierId = aiTier;
        this.tpMultiplier = tp;
        this.questRewardMultiplier = reward;
    }

    public double hpMultiplier() { return hpMultiplier; }
    public double damageMultiplier() { return damageMultiplier; }
    public int aiTierId() { return aiTierId; }
    public double tpMultiplier() { return tpMultiplier; }
    public double questRewardMultiplier() { return questRewardMultiplier; }

    /** The difficulty of that name (any case), NORMAL for anything else. */
    public static Difficulty fromName(String name) {
        for (Difficulty d : values()) if (d.name().equalsIgnoreCase(name)) return d;
        return NORMAL;
    }

    public static Difficulty fromOrdinal(int ordinal) {
        Difficulty[] all = values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : NORMAL;
    }
}
