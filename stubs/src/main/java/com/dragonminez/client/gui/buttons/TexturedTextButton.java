// Stand-in for DragonMineZ's com.dragonminez.client.gui.buttons.TexturedTextButton (DragonMineZ can't be had here).
package com.dragonminez.client.gui.buttons;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A button drawn from a texture (normal and hovered parts) with a text on it; draws only its text. */
public class TexturedTextButton extends AbstractButton {
    /** What a press does. */
    public interface OnPress {
        void onPress(TexturedTextButton button);
    }

    private final ResourceLocation texture;
    private final int u, v, hoverU, hoverV;
    private final int textureWidth, textureHeight;
    private final OnPress onPress;
    private int presses;

    protected TexturedTextButton(Builder b) {
        super(b.x, b.y, b.width, b.height, b.message);
        this.texture = b.texture;
        this.u = b.u;
        this.v = b.v;
        this.hoverU = b.hoverU;
        this.hoverV = b.hoverV;
        this.textureWidth = b.textureWidth;
        this.textureHeight = b.textureHeight;
        this.onPress = b.onPress;
    }

    @Override
    public void m_5691_() {
        presses++;
        if (onPress != null) onPress.onPress(this);
    }

    public int presses() {
        return presses;
    }

    public ResourceLocation texture() {
        return texture;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc != null) g.m_280653_(mc.f_91062_, m_6035_(), m_252754_() + m_5711_() / 2, m_252907_() + (m_93694_() - 8) / 2, 0xFFFFFF);
    }

    /**
     * This stub narrates nothing, whereas Minecraft's AbstractButton by default narrates the
     * button's message and its usage hint.
     */
    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }

    /** Builds a textured text button. */
    public static class Builder {
        private int x, y, width = 74, height = 20;
        private ResourceLocation texture;
        private int u, v, hoverU, hoverV;
        private int textureWidth = 256, textureHeight = 256;
        private Component message = Component.m_237119_();
        private OnPress onPress;

        public Builder position(int x, int y) { this.x = x; this.y = y; return this; }

        public Builder size(int width, int height) { this.width = width; this.height = height; return this; }

        public Builder texture(ResourceLocation texture) { this.texture = texture; return this; }

        /** Normal part at (u, v), hovered part at (hoverU, hoverV). */
        public Builder textureCoords(int u, int v, int hoverU, int hoverV) {
            this.u = u; this.v = v; this.hoverU = hoverU; this.hoverV = hoverV;
            return this;
        }

        public Builder textureSize(int width, int height) { this.textureWidth = width; this.textureHeight = height; return this; }

        public Builder message(Component message) { this.message = message; return this; }

        public Builder onPress(OnPress onPress) { this.onPress = onPress; return this; }

        public TexturedTextButton build() {
            return new TexturedTextButton(this);
        }
    }
}
