package com.nornelio.dmzsparking.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.StoryTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FastColor;

import org.joml.Matrix4f;

/**
 * The ki sense drawn with DragonMineZ' own textures: the lock-on ring as the
 * reticle, the aura mask as an animated corona. Both are baked into our own
 * textures in memory; when a DragonMineZ texture cannot be read, the effect
 * is not drawn.
 *
 * The corona sheet holds a border row and an inner row per ki tone.
 */
public final class KiSignature {

    /** The lock-on ring, baked with mipmaps. */
    private static final ResourceLocation RETICLE_ID = ResourceLocation.fromNamespaceAndPath(
            "dmzsparking", "ki_sense/reticle");
    /** The corona sheet, baked from the aura mask. */
    private static final ResourceLocation CORONA_ID = ResourceLocation.fromNamespaceAndPath(
            "dmzsparking", "ki_sense/corona");
    private static final ResourceLocation LOCK_ON = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/gui/lock_on.png");
    /** DragonMineZ' aura mask, frames side by side. */
    private static final ResourceLocation KI_MASK = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/entity/races/aura/kakarot_cross.png");

    /** Frames across the mask and the corona sheet. */
    private static final int FRAMES = 4;
    /**
     * Cells are square, so the corona sheet is FRAMES * CELL by ROWS * CELL: 320 by 480 texels.
     */
    private static final int CELL = 80;
    /** Two rows per tone: the border row above, the inner row below. */
    private static final int ROWS = 6;

    /**
     * Mipmap levels halve while both sides stay at least this size. Example: a 256 by 256 ring
     * gives 256, 128, 64, 32 and 16, which is five levels. A 64 by 64 ring gives three.
     */
    private static final int SMALLEST_LEVEL = 16;
    /** Most mipmap levels of the reticle. */
    private static final int MAX_LEVELS = 5;
    /**
     * At the base speed the four frames loop every 12 ticks.
     */
    private static final float TICKS_PER_FRAME = 3F;

    /** Colours per ki tone, weaker / level / stronger: the border row and the inner row. */
    private static final float[][] BORDER = {
            {0.30F, 0.50F, 1.00F}, {1.00F, 0.90F, 0.40F}, {1.00F, 0.25F, 0.20F}};
    private static final float[][] INNER = {
            {0.55F, 0.85F, 1.00F}, {1.00F, 1.00F, 0.70F}, {1.00F, 0.60F, 0.20F}};

    /**
     * Per light band of the mask, brightest first: how much the tone colour
     * is brightened, and how much the band's texels weigh.
     */
    private static final float[] GAIN = {1.6F, 1.3F, 1.0F, 0.75F};
    /**
     * OPACITY and GAIN are indexed by band(), so each needs exactly four entries, one per band 0
     * to 3.
     */
    private static final float[] OPACITY = {1.0F, 1.0F, 0.85F, 0.65F};

    /** Baked lazily on the first draw. */
    private static Baked reticle;
    /**
     * ensure() sets both together, so a non-null reticle means corona is set too.
     */
    private static Baked corona;

    private KiSignature() {
    }

    /** Draws the reticle ring at the given size, tinted and faded. */
    public static void reticle(Matrix4f pose, float size, int rgb, float alpha) {
        ensure();
        // A failed bake leaves ready false, so nothing is drawn instead of the placeholder.
        if (!reticle.ready || alpha <= 0F || size <= 0F) {
            return;
        }
        quad(pose, reticle.m_117963_(), size, 0F, 0F, 1F, 1F, rgb, alpha);
    }

    /**
     * Draws the animated corona in the tone's colours: one border layer and
     * two inner layers of different sizes and speeds.
     */
    public static void corona(Matrix4f pose, float size, StoryTracker.KiTone tone, float ticks, float alpha) {
        ensure();
        if (!corona.ready || alpha <= 0F || size <= 0F) {
            return;
        }
        // Rows come in pairs per tone: weaker uses rows 0 and 1, the middle tone 2 and 3, stronger
        // 4 and 5.
        int row = toneRow(tone) * 2;
        // Example: 7.5 ticks gives 2.5 frames, which shows frame 2.
        float frames = ticks / TICKS_PER_FRAME;
        // The border animates at the base speed; the inner layers run faster.
        cell(pose, size, row, frames, 0.9F * alpha);
        cell(pose, size * 0.66F, row + 1, frames * 1.2F, 0.5F * alpha);
        // The two inner layers differ in size and speed, so their frames drift out of step with
        // each other.
        cell(pose, size * 0.78F, row + 1, frames * 1.45F, 0.4F * alpha);
    }

    /** The tone's border colour as RGB. */
    static int borderRgb(StoryTracker.KiTone tone) {
        float[] c = BORDER[toneRow(tone)];
        // Example: the weaker border (0.30, 0.50, 1.00) packs to 0x4D80FF.
        return channel(c[0]) << 16 | channel(c[1]) << 8 | channel(c[2]);
    }

    private static int toneRow(StoryTracker.KiTone tone) {
        return switch (tone) {
            case WEAKER -> 0;
            case STRONGER -> 2;
            // Any tone other than WEAKER and STRONGER uses the middle row.
            default -> 1;
        };
    }

    /** Draws one frame of the given row of the corona sheet. */
    private static void cell(Matrix4f pose, float size, int row, float frames, float alpha) {
        // floorMod keeps the frame within 0 to 3 even for negative ticks, so -1 becomes 3.
        int frame = Math.floorMod((int) Math.floor(frames), FRAMES);
        // Each edge is pulled in by half a texel so filtering does not pick up the neighbouring
        // cell. Example: frame 1 spans u 80.5/320 to 159.5/320.
        float u0 = (frame * CELL + 0.5F) / (FRAMES * CELL);
        float u1 = ((frame + 1) * CELL - 0.5F) / (FRAMES * CELL);
        float v0 = (row * CELL + 0.5F) / (ROWS * CELL);
        float v1 = ((row + 1) * CELL - 0.5F) / (ROWS * CELL);
        quad(pose, corona.m_117963_(), size, u0, v0, u1, v1, 0xFFFFFF, alpha);
    }

    /** One textured, tinted quad centred on the pose. */
    private static void quad(Matrix4f pose, int texture, float size, float u0, float v0,
                             float u1, float v1, int rgb, float alpha) {
        float half = size / 2F;
        // The tint comes from the shader colour, not from the vertices, which carry only position
        // and UV.
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShaderColor((rgb >> 16 & 0xFF) / 255F, (rgb >> 8 & 0xFF) / 255F,
                (rgb & 0xFF) / 255F, alpha);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        buffer.m_252986_(pose, -half, half, 0).m_7421_(u0, v1).m_5752_();
        buffer.m_252986_(pose, half, half, 0).m_7421_(u1, v1).m_5752_();
        buffer.m_252986_(pose, half, -half, 0).m_7421_(u1, v0).m_5752_();
        buffer.m_252986_(pose, -half, -half, 0).m_7421_(u0, v0).m_5752_();
        Tesselator.m_85913_().m_85914_();
        // This reset keeps later draws with the same shader from being tinted or faded.
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
    }

    private static void ensure() {
        // This runs once, and a failed bake is not retried here.
        if (reticle != null) {
            return;
        }
        reticle = new Baked("reticle", KiSignature::bakeReticle);
        corona = new Baked("corona", KiSignature::bakeCorona);
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        textures.m_118495_(RETICLE_ID, reticle);
        textures.m_118495_(CORONA_ID, corona);
    }

    /** Light band of a mask value: 0 brightest to 3 faintest, -1 for black. */
    private static int band(int value) {
        float intensity = value / 255F;
        // In 0 to 255 terms: 248 and up is band 0, 179 to 247 is band 1, 128 to 178 is band 2, 1
        // to 127 is band 3, and 0 is black.
        if (intensity >= 0.97F) {
            return 0;
        }
        if (intensity >= 0.70F) {
            return 1;
        }
        if (intensity > 0.50F) {
            return 2;
        }
        return intensity > 0F ? 3 : -1;
    }

    /**
     * The corona sheet from DragonMineZ' aura mask: each mask frame is scaled
     * down to a cell, its texels sorted into light bands, and the cell shaded
     * once per tone row.
     */
    private static NativeImage[] bakeCorona(ResourceManager manager) throws IOException {
        try (InputStream is = manager.m_215595_(KI_MASK);
             NativeImage mask = NativeImage.m_85048_(NativeImage.Format.RGBA, is)) {
            // Columns left over when the width is not a multiple of FRAMES are ignored.
            int frameWidth = mask.m_84982_() / FRAMES;
            int frameHeight = mask.m_85084_();
            if (frameWidth < 1 || frameHeight < 1) {
                throw new IOException("the mask is " + mask.m_84982_() + " x " + frameHeight);
            }
            // Both tables are filled once per bake, so the pixel loop only looks values up.
            // Example: value 200 is band 1 with weight 1.0 * 200 / 255, about 0.78.
            int[] bandOf = new int[256];
            float[] weight = new float[256];
            for (int value = 0; value < 256; value++) {
                bandOf[value] = band(value);
                weight[value] = bandOf[value] < 0 ? 0F
                        : OPACITY[bandOf[value]] * value / 255F;
            }
            NativeImage out = new NativeImage(FRAMES * CELL, ROWS * CELL, true);
            try {
                float[] sum = new float[GAIN.length];
                for (int frame = 0; frame < FRAMES; frame++) {
                    for (int cy = 0; cy < CELL; cy++) {
                        int y0 = cy * frameHeight / CELL;
                        // The max keeps at least one source row per cell when the mask is smaller
                        // than the sheet. A mask 40 texels high feeds each of its rows into two
                        // cells.
                        int y1 = Math.max(y0 + 1, (cy + 1) * frameHeight / CELL);
                        for (int cx = 0; cx < CELL; cx++) {
                            int x0 = frame * frameWidth + cx * frameWidth / CELL;
                            int x1 = Math.max(x0 + 1,
                                    frame * frameWidth + (cx + 1) * frameWidth / CELL);
                            Arrays.fill(sum, 0F);
                            for (int y = y0; y < y1; y++) {
                                for (int x = x0; x < x1; x++) {
                                    // The channel read here is 0 to 255, so it indexes the tables
                                    // directly.
                                    int value = FastColor.ABGR32.m_266313_(mask.m_84985_(x, y));
                                    if (bandOf[value] >= 0) {
                                        sum[bandOf[value]] += weight[value];
                                    }
                                }
                            }
                            // Dividing the weight by the box area makes the opacity an average
                            // over the box, whatever the scale.
                            float texels = (float) (x1 - x0) * (y1 - y0);
                            for (int row = 0; row < ROWS; row++) {
                                // Even rows take the border colour and odd rows the inner colour
                                // of tone row / 2.
                                float[] ink = row % 2 == 0 ? BORDER[row / 2] : INNER[row / 2];
                                out.m_84988_(frame * CELL + cx, row * CELL + cy, shade(sum, texels, ink));
                            }
                        }
                    }
                }
            } catch (RuntimeException broken) {
                // The sheet is handed back only on success, so on failure it is closed here. The
                // mask and the stream close with the outer try.
                out.close();
                throw broken;
            }
            return new NativeImage[]{out};
        }
    }

    /**
     * One texel of the corona: the bands' total weight gives the opacity,
     * their weighted, brightened tone colours the colour.
     */
    private static int shade(float[] sum, float texels, float[] ink) {
        float alpha = 0F;
        float r = 0F;
        float g = 0F;
        float b = 0F;
        for (int band = 0; band < GAIN.length; band++) {
            float w = sum[band];
            if (w <= 0F) {
                continue;
            }
            alpha += w;
            // Each band brightens the tone by its gain, capped at 1 per channel, and then counts
            // by its weight.
            r += Math.min(1F, ink[0] * GAIN[band]) * w;
            g += Math.min(1F, ink[1] * GAIN[band]) * w;
            b += Math.min(1F, ink[2] * GAIN[band]) * w;
        }
        if (alpha <= 0F) {
            // Fully transparent, but in the tone's faintest colour.
            float outer = GAIN[GAIN.length - 1];
            // The arguments run alpha, blue, green, red. Because a transparent texel keeps a
            // colour, filtering at the edges fades toward the tone instead of toward black.
            return FastColor.ABGR32.m_266248_(0, channel(ink[2] * outer),
                    channel(ink[1] * outer), channel(ink[0] * outer));
        }
        // The colour is a weighted average over the bands, so faint mask areas lower only alpha,
        // not brightness. Example: a box of pure white texels gets alpha 255, and the weaker
        // border becomes (0.48, 0.80, 1.00).
        return FastColor.ABGR32.m_266248_(channel(alpha / texels),
                channel(b / alpha), channel(g / alpha), channel(r / alpha));
    }

    /** The lock-on texture's alpha as a white texture chain, one level per halving. */
    private static NativeImage[] bakeReticle(ResourceManager manager) throws IOException {
        try (InputStream is = manager.m_215595_(LOCK_ON);
             NativeImage source = NativeImage.m_85048_(NativeImage.Format.RGBA, is)) {
            int width = source.m_84982_();
            int height = source.m_85084_();
            int levels = 1;
            while (levels < MAX_LEVELS && width >> levels >= SMALLEST_LEVEL
                    && height >> levels >= SMALLEST_LEVEL) {
                levels++;
            }
            // The texture's alpha is the coverage.
            float[] cover = new float[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    cover[y * width + x] = FastColor.ABGR32.m_266503_(source.m_84985_(x, y)) / 255F;
                }
            }
            NativeImage[] out = new NativeImage[levels];
            try {
                int w = width;
                int h = height;
                for (int level = 0; level < levels; level++) {
                    if (level > 0) {
                        int nw = w >> 1;
                        int nh = h >> 1;
                        float[] next = new float[nw * nh];
                        for (int y = 0; y < nh; y++) {
                            for (int x = 0; x < nw; x++) {
                                // at indexes the old grid, whose width is still w. Each new texel
                                // averages a 2 by 2 block, so 1, 1, 0, 0 gives 0.5. An odd last
                                // row or column is dropped.
                                int at = 2 * y * w + 2 * x;
                                next[y * nw + x] = (cover[at] + cover[at + 1]
                                        + cover[at + w] + cover[at + w + 1]) / 4F;
                            }
                        }
                        cover = next;
                        w = nw;
                        h = nh;
                    }
                    NativeImage image = new NativeImage(w, h, false);
                    // The image is stored before it is filled, so the catch below also closes it
                    // if filling fails.
                    out[level] = image;
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            // The texels are white with coverage as alpha, so the tint passed to
                            // reticle() gives the final colour.
                            image.m_84988_(x, y, FastColor.ABGR32.m_266248_(
                                    channel(cover[y * w + x]), 255, 255, 255));
                        }
                    }
                }
                return out;
            } catch (RuntimeException broken) {
                // Slots past the failing level are still null.
                for (NativeImage image : out) {
                    if (image != null) {
                        image.close();
                    }
                }
                throw broken;
            }
        }
    }

    private static int channel(float value) {
        // The value is clamped before rounding: 0.5 gives 128, 1.2 gives 255, and -0.1 gives 0.
        return Math.round(Math.min(1F, Math.max(0F, value)) * 255F);
    }

    /** A texture baked in code on load; a failed bake leaves a 1x1 placeholder and is not ready. */
    private static final class Baked extends AbstractTexture {

        private final String what;
        private final Bake bake;
        private boolean ready;

        Baked(String what, Bake bake) {
            this.what = what;
            this.bake = bake;
        }

        @Override
        public void m_6704_(ResourceManager manager) {
            NativeImage[] levels;
            boolean baked;
            try {
                levels = bake.from(manager);
                baked = true;
            } catch (Exception broken) {
                DMZSparking.LOGGER.warn(
                        "[Story] ki sense {}: DragonMineZ' texture could not be read ({})"
                                + " - the tracker draws without it.", what, broken.toString());
                // The placeholder still gives the texture an image. ready stays false, so
                // reticle() and corona() never draw it.
                levels = new NativeImage[]{new NativeImage(1, 1, true)};
                baked = false;
            }

            int top = levels.length - 1;
            // Storage is sized from level 0 with top extra levels. Each later level must be half
            // the size of the one before, as bakeReticle makes them.
            TextureUtil.prepareImage(m_117963_(), top, levels[0].m_84982_(), levels[0].m_85084_());
            for (int level = 0; level <= top; level++) {
                levels[level].m_85013_(level, 0, 0, 0, 0, levels[level].m_84982_(),
                        levels[level].m_85084_(), true, true, top > 0, true);
            }
            this.f_117951_ = true;
            this.f_117952_ = top > 0;
            // ready is set last, after every level has been uploaded.
            this.ready = baked;
        }
    }

    @FunctionalInterface
    private interface Bake {
        NativeImage[] from(ResourceManager manager) throws IOException;
    }
}
