package com.nornelio.dmzsparking.client;

import com.dragonminez.client.gui.hud.HudBar;
import com.dragonminez.client.gui.hud.HudRender;
import com.dragonminez.client.gui.hud.HudSideMeters;
import com.dragonminez.client.gui.hud.HudSmoother;
import com.dragonminez.client.gui.hud.HudSprites;
import com.dragonminez.client.gui.hud.HudStatNumberAnimator;
import com.dragonminez.client.gui.hud.layout.HudElement;
import com.dragonminez.client.gui.hud.layout.HudLayout;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.FalseSuperSaiyanHelper;
import com.dragonminez.common.util.FusionForms;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.UltraEgoFuel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Ultra Ego meter: a Ki rod drawn in DragonMineZ' Rage meter slot with DragonMineZ' own HUD
 * assets ({@link HudSprites}). Shown while an Ultra Ego level is active.
 *
 * <p>If DragonMineZ' side meter is missing, the resulting linkage error is logged once and the
 * meter is no longer drawn.
 */
public final class UltraEgoHud {

    /**
     * Rod colour while the charge is below full; with readiness at 0 the rod is exactly this
     * colour.
     */
    private static final int COLOUR = 0x8E3FD1;

    /** Full fill. The rod blends towards this colour and throbs when the charge is full. */
    private static final int FULL = 0xD86BFF;

    /**
     * Created on first draw together with both smoothers, so a non-null bar means the smoothers
     * exist too.
     */
    private static HudBar bar;

    private static HudSmoother visibility;

    /** 0..1 "how ready is it to fire" — the throb only runs while the charge is full. */
    private static HudSmoother readiness;

    /** Set when DragonMineZ' meter is not available: stop drawing for the rest of the game
     * instead of retrying. */
    private static boolean broken;

    private UltraEgoHud() {
    }

    /**
     * Only LinkageError is caught, so a missing DragonMineZ class turns the meter off; any other
     * exception still propagates.
     */
    static void renderHud(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (broken || mc.f_91074_ == null || mc.f_91066_.f_92062_ || HudLayout.isPreview()) {
            return;
        }
        try {
            renderRod(g, mc, width, height);
        } catch (LinkageError error) {
            // Set before logging, so the warning appears once and later frames return at the first
            // check.
            broken = true;
            DMZSparking.LOGGER.warn("[UltraEgo] DragonMineZ' side meter is not available"
                            + " - the Ultra Ego meter is not drawn: {}",
                    error.toString());
        }
    }

    private static void renderRod(GuiGraphics g, Minecraft mc, int width, int height) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
        UltraEgoFuel.Shown view = UltraEgoFuel.shown();
        // Needs stats data; without it the meter fades out like an inactive one.
        boolean active = view.level() > 0 && data != null
                // Level 9 shows while the career screen is exercising.
                && (view.level() == 9 ? DestroyerCareerScreen.exercising()
                : UltraEgoFuel.activeLevel(data) > 0);
        if (bar == null) {
            bar = new HudBar(HudStatNumberAnimator.StatKind.KI);
            visibility = new HudSmoother(0.18f, 0.01f);
            readiness = new HudSmoother(0.15f);
        }
        // Fade in and out over a few frames instead of popping in and out of existence.
        float alpha = visibility.update(active ? 1f : 0f);
        // The bar is not updated while hidden, so it resumes from its last value when shown again.
        if (alpha <= 0.01f) {
            return;
        }
        // Inactive drives the bar towards 0, so it drains during the fade-out instead of freezing.
        bar.update(active ? view.fill() : 0f, 100f);

        // Throbbing towards the full colour once the charge is full.
        // The readiness ramp keeps the colour from snapping when it tops out.
        float ready = readiness.update(active && view.fill() >= 100 ? 1f : 0f);
        // With ready at 0 the pulse is 0, so the throb only appears as readiness ramps up.
        float pulse = ready * (0.5f + 0.5f * Mth.m_14031_(HudBar.time() * 6.0f));
        // Blend weight is ready * (0.35 + 0.35 * pulse): 0 when not ready, 0.7 at ready 1 and
        // pulse 1.
        int colour = HudRender.mix(COLOUR, FULL, ready * (0.35f + 0.35f * pulse));
        HudLayout.Box box = HudLayout.resolve(HudElement.RAGE, width, height);

        // When DragonMineZ' Rage meter is shown in that slot, sit in the next slot over
        // instead of painting on top of it.
        boolean rage = data != null
                && (FusionForms.hasAnyMutant(data) || FalseSuperSaiyanHelper.ownsRageBar(data));
        // One capsule width plus a 2 px gap, times the box scale; a non-positive scale counts as
        // 1. Width 20 at scale 1.5 gives 33.
        float shift = rage
                ? (HudSprites.RESERVE_CAPSULE.guiWidth() + 2.0f) * (box.scale() > 0 ? box.scale() : 1f) : 0f;
        // Push and pop bracket the shift so it does not move anything drawn after this meter.
        g.m_280168_().m_85836_();
        // Moves towards the screen centre: left when the slot is on the right half, right
        // otherwise.
        g.m_280168_().m_252880_(box.centerX() > width / 2f ? -shift : shift, 0f, 0f);
        HudSideMeters.draw(g, HudElement.RAGE, width, height, bar, HudSprites.RAGE_ICON,
                alpha, colour, pulse);
        g.m_280168_().m_85849_();
    }

    /**
     * Registered on the MOD bus: {@link RegisterGuiOverlaysEvent} is a MOD-bus event.
     */
    @Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Registration {

        private Registration() {
        }

        @SubscribeEvent
        public static void registerUltraEgoMeter(RegisterGuiOverlaysEvent event) {
            // Drawn above the hotbar overlay.
            event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "ultra_ego_meter", UltraEgoHud::renderHud);
        }
    }
}
