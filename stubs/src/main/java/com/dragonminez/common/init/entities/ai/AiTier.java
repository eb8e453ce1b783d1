// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.ai.AiTier (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.ai;

/** How well a fighter fights. */
public enum AiTier {
    NOVICE(1), SMART(2), EXPERT(3), ELITE(4);

    private final int id;

    AiTier(int id) {
        this.id = id;
    }

    public int getId() { return id; }

    public static AiTier byId(int id) {
        for (AiTier t : values()) if (t.id == id) return t;
        return id > ELITE.id ? ELITE : NOVICE;
    }
}
