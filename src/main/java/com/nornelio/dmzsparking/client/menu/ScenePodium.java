package com.nornelio.dmzsparking.client.menu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.nornelio.dmzsparking.menu.Grounds;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * The small ground slab a figure stands on, textured to match a
 * {@link com.nornelio.dmzsparking.menu.Grounds ground}.
 */
public final class ScenePodium {
    /** Neutral tint: shows the texture's own colours. */
    private static final int NO_TINT = 0xFFFFFF;

    /** Tint for the grayscale vanilla grass top. */
    private static final int GRASS_TINT = 0x79C05A;

    /**
     * Dark colour of the one-pixel line under each side column; opaque alpha is added where it is
     * used.
     */
    private static final int FOOT = 0x1A1512;

    /** Top face, side face, colour multiplied onto the top. */
    private record Look(ResourceLocation top, ResourceLocation side, int tint) {}

    private ScenePodium() {}

    private static ResourceLocation dmz(String block) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/block/" + block + ".png");
    }

    private static ResourceLocation vanilla(String block) {
        return ResourceLocation.withDefaultNamespace("textures/block/" + block + ".png");
    }

    private static Look look(Grounds.Ground ground) {
        return switch (ground) {
            case ROCKY -> new Look(dmz("rocky_dirt"), dmz("rocky_cobblestone"), NO_TINT);
            case OTHERWORLD -> new Look(dmz("otherworld_cloud"), dmz("otherworld_cloud"), NO_TINT);
            case LOOKOUT -> new Look(vanilla("quartz_block_top"), vanilla("quartz_block_side"), NO_TINT);
            case SNOW -> new Look(vanilla("snow"), vanilla("grass_block_snow"), NO_TINT);
            case NAMEK -> new Look(dmz("namek_grass_block_top"), dmz("namek_grass_block_side"), NO_TINT);
            case SWAMP -> new Look(vanilla("mud"), vanilla("mud"), NO_TINT);
            case GRASS -> new Look(vanilla("grass_block_top"), vanilla("dirt"), GRASS_TINT);
        };
    }

    /**
     * Draw the slab centred under (centreX, feetY), {@code width} px wide, with an elliptical top
     * face drawn one texture row per pixel row.
     *
     * @return the pixels the slab reaches below {@code feetY}
     */
    public static float draw(GuiGraphics g, float centreX, float feetY, float width, Grounds.Ground ground) {
        // A null ground falls back to GRASS.
        Look look = look(ground == null ? Grounds.Ground.GRASS : ground);
        // Width is rounded down to even, with a minimum of 16. The top face is 18% of the width,
        // at least 6, and kept even so top / 2 is whole. For width 101: w = 100, top = 18, side =
        // 10.
        int w = Math.max(16, Math.round(width) & ~1), top = Math.max(6, Math.round(w * 0.18f)) & ~1;
        int side = Math.max(4, Math.round(w * 0.10f));
        // The feet sit at the vertical centre of the elliptical top.
        int left = Math.round(centreX) - w / 2, y0 = Math.round(feetY) - top / 2;
        float half = w / 2f, rise = top / 2f;

        // Side faces first, under the top, each column ending in a one-pixel dark foot line.
        for (int x = 0; x < w; x++) {
            // dx runs from about -1 at the left column to about 1 at the right.
            float dx = (x + 0.5f - half) / half;
            // Lower edge of the ellipse in this column: y0 + top at the centre, y0 + rise at the
            // ends.
            int lower = y0 + Math.round(rise + rise * (float) Math.sqrt(Math.max(0f, 1f - dx * dx)));
            // One source texel wide per screen column.
            g.m_280163_(look.side(), left + x, lower - 1, x & 15, 0, 1, side + 1, 16, 16);
            // The side strip runs from lower - 1 for side + 1 rows, so the foot line lands just
            // beneath it.
            g.m_280509_(left + x, lower + side, left + x + 1, lower + side + 1, 0xFF000000 | FOOT);
        }

        // The tint applies to the top face only; the sides were drawn untinted.
        tint(look.tint());
        for (int r = 0; r < top; r++) {
            float dy = (r + 0.5f - rise) / rise;
            // Each row is inset to the ellipse's half-width at that height; the rows near top and
            // bottom are narrowest.
            int inset = Math.round(half - half * (float) Math.sqrt(Math.max(0f, 1f - dy * dy)));
            // Rows with zero width are skipped.
            if (w - 2 * inset > 0) {
                // u follows the inset to keep the texture aligned with the slab's left edge. v
                // steps two texels per screen row, so the 16-texel face fits into 8 rows.
                g.m_280163_(look.top(), left + inset, y0 + r,
                        inset & 15, r * 2 & 15, w - 2 * inset, 1, 16, 16);
            }
        }
        // Restore white so later drawing is not tinted.
        tint(NO_TINT);

        // How far the slab reaches below feetY: half the top, the side, and the foot line. For top
        // 18 and side 10 that is 20.
        return top / 2f + side + 1;
    }

    /** Set the shader colour; textures multiply by it, so white leaves art untouched. */
    private static void tint(int rgb) {
        // Channels are unpacked to 0..1; GRASS_TINT gives red 121 / 255, about 0.47.
        float r = ((rgb >> 16) & 255) / 255f;
        float g = ((rgb >> 8) & 255) / 255f;
        float b = (rgb & 255) / 255f;
        RenderSystem.setShaderColor(r, g, b, 1f);
    }
}
