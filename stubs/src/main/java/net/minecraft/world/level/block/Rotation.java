// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Rotation (Minecraft can't be had here).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

/** A turn about the vertical axis by a multiple of 90 degrees (clockwise seen from above). */
public enum Rotation implements StringRepresentable {
    NONE("none"), CLOCKWISE_90("clockwise_90"), CLOCKWISE_180("180"), COUNTERCLOCKWISE_90("counterclockwise_90");

    private final String id;

    Rotation(String id) {
        this.id = id;
    }

    /** The two turns one after the other. */
    public Rotation getRotated(Rotation other) {
        return values()[(ordinal() + other.ordinal()) % 4];
    }
    public Rotation m_55952_(Rotation other) { return getRotated(other); }

    public Direction rotate(Direction d) {
        if (d.m_122434_() == Direction.Axis.Y) return d;
        switch (this) {
            case CLOCKWISE_90: return d.m_122427_();
            case CLOCKWISE_180: return d.m_122424_();
            case COUNTERCLOCKWISE_90: return d.m_122428_();
            default: return d;
        }
    }
    public Direction m_55954_(Direction d) { return rotate(d); }

    /** A 0..n-1 index turned by this rotation (n steps to a full turn). */
    public int rotate(int value, int n) {
        switch (this) {
            case CLOCKWISE_90: return (value + n / 4) % n;
            case CLOCKWISE_180: return (value + n / 2) % n;
            case COUNTERCLOCKWISE_90: return (value + n * 3 / 4) % n;
            default: return value;
        }
    }

    public static Rotation getRandom(RandomSource random) { return values()[random.m_188503_(4)]; }

    public static List<Rotation> getShuffled(RandomSource random) {
        List<Rotation> out = new ArrayList<>(List.of(values()));
        for (int i = out.size() - 1; i > 0; i--) Collections.swap(out, i, random.m_188503_(i + 1));
        return out;
    }

    public String getSerializedName() { return id; }

    @Override
    public String m_7912_() { return id; }
}
