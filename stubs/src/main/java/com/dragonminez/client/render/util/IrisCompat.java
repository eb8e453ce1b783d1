// Stand-in for DragonMineZ's com.dragonminez.client.render.util.IrisCompat (DragonMineZ can't be had here).
package com.dragonminez.client.render.util;

/** What DragonMineZ knows of the Iris shader mod: whether a shader pack is on and whether the shadow pass is drawing. */
public class IrisCompat {
    private static boolean shaderPackInUse;
    private static boolean shadowPass;
    private static long checkedAt = Long.MIN_VALUE;

    public static void setShaderPackInUse(boolean on) {
        shaderPackInUse = on;
    }

    public static void setRenderingShadowPass(boolean on) {
        shadowPass = on;
    }

    public static boolean isShaderPackInUse() {
        return shaderPackInUse;
    }

    /** The same answer, noted as checked at the given game time. */
    public static boolean isShaderPackInUse(long gameTime) {
        checkedAt = gameTime;
        return shaderPackInUse;
    }

    public static long lastCheckedAt() {
        return checkedAt;
    }

    public static boolean isRenderingShadowPass() {
        return shadowPass;
    }
}
