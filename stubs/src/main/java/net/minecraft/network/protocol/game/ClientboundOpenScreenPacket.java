// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundOpenScreenPacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;

/** Tells the client that the server opened a menu for its player: its id, its type and its title. */
public class ClientboundOpenScreenPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int containerId;
    private final MenuType<?> type;
    private final Component title;

    public ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title) {
        this.containerId = containerId;
        this.type = type;
        this.title = title;
    }

    public int getContainerId() {
        return containerId;
    }

    public MenuType<?> getType() {
        return type;
    }

    public Component getTitle() {
        return title;
    }
}
