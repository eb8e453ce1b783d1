// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

/** Tells the client that entities are gone from its view. */
public class ClientboundRemoveEntitiesPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int[] ids;

    public ClientboundRemoveEntitiesPacket(int... ids) {
        this.ids = ids.clone();
    }

    public int[] getEntityIds() {
        return ids.clone();
    }
}
