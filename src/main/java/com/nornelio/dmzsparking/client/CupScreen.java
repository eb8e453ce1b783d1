/*
 * Runs the client side of a cup: receive either updates the open screen with a new server offer or
 * opens a fresh one, and take merges each offer into the local draft. On the rules, entrants and
 * bracket steps the host edits the picks map, format, value mode, percent, ring-out flag and draw
 * seed. ask packs that draft into a CupActionC2S sent through CupNet. Each request sets waiting,
 * which makes the action buttons dead until the next offer or the tick countdown ends. m_7856_
 * builds buttons per step and m_88315_ paints the matching panels, so the pixel offsets in each
 * init/render pair must stay in step.
 */
package com.nornelio.dmzsparking.client;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.TournamentPackets;
import com.nornelio.dmzsparking.arena.v2.client.LivePreview;
import com.nornelio.dmzsparking.arena.v2.client.TilePortraits;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.cup.CupActionC2S;
import com.nornelio.dmzsparking.cup.CupGuests;
import com.nornelio.dmzsparking.cup.CupNet;
import com.nornelio.dmzsparking.cup.CupOfferS2C;
import com.nornelio.dmzsparking.cup.CupRules;
import com.nornelio.dmzsparking.cup.CupVenues;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The tournament screen. It is step-based: an announcer page, three drafting steps (rules, entrants, bracket),
 * and the invitation, running and watching pages. The server sends the offer; this screen drafts the field and
 * sends the host's choices back.
 */
public final class CupScreen extends Screen {

    /**
     * Height in pixels of one entrant row; the field list and the venue board use ROW - 6 and ROW
     * - 8 so they pack tighter than the entrant rows.
     */
    private static final int ROW = 22;
    /**
     * Offset inside the values block where the FREE percent controls sit; initRules puts the minus
     * and plus buttons at FREE_STEP + 13 and renderRules draws the percent at FREE_STEP + 15, so
     * changing it moves both together.
     */
    private static final int FREE_STEP = 25;

    // The screen's pages.
    private static final int ANNOUNCER = 0, RULES = 1, ENTRANTS = 2, BRACKET = 3, INVITATION = 4, RUNNING = 5, WATCHING = 6;
    // Entrant tabs, indexed by entrant source.
    private static final String[] TABS = {"players", "met", "story", "cup"};

    /**
     * The latest server offer. Pool, board, people, state, venue and note are all read from it on
     * every build and paint, and entrant lookups search its pool.
     */
    private CupOfferS2C shown;
    private int step;                              // the current page, one of the constants above
    /**
     * Index of the hosting NPC, or -1 when none hosts; take only overwrites it when an offer
     * carries a non-negative value, so a later offer without an NPC keeps the earlier one.
     */
    private int npc = -1;
    private String npcName = "";
    /**
     * When set, the announcer gains the DMZ card, the talk button and the DMZ note, and the card
     * rows below move down by one 46-pixel slot.
     */
    private boolean dmzHost;
    /**
     * The host's ring-out choice; it can only be toggled while the offer's venue is a lawn, and it
     * is sent with every ask.
     */
    private boolean ringOut;

    /** The host's draft: format, value mode, FREE-mode percent, and the picks by key (Q = qualifier,
     *  F = finalist). */
    private boolean finals = true;
    /**
     * Value mode for non-player entrants; ask sends it as its ordinal in a byte, and values()
     * scales the preview with it.
     */
    private CupGuests.Mode mode = CupGuests.Mode.DMZ;
    /**
     * FREE-mode scale in percent, stepped by 25 and kept between 10 and 1000; for example 100 → 75
     * → 50 → 25 → 10, and then 10 + 25 gives 35.
     */
    private int percent = 100;
    /**
     * Insertion-ordered, so the field list and the packet keep the order entrants were picked. A
     * 'Q' value counts toward the 16 seats and an 'F' value does not.
     */
    private final Map<String, Character> picks = new LinkedHashMap<>();

    /** Names the server suggests to fill the field, waiting for the host to take them. */
    private final List<String> proposal = new ArrayList<>();

    private int watchVenue;                          // the venue being watched

    /**
     * Index into TABS, which is also the entrant source the tab lists; starts on 2, the story tab.
     */
    private byte tab = 2;
    /**
     * Zero-based page of the current tab; go and a tab change reset it, and initEntrants clamps it
     * when the tab has fewer rows than before.
     */
    private int page;
    /**
     * Key of the entrant whose name, power and live preview are drawn between the panels; set by
     * clicking a row or pressing its plus or minus button.
     */
    private String focus = "";
    /**
     * Seed for the bracket draw: random when the screen opens, rerolled by the new draw button,
     * read by board(), and sent with every ask.
     */
    private long draw = new Random().nextLong();
    /**
     * Guards the one-time seating of joined entrants in take, so later state-0 offers do not bring
     * back picks the host removed.
     */
    private boolean suggested;
    /**
     * Ticks left to wait for the server's answer. Any nonzero value makes m_7856_ build action
     * buttons dead. ask and watch set it to 100, receive clears it, and m_86600_ counts it down.
     */
    private int waiting;

    /**
     * Portrait cache for the visible entrant rows; initEntrants feeds it the page's looks and
     * m_7861_ releases it.
     */
    private final TilePortraits portraits = new TilePortraits();
    /**
     * Live model of the focused entrant; it is ticked every tick, switched on a row press and
     * closed when the screen goes away.
     */
    private final LivePreview preview = new LivePreview();

    /**
     * Private, so the screen is only opened through receive.
     */
    private CupScreen(CupOfferS2C shown) {
        super(Component.m_237115_("gui.dmzsparking.cup.title"));
        this.shown = shown;
        // take runs before the start page is chosen because that choice reads the npc field, which
        // take may set from this offer.
        take(shown);
        // Without an NPC the screen opens on the running cup or the invitation; otherwise on the announcer or
        // the rules.
        this.step = shown.state() == 2 && npc < 0 ? RUNNING
                : shown.state() == 3 && npc < 0 ? INVITATION
                : npc >= 0 ? ANNOUNCER : RULES;
    }

    /** Applies a fresh offer to the open screen, or opens a new one. */
    public static void receive(CupOfferS2C o) {
        Minecraft mc = Minecraft.m_91087_();
        // An open CupScreen is updated in place, keeping its draft, tab, page and focus. shown is
        // replaced before take because take's pruning looks keys up in the new pool.
        if (mc.f_91080_ instanceof CupScreen open) {
            open.shown = o;
            // Any offer counts as the server's answer, so the buttons come back at once instead of
            // after the countdown.
            open.waiting = 0;
            open.take(o);
            // Watch data in the offer wins over every other rule and moves the screen to the
            // watching page.
            if (o.watch() != null) {
                open.step = WATCHING;
            } else if (open.step == WATCHING) {
                open.step = npcOrRules(open);
            } else if (o.state() == 2 && open.step != ANNOUNCER) {
                open.step = RUNNING;
            } else if (o.state() == 3 && open.step != ANNOUNCER) {
                open.step = INVITATION;
            } else if (o.state() != 2 && o.state() != 3
                    && open.step >= INVITATION) {
                // The cup or invitation this page showed is over.
                open.step = npcOrRules(open);
            }
            // Rebuild so the buttons match the new offer and step.
            open.m_232761_();
            return;
        }
        // An end notice with no screen open opens nothing.
        String why = o.note();
        // End notices are recognised only by this message-key prefix.
        if (why.startsWith("message.dmzsparking.cup.ended.")) return;
        // Otherwise a new screen opens with an empty draft, and its constructor picks the start
        // page.
        mc.m_91152_(new CupScreen(o));
    }

    /** The announcer when an NPC hosts, otherwise the rules step. */
    private static int npcOrRules(CupScreen s) { return s.npc >= 0 ? ANNOUNCER : RULES; }

    /** Takes the NPC from an offer, drops picks that left the pool, and on the first open offer seats the
     *  top-up entrants as qualifiers. */
    private void take(CupOfferS2C o) {
        // Only an offer that names an NPC replaces the three NPC fields; other offers leave them
        // alone.
        if (o.npc() >= 0) {
            npc = o.npc();
            npcName = o.npcName();
            dmzHost = o.dmzHost();
        }
        // Picks whose key is no longer in the pool are dropped, so a fighter who left is never
        // sent.
        picks.keySet().removeIf(k -> entrant(k) == null);
        // Proposal names are dropped when they left the pool or are already picked, which keeps
        // the count on the fill_take button accurate.
        proposal.removeIf(k -> entrant(k) == null || picks.containsKey(k));
        // Only the first state-0 offer seats entrants. Example: with 3 players in the cup and 15
        // pool entries flagged 32, seated() reaches 16 after 13 are put and the other 2 are
        // skipped.
        if (!suggested && o.state() == 0) {
            suggested = true;
            for (CupOfferS2C.Entrant e : o.pool()) {
                // Flag 32 is the one renderEntrantRows labels as joined; these seats go in as
                // qualifiers.
                if (e.has(32) && seated() < 16) picks.put(e.key(), 'Q');
            }
        }
    }

    /**
     * Linear search of the current pool. It returns null for a key that is not there, which take
     * uses to prune and the painters show as "?".
     */
    private CupOfferS2C.Entrant entrant(String key) {
        for (CupOfferS2C.Entrant e : shown.pool()) if (e.key().equals(key)) return e;
        return null;
    }

    /**
     * Source-0 entrants carrying flag 1, the bit origin labels player_in, in pool order; board()
     * seats them alongside the qualifier picks.
     */
    private List<CupOfferS2C.Entrant> players() {
        List<CupOfferS2C.Entrant> out = new ArrayList<>();
        for (CupOfferS2C.Entrant e : shown.pool()) if (e.source() == 0 && e.has(1)) out.add(e);
        return out;
    }

    /**
     * Keys picked with the given role, in pick order, because picks is a LinkedHashMap.
     */
    private List<String> role(char r) {
        List<String> out = new ArrayList<>();
        picks.forEach((k, v) -> { if (v == r) out.add(k); });
        return out;
    }

    /** Players in the cup plus the qualifier picks; finalists are not counted. */
    private int seated() {
        // Example: 2 pool players with flag 1 plus picks Q, Q, F give 4. The 16-seat caps,
        // problem() and the summary all use this count.
        int n = 0;
        for (CupOfferS2C.Entrant e : shown.pool()) n += e.source() == 0 && e.has(1) ? 1 : 0;
        for (Character r : picks.values()) n += r == 'Q' ? 1 : 0;
        return n;
    }

    /** The finalists by seat (semi, finalist, champion), placed by strength; empty strings where none sits. */
    private String[] chain() {
        // Finalist keys in pick order; their strengths are gathered in the same order so the seat
        // indices from titleSeats line up with them.
        List<String> f = role('F');
        List<Double> strengths = new ArrayList<>();
        for (String key : f) {
            CupOfferS2C.Entrant e = entrant(key);
            // Strength comes from the same values() the preview shows, so a flag-64 finalist is
            // rated on its own unscaled values. A key missing from the pool counts as 0.
            strengths.add(e == null ? 0.0 : CupGuests.strength(values(e)));
        }
        String[] out = {"", "", ""};
        // Seats are only filled when CupRules.finalsFit accepts the finalist count; otherwise all
        // three stay empty, and renderBracket reports that as the finalists message.
        if (CupRules.finalsFit(f.size()) && !f.isEmpty()) {
            // titleSeats gives one seat index per finalist, and out is filled by that index: 0
            // semi, 1 finalist, 2 champion, as renderBracket names them.
            int[] seats = CupRules.titleSeats(strengths);
            for (int i = 0; i < f.size(); i++) out[seats[i]] = f.get(i);
        }
        return out;
    }

    /**
     * First-round order from CupRules.draw over the seated players and the Q picks with the
     * current seed. renderBracket treats a null result as the count message and an empty key as a
     * bye.
     */
    private List<String> board() {
        List<String> p = new ArrayList<>();
        for (CupOfferS2C.Entrant e : players()) p.add(e.key());
        return CupRules.draw(p, role('Q'), draw);
    }

    /** Sends an action with the current draft and waits for the server's answer. */
    private void ask(byte action, UUID guest) {
        // waiting is set before the rebuild at the end, so that rebuild already shows the action
        // buttons dead.
        waiting = 100;
        List<String> sent = new ArrayList<>();
        // Each pick is encoded as role, colon, key; for example role 'Q' and key "abc" give
        // "Q:abc".
        picks.forEach((k, r) -> sent.add(r + ":" + k));
        // Every action carries the whole draft, the mode ordinal, percent, seed and npc, including
        // actions such as accept or stop that come from pages outside the draft.
        CupNet.ask(new CupActionC2S(action, ringOut, sent, guest, (byte) mode.ordinal(), percent, draw, npc));
        m_232761_();
    }

    /**
     * Stores the venue for the caption and sends action 10 with the venue in the slot ask uses for
     * percent. The step only turns to WATCHING when an offer with watch data comes back.
     */
    private void watch(int venue) {
        watchVenue = venue;
        waiting = 100;
        CupNet.ask(new CupActionC2S((byte) 10, false, List.of(), null, (byte) 0, venue, 0L, npc));
        m_232761_();
    }

    private void unwatch() {
        // Sends action 11 only while f_96541_ and its m_91403_ are both non-null; callers change
        // the step themselves.
        if (f_96541_ != null && f_96541_.m_91403_() != null) {
            CupNet.ask(new CupActionC2S((byte) 11, null));
        }
    }

    /**
     * Venues on the board whose state key ends in ".running", but none while this offer's own
     * state is 2. The announcer sizes its watch buttons, the invitation button and the text
     * spacing from this list.
     */
    private List<CupVenues.Line> watchable() {
        List<CupVenues.Line> out = new ArrayList<>();
        if (shown.state() != 2) {
            for (CupVenues.Line line : shown.board()) if (line.state().endsWith(".running")) out.add(line);
        }
        return out;
    }

    /** The server's fill names that are not yet picked, up to the free seats. */
    private List<String> fillProposal() {
        List<String> out = new ArrayList<>();
        // Example: fillTo 8 with 5 seated leaves 3 free seats, so the first three fill keys that
        // are unpicked and still in the pool are returned. A free count of 0 or less breaks out
        // before adding anything.
        int free = Math.min(shown.fillTo(), 16) - seated();
        for (String key : shown.fill()) {
            if (out.size() >= free) break;
            if (!picks.containsKey(key) && entrant(key) != null) out.add(key);
        }
        return out;
    }

    private void dmzCup() {
        // Asks the DMZ side to open its bracket for this NPC, then closes through the superclass,
        // skipping this screen's step-back handling in m_7379_.
        NetworkHandler.sendToServer(new TournamentPackets.ActionC2S(TournamentPackets.ActionC2S.Action.OPEN_BRACKET, npc));
        super.m_7379_();
    }

    // ---- geometry ------------------------------------------------------------------------------

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_86600_() {
        // The preview animates every tick, whatever the step.
        preview.tick();
        // The wait for the server's answer runs out: rebuild so the buttons come back.
        if (waiting > 0 && --waiting == 0) m_232761_();
    }

    @Override
    public void m_7861_() {
        // A running watch is ended before the screen goes away, then the portrait and preview
        // resources are freed.
        if (step == WATCHING) unwatch();
        portraits.release();
        preview.close();
        super.m_7861_();
    }

    @Override
    public void m_7379_() {
        // Closing steps back before it really closes. Watching returns to the announcer or the
        // rules, and any other page under an NPC returns to the announcer. Only the announcer, or
        // a screen without an NPC, reaches the superclass.
        if (step == WATCHING) {
            unwatch();
            step = npcOrRules(this);
            m_232761_();
            return;
        }
        if (npc >= 0 && step != ANNOUNCER) {
            step = ANNOUNCER;
            m_232761_();
            return;
        }
        super.m_7379_();
    }

    /**
     * Builds the buttons for the current step; it runs again on every m_232761_, so each init
     * method rebuilds its buttons from the fields instead of keeping them.
     */
    @Override
    protected void m_7856_() {
        // A second click must not arrive while the first is still waiting on the server.
        boolean idle = waiting == 0;
        // The shared bottom button row sits 24 pixels above the screen's bottom edge.
        int bottom = f_96544_ - 24;

        switch (step) {
            case ANNOUNCER -> initAnnouncer(idle);
            case INVITATION -> initInvitation(idle, bottom);
            case RUNNING -> initRunning(idle, bottom);
            // Watching has only a back button, which takes the same step-back path as closing.
            case WATCHING -> button(MenuPaint.tr("gui.dmzsparking.cup.back"), this::m_7379_, f_96543_ / 2 - 55, bottom, 110, 18, true, SlantButton.Look.PAGE);
            default -> {
                // The three draft steps share the step bar, then each adds its own buttons.
                initSteps(idle, bottom);
                if (step == RULES) initRules(idle);
                else if (step == ENTRANTS) initEntrants(idle);
                else initBracket(idle);
            }
        }
    }

    /** Width of each side panel. */
    private int panelW() {
        // Two fifths of the width less 12, clamped to 150..260. A 400-wide screen gives 148,
        // raised to 150, and an 800-wide one gives 308, cut to 260.
        return Math.max(150, Math.min(260, f_96543_ * 2 / 5 - 12));
    }
    private int top() { return 8; }
    /** Bottom edge of both side panels, leaving room for the summary band and the button row. */
    private int panelBottom() { return f_96544_ - 52; }
    /** Entrant rows per page: as many as fit, between three and seven. */
    private int perPage() {
        // Room from the first row at top()+52 down to the pager, in ROW units. A 300-high screen
        // gives (248 - 22 - 60) / 22 = 7, and a 240-high one gives 106 / 22 = 4.
        return Math.max(3, Math.min(7, (panelBottom() - ROW - (top() + 52)) / ROW));
    }
    private int leftX() { return 8; }
    /**
     * The right panel mirrors the left one with the same 8-pixel margin.
     */
    private int rightX() { return f_96543_ - 8 - panelW(); }

    /**
     * Every button is made here. The corner slant is a third of the height but at most 4. When ok
     * is false only the look is changed to DEAD; the press action is still passed in.
     */
    private SlantButton button(Component label, Runnable press, int x, int y, int w, int h, boolean ok, SlantButton.Look look) {
        SlantButton b = m_142416_(new SlantButton(x, y, w, h, Math.min(4f, h / 3f), label, look, null, press).centred());
        if (!ok) b.look(SlantButton.Look.DEAD);
        return b;
    }

    /**
     * Every step change resets the page and rebuilds.
     */
    private void go(int s) { step = s; page = 0; m_232761_(); }

    /** The NPC's opening page: the cup cards on the left, the watch buttons and invitation on the right. */
    private void initAnnouncer(boolean idle) {
        // Cards are 30 high on a 46-pixel pitch. renderAnnouncer draws each card's caption 32
        // pixels down on the same pitch, so both must change together.
        int x = leftX() + 8;
        int w = panelW() - 16;
        int y = top() + 40;
        if (dmzHost) {
            button(MenuPaint.tr("gui.dmzsparking.cup.card.dmz"), this::dmzCup, x, y, w, 30, idle, SlantButton.Look.AREA);
            y += 46;
        }
        // The custom cup: opens the running cup, the pending invitation, or the rules step.
        boolean prep = shown.state() == 0 || shown.state() == 1;
        // The custom card is enabled in states 0 to 3. Its target is chosen when pressed: state 2
        // opens RUNNING, state 3 opens INVITATION, and anything else opens RULES.
        button(MenuPaint.tr("gui.dmzsparking.cup.card.custom"),
                () -> go(shown.state() == 2 ? RUNNING : shown.state() == 3 ? INVITATION : RULES),
                x, y, w, 30, idle && (prep || shown.state() == 2 || shown.state() == 3),
                SlantButton.Look.AREA_CHOSEN);
        y += 46;
        // The arena card is not available.
        button(MenuPaint.tr("gui.dmzsparking.cup.card.arena"), () -> {}, x, y, w, 30, false, SlantButton.Look.AREA);
        y += 46;
        // With dmzHost, talk and leave split the row into two halves with a 6-pixel gap; otherwise
        // leave fills it.
        int half = (w - 6) / 2;
        if (dmzHost) {
            // Talk sends action 9 straight through CupNet without setting waiting, so the buttons
            // stay live.
            button(MenuPaint.tr("gui.dmzsparking.cup.talk"),
                    () -> CupNet.ask(new CupActionC2S((byte) 9, false, List.of(), null, (byte) 0, 100, 0L, npc)),
                    x, y, half, 18, idle, SlantButton.Look.PAGE);
        }
        // Leave closes through the superclass, bypassing the step-back logic in m_7379_; it stays
        // enabled while a request is pending.
        button(MenuPaint.tr("gui.dmzsparking.cup.leave_window"), () -> super.m_7379_(),
                dmzHost ? x + half + 6 : x, y, dmzHost ? half : w, 18, true, SlantButton.Look.PAGE);
        // One watch button per venue running a cup, under the venue board.
        int wy = top() + 30 + 14 * Math.max(1, shown.board().size()) + 2;
        // The first watch button sits at top()+30 + 14 per board row (at least one) + 2, so with
        // an empty board it is at 8 + 30 + 14 + 2 = 54. This matches the row renderAnnouncer
        // reserves for its no_venue line.
        for (CupVenues.Line line : watchable()) {
            int venue = line.venue();
            button(MenuPaint.tr("gui.dmzsparking.cup.watch", venueName(venue)),
                    () -> watch(venue), rightX() + 8, wy, panelW() - 16, 14, idle, SlantButton.Look.PRIMARY);
            wy += 18;
        }
        // The invitation button sits under the watch buttons and the invitation line.
        if (shown.state() == 3) {
            // Example: a board of 2 with 1 running venue puts the button at 8 + 40 + 28 + 30 + 18
            // = 124, which is 16 pixels under the invitation line renderAnnouncer draws.
            button(MenuPaint.tr("gui.dmzsparking.cup.open_invitation"), () -> go(INVITATION),
                    rightX() + 8, top() + 40 + 14 * Math.max(1, shown.board().size()) + 30 + 18 * watchable().size(), panelW() - 16, 16, true, SlantButton.Look.PRIMARY);
        }
    }

    /** The step bar: back, the three steps, and next or confirm. */
    private void initSteps(boolean idle, int bottom) {
        // Five equal buttons with 6-pixel gaps. At width 400, w = 72 and slot s sits at 8 + s *
        // 78, so back is at 8, the three steps at 86, 164 and 242, and next or confirm at 320.
        int w = Math.max(60, (f_96543_ - 16 - 24) / 5);
        int x = 8;
        button(MenuPaint.tr("gui.dmzsparking.cup.back"), () -> {
            // Back walks down the steps, then to the announcer when an NPC hosts, otherwise closes
            // the screen.
            if (step > RULES) go(step - 1); else if (npc >= 0) go(ANNOUNCER); else super.m_7379_();
        }, x, bottom, w, 18, true, SlantButton.Look.PAGE);
        for (int s = RULES; s <= BRACKET; s++) {
            int to = s;
            // The step constants 1..3 double as slot positions; any step can be opened directly,
            // even while waiting.
            button(MenuPaint.tr("gui.dmzsparking.cup.step." + s), () -> go(to), x + s * (w + 6), bottom, w, 18, true,
                    s == step ? SlantButton.Look.PAGE_CHOSEN : SlantButton.Look.PAGE);
        }
        // Confirm needs an open draft (state 0) and no pending request.
        boolean may = shown.state() == 0 && idle;
        if (step < BRACKET) {
            button(MenuPaint.tr("gui.dmzsparking.cup.next"), () -> go(step + 1), x + 4 * (w + 6), bottom, w, 18, true, SlantButton.Look.PRIMARY);
        } else {
            // Confirm sends action 1 with the full draft, and only when problem() finds nothing.
            button(MenuPaint.tr("gui.dmzsparking.cup.confirm"), () -> ask((byte) 1, null), x + 4 * (w + 6), bottom, w, 18, may && problem() == null, SlantButton.Look.PRIMARY);
        }
    }

    /** The reason the cup cannot start, as a message key, or null when it can. */
    private String problem() {
        // Example: one player and no picks gives 1 seat and the count message. 4 seats with a
        // finalist count that CupRules.finalsFit rejects gives the finalists message.
        int seats = seated();
        if (seats < 2 || seats > 16) return "message.dmzsparking.cup.count";
        if (!CupRules.finalsFit(role('F').size())) return "message.dmzsparking.cup.finalists";
        return null;
    }

    // ---- step 1: the rules --------------------------------------------------------------------

    private void initRules(boolean idle) {
        // Rule buttons are live only while the draft is open and no request is pending.
        boolean may = shown.state() == 0 && idle;
        int x = rightX() + 8;
        int w = panelW() - 16;
        int y = top() + 30;

        // Format: knockout to the end, or finals with title seats (only offered when titles are on).
        int half = (w - 4) / 2;
        // Choosing knockout turns every finalist back into a qualifier, so no F pick survives
        // outside the finals format.
        button(MenuPaint.tr("gui.dmzsparking.cup.format.knockout"), () -> { finals = false;
                    picks.replaceAll((k, r) -> 'Q'); m_232761_(); }, x, y + 10, half, 14, may, finals ? SlantButton.Look.PAGE : SlantButton.Look.PAGE_CHOSEN);
        // Finals can only be chosen when the offer has titles on.
        button(MenuPaint.tr("gui.dmzsparking.cup.format.finals"), () -> { finals = true; m_232761_(); }, x + half + 4, y + 10, half, 14, may && shown.titles(), finals ? SlantButton.Look.PAGE_CHOSEN : SlantButton.Look.PAGE);
        y += 40;

        // One button per CupGuests.Mode value, each a quarter of the width with 4-pixel gaps; the
        // chosen one gets the PAGE_CHOSEN look.
        int quarter = (w - 12) / 4;
        CupGuests.Mode[] ms = CupGuests.Mode.values();
        for (int i = 0; i < ms.length; i++) {
            CupGuests.Mode m = ms[i];
            button(MenuPaint.tr("gui.dmzsparking.cup.mode_short." + m.name().toLowerCase(Locale.ROOT)), () -> { mode = m; m_232761_(); },
                    x + i * (quarter + 4), y + 10, quarter, 14, may, m == mode ? SlantButton.Look.PAGE_CHOSEN : SlantButton.Look.PAGE);
        }
        // The percentage only applies in FREE mode.
        if (mode == CupGuests.Mode.FREE) {
            // Minus lowers the percent by 25 but never below 10.
            button(MenuPaint.lit("-"), () -> { percent = Math.max(10, percent - 25); m_232761_(); }, x + w - 70, y + FREE_STEP + 13, 20, 12, may, SlantButton.Look.PAGE);
            // Plus raises the percent by 25 but never above 1000; for example 990 becomes 1000.
            button(MenuPaint.lit("+"), () -> { percent = Math.min(1000, percent + 25); m_232761_(); }, x + w - 20, y + FREE_STEP + 13, 20, 12, may, SlantButton.Look.PAGE);
        }
        y += 52;

        // Ring-out can only be switched on a lawn venue.
        button(MenuPaint.tr(ringOut ? "gui.dmzsparking.cup.on" : "gui.dmzsparking.cup.off"),
                () -> { ringOut = !ringOut; m_232761_(); },
                x + w - 60, y, 60, 14, may && CupRules.lawn(shown.venue()), ringOut ? SlantButton.Look.PAGE_CHOSEN : SlantButton.Look.PAGE);
        y += ROW + 8;
        // The computer-bouts rule is fixed: its button always shows by_strength, is disabled and
        // does nothing.
        button(MenuPaint.tr("gui.dmzsparking.cup.by_strength"), () -> {}, x + w - 90, y, 90, 14, false, SlantButton.Look.PAGE_CHOSEN);
    }

    // ---- step 2: the entrants ------------------------------------------------------------------

    private List<CupOfferS2C.Entrant> tabRows() {
        // The tab index is compared directly with the entrant source, so tab 0 lists source-0
        // players, tab 3 the cup source, and so on.
        List<CupOfferS2C.Entrant> out = new ArrayList<>();
        for (CupOfferS2C.Entrant e : shown.pool()) if ((int)tab == e.source()) out.add(e);
        return out;
    }

    private void initEntrants(boolean idle) {
        boolean may = shown.state() == 0 && idle;
        int x = leftX() + 8;
        int w = panelW() - 16;

        // One tab per entrant source.
        int tw = (w - 9) / 4;
        // Four tabs with 3-pixel gaps; they stay usable while a request is pending.
        for (byte t = 0; t < TABS.length; t++) {
            byte to = t;
            button(MenuPaint.tr("gui.dmzsparking.cup.tab." + TABS[t]),
                    () -> { tab = to; page = 0; m_232761_(); },
                    x + t * (tw + 3), top() + 24, tw, 13, true, t == tab ? SlantButton.Look.PAGE_CHOSEN : SlantButton.Look.PAGE);
        }

        List<CupOfferS2C.Entrant> rows = tabRows();
        // Ceiling division with at least one page; 10 rows at 7 per page give (10 + 6) / 7 = 2
        // pages.
        int pages = Math.max(1, (rows.size() + perPage() - 1) / perPage());
        // The page is clamped because a new offer may have shrunk this tab since the last build.
        page = Math.min(page, pages - 1);
        // Only this page's rows get buttons; renderEntrantRows walks the same index range to paint
        // them.
        List<CupOfferS2C.Entrant> shownRows = rows.subList(page * perPage(), Math.min(rows.size(), (page + 1) * perPage()));
        List<String> looks = new ArrayList<>();
        for (CupOfferS2C.Entrant e : shownRows) if (!e.look().isEmpty()) looks.add(e.look());
        // The portrait cache is told which looks this page needs; entrants with an empty look are
        // left out.
        portraits.page(looks);

        int y = top() + 52;
        for (CupOfferS2C.Entrant e : shownRows) {
            final String key = e.key();
            // Each row is an invisible button that focuses the fighter; its face, name and power are painted in
            // renderEntrantRows.
            button(MenuPaint.lit(""), () -> { focus = key; preview.show(e.look()); }, x, y, w - 22, 20, true,
                    focus.equals(key) ? SlantButton.Look.AREA_CHOSEN : SlantButton.Look.AREA).wordless(true);
            // Source-0 rows are players. Their key is parsed as a UUID, and invitations go to the
            // server as action 5 instead of into the local picks.
            if (e.source() == 0) {
                // A player not yet in or invited can be invited.
                if (!e.has(1) && !e.has(2))
                    button(MenuPaint.lit("+"), () -> ask((byte) 5, UUID.fromString(key)), x + w - 18, y + 3, 16, 14, may && seated() < 16, SlantButton.Look.PAGE);
            } else {
                // in is captured at build time; every press rebuilds, so the label and the action
                // stay in step.
                boolean in = picks.containsKey(key);
                // Adding is refused once 16 are seated. A flag-64 entrant becomes a finalist while
                // finals is on and fewer than three finalists exist; otherwise it becomes a
                // qualifier. Either press also focuses the entrant.
                button(MenuPaint.lit(in ? "-" : "+"), () -> {
                    if (in) picks.remove(key);
                    else if (seated() < 16) picks.put(key, finals && e.has(64) && role('F').size() < 3 ? 'F' : 'Q');
                    focus = key; preview.show(e.look()); m_232761_();
                }, x + w - 18, y + 3, 16, 14, may, SlantButton.Look.PAGE);
            }
            y += ROW;
        }

        // Pager buttons appear only with more than one page, and each is disabled at its end.
        if (pages > 1) {
            int py = panelBottom() - 20;
            button(MenuPaint.lit("<"), () -> { page = Math.max(0, page - 1); m_232761_(); }, x + w / 2 - 50, py, 20, 14, page > 0, SlantButton.Look.PAGE);
            button(MenuPaint.lit(">"), () -> { page = Math.min(pages - 1, page + 1); m_232761_(); }, x + w / 2 + 30, py, 20, 14, page < pages - 1, SlantButton.Look.PAGE);
        }

        // The field, right: players in it, then the picks.
        int rx = rightX() + 8;
        // Field rows start at top()+40 on a ROW - 6 = 16 pitch, as in renderEntrantRows, so the x,
        // Q and F buttons sit beside their text.
        int rw = panelW() - 16;
        y = top() + 40;
        for (CupOfferS2C.Entrant e : fieldPlayers()) {
            // Players with flag 128 get no remove button, and rows within 40 pixels of the panel
            // bottom lose theirs, but y still advances for every player.
            if (!e.has(128) && y < panelBottom() - 40) {
                final UUID id = UUID.fromString(e.key());
                // Removing a player is a server action (3) keyed by their UUID, and stays enabled
                // outside state 0.
                button(MenuPaint.lit("x"), () -> ask((byte) 3, id), rx + rw - 14, y + 2, 14, 12, idle, SlantButton.Look.PAGE);
            }
            y += ROW - 6;
        }
        // Iterates over a copy of the keys and stops 40 pixels above the panel bottom, the same
        // point where renderEntrantRows writes its "more" line.
        for (String key : new ArrayList<>(picks.keySet())) {
            if (y >= panelBottom() - 40) break;
            char r = picks.get(key);
            // Seat the pick as qualifier (Q) or finalist (F), or drop it (x).
            button(MenuPaint.lit("Q"), () -> { picks.put(key, 'Q'); m_232761_(); }, rx + rw - 50, y + 2, 14, 12, may, r == 'Q' ? SlantButton.Look.PAGE_CHOSEN : SlantButton.Look.PAGE);
            // F is offered only in the finals format, and only when this pick is already F or
            // fewer than three finalists exist.
            button(MenuPaint.lit("F"), () -> { picks.put(key, 'F'); m_232761_(); }, rx + rw - 32, y + 2, 14, 12, may && finals && (r == 'F' || role('F').size() < 3), r == 'F' ? SlantButton.Look.PAGE_CHOSEN : SlantButton.Look.PAGE);
            button(MenuPaint.lit("x"), () -> { picks.remove(key); m_232761_(); }, rx + rw - 14, y + 2, 14, 12, may, SlantButton.Look.PAGE);
            y += ROW - 6;
        }

        // Fill: the suggested names are shown as a proposal first, and only picked when taken.
        int half = (rw - 6) / 2;
        int by = panelBottom() - 20;
        // While a proposal is pending, taking it adds its names as qualifiers until 16 are seated,
        // skipping keys already picked; back discards it.
        if (!proposal.isEmpty()) {
            button(MenuPaint.tr("gui.dmzsparking.cup.fill_take", proposal.size()),
                    () -> { for (String k : proposal) if (seated() < 16) picks.putIfAbsent(k, 'Q');
                        proposal.clear(); m_232761_(); }, rx, by, half, 14, may, SlantButton.Look.PRIMARY);
            button(MenuPaint.tr("gui.dmzsparking.cup.back"), () -> { proposal.clear(); m_232761_(); }, rx + half + 6, by, half, 14, true, SlantButton.Look.PAGE);
        } else {
            // Fill shows only when the offer has a fill target, and it is disabled when
            // fillProposal has nothing to add.
            if (shown.fillTo() > 0)
                button(MenuPaint.tr("gui.dmzsparking.cup.fill"), () -> { proposal.addAll(fillProposal()); m_232761_(); }, rx, by, half, 14, may && !fillProposal().isEmpty(), SlantButton.Look.PAGE);
            // Clear only appears with at least one pick and empties all picks, finalists included.
            if (!picks.isEmpty())
                button(MenuPaint.tr("gui.dmzsparking.cup.clear"), () -> { picks.clear(); m_232761_(); }, rx + half + 6, by, half, 14, may, SlantButton.Look.PAGE);
        }
    }

    /**
     * Source-0 entrants already in (flag 1) or invited (flag 2), in pool order; the field list
     * shows them before the picks.
     */
    private List<CupOfferS2C.Entrant> fieldPlayers() {
        List<CupOfferS2C.Entrant> out = new ArrayList<>();
        for (CupOfferS2C.Entrant e : shown.pool())
            if (e.source() == 0 && (e.has(1) || e.has(2)))
                out.add(e);
        return out;
    }

    // ---- step 3: the bracket -------------------------------------------------------------------

    /** Players and met fighters by their own name; others by their name key, or a title holder or cup fighter
     *  label when they have none. */
    private Component name(CupOfferS2C.Entrant e) {
        // A null entrant, such as a pick that left the pool, reads "?".
        if (e == null) return MenuPaint.lit("?");
        if (e.source() == 0 || e.source() == 1) return MenuPaint.lit(e.name());
        // For sources other than 0 and 1, a non-empty name is used as a name key, not literal
        // text.
        if (!e.name().isEmpty()) return Component.m_237115_(e.name());
        // Nameless flag-64 fighters get a title-holder label chosen by origin; other nameless ones
        // get the cup-fighter label with the origin as its argument.
        return e.has(64) ? MenuPaint.tr("gui.dmzsparking.cup.title_holder." + e.origin())
                : MenuPaint.tr("gui.dmzsparking.cup.cup_fighter", e.origin());
    }

    private Component origin(CupOfferS2C.Entrant e) {
        // Player flags are checked in order host (4), in (1), invited (2), then nearby, so the
        // first match wins.
        return switch (e.source()) {
            case 0 -> MenuPaint.tr(e.has(4) ? "gui.dmzsparking.cup.origin.host"
                    : e.has(1) ? "gui.dmzsparking.cup.origin.player_in"
                    : e.has(2) ? "gui.dmzsparking.cup.origin.invited" : "gui.dmzsparking.cup.origin.nearby");
            // For met fighters the rival flag (16) takes precedence over friend (8).
            case 1 -> MenuPaint.tr(e.has(16)
                    ? "gui.dmzsparking.cup.origin.rival"
                    : e.has(8) ? "gui.dmzsparking.cup.origin.friend" : "gui.dmzsparking.cup.origin.met");
            // Story entrants show a non-empty origin as literal text; other sources fall to the
            // title or cup label.
            case 2 -> e.origin().isEmpty()
                    ? MenuPaint.tr("gui.dmzsparking.cup.origin.story") : MenuPaint.lit(e.origin());
            default -> e.has(64) ? MenuPaint.tr("gui.dmzsparking.cup.origin.title")
                    : MenuPaint.tr("gui.dmzsparking.cup.origin.cup");
        };
    }

    /** The power label, with "?" when it is unknown. */
    private static Component bp(CupOfferS2C.Entrant e) {
        // A null entrant or an empty power string both show "?".
        return MenuPaint.tr("gui.dmzsparking.cup.bp", e != null && !e.power().isEmpty() ? e.power() : "?");
    }

    /**
     * Rerolling the seed reshuffles board() on the next paint; no request is sent until confirm.
     */
    private void initBracket(boolean idle) {
        button(MenuPaint.tr("gui.dmzsparking.cup.new_draw"), () -> { draw = new Random().nextLong(); m_232761_(); },
                rightX() + 8, panelBottom() - 22, panelW() - 16, 14, idle, SlantButton.Look.PAGE);
    }

    // ---- invitation + running ------------------------------------------------------------------

    private void initInvitation(boolean idle, int bottom) {
        // Three 110-wide buttons with 6-pixel gaps, centred: (3 * 110 + 12) / 2 = 171, so x =
        // width / 2 - 171.
        int w = 110;
        int x = f_96543_ / 2 - (3 * w + 12) / 2;
        // Accept sends action 6 and is disabled once the offer's ringOut flag is set, the same
        // flag renderInvitation shows as accepted.
        button(MenuPaint.tr("gui.dmzsparking.cup.accept"), () -> ask((byte) 6, null), x, bottom, w, 18,
                idle && !shown.ringOut(), SlantButton.Look.PRIMARY);
        button(MenuPaint.tr("gui.dmzsparking.cup.decline"), () -> ask((byte) 7, null), x + w + 6, bottom, w, 18, idle, SlantButton.Look.PAGE);
        button(MenuPaint.tr("gui.dmzsparking.cup.back"), () -> { if (npc >= 0) go(ANNOUNCER); else super.m_7379_(); }, x + 2 * (w + 6), bottom, w, 18, true, SlantButton.Look.PAGE);
    }

    /** Leaving the running cup takes a second press to confirm. */
    private boolean givingUp;

    private void initRunning(boolean idle, int bottom) {
        // me is the local player's UUID. Remove buttons follow renderRunning's person rows on the
        // same 16-pixel pitch from top()+40, drawn 2 pixels higher.
        UUID me = f_96541_.f_91074_.m_20148_();
        int y = top() + 40;
        int rx = leftX() + panelW() - 70;
        for (CupOfferS2C.Person p : shown.people()) {
            // The host can remove anyone else still in the cup.
            if (shown.host() && p.alive() && !p.id().equals(me)) {
                UUID id = p.id();
                // Removing sends action 3 with that person's UUID.
                button(MenuPaint.tr("gui.dmzsparking.cup.remove"), () -> ask((byte) 3, id), rx, y - 2, 60, 14, idle, SlantButton.Look.PAGE);
            }
            y += 16;
        }
        int w = 110;
        int x = f_96543_ / 2 - (3 * w + 12) / 2;
        // The bracket button sends action 4 to everyone on this page, host or not.
        button(MenuPaint.tr("gui.dmzsparking.cup.bracket"), () -> ask((byte) 4, null), x, bottom, w, 18, idle, SlantButton.Look.PRIMARY);
        // The host stops the cup; a contender still in it may leave.
        if (shown.host()) {
            button(MenuPaint.tr("gui.dmzsparking.cup.stop"), () -> ask((byte) 2, null), x + w + 6, bottom, w, 18, idle, SlantButton.Look.PAGE);
        } else if (shown.people().stream().anyMatch(p -> p.id().equals(me) && p.alive())) {
            // Leaving takes two presses: the first sets givingUp and rebuilds to show
            // leave_confirm, the second clears it and sends action 8.
            button(MenuPaint.tr(givingUp ? "gui.dmzsparking.cup.leave_confirm" : "gui.dmzsparking.cup.leave"),
                    () -> { if (givingUp) { givingUp = false; ask((byte) 8, null); } else { givingUp = true; m_232761_(); } },
                    x + w + 6, bottom, w, 18, idle, SlantButton.Look.PAGE);
        }
        button(MenuPaint.tr("gui.dmzsparking.cup.back"), () -> { if (npc >= 0) go(ANNOUNCER); else super.m_7379_(); }, x + 2 * (w + 6), bottom, w, 18, true, SlantButton.Look.PAGE);
    }

    // ---- paint ---------------------------------------------------------------------------------

    private void say(GuiGraphics g, Component c, int x, int y, int colour, int max) {
        // Text is first fitted to max pixels with MenuPaint.fit, then drawn with a shadow.
        g.m_280649_(f_96547_, MenuPaint.fit(f_96547_, c, max), x, y, colour, true);
    }

    /** Draws text flush against a right edge. */
    private void sayRight(GuiGraphics g, Component c, int right, int y, int colour) {
        // x is right minus the text width; for example right 200 with text 30 wide draws at 170.
        g.m_280614_(f_96547_, c, right - f_96547_.m_92852_(c), y, colour, true);
    }

    private void panel(GuiGraphics g, int x, Component title) {
        // Both panels span top() to panelBottom() at panelW wide. The title is upper-cased with
        // Locale.ROOT so the result does not depend on the system language.
        MenuPaint.panel(g, x, top(), panelW(), panelBottom() - top(), 6, MenuPaint.withAlpha(0xFF181E34, 228),
                MenuPaint.withAlpha(0xFF0C0F1C, 228), 0xFFB2B0D0, 0.75f);
        MenuPaint.band(g, f_96547_, x + panelW() / 2f, top() + 6,
                MenuPaint.lit(title.getString().toUpperCase(Locale.ROOT)), 0xFFF5C850, x + 8, x + panelW() - 8);
    }

    private Component venueName(int venue) {
        // -1 names the DMZ cup card. Other venues use their arena key, and lawns get the lawn_at
        // label with the arena and the venue number.
        if (venue == -1) return MenuPaint.tr("gui.dmzsparking.cup.card.dmz");
        Component arena = MenuPaint.tr("gui.dmzsparking.cup.arena." + CupRules.arenaOf(venue));
        return CupRules.lawn(venue) ? MenuPaint.tr("gui.dmzsparking.cup.lawn_at", arena, venue) : arena;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Each page's panels and text are painted before the widgets.
        switch (step) {
            case ANNOUNCER -> renderAnnouncer(g);
            case RULES -> renderRules(g);
            case ENTRANTS -> renderEntrants(g);
            case BRACKET -> renderBracket(g);
            case INVITATION -> renderInvitation(g);
            case WATCHING -> renderWatching(g);
            default -> renderRunning(g);
        }

        // Draft steps show the summary band; other pages show the offer's note in red, centred but
        // never left of x = 8.
        if (step >= RULES && step <= BRACKET) renderSummary(g);
        else if (!shown.note().isEmpty()) {
            Component c = MenuPaint.tr(shown.note());
            g.m_280614_(f_96547_, c, Math.max(8, (f_96543_ - f_96547_.m_92852_(c)) / 2), f_96544_ - 40,
                    0xFFFF6054, true);
        }
        // The superclass draws the widgets over the panels.
        super.m_88315_(g, mouseX, mouseY, partial);

        // Entrant rows are painted after the widgets so portraits and names sit on top of the
        // invisible row buttons.
        if (step == ENTRANTS) renderEntrantRows(g);
    }

    private void renderAnnouncer(GuiGraphics g) {
        int x = leftX();
        panel(g, x, npcName.isEmpty() ? MenuPaint.tr("gui.dmzsparking.cup.title") : Component.m_237115_(npcName));
        // Venues of 0 or below, -1 included, read as no_venue here.
        Component where = shown.venue() > 0 ? venueName(shown.venue()) : MenuPaint.tr("gui.dmzsparking.cup.no_venue");
        MenuPaint.centred(g, f_96547_, where, x + panelW() / 2f, top() + 26, 0xFFCDD4E4, true);
        int tx = x + 14;
        int y = top() + 40;
        int max = panelW() - 28;
        // A line under each card, in step with initAnnouncer.
        if (dmzHost) {
            say(g, MenuPaint.tr("gui.dmzsparking.cup.card.dmz.how"), tx, y + 32, 0xFF969EB0, max);
            y += 46;
        }
        say(g, MenuPaint.tr("gui.dmzsparking.cup.card.custom.how"), tx, y + 32, 0xFF969EB0, max);
        y += 46;
        say(g, MenuPaint.tr("gui.dmzsparking.cup.card.arena.how"), tx, y + 32, 0xFF969EB0, max);
        y += 46;
        if (dmzHost) {
            say(g, MenuPaint.tr("gui.dmzsparking.cup.talk.how"), tx, y + 24, 0xFF969EB0, max);
        }
        // The venue board and the invitation.
        int rx = rightX();
        panel(g, rx, MenuPaint.tr("gui.dmzsparking.cup.at_this_ring"));
        int ry = top() + 30;
        // An empty board still takes one row, matching the Math.max(1, ...) in initAnnouncer's
        // button positions.
        if (shown.board().isEmpty()) { say(g, MenuPaint.tr("gui.dmzsparking.cup.no_venue"), rx + 10, ry, 0xFF969EB0, panelW() - 20); ry += ROW - 8; }
        for (CupVenues.Line line : shown.board()) {
            say(g, venueName(line.venue()), rx + 10, ry, 0xFFCDD4E4, panelW() / 2);
            // The arg string is split on '|' into format arguments for the state key. Limit -1
            // keeps trailing empties, so "a||" gives three arguments.
            String[] args = line.arg().split("\\|", -1);
            Component state = MenuPaint.tr(line.state(), (Object[]) args);
            // States ending in ".free" are green, ".running" gold, anything else red.
            sayRight(g, state, rx + panelW() - 10, ry, line.state().endsWith(".free")
                    ? 0xFF76DE5C : line.state().endsWith(".running") ? 0xFFF5C850 : 0xFFFF6054);
            ry += ROW - 8;
        }
        // Room for the watch buttons placed in initAnnouncer.
        ry += 10 + 18 * watchable().size();
        // The invitations heading drops below the board and the reserved watch-button rows.
        say(g, MenuPaint.tr("gui.dmzsparking.cup.invitations"), rx + 10, ry, 0xFFF5C850, panelW() - 20);
        ry += ROW - 8;
        // In state 3 the first person in the list is named as the inviter; an empty list falls to
        // the none line.
        if (shown.state() == 3 && !shown.people().isEmpty()) {
            CupOfferS2C.Person host = shown.people().get(0);
            say(g, MenuPaint.tr("gui.dmzsparking.cup.invitation_from", host.name(), host.power()), rx + 10, ry, 0xFFECECEC, panelW() - 20);
        } else if (shown.state() == 2) {
            say(g, MenuPaint.tr("gui.dmzsparking.cup.you_run"), rx + 10, ry, 0xFFECECEC, panelW() - 20);
        } else {
            say(g, MenuPaint.tr("gui.dmzsparking.cup.none"), rx + 10, ry, 0xFF969EB0, panelW() - 20);
        }
        if (dmzHost) {
            // The DMZ note sits 40 pixels lower and is wrapped to the panel width at 11 pixels per
            // line.
            ry += 40;
            say(g, MenuPaint.tr("gui.dmzsparking.cup.card.dmz"), rx + 10, ry, 0xFFF5C850, panelW() - 20);
            int ly = ry + ROW - 8;
            for (FormattedCharSequence l : MenuPaint.wrap(f_96547_, MenuPaint.tr("gui.dmzsparking.cup.dmz_cup_note"), panelW() - 20)) {
                g.m_280649_(f_96547_, l, rx + 10, ly, 0xFFCDD4E4, true);
                ly += 11;
            }
        }
        say(g, MenuPaint.tr("gui.dmzsparking.cup.hint.announcer"), 8, f_96544_ - 12, 0xFF969EB0, f_96543_ - 16);
    }

    private void renderRules(GuiGraphics g) {
        int x = leftX();
        panel(g, x, MenuPaint.tr("gui.dmzsparking.cup.venue"));
        int y = top() + 30;
        // Every arena; the lawns share one row.
        for (int venue = 1; venue <= CupRules.LAST_VENUE; venue++) {
            // here marks the current venue. It also marks any lawn row when the current venue is a
            // lawn, so the single lawn row lights up for every lawn.
            boolean here = venue == shown.venue() || CupRules.lawn(venue) && CupRules.lawn(shown.venue());
            // Only a lawn numbered 1 gets a row; every other lawn venue is skipped.
            if (CupRules.lawn(venue) && venue > 1) continue;
            Component name = MenuPaint.tr("gui.dmzsparking.cup.arena." + CupRules.arenaOf(venue));
            say(g, name, x + 12, y, here ? 0xFFF5C850 : 0xFFCDD4E4, panelW() / 2);
            sayRight(g, MenuPaint.tr(here
                            ? "gui.dmzsparking.cup.you_are_here"
                            : "gui.dmzsparking.cup.reach." + CupRules.arenaOf(venue)), x + panelW() - 12,
                    y, here ? 0xFF76DE5C : 0xFF969EB0);
            y += ROW - 6;
        }

        int rx = rightX();
        int tx = rx + 10;
        int w = panelW() - 20;
        panel(g, rx, MenuPaint.tr("gui.dmzsparking.cup.rules"));
        y = top() + 30;

        say(g, MenuPaint.tr("gui.dmzsparking.cup.format"), tx, y, 0xFFF5C850, w);
        say(g, MenuPaint.tr(finals ? "gui.dmzsparking.cup.format.finals.how" : "gui.dmzsparking.cup.format.knockout.how"), tx, y + 28, 0xFF969EB0, w);
        y += 40;

        say(g, MenuPaint.tr("gui.dmzsparking.cup.values"), tx, y, 0xFFF5C850, w);
        say(g, MenuPaint.tr("gui.dmzsparking.cup.preview_mode." + mode.name().toLowerCase(Locale.ROOT), percent), tx, y + 28, 0xFF969EB0, w);
        if (mode == CupGuests.Mode.FREE) {
            Component pc = MenuPaint.lit(percent + " %");
            // The percent is centred on x + w - 35, halfway between the centres of the minus
            // button (w - 60) and the plus button (w - 10).
            g.m_280614_(f_96547_, pc, tx + w - 35 - f_96547_.m_92852_(pc) / 2, y + FREE_STEP + 15, 0xFFECECEC, true);
        }
        y += 52;

        say(g, MenuPaint.tr("gui.dmzsparking.cup.ring_out"), tx, y + 3, 0xFFF5C850, w - 64);
        // Ring-out depends on the venue being a lawn.
        say(g, MenuPaint.tr(!CupRules.lawn(shown.venue()) ? "gui.dmzsparking.cup.ring_out.arena"
                : ringOut ? "gui.dmzsparking.cup.rule_ring_out" : "gui.dmzsparking.cup.rule_no_ring_out"), tx, y + ROW - 4, 0xFF969EB0, w);
        y += 30;

        say(g, MenuPaint.tr("gui.dmzsparking.cup.computer_bouts"), tx, y + 3, 0xFFF5C850, w - 94);
        say(g, MenuPaint.tr("gui.dmzsparking.cup.computer_bouts.how"), tx, y + ROW - 4, 0xFF969EB0, w);
        y += 30;

        say(g, MenuPaint.tr("gui.dmzsparking.cup.reward"), tx, y, 0xFFF5C850, w);
        say(g, MenuPaint.tr("gui.dmzsparking.cup.no_reward"), tx, y + 12, 0xFF969EB0, w);

        say(g, MenuPaint.tr("gui.dmzsparking.cup.hint.steps"), 8, f_96544_ - 4 - 8, 0xFF969EB0, f_96543_ - 16);
    }

    private void renderEntrants(GuiGraphics g) {
        int x = leftX();
        panel(g, x, MenuPaint.tr("gui.dmzsparking.cup.who_can_enter"));
        say(g, MenuPaint.tr("gui.dmzsparking.cup.tab." + TABS[tab] + ".how"), x + 10, top() + 40, 0xFF969EB0, panelW() - 20);

        // The rows themselves are painted in renderEntrantRows; here only the empty line and the page counter.
        List<CupOfferS2C.Entrant> rows = tabRows();
        if (rows.isEmpty()) say(g, MenuPaint.tr("gui.dmzsparking.cup.tab." + TABS[tab] + ".empty"), x + 10, top() + 58, 0xFF969EB0, panelW() - 20);
        // Same page count as initEntrants, so the counter matches the pager buttons.
        int pages = Math.max(1, (rows.size() + perPage() - 1) / perPage());
        if (pages > 1) {
            MenuPaint.centred(g, f_96547_, MenuPaint.lit((page + 1) + " / " + pages), x + panelW() / 2f, panelBottom() - 17, 0xFFCDD4E4, true);
        }

        int rx = rightX();
        // The title shows the seated count against the 16-seat cap; finalists are not included.
        panel(g, rx, MenuPaint.tr("gui.dmzsparking.cup.field", seated(), 16));
        // The hint switches to the fill text, in gold, while a proposal waits to be taken.
        say(g, MenuPaint.tr(proposal.isEmpty() ? "gui.dmzsparking.cup.field.how" : "gui.dmzsparking.cup.fill.how"),
                rx + 10, top() + 26, proposal.isEmpty() ? 0xFF969EB0 : 0xFFF5C850, panelW() - 20);

        say(g, MenuPaint.tr("gui.dmzsparking.cup.hint.entrants"), 8, f_96544_ - 12, 0xFF969EB0, f_96543_ - 16);

        // The focused fighter between the panels: name, power, and for non-players the values they would fight
        // with, then the live preview.
        CupOfferS2C.Entrant e = entrant(focus);
        // With no focused entrant in the pool, nothing is drawn between the panels, not even the
        // preview.
        if (e != null) {
            int cx = f_96543_ / 2;
            MenuPaint.centred(g, f_96547_, name(e), cx, top() + 6, 0xFFF5C850, true);
            MenuPaint.centred(g, f_96547_, bp(e), cx, top() + 18, 0xFFFFCD53, true);
            // Non-player values are shown rounded after values() scales them, followed by the
            // mode's short name.
            if (e.source() != 0) {
                CupGuests.Values v = values(e);
                MenuPaint.centred(g, f_96547_, MenuPaint.tr("gui.dmzsparking.cup.fights_with",
                                Math.round(v.health()), Math.round(v.melee()), Math.round(v.ki())),
                        cx, top() + 30, 0xFFCDD4E4, true);
                MenuPaint.centred(g, f_96547_, MenuPaint.tr("gui.dmzsparking.cup.mode_short." + mode.name().toLowerCase(Locale.ROOT)),
                        cx, top() + 41, 0xFF969EB0, true);
            }

            int px = leftX() + panelW() + 10;
            // The preview fills the gap between the two panels, from top()+54 down to
            // panelBottom().
            preview.render(g, px, top() + 54, rightX() - 10, panelBottom());
        }
    }

    /** Paints each row's portrait, name, origin and power over the invisible row buttons, then the field
     *  list on the right. */
    private void renderEntrantRows(GuiGraphics g) {
        int x = leftX() + 8;
        int w = panelW() - 16;
        List<CupOfferS2C.Entrant> rows = tabRows();
        int y = top() + 52;
        // The same index range as the subList in initEntrants, so each painted row lies over its
        // button.
        for (int i = page * perPage(); i < Math.min(rows.size(), (page + 1) * perPage()); i++) {
            CupOfferS2C.Entrant e = rows.get(i);
            if (!e.look().isEmpty()) portraits.draw(g, e.look(), x + 2, y + 2, 16);
            int tx = x + 22;
            // Gold marks entrants already picked or players already in the cup.
            say(g, name(e), tx, y + 2,
                    picks.containsKey(e.key()) || e.has(1) ? 0xFFF5C850 : 0xFFECECEC, w - 22 - 80);
            say(g, origin(e), tx, y + 11, 0xFF969EB0, w - 22 - 30);
            sayRight(g, bp(e), x + w - 22, y + 2, 0xFFFFCD53);
            y += ROW;
        }
        int rx = rightX() + 10;
        int rw = panelW() - 20;
        y = top() + 40;
        for (CupOfferS2C.Entrant e : fieldPlayers()) {
            say(g, name(e), rx, y + 4, e.has(1) ? 0xFFECECEC : 0xFF969EB0, rw / 2);
            say(g, origin(e), rx + rw / 2 - 10, y + 4, 0xFF969EB0, rw / 2 - 64);
            sayRight(g, MenuPaint.lit(e.power()), rx + rw - 20, y + 4, 0xFFFFCD53);
            y += ROW - 6;
        }
        // Picks come first, then proposal names; a key counts as proposed when it is not in picks.
        List<String> field = new ArrayList<>(picks.keySet());
        field.addAll(proposal);
        for (String key : field) {
            // Past the same bound where initEntrants stops making buttons, a single "more" line
            // replaces the rest.
            if (y >= panelBottom() - 40) { say(g, MenuPaint.tr("gui.dmzsparking.cup.more"), rx, y + 4, 0xFF969EB0, rw); break; }
            CupOfferS2C.Entrant e = entrant(key);
            boolean proposed = !picks.containsKey(key);
            say(g, name(e), rx, y + 4, proposed ? 0xFFF5C850 : 0xFFECECEC, rw / 2);
            // Proposed names say so; picks flagged 32 show as joined; the rest show their usual
            // origin.
            say(g, proposed ? MenuPaint.tr("gui.dmzsparking.cup.origin.proposed")
                    : e != null && e.has(32) ? MenuPaint.tr("gui.dmzsparking.cup.origin.joined") : origin(e),
                    rx + rw / 2 - 10, y + 4, 0xFF969EB0, rw / 2 - 60);
            sayRight(g, MenuPaint.lit(e == null ? "?" : e.power()), rx + rw - 54, y + 4, 0xFFFFCD53);
            y += ROW - 6;
        }
    }

    private void renderBracket(GuiGraphics g) {
        int x = leftX();
        panel(g, x, MenuPaint.tr("gui.dmzsparking.cup.qualifiers"));
        List<String> board = board();
        int y = top() + 30;
        int w = panelW() - 20;
        if (board == null) {
            say(g, MenuPaint.tr("message.dmzsparking.cup.count"), x + 10, y, 0xFFFF6054, w);
        } else {
            say(g, MenuPaint.tr("gui.dmzsparking.cup.round", 1), x + 10, y, 0xFF969EB0, w);
            y += ROW - 10;
            // First round in pairs; an empty key is a bye.
            int rowH = Math.max(9, Math.min(12, (panelBottom() - y - 20) / Math.max(1, board.size() + board.size() / 2)));
            for (int i = 0; i < board.size(); i++) {
                String key = board.get(i);
                CupOfferS2C.Entrant e = key.isEmpty() ? null : entrant(key);
                Component who = key.isEmpty() ? MenuPaint.tr("gui.dmzsparking.cup.bye") : name(e);
                MenuPaint.rect(g, x + 10, y - 1, w * 0.62f, rowH, MenuPaint.withAlpha(0xFF0C0F1C, 200));
                say(g, who, x + 12, y, key.isEmpty() ? 0xFF969EB0 : 0xFFECECEC, (int) (w * 0.45f));
                if (e != null) sayRight(g, MenuPaint.lit(e.power()), x + 10 + (int) (w * 0.62f) - 2, y, 0xFFFFCD53);
                y += rowH;
                // After each pair, a winner label drawn beside the pair's middle: letter A for
                // entries 0 and 1, B for 2 and 3, from (char) (65 + i / 2).
                if (i % 2 == 1) {
                    say(g, MenuPaint.tr("gui.dmzsparking.cup.then_winner", String.valueOf((char) (65 + i / 2))),
                            x + 14 + (int) (w * 0.62f), y - rowH - rowH / 2, 0xFF969EB0, (int) (w * 0.38f) - 6);
                    y += rowH / 2;
                }
            }
        }
        say(g, MenuPaint.tr("gui.dmzsparking.cup.byes_note"), x + 10, panelBottom() - 12, 0xFF969EB0, w);

        int rx = rightX();
        panel(g, rx, MenuPaint.tr("gui.dmzsparking.cup.finals"));
        y = top() + 30;
        // Only a filled title seat gets a row.
        String[] chain = chain();
        String[] seats = {"semi", "finalist", "champion"};
        boolean any = false;
        for (int s = 0; s < 3; s++) {
            if (chain[s].isEmpty()) continue;
            any = true;
            CupOfferS2C.Entrant e = entrant(chain[s]);
            say(g, MenuPaint.tr("gui.dmzsparking.cup.title_seat." + seats[s]), rx + 10, y, 0xFFF5C850, w);
            say(g, name(e), rx + 16, y + 11, 0xFFECECEC, w - 60);
            sayRight(g, bp(e), rx + panelW() - 10, y + 11, 0xFFFFCD53);
            y += 26;
        }
        // With no seat filled, the panel shows no_finals when there are no F picks, or the red
        // finalists message when finalsFit rejected their count.
        if (!any) {
            say(g, MenuPaint.tr(role('F').isEmpty() ? "gui.dmzsparking.cup.no_finals" : "message.dmzsparking.cup.finalists"),
                    rx + 10, y, role('F').isEmpty() ? 0xFF969EB0 : 0xFFFF6054, w);
            y += ROW - 8;
        }
        y += 6;
        MenuPaint.rule(g, rx + 10, y, rx + panelW() - 10, 0xFF465270);
        y += 6;
        // Each value key below is translated with percent as its argument.
        String[][] rules = {
                {"values", "gui.dmzsparking.cup.mode_short." + mode.name().toLowerCase(Locale.ROOT)},
                {"ring_out", CupRules.lawn(shown.venue()) ? (ringOut ? "gui.dmzsparking.cup.on" : "gui.dmzsparking.cup.off")
                    : "gui.dmzsparking.cup.off"},
                {"computer_bouts", "gui.dmzsparking.cup.by_strength"},
                {"reward", "gui.dmzsparking.cup.title_only"}};
        for (String[] r : rules) {
            say(g, MenuPaint.tr("gui.dmzsparking.cup." + r[0]), rx + 10, y, 0xFFCDD4E4, w / 2);
            sayRight(g, MenuPaint.tr(r[1], percent), rx + panelW() - 10, y, 0xFFECECEC);
            y += 12;
        }
        say(g, MenuPaint.tr("gui.dmzsparking.cup.hint.bracket"), 8, f_96544_ - 12, 0xFF969EB0, f_96543_ - 16);
    }

    /** The preview's scaling of one entrant; a title holder seated as finalist keeps its own values. */
    private CupGuests.Values values(CupOfferS2C.Entrant e) {
        // Builds the entrant's raw health, melee and ki. A flag-64 entrant picked as F keeps them;
        // any other goes through CupGuests.apply with the mode, percent and f_91074_.m_21233_().
        CupGuests.Values dmz = new CupGuests.Values(e.health(), e.melee(), e.ki(), 2);
        return e.has(64) && picks.get(e.key()) != null && picks.get(e.key()) == 'F'
                ? dmz
                : CupGuests.apply(mode, dmz, f_96541_.f_91074_.m_21233_(), 1.0, percent);
    }

    /** The strip under the step panels: the field summary, or the note or the reason the cup cannot start. */
    private void renderSummary(GuiGraphics g) {
        // A negative seat count from CupRules.seats shows "-" for both seats and free seats.
        // Example: 6 seated and 8 seats give 2 free.
        int seats = CupRules.seats(seated());
        Component line = MenuPaint.tr("gui.dmzsparking.cup.summary_steps", seated() + role('F').size(), seated(),
                seats < 0 ? "-" : seats, seats < 0 ? "-" : (seats - seated()), role('F').size(),
                shown.venue() > 0 ? venueName(shown.venue()) : MenuPaint.tr("gui.dmzsparking.cup.no_venue"));
        int lw = Math.min(f_96543_ - 16, f_96547_.m_92852_(line) + 24);
        MenuPaint.panel(g, (f_96543_ - lw) / 2f, f_96544_ - 46, lw, 14, 3, MenuPaint.withAlpha(0xFF181E34, 230),
                MenuPaint.withAlpha(0xFF0C0F1C, 230), 0xFFB2B0D0, 0.5f);
        // The server's note wins. Otherwise problem() is shown only on the bracket step of an open
        // draft, and without either the summary line is drawn.
        String note = !shown.note().isEmpty() ? shown.note()
                : shown.state() == 0 && step == BRACKET ? problem() : null;
        if (note != null) {
            MenuPaint.centred(g, f_96547_, MenuPaint.tr(note), f_96543_ / 2f, f_96544_ - 43, 0xFFFF6054, true);
        } else {
            MenuPaint.centred(g, f_96547_, MenuPaint.fit(f_96547_, line, f_96543_ - 24),
                    f_96543_ / 2f, f_96544_ - 43, 0xFFECECEC, true);
        }
    }

    /** The caption strip while watching a venue. */
    private void renderWatching(GuiGraphics g) {
        // A watchVenue of 0 reads no_venue.
        Component line = MenuPaint.tr("gui.dmzsparking.cup.watching",
                watchVenue != 0 ? venueName(watchVenue) : MenuPaint.tr("gui.dmzsparking.cup.no_venue"));
        int lw = Math.min(f_96543_ - 16, f_96547_.m_92852_(line) + 24);
        MenuPaint.panel(g, (f_96543_ - lw) / 2f, f_96544_ - 46, lw, 14, 3, MenuPaint.withAlpha(0xFF181E34, 200),
                MenuPaint.withAlpha(0xFF0C0F1C, 200), 0xFFB2B0D0, 0.5f);
        MenuPaint.centred(g, f_96547_, MenuPaint.fit(f_96547_, line, f_96543_ - 24),
                f_96543_ / 2f, f_96544_ - 43, 0xFFECECEC, true);
    }

    // ---- invitation + running ------------------------------------------------------------------

    private void renderInvitation(GuiGraphics g) {
        int x = leftX();
        panel(g, x, MenuPaint.tr("gui.dmzsparking.cup.invitation"));
        // The first person is taken as the host; with nobody listed, name and power read "?".
        CupOfferS2C.Person host = shown.people().isEmpty() ? null : shown.people().get(0);
        int w = panelW() - 20;
        int y = top() + 30;
        say(g, MenuPaint.tr("gui.dmzsparking.cup.invitation_from",
                host != null ? host.name() : "?", host != null ? host.power() : "?"), x + 10, y, 0xFFECECEC, w);
        y += ROW - 8;
        say(g, shown.venue() > 0 ? venueName(shown.venue()) : MenuPaint.tr("gui.dmzsparking.cup.no_venue"),
                x + 10, y, 0xFFCDD4E4, w);
        y += 18;
        for (String k : new String[] {"gui.dmzsparking.cup.invitation_preview",
                "gui.dmzsparking.cup.invitation_role", "gui.dmzsparking.cup.no_reward"}) {
            for (FormattedCharSequence l : MenuPaint.wrap(f_96547_, MenuPaint.tr(k), w)) {
                g.m_280649_(f_96547_, l, x + 10, y, 0xFF969EB0, true);
                y += 11;
            }
            y += 4;
        }
        // The accepted line appears only when the offer's ringOut flag is set, the same flag that
        // disables accept.
        if (shown.ringOut())
            say(g, MenuPaint.tr("gui.dmzsparking.cup.invitation_accepted"), x + 10, y + 6, 0xFF76DE5C, w);

        int rx = rightX();
        panel(g, rx, MenuPaint.tr("gui.dmzsparking.cup.what_happens"));
        y = top() + 30;
        // One wrapped paragraph per end case, with a 6-pixel gap between them.
        for (String k : new String[] {"removed", "declined", "out", "back"}) {
            for (FormattedCharSequence l : MenuPaint.wrap(f_96547_, MenuPaint.tr("gui.dmzsparking.cup.end." + k), w)) {
                g.m_280649_(f_96547_, l, rx + 10, y, 0xFFCDD4E4, true);
                y += 11;
            }
            y += 6;
        }
    }

    private void renderRunning(GuiGraphics g) {
        int x = leftX();
        panel(g, x, MenuPaint.tr("gui.dmzsparking.cup.running", venueName(shown.venue())));
        int w = panelW() - 20;
        say(g, MenuPaint.tr(shown.ringOut() ? "gui.dmzsparking.cup.rule_ring_out" : "gui.dmzsparking.cup.rule_no_ring_out"),
                x + 10, top() + 26, 0xFFCDD4E4, w);
        int y = top() + 40;
        // One row per person on a 16-pixel pitch from top()+40, greyed when out; initRunning
        // places the remove buttons on the same rows.
        for (CupOfferS2C.Person p : shown.people()) {
            say(g, MenuPaint.tr(p.alive() ? "gui.dmzsparking.cup.person_in" : "gui.dmzsparking.cup.person_out",
                    p.name(), p.power()), x + 10, y, p.alive() ? 0xFFECECEC : 0xFF969EB0, w - 70);
            y += 16;
        }
    }
}
