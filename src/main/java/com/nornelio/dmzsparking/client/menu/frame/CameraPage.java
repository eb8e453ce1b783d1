/*
 * Lets the user tune the over-shoulder camera while watching it live. initPage records the current
 * perspective once, forces third-person-back and turns on the camera's preview override. It then
 * anchors two click buttons and four sliders to the card on the same side as the shoulder, and
 * each control writes straight into the shared user config. renderContent draws the card, the
 * slider labels and each slider's current value, shifted by that side's slide offset. Closing puts
 * back the recorded perspective, turns the override off and saves the config.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.client.gui.buttons.AxisSlider;
import com.dragonminez.client.render.camera.OverShoulderCamera;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.menu.FrameRules;
import com.nornelio.dmzsparking.menu.SettingsFit;
import com.nornelio.dmzsparking.menu.SettingsRules;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * CAMERA — Over-Shoulder live preview. While open the camera holds in third person behind the
 * player with the preview override on; the earlier perspective is restored on close.
 */
public final class CameraPage extends MenuFrame {
    private static final int DMZ_GOLD = 0xFFFFD700;
    private static final int DMZ_AQUA = 0xFF7CFDD6;

    private final Screen parent;
    /** Perspective at open, put back on close. */
    private CameraType before;
    /**
     * Indexed 0 distance, 1 height, 2 side, 3 smoothing, the same order as the label keys in
     * renderContent; entries stay null until initPage fills them, which renderContent checks.
     */
    private final AxisSlider[] sliders = new AxisSlider[4];

    /** Without a parent, Escape falls through to the default handling. */
    public CameraPage() {
        this(null);
    }

    /**
     * parent is the screen Escape returns to; with null, Escape goes to the superclass handling.
     */
    CameraPage(Screen parent) {
        super(FrameRules.Page.CAMERA);
        this.parent = parent;
    }

    private static GeneralUserConfig config() {
        return ConfigManager.getUserConfig();
    }

    /** The settings card's box for the current shoulder side. */
    private FrameRules.Box plate() {
        // The box depends on the shoulder side, so flipping the side moves the whole card.
        return SettingsRules.camera(getUiWidth(), getUiHeight(), config().getOverShoulderLeft());
    }

    @Override
    protected Object signature() {
        // Both values shape the widgets initPage builds: the side picks the anchor and card box,
        // and the mode picks the button's label.
        return List.of(config().getOverShoulderLeft(), config().getOverShoulderMode());
    }

    @Override
    protected void initPage() {
        Minecraft mc = Minecraft.m_91087_();
        // Captured only while still null, so a second initPage call, made after the camera was
        // already forced to third person, keeps the real original perspective instead of
        // THIRD_PERSON_BACK.
        if (before == null) before = mc.f_91066_.m_92176_();
        // Third person while open; the earlier perspective returns on close.
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        OverShoulderCamera.setPreviewOverride(true);

        FrameRules.Box b = plate();
        // The controls ride the card on the shoulder the camera is lifted over.
        boolean leftSide = config().getOverShoulderLeft();

        // Mode button (None / Lock-On / Always) — cycles on click.
        place(leftSide, new SlantButton(b.x() + 10, b.y() + 26, b.w() - 20, 13, 3f,
                modeLabel(config().getOverShoulderMode()), SlantButton.Look.ACTION, null,
                () -> config().setOverShoulderMode((config().getOverShoulderMode() + 1) % 3))
                .scale(0.8f));

        // Side toggle (Left / Right) — flips on click.
        place(leftSide, new SlantButton(b.x() + 10, b.y() + 43, b.w() - 20, 13, 3f,
                MenuPaint.tr(leftSide ? "gui.dragonminez.overShoulder.side.left"
                        : "gui.dragonminez.overShoulder.side.right"), SlantButton.Look.ACTION, null,
                () -> config().setOverShoulderLeft(!config().getOverShoulderLeft()))
                .scale(0.8f));

        // Read once for the starting values; each setter lambda calls config() again at the moment
        // it fires.
        GeneralUserConfig c = config();
        // Ranges: distance 1.0 to 6.0, height -1.0 to 2.0, side 0.0 to 3.0, smoothing 0.05 to
        // 0.60; smoothing reuses the X axis only for its fill colour.
        sliders[0] = place(leftSide, slider(b, 0, 1.0f, 6.0f, c.getOverShoulderBack(), AxisSlider.Axis.Z,
                v -> config().setOverShoulderBack(v)));
        sliders[1] = place(leftSide, slider(b, 1, -1.0f, 2.0f, c.getOverShoulderUp(), AxisSlider.Axis.Y,
                v -> config().setOverShoulderUp(v)));
        sliders[2] = place(leftSide, slider(b, 2, 0.0f, 3.0f, c.getOverShoulderSide(), AxisSlider.Axis.X,
                v -> config().setOverShoulderSide(v)));
        sliders[3] = place(leftSide, slider(b, 3, 0.05f, 0.60f, c.getOverShoulderSmoothing(), AxisSlider.Axis.X,
                v -> config().setOverShoulderSmoothing(v)));
    }

    /** Anchors the widget on the left or right side, following the camera's shoulder. */
    private <T extends AbstractWidget> T place(boolean leftSide, T widget) {
        // Returns the same widget it was given, which lets callers store the anchored slider
        // directly.
        return leftSide ? left(widget) : right(widget);
    }

    private static float sliderY(FrameRules.Box b, int i) {
        return SettingsFit.cameraSliderY(b, i);
    }

    /**
     * Rounding example: 2.347 becomes Math.round(234.7) = 235, then 235 / 100 = 2.35 before it
     * reaches the setter.
     */
    private AxisSlider slider(FrameRules.Box b, int i, float min, float max, float now,
                              AxisSlider.Axis axis, java.util.function.Consumer<Float> set) {
        // The slider sits below its label row; committed values are rounded to two decimals.
        return new Slider(b.x() + 10, Math.round(sliderY(b, i)) + 10, b.w() - 20, 7,
                min, max, now, axis, v -> set.accept(Math.round(v * 100f) / 100f));
    }

    /**
     * Mode 1 is lock-on and 2 is always; anything else, 0 included, reads as none. The mode button
     * steps 0 to 1 to 2 and wraps back to 0 through the % 3.
     */
    private static Component modeLabel(int mode) {
        return MenuPaint.tr(mode == 1 ? "gui.dragonminez.overShoulder.mode.lockOn"
                : mode == 2 ? "gui.dragonminez.overShoulder.mode.always"
                : "gui.dragonminez.overShoulder.mode.none");
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        FrameRules.Box b = plate();
        // The card slides with the side it is anchored to.
        int dx = config().getOverShoulderLeft() ? leftOffset(partialTick) : rightOffset(partialTick);
        // The push here must pair with the pop at the end, so the horizontal slide applies only to
        // this card.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(dx, 0, 0);

        MenuPaint.plate(g, b.x(), b.y(), b.w(), b.h(), 200, true);
        MenuPaint.band(g, f_96547_, b.x() + b.w() / 2f, b.y() + 6,
                MenuPaint.tr("gui.dragonminez.overShoulder.title"), DMZ_GOLD, b.x() + 6, b.right() - 6);

        String[] keys = {"distance", "height", "side", "smoothing"};
        for (int i = 0; i < 4; i++) {
            float y = sliderY(b, i);
            MenuPaint.text(g, f_96547_, MenuPaint.tr("gui.dragonminez.overShoulder." + keys[i]),
                    b.x() + 10, y, 0xFFECECEC, true, 0.75f);
            if (sliders[i] != null) {
                // Two decimals, matching the precision the setters round to.
                Component v = MenuPaint.lit(String.format("%.2f", sliders[i].getValue()));
                // Right-aligned: the text is drawn at 0.75 scale, so its measured width is scaled
                // by 0.75 too.
                MenuPaint.text(g, f_96547_, v, b.right() - 10 - f_96547_.m_92852_(v) * 0.75f, y, DMZ_AQUA,
                        true, 0.75f);
            }
        }
        g.m_280168_().m_85849_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape goes back only when there is a parent and no transition is running; otherwise the
        // superclass handles the key.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && parent != null && isNotAnimating()) {
            switchMenu(parent);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7861_() {
        Minecraft mc = Minecraft.m_91087_();
        // before is still null if initPage never ran, and in that case the perspective is left as
        // it is.
        if (before != null) mc.f_91066_.m_92157_(before);
        OverShoulderCamera.setPreviewOverride(false);
        // Saving here writes every change the buttons and sliders made while the page was open.
        ConfigManager.saveGeneralUserConfig();
        super.m_7861_();
    }

    /**
     * An {@link AxisSlider} that snaps to steps of 0.01 (0.05 with Shift held) and draws its fill in
     * the axis colour.
     */
    private static final class Slider extends AxisSlider {
        private final int colour;

        Slider(int x, int y, int width, int height, float min, float max, float now,
               AxisSlider.Axis axis, java.util.function.Consumer<Float> change) {
            super(x, y, width, height, min, max, now, axis, change);
            // The OR forces full opacity onto the axis colour.
            this.colour = 0xFF000000 | axis.getColor();
        }

        @Override
        protected void m_5697_() {
            // Snapping example: with 2.347 and step 0.01, round(234.7) = 235 gives 2.35; with
            // Shift held, 2.347 / 0.05 = 46.94 rounds to 47, also 2.35. The snapped value is set
            // before super runs, so the change callback receives it.
            float step = Screen.m_96638_() ? 0.05f : 0.01f;
            setValue(Math.round(getValue() / step) * step);
            super.m_5697_();
        }

        @Override
        public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            float x = m_252754_();
            float y = m_252907_();
            float w = m_5711_();
            // The slider's fraction is clamped to 0 to 1 so the fill and knob stay inside the
            // track.
            float f = (float) Math.max(0, Math.min(1, f_93577_));
            MenuPaint.rect(g, x, y + 2, w, 3, 0xAA000000);
            MenuPaint.rect(g, x, y + 2, w * f, 3, colour);
            // The 6-wide knob is centred on the end of the fill; its border turns light grey on
            // hover and stays gold otherwise.
            MenuPaint.panel(g, x + w * f - 3, y, 6, 7, 1.5f, 0xFF181E34, 0xFF0C0F1C,
                    m_198029_() ? 0xFFECECEC : 0xFFF5C850, 0.75f);
        }
    }
}
