// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Sends a whole chunk with its light. */
public class ClientboundLevelChunkWithLightPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final LevelChunk chunk;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged,
                                                BitSet blockChanged) {
        this.chunk = chunk;
    }

}
