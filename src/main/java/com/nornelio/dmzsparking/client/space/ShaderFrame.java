package com.nornelio.dmzsparking.client.space;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.nornelio.dmzsparking.travel.TravelPod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Per-frame capture of the camera view and of pod draws, with a check for the Iris shadow pass.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class ShaderFrame {
    private ShaderFrame() {}

    // Render frame counter, advanced at the start of every render tick.
    private static long frame;

    @SubscribeEvent
    public static void onRenderTick(final TickEvent.RenderTickEvent event) {
        // Clearing at the start of each frame means nothing from the last frame is ever reused.
        if (event.phase == TickEvent.Phase.START) {
            frame++;
            // frame never goes below zero, so -1 never matches and no view counts until takeView
            // runs.
            viewFrame = -1;
            viewLevel = null;
            PODS.clear();
        }
    }

    public record PodDraw(TravelPod pod, PoseStack.Pose pose, float yaw, float partialTick, int light) {}

    private static long viewFrame = -1;
    /**
     * Shared instances, overwritten on each takeView. Callers get these same objects, so they
     * change on the next take.
     */
    private static final PoseStack VIEW = new PoseStack();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static Vec3 viewCamera = Vec3.f_82478_;
    private static boolean viewDetached;
    private static ClientLevel viewLevel;

    /** Pod draws recorded this frame, one entry per pod. */
    private static final List<PodDraw> PODS = new ArrayList<>();

    /** Stores this frame's view pose and projection, along with the camera state they belong to. */
    public static void takeView(final RenderLevelStageEvent event) {
        final PoseStack.Pose pose = event.getPoseStack().m_85850_();
        // Values are copied, because the event's stack keeps changing after this stage.
        VIEW.m_85850_().m_252922_().set(pose.m_252922_());
        VIEW.m_85850_().m_252943_().set(pose.m_252943_());
        PROJECTION.set(RenderSystem.getProjectionMatrix());

        // Remember whose view this was.
        final Camera camera = event.getCamera();
        viewCamera = camera.m_90583_();
        viewDetached = camera.m_90594_();
        viewLevel = Minecraft.m_91087_().f_91073_;

        viewFrame = frame;
    }

    /**
     * This frame's stored view, or {@code null} when none was taken this frame or the level or
     * camera no longer match the stored one.
     */
    public static PoseStack.Pose viewOfThisFrame(final RenderLevelStageEvent event) {
        final Camera camera = event.getCamera();
        // The stored view is used only when the same frame, the same level object, the same
        // detached state and the exact camera position all still hold.
        return viewFrame == frame
                && viewLevel != null
                && viewLevel == Minecraft.m_91087_().f_91073_
                && camera.m_90594_() == viewDetached
                && camera.m_90583_().equals(viewCamera)
                ? VIEW.m_85850_() : null;
    }

    /**
     * This is the stored matrix itself; changing it changes what later callers read.
     */
    public static Matrix4f projection() {
        return PROJECTION;
    }

    /**
     * Records a pod's draw for this frame. A later call for the same pod replaces the earlier one.
     * Nothing is recorded during a shadow pass.
     */
    public static void podBody(final TravelPod pod, final PoseStack.Pose pose, final float yaw,
                               final float partialTick, final int light) {
        // A shadow-pass draw would otherwise replace the pod's camera-view entry for this frame.
        if (renderingShadows()) {
            return;
        }

        // Keep an owned copy of the pose, since the caller goes on changing it.
        final PoseStack copy = new PoseStack();
        copy.m_85850_().m_252922_().set(pose.m_252922_());
        copy.m_85850_().m_252943_().set(pose.m_252943_());
        // Pods are matched by identity with a linear scan.
        for (int i = 0; i < PODS.size(); i++) {
            if (PODS.get(i).pod() == pod) {
                PODS.set(i, new PodDraw(pod, copy.m_85850_(), yaw, partialTick, light));
                return;
            }
        }
        PODS.add(new PodDraw(pod, copy.m_85850_(), yaw, partialTick, light));
    }

    /** The pod draws recorded this frame. */
    public static List<PodDraw> podsOfThisFrame() {
        // This is the live list, emptied at the next render tick, so it should not be kept across
        // frames.
        return PODS;
    }

    /** The current render frame number. */
    public static long frame() {
        return frame;
    }

    private static boolean irisLooked;
    private static Method shadowPass;
    private static Object irisApi;

    /** Whether Iris is rendering its shadow pass, looked up once by reflection. */
    private static boolean renderingShadows() {
        if (!irisLooked) {
            // Set before trying, so a failed lookup is never retried.
            irisLooked = true;
            for (final String name : new String[]{"net.irisshaders.iris.api.v0.IrisApi", "net.coderbot.iris.api.v0.IrisApi"}) {
                try {
                    final Class<?> api = Class.forName(name);
                    irisApi = api.getMethod("getInstance").invoke(null);
                    shadowPass = api.getMethod("isRenderingShadowPass");
                    break;
                } catch (final Throwable ignored) {
                    // not installed, or a different version of it
                }
            }
        }
        if (shadowPass == null) {
            return false;
        }
        try {
            // A null or non-boolean result counts as no shadow pass.
            return Boolean.TRUE.equals(shadowPass.invoke(irisApi));
        } catch (final Throwable t) {
            return false;
        }
    }
}
