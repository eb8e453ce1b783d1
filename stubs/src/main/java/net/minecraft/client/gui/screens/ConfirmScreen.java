// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.ConfirmScreen (Minecraft can't be had here).
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A question with a yes and a no button; the callback gets the answer. */
public class ConfirmScreen extends Screen {
    protected final BooleanConsumer f_95649_;
    private final Component message;
    private final Component yesButton;
    private final Component noButton;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        this(callback, title, message, Component.m_237115_("gui.yes"), Component.m_237115_("gui.no"));
    }

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton,
            Component noButton) {
        super(title);
        this.f_95649_ = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    @Override
    protected void m_7856_() {
        // The row is fixed here; the game's screen moves the buttons lower when the wrapped
        // message reaches past this height.
        int y = this.f_96544_ / 6 + 96;
        m_142416_(Button.m_253074_(this.yesButton, b -> this.f_95649_.accept(true))
                .m_252987_(this.f_96543_ / 2 - 155, y, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(this.noButton, b -> this.f_95649_.accept(false))
                .m_252987_(this.f_96543_ / 2 + 5, y, 150, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 70, 0xFFFFFF);
        // The message is wrapped left-aligned here, unlike the game's screen, which centres each
        // line.
        graphics.m_280554_(this.f_96547_, this.message, this.f_96543_ / 2 - 150, 90, 300, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    /** Escape answers no. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            this.f_95649_.accept(false);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
