// Stand-in for Forge's net.minecraftforge.items.ItemHandlerHelper (Forge can't be had here).
package net.minecraftforge.items;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Item helpers. */
public final class ItemHandlerHelper {
    private ItemHandlerHelper() {
    }

    /** Puts the stack into the player's inventory; what does not fit is dropped at the player. */
    public static void giveItemToPlayer(Player player, ItemStack stack) {
        if (stack.m_41619_()) return;
        if (!player.m_150109_().m_36054_(stack) || !stack.m_41619_()) {
            if (!stack.m_41619_()) player.m_36176_(stack, false);
        }
    }
}
