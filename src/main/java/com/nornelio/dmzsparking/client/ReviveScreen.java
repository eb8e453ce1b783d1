/*
 * Lists the people a server offer allows to be revived, previews the picked one, and lets the
 * player confirm, unpick or put off the choice. receive routes every offer: a closed offer shuts
 * an open page, an open offer refreshes it, keeping the pick by row key, and otherwise opens a new
 * page. Confirm sends the picked key with the offer token, then locks the list and the buttons
 * until the next offer arrives or 100 ticks pass. Closing the page sends a "later" message unless
 * the closed flag is set. Painting, clicks and scrolling share one list geometry: six 20px rows
 * from listTop, shifted by scroll.
 */
package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.living.ReviveNet;
import com.nornelio.dmzsparking.living.ReviveOfferS2C;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The revive page: the people who can be brought back, a preview of the picked one, and
 * confirm / back / later buttons. Answers with one click and closes when the server closes the offer.
 */
public final class ReviveScreen extends Screen {

    private static final int W = 320;
    private static final int H = 200;
    private static final int PAD = 8;
    private static final int LIST_W = 130;
    private static final int ROW_H = 20;
    private static final int BUTTON_H = 16;

    // Panel and row colours
    private static final int PANEL = 0xE0101424;
    private static final int ROW = 0xC01A2036;
    private static final int ROW_HOT = 0xE02A3252;
    private static final int ROW_PICKED = 0xF0281E0E;

    /**
     * Text colours are plain RGB with no alpha byte.
     */
    private static final int GOLD = 0xFFD27A;
    private static final int GREY = 0xA0A0A0;
    private static final int RED = 0xFF6060;

    /** Ticks to wait for the server's reply before the buttons give ground again. */
    private static final int ANSWER_TICKS = 100;

    private ReviveOfferS2C offer;
    /**
     * -1 means nothing is picked; otherwise it indexes offer.rows(). scroll is the index of the
     * first visible row.
     */
    private int picked = -1;
    private int scroll;
    /**
     * Ticks left before an unanswered confirm unlocks; 0 means nothing is pending.
     */
    private int waiting;
    private boolean closedByServer;

    private Button confirm;
    private Button back;

    private ReviveScreen(ReviveOfferS2C offer) {
        super(Component.m_237115_("gui.dmzsparking.revive.title"));
        this.offer = offer;
    }

    /** Opens, refreshes or closes the page for an offer from the server. */
    public static void receive(ReviveOfferS2C offer) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof ReviveScreen open) {
            // A closed offer shuts the open page instead of refreshing it.
            if (offer.closed()) {
                open.closedByServer = true;
                mc.m_91152_(null);
            } else {
                open.refresh(offer);
            }
            return;
        }
        if (!offer.closed()) {
            mc.m_91152_(new ReviveScreen(offer));
        }
        // A close with no page open has nothing to do.
    }

    private void refresh(ReviveOfferS2C next) {
        // Keep the pick across a refresh when it is still a choice, so a row appearing above the
        // one you read does not move the preview out from under your cursor.
        String key = picked >= 0 && picked < offer.rows().size()
                ? offer.rows().get(picked).key() : null;
        this.offer = next;
        this.picked = -1;
        // A new offer counts as the server's answer, so any pending wait ends here.
        this.waiting = 0;
        if (key != null) {
            for (int i = 0; i < next.rows().size(); i++) {
                if (next.rows().get(i).key().equals(key)) {
                    this.picked = i;
                }
            }
        }
        // Clamps scroll to the new row count. Example: with 8 rows and 6 visible the most is 2; if
        // the rows drop to 5, scroll becomes 0.
        this.scroll = Math.max(0, Math.min(scroll, Math.max(0, next.rows().size() - visibleRows())));
        updateButtons();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // --- layout ---

    private int left() {
        return (f_96543_ - W) / 2;
    }

    private int top() {
        return (f_96544_ - H) / 2;
    }

    private int listTop() {
        // The list starts below the title at PAD and the wishes line at PAD + 11, that is top +
        // 32.
        return top() + PAD + 9 + 15;
    }

    private int visibleRows() {
        return 6;
    }

    @Override
    protected void m_7856_() {
        // Three 96px buttons share the bottom row with PAD between them, at x offsets 8, 112 and
        // 216. The last one ends at 312, which is W - PAD.
        int y = top() + H - PAD - BUTTON_H;
        int bw = 96;
        this.confirm = m_142416_(Button.m_253074_(
                Component.m_237115_("gui.dmzsparking.revive.confirm"), b -> confirm())
                .m_252987_(left() + PAD, y, bw, BUTTON_H).m_253136_());
        this.back = m_142416_(Button.m_253074_(
                Component.m_237115_("gui.dmzsparking.revive.back"), b -> {
                    // Back only clears the pick and leaves the page open.
                    picked = -1;
                    updateButtons();
                })
                .m_252987_(left() + PAD * 2 + bw, y, bw, BUTTON_H).m_253136_());
        m_142416_(Button.m_253074_(
                Component.m_237115_("gui.dmzsparking.revive.later"), b -> m_7379_())
                .m_252987_(left() + PAD * 3 + bw * 2, y, bw, BUTTON_H).m_253136_());
        updateButtons();
    }

    private ReviveOfferS2C.Row pickedRow() {
        return picked >= 0 && picked < offer.rows().size() ? offer.rows().get(picked) : null;
    }

    private void updateButtons() {
        // The buttons exist only after setup, so an earlier call has nothing to update.
        if (confirm == null) {
            return;
        }
        ReviveOfferS2C.Row row = pickedRow();
        // Confirm needs an allowed pick and no pending answer; back needs only a pick and no
        // pending answer.
        confirm.f_93623_ = row != null && row.allowed() && waiting == 0;
        back.f_93623_ = row != null && waiting == 0;
    }

    private void confirm() {
        ReviveOfferS2C.Row row = pickedRow();
        // Checks the same conditions as the button state again before sending.
        if (row == null || !row.allowed() || waiting > 0) {
            return;
        }
        ReviveNet.choose(offer.token(), row.key());
        // Starts the lock that tick or refresh will release.
        waiting = ANSWER_TICKS;
        updateButtons();
    }

    // --- loop ---

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Counts down only while waiting, and re-enables the buttons on the tick the count reaches
        // zero.
        if (waiting > 0 && --waiting == 0) {
            updateButtons();   // no answer in time: the choice is yours again
        }
    }

    @Override
    public void m_7379_() {
        // Closing the page tells the server, unless the server already closed the offer itself.
        if (!closedByServer) {
            ReviveNet.later(offer.token());
        }
        super.m_7379_();
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        int x = left() + PAD;
        int y = listTop();
        // Clicks on the list are ignored while an answer is pending.
        if (button == 0 && mx >= x && mx < x + LIST_W && my >= y && waiting == 0) {
            // The row comes from the offset below the list top plus scroll. Example: 45px down
            // with scroll 1 gives 45 / 20 = 2, then 3. Rows past the six visible slots or past the
            // row count are rejected.
            int i = (int) ((my - y) / ROW_H) + scroll;
            if (my < y + visibleRows() * ROW_H && i >= 0 && i < offer.rows().size()) {
                picked = i;
                updateButtons();
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Each wheel step moves one row by the sign of delta, with positive moving up, and the
        // result is clamped to 0..rows-6. The event is always consumed.
        int most = Math.max(0, offer.rows().size() - visibleRows());
        scroll = Math.max(0, Math.min(most, scroll - (int) Math.signum(delta)));
        return true;
    }

    // --- painting ---

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        int x0 = left();
        int y0 = top();
        g.m_280509_(x0, y0, x0 + W, y0 + H, PANEL);

        // The title band: the title, then the wishes kept per dragon.
        g.m_280430_(this.f_96547_, this.f_96539_, x0 + PAD, y0 + PAD, GOLD);
        g.m_280430_(this.f_96547_, wishesLine(), x0 + PAD, y0 + PAD + 11, GREY);

        // --- the people ---
        List<ReviveOfferS2C.Row> rows = offer.rows();
        int lx = x0 + PAD;
        int ly = listTop();
        // An empty offer shows the wrapped "nobody" message across the full width and draws no
        // preview.
        if (rows.isEmpty()) {
            int y = ly;
            for (FormattedCharSequence line : this.f_96547_.m_92923_(
                    Component.m_237115_("gui.dmzsparking.revive.nobody"), W - PAD * 2)) {
                g.m_280648_(this.f_96547_, line, lx, y, GREY);
                y += 10;
            }
        } else {
            for (int v = 0; v < visibleRows() && v + scroll < rows.size(); v++) {
                int i = v + scroll;
                ReviveOfferS2C.Row row = rows.get(i);
                int ry = ly + v * ROW_H;
                // The hover zone skips the 2px gap under each row; the picked colour takes
                // precedence over the hover colour.
                boolean hot = mx >= lx && mx < lx + LIST_W && my >= ry && my < ry + ROW_H - 2;
                g.m_280509_(lx, ry, lx + LIST_W, ry + ROW_H - 2,
                        i == picked ? ROW_PICKED : hot ? ROW_HOT : ROW);
                MenuPaint.plain(g, this.f_96547_, Component.m_237115_(row.nameKey()).getString(),
                        LIST_W - 6, lx + 3, ry + 2, row.allowed() ? 0xFFFFFF : GREY, false);
                g.m_280430_(this.f_96547_, Component.m_237110_(
                        "gui.dmzsparking.revive.row_day", row.day()), lx + 3, ry + 10, GREY);
            }
            // The preview column starts PAD right of the list and is 320 - 24 - 130 = 166px wide.
            renderPreview(g, x0 + PAD * 2 + LIST_W, ly, W - PAD * 3 - LIST_W);
        }

        if (!offer.note().isEmpty()) {
            // The note sits 11px above the buttons, in red, trimmed to the inner width.
            int y = y0 + H - PAD - BUTTON_H - 11;
            MenuPaint.plain(g, this.f_96547_, offer.note(), W - PAD * 2, x0 + PAD, y, RED, false);
        }

        super.m_88315_(g, mx, my, partial);
    }

    private Component wishesLine() {
        // The map counts repeats and keeps the order in which dragon ids first appear, so [a, b,
        // a] yields "A 2, B 1".
        Map<String, Integer> count = new LinkedHashMap<>();
        for (String dragon : offer.dragons()) {
            count.merge(dragon, 1, Integer::sum);
        }
        List<String> parts = new ArrayList<>();
        count.forEach((dragon, n) -> parts.add(dragonName(dragon) + " " + n));
        return Component.m_237110_("gui.dmzsparking.revive.kept_line", String.join(", ", parts));
    }

    private static String dragonName(String id) {
        StringBuilder out = new StringBuilder();
        // Splits on underscores, capitalises each word and joins the words with spaces; the empty
        // pieces left by doubled or edge underscores are skipped, so "big__red" gives "Big Red".
        for (String word : id.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            out.append(out.length() == 0 ? "" : " ")
                    .append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return out.toString();
    }

    /** Details of the picked row, or a hint to pick one. */
    private void renderPreview(GuiGraphics g, int x, int y, int w) {
        // With no pick, the column shows a wrapped hint instead.
        ReviveOfferS2C.Row row = pickedRow();
        if (row == null) {
            for (FormattedCharSequence line : this.f_96547_.m_92923_(
                    Component.m_237115_("gui.dmzsparking.revive.pick"), w)) {
                g.m_280648_(this.f_96547_, line, x, y, GREY);
                y += 10;
            }
            return;
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_(row.nameKey())
                .m_130944_(ChatFormatting.WHITE, ChatFormatting.BOLD));
        lines.add(Component.m_237115_("gui.dmzsparking.revive.power"));
        lines.add(Component.m_237110_("gui.dmzsparking.revive.died", row.day(), row.cause()));
        // The "by" line appears only when the row names someone; the allowed or refused line is
        // coloured green or red.
        if (!row.by().isEmpty()) {
            lines.add(Component.m_237110_("gui.dmzsparking.revive.by", row.by()));
        }
        lines.add(Component.m_237110_("gui.dmzsparking.revive.where", row.x(), row.y(), row.z()));
        lines.add(row.allowed()
                ? Component.m_237115_("gui.dmzsparking.revive.allowed").m_130940_(ChatFormatting.GREEN)
                : Component.m_237110_("gui.dmzsparking.revive.refused", row.why())
                        .m_130940_(ChatFormatting.RED));
        lines.add(Component.m_237115_("gui.dmzsparking.revive.same_person")
                .m_130940_(ChatFormatting.GRAY));
        // Each entry wraps to the column width at 10px per line, with 1px more between entries.
        for (Component c : lines) {
            for (FormattedCharSequence line : this.f_96547_.m_92923_(c, w)) {
                g.m_280648_(this.f_96547_, line, x, y, 0xDDDDDD);
                y += 10;
            }
            y += 1;
        }
    }
}
