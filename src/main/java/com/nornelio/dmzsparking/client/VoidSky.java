package com.nornelio.dmzsparking.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.nornelio.dmzsparking.DMZSparking;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * A sky of six pictures round the camera, and nothing else: no sun, no stars, no clouds.
 *
 * <p>The faces come in the order {@code up, down, north, south, east, west}, as
 * {@link PlaceSky#cube} builds them. Every picture is drawn upright as seen from the middle: the
 * top and bottom with north at the picture's top edge, the sides with the sky at the top.
 *
 * <p>As effects of its own the sky serves a dimension whose pictures are named after it; the
 * other skies only borrow {@link #drawAll}.
 */
public final class VoidSky extends DimensionSpecialEffects {

    /** How far off the faces are drawn - inside the far plane at every view distance. */
    private static final float FAR = 100.0F;

    /**
     * The four corners of each face, x y z and u v, in face order; seen from inside, top left
     * first and clockwise.
     */
    private static final float[][][] CORNERS = {
            // up: north at the top edge
            {{1, 1, -1, 0, 0}, {-1, 1, -1, 1, 0}, {-1, 1, 1, 1, 1}, {1, 1, 1, 0, 1}},
            // down: south at the top edge, so the picture is upright looking down
            {{1, -1, 1, 0, 0}, {-1, -1, 1, 1, 0}, {-1, -1, -1, 1, 1}, {1, -1, -1, 0, 1}},
            // north: west on the left
            {{-1, 1, -1, 0, 0}, {1, 1, -1, 1, 0}, {1, -1, -1, 1, 1}, {-1, -1, -1, 0, 1}},
            // south: east on the left
            {{1, 1, 1, 0, 0}, {-1, 1, 1, 1, 0}, {-1, -1, 1, 1, 1}, {1, -1, 1, 0, 1}},
            // east: north on the left
            {{1, 1, -1, 0, 0}, {1, 1, 1, 1, 0}, {1, -1, 1, 1, 1}, {1, -1, -1, 0, 1}},
            // west: south on the left
            {{-1, 1, 1, 0, 0}, {-1, 1, -1, 1, 0}, {-1, -1, -1, 1, 1}, {-1, -1, 1, 0, 1}}};

    private final ResourceLocation[] faces;

    /**
     * Set on the first failure and never cleared: the error is logged once and the plain sky
     * stays.
     */
    private boolean failed;

    /** The sky of {@code dmzsparking:<dimension>}, from its sky_&lt;dimension&gt;_&lt;face&gt; pictures. */
    public VoidSky(String dimension) {
        // A NaN cloud height leaves out the clouds; the sky type NONE leaves out sun and stars.
        super(Float.NaN, true, SkyType.NONE, false, false);
        this.faces = PlaceSky.cube(dimension);
    }

    @Override
    public Vec3 m_5927_(Vec3 fog, float brightness) {
        return fog;
    }

    @Override
    public boolean m_5781_(int x, int z) {
        return false;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack stack,
                             Camera camera, Matrix4f projection, boolean foggy, Runnable setupFog) {
        if (failed) return false;
        try {
            drawAll(stack, faces);
            // True keeps the vanilla sky from being drawn over it.
            return true;
        } catch (Throwable t) {
            failed = true;
            DMZSparking.LOGGER.error("[Places] A void sky could not be drawn - the plain sky stays.", t);
            return false;
        }
    }

    /** Draws the six faces fully opaque. */
    public static void drawAll(PoseStack stack, ResourceLocation[] faces) {
        drawAll(stack, faces, 255);
    }

    /**
     * Draws the six faces with {@code alpha} (0 to 255) over what is already drawn - a day sky
     * faded over a night one, a cloud layer over the dome.
     */
    public static void drawAll(PoseStack stack, ResourceLocation[] faces, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        // Nothing to draw: a fully faded layer is left out.
        if (a == 0) return;
        Matrix4f pose = stack.m_85850_().m_252922_();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // A short array draws the faces it has; the order stays that of CORNERS.
        int count = Math.min(faces.length, CORNERS.length);
        for (int f = 0; f < count; f++) {
            if (faces[f] == null) continue;
            RenderSystem.setShaderTexture(0, faces[f]);
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
            for (float[] c : CORNERS[f]) {
                b.m_252986_(pose, c[0] * FAR, c[1] * FAR, c[2] * FAR)
                        .m_7421_(c[3], c[4])
                        .m_6122_(255, 255, 255, a)
                        .m_5752_();
            }
            BufferUploader.m_231202_(b.m_231175_());
        }
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }
}
