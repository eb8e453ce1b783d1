// Stand-in for DragonMineZ's com.dragonminez.server.world.worldboss.WorldBossManager (DragonMineZ can't be had here).
package com.dragonminez.server.world.worldboss;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** The world boss sessions that are running. */
public class WorldBossManager {
    private static final List<WorldBossSession> SESSIONS = new ArrayList<>();
    private static final Set<UUID> SUBDUED = ConcurrentHashMap.newKeySet();

    public static synchronized void start(WorldBossSession session) {
        SESSIONS.add(session);
    }

    public static synchronized List<WorldBossSession> sessions() {
        return new ArrayList<>(SESSIONS);
    }

    /** The running session the player takes part in, or null. */
    public static synchronized WorldBossSession activeFor(ServerPlayer player) {
        for (WorldBossSession s : SESSIONS) if (!s.isEnded() && s.isParticipant(player)) return s;
        return null;
    }

    /** Records (and prints) that the boss was subdued. */
    public static synchronized void onBossSubdued(Entity boss) {
        if (boss == null) return;
        SUBDUED.add(boss.m_20148_());
        System.out.println("[DragonMineZ] world boss " + boss.m_20148_() + " subdued.");
    }

    public static boolean wasSubdued(UUID boss) {
        return SUBDUED.contains(boss);
    }
}
