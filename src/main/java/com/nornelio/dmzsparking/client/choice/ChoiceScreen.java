/*
 * Shows a server-sent choice as a modal card and sends the player's answer back through ChoiceNet.
 * Static state (the pending ask, the last refusal and a waiting flag) is set by receive and result
 * and read by every open instance and by the tick handler, which reopens a pending ask once
 * nothing else is on screen. The card has two layouts: a decision card with option cards, or a
 * person read-out when the ask carries a person. Each layout is built in init into a list of hit
 * boxes and pixel offsets; rendering and clicks then read those same boxes, so the layout code and
 * the drawing code have to stay in step.
 */
package com.nornelio.dmzsparking.client.choice;

import com.nornelio.dmzsparking.choice.ChoiceNet;
import com.nornelio.dmzsparking.client.menu.MenuPaint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A client-only event subscriber as well as a screen: its static handlers keep the pending ask
 * alive across screens and drop it on logout.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class ChoiceScreen extends Screen {

    // Geometry, in GUI pixels.
    private static final int CARD_W = 560;        // decision card, without the figure
    private static final int PERSON_W = 660;      // the read-out
    private static final int FIGURE_W = 96;       // room for the figure beside the text
    private static final int PERSON_FIGURE_W = 150;
    private static final int PAD = 12;
    private static final int LINE_H = 10;         // a body line at 0.9
    /**
     * Height of the footer band; the buttons sit 6 or 7 px below its top edge, and a rule is drawn
     * along that edge.
     */
    private static final int FOOT_H = 30;
    private static final int BUTTON_W = 82;
    private static final int BUTTON_H = 17;
    private static final int BIG_CARDS = 4;       // up to this many options get the big cards
    private static final int GRID_H = 24;
    private static final int TILE_H = 30;
    private static final int SWITCH_H = 13;

    private static final int RED = -30080;
    private static final int PLATE = -485486054;
    private static final int PLATE_RIM = 1169338576;
    private static final int CARD_FILL = -1709564632;
    private static final int CARD_RIM = 1785360518;
    private static final int CHOSEN_FILL = -1070982130;
    private static final int AMBER_DIM = -8758756;

    /**
     * Order of the switch rows on the person page; layoutPerson and switches both walk this array,
     * so their rows line up.
     */
    private static final String[] SWITCHES = {"fight", "focus", "mentoring"};

    /**
     * The ask waiting for an answer, shared by all instances; null once it is answered, dismissed,
     * closed by the server or dropped on logout.
     */
    private static ChoiceNet.Ask current;
    private static Component refusal = Component.m_237119_();
    /**
     * True from confirm or decline until the server's result comes back; while set, hover and left
     * clicks are ignored and the tick handler does not reopen the screen.
     */
    private static boolean waiting;

    private final ChoiceNet.Ask ask;
    private final Screen parent;

    /** The picked option index, or -1. */
    private int chosen = -1;

    // Geometry of the current layout, rebuilt in init.
    private int cardX, cardY, cardW, cardH;
    private int textX, textW;
    /**
     * Clickable boxes of the current layout. An index of 0 or more is an option, -1 is the
     * decline, later or close button, and -2 is confirm. Hover keeps the last box that matches, a
     * click takes the first.
     */
    private final List<Hit> hits = new ArrayList<>();
    private List<FormattedCharSequence> body = List.of();
    private int valuesY, bodyY, optionsY, optionH, columns, previewY;
    private int ladderY, tilesY, lowerY;

    /**
     * The box is half-open, so a pointer on the right or bottom edge falls outside it and two
     * boxes that touch never both match.
     */
    private record Hit(int index, int x, int y, int w, int h) {
        boolean in(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private ChoiceScreen(ChoiceNet.Ask ask, Screen parent) {
        super(ask.title());
        this.ask = ask;
        this.parent = parent;
    }

    // === the server's orders ===

    public static void receive(ChoiceNet.Ask ask) {
        // A repeat of the ask already pending is ignored, so the player's chosen card and refusal
        // line are not reset.
        if (current != null && current.id() == ask.id()) return; // already showing this one
        current = ask;
        refusal = Component.m_237119_();
        waiting = false;
        open();
    }

    /**
     * A result for another ask id is dropped. If the result is not closed, the reason becomes the
     * refusal line and the card stays up for another try. If it is closed, the pending ask is
     * cleared, and the screen goes back to its parent only when the screen on display is this
     * ask's card.
     */
    public static void result(ChoiceNet.Result result) {
        if (current == null || current.id() != result.id()) return;
        waiting = false;
        if (!result.closed()) {
            refusal = result.reason();
            return; // stays open
        }
        current = null;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof ChoiceScreen open && open.ask.id() == result.id()) {
            mc.m_91152_(open.parent);
        }
    }

    private static void open() {
        Minecraft mc = Minecraft.m_91087_();
        // Never on top of the player's own work: it stays queued and opens when they close.
        if (current == null || mc.f_91074_ == null) return;
        if (mc.f_91080_ instanceof AbstractContainerScreen
                || mc.f_91080_ instanceof DeathScreen
                || mc.f_91080_ instanceof ChatScreen) return;
        // When a ChoiceScreen is already up, its parent is reused, so replacing one ask with
        // another does not stack card on card and closing still returns to the screen below.
        Screen under = mc.f_91080_ instanceof ChoiceScreen open ? open.parent : mc.f_91080_;
        mc.m_91152_(new ChoiceScreen(current, under));
    }

    /** Reopens a pending choice once no screen is open. */
    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs only while no screen is open and no answer is in flight, so a refused answer whose
        // screen was closed comes back on the next tick.
        if (event.phase == TickEvent.Phase.END
                && current != null && mc.f_91080_ == null && !waiting) {
            open();
        }
    }

    /** The pending choice dies with the connection, quietly. */
    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears all shared state, so nothing from the old session opens after reconnecting.
        current = null;
        refusal = Component.m_237119_();
        waiting = false;
    }

    @Override
    public boolean m_7043_() {
        return false; // the world goes on around the read-out
    }

    private boolean person() {
        return ask.person() != null;
    }

    /** The entity the ask names, looked up by id in this level; null if since gone. */
    private LivingEntity figure() {
        Minecraft mc = Minecraft.m_91087_();
        // A negative entity id means the ask names no entity, and without a level there is nothing
        // to look up; dead entities count as gone too.
        Entity e = ask.entity() >= 0 && mc.f_91073_ != null
                ? mc.f_91073_.m_6815_(ask.entity()) : null;
        return e instanceof LivingEntity living && living.m_6084_() ? living : null;
    }

    // === layout ===

    @Override
    protected void m_7856_() {
        // Hit boxes are rebuilt from scratch on each layout pass, so after a resize nothing stale
        // is left over.
        hits.clear();
        if (person()) layoutPerson();
        else layoutDecision();
    }

    private void layoutDecision() {
        boolean fig = figure() != null;
        // The card widens by FIGURE_W only when the entity can be shown, and it is kept 8 px from
        // each side on narrow windows.
        cardW = Math.min(CARD_W + (fig ? FIGURE_W : 0), f_96543_ - 16);
        textX = (fig ? FIGURE_W : 0) + PAD;
        textW = cardW - textX - PAD;

        int n = ask.options().size();
        boolean big = n <= BIG_CARDS;
        // Up to four options take one row of big cards, one column each; more options use a
        // compact grid, two columns, or three above ten. For example, 6 options give 2 columns and
        // 3 rows, and 0 options give 1 column and 0 rows.
        columns = big ? Math.max(1, n) : n > 10 ? 3 : 2;
        int rows = (n + columns - 1) / columns;
        // Big cards grow to fit up to three preview lines at 0.8.
        int cardWide = (textW - (columns - 1) * 8) / columns;
        if (big) {
            int most = 1;
            for (ChoiceNet.Shown o : ask.options()) {
                most = Math.max(most, Math.min(3, MenuPaint.wrap(f_96547_,
                        MenuPaint.inFont(o.preview()), (int) ((cardWide - 16) / 0.8F)).size()));
            }
            boolean sub = ask.options().stream().anyMatch(o -> !o.sub().getString().isEmpty());
            // Big card height: the 24 px label area, 9 px per preview line (the most any option
            // needs, from 1 to 3), and 14 px when any option has a sub line, which optionCard pins
            // to the bottom, else 4. Two lines with a sub give 24 + 18 + 14 = 56.
            optionH = GRID_H + most * 9 + (sub ? 14 : 4);
        } else {
            optionH = GRID_H;
        }

        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component line : ask.lines()) wrapped.addAll(MenuPaint.wrap(f_96547_, MenuPaint.inFont(line), (int) (textW / 0.9F)));
        // Height of everything but the body text: header 40, value row 36 if present, a 6 px gap,
        // option rows with 6 px spacing, 30 for the shared preview in compact mode, then the
        // footer and 8 px. Two big cards of 56 with values give 40 + 36 + 6 + 62 + 30 + 8 = 182.
        int fixed = 40 + (ask.values().isEmpty() ? 0 : 36) + 6
                + rows * (optionH + 6) + (big ? 0 : 30) + FOOT_H + 8;
        // Body lines are cut to what fits the window, but at least 2 are allowed. With a height of
        // 400 and a fixed height of 182 that is (400 - 16 - 182) / 10 = 20 lines.
        int most = Math.max(2, (f_96544_ - 16 - fixed) / LINE_H);
        body = wrapped.size() > most ? wrapped.subList(0, most) : wrapped;

        cardH = fixed + body.size() * LINE_H;
        cardX = Math.max(8, (f_96543_ - cardW) / 2);
        // The card sits a tenth of the screen height below centre, but never within 8 px of the
        // bottom; the 8 px top limit wins when the card is taller than the screen.
        cardY = Math.max(8, Math.min(f_96544_ - cardH - 8, (f_96544_ - cardH) / 2 + f_96544_ / 10));

        valuesY = cardY + 40;
        bodyY = valuesY + (ask.values().isEmpty() ? 0 : 36);
        optionsY = bodyY + body.size() * LINE_H + 6;
        for (int i = 0; i < n; i++) {
            int col = i % columns, row = i / columns;
            hits.add(new Hit(i, cardX + textX + col * (cardWide + 8),
                    optionsY + row * (optionH + 6), cardWide, optionH));
        }
        // The compact grid's shared preview starts right under the last option row.
        previewY = optionsY + rows * (optionH + 6);

        int footY = cardY + cardH - FOOT_H + 7;
        // Confirm is the rightmost footer button, and decline or later sits to its left with an 8
        // px gap.
        hits.add(new Hit(-2, cardX + cardW - PAD - BUTTON_W, footY, BUTTON_W, BUTTON_H));
        hits.add(new Hit(-1, cardX + cardW - PAD - BUTTON_W * 2 - 8, footY, BUTTON_W, BUTTON_H));
    }

    private void layoutPerson() {
        cardW = Math.min(PERSON_W, f_96543_ - 16);
        // The figure column shrinks from 150 to 90 px when the card is narrower than 520 px.
        int figW = cardW >= 520 ? PERSON_FIGURE_W : 90;
        textX = figW + PAD;
        textW = cardW - textX - PAD;

        List<Integer> tiles = group("tile");
        boolean switches = !group("fight").isEmpty() || !group("focus").isEmpty()
                || !group("mentoring").isEmpty();
        // Three switch rows of 13 + 4 px take 51; without switches the about and life columns need
        // one line per row plus a heading, and at least 5 lines.
        int lower = switches ? 51 : Math.max(5, Math.max(ask.person().about().size(),
                ask.person().life().size()) + 1) * LINE_H;

        // The height follows the rows that really exist.
        int fixed = 108 + (tiles.isEmpty() ? 0 : 34) + 14 + lower + FOOT_H + 6;
        // The card is capped 16 px short of the window height, so on short windows the lower rows
        // can be cut off.
        cardH = Math.min(fixed, f_96544_ - 16);
        cardX = Math.max(8, (f_96543_ - cardW) / 2);
        cardY = Math.max(8, (f_96544_ - cardH) / 2 + Math.min(f_96544_ / 12, (f_96544_ - cardH) / 2 - 8));

        ladderY = cardY + 36;
        valuesY = ladderY + 26;
        tilesY = valuesY + 34 + 12;
        previewY = tilesY + (tiles.isEmpty() ? 0 : 34);
        lowerY = previewY + 14;

        // Four tiles share the text width with three 6 px gaps; only the first four "tile" options
        // get boxes.
        int tileW = (textW - 18) / 4;
        for (int i = 0; i < tiles.size() && i < 4; i++) {
            hits.add(new Hit(tiles.get(i), cardX + textX + i * (tileW + 6), tilesY, tileW, TILE_H));
        }
        if (switches) {
            int y = lowerY;
            int labelW = 64;
            for (String s : SWITCHES) {
                List<Integer> values = group(s);
                if (values.isEmpty()) continue;
                // Each switch row gives 64 px to its label and splits the rest evenly among its
                // values, trimming 2 px from each box as a gap.
                int w = (textW - labelW) / values.size();
                for (int i = 0; i < values.size(); i++) {
                    hits.add(new Hit(values.get(i), cardX + textX + labelW + i * w, y, w - 2, SWITCH_H));
                }
                y += SWITCH_H + 4;
            }
        }

        int footY = cardY + cardH - FOOT_H + 6;
        int x = cardX + textX;
        // Footer actions run left to right, "foot" options first and "danger" options after, each
        // sized to its upper-case label at 0.9 plus 16 px of padding; close is fixed at 60 px on
        // the right.
        List<Integer> foot = new ArrayList<>(group("foot"));
        foot.addAll(group("danger"));
        for (int i : foot) {
            int w = (int) (f_96547_.m_92852_(label(i)) * 0.9F) + 16;
            hits.add(new Hit(i, x, footY, w, BUTTON_H));
            x += w + 8;
        }
        hits.add(new Hit(-1, cardX + cardW - PAD - 60, footY, 60, BUTTON_H));
    }

    private List<Integer> group(String name) {
        // Returns option indices in option order, so boxes and drawing keep the server's order
        // within each group.
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < ask.options().size(); i++) {
            if (ask.options().get(i).group().equals(name)) out.add(i);
        }
        return out;
    }

    private Component label(int i) {
        return MenuPaint.lit(unbracket(ask.options().get(i).label())
                .getString().toUpperCase(Locale.ROOT));
    }

    /** Strips one pair of surrounding square brackets from a label, keeping its style. */
    private static Component unbracket(Component label) {
        String t = label.getString();
        // Only labels longer than two characters are stripped, so "[]" stays as it is and "[Go]"
        // becomes "Go".
        return t.length() > 2 && t.startsWith("[") && t.endsWith("]")
                ? Component.m_237113_(t.substring(1, t.length() - 1)).m_130948_(label.m_7383_())
                : label;
    }

    // === rendering ===

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // A veil over the whole screen, darker towards the bottom.
        MenuPaint.quad(g, 0, 0, f_96543_, 0, f_96543_, f_96544_, 0, f_96544_,
                0x30000000, 0x30000000, 0x60000000, 0x60000000);

        MenuPaint.rect(g, cardX, cardY, cardW, cardH, PLATE);
        MenuPaint.outline(g, cardX, cardY, cardW, cardH, PLATE_RIM);

        // A short accent rule along the card's top edge.
        MenuPaint.rect(g, cardX, cardY, Math.min(70, cardW / 4), 1, -675282);

        // -3 means nothing is hovered, since -1 and -2 are buttons; while waiting nothing is
        // highlighted.
        int hovered = -3;
        for (Hit h : hits) {
            if (!waiting && h.in(mouseX, mouseY)) hovered = h.index();
        }

        LivingEntity person = figure();
        if (person != null) {
            // The figure is centred in its column; the last two arguments are the offsets from the
            // figure to the pointer, so its gaze follows the mouse.
            int figW = person() ? textX - PAD : FIGURE_W;
            int fx = cardX + figW / 2 + 4;
            int fy = cardY + cardH - (person() ? 26 : 18);
            int size = person() ? Math.min(70, cardH / 3) : 46;
            InventoryScreen.m_274545_(g, fx, fy, size, fx - mouseX,
                    fy - size * 2 - mouseY, person);
        }

        if (person()) renderPerson(g, hovered);
        else renderDecision(g, hovered);
    }

    private void kicker(GuiGraphics g, Component text, int colour, float x, float y) {
        Component k = MenuPaint.lit(text.getString().toUpperCase(Locale.ROOT));
        float w = f_96547_.m_92852_(k) * 0.75F + 8;
        MenuPaint.rect(g, x, y, w, 10, colour);
        MenuPaint.text(g, f_96547_, k, x + 4, y + 1.5F, -15460834, false, 0.75F);
    }

    private void title(GuiGraphics g, float x, float y, int room) {
        Component title = MenuPaint.inFont(ask.title());
        // The largest of the scales 2, 1.5 and 1 at which the title fits is used, then the text is
        // clipped to room / scale so that it fits once drawn at that scale.
        float scale = f_96547_.m_92852_(title) * 2F <= room ? 2F
                : f_96547_.m_92852_(title) * 1.5F <= room ? 1.5F : 1F;
        MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, title, (int) (room / scale)),
                x, y, -669616, true, scale);
    }

    /** The value columns: label, value and sub line each. */
    private void values(GuiGraphics g, float x, float y, float w) {
        int n = ask.values().size();
        // Columns split the width evenly; Math.max guards the division, although with no values
        // the loop does not run.
        float each = w / Math.max(1, n);
        for (int i = 0; i < n; i++) {
            ChoiceNet.Value v = ask.values().get(i);
            // Columns after the first start 8 px past their divider, and each keeps 12 px clear on
            // its right.
            float vx = x + i * each + (i == 0 ? 0 : 8);
            int room = (int) (each - 12);
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_,
                    MenuPaint.lit(v.label().getString().toUpperCase(Locale.ROOT)),
                    (int) (room / 0.7F)), vx, y, -6906192, false, 0.7F);
            Component value = MenuPaint.inFont(v.value());
            float scale = f_96547_.m_92852_(value) * 1.5F <= room ? 1.5F : 1F;
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, value, (int) (room / scale)),
                    vx, y + 8, colour(v.value(), -1250068), true, scale);
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, MenuPaint.inFont(v.sub()),
                    (int) (room / 0.7F)), vx, y + 23, -6906192, false, 0.7F);
            if (i > 0) {
                MenuPaint.rect(g, x + i * each, y + 2, 1, 26, PLATE_RIM);
            }
        }
    }

    /** The colour the component or its first sibling carries, else the fallback. */
    private static int colour(Component c, int fallback) {
        TextColor own = c.m_7383_().m_131135_();
        if (own == null && !c.m_7360_().isEmpty()) {
            own = c.m_7360_().get(0).m_7383_().m_131135_();
        }
        // Sets the top byte so the colour drawn is fully opaque.
        return own == null ? fallback : 0xFF000000 | own.m_131265_();
    }

    private void renderDecision(GuiGraphics g, int hovered) {
        float x = cardX + textX;

        // A blank speaker falls back to the generic translated kicker.
        Component kicker = ask.speaker().getString().isEmpty()
                ? MenuPaint.tr("gui.dmzsparking.choice.kicker") : ask.speaker();
        kicker(g, kicker, -675282, x, cardY + 9);
        title(g, x, cardY + 22, textW);
        if (!ask.values().isEmpty()) values(g, x, valuesY, textW);

        for (int i = 0; i < body.size(); i++) {
            MenuPaint.text(g, f_96547_, body.get(i), x, bodyY + i * LINE_H, -3287836, false, 0.9F);
        }

        boolean big = ask.options().size() <= BIG_CARDS;
        for (Hit h : hits) {
            if (h.index() < 0) continue;
            optionCard(g, h, big, h.index() == hovered);
        }
        // The compact list shares one preview: the hovered option, else the chosen one.
        int shown = hovered >= 0 ? hovered : chosen;
        // Only compact mode draws the shared preview; big cards show their own.
        if (!big && shown >= 0) {
            ChoiceNet.Shown o = ask.options().get(shown);
            List<FormattedCharSequence> what = MenuPaint.wrap(f_96547_,
                    MenuPaint.inFont(o.preview()), (int) (textW / 0.8F));
            for (int i = 0; i < Math.min(3, what.size()); i++) {
                MenuPaint.text(g, f_96547_, what.get(i), x, previewY + i * LINE_H,
                        o.available() ? -9508609 : RED, false, 0.8F);
            }
        }

        int footY = cardY + cardH - FOOT_H;
        MenuPaint.rule(g, x, footY, cardX + cardW - PAD, PLATE_RIM);

        // The footer shows the wait, a refusal, or what esc does here.
        Component left = waiting ? MenuPaint.tr("gui.dmzsparking.choice.waiting")
                : !refusal.getString().isEmpty() ? MenuPaint.inFont(refusal)
                : MenuPaint.tr(ask.escDeclines()
                        ? "gui.dmzsparking.choice.esc_declines" : "gui.dmzsparking.choice.esc_later");
        // The footer text gets the width left after both buttons and their gaps, measured at 0.8
        // scale.
        MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, left,
                        (int) ((textW - BUTTON_W * 2 - 24) / 0.8F)),
                x, footY + 12, !waiting && !refusal.getString().isEmpty() ? RED : -6906192,
                false, 0.8F);

        // Confirm looks active only when an option is picked, that option is available, and no
        // answer is in flight, the same test confirm applies.
        boolean can = !waiting && chosen >= 0 && ask.options().get(chosen).available();
        for (Hit h : hits) {
            if (h.index() == -1) {
                button(g, h, MenuPaint.tr(ask.escDeclines()
                        ? "gui.dmzsparking.choice.decline" : "gui.dmzsparking.choice.later"),
                        false, false, hovered == -1);
            } else if (h.index() == -2) {
                MenuPaint.rect(g, h.x(), h.y(), h.w(), h.h(), can
                        ? (hovered == -2 ? -618964 : -1148898) : 1614824530);
                Component c = MenuPaint.tr("gui.dmzsparking.choice.confirm");
                MenuPaint.text(g, f_96547_, c, h.x() + (h.w() - f_96547_.m_92852_(c)) / 2F, h.y() + 5,
                        can ? -1250068 : -6906192, can);
            }
        }
    }

    private void optionCard(GuiGraphics g, Hit h, boolean big, boolean hot) {
        ChoiceNet.Shown o = ask.options().get(h.index());
        boolean picked = h.index() == chosen;
        MenuPaint.rect(g, h.x(), h.y(), h.w(), h.h(),
                picked ? CHOSEN_FILL : CARD_FILL);
        MenuPaint.outline(g, h.x(), h.y(), h.w(), h.h(),
                picked ? -1148898 : hot ? -669616 : CARD_RIM);

        int name = !o.available() ? -6906192
                : picked ? -669616 : -1250068;
        Component label = MenuPaint.inFont(unbracket(o.label()));

        if (!big) {
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, label, h.w() - 12),
                    h.x() + 6, h.y() + 4, name, o.available());
            // A compact card with no sub line shows its preview on the second line.
            Component sub = o.sub().getString().isEmpty() ? o.preview() : o.sub();
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, MenuPaint.inFont(sub), (int) ((h.w() - 12) / 0.7F)),
                    h.x() + 6, h.y() + 14, o.available() ? -6906192 : RED, false, 0.7F);
            return;
        }

        // Big cards: the label at 1.5 where it fits, then up to three preview lines.
        float scale = f_96547_.m_92852_(label) * 1.5F <= h.w() - 16 ? 1.5F : 1F;
        MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, label, (int) ((h.w() - 16) / scale)),
                h.x() + 8, h.y() + 7, name, true, scale);

        List<FormattedCharSequence> what = MenuPaint.wrap(f_96547_,
                MenuPaint.inFont(o.preview()), (int) ((h.w() - 16) / 0.8F));
        for (int i = 0; i < Math.min(3, what.size()); i++) {
            // Preview lines step 9 px from y + 22, the same rows layoutDecision reserves with most
            // * 9.
            MenuPaint.text(g, f_96547_, what.get(i), h.x() + 8, h.y() + 22 + i * 9,
                    o.available() ? -3287836 : RED, false, 0.8F);
        }
        // The sub line is pinned 11 px above the card's bottom, inside the 14 px layoutDecision
        // adds when a sub exists.
        if (!o.sub().getString().isEmpty()) {
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, MenuPaint.inFont(o.sub()),
                    (int) ((h.w() - 16) / 0.8F)), h.x() + 8, h.y() + h.h() - 11,
                    colour(o.sub(), -9508609), false, 0.8F);
        }
    }

    private void button(GuiGraphics g, Hit h, Component text, boolean danger, boolean dead,
                        boolean hot) {
        // A dead button takes the dead colours before danger, and danger before hover; the hover
        // fill is skipped on dead buttons.
        int edge = dead ? 1616929912 : danger ? -40876 : hot ? -669616 : -5066544;
        MenuPaint.rect(g, h.x(), h.y(), h.w(), h.h(), hot && !dead ? 1613771844 : 0x40000000);
        MenuPaint.outline(g, h.x(), h.y(), h.w(), h.h(), edge);
        int colour = dead ? -6906192 : danger ? -40876 : -1250068;
        MenuPaint.text(g, f_96547_, text, h.x() + (h.w() - f_96547_.m_92852_(text) * 0.9F) / 2F,
                h.y() + 5, colour, false, 0.9F);
    }

    private void renderPerson(GuiGraphics g, int hovered) {
        ChoiceNet.Person p = ask.person();
        float x = cardX + textX;
        // A negative ladder value marks the person as hostile: every step is drawn dim, with no
        // current step and no progress bar.
        boolean hostile = p.ladder() < 0;

        // The header: speaker tag, name, then as many chips as fit on the line.
        kicker(g, ask.speaker(), hostile ? -40876 : -675282, x, cardY + 8);
        Component name = MenuPaint.inFont(ask.title());
        // The name is drawn at scale 2 and takes at most 45% of the text width, so it is clipped
        // to nameW / 2 before scaling.
        float nameW = Math.min(f_96547_.m_92852_(name) * 2F, textW * 0.45F);
        MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, name, (int) (nameW / 2F)),
                x, cardY + 19, -669616, true, 2F);
        float cx = x + nameW + 8;
        for (Component chip : p.chips()) {
            Component c = MenuPaint.lit(chip.getString().toUpperCase(Locale.ROOT));
            // Chips stop at the first one that would pass the right padding, even if later ones
            // are shorter.
            if (cx + MenuPaint.chipWidth(f_96547_, c, 0.7F) > cardX + cardW - PAD) break;
            cx += MenuPaint.chip(g, f_96547_, cx, cardY + 23, c, colour(chip, -5066544), 0.7F) + 4;
        }

        // The five-step ladder; the step after the current one shows the progress towards it.
        float segW = (textW - 8) / 5f;
        for (int i = 0; i < 5; i++) {
            float sx = x + i * (segW + 2);
            int fill = hostile ? -14013388
                    : i < p.ladder() ? AMBER_DIM : i == p.ladder() ? -675282 : -14671058;
            MenuPaint.rect(g, sx, ladderY, segW, 9, fill);
            Component word = p.word(i) != null ? MenuPaint.inFont(p.word(i))
                    : MenuPaint.tr("gui.dmzsparking.person.ladder." + i);
            int ink = hostile ? -6906192 : i == p.ladder() ? -15460834
                    : i < p.ladder() ? -1250068 : -6906192;
            MenuPaint.text(g, f_96547_, word, sx + (segW - f_96547_.m_92852_(word) * 0.6F) / 2F,
                    ladderY + 2, ink, false, 0.6F);
            // The progress bar sits under the step after the current one, with progress clamped to
            // 0..1; at ladder 4 there is no fifth step after it, so no bar is drawn.
            if (!hostile && i == p.ladder() + 1) {
                MenuPaint.rect(g, sx, ladderY + 9, segW * Math.max(0, Math.min(1, p.progress())),
                        1.5F, -675282);
            }
        }
        MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, MenuPaint.inFont(p.ladderLine()),
                        (int) (textW / 0.7F)),
                x, ladderY + 13, hostile ? RED : -3287836, false, 0.7F);

        values(g, x, valuesY, textW);

        MenuPaint.text(g, f_96547_, MenuPaint.lit(p.tilesLabel().getString().toUpperCase(Locale.ROOT)),
                x, tilesY - 9, -6906192, false, 0.7F);
        // Ladder step 4, the top of the ladder, is what tile calls companion rank.
        boolean companion = p.ladder() == 4;
        for (Hit h : hits) {
            // Only "tile" options are drawn here, skipping buttons and other option groups.
            if (h.index() < 0 || !"tile".equals(ask.options().get(h.index()).group())) continue;
            tile(g, h, companion, hovered == h.index());
        }

        // The status line: waiting, a refusal, the hovered option's preview, or the hint.
        Component line;
        int ink;
        if (waiting) {
            line = MenuPaint.tr("gui.dmzsparking.choice.waiting");
            ink = -6906192;
        } else if (!refusal.getString().isEmpty()) {
            line = refusal;
            ink = RED;
        } else if (hovered >= 0) {
            line = ask.options().get(hovered).preview();
            ink = ask.options().get(hovered).available() ? -9508609 : RED;
        } else {
            line = p.hint();
            ink = colour(p.hint(), -9508609);
        }
        MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, MenuPaint.inFont(line), (int) (textW / 0.8F)),
                x, previewY + 1, ink, false, 0.8F);

        // Switch rows where there are any, otherwise the about and life columns.
        if (group("fight").isEmpty() && group("focus").isEmpty() && group("mentoring").isEmpty()) {
            aboutAndLife(g, x, p);
        } else {
            switches(g, x, hovered);
        }

        int footY = cardY + cardH - FOOT_H;
        MenuPaint.rule(g, x, footY, cardX + cardW - PAD, PLATE_RIM);
        for (Hit h : hits) {
            if (h.index() == -1) {
                button(g, h, MenuPaint.tr("gui.dmzsparking.person.close"), false, false,
                        hovered == -1);
            } else if (h.index() >= 0) {
                ChoiceNet.Shown o = ask.options().get(h.index());
                // Tiles and switches also have option boxes; only footer actions are drawn as
                // buttons here.
                if (!"foot".equals(o.group()) && !"danger".equals(o.group())) continue;
                // An unavailable action shows its reason after the label.
                Component text = o.available() ? label(h.index())
                        : MenuPaint.lit(label(h.index()).getString() + " - "
                                + o.sub().getString());
                button(g, h, text, "danger".equals(o.group()),
                        !o.available(), hovered == h.index());
            }
        }
    }

    private void tile(GuiGraphics g, Hit h, boolean companion, boolean hot) {
        ChoiceNet.Shown o = ask.options().get(h.index());
        // Below companion rank an active tile is the primary one; at companion rank it is running.
        boolean running = companion && o.active();
        // An inactive or unavailable tile is neither primary nor running and gets the plain card
        // fill.
        boolean primary = !companion && o.active() && o.available();
        MenuPaint.rect(g, h.x(), h.y(), h.w(), h.h(), primary
                ? (hot ? -618964 : -1148898)
                : running ? CHOSEN_FILL : CARD_FILL);
        MenuPaint.outline(g, h.x(), h.y(), h.w(), h.h(),
                primary ? -618964 : running ? -675282
                : hot && o.available() ? -669616 : CARD_RIM);

        Component label = label(h.index());
        float scale = f_96547_.m_92852_(label) * 1.3F <= h.w() - 18 ? 1.3F : 1F;
        // Width of the label plus, when unavailable, the 9 px padlock, so both are centred
        // together.
        float lw = f_96547_.m_92852_(label) * scale + (o.available() ? 0 : 9);
        float lx = h.x() + (h.w() - lw) / 2F;
        if (!o.available()) {
            lock(g, lx, h.y() + 6);
            lx += 9;
        }
        MenuPaint.text(g, f_96547_, label, lx, h.y() + 5,
                !o.available() ? -6906192 : running ? -675282 : -1250068,
                o.available(), scale);
        // The sub line, fitted and centred under the label.
        Component sub = MenuPaint.inFont(o.sub());
        FormattedCharSequence fitted = MenuPaint.fit(f_96547_, sub, (int) ((h.w() - 8) / 0.7F));
        // Centres on the clipped width: the natural width, capped at the room, then scaled by 0.7.
        float sw = Math.min(f_96547_.m_92852_(sub), (h.w() - 8) / 0.7F) * 0.7F;
        MenuPaint.text(g, f_96547_, fitted,
                h.x() + (h.w() - sw) / 2F, h.y() + 20,
                primary ? -6456 : running ? -675282 : -6906192, false, 0.7F);
    }

    /** A small padlock drawn on unavailable tiles. */
    private static void lock(GuiGraphics g, float x, float y) {
        MenuPaint.outline(g, x + 1.5F, y, 4, 4, -6906192);
        MenuPaint.rect(g, x, y + 3, 7, 5, -6906192);
    }

    private void switches(GuiGraphics g, float x, int hovered) {
        int y = lowerY;
        // Walks the groups in the same order and with the same y step as layoutPerson, so each
        // label row lines up with its boxes.
        for (String s : SWITCHES) {
            List<Integer> values = group(s);
            if (values.isEmpty()) continue;
            MenuPaint.text(g, f_96547_, MenuPaint.tr("gui.dmzsparking.person.switch." + s),
                    x, y + 3, -6906192, false, 0.8F);
            for (Hit h : hits) {
                if (!values.contains(h.index())) continue;
                ChoiceNet.Shown o = ask.options().get(h.index());
                boolean hot = hovered == h.index();
                MenuPaint.rect(g, h.x(), h.y(), h.w(), h.h(),
                        o.active() ? -675282 : hot ? -2144324540 : -2145903834);
                Component label = label(h.index());
                MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, label, (int) ((h.w() - 6) / 0.8F)),
                        h.x() + Math.max(3, (h.w() - f_96547_.m_92852_(label) * 0.8F) / 2F), h.y() + 3,
                        o.active() ? -15460834 : hot ? -669616 : -3287836, false, 0.8F);
            }
            y += SWITCH_H + 4;
        }
    }

    private void aboutAndLife(GuiGraphics g, float x, ChoiceNet.Person p) {
        // Two columns of half the text width each; an about row is a label at x and a value at x +
        // 52, and a life row puts its value at x + 38 of its column. Both read elements 0 and 1 of
        // each row.
        float half = textW / 2f;
        MenuPaint.text(g, f_96547_,
                p.word(5) != null ? MenuPaint.inFont(p.word(5)) : MenuPaint.tr("gui.dmzsparking.person.about"),
                x, lowerY, -6906192, false, 0.75F);
        for (int i = 0; i < p.about().size(); i++) {
            Component[] row = p.about().get(i);
            float y = lowerY + (i + 1) * LINE_H;
            MenuPaint.text(g, f_96547_, MenuPaint.lit(row[0].getString().toUpperCase(Locale.ROOT)),
                    x, y, -6906192, false, 0.75F);
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, MenuPaint.inFont(row[1]),
                            (int) ((half - 60) / 0.8F)),
                    x + 52, y, colour(row[1], -1250068), false, 0.8F);
        }

        float lx = x + half + 6;
        MenuPaint.text(g, f_96547_,
                p.word(6) != null ? MenuPaint.inFont(p.word(6)) : MenuPaint.tr("gui.dmzsparking.person.life"),
                lx, lowerY, -6906192, false, 0.75F);
        for (int i = 0; i < p.life().size(); i++) {
            Component[] row = p.life().get(i);
            float y = lowerY + (i + 1) * LINE_H;
            MenuPaint.text(g, f_96547_, MenuPaint.inFont(row[0]), lx, y, -6906192, false, 0.75F);
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, MenuPaint.inFont(row[1]),
                            (int) ((half - 50) / 0.8F)),
                    lx + 38, y, -3287836, false, 0.8F);
        }
    }

    // === input ===

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks are handled here, and none while an answer is in flight; other input
        // goes to the base screen.
        if (button != 0 || waiting) return super.m_6375_(mouseX, mouseY, button);
        for (Hit h : hits) {
            if (!h.in(mouseX, mouseY)) continue;
            // The click sound plays for any hit, including clicks that then do nothing.
            click();
            if (h.index() == -1) {
                m_7379_();
            } else if (h.index() == -2) {
                confirm();
            } else if (person()) {
                // On the person page a click acts at once.
                ChoiceNet.Shown o = ask.options().get(h.index());
                if (o.available()) {
                    chosen = h.index();
                    confirm();
                } else if (!o.active()) {
                    refusal = o.preview(); // an unavailable option shows why
                }
            } else {
                // A first click only picks the card and clears any refusal; a second click on the
                // same card confirms it.
                boolean again = h.index() == chosen; // the second click on the same card confirms
                chosen = h.index();
                refusal = Component.m_237119_();
                if (again) confirm();
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private static void click() {
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
    }

    private void confirm() {
        // The picked option must be available and no answer may be in flight. The pending ask must
        // also still be this screen's ask, so an answer never goes out under an id that a newer
        // ask has replaced.
        if (waiting || chosen < 0 || !ask.options().get(chosen).available()) return;
        if (current == null || current.id() != ask.id()) return;
        // Set before sending, so hover and clicks stop until the result clears it.
        waiting = true;
        refusal = Component.m_237119_();
        ChoiceNet.answer(ask.id(), chosen);
    }

    @Override
    public void m_7379_() {
        // The dismissal (answer -1) is sent only for this screen's own pending ask with no answer
        // in flight, and clearing current stops the tick handler from reopening it. While waiting,
        // closing keeps the ask, so a refusal can bring the card back.
        if (current != null && current.id() == ask.id() && !waiting) {
            // Tells the server the choice was dismissed.
            ChoiceNet.answer(ask.id(), -1);
            current = null;
        }
        Minecraft.m_91087_().m_91152_(parent);
    }
}
