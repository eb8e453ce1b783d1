// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

/** Shows a title in the middle of the screen. */
public class ClientboundSetTitleTextPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final Component text;

    public ClientboundSetTitleTextPacket(Component text) {
        this.text = text;
    }

    public Component m_179392_() {
        return text;
    }
}
