// Stand-in for DragonMineZ's com.dragonminez.client.gui.hud.HudSprites (DragonMineZ can't be had here).
package com.dragonminez.client.gui.hud;

import net.minecraft.resources.ResourceLocation;

/** Sprites of the HUD atlas: texture, part and drawn size. */
public enum HudSprites {
    RESERVE_CAPSULE(0, 0, 20, 44),
    RAGE_ICON(20, 0, 12, 12);

    public static final ResourceLocation ATLAS = new ResourceLocation("dragonminez", "textures/gui/hud/hud.png");

    private final int u;
    private final int v;
    private final int width;
    private final int height;

    HudSprites(int u, int v, int width, int height) {
        this.u = u;
        this.v = v;
        this.width = width;
        this.height = height;
    }

    public int u() { return u; }

    public int v() { return v; }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }
}
