// Stand-in for DragonMineZ's com.dragonminez.common.wish.wishes.ResetStoryWish (DragonMineZ can't be had here).
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.wish.Wish;
import net.minecraft.server.level.ServerPlayer;

/** Resets the story progress. */
public class ResetStoryWish extends Wish {

    public ResetStoryWish(String name, String description) {
        super("resetstory", name, description);
    }

    @Override
    public void grant(ServerPlayer player) {
        var d = stats(player);
        if (d == null) return;
        var q = d.getPlayerQuestData();
        for (String key : q.getKnownQuestIds()) q.resetQuest(key);
        q.markStoryReset();
    }
}
