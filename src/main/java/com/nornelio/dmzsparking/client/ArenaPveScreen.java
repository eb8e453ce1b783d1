/*
 * Runs the client sparring menu. The player browses the offered roster by era and page, picks a
 * fighter and one of its forms, cycles a power mode, and then either queues against that fighter
 * or sets up an exhibition between two roster fighters. Each frame it draws from its own selection
 * fields plus the lobby state held in ArenaLobbyClientState, and clicks change those fields or
 * send lobby, sparring or tournament requests. The watchA field works as a small state machine:
 * null means a normal spar, empty means the exhibition's first fighter is still to be picked, and
 * non-empty means that fighter is set.
 */
package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.sparring.SparringService;
import com.nornelio.dmzsparking.tournament.TournamentPower;
import com.nornelio.dmzsparking.tournament.TournamentRoster;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Sparring screen: pick a roster fighter, its form and a power mode, or set up an
 * exhibition between two roster fighters. While the player sits in a lobby it
 * shows that lobby's state instead of the preview.
 */
public final class ArenaPveScreen extends Screen {

    /**
     * Fixed panel size in GUI pixels; every other position is an offset from the centred left/top
     * corner.
     */
    private static final int W = 400, H = 280;
    private static final int ROWS = 7;
    private static final int ROW_H = 17;
    private static final int LIST_X = 10, LIST_Y = 104, LIST_W = 170;
    private static final int VIEW_X = 196, VIEW_W = 194;

    private static final int NIGHT = 0xF00A1024;
    private static final int PANEL = 0xFF0C1B44;
    private static final int EDGE = 0xFF1B3A8C;
    private static final int LIGHT = 0xFF8FA0B8;
    private static final int GOLD = 0xFFFFC93C;
    private static final int ORANGE = 0xFFFF8A1E;
    private static final int WHITE = 0xFFF4F4F4;
    private static final int DIM = 0xFF55637A;
    private static final int GREEN = 0xFF56C46A;

    /**
     * Id handed back to the server when sparring starts.
     */
    private final String npcId;
    /**
     * Offered fighter id to base power, kept in the server's order.
     */
    private final Map<String, Long> powers = new LinkedHashMap<>();
    /**
     * Offered fighters grouped into families per era; eras index into its key order through the
     * eras list.
     */
    private final Map<String, List<SparringCatalog.Family>> byEra;
    private final List<String> eras = new ArrayList<>();
    private final FighterModels models = new FighterModels();

    /**
     * Top-left corner of the panel, recomputed whenever the screen is laid out.
     */
    private int left, top;
    private int era;
    /** List page under the current tab — the era's cast can outgrow one screen. */
    private int page;
    /**
     * Index into the current era's families, or -1 while nothing is picked.
     */
    private int character = -1;
    /** Transformation form currently on the stand. */
    private int form;
    /**
     * The fighter that would be fought; it stays null until a list row or form button is clicked
     * outside a pending exhibition pick.
     */
    private String opponent;
    /**
     * Null for a normal spar, empty while the exhibition's first fighter is pending, otherwise
     * that fighter's id.
     */
    private String watchA;
    private TournamentPower mode = TournamentPower.EVEN;
    /**
     * Tooltip text for this frame; each render clears it and the draw steps overwrite it, so the
     * last hovered element wins.
     */
    private String hover = "";
    /**
     * Grows by 0.4 each rendered frame, so the model's turning speed follows the frame rate.
     */
    private float spin;

    private ArenaPveScreen(String npcId, List<String> fighters, List<Long> powers) {
        super(Component.m_237113_("Sparring"));
        this.npcId = npcId;
        for (int i = 0; i < fighters.size(); i++) {
            // A shorter powers list pads the missing entries with 0; a repeated fighter id keeps
            // only its last power.
            this.powers.put(fighters.get(i), i < powers.size() ? powers.get(i) : 0L);
        }
        // Keep only the fighters the server offered, grouped by their era.
        Map<String, List<String>> offered = new LinkedHashMap<>();
        // Walks every era in roster order and drops fighters the server did not offer. Eras left
        // empty get no tab at all.
        TournamentRoster.eras().forEach((name, all) -> {
            List<String> mine = new ArrayList<>();
            for (String one : all) {
                if (this.powers.containsKey(one)) {
                    mine.add(one);
                }
            }
            if (!mine.isEmpty()) {
                offered.put(name, mine);
            }
        });
        // The tab order comes from the key order of this sorted map.
        this.byEra = SparringCatalog.sortInto(offered);
        this.eras.addAll(byEra.keySet());
    }

    /**
     * Expects fighters and powers as parallel lists. Both are copied, so later changes by the
     * caller do not reach the screen.
     */
    public static void open(String npcId, List<String> fighters, List<Long> powers) {
        Minecraft game = Minecraft.m_91087_();
        // With nobody to offer, the player gets a chat message, if a player exists, and no screen
        // opens.
        if (fighters.isEmpty()) {
            if (game.f_91074_ != null) {
                game.f_91074_.m_5661_(
                        Component.m_237115_("message.dmzsparking.sparring.nobody"), false);
            }
            return;
        }
        // Opens the screen before the LIST request so the reply can update the queue view it
        // shows.
        game.m_91152_(new ArenaPveScreen(npcId, new ArrayList<>(fighters), new ArrayList<>(powers)));
        // The queue lives on the server; ask where it stands the moment we look.
        SparkingNetwork.lobbyAction("LIST", "", TournamentPower.EVEN.name());
    }

    @Override
    protected void m_7856_() {
        // Centres the panel; for example, a 854 wide screen gives left = 427 - 200 = 227.
        left = this.f_96543_ / 2 - W / 2;
        top = this.f_96544_ / 2 - H / 2;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private List<SparringCatalog.Family> families() {
        // Returns an empty list when there are no eras, so callers can index safely.
        return era < eras.size() ? byEra.get(eras.get(era)) : List.of();
    }

    private SparringCatalog.Family chosen() {
        List<SparringCatalog.Family> all = families();
        // Range-checks character, so -1 or a stale index after an era change yields null.
        return character >= 0 && character < all.size() ? all.get(character) : null;
    }

    /** The exact form on the stand. */
    private String underCursor() {
        SparringCatalog.Family picked = chosen();
        // Null when no family is picked or the form index is past that family's fighters.
        if (picked == null || form >= picked.fighters().size()) {
            return null;
        }
        return picked.fighters().get(form);
    }

    /**
     * @return whether an exhibition has its first fighter picked.
     */
    private boolean watching() {
        return watchA != null && !watchA.isEmpty();
    }

    private boolean queued() {
        return ArenaLobbyClientState.queuedAgainstRoster();
    }

    private int pages() {
        // Ceiling division with a floor of one page; 15 families give (15 + 6) / 7 = 3 pages, and
        // none give 1.
        return Math.max(1, (families().size() + ROWS - 1) / ROWS);
    }

    /** Whom the viewport shows: mid-pick it tracks the cursor, after a pick it holds. */
    private String shown() {
        return opponent != null ? opponent : underCursor();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        this.m_280273_(g);
        hover = "";
        // Advanced before drawing so the preview turns a little each frame.
        spin += 0.4f;
        drawPanel(g);
        drawHead(g, mx, my);
        drawEras(g, mx, my);
        drawList(g, mx, my);
        if (ArenaLobbyClientState.mine()) {
            drawQueue(g);
        } else {
            drawPreview(g, mx, my);
        }
        drawFoot(g, mx, my);
        // Drawn after every panel so the tooltip sits on top; it is empty unless some draw step
        // saw the cursor.
        if (!hover.isEmpty()) {
            g.m_280137_(f_96547_, hover, left + W / 2, top + H - 40, DIM);
        }
        super.m_88315_(g, mx, my, partial);
    }

    private void drawPanel(GuiGraphics g) {
        // Three boxes: header strip, list column and viewport column, sized from W and H.
        box(g, left, top, W, 92);
        box(g, left + 4, top + 96, LIST_W + 12, H - 130);
        box(g, left + VIEW_X - 6, top + 96, VIEW_W + 12, H - 130);
    }

    /**
     * Fills with PANEL, then adds a light top and left edge and a darker bottom and right edge to
     * give a raised look.
     */
    private void box(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x, y, x + w, y + h, PANEL);
        g.m_280509_(x, y, x + w, y + 1, LIGHT);
        g.m_280509_(x, y + h - 1, x + w, y + h, EDGE);
        g.m_280509_(x, y, x + 1, y + h, LIGHT);
        g.m_280509_(x + w - 1, y, x + w, y + h, EDGE);
    }

    private void drawHead(GuiGraphics g, int mx, int my) {
        g.m_280137_(f_96547_, watching() ? "EXHIBITION" : "SPARRING",
                left + W / 2, top + 8, GOLD);
        boolean busy = ArenaLobbyClientState.ringBusy();
        String ring = busy ? "ring: fight on" : "ring: free";
        // Right-aligned by subtracting the text's measured width from the panel's right edge.
        g.m_280056_(f_96547_, ring, left + W - 8 - f_96547_.m_92895_(ring), top + 8, busy ? ORANGE : GREEN, false);

        String who = shown();
        if (who == null) {
            g.m_280137_(f_96547_, "Choose an opponent", left + W / 2, top + 26, DIM);
            return;
        }
        g.m_280137_(f_96547_, FighterModels.nameOf(who).getString(),
                left + W / 2, top + 24, WHITE);
        SparringCatalog.Family picked = chosen();
        if (picked != null && form < picked.labels().size()) {
            g.m_280137_(f_96547_, picked.labels().get(form), left + W / 2, top + 36, LIGHT);
        }

        // Opponent power as built for the chosen mode.
        long power = powers.getOrDefault(who, 0L);
        // In EVEN mode the figure is the player's own power from the lobby state; other modes
        // scale the fighter's base power.
        long built = mode == TournamentPower.EVEN
                ? ArenaLobbyClientState.myPower()
                : mode.scale(power, 0L);
        // A non-positive result shows "matches you" in EVEN mode and "?" otherwise.
        String bp = "BP " + (built > 0 ? BattlePowerText.of(built) : mode == TournamentPower.EVEN
                ? "matches you" : "?");
        g.m_280056_(f_96547_, bp, left + 10, top + 54, ORANGE, false);

        // This rectangle must match the one the click handler tests for cycling the mode.
        boolean overMode = hit(mx, my, left + W / 2 - 30, top + 50, 60, 16);
        g.m_280137_(f_96547_, mode.name(), left + W / 2, top + 54,
                overMode ? WHITE : GOLD);
        if (overMode) {
            hover = mode == TournamentPower.EVEN ? "Built to match your own power. Click to change."
                    : mode == TournamentPower.EASY ? "Half his own strength."
                            : "Twice his own strength.";
        }
        // Exhibitions never pay. Otherwise the reward text and its colour come from
        // SparringService for this fighter and mode.
        String pay = watching() ? "no reward" : SparringService.describeReward(who, mode);
        boolean paid = !watching() && SparringService.reward(who, mode) > 0;
        g.m_280056_(f_96547_, pay, left + W - 10 - f_96547_.m_92895_(pay), top + 54,
                paid ? GREEN : DIM, false);
    }

    private void drawEras(GuiGraphics g, int mx, int my) {
        // Splits the width evenly between tabs; three eras give (400 - 20) / 3 = 126 px steps,
        // with each tab 124 px wide.
        int step = (W - 20) / Math.max(1, eras.size());
        for (int i = 0; i < eras.size(); i++) {
            int x = left + 10 + i * step;
            boolean here = i == era;
            boolean under = hit(mx, my, x, top + 70, step - 2, 18);
            if (here || under) {
                g.m_280509_(x, top + 70, x + step - 2, top + 88, here ? 0x50FF8A1E : 0x18FFFFFF);
            }
            ArenaSkin.eraMark(g, x + step / 2 - 7, top + 72, 14, i);
            if (under) {
                hover = eras.get(i);
            }
        }
    }

    private void drawList(GuiGraphics g, int mx, int my) {
        List<SparringCatalog.Family> all = families();
        int first = page * ROWS;
        // Shows at most ROWS families from the current page, stopping early on a short last page.
        for (int i = 0; i < ROWS && first + i < all.size(); i++) {
            SparringCatalog.Family one = all.get(first + i);
            int y = top + LIST_Y + i * ROW_H;
            boolean here = first + i == character;
            boolean under = hit(mx, my, left + LIST_X, y, LIST_W, ROW_H - 1);
            if (here || under) {
                g.m_280509_(left + LIST_X, y, left + LIST_X + LIST_W, y + ROW_H - 1, here ? 0x50FF8A1E : 0x18FFFFFF);
            }
            g.m_280056_(f_96547_, SparringCatalog.prettify(one.id()), left + LIST_X + 4, y + 5,
                    here ? GOLD : WHITE, false);
            if (one.fighters().size() > 1) {
                String forms = one.fighters().size() + " forms";
                g.m_280056_(f_96547_, forms, left + LIST_X + LIST_W - 4 - f_96547_.m_92895_(forms), y + 5, DIM, false);
            }
        }
        // Pager buttons and the page counter show only when the era spans more than one page.
        if (pages() > 1) {
            String of = (page + 1) + " / " + pages();
            g.m_280137_(f_96547_, of, left + LIST_X + LIST_W / 2, top + H - 45, DIM);
            pager(g, mx, my, left + LIST_X, page > 0, "<");
            pager(g, mx, my, left + LIST_X + LIST_W - 26, page < pages() - 1, ">");
        }
    }

    private void pager(GuiGraphics g, int mx, int my, int x, boolean live, String word) {
        int y = top + H - 50;
        // A disabled pager never counts as hovered, so it keeps the NIGHT fill.
        boolean under = live && hit(mx, my, x, y, 26, 17);
        g.m_280509_(x, y, x + 26, y + 17, live ? under ? EDGE : PANEL : NIGHT);
        g.m_280637_(x, y, 26, 17, live ? LIGHT : DIM);
        g.m_280137_(f_96547_, word, x + 13, y + 5, live ? WHITE : DIM);
    }

    private void drawPreview(GuiGraphics g, int mx, int my) {
        String who = shown();
        int x0 = left + VIEW_X;
        int y0 = top + 100;
        int x1 = left + VIEW_X + VIEW_W;
        int y1 = top + H - 58;
        if (who == null) {
            g.m_280137_(f_96547_, "-", (x0 + x1) / 2, (y0 + y1) / 2, DIM);
            return;
        }
        models.drawInside(g, who, x0, y0, x1, y1, y1 - 4, 44, 195f + spin, 150);

        if (watching()) {
            String other = "vs " + FighterModels.nameOf(watchA).getString();
            g.m_280137_(f_96547_, other, (x0 + x1) / 2, y0 + 2, LIGHT);
        }

        // Transformation strip: one button per form.
        SparringCatalog.Family picked = chosen();
        if (picked == null || picked.fighters().size() < 2) {
            return;
        }
        // Only the first eight forms get buttons. Ten forms give 8 buttons, each min(22, 186 / 8 =
        // 23) = 22 px wide, centred on the viewport.
        int many = Math.min(picked.fighters().size(), 8);
        int wide = Math.min(22, (VIEW_W - 8) / many);
        int from = (x0 + x1) / 2 - many * wide / 2;
        for (int i = 0; i < many; i++) {
            int x = from + i * wide;
            boolean here = i == form;
            boolean under = hit(mx, my, x, y1, wide - 2, 16);
            g.m_280509_(x, y1, x + wide - 2, y1 + 16, here ? 0x60FF8A1E : under ? 0x30FFFFFF : PANEL);
            g.m_280637_(x, y1, wide - 2, 16, here ? GOLD : DIM);
            g.m_280137_(f_96547_, String.valueOf(i + 1), x + (wide - 2) / 2, y1 + 4,
                    here ? GOLD : LIGHT);
            if (under && i < picked.labels().size()) {
                hover = picked.labels().get(i);
            }
        }
    }

    private void drawQueue(GuiGraphics g) {
        int x = left + VIEW_X + VIEW_W / 2;
        if (!queued()) {
            // Any lobby kind other than DUEL or TEAM reads as a tournament.
            String what = switch (ArenaLobbyClientState.myKind()) {
                case "DUEL" -> "a 1 vs 1 lobby";
                case "TEAM" -> "a team fight";
                default -> "a tournament";
            };
            g.m_280137_(f_96547_, "YOU ARE IN " + what.toUpperCase(), x, top + 130, ORANGE);
            g.m_280137_(f_96547_, "against players, from the other menu", x, top + 146, LIGHT);
            g.m_280137_(f_96547_, "leave it to fight the roster", x, top + 164, DIM);
            return;
        }
        g.m_280137_(f_96547_, "IN THE QUEUE", x, top + 130, GOLD);
        int place = ArenaLobbyClientState.queuePosition();
        // Positions 1 and below read as next in line; 3 reads "3 fights ahead".
        g.m_280137_(f_96547_, place <= 1 ? "next when the ring frees" : place + " fights ahead",
                x, top + 146, LIGHT);
        String said = ArenaLobbyClientState.standing();
        if (!said.isEmpty()) {
            g.m_280137_(f_96547_, said, x, top + 164, DIM);
        }
    }

    private boolean canStart() {
        // Start needs no lobby, a chosen opponent, and no exhibition still waiting on its first
        // fighter.
        return !ArenaLobbyClientState.mine() && opponent != null
                && (watchA == null || !watchA.isEmpty());
    }

    /**
     * Checks the blocking reasons in a fixed order so the button label names the first one that
     * applies.
     */
    private String startWord() {
        if (queued()) {
            return "IN THE QUEUE";
        }
        if (ArenaLobbyClientState.mine()) {
            return "LEAVE THAT FIRST";
        }
        if (watchA != null && watchA.isEmpty()) {
            return "PICK THE FIRST";
        }
        if (opponent == null) {
            return "PICK A FIGHTER";
        }
        return watching() ? "WATCH THEM" : "JOIN THE QUEUE";
    }

    private void drawFoot(GuiGraphics g, int mx, int my) {
        int y = top + H - 24;
        button(g, mx, my, left + VIEW_X, y, 150, startWord(), canStart());
        boolean held = ArenaLobbyClientState.mine();
        // While in a lobby this button leaves it, labelled CANCEL when queued against the roster
        // and LEAVE otherwise; outside a lobby it closes the screen.
        button(g, mx, my, left + LIST_X, y, 84, held ? (queued() ? "CANCEL" : "LEAVE") : "BACK", true);
        // WATCH shows only outside a lobby and before an exhibition has begun; the click handler
        // checks the same conditions.
        if (!held && watchA == null) {
            button(g, mx, my, left + 100, y, 80, "WATCH", true);
        }
    }

    private void button(GuiGraphics g, int mx, int my, int x, int y, int w, String word, boolean live) {
        boolean under = live && hit(mx, my, x, y, w, 18);
        g.m_280509_(x, y, x + w, y + 18, live ? (under ? EDGE : PANEL) : NIGHT);
        g.m_280637_(x, y, w, 18, live ? (under ? GOLD : LIGHT) : DIM);
        g.m_280137_(f_96547_, word, x + w / 2, y + 5, live ? WHITE : DIM);
    }

    @Override
    public boolean m_6050_(double px, double py, double wheel) {
        // Scrolling up pages back and scrolling down pages forward, clamped to the valid pages; a
        // zero delta changes nothing.
        page = Math.max(0, Math.min(pages() - 1, page - (int) Math.signum(wheel)));
        return true;
    }

    @Override
    public boolean m_6375_(double px, double py, int key) {
        int mx = (int) px;
        int my = (int) py;
        int y = top + H - 24;
        // Footer buttons are tested first, with the same rectangles that drawFoot and button draw.
        if (hit(mx, my, left + LIST_X, y, 84, 18)) {
            if (ArenaLobbyClientState.mine()) {
                SparkingNetwork.lobbyAction("LEAVE", "", mode.name());
            } else {
                m_7379_();
            }
            return true;
        }
        // Starts an exhibition pick: watchA becomes empty so the next pick fills it, and any
        // earlier opponent is dropped.
        if (!ArenaLobbyClientState.mine() && watchA == null && hit(mx, my, left + 100, y, 80, 18)) {
            watchA = "";
            opponent = null;
            return true;
        }
        if (hit(mx, my, left + VIEW_X, y, 150, 18)) {
            start();
            return true;
        }
        if (pages() > 1) {
            if (page > 0 && hit(mx, my, left + LIST_X, top + H - 50, 26, 17)) {
                page--;
                return true;
            }
            if (page < pages() - 1 && hit(mx, my, left + LIST_X + LIST_W - 26, top + H - 50, 26, 17)) {
                page++;
                return true;
            }
        }
        // Era tabs.
        int step = (W - 20) / Math.max(1, eras.size());
        // Uses the same step maths as drawEras so clicks line up with the drawn tabs.
        for (int i = 0; i < eras.size(); i++) {
            if (hit(mx, my, left + 10 + i * step, top + 70, step - 2, 18)) {
                // A new era resets page, row, form and opponent, since the old indices point into
                // another family list.
                era = i;
                page = 0;
                character = -1;
                form = 0;
                opponent = null;
                return true;
            }
        }
        // Transformation strip.
        SparringCatalog.Family picked = chosen();
        // Rebuilds the form strip geometry from drawPreview; both must change together or clicks
        // drift from the buttons.
        if (picked != null && picked.fighters().size() > 1) {
            int y1 = top + H - 58;
            int many = Math.min(picked.fighters().size(), 8);
            int wide = Math.min(22, (VIEW_W - 8) / many);
            int from = left + VIEW_X + VIEW_W / 2 - many * wide / 2;
            for (int i = 0; i < many; i++) {
                if (hit(mx, my, from + i * wide, y1, wide - 2, 16)) {
                    form = i;
                    // Picking a form makes that exact fighter the pick, passed through put so a
                    // pending exhibition slot is filled first.
                    put(underCursor());
                    return true;
                }
            }
        }
        // Character list.
        List<SparringCatalog.Family> all = families();
        for (int i = 0; i < ROWS && page * ROWS + i < all.size(); i++) {
            if (hit(mx, my, left + LIST_X, top + LIST_Y + i * ROW_H, LIST_W, ROW_H - 1)) {
                // Maps the visible row back to an absolute family index; row 2 on page 1 is 7 + 2
                // = 9. A new row always restarts at its first form.
                character = page * ROWS + i;
                form = 0;
                put(underCursor());
                return true;
            }
        }
        if (hit(mx, my, left + W / 2 - 30, top + 50, 60, 16)) {
            // Cycles EVEN to EASY to HARD and back to EVEN.
            mode = mode == TournamentPower.EVEN ? TournamentPower.EASY
                    : mode == TournamentPower.EASY ? TournamentPower.HARD : TournamentPower.EVEN;
            return true;
        }
        // Clicks on none of the areas above go to the base screen handling.
        return super.m_6375_(px, py, key);
    }

    /**
     * Store the pick as the exhibition's first fighter while that one is still
     * pending, otherwise as the opponent.
     */
    private void put(String who) {
        // An empty watchA means the first exhibition slot is open, so the pick goes there; every
        // later pick replaces the opponent.
        if (watchA != null && watchA.isEmpty()) {
            watchA = who;
        } else {
            opponent = who;
        }
    }

    private static boolean hit(int mx, int my, int x, int y, int w, int h) {
        // Half-open test: a 26 px button at x = 10 takes clicks from 10 through 35.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void start() {
        // Guards against clicks on a disabled start button, since the footer rectangle is
        // hit-tested whatever its state.
        if (!canStart()) {
            return;
        }
        if (watching()) {
            // An exhibition becomes a two-fighter TENKAICHI tournament of watchA against opponent;
            // otherwise it is a spar against the opponent for this NPC.
            SparkingNetwork.startTournament("TENKAICHI", false, mode.name(),
                    List.of("", ""), List.of(watchA, opponent), List.of(0, 1));
        } else {
            SparkingNetwork.startSparring(npcId, opponent, mode.name());
        }
        // Closes after sending either request, so the result is never shown here.
        m_7379_();
    }

    @Override
    public void m_7379_() {
        // Releases the preview models before leaving the screen.
        models.close();
        if (f_96541_ != null) {
            f_96541_.m_91152_(null);
        }
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // When the key matches the mapping checked here, the models are released and a chat screen
        // replaces this one.
        if (f_96541_ != null && f_96541_.f_91066_.f_92098_.m_90832_(key, scan)) {
            models.close();
            f_96541_.m_91152_(new ChatScreen(""));
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }
}
