// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerboundMovePlayerPacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

/** The client moved its player; position and rotation are optional. */
public class ServerboundMovePlayerPacket implements net.minecraft.network.protocol.Packet<ServerGamePacketListener> {
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;
    private final boolean onGround;
    private final boolean hasPos;
    private final boolean hasRot;

    /**
     * Public and concrete here; Minecraft's class is abstract and built through its Pos, PosRot,
     * Rot and StatusOnly subclasses.
     */
    public ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround,
                                       boolean hasPos, boolean hasRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
        this.hasPos = hasPos;
        this.hasRot = hasRot;
    }

    public double m_134129_(double current) {
        return hasPos ? x : current;
    }

    public double m_134140_(double current) {
        return hasPos ? y : current;
    }

    public double m_134146_(double current) {
        return hasPos ? z : current;
    }

    public float m_134131_(float current) {
        return hasRot ? yRot : current;
    }

    public float m_134142_(float current) {
        return hasRot ? xRot : current;
    }

    public boolean m_134139_() {
        return onGround;
    }

    public boolean m_179683_() {
        return hasPos;
    }

}
