package com.nornelio.dmzsparking.client;

import com.dragonminez.client.render.shader.DMZShaders;
import com.dragonminez.client.render.util.KiMeshFactory;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.math.Axis;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.technique.SparkingWaveEntity;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Draws the straight column as two 3D cylinders with the Ki 3D shader: a
 * translucent outer hull and a brighter core. Both are queued through
 * PlayerEffectQueue.addKiAttack and feed the shader's uniforms by hand.
 */
public class SparkingWaveRenderer extends EntityRenderer<SparkingWaveEntity> {
    /** Core radius as a share of the hull radius. */
    static final float CORE_SHARE = 0.36f;
    /** Hull opacity. */
    static final float HULL_ALPHA = 0.32f;
    /** Hull opacity factor when the firing player looks from first person. */
    static final float FIRST_PERSON_HULL = 0.5f;

    /**
     * Ids already logged. Shared by all instances and cleared past 64 entries, after which an id
     * may be logged again.
     */
    private static final Set<Integer> DRAWN = new HashSet<>();

    public SparkingWaveRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation m_5478_(SparkingWaveEntity entity) {
        return new ResourceLocation("dragonminez", "textures/entity/ki/wave_core.png");
    }

    @Override
    public void m_7392_(SparkingWaveEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        if (!entity.isFiring()) {
            return;
        }
        // Visible length between the current beam length and its limit.
        float length = SparkingWaveEntity.visibleLength(entity.getBeamLength(), entity.getLengthLimit());
        // Columns shorter than 0.05 are not drawn at all.
        if (length <= 0.05f) {
            return;
        }
        // Log the first draw of each column id.
        if (DRAWN.add(entity.m_19879_())) {
            if (DRAWN.size() > 64) {
                DRAWN.clear();
            }
            DMZSparking.LOGGER.info("[Technique] column drawn on the client: id {}, {} of {} blocks at tick {}",
                    entity.m_19879_(), String.format(Locale.ROOT, "%.1f", length),
                    entity.getLengthLimit(), entity.f_19797_);
        }
        // Snapshot what the queued draw needs, since it runs later.
        Matrix4f basePose = new Matrix4f(poseStack.m_85850_().m_252922_());
        float yaw = entity.m_146908_();
        float pitch = entity.m_146909_();
        // The radius is 1.5 times the size, never below 0.05, so a zero size still gives a thin
        // column.
        float full = Math.max(0.05f, entity.getSize() * 1.5f);
        float age = entity.f_19797_ + partialTick;

        float[] core = entity.getRgbColorMain();
        float[] border = entity.getRgbColorBorder();
        float[] outline = entity.getRgbColorOutline();

        // The firing player in first person sees a fainter hull.
        boolean firstPerson = Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()
                && entity.m_19749_() == Minecraft.m_91087_().f_91074_;
        // In first person the hull alpha is 0.32 * 0.5 = 0.16.
        float hullAlpha = firstPerson ? HULL_ALPHA * FIRST_PERSON_HULL : HULL_ALPHA;

        PlayerEffectQueue.addKiAttack((stack, proj) -> {
            stack.m_85836_();
            // Restores the captured pose, then applies yaw before pitch. Swapping the rotations
            // changes the beam's direction.
            stack.m_85850_().m_252922_().set(basePose);
            stack.m_252781_(Axis.f_252436_.m_252977_(-yaw));
            stack.m_252781_(Axis.f_252529_.m_252977_(pitch));
            // Outer hull first, then the core inside it.
            tube(stack, proj, age, length, full, hullAlpha, border, outline, darker(outline));
            // The core is 0.36 of the hull radius at full opacity and is drawn after the hull.
            tube(stack, proj, age, length, full * CORE_SHARE, 1.0f, core, border, outline);
            stack.m_85849_();
        });
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /** A darkened copy of the colour. */
    static float[] darker(float[] rgb) {
        // Channels are scaled unevenly, so blue keeps the most (0.85) and red the least (0.55).
        return new float[]{rgb[0] * 0.55f, rgb[1] * 0.6f, rgb[2] * 0.85f};
    }

    /**
     * Feed the Ki 3D shader uniforms and draw one unit cylinder scaled to the
     * given radius and length.
     */
    private static void tube(PoseStack stack, Matrix4f proj, float age, float length, float radius,
                             float alpha, float[] coreColor, float[] borderColor, float[] outlineColor) {
        ShaderInstance shader = DMZShaders.ki3dShader;
        if (shader == null) {
            return; // the shader is not available - no column this frame
        }
        // All uniforms are written before m_173363_, so this draw sees them.
        shader.m_173356_("colorCore").m_5889_(coreColor[0], coreColor[1], coreColor[2]);
        shader.m_173356_("colorBorder").m_5889_(borderColor[0], borderColor[1], borderColor[2]);
        shader.m_173356_("colorOutline").m_5889_(outlineColor[0], outlineColor[1], outlineColor[2]);
        shader.m_173356_("time").m_5985_(age / 20.0f);
        shader.m_173356_("ProjMat").m_5679_(proj);
        stack.m_85836_();
        // The unit mesh is scaled by the radius across and by the length along z.
        stack.m_85841_(radius, radius, length);
        // Read after the scale, so the shader gets the scaled matrix.
        shader.m_173356_("ModelViewMat").m_5679_(stack.m_85850_().m_252922_());
        shader.m_173356_("alphaMult").m_5985_(alpha);
        shader.m_173356_("zCut").m_5985_(-1.0f);
        shader.m_173356_("zCutFar").m_5985_(2.0f);
        shader.m_173363_();
        VertexBuffer mesh = KiMeshFactory.getCylinderMesh();
        mesh.m_85921_();
        mesh.m_253207_(stack.m_85850_().m_252922_(), proj, shader);
        stack.m_85849_();
        // alphaMult goes back to 1 so later users of the shared shader do not inherit the hull's
        // alpha.
        shader.m_173356_("alphaMult").m_5985_(1.0f);
        VertexBuffer.m_85931_();
        shader.m_173362_();
    }

    @Override
    protected int m_6086_(SparkingWaveEntity entity, BlockPos pos) {
        // Always 15, so block light never dims the column.
        return 15;
    }
}
