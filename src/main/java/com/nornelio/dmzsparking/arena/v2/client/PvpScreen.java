/*
 * Shows the open duel lobbies as a paged list with one lobby card focused beside it, and rebuilds
 * every widget from V2ClientState.last() each time that snapshot object changes. Each build stores
 * the snapshot in shown, keeps picked pointing at a lobby that still exists, and clamps page. It
 * then adds the lobby cards, the duel cards and the buttons that fit the player's state. Buttons
 * only send ActionC2SPacket actions to the server, so the screen changes once the next status
 * snapshot arrives. Drawing reads the same snapshot for the headings, the full-power line and the
 * standing line.
 */
package com.nornelio.dmzsparking.arena.v2.client;

import com.nornelio.dmzsparking.arena.v2.CombatSnapshot;
import com.nornelio.dmzsparking.arena.v2.TenkaichiRoster;
import com.nornelio.dmzsparking.arena.v2.net.ActionC2SPacket;
import com.nornelio.dmzsparking.arena.v2.net.StatusS2CPacket;
import com.nornelio.dmzsparking.arena.v2.net.V2Network;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Fight a player: lobby list on the left; the focused duel lobby card on the right. */
public final class PvpScreen extends Screen {

    private static final int WIDTH = 345;
    private static final int HEIGHT = 273;
    /**
     * Six cards 28 pixels apart start at y+44, so the last card begins at y+184, clear of the page
     * buttons at y+232.
     */
    private static final int PER_PAGE = 6;
    private static final int CARD_PITCH = 28;

    /**
     * Kept only to hand back to ModeScreen.open when Back is pressed.
     */
    private final List<TenkaichiRoster.Era> eras;
    /**
     * Zero-based; every rebuild clamps it to the range 0 to pages minus one.
     */
    private int page;
    /** The selected lobby card. */
    private UUID picked;
    /**
     * The snapshot the current widgets were built from, compared by reference on each tick.
     */
    private StatusS2CPacket shown;

    private PvpScreen(List<TenkaichiRoster.Era> eras) {
        super(Component.m_237113_("Fight a player"));
        this.eras = eras;
    }

    public static void open(List<TenkaichiRoster.Era> eras) {
        Minecraft.m_91087_().m_91152_(new PvpScreen(eras));
    }

    private int left() {
        // With a value of 480 in f_96543_, the left edge is 240 - 172 = 68, since WIDTH / 2
        // truncates 345 to 172.
        return this.f_96543_ / 2 - WIDTH / 2;
    }

    private int top() {
        return this.f_96544_ / 2 - HEIGHT / 2;
    }

    /** The lobby row with the given id, or null. */
    private static StatusS2CPacket.LobbyRow rowOf(StatusS2CPacket st, UUID id) {
        // A null id returns at once; otherwise this is a linear scan that returns the first row
        // with an equal id.
        if (id == null) return null;
        for (StatusS2CPacket.LobbyRow l : st.lobbies()) if (l.id().equals(id)) return l;
        return null;
    }

    private static StatusS2CPacket.LobbyRow mine(StatusS2CPacket st) {
        return rowOf(st, st.myLobbyId());
    }

    private static boolean myReady(StatusS2CPacket st) {
        StatusS2CPacket.LobbyRow mine = mine(st);
        // False when the player has no lobby row; otherwise it reads the ready flag on the side
        // the player holds.
        return mine != null && (st.iAmHost() ? mine.hostReady() : mine.guestReady());
    }

    private static int pages(StatusS2CPacket st) {
        // Ceiling division with a floor of one: 7 lobbies give (7 + 5) / 6 = 2 pages, and 0
        // lobbies still give 1, so the page clamp never goes below zero.
        return Math.max(1, (st.lobbies().size() + PER_PAGE - 1) / PER_PAGE);
    }

    /** The card being shown: your own when in one, otherwise the selected one. */
    private static StatusS2CPacket.LobbyRow focus(StatusS2CPacket st, UUID picked) {
        StatusS2CPacket.LobbyRow mine = mine(st);
        // The player's own lobby always wins over the card picked in the list.
        return mine != null ? mine : rowOf(st, picked);
    }

    @Override
    protected void m_7856_() {
        int x = left(), y = top();
        // Read once per build; the button lambdas below capture this snapshot.
        StatusS2CPacket st = V2ClientState.last();
        this.shown = st;
        List<StatusS2CPacket.LobbyRow> lobbies = st.lobbies();

        // A pick whose lobby is gone is replaced by the player's own lobby, then by the first
        // listed lobby, and is null when the list is empty.
        if (this.picked == null || rowOf(st, this.picked) == null) {
            this.picked = st.myLobbyId() != null ? st.myLobbyId()
                    : (lobbies.isEmpty() ? null : lobbies.get(0).id());
        }
        // If page was 2 and the lobbies drop to 7, pages is 2 and page becomes 1.
        this.page = Math.max(0, Math.min(pages(st) - 1, page));
        int first = page * PER_PAGE;
        // Shows the slice from page * 6 up to six rows, and fewer on the last page.
        for (int i = 0; i < PER_PAGE && first + i < lobbies.size(); i++) {
            StatusS2CPacket.LobbyRow row = lobbies.get(first + i);
            // Clicking sets picked and rebuilds so the right side refocuses; the highlight lambda
            // reads the picked field when it is evaluated, not its value at build time.
            m_142416_(new LobbyCard(x + 8, y + 44 + i * CARD_PITCH, row,
                    () -> { this.picked = row.id(); this.m_232761_(); },
                    () -> row.id().equals(picked)));
        }
        // The last supplier fills the slot that primary uses for its grayed flag, and it is true
        // on the first or last page.
        if (pages(st) > 1) {
            m_142416_(new V4Button(x + 8, y + 232, 26, 17, Component.m_237113_("<"),
                    () -> turnPage(-1), () -> false, () -> page <= 0));
            m_142416_(new V4Button(x + 140, y + 232, 26, 17, Component.m_237113_(">"),
                    () -> turnPage(1), () -> false, () -> page >= pages(st) - 1));
        }

        StatusS2CPacket.LobbyRow card = focus(st, picked);
        if (card != null) {
            // The guest card shows ready only when a guest is present.
            m_142416_(new DuelCard(x + 177, y + 42, card.host(), card.hostReady()));
            m_142416_(new DuelCard(x + 266, y + 42, card.guest(),
                    card.hasGuest() && card.guestReady()));
            // Remove appears only for a host in LOBBY state whose lobby has a guest.
            if ("LOBBY".equals(st.state()) && st.iAmHost() && card.hasGuest()) {
                m_142416_(new V4Button(x + 266, y + 155, 74, 12,
                        Component.m_237113_("Remove"),
                        () -> send(ActionC2SPacket.kick()))
                        .tip(Component.m_237113_("Remove " + card.guestName() + " from the lobby")));
            }
        }

        // Every state other than the three named ones falls through to freeActions.
        switch (st.state()) {
            case "LOBBY" -> lobbyActions(x, y, st);
            // Leaving the queue and surrendering send the same leave action.
            case "QUEUED" -> primary(x, y, "Leave the line", () -> send(ActionC2SPacket.leave()), false, null, true);
            case "FIGHTING" -> primary(x, y, "Surrender", () -> send(ActionC2SPacket.leave()), false, null, true);
            default -> freeActions(x, y, st);
        }
        m_142416_(new V4Button(x + 177, y + 252, 163, 14, Component.m_237113_("Back"),
                () -> ModeScreen.open(eras)));
    }

    /** Right-hand action button, or full width along the bottom when wide. */
    private void primary(int x, int y, String label, Runnable press, boolean grayed, String tip, boolean wide) {
        // The wide button spans x+177 to x+340 (width 163). The narrow one spans x+260 to x+340
        // and sits beside the secondary button, which spans x+177 to x+256.
        V4Button b = new V4Button(wide ? x + 177 : x + 260, y + 233,
                wide ? WIDTH - 182 : 80, 16, Component.m_237113_(label), press, () -> true, () -> grayed);
        if (tip != null) b.tip(Component.m_237113_(tip));
        m_142416_(b);
    }

    private void secondary(int x, int y, String label, Runnable press) {
        m_142416_(new V4Button(x + 177, y + 233, 79, 16, Component.m_237113_(label), press));
    }

    private void freeActions(int x, int y, StatusS2CPacket st) {
        // Uses picked directly rather than focus; with nothing picked, only a full-width Open
        // button is shown.
        StatusS2CPacket.LobbyRow card = rowOf(st, picked);
        if (card == null) {
            primary(x, y, "Open a lobby", () -> send(ActionC2SPacket.pvpOpen()), false, null, true);
            return;
        }
        secondary(x, y, "Open a lobby", () -> send(ActionC2SPacket.pvpOpen()));
        boolean full = card.hasGuest();
        // The press handler checks full again, so a grayed Join for a full lobby sends nothing.
        primary(x, y, "Join " + card.hostName(), () -> { if (!full) send(ActionC2SPacket.pvpJoin(card.id())); },
                full, full ? "That lobby is full" : null, false);
    }

    private void lobbyActions(int x, int y, StatusS2CPacket st) {
        StatusS2CPacket.LobbyRow mine = mine(st);
        // Ready can be toggled only once the player's own lobby has a guest; a press sends the
        // opposite of the current flag.
        boolean canReady = mine != null && mine.hasGuest();
        boolean ready = myReady(st);
        secondary(x, y, st.iAmHost() ? "Close lobby" : "Leave lobby", () -> send(ActionC2SPacket.leave()));
        V4Button b = new V4Button(x + 260, y + 233, 80, 16,
                Component.m_237113_(ready ? "Not ready" : "Ready"),
                () -> send(ActionC2SPacket.setReady(!ready)), () -> ready, () -> !canReady);
        b.tip(Component.m_237113_(canReady
                ? "Both ready, and the fight is staged when the ring is free"
                : "Waiting for a challenger - nobody to be ready against"));
        m_142416_(b);
    }

    private void turnPage(int dir) {
        // No bounds check here; the rebuild that follows clamps page.
        this.page += dir;
        this.m_232761_();
    }

    private void send(ActionC2SPacket pkt) {
        V2Network.sendToServer(pkt);
    }

    @Override
    public void m_86600_() {
        // A reference comparison, so any newly stored snapshot triggers a rebuild even if its
        // contents are equal.
        if (shown != V2ClientState.last()) this.m_232761_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        int x = left(), y = top();
        StatusS2CPacket st = V2ClientState.last();
        V4Panel.draw(g, this.f_96547_, x, y, WIDTH, HEIGHT, this.f_96539_);

        g.m_280137_(this.f_96547_, "Lobbies", x + 88, y + 30, 0xFFF5C850);
        // The empty message sits in the middle of the list area.
        if (st.lobbies().isEmpty()) {
            g.m_280137_(this.f_96547_, "No open lobbies", x + 88, y + 120, 0xFF96A0B8);
        }
        if (pages(st) > 1) {
            // The page number is shown one-based, for example "Page 2 / 3".
            g.m_280137_(this.f_96547_, "Page " + (page + 1) + " / " + pages(st), x + 87, y + 237, 0xFF96A0B8);
        }

        StatusS2CPacket.LobbyRow card = focus(st, picked);
        // The checks run in order: no card, then the player's own lobby, then the host's name
        // upper-cased with Locale.ROOT.
        String heading = card == null ? "NO LOBBY"
                : card.id().equals(st.myLobbyId()) ? "YOUR LOBBY"
                : card.hostName().toUpperCase(Locale.ROOT) + "'S LOBBY";
        g.m_280137_(this.f_96547_, heading, x + 258, y + 30, 0xFFF5C850);
        if (card == null) {
            V4Panel.box(g, x + 177, y + 42, x + WIDTH - 5, y + 152);
            g.m_280137_(this.f_96547_, "Open a lobby", x + 258, y + 88, 0xFF96A0B8);
            g.m_280137_(this.f_96547_, "and wait for a rival", x + 258, y + 99, 0xFF96A0B8);
        } else {
            g.m_280137_(this.f_96547_, "VS", x + 258, y + 90, 0xFFF5C850);
            g.m_280137_(this.f_96547_, forces(card), x + 258, y + 172, 0xFFECECEC);
        }
        // The standing line is drawn even when no card is focused.
        g.m_280137_(this.f_96547_, standing(st, card), x + 258, y + 184, 0xFF96A0B8);
        g.m_280137_(this.f_96547_, "Transformations allowed in battle", x + 258, y + 196, 0xFF96A0B8);

        // Called last, so the widgets added during the build are drawn over the panel and text.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** Relative full power of the two challengers. */
    private static String forces(StatusS2CPacket.LobbyRow card) {
        // With no guest, no ratio is computed.
        if (!card.hasGuest()) return "Full power: no rival yet";
        CombatSnapshot host = card.host(), guest = card.guest();
        if (!host.hasFullPower() || !guest.hasFullPower()) return "Full-power comparison unavailable";
        long bigger = Math.max(host.fullPower(), guest.fullPower());
        // The smaller power is floored at 1 so the division never divides by zero.
        long smaller = Math.max(1L, Math.min(host.fullPower(), guest.fullPower()));
        double ratio = (double) bigger / smaller;
        // A ratio of 1040 / 1000 = 1.04 reads as evenly matched, while 1200 / 1000 gives "1.2x
        // stronger".
        if (ratio < 1.05) return "Full power: evenly matched";
        // A tie goes to the host, but equal powers already returned as evenly matched.
        String leader = host.fullPower() >= guest.fullPower() ? host.name() : guest.name();
        return "Full power: " + leader + " "
                + String.format(Locale.ROOT, "%.1f", ratio) + "x stronger";
    }

    private static String standing(StatusS2CPacket st, StatusS2CPacket.LobbyRow card) {
        String arena = st.ringBusy() ? "Ring busy" : "Ring free";
        return switch (st.state()) {
            // The queue position comes straight from the packet.
            case "QUEUED" -> "Queue #" + st.position() + " - " + arena;
            case "FIGHTING" -> "You are in the ring";
            case "LOBBY" -> {
                if (card == null) yield arena;
                if (!card.hasGuest()) yield arena + " - waiting for a rival";
                if (card.hostReady() && card.guestReady())
                    yield st.ringBusy() ? "Both ready - waiting for the ring" : "Both ready - fight starts now";
                if (!card.hostReady() && !card.guestReady()) yield arena + " - nobody ready yet";
                // Reached only when exactly one side is ready; it names the side that is not
                // ready.
                yield arena + " - " + (card.hostReady() ? card.guestName() : card.hostName()) + " not ready";
            }
            // Outside the three states, it reports whether the focused lobby already has a guest.
            default -> card == null ? arena : arena + " - " + (card.hasGuest() ? "lobby full" : "lobby open");
        };
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
