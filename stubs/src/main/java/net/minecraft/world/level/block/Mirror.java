// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Mirror (Minecraft can't be had here).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

/** A mirroring across the x (LEFT_RIGHT flips z) or z (FRONT_BACK flips x) axis. */
public enum Mirror implements StringRepresentable {
    NONE("none"), LEFT_RIGHT("left_right"), FRONT_BACK("front_back");

    private final String id;

    Mirror(String id) {
        this.id = id;
    }

    /** The turn that maps a facing onto its mirror image. */
    public Rotation getRotation(Direction d) {
        Direction.Axis a = d.m_122434_();
        return (this == LEFT_RIGHT && a == Direction.Axis.Z) || (this == FRONT_BACK && a == Direction.Axis.X)
                ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    public Direction mirror(Direction d) {
        if (this == FRONT_BACK && d.m_122434_() == Direction.Axis.X) return d.m_122424_();
        if (this == LEFT_RIGHT && d.m_122434_() == Direction.Axis.Z) return d.m_122424_();
        return d;
    }
    public Direction m_54848_(Direction d) { return mirror(d); }

    public String getSerializedName() { return id; }

    @Override
    public String m_7912_() { return id; }
}
