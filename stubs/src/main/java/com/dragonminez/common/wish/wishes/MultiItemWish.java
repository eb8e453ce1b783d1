// Stand-in for DragonMineZ's com.dragonminez.common.wish.wishes.MultiItemWish (DragonMineZ can't be had here).
package com.dragonminez.common.wish.wishes;

import java.util.List;
import com.dragonminez.common.wish.Wish;
import net.minecraft.server.level.ServerPlayer;

/** Gives several stacks. */
public class MultiItemWish extends Wish {
    private final List<String> items;

    public MultiItemWish(String name, String description, List<String> items) {
        super("multi_wish", name, description);
        this.items = items;
    }

    public List<String> getItems() { return items; }

    @Override
    public void grant(ServerPlayer player) {
        for (String entry : items) {
            int star = entry.lastIndexOf('*');
            WishItems.give(player, star > 0 ? entry.substring(0, star) : entry, star > 0 ? Integer.parseInt(entry.substring(star + 1)) : 1);
        }
    }
}
