// Stand-in for DragonMineZ's com.dragonminez.common.hair.HairSanitizer (DragonMineZ can't be had here).
package com.dragonminez.common.hair;

/** Clamps a hair to the server's limits. */
public final class HairSanitizer {
    private HairSanitizer() {
    }

    /** Clamps the hair in place; returns how many values had to be clamped. */
    public static int sanitize(CustomHair hair, HairStyleSlot slot, HairLimits limits) {
        if (hair == null || limits == null) return 0;
        int clamped = 0;
        for (CustomHair.HairFace f : CustomHair.HairFace.values()) {
            for (CustomHair.Strand s : hair.getStrands(f)) {
                if (s.getLength() > limits.maxLength()) { s.setLength(limits.maxLength()); clamped++; }
                if (Math.abs(s.getCurve()) > limits.maxCurve()) { s.setCurve(Math.copySign(limits.maxCurve(), s.getCurve())); clamped++; }
            }
        }
        return clamped;
    }
}
