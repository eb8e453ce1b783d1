// Stand-in for DragonMineZ's com.dragonminez.common.wish.wishes.ReviveWish (DragonMineZ can't be had here).
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.wish.Wish;
import net.minecraft.server.level.ServerPlayer;

/** Brings dead players back to life. */
public class ReviveWish extends Wish {
    private final int maxTargets;

    public ReviveWish(String name, String description, int maxTargets) {
        super("revive", name, description);
        this.maxTargets = maxTargets;
    }

    @Override
    public int getMaxTargets() { return maxTargets; }

    @Override
    public void grant(ServerPlayer player, java.util.List<ServerPlayer> targets) {
        int n = 0;
        for (ServerPlayer t : targets) {
            if (n++ >= Math.max(1, maxTargets)) break;
            var d = stats(t);
            if (d != null) d.getStatus().setAlive(true);
        }
    }

    @Override
    public void grant(ServerPlayer player) {
        grant(player, java.util.List.of(player));
    }
}
