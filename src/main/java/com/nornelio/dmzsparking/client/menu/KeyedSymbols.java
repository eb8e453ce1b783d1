package com.nornelio.dmzsparking.client.menu;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.menu.SymbolKey;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * DragonMineZ' menu symbols, cut from its menubuttons.png and keyed by {@link SymbolKey} into a
 * strip of 16 px symbols.
 *
 * <p>When the sheet cannot be read, the symbols are drawn straight from DragonMineZ' cells
 * instead.
 */
public final class KeyedSymbols {

    /** Positions in the packed strip. */
    public static final int GROUP = 0;
    public static final int GEAR = 1;
    public static final int RUN = 2;

    /** X offsets of the 20 px source cells in menubuttons.png, in strip order. */
    private static final int[] CELLS = {120, 100, 20};
    /**
     * Source cells are 20 px square, but SymbolKey.keyed must return at least EDGE * EDGE pixels,
     * row-major with rows EDGE long. The strip is then CELLS.length * EDGE = 48 by 16 px.
     */
    private static final int CELL = 20;
    private static final int EDGE = 16;

    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "dmzsparking", "menu/keyed_symbols");

    private static Keyed texture;

    private KeyedSymbols() {
    }

    /**
     * Draw one of the symbols, or DragonMineZ' own cell when the strip could not be baked.
     *
     * @param symbol one of {@link #GROUP}, {@link #GEAR}, {@link #RUN}
     */
    public static void draw(GuiGraphics g, int symbol, float x, float y, float size) {
        // The texture is created and handed to the texture manager on the first draw, not earlier.
        ensure();
        // ready is false until a load succeeds, so a missing or failed bake always falls back to
        // the DragonMineZ cell.
        if (texture.ready) {
            // u = symbol * 16, so GEAR reads x 16 to 31 of the 48 px strip. Symbol positions must
            // stay in CELLS order.
            MenuPaint.icon(g, ID, x, y, size, symbol * EDGE, 0, EDGE, EDGE, CELLS.length * EDGE, EDGE);
        } else {
            MenuPaint.dmzSymbol(g, CELLS[symbol], x, y, size);
        }
    }

    private static void ensure() {
        // Created once. A failed bake is not retried here; only another load of the same texture
        // can set ready.
        if (texture != null) return;
        texture = new Keyed();
        Minecraft.m_91087_().m_91097_().m_118495_(ID, texture);
    }

    /** Cuts each source cell from the sheet and keys it into one 16 px symbol of the strip. */
    private static NativeImage bake(ResourceManager manager) throws IOException {
        try (InputStream in = manager.m_215595_(MenuPaint.DMZ_MENU_ICONS);
                NativeImage sheet = NativeImage.m_85048_(NativeImage.Format.RGBA, in)) {

            // On success the caller owns out and must close it. On failure it is closed below
            // before rethrowing.
            NativeImage out = new NativeImage(CELLS.length * EDGE, EDGE, true);
            try {
                for (int which = 0; which < CELLS.length; which++) {
                    // The sheet must be at least CELLS[which] + 20 wide and 20 tall, so the cell
                    // at x 120 needs a width of 140 or more.
                    if (sheet.m_84982_() < CELLS[which] + CELL
                            || sheet.m_85084_() < CELL) {
                        throw new IOException("menubuttons.png is "
                                + sheet.m_84982_() + " x " + sheet.m_85084_());
                    }

                    int[] cell = new int[CELL * CELL];
                    for (int y = 0; y < CELL; y++) {
                        for (int x = 0; x < CELL; x++) {
                            cell[y * CELL + x] = sheet.m_84985_(CELLS[which] + x, y);
                        }
                    }
                    cell = SymbolKey.keyed(cell);

                    for (int y = 0; y < EDGE; y++) {
                        for (int x = 0; x < EDGE; x++) {
                            out.m_84988_(which * EDGE + x, y, cell[y * EDGE + x]);
                        }
                    }
                }
                return out;
            } catch (IOException | RuntimeException broken) {
                // sheet and the stream close through try-with-resources, but out is outside it and
                // would otherwise leak native memory.
                out.close();
                throw broken;
            }
        }
    }

    private static final class Keyed extends AbstractTexture {
        private boolean ready;

        @Override
        public void m_6704_(ResourceManager manager) {
            NativeImage image;
            boolean baked;
            try {
                image = bake(manager);
                baked = true;
            } catch (Exception broken) {
                DMZSparking.LOGGER.warn(
                        "[Menu] DragonMineZ' menu symbols could not be read ({}) - the bar shows them with their face.",
                        broken.toString());
                image = new NativeImage(1, 1, true);
                baked = false;
            }

            TextureUtil.prepareImage(this.m_117963_(), 0, image.m_84982_(), image.m_85084_());
            image.m_85013_(0, 0, 0, 0, 0, image.m_84982_(), image.m_85084_(), false, true, false, true);
            this.f_117951_ = false;
            this.f_117952_ = false;

            // Set only after the upload, so draw switches to the strip once the pixels are in
            // place.
            this.ready = baked;
        }
    }
}
