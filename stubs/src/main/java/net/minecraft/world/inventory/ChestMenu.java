// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.ChestMenu (Minecraft can't be had here).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A chest-like menu: rows of nine container slots above the player's inventory. */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, int rows) {
        this(type, containerId, inventory, new SimpleContainer(9 * rows), rows);
    }

    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        this.containerRows = rows;
        // Unlike the game, which first checks that the container has at least rows × 9 slots and
        // throws when it has fewer, this constructor goes on without checking.
        container.m_5856_(inventory.f_35978_);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        int offset = (rows - 4) * 18;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 103 + row * 18 + offset));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(inventory, col, 8 + col * 18, 161 + offset));
        }
    }

    public static ChestMenu m_39237_(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(MenuType.f_39959_, containerId, inventory, container, 3);
    }

    public Container m_39261_() {
        return container;
    }

    public Container getContainer() {
        return m_39261_();
    }

    @Override
    public boolean m_6875_(Player player) {
        return container.m_6542_(player);
    }

    /** Shift-click: moves the stack between the chest and the player's part. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack before = stack.m_41777_();
        int chestSlots = containerRows * 9;
        int from = index < chestSlots ? chestSlots : 0;
        int to = index < chestSlots ? f_38839_.size() : chestSlots;
        // The game first tops up like stacks and checks that each target slot takes the item,
        // filling the player's part from its end. This loop only puts the whole stack into the
        // first empty slot of the other part, so the move is all or nothing.
        for (int i = from; i < to && !stack.m_41619_(); i++) {
            Slot target = f_38839_.get(i);
            if (!target.m_6657_()) {
                target.m_5852_(stack.m_41777_());
                stack.m_41764_(0);
            }
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return stack.m_41613_() == before.m_41613_() ? ItemStack.f_41583_ : before;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        container.m_5785_(player);
    }
}
