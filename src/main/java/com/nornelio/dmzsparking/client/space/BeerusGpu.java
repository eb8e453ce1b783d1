package com.nornelio.dmzsparking.client.space;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.space.BeerusModel;
import com.nornelio.dmzsparking.space.ShellPicture;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/**
 * Draws Beerus' platform mesh on the GPU into an off-screen target, then paints
 * that picture onto a sphere cap around the platform. If anything fails, this
 * path is switched off for good and the platform is drawn the old way.
 */
final class BeerusGpu {

    /** Angular size of one cell of the cap sphere. */
    static final double CAP_PIECE = Math.toRadians(1.5);

    private static final ResourceLocation PICTURE = new ResourceLocation("dmzsparking", "dynamic/beerus_platform");

    private static final VertexBuffer[] meshes = new VertexBuffer[2]; // [0] near, [1] far
    private static final int[][] meshColours = new int[2][]; // palette each was painted with
    private static TextureTarget target;

    private static boolean broken;

    private BeerusGpu() {}

    static boolean off() {
        return broken;
    }

    /**
     * Draws the mesh into the off-screen target and paints the visible part of
     * it onto the cap.
     *
     * @return {@code false} when nothing was drawn: the projection is not a
     *         plain perspective one, or the GPU path has failed.
     */
    static boolean draw(MultiBufferSource.BufferSource buffers, Matrix4f pose, Matrix3f normal,
            BeerusModel.Mesh m, boolean far, double cx, double cy, double cz, double scale,
            int[][] lit, Matrix3f turn, float radius, double middle, double reach) {
        if (broken) {
            return false;
        }
        try {
            // Only a plain perspective projection is handled. Pending buffers are
            // drawn before anything here is bound.
            Matrix4f projection = RenderSystem.getProjectionMatrix();
            // A standard perspective projection has m23 = -1 and m33 = 0. Anything else, such as
            // an orthographic one, is refused.
            if (Math.abs(projection.m23() + 1f) > 1e-3f || Math.abs(projection.m33()) > 1e-3f) {
                return false;
            }
            // Pending geometry is drawn now, while the main frame is still bound.
            buffers.m_109911_();
            VertexBuffer mesh = mesh(m, far ? 1 : 0, lit);

            // The target follows the size of the main frame.
            Minecraft mc = Minecraft.m_91087_();
            RenderTarget main = mc.m_91385_();
            // The target matches the main frame's size, so a screen position maps straight to a
            // spot in the picture, which is how cap() picks its texture coordinates.
            picture(main.f_83915_, main.f_83916_);

            Matrix4f view = new Matrix4f(pose).mul(new Matrix4f().set(turn))
                    .translate((float) cx, (float) cy, (float) cz).scale((float) scale);
            // Near and far planes around the model's whole reach, widened by one
            // on either side.
            Matrix4f own = ShellPicture.fitted(projection, Math.max(1, middle - reach - 1), middle + reach + 1);

            target.m_83954_(Minecraft.f_91002_);
            target.m_83947_(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(true);
            // Both sides of every quad are drawn; culling is switched back on right after.
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            mesh.m_85921_();
            mesh.m_253207_(view, own, GameRenderer.m_172811_());
            VertexBuffer.m_85931_();
            RenderSystem.enableCull();
            // The main frame must be bound again before the cap is painted onto it.
            main.m_83947_(true);

            cap(buffers, pose, normal, projection, turn, cx, cy, cz, radius, middle,
                    reach);
            return true;
        } catch (RuntimeException failed) {
            // Any failure switches this path off for the rest of the session, and the main frame
            // is rebound so later drawing does not go into the off-screen target.
            broken = true;
            com.nornelio.dmzsparking.DMZSparking.LOGGER.error(
                    "[Space] Beerus' platform could not be drawn by the GPU ({}) - drawn the old way from now on.",
                    failed.toString());
            Minecraft.m_91087_().m_91385_().m_83947_(true);
            return false;
        }
    }

    /** The vertex buffer for one mesh, each quad coloured from the lit palette;
     *  built again only when the colours change. */
    private static VertexBuffer mesh(BeerusModel.Mesh m, int kind, int[][] lit) {
        int[] flat = flat(lit);
        // The cache compares colours only, so a slot must always be given the same mesh.
        if (meshes[kind] != null && Arrays.equals(meshColours[kind], flat)) {
            return meshes[kind];
        }
        // Four vertices per quad, each the size of one vertex in this format.
        BufferBuilder b = new BufferBuilder(m.count() * 4 * DefaultVertexFormat.f_85815_.m_86020_());
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float[] corners = m.corners();
        for (int q = 0; q < m.count(); q++) {
            // The colour comes from the quad's face and its palette slot; & 0xFF reads the slot as
            // 0..255.
            int rgb = lit[m.face()[q]][m.colour()[q] & 0xFF];
            for (int k = 0; k < 4; k++) {
                // 12 floats per quad, x, y and z for each of its four corners: quad 2, corner 1
                // starts at 27.
                int i = q * 12 + k * 3;
                b.m_5483_(corners[i], corners[i + 1], corners[i + 2])
                        .m_6122_(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, 255).m_5752_();
            }
        }
        // One buffer per slot, made once; each upload replaces its contents.
        if (meshes[kind] == null) {
            meshes[kind] = new VertexBuffer(VertexBuffer.Usage.STATIC);
        }
        meshes[kind].m_85921_();
        meshes[kind].m_231221_(b.m_231175_());
        VertexBuffer.m_85931_();
        meshColours[kind] = flat;
        return meshes[kind];
    }

    private static int[] flat(int[][] lit) {
        int n = 0;
        for (int[] f : lit) {
            n += f.length;
        }
        int[] out = new int[n];
        int at = 0;
        for (int[] f : lit) {
            System.arraycopy(f, 0, out, at, f.length);
            at += f.length;
        }
        return out;
    }

    /**
     * The off-screen target the mesh is drawn into: made once and registered as
     * a texture, and resized whenever the main frame's size changes.
     */
    private static void picture(int width, int height) {
        if (target == null) {
            target = new TextureTarget(width, height, true, Minecraft.f_91002_);
            target.m_83931_(0f, 0f, 0f, 0f);
            target.m_83936_(GL11.GL_NEAREST);
            // Registered once under PICTURE, so the cap's render type can bind it by name.
            Minecraft.m_91087_().m_91097_().m_118495_(PICTURE, new Picture());
        } else if (target.f_83915_ != width || target.f_83916_ != height) {
            target.m_83941_(width, height, Minecraft.f_91002_);
            // Resizing recreates the texture, so the filter is set again.
            target.m_83936_(GL11.GL_NEAREST);
        }
    }

    /** A texture that is no more than the target the picture is painted in. */
    private static final class Picture extends AbstractTexture {

        @Override
        public void m_6704_(ResourceManager resources) {
        }

        @Override
        public int m_117963_() {
            // Asks the target each time, so the id stays right after a resize.
            return target.m_83975_();
        }

        @Override
        public void m_117964_() {
        }
    }

    // -- The cap --

    /** Paints the cells of a cube-sphere of the given radius that lie within the
     *  platform's reach and on screen, each corner textured at its own screen
     *  position in the picture. */
    private static void cap(MultiBufferSource.BufferSource buffers, Matrix4f pose, Matrix3f normal,
            Matrix4f projection,
            Matrix3f turn, double cx, double cy, double cz, float radius, double middle, double reach) {
        // The platform centre's direction in the cap's frame. The length is at least 1e-6, so a
        // centre at the origin cannot divide by zero.
        Vector3f mid = turn.transform(new Vector3f((float) cx, (float) cy, (float) cz));
        double ml = Math.max(1e-6, mid.length());
        double mx = mid.x / ml, my = mid.y / ml, mz = mid.z / ml;
        // The platform's angular radius, plus one and a half cells of slack; when the reach covers
        // the middle, the whole sphere counts. With reach 100 and middle 500: asin(0.2) is 11.5°,
        // plus 2.25° gives a cosine of about 0.971.
        double cosReach = reach >= middle ? -1 : Math.cos(Math.asin(reach / middle) + CAP_PIECE * 1.5);

        // Projects a corner of the cap to the screen.
        Matrix4f clipOf = new Matrix4f(projection).mul(pose);
        RenderType type = RenderType.m_110458_(PICTURE);
        VertexConsumer out = buffers.m_6299_(type);
        // 90° in 1.5° cells: 60 cells along each face edge, across -1..1.
        int n = (int) Math.ceil(Math.toRadians(90) / CAP_PIECE);
        double[] d = new double[3];
        double[][] q = new double[4][3];
        float[][] uv = new float[4][2];
        Vector4f clip = new Vector4f();
        for (int f = 0; f < 6; f++) {
            double[] axis = SpaceTextures.AXES[f];
            double[] t1 = SpaceTextures.TANGENTS[f][0];
            double[] t2 = SpaceTextures.TANGENTS[f][1];
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    boolean keep = false, visible = true;
                    for (int k = 0; k < 4; k++) {
                        // Corners of cell (i, j) on this face, in quad order.
                        double a = (i + ((k == 1 || k == 2) ? 1 : 0)) * 2.0 / n - 1;
                        double b = (j + (k >= 2 ? 1 : 0)) * 2.0 / n - 1;
                        d[0] = axis[0] + t1[0] * a + t2[0] * b;
                        d[1] = axis[1] + t1[1] * a + t2[1] * b;
                        d[2] = axis[2] + t1[2] * a + t2[2] * b;
                        double l = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
                        q[k][0] = d[0] / l;
                        q[k][1] = d[1] / l;
                        q[k][2] = d[2] / l;
                        // A cell is kept when any one of its corners lies within reach.
                        keep |= q[k][0] * mx + q[k][1] * my + q[k][2] * mz >= cosReach;
                        clip.set((float) (q[k][0] * radius), (float) (q[k][1] * radius),
                                (float) (q[k][2] * radius), 1f).mul(clipOf);
                        // A corner at or behind the eye cannot be projected, so the whole cell is
                        // dropped.
                        if (clip.w <= 1e-3f) {
                            visible = false;
                            break;
                        }
                        // Clip space -1..1 mapped to 0..1, the corner's place in the picture.
                        uv[k][0] = (clip.x / clip.w + 1f) * 0.5f;
                        uv[k][1] = (clip.y / clip.w + 1f) * 0.5f;
                    }
                    if (!keep || !visible || ShellPicture.offView(uv)) {
                        continue;
                    }
                    for (int k = 0; k < 4; k++) {
                        SpaceScenery.emit(out, pose, normal, q[k], radius, 0xFFFFFF, 255, uv[k][0], uv[k][1]);
                    }
                }
            }
        }
        // Drawn right away, while the target still holds this frame's picture.
        buffers.m_109912_(type);
    }
}
