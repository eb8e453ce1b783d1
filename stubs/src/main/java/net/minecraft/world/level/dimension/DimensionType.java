// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.dimension.DimensionType (Minecraft can't be had here).
package net.minecraft.world.level.dimension;

/** The kind of a dimension: sky light, ceiling, height range and similar rules. */
public class DimensionType {
    /** A dimension_type data file, by the fields this stand-in keeps. */
    public static final com.mojang.serialization.Codec<DimensionType> DIRECT_CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    com.mojang.serialization.Codec.BOOL.fieldOf("has_skylight").forGetter(DimensionType::hasSkyLight),
                    com.mojang.serialization.Codec.BOOL.fieldOf("has_ceiling").forGetter(DimensionType::hasCeiling),
                    com.mojang.serialization.Codec.BOOL.fieldOf("ultrawarm").forGetter(DimensionType::ultraWarm),
                    com.mojang.serialization.Codec.BOOL.fieldOf("natural").forGetter(DimensionType::natural),
                    com.mojang.serialization.Codec.DOUBLE.fieldOf("coordinate_scale").forGetter(DimensionType::coordinateScale),
                    com.mojang.serialization.Codec.INT.fieldOf("min_y").forGetter(DimensionType::minY),
                    com.mojang.serialization.Codec.INT.fieldOf("height").forGetter(DimensionType::height),
                    com.mojang.serialization.Codec.FLOAT.fieldOf("ambient_light").forGetter(DimensionType::ambientLight)
            ).apply(i, DimensionType::new));

    private final boolean hasSkyLight;
    private final boolean hasCeiling;
    private final boolean ultraWarm;
    private final boolean natural;
    private final double coordinateScale;
    private final int minY;
    private final int height;
    private final float ambientLight;

    /** An overworld-like kind: sky light, no ceiling, y -64..319. */
    public DimensionType() {
        this(true, false, false, true, 1.0, -64, 384, 0.0F);
    }

    public DimensionType(boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural,
                         double coordinateScale, int minY, int height, float ambientLight) {
        // Nothing checks minY and height here. The game's constructor throws when height is under
        // 16, when either value is not a multiple of 16, or when the range leaves the allowed
        // build limits.
        this.hasSkyLight = hasSkyLight;
        this.hasCeiling = hasCeiling;
        this.ultraWarm = ultraWarm;
        this.natural = natural;
        this.coordinateScale = coordinateScale;
        this.minY = minY;
        this.height = height;
        this.ambientLight = ambientLight;
    }

    public boolean hasSkyLight() { return hasSkyLight; }
    public boolean f_223549_() { return hasSkyLight(); }

    public boolean hasCeiling() { return hasCeiling; }

    public boolean ultraWarm() { return ultraWarm; }
    public boolean natural() { return natural; }
    public double coordinateScale() { return coordinateScale; }
    public int minY() { return minY; }
    public int height() { return height; }
    public float ambientLight() { return ambientLight; }
}
