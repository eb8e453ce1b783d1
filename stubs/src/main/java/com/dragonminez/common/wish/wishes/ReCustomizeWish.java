// Stand-in for DragonMineZ's com.dragonminez.common.wish.wishes.ReCustomizeWish (DragonMineZ can't be had here).
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.wish.Wish;
import net.minecraft.server.level.ServerPlayer;

/** Lets the wisher make their character again. */
public class ReCustomizeWish extends Wish {

    public ReCustomizeWish(String name, String description) {
        super("recustomize", name, description);
    }

    @Override
    public void grant(ServerPlayer player) {
        var d = stats(player);
        if (d == null) return;
        d.getStatus().setHasCreatedCharacter(false);
    }
}
