// Stand-in for DragonMineZ's com.dragonminez.common.network.S2C.ResourceSyncS2C (DragonMineZ can't be had here).
package com.dragonminez.common.network.S2C;

import net.minecraft.world.entity.player.Player;

/** Sends a player's resources (ki, stamina, TP). Delivered in-process, so the data the client reads is the player's own. */
public class ResourceSyncS2C implements com.dragonminez.common.network.ClientboundSync {
    private final Player player;

    public ResourceSyncS2C(Player player) {
        this.player = player;
    }

    public Player player() { return player; }

    @Override
    public void applyOnClient() {
        com.dragonminez.common.stats.StatsProvider.deliverToClient(player);
    }
}
