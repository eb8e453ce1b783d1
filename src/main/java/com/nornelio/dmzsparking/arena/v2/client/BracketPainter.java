/*
 * Lays out a tournament as one column per round, each column showing one page of at most eight
 * pairings. roundsOf derives the column count from the size of the first round. draw walks the
 * rounds, takes the slice of pairings for the requested page, spaces the rows to fit the height,
 * and highlights the pairing named by the view's current marker. It passes each side of a pairing
 * to line, which picks that name's colour.
 */
package com.nornelio.dmzsparking.arena.v2.client;

import com.nornelio.dmzsparking.arena.v2.tournament.TournamentView;
import com.nornelio.dmzsparking.client.menu.MenuPaint;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Draws a tournament as rounds left to right, paging through pairings that do not fit. */
final class BracketPainter {
    /**
     * Page size shared by every column, so one page index selects the same slice in every round.
     */
    static final int PAIRINGS_PER_PAGE = 8;
    private static final int ORANGE = 0xFFE67820;

    private BracketPainter() {}

    /**
     * Doubles the first round's pairing count to get the entrant count, then counts halvings down
     * to one. For example, 4 pairings give 8 entrants, then 4, 2, 1, which is 3 rounds; 3 pairings
     * give 6, 3, 1, which is 2 rounds. At least one round must be present.
     */
    static int roundsOf(TournamentView view) {
        int size = view.rounds().get(0).size() * 2;
        int rounds = 0;
        while (size > 1) {
            size /= 2;
            rounds++;
        }
        return rounds;
    }

    static void draw(GuiGraphics g, Font font, TournamentView view,
                     int left, int top, int width, int height, int page) {
        int rounds = roundsOf(view);
        // An empty first round yields 0 rounds, and the floor of 1 keeps the width division
        // defined.
        int columns = Math.max(1, rounds);
        int columnWidth = width / columns;
        // The current marker is read as "round/index", and an empty marker means no pairing is
        // live.
        String[] current = view.current().isEmpty() ? new String[0] : view.current().split("/");

        for (int r = 0; r < view.rounds().size() && r < columns; r++) {
            List<TournamentView.PairingView> pairings = view.rounds().get(r);
            int x = left + r * columnWidth;
            // from is clamped so that a page past the end of a short round gives an empty slice
            // rather than a bad index.
            int from = Math.min(pairings.size(), page * PAIRINGS_PER_PAGE);
            int to = Math.min(pairings.size(), from + PAIRINGS_PER_PAGE);
            int shown = to - from;
            // Row pitch is the height shared among the shown rows, held between 20 and 38 pixels;
            // a height of 200 with 8 rows gives 25.
            int spacing = Math.max(20, Math.min(38, height / Math.max(1, shown)));

            for (int i = from; i < to; i++) {
                TournamentView.PairingView pairing = pairings.get(i);
                int y = top + (i - from) * spacing;
                // A marker that does not split into exactly two parts never matches any pairing.
                boolean live = current.length == 2
                        && Integer.parseInt(current[0]) == r
                        && Integer.parseInt(current[1]) == i;
                if (live) {
                    g.m_280509_(x, y - 1, x + columnWidth - 3, y + 19, ORANGE);
                }
                line(g, font, view, pairing.a(), pairing.winner(), x + 1, y, columnWidth - 5, live, top - 1);
                line(g, font, view, pairing.b(), pairing.winner(), x + 1, y + 9, columnWidth - 5, live, top - 1);
            }

            // Pairings after this page are summarised as "+n" under the last shown row.
            if (pairings.size() > to) {
                g.m_280488_(font, "+" + (pairings.size() - to), x + 1, top + shown * spacing, 0xFF96A0B8);
            }
        }
    }

    private static void line(GuiGraphics g, Font font, TournamentView view,
                             int slot, int winner, int x, int y, int width,
                             boolean live, int topCut) {
        // Names that would sit above the area's top edge are skipped rather than drawn outside it.
        if (y < topCut) {
            return;
        }
        String text = slot == -1 ? "-" : view.nameOf(slot);
        // A live pairing, or a winner value of -2, shows both names light; otherwise the matching
        // slot is gold and the other grey.
        int colour = live ? 0xFFECECEC
                : winner == -2 ? 0xFFECECEC
                : winner == slot ? 0xFFF5C850 : 0xFF96A0B8;
        MenuPaint.plain(g, font, text, width, x, y, colour, false);
    }
}
