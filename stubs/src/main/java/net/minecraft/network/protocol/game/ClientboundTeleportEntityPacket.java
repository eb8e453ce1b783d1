// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;

/** Tells the client an entity's new position and rotation. */
public class ClientboundTeleportEntityPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int id;
    private final double x, y, z;
    /**
     * Floats here; Minecraft's packet stores each angle as a byte, 256 steps per turn.
     */
    private final float yRot, xRot;

    public ClientboundTeleportEntityPacket(Entity entity) {
        this.id = entity.m_19879_();
        this.x = entity.m_20185_();
        this.y = entity.m_20186_();
        this.z = entity.m_20189_();
        this.yRot = entity.m_146908_();
        this.xRot = entity.m_146909_();
    }

    public int getId() {
        return id;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getyRot() {
        return yRot;
    }

    public float getxRot() {
        return xRot;
    }
}
