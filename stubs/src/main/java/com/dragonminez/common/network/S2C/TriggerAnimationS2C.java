// Stand-in for DragonMineZ's com.dragonminez.common.network.S2C.TriggerAnimationS2C (DragonMineZ can't be had here).
package com.dragonminez.common.network.S2C;

import java.util.UUID;

/** Plays an animation on a player for everyone who sees them. */
public class TriggerAnimationS2C {
    private final UUID playerId;
    private final AnimationType type;
    private final int variant;
    private final int duration;
    private final String animation;

    public TriggerAnimationS2C(UUID playerId, AnimationType type, int variant) {
        this.playerId = playerId;
        this.type = type;
        this.variant = variant;
        this.duration = -1;
        this.animation = "";
    }

    public TriggerAnimationS2C(UUID playerId, AnimationType type, int variant, int duration, String animation) {
        this.playerId = playerId;
        this.type = type;
        this.variant = variant;
        this.duration = duration;
        this.animation = animation;
    }

    public UUID playerId() { return playerId; }
    public AnimationType type() { return type; }
    public int variant() { return variant; }
    public int duration() { return duration; }
    public String animation() { return animation; }

    /** Kinds of animation. */
    public enum AnimationType { EVASION, KI_ANIMATION, KI_ANIMATION_STOP, BLOCK, DASH, TRANSFORM }
}
