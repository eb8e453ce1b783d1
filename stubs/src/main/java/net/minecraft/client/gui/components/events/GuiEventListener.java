// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.events.GuiEventListener (Minecraft can't be had here).
package net.minecraft.client.gui.components.events;

/** Input a screen or widget can take; by default nothing is taken. */
public interface GuiEventListener {
    default void m_94757_(double mouseX, double mouseY) {
    }

    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return m_6375_(mouseX, mouseY, button);
    }

    default boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    default boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return m_7933_(keyCode, scanCode, modifiers);
    }

    default boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean m_5534_(char codePoint, int modifiers) {
        return false;
    }

    default boolean m_5953_(double mouseX, double mouseY) {
        return false;
    }

    default boolean isMouseOver(double mouseX, double mouseY) {
        return m_5953_(mouseX, mouseY);
    }

    void m_93692_(boolean focused);

    boolean m_93696_();
}
