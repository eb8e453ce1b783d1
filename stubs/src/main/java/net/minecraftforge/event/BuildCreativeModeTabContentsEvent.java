// Stand-in for Forge's net.minecraftforge.event.BuildCreativeModeTabContentsEvent (Forge can't be had here).
package net.minecraftforge.event;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Posted on mod buses while a creative tab's item list is built; items accepted are added. */
public class BuildCreativeModeTabContentsEvent extends Event {
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey) {
        this.tab = tab;
        this.tabKey = tabKey;
    }

    public CreativeModeTab getTab() {
        return tab;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    /** Adds the stack (accept). */
    public void m_246342_(ItemStack stack) {
        entries.add(stack);
    }

    /** Adds one of the item (accept). */
    public void m_246326_(ItemLike item) {
        m_246342_(new ItemStack(item));
    }

    public void accept(ItemStack stack) {
        m_246342_(stack);
    }

    public void accept(ItemLike item) {
        m_246326_(item);
    }

    public List<ItemStack> getEntries() {
        return Collections.unmodifiableList(entries);
    }
}
