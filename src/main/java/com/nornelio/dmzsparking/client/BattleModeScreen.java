package com.nornelio.dmzsparking.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The first screen of Battle.
 *
 * <p>Two sides, three modes. Against the roster opens the roster's own
 * screens; against other players opens the Arena waiting room for the
 * chosen mode.
 */
public class BattleModeScreen extends Screen {

    /** Which side of the split is chosen. */
    private boolean vsPlayers;

    // The split plates: two slanted seats side by side.
    private static final float SIDE_TOP = 74f;
    private static final float SIDE_HEIGHT = 30f;
    private static final float SIDE_WIDTH = 150f;
    private static final float SIDE_LEAN = 8f;

    /** The header banner. */
    private static final float BANNER_HEIGHT = 64f;
    /** The lean of the orange slant in the banner. */
    private static final float BANNER_LEAN = 22f;

    // The three panels, one per mode.
    private static final float PANEL_TOP = 118f;
    private static final float PANEL_HEIGHT = 300f;
    private static final float PANEL_LEAN = 26f;
    private static final float PANEL_GAP = 34f;

    /** The margin left and right of the panel row. */
    private static final float MARGIN = 40f;

    /** The plate at the top of each panel, behind the mode's name. */
    private static final float TITLE_BAR = 30f;
    /** The SOON badge. */
    private static final float BADGE_WIDTH = 80f;
    private static final float BADGE_HEIGHT = 24f;
    private static final float BADGE_LEAN = 8f;
    /** The hint line at the foot of the screen. */
    private static final float HINT_TOP = 452f;

    /** The night backdrop. */
    private static final int NIGHT_TOP = 0xF00A1024;
    private static final int NIGHT_BOTTOM = 0xF0060A16;

    /** Orange, gold and blue plates. */
    private static final int ORANGE = 0xFFFF8A1E;
    private static final int ORANGE_DEEP = 0xFFC4520A;
    private static final int GOLD = 0xFFFFC93C;
    private static final int BLUE = 0xFF1B3A8C;
    private static final int BLUE_DEEP = 0xFF0C1B44;

    /** Text colours. */
    private static final int WHITE = 0xFFF4F4F4;
    private static final int PALE = 0xFF8FA0B8;
    private static final int DIM = 0xFF55637A;

    /** The translucent white wash for speed lines and hovered seats. */
    private static final int SHEEN = 0x18FFFFFF;

    private final String npcId;
    private final List<String> fighters;
    private final List<Long> powers;

    private SelectorCanvas canvas;
    private float pulse;

    /** The three modes, each with a blurb for either side. */
    private enum Mode {
        DUEL("1 vs 1",
                "One fight against the roster.",
                "One fight against another player."),
        TEAM("TEAM RELAY",
                "Two sides take turns. The winner stays in.",
                "Two sides of players take turns. The winner stays in."),
        TOURNAMENT("TOURNAMENT",
                "A knockout draw. One fight at a time.",
                "A server event. People sign up; an operator draws it.");

        private final String title;
        private final String againstTheRoster;
        private final String againstPlayers;

        Mode(String title, String againstTheRoster, String againstPlayers) {
            this.title = title;
            this.againstTheRoster = againstTheRoster;
            this.againstPlayers = againstPlayers;
        }

        String blurb(boolean vsPlayers) {
            return vsPlayers ? againstPlayers : againstTheRoster;
        }
    }

    private BattleModeScreen(String npcId, List<String> fighters, List<Long> powers) {
        super(Component.m_237113_("Battle"));
        this.npcId = npcId;
        this.fighters = fighters;
        this.powers = powers;
    }

    public static void open(String npcId, List<String> fighters, List<Long> powers) {
        Minecraft game = Minecraft.m_91087_();
        if (fighters.isEmpty()) {
            // Nobody at this seat. Say so rather than opening a mode
            // screen that has nothing to fight.
            if (game.f_91074_ != null) {
                game.f_91074_.m_5661_(Component.m_237115_(
                        "message.dmzsparking.sparring.nobody"), false);
            }
            return;
        }
        // Copies, so later changes to the caller's lists do not reach this screen or the screens
        // it opens.
        game.m_91152_(new BattleModeScreen(npcId, new ArrayList<>(fighters), new ArrayList<>(powers)));
    }

    @Override
    protected void m_7856_() {
        // Rebuilt each time the screen is laid out, so the canvas follows the current window size.
        canvas = new SelectorCanvas(f_96543_, f_96544_);
    }

    @Override
    public boolean m_7043_() {
        // The game keeps running behind this screen.
        return false;
    }

    /** Panel width: one third of the layout width left after margins and gaps. */
    private float panelWidth() {
        // With the 960-wide layout: (960 - 80 - 68) / 3 ≈ 270.67 per panel, so the last panel ends
        // exactly MARGIN short of the right edge.
        return (960f - 2f * MARGIN - 2f * PANEL_GAP) / 3f;
    }

    private float panelLeft(int index) {
        // Panels start at 40, ≈ 344.67 and ≈ 649.33; the third ends at 920, which is 960 - MARGIN.
        return MARGIN + index * (panelWidth() + PANEL_GAP);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        m_280273_(g);
        // Before the canvas exists, only the background is drawn.
        if (canvas == null) {
            return;
        }
        // Advances once per drawn frame, not per tick, so the glow speed follows the frame rate:
        // one full sine cycle takes 2π / 0.04 ≈ 157 frames.
        pulse += 0.04f;

        canvas.gradient(g, 0, 0, 960f, 540f,
                NIGHT_TOP, NIGHT_BOTTOM);

        // The header: a blue banner with speed lines, an orange slant
        // and a gold rule along its bottom edge.
        canvas.gradient(g, 0, 0, 960f, BANNER_HEIGHT, BLUE, BLUE_DEEP);
        canvas.speedLines(g, 0, 0, 960f, BANNER_HEIGHT, SHEEN);
        canvas.slant(g, 28f, 12f, 300f, 40f, BANNER_LEAN, ORANGE, ORANGE_DEEP);

        canvas.bar(g, 0, BANNER_HEIGHT - 4f, 960f, 4f, GOLD);
        text(g, "BATTLE", 56f, 26f, 0xFF201000, false);
        textRight(g, "WORLD MARTIAL ARTS TOURNAMENT",
                960f - 32f, 26f, GOLD);

        // The split: against the roster or against other players.
        drawSides(g, mx, my);

        // The three modes.
        Mode[] all = Mode.values();
        for (int i = 0; i < all.length; i++) {
            drawPanel(g, all[i], panelLeft(i), mx, my);
        }

        text(g, vsPlayers
                        ? "Against other players. Open one and wait, or take one already waiting."
                        : "Against the roster. Pick who you face.",
                960f / 2f, HINT_TOP, PALE, true);

        // Drawn last, so any widgets sit above the custom plates.
        super.m_88315_(g, mx, my, partialTick);
    }

    /** Where a seat of the split starts: the seats sit one right of the other. */
    private static float sideLeft(boolean players) {
        // 158 is SIDE_WIDTH plus an 8 gap, so the seats span 40..190 and 198..348 and a click
        // never hits both.
        return MARGIN + (players ? 158f : 0f);
    }

    /**
     * The roster / players split, written on slanted plates: the chosen
     * seat is gold over orange, the other is dark and takes a light wash
     * under the cursor.
     */
    private void drawSides(GuiGraphics g, int mx, int my) {
        for (int i = 0; i < 2; i++) {
            boolean players = i == 1;
            float x = sideLeft(players);
            boolean chosen = players == vsPlayers;
            // The hover wash only goes on the seat that is not chosen; clicking it is what
            // switches sides.
            boolean hover = canvas.in(mx, my, x, SIDE_TOP, SIDE_WIDTH, SIDE_HEIGHT);

            int top = chosen ? GOLD : BLUE_DEEP;
            int bottom = chosen ? ORANGE_DEEP : NIGHT_TOP;
            canvas.slant(g, x, SIDE_TOP, SIDE_WIDTH, SIDE_HEIGHT, SIDE_LEAN, top, bottom);
            if (hover && !chosen) {
                canvas.bar(g, x, SIDE_TOP, SIDE_WIDTH, SIDE_HEIGHT, SHEEN);
            }
            float labelTop = canvas.middleOf(SIDE_TOP, SIDE_HEIGHT, f_96547_.f_92710_);
            text(g, players ? "VS PLAYERS" : "VS THE ROSTER",
                    x + SIDE_WIDTH / 2f + canvas.leanShift(SIDE_TOP, SIDE_HEIGHT, SIDE_LEAN,
                            labelTop, f_96547_.f_92710_),
                    labelTop,
                    chosen ? 0xFF201000 : PALE, true);
        }

        // Which side is chosen, repeated at the right.
        textRight(g, "ARENA  >  " + (vsPlayers ? "PLAYERS" : "ROSTER"),
                960f - MARGIN, canvas.middleOf(SIDE_TOP, SIDE_HEIGHT, f_96547_.f_92710_),
                DIM);
    }

    private void drawPanel(GuiGraphics g, Mode mode, float left, int mx, int my) {
        float wide = panelWidth();
        // Every mode is open; the greyed look with the SOON badge is
        // kept for a mode that is not.
        boolean live = true;
        boolean hover = canvas.in(mx, my, left, PANEL_TOP, wide, PANEL_HEIGHT);

        int top = live ? (hover ? GOLD : ORANGE) : BLUE;
        int bottom = live ? ORANGE_DEEP : BLUE_DEEP;
        canvas.slant(g, left, PANEL_TOP, wide, PANEL_HEIGHT, PANEL_LEAN, top, bottom);

        // The dark body inside the plate.
        canvas.slant(g, left + 10f, PANEL_TOP + 46f, wide - 20f, PANEL_HEIGHT - 92f,
                PANEL_LEAN * 0.7f, live ? NIGHT_TOP : NIGHT_BOTTOM, NIGHT_BOTTOM);
        if (live && hover) {
            // glow runs from 0 to 1, so the aura height stays between 0.6 and 0.8 of PANEL_HEIGHT,
            // that is 180 to 240.
            float glow = 0.5f + 0.5f * (float) Math.sin(pulse);
            canvas.aura(g, left + wide / 2f, PANEL_TOP + PANEL_HEIGHT - 20f, wide * 0.9f,
                    PANEL_HEIGHT * (0.6f + 0.2f * glow), GOLD);
        }

        float mid = left + wide / 2f;
        // The plate behind the mode's name, at the top of the panel.
        float barTop = PANEL_TOP + 8f;
        float barLean = 22.62f;
        canvas.slant(g, left + 8f, barTop, wide - 16f, TITLE_BAR, barLean, NIGHT_TOP, NIGHT_BOTTOM);
        float titleTop = canvas.middleOf(barTop, TITLE_BAR, f_96547_.f_92710_);
        text(g, mode.title, mid + canvas.leanShift(barTop, TITLE_BAR, barLean,
                titleTop, f_96547_.f_92710_),
                titleTop,
                live ? GOLD : PALE, true);
        // What the mode does, near the foot of the panel.
        float wordTop = PANEL_TOP + PANEL_HEIGHT - 34f;
        text(g, mode.blurb(vsPlayers), mid + canvas.leanShift(PANEL_TOP, PANEL_HEIGHT,
                        PANEL_LEAN, wordTop, f_96547_.f_92710_),
                wordTop,
                live ? WHITE : DIM, true);

        if (!live) {
            // The SOON badge, centred in the body and angled with it.
            float bodyTop = PANEL_TOP + 46f;
            float bodyHeight = PANEL_HEIGHT - 92f;
            float bodyLean = PANEL_LEAN * 0.7f;
            float badgeTop = bodyTop + bodyHeight / 2f - BADGE_HEIGHT / 2f;
            float badgeMid = mid + canvas.leanShift(bodyTop, bodyHeight,
                    bodyLean, badgeTop, f_96547_.f_92710_);
            canvas.slant(g, badgeMid - BADGE_WIDTH / 2f, badgeTop,
                    BADGE_WIDTH, BADGE_HEIGHT, BADGE_LEAN, ORANGE_DEEP, 0xFF6A2A05);
            float ringTop = canvas.middleOf(badgeTop, BADGE_HEIGHT,
                    f_96547_.f_92710_);
            text(g, "SOON", badgeMid + canvas.leanShift(badgeTop,
                            BADGE_HEIGHT, BADGE_LEAN, ringTop, f_96547_.f_92710_),
                    ringTop, GOLD, true);
        }
    }

    private void text(GuiGraphics g, String what, float dx, float dy, int colour, boolean centred) {
        // An empty or null label draws nothing. textRight has no such guard.
        if (what == null || what.isEmpty()) {
            return;
        }
        // Pushed and popped around each label, so the translate and scale never carry into later
        // drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(canvas.x(dx), canvas.y(dy), 0);
        g.m_280168_().m_85841_(canvas.textScale(), canvas.textScale(), 1f);
        net.minecraft.network.chat.Component line = SelectorCanvas.styled(what);
        // Centring shifts left by half the text width in font units. That shift is scaled along
        // with the text, so it stays centred at any scale.
        g.m_280614_(f_96547_, line, centred ? -f_96547_.m_92852_(line) / 2 : 0, 0, colour, true);
        g.m_280168_().m_85849_();
    }

    private void textRight(GuiGraphics g, String what, float dx, float dy, int colour) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(canvas.x(dx), canvas.y(dy), 0);
        g.m_280168_().m_85841_(canvas.textScale(), canvas.textScale(), 1f);
        net.minecraft.network.chat.Component line = SelectorCanvas.styled(what);
        // The text ends at dx: it is shifted left by its full width.
        g.m_280614_(f_96547_, line, -f_96547_.m_92852_(line), 0, colour, true);
        g.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6375_(double px, double py, int button) {
        if (canvas == null) {
            return false;
        }

        // The split: two plates side by side.
        for (int i = 0; i < 2; i++) {
            boolean players = i == 1;
            if (canvas.in(px, py, sideLeft(players), SIDE_TOP, SIDE_WIDTH, SIDE_HEIGHT)) {
                vsPlayers = players;
                return true;
            }
        }

        Mode[] all = Mode.values();
        for (int i = 0; i < all.length; i++) {
            // A click outside every seat and panel goes on to the default handling.
            if (!canvas.in(px, py, panelLeft(i), PANEL_TOP, panelWidth(), PANEL_HEIGHT)) {
                continue;
            }
            if (vsPlayers) {
                // Against players: the Arena waiting room for this mode.
                ArenaLobbyScreen.Mode mode;
                switch (all[i]) {
                    case TEAM -> mode = ArenaLobbyScreen.Mode.TEAM;
                    case TOURNAMENT -> mode = ArenaLobbyScreen.Mode.TOURNAMENT;
                    // Only DUEL reaches the default.
                    default -> mode = ArenaLobbyScreen.Mode.DUEL;
                }
                ArenaLobbyScreen.open(mode);
            } else if (all[i] == Mode.DUEL) {
                ArenaPveScreen.open(npcId, fighters, powers);
            } else {
                // The roster's own tournament: the Grand Priest's seat
                // runs the Tournament of Power, any other the Tenkaichi,
                // with this roster as the field.
                TournamentSetupScreen.open(npcId,
                        "saga_gp_daishinkan".equals(npcId) ? "TOURNAMENT_OF_POWER" : "TENKAICHI",
                        fighters, powers);
            }
            return true;
        }
        return super.m_6375_(px, py, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // The chat key and the command key still work here. Each replaces this screen with a chat
        // box, empty or starting with "/".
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
