// Stand-in for DragonMineZ's com.dragonminez.common.network.S2C.ProgressionSyncS2C (DragonMineZ can't be had here).
package com.dragonminez.common.network.S2C;

import net.minecraft.world.entity.player.Player;

/** Sends a player's quest progression. Delivered in-process, so the data the client reads is the player's own. */
public class ProgressionSyncS2C implements com.dragonminez.common.network.ClientboundSync {
    private final Player player;

    public ProgressionSyncS2C(Player player) {
        this.player = player;
    }

    public Player player() { return player; }

    @Override
    public void applyOnClient() {
        com.dragonminez.common.stats.StatsProvider.deliverToClient(player);
    }
}
