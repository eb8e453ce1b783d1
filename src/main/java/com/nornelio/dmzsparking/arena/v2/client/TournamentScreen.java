/*
 * Shows one tournament from the latest status in V2ClientState: an entrants list on the left, the
 * bracket drawn by BracketPainter on the right, a line about the player's own standing, and one
 * action button picked by phase and entry state. m_7856_ snapshots the status into shown, picks an
 * opening page once, clamps the page and adds buttons. m_86600_ calls m_232761_ whenever
 * V2ClientState.last() is no longer that same object, so the buttons follow new statuses. m_88315_
 * reads the latest status itself on each call, and one page index drives both the entrant slice
 * and the bracket.
 */
package com.nornelio.dmzsparking.arena.v2.client;

import com.nornelio.dmzsparking.arena.v2.TenkaichiRoster;
import com.nornelio.dmzsparking.arena.v2.net.ActionC2SPacket;
import com.nornelio.dmzsparking.arena.v2.net.StatusS2CPacket;
import com.nornelio.dmzsparking.arena.v2.net.V2Network;
import com.nornelio.dmzsparking.arena.v2.tournament.TournamentView;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The tournament field: the entrants alongside the bracket tree, the
 * sign-up button, and withdraw once in - a withdrawal while still in forfeits
 * the remaining pairings. Both sides of the draw are paged, because a single
 * bracket can hold far more lines than the box does.
 */
public final class TournamentScreen extends Screen {

    /**
     * Panel size; left() and top() subtract half of each from half of f_96543_ and f_96544_, and
     * every widget and text position below is an offset from that corner.
     */
    private static final int WIDTH = 345;
    private static final int HEIGHT = 273;

    /** Entrant rows per page. */
    private static final int ENTRANTS_PER_PAGE = 13;
    /** Pairings per round column per page. */
    private static final int PAIRINGS_PER_PAGE = 8;

    /**
     * Passed on only to ModeScreen.open when Back is pressed.
     */
    private final List<TenkaichiRoster.Era> eras;
    /**
     * The status the current buttons were built from; m_86600_ compares it by reference, so a new
     * packet object triggers a rebuild even if its contents are equal.
     */
    private StatusS2CPacket shown;
    /** Which page of both sides is on screen now. */
    private int page;
    /** Whether the opening page has already been picked from the tournament's state. */
    private boolean pageChosen;

    private TournamentScreen(List<TenkaichiRoster.Era> eras) {
        super(Component.m_237113_("Tournament"));
        this.eras = eras;
    }

    /**
     * Each call builds a new screen, so pageChosen starts false and the opening page is picked
     * again from the tournament's state.
     */
    public static void open(List<TenkaichiRoster.Era> eras) {
        Minecraft.m_91087_().m_91152_(new TournamentScreen(eras));
    }

    private int left() { return this.f_96543_ / 2 - WIDTH / 2; }

    private int top() { return this.f_96544_ / 2 - HEIGHT / 2; }

    private static TournamentView view(StatusS2CPacket status) { return status.tournament(); }

    @Override
    protected void m_7856_() {
        int x = left();
        int y = top();
        // Taken before any button is built, so the check in m_86600_ compares against exactly the
        // status these buttons reflect.
        this.shown = V2ClientState.last();
        TournamentView v = view(this.shown);
        int pages = pages(v);
        // pageChosen stays false while there is no tournament, so the first status that has one
        // picks the page; later rebuilds keep whatever page the player turned to.
        if (!this.pageChosen && v != null) {
            this.page = pageOf(v);
            this.pageChosen = true;
        }
        // Clamps into 0..pages-1, which works because pages() is at least 1; e.g. on page 2 when a
        // new status needs only 2 pages, the page drops to 1.
        this.page = Math.max(0, Math.min(pages - 1, this.page));
        if (pages > 1) {
            int x0 = left();
            int y0 = top();
            // Page controls - paging is a view, it changes no state.
            this.m_142416_(new V4Button(x0 + 8, y0 + 232, 26, 17, Component.m_237113_("<"),
                    () -> turnPage(-1), () -> false, () -> this.page <= 0));
            // Dead on the last page, as the previous-page button is on the first, so turnPage
            // itself needs no bound check; neither arrow is ever drawn selected.
            this.m_142416_(new V4Button(x0 + 140, y0 + 232, 26, 17, Component.m_237113_(">"),
                    () -> turnPage(1), () -> false, () -> this.page >= pages - 1));
        }

        // A negative mySlot means the player has no slot; out also needs the entrant for that
        // slot, which may come back null.
        boolean entered = v != null && v.mySlot() >= 0;
        boolean out = entered && v.entrant(v.mySlot()) != null && v.entrant(v.mySlot()).out();
        String phase = v == null ? "" : v.phase();

        // Both suppliers are true, but V4Button checks dead first, so this draws in the dead look
        // and pressing does nothing.
        if (v == null) {
            this.m_142416_(new V4Button(x + 177, y + 233, 163, 16, Component.m_237113_("No tournament"),
                    () -> {}, () -> true, () -> true));
        } else if ("SIGNUP".equals(phase)) {
            // During sign-up an entered player can withdraw freely; the short constructor makes
            // this button never selected and never dead.
            if (entered) {
                this.m_142416_(new V4Button(x + 177, y + 233, 163, 16, Component.m_237113_("Withdraw"),
                        () -> V2Network.sendToServer(ActionC2SPacket.tournamentWithdraw())));
            } else {
                // Sign up passes chosen as always true, so it draws with the selected orange face.
                this.m_142416_(new V4Button(x + 177, y + 233, 163, 16, Component.m_237113_("Sign up"),
                        () -> V2Network.sendToServer(ActionC2SPacket.tournamentSignup()), () -> true, () -> false));
            }
        } else if (entered && !out && !"DONE".equals(phase)) {
            // After sign-up, withdrawing is offered only to a player still in while the phase is
            // not DONE, with a forfeit tooltip; every other case falls to the dead Entries closed
            // button.
            this.m_142416_(new V4Button(x + 177, y + 233, 163, 16, Component.m_237113_("Withdraw"),
                    () -> V2Network.sendToServer(ActionC2SPacket.tournamentWithdraw()))
                    .tip(Component.m_237113_("Leaving now forfeits your remaining pairings")));
        } else {
            this.m_142416_(new V4Button(x + 177, y + 233, 163, 16, Component.m_237113_("Entries closed"),
                    () -> {}, () -> false, () -> true));
        }

        this.m_142416_(new V4Button(x + 177, y + 252, 163, 14, Component.m_237113_("Back"),
                () -> ModeScreen.open(this.eras)));
    }

    /**
     * Changes only the local page, then calls m_232761_, which m_86600_ also uses to rebuild; the
     * bounds rely on the arrows being dead at either end and on the clamp in m_7856_.
     */
    private void turnPage(int by) {
        this.page += by;
        this.m_232761_();
    }

    /** How many pages the busier of the two sides needs. */
    private static int pages(TournamentView v) {
        // No tournament still counts as one page. Each side rounds up: 27 entrants need (27+12)/13
        // = 3 pages, a round of 9 pairings needs (9+7)/8 = 2, so the answer is 3.
        if (v == null) return 1;
        int need = (v.entrants().size() + ENTRANTS_PER_PAGE - 1) / ENTRANTS_PER_PAGE;
        for (List<TournamentView.PairingView> round : v.rounds()) {
            need = Math.max(need, (round.size() + PAIRINGS_PER_PAGE - 1) / PAIRINGS_PER_PAGE);
        }
        // No entrants and no rounds give 0, raised to 1 so the clamp's pages - 1 never goes
        // negative.
        return Math.max(1, need);
    }

    /**
     * The page holding your undecided pairing in the latest round, else the
     * page of the current pairing, else the page with your entry.
     */
    private static int pageOf(TournamentView v) {
        // Only the latest round is searched for your open pairing.
        if (!v.rounds().isEmpty()) {
            List<TournamentView.PairingView> last = v.rounds().get(v.rounds().size() - 1);
            for (int i = 0; i < last.size(); i++) {
                TournamentView.PairingView p = last.get(i);
                // -2: the pairing has no winner yet
                if (v.mySlot() >= 0 && p.winner() == -2
                        && (p.a() == v.mySlot() || p.b() == v.mySlot())) {
                    // A pairing's index maps straight to its page, e.g. pairing 10 is on page 10/8
                    // = 1.
                    return i / PAIRINGS_PER_PAGE;
                }
            }
            // current is split on a slash and used only when it has exactly two parts; the second
            // part is taken as a pairing index, e.g. 2/17 gives page 17/8 = 2.
            String[] current = v.current().isEmpty() ? new String[0] : v.current().split("/");
            if (current.length == 2) return Integer.parseInt(current[1]) / PAIRINGS_PER_PAGE;
        }
        // The page comes from the entry's position in the entrants list, not its slot number, e.g.
        // position 14 is on page 14/13 = 1.
        if (v.mySlot() >= 0) {
            for (int i = 0; i < v.entrants().size(); i++) {
                if (v.entrants().get(i).slot() == v.mySlot()) return i / ENTRANTS_PER_PAGE;
            }
        }
        return 0;
    }

    @Override
    public void m_86600_() {
        // Rebuild whenever a new status has arrived since the last build.
        if (this.shown != V2ClientState.last()) this.m_232761_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        int x = left();
        int y = top();
        // Drawing reads the latest status rather than shown, so the text can be newer than the
        // buttons until m_86600_ next runs.
        StatusS2CPacket status = V2ClientState.last();
        TournamentView v = view(status);
        V4Panel.draw(g, this.f_96547_, x, y, WIDTH, HEIGHT, this.f_96539_);

        if (v == null) {
            g.m_280137_(this.f_96547_, "No tournament is open.",
                    x + WIDTH / 2, y + 120, V4Panel.DIM);
            g.m_280137_(this.f_96547_, "An operator opens one at the arena.",
                    x + WIDTH / 2, y + 132, V4Panel.DIM);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        // The entrants - the left half of the field.
        g.m_280137_(this.f_96547_, "Entrants  " + v.entrants().size(), x + 88, y + 30, V4Panel.GOLD);
        // The page label sits between the two arrows and appears only when there is more than one
        // page.
        int pages = pages(v);
        if (pages > 1) {
            g.m_280137_(this.f_96547_, "Page " + (this.page + 1) + " / " + pages,
                    x + 87, y + 237, V4Panel.DIM);
        }
        int row = 0;
        // Skips the entrants of earlier pages, then draws up to 13 rows, 12 pixels apart; page 1
        // shows list positions 13 to 25.
        int skip = this.page * ENTRANTS_PER_PAGE;
        for (TournamentView.Entrant e : v.entrants()) {
            if (skip-- > 0) continue;
            if (row >= ENTRANTS_PER_PAGE) break;
            // Out takes precedence over your own gold, so your entry dims once you are out.
            int colour = e.out() ? V4Panel.DIM
                    : e.slot() == v.mySlot() ? V4Panel.GOLD
                    : V4Panel.TEXT;
            String tag = e.cpu() ? " CPU" : "";
            String state = e.out() ? "  out" : "";
            // The name is clipped to 160 less the suffix width and 4 pixels before the suffix is
            // appended, so the CPU and out tags stay whole.
            String line = this.f_96547_.m_92834_(e.name(), 160 - this.f_96547_.m_92895_(tag + state) - 4)
                    + tag + state;
            g.m_280488_(this.f_96547_, line, x + 8, y + 44 + row * 12, colour);
            row++;
        }

        // The bracket - the right half.
        String s;
        // RUNNING with rounds shows the rounds drawn so far against BracketPainter.roundsOf, e.g.
        // ROUND 2 / 4; a phase not listed is shown as sent.
        switch (v.phase()) {
            case "SIGNUP" -> s = "SIGN-UP OPEN";
            case "RUNNING" -> s = v.rounds().isEmpty() ? "RUNNING"
                    : "ROUND " + v.rounds().size() + " / " + BracketPainter.roundsOf(v);
            case "PAUSED" -> s = "PAUSED";
            case "HELD" -> s = "HELD - organiser decides";
            case "DONE" -> s = "FINISHED";
            default -> s = v.phase();
        }
        String heading = s;
        g.m_280137_(this.f_96547_, heading, x + 258, y + 30, V4Panel.GOLD);
        V4Panel.box(g, x + 177, y + 42, x + 340, y + 202);
        if (v.rounds().isEmpty()) {
            g.m_280137_(this.f_96547_, "The draw is made", x + 258, y + 112, V4Panel.DIM);
            g.m_280137_(this.f_96547_, "when sign-up closes", x + 258, y + 123, V4Panel.DIM);
        } else {
            // BracketPainter gets an area just inside the box and the same page index as the
            // entrant list.
            BracketPainter.draw(g, this.f_96547_, v, x + 179, y + 45, 160, 155, this.page);
        }

        // Your situation - the line that answers "what am I doing".
        String mine;
        // Checked in order: not entered, then out with its reason, then nextRival, whose -2 and -1
        // results pick the plain and bye texts.
        if (v.mySlot() < 0) {
            mine = "You are not entered";
        } else if (v.entrant(v.mySlot()) != null && v.entrant(v.mySlot()).out()) {
            mine = "You are out: " + v.entrant(v.mySlot()).outReason();
        } else {
            int rival = nextRival(v);
            mine = rival == -2 ? "You are in"
                    : rival == -1 ? "You have a bye"
                    : "Your next: vs " + v.nameOf(rival);
        }
        g.m_280137_(this.f_96547_, mine, x + 258, y + 208, V4Panel.TEXT);
        // The tournament's note, clipped to the box width.
        g.m_280137_(this.f_96547_, this.f_96547_.m_92834_(v.note(), 163), x + 258, y + 220, V4Panel.DIM);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** The rival slot in your undecided pairing of the latest round, -1 for a bye, or -2 when there is none. */
    private static int nextRival(TournamentView v) {
        // No round yet means no pairing; mySlot is not checked here because the caller only
        // reaches this with a non-negative slot.
        if (v.rounds().isEmpty()) return -2;
        for (TournamentView.PairingView p : v.rounds().get(v.rounds().size() - 1)) {
            if (p.winner() == -2
                    && (p.a() == v.mySlot() || p.b() == v.mySlot())) {
                // Returns the other side, e.g. a = 3 and b = -1 with mySlot 3 gives -1, shown as a
                // bye.
                return p.a() == v.mySlot() ? p.b() : p.a();
            }
        }
        // Every pairing in the latest round is decided or does not include you.
        return -2;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
