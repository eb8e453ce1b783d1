// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

/** The client moved its vehicle. */
public class ServerboundMoveVehiclePacket implements net.minecraft.network.protocol.Packet<ServerGamePacketListener> {
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;

    public ServerboundMoveVehiclePacket(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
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
}
