/*
 * Draws a placed test hull as textured, tinted cuboids, one per box from localBoxes(). box()
 * splits a box into six faces, face() splits each face into patches of at most one block, and
 * vertex() writes each corner. The render type and tint of each box depend only on its index and
 * the pod flag.
 */
package com.nornelio.dmzsparking.testbau.rumpf;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Test hull model: the collision boxes themselves, textured. The shell floor uses smooth stone,
 * everything else white concrete. Drawn from the same {@code localBoxes()} the part hitboxes
 * use, so hitbox and model cannot drift apart.
 */
public class TestHullRenderer extends EntityRenderer<TestHull> {

    private static final ResourceLocation FLOOR = new ResourceLocation("minecraft", "textures/block/smooth_stone.png");
    private static final ResourceLocation WALL = new ResourceLocation("minecraft", "textures/block/white_concrete.png");

    public TestHullRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // No entity shadow.
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(TestHull hull, float yRot, float partialTicks, PoseStack poseStack,
                        MultiBufferSource buffers, int light) {
        // A hull without an origin draws no boxes.
        if (hull.placed()) {
            List<AABB> boxes = hull.localBoxes();
            PoseStack.Pose pose = poseStack.m_85850_();
            for (int i = 0; i < boxes.size(); i++) {
                // Only box 0 of a shell gets the floor texture; pod cells and the other shell
                // boxes use the wall texture.
                RenderType type = RenderType.m_110446_(i == 0 && !hull.pod() ? FLOOR : WALL);
                VertexConsumer consumer = buffers.m_6299_(type);
                // A pod cell's colour is packed as 0xRRGGBB and split by shifts, so 0xFF8800 gives
                // {255, 136, 0}. Shell box 0 stays white, leaving its texture untinted; boxes 1 to
                // 3 are pale blue, and box 4 and up are orange.
                int c = hull.pod() ? PodShape.colour(i) : 0;
                int[] col = hull.pod() ? new int[]{c >> 16 & 255, c >> 8 & 255, c & 255}
                    : i == 0 ? new int[]{255, 255, 255} : i >= 4 ? new int[]{255, 160, 60} : new int[]{190, 205, 230};
                // The boxes are local to the hull centre, which is the entity's own position, so
                // the pose stack places them.
                box(pose, consumer, boxes.get(i), col, light);
            }
        }
        super.m_7392_(hull, yRot, partialTicks, poseStack, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(TestHull hull) {
        // Only reported to the base renderer; the textures actually drawn are picked per box
        // above.
        return FLOOR;
    }

    /**
     * Draws all six faces of a box, each tiled per block so the texture repeats instead of
     * stretching.
     */
    private static void box(PoseStack.Pose pose, VertexConsumer c, AABB b, int[] col, int light) {
        double x0 = b.f_82288_, y0 = b.f_82289_, z0 = b.f_82290_, x1 = b.f_82291_, y1 = b.f_82292_, z1 = b.f_82293_;
        double ex = x1 - x0, ey = y1 - y0, ez = z1 - z0;
        // +Y, -Y, -Z, +Z, -X, +X
        face(pose, c, x0, y1, z0, 0, 0, 1, ez, 1, 0, 0, ex, 0, +1, 0, col, light);
        // Each call takes a start corner, an edge direction u, an edge direction v and the outward
        // normal. For every face, u × v equals that normal, so all faces wind the same way;
        // swapping u and v flips a face.
        face(pose, c, x0, y0, z0, 1, 0, 0, ex, 0, 0, 1, ez, 0, -1, 0, col, light);
        face(pose, c, x0, y0, z0, 0, +1, 0, ey, +1, 0, 0, ex, 0, 0, -1, col, light);
        face(pose, c, x0, y0, z1, 1, 0, 0, ex, 0, +1, 0, ey, 0, 0, +1, col, light);
        face(pose, c, x0, y0, z0, 0, 0, 1, ez, 0, +1, 0, ey, -1, 0, 0, col, light);
        face(pose, c, x1, y0, z0, 0, +1, 0, ey, 0, 0, 1, ez, +1, 0, 0, col, light);
    }

    /**
     * One box face from an origin and two unit edge directions with their lengths, tiled in
     * 1x1 patches - a patch fits the texture exactly, so the pattern repeats per block.
     */
    private static void face(PoseStack.Pose pose, VertexConsumer c, double ox, double oy, double oz,
                             int uu, int uv, int uw, double ul,
                             int vu, int vv, int vw, double vl,
                             int nx, int ny, int nz, int[] col, int light) {
        Matrix4f m4 = pose.m_252922_();
        Matrix3f m3 = pose.m_252943_();
        // The 1e-6 margin keeps rounding from adding a sliver patch. With ul = 2.5, the patches
        // are [0,1], [1,2] and [2,2.5].
        for (double u = 0; u < ul - 1e-6; u++) {
            // A clipped last patch also gets a clipped UV (0.5 in the example), so the texture is
            // cropped, not stretched.
            double u1 = Math.min(u + 1, ul);
            for (double v = 0; v < vl - 1e-6; v++) {
                double v1 = Math.min(v + 1, vl);
                // The corners go (u,v), (u1,v), (u1,v1), (u,v1), with UVs running from 0 to the
                // patch size.
                vertex(c, m4, m3, ox + uu * u + vu * v, oy + uv * u + vv * v, oz + uw * u + vw * v,
                    0, 0, nx, ny, nz, col, light);
                vertex(c, m4, m3, ox + uu * u1 + vu * v, oy + uv * u1 + vv * v, oz + uw * u1 + vw * v,
                    (float) (u1 - u), 0, nx, ny, nz, col, light);
                vertex(c, m4, m3, ox + uu * u1 + vu * v1, oy + uv * u1 + vv * v1, oz + uw * u1 + vw * v1,
                    (float) (u1 - u), (float) (v1 - v), nx, ny, nz, col, light);
                vertex(c, m4, m3, ox + uu * u + vu * v1, oy + uv * u + vv * v1, oz + uw * u + vw * v1,
                    0, (float) (v1 - v), nx, ny, nz, col, light);
            }
        }
    }

    private static void vertex(VertexConsumer c, Matrix4f m4, Matrix3f m3, double x, double y, double z,
                               float u, float v, int nx, int ny, int nz, int[] col, int light) {
        // Position and normal pass through the pose matrices, and alpha is always opaque. The
        // elements are written in the order the entity vertex format expects.
        c.m_252986_(m4, (float) x, (float) y, (float) z)
            .m_6122_(col[0], col[1], col[2], 255)
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(light)
            .m_252939_(m3, nx, ny, nz)
            .m_5752_();
    }
}
