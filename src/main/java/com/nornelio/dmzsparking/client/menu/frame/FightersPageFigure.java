package com.nornelio.dmzsparking.client.menu.frame;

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
 * The FIGHTERS page's figure: one {@link FighterBody} entity posed from the wire's look, race and
 * form, swinging side to side, drawn through {@link InventoryScreen#m_280432_} and greyed when the
 * fighter has fallen.
 */
final class FightersPageFigure {
  /** One full side-to-side swing, in milliseconds. */
  private static final double SWING_MILLIS = 8_000.0;
  /** The swing amplitude, degrees each way. */
  private static final float SWING = 25.0f;
  /** Shader tint for a fallen fighter: greyed, not removed. */
  private static final float GREY = 0.45f;

  private FighterBody body;
  /** The wire last shown; {@code null} when nothing is shown. */
  private LivingWorldView.DetailPacket showing;

  /** Builds the figure for a wire (reference-compared); {@code null} or a wire without a readable look shows nothing. */
  void show(LivingWorldView.DetailPacket view) {
    // Passing the same object again keeps the current body animating. An equal but distinct packet
    // rebuilds it.
    if (view == showing) return;
    close();
    // showing is recorded even when no figure gets built, so repeat calls with this wire don't
    // retry.
    showing = view;
    Minecraft mc = Minecraft.m_91087_();
    SaiyanLook look = view == null ? null : SaiyanLook.load(view.look());
    if (look == null || mc.f_91073_ == null) return;
    try {
      body = SparkingEntities.FIGHTER.get().m_20615_(mc.f_91073_);
      // The entity factory may return null. In that case the figure stays empty.
      if (body != null) body.preview(look, view.race(), view.form());
    } catch (RuntimeException cannotBuild) {
      // A broken definition must never cost the menu; the figure simply stays empty.
      DMZSparking.LOGGER.debug("[Menu] fighters: no figure for {}", view.key(), cannotBuild);
      body = null;
    }
  }

  /**
   * Draws the figure, feet at ({@code footX}, {@code footY}), scaled to fit a {@code boxW}×{@code boxH}
   * box. Draws nothing when no figure was built.
   */
  void render(GuiGraphics g, float footX, float footY, int boxW, int boxH) {
    if (body == null) return;
    // Yaw swings ±SWING around 215 on a sine with a SWING_MILLIS period.
    double phase = (System.currentTimeMillis() % (long) SWING_MILLIS) / SWING_MILLIS;
    FighterModels.face(body, 215.0f + (float) (Math.sin(phase * Math.PI * 2.0) * SWING));
    int scale = PreviewScalePolicy.scale(PreviewScalePolicy.Kind.NORMAL, body, boxW, boxH);
    // The shader colour is global — scope the grey to this draw only.
    boolean grey = showing != null && showing.fallen();
    if (grey) RenderSystem.setShaderColor(GREY, GREY, GREY, 1.0f);
    try {
      InventoryScreen.m_280432_(g, Math.round(footX), Math.round(footY), scale,
          new Quaternionf().rotateZ((float) Math.PI), null, body);
    } finally {
      if (grey) RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }
  }

  /** Advances the figure's entity age so it keeps animating. */
  void tick() {
    // Bumping the tick count is what drives the model's time-based animation.
    if (body != null) body.f_19797_++;
  }

  void close() {
    if (body != null) {
      // The previewed entity is discarded before the reference is dropped.
      body.m_146870_();
      body = null;
    }
    // Clearing showing makes the next show() with any wire rebuild the figure.
    showing = null;
  }
}
