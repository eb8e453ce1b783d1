/*
 * A Minecraft client screen for choosing a sparring opponent from the offered roster fighters, or
 * for opening, joining and running player lobbies. The constructor keeps only the offered
 * fighters, grouped by roster era and then into families by SparringCatalog. Each frame, m_88315_
 * draws every panel in a fixed order. The mouse handlers redo the same geometry to find what was
 * clicked. The flag versusPlayer switches between the roster path, which uses era, page,
 * character, form, opponent and watchA and ends in startSparring or startTournament, and the lobby
 * path, which reads ArenaLobbyClientState and sends lobbyAction requests. Both render and click
 * handling do nothing until m_7856_ has built the canvas.
 */
package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.arena.LobbyView;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.tournament.TournamentPower;
import com.nornelio.dmzsparking.tournament.TournamentRoster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/// Opponent picker: a list of fighters (or of player lobbies) on the left,
/// the two slots, a model stage and the power mode on the right.
/// All layout is in a 960x540 reference space scaled by SelectorCanvas.
public class FighterSelectScreen extends Screen {

    /**
     * All sizes below are in the 960x540 reference space, so the banner fills the top 52 units and
     * the tab row starts 10 units under it.
     */
    private static final float BANNER_HEIGHT = 52;
    private static final float BANNER_LEAN = 18;
    private static final float TAB_TOP = 62;
    private static final float TAB_HEIGHT = 22;
    private static final float TAB_LEFT = 28;
    private static final float TAB_SPAN = 380;
    // the CPU / PLAYERS buttons take the start of the tab row; the era tabs follow them
    private static final float SOURCE_WIDTH = 76;
    /**
     * The CPU and PLAYERS buttons are 76 wide with a 6 gap, so together they take 76 + 6 + 76 =
     * 158. The era tabs start 8 further on, at 28 + 158 + 8 = 194.
     */
    private static final float SOURCE_SPAN = 158;

    /**
     * Rows per page for both the roster and the lobby list. Ten rows of 26 run from 92 to 352,
     * which ends above the form tiles at 366.
     */
    private static final int ROWS = 10;
    private static final float LIST_LEFT = 28;
    private static final float LIST_TOP = 92;
    private static final float LIST_WIDTH = 380;
    private static final float ROW_HEIGHT = 26;
    /**
     * Horizontal lean passed to canvas.slant for each list row.
     */
    private static final float ROW_LEAN = 6;

    private static final float FORM_TOP = 366;
    private static final float FORM_SPAN = 380;
    /**
     * Upper bound for a form tile's side. formTile uses it when only a few forms share the
     * 380-wide strip.
     */
    private static final float FORM_MAX = 52;

    /**
     * The pager shares its top with the mode row, but it sits in the left column while the mode
     * row sits in the right column.
     */
    private static final float PAGE_TOP = 428;
    private static final float PAGE_HEIGHT = 24;
    private static final float PAGE_BUTTON = 44;

    // you on the left, the opponent on the right
    private static final float SLOT_TOP = 92;
    private static final float SLOT_HEIGHT = 26;
    private static final float SLOT_A_LEFT = 448;
    private static final float SLOT_B_LEFT = 700;
    private static final float SLOT_WIDTH = 232;

    private static final float STAGE_TOP = 126;
    private static final float STAGE_HEIGHT = 250;
    /**
     * Baseline the stage model stands on. It lies inside the stage, which spans 126 to 376.
     */
    private static final float FLOOR = 358;

    private static final float POWER_TOP = 396;
    private static final float POWER_HEIGHT = 26;

    private static final float MODE_TOP = 428;
    private static final float MODE_HEIGHT = 30;
    private static final float START_TOP = 466;
    private static final float START_HEIGHT = 38;
    private static final float START_LEAN = 12;

    /**
     * Base angle passed to FighterModels.drawInside. Form tiles use it as it is, and the stage
     * adds spin to it.
     */
    private static final float FRONT = 180;
    /**
     * Added to spin on every rendered frame, so the turning speed follows the frame rate.
     */
    private static final float SPIN = 0.55f;

    /**
     * Colours are ARGB. The 0xF0 alpha on the night gradient leaves the background slightly
     * see-through.
     */
    private static final int NIGHT_TOP = 0xF00A1024;
    private static final int NIGHT_BOTTOM = 0xF0060A16;
    private static final int ORANGE = 0xFFFF8A1E;
    private static final int ORANGE_DEEP = 0xFFC4520A;
    private static final int GOLD = 0xFFFFC93C;
    private static final int BLUE = 0xFF1B3A8C;
    private static final int BLUE_DEEP = 0xFF0C1B44;
    private static final int ENERGY = 0xFF4FC3F7;
    private static final int WHITE = 0xFFF4F4F4;
    private static final int PALE = 0xFF8FA0B8;
    private static final int RED = 0xFFE05252;
    private static final int DIM = 0xFF55637A;
    /**
     * Low-alpha white overlay, drawn over an item the cursor is on when that item is not the
     * selected one.
     */
    private static final int SHEEN = 0x18FFFFFF;

    /**
     * Owned by this screen and closed in m_7861_.
     */
    private final FighterModels models = new FighterModels();
    /**
     * Passed to SparkingNetwork.startSparring when a roster fight starts.
     */
    private final String npcId;

    /**
     * Fighter id to battle power. A missing id reads as 0, and drawStage shows a power of 0 or
     * less as unknown.
     */
    private final Map<String, Long> powers = new HashMap<>();
    /**
     * Era name to fighter families, in the order SparringCatalog.sortInto returns them.
     */
    private final Map<String, List<SparringCatalog.Family>> byEra;
    /**
     * Keys of byEra in their iteration order. The era field is an index into this list.
     */
    private final List<String> eras = new ArrayList<>();

    private SelectorCanvas canvas;
    /**
     * Index into eras. characters() returns an empty list when it is out of range.
     */
    private int era;
    /**
     * Zero-based page, shared by the roster list and the lobby list.
     */
    private int page;
    /**
     * Index into characters(), counted across all pages. A value of -1 means no family is
     * selected.
     */
    private int character = -1;
    /**
     * Index into the selected family's fighters.
     */
    private int form;
    /**
     * Running angle added to FRONT for the stage model.
     */
    private float spin;

    // the roster fighter we are about to spar against
    private String opponent;
    /**
     * Sent with every network action and used to scale the power reading.
     */
    private TournamentPower mode = TournamentPower.EVEN;

    // PLAYERS selected: the list shows lobbies instead of roster fighters
    private boolean versusPlayer;
    // what kind of lobby this screen opens: DUEL, TOURNAMENT or TEAM
    private String lobbyKind = "DUEL";
    /**
     * Field size for a new tournament lobby. clickedSource cycles it through 4, 8 and 16.
     */
    private int seats = 8;
    // null: we fight ourselves; "": picking the first fighter to watch; otherwise that fighter
    private String watchA;
    /**
     * Id of the lobby row picked for joining. fight() clears it after any lobby action.
     */
    private String lobbyId;

    /**
     * True for every lobby kind except DUEL, which means TOURNAMENT and TEAM as far as this screen
     * uses them.
     */
    private boolean fieldLobby() {
        return !"DUEL".equals(lobbyKind);
    }

    /**
     * The two 26-wide arrows sit after the button at the PLAYERS position. sourceLeft(true) is
     * 110, so the earlier arrow starts at 110 + 76 + 8 = 194 and the later arrow at 224.
     * clickedSource tests the same boxes.
     */
    private float arrowLeft(boolean earlier) {
        return sourceLeft(true) + SOURCE_WIDTH + 8 + (earlier ? 0 : 30);
    }

    private void drawOrderArrows(GuiGraphics g, int mx, int my, float wordTop) {
        for (int i = 0; i < 2; i++) {
            boolean earlier = i == 0;
            float x = arrowLeft(earlier);
            // Hover highlight only. The click is handled in clickedSource.
            boolean under = canvas.in(mx, my, x, TAB_TOP, 26, TAB_HEIGHT);
            canvas.slant(g, x, TAB_TOP, 26, TAB_HEIGHT, 5, under ? GOLD : ORANGE, ORANGE_DEEP);
            // The + 13 centres the glyph in the 26-wide arrow, and leanShift moves it to follow
            // the slant at the text's height.
            text(g, earlier ? "<" : ">", x + 13 + canvas.leanShift(TAB_TOP, TAB_HEIGHT, 5, wordTop, 9), wordTop,
                    0xFF201000, true);
        }
    }

    /**
     * Returns the first lobby member flagged as a player whose name differs from ours, or "" if
     * there is none. When there is no local player, our name is taken as "".
     */
    private static String facingName() {
        String me = Minecraft.m_91087_().f_91074_ == null ? "" : Minecraft.m_91087_().f_91074_.m_36316_().getName();
        for (LobbyView.Member one : ArenaLobbyClientState.members()) {
            if (one.player() && !one.name().equals(me)) {
                return one.name();
            }
        }
        return "";
    }

    /**
     * Uses the same search as facingName but returns that member's power text. When the level is
     * above zero the text gets a prefix, so level 12 gives "Lv 12  ·  " followed by the power.
     */
    private static String facingPower() {
        String me = Minecraft.m_91087_().f_91074_ == null ? "" : Minecraft.m_91087_().f_91074_.m_36316_().getName();
        for (LobbyView.Member one : ArenaLobbyClientState.members()) {
            if (one.player() && !one.name().equals(me)) return one.level() > 0
                    ? "Lv " + one.level() + "  ·  " + BattlePowerText.of(one.power())
                    : BattlePowerText.of(one.power());
        }
        return "";
    }

    private boolean teamLobby() {
        return "TEAM".equals(lobbyKind);
    }

    /**
     * Pairs fighters and powers by index, and a fighter with no matching power gets 0. If an id
     * appears twice, the later power overwrites the earlier one.
     */
    private FighterSelectScreen(String npcId, List<String> fighters, List<Long> powers) {
        super(Component.m_237113_("Choose your opponent"));
        this.npcId = npcId;
        for (int i = 0; i < fighters.size(); i++) {
            this.powers.put(fighters.get(i), i < powers.size() ? powers.get(i) : 0L);
        }
        // keep only the offered fighters, grouped by the roster's eras
        Map<String, List<String>> offered = new LinkedHashMap<>();
        // Roster eras are visited in the roster's order, and the LinkedHashMap keeps that order
        // for the tabs. An offered fighter found in no era never reaches the list, though its
        // power stays in the map.
        TournamentRoster.eras().forEach((name, all) -> {
            List<String> mine = new ArrayList<>();
            for (String one : all) {
                if (this.powers.containsKey(one)) {
                    mine.add(one);
                }
            }
            // Eras with no offered fighter are dropped, so every tab has at least one entry.
            if (!mine.isEmpty()) {
                offered.put(name, mine);
            }
        });
        // sortInto groups each era's fighters into families. The tab order then follows byEra's
        // keys.
        byEra = SparringCatalog.sortInto(offered);
        eras.addAll(byEra.keySet());
    }

    /// Opens the screen on the PLAYERS side for the given lobby kind and asks for the lobby list.
    public static void openLobby(String npcId, List<String> fighters, List<Long> powers, String kind) {
        // Unlike open, this method does not reject an empty fighter list.
        Minecraft game = Minecraft.m_91087_();
        // The screen gets its own copies of both lists.
        FighterSelectScreen made = new FighterSelectScreen(npcId, new ArrayList<>(fighters), new ArrayList<>(powers));
        made.versusPlayer = true;
        made.lobbyKind = kind;
        game.m_91152_(made);
        // The lobby list is requested at once so that the PLAYERS view has rows to show.
        SparkingNetwork.lobbyAction("LIST", "", made.mode.name());
    }

    public static void open(String npcId, List<String> fighters, List<Long> powers) {
        Minecraft game = Minecraft.m_91087_();
        // With nobody to offer, the player gets a chat message and no screen opens.
        if (fighters.isEmpty()) {
            if (game.f_91074_ != null) {
                game.f_91074_.m_5661_(Component.m_237115_("message.dmzsparking.sparring.nobody"), false);
            }
            return;
        }
        game.m_91152_(new FighterSelectScreen(npcId, new ArrayList<>(fighters), new ArrayList<>(powers)));
        // The lobby list is requested on the CPU side too, with the EVEN power setting.
        SparkingNetwork.lobbyAction("LIST", "", TournamentPower.EVEN.name());
    }

    @Override
    protected void m_7856_() {
        // Built from the screen's current pixel size. Until it exists, render and mouse clicks
        // return early.
        canvas = new SelectorCanvas(f_96543_, f_96544_);
    }

    @Override
    public void m_7861_() {
        // The models are freed before the superclass runs its own closing step.
        models.close();
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running behind the screen.
        return false;
    }

    private List<SparringCatalog.Family> characters() {
        // An out-of-range era, for example when there are no eras at all, yields an empty list
        // instead of failing.
        return era < eras.size() ? byEra.get(eras.get(era)) : List.of();
    }

    private SparringCatalog.Family chosen() {
        List<SparringCatalog.Family> all = characters();
        // Returns null when nothing is picked (character is -1) or when the index no longer fits
        // the current era's list.
        return character >= 0 && character < all.size() ? all.get(character) : null;
    }

    private String underCursor() {
        SparringCatalog.Family picked = chosen();
        // Despite its name, it reads the selected family and form, not the mouse position. It
        // returns null when either is missing or the form index is too large.
        return picked != null && form < picked.fighters().size() ? picked.fighters().get(form) : null;
    }

    // lobbies or characters, in pages of ROWS
    private int pages() {
        // Rounds up and never goes below one page. For example, 23 rows give (23 + 9) / 10 = 3
        // pages, and 0 rows give 1.
        int count = versusPlayer ? ArenaLobbyClientState.rows().size() : characters().size();
        return Math.max(1, (count + ROWS - 1) / ROWS);
    }

    private float formTile(int count) {
        // Splits the 380-wide strip among the forms, leaving a 4 gap after each tile and capping
        // the side at 52. For example, 3 forms give 380/3 - 4 ≈ 122.7, which is capped to 52, and
        // 9 forms give about 38.2.
        return Math.min(FORM_MAX, FORM_SPAN / Math.max(1, count) - 4);
    }

    /**
     * Runs when the start button is clicked, and what it sends depends on the mode and on the
     * lobby state.
     */
    private void fight() {
        if (versusPlayer) {
            // Inside a lobby, the button either closes the field or toggles our ready state.
            if (ArenaLobbyClientState.mine()) {
                if (canCloseField()) {
                    SparkingNetwork.lobbyAction("LOCK", "", mode.name());
                } else {
                    SparkingNetwork.lobbyAction(ArenaLobbyClientState.weSaidReady() ? "UNREADY" : "READY", "",
                            mode.name());
                }
            } else if (lobbyId != null) {
                // A lobby row was picked, so the request asks to join it.
                SparkingNetwork.lobbyAction("JOIN", lobbyId, mode.name());
            } else if (fieldLobby()) {
                // A new field lobby carries its seat count as the request's argument.
                SparkingNetwork.lobbyAction("TOURNAMENT".equals(lobbyKind) ? "TOURNAMENT" : "TEAMFIGHT",
                        String.valueOf(seats), mode.name());
            } else {
                // With nothing picked and no field kind, the request opens a plain duel lobby.
                SparkingNetwork.lobbyAction("CREATE", "", mode.name());
            }
            // The picked lobby is cleared after every lobby action, so a second click does not
            // repeat the join.
            lobbyId = null;
            return;
        }
        // A fight queued against the roster is cancelled before anything else, and the screen then
        // closes.
        if (ArenaLobbyClientState.queuedAgainstRoster()) {
            SparkingNetwork.lobbyAction("LEAVE", "", mode.name());
            m_7379_();
            return;
        }
        // The button does nothing in roster mode until an opponent has been picked.
        if (opponent == null) {
            return;
        }
        // watchA holds a fighter, so both roster fighters become the entries of a two-entry
        // tournament, with watchA first.
        if (watchA != null && !watchA.isEmpty()) {
            // watching two roster fighters: a two-entry tournament without players
            SparkingNetwork.startTournament("TENKAICHI", false, mode.name(),
                    List.of("", ""), List.of(watchA, opponent),
                    List.of(0, 1));
            m_7379_();
            return;
        }
        // The normal case: we spar the chosen opponent through the NPC this screen was opened for.
        SparkingNetwork.startSparring(npcId, opponent, mode.name());
        m_7379_();
    }

    // the host of a field lobby who is ready may close the field once the server offers it
    private boolean canCloseField() {
        // Depends on the server's standing text containing the phrase "close the field". If that
        // wording changes, the host only sees the ready toggle.
        return fieldLobby() && ArenaLobbyClientState.mine() && ArenaLobbyClientState.host()
                && ArenaLobbyClientState.weSaidReady()
                && ArenaLobbyClientState.standing().contains("close the field");
    }

    /**
     * In lobby mode the start button is always active. In roster mode it needs an opponent, and it
     * is not active while watchA is "", that is, while the first watch fighter is still being
     * picked.
     */
    private boolean ready() {
        if (versusPlayer) {
            return true;
        }
        return opponent != null && !"".equals(watchA);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        // Draws the standard screen background before the canvas layers.
        m_280273_(g);
        // render can run before m_7856_, and nothing can be drawn without a canvas.
        if (canvas == null) {
            return;
        }
        // The angle grows once per frame.
        spin += SPIN;

        // The panels below are drawn in order, and later ones paint over earlier ones.
        canvas.gradient(g, 0, 0, 960, 540, NIGHT_TOP, NIGHT_BOTTOM);
        drawBanner(g);
        drawTabs(g, mx, my);
        drawList(g, mx, my);
        drawForms(g, mx, my);
        drawSlots(g, mx, my);
        drawStage(g);
        drawMode(g, mx, my);
        drawStart(g, mx, my);

        // close the screen once we drop out of the lobby we were in
        if (versusPlayer) {
            boolean now = ArenaLobbyClientState.mine();
            // The screen closes only when we go from in a lobby to out of one. Opening the screen
            // while in no lobby therefore does not close it.
            if (wasInLobby && !now) {
                wasInLobby = false;
                m_7379_();
                return;
            }
            wasInLobby = now;
        }

        // The superclass draws its widgets on top of the canvas layers.
        super.m_88315_(g, mx, my, partialTick);
    }

    // whether we were in a lobby on the previous frame
    private boolean wasInLobby;

    private void drawBanner(GuiGraphics g) {
        canvas.gradient(g, 0, 0, 960, BANNER_HEIGHT, BLUE, BLUE_DEEP);
        canvas.speedLines(g, 0, 0, 960, BANNER_HEIGHT, SHEEN);
        canvas.slant(g, 20, 8, 330, 34, BANNER_LEAN, ORANGE, ORANGE_DEEP);
        canvas.bar(g, 0, BANNER_HEIGHT - 3, 960, 3, GOLD);

        text(g, "CHOOSE YOUR OPPONENT", 44, 20, 0xFF201000, false);
        // Shows the current era name in capitals, right-aligned at 932, or nothing when there are
        // no eras.
        textRight(g, eras.isEmpty() ? "" : eras.get(era).toUpperCase(Locale.ROOT), 932, 20, GOLD);
    }

    // labels go through SelectorCanvas.styled before they are drawn
    private void text(GuiGraphics g, String what, float dx, float dy, int colour, boolean centred) {
        // Skipping null or empty text lets callers pass an optional label without checking it
        // first.
        if (what == null || what.isEmpty()) {
            return;
        }
        // Pushes the pose, moves to the reference point converted to screen pixels, scales by the
        // canvas text scale and pops afterwards. Offsets in font units are therefore scaled too.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(canvas.x(dx), canvas.y(dy), 0.0);
        g.m_280168_().m_85841_(canvas.textScale(), canvas.textScale(), 1.0f);
        Component line = SelectorCanvas.styled(what);
        // When centred, the line is shifted left by half its font width, so dx marks its middle.
        g.m_280614_(f_96547_, line, centred ? -f_96547_.m_92852_(line) / 2 : 0, 0, colour, true);
        g.m_280168_().m_85849_();
    }

    /**
     * Same steps as text, but the line is shifted by its full width so that it ends at dx.
     */
    private void textRight(GuiGraphics g, String what, float dx, float dy, int colour) {
        if (what == null || what.isEmpty()) {
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(canvas.x(dx), canvas.y(dy), 0.0);
        g.m_280168_().m_85841_(canvas.textScale(), canvas.textScale(), 1.0f);
        Component line = SelectorCanvas.styled(what);
        g.m_280614_(f_96547_, line, -f_96547_.m_92852_(line), 0, colour, true);
        g.m_280168_().m_85849_();
    }

    /**
     * The CPU button starts at 28 and the PLAYERS button at 28 + 76 + 6 = 110.
     */
    private float sourceLeft(boolean players) {
        return TAB_LEFT + (players ? SOURCE_WIDTH + 6 : 0);
    }

    // CPU / PLAYERS chooser, or for field lobbies the kind and the seat count / side
    private void drawSource(GuiGraphics g, int mx, int my) {
        // For field lobbies the left button is a plain label showing the kind. The right button
        // shows the seat count, or in a team lobby our side.
        if (fieldLobby()) {
            float wordTop = canvas.middleOf(TAB_TOP, TAB_HEIGHT, 9);
            canvas.slant(g, sourceLeft(false), TAB_TOP, SOURCE_WIDTH, TAB_HEIGHT, 5, BLUE_DEEP, NIGHT_TOP);
            text(g, lobbyKind, sourceLeft(false) + SOURCE_WIDTH / 2f
                    + canvas.leanShift(TAB_TOP, TAB_HEIGHT, 5, wordTop, 9), wordTop, PALE, true);
            boolean mine = ArenaLobbyClientState.mine();
            boolean under = canvas.in(mx, my, sourceLeft(true), TAB_TOP, SOURCE_WIDTH, TAB_HEIGHT);
            if (teamLobby() && mine) {
                drawOrderArrows(g, mx, my, wordTop);
            }
            // only the seat count of a field we are not in can be clicked
            boolean live = !mine && !teamLobby();
            canvas.slant(g, sourceLeft(true), TAB_TOP, SOURCE_WIDTH, TAB_HEIGHT, 5, live
                    ? (under ? GOLD : ORANGE) : BLUE_DEEP, live ? ORANGE_DEEP : NIGHT_TOP);
            // In a team lobby we are in, mySide 0 is shown as A and any other value as B.
            String s = teamLobby()
                    ? (mine ? "YOUR SIDE: " + (ArenaLobbyClientState.mySide() == 0 ? "A" : "B") : "TWO PARTIES")
                    : seats + " SEATS";
            text(g, s, sourceLeft(true) + SOURCE_WIDTH / 2f
                    + canvas.leanShift(TAB_TOP, TAB_HEIGHT, 5, wordTop, 9), wordTop, live ? 0xFF201000 : DIM, true);
            return;
        }
        // The button for the current mode is highlighted and the other one shows the hover sheen.
        for (int i = 0; i < 2; i++) {
            boolean players = i == 1;
            float x = sourceLeft(players);
            boolean here = players == versusPlayer;
            boolean under = canvas.in(mx, my, x, TAB_TOP, SOURCE_WIDTH, TAB_HEIGHT);
            canvas.slant(g, x, TAB_TOP, SOURCE_WIDTH, TAB_HEIGHT, 5,
                    here ? GOLD : BLUE_DEEP, here ? ORANGE_DEEP : NIGHT_TOP);
            if (under && !here) canvas.bar(g, x, TAB_TOP, SOURCE_WIDTH, TAB_HEIGHT, SHEEN);
            float wordTop = canvas.middleOf(TAB_TOP, TAB_HEIGHT, 9);
            text(g, players ? "PLAYERS" : "CPU", x + SOURCE_WIDTH / 2f
                    + canvas.leanShift(TAB_TOP, TAB_HEIGHT, 5, wordTop, 9), wordTop, here ? 0xFF201000 : PALE, true);
        }
    }

    private void drawTabs(GuiGraphics g, int mx, int my) {
        drawSource(g, mx, my);
        // Era tabs only apply to the roster list.
        if (eras.isEmpty() || versusPlayer) {
            return;
        }
        // The room left after the source buttons is shared evenly: (380 - 158 - 8) = 214. With 4
        // eras each tab is 53.5 wide, starting at 194.
        float wide = (TAB_SPAN - SOURCE_SPAN - 8) / eras.size();
        for (int i = 0; i < eras.size(); i++) {
            float x = TAB_LEFT + SOURCE_SPAN + 8 + i * wide;
            boolean here = i == era;
            boolean under = canvas.in(mx, my, x, TAB_TOP, wide - 2, TAB_HEIGHT);
            canvas.slant(g, x, TAB_TOP, wide - 3, TAB_HEIGHT, 5,
                    here ? ORANGE : BLUE, here ? ORANGE_DEEP : BLUE_DEEP);
            if (under && !here) {
                canvas.bar(g, x, TAB_TOP, wide - 3, TAB_HEIGHT, SHEEN);
            }
            // The label is clipped to leave 12 units of padding inside its tab.
            text(g, clip(eras.get(i), wide - 12), x + wide / 2f, TAB_TOP + 7, here ? 0xFF201000 : PALE, true);
        }
    }

    // shortens the label until it fits the room, marking a cut with a trailing dot
    private String clip(String what, float room) {
        // Removes one character at a time while the measured width, converted to reference units,
        // exceeds the room, and stops at 2 characters. A dot is added only when something was cut,
        // so a label that fits comes back unchanged.
        String out = what;
        while (canvas.textRoom(f_96547_.m_92852_(SelectorCanvas.styled(out))) > room && out.length() > 2) {
            out = out.substring(0, out.length() - 1);
        }
        return out.equals(what) ? out : out + ".";
    }

    private void drawLobbies(GuiGraphics g, int mx, int my) {
        // The rows come from ArenaLobbyClientState, which holds the list the server sent last.
        List<LobbyView.Row> all = ArenaLobbyClientState.rows();
        for (int row = 0; row < ROWS; row++) {
            int index = page * ROWS + row;
            if (index >= all.size()) break;
            LobbyView.Row one = all.get(index);
            float y = LIST_TOP + row * ROW_HEIGHT;
            boolean here = one.id().equals(lobbyId);
            // Uses the same test as clickedRow: only open lobbies can be taken, and only while we
            // are in none.
            boolean takeable = one.open() && !ArenaLobbyClientState.mine();
            boolean under = takeable && canvas.in(mx, my, LIST_LEFT, y, LIST_WIDTH, ROW_HEIGHT - 3);

            canvas.slant(g, LIST_LEFT, y, LIST_WIDTH, ROW_HEIGHT - 3, ROW_LEAN,
                    here ? ORANGE : BLUE_DEEP, here ? ORANGE_DEEP : NIGHT_TOP);
            if (under && !here) {
                canvas.bar(g, LIST_LEFT, y, LIST_WIDTH, ROW_HEIGHT - 3, SHEEN);
            }

            // The lobby label goes on a second line under the host name, at y + 20 against y + 7.
            text(g, one.label(), LIST_LEFT + 16, y + 20, DIM, false);
            text(g, one.host(), LIST_LEFT + 16, y + 7,
                    here ? 0xFF201000 : takeable ? WHITE : PALE, false);

            // Open rows show only their worth. Closed rows add "getting ready" when filled, and
            // otherwise "in the queue".
            textRight(g, one.worth() + (one.open() ? "" : one.filled() ? "   getting ready" : "   in the queue"),
                    LIST_LEFT + LIST_WIDTH - 10, y + 7, here ? 0xFF402000 : GOLD);
        }
        // Hint text replaces the rows when the list is empty.
        if (all.isEmpty()) {
            text(g, "No lobbies here yet.", LIST_LEFT + LIST_WIDTH / 2f, LIST_TOP + 20, PALE, true);
            text(g, "Open one and wait for a challenger.", LIST_LEFT + LIST_WIDTH / 2f, LIST_TOP + 44, DIM, true);
        }
        drawPager(g, mx, my);
    }

    private void drawList(GuiGraphics g, int mx, int my) {
        if (versusPlayer) {
            drawLobbies(g, mx, my);
            return;
        }
        // Roster mode shows one row per family of the current era.
        List<SparringCatalog.Family> all = characters();
        for (int row = 0; row < ROWS; row++) {
            int index = page * ROWS + row;
            if (index >= all.size()) {
                break;
            }
            float y = LIST_TOP + row * ROW_HEIGHT;
            // character is an index across all pages, so the highlight only appears on the page
            // that holds it.
            boolean here = index == character;
            boolean under = canvas.in(mx, my, LIST_LEFT, y, LIST_WIDTH, ROW_HEIGHT - 3);

            canvas.slant(g, LIST_LEFT, y, LIST_WIDTH, ROW_HEIGHT - 3, ROW_LEAN,
                    here ? ORANGE : BLUE_DEEP, here ? ORANGE_DEEP : NIGHT_TOP);
            if (under && !here) {
                canvas.bar(g, LIST_LEFT, y, LIST_WIDTH, ROW_HEIGHT - 3, SHEEN);
            }

            SparringCatalog.Family family = all.get(index);
            // The row shows the family id after SparringCatalog.prettify.
            text(g, SparringCatalog.prettify(family.id()), LIST_LEFT + 16, y + 7, here ? 0xFF201000 : WHITE, false);

            // The count appears only for families with more than one form.
            int forms = family.fighters().size();
            textRight(g, forms > 1 ? forms + " forms" : "", LIST_LEFT + LIST_WIDTH - 10, y + 7,
                    here ? 0xFF402000 : PALE);
        }
        if (all.isEmpty()) {
            text(g, "Nobody here.", LIST_LEFT + LIST_WIDTH / 2f, LIST_TOP + 20, PALE, true);
        }
        drawPager(g, mx, my);
    }

    private void drawPager(GuiGraphics g, int mx, int my) {
        // There are no pager buttons when everything fits on one page.
        if (pages() <= 1) return;
        boolean overBack = canvas.in(mx, my, LIST_LEFT, PAGE_TOP, PAGE_BUTTON, PAGE_HEIGHT);
        boolean overNext = canvas.in(mx, my, LIST_LEFT + LIST_WIDTH - PAGE_BUTTON, PAGE_TOP, PAGE_BUTTON, PAGE_HEIGHT);
        canvas.slant(g, LIST_LEFT, PAGE_TOP, PAGE_BUTTON, PAGE_HEIGHT, 4,
                overBack ? ORANGE : BLUE, overBack ? ORANGE_DEEP : BLUE_DEEP);
        canvas.slant(g, LIST_LEFT + LIST_WIDTH - PAGE_BUTTON, PAGE_TOP, PAGE_BUTTON, PAGE_HEIGHT, 4,
                overNext ? ORANGE : BLUE, overNext ? ORANGE_DEEP : BLUE_DEEP);
        text(g, "<", LIST_LEFT + PAGE_BUTTON / 2f, PAGE_TOP + 8, WHITE, true);
        text(g, ">", LIST_LEFT + LIST_WIDTH - PAGE_BUTTON / 2f, PAGE_TOP + 8, WHITE, true);
        // The page is stored zero-based and shown one-based, for example "2 / 3".
        text(g, (page + 1) + " / " + pages(), LIST_LEFT + LIST_WIDTH / 2f, PAGE_TOP + 8, PALE, true);
    }

    // one tile with a small model per form of the chosen character
    private void drawForms(GuiGraphics g, int mx, int my) {
        // Until a family is picked, this strip shows a hint instead of tiles.
        SparringCatalog.Family picked = chosen();
        if (picked == null) {
            text(g, "Pick a name on the left.", LIST_LEFT + LIST_WIDTH / 2f, FORM_TOP + 20, PALE, true);
            return;
        }
        int count = picked.fighters().size();
        float tile = formTile(count);
        for (int i = 0; i < count; i++) {
            // These are the same x positions that clickedForm tests.
            float x = LIST_LEFT + i * (tile + 4);
            boolean here = i == form;
            boolean under = canvas.in(mx, my, x, FORM_TOP, tile, tile);

            canvas.gradient(g, x, FORM_TOP, tile, tile, here ? ORANGE : BLUE_DEEP, here ? ORANGE_DEEP : NIGHT_TOP);
            canvas.outline(g, x, FORM_TOP, tile, tile, here ? GOLD : 0x40FFFFFF);
            if (under && !here) {
                canvas.bar(g, x, FORM_TOP, tile, tile, SHEEN);
            }

            // Each model gets its tile's corners in screen pixels, a baseline 4 units above the
            // tile's bottom and a size of 36% of the tile. It is drawn at the fixed angle FRONT,
            // without spin.
            models.drawInside(g, picked.fighters().get(i),
                    canvas.x(x), canvas.y(FORM_TOP), canvas.x(x + tile), canvas.y(FORM_TOP + tile),
                    canvas.y(FORM_TOP + tile - 4), canvas.size(tile * 0.36f), FRONT, 120);
        }
    }

    private void drawSlots(GuiGraphics g, int mx, int my) {
        // slot A: the player, or the first fighter when watching
        canvas.slant(g, SLOT_A_LEFT, SLOT_TOP, SLOT_WIDTH, SLOT_HEIGHT, 6, BLUE, BLUE_DEEP);
        canvas.outline(g, SLOT_A_LEFT, SLOT_TOP, SLOT_WIDTH, SLOT_HEIGHT, 0x50FFFFFF);
        // Falls back to "YOU" when there is no client or player.
        String meName = f_96541_ != null && f_96541_.f_91074_ != null
                ? f_96541_.f_91074_.m_36316_().getName() : "YOU";
        // Watching applies only in roster mode, and only when watchA holds a fighter rather than
        // being null or "".
        boolean watching = !versusPlayer && watchA != null && !watchA.isEmpty();
        // Hover on slot A is only shown in roster mode, where m_6375_ lets a click toggle
        // watching.
        boolean overA = !versusPlayer && canvas.in(mx, my, SLOT_A_LEFT, SLOT_TOP, SLOT_WIDTH, SLOT_HEIGHT);
        // The label has three states: the watched fighter's name, "PICK ONE" while the first
        // fighter is being picked, or our own name.
        text(g, watching ? FighterModels.nameOf(watchA).getString()
                : "".equals(watchA) ? "PICK ONE" : meName,
                SLOT_A_LEFT + 18, SLOT_TOP + 8, WHITE, false);
        // The right side shows our lobby power, the watched fighter's power, or a hint about what
        // the click does.
        textRight(g, versusPlayer ? BattlePowerText.of(ArenaLobbyClientState.myPower())
                : watching ? BattlePowerText.of(powers.getOrDefault(watchA, 0L))
                : overA ? "step out and watch" : "YOU", SLOT_A_LEFT + SLOT_WIDTH - 12, SLOT_TOP + 8,
                overA ? WHITE : GOLD);

        // slot B: the opponent
        canvas.slant(g, SLOT_B_LEFT, SLOT_TOP, SLOT_WIDTH, SLOT_HEIGHT, 6, ORANGE, ORANGE_DEEP);
        canvas.outline(g, SLOT_B_LEFT, SLOT_TOP, SLOT_WIDTH, SLOT_HEIGHT, GOLD);
        // This label stays when neither a lobby opponent nor a roster opponent is known.
        String themName = "FIGHTER B";
        if (versusPlayer) {
            themName = facingName().isEmpty() ? "NOBODY YET" : facingName();
        } else if (opponent != null) {
            themName = FighterModels.nameOf(opponent).getString();
        }
        text(g, themName, SLOT_B_LEFT + 18, SLOT_TOP + 8, 0xFF201000, false);
        // In lobby mode an empty power text means nobody else has joined yet. The wording then
        // depends on whether we are in a lobby.
        textRight(g, versusPlayer ? (facingPower().isEmpty()
                ? (ArenaLobbyClientState.mine() ? "waiting" : "pick a lobby") : facingPower())
                : opponent == null ? "choose one" : "", SLOT_B_LEFT + SLOT_WIDTH - 12, SLOT_TOP + 8, 0xFF201000);
    }

    // the opponent (or the hovered form) turning on the stage, with its battle power below
    private void drawStage(GuiGraphics g) {
        // The middle of the 20-unit gap between the slots: 448 + 232 = 680, and 680 + 10 = 690.
        float mid = SLOT_A_LEFT + SLOT_WIDTH + (SLOT_B_LEFT - SLOT_A_LEFT - SLOT_WIDTH) / 2f;
        if (versusPlayer) {
            drawPlayerStage(g, mid);
            return;
        }
        // The width spans both slots and the gap: 232 + 20 + 232 = 484, which ends at 932.
        canvas.gradient(g, SLOT_A_LEFT, STAGE_TOP, SLOT_WIDTH + (SLOT_B_LEFT - SLOT_A_LEFT - SLOT_WIDTH) + SLOT_WIDTH,
                STAGE_HEIGHT, BLUE_DEEP, NIGHT_BOTTOM);
        canvas.outline(g, SLOT_A_LEFT, STAGE_TOP, SLOT_WIDTH + (SLOT_B_LEFT - SLOT_A_LEFT - SLOT_WIDTH) + SLOT_WIDTH,
                STAGE_HEIGHT, 0x40FFFFFF);

        // Falls back to the selected family's form when no opponent is set. This happens, for
        // example, after the first watch fighter has been picked by row.
        String shown = opponent != null ? opponent : underCursor();
        if (shown == null) {
            text(g, "No opponent chosen yet.", mid, STAGE_TOP + 110, PALE, true);
            return;
        }

        // The aura is orange for a chosen opponent and blue for a fallback preview.
        canvas.aura(g, mid, FLOOR, 300, 260, opponent != null ? ORANGE : ENERGY);
        // The model may use the whole stage box, stands on FLOOR and turns by the accumulated
        // spin.
        models.drawInside(g, shown, canvas.x(SLOT_A_LEFT + 4), canvas.y(STAGE_TOP + 2),
                canvas.x(SLOT_B_LEFT + SLOT_WIDTH - 4), canvas.y(FLOOR + 4),
                canvas.y(FLOOR), canvas.size(130), FRONT + spin, 150);

        text(g, FighterModels.nameOf(shown).getString(), mid, STAGE_TOP - 14, GOLD, true);

        // The form label is shown only if the family has a label for the current form index.
        SparringCatalog.Family picked = chosen();
        if (picked != null && form < picked.labels().size()) {
            textRight(g, picked.labels().get(form), SLOT_B_LEFT + SLOT_WIDTH, STAGE_TOP - 14, WHITE);
        }

        // A power of 0 or less reads as unknown and is drawn in red. EVEN shows the fighter's
        // power against yours. Other modes show the figure returned by mode.scale.
        long power = powers.getOrDefault(shown, 0L);
        String reading;
        if (power <= 0) {
            reading = "BATTLE POWER   unknown";
        } else if (mode == TournamentPower.EVEN) {
            reading = "BATTLE POWER   " + BattlePowerText.of(power) + "   >   YOURS";
        } else {
            reading = "BATTLE POWER   " + BattlePowerText.of(power) + "   >   "
                    + BattlePowerText.of(mode.scale(power, 0L));
        }
        powerLine(g, mid, reading, power > 0 ? GOLD : RED);
    }

    /**
     * The switch in blurb lists every constant without a default, so the enum has exactly three.
     * That makes each tile (700 + 232 - 448 - 8) / 3 ≈ 158.7 wide.
     */
    private float modeTile() {
        return (SLOT_B_LEFT + SLOT_WIDTH - SLOT_A_LEFT - 8) / TournamentPower.values().length;
    }

    /**
     * Tiles step by their width plus 4, so the third ends at 448 + 2·162.7 + 158.7 ≈ 932, flush
     * with slot B.
     */
    private float modeLeft(int index) {
        return SLOT_A_LEFT + index * (modeTile() + 4);
    }

    private void drawMode(GuiGraphics g, int mx, int my) {
        // the lobby host facing a challenger gets a TURN DOWN button beside the mode label
        if (versusPlayer && canTurnDown()) {
            float half = (SLOT_B_LEFT + SLOT_WIDTH - SLOT_A_LEFT - 6) * 0.62f;
            float wordTop = canvas.middleOf(MODE_TOP, MODE_HEIGHT, 9);
            canvas.slant(g, SLOT_A_LEFT, MODE_TOP, half, MODE_HEIGHT, 6, BLUE_DEEP, NIGHT_TOP);
            text(g, "BOTH FIGHT AS THEMSELVES",
                    SLOT_A_LEFT + half / 2f + canvas.leanShift(MODE_TOP, MODE_HEIGHT, 6, wordTop, 9),
                    wordTop, PALE, true);
            float rest = SLOT_B_LEFT + SLOT_WIDTH - (SLOT_A_LEFT + half + 6);
            boolean over = canvas.in(mx, my, SLOT_A_LEFT + half + 6, MODE_TOP, rest, MODE_HEIGHT);
            canvas.slant(g, SLOT_A_LEFT + half + 6, MODE_TOP, rest, MODE_HEIGHT, 6,
                    over ? RED : ORANGE_DEEP, 0xFF6A2A05);
            text(g, "TURN DOWN",
                    SLOT_A_LEFT + half + 6 + rest / 2f + canvas.leanShift(MODE_TOP, MODE_HEIGHT, 6, wordTop, 9),
                    wordTop, GOLD, true);
            return;
        }
        // A lobby with no challenger shows the label alone across the full width, and there is
        // nothing to click.
        if (versusPlayer) {
            canvas.slant(g, SLOT_A_LEFT, MODE_TOP, SLOT_B_LEFT + SLOT_WIDTH - SLOT_A_LEFT, MODE_HEIGHT, 6,
                    BLUE_DEEP, NIGHT_TOP);
            float wordTop = canvas.middleOf(MODE_TOP, MODE_HEIGHT, 9);
            text(g, "BOTH FIGHT AS THEMSELVES",
                    SLOT_A_LEFT + (SLOT_B_LEFT + SLOT_WIDTH - SLOT_A_LEFT) / 2f
                            + canvas.leanShift(MODE_TOP, MODE_HEIGHT, 6, wordTop, 9),
                    wordTop, PALE, true);
            return;
        }
        // Only the roster mode lets the player change the power mode.
        TournamentPower[] all = TournamentPower.values();
        float tile = modeTile();
        for (int i = 0; i < all.length; i++) {
            float x = modeLeft(i);
            boolean here = all[i] == mode;
            boolean under = canvas.in(mx, my, x, MODE_TOP, tile, MODE_HEIGHT);

            canvas.slant(g, x, MODE_TOP, tile, MODE_HEIGHT, 6,
                    here ? ORANGE : BLUE_DEEP, here ? ORANGE_DEEP : NIGHT_TOP);
            canvas.outline(g, x, MODE_TOP, tile, MODE_HEIGHT, here ? GOLD : 0x40FFFFFF);
            if (under && !here) {
                canvas.bar(g, x, MODE_TOP, tile, MODE_HEIGHT, SHEEN);
            }

            text(g, all[i].label().toUpperCase(Locale.ROOT), x + tile / 2f, MODE_TOP + 2,
                    here ? 0xFF201000 : WHITE, true);
            text(g, blurb(all[i]), x + tile / 2f, MODE_TOP + 16, here ? 0xFF402000 : PALE, true);
        }
    }

    /**
     * Requires us to be in our own lobby as host with another player present. This condition
     * controls both drawing and clicking the TURN DOWN button.
     */
    private boolean canTurnDown() {
        return ArenaLobbyClientState.mine() && ArenaLobbyClientState.host()
                && !facingName().isEmpty();
    }

    /**
     * The switch names every constant, so adding a new one to TournamentPower stops this method
     * compiling until it gets a blurb.
     */
    private String blurb(TournamentPower how) {
        return switch (how) {
            case EVEN -> "matched to you";
            case EASY -> "half strength";
            case HARD -> "twice strength";
        };
    }

    /**
     * Full-width bar under the stage, with the text centred on mid.
     */
    private void powerLine(GuiGraphics g, float mid, String what, int colour) {
        canvas.slant(g, SLOT_A_LEFT, POWER_TOP, SLOT_B_LEFT + SLOT_WIDTH - SLOT_A_LEFT, POWER_HEIGHT, 8, BLUE, BLUE_DEEP);
        text(g, what, mid, POWER_TOP + 8, colour, true);
    }

    /**
     * Has three states: we are in a lobby, no lobby is picked, or a lobby row is picked for
     * joining.
     */
    private void drawPlayerStage(GuiGraphics g, float mid) {
        canvas.gradient(g, SLOT_A_LEFT, STAGE_TOP, SLOT_B_LEFT + SLOT_WIDTH - SLOT_A_LEFT, STAGE_HEIGHT, BLUE_DEEP, NIGHT_BOTTOM);
        canvas.outline(g, SLOT_A_LEFT, STAGE_TOP, SLOT_B_LEFT + SLOT_WIDTH - SLOT_A_LEFT, STAGE_HEIGHT, 0x40FFFFFF);
        if (ArenaLobbyClientState.mine()) {
            canvas.aura(g, mid, FLOOR, 300, 260, ORANGE);
            boolean go = ArenaLobbyClientState.weSaidReady();
            text(g, go ? "YOU ARE READY" : "PRESS READY WHEN YOU ARE", mid, STAGE_TOP + 90, GOLD, true);
            String said = ArenaLobbyClientState.standing();
            text(g, said.isEmpty() ? "Nothing starts until both of you have." : said,
                    mid, STAGE_TOP + 122, PALE, true);
        } else if (lobbyId == null) {
            text(g, "Open a lobby and wait for a challenger,", mid, STAGE_TOP + 96, PALE, true);
            text(g, "or take one that is already waiting.", mid, STAGE_TOP + 122, PALE, true);
        } else {
            canvas.aura(g, mid, FLOOR, 300, 260, ORANGE);
            LobbyView.Row picked = null;
            // Finds the row for the picked id, with the last match winning. picked stays null if
            // the row has left the list.
            for (LobbyView.Row one : ArenaLobbyClientState.rows()) {
                if (one.id().equals(lobbyId)) {
                    picked = one;
                }
            }
            text(g, picked == null ? "READY TO JOIN" : picked.host(), mid, STAGE_TOP + 84, GOLD, true);
            text(g, "One fight at a time. You may have to wait.", mid, STAGE_TOP + 128, PALE, true);
            // With a known row, the power line shows that lobby's host and power and the
            // facing-player line is skipped.
            if (picked != null) {
                powerLine(g, mid, picked.host() + "   " + picked.power(), GOLD);
                return;
            }
        }
        // Shown both inside a lobby and with nothing picked.
        powerLine(g, mid, facingPower().isEmpty() ? "WAITING FOR A CHALLENGER"
                : facingName() + "   " + facingPower(), GOLD);
    }

    private void drawStart(GuiGraphics g, int mx, int my) {
        float left = SLOT_A_LEFT;
        float wide = SLOT_B_LEFT + SLOT_WIDTH - SLOT_A_LEFT;
        // A roster queue also enables the button, so that it can be clicked to cancel.
        boolean ready = ready() || ArenaLobbyClientState.queuedAgainstRoster();
        boolean over = canvas.in(mx, my, left, START_TOP, wide, START_HEIGHT);

        canvas.slant(g, left, START_TOP, wide, START_HEIGHT, START_LEAN,
                ready ? (over ? GOLD : ORANGE) : BLUE_DEEP, ready ? ORANGE_DEEP : NIGHT_TOP);

        // The roster-mode label follows watchA: null means FIGHT, "" means the first pick is
        // pending, and anything else means watching.
        String word = this.watchA == null ? "FIGHT" : "".equals(this.watchA) ? "PICK THE FIRST FIGHTER" : "WATCH THEM FIGHT";
        // The queued-fight label overrides the roster labels but not the lobby labels below.
        if (!versusPlayer && ArenaLobbyClientState.queuedAgainstRoster()) {
            word = "CANCEL THE QUEUED FIGHT";
        }
        // The lobby-mode labels match the branches in fight() one for one.
        if (versusPlayer) {
            if (!ArenaLobbyClientState.mine()) {
                word = lobbyId != null ? "JOIN"
                        : teamLobby() ? "OPEN A TEAM FIGHT"
                        : fieldLobby() ? "OPEN A " + seats + " FIGHTER FIELD" : "OPEN A LOBBY";
            } else if (canCloseField()) {
                word = "CLOSE THE FIELD AND START";
            } else {
                word = ArenaLobbyClientState.weSaidReady() ? "NOT READY" : "READY";
            }
        }
        // When the button is not active it always reads "CHOOSE FIGHTER B", whatever word was
        // chosen above.
        text(g, (!ready && !ArenaLobbyClientState.queuedAgainstRoster()) ? "CHOOSE FIGHTER B" : word,
                left + wide / 2f, START_TOP + 14, ready ? 0xFF201000 : PALE, true);
    }

    @Override
    public boolean m_6050_(double px, double py, double wheel) {
        // A positive wheel value moves back a page and a negative one forward, clamped to 0 and
        // pages() - 1. For example, wheel 1 on page 2 gives page 1.
        page = Math.max(0, Math.min(pages() - 1, page - (int) Math.signum(wheel)));
        return true;
    }

    @Override
    public boolean m_6375_(double px, double py, int pressedKey) {
        // Clicks before m_7856_ are passed on as not handled.
        if (canvas == null) {
            return false;
        }
        float wide = SLOT_B_LEFT + SLOT_WIDTH - SLOT_A_LEFT;
        // The start button is tested first and takes the click.
        if (canvas.in(px, py, SLOT_A_LEFT, START_TOP, wide, START_HEIGHT)) {
            fight();
            return true;
        }
        // clicking slot A toggles between fighting yourself and watching two fighters
        if (!versusPlayer && canvas.in(px, py, SLOT_A_LEFT, SLOT_TOP, SLOT_WIDTH, SLOT_HEIGHT)) {
            // null becomes "", so the next row click fills slot A. Any other value, including a
            // chosen fighter, goes back to null and we fight ourselves again.
            watchA = watchA == null ? "" : null;
            return true;
        }
        // Mode and source are tested before the list. After that, the first handler that reports a
        // hit stops the chain, and the superclass gets the click last.
        if (clickedMode(px, py)) {
            return true;
        }
        if (clickedSource(px, py)) {
            return true;
        }
        return clickedPager(px, py)
                || clickedTab(px, py)
                || clickedForm(px, py)
                || clickedRow(px, py)
                || super.m_6375_(px, py, pressedKey);
    }

    private boolean clickedMode(double px, double py) {
        if (versusPlayer) {
            // In lobby mode the mode row only holds the TURN DOWN button, and only while
            // canTurnDown allows it.
            if (!canTurnDown()) return false;
            float half = (SLOT_B_LEFT + SLOT_WIDTH - SLOT_A_LEFT - 6) * 0.62f;
            float rest = SLOT_B_LEFT + SLOT_WIDTH - (SLOT_A_LEFT + half + 6);
            if (canvas.in(px, py, SLOT_A_LEFT + half + 6, MODE_TOP, rest, MODE_HEIGHT)) {
                // Turning down is sent as a KICK request for our lobby.
                SparkingNetwork.lobbyAction("KICK", "", mode.name());
                return true;
            }
            return false;
        }
        TournamentPower[] all = TournamentPower.values();
        for (int i = 0; i < all.length; i++) {
            // Only the local field changes. The new mode travels with the next network action.
            if (canvas.in(px, py, modeLeft(i), MODE_TOP, modeTile(), MODE_HEIGHT)) {
                mode = all[i];
                return true;
            }
        }
        return false;
    }

    private boolean clickedSource(double px, double py) {
        // The order arrows only react inside our own team lobby.
        if (teamLobby() && ArenaLobbyClientState.mine()) {
            for (int i = 0; i < 2; i++) {
                boolean earlier = i == 0;
                if (canvas.in(px, py, arrowLeft(earlier), TAB_TOP, 26, TAB_HEIGHT)) {
                    SparkingNetwork.lobbyAction(earlier ? "EARLIER" : "LATER", "", mode.name());
                    return true;
                }
            }
        }
        if (fieldLobby()) {
            // For field lobbies only the right source button reacts, and a TEAM lobby ignores it.
            if (!canvas.in(px, py, sourceLeft(true), TAB_TOP, SOURCE_WIDTH, TAB_HEIGHT)) return false;
            if (teamLobby()) {
                return false;
            }
            if (!ArenaLobbyClientState.mine()) {
                // cycle the seat count 4 -> 8 -> 16 -> 4
                seats = seats == 4 ? 8 : seats == 8 ? 16 : 4;
                return true;
            }
            return false;
        }
        for (int i = 0; i < 2; i++) {
            boolean players = i == 1;
            if (canvas.in(px, py, sourceLeft(players), TAB_TOP, SOURCE_WIDTH, TAB_HEIGHT)) {
                // Clicking the active button is consumed without change. Switching clears every
                // roster and lobby selection and goes back to the first page.
                if (versusPlayer != players) {
                    versusPlayer = players;
                    // The lobby list is refreshed only when entering PLAYERS.
                    if (players) SparkingNetwork.lobbyAction("LIST", "", mode.name());
                    page = 0;
                    character = -1;
                    form = 0;
                    opponent = null;
                    lobbyId = null;
                }
                return true;
            }
        }
        return false;
    }

    private boolean clickedTab(double px, double py) {
        if (eras.isEmpty() || versusPlayer) {
            return false;
        }
        // same geometry as drawTabs
        float wide = (TAB_SPAN - SOURCE_SPAN - 8) / eras.size();
        for (int i = 0; i < eras.size(); i++) {
            if (canvas.in(px, py, TAB_LEFT + SOURCE_SPAN + 8 + i * wide, TAB_TOP, wide - 3, TAB_HEIGHT)) {
                // A new era clears the family and form, but opponent and watchA keep their values.
                era = i;
                page = 0;
                character = -1;
                form = 0;
                return true;
            }
        }
        return false;
    }

    private boolean clickedPager(double px, double py) {
        if (pages() <= 1) return false;
        if (canvas.in(px, py, LIST_LEFT, PAGE_TOP, PAGE_BUTTON, PAGE_HEIGHT)) {
            // Back and next are clamped to the first and last page.
            page = Math.max(0, page - 1);
            return true;
        }
        if (canvas.in(px, py, LIST_LEFT + LIST_WIDTH - PAGE_BUTTON, PAGE_TOP, PAGE_BUTTON, PAGE_HEIGHT)) {
            page = Math.min(pages() - 1, page + 1);
            return true;
        }
        return false;
    }

    private boolean clickedRow(double px, double py) {
        // In lobby mode a row click only records the lobby id. Joining waits for the start button.
        if (versusPlayer) {
            List<LobbyView.Row> rows = ArenaLobbyClientState.rows();
            for (int row = 0; row < ROWS; row++) {
                int index = page * ROWS + row;
                if (index >= rows.size()) {
                    break;
                }
                // only open lobbies can be picked, and only while we are in none
                if (!rows.get(index).open() || ArenaLobbyClientState.mine()) {
                    continue;
                }
                if (canvas.in(px, py, LIST_LEFT, LIST_TOP + row * ROW_HEIGHT, LIST_WIDTH, ROW_HEIGHT - 3)) {
                    lobbyId = rows.get(index).id();
                    return true;
                }
            }
            return false;
        }
        List<SparringCatalog.Family> all = characters();
        for (int row = 0; row < ROWS; row++) {
            int index = page * ROWS + row;
            if (index >= all.size()) {
                break;
            }
            if (canvas.in(px, py, LIST_LEFT, LIST_TOP + row * ROW_HEIGHT, LIST_WIDTH, ROW_HEIGHT - 3)) {
                // A family click always selects its first form.
                character = index;
                form = 0;
                // while picking the first fighter to watch, the click fills slot A instead
                String picked = all.get(index).fighters().get(0);
                // While watchA is "", the fighter goes to slot A and the opponent is left
                // untouched.
                if ("".equals(watchA)) {
                    watchA = picked;
                } else {
                    opponent = picked;
                }
                return true;
            }
        }
        return false;
    }

    private boolean clickedForm(double px, double py) {
        // Without a selected family there are no tiles to hit.
        SparringCatalog.Family picked = chosen();

        if (picked == null) {
            return false;
        }
        int count = picked.fighters().size();
        float tile = formTile(count);
        for (int i = 0; i < count; i++) {
            if (canvas.in(px, py, LIST_LEFT + i * (tile + 4), FORM_TOP, tile, tile)) {
                form = i;
                // A form click always sets the opponent, even while watchA is still "".
                opponent = picked.fighters().get(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // The first key mapping tested opens an empty chat and the second opens one starting with
        // "/". Both replace this screen.
        if (f_96541_ != null && f_96541_.f_91066_.f_92098_.m_90832_(key, scan)) {
            f_96541_.m_91152_(new ChatScreen(""));
            return true;
        }
        if (f_96541_ != null && f_96541_.f_91066_.f_92100_.m_90832_(key, scan)) {
            f_96541_.m_91152_(new ChatScreen("/"));
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

}
