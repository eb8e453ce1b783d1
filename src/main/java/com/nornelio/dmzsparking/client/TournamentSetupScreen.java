/*
 * Lets the player build a tournament field from fighters with known power values, then sends the
 * chosen setup through SparkingNetwork.startTournament. open builds the screen from parallel
 * fighter and power lists, and the constructor groups the offered fighters by era into families,
 * which become tabs and paged rows. Clicks on rows, tools and field slots edit the shared entered
 * list and sides map, and every frame the draw methods read that same state. Drawing and
 * hit-testing repeat the same geometry, so a layout change must be made in both. Coordinates are
 * in a 960 by 540 design space that the SelectorCanvas, built in the init override, maps to the
 * window.
 */
package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.tournament.TournamentPower;
import com.nornelio.dmzsparking.tournament.TournamentRoster;

import java.util.ArrayList;
import java.util.Collections;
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

/** Tournament setup: pick who fights, then start it. */
public class TournamentSetupScreen extends Screen {

    private static final float BANNER_HEIGHT = 52f;
    private static final float BANNER_LEAN = 18f;

    // ========= layout =========

    private static final float TAB_TOP = 62f, TAB_HEIGHT = 22f;
    private static final float TAB_LEFT = 28f, TAB_SPAN = 380f;
    /**
     * Family rows shown per list page; paging, drawing and row clicks all divide by this.
     */
    private static final int ROWS = 11;
    private static final float LIST_LEFT = 28f, LIST_TOP = 92f, LIST_WIDTH = 380f;
    private static final float ROW_HEIGHT = 26f;
    private static final float ROW_LEAN = 6f;
    private static final float PAGE_TOP = 386f, PAGE_HEIGHT = 24f, PAGE_BUTTON = 44f;

    private static final float FIELD_LEFT = 448f, FIELD_TOP = 92f;
    private static final float FIELD_WIDTH = 232f, FIELD_GAP = 12f, SLOT_HEIGHT = 24f;

    /**
     * Slots per field column, so the 16 slots allowed by MOST fill two columns.
     */
    private static final int FIELD_ROWS = 8;

    private static final float TOOL_TOP = 420f, TOOL_HEIGHT = 26f;
    private static final float POWER_TOP = 386f;
    private static final float START_TOP = 456f, START_HEIGHT = 40f, START_LEAN = 12f;

    /**
     * Cap on the field size, counting the player's own slot when joinSelf is set.
     */
    private static final int MOST = 16;

    // ========= colours =========

    private static final int NIGHT_TOP = 0xf00a1024;
    private static final int NIGHT_BOTTOM = 0xf0060a16;
    private static final int ORANGE = 0xffff8a1e;
    private static final int ORANGE_DEEP = 0xffc4520a;
    private static final int GOLD = 0xffffc93c;
    private static final int BLUE = 0xff1b3a8c;
    private static final int BLUE_DEEP = 0xff0c1b44;
    private static final int WHITE = 0xfff4f4f4;
    private static final int PALE = 0xff8fa0b8;
    private static final int DIM = 0xff55637a;
    private static final int RED = 0xffe05252;
    private static final int SHEEN = 0x18ffffff;

    private final String npcId;
    private final String kind;
    /**
     * Fighter id to power, filled from the lists passed to open; a power stored as 0 shows as "?"
     * in the list and keeps that fighter out of fill.
     */
    private final Map<String, Long> powers = new HashMap<>();
    /** Each era's fighter families. */
    private final Map<String, List<SparringCatalog.Family>> byEra;
    private final List<String> eras = new ArrayList<>();

    /**
     * Entrants in the order they were added; this order fixes each one's field slot and is sent to
     * the server as is.
     */
    private final List<String> entered = new ArrayList<>();
    /**
     * Team index per entrant, always 0 while teams is 1; start reads it in entered order.
     */
    private final Map<String, Integer> sides = new HashMap<>();

    private SelectorCanvas canvas;
    /**
     * Indices into eras and into the list pages; character is the highlighted family row, -1 for
     * none.
     */
    private int era, page, character = -1;
    private TournamentPower mode = TournamentPower.EVEN;
    private boolean joinSelf = true;
    /**
     * 1 for a free-for-all or 2 for two teams; the team toggle only flips between these.
     */
    private int teams = 1;

    private TournamentSetupScreen(String npcId, String kind,
                                  List<String> fighters, List<Long> powers) {
        super(Component.m_237113_("Tournament"));
        this.npcId = npcId;
        this.kind = kind;

        // Powers are matched by position, a missing one becomes 0, and a duplicate fighter keeps
        // the later power.
        for (int i = 0; i < fighters.size(); i++) {
            this.powers.put(fighters.get(i), i < powers.size() ? powers.get(i) : 0L);
        }

        // Keeps only the offered fighters, era by era, in the roster's iteration order; an era
        // with none of them gets no tab.
        Map<String, List<String>> offered = new LinkedHashMap<>();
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
        this.byEra = SparringCatalog.sortInto(offered);
        this.eras.addAll(byEra.keySet());
    }

    public static void open(String npcId, String kind,
                            List<String> fighters, List<Long> powers) {
        Minecraft game = Minecraft.m_91087_();
        // An empty roster never opens the screen; the player, if present, gets the "nobody"
        // message instead.
        if (fighters.isEmpty()) {
            if (game.f_91074_ != null) {
                game.f_91074_.m_5661_(
                        Component.m_237115_("message.dmzsparking.sparring.nobody"), false);
            }
            return;
        }
        // Both lists are copied, so later changes by the caller do not reach the screen.
        game.m_91152_(new TournamentSetupScreen(npcId, kind,
                new ArrayList<>(fighters), new ArrayList<>(powers)));
    }

    @Override
    protected void m_7856_() {
        // The canvas is rebuilt from the current width and height each time this runs; drawing and
        // clicks bail out while it is still null.
        this.canvas = new SelectorCanvas(f_96543_, f_96544_);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // ========= data helpers =========

    private boolean isTop() {
        return "TOURNAMENT_OF_POWER".equals(kind);
    }

    private List<SparringCatalog.Family> characters() {
        // Gives an empty list when there are no eras, so callers can loop without checks.
        return era < eras.size() ? byEra.get(eras.get(era)) : List.of();
    }

    private int pages() {
        // Ceiling division with at least one page: 23 families give (23 + 10) / 11 = 3 pages, and
        // 0 families give 1.
        return Math.max(1, (characters().size() + ROWS - 1) / ROWS);
    }

    private int fieldSize() {
        // Includes the player's slot, so both the 16-slot cap and the two-entrant minimum count
        // the player.
        return entered.size() + (joinSelf ? 1 : 0);
    }

    private void enter(String fighter) {
        // A duplicate or a full field is ignored without feedback.
        if (entered.contains(fighter) || fieldSize() >= MOST) {
            return;
        }
        entered.add(fighter);
        // The side comes from the count after adding, so with two teams the first entrant gets 1 %
        // 2 = 1, the second 0, and so on alternating; the team toggle deals sides in the same
        // sequence.
        sides.put(fighter, teams > 1 ? entered.size() % teams : 0);
    }

    private void remove(String fighter) {
        entered.remove(fighter);
        sides.remove(fighter);
    }

    /**
     * Tops the field up from the current era only, taking fighters not yet entered whose power is
     * above 0.
     */
    private void fill(int upTo) {
        List<String> pool = new ArrayList<>();
        for (SparringCatalog.Family family : characters()) {
            for (String one : family.fighters()) {
                if (!entered.contains(one) && powers.getOrDefault(one, 0L) > 0L) {
                    pool.add(one);
                }
            }
        }

        // The anchor is the highest power among entrants; with nobody entered, or only zero
        // powers, the pool is shuffled instead.
        long around = 0L;
        for (String one : entered) {
            around = Math.max(around, powers.getOrDefault(one, 0L));
        }

        final long anchor = around;
        // With an anchor of 1000, a 900 fighter (distance 100) sorts before a 1500 one (distance
        // 500).
        if (anchor > 0L) {
            // Prefer fighters whose power is closest to the strongest entrant.
            pool.sort((a, b) -> Long.compare(
                    Math.abs(powers.getOrDefault(a, 0L) - anchor),
                    Math.abs(powers.getOrDefault(b, 0L) - anchor)));
        } else {
            Collections.shuffle(pool);
        }

        for (String one : pool) {
            // The limit counts the player's slot, so fill(8) with joinSelf adds at most 7
            // fighters, and an upTo above MOST stops at MOST.
            if (fieldSize() >= Math.min(upTo, MOST)) {
                break;
            }
            enter(one);
        }
    }

    private void clear() {
        entered.clear();
        sides.clear();
    }

    private void start() {
        // Fewer than two in the field, player included, does nothing.
        if (fieldSize() < 2) {
            return;
        }

        // Side list runs parallel to entered, index for index.
        List<Integer> order = new ArrayList<>();
        for (String one : entered) {
            order.add(sides.getOrDefault(one, 0));
        }

        List<String> names = new ArrayList<>();
        // One name per team, "Team 1" and "Team 2" when teamed, otherwise a single empty name.
        for (int i = 0; i < Math.max(1, teams); i++) {
            names.add(teams > 1 ? "Team " + (i + 1) : "");
        }

        // Sends copies of the field and sides, then closes the screen.
        SparkingNetwork.startTournament(kind, joinSelf, mode.name(), names,
                new ArrayList<>(entered), order);
        m_7379_();
    }

    // ========= drawing =========

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float subImage) {
        m_280273_(g);
        // Everything after this check needs the canvas; sections draw in order, so later ones land
        // on top.
        if (canvas == null) {
            return;
        }

        canvas.gradient(g, 0, 0, 960f, 540f,
                NIGHT_TOP, NIGHT_BOTTOM);

        drawBanner(g);
        drawTabs(g, mx, my);
        drawList(g, mx, my);
        drawField(g, mx, my);
        drawTools(g, mx, my);
        drawStart(g, mx, my);

        // Base rendering runs after the custom layout.
        super.m_88315_(g, mx, my, subImage);
    }

    private void drawBanner(GuiGraphics g) {
        canvas.gradient(g, 0, 0, 960f, BANNER_HEIGHT, BLUE, BLUE_DEEP);
        canvas.speedLines(g, 0, 0, 960f, BANNER_HEIGHT, SHEEN);

        canvas.slant(g, 20f, 8f, 400f, BANNER_HEIGHT - 18f, BANNER_LEAN,
                ORANGE, ORANGE_DEEP);
        canvas.bar(g, 0, BANNER_HEIGHT - 3f, 960f, 3f, GOLD);

        text(g, isTop() ? "TOURNAMENT OF POWER" : "WORLD MARTIAL ARTS TOURNAMENT",
                44f, 20f, 0xff201000, false);
        // The counter turns gold once the field can start, at two or more.
        textRight(g, fieldSize() + " / " + MOST + " ENTERED", 932f, 20f,
                fieldSize() >= 2 ? GOLD : PALE);
    }

    private void drawTabs(GuiGraphics g, int mx, int my) {
        if (eras.isEmpty()) {
            return;
        }
        // Tabs share TAB_SPAN evenly, three eras giving about 126.7 units each; each tab is drawn
        // 3 units narrower, leaving a gap.
        float wide = TAB_SPAN / eras.size();
        for (int i = 0; i < eras.size(); i++) {
            float x = TAB_LEFT + i * wide;
            boolean here = i == era;
            boolean under = canvas.in(mx, my, x, TAB_TOP, wide - 2f, TAB_HEIGHT);

            canvas.slant(g, x, TAB_TOP, wide - 3f, TAB_HEIGHT, 5f,
                    here ? ORANGE : BLUE, here ? ORANGE_DEEP : BLUE_DEEP);
            if (under && !here) {
                canvas.bar(g, x, TAB_TOP, wide - 3f, TAB_HEIGHT, SHEEN);
            }

            float wordTop = canvas.middleOf(TAB_TOP, TAB_HEIGHT, 9);
            String s = clip(eras.get(i), wide - 12f);
            text(g, s, x + wide / 2f + canvas.leanShift(TAB_TOP, TAB_HEIGHT,
                    5f, wordTop, 9), wordTop, here ? 0xff201000 : PALE, true);
        }
    }

    private String clip(String what, float room) {
        String out = what;
        // Drops one trailing character at a time until the measured width fits, never below two
        // characters, and marks any cut with a trailing dot; text that already fits comes back
        // unchanged.
        while (canvas.textRoom(f_96547_.m_92852_(SelectorCanvas.styled(out))) > room
                && out.length() > 2) {
            out = out.substring(0, out.length() - 1);
        }
        return out.equals(what) ? out : out + ".";
    }

    private void drawList(GuiGraphics g, int mx, int my) {
        List<SparringCatalog.Family> all = characters();
        for (int row = 0; row < ROWS; row++) {
            // Row maps to family page * ROWS + row; the last page stops early.
            int index = page * ROWS + row;
            if (index >= all.size()) {
                break;
            }
            SparringCatalog.Family family = all.get(index);
            String first = family.fighters().isEmpty() ? null : family.fighters().get(0);
            // A family counts as entered only through its first fighter, the same one a row click
            // adds or removes.
            boolean in = first != null && entered.contains(first);

            float y = LIST_TOP + row * ROW_HEIGHT;
            boolean here = index == character;
            boolean under = canvas.in(mx, my, LIST_LEFT, y, LIST_WIDTH, ROW_HEIGHT - 3f);

            canvas.slant(g, LIST_LEFT, y, LIST_WIDTH, ROW_HEIGHT - 3f, ROW_LEAN,
                    in ? ORANGE_DEEP : (here ? ORANGE : BLUE_DEEP),
                    in ? 0xff6a2a05 : (here ? ORANGE_DEEP : NIGHT_TOP));
            if (under && !here && !in) {
                canvas.bar(g, LIST_LEFT, y, LIST_WIDTH, ROW_HEIGHT - 3f, SHEEN);
            }

            text(g, SparringCatalog.prettify(family.id()), LIST_LEFT + 16f,
                    y + 7f, here ? 0xff201000 : (in ? GOLD : WHITE), false);

            // Unknown or zero power shows as "?".
            long power = first == null ? 0L : powers.getOrDefault(first, 0L);
            textRight(g, power > 0L ? BattlePowerText.of(power) : "?",
                    LIST_LEFT + LIST_WIDTH - 10f, y + 7f, in ? GOLD : PALE);
        }

        if (all.isEmpty()) {
            text(g, "Nobody here.", LIST_LEFT + LIST_WIDTH / 2f, LIST_TOP + 20f,
                    PALE, true);
        }

        drawPager(g, mx, my);
    }

    private void drawPager(GuiGraphics g, int mx, int my) {
        // The pager is hidden when everything fits on one page; clickedPager makes the same test
        // before taking clicks.
        if (pages() <= 1) {
            return;
        }
        float rowWidth = LIST_WIDTH;
        boolean overBack = canvas.in(mx, my, LIST_LEFT, PAGE_TOP, PAGE_BUTTON, PAGE_HEIGHT);
        boolean overNext = canvas.in(mx, my, LIST_LEFT + rowWidth - PAGE_BUTTON, PAGE_TOP,
                PAGE_BUTTON, PAGE_HEIGHT);

        canvas.slant(g, LIST_LEFT, PAGE_TOP, PAGE_BUTTON, PAGE_HEIGHT, 4f,
                overBack ? ORANGE : BLUE, overBack ? ORANGE_DEEP : BLUE_DEEP);
        canvas.slant(g, LIST_LEFT + rowWidth - PAGE_BUTTON, PAGE_TOP, PAGE_BUTTON,
                PAGE_HEIGHT, 4f, overNext ? ORANGE : BLUE, overNext ? ORANGE_DEEP : BLUE_DEEP);

        text(g, "<", LIST_LEFT + PAGE_BUTTON / 2f, PAGE_TOP + 8f, WHITE, true);
        text(g, ">", LIST_LEFT + rowWidth - PAGE_BUTTON / 2f, PAGE_TOP + 8f, WHITE, true);
        text(g, (page + 1) + " / " + pages(), LIST_LEFT + rowWidth / 2f,
                PAGE_TOP + 8f, PALE, true);
    }

    /** Field slots run down in columns of FIELD_ROWS. */
    private float fieldSlotLeft(int index) {
        // Index 9 lands in column 9 / 8 = 1 at x 448 + 244 = 692, and fieldSlotTop puts it in row
        // 9 % 8 = 1 at y 92 + 28 = 120.
        return FIELD_LEFT + (index / FIELD_ROWS) * (FIELD_WIDTH + FIELD_GAP);
    }

    private float fieldSlotTop(int index) {
        return FIELD_TOP + (index % FIELD_ROWS) * (SLOT_HEIGHT + 4f);
    }

    private void drawField(GuiGraphics g, int mx, int my) {
        int at = 0;

        // The joining player takes slot 0, so entrants start at slot 1; clickedField uses the same
        // offset.
        if (joinSelf) {
            String me = f_96541_ != null && f_96541_.f_91074_ != null
                    ? f_96541_.f_91074_.m_36316_().getName() : "YOU";
            canvas.slant(g, fieldSlotLeft(0), fieldSlotTop(0), FIELD_WIDTH, SLOT_HEIGHT, 6f,
                    GOLD, ORANGE_DEEP);
            float wordTop = canvas.middleOf(fieldSlotTop(0), SLOT_HEIGHT, 9);
            text(g, me, fieldSlotLeft(0) + 14f + canvas.leanShift(fieldSlotTop(0), SLOT_HEIGHT,
                            6f, wordTop, 9),
                    wordTop, 0xff201000, false);
            textRight(g, "YOU", fieldSlotLeft(0) + FIELD_WIDTH - 12f, wordTop, 0xff402000);
            at = 1;
        }

        // Stops at MOST slots; a hovered slot turns red and its tag reads "remove", matching the
        // click that removes it.
        for (int i = 0; i < entered.size() && at < MOST; i++, at++) {
            String who = entered.get(i);
            float x = fieldSlotLeft(at);
            float y = fieldSlotTop(at);
            boolean under = canvas.in(mx, my, x, y, FIELD_WIDTH, SLOT_HEIGHT);
            int side = sides.getOrDefault(who, 0);

            canvas.slant(g, x, y, FIELD_WIDTH, SLOT_HEIGHT, 6f,
                    under ? RED : (side == 1 ? BLUE : BLUE_DEEP),
                    under ? 0xff6a1010 : NIGHT_TOP);

            float wordTop = canvas.middleOf(y, SLOT_HEIGHT, 9);
            float lean = canvas.leanShift(y, SLOT_HEIGHT, 6f, wordTop, 9);
            text(g, FighterModels.nameOf(who).getString(), x + 14f + lean,
                    wordTop, under ? WHITE : PALE, false);

            // Shows the team as T1 or T2 when teamed, otherwise the fighter's power.
            String tag = under ? "remove"
                    : (teams > 1 ? "T" + (side + 1)
                    : BattlePowerText.of(powers.getOrDefault(who, 0L)));
            textRight(g, tag, x + FIELD_WIDTH - 12f, wordTop,
                    under ? RED : DIM);
        }

        // Slots left over up to MOST are drawn as empty outlines.
        for (; at < MOST; at++) {
            float x = fieldSlotLeft(at);
            float y = fieldSlotTop(at);
            canvas.outline(g, x, y, FIELD_WIDTH, SLOT_HEIGHT, 0x22ffffff);
        }
    }

    private float toolLeft(int index, int of) {
        float span = 476f;
        // Splits 476 units into `of` tiles with 6-unit gaps: for 4 tiles each is (476 - 18) / 4 =
        // 114.5 wide, so tile 2 starts at 448 + 2 * 120.5 = 689.
        float wide = (span - (of - 1) * 6f) / of;
        return FIELD_LEFT + index * (wide + 6f);
    }

    private float toolWidth(int of) {
        float span = 476f;
        return (span - (of - 1) * 6f) / of;
    }

    private void drawTools(GuiGraphics g, int mx, int my) {
        TournamentPower[] all = TournamentPower.values();
        float span = 476f;
        // One tile per TournamentPower value, spaced by 6 units; clickedTools computes the same
        // positions.
        float tile = (span - 12f) / all.length;

        for (int i = 0; i < all.length; i++) {
            float x = FIELD_LEFT + i * (tile + 6f);
            boolean here = all[i] == mode;
            boolean under = canvas.in(mx, my, x, POWER_TOP, tile, TOOL_HEIGHT);

            canvas.slant(g, x, POWER_TOP, tile, TOOL_HEIGHT, 6f,
                    here ? ORANGE : BLUE_DEEP, here ? ORANGE_DEEP : NIGHT_TOP);
            if (under && !here) {
                canvas.bar(g, x, POWER_TOP, tile, TOOL_HEIGHT, SHEEN);
            }

            float wordTop = canvas.middleOf(POWER_TOP, TOOL_HEIGHT, 9);
            String s = all[i].label().toUpperCase(Locale.ROOT);
            text(g, s, x + tile / 2f + canvas.leanShift(POWER_TOP, TOOL_HEIGHT,
                            6f, wordTop, 9),
                    wordTop, here ? 0xff201000 : PALE, true);
        }

        // Order matters: clickedTools maps index 0 to the team toggle, 1 to joining, 2 to fill(8)
        // and 3 to clear.
        String[] words = {
                teams > 1 ? "TEAMS: 2" : "EVERY MAN FOR HIMSELF",
                joinSelf ? "YOU FIGHT" : "YOU WATCH",
                "FILL TO 8",
                "CLEAR"};
        for (int i = 0; i < words.length; i++) {
            float x = toolLeft(i, words.length);
            float wide = toolWidth(words.length);
            boolean under = canvas.in(mx, my, x, TOOL_TOP, wide, TOOL_HEIGHT);
            canvas.slant(g, x, TOOL_TOP, wide, TOOL_HEIGHT, 6f,
                    under ? ORANGE : BLUE_DEEP, under ? ORANGE_DEEP : NIGHT_TOP);

            float wordTop = canvas.middleOf(TOOL_TOP, TOOL_HEIGHT, 9);
            text(g, words[i], x + wide / 2f + canvas.leanShift(TOOL_TOP, TOOL_HEIGHT,
                            6f, wordTop, 9),
                    wordTop, under ? 0xff201000 : PALE, true);
        }
    }

    private void drawStart(GuiGraphics g, int mx, int my) {
        float wide = 476f;
        // The button is only lit with two or more in the field, and start checks this again.
        boolean ready = fieldSize() >= 2;
        boolean over = canvas.in(mx, my, FIELD_LEFT, START_TOP, wide, START_HEIGHT);

        canvas.slant(g, FIELD_LEFT, START_TOP, wide, START_HEIGHT, START_LEAN,
                ready ? (over ? GOLD : ORANGE) : BLUE_DEEP,
                ready ? ORANGE_DEEP : NIGHT_TOP);

        float wordTop = canvas.middleOf(START_TOP, START_HEIGHT, 9);
        text(g, ready ? "BEGIN THE TOURNAMENT" : "ENTER AT LEAST TWO",
                FIELD_LEFT + wide / 2f + canvas.leanShift(START_TOP, START_HEIGHT,
                        START_LEAN, wordTop, 9),
                wordTop, ready ? 0xff201000 : PALE, true);
    }

    // ========= drawing helpers =========

    private void text(GuiGraphics g, String what, float dx, float dy, int colour, boolean centred) {
        if (what == null || what.isEmpty()) {
            return;
        }
        // Draws inside a pushed and popped pose, moved to the canvas-mapped point and scaled by
        // canvas.textScale(); centred text shifts left by half its width.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(canvas.x(dx), canvas.y(dy), 0);
        g.m_280168_().m_85841_(canvas.textScale(), canvas.textScale(), 1f);

        Component line = SelectorCanvas.styled(what);
        int offset = centred ? -f_96547_.m_92852_(line) / 2 : 0;
        g.m_280614_(f_96547_, line, offset, 0, colour, true);
        g.m_280168_().m_85849_();
    }

    private void textRight(GuiGraphics g, String what, float dx, float dy, int colour) {
        if (what == null || what.isEmpty()) {
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(canvas.x(dx), canvas.y(dy), 0);
        g.m_280168_().m_85841_(canvas.textScale(), canvas.textScale(), 1f);
        Component line = SelectorCanvas.styled(what);
        // Drawing at minus the text width makes dx the right edge.
        g.m_280614_(f_96547_, line, -f_96547_.m_92852_(line), 0, colour, true);
        g.m_280168_().m_85849_();
    }

    // ========= input =========

    @Override
    public boolean m_6050_(double px, double py, double wheel) {
        // A positive wheel value moves back a page and a negative one forward, clamped to the
        // first and last page; the event is always consumed.
        page = Math.max(0, Math.min(pages() - 1, page - (int) Math.signum(wheel)));
        return true;
    }

    @Override
    public boolean m_6375_(double px, double py, int button) {
        if (canvas == null) {
            return false;
        }
        // Custom hit-testing runs first, and only misses reach the base class.
        if (pressed(px, py)) {
            return true;
        }
        return super.m_6375_(px, py, button);
    }

    private boolean pressed(double px, double py) {
        // Start is tested before anything else, then tools, field, pager, tabs and rows; the first
        // hit wins.
        if (canvas.in(px, py, FIELD_LEFT, START_TOP,
                476f, START_HEIGHT)) {
            start();
            return true;
        }
        if (clickedTools(px, py) || clickedField(px, py) || clickedPager(px, py)
                || clickedTab(px, py) || clickedRow(px, py)) {
            return true;
        }
        return false;
    }

    private boolean clickedTools(double px, double py) {
        TournamentPower[] all = TournamentPower.values();
        float span = 476f;
        float tile = (span - 12f) / all.length;
        for (int i = 0; i < all.length; i++) {
            if (canvas.in(px, py, FIELD_LEFT + i * (tile + 6f), POWER_TOP, tile, TOOL_HEIGHT)) {
                mode = all[i];
                return true;
            }
        }

        for (int i = 0; i < 4; i++) {
            if (canvas.in(px, py, toolLeft(i, 4), TOOL_TOP, toolWidth(4), TOOL_HEIGHT)) {
                switch (i) {
                    case 0 -> {
                        // Toggling re-deals sides to current entrants with the same alternating
                        // sequence enter uses, or resets them all to 0.
                        teams = teams > 1 ? 1 : 2;
                        int n = 0;
                        for (String one : entered) {
                            sides.put(one, teams > 1 ? ((++n) % teams) : 0);
                        }
                    }
                    // Turning on needs room: joinSelf is false at this point, so fieldSize()
                    // counts entrants only, and with 16 entered the toggle stays off.
                    case 1 -> joinSelf = !joinSelf && fieldSize() < MOST;
                    case 2 -> fill(8);
                    default -> clear();
                }
                return true;
            }
        }
        return false;
    }

    private boolean clickedField(double px, double py) {
        // Offsets by the player's slot so click positions match drawField.
        int at = joinSelf ? 1 : 0;
        for (int i = 0; i < entered.size(); i++, at++) {
            if (canvas.in(px, py, fieldSlotLeft(at), fieldSlotTop(at),
                    FIELD_WIDTH, SLOT_HEIGHT)) {
                remove(entered.get(i));
                return true;
            }
        }
        return false;
    }

    private boolean clickedTab(double px, double py) {
        if (eras.isEmpty()) {
            return false;
        }
        float wide = TAB_SPAN / eras.size();
        for (int i = 0; i < eras.size(); i++) {
            if (canvas.in(px, py, TAB_LEFT + i * wide, TAB_TOP, wide - 3f, TAB_HEIGHT)) {
                // Switching era resets the page and the highlighted row, since both index into the
                // old era's list.
                era = i;
                page = 0;
                character = -1;
                return true;
            }
        }
        return false;
    }

    private boolean clickedPager(double px, double py) {
        if (pages() <= 1) {
            return false;
        }
        if (canvas.in(px, py, LIST_LEFT, PAGE_TOP, PAGE_BUTTON, PAGE_HEIGHT)) {
            page = Math.max(0, page - 1);
            return true;
        }
        if (canvas.in(px, py, LIST_LEFT + LIST_WIDTH - PAGE_BUTTON, PAGE_TOP,
                PAGE_BUTTON, PAGE_HEIGHT)) {
            page = Math.min(pages() - 1, page + 1);
            return true;
        }
        return false;
    }

    private boolean clickedRow(double px, double py) {
        List<SparringCatalog.Family> all = characters();
        for (int row = 0; row < ROWS; row++) {
            int index = page * ROWS + row;
            if (index >= all.size()) {
                break;
            }
            if (!canvas.in(px, py, LIST_LEFT, LIST_TOP + row * ROW_HEIGHT, LIST_WIDTH,
                    ROW_HEIGHT - 3f)) {
                continue;
            }
            // The row is highlighted even for a family with no fighters; otherwise its first
            // fighter is toggled in or out.
            character = index;
            SparringCatalog.Family family = all.get(index);
            if (family.fighters().isEmpty()) {
                return true;
            }

            String who = family.fighters().get(0);
            if (entered.contains(who)) {
                remove(who);
            } else {
                enter(who);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Either of two key bindings opens a chat screen, the second prefilled with a slash; other
        // keys go to the base class.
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
