package com.nornelio.dmzsparking.arena.v2.client;

import com.nornelio.dmzsparking.DMZSparking;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;

/**
 * The picker's stage: the selected fighter as a live mob, slowly turning.
 * One entity lives while a selection is open; swapping fighters swaps mobs,
 * closing discards it. An id that cannot be built leaves a blank panel.
 *
 * <p>The turning is driven by the wall clock, not by ticks.
 */
public final class LivePreview {
    /** Amplitude of the idle swing in degrees, and its period in milliseconds. */
    private static final float SWING = 12f;
    private static final double SWING_MILLIS = 6000.0;

    private LivingEntity body;
    private String showing = "";
    private float restYaw = 215f;
    private PreviewScalePolicy.Kind kind = PreviewScalePolicy.Kind.NORMAL;
    private boolean failed;

    /** Swap the preview to another fighter (or none). Safe to call every frame. */
    public void show(String fighterId) {
        String id = fighterId == null ? "" : fighterId;
        // Asking for the same id again is a no-op, which is what lets this be called every frame
        // without rebuilding the mob.
        if (id.equals(showing)) return;
        // The old mob is discarded before a new one is built, so at most one lives at a time.
        close();
        showing = id;
        failed = false;
        if (id.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded there is nothing to build the mob in, so the selection is marked
        // failed.
        if (mc.f_91073_ == null) {
            failed = true;
            return;
        }
        body = make(mc, id);
        if (body != null) {
            // kind and restYaw change only on a successful build. After a failure they keep their
            // old values, which go unused because render stops on a null body.
            kind = PreviewScalePolicy.kindOf(id, body);
            restYaw = PreviewOrientationPolicy.yawFor(id);
            DMZSparking.LOGGER.info("[Arena v2] preview {} as {} (box {}x{}) rest yaw {}",
                    id, kind, body.m_20205_(), body.m_20206_(), restYaw);
        }
        failed = body == null;
    }

    /**
     * Find and materialize the entity. Tries this mod's namespace first,
     * then dragonminez's.
     */
    static LivingEntity make(Minecraft mc, String id) {
        try {
            // Order matters: the first namespace that registers the id wins. If that entry is not
            // a living entity, the result is null without trying the next namespace.
            for (String namespace : new String[]{"dmzsparking", "dragonminez"}) {
                ResourceLocation key = ResourceLocation.m_214293_(namespace, id);
                if (key == null || !ForgeRegistries.ENTITY_TYPES.containsKey(key)) continue;
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(key);
                Entity made = type == null ? null : type.m_20615_(mc.f_91073_);
                return made instanceof LivingEntity living ? living : null;
            }
            return null;
        } catch (Exception cannotBuild) {
            DMZSparking.LOGGER.debug("[Arena v2] no preview for {}", id, cannotBuild);
            return null;
        }
    }

    /**
     * Point the body at {@code yaw}, head included. Every rotation the
     * renderer reads gets the same value, with the previous-tick ones
     * matching so partialTick interpolation has nothing to drag it from.
     */
    static void face(LivingEntity body, float yaw) {
        body.f_20883_ = yaw;
        body.f_20884_ = yaw;
        body.f_20885_ = yaw;
        body.f_20886_ = yaw;
        body.m_146922_(yaw);
        body.f_19859_ = yaw;
        body.m_146926_(0f);
        body.f_19860_ = 0f;
    }

    /** Whether this fighter could not be shown. */
    public boolean unavailable() {
        return failed;
    }

    /** Draw the entity inside the given box, clipped to it, slowly turning. */
    public void render(GuiGraphics g, int x0, int y0, int x1, int y1) {
        if (body == null) return;
        // The phase runs from 0 to 1 over each 6 s of wall-clock time. For example, 1.5 s into a
        // cycle gives 0.25, sin = 1, so yaw = restYaw + 12.
        double phase = (System.currentTimeMillis() % (long) SWING_MILLIS) / SWING_MILLIS;
        // The yaw swings back and forth around restYaw.
        float yaw = restYaw + (float) (Math.sin(phase * Math.PI * 2.0) * SWING);
        face(body, yaw);
        int scale = PreviewScalePolicy.scale(kind, body, x1 - x0, y1 - y0);
        int footY = PreviewScalePolicy.footY(kind, y0, y1);
        // The clip is always ended in the finally, so an exception while drawing the entity cannot
        // leave later drawing clipped.
        g.m_280588_(x0, y0, x1, y1);
        try {
            InventoryScreen.m_280432_(g, (x0 + x1) / 2, footY,
                    scale, new Quaternionf().rotateZ((float) Math.PI), null, body);
        } finally {
            g.m_280618_();
        }
    }

    /** Keep the animation stepping; call once per screen tick. */
    public void tick() {
        // Only this counter is advanced here; the swing in render does not depend on it.
        if (body != null) body.f_19797_++;
    }

    public void close() {
        if (body != null) {
            body.m_146870_();
            body = null;
        }
        // Cleared so that showing the same id again after close builds a fresh mob.
        showing = "";
    }
}
