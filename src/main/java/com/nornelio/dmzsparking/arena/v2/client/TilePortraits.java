package com.nornelio.dmzsparking.arena.v2.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.ForgeHooksClient;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Head portraits for the picker tiles, rendered from a live preview mob.
 *
 * Each mob is drawn into an offscreen canvas, the pixels it actually drew are
 * measured, and a square around the top of that bounding box is cut out and
 * downscaled to the tile size.
 *
 * The textures are rebuilt on every page and dropped by release().
 */
public final class TilePortraits {

    /** Output portrait texture size. */
    public static final int SIZE = 60;
    /**
     * Offscreen render size. Portraits are cropped from this square.
     */
    private static final int CANVAS = 256;
    /** At most this many portraits are made per page. */
    public static final int LIMIT = 12;

    private final Map<String, ResourceLocation> textures = new LinkedHashMap<>();
    /**
     * Bumped per page, so each page registers fresh paths such as arena_v2/tile/3/<id>.
     */
    private int generation;

    public ResourceLocation of(String fighterId) {
        return textures.get(fighterId);
    }

    /** Render portraits for up to LIMIT fighters on the page. */
    public void page(List<String> fighterIds) {
        // The previous page's textures are freed first, even when there is no world to render
        // into.
        release();
        Minecraft mc = Minecraft.m_91087_();
        // With no world, the map stays empty and draw() paints placeholders.
        if (mc.f_91073_ == null) return;
        generation++;
        TextureTarget target = new TextureTarget(CANVAS, CANVAS, true, Minecraft.f_91002_);
        // Transparent clear, so measure() sees only what the mob drew.
        target.m_83931_(0f, 0f, 0f, 0f);
        try {
            int rendered = 0;
            for (String id : fighterIds) {
                // LIMIT counts attempts, not successes: a fighter that fails still uses a slot.
                if (rendered >= LIMIT) break;
                rendered++;
                LivingEntity mob = LivePreview.make(mc, id);
                if (mob == null) continue;
                // A null head is allowed here; try-with-resources skips closing it.
                try (NativeImage head = headOf(mc, target, mob, id)) {
                    if (head == null) continue;
                    NativeImage canvas = new NativeImage(SIZE, SIZE, false);
                    canvas.m_85054_(head);
                    ResourceLocation loc = ResourceLocation.fromNamespaceAndPath("dmzsparking",
                            "arena_v2/tile/" + generation + "/" + id);
                    DynamicTexture dyn = new DynamicTexture(canvas);
                    dyn.m_117960_(false, false); // nearest-neighbour: pixel art stays sharp
                    mc.m_91097_().m_118495_(loc, dyn);
                    textures.put(id, loc);
                } catch (Exception e) {
                    DMZSparking.LOGGER.debug("[Arena v2] no tile for {}", id, e);
                } finally {
                    // Runs for every mob that was made, whether or not a texture came of it.
                    mob.m_146870_();
                }
            }
        } finally {
            // Runs even if rendering throws, so later drawing is not left on the offscreen target.
            target.m_83930_();
            mc.m_91385_().m_83947_(true);
        }
    }

    public void release() {
        Minecraft mc = Minecraft.m_91087_();
        // Calling this again with an empty map does nothing.
        for (ResourceLocation loc : textures.values()) mc.m_91097_().m_118513_(loc);
        textures.clear();
    }

    /**
     * Render the mob, measure what it drew, then crop a square around its head.
     * Returns null when nothing rendered.
     */
    private static NativeImage headOf(Minecraft mc, TextureTarget target, LivingEntity mob, String id) {
        float yaw = PreviewOrientationPolicy.yawFor(id);
        PreviewScalePolicy.Kind kind = PreviewScalePolicy.kindOf(id, mob);
        int fit = PreviewScalePolicy.scale(kind, mob, CANVAS, CANVAS);

        // Up to four renders: if the mob touches the top edge it was clipped,
        // so shrink the scale and measure again.
        NativeImage full = null;
        int[] bounds = null;
        // Each clipped pass shrinks fit by a third, never below 4: 120, 80, 53, 35. A mob still
        // clipped after four passes gets no portrait.
        for (int pass = 0; pass < 4 && bounds == null; pass++) {
            // The previous pass's image is closed before redrawing.
            if (full != null) full.close();
            full = draw(mc, target, mob, yaw, fit);
            bounds = measure(full);
            if (bounds != null && bounds[1] == 0) {
                bounds = null;            // touching the top edge = clipped: frame too tight
                fit = Math.max(4, fit * 2 / 3);
            }
        }
        if (full == null || bounds == null) {
            if (full != null) full.close();
            return null;
        }
        try {
            int bw = bounds[2] - bounds[0] + 1;
            int bh = bounds[3] - bounds[1] + 1;
            // Square crop around the top of the drawn mob.
            int side = Math.max(16, (int) Math.min(bw * 1.25, bh * 0.55));
            int cx = bounds[0] + (bw - side) / 2;
            // For side 100, the crop starts 8 px above the top of the mob.
            int cy = bounds[1] - side / 12; // a touch of headroom above the bounds
            cx = Math.max(0, Math.min(CANVAS - side, cx));
            cy = Math.max(0, Math.min(CANVAS - side, cy));
            return cutNearest(full, cx, cy, side);
        } finally {
            // full is closed on every path; the caller gets a separate image.
            full.close();
        }
    }

    /** Nearest-neighbour downscale keeps pixel art hard-edged. */
    private static NativeImage cutNearest(NativeImage src, int x, int y, int side) {
        NativeImage out = new NativeImage(SIZE, SIZE, false);
        for (int py = 0; py < SIZE; py++) {
            // Samples the centre of each source cell. For side 120, row 0 reads source row y+1 and
            // row 59 reads y+119.
            int sy = Math.min(CANVAS - 1, y + (py * side + side / 2) / SIZE);
            for (int px = 0; px < SIZE; px++) {
                int sx = Math.min(CANVAS - 1, x + (px * side + side / 2) / SIZE);
                out.m_84988_(px, py, src.m_84985_(sx, sy));
            }
        }
        return out;
    }

    /** One render into the shared offscreen canvas. */
    private static NativeImage draw(Minecraft mc, TextureTarget target, LivingEntity mob, float yaw, int fit) {
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // Projection and model-view are saved and restored, so GUI drawing after this call is
        // unaffected.
        Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting oldSorting = RenderSystem.getVertexSorting();
        float far = ForgeHooksClient.getGuiFarPlane();
        // y runs downward from 0 to CANVAS, matching canvas pixels.
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0f, CANVAS, CANVAS, 0f, 1000f, far),
                VertexSorting.f_276633_);
        PoseStack stack = RenderSystem.getModelViewStack();
        stack.m_85836_();
        stack.m_166856_();
        stack.m_252880_(0f, 0f, 1000f - far);
        RenderSystem.applyModelViewMatrix();
        try {
            LivePreview.face(mob, yaw);
            GuiGraphics graphics = new GuiGraphics(mc, mc.m_91269_().m_110104_());
            // Centred horizontally with the feet 21 px above the bottom edge; fit is the draw
            // scale.
            InventoryScreen.m_280432_(graphics, CANVAS / 2, CANVAS - 21, fit,
                    new Quaternionf().rotateZ((float) Math.PI), null, mob);
            graphics.m_280262_();
        } finally {
            stack.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
        }
        // A fresh image each call, owned and closed by headOf.
        NativeImage out = new NativeImage(CANVAS, CANVAS, false);
        target.m_83956_();
        out.m_85045_(0, false);
        target.m_83963_();
        out.m_85122_();
        return out;
    }

    /** Smallest box around the pixels with alpha, or null if the render was empty. */
    private static int[] measure(NativeImage img) {
        int x0 = CANVAS, y0 = CANVAS, x1 = -1, y1 = -1;
        for (int y = 0; y < CANVAS; y++) {
            for (int x = 0; x < CANVAS; x++) {
                // Pixels with alpha of 8 or less out of 255 are ignored as fringe.
                if (((img.m_84985_(x, y) >>> 24) & 0xff) > 8) {
                    if (x < x0) x0 = x;
                    if (x > x1) x1 = x;
                    if (y < y0) y0 = y;
                    if (y > y1) y1 = y;
                }
            }
        }
        return x1 < 0 ? null : new int[]{x0, y0, x1, y1};
    }

    /** Draw the portrait, or a simple placeholder when there is none. */
    public void draw(GuiGraphics g, String fighterId, int x, int y, int size) {
        ResourceLocation loc = textures.get(fighterId);
        if (loc != null) {
            g.m_280411_(loc, x, y, size, size, 0f, 0f, SIZE, SIZE, SIZE, SIZE);
            return;
        }
        // Placeholder at size 60: a head block at x+18..42, y+7..37, over a body at y+39..58.
        int c = 0xFF566C96;
        g.m_280509_(x + size / 2 - size / 5, y + size / 8, x + size / 2 + size / 5,
                y + size / 8 + size / 2, c);
        g.m_280509_(x + 2, y + size / 8 + size / 2 + 2, x + size - 2, y + size - 2, 0xFF405276);
    }
}
