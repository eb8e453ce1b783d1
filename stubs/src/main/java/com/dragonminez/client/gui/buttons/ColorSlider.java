// Stand-in for DragonMineZ's com.dragonminez.client.gui.buttons.ColorSlider (DragonMineZ can't be had here).
package com.dragonminez.client.gui.buttons;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A slider over a colour channel (hue, saturation or value) whose track shows the colour gradient. */
public class ColorSlider extends AbstractSliderButton {
    /** Which channel the track shows. */
    public enum Gradient { HUE, SATURATION, VALUE }

    private final float from;
    private final float to;
    private final Gradient gradient;
    private final Consumer<Float> onValueChange;
    private float currentHue;
    private float currentSaturation = 100f;

    protected ColorSlider(Builder b) {
        super(b.x, b.y, b.width, b.height, b.message, b.to == b.from ? 0.0 : (b.value - b.from) / (double) (b.to - b.from));
        this.from = b.from;
        this.to = b.to;
        this.gradient = b.gradient;
        this.onValueChange = b.onValueChange;
    }

    public Gradient gradient() { return gradient; }

    /** The value in the slider's range (from..to, which may run backwards). */
    public float getValue() {
        return (float) (from + (to - from) * f_93577_);
    }

    public void setValue(float value) {
        f_93577_ = to == from ? 0.0 : Math.max(0.0, Math.min(1.0, (value - from) / (double) (to - from)));
    }

    public void setCurrentHue(float hue) { this.currentHue = hue; }

    public void setCurrentSaturation(float saturation) { this.currentSaturation = saturation; }

    public float currentHue() { return currentHue; }

    public float currentSaturation() { return currentSaturation; }

    @Override
    protected void m_5695_() {
    }

    @Override
    protected void m_5697_() {
        if (onValueChange != null) onValueChange.accept(getValue());
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }

    /** Builds a colour slider. */
    public static class Builder {
        private int x, y, width = 100, height = 10;
        private float from = 0f, to = 100f, value;
        private Component message = Component.m_237119_();
        private Gradient gradient = Gradient.HUE;
        private Consumer<Float> onValueChange;

        public Builder position(int x, int y) { this.x = x; this.y = y; return this; }

        public Builder size(int width, int height) { this.width = width; this.height = height; return this; }

        public Builder range(float from, float to) { this.from = from; this.to = to; return this; }

        public Builder value(float value) { this.value = value; return this; }

        public Builder message(Component message) { this.message = message; return this; }

        public Builder gradient(Gradient gradient) { this.gradient = gradient; return this; }

        public Builder onValueChange(Consumer<Float> onValueChange) { this.onValueChange = onValueChange; return this; }

        public ColorSlider build() {
            return new ColorSlider(this);
        }
    }
}
