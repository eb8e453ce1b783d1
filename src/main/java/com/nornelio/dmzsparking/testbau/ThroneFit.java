package com.nornelio.dmzsparking.testbau;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * How a player of DragonMineZ' size sits on King Vegeta's throne, in model pixels: the thigh's
 * angle (big figures raise their knees, small ones let their feet hang), the knees' spread
 * (closer only where the armrests need it), how far he is raised and moved forward so thighs,
 * back and soles meet the throne, and whether he fits at all under the throne's own collision.
 */
public final class ThroneFit {

    /** The largest uniform scale the throne's collision holds. */
    static final float MAX_SCALE = 1.70f;
    /** Thigh angle and knee spread of the plain player's sit (ThronePose.PLAYER). */
    static final float THIGH = 86f;
    static final float SPREAD = 13f;
    /** The hip's height in the model at scale 1, and the drop from the seat to the footstool's top. */
    static final float HIP = 12f;
    static final float TO_FOOTSTOOL = 12f - 5.8f;
    /** Thigh and shin length at scale 1. */
    static final float LIMB = 6f;
    /** Half the room between the armrests, and half the hips' width at scale 1. */
    static final float ARMREST_HALF = 9.5f;
    static final float HIP_HALF = 4f;
    /** Half the body's depth at scale 1: a deeper body sits further forward off the back cushion. */
    static final float BACK_HALF = 2f;
    /** DragonMineZ' base form stands a little below scale 1 and is raised by this much. */
    static final float BASE_LIFT = 0.625f;

    private ThroneFit() {
    }

    /** A fit: the scales it was made for and what follows from them. Equal when made for the same size. */
    public record Fit(float sx, float sy, float sz, boolean fits, float thigh, float spread, float up, float forward) {

        public String describe() {
            return String.format(Locale.ROOT, "scale %.3f x %.3f x %.3f, %s, thigh %.1f deg, spread %.1f deg, up %.3f px, forward %.3f px",
                    sx, sy, sz, fits ? "fits" : "too big (largest " + MAX_SCALE + ")", thigh, spread, up, forward);
        }
    }

    /** The fit of an entity: a player by DragonMineZ' size of his forms, anything else at scale 1. */
    public static Fit of(Entity e) {
        float[] s = {1f, 1f, 1f};
        boolean baseForm = false;
        if (e instanceof Player player) {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data != null && data.getCharacter() != null) {
                FormConfig.FormData form = data.getCharacter().getActiveFormData();
                FormConfig.FormData stack = data.getCharacter().getActiveStackFormData();
                baseForm = form == null && stack == null;
                times(s, form);
                times(s, stack);
            }
        }
        return fit(s[0], s[1], s[2], baseForm);
    }

    private static void times(float[] s, FormConfig.FormData form) {
        if (form == null || form.getModelScaling() == null) return;
        Float[] m = form.getModelScaling();
        for (int a = 0; a < 3 && a < m.length; a++) if (m[a] != null && m[a] > 0) s[a] *= m[a];
    }

    /** The fit for a size; {@code baseForm} is DragonMineZ' base form, raised by {@link #BASE_LIFT}. */
    static Fit fit(float sx, float sy, float sz, boolean baseForm) {
        boolean fits = Math.max(sx, Math.max(sy, sz)) <= MAX_SCALE + 1e-4f;
        // A shin longer than the drop to the footstool stands on it and lifts the knee.
        float shin = LIMB * sy;
        float thigh = shin > TO_FOOTSTOOL
                ? 90f + (float) Math.toDegrees(Math.asin(Math.min(1f, (shin - TO_FOOTSTOOL) / (LIMB * sy))))
                : THIGH;
        // The knees only come closer when the armrests leave too little room.
        float room = ARMREST_HALF - HIP_HALF * sx;
        float spread = room <= 0 ? 0f
                : Math.min(SPREAD, (float) Math.toDegrees(Math.asin(Math.min(1f, room / (LIMB * sx)))));
        float up = HIP * (1f - sy) + (baseForm ? BASE_LIFT : 0f);
        float forward = BACK_HALF * (sz - 1f);
        return new Fit(sx, sy, sz, fits, thigh, spread, up, forward);
    }

    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        Fit plain = fit(1f, 1f, 1f, false);
        if (!plain.fits() || plain.thigh() != THIGH || plain.spread() != SPREAD || plain.up() != 0f || plain.forward() != 0f)
            wrong.add("throne fit: scale 1 is not the plain sit: " + plain.describe());
        if (fit(1f, 1f, 1f, true).up() != BASE_LIFT) wrong.add("throne fit: the base form is not raised by " + BASE_LIFT + " px");
        Fit big = fit(1.5f, 1.5f, 1.5f, false);
        if (!big.fits() || big.thigh() <= THIGH || big.up() >= 0 || big.forward() <= 0)
            wrong.add("throne fit: a big figure does not raise its knees or sit lower and forward: " + big.describe());
        Fit small = fit(0.8f, 0.8f, 0.8f, false);
        if (small.thigh() != THIGH || small.up() <= 0) wrong.add("throne fit: a small figure's feet do not hang: " + small.describe());
        if (big.spread() > SPREAD || fit(2.2f, 1f, 1f, false).spread() >= SPREAD)
            wrong.add("throne fit: the knees are not brought closer for the armrests");
        if (!fit(MAX_SCALE, MAX_SCALE, MAX_SCALE, false).fits() || fit(1.71f, 1.71f, 1.71f, false).fits()
                || fit(4f, 4f, 4f, false).fits())
            wrong.add("throne fit: the largest scale is not " + MAX_SCALE);
        if (!fit(1.2f, 1.2f, 1.2f, false).equals(fit(1.2f, 1.2f, 1.2f, false)) || fit(1.2f, 1.2f, 1.2f, false).equals(big))
            wrong.add("throne fit: equal sizes do not give equal fits");
        return wrong;
    }
}
