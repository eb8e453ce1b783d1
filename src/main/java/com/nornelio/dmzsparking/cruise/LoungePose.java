package com.nornelio.dmzsparking.cruise;

import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;

/**
 * Reclined pose for a guest riding a built lounger: the {@code waist}
 * leans back, {@code body} is reset to zero, the legs point forward and
 * the arms rest flat.
 */
public final class LoungePose {
    /** The backrest's tilt, in degrees. */
    static final float BACKREST = 22.5f;

    /** Rad: the waist's held lean. */
    static final float LEAN = 1.1780972f;

    private LoungePose() {
    }

    /** @return whether this entity is reclined on a built lounger. */
    public static boolean active(Entity entity) {
        return entity != null
                && entity.m_20202_() instanceof CruiseSeat seat
                && seat.lounger();
    }

    /**
     * LEAN is 1.1780972 rad = 67.5°, which is 90° minus BACKREST's 22.5°. π/2 swings each leg a
     * full 90° forward.
     */
    public static void apply(AnimationProcessor<?> bones, Entity entity) {
        // Off a lounger the animation's own bone values are left untouched.
        if (!active(entity)) {
            return;
        }
        set(bones.getBone("waist"), LEAN);
        set(bones.getBone("body"), 0f);
        set(bones.getBone("right_leg"), (float) (Math.PI / 2));
        set(bones.getBone("left_leg"), (float) (Math.PI / 2));
        set(bones.getBone("right_arm"), 0f);
        set(bones.getBone("left_arm"), 0f);
    }

    /**
     * Bones missing from the model are skipped. For the rest, Y/Z rotation and position are forced
     * to 0, overriding this frame's animation.
     */
    private static void set(CoreGeoBone bone, float x) {
        if (bone == null) {
            return;
        }
        bone.setRotX(x);
        bone.setRotY(0f);
        bone.setRotZ(0f);
        bone.setPosX(0f);
        bone.setPosY(0f);
        bone.setPosZ(0f);
    }
}
