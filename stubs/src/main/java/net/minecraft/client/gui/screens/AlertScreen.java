// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.AlertScreen (Minecraft can't be had here).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A message with one button that runs the callback. */
public class AlertScreen extends Screen {
    private final Runnable callback;
    private final Component text;
    private final Component okButton;
    private final boolean shouldCloseOnEsc;

    public AlertScreen(Runnable callback, Component title, Component text) {
        this(callback, title, text, Component.m_237115_("gui.back"), true);
    }

    public AlertScreen(Runnable callback, Component title, Component text, Component okButton, boolean shouldCloseOnEsc) {
        super(title);
        this.callback = callback;
        this.text = text;
        this.okButton = okButton;
        this.shouldCloseOnEsc = shouldCloseOnEsc;
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(this.okButton, b -> this.callback.run())
                .m_252987_((this.f_96543_ - 150) / 2, this.f_96544_ / 6 + 168, 150, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 70, 0xFFFFFF);
        // The text is word-wrapped left-aligned in a 300-wide box here; the game's screen centres
        // each wrapped line and draws a background first.
        graphics.m_280554_(this.f_96547_, this.text, this.f_96543_ / 2 - 150, 90, 300, 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6913_() {
        return this.shouldCloseOnEsc;
    }
}
