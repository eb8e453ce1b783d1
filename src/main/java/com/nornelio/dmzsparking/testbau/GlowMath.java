package com.nornelio.dmzsparking.testbau;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a glow colour for a shader pack, and back again.
 */
public final class GlowMath {

    // Exponent and scale of the glow curve.
    private static final double GAMMA = 1.5;

    private GlowMath() {}

    /** The colour handed to a shader pack for a glow channel. */
    public static float shaderGlow(float channel) {
        // Negative channels count as 0. Example: 0.75 / 1.5 = 0.5, and 0.5^(1/1.5) is about 0.63.
        // Channels above 1.5 give more than 1.
        return (float) Math.pow(Math.max(0f, channel) / (float) GAMMA, 1.0 / GAMMA);
    }

    /** The inverse of {@link #shaderGlow}. */
    static float pack(float channel) {
        return (float) (Math.pow(channel, GAMMA) * GAMMA);
    }

    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        for (float c : new float[] {0f, 0.06f, 0.12f, 0.25f, 0.5f, 0.75f, 1f}) {
            float back = pack(shaderGlow(c));
            // pack(0.63) = 0.63^1.5 * 1.5 gives 0.75 again; a round trip may drift by float
            // rounding up to 0.0001.
            if (Math.abs(back - c) > 0.0001f) wrong.add("colour " + c + " comes back as " + back);
        }
        return wrong;
    }
}
