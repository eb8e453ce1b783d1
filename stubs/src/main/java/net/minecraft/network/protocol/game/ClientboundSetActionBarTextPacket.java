// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

/** Shows text above the hot bar. */
public class ClientboundSetActionBarTextPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final Component text;

    public ClientboundSetActionBarTextPacket(Component text) {
        this.text = text;
    }

    public Component m_179369_() {
        return text;
    }
}
