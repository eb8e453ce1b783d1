// Stand-in for DragonMineZ's com.dragonminez.common.wish.wishes.ItemWish (DragonMineZ can't be had here).
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.wish.Wish;
import net.minecraft.server.level.ServerPlayer;

/** Gives a stack of an item. */
public class ItemWish extends Wish {
    private final String itemId;
    private final int count;

    public ItemWish(String name, String description, String itemId, int count) {
        super("item", name, description);
        this.itemId = itemId;
        this.count = count;
    }

    public String getItemId() { return itemId; }

    public int getCount() { return count; }

    @Override
    public void grant(ServerPlayer player) {
        WishItems.give(player, itemId, count);
    }
}
