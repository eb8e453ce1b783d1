// Stand-in for DragonMineZ's com.dragonminez.client.render.layer.DMZHairLayer (DragonMineZ can't be had here).
package com.dragonminez.client.render.layer;

/** Hair of DragonMineZ bodies; whether the pixel-detail hair pass is used. Draws nothing. */
public class DMZHairLayer {
    private static boolean pixelDetail = true;

    public static void setPixelDetail(boolean on) {
        pixelDetail = on;
    }

    /** Pixel detail is used for every entity while the setting is on. */
    public static boolean wantsPixelDetail(Object animatable) {
        return pixelDetail && animatable != null;
    }
}
