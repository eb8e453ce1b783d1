// Stand-in for DragonMineZ's com.dragonminez.common.wish.wishes.TPSWish (DragonMineZ can't be had here).
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.wish.Wish;
import net.minecraft.server.level.ServerPlayer;

/** Gives training points. */
public class TPSWish extends Wish {
    private final int amount;

    public TPSWish(String name, String description, int amount) {
        super("tps", name, description);
        this.amount = amount;
    }

    public int getAmount() { return amount; }

    @Override
    public void grant(ServerPlayer player) {
        var d = stats(player);
        if (d == null) return;
        d.getResources().addTrainingPoints(amount, false);
    }
}
