// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.syncher.SynchedEntityData;

/** Tells the client an entity's changed synched values. */
public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems)
        implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
}
