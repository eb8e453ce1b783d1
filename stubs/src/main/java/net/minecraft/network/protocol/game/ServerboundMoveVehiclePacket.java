// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;

/** The client moved its vehicle: where it is now and how it looks. */
public class ServerboundMoveVehiclePacket implements net.minecraft.network.protocol.Packet<ServerGamePacketListener> {
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;

    public ServerboundMoveVehiclePacket(Entity vehicle) {
        this.x = vehicle.m_20185_();
        this.y = vehicle.m_20186_();
        this.z = vehicle.m_20189_();
        this.yRot = vehicle.m_146908_();
        this.xRot = vehicle.m_146909_();
    }

    public double m_134199_() {
        return x;
    }

    public double m_134202_() {
        return y;
    }

    public double m_134203_() {
        return z;
    }

    public float m_134204_() {
        return yRot;
    }

    public float m_134205_() {
        return xRot;
    }
}
