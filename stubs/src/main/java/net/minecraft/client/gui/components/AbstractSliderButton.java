// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractSliderButton (Minecraft can't be had here).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A slider whose value (0..1) follows clicks and drags along its width. */
public abstract class AbstractSliderButton extends AbstractWidget {
    /** The slider position, 0..1. */
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    /** Sets the message from the value. */
    protected abstract void m_5695_();

    /** Hands the value on to whatever the slider controls. */
    protected abstract void m_5697_();

    private void setValueFromMouse(double mouseX) {
        double before = f_93577_;
        f_93577_ = Math.max(0.0, Math.min(1.0, (mouseX - (m_252754_() + 4)) / (m_5711_() - 8)));
        if (before != f_93577_) m_5697_();
        m_5695_();
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }
}
