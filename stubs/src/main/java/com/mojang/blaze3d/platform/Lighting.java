// Stand-in for Mojang Blaze3D (Minecraft 1.20.1)'s com.mojang.blaze3d.platform.Lighting (it can't be had here).
package com.mojang.blaze3d.platform;

/** Which light setup is current (nothing is lit here). */
public class Lighting {
    private static String current = "level";

    public static String current() {
        return current;
    }

    public static void setupFor3DItems() {
        current = "3d_items";
    }

    public static void m_84931_() {
        setupFor3DItems();
    }
}
