// Stand-in for DragonMineZ's com.dragonminez.common.combat.HealContext (DragonMineZ can't be had here).
package com.dragonminez.common.combat;

/** Marks heals done by DragonMineZ itself (regeneration, senzu) while they run. */
public final class HealContext {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private HealContext() {
    }

    public static boolean isSystemHeal() { return DEPTH.get() > 0; }

    /** Runs the heal marked as a system heal. */
    public static void systemHeal(Runnable heal) {
        DEPTH.set(DEPTH.get() + 1);
        try {
            heal.run();
        } finally {
            DEPTH.set(DEPTH.get() - 1);
        }
    }
}
