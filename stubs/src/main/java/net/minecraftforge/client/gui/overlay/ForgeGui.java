// Stand-in for Forge's net.minecraftforge.client.gui.overlay.ForgeGui (Forge can't be had here).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

/** The in-game HUD, drawn as a list of overlays. */
public class ForgeGui extends Gui {
    public int leftHeight = 39;
    public int rightHeight = 39;

    public ForgeGui(Minecraft mc) {
        super(mc);
    }

    public Minecraft getMinecraft() {
        return Minecraft.m_91087_();
    }
}
