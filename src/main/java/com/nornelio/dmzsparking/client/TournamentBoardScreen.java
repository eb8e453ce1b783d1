/*
 * Builds a tournament bracket from a server packet and repaints it every frame on a 960 by 540
 * virtual canvas that SelectorCanvas maps to the real window. The constructor turns the packet's
 * parallel lists into bouts and works out the column count from the highest round index. show
 * opens a board, while refresh swaps in a fresh one only while a board is already on screen, so a
 * closed board stays closed. Each frame paints the background, then the banner, then the bracket
 * columns with elbow lines joining each pair of bouts to their bout in the next round.
 */
package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.tournament.TournamentBoardS2CPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The tournament bracket, drawn round by round and replaced as the fights are decided.
 */
public class TournamentBoardScreen extends Screen {

    /**
     * Layout sizes in virtual canvas units, not pixels; the bracket fills the 356 units between
     * TREE_TOP and TREE_BOTTOM.
     */
    private static final float BANNER_HEIGHT = 52;
    private static final float BANNER_LEAN = 18;
    private static final float TREE_TOP = 96;
    private static final float TREE_BOTTOM = 452;
    private static final float MARGIN = 40;
    private static final float CARD_HEIGHT = 30;
    private static final float CARD_GAP = 6;
    private static final float CARD_LEAN = 6;

    /**
     * ARGB colours; the two night shades have alpha F0, so the world behind shows through faintly,
     * and LINE and SHEEN are half and barely opaque.
     */
    private static final int NIGHT_TOP = 0xF00A1024;
    private static final int NIGHT_BOTTOM = 0xF0060A16;
    private static final int ORANGE = 0xFFFF8A1E;
    private static final int ORANGE_DEEP = 0xFFC4520A;
    private static final int GOLD = 0xFFFFC93C;
    private static final int BLUE = 0xFF1B3A8C;
    private static final int BLUE_DEEP = 0xFF0C1B44;
    private static final int WHITE = 0xFFF4F4F4;
    private static final int PALE = 0xFF8FA0B8;
    private static final int DIM = 0xFF55637A;
    private static final int LINE = 0x808FA0B8;
    private static final int SHEEN = 0x18FFFFFF;

    /** One bracket match: its round, the two seats, and the winner once known. */
    private record Bout(int round, String left, String right, String winner) {
        /**
         * An empty winner counts as undecided, because the constructor pads missing winners with
         * an empty string.
         */
        boolean decided() { return winner != null && !winner.isEmpty(); }
        /** A seat left empty is a bye. */
        boolean bye() { return left.isEmpty() || right.isEmpty(); }
    }

    /**
     * Bouts keep packet order, and inRound keeps that order too, so it sets each column's
     * top-to-bottom order.
     */
    private final List<Bout> bouts = new ArrayList<>();
    private final String kind, phase;
    private final int round, rounds;
    private SelectorCanvas canvas;
    /**
     * Grows by 0.05 per drawn frame and drives the sine of the pulsing rim; it starts at zero
     * whenever refresh builds a new board.
     */
    private float pulse;

    private TournamentBoardScreen(TournamentBoardS2CPacket s) {
        super(Component.m_237113_("Tournament"));
        this.kind = s.kind();
        this.phase = s.phase();
        this.round = s.round();
        // Becomes one more than the highest round index: rounds 0, 0 and 1 give two columns.
        int most = 0;
        for (int i = 0; i < s.rounds().size(); i++) {
            int r = s.rounds().get(i);
            most = Math.max(most, r + 1);
            // A seat or winner missing from a shorter list becomes an empty string, so an empty
            // seat draws as a bye.
            bouts.add(new Bout(r,
                    i < s.lefts().size() ? s.lefts().get(i) : "",
                    i < s.rights().size() ? s.rights().get(i) : "",
                    i < s.winners().size() ? s.winners().get(i) : ""));
        }
        // At least one column, so drawTree never divides its width by zero.
        this.rounds = Math.max(1, most);
    }

    /** Opened by the packet. A payload with no rounds opens nothing. */
    public static void show(TournamentBoardS2CPacket s) {
        Minecraft mc = Minecraft.m_91087_();
        if (s.rounds().isEmpty()) return;
        mc.m_91152_(new TournamentBoardScreen(s));
    }

    /** Replaces a board that is already open with the new state; does nothing otherwise. */
    public static void refresh(TournamentBoardS2CPacket s) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof TournamentBoardScreen && !s.rounds().isEmpty()) {
            mc.m_91152_(new TournamentBoardScreen(s));
        }
    }

    @Override
    protected void m_7856_() {
        // The canvas takes the screen's current width and height each time the screen is set up,
        // and drawing waits for it.
        this.canvas = new SelectorCanvas(f_96543_, f_96544_);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Bouts of one round. */
    private List<Bout> inRound(int r) {
        List<Bout> out = new ArrayList<>();
        for (Bout b : bouts) if (b.round() == r) out.add(b);
        return out;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        if (canvas == null) return;
        pulse += 0.05f;
        canvas.gradient(g, 0, 0, 960, 540, NIGHT_TOP, NIGHT_BOTTOM);
        drawBanner(g);
        drawTree(g);
        text(g, "Esc to close. The board follows the fights on its own.", 480,
                TREE_BOTTOM + 44, DIM, true);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void drawBanner(GuiGraphics g) {
        canvas.gradient(g, 0, 0, 960, BANNER_HEIGHT, BLUE, BLUE_DEEP);
        canvas.speedLines(g, 0, 0, 960, BANNER_HEIGHT, SHEEN);
        canvas.slant(g, MARGIN - 20, 8, 380, 34, BANNER_LEAN, ORANGE, ORANGE_DEEP);
        canvas.bar(g, 0, BANNER_HEIGHT - 3, 960, 3, GOLD);

        text(g, "TOURNAMENT_OF_POWER".equals(kind) ? "TOURNAMENT OF POWER" : "WORLD MARTIAL ARTS TOURNAMENT",
                MARGIN + 4, 20, 0xFF201000, false);
        String where = "DONE".equals(phase) ? "OVER" : "ROUND " + (round + 1) + " OF " + rounds;
        textRight(g, where, 932, 20, GOLD);
    }

    private void drawTree(GuiGraphics g) {
        // Each column gets an equal share of the 880 units inside the margins: three rounds give
        // about 293 each, cards use all but 18 of that, and the elbow lines fill the rest.
        float width = (960 - MARGIN * 2) / rounds;
        for (int r = 0; r < rounds; r++) {
            List<Bout> rowed = inRound(r);
            float x = MARGIN + r * width;
            // A round's bouts split the tree height evenly: four bouts give 89-unit slots, the
            // first centred at 140.5.
            float slot = (TREE_BOTTOM - TREE_TOP) / Math.max(1, rowed.size());
            // Column title, gold for the round being fought.
            text(g, r == rounds - 1 ? "FINAL" : "ROUND " + (r + 1), x + width / 2 - 6, TREE_TOP - 22,
                    r == round ? GOLD : DIM, true);
            for (int i = 0; i < rowed.size(); i++) {
                float mid = TREE_TOP + slot * i + slot / 2;
                drawBout(g, rowed.get(i), x, width - 18, mid, r == round);
                // Elbow into the next round, where each pair of bouts meets.
                if (r + 1 < rounds) {
                    List<Bout> next = inRound(r + 1);
                    float nextSlot = (TREE_BOTTOM - TREE_TOP) / Math.max(1, next.size());
                    // Integer halving pairs bouts into the next round: bouts 0 and 1 feed bout 0,
                    // bouts 2 and 3 feed bout 1.
                    float nextMid = TREE_TOP + nextSlot * (i / 2) + nextSlot / 2;
                    float out = x + width - 18;
                    canvas.bar(g, out, mid - 1, 10, 2, LINE);
                    // The vertical leg runs from the higher midpoint to the lower one, and the
                    // extra 2 covers the line's thickness.
                    canvas.bar(g, out + 9, Math.min(mid, nextMid), 2, Math.abs(nextMid - mid) + 2, LINE);
                    canvas.bar(g, out + 9, nextMid - 1, 9, 2, LINE);
                }
            }
        }
    }

    /** Two slanted cards for one bout, stacked around the given middle. */
    private void drawBout(GuiGraphics g, Bout bout, float x, float width, float mid, boolean current) {
        // The top card ends half a gap above the midpoint and the bottom card starts half a gap
        // below, so the pair is centred on it: a midpoint of 140.5 gives a top of 107.5.
        float top = mid - CARD_HEIGHT - CARD_GAP / 2;
        drawSide(g, bout.left(), bout, x, width, top, current);
        drawSide(g, bout.right(), bout, x, width, top + CARD_HEIGHT + CARD_GAP, current);
    }

    private void drawSide(GuiGraphics g, String who, Bout bout, float x, float width, float top,
            boolean current) {
        boolean empty = who == null || who.isEmpty();
        boolean won = !empty && who.equals(bout.winner());
        // Only a seat in a decided bout that holds someone other than the winner is shown as
        // knocked out.
        boolean dropped = bout.decided() && !empty && !won;

        // Face colour by priority: winner gold, loser dark, empty seat darker, otherwise blue.
        int face = won ? GOLD : dropped ? NIGHT_TOP : (empty ? NIGHT_BOTTOM : BLUE);
        int under = won ? ORANGE_DEEP : dropped ? NIGHT_BOTTOM : BLUE_DEEP;
        canvas.slant(g, x, top, width, CARD_HEIGHT, CARD_LEAN, face, under);
        if (won) canvas.speedLines(g, x, top, width, CARD_HEIGHT, SHEEN);

        // Undecided bouts of the current round get a pulsing rim; everything else a quiet one.
        if (current && !bout.decided() && !bout.bye()) {
            // Swings between 0 and 1, so the rim alpha below runs from 64 to 224 over the gold
            // colour.
            float a = 0.5f + 0.5f * (float) Math.sin(pulse);
            int rim = ((int) (64 + 160 * a) << 24) | 0xFFC93C;
            canvas.outline(g, x, top, width, CARD_HEIGHT, rim);
        } else {
            canvas.outline(g, x, top, width, CARD_HEIGHT, won ? GOLD : 0x30FFFFFF);
        }

        float textY = canvas.middleOf(top, CARD_HEIGHT, 9);
        // The offset moves the name sideways with the card's lean at the text's height, keeping it
        // inside the slanted shape.
        float back = canvas.leanShift(top, CARD_HEIGHT, CARD_LEAN, textY, 9);
        String name = empty ? (bout.bye() ? "bye" : "\u2014") : clip(who, width - 24);
        text(g, name, x + 12 + back, textY, won ? 0xFF201000 : (dropped ? DIM : WHITE), false);
        if (won) textRight(g, "WON", x + width - 10, textY, 0xFF402000);
    }

    /** Trims a name to fit the card, marking a cut with a dot. */
    private String clip(String name, float roomPx) {
        String out = name;
        // Drops one character per pass while the measured width is too wide, stopping at two
        // characters even if that is still too wide.
        while (canvas.textRoom(f_96547_.m_92852_(SelectorCanvas.styled(out))) > roomPx && out.length() > 2) {
            out = out.substring(0, out.length() - 1);
        }
        return out.equals(name) ? out : out + ".";
    }

    private void text(GuiGraphics g, String s, float x, float y, int color, boolean center) {
        if (s == null || s.isEmpty()) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(canvas.x(x), canvas.y(y), 0);
        g.m_280168_().m_85841_(canvas.textScale(), canvas.textScale(), 1f);
        Component line = SelectorCanvas.styled(s);
        // The half-width shift happens after scaling, so it is in font units and centres the line
        // on x.
        g.m_280614_(f_96547_, line, center ? -f_96547_.m_92852_(line) / 2 : 0, 0, color, true);
        g.m_280168_().m_85849_();
    }

    private void textRight(GuiGraphics g, String s, float virtualX, float y, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(canvas.x(virtualX), canvas.y(y), 0);
        g.m_280168_().m_85841_(canvas.textScale(), canvas.textScale(), 1f);
        Component line = SelectorCanvas.styled(s);
        // Shifting by the full width makes the line end at the given x.
        g.m_280614_(f_96547_, line, -f_96547_.m_92852_(line), 0, color, true);
        g.m_280168_().m_85849_();
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // The chat key opens chat straight from the board.
        if (f_96541_ != null && f_96541_.f_91066_.f_92098_.m_90832_(key, scan)) {
            f_96541_.m_91152_(new ChatScreen(""));
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }
}
