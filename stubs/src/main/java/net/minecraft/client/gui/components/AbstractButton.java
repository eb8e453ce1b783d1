// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractButton (Minecraft can't be had here).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A widget that is pressed: a click, or Enter/Space/keypad Enter while focused, runs m_5691_. */
public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();

    public void onPress() {
        m_5691_();
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!this.f_93623_ || !this.f_93624_) return false;
        if (keyCode == 257 || keyCode == 32 || keyCode == 335) {
            m_5691_();
            return true;
        }
        return false;
    }
}
