// Stand-in for DragonMineZ's com.dragonminez.common.wish.wishes.AttributesWish (DragonMineZ can't be had here).
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.wish.Wish;
import net.minecraft.server.level.ServerPlayer;

/** Raises every stat. */
public class AttributesWish extends Wish {
    private final int amount;

    public AttributesWish(String name, String description, int amount) {
        super("attributes", name, description);
        this.amount = amount;
    }

    public int getAmount() { return amount; }

    @Override
    public void grant(ServerPlayer player) {
        var d = stats(player);
        if (d == null) return;
        for (String k : com.dragonminez.common.stats.character.Stats.KEYS) d.getStats().addStat(k, amount);
    }
}
