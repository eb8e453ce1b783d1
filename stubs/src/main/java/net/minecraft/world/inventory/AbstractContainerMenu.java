// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.AbstractContainerMenu (Minecraft can't be had here).
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** An open menu: its slots and the stack on the cursor. */
public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    public final int f_38840_;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    public ItemStack m_142621_() {
        return carried;
    }

    public void m_142503_(ItemStack stack) {
        this.carried = stack;
    }

    /**
     * A left click on a slot of the menu (PICKUP), as the game's: with nothing on the cursor the
     * slot's stack is taken onto it; else the cursor's stack goes into a slot that takes it (onto a
     * like stack up to its most, in place of another, which the cursor then holds), and where the
     * slot takes none (a result slot) its like stack is taken onto the cursor while it fits.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (type != ClickType.PICKUP || button != 0 || slotId < 0 || slotId >= f_38839_.size()) return;
        Slot slot = f_38839_.get(slotId);
        ItemStack held = slot.m_7993_();
        if (carried.m_41619_()) {
            if (held.m_41619_()) return;
            carried = slot.remove(held.m_41613_());
            slot.onTake(player, carried);
        } else if (slot.mayPlace(carried)) {
            if (held.m_41619_()) {
                slot.m_5852_(carried);
                carried = ItemStack.f_41583_;
            } else if (ItemStack.m_150942_(held, carried)) {
                int moved = Math.min(carried.m_41613_(), held.m_41741_() - held.m_41613_());
                held.m_41769_(moved);
                carried.m_41774_(moved);
                slot.m_6654_();
            } else {
                slot.m_5852_(carried);
                carried = held;
            }
        } else if (!held.m_41619_() && ItemStack.m_150942_(held, carried) && carried.m_41613_() + held.m_41613_() <= carried.m_41741_()) {
            ItemStack taken = slot.remove(held.m_41613_());
            carried.m_41769_(taken.m_41613_());
            slot.onTake(player, taken);
        }
    }

    public abstract boolean m_6875_(Player player);

    public abstract ItemStack m_7648_(Player player, int index);

    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            player.m_36176_(carried, false);
            carried = ItemStack.f_41583_;
        }
    }

    public void removed(Player player) {
        m_6877_(player);
    }

}
