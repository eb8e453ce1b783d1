// Stand-in for Mojang Blaze3D (Minecraft 1.20.1)'s com.mojang.blaze3d.platform.TextureUtil (it can't be had here).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

/** Texture ids and their prepared sizes (kept; no GPU memory). */
public class TextureUtil {
    private static int nextId = 1;
    private static final Map<Integer, int[]> PREPARED = new HashMap<>();

    private TextureUtil() {
    }

    public static synchronized int generateTextureId() {
        return nextId++;
    }

    public static void releaseTextureId(int id) {
        PREPARED.remove(id);
    }

    /** Prepares a texture of that size with mipmap levels 0..maxLevel. */
    public static void prepareImage(int id, int maxLevel, int width, int height) {
        PREPARED.put(id, new int[] {maxLevel, width, height});
    }

    public static int[] prepared(int id) {
        return PREPARED.get(id);
    }
}
