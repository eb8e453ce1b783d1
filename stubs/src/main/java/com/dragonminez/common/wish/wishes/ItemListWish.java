// Stand-in for DragonMineZ's com.dragonminez.common.wish.wishes.ItemListWish (DragonMineZ can't be had here).
package com.dragonminez.common.wish.wishes;

import java.util.List;
import com.dragonminez.common.wish.Wish;
import net.minecraft.server.level.ServerPlayer;

/** Gives one stack picked from a list. */
public class ItemListWish extends Wish {
    private final List<String> items;

    public ItemListWish(String name, String description, List<String> items) {
        super("item_list_wish", name, description);
        this.items = items;
    }

    public List<String> getItems() { return items; }

    @Override
    public void grant(ServerPlayer player) {
        if (!items.isEmpty()) WishItems.give(player, items.get(player.m_217043_().m_188503_(items.size())), 1);
    }
}
