package com.nornelio.dmzsparking.menu;

import com.nornelio.dmzsparking.arena.v2.CombatSnapshot;
import com.nornelio.dmzsparking.arena.v2.Match;
import com.nornelio.dmzsparking.arena.v2.net.ActionC2SPacket;
import com.nornelio.dmzsparking.arena.v2.net.StatusS2CPacket;
import com.nornelio.dmzsparking.arena.v2.tournament.TournamentView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the arena menu's pages offer and must know, read from the status the
 * menu renders: the action buttons, the packets behind them, the subject each
 * action acts on, and the layout of the arena page.
 */
public final class ArenaPageRules {

    /** One button of a page -- idle, in a lobby, or at a tournament desk. */
    public enum Act {
        /** Pull out of matchmaking. */
        LEAVE_LINE,
        /** The host closes its lobby. */
        CLOSE_LOBBY,
        /** A guest steps out of the lobby it joined. */
        LEAVE_LOBBY,
        /** The host drops the guest without closing the lobby. */
        REMOVE_GUEST,
        /** Give up the ready mark. */
        NOT_READY,
        /** Yield the bout. */
        SURRENDER,
        /** Withdraw from the tournament. */
        WITHDRAW
    }

    /**
     * A fight line read into its id, kind, phase and sides. A line that cannot
     * be read keeps only its words as sides, with no id, kind or phase.
     */
    public record Fight(String id, String kind, String phase, String sides) {

        /** Whether an id was read from this line at all. */
        public boolean read() {
            // kind is filled only when the head was read, since fight() sets id, kind and phase
            // together. NO_FIGHT and unread lines both report false.
            return !kind.isEmpty();
        }

        /** Whether the bout is over, so there is nothing left to yield. */
        public boolean decided() {
            // ENDING counts as decided too, so SURRENDER is withheld while the bout is still
            // winding down.
            return Match.Phase.ENDING.name().equals(phase) || Match.Phase.DONE.name().equals(phase);
        }

        /** Whether this is a tournament match. */
        public boolean tournament() {
            return Match.Kind.TOURNAMENT_1V1.name().equals(kind);
        }
    }

    public static final int MARGIN_LEFT = 14;
    public static final int MARGIN_RIGHT = 12;
    /** Breathing room between the roster column and the panel. */
    public static final int GAP = 8;
    /** The panel's widest. */
    public static final int PANEL_MAX = 195;
    /** The panel's narrowest. */
    public static final int PANEL_MIN = 140;
    /** Room kept for the roster column. */
    public static final int LEFT_MIN = 146;
    /** The widest the room band runs. */
    public static final int BAND_MAX = 300;
    /** Top of the room band. */
    public static final int BAND_Y = 10;
    public static final int BAND_H = 30;
    /** The panel's top. */
    public static final int PANEL_Y = 12;
    /** Top of the roster column. */
    public static final int COLUMN_Y = 48;

    /** Room kept free under the column. */
    public static final int FROM_BOTTOM = 56;

    /** One pairing row in the band, and the pitch between rows. */
    public static final int PAIRING_H = 22;
    /**
     * The pitch is 2 more than the row height, which leaves a gap between rows.
     */
    public static final int PAIRING_PITCH = 24;

    /** Where the arena page's stacks live, measured off the frame everything draws in. */
    public record Split(int leftX, int leftW, int panelX, int panelW, int bandW, int columnY, int bottom) {
    }

    /**
     * Returned for a null or blank line: not read, not decided and not a tournament fight.
     */
    public static final Fight NO_FIGHT = new Fight("", "", "", "");

    private ArenaPageRules() {
    }

    /** The arena page's actions, in the order the buttons are cut. */
    public static List<Act> arenaActions(StatusS2CPacket s) {
        List<Act> out = new ArrayList<>();
        if (s == null) {
            return out;
        }
        // Buttons are added in the order they are cut. In LOBBY the close or leave button always
        // comes last.
        switch (s.state()) {
            case "QUEUED" -> {
                // No leave is offered while queued without a fighter id.
                if (!pairingInLine(s)) {
                    out.add(Act.LEAVE_LINE);
                }
            }
            case "LOBBY" -> {
                StatusS2CPacket.LobbyRow mine = myLobby(s);
                // Both checks need the viewer's own row. When the lobby is no longer listed, only
                // the close or leave button remains.
                if (mine != null && ready(s, mine)) {
                    out.add(Act.NOT_READY);
                }
                if (mine != null && s.iAmHost() && mine.hasGuest()) {
                    out.add(Act.REMOVE_GUEST);
                }
                out.add(s.iAmHost() ? Act.CLOSE_LOBBY : Act.LEAVE_LOBBY);
            }
            // A decided bout has nothing left to surrender.
            case "FIGHTING" -> {
                // With no line to read, fight() gives NO_FIGHT, which is not decided, so SURRENDER
                // is still offered.
                if (!fight(s.fight()).decided()) {
                    out.add(Act.SURRENDER);
                }
            }
            default -> {
                // Nothing to offer in other states.
            }
        }
        return out;
    }

    /**
     * The tournament desk's actions: a withdraw, for a viewer holding a slot
     * in a live tournament who is not yet out.
     */
    public static List<Act> tournamentActions(StatusS2CPacket s) {
        List<Act> out = new ArrayList<>();
        TournamentView v = s == null ? null : s.tournament();
        // A negative slot means the viewer holds no seat. A tournament past its live phases offers
        // nothing.
        if (v == null || v.mySlot() < 0 || !live(v.phase())) {
            return out;
        }
        TournamentView.Entrant me = v.entrant(v.mySlot());
        if (me != null && !me.out()) {
            out.add(Act.WITHDRAW);
        }
        return out;
    }

    /** Whether the viewer is in a tournament fight that is already decided. */
    public static boolean withdrawalWaits(StatusS2CPacket s) {
        if (s == null || !"FIGHTING".equals(s.state())) {
            return false;
        }
        Fight f = fight(s.fight());
        return f.tournament() && f.decided();
    }

    /** Where a withdrawal would take effect. */
    public enum Withdrawal {
        /** Before the tournament has started. */
        SIGNUP,
        /** In a tournament fight. */
        RING,
        /** Off the ring, in the pairing that is up. */
        CALLED,
        /** Off the ring, with a fight still to come. */
        LATER
    }

    /**
     * Needs a non-null status. A missing tournament view counts as SIGNUP. CALLED needs a readable
     * current pairing that seats the viewer, and every other case off the ring is LATER.
     */
    public static Withdrawal withdrawal(StatusS2CPacket s) {
        TournamentView v = s.tournament();
        if (v == null || "SIGNUP".equals(v.phase())) {
            return Withdrawal.SIGNUP;
        }
        if ("FIGHTING".equals(s.state()) && fight(s.fight()).tournament()) {
            return Withdrawal.RING;
        }
        TournamentView.PairingView p = current(v);
        return p != null && (p.a() == v.mySlot() || p.b() == v.mySlot()) ? Withdrawal.CALLED : Withdrawal.LATER;
    }

    /**
     * The thing an action acts on, in text, so an action can be matched
     * against the subject still on screen after a refresh.
     */
    public static String subject(Act act, StatusS2CPacket s) {
        if (act == null || s == null) {
            return "";
        }
        StatusS2CPacket.LobbyRow mine = myLobby(s);
        // Lobby subjects carry the lobby id, the viewer's role and the opponent's id, so a new
        // guest or a role change makes an earlier press stale.
        String lobby = s.myLobbyId() + "|" + (s.iAmHost() ? "host" : "guest") + "|" + idOf(opponent(s, mine));
        return switch (act) {
            case SURRENDER -> {
                Fight f = fight(s.fight());
                // An unread line falls back to the whole line as its identity.
                yield "fight|" + (f.read() ? f.id() : s.fight());
            }
            case LEAVE_LINE ->
                    "line|" + s.fighterId() + "|" + s.strength() + "|" + s.difficulty();
            case CLOSE_LOBBY, LEAVE_LOBBY, NOT_READY -> act.name() + "|" + lobby;
            case REMOVE_GUEST ->
                    "guest|" + s.myLobbyId() + "|" + (mine == null ? "" : mine.guestId());
            case WITHDRAW -> {
                TournamentView v = s.tournament();
                Withdrawal w = withdrawal(s);
                // The rival is part of the subject, so a new pairing is a new withdrawal.
                int rival = -1;
                if (w == Withdrawal.CALLED && v != null) {
                    TournamentView.PairingView p = current(v);
                    // withdrawal() returns CALLED only when current(v) found a pairing, so p is
                    // not null here.
                    rival = p.a() == v.mySlot() ? p.b() : p.a();
                }
                // At signup the slot is left out of the subject. Example: CALLED in seat 3 against
                // seat 5 gives "withdraw|CALLED|3|5".
                yield "withdraw|" + w + "|" + (w == Withdrawal.SIGNUP || v == null ? "" : v.mySlot()) + "|" + rival;
            }
        };
    }

    /** The one way out of the page, if there is one outside a fight. */
    public static Act oneExit(StatusS2CPacket s) {
        // No single exit is given during a fight; surrender goes through arenaActions instead.
        if (s == null || "FIGHTING".equals(s.state())) {
            return null;
        }
        // Queued with no fighter id has no exit of its own and goes on to the tournament check.
        if ("QUEUED".equals(s.state()) && !pairingInLine(s)) {
            return Act.LEAVE_LINE;
        }
        if ("LOBBY".equals(s.state())) {
            return s.iAmHost() ? Act.CLOSE_LOBBY : Act.LEAVE_LOBBY;
        }
        List<Act> withdraw = tournamentActions(s);
        return withdraw.isEmpty() ? null : withdraw.get(0);
    }

    /** The packet an action button sends. */
    public static ActionC2SPacket packetOf(Act act) {
        // The switch covers every Act, so a new constant will not compile until it gets a packet.
        // A null act throws. SURRENDER and the three leaves all send the same leave packet and
        // differ only in label and subject.
        return switch (act) {
            case NOT_READY -> ActionC2SPacket.setReady(false);
            case REMOVE_GUEST -> ActionC2SPacket.kick();
            case SURRENDER, LEAVE_LINE, CLOSE_LOBBY, LEAVE_LOBBY -> ActionC2SPacket.leave();
            case WITHDRAW -> ActionC2SPacket.tournamentWithdraw();
        };
    }

    /** Whether the viewer is queued without a fighter id yet. */
    public static boolean pairingInLine(StatusS2CPacket s) {
        return s != null && "QUEUED".equals(s.state())
                && (s.fighterId() == null || s.fighterId().isEmpty());
    }

    /** The lobby row that names the viewer's own lobby, if it is still listed. */
    public static StatusS2CPacket.LobbyRow myLobby(StatusS2CPacket s) {
        // A null lobby id means the viewer is in no lobby.
        if (s == null || s.myLobbyId() == null) {
            return null;
        }
        for (StatusS2CPacket.LobbyRow l : s.lobbies()) {
            if (s.myLobbyId().equals(l.id())) {
                return l;
            }
        }
        return null;
    }

    /** Whether the viewer still holds their own ready mark. */
    public static boolean ready(StatusS2CPacket s, StatusS2CPacket.LobbyRow mine) {
        // Which flag is the viewer's depends on the role; opponentReady reads the other one.
        return mine != null && (s.iAmHost() ? mine.hostReady() : mine.guestReady());
    }

    /** The side opposite the viewer in their own lobby. */
    public static CombatSnapshot opponent(StatusS2CPacket s, StatusS2CPacket.LobbyRow mine) {
        if (mine == null) {
            return CombatSnapshot.NOBODY;
        }
        return s.iAmHost() ? mine.guest() : mine.host();
    }

    /** Whether the other side has set its ready mark. */
    public static boolean opponentReady(StatusS2CPacket s, StatusS2CPacket.LobbyRow mine) {
        return mine != null && (s.iAmHost() ? mine.guestReady() : mine.hostReady());
    }

    private static String idOf(CombatSnapshot who) {
        // A null side and NOBODY both read as empty, so an unfilled seat gives the same subject
        // either way.
        return who == null || who.isNobody() ? "" : String.valueOf(who.id());
    }

    /**
     * Reads a fight line. A line that starts "id kind phase: " is read into
     * those parts and the sides after them; any other line is sides alone.
     */
    public static Fight fight(String line) {
        if (line == null || line.isBlank()) {
            return NO_FIGHT;
        }
        // The head is the words before the first colon-space.
        int colon = line.indexOf(": ");
        // colon > 0 rejects a line that opens with ": ". The head must be exactly three
        // single-spaced words with a known kind and phase. Example: "7 TOURNAMENT_1V1 ENDING: A vs
        // B" gives id 7 and sides "A vs B".
        if (colon > 0) {
            String[] head = line.substring(0, colon).split(" ");
            if (head.length == 3 && isKind(head[1]) && isPhase(head[2])) {
                return new Fight(head[0], head[1], head[2], line.substring(colon + 2));
            }
        }
        // An unreadable line is kept as words only.
        return new Fight("", "", "", line);
    }

    /**
     * This is an exact, case-sensitive match on the enum name.
     */
    public static boolean isKind(String word) {
        for (Match.Kind k : Match.Kind.values()) {
            if (k.name().equals(word)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPhase(String word) {
        for (Match.Phase p : Match.Phase.values()) {
            if (p.name().equals(word)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a tournament phase still holds seats: SIGNUP, RUNNING, PAUSED or HELD. */
    public static boolean live(String phase) {
        return "SIGNUP".equals(phase) || "RUNNING".equals(phase)
                || "PAUSED".equals(phase) || "HELD".equals(phase);
    }

    /** Whether a fight can be happening right now -- the phases the ring is fought in. */
    public static boolean holdsRing(TournamentView v) {
        // This is live() without SIGNUP.
        return v != null && ("RUNNING".equals(v.phase())
                || "PAUSED".equals(v.phase()) || "HELD".equals(v.phase()));
    }

    /** Whether the viewer still holds a seat in a tournament that is not done, and is not out. */
    public static boolean bound(TournamentView v) {
        // Unlike tournamentActions, any phase but DONE counts here, not only the live ones.
        if (v == null || v.mySlot() < 0 || "DONE".equals(v.phase())) {
            return false;
        }
        TournamentView.Entrant me = v.entrant(v.mySlot());
        return me != null && !me.out();
    }

    /** The pairing that is up, read from the "round/index" label; null when there is none to read. */
    public static TournamentView.PairingView current(TournamentView v) {
        int[] at = currentAt(v);
        // currentAt has already bounds-checked both indexes.
        return at == null ? null : v.rounds().get(at[0]).get(at[1]);
    }

    /** The up pairing's place in the bracket, round then index; null when there is none to read. */
    public static int[] currentAt(TournamentView v) {
        if (v == null || v.current() == null || v.current().isEmpty()) {
            return null;
        }
        // Example: "2/1" gives round 2, game 1. Anything that is not two integers inside the
        // bracket reads as none.
        String[] parts = v.current().split("/");
        if (parts.length != 2) {
            return null;
        }
        try {
            int round = Integer.parseInt(parts[0]);
            int index = Integer.parseInt(parts[1]);
            if (round < 0 || round >= v.rounds().size()
                    || index < 0 || index >= v.rounds().get(round).size()) {
                return null;
            }
            return new int[]{round, index};
        } catch (NumberFormatException notOurs) {
            return null;
        }
    }

    /**
     * The seat the viewer faces next, from an unfought pairing of the last
     * round; -2 when there is none.
     */
    public static int nextRival(TournamentView v) {
        // -2 is the same "not fought yet" mark that filled() uses. Only the last round is
        // searched, for a pairing with no winner that seats the viewer.
        if (v == null || v.rounds().isEmpty() || v.mySlot() < 0) {
            return -2;
        }
        for (TournamentView.PairingView p : v.rounds().get(v.rounds().size() - 1)) {
            if (p.winner() == -2 && (p.a() == v.mySlot() || p.b() == v.mySlot())) {
                return p.a() == v.mySlot() ? p.b() : p.a();
            }
        }
        return -2;
    }

    /** The number of rounds in the bracket, from the size of its first round. */
    public static int roundsOf(TournamentView v) {
        return v == null || v.rounds().isEmpty() ? 0 : roundsFor(v.rounds().get(0).size());
    }

    /** The rounds a first round of that many games climbs through to reach the champion. */
    public static int roundsFor(int firstRound) {
        int rounds = 0;
        // Starting from twice the first round and halving to 1 counts the first round and every
        // later one. For example, 4 games give 8, 4, 2, so 3 rounds, and 1 game gives 1 round. An
        // empty first round counts as 1.
        for (int n = Math.max(1, firstRound) * 2; n > 1; n /= 2) {
            rounds++;
        }
        return rounds;
    }

    /**
     * First-round games shown per page: the whole round when it fits,
     * otherwise the largest power of two that does.
     *
     * @param firstRound games in round 0
     * @param perPage    how many the band's slot can hold
     */
    public static int block(int firstRound, int perPage) {
        // Example: 12 games with room for 5 gives pages of 4, and 3 games with room for 5 gives 3.
        // A power-of-two block divides evenly by every round's span in range().
        int fit = Math.max(1, perPage);
        if (firstRound <= fit) {
            return Math.max(1, firstRound);
        }
        // The largest power of two that fits.
        int biggest = 1;
        while (biggest * 2 <= fit) {
            biggest *= 2;
        }
        return biggest;
    }

    /** Pages a view splits across. */
    public static int pages(int firstRound, int block) {
        // This is ceiling division. block must be at least 1, which block() always returns.
        // Example: 12 games in blocks of 4 make 3 pages.
        return Math.max(1, (Math.max(1, firstRound) + block - 1) / block);
    }

    /**
     * The games of {@code round} that page {@code page} shows, as a from/to
     * range into a round of {@code roundSize} games, for pages of
     * {@code block} first-round games. A round whose games span more than a
     * page shows the single game covering the page, or none past the round's end.
     */
    public static int[] range(int round, int roundSize, int page, int block) {
        // span is the number of first-round games one game of this round covers, 2^round, capped
        // so the shift stays in int range. Example with block 4: round 1 has span 2, so page 1
        // shows games 2 to 4. Round 3 has span 8, so pages 0 and 1 both show game 0.
        int span = 1 << Math.min(30, round);
        if (block >= span) {
            int per = block / span;
            int from = Math.min(roundSize, page * per);
            return new int[]{from, Math.min(roundSize, from + per)};
        }
        int index = page * block / span;
        return index < roundSize ? new int[]{index, index + 1} : new int[]{roundSize, roundSize};
    }

    /**
     * Where to centre a game's cell on the page, in first-round seats from the
     * page's left edge.
     */
    public static float centre(int round, int index, int page, int block) {
        // A game wider than the page sits in the page's middle. Example: round 1, game 3, on page
        // 1 of block 4 centres at 3*2+1-4 = 3 seats.
        int span = 1 << Math.min(30, round);
        if (span > block) {
            return block / 2f;
        }
        return ((float) index * span + span / 2f) - (float) page * block;
    }

    /** The page a game of a round falls on. */
    public static int pageOf(int round, int index, int block) {
        // Example: round 1, game 3, with block 4 starts at seat 6, which falls on page 1.
        return (index << Math.min(30, round)) / Math.max(1, block);
    }

    /** A count shortened to one decimal with K, M or B. */
    public static String compact(long value) {
        // Locale.ROOT keeps a dot as the decimal mark whatever the default locale, so 1500 gives
        // "1.5K". Negative counts are printed whole.
        if (value >= 1_000_000_000) {
            return String.format(Locale.ROOT, "%.1fB", value / 1e9);
        }
        if (value >= 1_000_000) {
            return String.format(Locale.ROOT, "%.1fM", value / 1e6);
        }
        if (value >= 1_000) {
            return String.format(Locale.ROOT, "%.1fK", value / 1000.0);
        }
        return String.valueOf(value);
    }

    public static Split split(int uiWidth, int uiHeight) {
        // The panel takes what is left after the roster's room, within its bounds.
        int room = uiWidth - MARGIN_LEFT - GAP - MARGIN_RIGHT - LEFT_MIN;
        int panelW = Math.max(PANEL_MIN, Math.min(PANEL_MAX, room));
        int panelX = uiWidth - MARGIN_RIGHT - panelW;
        int leftW = Math.max(40, panelX - GAP - MARGIN_LEFT);
        // The room band stays left of the panel.
        int bandW = Math.max(60, Math.min(BAND_MAX, panelX - 10));
        // The column's bottom never rises above y 88, however short the frame.
        int bottom = Math.max(88, uiHeight - FROM_BOTTOM);
        return new Split(MARGIN_LEFT, leftW, panelX, panelW, bandW, COLUMN_Y, bottom);
    }

    /**
     * How many rows fit in the room; when not all {@code rows} fit, the
     * pager's height is taken off the room first.
     */
    public static int rowsFit(int room, int pitch, int rows, int pager) {
        // Example: room 100 and pitch 24 fit 4 rows. With 6 rows and a 20-pixel pager, 80 over 24
        // leaves 3. At least one row is always reported.
        int all = Math.max(0, room) / Math.max(1, pitch);
        if (rows <= all) {
            return Math.max(1, all);
        }
        return Math.max(1, (Math.max(0, room) - pager) / Math.max(1, pitch));
    }

    /** A seat that holds a fighter: -1 is the field's bye, -2 not fought yet. */
    public static boolean filled(int slot) {
        // Any other value, including other negatives, counts as a seat.
        return slot != -1 && slot != -2;
    }
}
