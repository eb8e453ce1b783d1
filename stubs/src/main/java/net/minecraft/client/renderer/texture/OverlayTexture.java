// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.OverlayTexture (Minecraft can't be had here).
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** The packed overlay coordinates for "no overlay" (u 0, v 10). */
    public static final int NO_OVERLAY = pack(0, 10);
    public static final int f_118083_ = NO_OVERLAY;

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
