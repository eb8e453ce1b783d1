// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.LightTexture (Minecraft can't be had here).
package net.minecraft.client.renderer;

/** Packing of block and sky light (0..15 each) into one int. */
public class LightTexture {
    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int m_109885_(int blockLight, int skyLight) {
        return pack(blockLight, skyLight);
    }

    public static int block(int packed) {
        return (packed & 0xFFFF) >> 4;
    }

    public static int m_109883_(int packed) {
        return block(packed);
    }
}
