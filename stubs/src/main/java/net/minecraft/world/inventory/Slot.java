// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.Slot (Minecraft can't be had here).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu, showing a slot of a container at a screen position. */
public class Slot {
    private final int slot;
    public final Container f_40218_;
    public int f_40219_;
    public final int f_40220_;
    public final int f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.f_40218_ = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    public ItemStack m_7993_() {
        return f_40218_.m_8020_(slot);
    }

    public ItemStack getItem() {
        return m_7993_();
    }

    public boolean m_6657_() {
        return !m_7993_().m_41619_();
    }

    public void m_5852_(ItemStack stack) {
        f_40218_.m_6836_(slot, stack);
        m_6654_();
    }

    public void set(ItemStack stack) {
        m_5852_(stack);
    }

    public void m_6654_() {
        f_40218_.m_6596_();
    }

    /** Whether a stack may be put into the slot (any, unless the slot says otherwise). */
    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    /** Takes up to count items out of the slot. */
    public ItemStack remove(int count) {
        return f_40218_.m_7407_(slot, count);
    }

    /** A stack the player took out of the slot (a result slot does its work here). */
    public void onTake(net.minecraft.world.entity.player.Player player, ItemStack stack) {
        m_6654_();
    }

}
