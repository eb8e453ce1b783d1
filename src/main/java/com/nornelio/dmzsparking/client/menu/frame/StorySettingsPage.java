/*
 * Shows two rows of story settings on a wide plate, lets a left click pick a row, and builds
 * buttons for the picked row only. initPage rebuilds those buttons from chosen, the last server
 * snapshot and the client-local offer plate flag, and it leaves buttonY and refused for drawPlate
 * to read. The allies toggle is sent to the server through MenuClientState.ask, while the offer
 * plate toggle writes TrackerPanelConfig and rebuilds at once. signature combines the snapshot
 * version, the chosen row and the offer plate flag into one list.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.common.init.MainSounds;
import com.nornelio.dmzsparking.client.TrackerPanelConfig;
import com.nornelio.dmzsparking.client.menu.MenuClientState;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.menu.FrameRules;
import com.nornelio.dmzsparking.menu.MenuRequestC2SPacket;
import com.nornelio.dmzsparking.menu.SettingsFit;
import com.nornelio.dmzsparking.menu.SettingsRules;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * story settings page - allies fighting and the offer plate, laid out like
 * {@link TrackerPanelPage}.
 */
public final class StorySettingsPage extends MenuFrame {

    /**
     * Declaration order is both the on-screen row order and the index kept in chosen; rowAt
     * returns ordinals into values().
     */
    private enum Item {
        ALLIES_FIGHT,
        OFFER_PLATE
    }

    /**
     * Index into Item.values(), so 0 starts on ALLIES_FIGHT; only a left click on a different row
     * changes it.
     */
    private int chosen = 0;
    /** x cursor for the row buttons; each later button starts after the previous one. */
    private int buttonX;
    /**
     * Top of the row buttons, set in initPage from the help line count; drawPlate stops help text
     * above it and places the notice beside it.
     */
    private int buttonY;
    /**
     * True only when a snapshot exists and says the player is not an operator, so drawPlate adds
     * the operators-only notice.
     */
    private boolean refused;

    public StorySettingsPage() {
        super(FrameRules.Page.STORY_SETTINGS);
    }

    @Override
    protected boolean wantsSnapshot() {
        return true;
    }

    @Override
    protected Object signature() {
        // List.of compares element by element, so a new snapshot version, another row or a flipped
        // offer plate flag each give an unequal list.
        return List.of(MenuClientState.version(), chosen, TrackerPanelConfig.offerPlate());
    }

    private FrameRules.Box plate() {
        // Recomputed from the current ui size on every call, so layout and hit tests follow a
        // resize.
        return SettingsRules.wide(getUiWidth(), getUiHeight());
    }

    /** ui scale factor against a 200 high plate */
    private float k() {
        // Example: a plate 300 high gives k = 1.5, so the caption offset of 25 becomes 37.5.
        return plate().h() / 200f;
    }

    private static Component name(Item item) {
        // Locale.ROOT keeps the lower-cased key the same under any default locale, e.g.
        // ALLIES_FIGHT reads item.allies_fight.
        return MenuPaint.tr("gui.dmzsparking.story_settings.item."
                + item.name().toLowerCase(Locale.ROOT));
    }

    private static Component onOff(boolean on) {
        return MenuPaint.tr(on ? "gui.dmzsparking.living_world.on" : "gui.dmzsparking.living_world.off");
    }

    private static Component value(Item item) {
        var snapshot = MenuClientState.last();
        return switch (item) {
            // Until the first snapshot arrives the value is a literal question mark.
            case ALLIES_FIGHT -> snapshot == null ? MenuPaint.lit("?") : onOff(snapshot.alliesFight());
            case OFFER_PLATE -> onOff(TrackerPanelConfig.offerPlate());
        };
    }

    private List<FormattedCharSequence> how(Item item) {
        Component text = MenuPaint.tr("gui.dmzsparking.story_settings.item."
                + item.name().toLowerCase(Locale.ROOT) + ".how");
        // Wraps at (plate width - 20) / 0.68 because the text is drawn at 0.68 scale; a 300 wide
        // plate wraps at round(280 / 0.68) = 412 unscaled, which is 280 once scaled.
        return MenuPaint.wrap(this.f_96547_, text, Math.round((plate().w() - 20) / .68f));
    }

    @Override
    protected void initPage() {
        var b = plate();
        Item item = Item.values()[chosen];
        this.buttonX = b.x() + 10;
        // buttonY depends on how many help lines the chosen row has, so it is set before any
        // button is placed.
        this.buttonY = SettingsFit.trackerButtonY(b, how(item).size());
        // Cleared on each rebuild so a notice from an older snapshot or another row does not stay.
        this.refused = false;

        switch (item) {
            case ALLIES_FIGHT -> {
                var snapshot = MenuClientState.last();
                if (snapshot == null) {
                    // no snapshot yet - a dead placeholder button
                    action(MenuPaint.tr("gui.dmzsparking.living_world.asking"), false, () -> {
                    });
                } else {
                    boolean on = snapshot.alliesFight();
                    // only operators may toggle; others get a dead button and a notice
                    this.refused = !snapshot.operator();
                    // The press asks for the opposite of the state captured at build time.
                    action(MenuPaint.tr(on ? "gui.dmzsparking.living_world.turn_off"
                                    : "gui.dmzsparking.living_world.turn_on"),
                            snapshot.operator(),
                            () -> MenuClientState.ask(on
                                    ? MenuRequestC2SPacket.Action.ALLIES_OFF
                                    : MenuRequestC2SPacket.Action.ALLIES_ON));
                }
            }
            case OFFER_PLATE -> {
                // client-local setting, no request to the server
                boolean on = TrackerPanelConfig.offerPlate();
                action(MenuPaint.tr(on ? "gui.dmzsparking.living_world.turn_off"
                                : "gui.dmzsparking.living_world.turn_on"),
                        true,
                        () -> {
                            // on was captured when this button was built; the rebuild creates a
                            // new button holding the flipped value.
                            TrackerPanelConfig.setOfferPlate(!on);
                            // rebuild so the button flips ON/OFF right away
                            this.rebuildWidgetsWithoutTransition();
                        });
            }
        }
    }

    /** one row button, live or dead; buttons stack left to right. */
    private void action(Component label, boolean live, Runnable press) {
        // Width is the label width at 0.7 scale plus 16, at least 40; a 50 wide label gives
        // round(35) + 16 = 51.
        int w = Math.max(40, Math.round(this.f_96547_.m_92852_(label) * .7f) + 16);
        left(new SlantButton(this.buttonX, this.buttonY, w, 11, 3f, label,
                live ? SlantButton.Look.ACTION : SlantButton.Look.DEAD, null, press).scale(.7f));
        // Leaves a 4 px gap, so after the last call buttonX points just past the row of buttons.
        this.buttonX += w + 4;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Push and pop must stay paired so the slide translation does not leak into later drawing;
        // the mouse x is shifted back by the same amount so hover matches what is drawn.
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
            float y = SettingsFit.trackerRow(b, i);
            // A row's hit area starts 4 px inside the plate, ends 8 px short of its right edge,
            // begins 1 px above the row and is at most 11 high, never taller than the pitch, so
            // rows cannot overlap.
            if (mx >= b.x() + 4 && mx < b.right() - 8 && my >= y - 1 && my < (y - 1) + Math.min(11f, pitch)) return i;
        }
        // -1 means no row is under the pointer.
        return -1;
    }

    private void drawPlate(GuiGraphics g, FrameRules.Box b, int mx, int my) {
        MenuPaint.plate(g, b.x(), b.y(), b.w(), b.h(), 200, true);
        MenuPaint.band(g, this.f_96547_, b.x() + b.w() / 2f, b.y() + 6,
                MenuPaint.tr("gui.dmzsparking.story_settings.tab"), 0xFFF5C850, b.x() + 8, b.right() - 8);

        MenuPaint.text(g, this.f_96547_, MenuPaint.fit(this.f_96547_,
                MenuPaint.tr("gui.dmzsparking.story_settings.caption"), Math.round((b.w() - 20) / 0.65f)),
                b.x() + 10, b.y() + 25 * k(), 0xFF969EB0, false, .65f);

        int hover = rowAt(mx, my);
        float rh = Math.min(11f, SettingsFit.trackerPitch(b));
        Item[] items = Item.values();
        for (int i = 0; i < items.length; i++) {
            float y = SettingsFit.trackerRow(b, i);
            // Chosen and hovered rows get a faint fill; the chosen one also gets an orange bar on
            // its left edge.
            if (i == chosen || i == hover) MenuPaint.rect(g, b.x() + 4, y - 1, b.w() - 12, rh, 0x16FFFFFF);
            if (i == chosen) MenuPaint.rect(g, b.x() + 4, y - 1, 1.5f, rh, 0xFFEE781E);
            MenuPaint.text(g, this.f_96547_, name(items[i]), b.x() + 10, y + 1, 0xFFECECEC, false, .72f);
            Component v = value(items[i]);
            // Right-aligned: x is the plate's right edge minus 12 minus the value width at 0.72
            // scale.
            MenuPaint.text(g, this.f_96547_, v, b.right() - 12 - this.f_96547_.m_92852_(v) * .72f, y + 1,
                    i == chosen ? 0xFFF5C850 : 0xFFCDD4E4, false, .72f);
        }

        // The detail block sits 6 scaled px below where a row after the last one would start.
        float y = SettingsFit.trackerRow(b, items.length) + 6 * k();
        MenuPaint.rect(g, b.x() + 10, y - 5 * k(), b.w() - 20, 1, 0xFF465270);
        Item item = items[chosen];
        MenuPaint.text(g, this.f_96547_, name(item), b.x() + 10, y, 0xFFF5B22E, false, .75f);
        float line = y + 10;
        for (var l : how(item)) {
            // Stops once the next line would reach buttonY, so long help text is cut rather than
            // drawn under the buttons.
            if (line + 7 > buttonY) break;
            MenuPaint.text(g, this.f_96547_, l, b.x() + 10, line, 0xFFCDD4E4, false, .68f);
            line += 8.5f;
        }

        if (this.refused) {
            // buttonX has already moved past the dead button, so the notice sits right after it.
            MenuPaint.text(g, this.f_96547_, MenuPaint.tr("gui.dmzsparking.story_settings.operators_only"),
                    buttonX + 2, buttonY + 2, 0xFFFF6054, false, .65f);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks while not animating can pick a row; screen positions are converted with
        // toUiX and toUiY before the hit test.
        int i = button == 0 && isNotAnimating() ? rowAt(toUiX(mouseX), toUiY(mouseY)) : -1;
        if (i >= 0) {
            // The sound plays only on an actual change, but a click on the already chosen row is
            // still consumed.
            if (i != chosen) {
                chosen = i;
                Minecraft.m_91087_().m_91106_()
                        .m_120367_(SimpleSoundInstance.m_119752_(MainSounds.PIP_MENU.get(), 1.0F));
            }
            return true;
        }
        // Clicks outside the rows go to the superclass handling.
        return super.m_6375_(mouseX, mouseY, button);
    }
}
