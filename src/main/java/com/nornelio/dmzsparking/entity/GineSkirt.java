package com.nornelio.dmzsparking.entity;

import net.minecraft.util.Mth;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;

/**
 * The panels of Gine's skirt, posed from the legs and waist of the model.
 *
 * <p>The front panels follow the leg swung furthest forward, the back panels
 * the leg swung furthest back, and the side panels sit between them and grow
 * deeper as the legs part.
 */
public final class GineSkirt {

    /** Share of the leading leg's swing the front panels take. */
    static final float FRONT = 0.9f;
    /** The furthest the front panels swing, in degrees. */
    static final float FRONT_MAX = 45f;
    /** Share of the trailing leg's swing the back panels take. */
    static final float BACK = 0.9f;
    /** The furthest the back panels swing, in degrees. */
    static final float BACK_MAX = 35f;
    /** Share of the waist's twist the panels follow. */
    static final float TURN = 0.5f;
    /** Gap between the legs, in pixels, at which the side panels are twice as deep. */
    static final float SIDE_DEPTH = 5.1f;
    /** Height of a panel, in pixels. */
    static final float PANEL_HEIGHT = 4.4f;

    private GineSkirt() {}

    /**
     * Writes the panels' rotations, positions and depths into the model.
     * Does nothing if the skirt or either leg bone is missing.
     */
    public static void apply(AnimationProcessor<?> bones) {
        CoreGeoBone frontR = bones.getBone("gi_rock_vorn_r");
        if (frontR == null) return;
        CoreGeoBone rightLeg = bones.getBone("right_leg");
        CoreGeoBone leftLeg = bones.getBone("left_leg");
        CoreGeoBone waist = bones.getBone("waist");
        if (rightLeg == null || leftLeg == null) return;

        float r = rightLeg.getRotX();
        float l = leftLeg.getRotX();
        float turn = waist == null ? 0 : waist.getRotY() * TURN;

        // The front panels sit at the depth of the leg swung further forward,
        // the back panels at the depth of the other one.
        CoreGeoBone ahead = r >= l ? rightLeg : leftLeg;
        CoreGeoBone behind = r >= l ? leftLeg : rightLeg;
        float[] f = fold(r, l, ahead.getPosZ(), behind.getPosZ());
        float y = (rightLeg.getPosY() + leftLeg.getPosY()) / 2f;

        for (String s : new String[]{"_r", "_l"}) {
            set(bones.getBone("gi_rock_vorn" + s), f[0], turn, y, ahead.getPosZ(), 1f);
            set(bones.getBone("gi_rock_hinten" + s), f[1], turn, y, behind.getPosZ(), 1f);
            set(bones.getBone("gi_rock_seite" + s), f[2], turn, y, f[3], f[4]);
        }
    }

    /**
     * The panel poses out of the two leg rotations and the depths of the
     * leading and trailing leg: {front, back, side rotation, side depth
     * position, side depth scale}.
     */
    static float[] fold(float r, float l, float aheadZ, float behindZ) {
        float front = Math.min((float) Math.toRadians(GineSkirt.FRONT_MAX), GineSkirt.FRONT * Math.max(0, Math.max(r, l)));
        float back = Math.max(-(float) Math.toRadians(GineSkirt.BACK_MAX), GineSkirt.BACK * Math.min(0, Math.min(r, l)));
        // How far apart the legs are at the sides: their distance in depth plus
        // how far each panel's swing carries it forward or back.
        float spread = behindZ - aheadZ
                + 2.2f * (Mth.m_14031_(front) - Mth.m_14031_(back));
        return new float[]{front, back,
                (front + back) / 2f,
                (aheadZ + behindZ) / 2f,
                1f + Math.max(0, spread) / GineSkirt.SIDE_DEPTH};
    }

    private static void set(CoreGeoBone panel, float x, float y, float posY, float posZ, float depth) {
        if (panel == null) return;
        panel.setRotX(x);
        panel.setRotY(y);
        panel.setPosY(posY);
        panel.setPosZ(posZ);
        panel.setScaleZ(depth);
    }
}
