/*
 * Gives the staff dimension its own client look and a way into the training menu. On the MOD bus,
 * register attaches an Effects instance to the dimension key; the game then asks Effects for the
 * fog colour and the sky, which is painted from two texture cubes: a fixed dome and two slowly
 * counter-rotating cloud layers. The nested Haze class listens on the game bus and, only while
 * inside() sees the staff dimension, narrows terrain fog and sets its colour from the same FOG_
 * constants Effects returns, so sky and fog match. A single failure while drawing the sky sets
 * failed and hands the sky back to the game for the rest of the session.
 */
package com.nornelio.dmzsparking.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.menu.SparkingMenu;
import com.nornelio.dmzsparking.form.WhisStaff;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.util.RenderUtils;

/**
 * The client view of the space inside Whis' staff: its sky, its fog and the training menu.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class WhisStaffView {

    /**
     * Build-time switch: {@code true} would show the staff model, {@code false} keeps it hidden.
     */
    static final boolean SHOW_STAFF = false;

    /** The staff model. */
    static final ResourceLocation STAFF_MODEL = ResourceLocation.fromNamespaceAndPath("dmzsparking",
            "geo/entity/figure/whis_staff.geo.json");

    /** The staff texture. */
    static final ResourceLocation STAFF_TEXTURE = ResourceLocation.fromNamespaceAndPath("dmzsparking",
            "textures/entity/figure/whis_staff.png");

    /**
     * Fog starts 12 blocks out and is fully opaque by 210 blocks at most; onStaffFog applies both.
     */
    static final float FOG_NEAR = 12f;
    static final float FOG_FAR = 210f;
    /**
     * The fog colour as 0..1 channel values, shared by Effects and onStaffFogColour so both fog
     * paths agree.
     */
    static final float FOG_R = 0.88f;
    static final float FOG_G = 0.84f;
    static final float FOG_B = 0.96f;

    /** The scale of the staff model. */
    static final float STAFF_SCALE = 40f;

    /**
     * Each array holds the face textures of one sky cube, built once when the class loads; BASE is
     * the dome and CLOUDS is drawn twice.
     */
    private static final ResourceLocation[] BASE = PlaceSky.cube("whis_staff");
    private static final ResourceLocation[] CLOUDS = PlaceSky.cube("whis_staff_wolken");

    /**
     * Becomes true after the first error in renderSky and is never reset, so a broken sky is not
     * retried every frame.
     */
    private static boolean failed;

    private static boolean staffFailed;

    private WhisStaffView() {
    }

    /** Whether the client is inside the staff dimension. */
    static boolean inside() {
        Minecraft mc = Minecraft.m_91087_();
        // Compares the loaded level's dimension key; false while no level is loaded.
        return mc.f_91073_ != null && mc.f_91073_.m_46472_() == WhisStaff.DIMENSION;
    }

    /**
     * Push the client into the training menu.
     */
    public static void openTraining() {
        Minecraft.m_91087_().m_91152_(SparkingMenu.open(SparkingMenu.Page.TRAINING));
    }

    @SubscribeEvent
    public static void register(RegisterDimensionSpecialEffectsEvent event) {
        event.register(WhisStaff.DIMENSION.m_135782_(), new Effects());
    }

    /**
     * Special effects of the staff dimension: a fixed fog colour and its own sky.
     */
    private static final class Effects extends DimensionSpecialEffects {

        Effects() {
            // A NaN cloud height turns vanilla clouds off; no ground, no vanilla sky type, no
            // forced bright lightmap, and constant ambient light.
            super(Float.NaN, false, SkyType.NONE, false, true);
        }

        @Override
        public Vec3 m_5927_(Vec3 fog, float brightness) {
            // Ignores the incoming colour and the brightness, so the fog colour does not change
            // with the time of day.
            return new Vec3(FOG_R, FOG_G, FOG_B);
        }

        @Override
        public boolean m_5781_(int x, int z) {
            // No column counts as foggy, so the game's thick close-range fog never applies here.
            return false;
        }

        @Override
        public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack stack,
                Camera camera, Matrix4f projection, boolean foggy, Runnable setupFog) {
            // After one failure, returning false leaves the sky to the game.
            if (failed) {
                return false;
            }
            try {
                // Adding the partial tick keeps the cloud rotation smooth between ticks.
                float t = ticks + partialTick;
                // The dome first.
                VoidSky.drawAll(stack, BASE);
                RenderSystem.defaultBlendFunc();
                // Two cloud layers turn slowly against each other.
                stack.m_85836_();
                // 0.020 degrees per tick about the vertical axis: a full turn takes 18000 ticks,
                // 15 minutes at 20 ticks a second.
                stack.m_252781_(Axis.f_252436_.m_252977_(t * 0.020f));
                VoidSky.drawAll(stack, CLOUDS, 220);
                stack.m_85849_();
                stack.m_85836_();
                // Starts 140 degrees ahead and turns the other way at 0.013 degrees per tick, so
                // the two layers drift against each other; this layer is then tilted 8 degrees
                // about the X axis.
                stack.m_252781_(Axis.f_252436_.m_252977_(140f - t * 0.013f));
                stack.m_252781_(Axis.f_252529_.m_252977_(8f));
                VoidSky.drawAll(stack, CLOUDS, 110);
                stack.m_85849_();
                // true tells the game the sky is done, so its own sky is not drawn.
                return true;
            } catch (Throwable e) {
                // Catches Throwable rather than Exception, so linkage and rendering errors also
                // switch the custom sky off.
                failed = true;
                DMZSparking.LOGGER.error("[WhisStaff] The sky inside the staff could not be drawn"
                        + " - the plain sky stays.", e);
                return false;
            }
        }
    }

    /**
     * Fog and fog colour inside the staff.
     */
    @Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
    public static final class Haze {

        private Haze() {
        }

        @SubscribeEvent
        public static void onStaffFog(ViewportEvent.RenderFog event) {
            // Only terrain fog inside the staff is changed; sky fog and other dimensions keep the
            // game's values.
            if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN || !inside()) {
                return;
            }
            // min keeps a shorter view distance: a far plane of 128 stays 128, one of 256 becomes
            // 210.
            event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), FOG_FAR));
            event.setNearPlaneDistance(FOG_NEAR);
            // Forge applies the changed fog distances only when this event is cancelled.
            event.setCanceled(true);
        }

        @SubscribeEvent
        public static void onStaffFogColour(ViewportEvent.ComputeFogColor event) {
            // Outside the staff the colour the game computed is left as it is.
            if (inside()) {
                event.setRed(FOG_R);
                event.setGreen(FOG_G);
                event.setBlue(FOG_B);
            }
        }

        /** Currently draws nothing. */
        @SubscribeEvent
        public static void onStaffDraw(RenderLevelStageEvent event) {
        }

        /**
         * Walks a geo bone tree and writes every quad's vertices straight into buffer. The bone's
         * transform stays pushed while its children are drawn, so each child inherits its parent's
         * pose; each cube gets its own push for its pivot rotation.
         */
        private static void draw(PoseStack stack, GeoBone bone, VertexConsumer buffer) {
            stack.m_85836_();
            RenderUtils.prepMatrixForBone(stack, bone);
            for (GeoCube cube : bone.getCubes()) {
                stack.m_85836_();
                RenderUtils.translateToPivotPoint(stack, cube);
                RenderUtils.rotateMatrixAroundCube(stack, cube);
                RenderUtils.translateAwayFromPivotPoint(stack, cube);
                Matrix4f pose = stack.m_85850_().m_252922_();
                Matrix3f normals = stack.m_85850_().m_252943_();
                for (GeoQuad quad : cube.quads()) {
                    if (quad == null) {
                        continue;
                    }
                    // The quad normal is copied before going through the normal matrix, so the
                    // model data is not changed; fixInvertedFlatCube then corrects it for flat
                    // cubes.
                    Vector3f normal = normals.transform(new Vector3f(quad.normal()));
                    RenderUtils.fixInvertedFlatCube(cube, normal);
                    for (GeoVertex v : quad.vertices()) {
                        Vector4f at = pose.transform(new Vector4f(
                                v.position().x(), v.position().y(), v.position().z(), 1f));
                        // Each vertex is written in white, with no overlay tint and the brightest
                        // packed light, so block and sky light do not darken the model.
                        buffer.m_5954_(at.x(), at.y(), at.z(), 1f, 1f, 1f, 1f,
                                v.texU(), v.texV(), OverlayTexture.f_118083_, 15728880,
                                normal.x(), normal.y(), normal.z());
                    }
                }
                stack.m_85849_();
            }
            for (GeoBone child : bone.getChildBones()) {
                draw(stack, child, buffer);
            }
            stack.m_85849_();
        }

    }
}
