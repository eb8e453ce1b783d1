// Stand-in for DragonMineZ's com.dragonminez.client.systems.FormVisualTransition (DragonMineZ can't be had here).
package com.dragonminez.client.systems;

import com.dragonminez.common.stats.StatsData;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** The visual change between forms: model scale before/after, and a running charge or revert. */
public class FormVisualTransition {
    /** A running transition: from which form to which, and how far along (0..1). */
    public record Step(String fromForm, String toForm, float progress) {
    }

    private static final Map<StatsData, float[]> SCALE = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<StatsData, Step> CHARGE = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<StatsData, Step> REVERT = Collections.synchronizedMap(new WeakHashMap<>());

    /** Model scale {before, now}; 1 when no transition changed it. */
    public static float[] modelScale(StatsData stats) {
        float[] s = SCALE.get(stats);
        return s == null ? new float[]{1f, 1f} : s.clone();
    }

    public static void setModelScale(StatsData stats, float before, float now) {
        SCALE.put(stats, new float[]{before, now});
    }

    public static Step charge(StatsData stats) {
        return CHARGE.get(stats);
    }

    public static Step revert(StatsData stats) {
        return REVERT.get(stats);
    }

    public static void setCharge(StatsData stats, Step step) {
        if (step == null) CHARGE.remove(stats); else CHARGE.put(stats, step);
    }

    public static void setRevert(StatsData stats, Step step) {
        if (step == null) REVERT.remove(stats); else REVERT.put(stats, step);
    }
}
