// Stand-in for DragonMineZ's com.dragonminez.client.gui.hud.HudSmoother (DragonMineZ can't be had here).
package com.dragonminez.client.gui.hud;

/** Eases a value towards a target by a fixed share per update, snapping once within epsilon. */
public class HudSmoother {
    private final float speed;
    private final float epsilon;
    private float value;

    public HudSmoother(float speed) {
        this(speed, 0.001f);
    }

    public HudSmoother(float speed, float epsilon) {
        this.speed = speed;
        this.epsilon = epsilon;
    }

    public float update(float target) {
        value += (target - value) * speed;
        if (Math.abs(target - value) < epsilon) value = target;
        return value;
    }

    public void snap(float target) {
        value = target;
    }

    public float value() {
        return value;
    }
}
