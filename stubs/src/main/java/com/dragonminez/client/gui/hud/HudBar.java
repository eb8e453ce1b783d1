// Stand-in for DragonMineZ's com.dragonminez.client.gui.hud.HudBar (DragonMineZ can't be had here).
package com.dragonminez.client.gui.hud;

/** A HUD bar's fill, easing towards the current share of the maximum. */
public class HudBar {
    private static final long START = System.nanoTime();

    private final HudStatNumberAnimator.StatKind kind;
    private final HudStatNumberAnimator number;
    private final HudSmoother fill = new HudSmoother(0.2f, 0.001f);
    private float max = 1f;

    public HudBar(HudStatNumberAnimator.StatKind kind) {
        this.kind = kind;
        this.number = new HudStatNumberAnimator(kind);
    }

    /** Seconds since the HUD started, for pulses. */
    public static float time() {
        return (System.nanoTime() - START) / 1_000_000_000f;
    }

    public HudStatNumberAnimator.StatKind kind() { return kind; }

    public void update(float current, float maximum) {
        max = maximum <= 0 ? 1f : maximum;
        fill.update(Math.max(0f, Math.min(1f, current / max)));
        number.update(current);
    }

    /** Fill share 0..1. */
    public float fill() { return fill.value(); }

    public float shownNumber() { return number.shown(); }

    public float max() { return max; }
}
