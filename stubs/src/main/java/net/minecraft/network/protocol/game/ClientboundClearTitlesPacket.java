// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundClearTitlesPacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

/** Clears the title (and resets its timing when asked). */
public class ClientboundClearTitlesPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final boolean resetTimes;

    public ClientboundClearTitlesPacket(boolean resetTimes) {
        this.resetTimes = resetTimes;
    }

}
