// Stand-in for DragonMineZ's com.dragonminez.common.wish.wishes.RelocateStatsWish (DragonMineZ can't be had here).
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.wish.Wish;
import net.minecraft.server.level.ServerPlayer;

/** Takes back the bought stats as attribute points. */
public class RelocateStatsWish extends Wish {

    public RelocateStatsWish(String name, String description) {
        super("relocatestats", name, description);
    }

    @Override
    public void grant(ServerPlayer player) {
        var d = stats(player);
        if (d == null) return;
        var s = d.getStats();
        int spent = 0;
        for (String k : com.dragonminez.common.stats.character.Stats.KEYS) { spent += Math.max(0, s.getStat(k) - 5); s.setStat(k, 5); }
        d.getResources().setPendingAttributePoints(d.getResources().getPendingAttributePoints() + spent);
    }
}
