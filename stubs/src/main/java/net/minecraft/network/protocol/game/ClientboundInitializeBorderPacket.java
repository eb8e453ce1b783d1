// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.world.level.border.WorldBorder;

/** Sends the whole world border. */
public class ClientboundInitializeBorderPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final WorldBorder border;

    public ClientboundInitializeBorderPacket(WorldBorder border) {
        this.border = border;
    }

}
