/*
 * Draws a clickable text tab by stretching one 74x20 row of a 256x256 button sheet to the button's
 * size and centring its label on top. The row is picked each frame from the selected supplier and
 * the hover state, and a press runs the given callback.
 */
package com.nornelio.dmzsparking.client;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A text-only tab backed by DragonMineZ's native 74x20 character-selection button texture.
 */
public final class SparkingTextButton extends AbstractButton {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/buttons/characterbuttons.png");
    private static final int SOURCE_WIDTH = 74;
    private static final int SOURCE_HEIGHT = 20;

    private final Runnable press;
    private final BooleanSupplier selected;

    public SparkingTextButton(int x, int y, int width, int height, Component message, Runnable press) {
        // This form never reports itself selected, so it only switches between the idle and hover
        // rows.
        this(x, y, width, height, message, press, () -> false);
    }

    public SparkingTextButton(int x, int y, int width, int height, Component message,
                              Runnable press, BooleanSupplier selected) {
        super(x, y, width, height, message);
        this.press = press;
        this.selected = selected;
    }

    @Override
    public void m_5691_() {
        press.run();
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Selection wins over hover, so a hovered but unselected tab reads the row starting at 49.
        int sourceY = selected.getAsBoolean() ? 89 : (m_198029_() ? 49 : 29);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(m_252754_(), m_252907_(), 0.0F);
        // Dividing the button size by the source size maps the 74x20 region onto the whole button;
        // a 148x40 button doubles it on both axes.
        graphics.m_280168_().m_85841_(f_93618_ / (float) SOURCE_WIDTH, f_93619_ / (float) SOURCE_HEIGHT, 1.0F);
        graphics.m_280163_(TEXTURE, 0, 0, 0.0F, sourceY, SOURCE_WIDTH, SOURCE_HEIGHT, 256, 256);
        graphics.m_280168_().m_85849_();

        int color = selected.getAsBoolean() ? 0xFF191000 : 0xFFFFFFFF;
        graphics.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(),
                m_252754_() + (f_93618_ / 2), m_252907_() + ((f_93619_ - 8) / 2), color);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
