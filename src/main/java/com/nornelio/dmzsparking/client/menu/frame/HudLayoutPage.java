package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.client.gui.config.HudEditorScreen;
import com.dragonminez.client.gui.hud.HudSmoother;
import com.dragonminez.client.util.TextUtil;
import com.nornelio.dmzsparking.client.menu.MenuPaint;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * DragonMineZ' HUD element editor inside the frame: the stock screen with a fading plate behind its
 * header rows, its title and style label, and a key legend at the bottom.
 */
public final class HudLayoutPage extends HudEditorScreen {
    private static final int DMZ_GOLD = 0xFFFFD700;
    /** Width of the style cycle rows. */
    private static final int ROWS_WIDE = 156 * 2;
    private static final int ROWS_BOTTOM = 62;

    private final HudSmoother fade = new HudSmoother(0.08f, 0.01f);

    public HudLayoutPage() {
        // The screen showing at construction becomes the parent.
        this(Minecraft.m_91087_().f_91080_);
    }

    HudLayoutPage(Screen parent) {
        super(parent);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Snapped to full so the header shows at once instead of fading in after init.
        fade.snap(1f);
        // Added first, so the plate is drawn under the stock buttons
        f_169369_.add(0, this::plate);
    }

    private boolean buttonsShown() {
        // Only the first widget's visibility is read; the plate, a method reference, is skipped.
        // With no widgets the plate fades out.
        for (Renderable r : f_169369_) {
            if (r instanceof AbstractWidget w) {
                return w.f_93624_;
            }
        }
        return false;
    }

    /** Left edge of the style label and rows, centred together. */
    private int styleLeft() {
        // A 60-wide label on a 480-wide screen gives (480 - 372) / 2 = 54.
        return (f_96543_ - (f_96547_.m_92852_(dmz("gui.dragonminez.hud_editor.style")) + ROWS_WIDE)) / 2;
    }

    /** The strip behind the header rows, faded with the stock buttons' visibility. */
    private void plate(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        float level = fade.update(buttonsShown() ? 1f : 0f);
        // Nearly invisible plates are skipped.
        if (level < 0.02f) {
            return;
        }
        int x = styleLeft() - 8;
        // The plate is symmetric: x = 46 on a 480-wide screen gives w = 388.
        int w = f_96543_ - 2 * x;
        // The plate's alpha peaks at 200 when fully shown.
        MenuPaint.plate(g, x, 2f, w, 64f, Math.round(200f * level), true);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // This reads the fade without advancing it; plate() advances it once per frame. The text
        // stops at 0.03, just before the plate stops at 0.02.
        float level = fade.value();
        if (level < 0.03f) {
            return;
        }
        // The fade goes into the top byte of colours given without alpha: level 0.5 gives 128 <<
        // 24.
        int alpha = Math.round(level * 255f) << 24;
        g.m_280168_().m_85836_();
        // The 450 depth offset keeps title, style label and legend above what super drew.
        g.m_280168_().m_252880_(0f, 0f, 450f);
        TextUtil.drawCenteredStringWithBorder(g, f_96547_, dmz("gui.dragonminez.hud_editor.title"), f_96543_ / 2, 6,
                0xFFD700 | alpha);
        TextUtil.drawStringWithBorder(g, f_96547_, dmz("gui.dragonminez.hud_editor.style"), styleLeft(), 24,
                0xFFFFFF | alpha, alpha);
        g.m_280168_().m_85841_(0.6f, 0.6f, 1f);
        // Coordinates are divided by the 0.6 scale so the legend lands 8 from the left and 8 above
        // the bottom. Height 240 gives round(232 / 0.6) = 387.
        g.m_280614_(f_96547_, dmz("gui.dmzsparking.frame.hud_layout.keys"),
                Math.round(8 / 0.6f), Math.round((f_96544_ - 8) / 0.6f), 0x969EB0 | alpha, false);
        // Pairs with the push above and undoes both the offset and the scale.
        g.m_280168_().m_85849_();
    }

    private Component dmz(String key) {
        return MenuPaint.tr(key);
    }
}
