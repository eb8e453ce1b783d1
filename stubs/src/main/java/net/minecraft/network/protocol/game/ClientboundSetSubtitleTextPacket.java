// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

/** Shows a subtitle under the title. */
public class ClientboundSetSubtitleTextPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final Component text;

    public ClientboundSetSubtitleTextPacket(Component text) {
        this.text = text;
    }

    public Component m_179385_() {
        return text;
    }
}
