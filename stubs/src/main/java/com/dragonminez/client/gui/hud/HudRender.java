// Stand-in for DragonMineZ's com.dragonminez.client.gui.hud.HudRender (DragonMineZ can't be had here).
package com.dragonminez.client.gui.hud;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Float-positioned drawing helpers of the HUD, going through GuiGraphics. */
public class HudRender {
    /** Blends two ARGB colours; t 0 gives a, 1 gives b. */
    public static int mix(int a, int b, float t) {
        float k = Math.max(0f, Math.min(1f, t));
        int out = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int ca = (a >>> shift) & 0xFF, cb = (b >>> shift) & 0xFF;
            out |= Math.round(ca + (cb - ca) * k) << shift;
        }
        return out;
    }

    public static void rect(GuiGraphics g, float x, float y, float w, float h, int argb) {
        g.m_280509_(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h), argb);
    }

    /** Draws part (u, v, regionW, regionH) of a texture of size texW x texH into the box (x, y, w, h). */
    public static void blit(GuiGraphics g, ResourceLocation texture, float x, float y, float u, float v, float w, float h,
                            float regionW, float regionH, float texW, float texH) {
        g.m_280411_(texture, Math.round(x), Math.round(y), Math.round(w), Math.round(h), u, v,
                Math.round(regionW), Math.round(regionH), Math.round(texW), Math.round(texH));
    }
}
