package com.nornelio.dmzsparking.client.space;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.nornelio.dmzsparking.space.StarSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Extra sky objects seen from the ground: the additional Namek suns and Vegeta's two moons,
 * positioned from {@link StarSystem} and turned with the time of day.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class GroundSky {
    private GroundSky() {}

    private static final ResourceLocation SUN =
            ResourceLocation.m_135820_("minecraft:textures/environment/sun.png");

    // Both Namek dimension keys get the extra suns.
    private static final ResourceLocation NAMEK = ResourceLocation.m_135820_("dragonminez:namek");
    private static final ResourceLocation NAMEK_ORIGIN =
            ResourceLocation.m_135820_("dmzsparking:namek_origin");
    private static final ResourceLocation VEGETA = ResourceLocation.m_135820_("dmzsparking:vegeta");

    /** The distance at which sky objects are drawn. */
    private static final double SKY = 100.0;

    /** How much full daylight fades the moons. */
    private static final double DAY_HAZE = 0.35;

    /** Cached Namek sun directions and half-sizes from {@link StarSystem}. */
    private static double[][] namekSuns;

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRender(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }

        final Minecraft mc = Minecraft.m_91087_();
        final ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }

        final ResourceLocation here = level.m_46472_().m_135782_();
        final boolean namek = here.equals(NAMEK) || here.equals(NAMEK_ORIGIN);
        final boolean vegeta = here.equals(VEGETA);
        if (!namek && !vegeta) {
            return;
        }

        if (!skyShown(mc, level, event.getCamera())) {
            return;
        }

        final float partial = event.getPartialTick();
        final double turn = level.m_46942_(partial);
        final float clear = 1.0f - level.m_46722_(partial);
        if (clear <= 0.0f) {
            return;
        }

        // Vertices are transformed by this pose, so every sky position below is relative to the
        // camera, which sits at the origin.
        final Matrix4f pose = event.getPoseStack().m_85850_().m_252922_();

        // Sky objects must not write depth or be hidden by it, or they would cover terrain drawn
        // later. Culling is off so quads show whichever way they are wound.
        RenderSystem.enableBlend();
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();

        if (namek) {
            namekSuns(pose, turn, clear);
        } else {
            // Adding the partial tick moves the moons smoothly between game ticks instead of
            // stepping once per tick.
            companions(pose, level.m_46468_() + partial, turn, clear);
        }

        // Put back the default render state so later draws are not tinted, blended or missing
        // depth.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    /**
     * No sky when the dimension or a boss bar fogs the view, inside powder snow or lava, or when
     * the viewer is blinded or in darkness.
     */
    private static boolean skyShown(final Minecraft mc, final ClientLevel level, final Camera camera) {
        final Vec3 at = camera.m_90583_();
        // Floor keeps negative coordinates right: -0.5 becomes -1, not 0.
        if (level.m_104583_().m_5781_((int) Math.floor(at.f_82479_), (int) Math.floor(at.f_82480_))
                || mc.f_91065_.m_93090_().m_93715_()) {
            return false;
        }

        final FogType fog = camera.m_167685_();
        if (fog == FogType.POWDER_SNOW || fog == FogType.LAVA) {
            return false;
        }

        return !(camera.m_90592_() instanceof LivingEntity e
                && (e.m_21023_(MobEffects.f_19610_)
                || e.m_21023_(MobEffects.f_216964_)));
    }

    /**
     * Draws the additional Namek suns as additive sun-textured quads, tinted with each sun's
     * color from {@code StarSystem.Sun} and faded by rain.
     */
    private static void namekSuns(final Matrix4f pose, final double turn, final float clear) {
        // Computed once on first use and kept for the rest of the session. Each row holds x, y, z,
        // then the half-size, so s[3] must exist.
        if (namekSuns == null) {
            namekSuns = StarSystem.namekSkySuns();
        }

        // Additive color: the sun adds light to the sky behind it, scaled by its alpha, and never
        // darkens it.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO);
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, SUN);

        // The first sun is not drawn here; only the other two are.
        final StarSystem.Sun[] suns = {StarSystem.Sun.NAMEK_1, StarSystem.Sun.NAMEK_2, StarSystem.Sun.NAMEK_3};

        // Index i must stay in step between suns and namekSuns, so both need at least three
        // entries.
        for (int i = 1; i < suns.length; i++) {
            final double[] s = namekSuns[i];
            final Vec3 d = StarSystem.skyTurn(new Vec3(s[0], s[1], s[2]), turn);

            RenderSystem.setShaderColor(suns[i].r, suns[i].g, suns[i].b, clear);

            // Tangent frame around the direction. Near the pole the cross product degenerates
            // to zero, so a fixed axis is used instead.
            Vec3 side = d.m_82537_(new Vec3(0, 0, 1));
            side = side.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : side.m_82541_();
            // With side of unit length and perpendicular to d, this gives the third axis of the
            // quad's plane.
            final Vec3 up = side.m_82537_(d);
            final Vec3 c = d.m_82490_(SKY);
            final double h = s[3];

            // Textured quad; its color comes from the shader color set above.
            final BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            // The texture's v runs downward, so the bottom corners take v = 1.
            corner(b, pose, c, side, up, -h, -h).m_7421_(0.0f, 1.0f).m_5752_();
            corner(b, pose, c, side, up, h, -h).m_7421_(1.0f, 1.0f).m_5752_();
            corner(b, pose, c, side, up, h, h).m_7421_(1.0f, 0.0f).m_5752_();
            corner(b, pose, c, side, up, -h, h).m_7421_(0.0f, 0.0f).m_5752_();
            BufferUploader.m_231202_(b.m_231175_());
        }
    }

    /**
     * One quad corner: center plus u along side plus v along up, transformed by the pose.
     */
    private static VertexConsumer corner(final BufferBuilder b, final Matrix4f pose, final Vec3 c, final Vec3 side,
                                         final Vec3 up, final double u, final double v) {
        return b.m_252986_(pose,
                (float) (c.f_82479_ + side.f_82479_ * u + up.f_82479_ * v),
                (float) (c.f_82480_ + side.f_82480_ * u + up.f_82480_ * v),
                (float) (c.f_82481_ + side.f_82481_ * u + up.f_82481_ * v));
    }

    /** Draws Vegeta's two moons as cubes, the farther one first so the nearer one is drawn last. */
    private static void companions(final Matrix4f pose, final double dayTime, final double turn, final float clear) {
        if (!SpaceTextures.ready()) {
            return;
        }

        final Vec3 one = StarSystem.companionInSky(StarSystem.Body.VEGETA_MOON_1, dayTime, turn);
        final Vec3 two = StarSystem.companionInSky(StarSystem.Body.VEGETA_MOON_2, dayTime, turn);

        // Fade the moons by day. The cosine of the sun angle is 1 at noon, 0 at dusk and -1 at
        // midnight.
        final double day = Math.max(0.0, Math.min(1.0, 0.5 + 2.0 * Math.cos(turn * Math.PI * 2.0)));
        // At noon in clear weather: 255 * (1 - 0.35) = 165.75, which rounds to 166. At dusk, day
        // is 0.5, giving 210.
        final int alpha = (int) Math.round(255.0 * (1.0 - DAY_HAZE * day) * clear);

        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172814_);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        // Squared lengths give the same order without a square root. On a tie, moon one is drawn
        // first.
        if (one.m_82556_() >= two.m_82556_()) {
            cube(pose, StarSystem.Body.VEGETA_MOON_1, one, alpha);
            cube(pose, StarSystem.Body.VEGETA_MOON_2, two, alpha);
        } else {
            cube(pose, StarSystem.Body.VEGETA_MOON_2, two, alpha);
            cube(pose, StarSystem.Body.VEGETA_MOON_1, one, alpha);
        }
    }

    /** Draws a moon as a textured cube scaled onto the sky distance, lit per face. */
    private static void cube(final Matrix4f pose, final StarSystem.Body body, final Vec3 c, final int alpha) {
        // Scale the cube so its center lies at the sky distance along the same ray.
        final double scale = SKY / Math.max(1.0, c.m_82553_());
        final double h = body.half;

        RenderSystem.setShaderTexture(0, SpaceTextures.surface(body));

        final BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);

        final double[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int f = 0; f < 6; f++) {
            final double[] n = SpaceTextures.AXES[f];
            final double fx = c.f_82479_ + n[0] * h;
            final double fy = c.f_82480_ + n[1] * h;
            final double fz = c.f_82481_ + n[2] * h;

            // Skip faces turned away from the camera.
            if (fx * n[0] + fy * n[1] + fz * n[2] >= 0) {
                continue;
            }

            // Per-face lighting.
            final int rgb = SpaceScenery.faceLight(body, n);
            final double[] t1 = SpaceTextures.TANGENTS[f][0];
            final double[] t2 = SpaceTextures.TANGENTS[f][1];
            for (final double[] k : uv) {
                // Maps 0..1 to -h..h across the face.
                final double u = (k[0] * 2 - 1) * h;
                final double v = (k[1] * 2 - 1) * h;
                b.m_252986_(pose,
                        (float) ((fx + t1[0] * u + t2[0] * v) * scale),
                        (float) ((fy + t1[1] * u + t2[1] * v) * scale),
                        (float) ((fz + t1[2] * u + t2[2] * v) * scale))
                        .m_6122_(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, alpha)
                        .m_7421_((float) ((f % 3 + k[0]) / 3.0), (float) ((f / 3 + k[1]) / 2.0))
                        .m_5752_();
            }
        }

        // All visible faces go up in one upload.
        BufferUploader.m_231202_(b.m_231175_());
    }
}
