// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ItemLike (Minecraft can't be had here).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Something that stands for an item (an item, or a block with its item). */
public interface ItemLike {
    Item m_5456_();

    default Item asItem() {
        return m_5456_();
    }
}
