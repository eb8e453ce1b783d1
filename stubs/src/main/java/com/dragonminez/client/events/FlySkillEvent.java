// Stand-in for DragonMineZ's com.dragonminez.client.events.FlySkillEvent (DragonMineZ can't be had here).
package com.dragonminez.client.events;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.player.AbstractClientPlayer;

/** Client side of the fly skill: who is flying fast. */
public class FlySkillEvent {
    private static final FlySkillEvent INSTANCE = new FlySkillEvent();
    private final Set<UUID> fast = ConcurrentHashMap.newKeySet();

    public static FlySkillEvent getInstance() {
        return INSTANCE;
    }

    public void setFlyingFast(UUID player, boolean flyingFast) {
        if (flyingFast) fast.add(player); else fast.remove(player);
    }

    public boolean isFlyingFast(AbstractClientPlayer player) {
        return player != null && fast.contains(player.m_20148_());
    }
}
