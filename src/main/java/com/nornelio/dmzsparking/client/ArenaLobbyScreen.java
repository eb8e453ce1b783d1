package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.arena.LobbyView;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.tournament.TournamentPower;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The one screen for opening a 1 vs 1, a team relay and a tournament.
 *
 * On the left is the field: every lobby waiting. On the right is the picked
 * lobby, or your own once you are in, with the two sides opposite each other.
 * The tournament gets an extra row for its own settings, and the footer holds
 * back, leave and the main button.
 */
public final class ArenaLobbyScreen extends Screen {
    /** Which thing this lobby brings together. */
    public enum Mode {
        /**
         * The second value is the verb sent when this mode opens a lobby. mainLabel and press
         * switch on TOURNAMENT and TEAMFIGHT by that text.
         */
        DUEL("1 VS 1", "CREATE"),
        TEAM("TEAM RELAY", "TEAMFIGHT"),
        TOURNAMENT("TOURNAMENT", "TOURNAMENT");

        private final String title;
        /** The server verb this mode's opening button sends. */
        private final String openVerb;

        Mode(String title, String openVerb) {
            this.title = title;
            this.openVerb = openVerb;
        }
    }

    // ---- the space ----
    private static final float HEAD_H = 64;
    /**
     * The layout is in a 960 by 540 space. The list spans 24 to 324 and the view 344 to 936,
     * leaving 24 at each edge.
     */
    private static final float LIST_X = 24, LIST_W = 300, ZONE_Y = 80, ZONE_H = 380;
    private static final float VIEW_X = 344, VIEW_W = 592, ROW_H = 44;
    /**
     * Footer buttons run from 476 to 520. The tournament row sits at FOOT_Y - 52, which is 424 to
     * 458.
     */
    private static final float FOOT_Y = 476, FOOT_H = 44, BUTTON_W = 260, LEAN = 10;

    // ---- the colours (ARGB) ----
    private static final int NIGHT_TOP = 0xF00A1024;
    private static final int NIGHT_BOTTOM = 0xF0060A16;
    private static final int ORANGE = 0xFFFF8A1E;
    private static final int ORANGE_DEEP = 0xFFC4520A;
    private static final int GOLD = 0xFFFFC93C;
    private static final int BLUE = 0xFF1B3A8C;
    private static final int BLUE_DEEP = 0xFF0C1B44;
    private static final int PALE = 0xFF8FA0B8;
    private static final int DIM = 0xFF55637A;
    private static final int RED = 0xFFD24A3A;
    private static final int GREEN = 0xFF56C46A;
    private static final int SHEEN = 0x18FFFFFF;

    private final Mode mode;
    private SelectorCanvas canvas;
    /**
     * Empty means nothing is picked; otherwise it holds a row id, compared with equals.
     */
    private String picked = "";
    private int scroll;
    private TournamentPower power = TournamentPower.EVEN;
    /**
     * Must stay one of 4, 8, 16 or 32 for the cycle in m_6375_.
     */
    private int seats = 8;
    private String hover = "";
    private boolean wasInLobby;

    private ArenaLobbyScreen(Mode mode) {
        super(Component.m_237113_("Arena"));
        this.mode = mode;
    }

    /** Open the lobby screen and ask the server for the current field. */
    public static void open(Mode mode) {
        Minecraft game = Minecraft.m_91087_();
        game.m_91152_(new ArenaLobbyScreen(mode));
        // The field is requested on opening, with EVEN as the strength whatever the screen later
        // picks.
        SparkingNetwork.lobbyAction("LIST", "", TournamentPower.EVEN.name());
    }

    @Override
    protected void m_7856_() {
        this.canvas = new SelectorCanvas(this.f_96543_, this.f_96544_);
    }

    // ---- the actions this mode can take right now ----
    //
    // The button's label, its refusal and the press all read these.

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** What your button does when you press it, before any reason to hold it back. */
    private String mainVerb() {
        // Checked first, so a tournament entrant who is not the host sees the closed state even
        // though they are in a lobby. mainLabel, mainRefusal and press all depend on this order.
        if (signedUpAndWaiting()) {
            return "CLOSED";
        }
        if (ArenaLobbyClientState.mine()) {
            if ("LOCKED".equals(ArenaLobbyClientState.myStage())) {
                return "CLOSED";
            }
            if (canCloseField()) {
                return "LOCK";
            }
            return ArenaLobbyClientState.weSaidReady() ? "UNREADY" : "READY";
        }
        // A picked lobby is joined; otherwise this mode opens one.
        if (!picked.isEmpty()) {
            return "JOIN";
        }
        return mode.openVerb;
    }

    /** The button's wording for the current verb. */
    private String mainLabel() {
        // Every verb mainVerb can return needs a case here. CREATE has none of its own and falls
        // to the default.
        return switch (mainVerb()) {
            // CLOSED has two causes, a waiting entrant and a locked field, and the label tells
            // them apart.
            case "CLOSED" -> signedUpAndWaiting() ? "SIGNED UP" : "FIELD CLOSED";
            case "LOCK" -> mode == Mode.TOURNAMENT ? "CLOSE SIGN-UP AND DRAW" : "CLOSE THE FIELD AND START";
            case "READY" -> "READY";
            case "UNREADY" -> "NOT READY";
            case "JOIN" -> "JOIN THIS LOBBY";
            case "TOURNAMENT" -> "OPEN A " + this.seats + "-FIGHTER TOURNAMENT";
            case "TEAMFIGHT" -> "OPEN A TEAM FIGHT";
            default -> "OPEN A LOBBY";
        };
    }

    /** Why the main button is held; empty means this press will do something. */
    private String mainRefusal() {
        if (signedUpAndWaiting()) {
            return "You are in. The host closes the sign-up when he is ready.";
        }
        if (ArenaLobbyClientState.mine()) {
            if ("LOCKED".equals(ArenaLobbyClientState.myStage())) {
                return "The field is closed - it starts when the ring is free.";
            }
            // A non-host in a field with nobody left to wait on gets READY or UNREADY from
            // mainVerb, because canCloseField is false for them. This refusal holds that press.
            if (ArenaLobbyClientState.inAField() && ArenaLobbyClientState.waitingOn() == 0
                    && !ArenaLobbyClientState.host()) {
                return "Only the host closes the field.";
            }
            return ""; // locking / unready is always something a lobby can do
        }
        // Joining a picked lobby needs no party; only opening a team fight does.
        if (this.mode == Mode.TEAM && this.picked.isEmpty() && !ArenaLobbyClientState.inParty()) {
            return "A team fight needs a party. For one against one, use 1 VS 1.";
        }
        return "";
    }

    private boolean canCloseField() {
        if (!ArenaLobbyClientState.inAField() || !ArenaLobbyClientState.host()) {
            return false;
        }
        if ("LOCKED".equals(ArenaLobbyClientState.myStage())) {
            return false;
        }
        // A tournament host may close the sign-up at any time; other fields only
        // once nobody is still being waited on.
        return this.mode == Mode.TOURNAMENT || ArenaLobbyClientState.waitingOn() == 0;
    }

    /** A signed-up tournament entrant waits for the draw; there is nothing to press. */
    private boolean signedUpAndWaiting() {
        // True for tournament entrants in a lobby who are not the host; the host keeps the lock
        // button.
        return this.mode == Mode.TOURNAMENT && ArenaLobbyClientState.mine()
                && !ArenaLobbyClientState.host();
    }

    /** Whether leaving is allowed at all. */
    private boolean mayLeave() {
        return ArenaLobbyClientState.mine();
    }

    // ---- rendering ----

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        // The canvas is only built in m_7856_, sized to f_96543_ by f_96544_. Until then none of
        // this screen is drawn and clicks are ignored.
        if (this.canvas == null) {
            return;
        }
        // Reset every frame. The draw calls below may each set it and the last one wins, so the
        // footer's reasons override anything drawn above them.
        this.hover = "";
        this.canvas.gradient(g, 0, 0, 960, 540, NIGHT_TOP, NIGHT_BOTTOM);
        drawHead(g);
        drawList(g, mouseX, mouseY);
        drawView(g, mouseX, mouseY);
        drawHostRow(g, mouseX, mouseY);
        drawFooter(g, mouseX, mouseY);

        // Once we are no longer in a lobby, the screen closes.
        boolean inAFieldNow = ArenaLobbyClientState.mine();
        // Closes only on the step from being in a lobby to being out of one, so opening the screen
        // while not in a lobby keeps it open. The check runs after drawing, and the return skips
        // super's render for this frame.
        if (this.wasInLobby && !inAFieldNow) {
            this.wasInLobby = false;
            this.m_7379_();
            return;
        }
        this.wasInLobby = inAFieldNow;

        if (!this.hover.isEmpty()) {
            text(g, this.hover, 480, 456, PALE, true);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** The title bar: where you are, and whether the ring is busy. */
    private void drawHead(GuiGraphics g) {
        this.canvas.gradient(g, 0, 0, 960, HEAD_H, BLUE, BLUE_DEEP);
        this.canvas.speedLines(g, 0, 0, 960, HEAD_H, SHEEN);
        this.canvas.bar(g, 0, HEAD_H - 4, 960, 4, GOLD);

        text(g, "ARENA  >  PLAYERS  >  " + this.mode.title, 24, 24, GOLD, false);

        String ring = ArenaLobbyClientState.ringBusy() ? "RING: FIGHT ON" : "RING: FREE";
        textRight(g, ring, 960 - 24, 24,
                ArenaLobbyClientState.ringBusy() ? ORANGE : GREEN);
    }

    private int rowsThatFit() {
        // (380 - 12) / 44 is about 8.4, truncated to 8 whole rows. The 12 keeps a margin at the
        // bottom of the zone.
        return (int) ((ZONE_H - 12) / ROW_H);
    }

    /** The field: every lobby waiting, open or not. */
    private void drawList(GuiGraphics g, int mouseX, int mouseY) {
        this.canvas.gradient(g, LIST_X, ZONE_Y, LIST_W, ZONE_H, BLUE_DEEP, NIGHT_BOTTOM);
        this.canvas.outline(g, LIST_X, ZONE_Y, LIST_W, ZONE_H, 0x40FFFFFF);

        List<LobbyView.Row> all = ArenaLobbyClientState.rows();
        this.scroll = Math.max(0, Math.min(this.scroll, all.size() - rowsThatFit()));
        if (all.isEmpty()) {
            // An empty list says so.
            text(g, "Nobody is waiting here.", LIST_X + LIST_W / 2f, ZONE_Y + 150, DIM, true);
            text(g, "Open one and they will see it.", LIST_X + LIST_W / 2f, ZONE_Y + 172,
                    DIM, true);
            return;
        }

        for (int i = 0; i < rowsThatFit() && i + this.scroll < all.size(); i++) {
            LobbyView.Row one = all.get(i + this.scroll);
            float y = ZONE_Y + i * ROW_H;
            boolean chosen = one.id().equals(this.picked);
            boolean under = this.canvas.in(mouseX, mouseY, LIST_X, y, LIST_W, ROW_H);
            if (chosen || under) {
                this.canvas.bar(g, LIST_X, y, LIST_W, ROW_H - 2, chosen ? 0x40FF8A1E : SHEEN);
            }
            // The host's name leads.
            text(g, one.host(), LIST_X + 14, y + 8, chosen ? GOLD : 0xFFF4F4F4, false);
            text(g, one.label(), LIST_X + 14, y + 24, DIM, false);
            textRight(g, one.worth(), LIST_X + LIST_W - 14, y + 8, PALE);
            textRight(g, stageWord(one), LIST_X + LIST_W - 14, y + 24,
                    one.open() ? GREEN : DIM);

            if (under) {
                // Field rows count taken places; other rows only say whether a challenger is still
                // wanted.
                this.hover = one.field() ? one.here() + " of " + one.seats() + " places taken."
                        : one.open() ? "Waiting for a challenger." : "Already paired up.";
            }
        }
    }

    /**
     * Any stage not named here reads as fighting.
     */
    private static String stageWord(LobbyView.Row one) {
        return switch (one.stage()) {
            case "OPEN" -> "open";
            case "FILLED" -> "getting ready";
            case "READY", "LOCKED" -> "in the queue";
            default -> "fighting";
        };
    }

    /** The right side: the opening, your own field, or the tournament sign-up. */
    private void drawView(GuiGraphics g, int mouseX, int mouseY) {
        this.canvas.gradient(g, VIEW_X, ZONE_Y, VIEW_W, ZONE_H, BLUE_DEEP, NIGHT_BOTTOM);
        this.canvas.outline(g, VIEW_X, ZONE_Y, VIEW_W, ZONE_H, 0x40FFFFFF);
        float cx = VIEW_X + VIEW_W / 2f;

        if (ArenaLobbyClientState.mine()) {
            drawOurLobby(g, mouseX, mouseY);
            return;
        }

        // A team fight has no side of its own to begin from: the sides ARE the
        // party and the foe. So without a party there is nothing to play -- say
        // so here, where you would otherwise be staring at an empty list.
        if (this.mode == Mode.TEAM && !ArenaLobbyClientState.inParty()) {
            text(g, "A TEAM FIGHT NEEDS A PARTY", cx, ZONE_Y + 150, GOLD, true);
            text(g, "Invite somebody into your DragonMineZ party,", cx, ZONE_Y + 182, PALE, true);
            text(g, "then your party is one side and theirs is the other.", cx, ZONE_Y + 204,
                    PALE, true);
            text(g, "For one against one, go back and pick 1 VS 1.", cx, ZONE_Y + 236, DIM, true);
            return;
        }

        LobbyView.Row chosen = pickedRow();
        if (chosen == null) {
            text(g, "Pick a lobby on the left,", cx, ZONE_Y + 160, PALE, true);
            text(g, "or open one of your own.", cx, ZONE_Y + 184, PALE, true);
            return;
        }

        text(g, chosen.host(), cx, ZONE_Y + 40, GOLD, true);
        text(g, chosen.label(), cx, ZONE_Y + 70, PALE, true);
        drawCard(g, VIEW_X + 40, ZONE_Y + 110, VIEW_W - 80,
                "THEM", chosen.host(), chosen.level(), chosen.power(), null);

        // Your side of the bargain.
        String how = "Your strength setting: " + this.power.name();
        text(g, how, cx, ZONE_Y + 300, PALE, true);
        if (this.canvas.in(mouseX, mouseY, VIEW_X + 40, ZONE_Y + 290, VIEW_W - 80, 24)) {
            this.hover = "EVEN matches your opponent to you. Click to change.";
        }
    }

    /** Your own field, once you have made one: two sides, or the sign-up list. */
    private void drawOurLobby(GuiGraphics g, int mouseX, int mouseY) {
        if (this.mode == Mode.TOURNAMENT) {
            drawSignUp(g, mouseX, mouseY);
            return;
        }

        // Two sides facing each other. In a team relay a side is more than one
        // place wide.
        float left = VIEW_X + 20, right = VIEW_X + VIEW_W / 2f + 20, top = ZONE_Y + 16;
        // In a team field mySide is used as an index, and 1 - mySide is the other side, which
        // holds only for sides 0 and 1. Outside a field the left is always side 0 and the right
        // side 1.
        boolean team = ArenaLobbyClientState.inAField();
        text(g, team ? "YOUR SIDE" : "YOU", left + 10, top, GOLD, false);
        text(g, team ? "THE OTHER SIDE" : "YOUR OPPONENT", right + 10, top, GOLD, false);
        drawSide(g, left, ArenaLobbyClientState.side(
                team ? ArenaLobbyClientState.mySide() : 0), true);
        drawSide(g, right, ArenaLobbyClientState.side(
                team ? 1 - ArenaLobbyClientState.mySide() : 1), false);

        // Your standing, in one line.
        String said = ArenaLobbyClientState.standing();
        if (!said.isEmpty()) {
            text(g, said, VIEW_X + VIEW_W / 2f, ZONE_Y + 326, PALE, true);
        }

        // Where you sit in line.
        int place = ArenaLobbyClientState.queuePosition();
        if (place > 0) {
            // Place 1 means next in line; any higher number is shown as that many fights ahead.
            text(g, place == 1 ? "Next when the ring is free" : (place + " fights ahead of you"),
                    VIEW_X + VIEW_W / 2f, ZONE_Y + 350, GOLD, true);
            if (this.canvas.in(mouseX, mouseY, VIEW_X, ZONE_Y + 346, VIEW_W, 22)) {
                this.hover = "One fight at a time in a ring. Yours starts when it is free.";
            }
        }
    }

    /** The tournament sign-up list. */
    private void drawSignUp(GuiGraphics g, int mouseX, int mouseY) {
        List<LobbyView.Member> in = ArenaLobbyClientState.members();
        float left = VIEW_X + 30;
        text(g, "SIGNED UP  " + in.size(), left, ZONE_Y + 16, GOLD, false);
        // At most 11 entrants are listed, 28 apart starting at ZONE_Y + 48. The rest are counted
        // in one line below.
        for (int i = 0; i < in.size() && i < 11; i++) {
            LobbyView.Member one = in.get(i);
            float y = ZONE_Y + 48 + i * 28;
            text(g, (i + 1) + ".", left, y, DIM, false);
            text(g, one.name(), left + 26, y, one.player() ? 0xFFF4F4F4 : PALE, false);
            // A level of 0 or below is left out and only the battle power shows.
            String worth = one.level() > 0
                    ? "Lv " + one.level() + "  \u00b7  " + BattlePowerText.of(one.power())
                    : BattlePowerText.of(one.power());
            textRight(g, worth, VIEW_X + VIEW_W - 30, y,
                    one.player() ? PALE : DIM);
        }
        if (in.size() > 11) {
            text(g, "and " + (in.size() - 11) + " more", left + 26, ZONE_Y + 356, DIM, false);
        }

        String said = ArenaLobbyClientState.standing();
        if (!said.isEmpty()) {
            text(g, said, VIEW_X + VIEW_W / 2f, ZONE_Y + 326, PALE, true);
        }

        // Where you sit in line.
        int place = ArenaLobbyClientState.queuePosition();
        if (place > 0) {
            text(g, place == 1 ? "Next when the ring is free" : (place + " fights ahead of you"),
                    VIEW_X + VIEW_W / 2f, ZONE_Y + 350, GOLD, true);
        }
    }

    /** One side of the field: its fighters. */
    private void drawSide(GuiGraphics g, float x, List<LobbyView.Member> side, boolean ours) {
        if (side.isEmpty()) {
            text(g, ours ? "-" : "waiting for somebody", x + 10, ZONE_Y + 60, DIM, false);
            return;
        }
        // At most 8 fighters per side, 30 apart, so the eighth sits at ZONE_Y + 256.
        for (int i = 0; i < side.size() && i < 8; i++) {
            LobbyView.Member one = side.get(i);
            float y = ZONE_Y + 46 + i * 30;
            text(g, (i + 1) + ".", x + 10, y, DIM, false);
            text(g, one.name(), x + 34, y, one.player() ? 0xFFF4F4F4 : PALE, false);
            String worth = one.level() > 0
                    ? "Lv " + one.level() + "  \u00b7  " + BattlePowerText.of(one.power())
                    : BattlePowerText.of(one.power());
            text(g, worth, x + 34, y + 13, DIM, false);
            if (one.player()) {
                text(g, one.ready() ? "READY" : "waiting", x + 210, y,
                        one.ready() ? GREEN : ORANGE, false);
            } else {
                text(g, "CPU", x + 210, y, DIM, false);
            }
        }
    }

    /** A fighter card: title, name, level and battle power. */
    private void drawCard(GuiGraphics g, float x, float y, float w, String title,
                          String name, int level, long bp, String note) {
        this.canvas.slant(g, x, y, w, 120, LEAN, BLUE_DEEP, NIGHT_BOTTOM);
        text(g, title, x + 20, y + 12, DIM, false);
        text(g, name, x + 20, y + 34, 0xFFF4F4F4, false);
        // A level or battle power of zero or below prints as a question mark.
        text(g, level > 0 ? "Lv " + level : "Lv ?", x + 20, y + 62, GOLD, false);
        text(g, bp > 0 ? BattlePowerText.of(bp) : "?", x + 20, y + 84, ORANGE, false);
        if (note != null) {
            textRight(g, note, x + w - 20, y + 84, PALE);
        }
    }

    private LobbyView.Row pickedRow() {
        for (LobbyView.Row one : ArenaLobbyClientState.rows()) {
            if (one.id().equals(this.picked)) {
                return one;
            }
        }
        return null;
    }

    // ---- the row under the view: the mode's own decision ----

    /** Left edge of footer button {@code which}. */
    private float buttonLeft(int which) {
        float gap = 66;
        // With BUTTON_W 260 and a 24 gap, the buttons start at 66, 350 and 634. The last ends at
        // 894, leaving 66 on each side of the 960-wide layout.
        return gap + which * (BUTTON_W + 24);
    }

    /** The tournament-only row: how many fighters, and whether the roster fills it. */
    private void drawHostRow(GuiGraphics g, int mouseX, int mouseY) {
        if (this.mode != Mode.TOURNAMENT) {
            return;
        }
        // The bracket size only matters once you are choosing to open one.
        boolean before = !ArenaLobbyClientState.mine();

        // While we host and the field is not locked, the host chooses whether
        // the roster fills the empty places.
        boolean hosting = ArenaLobbyClientState.host()
                && !"LOCKED".equals(ArenaLobbyClientState.myStage());
        if (!before && !hosting) {
            return;
        }
        // Same y as the click tests in m_6375_; move them together.
        float y = FOOT_Y - 52;

        if (before) {
            boolean under = this.canvas.in(mouseX, mouseY, LIST_X, y, 200, 34);
            this.canvas.slant(g, LIST_X, y, 200, 34, LEAN,
                    under ? GOLD : ORANGE, ORANGE_DEEP);
            text(g, this.seats + " FIGHTERS", LIST_X + 100, y + 10, 0xFF201000, true);
            if (under) {
                this.hover = "How many places the draw has. Click to change: 4, 8, 16, 32.";
            }
        }

        if (hosting) {
            // One button, whose state you can read without opening a menu: bright
            // means the draw will fill its own places, dark means it will not.
            boolean under = this.canvas.in(mouseX, mouseY, 240, y, 300, 34);
            boolean on = ArenaLobbyClientState.fillWithRoster();
            this.canvas.slant(g, 240, y, 300, 34, LEAN,
                    under ? GOLD : (on ? ORANGE : BLUE_DEEP), on ? ORANGE_DEEP : NIGHT_TOP);
            text(g, on ? "ROSTER FILLS EMPTY PLACES" : "EMPTY PLACES STAY EMPTY",
                    240 + 150, y + 10, on ? 0xFF201000 : PALE, true);
            if (under) {
                this.hover = on
                        ? "Fighters near the entrants' own strength take the free places."
                        : "Nobody is added. Free places become byes in the draw.";
            }
        }
    }

    private void drawFooter(GuiGraphics g, int mouseX, int mouseY) {
        drawButton(g, mouseX, mouseY, 0, "BACK", true, "");

        drawButton(g, mouseX, mouseY, 1,
                ArenaLobbyClientState.queuedAgainstRoster()
                        ? "CANCEL QUEUED FIGHT" : "LEAVE LOBBY",
                mayLeave(), mayLeave()
                        ? "Takes you out. Others keep their place." : "You are not in a lobby.");

        // The main button is live only when nothing refuses it.
        String refusal = mainRefusal();
        drawButton(g, mouseX, mouseY, 2, mainLabel(), refusal.isEmpty(), refusal);
    }

    private void drawButton(GuiGraphics g, int mouseX, int mouseY, int which, String word,
                            boolean live, String why) {
        float x = buttonLeft(which);
        boolean under = this.canvas.in(mouseX, mouseY, x, FOOT_Y, BUTTON_W, FOOT_H);
        this.canvas.slant(g, x, FOOT_Y, BUTTON_W, FOOT_H, LEAN,
                live ? (under ? GOLD : ORANGE) : BLUE_DEEP,
                live ? ORANGE_DEEP : NIGHT_TOP);
        // 9 is the font's line height.
        float wordTop = this.canvas.middleOf(FOOT_Y, FOOT_H, 9);
        float wordLeft = x + BUTTON_W / 2f
                + this.canvas.leanShift(FOOT_Y, FOOT_H, LEAN, wordTop, 9);
        text(g, word, wordLeft, wordTop, live ? 0xFF201000 : DIM, true);
        if (under && !why.isEmpty()) {
            this.hover = why;
        }
    }

    // ---- input ----

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double wheel) {
        // The largest scroll leaves the last rows filling the list. With 12 rows and 8 that fit it
        // is 4, and with fewer rows than fit it is 0.
        int most = Math.max(0, ArenaLobbyClientState.rows().size() - rowsThatFit());
        // signum moves one row per wheel event whatever the wheel amount. A positive wheel value
        // scrolls up.
        this.scroll = Math.max(0, Math.min(most, this.scroll - (int) Math.signum(wheel)));
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (this.canvas == null) {
            return false;
        }
        // The host's row: these change a setting, not the screen.
        if (this.mode == Mode.TOURNAMENT && !ArenaLobbyClientState.mine()
                && this.canvas.in(mouseX, mouseY, LIST_X, FOOT_Y - 52, 200, 34)) {
            // Cycles 4, 8, 16, 32 and back to 4; any other value lands on 4.
            this.seats = this.seats == 4 ? 8 : this.seats == 8 ? 16 : this.seats == 16 ? 32 : 4;
            return true;
        }
        if (this.mode == Mode.TOURNAMENT && ArenaLobbyClientState.host()
                && !"LOCKED".equals(ArenaLobbyClientState.myStage())
                && this.canvas.in(mouseX, mouseY, 240, FOOT_Y - 52, 300, 34)) {
            // Sends a toggle only. The button's on or off look comes back from fillWithRoster, not
            // from a local flag.
            SparkingNetwork.lobbyAction("FILL", "", this.power.name());
            return true;
        }
        if (this.canvas.in(mouseX, mouseY, buttonLeft(0), FOOT_Y, BUTTON_W, FOOT_H)) {
            this.m_7379_();
            return true;
        }
        if (this.canvas.in(mouseX, mouseY, buttonLeft(1), FOOT_Y, BUTTON_W, FOOT_H)) {
            // Guarded here as well as by the disabled colour.
            if (mayLeave()) {
                SparkingNetwork.lobbyAction("LEAVE", "", this.power.name());
            }
            return true;
        }
        if (this.canvas.in(mouseX, mouseY, buttonLeft(2), FOOT_Y, BUTTON_W, FOOT_H)) {
            press();
            return true;
        }
        // The strength setting.
        if (this.canvas.in(mouseX, mouseY, VIEW_X + 40,
                ZONE_Y + 290, VIEW_W - 80, 24) && !ArenaLobbyClientState.mine()) {
            // Cycles EVEN, EASY, HARD and back to EVEN. Changes are refused once you are in a
            // lobby, but every action still sends the current value.
            this.power = this.power == TournamentPower.EVEN ? TournamentPower.EASY
                    : this.power == TournamentPower.EASY ? TournamentPower.HARD : TournamentPower.EVEN;
            return true;
        }
        if (this.canvas.in(mouseX, mouseY, LIST_X, ZONE_Y, LIST_W, ZONE_H)) {
            List<LobbyView.Row> all = ArenaLobbyClientState.rows();
            // The pointer's height below the list top is divided by the canvas scale, so the row
            // maths runs in the same units as ROW_H. For example, 100 units below ZONE_Y gives 100
            // / 44, truncated to 2. That is the third visible row, and scroll is then added.
            int at = (int) ((mouseY / this.canvas.scale() - this.canvas.y(ZONE_Y) / this.canvas.scale())
                    / ROW_H) + this.scroll;
            // Clicking the row already picked clears the pick, and so does a click below the last
            // row. At the moment of the click, picked is therefore either empty or the id of a
            // listed row.
            this.picked = at >= 0 && at < all.size() && at - this.scroll < rowsThatFit()
                    && !all.get(at).id().equals(this.picked)
                    ? all.get(at).id() : "";
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /** The main button: the mode's first decision, or taking the lobby you picked. */
    private void press() {
        String verb = mainVerb();
        // A refused press does nothing.
        if (!mainRefusal().isEmpty()) {
            return;
        }
        switch (verb) {
            case "JOIN" -> SparkingNetwork.lobbyAction("JOIN", this.picked, this.power.name());
            case "TOURNAMENT" -> SparkingNetwork.lobbyAction(verb,
                    String.valueOf(this.seats), this.power.name());
            // A team fight is always opened with 8 as its argument, whatever seats holds.
            case "TEAMFIGHT" -> SparkingNetwork.lobbyAction(verb, "8", this.power.name());
            // A closed field sends nothing.
            case "CLOSED" -> {
            }
            // Covers LOCK, READY, UNREADY and the duel's CREATE, which take no argument.
            default -> SparkingNetwork.lobbyAction(verb, "", this.power.name());
        }
        // The pick is dropped after any press that was not refused, so the next press starts from
        // no pick.
        this.picked = "";
    }

    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(null);
        }
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (this.f_96541_ != null && this.f_96541_.f_91066_.f_92098_.m_90832_(key, scan)) {
            this.f_96541_.m_91152_(new ChatScreen(""));
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    // ---- text ----

    private void text(GuiGraphics g, String what, float dx, float dy, int colour, boolean centred) {
        // Null or empty text draws nothing, so optional strings can be passed without a check.
        if (what == null || what.isEmpty()) {
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(this.canvas.x(dx), this.canvas.y(dy), 0.0);
        g.m_280168_().m_85841_(this.canvas.textScale(), this.canvas.textScale(), 1.0F);
        Component line = SelectorCanvas.styled(what);
        g.m_280614_(this.f_96547_, line, centred ? -this.f_96547_.m_92852_(line) / 2 : 0, 0, colour, true);
        g.m_280168_().m_85849_();
    }

    private void textRight(GuiGraphics g, String what, float dx, float dy, int colour) {
        if (what == null || what.isEmpty()) {
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(this.canvas.x(dx), this.canvas.y(dy), 0.0);
        g.m_280168_().m_85841_(this.canvas.textScale(), this.canvas.textScale(), 1.0F);
        Component line = SelectorCanvas.styled(what);
        g.m_280614_(this.f_96547_, line, -this.f_96547_.m_92852_(line), 0, colour, true);
        g.m_280168_().m_85849_();
    }
}
