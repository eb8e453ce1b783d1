/*
 * Edits where and how the story tracker panel is drawn, with one selectable row per setting and
 * buttons only for the selected row. initPage reads the clamped TrackerPanelConfig settings and
 * builds either -/+ steps or a toggle, plus a reset button; each local change goes through set,
 * which stores the new settings and rebuilds the buttons. The auto tracking row differs: its value
 * comes from the server snapshot, and its button sends a request instead of changing local
 * settings. After the frame is drawn, StoryTrackerHud.preview draws the tracker on top with the
 * same clamped settings.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.common.init.MainSounds;
import com.nornelio.dmzsparking.client.StoryTrackerHud;
import com.nornelio.dmzsparking.client.TrackerPanelConfig;
import com.nornelio.dmzsparking.client.TrackerPanelLayout.Settings;
import com.nornelio.dmzsparking.client.menu.MenuClientState;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.menu.FrameRules;
import com.nornelio.dmzsparking.menu.MenuRequestC2SPacket;
import com.nornelio.dmzsparking.menu.SettingsFit;
import com.nornelio.dmzsparking.menu.SettingsRules;

import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.NotNull;

/**
 * tracker panel page - where the story tracker sits on screen and whether it tracks at all.
 *
 * <p>draws {@link StoryTrackerHud#preview} over the frame, so a changed setting shows at once.
 */
public class TrackerPanelPage extends MenuFrame {

    /**
     * Declaration order sets both the row order and the ordinals kept in chosen.
     */
    private enum Item {
        CORNER,
        OFFSET_X,
        OFFSET_Y,
        SIZE,
        OPACITY,
        AUTO_TRACKING,
        HIDE_IN_COMBAT
    }

    /**
     * The page opens on the SIZE row.
     */
    private int chosen = Item.SIZE.ordinal();
    /** x cursor for the row buttons; each later button starts after the previous one. */
    private int buttonX;
    /**
     * Top of the row buttons, set in initPage from the help line count; drawPlate stops help text
     * above it.
     */
    private int buttonY;

    public TrackerPanelPage() {
        this(FrameRules.Page.TRACKER_PANEL);
    }

    /**
     * Protected so a subclass can reuse this layout under another page.
     */
    protected TrackerPanelPage(FrameRules.Page page) {
        super(page);
    }

    @Override
    protected boolean wantsSnapshot() {
        return true;
    }

    @Override
    protected Object signature() {
        // Holds the whole current settings value, so any panel change gives an unequal list, as do
        // a new snapshot version or another row.
        return List.of(MenuClientState.version(), chosen, TrackerPanelConfig.now());
    }

    private static Settings settings() {
        // Clamped before use, so the values shown, stepped from, compared with the default and
        // previewed are all the clamped ones.
        return TrackerPanelConfig.now().clamped();
    }

    private FrameRules.Box plate() {
        return SettingsRules.wide(getUiWidth(), getUiHeight());
    }

    /** ui pixels per original (200 high) pixel */
    private float k() {
        // Example: a plate 300 high gives k = 1.5, so the caption offset of 25 becomes 37.5.
        return plate().h() / 200f;
    }

    private float row(int i) {
        return SettingsFit.trackerRow(plate(), i);
    }

    private float detailTop() {
        return SettingsFit.trackerDetailTop(plate());
    }

    private int resetY() {
        return SettingsFit.trackerResetY(plate());
    }

    private static Component name(Item item) {
        return MenuPaint.tr("gui.dmzsparking.tracker_panel.item."
                + item.name().toLowerCase(Locale.ROOT));
    }

    private static Component onOff(boolean on) {
        return MenuPaint.tr(on ? "gui.dmzsparking.living_world.on" : "gui.dmzsparking.living_world.off");
    }

    private static Component value(Item item, Settings s) {
        return switch (item) {
            // The corner's enum name, lower-cased with Locale.ROOT, completes the translation key.
            case CORNER -> MenuPaint.tr("gui.dmzsparking.tracker_panel.corner."
                    + s.corner().name().toLowerCase(Locale.ROOT));
            case OFFSET_X -> MenuPaint.lit(s.offsetX() + " px");
            case OFFSET_Y -> MenuPaint.lit(s.offsetY() + " px");
            case SIZE -> MenuPaint.lit(s.size() + "%");
            case OPACITY -> MenuPaint.lit(s.opacity() + "%");
            // not part of the panel settings - read from the server snapshot
            case AUTO_TRACKING -> {
                var snapshot = MenuClientState.last();
                // Until the first snapshot arrives the value is a literal question mark.
                yield snapshot == null ? MenuPaint.lit("?") : onOff(snapshot.trackerOn());
            }
            case HIDE_IN_COMBAT -> onOff(s.hideInCombat());
        };
    }

    private List<FormattedCharSequence> how(Item item) {
        Component text = MenuPaint.tr("gui.dmzsparking.tracker_panel.item."
                + item.name().toLowerCase(Locale.ROOT) + ".how");
        // Wraps at (plate width - 20) / 0.68 because the text is drawn at 0.68 scale; a 300 wide
        // plate wraps at round(280 / 0.68) = 412 unscaled.
        return MenuPaint.wrap(this.f_96547_, text, Math.round((plate().w() - 20) / .68f));
    }

    @Override
    protected void initPage() {
        var b = plate();
        var s = settings();
        Item item = Item.values()[chosen];
        this.buttonX = b.x() + 10;
        // buttonY depends on the chosen row's help line count, so it is set before any button is
        // placed.
        this.buttonY = SettingsFit.trackerButtonY(b, how(item).size());

        switch (item) {
            // The label shows the corner the press moves to, not the current one.
            case CORNER -> action(MenuPaint.tr("gui.dmzsparking.tracker_panel.next_corner",
                    value(Item.CORNER, s.withCorner(s.corner().next()))),
                    true, () -> set(s.withCorner(s.corner().next())));
            // Offsets step by 4 within 0 to 400, size by 10 within 50 to 200, and opacity by 10
            // within 0 to 100.
            case OFFSET_X -> steps(s.offsetX(), 0, 400, 4, v -> set(s.withOffsetX(v)));
            case OFFSET_Y -> steps(s.offsetY(), 0, 400, 4, v -> set(s.withOffsetY(v)));
            case SIZE -> steps(s.size(), 50, 200, 10, v -> set(s.withSize(v)));
            case OPACITY -> steps(s.opacity(), 0, 100, 10, v -> set(s.withOpacity(v)));
            case AUTO_TRACKING -> {
                // toggled through a request to the server
                var snapshot = MenuClientState.last();
                if (snapshot == null) {
                    // With no snapshot there is no known state to flip, so the button is dead and
                    // does nothing.
                    action(MenuPaint.tr("gui.dmzsparking.living_world.asking"), false, () -> {
                    });
                } else {
                    boolean trackOn = snapshot.trackerOn();
                    // Live for every player once a snapshot exists; the press asks the server for
                    // the opposite of the state captured here.
                    action(MenuPaint.tr(trackOn ? "gui.dmzsparking.living_world.turn_off"
                                    : "gui.dmzsparking.living_world.turn_on"),
                            true,
                            () -> MenuClientState.ask(trackOn
                                    ? MenuRequestC2SPacket.Action.TRACK_OFF
                                    : MenuRequestC2SPacket.Action.TRACK_ON));
                }
            }
            // Built from s, so the press flips the value read when the button was made.
            case HIDE_IN_COMBAT -> action(MenuPaint.tr(s.hideInCombat()
                    ? "gui.dmzsparking.living_world.turn_off" : "gui.dmzsparking.living_world.turn_on"),
                    true, () -> set(s.withHideInCombat(!s.hideInCombat())));
        }

        // dead once there is nothing to reset
        boolean unchanged = s.equals(Settings.DEFAULT);
        // Spans the plate width minus 20 at resetY, so its position does not depend on the row
        // button cursor.
        left(new SlantButton(b.x() + 10, resetY(), b.w() - 20, 11, 3f,
                MenuPaint.tr("gui.dmzsparking.tracker_panel.reset"),
                unchanged ? SlantButton.Look.DEAD : SlantButton.Look.ACTION, null,
                () -> set(Settings.DEFAULT)).scale(.7f));
    }

    /** - / + for a number, dead at either end. */
    private void steps(int now, int min, int max, int step, IntConsumer apply) {
        // Each step is clamped at its end; with size 195, step 10 and max 200, + gives 200 and -
        // gives 185, and at 200 the + button is dead.
        action(MenuPaint.lit("- " + step), now > min, () -> apply.accept(Math.max(min, now - step)));
        action(MenuPaint.lit("+ " + step), now < max, () -> apply.accept(Math.min(max, now + step)));
    }

    /** one row button, live or dead; buttons stack left to right. */
    private void action(Component label, boolean live, Runnable press) {
        // Width is the label width at 0.7 scale plus 16, at least 40; a "+ 10" label 24 wide gives
        // round(16.8) + 16 = 33, so it becomes 40.
        int w = Math.max(40, Math.round(this.f_96547_.m_92852_(label) * .7f) + 16);
        left(new SlantButton(this.buttonX, this.buttonY, w, 11, 3f, label,
                live ? SlantButton.Look.ACTION : SlantButton.Look.DEAD, null, press).scale(.7f));
        // Leaves a 4 px gap, so the - and + buttons sit side by side.
        this.buttonX += w + 4;
    }

    private void set(Settings next) {
        // Each press lambda captured the settings it was built from, so without the rebuild a
        // second press would apply the same step again instead of building on the new value.
        TrackerPanelConfig.set(next);
        // re-lay the buttons so they show the new values
        this.rebuildWidgetsWithoutTransition();
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Push and pop must stay paired so the slide translation does not leak; the mouse x is
        // shifted back so hover matches the drawing.
        int left = leftOffset(partialTick);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, 0, 0);
        drawPlate(g, plate(), mouseX - left, mouseY);
        g.m_280168_().m_85849_();
    }

    private int rowAt(double mx, double my) {
        var b = plate();
        float pitch = SettingsFit.trackerPitch(b);
        for (int i = 0; i < Item.values().length; i++) {
            // A row's hit area starts 4 px inside the plate, ends 8 px short of its right edge,
            // begins 1 px above the row and is at most 11 high, never taller than the pitch.
            if (mx >= b.x() + 4 && mx < b.right() - 8 && my >= row(i) - 1 && my < (row(i) - 1) + Math.min(11f, pitch)) return i;
        }
        return -1;
    }

    private void drawPlate(GuiGraphics g, FrameRules.Box b, int mx, int my) {
        MenuPaint.plate(g, b.x(), b.y(), b.w(), b.h(), 200, true);
        MenuPaint.band(g, this.f_96547_, b.x() + b.w() / 2f, b.y() + 6,
                MenuPaint.tr("gui.dmzsparking.tracker_panel.tab"), 0xFFF5C850, b.x() + 8, b.right() - 8);

        MenuPaint.text(g, this.f_96547_, MenuPaint.fit(this.f_96547_,
                MenuPaint.tr("gui.dmzsparking.tracker_panel.caption"), Math.round((b.w() - 20) / 0.65f)),
                b.x() + 10, b.y() + 25 * k(), 0xFF969EB0, false, .65f);

        var s = settings();
        int hover = rowAt(mx, my);
        float rh = Math.min(11f, SettingsFit.trackerPitch(b));
        Item[] items = Item.values();
        for (int i = 0; i < items.length; i++) {
            float y = row(i);
            // Chosen and hovered rows get a faint fill; the chosen one also gets an orange left
            // bar.
            if (i == chosen || i == hover) MenuPaint.rect(g, b.x() + 4, y - 1, b.w() - 12, rh, 0x16FFFFFF);
            if (i == chosen) MenuPaint.rect(g, b.x() + 4, y - 1, 1.5f, rh, 0xFFEE781E);

            MenuPaint.text(g, this.f_96547_, name(items[i]), b.x() + 10, y + 1, 0xFFECECEC, false, .72f);
            Component v = value(items[i], s);
            // Right-aligned: x is the plate's right edge minus 12 minus the value width at 0.72
            // scale.
            MenuPaint.text(g, this.f_96547_, v, b.right() - 12 - this.f_96547_.m_92852_(v) * .72f, y + 1,
                    i == chosen ? 0xFFF5C850 : 0xFFCDD4E4, false, .72f);
        }

        // details for the selected row
        float y = detailTop();
        MenuPaint.rect(g, b.x() + 10, y - 5 * k(), b.w() - 20, 1, 0xFF465270);
        Item a = items[chosen];
        MenuPaint.text(g, this.f_96547_, name(a), b.x() + 10, y, 0xFFF5B22E, false, .75f);
        float line = y + 10;
        for (var l : how(a)) {
            // Stops once the next line would reach buttonY, so help text never runs under the
            // buttons.
            if (line + 7 > buttonY) break;
            MenuPaint.text(g, this.f_96547_, l, b.x() + 10, line, 0xFFCDD4E4, false, .68f);
            line += 8.5f;
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks while not animating can pick a row; a click on the already chosen row
        // is consumed without a sound.
        int i = button == 0 && isNotAnimating() ? rowAt(toUiX(mouseX), toUiY(mouseY)) : -1;
        if (i >= 0) {
            if (i != chosen) {
                chosen = i;
                Minecraft.m_91087_().m_91106_()
                        .m_120367_(SimpleSoundInstance.m_119752_(MainSounds.PIP_MENU.get(), 1.0F));
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The preview covers the area given by f_96543_ and f_96544_ rather than the plate, and it
        // is skipped while the frame animates.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // drawn after the frame so the preview sits on top
        if (isNotAnimating()) StoryTrackerHud.preview(g, settings(), this.f_96543_, this.f_96544_);
    }
}
