// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BlockTags (Minecraft can't be had here).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * The vanilla Block tags the mod asks about. Their real names are not known here, so each is
 * named minecraft:<its field name>; which entries a tag holds is kept with the entries.
 */
public final class BlockTags {
    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        // Vanilla tag ids are plain names such as logs or mineable/pickaxe, but this stub uses the
        // field name as the path. A key built from a vanilla tag name, such as minecraft:logs, is
        // therefore a different key from every key declared here.
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", name));
    }

    public static final TagKey<Block> f_13029_ = create("f_13029_");
    public static final TagKey<Block> f_13030_ = create("f_13030_");
    public static final TagKey<Block> f_13031_ = create("f_13031_");
    public static final TagKey<Block> f_13032_ = create("f_13032_");
    public static final TagKey<Block> f_13035_ = create("f_13035_");
    public static final TagKey<Block> f_13036_ = create("f_13036_");
    public static final TagKey<Block> f_13038_ = create("f_13038_");
    public static final TagKey<Block> f_13039_ = create("f_13039_");
    public static final TagKey<Block> f_13041_ = create("f_13041_");
    public static final TagKey<Block> f_13043_ = create("f_13043_");
    public static final TagKey<Block> f_13047_ = create("f_13047_");
    public static final TagKey<Block> f_13055_ = create("f_13055_");
    public static final TagKey<Block> f_13061_ = create("f_13061_");
    public static final TagKey<Block> f_13063_ = create("f_13063_");
    public static final TagKey<Block> f_13073_ = create("f_13073_");
    public static final TagKey<Block> f_13076_ = create("f_13076_");
    public static final TagKey<Block> f_13087_ = create("f_13087_");
    public static final TagKey<Block> f_13089_ = create("f_13089_");
    public static final TagKey<Block> f_13090_ = create("f_13090_");
    public static final TagKey<Block> f_13091_ = create("f_13091_");
    public static final TagKey<Block> f_13093_ = create("f_13093_");
    public static final TagKey<Block> f_13103_ = create("f_13103_");
    public static final TagKey<Block> f_13104_ = create("f_13104_");
    public static final TagKey<Block> f_13106_ = create("f_13106_");
    public static final TagKey<Block> f_144258_ = create("f_144258_");
    public static final TagKey<Block> f_144259_ = create("f_144259_");
    public static final TagKey<Block> f_144260_ = create("f_144260_");
    public static final TagKey<Block> f_144261_ = create("f_144261_");
    public static final TagKey<Block> f_144262_ = create("f_144262_");
    public static final TagKey<Block> f_144263_ = create("f_144263_");
    public static final TagKey<Block> f_144264_ = create("f_144264_");
    public static final TagKey<Block> f_144274_ = create("f_144274_");
    public static final TagKey<Block> f_144275_ = create("f_144275_");
    public static final TagKey<Block> f_144279_ = create("f_144279_");
    public static final TagKey<Block> f_144280_ = create("f_144280_");
    public static final TagKey<Block> f_144282_ = create("f_144282_");
    public static final TagKey<Block> f_198156_ = create("f_198156_");
    public static final TagKey<Block> f_215838_ = create("f_215838_");
    public static final TagKey<Block> f_260523_ = create("f_260523_");
    public static final TagKey<Block> f_278394_ = create("f_278394_");
}
