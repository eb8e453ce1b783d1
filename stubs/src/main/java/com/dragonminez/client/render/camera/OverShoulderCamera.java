// Stand-in for DragonMineZ's com.dragonminez.client.render.camera.OverShoulderCamera (DragonMineZ can't be had here).
package com.dragonminez.client.render.camera;

/** The over-the-shoulder camera; a preview can force it on while the camera settings are open. */
public class OverShoulderCamera {
    private static boolean previewOverride;

    public static void setPreviewOverride(boolean on) {
        previewOverride = on;
    }

    public static boolean isPreviewOverride() {
        return previewOverride;
    }
}
