// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.Button (Minecraft can't be had here).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A button whose press runs its OnPress. */
public class Button extends AbstractButton {
    protected final OnPress f_93717_;

    public interface OnPress {
        void onPress(Button button);
    }

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.f_93717_ = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public static Builder m_253074_(Component message, OnPress onPress) {
        return builder(message, onPress);
    }

    @Override
    public void m_5691_() {
        this.f_93717_.onPress(this);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder bounds(int x, int y, int width, int height) {
            return pos(x, y).size(width, height);
        }

        public Builder m_252987_(int x, int y, int width, int height) {
            return bounds(x, y, width, height);
        }

        /**
         * Minecraft's builder can also set a tooltip and narration for the built button; this one
         * cannot, so neither is set.
         */
        public Button build() {
            return new Button(this.x, this.y, this.width, this.height, this.message, this.onPress);
        }

        public Button m_253136_() {
            return build();
        }
    }
}
