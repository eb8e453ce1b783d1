// Stand-in for DragonMineZ's com.dragonminez.common.racial.capture.RacialCapture (DragonMineZ can't be had here).
package com.dragonminez.common.racial.capture;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/** Targets held by a racial capture (absorption, assimilation) while it runs, by captor. */
public final class RacialCapture {
    private static final Map<UUID, UUID> CAPTURED = new HashMap<>();

    private RacialCapture() {
    }

    public static synchronized boolean canCapture(LivingEntity captor, LivingEntity target) {
        return captor != null && target != null && captor != target && !CAPTURED.containsValue(target.m_20148_());
    }

    public static synchronized void begin(LivingEntity captor, LivingEntity target) { CAPTURED.put(captor.m_20148_(), target.m_20148_()); }
    public static synchronized void end(LivingEntity captor) { CAPTURED.remove(captor.m_20148_()); }
    public static synchronized UUID capturedBy(UUID captor) { return CAPTURED.get(captor); }
}
