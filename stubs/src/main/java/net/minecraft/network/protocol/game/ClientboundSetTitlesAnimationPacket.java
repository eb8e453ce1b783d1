// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

/** Sets how long titles fade in, stay and fade out (ticks). */
public class ClientboundSetTitlesAnimationPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int fadeIn;
    private final int stay;
    private final int fadeOut;

    public ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) {
        this.fadeIn = fadeIn;
        this.stay = stay;
        this.fadeOut = fadeOut;
    }

}
