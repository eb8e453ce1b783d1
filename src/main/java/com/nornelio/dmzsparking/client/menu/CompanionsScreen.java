package com.nornelio.dmzsparking.client.menu;

import com.nornelio.dmzsparking.client.CompanionClientState;
import com.nornelio.dmzsparking.client.CompanionHudLine;
import com.nornelio.dmzsparking.companion.CompanionView;
import com.nornelio.dmzsparking.menu.AlliesTravelRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * The companions page: a list of known companions and, for the chosen one, a detail panel with
 * the orders the viewer may give their own companions.
 */
public final class CompanionsScreen extends SparkingScreen {
    private static final int THIRD_ROW = 70; // third action row: Dismiss
    private static final int ORDER_ROW = 90;   // TRAIN / SPAR / MEDITATE above Dismiss
    private static final int FIGHT_ROW = 110;  // fight behaviour above the orders
    private static final int FOCUS_ROW = 130;  // focus above fight behaviour
    private static final int MENTOR_ROW = 150;  // mentoring above focus
    private static final String[] MENTORING = {"ALLOW", "DENY"};
    /** Orders offered as buttons; pressing the active one sends "stop". */
    private static final String[] ORDERS = {"TRAIN", "SPAR", "MEDITATE"};
    /** Fight behaviours offered as buttons. */
    private static final String[] FIGHT_MODES = {"HELP_ALWAYS", "WHEN_HIT", "STAY_OUT"};
    /** Body focus options. */
    private static final String[] FOCUSES =
            {"BALANCED", "STRENGTH", "KI", "SPEED"};

    private MastersScreen.Layout layout;
    private int chosen;
    private int scroll; // first visible list row; mouse wheel moves it
    private int detailScroll; // wrapped detail lines are variable height, so they need their own wheel
    private int detailMax; // furthest the detail wheel may go, fixed when the panel last paints
    private boolean detailOpen; // below the work-page breakpoint the two panes become screens

    /**
     * The pending order: the state the companion should reach, or "!" followed by the state it
     * should leave. Null when nothing is outstanding.
     */
    private String expected;
    private Predicate<CompanionView.Entry> until;
    private long sentAt;
    /** Set when a sent order went unanswered in time. */
    private boolean refused;
    private String askedFor; // the person the order was sent for

    public CompanionsScreen() {
        super(SparkingMenu.Page.COMPANIONS);
    }

    public static boolean available() {
        return !CompanionClientState.entries().isEmpty();
    }

    /** Everyone this client was told about, not just the viewer's own. */
    private static List<CompanionView.Entry> entries() {
        return CompanionClientState.entries();
    }

    private static Component name(CompanionView.Entry one) {
        return one.name().isEmpty() ? MenuPaint.tr("chat.dmzsparking.companion.unnamed") : MenuPaint.lit(one.name());
    }

    @Override
    protected Object signature() {
        // A fresh copy of the entries goes into the key, so any change to any companion, the
        // selection, the list scroll, the open pane or the order state gives a different key.
        List<Object> key = new ArrayList<>(entries()); // the snapshot evolves under the player's feet
        key.add(chosen);
        key.add(scroll);
        key.add(detailOpen);
        // Only whether an order is in flight counts, not its timestamp, so a new send and a later
        // resend look the same.
        key.add(sentAt > 0);
        key.add(refused);
        return key;
    }

    @Override
    protected void initPage() {
        layout = new MastersScreen.Layout(getUiWidth(), getUiHeight(), page().area());
        List<CompanionView.Entry> all = entries();
        // With no entries this gives -1 and then 0, so chosen never goes negative. The empty list
        // is caught further down before any entry is read.
        chosen = Math.max(0, Math.min(chosen, all.size() - 1));

        if (!layout.wide && detailOpen) {
            left(layout.backButton(
                    MenuPaint.tr("gui.dmzsparking.menu.companions.back"),
                    () -> {
                        detailOpen = false;
                        rebuildWidgetsWithoutTransition();
                    }));
        } else {
            int rows = layout.rows();
            // If there are fewer entries than rows, the upper bound is negative and scroll becomes
            // 0. For example, 12 entries in 8 rows allow a scroll of 0 to 4.
            scroll = Math.max(0, Math.min(scroll, all.size() - rows));
            for (int i = 0; i < rows && scroll + i < all.size(); i++) {
                CompanionView.Entry one = all.get(scroll + i);
                // A copy is needed because i keeps changing, and the lambda must capture the row's
                // own index.
                int index = scroll + i;
                // Rows start at y 62 and repeat every 20 px. Each is 17 px tall, which leaves a 3
                // px gap.
                left(new MastersScreen.Layout.Row(layout.listX(), 62 + i * 20, layout.listW(), 17,
                        name(one),
                        MenuPaint.tr("gui.dmzsparking.companions.state." + one.state()),
                        CompanionHudLine.colour(one.state()), index == chosen,
                        () -> choose(index)));
            }
        }
        if (all.isEmpty() || !(layout.wide || detailOpen)) {
            return;
        }

        CompanionView.Entry one = all.get(chosen);
        if (!one.mine()) {
            return; // somebody else's companion: informative, not answerable
        }

        // Buttons are placed by their distance from the panel's bottom edge.
        if (sentAt > 0) {
            // An order is still in flight.
            place(layout.action(MenuPaint.tr("gui.dmzsparking.menu.companions.asking"),
                    SlantButton.Look.DEAD, () -> {}, 30));
            // No other order is offered while one is pending, so at most one is ever outstanding.
            return;
        }
        boolean out = one.state().equals("knocked_out");
        if (one.state().equals("folgt")) {
            place(layout.action(
                    MenuPaint.tr(one.near() ? "gui.dmzsparking.menu.companions.wait"
                            : "gui.dmzsparking.menu.companions.wait_far"),
                    one.near() ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD,
                    one.near() ? () -> send("wait", "wartet") : () -> {}, 30));
        } else if (!one.state().equals("zuhause") && !out) {
            // A knocked-out companion is not offered Follow.
            place(layout.action(
                    MenuPaint.tr("gui.dmzsparking.menu.companions.follow"),
                    SlantButton.Look.PRIMARY, () -> send("follow", null), 30));
        }
        if (!one.state().equals("zuhause")) {
            // Offered whenever the companion is not already home.
            place(layout.action(
                    MenuPaint.tr("gui.dmzsparking.menu.companions.home"),
                    SlantButton.Look.ACTION, () -> send("home", "zuhause"), 50));
        }
        place(layout.action(
                MenuPaint.tr("gui.dmzsparking.menu.companions.dismiss"),
                SlantButton.Look.ACTION, this::dismiss, THIRD_ROW));
        // Orders are only offered while the companion is following.
        if (one.state().equals("folgt")) {
            for (int i = 0; i < ORDERS.length; i++) {
                String o = ORDERS[i];
                boolean on = o.equals(one.order());
                place(cell(MenuPaint.tr("gui.dmzsparking.menu.companions.order."
                                + o.toLowerCase(Locale.ROOT)),
                        on ? SlantButton.Look.PRIMARY
                                : (one.near() ? SlantButton.Look.ACTION : SlantButton.Look.DEAD),
                        on ? () -> choose("stop", e -> "NONE".equals(e.order()))
                           : (one.near()
                                ? () -> choose(o.toLowerCase(Locale.ROOT),
                                        e -> o.equals(e.order()))
                                : () -> {}),
                        ORDER_ROW, i, ORDERS.length));
            }
        }
        for (int i = 0; i < FIGHT_MODES.length; i++) {
            String m = FIGHT_MODES[i];
            place(cell(MenuPaint.tr("gui.dmzsparking.menu.companions.fight."
                            + m.toLowerCase(Locale.ROOT)),
                    m.equals(one.fight()) ? SlantButton.Look.PRIMARY : SlantButton.Look.ACTION,
                    m.equals(one.fight()) ? () -> {}
                            : () -> choose("fight " + m, e -> m.equals(e.fight())),
                    FIGHT_ROW, i, FIGHT_MODES.length));
        }
        // An empty focus hides both the buttons and the matching text in detail().
        if (!one.focus().isEmpty()) {
            for (int i = 0; i < FOCUSES.length; i++) {
                String f = FOCUSES[i];
                place(cell(MenuPaint.tr("gui.dmzsparking.menu.companions.focus."
                                + f.toLowerCase(Locale.ROOT) + ".short"),
                        f.equals(one.focus()) ? SlantButton.Look.PRIMARY : SlantButton.Look.ACTION,
                        f.equals(one.focus()) ? () -> {}
                                : () -> choose("focus " + f, e -> f.equals(e.focus())),
                        FOCUS_ROW, i, FOCUSES.length));
            }
        }
        if (!one.mentoring().isEmpty()) {
            for (int i = 0; i < MENTORING.length; i++) {
                String m = MENTORING[i];
                place(cell(MenuPaint.tr("gui.dmzsparking.menu.companions.mentoring."
                                + m.toLowerCase(Locale.ROOT)),
                        m.equals(one.mentoring()) ? SlantButton.Look.PRIMARY : SlantButton.Look.ACTION,
                        m.equals(one.mentoring()) ? () -> {}
                                : () -> choose("mentoring " + m, e -> m.equals(e.mentoring())),
                        MENTOR_ROW, i, MENTORING.length));
            }
        }
    }

    /** One of several equal cells across the panel, {@code fromBottom} above its bottom edge. */
    private SlantButton cell(Component label, SlantButton.Look look, Runnable press,
            int fromBottom, int index, int of) {
        // Cells share the panel width minus 12 px on each side and keep 4 px between them. With
        // panelW 200 and three cells, w = (176 - 8) / 3 = 56 and the cells start 60 px apart.
        // Integer division can leave up to of-1 px unused on the right.
        int all = layout.panelW() - 24;
        int w = (all - (of - 1) * 4) / of;
        int x = layout.panelX() + 12 + index * (w + 4);
        return new SlantButton(x, layout.panelY() + layout.panelH() - fromBottom, w, 16,
                4.0F, label, look, null, press).centred();
    }

    /** Sends an order and waits until the companion's snapshot satisfies {@code shown}. */
    private void choose(String command, Predicate<CompanionView.Entry> shown) {
        // send() sets expected to "!" plus the current state. until is assigned afterwards and
        // overrides it, because answered() checks until first.
        send(command, null);
        until = shown;
    }

    private static int foot(CompanionView.Entry one) {
        // This returns the highest action row present, so the detail text stops above it. For the
        // viewer's own companion the fight row is always shown, so FIGHT_ROW is the minimum.
        // Mentoring returns MENTOR_ROW even when focus is empty.
        return !one.mentoring().isEmpty() ? MENTOR_ROW
                : one.focus().isEmpty() ? FIGHT_ROW : FOCUS_ROW;
    }

    /** Wide layouts put the actions in the right pane, narrow ones in the left. */
    private void place(SlantButton button) {
        if (layout.wide) {
            right(button);
        } else {
            left(button);
        }
    }

    private void choose(int index) {
        chosen = index;
        // A fresh sheet opens at the top, not part-way down the previous one.
        detailScroll = 0;   // a fresh sheet opens at the top, not part-way down the last one
        refused = false;   // and without the last one's refusal on it
        if (!layout.wide) {
            detailOpen = true;   // below the breakpoint the sheet is a destination, not an aside
        }
        rebuildWidgetsWithoutTransition();
    }

    /** Send a companion order and start expecting it.
     *
     * @param until the state the companion should reach once the order has been obeyed, or
     *              {@code null} to wait for any change from its current state
     */
    private void send(String command, String until) {
        // Inside send, the name until refers to the String parameter, not the predicate field.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        CompanionView.Entry mine = chosenMine();
        if (mine == null) {
            return;
        }
        player.f_108617_.m_246623_(
                "dmzsparking companion " + command + " " + CompanionView.quoted(mine.person()));
        // The person name is kept rather than the index, because rows can reorder before the
        // answer arrives.
        askedFor = mine.person();
        expected = until != null ? until : "!" + mine.state();
        // A positive sentAt is the in-flight flag, and zero means nothing is pending.
        sentAt = System.currentTimeMillis();
        refused = false;
        rebuildWidgetsWithoutTransition();
    }

    /** Dismiss the chosen companion, named by its person. No order is awaited afterwards. */
    private void dismiss() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        CompanionView.Entry mine = chosenMine();
        if (mine == null) {
            return;
        }
        // Dismiss leaves sentAt untouched, so it never shows the asking button and can never be
        // marked refused.
        player.f_108617_.m_246623_(
                "dmzsparking companion dismiss person " + CompanionView.quoted(mine.person()));
    }

    /** The chosen entry if it is the viewer's own and has a person name, otherwise null. */
    private CompanionView.Entry chosenMine() {
        List<CompanionView.Entry> all = entries();
        CompanionView.Entry one = chosen >= 0 && chosen < all.size() ? all.get(chosen) : null;
        return one != null && one.mine() && !one.person().isEmpty() ? one : null;
    }

    /** The viewer's own companion with this person name, found by name because rows move. */
    private static CompanionView.Entry mineNamed(String person) {
        for (CompanionView.Entry one : entries()) {
            if (one.mine() && one.person().equals(person)) {
                return one;
            }
        }
        return null;
    }

    /** Whether the snapshot now shows what the pending order was waiting for. */
    private boolean answered(CompanionView.Entry mine) {
        if (mine != null && until != null) {
            return until.test(mine);
        }
        if (mine != null && expected != null) {
            return expected.startsWith("!")
                    ? !mine.state().equals(expected.substring(1))
                    : mine.state().equals(expected);
        }
        // A companion that disappears while awaited ends the wait as answered, not as refused.
        return true; // companion gone or nothing outstanding
    }

    @Override
    protected void tickPage() {
        if (sentAt <= 0) {
            return;
        }
        // An answer is checked before the deadline, so a change that arrives on the deadline tick
        // still counts as obeyed.
        if (answered(mineNamed(askedFor))) {
            sentAt = 0;
            expected = null;
            until = null;
        } else if (AlliesTravelRules.unanswered(sentAt, System.currentTimeMillis())) {
            sentAt = 0;
            expected = null;
            until = null;
            // Clearing sentAt changes the signature, which brings the normal buttons back. The
            // refusal line then stays until another companion is chosen or a new order is sent.
            refused = true; // no answer in time
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The panes are painted in UI space, so the mouse is converted before hit tests.
        if (layout != null) {
            double x = toUiX(mouseX);
            double y = toUiY(mouseY);
            // This condition matches the one initPage uses to show the list, so the wheel only
            // acts on a visible pane.
            if ((layout.wide || !detailOpen) && layout.overList(x, y)) {
                // signum turns any wheel delta into exactly one row, including fractional trackpad
                // deltas. The lower clamp wins when there are fewer entries than rows.
                int next = Math.max(0, Math.min(entries().size() - layout.rows(),
                        scroll - (int) Math.signum(delta)));
                if (next != scroll) {
                    scroll = next;
                    // The page is rebuilt only when the scroll really moved, because the rows are
                    // widgets built in initPage.
                    rebuildWidgetsWithoutTransition();
                }
                return true;
            }
            if ((layout.wide || detailOpen) && layout.overPanel(x, y)) {
                // The detail pane moves 18 px per notch without a rebuild, since it is painted
                // each frame. It is clamped to detailMax from the last paint.
                detailScroll = Math.max(0, Math.min(detailMax,
                        detailScroll - (int) Math.signum(delta) * 18));
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    protected void renderPage(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (layout == null) {
            // This covers a paint that happens before initPage has built the layout.
            layout = new MastersScreen.Layout(getUiWidth(), getUiHeight(), page().area());
        }
        List<CompanionView.Entry> all = entries();
        float top = topOffset(partialTick);
        float left = leftOffset(partialTick);
        float right = rightOffset(partialTick);
        layout.band(g, f_96547_, MenuPaint.tr("gui.dmzsparking.menu.companions.title"),
                page(), top);
        if (layout.wide || !detailOpen) {
            layout.caption(g, f_96547_,
                    MenuPaint.tr("gui.dmzsparking.menu.companions.caption"), null, left);
            layout.scrollbar(g, scroll, layout.rows(), all.size(), left);
            if (all.isEmpty()) {
                MenuPaint.text(g, f_96547_, MenuPaint.tr("gui.dmzsparking.menu.companions.empty"),
                        layout.listX() + left, 62.0F, 0xFFCDD4E4, false);
            }
        }
        if (all.isEmpty() || !(layout.wide || detailOpen)) {
            return;
        }

        // The index is clamped again because the entries can shrink between initPage and this
        // paint.
        CompanionView.Entry one = all.get(Math.max(0, Math.min(chosen, all.size() - 1)));
        float dx = layout.wide ? right : left;
        layout.panel(g, f_96547_, name(one), dx);

        MastersScreen.Layout.chip(g, f_96547_, MenuPaint.tr("gui.dmzsparking.companions.state." + one.state()),
                layout.panelX() + 7 + dx, layout.panelY() + 29,
                CompanionHudLine.colour(one.state()));
        MastersScreen.Layout.Lines lines = new MastersScreen.Layout.Lines(f_96547_, layout.panelW() - 14);
        detail(lines, one);
        float bodyTop = layout.panelY() + 48;
        // For the viewer's own companion, the text ends 6 px above the highest button row. When
        // the fight row is the highest, that is 116 px above the bottom. Other companions have no
        // buttons and only keep a 12 px margin.
        float bodyBottom = layout.panelY() + layout.panelH()
                - (one.mine() ? foot(one) + 6 : 12);
        // The result is stored for the wheel handler, because the wrapped height is only known
        // once the lines are laid out.
        detailMax = Math.max(0, lines.height() - Math.round(bodyBottom - bodyTop));
        detailScroll = Math.min(detailScroll, detailMax);
        lines.draw(g, f_96547_, layout.panelX() + 7 + dx, bodyTop, bodyBottom, detailScroll,
                layout.panelX() + layout.panelW() - 10 + dx);
    }

    /** Lines under the chip: owner, state, power and health, and for the viewer's own companion
     * how each command works. */
    private void detail(MastersScreen.Layout.Lines lines, CompanionView.Entry one) {
        if (!one.mine()) {
            lines.title(MenuPaint.tr("gui.dmzsparking.menu.companions.owner"));
            lines.wrap(MenuPaint.lit(one.owner()), 0xFFECECEC, true);
        }
        lines.title(MenuPaint.tr("gui.dmzsparking.menu.companions.now"));
        lines.wrap(MenuPaint.tr("chat.dmzsparking.companion.mode." + one.state()),
                CompanionHudLine.colour(one.state()), true);
        lines.title(MenuPaint.tr("gui.dmzsparking.menu.companions.power"));
        lines.wrap(MenuPaint.lit(one.power()), 0xFFF5C850, true);
        lines.title(MenuPaint.tr("gui.dmzsparking.menu.companions.health"));
        // A negative health means there is no body. Otherwise it is a fraction shown as a
        // percentage, so 0.456 is shown as "46 %".
        lines.wrap(one.health() < 0
                ? MenuPaint.tr("gui.dmzsparking.menu.companions.no_body")
                : MenuPaint.lit(Math.round(one.health() * 100) + " %"), 0xFFCDD4E4, false);

        if (one.mine()) {
            lines.gap();
            lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.companions.how." + one.state()),
                    0xFF969EB0, false);
            if (!"NONE".equals(one.order())) {
                // The current order, if any.
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.companions.doing."
                                + one.order().toLowerCase(Locale.ROOT)),
                        0xFFF5C850, false);
            }
            lines.title(MenuPaint.tr("gui.dmzsparking.menu.companions.fight"));
            lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.companions.fight."
                    + one.fight().toLowerCase(Locale.ROOT) + ".how"), 0xFF969EB0, false);
            if (!one.focus().isEmpty()) {
                lines.title(MenuPaint.tr("gui.dmzsparking.menu.companions.focus"));
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.companions.focus.how"),
                        0xFF969EB0, false);
            }
            if (!one.mentoring().isEmpty()) {
                lines.title(MenuPaint.tr("gui.dmzsparking.menu.companions.mentoring"));
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.companions.mentoring.how"),
                        0xFF969EB0, false);
            }
        }
        if (refused && one.person().equals(askedFor)) {
            lines.gap();
            lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.companions.refused"), 0xFFFF6054, true);
        }
    }
}
