// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SoundType (Minecraft can't be had here).
package net.minecraft.world.level.block;

/** The sounds of a block: a name, volume and pitch (no sound events are modelled). */
public class SoundType {
    public static final SoundType WOOD = new SoundType("wood", 1.0F, 1.0F);
    public static final SoundType GRAVEL = new SoundType("gravel", 1.0F, 1.0F);
    public static final SoundType GRASS = new SoundType("grass", 1.0F, 1.0F);
    public static final SoundType STONE = new SoundType("stone", 1.0F, 1.0F);
    public static final SoundType METAL = new SoundType("metal", 1.0F, 1.5F);
    public static final SoundType GLASS = new SoundType("glass", 1.0F, 1.0F);
    public static final SoundType WOOL = new SoundType("wool", 1.0F, 1.0F);
    public static final SoundType SAND = new SoundType("sand", 1.0F, 1.0F);
    public static final SoundType LANTERN = new SoundType("lantern", 1.0F, 1.0F);
    public static final SoundType AMETHYST = new SoundType("amethyst", 1.0F, 1.0F);
    public static final SoundType DEEPSLATE = new SoundType("deepslate", 1.0F, 1.0F);
    public static final SoundType DEEPSLATE_BRICKS = new SoundType("deepslate_bricks", 1.0F, 1.0F);
    public static final SoundType f_56736_ = WOOD;
    public static final SoundType f_56740_ = GRASS;
    public static final SoundType f_56742_ = STONE;
    public static final SoundType f_56743_ = METAL;
    public static final SoundType f_56744_ = GLASS;
    public static final SoundType f_56746_ = SAND;
    public static final SoundType f_56728_ = new SoundType("f_56728_", 1.0F, 1.0F);
    public static final SoundType f_154661_ = new SoundType("f_154661_", 1.0F, 1.0F);
    public static final SoundType f_154669_ = new SoundType("f_154669_", 1.0F, 1.0F);
    public static final SoundType f_154672_ = new SoundType("f_154672_", 1.0F, 1.0F);

    private final String name;
    public final float volume;
    public final float pitch;

    /**
     * Minecraft's constructor takes volume, pitch and five sound events instead of a name.
     */
    public SoundType(String name, float volume, float pitch) {
        this.name = name;
        this.volume = volume;
        this.pitch = pitch;
    }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }

    /**
     * Only this stub overrides toString; Minecraft's SoundType keeps Object's.
     */
    @Override
    public String toString() { return "SoundType{" + name + "}"; }
}
