package com.nornelio.dmzsparking.client.menu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.v2.client.PreviewScalePolicy;
import com.nornelio.dmzsparking.client.FighterModels;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.fighter.FighterBody;
import com.nornelio.dmzsparking.fighter.LivingWorldView;
import com.nornelio.dmzsparking.living.SaiyanLook;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.EntityType;

import org.joml.Quaternionf;

/**
 * The figure standing on the podium: a real {@link FighterBody} entity drawn as a portrait,
 * swaying idly and greyed out when the fighter has fallen.
 */
final class PersonFigure {
    /** Base facing of the figure. */
    private static final float FACE = 215f;
    /** Idle sway amplitude, to either side of {@link #FACE}. */
    private static final float SWING = 25f;
    /** Full sway cycle in milliseconds. */
    private static final double SWING_MILLIS = 8000;
    /** Shader colour used to grey out a fallen fighter. */
    private static final float GREY = 0.45f;

    private FighterBody body;
    private LivingWorldView.DetailPacket showing;

    /**
     * Present {@code view}, or nothing when it is already shown. A figure that cannot be built is
     * logged and left out rather than failing the menu.
     */
    void show(LivingWorldView.DetailPacket view) {
        // Compared by identity, so a new packet with equal content still rebuilds the figure.
        if (view == showing) return;
        // The previous entity is discarded before anything replaces it.
        close();
        // Recorded even if building fails below, so the same view is not retried on every call.
        showing = view;
        Minecraft mc = Minecraft.m_91087_();
        SaiyanLook look = view == null ? null : SaiyanLook.load(view.look());
        // No look or no client level: no figure is shown, and render() stays a no-op.
        if (look == null || mc.f_91073_ == null) return;
        try {
            body = (FighterBody) ((EntityType<?>) SparkingEntities.FIGHTER.get()).m_20615_(mc.f_91073_);
            if (body != null) body.preview(look, view.race(), view.form());
        } catch (RuntimeException cannotBuild) {
            DMZSparking.LOGGER.debug("[Menu] living world: no figure for {}", view.key(), cannotBuild);
            body = null;
        }
    }

    /**
     * Draw the figure with its feet at (footX, footY), scaled to fit the box. A no-op until
     * {@link #show} provides a figure.
     */
    void render(GuiGraphics g, float footX, float footY, int boxW, int boxH) {
        if (body == null) return;
        // phase runs 0..1 over 8 s. The facing then swings between 190 and 240 degrees.
        double phase = (System.currentTimeMillis() % (long) SWING_MILLIS) / SWING_MILLIS;
        FighterModels.face(body, FACE + (float) (Math.sin(phase * Math.PI * 2) * SWING));

        int scale = PreviewScalePolicy.scale(PreviewScalePolicy.Kind.NORMAL, body, boxW, boxH);
        boolean grey = showing != null && showing.fallen();
        // The shader colour is global, so it must be undone in the finally below, even if drawing
        // throws.
        if (grey) RenderSystem.setShaderColor(GREY, GREY, GREY, 1f);
        try {
            InventoryScreen.m_280432_(g, Math.round(footX), Math.round(footY), scale,
                    new Quaternionf().rotateZ((float) Math.PI), null, body);
        } finally {
            // Reset so the grey does not leak into the rest of the menu.
            if (grey) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

    /** Age the figure by one client tick. */
    void tick() {
        if (body != null) body.f_19797_++;
    }

    /** Discard the figure. */
    void close() {
        if (body != null) {
            // The entity is discarded and dropped so a later show() starts fresh.
            body.m_146870_();
            body = null;
        }
        showing = null;
    }
}
