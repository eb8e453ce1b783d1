// Stand-in for DragonMineZ's com.dragonminez.client.render.camera.StrikeCinematicCamera (DragonMineZ can't be had here).
package com.dragonminez.client.render.camera;

/** The cinematic camera of finishing strikes; tracks whether it is filming. */
public class StrikeCinematicCamera {
    private static boolean filming;

    public static boolean isFilming() {
        return filming;
    }

    public static void setFilming(boolean on) {
        filming = on;
    }
}
