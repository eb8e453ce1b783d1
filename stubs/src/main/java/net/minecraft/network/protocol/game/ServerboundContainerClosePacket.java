// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerboundContainerClosePacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

/** The client closed the menu of this id. */
public class ServerboundContainerClosePacket implements net.minecraft.network.protocol.Packet<ServerGamePacketListener> {
    private final int containerId;

    public ServerboundContainerClosePacket(int containerId) {
        this.containerId = containerId;
    }

    public int getContainerId() {
        return containerId;
    }
}
