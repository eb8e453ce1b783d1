// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerboundSelectTradePacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

/** The client picked a trade offer. */
public class ServerboundSelectTradePacket implements net.minecraft.network.protocol.Packet<ServerGamePacketListener> {
    private final int item;

    public ServerboundSelectTradePacket(int item) {
        this.item = item;
    }

    public int getItem() {
        return item;
    }

}
