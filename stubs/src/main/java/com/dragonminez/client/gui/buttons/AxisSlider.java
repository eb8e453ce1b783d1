// Stand-in for DragonMineZ's com.dragonminez.client.gui.buttons.AxisSlider (DragonMineZ can't be had here).
package com.dragonminez.client.gui.buttons;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A slider for one axis of a camera offset, between a minimum and a maximum. */
public class AxisSlider extends AbstractSliderButton {
    /** The axis and its colour. */
    public enum Axis {
        X(0xFF5555), Y(0x55FF55), Z(0x5599FF);

        private final int color;

        Axis(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }

    private final float min;
    private final float max;
    private final Axis axis;
    private final Consumer<Float> onChange;

    public AxisSlider(int x, int y, int width, int height, float min, float max, float value, Axis axis, Consumer<Float> onChange) {
        super(x, y, width, height, Component.m_237119_(), max == min ? 0.0 : (value - min) / (double) (max - min));
        this.min = min;
        this.max = max;
        this.axis = axis;
        this.onChange = onChange;
        m_5695_();
    }

    public Axis axis() {
        return axis;
    }

    public float getValue() {
        return (float) (min + (max - min) * f_93577_);
    }

    public void setValue(float value) {
        f_93577_ = max == min ? 0.0 : Math.max(0.0, Math.min(1.0, (value - min) / (double) (max - min)));
        m_5695_();
    }

    @Override
    protected void m_5695_() {
        m_93666_(Component.m_237113_(axis.name() + ": " + String.format(java.util.Locale.ROOT, "%.2f", getValue())));
    }

    @Override
    protected void m_5697_() {
        if (onChange != null) onChange.accept(getValue());
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }
}
