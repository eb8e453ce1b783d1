// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.PlayerFaceRenderer (Minecraft can't be had here).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Draws a skin's face (nothing is drawn here). */
public class PlayerFaceRenderer {
    public static void draw(GuiGraphics graphics, ResourceLocation skin, int x, int y, int size) {
    }

    public static void m_280354_(GuiGraphics graphics, ResourceLocation skin, int x, int y, int size) {
        draw(graphics, skin, x, y, size);
    }
}
