// Stand-in for DragonMineZ's com.dragonminez.server.world.worldboss.WorldBossSession (DragonMineZ can't be had here).
package com.dragonminez.server.world.worldboss;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** One running world boss fight and its participants. */
public class WorldBossSession {
    private final String bossKey;
    private final Set<UUID> participants = new LinkedHashSet<>();
    private final Set<UUID> knockedOut = new LinkedHashSet<>();
    private boolean ended;

    public WorldBossSession(String bossKey) {
        this.bossKey = bossKey;
    }

    public String bossKey() {
        return bossKey;
    }

    public void addParticipant(ServerPlayer player) {
        participants.add(player.m_20148_());
    }

    public boolean isParticipant(ServerPlayer player) {
        return player != null && participants.contains(player.m_20148_());
    }

    public Set<UUID> participants() {
        return participants;
    }

    public void knockOut(UUID player) {
        knockedOut.add(player);
    }

    public Set<UUID> knockedOut() {
        return knockedOut;
    }

    public boolean isEnded() {
        return ended;
    }

    void end() {
        ended = true;
    }

    /** The boss wiped everyone: the knocked-out fighters die and the session ends. */
    public void wipe(ServerLevel level) {
        killKnockedOut(level);
        end();
    }

    private void killKnockedOut(ServerLevel level) {
        for (UUID id : knockedOut) {
            ServerPlayer player = level == null ? null : (ServerPlayer) level.m_46003_(id);
            if (player != null) player.m_6074_();
        }
        knockedOut.clear();
    }

    private void releaseKnockedOut(ServerLevel level) {
        knockedOut.clear();
    }
}
