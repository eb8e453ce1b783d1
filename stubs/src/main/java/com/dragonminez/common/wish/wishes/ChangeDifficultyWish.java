// Stand-in for DragonMineZ's com.dragonminez.common.wish.wishes.ChangeDifficultyWish (DragonMineZ can't be had here).
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.wish.Wish;
import net.minecraft.server.level.ServerPlayer;

/** Lets the wisher choose the story difficulty again. */
public class ChangeDifficultyWish extends Wish {

    public ChangeDifficultyWish(String name, String description) {
        super("changedifficulty", name, description);
    }

    @Override
    public void grant(ServerPlayer player) {
        var d = stats(player);
        if (d == null) return;
        d.getPlayerQuestData().setDifficultyChosen(false);
    }
}
