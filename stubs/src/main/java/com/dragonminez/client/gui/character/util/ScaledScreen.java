// Stand-in for DragonMineZ's com.dragonminez.client.gui.character.util.ScaledScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui.character.util;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * A screen laid out in its own UI units: UI size = screen size / UI scale. Mouse positions are turned
 * into UI units with toUiX/toUiY, and drawing between beginUiScale and endUiScale is scaled to the screen.
 */
public class ScaledScreen extends Screen {
    /** The UI scale every scaled screen uses (menu size setting). */
    private static float sharedScale = 1.0f;
    private int scaleDepth;

    protected ScaledScreen(Component title) {
        super(title);
    }

    public static void setSharedScale(float scale) {
        sharedScale = Math.max(0.25f, scale);
    }

    public float getUiScale() {
        return sharedScale;
    }

    public int getUiWidth() {
        return Math.round(this.f_96543_ / getUiScale());
    }

    public int getUiHeight() {
        return Math.round(this.f_96544_ / getUiScale());
    }

    public double toUiX(double screenX) {
        return screenX / getUiScale();
    }

    public double toUiY(double screenY) {
        return screenY / getUiScale();
    }

    /** A UI coordinate as a screen pixel (for scissor boxes). */
    public int toScreenCoord(double uiCoord) {
        return (int) Math.round(uiCoord * getUiScale());
    }

    /** A plain text. */
    protected static MutableComponent txt(String text) {
        return Component.m_237113_(text == null ? "" : text);
    }

    /** A translated text. */
    protected static MutableComponent tr(String key, Object... args) {
        return Component.m_237110_(key, args);
    }

    public void beginUiScale(GuiGraphics g) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(getUiScale(), getUiScale(), 1.0f);
        scaleDepth++;
    }

    public void endUiScale(GuiGraphics g) {
        if (scaleDepth <= 0) return;
        scaleDepth--;
        g.m_280168_().m_85849_();
    }
}
