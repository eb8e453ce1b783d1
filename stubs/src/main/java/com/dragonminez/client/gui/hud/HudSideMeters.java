// Stand-in for DragonMineZ's com.dragonminez.client.gui.hud.HudSideMeters (DragonMineZ can't be had here).
package com.dragonminez.client.gui.hud;

import com.dragonminez.client.gui.hud.layout.HudElement;
import com.dragonminez.client.gui.hud.layout.HudLayout;

import net.minecraft.client.gui.GuiGraphics;

/** The upright meters beside the main HUD card (rage and the like): a capsule filled from the bottom. */
public class HudSideMeters {
    public static void draw(GuiGraphics g, HudElement element, int screenWidth, int screenHeight, HudBar bar, HudSprites icon,
                            float alpha, int colour, float pulse) {
        HudLayout.Box box = HudLayout.resolve(element, screenWidth, screenHeight);
        if (!box.visible() || alpha <= 0f) return;
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f) << 24;
        HudRender.rect(g, box.x(), box.y(), box.width(), box.height(), a | 0x101010);
        float filled = box.height() * bar.fill();
        HudRender.rect(g, box.x() + 1, box.bottom() - filled, box.width() - 2, filled, a | (colour & 0xFFFFFF));
    }
}
