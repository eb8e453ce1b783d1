// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Tells the client what each slot of the menu of this id holds and what is on the cursor, copied as they were when sent. */
public class ClientboundContainerSetContentPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int containerId;
    private final List<ItemStack> items = new ArrayList<>();
    private final ItemStack carriedItem;

    public ClientboundContainerSetContentPacket(AbstractContainerMenu menu) {
        this.containerId = menu.f_38840_;
        for (Slot slot : menu.f_38839_) items.add(slot.m_7993_().m_41777_());
        this.carriedItem = menu.m_142621_().m_41777_();
    }

    public int getContainerId() {
        return containerId;
    }

    public List<ItemStack> getItems() {
        return items;
    }

    public ItemStack getCarriedItem() {
        return carriedItem;
    }
}
