/*
 * Builds the "now" page of the sparking menu: a header with the player's name and stats, a centre
 * figure or player model, and two scrollable columns of cards chosen by NowPlan from a
 * NowPageData.View snapshot. signature() re-reads the view and returns the values the page's look
 * depends on. initPage() turns the plan into Card objects, measures and places them, clamps the
 * scroll and adds their buttons; renderContent() then draws the header, the centre and each
 * column's cards. Each card fills its rows and presses in compose(), measure() turns those into a
 * height and button positions, buttons() adds the widgets that fit and draw() paints the rows. The
 * skip, prologue-skip and arena-exit confirmations keep their state in page fields and rebuild the
 * widgets without the slide.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestTextFormatter;
import com.dragonminez.common.quest.QuestUnlocks;
import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.v2.net.StatusS2CPacket;
import com.nornelio.dmzsparking.arena.v2.net.V2Network;
import com.nornelio.dmzsparking.arena.v2.tournament.TournamentView;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.client.StoryTrackerHud;
import com.nornelio.dmzsparking.client.menu.CutTooltip;
import com.nornelio.dmzsparking.client.menu.DifficultyScreen;
import com.nornelio.dmzsparking.client.menu.MenuClientState;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.MenuReach;
import com.nornelio.dmzsparking.client.menu.NowPageData;
import com.nornelio.dmzsparking.client.menu.SideQuestsPage;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.client.menu.SparkingMenu;
import com.nornelio.dmzsparking.compat.FightOdds;
import com.nornelio.dmzsparking.compat.OverhaulGate;
import com.nornelio.dmzsparking.menu.AlliesFit;
import com.nornelio.dmzsparking.menu.ArenaPageRules;
import com.nornelio.dmzsparking.menu.FrameRules;
import com.nornelio.dmzsparking.menu.MenuRequestC2SPacket;
import com.nornelio.dmzsparking.menu.MenuSnapshotS2CPacket;
import com.nornelio.dmzsparking.menu.NowPlan;
import com.nornelio.dmzsparking.story.Prerequisites;
import com.nornelio.dmzsparking.story.QuestGuide;
import com.nornelio.dmzsparking.story.RecommendedPower;
import com.nornelio.dmzsparking.story.SagaOrder;
import com.nornelio.dmzsparking.story.StoryController;
import com.nornelio.dmzsparking.story.StoryTracker;
import com.nornelio.dmzsparking.story.TrackerTargetS2CPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

public final class NowPage extends MenuFrame {

    /**
     * Vertical space left between two cards in the same column; it is also added after the last
     * card, so the overflow sum in initPage subtracts it once.
     */
    private static final int GAP = 2;
    /**
     * Height reserved at the top of every card for its title; rows start this far below the card's
     * y.
     */
    private static final int TITLE_H = 16;
    /**
     * Padding added under a card's last row or button row when its height is measured.
     */
    private static final int PAD = 6;
    private static final int BUTTON_H = 12;
    /**
     * Step from one button row to the next: a 12-pixel button plus 3 pixels of gap, so 15.
     */
    private static final int BUTTON_PITCH = BUTTON_H + 3;

    /**
     * Default text scale for the wrap and line overloads that take no explicit scale.
     */
    private static final float TEXT = 0.70f;

    /**
     * Static, so it is shared by every instance of the page: it holds "card>page" pairs already
     * logged by link(), and each mismatch is logged at most once while the class is loaded.
     */
    private static final Set<String> UNWALKED = new HashSet<>();

    /**
     * Rebuilt from scratch in every initPage(), in plan order; each card's right flag tells which
     * column draws it.
     */
    private final List<Card> cards = new ArrayList<>();
    /**
     * The centre portrait; the page ticks it, tells it what to show in initPage() and closes it
     * when the screen goes away.
     */
    private final NowPageData.Figure figure = new NowPageData.Figure();
    /**
     * The last snapshot read. signature() refreshes it on each call, and initPage() reads it
     * itself only when it is still null.
     */
    private NowPageData.View view;
    /**
     * True while the story card shows its skip confirmation instead of its normal buttons.
     */
    private boolean skipAsked;
    /**
     * True while the prologue card shows its skip confirmation; PrologueCard.compose drops it
     * whenever the server's offer is not READY.
     */
    private boolean prologueSkipAsked;
    /**
     * The arena exit the player pressed and has yet to confirm; ArenaCard only honours it while it
     * equals the exit currently on offer.
     */
    private ArenaPageRules.Act exitAsked;
    /**
     * Wall-clock time when the confirmed exit request was sent; read by signature() with
     * exitSentFrom.
     */
    private long exitSentAt;
    /**
     * Arena status at the moment the exit request was sent, or null once signature() has checked
     * the outcome.
     */
    private StatusS2CPacket exitSentFrom;
    /**
     * Text shown in the arena card about the last exit request; empty means nothing to say.
     */
    private String exitNotice = "";
    /**
     * The last non-empty notice taken from MenuClientState; it stays across rebuilds until a newer
     * one replaces it.
     */
    private String notice = "";

    /**
     * Scroll offset in pixels per column, index 0 for the left column and 1 for the right.
     */
    private final int[] scroll = new int[2];
    /**
     * Largest allowed offset per column, recomputed in initPage(); zero means that column does not
     * overflow.
     */
    private final int[] scrollMax = new int[2];
    /**
     * The lead card whose portrait is shown in the centre, or null when the centre shows the
     * player model instead.
     */
    private Card figureCard;

    public NowPage() {
        super(FrameRules.Page.NOW);
    }

    @Override
    protected boolean wantsSnapshot() {
        // The page always asks for a menu snapshot from the server.
        return true;
    }

    protected boolean hasCenterModel() {
        return true;
    }

    @Override
    protected Object signature() {
        // Re-reads the view on every call, through timed() under the label "read", so the returned
        // list reflects the latest snapshot.
        view = timed("read", NowPageData.View::read);
        // About five seconds after an exit request, compares the arena status with the one it was
        // sent from: if nothing changed the arena card is told so, otherwise the notice is
        // cleared. Setting exitSentFrom to null makes this check run once per request.
        if (exitSentFrom != null && System.currentTimeMillis() - exitSentAt > 5000L) {
            exitNotice = view.arena().equals(exitSentFrom)
                ? Component.m_237115_("gui.dmzsparking.menu.now.arena.unchanged").getString() : "";
            exitSentFrom = null;
        }
        // Besides the view's own parts this includes the confirm flags, both scroll offsets and
        // the exit notice, so any of them changing changes the signature. exitAsked goes through
        // String.valueOf because List.of rejects null elements and exitAsked is null most of the
        // time.
        return List.of(MenuClientState.version(), view.facts(), view.headerKey(),
            view.side(), view.arena(), view.online(), skipAsked, prologueSkipAsked,
            scroll[0], scroll[1], String.valueOf(exitAsked), exitNotice);
    }

    @Override
    public void m_86600_() {
        // The superclass update runs first, then the figure advances one step.
        super.m_86600_();
        figure.tick();
    }

    @Override
    public void m_7861_() {
        // The figure is closed before the superclass teardown runs.
        figure.close();
        super.m_7861_();
    }

    /**
     * Thin wrapper around AlliesFit.now, so every layout computation of the page uses the same
     * geometry for a given UI size.
     */
    private static AlliesFit.Now geo(int uiW, int uiH) {
        return AlliesFit.now(uiW, uiH);
    }

    /**
     * Delegates to AlliesFit.selfTest, which checks the layout rules this page relies on.
     */
    public static List<String> selfTest() {
        return AlliesFit.selfTest();
    }

    @Override
    protected void initPage() {
        cards.clear();
        // An empty notice leaves the previous one in place, so a notice survives later rebuilds.
        String told = MenuClientState.takeNotice();
        if (!told.isEmpty()) notice = told;
        // initPage() can run before signature() has read a view, so the view is read here in that
        // case.
        if (view == null) view = NowPageData.View.read();

        // A dynamic story shows no cards until the server has answered.
        List<NowPlan.Card> plan = MenuClientState.dynamic() && !MenuClientState.answered()
            ? List.of() : NowPlan.plan(view.facts());
        AlliesFit.Now geo = geo(getUiWidth(), getUiHeight());
        // Running fill height of each column, index 0 left and 1 right; each placed card adds its
        // height plus GAP.
        float[] end = new float[2];
        // The left column's height is the fill limit used for both columns, for placement and for
        // the scroll range.
        int room = geo.left().h();
        figureCard = null;

        for (NowPlan.Card kind : plan) {
            Card card = cardFor(kind);
            if (card == null) continue;
            // Only the first card of the plan is the lead; lead changes button scale, headline
            // size and colours in the card's own methods.
            card.lead = cards.isEmpty();
            // Measured at both column widths because the height depends on the width, and the
            // choice below compares both results.
            float hL = card.measure(geo.left().w());
            float hR = card.measure(geo.right().w());
            // The lead stays at the top of the LEFT column; the second card also goes left when it fits.
            boolean leftFirst = card.lead || cards.size() == 1 && end[0] + hL <= room;
            // Order of choice: the lead, or a second card that fits, goes left; otherwise right if
            // it fits, then left if it fits, else the column that ends lower after adding it.
            // Example with room 200, end {150,160} and both heights 80: right gives 240 and left
            // 230, neither fits, so left wins as 230 is not above 240.
            int column = leftFirst ? 0
                : end[1] + hR <= room ? 1
                : end[0] + hL <= room ? 0
                : end[0] + hL <= end[1] + hR ? 0 : 1;
            FrameRules.Box col = column == 0 ? geo.left() : geo.right();
            card.right = column == 1;
            // measure() overwrites the card's rows, presses, positions and h each time, and the
            // last call was at the right column's width, so it must be measured again at the
            // chosen width before its height and buttons are used.
            card.measure(col.w());
            card.x = col.x();
            card.w = col.w();
            card.y = col.y() + end[column];
            // The next card in this column starts GAP below this one.
            end[column] += card.h + GAP;
            cards.add(card);
            // Only a lead card can supply the portrait; a later card's figureType is never asked
            // for here.
            if (card.lead && card.figureType() != null) figureCard = card;
        }

        // Passing null tells the figure there is nothing to show, and middle() then falls back to
        // the player model.
        figure.show(figureCard == null ? null : figureCard.figureType());

        for (int c = 0; c < 2; c++) {
            // Overflow is the fill height minus the trailing GAP minus the room. Example: end 230,
            // GAP 2, room 200 gives a maximum of 28; clamping the old offset keeps a shorter
            // column from being left scrolled past its end.
            scrollMax[c] = Math.max(0, Math.round(end[c] - GAP - room));
            scroll[c] = Math.min(scroll[c], scrollMax[c]);
        }
        // Cards are shifted by their column's scroll before buttons() runs, so each button is
        // placed, and tested against the column bounds, at its scrolled position; both columns are
        // tested against the left column's top and bottom.
        for (Card card : cards) {
            card.y -= scroll[card.right ? 1 : 0];
            card.buttons(geo.left().y(), geo.left().bottom());
        }
    }

    private Card cardFor(NowPlan.Card kind) {
        // A dynamic story gets the full StoryCard for STORY, and a classic story gets ClassicCard;
        // STORY_WAITING always gets the reduced StoryCard.
        return switch (kind) {
            case INVITE -> new InviteCard();
            case PROLOGUE -> new PrologueCard();
            case DIFFICULTY -> new DifficultyCard();
            case STORY -> view.facts().dynamic() ? new StoryCard(true) : new ClassicCard();
            case ARENA -> new ArenaCard();
            case GET_STRONGER -> new StrongerCard();
            case SIDE_QUESTS -> new SideCard();
            case STORY_WAITING -> new StoryCard(false);
            case AROUND_YOU -> new AroundCard();
        };
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scroll the column UNDER THE CURSOR - not "whichever has overflow": a hovering wheel must
        // not get eaten by the other side.
        int column = toUiX(mouseX) < getUiWidth() / 2.0 ? 0 : 1;
        // A column with nothing to scroll lets the superclass handle the wheel.
        if (scrollMax[column] > 0) {
            // One wheel step moves 16 pixels, against the wheel's sign, clamped to 0..scrollMax.
            // Example: scroll 10, delta 1 gives max(0, 10 - 16) = 0.
            int next = Math.max(0, Math.min(scrollMax[column], scroll[column] - (int) Math.round(delta * 16.0)));
            if (next != scroll[column]) {
                scroll[column] = next;
                // Rebuild without the slide: this is a scroll, not a page change.
                rebuildWidgetsWithoutTransition();
            }
            // The wheel is consumed whenever the column can scroll, even when already at its
            // limit, so it never falls through to the superclass there.
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /** A Screen, not a SparkingMenu: NOW also opens DifficultyScreen. */
    private void open(Supplier<Screen> screen) {
        // A supplier that yields null opens nothing.
        Screen next = screen.get();
        if (next != null) switchMenu(next);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Nothing is drawn until a view has been read.
        if (view == null) return;
        AlliesFit.Now geo = geo(getUiWidth(), getUiHeight());

        // The centre is drawn first, so the header and the cards are painted over it.
        middle(g, geo, mouseX, mouseY, partialTick);

        // The vertical offset applies only to the header; the matching pair of calls around the
        // translation keeps it from reaching the columns.
        int top = topOffset(partialTick);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, top, 0);
        header(g, geo.head());
        g.m_280168_().m_85849_();

        for (int c = 0; c < 2; c++) {
            FrameRules.Box col = c == 0 ? geo.left() : geo.right();
            // Each column gets its own horizontal offset; the mouse x is passed shifted back by it
            // so card hit tests work in the card's own coordinates, and the offset itself is
            // passed so tooltips can be placed back on screen.
            int dx = c == 0 ? leftOffset(partialTick) : rightOffset(partialTick);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(dx, 0, 0);
            for (Card card : cards) {
                if (card.right == (c == 1)) {
                    card.draw(g, col.y(), col.bottom(), mouseX - dx, mouseY, dx);
                }
            }
            // The left column's scrollbar sits GAP pixels right of the column and the right
            // column's 4 pixels left of it; the visible extent is the column height and the full
            // extent the height plus scrollMax.
            PlateKit.scrollbar(g, c == 0 ? (float) (col.right() + GAP) : col.x() - 4,
                col.y(), col.h(), scroll[c], col.h(), col.h() + scrollMax[c]);
            g.m_280168_().m_85849_();
        }
    }

    private void middle(GuiGraphics g, AlliesFit.Now geo, int mouseX, int mouseY, float partialTick) {
        int cx = getUiWidth() / 2;
        // The portrait is drawn only when a lead card asked for one and the figure has something
        // to show; it moves with the centre panel's switch offset.
        if (figureCard != null && figure.present()) {
            float footY = AlliesFit.figureFeet(getUiHeight());
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, getCenterPanelSwitchOffset(partialTick), 0);
            // The portrait gets the gap between the two columns less 8 as width and the space from
            // its feet up to the header less 8 as height, each at least 20.
            figure.render(g, cx, footY,
                Math.max(20, geo.right().x() - geo.left().right() - 8),
                Math.max(20, Math.round(footY - geo.head().bottom() - 8)));
            MutableComponent label = MenuPaint.lit(figure.name().getString());
            Component caption = figureCard.figureCaption();
            // The caption, when the card has one, follows the figure's name after two spaces.
            if (caption != null) label.m_7220_(MenuPaint.lit("  ")).m_7220_(caption);
            PlateKit.figureLabel(g, f_96547_, label, cx, AlliesFit.figureLabel(getUiHeight()));
            g.m_280168_().m_85849_();
            return;
        }
        // Without a portrait the player model stands 6 pixels above the floor.
        int floor = geo.floor() - 6;
        // The model is drawn at scale 75 while at least 135 pixels are free above it, and shrinks
        // in proportion below that. Example: floor 200 and header bottom 100 leave 94 pixels,
        // 94/135 × 75 = 52.2, rounded to 52.
        int scale = Math.round(75f * Math.min(1f, (floor - geo.head().bottom() - 6) / 135f));
        renderPlayer(g, cx, floor, scale, mouseX, mouseY, partialTick);
    }

    private void header(GuiGraphics g, FrameRules.Box head) {
        StatsData data = view.data();
        Minecraft mc = Minecraft.m_91087_();
        // No header without stats or a local player.
        if (data == null || mc.f_91074_ == null) return;

        // The player's name is the largest text in the menu.
        Component player = MenuPaint.lit(mc.f_91074_.m_36316_().getName());
        // Name above, identity smaller below, level and BP side by side under it.
        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        Component identity = MenuPaint.tr("race.dragonminez." + character.getRaceName()).m_6881_()
            .m_7220_(MenuPaint.lit("  -  "))
            .m_7220_(MenuPaint.tr("class.dragonminez." + character.getCharacterClass()))
            .m_7220_(MenuPaint.lit("  -  ")).m_7220_(NowPageData.formName(character));
        Component lv = MenuPaint.tr("gui.dmzsparking.menu.now.level")
            .m_7220_(MenuPaint.lit(" " + MenuPaint.number(data.getLevel())));
        Component bp = MenuPaint.tr("gui.dmzsparking.menu.now.bp")
            .m_7220_(MenuPaint.lit(" " + MenuPaint.number(data.getBattlePower())));
        // The plate width needed is the widest of the name at 1.4×, the identity at 0.7× and level
        // plus BP side by side at 0.7× with 8 between, plus 16 of margin. Example: widths 60, 150,
        // 40 and 50 give 84, 105 and 71, so 105 + 16 = 121 before AlliesFit.headWidth adjusts it.
        int need = Math.round(Math.max(
            Math.max(f_96547_.m_92852_(player) * 1.4f, f_96547_.m_92852_(identity) * 0.7f),
            (f_96547_.m_92852_(lv) + f_96547_.m_92852_(bp)) * 0.7f + 8)) + 16;
        int w = AlliesFit.headWidth(getUiWidth(), need);
        FrameRules.Box t = new FrameRules.Box((getUiWidth() - w) / 2, head.y(), w, head.h());

        MenuPaint.plate(g, t.x(), t.y(), t.w(), t.h(), 200, true);
        float cx = t.x() + t.w() / 2f;
        // Fitting is done in unscaled units, so the available width is divided by the draw scale;
        // centring then uses the fitted width times the same scale.
        FormattedCharSequence name = MenuPaint.fit(f_96547_, player,
            Math.round((t.w() - 16) / 1.4f));
        MenuPaint.text(g, f_96547_, name, cx - f_96547_.m_92724_(name) * 1.4f / 2, t.y() + 4, 0xFFF5C850, true, 1.4f);
        FormattedCharSequence id = MenuPaint.fit(f_96547_, identity,
            Math.round((t.w() - 16) / 0.7f));
        MenuPaint.text(g, f_96547_, id, cx - f_96547_.m_92724_(id) * 0.7f / 2, t.y() + 17, 0xFFCDD4E4, false, 0.7f);
        MenuPaint.text(g, f_96547_, lv, t.x() + 8, t.y() + 25, 0xFFF5B22E, false, 0.7f);
        // BP is right-aligned 8 pixels in from the plate's right edge, matching the level's
        // 8-pixel left margin.
        MenuPaint.text(g, f_96547_, bp, t.right() - 8 - f_96547_.m_92852_(bp) * 0.7f,
            t.y() + 25, 0xFFF5C850, false, 0.7f);
    }

    /**
     * A button a card wants: its label, its look and what it does when pressed.
     */
    private record Press(Component label, SlantButton.Look look, Runnable action) {
    }

    /** One button laid out inside its card. */
    private record Placed(Press press, float dx, float dy, int w) {
    }

    /**
     * One plate in a column. x, y, w and h are set by initPage() and measure(); rows and presses
     * are filled by compose(), and measure() turns them into a height and into Placed positions
     * used by buttons().
     */
    private abstract class Card {
        float x, y, w, h;
        boolean right;
        boolean lead;
        /**
         * When true, buttons are laid out as equal cells, up to three a row, with a shared scale,
         * instead of flowing by label width.
         */
        boolean cells;
        float cellScale = 0.6f;

        final List<Row> rows = new ArrayList<>();
        final List<Press> presses = new ArrayList<>();
        final List<Placed> placed = new ArrayList<>();
        /**
         * Distance from the card's top to its first button row: title, rows, and 3 pixels more
         * when there are rows.
         */
        float pressTop;

        abstract Component title();
        abstract void compose(float width);

        /** The portrait this card draws - only the lead's figure is drawn, the rest ignore it. */
        ResourceLocation figureType() {
            return null;
        }

        /** Flavour under the figure name, or null. */
        Component figureCaption() {
            return null;
        }

        // ---- Button size: a little larger on the lead card -------------------------------------

        float buttonScale() {
            // Flow-laid buttons use this scale for both their width and their drawing; cell
            // buttons use cellScale.
            return lead ? 0.7f : 0.65f;
        }

        // ---- measure() walks the composition and places the presses ---------------------------

        float measure(float width) {
            rows.clear();
            presses.clear();
            placed.clear();
            // 8 pixels of margin on each side, matching the x + 8 used when drawing rows and
            // placing buttons.
            float inner = width - 16;
            // compose() appends to the lists just cleared, so each measure starts from an empty
            // card.
            compose(inner);

            float height = TITLE_H;
            for (Row row : rows) height += row.height();
            pressTop = height + (rows.isEmpty() ? 0 : 3);

            if (cells) {
                // Equal cells, up to three a row; the scale is set so the widest label fits the
                // cell of a full row.
                int widest = 0;
                // Label widths are unscaled; cellScale picks the scale that makes the widest one
                // fit the cell of a full row.
                for (Press p : presses) widest = Math.max(widest, f_96547_.m_92852_(p.label()));
                int full = Math.min(3, presses.size());
                if (full > 0) {
                    // As used here, PlateKit.cells returns the n cell offsets followed by the cell
                    // width at index n.
                    cellScale = AlliesFit.cellScale(PlateKit.cells(0, Math.round(inner), full)[full], widest);
                }
                // Rows of up to three: five presses give a row of three at dy 0 and a row of two
                // at dy 15, the second row's cells spread over the full width.
                for (int i = 0; i < presses.size(); i += 3) {
                    int n = Math.min(3, presses.size() - i);
                    int[] at = PlateKit.cells(0, Math.round(inner), n);
                    for (int j = 0; j < n; j++) {
                        placed.add(new Placed(presses.get(i + j), at[j], i / 3 * BUTTON_PITCH, at[n]));
                    }
                }
            } else {
                // Flow layout: each button is as wide as its label needs, capped at the inner
                // width, with 4 pixels between buttons.
                float dx = 0, dy = 0;
                for (Press p : presses) {
                    int bw = Math.min(Math.round(inner),
                        PlateKit.widthFor(p.label(), buttonScale()));
                    // A button that would cross the right edge starts a new row, unless it is the
                    // first on its row, so an over-wide button sits alone. Example: inner 100,
                    // widths 60 and 50: 64 + 50 = 114 > 100, so the second goes to dy 15.
                    if (dx > 0 && dx + bw > inner) {
                        dx = 0;
                        dy += BUTTON_PITCH;
                    }
                    placed.add(new Placed(p, dx, dy, bw));
                    dx += bw + 4;
                }
            }

            // The card ends at its lowest button row. Example: title 16 plus rows 30 gives
            // pressTop 49; one button row ends at 12, so h = 49 + 12 + 6 = 67.
            float last = 0;
            for (Placed p : placed) last = Math.max(last, p.dy() + BUTTON_H);
            h = (placed.isEmpty() ? height : pressTop + last) + PAD;
            return h;
        }

        void buttons(float top, float bottom) {
            float scale = cells ? cellScale : buttonScale();
            for (Placed p : placed) {
                // The absolute y of the button after the card's scroll shift has been applied.
                float by = y + pressTop + p.dy();
                // A button that is not wholly inside the column is not added.
                if (by < top - 0.5f || by + BUTTON_H > bottom + 0.5f) continue;
                SlantButton b = PlateKit.button(Math.round(x + 8 + p.dx()), Math.round(by),
                    p.w(), BUTTON_H, p.press().label(), p.press().look(), p.press().action(), scale);
                // The button is handed to the column the card belongs to.
                if (right) right(b);
                else left(b);
            }
        }

        /** Draws the plate clipped to the column, the title while it is in view, and the rows that fit. */
        void draw(GuiGraphics g, float top, float bottom, int mx, int my, int shiftX) {
            // Only the part of the card inside the column is painted; a sliver shorter than 8
            // pixels is skipped entirely.
            float y0 = Math.max(y, top), y1 = Math.min(y + h, bottom);
            if (y1 - y0 < 8) return;
            MenuPaint.plate(g, x, y0, w, y1 - y0, 0xCD, lead);
            // The title is drawn only while the card's top edge is in view, since it sits at the
            // top.
            if (y >= top - 0.5f) {
                Component t = title();
                if (lead) {
                    PlateKit.kicker(g, f_96547_, t, x + 8, y + 5, Math.round(w - 16));
                } else {
                    // Non-lead titles are fitted in unscaled units and drawn at 0.75 in a muted
                    // colour; the lead uses the kicker style instead.
                    MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, t, Math.round((w - 16) / 0.75f)),
                        x + 8, y + 5, 0xFF969EB0, false, 0.75f);
                }
            }
            // Row positions advance even for rows that are skipped, so rows below a hidden one
            // keep their place.
            float cy = y + TITLE_H;
            for (Row row : rows) {
                // FULL rows only: a row half outside the column is a line cut in two.
                if (cy >= top - 0.5f && cy + row.height() <= bottom + 0.5f) {
                    row.draw(g, this, x + 8, cy, w - 16, mx, my, shiftX);
                }
                cy += row.height();
            }
        }

        // ---- The shared building blocks of every card -----------------------------------------

        /** Wrapped text, one row per line. */
        void wrap(Component text, int colour, float scale, float width) {
            // The pixel width is divided by the scale to get the unscaled wrap width, at least 10.
            // Example: width 184 at 0.7 wraps at 263.
            for (FormattedCharSequence line : MenuPaint.wrap(f_96547_, text, Math.max(10, Math.round(width / scale)))) {
                rows.add(new TextRow(line, colour, scale));
            }
        }

        void wrap(Component text, int colour, float width) {
            wrap(text, colour, TEXT, width);
        }

        /** A short line of text; wraps like any other text if it is too long. */
        void line(Component text, int colour, float scale, float width) {
            // Behaves exactly like wrap; a short text simply yields one row.
            wrap(text, colour, scale, width);
        }

        void line(Component text, int colour, float width) {
            line(text, colour, TEXT, width);
        }

        /** The card's headline, larger on the lead. */
        void big(Component text, float width) {
            // The lead's headline is 1.5× in the bright colour; other cards' are 1.1×.
            rows.add(new BigRow(text, lead ? 0xFFF5C850 : 0xFFECECEC, lead ? 1.5f : 1.1f, width));
        }

        /** Attaches a chip to the headline just above, or adds a row holding only the chip. */
        void tag(Component text, int colour, float width) {
            // The chip is set on the existing headline row itself, which can let it share that
            // line.
            if (!rows.isEmpty() && rows.get(rows.size() - 1) instanceof BigRow big) {
                big.chip(text, colour);
            } else {
                // A BigRow with scale 0 draws no text and takes only a button's height, giving a
                // row that holds just the chip.
                rows.add(new BigRow(MenuPaint.lit(""), colour, 0, width).chip(text, colour));
            }
        }

        void space(float units) {
            rows.add(new SpaceRow(units));
        }

        /** A press that opens a frame page, when that page can be opened. */
        void page(NowPlan.Card card, FrameRules.Page page, String key, SlantButton.Look look) {
            // Pages that map to an old menu page go through MenuReach.opens; pages with no mapping
            // depend only on whether the page shows.
            SparkingMenu.Page old = FramePages.oldPage(page);
            boolean shows = FramePages.shows(page);
            link(card, old, old == null ? shows : MenuReach.opens(old, shows),
                () -> FramePages.open(page), key, look);
        }

        /** A press that opens the sagas page. */
        void sagaTree(NowPlan.Card card, String key, SlantButton.Look look) {
            // Same as page(), but always targets the sagas page of the older menu.
            SparkingMenu.Page sagas = SparkingMenu.Page.SAGAS;
            link(card, sagas, MenuReach.opens(sagas, SparkingMenu.shows(sagas)),
                () -> SparkingMenu.open(sagas), key, look);
        }

        void link(NowPlan.Card card, SparkingMenu.Page old, boolean opens, Supplier<Screen> screen,
                  String key, SlantButton.Look look) {
            // The log runs only when the target page is missing from the pages MenuReach lists for
            // this card; Set.add returns false for a pair already logged, so a mismatch is logged
            // once. A null old page skips the check.
            if (old != null && !MenuReach.cardPages(card, view.facts().dynamic()).contains(old)
                && UNWALKED.add(card + ">" + old)) {
                DMZSparking.LOGGER.error("[Menu] NOW's {} card opens {}, which MenuReach does not walk.", card, old);
            }
            // Checked after the log, so an unreachable target is still logged even though it gets
            // no button.
            if (!opens) return;
            // Every link label gets "  >" appended; the press goes through open(), so a null
            // screen does nothing.
            presses.add(new Press(MenuPaint.tr(key).m_7220_(MenuPaint.lit("  >")), look,
                () -> open(screen)));
        }
    }

    // ===== Rows: drawn only inside Card.draw ======================================================

    private interface Row {
        float height();

        void draw(GuiGraphics g, Card card, float x, float y, float w, int mx, int my, int shiftX);
    }

    private static float lineHeight(float scale) {
        // Line height grows with scale but never below 7 pixels. Examples: 0.7 gives 9, 0.65 gives
        // 8, 0.5 gives 6.25, rounded to 6 and raised to 7.
        return Math.max(7, Math.round(scale * 12.5f));
    }

    private final class TextRow implements Row {
        private final FormattedCharSequence text;
        private final int colour;
        private final float scale;

        TextRow(FormattedCharSequence text, int colour, float scale) {
            this.text = text;
            this.colour = colour;
            this.scale = scale;
        }

        @Override
        public float height() {
            return lineHeight(scale);
        }

        @Override
        public void draw(GuiGraphics g, Card card, float x, float y, float w, int mx, int my, int shiftX) {
            MenuPaint.text(g, f_96547_, text, x, y, colour, false, scale);
        }
    }

    /**
     * A headline that may carry a chip; its height depends on whether the chip fits beside the
     * text or needs a line of its own.
     */
    private final class BigRow implements Row {
        private final Component text;
        private final int colour;
        private final float scale;
        private final float width;
        private Component chip;
        private int chipColour;

        BigRow(Component text, int colour, float scale, float width) {
            this.text = text;
            this.colour = colour;
            this.scale = scale;
            this.width = width;
        }

        BigRow chip(Component chip, int colour) {
            this.chip = chip;
            this.chipColour = colour;
            return this;
        }

        /**
         * The size it is DRAWN at: shrunk to fit the width, but never below 1 (or its own
         * request if smaller); past that the text wraps.
         */
        private float shown() {
            float tw = f_96547_.m_92852_(text);
            // Text that fits keeps its scale; otherwise it shrinks to fit but not below 1 (or the
            // requested scale, if that is under 1), and then wraps. Example: text 200 wide at 1.5
            // in 180 pixels gives max(1, 0.9) = 1 and wraps; in 250 pixels it gives 1.25 and stays
            // one line.
            return scale <= 0 || tw * scale <= width ? scale : Math.max(Math.min(scale, 1f), width / tw);
        }

        private List<FormattedCharSequence> lines() {
            // A zero-scale row, the chip-only kind, has no text lines at all.
            return scale <= 0 ? List.of()
                : MenuPaint.wrap(f_96547_, text, Math.max(10, Math.round(width / shown())));
        }

        private float lineH() {
            // Example: at 1.5 the glyph height 13.5 rounds to 14, plus 3 gives 17.
            return Math.round(9 * shown()) + 3;
        }

        private float textW() {
            List<FormattedCharSequence> lines = lines();
            return lines.isEmpty() ? 0
                : Math.min(width, f_96547_.m_92724_(lines.get(lines.size() - 1)) * shown());
        }

        /** A one-line heading gives the chip the same row, so it stops costing a whole line of height. */
        private boolean inline() {
            // A chip-only row is always inline; otherwise the text must be one line with room for
            // 6 pixels, the chip at 0.65 and 8 more.
            return chip != null && (scale <= 0 || lines().size() == 1
                && textW() + 6 + f_96547_.m_92852_(chip) * 0.65f + 8 <= width);
        }

        private float textH() {
            return scale <= 0 ? 0 : lines().size() * lineH();
        }

        @Override
        public float height() {
            // With an inline chip the row is as tall as the text or the chip, whichever is taller;
            // otherwise the chip adds a full button height below the text.
            return chip == null || inline() ? Math.max(textH(), chip == null ? 0 : BUTTON_H)
                : textH() + BUTTON_H;
        }

        @Override
        public void draw(GuiGraphics g, Card card, float x, float y, float w, int mx, int my, int shiftX) {
            float ly = y;
            for (FormattedCharSequence line : lines()) {
                MenuPaint.text(g, f_96547_, line, x, ly, colour, true, shown());
                ly += lineH();
            }
            if (chip != null) {
                boolean beside = inline();
                // Beside the text the chip is vertically centred on it; otherwise it starts at the
                // left edge under the last line.
                PlateKit.chip(g, f_96547_, chip, beside && scale > 0 ? x + textW() + 6 : x,
                    beside ? y + (textH() - 9) / 2f : y + textH(), chipColour);
            }
        }
    }

    /**
     * Empty vertical space of the given height; drawing does nothing.
     */
    private record SpaceRow(float height) implements Row {
        @Override
        public void draw(GuiGraphics g, Card card, float x, float y, float w, int mx, int my, int shiftX) {
        }
    }

    /** The story target: its place, the distance to it and the direction. */
    private final class WhereRow implements Row {
        private final MenuSnapshotS2CPacket story;

        WhereRow(MenuSnapshotS2CPacket story) {
            this.story = story;
        }

        @Override
        public float height() {
            // Fixed height: place line, distance line and the compass beside them.
            return 20;
        }

        @Override
        public void draw(GuiGraphics g, Card card, float x, float y, float w, int mx, int my, int shiftX) {
            MenuPaint.lockOn(g, x + 5, y + 8, 11);
            float tx = x + 14;
            // The text keeps clear of the lock-on mark on the left and the compass on the right,
            // converted to unscaled units for 0.75 text.
            int room = Math.round((w - 14 - 20) / 0.75f);

            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, MenuPaint.inFont(story.place()), room),
                tx, y, 0xFFECECEC, false, 0.75f);
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            // Without a local player only the place name is shown.
            if (player == null) return;
            // In ANOTHER dimension there is no distance to give.
            if (!player.m_9236_().m_46472_().m_135782_().equals(story.dimension())) {
                MenuPaint.text(g, f_96547_, MenuPaint.tr("gui.dmzsparking.menu.now.elsewhere"),
                    tx, y + 10, 0xFF6EE8FF, false, 0.75f);
                return;
            }
            Vec3 at = player.m_20182_();
            double dx = story.x() - at.f_82479_, dz = story.z() - at.f_82481_;
            // Horizontal distance only, height ignored. Example: dx 30 and dz 40 give 50 before
            // rounding by StoryTracker.
            double flat = Math.sqrt(dx * dx + dz * dz);
            String wind = StoryController.compass(at,
                BlockPos.m_274561_(story.x(), story.y(), story.z()));
            Component way = MenuPaint.tr("gui.dmzsparking.menu.now.distance",
                MenuPaint.number(StoryTracker.roundedDistance(flat)),
                MenuPaint.tr("gui.dmzsparking.menu.dir." + wind));
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, way, room), tx, y + 10, 0xFF6EE8FF, false, 0.75f);
            // relativeBearing's result is treated as degrees and converted to radians for the
            // compass needle.
            MenuPaint.compass(g, x + w - 8, y + 9, 7,
                Math.toRadians(StoryTracker.relativeBearing(dx, dz, player.m_146908_())));
        }
    }

    /** Side quests: the lead quest's title, with its progress on the right. */
    private final class LeadRow implements Row {
        private final Component title;
        private final String progress;

        LeadRow(Component title, String progress) {
            this.title = title;
            // A null progress becomes empty, so draw() can test it with isEmpty().
            this.progress = progress == null ? "" : progress;
        }

        @Override
        public float height() {
            return lineHeight(0.65f);
        }

        @Override
        public void draw(GuiGraphics g, Card card, float x, float y, float w, int mx, int my, int shiftX) {
            Component p = MenuPaint.lit(progress);
            float pw = f_96547_.m_92852_(p) * 0.65f;
            Component line = MenuPaint.lit("! ").m_7220_(title);
            // The title is fitted into what the right-aligned progress leaves, less 6 pixels of
            // gap.
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, line, Math.round((w - pw - 6) / 0.65f)),
                x, y, 0xFF6EE8FF, false, 0.65f);
            if (!progress.isEmpty()) {
                MenuPaint.text(g, f_96547_, p, x + w - pw, y, 0xFF6EE8FF, false, 0.65f);
            }
        }
    }

    /** One fact of the around-you card; hovering it shows the detail. */
    private final class AroundRow implements Row {
        private final Component head;
        private final Component detail;
        private final List<FormattedCharSequence> lines;

        AroundRow(Component head, Component detail, float width) {
            this.head = head;
            this.detail = detail;
            // The head is wrapped once at construction, so its height is known before drawing.
            lines = MenuPaint.wrap(f_96547_, head, Math.max(10, Math.round(width / 0.65f)));
        }

        @Override
        public float height() {
            // At least one line high even when the head wraps to nothing.
            return lineHeight(0.65f) * Math.max(1, lines.size());
        }

        @Override
        public void draw(GuiGraphics g, Card card, float x, float y, float w, int mx, int my, int shiftX) {
            for (int i = 0; i < lines.size(); i++) {
                MenuPaint.text(g, f_96547_, lines.get(i), x, y + i * lineHeight(0.65f), 0xFFCDD4E4, false, 0.65f);
            }
            // The tooltip appears only when there is detail text and the card-local mouse is over
            // this row.
            if (detail.getString().isEmpty() || mx < x || mx > x + w
                || my < y - 1 || my > y + height() - 1) return;
            // The card's shift is added back to the mouse x so the tooltip lands where the cursor
            // is on screen.
            tooltip(g, mx + shiftX, my, head, List.of(detail), List.of(), 0xFFF5C850);
        }
    }

    private final class StoryCard extends Card {
        /**
         * True for the full dynamic story card, which may show a portrait; false for the reduced
         * waiting card.
         */
        private final boolean hero;

        StoryCard(boolean hero) {
            this.hero = hero;
        }

        @Override
        Component title() {
            return NowPageData.storyTitle(view.story().questKey(), true);
        }

        @Override
        ResourceLocation figureType() {
            // Only the full card supplies a portrait, and initPage only uses it when the card is
            // the lead.
            return hero ? NowPageData.figureOf(view, view.story().questKey()) : null;
        }

        @Override
        Component figureCaption() {
            return strength(view.story().questKey());
        }

        @Override
        void compose(float width) {
            MenuSnapshotS2CPacket s = view.story();
            StatsData data = view.data();
            // The reason string from NowPageData decides the chip, which buttons appear and which
            // extra lines are shown.
            String reason = NowPageData.menuReason(s, data);
            Quest quest = NowPageData.quest(s.questKey());

            // The waiting card shows the next quest's name, the story line and a link to the story
            // page, and nothing else.
            if (!hero) {
                // The waiting card: the next quest's name and the story line.
                if (quest != null) line(MenuPaint.tr("gui.dmzsparking.menu.now.next",
                    NowPageData.title(quest)), 0xFFECECEC, 0.75f, width);
                wrap(MenuPaint.lit(s.line()), 0xFFCDD4E4, 0.65f, width);
                page(NowPlan.Card.STORY_WAITING, FrameRules.Page.STORY,
                    "gui.dmzsparking.menu.now.button.open_story", SlantButton.Look.ACTION);
                return;
            }

            // The quest is the headline; the chip says its state.
            big(quest == null ? MenuPaint.lit(s.line()) : NowPageData.title(quest), width);
            // The chip sits on the quest headline, or on a row of its own if it does not fit
            // beside it.
            tag(NowPageData.storyTag(reason, s.leader()), NowPageData.tagColour(reason), width);

            // One line that says what this quest IS.
            if (!s.line().isEmpty()) wrap(MenuPaint.lit(s.line()), 0xFFCDD4E4, width);
            // The last notice the menu was given.
            if (!notice.isEmpty()) wrap(MenuPaint.lit(notice), 0xFFFFCD53, width);

            // A level-locked quest says so.
            if (data != null && s.requiredLevel() > data.getLevel()) {
                line(MenuPaint.tr("gui.dmzsparking.menu.now.level_gate",
                    s.requiredLevel(), data.getLevel()), 0xFFFF6054, 0.75f, width);
            }

            // A quest that has to be started (or is blocked from starting) by hand.
            boolean manualStart = "MANUAL_START".equals(reason) || "MANUAL_BLOCKED".equals(reason);

            // The current objective is shown only for a running quest or one that needs summoning
            // again.
            if (("ACTIVE".equals(reason) || "MANUAL_RESUMMON".equals(reason)) && data != null) {
                Component objective = NowPageData.objectiveLine(data.getPlayerQuestData(), s.questKey(), quest);
                if (objective != null) line(objective, 0xFFECECEC, width);
            }
            // Where it goes from here.
            if (quest != null) guide(s, quest, data, width);

            // How the fight looks: the odds when they can be read, else the recommended BP, else
            // saying there is nothing to compare against.
            if (s.canFace() || manualStart) {
                // Computed odds are used only when RecommendedPower says this quest is rated by
                // numbers and the server gave no recommended BP; otherwise the server's number is
                // rated against the player's BP, or the card says nothing can be compared.
                Prerequisites.Danger odds = RecommendedPower.byNumbers(OverhaulGate.loaded(), s.questKey())
                    && s.recommendedBP() <= 0
                    ? FightOdds.of(quest, s.questKey(), Minecraft.m_91087_().f_91074_) : null;
                if (odds != null) {
                    line(MenuPaint.tr("gui.dmzsparking.menu.now.danger", danger(odds)), dangerColour(odds), width);
                } else if (s.recommendedBP() > 0 && data != null) {
                    Prerequisites.Danger rate = Prerequisites.rate(data.getBattlePower(), s.recommendedBP());
                    line(MenuPaint.tr("gui.dmzsparking.menu.now.power",
                        MenuPaint.number(s.recommendedBP()), MenuPaint.number(data.getBattlePower()), danger(rate)),
                        dangerColour(rate), width);
                } else {
                    line(MenuPaint.tr("gui.dmzsparking.menu.now.power_unknown"), 0xFFCDD4E4, width);
                }
            }

            // The place and direction row follows a small gap only when the server reports a
            // target.
            if (s.hasTarget()) {
                space(GAP);
                rows.add(new WhereRow(s));
            }

            // ---- Buttons ------------------------------------------------------------------------

            if (skipAsked) {
                wrap(MenuPaint.tr("gui.dmzsparking.menu.now.skip.question"), 0xFFFFCD53, 0.65f, width);
                presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.skip_confirm"),
                    SlantButton.Look.PRIMARY, () -> {
                        skipAsked = false;
                        MenuClientState.ask(MenuRequestC2SPacket.Action.SKIP);
                    }));
                presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.back"),
                    SlantButton.Look.ACTION, () -> {
                        skipAsked = false;
                        rebuildWidgetsWithoutTransition();
                    }));
                return;
            }

            // The else-if chain shows at most one main press, in priority: resume talk, face the
            // opponent, skip, manual start, summon again.
            if ("TALK_PAUSED".equals(reason)) {
                presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.continue"),
                    SlantButton.Look.PRIMARY, () -> MenuClientState.ask(MenuRequestC2SPacket.Action.CONTINUE_TALK)));
            } else if (s.canFace()) {
                // Level-gated: the press still asks the server, but looks dead.
                Component who = s.name().getString().isEmpty()
                    ? MenuPaint.tr("gui.dmzsparking.menu.now.button.face_plain")
                    : MenuPaint.tr("gui.dmzsparking.menu.now.button.face", MenuPaint.inFont(s.name()));
                // The level gate only changes the look to DEAD; the press still sends FACE to the
                // server.
                boolean gated = data != null && s.requiredLevel() > data.getLevel();
                presses.add(new Press(who, gated ? SlantButton.Look.DEAD : SlantButton.Look.PRIMARY,
                    () -> MenuClientState.ask(MenuRequestC2SPacket.Action.FACE)));
            } else if (s.canSkip()) {
                presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.skip"),
                    SlantButton.Look.PRIMARY, () -> {
                        skipAsked = true;
                        rebuildWidgetsWithoutTransition();
                    }));
            } else if (manualStart) {
                // Both cases still send the start request; a blocked one only looks dead.
                presses.add(new Press(NowPageData.startLabel(s.questKey()),
                    "MANUAL_START".equals(reason) ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD,
                    () -> MenuClientState.ask(MenuRequestC2SPacket.Action.START_QUEST)));
            } else if ("MANUAL_RESUMMON".equals(reason)) {
                presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.summon_again"),
                    SlantButton.Look.PRIMARY, () -> MenuClientState.ask(MenuRequestC2SPacket.Action.SUMMON_AGAIN)));
            }

            // The track toggle is left out whenever the main press is resume, start or summon
            // again.
            if (s.hasTarget() && !"TALK_PAUSED".equals(reason)
                && !manualStart && !"MANUAL_RESUMMON".equals(reason)) {
                presses.add(trackPress(s.trackerOn()));
            }
            // Every full story card outside the skip confirmation ends with a link to the story
            // page.
            page(NowPlan.Card.STORY, FrameRules.Page.STORY,
                "gui.dmzsparking.menu.now.button.open_story", SlantButton.Look.ACTION);
        }

        /**
         * The walkthrough for the quest ahead, from QuestGuide: chapter lines, where it happens,
         * what to do, the quest after it and the remaining guide lines.
         */
        private void guide(MenuSnapshotS2CPacket s, Quest quest, StatsData data, float width) {
            String key = s.questKey();
            PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
            // A quest counts as started once accepted or completed.
            boolean started = pqd != null && (pqd.isQuestAccepted(key) || pqd.isQuestCompleted(key));

            // Said once, before the story's first quest has been taken.
            if (!started && QuestGuide.storyStart(key, NowPageData.mandatory(), NowPageData::clientQuestKeys)) {
                wrap(MenuPaint.tr("gui.dmzsparking.menu.now.guide.begins"), 0xFFFFCD53, width);
            }

            // Chapter headings first; only lines with a translation are shown.
            List<String> lines = QuestGuide.lines(key, NowPageData.mandatory(),
                NowPageData::clientQuestKeys);
            for (String line : lines) {
                if (line.contains(".chapter.") && I18n.m_118936_(line)) {
                    wrap(MenuPaint.tr(line), 0xFFFFCD53, width);
                }
            }

            // WHERE this quest takes place.
            wrap(MenuPaint.tr("gui.dmzsparking.menu.now.guide.where",
                NowPageData.whereOf(QuestGuide.places(quest.getStartRequirements(),
                    quest.getObjectives()), s.hasTarget())), 0xFFCDD4E4, width);

            // The quest's objectives, joined into one line.
            MutableComponent done = Component.m_237119_();
            // Objectives with an empty description are skipped, and the rest are joined with "; ";
            // with none left no line is added.
            for (QuestObjective objective : quest.getObjectives()) {
                Component said = QuestTextFormatter.describeObjective(objective);
                if (said.getString().isEmpty()) continue;
                if (!done.getString().isEmpty()) done.m_130946_("; ");
                done.m_7220_(said);
            }
            if (!done.getString().isEmpty()) {
                wrap(MenuPaint.tr("gui.dmzsparking.menu.now.guide.done", done), 0xFFCDD4E4, width);
            }

            // The quest after this one in story order; when it is not known the line names none.
            String next = QuestGuide.next(key, SagaOrder.STORY, NowPageData::clientQuestKeys);
            Quest after = NowPageData.quest(next);
            // The quest AFTER this one.
            wrap(MenuPaint.tr("gui.dmzsparking.menu.now.guide.next",
                after == null ? MenuPaint.tr("gui.dmzsparking.menu.now.guide.next_none")
                    : NowPageData.title(after)), 0xFFCDD4E4, width);

            // The remaining guide lines.
            for (String line : lines) {
                if (!line.contains(".chapter.") && I18n.m_118936_(line)) {
                    wrap(MenuPaint.tr(line), 0xFFFFCD53, width);
                    // A bridge line also says where the next quest is.
                    if (after != null && line.contains(".bridge.") && !line.endsWith(".saiyan_saga")) {
                        wrap(MenuPaint.tr("gui.dmzsparking.menu.now.guide.bridge_where",
                            NowPageData.whereOf(QuestGuide.places(after.getStartRequirements(),
                                after.getObjectives()), false)), 0xFFCDD4E4, width);
                    }
                }
            }
        }
    }

    private static Component danger(Prerequisites.Danger d) {
        // A null rating shows "?"; others use the lower-case enum name in the translation key.
        return d == null ? MenuPaint.lit("?")
            : MenuPaint.tr("gui.dmzsparking.menu.episodes.danger." + d.name().toLowerCase(Locale.ROOT));
    }

    private static int dangerColour(Prerequisites.Danger d) {
        // A null rating uses the same neutral colour as plain text lines.
        if (d == null) return 0xFFCDD4E4;
        return switch (d) {
            case READY -> 0xFF76DE5C;
            case RISKY -> 0xFFFFCD53;
            case DANGEROUS -> 0xFFFF6054;
        };
    }

    /** Under the figure: its battle power, readable once the scouter quest is done. */
    private Component strength(String key) {
        Quest quest = NowPageData.quest(key);
        // Quests that are not fights have no caption under the portrait.
        if (!NowPageData.fights(quest)) return null;
        Minecraft mc = Minecraft.m_91087_();
        long power = figure.battlePower();
        // With the overhaul loaded there is no number to show here.
        if (OverhaulGate.loaded()) return MenuPaint.tr("gui.dmzsparking.menu.now.figure.bp", "?");
        // The number is shown only with a local player, a non-negative power from the figure and
        // the scouter unlock completed; otherwise the caption shows "???".
        boolean read = mc.f_91074_ != null && power >= 0
            && QuestUnlocks.isCompleted(mc.f_91074_, "bulma_scouter_calibration");
        return MenuPaint.tr("gui.dmzsparking.menu.now.figure.bp",
            read ? BattlePowerText.of(power) : "???");
    }

    private static Press trackPress(boolean on) {
        // While tracking, the press reads "tracking" and turns it off; otherwise it reads "track"
        // and turns it on.
        return on
            ? new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.tracking"), SlantButton.Look.PRIMARY,
            () -> MenuClientState.ask(MenuRequestC2SPacket.Action.TRACK_OFF))
            : new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.track"), SlantButton.Look.ACTION,
            () -> MenuClientState.ask(MenuRequestC2SPacket.Action.TRACK_ON));
    }

    private final class ClassicCard extends Card {
        @Override
        Component title() {
            return NowPageData.storyTitle(view.classicQuest(), false);
        }

        @Override
        ResourceLocation figureType() {
            return NowPageData.figureOf(view, view.classicQuest());
        }

        @Override
        Component figureCaption() {
            return strength(view.classicQuest());
        }

        @Override
        void compose(float width) {
            String key = view.classicQuest();
            Quest quest = NowPageData.quest(key);
            big(NowPageData.title(quest), width);

            StatsData data = view.data();
            // The quest counts as running once accepted; a running quest shows its objective, an
            // unaccepted one the start hint.
            PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
            boolean running = pqd != null && pqd.isQuestAccepted(key);
            tag(MenuPaint.tr(running ? "gui.dmzsparking.menu.now.tag.active"
                    : "gui.dmzsparking.menu.now.tag.ready"),
                running ? 0xFFEE781E : 0xFF76DE5C, width);

            if (running) {
                Component objective = NowPageData.objectiveLine(pqd, key, quest);
                if (objective != null) line(objective, 0xFFECECEC, width);
            } else {
                wrap(MenuPaint.tr("gui.dmzsparking.menu.now.classic.start"), 0xFFCDD4E4, width);
            }
            // What it is about, in up to three lines.
            if (quest != null) {
                Component about = NowPageData.description(quest);
                if (about != null && !about.getString().isBlank()) {
                    // Past three lines the text is cut with "...", and the cut line keeps the full
                    // description for its tooltip.
                    List<FormattedCharSequence> lines = MenuPaint.wrap(f_96547_, about,
                        Math.round((width - PAD * 2) / TEXT));
                    for (int i = 0; i < lines.size() && i < 3; i++) {
                        // When more than three lines exist, the third gets "..." appended and is
                        // remembered with the full description for its tooltip. Example: five
                        // lines show lines one to three, the third ending in "...".
                        FormattedCharSequence line = i == 2 && lines.size() > 3
                            ? CutTooltip.remember(FormattedCharSequence.m_13696_(lines.get(i),
                                MenuPaint.lit("...").m_7532_()), about)
                            : lines.get(i);
                        rows.add(new TextRow(line, 0xFFCDD4E4, TEXT));
                    }
                }
                wrap(MenuPaint.tr("gui.dmzsparking.menu.now.guide.where",
                    NowPageData.whereOf(QuestGuide.places(quest.getStartRequirements(),
                        quest.getObjectives()), false)), 0xFFCDD4E4, width);
            }
            page(NowPlan.Card.STORY, FrameRules.Page.STORY,
                "gui.dmzsparking.menu.now.button.open_sagas", SlantButton.Look.PRIMARY);
        }
    }

    private final class PrologueCard extends Card {
        @Override
        Component title() {
            return MenuPaint.tr("gui.dmzsparking.menu.now.prologue");
        }

        // The prologue's headline always uses the bright colour, a little smaller than the usual lead.
        @Override
        void big(Component text, float width) {
            // Replaces Card.big so the prologue headline stays bright even when the card is not
            // the lead.
            rows.add(new BigRow(text, 0xFFF5C850, lead ? 1.4f : 1.2f, width));
        }

        @Override
        void compose(float width) {
            StatsData data = view.data();
            Component race = data == null ? MenuPaint.lit("?")
                : MenuPaint.tr("race.dragonminez." + data.getCharacter().getRaceName());
            big(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.name", race), width);
            // The prologue is running only when the server reports "ACTIVE"; otherwise the wait
            // key picks the chip text and the body.
            boolean running = "ACTIVE".equals(view.story().prologue());
            String wait = NowPageData.prologueWait(view.story().prologue());
            tag(MenuPaint.tr(running ? "gui.dmzsparking.menu.now.tag.active"
                    : "gui.dmzsparking.menu.now.tag." + wait),
                running ? 0xFFEE781E : "coming".equals(wait) ? 0xFF969EB0 : 0xFFF5C850, width);

            if (running) {
                // The tracker's current target, when there is one.
                TrackerTargetS2CPacket guide = StoryTrackerHud.current();
                // A tracker target with a place is shown as "place: name"; only without one does
                // the card offer the difficulty choice.
                if (guide != null && !guide.place().getString().isEmpty()) {
                    wrap(guide.place().m_6881_().m_7220_(MenuPaint.lit(": ")).m_7220_(guide.name()),
                        0xFFECECEC, 0.75f, width);
                } else {
                    // Otherwise, while no difficulty is chosen, offer to choose it here.
                    if (data != null && !data.getPlayerQuestData().isDifficultyChosen()) {
                        wrap(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.difficulty"), 0xFFECECEC, width);
                        presses.add(new Press(
                            MenuPaint.tr("gui.dmzsparking.menu.now.button.choose").m_7220_(MenuPaint.lit("  >")),
                            SlantButton.Look.PRIMARY, () -> DifficultyScreen.open(NowPage.this)));
                    }
                }
                wrap(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.running"), 0xFFCDD4E4, width);
                // The last notice the menu was given.
                if (!notice.isEmpty()) wrap(MenuPaint.lit(notice), 0xFFFFCD53, 0.65f, width);

                // Skipping the prologue: offered when the server says so, confirmed before it is sent.
                String offer = view.story().prologueSkip();
                boolean ready = "READY".equals(offer);
                // The confirmation needs both the earlier press and a READY offer; if the offer is
                // no longer READY the flag is cleared below and the normal view returns.
                if (prologueSkipAsked && ready) {
                    wrap(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.skip.title"), 0xFFFFCD53, 0.75f, width);
                    wrap(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.skip.lose"), 0xFFCDD4E4, 0.6f, width);
                    wrap(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.skip.after"), 0xFFCDD4E4, 0.6f, width);
                    presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.skip_prologue_confirm"),
                        SlantButton.Look.PRIMARY, () -> {
                            prologueSkipAsked = false;
                            MenuClientState.ask(MenuRequestC2SPacket.Action.SKIP_PROLOGUE);
                        }));
                    presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.back"),
                        SlantButton.Look.ACTION, () -> {
                            prologueSkipAsked = false;
                            rebuildWidgetsWithoutTransition();
                        }));
                    return;
                }
                prologueSkipAsked = false;
                // An empty offer means no skip line and no button.
                if (!offer.isEmpty()) {
                    wrap(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.skip.stuck"), 0xFFCDD4E4, width);
                    // When the skip is held back, say why, and leave the button dead.
                    if (!ready) wrap(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.skip.held."
                        + offer.toLowerCase(Locale.ROOT)), 0xFFFF6054, 0.6f, width);
                    // The held case keeps the button but as DEAD; ready is captured at compose
                    // time, so a press on it does nothing.
                    presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.skip_prologue"),
                        ready ? SlantButton.Look.ACTION : SlantButton.Look.DEAD, () -> {
                            if (ready) {
                                prologueSkipAsked = true;
                                rebuildWidgetsWithoutTransition();
                            }
                        }));
                }
            } else if (!"coming".equals(wait)) {
                // Any wait other than "coming" gets its own line from NowPageData; "coming" gets
                // the general waiting text.
                wrap(NowPageData.prologueWaitLine(view.story().prologue()), 0xFFECECEC, 0.75f, width);
            } else {
                wrap(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.waiting"), 0xFFCDD4E4, 0.6f, width);
                wrap(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.meanwhile"), 0xFFCDD4E4, 0.6f, width);
            }
            // Training and masters stay one click away.
            page(NowPlan.Card.PROLOGUE, FrameRules.Page.MINIGAMES,
                "gui.dmzsparking.menu.now.button.training", SlantButton.Look.ACTION);
            page(NowPlan.Card.PROLOGUE, FrameRules.Page.MASTERS,
                "gui.dmzsparking.menu.now.button.masters", SlantButton.Look.ACTION);
        }
    }

    /** Asks for the story difficulty. */
    private final class DifficultyCard extends Card {
        @Override
        Component title() {
            return MenuPaint.tr("gui.dmzsparking.menu.now.story");
        }

        @Override
        void compose(float width) {
            rows.add(new BigRow(MenuPaint.tr("gui.dmzsparking.menu.now.difficulty.name"),
                lead ? 0xFFF5C850 : 0xFFECECEC, 1.1f, width));
            wrap(MenuPaint.tr("gui.dmzsparking.menu.now.difficulty.text"), 0xFFCDD4E4, 0.6f, width);
            // A null old page skips the reach check, and opens is always true, so the choose press
            // is always present.
            link(NowPlan.Card.DIFFICULTY, null, true,
                () -> new DifficultyScreen(NowPage.this),
                "gui.dmzsparking.menu.now.button.choose", SlantButton.Look.PRIMARY);
        }
    }

    private final class InviteCard extends Card {
        @Override
        Component title() {
            return MenuPaint.tr("gui.dmzsparking.menu.now.invite");
        }

        @Override
        void compose(float width) {
            PlayerQuestData.PartyInviteData invite = view.data() == null ? null
                : view.data().getPlayerQuestData().getPendingPartyInviteData();
            // With no pending invite the name shows as "?" and no time line is added.
            String who = invite == null ? "?" : invite.getInviterName();
            rows.add(new BigRow(MenuPaint.tr("gui.dmzsparking.menu.now.invite.name", who),
                lead ? 0xFFF5C850 : 0xFFECECEC, 1.2f, width));
            wrap(MenuPaint.tr("gui.dmzsparking.menu.now.invite.text"), 0xFFCDD4E4, 0.6f, width);
            // The invite expires - say so, or the player answers a dead question and then asks why
            // "nothing happened".
            if (invite != null) {
                // Seconds left, truncated and never negative, and only refreshed when the card is
                // composed again. Example: 30 500 ms left gives 30.
                long left = Math.max(0, (invite.getExpiresAtMs() - System.currentTimeMillis()) / 1000L);
                line(MenuPaint.tr("gui.dmzsparking.menu.now.invite.left", left), 0xFFFFCD53, width);
            }
            sagaTree(NowPlan.Card.INVITE, "gui.dmzsparking.menu.now.button.answer",
                SlantButton.Look.PRIMARY);
        }
    }

    private final class ArenaCard extends Card {
        @Override
        Component title() {
            return MenuPaint.tr("gui.dmzsparking.menu.now.arena");
        }

        @Override
        void compose(float width) {
            StatusS2CPacket status = view.arena();
            TournamentView t = status.tournament();
            // The arena state in words; a queue that is still pairing says so instead of its place.
            Component what = switch (status.state()) {
                case "LOBBY" -> MenuPaint.tr("gui.dmzsparking.menu.now.arena.lobby");
                case "QUEUED" -> ArenaPageRules.pairingInLine(status)
                    ? MenuPaint.tr("gui.dmzsparking.menu.now.arena.pairing")
                    : MenuPaint.tr("gui.dmzsparking.menu.now.arena.queued", status.position());
                case "FIGHTING" -> MenuPaint.tr("gui.dmzsparking.menu.now.arena.fighting");
                default -> t == null ? MenuPaint.tr("gui.dmzsparking.menu.now.arena.signed_up")
                    : MenuPaint.tr("gui.dmzsparking.menu.now.tournament.phase."
                        + t.phase().toLowerCase(Locale.ROOT));
            };
            line(what, 0xFFECECEC, 0.75f, width);

            // The outcome of the last exit request is shown here, where the player tried to leave;
            // the confirm only stands while the exit it asked about is still the one on offer.
            if (!exitNotice.isEmpty()) wrap(MenuPaint.lit(exitNotice), 0xFFFFCD53, 0.6f, width);
            ArenaPageRules.Act exit = ArenaPageRules.oneExit(status);
            // A stale request is ignored when the exit on offer has changed or gone, but exitAsked
            // stays set.
            if (exitAsked != null && exitAsked == exit) {
                wrap(MenuPaint.tr("gui.dmzsparking.menu.now.arena.ask." + exit.name().toLowerCase(Locale.ROOT)),
                    0xFFFFCD53, 0.65f, width);
                presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.confirm"),
                    SlantButton.Look.PRIMARY, () -> {
                        exitAsked = null;
                        // Remember the status it was sent from: if nothing has changed five seconds
                        // later, signature() says so.
                        exitSentAt = System.currentTimeMillis();
                        // The status saved here is what signature() compares against five seconds
                        // later.
                        exitSentFrom = view.arena();
                        V2Network.sendToServer(ArenaPageRules.packetOf(exit));
                        rebuildWidgetsWithoutTransition();
                    }));
                presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.back"),
                    SlantButton.Look.ACTION, () -> {
                        exitAsked = null;
                        rebuildWidgetsWithoutTransition();
                    }));
                return;
            }

            // Locating the arena.
            MenuSnapshotS2CPacket s = view.story();
            // While the server is still locating, the press reads "locating" but sends the same
            // request again.
            if (s.locatingArena()) {
                presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.locating"),
                    SlantButton.Look.PRIMARY, () -> MenuClientState.ask(MenuRequestC2SPacket.Action.LOCATE_ARENA)));
            } else {
                // An unknown arena still sends the request; the button only looks dead.
                presses.add(new Press(
                    MenuPaint.tr(s.arenaKnown() ? "gui.dmzsparking.menu.now.button.locate"
                        : "gui.dmzsparking.menu.now.button.locate_unknown"),
                    s.arenaKnown() ? SlantButton.Look.ACTION : SlantButton.Look.DEAD,
                    () -> MenuClientState.ask(MenuRequestC2SPacket.Action.LOCATE_ARENA)));
            }
            // Leaving is confirmed first.
            if (exit != null) {
                presses.add(new Press(
                    MenuPaint.tr("gui.dmzsparking.menu.now.button.exit." + exit.name().toLowerCase(Locale.ROOT)),
                    SlantButton.Look.ACTION, () -> {
                        exitAsked = exit;
                        // The old answer is not the new question.
                        exitNotice = "";
                        rebuildWidgetsWithoutTransition();
                    }));
            }
        }
    }

    /** Ways to get stronger: stats, training and skills. */
    private final class StrongerCard extends Card {
        StrongerCard() {
            // Equal cells for the three links; a page that cannot be opened leaves its cell out.
            cells = true; // Stats | Training | Skills
        }

        @Override
        Component title() {
            return MenuPaint.tr("gui.dmzsparking.menu.now.stronger");
        }

        @Override
        void compose(float width) {
            StatsData data = view.data();
            int gap = view.facts().levelGap();
            // A positive level gap names the story opponent when the snapshot has a name.
            if (gap > 0) {
                Component who = view.story().name();
                line(who.getString().isEmpty()
                    ? MenuPaint.tr("gui.dmzsparking.menu.now.stronger.levels_plain", gap)
                    : MenuPaint.tr("gui.dmzsparking.menu.now.stronger.levels", gap, MenuPaint.inFont(who)),
                    0xFFECECEC, 0.75f, width);
            }
            // Unspent attribute points take priority; the training-point line is shown only when
            // there are none and a stat can be raised.
            if (data != null && data.getPendingAttributePoints() > 0) {
                line(MenuPaint.tr("gui.dmzsparking.menu.now.stronger.points", data.getPendingAttributePoints()),
                    0xFFCDD4E4, 0.65f, width);
            } else if (view.facts().canRaiseStat() && data != null) {
                line(MenuPaint.tr("gui.dmzsparking.menu.now.stronger.tp",
                    MenuPaint.number(data.getResources().getTrainingPoints())), 0xFFCDD4E4, 0.65f, width);
            }
            line(MenuPaint.tr("gui.dmzsparking.menu.now.stronger.training"), 0xFFCDD4E4, 0.65f, width);
            page(NowPlan.Card.GET_STRONGER, FrameRules.Page.STATS,
                "gui.dmzsparking.menu.now.button.stats", SlantButton.Look.ACTION);
            page(NowPlan.Card.GET_STRONGER, FrameRules.Page.MINIGAMES,
                "gui.dmzsparking.menu.now.button.training", SlantButton.Look.ACTION);
            page(NowPlan.Card.GET_STRONGER, FrameRules.Page.SKILLS,
                "gui.dmzsparking.menu.now.button.skills", SlantButton.Look.ACTION);
        }
    }

    private final class SideCard extends Card {
        @Override
        Component title() {
            return MenuPaint.tr("gui.dmzsparking.menu.now.side");
        }

        @Override
        void compose(float width) {
            SideQuestsPage.Summary side = view.side();
            // Rewards waiting to be claimed come first.
            if (side.claimable() > 0) {
                line(MenuPaint.tr("gui.dmzsparking.menu.now.side.claim", side.claimable()),
                    0xFF76DE5C, 0.75f, width);
            }
            // The lead quest: its title and its progress.
            if (side.leadTitle() != null && !side.leadTitle().getString().isEmpty()) {
                rows.add(new LeadRow(MenuPaint.inFont(side.leadTitle()), side.leadProgress()));
            }
            if (side.available() > 0) {
                // WHO gives them, before you walk anywhere.
                List<Component> givers = side.givers();
                Component more;
                // Without a giver list the plain count line is used; otherwise the givers' names
                // are joined into it.
                if (givers == null || givers.isEmpty()) {
                    more = MenuPaint.tr("gui.dmzsparking.menu.now.side.more_plain", side.available());
                } else {
                    List<Component> names = new ArrayList<>();
                    for (Component giver : givers) names.add(MenuPaint.inFont(giver));
                    more = MenuPaint.tr("gui.dmzsparking.menu.now.side.more", side.available(),
                        PlateKit.join(names));
                }
                line(more, 0xFFCDD4E4, 0.65f, width);
            }
            page(NowPlan.Card.SIDE_QUESTS, FrameRules.Page.SIDE_QUESTS,
                "gui.dmzsparking.menu.now.button.side", SlantButton.Look.ACTION);
        }
    }

    private final class AroundCard extends Card {
        @Override
        Component title() {
            return MenuPaint.tr("gui.dmzsparking.menu.now.around");
        }

        @Override
        void compose(float width) {
            TournamentView t = view.arena().tournament();
            // NowPlan.aroundYou decides which facts appear and their order; each becomes one
            // AroundRow with hover detail.
            for (NowPlan.Line fact : NowPlan.aroundYou(view.facts())) {
                switch (fact) {
                    // Exactly one open lobby uses the singular text.
                    case LOBBIES -> rows.add(new AroundRow(view.facts().openLobbies() == 1
                        ? MenuPaint.tr("gui.dmzsparking.menu.now.around.lobby")
                        : MenuPaint.tr("gui.dmzsparking.menu.now.around.lobbies", view.facts().openLobbies()),
                        MenuPaint.tr("gui.dmzsparking.menu.now.around.lobbies_detail"), width));
                    // The sign-up detail counts humans and CPUs against the places; without a
                    // tournament view it is empty and no tooltip shows.
                    case TOURNAMENT_SIGNUP -> rows.add(new AroundRow(
                        MenuPaint.tr("gui.dmzsparking.menu.now.around.signup"),
                        t == null ? MenuPaint.lit("") : MenuPaint.tr("gui.dmzsparking.menu.now.around.signup_detail",
                            t.humans() + t.cpus(), t.places()), width));
                    case TOURNAMENT_RUNNING -> rows.add(new AroundRow(
                        MenuPaint.tr("gui.dmzsparking.menu.now.around.running"),
                        t == null || t.note().isEmpty() ? MenuPaint.lit("") : MenuPaint.lit(t.note()), width));
                    // The party count is one more than the listed names.
                    case PARTY_ONLINE -> rows.add(new AroundRow(
                        MenuPaint.tr("gui.dmzsparking.menu.now.around.party", String.join(", ", view.online())),
                        MenuPaint.tr("gui.dmzsparking.menu.now.around.party_detail", view.online().size() + 1), width));
                }
            }
        }
    }
}
