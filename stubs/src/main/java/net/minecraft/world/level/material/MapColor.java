// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.MapColor (Minecraft can't be had here).
package net.minecraft.world.level.material;

/**
 * A colour blocks show on maps: an id and an RGB value. The named constants the mod uses are kept
 * by their SRG names; the real palette isn't available here, so their RGB value is 0 (unknown).
 */
public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor f_283743_ = new MapColor(1, 0);
    public static final MapColor f_283748_ = new MapColor(2, 0);
    public static final MapColor f_283750_ = new MapColor(3, 0);
    public static final MapColor f_283761_ = new MapColor(4, 0);
    public static final MapColor f_283765_ = new MapColor(5, 0);
    public static final MapColor f_283772_ = new MapColor(6, 0);
    public static final MapColor f_283808_ = new MapColor(7, 0);
    public static final MapColor f_283811_ = new MapColor(8, 0);
    public static final MapColor f_283825_ = new MapColor(9, 0);
    public static final MapColor f_283832_ = new MapColor(10, 0);
    public static final MapColor f_283889_ = new MapColor(11, 0);
    public static final MapColor f_283906_ = new MapColor(12, 0);
    public static final MapColor f_283913_ = new MapColor(13, 0);
    public static final MapColor f_283916_ = new MapColor(14, 0);
    public static final MapColor f_283927_ = new MapColor(15, 0);
    public static final MapColor f_283930_ = new MapColor(16, 0);
    public static final MapColor f_283942_ = new MapColor(17, 0);
    public static final MapColor f_283947_ = new MapColor(18, 0);

    public final int id;
    public final int col;
    public final int f_283805_;
    public final int f_283871_;

    public MapColor(int id, int col) {
        this.id = id;
        this.col = col;
        this.f_283805_ = id;
        this.f_283871_ = col;
    }

    @Override
    public String toString() { return "MapColor{" + id + "}"; }
}
