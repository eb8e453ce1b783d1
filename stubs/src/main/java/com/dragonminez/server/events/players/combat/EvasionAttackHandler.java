// Stand-in for DragonMineZ's com.dragonminez.server.events.players.combat.EvasionAttackHandler (DragonMineZ can't be had here).
package com.dragonminez.server.events.players.combat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;

public class EvasionAttackHandler {
    /** Candy look per target: remaining ticks. */
    private static final Map<UUID, Integer> CANDY = new ConcurrentHashMap<>();

    /** Puts the candy look on the target for the given ticks. */
    public static void applyCandy(LivingEntity attacker, LivingEntity target, int ticks, int amplifier) {
        if (target == null) return;
        CANDY.put(target.m_20148_(), ticks);
    }

    public static int candyTicks(UUID target) {
        return CANDY.getOrDefault(target, 0);
    }
}
