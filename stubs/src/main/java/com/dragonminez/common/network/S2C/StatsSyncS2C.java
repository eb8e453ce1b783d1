// Stand-in for DragonMineZ's com.dragonminez.common.network.S2C.StatsSyncS2C (DragonMineZ can't be had here).
package com.dragonminez.common.network.S2C;

import net.minecraft.world.entity.player.Player;

/** Sends a player's whole stats to the client(s). Delivered in-process, so the data the client reads is the player's own. */
public class StatsSyncS2C implements com.dragonminez.common.network.ClientboundSync {
    private final Player player;

    public StatsSyncS2C(Player player) {
        this.player = player;
    }

    public Player player() { return player; }

    /** Sends the player's stats to the player and everyone tracking them. */
    public static void sendRequested(net.minecraft.server.level.ServerPlayer player) {
        com.dragonminez.common.network.NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
    }

    @Override
    public void applyOnClient() {
        com.dragonminez.common.stats.StatsProvider.deliverToClient(player);
    }
}
