package com.nornelio.dmzsparking.client;

import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nornelio.dmzsparking.entity.GineSkirtMesh;
import com.nornelio.dmzsparking.entity.VegetaFigure;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Saga Vegeta renderer with a cloth skirt: a 6x28 net from GineSkirtMesh, posed from the leg
 * bones relative to the skirt band and drawn with the band's transform each frame.
 */
public class GineRenderer extends DBSagasRenderer<VegetaFigure> {

    /** Motion threshold for the walk/idle animation switch. */
    static final float MOVING = 0.005f;

	public GineRenderer(EntityRendererProvider.Context ctx) {
		super(ctx);
		// The layer keeps capture state in fields, so each renderer instance owns one skirt.
		addRenderLayer(new SkirtLayer(this));
	}

    @Override
    public float getMotionAnimThreshold(VegetaFigure animatable) {
        return MOVING;
    }

    /**
     * Captures the band and leg bone poses while the model renders, then draws the skirt net
     * once all three were seen.
     */
    static final class SkirtLayer extends GeoRenderLayer<VegetaFigure> {

        /** The cloth region of the texture, in UV units. */
        static final float U0 = 24f / 64f;
        static final float U1 = 27f / 64f;
        static final float V0 = 2f / 64f;
        static final float V1 = 5f / 64f;

        /** Number of columns the U range repeats over. */
        static final int U_REPEAT = 4;

        /**
         * These matrices are reused every frame, so capturing a bone pose allocates nothing.
         */
        private final Matrix4f band = new Matrix4f();
        private final Matrix4f rightLeg = new Matrix4f();
        private final Matrix4f leftLeg = new Matrix4f();
        private final Matrix3f bandNormal = new Matrix3f();
        /** Bit set of the bone poses captured this frame; the skirt is drawn only if all three appeared. */
        private int seen;

        SkirtLayer(GeoRenderer<VegetaFigure> renderer) {
            super(renderer);
        }

        @Override
        public void renderForBone(PoseStack poseStack, VegetaFigure animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, float ticks, int light, int overlay) {
            // The skirt depends on these exact bone names; if one is renamed or missing, seen
            // never reaches 7 and the skirt is not drawn.
            switch (bone.getName()) {
                case "gi_rock_oben" -> {
                    band.set(poseStack.m_85850_().m_252922_());
                    // The band's normal matrix is kept so face normals can be brought into the
                    // same space as the band-transformed positions.
                    bandNormal.set(poseStack.m_85850_().m_252943_());
                    seen |= 1;
                }
                case "right_leg" -> {
                    rightLeg.set(poseStack.m_85850_().m_252922_());
                    seen |= 2;
                }
                case "left_leg" -> {
                    leftLeg.set(poseStack.m_85850_().m_252922_());
                    seen |= 4;
                }
                default -> {
                }
            }
        }

        @Override
        public void render(PoseStack poseStack, VegetaFigure animatable, BakedGeoModel bakedModel,
                           RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                           float partialTick, int packedLight, int packedOverlay) {
            // The bits are cleared on every call, so a draw never uses a pose left over from an
            // earlier pass.
            boolean drain = seen == 7;
            seen = 0;
            if (!drain || renderType == null) {
                return;
            }
            // Leg poses are expressed relative to the band before being handed to the mesh.
            Matrix4f toBand = new Matrix4f(band).invert();
            // Leg poses are passed in band space. The result must hold 7 rows of 28 points (588
            // floats), because point() reads row + 1 for the last cell row.
            float[] net = GineSkirtMesh.pose(
                new Matrix4f(toBand).mul(rightLeg),
                new Matrix4f(toBand).mul(leftLeg));

            VertexConsumer out = bufferSource.m_6299_(renderType);
            Vector3f[] p = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
            Vector3f n = new Vector3f();
            Vector3f u = new Vector3f();
            Vector3f v = new Vector3f();
            // There are six cell rows and 28 columns; column 28 wraps to 0, which closes the ring.
            for (int row = 0; row < 6; row++) {
                // The band's V range is split evenly over the six rows.
                float vTop = V0 + (V1 - V0) * row / 6f;
                float vBottom = V0 + (V1 - V0) * (row + 1) / 6f;
                for (int s = 0; s < 28; s++) {
                    point(net, row, s, p[0]);
                    point(net, row, s + 1, p[1]);
                    point(net, row + 1, s + 1, p[2]);
                    point(net, row + 1, s, p[3]);
                    // p0->p1 and p0->p3 span the cell; their cross product is its face normal,
                    // flipped so it points away from the band's vertical axis.
                    p[1].sub(p[0], u);
                    p[3].sub(p[0], v);
                    u.cross(v, n);
                    // p0 + p2 is twice the cell's diagonal midpoint. A negative dot product with
                    // the normal in XZ means the normal faces the band axis.
                    if (n.x * (p[0].x + p[2].x) + n.z * (p[0].z + p[2].z) < 0f) {
                        n.negate();
                    }
                    bandNormal.transform(n.normalize());

                    // The U range tiles every 4 columns, seven times around the ring. For example,
                    // s = 5 gives uL = 24.75/64 and uR = 25.5/64.
                    float uL = U0 + (U1 - U0) * ((s % U_REPEAT) + 0) / U_REPEAT;
                    float uR = U0 + (U1 - U0) * ((s % U_REPEAT) + 1) / U_REPEAT;
                    // The corners are emitted in the same p0, p1, p2, p3 order used for the
                    // normal, so the winding matches it.
                    vertex(out, p[0], uL, vTop, n, packedLight, packedOverlay);
                    vertex(out, p[1], uR, vTop, n, packedLight, packedOverlay);
                    vertex(out, p[2], uR, vBottom, n, packedLight, packedOverlay);
                    vertex(out, p[3], uL, vBottom, n, packedLight, packedOverlay);
                }
            }
        }

        /** Reads a net point (in model pixels) as block units; columns wrap around the skirt. */
        private static void point(float[] net, int row, int col, Vector3f out) {
            // floorMod maps column 28 back to 0. For example, row 1, column 3 reads from index 93.
            int col28 = Math.floorMod(col, 28);
            int i = (row * 28 + col28) * 3;
            // Dividing by 16 turns model pixels into blocks.
            out.set(net[i] / 16f, net[i + 1] / 16f, net[i + 2] / 16f);
        }

        private void vertex(VertexConsumer out, Vector3f p, float u, float v, Vector3f n,
                            int light, int overlay) {
            // Net points are band-relative, so the band matrix places them; writing into a new
            // vector leaves p unchanged.
            Vector3f w = band.transformPosition(p, new Vector3f());
            // The colour is plain white at full alpha; the texture supplies the colour.
            out.m_5954_(w.x, w.y, w.z, 1f, 1f, 1f, 1f, u, v, overlay, light, n.x, n.y, n.z);
        }
    }
}
