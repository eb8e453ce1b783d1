// Stand-in for DragonMineZ's com.dragonminez.common.stats.StatsProvider (DragonMineZ can't be had here).
package com.dragonminez.common.stats;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Attaches one StatsData to every server-side player. Client-side players (any other Player) read
 * the client's copy, which the sync packets fill when they are delivered ({@link #deliverToClient}).
 * Non-player entities carry none.
 */
public class StatsProvider {
    private static final Map<Entity, StatsData> ATTACHED = new WeakHashMap<>();
    private static final Map<UUID, StatsData> CLIENT_VIEW = new HashMap<>();

    private final StatsData data;

    public StatsProvider(Player player) {
        this.data = new StatsData(player);
    }

    public StatsData getData() {
        return data;
    }

    public static synchronized LazyOptional<StatsData> get(Capability<StatsData> capability, Entity entity) {
        if (capability != StatsCapability.INSTANCE || !(entity instanceof Player player)) {
            return LazyOptional.empty();
        }
        StatsData found;
        if (entity instanceof ServerPlayer) {
            found = ATTACHED.computeIfAbsent(entity, e -> new StatsData(player));
        } else {
            found = CLIENT_VIEW.computeIfAbsent(player.m_20148_(), k -> new StatsData(player));
            if (found.getPlayer() != player) found.setPlayer(player);
        }
        return LazyOptional.of(() -> found);
    }

    /** What a sync packet does on arrival: the client's copy of the player's data takes the server's. */
    public static synchronized void deliverToClient(Player subject) {
        if (subject == null) return;
        StatsData server = ATTACHED.get(subject);
        if (server == null) return;
        StatsData view = CLIENT_VIEW.get(subject.m_20148_());
        if (view == null) {
            view = new StatsData(subject);
            CLIENT_VIEW.put(subject.m_20148_(), view);
        }
        view.copyFrom(server);
    }

    /** Drops the data of an entity that left (e.g. a respawned player's old body). */
    public static synchronized void detach(Entity entity) {
        ATTACHED.remove(entity);
    }

    /** Moves the stats of an old body to its new one, as DragonMineZ does on respawn. */
    public static synchronized void copyOnClone(Player from, Player to) {
        StatsData old = ATTACHED.get(from);
        if (old != null) {
            StatsData fresh = new StatsData(to);
            fresh.copyFrom(old);
            ATTACHED.put(to, fresh);
        }
    }
}
