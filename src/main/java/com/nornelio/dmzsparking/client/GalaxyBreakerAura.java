/*
 * Draws an extra aura around the caster of each firing wave entity with direction 1, reusing
 * DragonMineZ' aura shader, quads and render setup. onRenderLevelStage picks the stage, filters
 * the level's entities and prepares shared render state once. For each caster, draw works out the
 * fade, size, position and the blend between billboard and ground cross, then colours and layer
 * set the uniforms and draw each quad. With Iris, a view stack built from the camera replaces the
 * event's pose stack.
 */
package com.nornelio.dmzsparking.client;

import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.render.shader.DMZShaders;
import com.dragonminez.client.render.util.AuraMeshFactory;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.math.Axis;
import com.nornelio.dmzsparking.technique.SparkingWaveEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Extra aura around the living caster of every firing Sparking! wave with direction 1, drawn with
 * DragonMineZ' aura shader and meshes. It is drawn after the weather stage, or after the level with
 * its own view stack when an Iris shader pack is in use. The normal DragonMineZ renderer stays untouched.
 * <p>A billboard is used while the camera looks roughly level; looking steeply up or down fades it
 * into a flat cross on the ground.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class GalaxyBreakerAura
{
    /**
     * Aura scale for a caster of normal height, grown or shrunk by auraScale.
     */
    static final float DMZ_AURA_SCALE = 2.31f;
    static final float NORMAL_HEIGHT = 1.8f;
    static final float WIDTH = 1.15f;
    /**
     * Ticks over which a new wave's aura fades in: 2 ticks after firing alpha is 0.5, and after 4
     * it is full.
     */
    static final float FADE_TICKS = 4f;
    /**
     * Alpha factor for the viewer's own aura in first person, where the cross is also turned off.
     */
    static final float FIRST_PERSON_ALPHA = 0.45f;

    private GalaxyBreakerAura() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderLevelStage(RenderLevelStageEvent event)
    {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        boolean iris = IrisCompat.isShaderPackInUse(mc.f_91073_.m_46467_());
        RenderLevelStageEvent.Stage stage = iris ? RenderLevelStageEvent.Stage.AFTER_LEVEL : RenderLevelStageEvent.Stage.AFTER_WEATHER;
        // Only one stage draws per frame, so each aura is drawn once.
        if (event.getStage() != stage) return;

        ShaderInstance shader = DMZShaders.auraShader;
        if (shader == null) return;

        boolean drawn = false;
        for (Entity entity : mc.f_91073_.m_104735_())
        {
            if (!(entity instanceof SparkingWaveEntity wave)) continue;
            if (!wave.isFiring() || wave.getWaveDirection() != 1) continue;
            if (!(wave.m_19749_() instanceof LivingEntity caster) || !caster.m_6084_()) continue;
            // Setup runs only before the first aura drawn, and the closing calls after the loop
            // run under the same flag, so frames without a wave touch no render state.
            if (!drawn)
            {
                drawn = true;
                if (iris) mc.m_91385_().m_83947_(false);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            }
            // Ticks since firing, including the partial tick, turned into an alpha clamped to 0..1
            // over FADE_TICKS.
            float sinceFire = wave.f_19797_ - wave.getFireTick() + event.getPartialTick();
            float alpha = Mth.m_14036_(sinceFire / FADE_TICKS, 0f, 1f);
            PoseStack poseStack = iris ? viewStack(mc) : event.getPoseStack();
            draw(mc, poseStack, event.getProjectionMatrix(), event.getPartialTick(), caster,
                wave.getRgbColorMain(), wave.getRgbColorBorder(), alpha, shader);
        }
        if (drawn)
        {
            VertexBuffer.m_85931_();
            shader.m_173362_();
        }
    }

    static float auraScale(float boundingBoxHeight)
    {
        // Scales with caster height relative to 1.8, never below half: height 1.8 gives 2.31, 3.6
        // gives 4.62, and 0.6 is clamped to 0.5 and gives 1.155.
        return DMZ_AURA_SCALE * Math.max(0.5f, boundingBoxHeight / NORMAL_HEIGHT);
    }

    static float crossFactor(float cameraPitch)
    {
        float abs = Math.abs(cameraPitch);
        // Zero up to 45 degrees of pitch, then rising quadratically to 1 at 90; pitch 67.5 gives
        // 0.25.
        return abs > 45f ? (float) Math.pow((abs - 45f) / 45f, 2.0) : 0f;
    }

    private static void draw(Minecraft mc, PoseStack poseStack, Matrix4f proj, float partialTick,
                             LivingEntity caster, float[] core, float[] border, float alpha, ShaderInstance shader)
    {
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 camPos = camera.m_90583_();
        boolean firstPersonSelf = caster == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
        float finalAlpha = alpha * (firstPersonSelf ? FIRST_PERSON_ALPHA : 1f);
        // Position interpolated between the previous and current tick and made relative to the
        // camera.
        double x = Mth.m_14139_(partialTick, caster.f_19854_, caster.m_20185_()) - camPos.f_82479_;
        double y = Mth.m_14139_(partialTick, caster.f_19855_, caster.m_20186_()) - camPos.f_82480_;
        double z = Mth.m_14139_(partialTick, caster.f_19856_, caster.m_20189_()) - camPos.f_82481_;
        float scale = auraScale(caster.m_20206_());
        float speed = (caster.f_19797_ + partialTick) * 0.5f;

        ResourceLocation mainTex = new ResourceLocation("dragonminez", "textures/entity/races/aura/kakarot_aura.png");
        ResourceLocation crossTex = new ResourceLocation("dragonminez", "textures/entity/races/aura/kakarot_cross.png");
        ResourceLocation sparkingTex = new ResourceLocation("dragonminez", "textures/entity/races/aura/sparking_effects.png");

        shader.m_173356_("speed").m_5985_(speed);
        shader.m_173356_("ProjMat").m_5679_(proj);
        colours(shader, border);

        float cross = firstPersonSelf ? 0f : crossFactor(camera.m_90589_());
        // The billboard's height shrinks as the cross fades in, down to half when cross is 1; at
        // cross 0.25 it keeps 0.875.
        float squash = 1f - cross * 0.5f;
        VertexBuffer quad = AuraMeshFactory.getBillboardQuad();

        // The billboard is moved to the caster, turned to face the camera, turned half a turn
        // about Y, scaled and lifted. A nested push draws the pulsing inner layer inside the same
        // transform.
        if (cross < 1f)
        {
            poseStack.m_85836_();
            poseStack.m_85837_(x, y + 0.05, z);
            poseStack.m_252781_(camera.m_253121_());
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180f));
            poseStack.m_85841_(scale * WIDTH, scale * squash, scale);
            poseStack.m_85837_(0, 0.7, 0);
            layer(poseStack, proj, shader, quad, mainTex, (1f - cross) * finalAlpha);
            poseStack.m_85836_();
            // The pulse varies the inner layer's size by 5 percent around 1.
            float pulse = 1f + (float) Math.sin((caster.f_19797_ + partialTick) * 0.2f) * 0.05f;
            poseStack.m_85841_(0.8f * pulse, 0.65f * pulse, 0.8f * pulse);
            poseStack.m_85837_(0, -0.25, 0);
            // The inner layer uses the core colours, and the border colours are set again
            // afterwards because the ground cross below draws with them.
            colours(shader, core);
            layer(poseStack, proj, shader, quad, sparkingTex, (1f - cross) * finalAlpha * 0.8f);
            colours(shader, border);
            poseStack.m_85849_();
            poseStack.m_85849_();
        }

        // Between 45 and 90 degrees of pitch both parts are drawn, the cross with alpha cross and
        // the billboard with 1 minus cross; the cross is turned against the camera yaw and flipped
        // when pitch is negative.
        if (cross > 0f)
        {
            poseStack.m_85836_();
            poseStack.m_85837_(x, y + 0.05, z);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-camera.m_90590_()));
            if (camera.m_90589_() < 0f) poseStack.m_252781_(Axis.f_252529_.m_252977_(180f));
            poseStack.m_85841_(scale * WIDTH, 1f, scale);
            layer(poseStack, proj, shader, AuraMeshFactory.getGroundQuad(), crossTex, cross * finalAlpha);
            poseStack.m_85849_();
        }
    }

    private static void colours(ShaderInstance shader, float[] c)
    {
        // Four shades of one colour, at brightness 1.6, 1.3, 1.0 and 0.75 with alpha 1, 1, 0.85
        // and 0.65. For example, (0.5, 0.2, 1.0) gives color1 (0.8, 0.32, 1.6), and values above 1
        // are passed on unclamped.
        shader.m_173356_("color1").m_5805_(c[0] * 1.6f, c[1] * 1.6f, c[2] * 1.6f, 1f);
        shader.m_173356_("color2").m_5805_(c[0] * 1.3f, c[1] * 1.3f, c[2] * 1.3f, 1f);
        shader.m_173356_("color3").m_5805_(c[0], c[1], c[2], 0.85f);
        shader.m_173356_("color4").m_5805_(c[0] * 0.75f, c[1] * 0.75f, c[2] * 0.75f, 0.65f);
    }

    private static void layer(PoseStack poseStack, Matrix4f proj, ShaderInstance shader,
                               VertexBuffer mesh, ResourceLocation tex, float alpha)
    {
        // Alpha and model matrix are set before DragonMineZ' setup and the draw, so each quad uses
        // the current pose.
        shader.m_173356_("alp1").m_5985_(alpha);
        shader.m_173356_("modelMatrix").m_5679_(poseStack.m_85850_().m_252922_());
        RenderType type = AuraRenderer.auraType(tex);
        AuraRenderer.customSetup(type, tex, shader);
        mesh.m_85921_();
        mesh.m_253207_(poseStack.m_85850_().m_252922_(), proj, shader);
        AuraRenderer.customClear(type);
    }

    private static PoseStack viewStack(Minecraft mc)
    {
        // A fresh stack holding only rotations for the camera pitch and for the yaw plus 180
        // degrees, used on the Iris path instead of the event's pose stack.
        PoseStack stack = new PoseStack();
        Camera cam = mc.f_91063_.m_109153_();
        stack.m_252781_(Axis.f_252529_.m_252977_(cam.m_90589_()));
        stack.m_252781_(Axis.f_252436_.m_252977_(cam.m_90590_() + 180f));
        return stack;
    }
}
