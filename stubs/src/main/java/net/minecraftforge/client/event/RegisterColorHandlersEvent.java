// Stand-in for Forge's net.minecraftforge.client.event.RegisterColorHandlersEvent (Forge can't be had here).
package net.minecraftforge.client.event;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

import java.util.Map;

/** Mod-bus events to give blocks and items their tint colours; kept in the given maps. */
public class RegisterColorHandlersEvent extends Event {
    protected RegisterColorHandlersEvent() {
    }

    public static class Block extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.level.block.Block, BlockColor> colors;

        public Block(Map<net.minecraft.world.level.block.Block, BlockColor> colors) {
            this.colors = colors;
        }

        /**
         * Fills the map given to the constructor rather than Forge's vanilla BlockColors; a later
         * call for the same block replaces its tint.
         */
        public void register(BlockColor blockColor, net.minecraft.world.level.block.Block... blocks) {
            for (net.minecraft.world.level.block.Block b : blocks) colors.put(b, blockColor);
        }
    }

    public static class Item extends RegisterColorHandlersEvent {
        private final Map<ItemLike, ItemColor> colors;

        public Item(Map<ItemLike, ItemColor> colors) {
            this.colors = colors;
        }

        public void register(ItemColor itemColor, ItemLike... items) {
            for (ItemLike i : items) colors.put(i, itemColor);
        }
    }
}
