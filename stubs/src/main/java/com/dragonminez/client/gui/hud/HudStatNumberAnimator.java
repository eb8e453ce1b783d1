// Stand-in for DragonMineZ's com.dragonminez.client.gui.hud.HudStatNumberAnimator (DragonMineZ can't be had here).
package com.dragonminez.client.gui.hud;

/** Animates the numbers of the HUD bars towards their value. */
public class HudStatNumberAnimator {
    /** Which stat a bar shows. */
    public enum StatKind { HEALTH, KI, STAMINA, RAGE }

    private final StatKind kind;
    private float shown;

    public HudStatNumberAnimator(StatKind kind) {
        this.kind = kind;
    }

    public StatKind kind() { return kind; }

    /** Moves the shown number a quarter of the way to the target. */
    public float update(float target) {
        shown += (target - shown) * 0.25f;
        if (Math.abs(target - shown) < 0.5f) shown = target;
        return shown;
    }

    public float shown() { return shown; }
}
