// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerboundContainerClickPacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.world.inventory.ClickType;

/** The client clicked a slot of the menu of this id: the slot, the mouse button and the kind of click. */
public class ServerboundContainerClickPacket implements net.minecraft.network.protocol.Packet<ServerGamePacketListener> {
    private final int containerId;
    private final int slotNum;
    private final int buttonNum;
    private final ClickType clickType;

    public ServerboundContainerClickPacket(int containerId, int slotNum, int buttonNum, ClickType clickType) {
        this.containerId = containerId;
        this.slotNum = slotNum;
        this.buttonNum = buttonNum;
        this.clickType = clickType;
    }

    public int getContainerId() {
        return containerId;
    }

    public int getSlotNum() {
        return slotNum;
    }

    public int getButtonNum() {
        return buttonNum;
    }

    public ClickType getClickType() {
        return clickType;
    }
}
