package com.nornelio.dmzsparking.client.menu;

import com.nornelio.dmzsparking.fighter.FighterConfig;
import com.nornelio.dmzsparking.fighter.LivingWorldView;
import com.nornelio.dmzsparking.menu.AlliesTravelRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The people of the world, with the configuration of the system itself behind it.
 */
public final class LivingWorldScreen extends SparkingScreen {
    /**
     * Static, so the last answers outlive the screen; asked is per instance, so each new screen
     * asks again.
     */
    private static LivingWorldView.ListPacket list;
    private static LivingWorldView.CardPacket card;
    private static LivingWorldView.DetailPacket detail;
    /**
     * Counts answers of every kind; see tickPage for how a sent change reads it.
     */
    private static int version;

    /**
     * Stores the server's answer and counts it, so the screen notices the change.
     */
    public static void received(final LivingWorldView.ListPacket packet) {
        list = packet; version++;
    }

    /**
     * Stores the server's answer and counts it, so the screen notices the change.
     */
    public static void received(final LivingWorldView.CardPacket packet) {
        card = packet; version++;
    }

    /**
     * Stores the server's answer and counts it, so the screen notices the change.
     */
    public static void received(final LivingWorldView.DetailPacket packet) {
        detail = packet; version++;
    }

    /**
     * The most recently received list of people.
     */
    public static LivingWorldView.ListPacket lastList() {
        return list;
    }

    /**
     * The most recently received per-person profile card.
     */
    public static LivingWorldView.CardPacket lastCard() {
        return card;
    }

    /**
     * The most recently received detail packet.
     */
    public static LivingWorldView.DetailPacket lastDetail() {
        return detail;
    }

    /**
     * Number of packets the server has answered; the screen rebuilds whenever this changes.
     */
    public static int answers() {
        return version;
    }

    /**
     * Drops the cached {@link #detail} packet so it is asked for again.
     */
    public static void forgetDetail() {
        detail = null;
    }

    private final PersonFigure figure = new PersonFigure();
    private MastersScreen.Layout layout;

    /** The dial sheet replaces the people on the left side instead of opening a window over the world it tunes. */
    private boolean settings;

    private int planet;
    /** 0 all, 1 near you, 2 stronger, 3 canon. */
    private int filter;
    private int chosen, scroll, detailScroll;
    private int detailMax;
    private boolean detailOpen;
    private long sentAt;
    private boolean unanswered;
    /** Gradient of a hovered choice. */
    private static final int HOT_TOP = 0xF02A3252;
    private static final int HOT_BOTTOM = 0xF0141A2E;

    private long nudgedAt;
    /** The list is asked for once, when the page first opens. */
    private boolean asked;
    /** The number field, built once and repositioned on every rebuild. */
    private EditBox field;

    private SlantButton setButton;
    private int fieldFor = -1;
    private String fieldBase = "";

    /** The slider's track and the band that takes clicks on it. */
    private record Track(float left, float right, float y, float top, float bottom) {
        boolean over(final double x, final double y) {
            // 4 px of slack on each end lets a handle at either end be grabbed; the band is
            // half-open at the bottom.
            return x >= left - 4 && x <= right + 4 && y >= top && y < bottom;
        }
    }

    public LivingWorldScreen() {
        super(SparkingMenu.Page.LIVING_WORLD);
    }

    /**
     * Living World is always reachable.
     */
    public static boolean available() {
        return true;
    }

    @Override
    protected void m_7856_() {
        /* Fetched when the page first opens, not when it earns a rebuild: a rebuild lands before any
         * answer, and an answer is itself a signature change. */
        if (!asked) {
            asked = true;
            // A detail kept from an earlier opening is dropped, so the panel waits for a fresh
            // one.
            detail = null;
            // The list is request 0 with an empty key and value. This screen also sends 1 with a
            // person's key, 2 with a dial's path and value, and 3 with a person's key.
            LivingWorldView.ask(0, "", "");
        }
        super.m_7856_();
    }

    @Override
    protected Object signature() {
        // Only the fact that a request is in flight counts, not its timestamp, so each send
        // rebuilds once. detailScroll is left out because panel scrolling is read at render time
        // and needs no rebuild.
        return List.of(version, settings, planet, filter, chosen, scroll, detailOpen,
                sentAt > 0, unanswered, choicesOpen);
    }

    private static List<String> worlds() {
        final List<String> out = new ArrayList<>();
        // Index 0 is always present, so planet 0 means every planet and worlds() is never empty.
        out.add(""); // filed under no planet at all: the whole world
        if (list != null) {
            for (final LivingWorldView.Row r : list.rows()) {
                if (!out.contains(r.world())) {
                    out.add(r.world());
                }
            }
        }
        return out;
    }

    private List<LivingWorldView.Row> people() {
        final List<LivingWorldView.Row> out = new ArrayList<>();
        if (list == null) {
            return out;
        }
        /* One planet at a time; the empty entry stands for every planet. */
        final List<String> worlds = worlds();
        // A new list can hold fewer planets than the stored index; with 2 planets (3 entries) and
        // planet 3, index 2 is used.
        final String world = worlds.get(Math.min(planet, worlds.size() - 1));
        // Rows come out grouped in the enum's declaration order of Group. Within a group they keep
        // the server's order.
        for (final LivingWorldView.Group g : LivingWorldView.Group.values()) {
            for (final LivingWorldView.Row r : list.rows()) {
                if (r.group() == g && (world.isEmpty() || world.equals(r.world())) && shown(r, filter)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    /**
     * {@code true} when {@code r} should appear under the given {@code filter} tab.
     *
     * <p>The filter button cycles four tabs: all / near you / stronger / canon.
     * Canon rows only appear under the canon tab.
     */
    public static boolean shown(final LivingWorldView.Row r, final int filter) {
        // The canon tab keeps any row with a canon entry, whatever its group. Every other tab
        // hides the CANON group.
        if (filter == 3) {
            return !r.canon().isEmpty();
        }
        if (r.group() == LivingWorldView.Group.CANON) {
            return false;
        }
        // A filter value outside 0 to 3 shows nothing.
        return filter == 0
                || filter == 1 && r.near()
                || filter == 2 && r.stronger();
    }

    private int size() {
        return settings ? FighterConfig.DIALS.size() : people().size();
    }

    private static Component worldName(final String world) {
        if (world.isEmpty()) {
            return MenuPaint.tr("gui.dmzsparking.living_world.planet.all");
        }
        // Without a colon indexOf gives -1, so the whole string is used; "ns:earth" gives "earth".
        final String path = world.substring(world.indexOf(':') + 1);
        return Component.m_264568_("gui.dmzsparking.living_world.planet." + path, path);
    }

    private static int colour(final LivingWorldView.Group g) {
        return switch (g) {
            case COMPANION -> 0xFF6EE8FF;
            case RIVAL -> 0xFFEE781E;
            case KNOWN -> 0xFFCDD4E4;
            case FALLEN -> 0xFF969EB0;
            case CANON -> 0xFFF5C850;
        };
    }

    private static Component dialName(final FighterConfig.Dial d) {
        return MenuPaint.tr("gui.dmzsparking.living_world.dial." + d.path());
    }

    /** The server's answer laid over the default: what the dial is set to in this world. */
    private static String dialValue(final int index) {
        // Dial answers line up with FighterConfig.DIALS by index. A missing list or a shorter
        // answer shows "?".
        return list != null && index < list.dials().size() ? list.dials().get(index) : "?";
    }

    /** The dial's value as the player reads it. */
    private static Component shownValue(final FighterConfig.Dial d, final String value) {
        return switch (d.kind()) {
            case SWITCH -> MenuPaint.tr("true".equals(value)
                    ? "gui.dmzsparking.living_world.on" : "gui.dmzsparking.living_world.off");
            case NUMBER -> MenuPaint.lit(value);
            case CHOICE -> Component.m_264568_(
                    "gui.dmzsparking.living_world.choice." + value.toLowerCase(Locale.ROOT), value);
        };
    }

    @Override
    protected void initPage() {
        layout = new MastersScreen.Layout(getUiWidth(), getUiHeight(), page().area());
        setButton = null;
        final int total = size();
        chosen = Math.max(0, Math.min(chosen, total - 1));
        if (!layout.wide && detailOpen) {
            left(layout.backButton(MenuPaint.tr("gui.dmzsparking.living_world.back"), () -> {
                detailOpen = false;
                rebuildWidgetsWithoutTransition();
            }));
        } else {
            final int rows = layout.rows();
            // Clamped to 0 when there are fewer entries than rows.
            scroll = Math.max(0, Math.min(scroll, total - rows));
            /* Snapshot once: people() builds a fresh list on each call. */
            final List<LivingWorldView.Row> people = settings ? List.of() : people();
            for (int i = 0; i < rows && scroll + i < total; i++) {
                final int index = scroll + i;
                final Component name;
                final Component value;
                final int tint;
                if (settings) {
                    final FighterConfig.Dial d = FighterConfig.DIALS.get(index);
                    name = dialName(d);
                    value = shownValue(d, dialValue(index));
                    tint = 0xFFF5C850;
                } else {
                    final LivingWorldView.Row r = people.get(index);
                    name = MenuPaint.lit(r.name());
                    value = filter == 3
                            ? MenuPaint.tr("gui.dmzsparking.living_world.canon." + r.canon())
                            : MenuPaint.tr("gui.dmzsparking.living_world.group."
                                    + r.group().name().toLowerCase(Locale.ROOT));
                    tint = colour(r.group());
                }
                left(new MastersScreen.Layout.Row(layout.listX(), 62 + i * 20, layout.listW(), 17,
                        name, value, tint, index == chosen, () -> choose(index)));
            }
        }
        /* In narrow mode the panel is the left column, so its buttons are the left column's buttons. */
        if (layout.wide || detailOpen) {
            // While a change is in flight the panel holds only the dead "asking" button, so no
            // second change can be sent.
            if (sentAt > 0) {
                place(layout.action(MenuPaint.tr("gui.dmzsparking.living_world.asking"),
                        SlantButton.Look.DEAD, () -> {}, 30));
                return;
            }
            if (settings) {
                settingButtons();
            } else {
                if (total > 0 && people().get(chosen).group() != LivingWorldView.Group.CANON) {
                    final LivingWorldView.Row r = people().get(chosen);
                    final boolean loaded = card != null && card.key().equals(r.key());
                    place(layout.action(MenuPaint.tr("gui.dmzsparking.living_world.profile"),
                            loaded ? SlantButton.Look.DEAD : SlantButton.Look.PRIMARY,
                            loaded ? (() -> {}) : () -> {
                                LivingWorldView.ask(1, r.key(), "");
                                detailScroll = 0;
                            }, 30));
                }
                // worlds() always holds the "all" entry, so the planet button appears only with
                // two or more real planets.
                if (worlds().size() > 2) {
                    place(layout.action(MenuPaint.tr("gui.dmzsparking.living_world.planet",
                                    worldName(worlds().get(Math.min(planet, worlds().size() - 1)))),
                            SlantButton.Look.ACTION, () -> {
                                // The cycle passes through index 0, "all planets".
                                planet = (planet + 1) % worlds().size();
                                chosen = 0;
                                scroll = 0;
                                rebuildWidgetsWithoutTransition();
                            }, 50));
                }
            }
            if (!settings) {
                place(layout.action(MenuPaint.tr("gui.dmzsparking.living_world.filter",
                                MenuPaint.tr("gui.dmzsparking.living_world.filter." + filter)),
                        SlantButton.Look.ACTION, () -> {
                            filter = (filter + 1) % 4;
                            chosen = 0;
                            scroll = 0;
                            rebuildWidgetsWithoutTransition();
                        }, list != null && list.operator() ? 90 : 70));
            }
            /* The dials are for operators only. */
            if (list != null && list.operator() && !choicesOpen) {
                place(layout.action(MenuPaint.tr(settings
                                ? "gui.dmzsparking.living_world.people"
                                : "gui.dmzsparking.living_world.settings"),
                        SlantButton.Look.ACTION, () -> {
                            /* Send a pending nudge before the page switches away from it. */
                            settle();
                            settings = !settings;
                            chosen = 0;
                            scroll = 0;
                            detailScroll = 0;
                            rebuildWidgetsWithoutTransition();
                        }, 70));
            }
        }
    }

    /** One button per thing you can do to the setting on your cursor. */
    private void settingButtons() {
        final FighterConfig.Dial d = liveDial();
        if (d == null) {
            return;
        }
        final String now = dialValue(chosen);
        switch (d.kind()) {
            // An unknown value ("?") counts as off, so the button sends "true".
            case SWITCH -> place(layout.action(MenuPaint.tr("true".equals(now)
                            ? "gui.dmzsparking.living_world.turn_off"
                            : "gui.dmzsparking.living_world.turn_on"),
                    SlantButton.Look.PRIMARY, () -> send(d, "true".equals(now) ? "false" : "true"), 30));
            case NUMBER -> {
                /* One row: the number you can write and the button that keeps it. */
                final int x = controlX();
                final int y = footY(30);
                final int w = controlW();
                // Built once and kept across rebuilds, so its text and focus survive them.
                if (field == null) {
                    field = new EditBox(f_96547_, x, y, w, 10, dialName(d));
                    field.m_94199_(6);
                    field.m_94182_(false);
                    field.m_94202_(0xFFECECEC);
                    // Empty text and a lone "-" pass, so a number can be typed a character at a
                    // time. Whether the text is taken is decided by FighterConfig.typed.
                    field.m_94153_(text -> text.matches("-?\\d*"));
                }
                // Text is reset only when the cursor moves to another dial or the server's value
                // changes, so a rebuild during typing keeps what was typed.
                if (fieldFor != chosen || !now.equals(fieldBase)) {
                    field.m_94144_(now);
                    fieldFor = chosen;
                    fieldBase = now;
                    nudgedAt = 0;
                }
                field.m_252865_(x + 7);
                field.m_253211_(y + 6);
                // Leaves room for the 52-wide Set button and margins on the right.
                field.m_93674_(w - 52 - 18);
                field.m_93666_(dialName(d));
                place(field);
                // The 52 here matches SET_W, which overField and renderNumber use for the same
                // button.
                setButton = new SlantButton(x + w - 52, y, 52, 20, 6,
                        MenuPaint.tr("gui.dmzsparking.living_world.set"),
                        SlantButton.Look.DEAD, null, () -> commit(d)).centred();
                setButton.look(changed(d) ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD);
                place(setButton);
            }
            default -> { /* choices are drawn and clicked on the panel itself */ }
        }
    }

    /** The dial under the cursor, while it can be changed: for an operator, with no request in flight. */
    private FighterConfig.Dial liveDial() {
        // Returns null when not on settings, with no list, for a non-operator, while a change is
        // in flight, with the cursor past the dials, or in narrow mode with the panel closed.
        // Every input handler goes through this, so the controls are inert in those states.
        if (!settings || list == null || !list.operator() || sentAt > 0 || chosen >= FighterConfig.DIALS.size()
                || layout == null || !layout.wide && !detailOpen) {
            return null;
        }
        return FighterConfig.DIALS.get(chosen);
    }

    private int controlX() {
        return layout.panelX() + 12;
    }

    private int controlW() {
        return layout.panelW() - 24;
    }

    /** Controls sit at the foot of the panel, recomputed identically by init/tick/render/input. */
    private int footY(final int fromBottom) {
        return layout.panelY() + layout.panelH() - fromBottom;
    }

    /** The slide the panel is under — the input has to find the panel where it is drawn. */
    private int shift(final float partialTick) {
        return layout.wide ? rightOffset(partialTick) : leftOffset(partialTick);
    }

    /** {@code null} until the field holds something the server would take. */
    private Integer draft(final FighterConfig.Dial d) {
        // Also null when the field still belongs to another dial.
        return field != null && fieldFor == chosen ? FighterConfig.typed(d, field.m_94155_()) : null;
    }

    private boolean changed(final FighterConfig.Dial d) {
        final Integer v = draft(d);
        // Compares the number's own text with the server's string, so text that reads as the held
        // number is not a change.
        return v != null && !Integer.toString(v).equals(dialValue(chosen));
    }

    private void commit(final FighterConfig.Dial d) {
        // Cleared even when nothing is sent, so the timer never fires twice for one nudge.
        nudgedAt = 0;
        final Integer v = draft(d);
        if (v != null && changed(d)) {
            send(d, Integer.toString(v));
        }
    }

    private void nudge(final FighterConfig.Dial d, final int by) {
        final Integer from = draft(d);
        // Counts from the typed number, else the server's, else the dial's minimum. It is then
        // clamped to [min, max]; with min 0 and max 10, nudging 10 up stays at 10.
        final int base = from != null ? from
                : FighterConfig.typed(d, dialValue(chosen)) != null
                        ? FighterConfig.typed(d, dialValue(chosen)) : d.min();
        field.m_94144_(Integer.toString(Math.max(d.min(), Math.min(d.max(), base + by))));
        // A nudge is not sent at once: tickPage commits it after 600 ms without another nudge.
        nudgedAt = System.currentTimeMillis();
    }

    /** Width of the set button beside the number field. */
    private static final int SET_W = 52;
    /** Height of one row in the choice list. */
    private static final int CHOICE_ROW = 11;
    private boolean choicesOpen;
    private int choiceScroll;

    /** The slider track above the number field. */
    private Track track(final FighterConfig.Dial d) {
        final int top = footY(50);
        // The track runs between the minimum and maximum labels, 7 px clear of each. Its line sits
        // at top + 8 in a 16-high band.
        return new Track(controlX() + f_96547_.m_92895_(Integer.toString(d.min())) + 7,
                controlX() + controlW() - f_96547_.m_92895_(Integer.toString(d.max())) - 7,
                top + 8f, top, top + 16);
    }

    private void slideTo(final FighterConfig.Dial d, final double x) {
        final Track t = track(d);
        field.m_94144_(Integer.toString(FighterConfig.along(d,
                (x - t.left()) / (t.right() - t.left()))));
        // A slide is committed on release, not by the nudge timer.
        nudgedAt = 0;
    }

    private boolean dragging;

    private static final long NUDGE_SETTLES_MS = 600;

    /** What the choice rows occupy — just above the box and the button that keep it. */
    private record Choices(float x, float y, float w, int rows) {}

    private Choices choices(final FighterConfig.Dial d) {
        final float bottom = footY(30) - 2;
        // Rows that fit between panelY + 26 and the box, less 6 of padding. With 72 px between
        // them, (72 - 6) / 11 = 6 rows. At least one row is kept even when none fits.
        final int fit = (int) ((bottom - (layout.panelY() + 26) - 6) / CHOICE_ROW);
        final int rows = Math.max(1, Math.min(d.names().size(), fit));
        return new Choices(controlX(), bottom - rows * CHOICE_ROW - 6, controlW(), rows);
    }

    private int choiceAt(final FighterConfig.Dial d, final double x, final double y) {
        final Choices c = choices(d);
        final float top = c.y() + 3;
        if (x < c.x() || x > c.x() + c.w() || y < top || y >= top + c.rows() * CHOICE_ROW) {
            return -1;
        }
        final int index = choiceScroll + (int) Math.floor((y - top) / CHOICE_ROW);
        // Positions past the last name return -1.
        return index < d.names().size() ? index : -1;
    }

    /** The button sits against the right edge; the box is what shows the answer. */
    private boolean overField(final double x, final double y) {
        final int top = footY(30);
        // Stops short of the Set button, so clicks on the button are not taken as clicks on the
        // field.
        return x >= controlX() && x <= controlX() + controlW() - SET_W - 4
                && y >= top && y < top + 20;
    }

    /** Over the slab the choice reads from, closed — where a click means "show me". */
    private boolean overBox(final double x, final double y) {
        final int top = footY(30);
        return x >= controlX() && x <= controlX() + controlW()
                && y >= top && y < top + 20;
    }

    private void send(final FighterConfig.Dial d, final String value) {
        LivingWorldView.ask(2, d.path(), value);
        // Nonzero sentAt marks the change as in flight until tickPage sees an answer or a timeout.
        sentAt = System.currentTimeMillis();
        unanswered = false;
        rebuildWidgetsWithoutTransition();
    }

    /** Controls catch the eye, so they ride in whichever column is on top. */
    private void place(final AbstractWidget button) {
        if (layout.wide) {
            right(button);
        } else {
            left(button);
        }
    }

    private void choose(final int index) {
        // Settle before moving the cursor: liveDial reads chosen, so a pending nudge has to be
        // sent while chosen still points at the dial it was made on.
        settle();
        choicesOpen = false;
        chosen = index;
        detailScroll = 0;
        if (!layout.wide) {
            detailOpen = true;
        }
        rebuildWidgetsWithoutTransition();
    }

    /** The answer count last seen, to tell when a sent change has been answered. */
    private int answeredAt = -1;

    /** Sends a nudged number that has not been committed yet. */
    private void settle() {
        final FighterConfig.Dial d = liveDial();
        if (nudgedAt > 0 && d != null && d.kind() == FighterConfig.Kind.NUMBER) {
            commit(d);
        }
        nudgedAt = 0;
    }

    @Override
    public void m_7861_() {
        // A pending nudge is sent first, while liveDial can still see the dial.
        settle();
        figure.close();
        super.m_7861_();
    }

    /** Ticks the figure, asks for missing detail, and settles changes sent to the server. */
    @Override
    protected void tickPage() {
        figure.tick();
        askView();
        final FighterConfig.Dial live = liveDial();
        if (live != null && live.kind() == FighterConfig.Kind.NUMBER) {
            // Typing does not rebuild, so the Set button's look is refreshed here every tick
            // instead.
            if (nudgedAt > 0 && System.currentTimeMillis() - nudgedAt >= NUDGE_SETTLES_MS) {
                commit(live);
            } else if (setButton != null) {
                setButton.look(changed(live) ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD);
            }
        }
        if (sentAt <= 0) {
            // While nothing is in flight the count is tracked, so answers that came before a send
            // are not later taken as its reply.
            answeredAt = version;
            return;
        }
        // Any packet bumps version, not only the reply to the dial change, so a list, card or
        // detail arriving while a change is in flight also ends the wait.
        if (version != answeredAt) {
            sentAt = 0; // an answer: the rebuild points the dial at whatever was taken
            answeredAt = version;
        } else if (AlliesTravelRules.unanswered(sentAt, System.currentTimeMillis())) {
            sentAt = 0;
            unanswered = true;
        }
    }

    /** The row the panel is describing. */
    private LivingWorldView.Row shownRow() {
        if (settings || list == null) {
            return null;
        }
        final List<LivingWorldView.Row> people = people();
        return people.isEmpty() ? null : people.get(Math.min(chosen, people.size() - 1));
    }

    /** A detail that has not arrived is asked for again, a few times and not too often. */
    private static final long VIEW_RETRY_MS = 700;
    private static final int VIEW_TRIES = 3;

    private String viewAsked;
    private long viewAskedAt;
    private int viewTries;

    /** Asks for the detail of the shown person while it is missing. */
    private void askView() {
        final LivingWorldView.Row r = shownRow();
        if (r == null || r.group() == LivingWorldView.Group.CANON) {
            return;
        }
        // A detail for another person does not count; it is asked for again.
        if (detail != null && detail.key().equals(r.key())) {
            return;
        }
        final long now = System.currentTimeMillis();
        // A new person resets the try count.
        if (!r.key().equals(viewAsked)) {
            viewAsked = r.key();
            viewTries = 0;
        } else if (viewTries >= VIEW_TRIES || now - viewAskedAt < VIEW_RETRY_MS) {
            return;
        }
        viewTries++;
        viewAskedAt = now;
        LivingWorldView.ask(3, r.key(), "");
    }

    @Override
    public boolean m_6375_(final double mouseX, final double mouseY, final int button) {
        final FighterConfig.Dial d = liveDial();
        final double x = d == null ? 0 : toUiX(mouseX) - shift(0);
        final double y = toUiY(mouseY);
        /* An open list takes the click before anything behind it does: the row IS the answer, and
         * a click that lands on a dial behind it is a setting being changed by accident. */
        if (d != null && choicesOpen) {
            // An open list takes every click. Only a left click on a row picks it; anything else
            // just closes the list.
            final int row = button == 0 ? choiceAt(d, x, y) : -1;
            choicesOpen = false;
            // Picking the value already held sends nothing.
            if (row >= 0 && !d.names().get(row).equals(dialValue(chosen))) {
                send(d, d.names().get(row));
            } else {
                rebuildWidgetsWithoutTransition();
            }
            return true;
        }
        /* A click on the closed box opens the choice list around the current value. */
        if (d != null && button == 0 && d.kind() == FighterConfig.Kind.CHOICE && overBox(x, y)) {
            choicesOpen = true;
            // Opens one row above the current value so it shows second. With 10 names, 4 rows and
            // the value at index 7, this gives min(6, 6) = 6. An unknown value (index -1) clamps
            // to 0.
            choiceScroll = Math.max(0, Math.min(d.names().size() - choices(d).rows(),
                    d.names().indexOf(dialValue(chosen)) - 1));
            rebuildWidgetsWithoutTransition();
            return true;
        }
        if (d != null && button == 0 && d.kind() == FighterConfig.Kind.NUMBER
                && field != null && track(d).over(x, y)) {
            m_7522_(null);
            dragging = true;
            slideTo(d, x);
            return true;
        }
        if (field != null && field.m_93696_() && (d == null || !overField(x, y))) {
            m_7522_(null);
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(final double mouseX, final double mouseY, final int button,
                           final double dragX, final double dragY) {
        final FighterConfig.Dial d = liveDial();
        if (dragging && d != null && d.kind() == FighterConfig.Kind.NUMBER) {
            slideTo(d, toUiX(mouseX) - shift(0));
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(final double mouseX, final double mouseY, final int button) {
        // A release after a drag is swallowed even when the dial is no longer live.
        if (dragging) {
            dragging = false;
            final FighterConfig.Dial d = liveDial();
            if (d != null && d.kind() == FighterConfig.Kind.NUMBER) {
                commit(d); // let go where it is
            }
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(final int keyCode, final int scanCode, final int modifiers) {
        final FighterConfig.Dial d = liveDial();
        // 256 is GLFW Escape. With the list open it closes only the list.
        if (choicesOpen && keyCode == 256) {
            choicesOpen = false;
            rebuildWidgetsWithoutTransition();
            return true;
        }
        if (field != null && field.m_93696_()) {
            if (keyCode == 256) {
                // Escape restores the server value the field was last reset to.
                field.m_94144_(fieldBase);
                nudgedAt = 0;
                m_7522_(null);
            } else if (keyCode == 257 || keyCode == 335) {   // return / numpad enter
                // Enter with unacceptable text keeps focus and sends nothing.
                if (d != null && draft(d) != null) {
                    m_7522_(null);
                    commit(d);
                }
            } else if ((keyCode == 265 || keyCode == 264) && d != null) {
                // 265 and 264 are GLFW up and down.
                nudge(d, keyCode == 265 ? 1 : -1);
            } else {
                // Other keys are consumed here, so screen shortcuts do not fire while typing.
                field.m_7933_(keyCode, scanCode, modifiers);
            }
            return true;
        }
        // 263 and 262 are GLFW left and right. They nudge only while the field belongs to this
        // dial.
        if ((keyCode == 263 || keyCode == 262) && d != null
                && d.kind() == FighterConfig.Kind.NUMBER && field != null && fieldFor == chosen) {
            nudge(d, keyCode == 262 ? 1 : -1);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** Keeps the field focused across a rebuild while it is being typed in. */
    @Override
    protected void m_232761_() {
        // Focus is read before the rebuild replaces the widgets and restored only if the field was
        // placed again, which happens only on a number dial.
        final boolean typing = field != null && field.m_93696_();
        super.m_232761_();
        if (typing && m_6702_().contains(field)) {
            m_7522_(field);
        }
    }

    @Override
    public boolean m_6050_(final double mouseX, final double mouseY, final double delta) {
        final FighterConfig.Dial d = liveDial();
        if (d != null) {
            final double x = toUiX(mouseX) - shift(0);
            final double y = toUiY(mouseY);
            if (choicesOpen) {
                choiceScroll = Math.max(0, Math.min(d.names().size() - choices(d).rows(),
                        choiceScroll - (int) Math.signum(delta)));
                return true;
            }
            /* The track and the field are one surface: the wheel over either nudges the number. */
            if (d.kind() == FighterConfig.Kind.NUMBER && field != null && fieldFor == chosen
                    && (track(d).over(x, y) || overField(x, y))) {
                nudge(d, (int) Math.signum(delta));
                return true;
            }
        }
        /* The wheel scrolls whatever is under it: the list while it is on screen, else the panel. */
        if (layout != null) {
            final double x = toUiX(mouseX);
            final double y = toUiY(mouseY);
            if ((layout.wide || !detailOpen) && layout.overList(x, y)) {
                final int next = Math.max(0, Math.min(size() - layout.rows(),
                        scroll - (int) Math.signum(delta)));
                // A rebuild only when the list actually moves.
                if (next != scroll) {
                    scroll = next;
                    rebuildWidgetsWithoutTransition();
                }
                return true;
            }
            if ((layout.wide || detailOpen) && layout.overPanel(x, y)) {
                // The panel moves 18 px per notch, up to detailMax.
                detailScroll = Math.max(0, Math.min(detailMax,
                        detailScroll - (int) Math.signum(delta) * 18));
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private static final int FIGURE_W = 58;
    private static final int VALUE_STEP = 28;

    @Override
    protected void renderPage(final GuiGraphics g, final int mouseX, final int mouseY,
                              final float partialTick) {
        // Render can come before initPage has built the layout.
        if (layout == null) {
            layout = new MastersScreen.Layout(getUiWidth(), getUiHeight(), page().area());
        }
        final float top = topOffset(partialTick);
        final float left = leftOffset(partialTick);
        final float right = rightOffset(partialTick);
        final int total = size();
        layout.band(g, f_96547_, MenuPaint.tr(settings
                ? "gui.dmzsparking.living_world.settings_title"
                : "gui.dmzsparking.living_world.title"), page(), top);
        if (layout.wide || !detailOpen) {
            final Component caption = settings
                    ? MenuPaint.tr("gui.dmzsparking.living_world.settings_caption")
                    : MenuPaint.tr("gui.dmzsparking.living_world.caption",
                    worldName(worlds().get(Math.min(planet, worlds().size() - 1))));
            layout.caption(g, f_96547_, caption, settings ? null : MenuPaint.lit(Integer.toString(total)), left);
            layout.scrollbar(g, scroll, layout.rows(), total, left);
            if (total == 0) {
                MenuPaint.text(g, f_96547_, MenuPaint.tr(list == null
                                ? "gui.dmzsparking.living_world.loading" : "gui.dmzsparking.living_world.empty"),
                        layout.listX() + left, 62, 0xFFCDD4E4, false);
            }
        }
        /* Narrow mode without a row chosen has no panel on screen, and an empty list has nothing
         * to describe unless an operator may see the messages. */
        if (!layout.wide && !detailOpen || (total == 0 && (list == null || !list.operator()))) {
            return;
        }
        final float dx = layout.wide ? right : left;
        float bodyTop = layout.panelY() + 48;
        final MastersScreen.Layout.Lines lines = new MastersScreen.Layout.Lines(f_96547_, layout.panelW() - 14);
        if (settings) {
            figure.show(null);
            // Clamped so the sheet never reads past the last dial.
            final FighterConfig.Dial d = FighterConfig.DIALS.get(Math.min(chosen, FighterConfig.DIALS.size() - 1));
            layout.panel(g, f_96547_, dialName(d), dx);
            lines.title(MenuPaint.tr("gui.dmzsparking.living_world.value"));
            lines.wrap(shownValue(d, dialValue(chosen)), 0xFFF5C850, true);
            lines.gap();
            lines.wrap(MenuPaint.tr("gui.dmzsparking.living_world.dial." + d.path() + ".how"), 0xFF969EB0, false);
            if (d.kind() == FighterConfig.Kind.NUMBER) {
                lines.wrap(MenuPaint.tr("gui.dmzsparking.living_world.range", d.min(), d.max()), 0xFF969EB0, false);
                if (list != null && list.operator()) {
                    lines.wrap(MenuPaint.tr("gui.dmzsparking.living_world.number_how"), 0xFF969EB0, false);
                }
                // The warning shows only on a live dial whose typed text is not accepted.
                if (liveDial() == d && draft(d) == null) {
                    lines.gap();
                    lines.wrap(MenuPaint.tr("gui.dmzsparking.living_world.typed_wrong", d.min(), d.max()),
                            0xFFFF6054, true);
                }
            }
        } else if (total > 0) {
            final LivingWorldView.Row r = people().get(Math.min(chosen, total - 1));
            layout.panel(g, f_96547_, MenuPaint.lit(r.name()), dx);
            /* Only a detail that belongs to this row is shown. */
            final LivingWorldView.DetailPacket view = detail != null && detail.key().equals(r.key()) ? detail : null;
            figure.show(view);
            if (view != null) {
                bodyTop = renderView(g, r, view, lines, dx);
            } else if (r.group() == LivingWorldView.Group.CANON) {
                MastersScreen.Layout.chip(g, f_96547_, MenuPaint.tr("gui.dmzsparking.living_world.canon." + r.canon()),
                        layout.panelX() + 7 + dx, layout.panelY() + 29, colour(r.group()));
                lines.title(MenuPaint.tr("gui.dmzsparking.living_world.group.canon"));
                lines.wrap(r.line(), 0xFFCDD4E4, false);
            } else {
                MastersScreen.Layout.chip(g, f_96547_, MenuPaint.tr("gui.dmzsparking.living_world.group."
                        + r.group().name().toLowerCase(Locale.ROOT)), layout.panelX() + 7 + dx, layout.panelY() + 29, colour(r.group()));
                lines.title(MenuPaint.tr("gui.dmzsparking.living_world.power"));
                lines.wrap(MenuPaint.lit(r.power()), 0xFFF5C850, true);
                lines.title(MenuPaint.tr("gui.dmzsparking.living_world.standing"));
                lines.wrap(MenuPaint.tr("gui.dmzsparking.fighter.stage." + r.stage())
                        .m_130946_(" (" + r.value() + ")"), 0xFFCDD4E4, false);
                if (!r.rivalry().isEmpty()) {
                    lines.title(MenuPaint.tr("gui.dmzsparking.living_world.record"));
                    lines.wrap(MenuPaint.lit(r.rivalry().replace(":", " : ")), 0xFFEE781E, true);
                }
                lines.title(MenuPaint.tr(r.group() == LivingWorldView.Group.FALLEN
                        ? "gui.dmzsparking.living_world.fell" : "gui.dmzsparking.living_world.where"));
                lines.wrap(r.line(), 0xFFCDD4E4, false);
            }
            // titles runs parallel to lines: entry i says whether line i is a heading.
            if (card != null && card.key().equals(r.key())) {
                for (int i = 0; i < card.lines().size(); i++) {
                    if (card.titles().get(i)) {
                        lines.title(card.lines().get(i));
                    } else {
                        lines.wrap(card.lines().get(i), 0xFFCDD4E4, false);
                    }
                }
            }
        }
        if (list != null && !list.refusal().getString().isEmpty()) {
            lines.gap();
            lines.wrap(list.refusal(), 0xFFFF6054, true);
        }
        if (unanswered) {
            lines.gap();
            lines.wrap(MenuPaint.tr("gui.dmzsparking.living_world.unanswered"), 0xFFFF6054, true);
        }
        /* The body stops above the buttons at the panel's foot. */
        final float bodyBottom = layout.panelY() + layout.panelH()
                - ((settings || list == null || !list.operator() ? 70 : 90) + 6);
        // detailMax exists only after a render; until then the wheel can scroll the panel no
        // further than 0.
        detailMax = Math.max(0, lines.height() - Math.round(bodyBottom - bodyTop));
        detailScroll = Math.min(detailScroll, detailMax);
        lines.draw(g, f_96547_, layout.panelX() + 7 + dx, bodyTop, bodyBottom,
                detailScroll, layout.panelX() + layout.panelW() - 10 + dx);
        final FighterConfig.Dial live = liveDial();
        if (live != null && live.kind() == FighterConfig.Kind.NUMBER && field != null && fieldFor == chosen) {
            renderNumber(g, live, mouseX, mouseY, dx);
        } else if (live != null && live.kind() == FighterConfig.Kind.CHOICE) {
            renderChoices(g, live, mouseX, mouseY, dx);
        }
    }

    /**
     * The panel for one person: the chips, the figure beside the values. Returns the y the
     * text column is allowed to start at.
     */
    private float renderView(final GuiGraphics g, final LivingWorldView.Row r, final LivingWorldView.DetailPacket view,
                             final MastersScreen.Layout.Lines lines, final float dx) {
        final float x0 = layout.panelX() + 7 + dx;
        final float right = layout.panelX() + layout.panelW() - 7 + dx;
        float x = x0;
        float y = layout.panelY() + 27;
        final List<Component> chips = new ArrayList<>();
        chips.add(MenuPaint.tr("gui.dmzsparking.living_world.group." + r.group().name().toLowerCase(Locale.ROOT)));
        chips.addAll(view.chips());
        for (int i = 0; i < chips.size(); i++) {
            final Component chip = MenuPaint.inFont(chips.get(i));
            final float w = f_96547_.m_92852_(chip) + 10;
            // A chip wraps only when it is not first on its row, so a chip wider than the row
            // still gets placed.
            if (x > x0 && x + w > right) {
                x = x0;
                y += 15;
            }
            x = MastersScreen.Layout.chip(g, f_96547_, chip, x, y, i == 0 ? colour(r.group()) : 0xFFCDD4E4);
        }
        final float top = y + 17;
        final float bottom = top + 84;
        figure.render(g, layout.panelX() + 4 + (float) FIGURE_W / 2 + dx, bottom - 2, FIGURE_W, (int) (bottom - top) - 4);
        final float vx = layout.panelX() + 8 + FIGURE_W + dx;
        final int room = (int) (right - vx);
        final List<Component> values = view.values();
        // Values come in threes (label, value, note), at most three sets, 28 px apart. A trailing
        // incomplete set is skipped.
        for (int i = 0; i + 2 < values.size() && i < 9; i += 3) {
            final float vy = top + (i / 3) * VALUE_STEP;
            // Drawn at 0.75 scale, so the width passed is room / 0.75; a room of 90 allows 120
            // unscaled.
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, MenuPaint.inFont(values.get(i)), (int) (room / 0.75f)), vx, vy, 0xFF969EB0, false, 0.75f);
            final Component value = MenuPaint.inFont(values.get(i + 1));
            /* A value too wide for the room wraps to two small lines instead of being cut. */
            if (f_96547_.m_92852_(value) <= room) {
                MenuPaint.text(g, f_96547_, value, vx, vy + 7, 0xFFECECEC, true);
            } else {
                final List<FormattedCharSequence> wrapped = MenuPaint.wrap(f_96547_, value, (int) (room / 0.75f));
                // At most two wrapped lines; the rest is dropped.
                for (int k = 0; k < Math.min(2, wrapped.size()); k++) {
                    MenuPaint.text(g, f_96547_, wrapped.get(k), vx, vy + 7 + k * 7, 0xFFECECEC, false, 0.75f);
                }
            }
            if (!values.get(i + 2).getString().isEmpty()) {
                MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, MenuPaint.inFont(values.get(i + 2)), (int) (room / 0.75f)), vx, vy + 18, 0xFF969EB0, false, 0.75f);
            }
        }
        if (view.fallen()) {
            lines.wrap(view.death(), 0xFFFF6054, true);
        }
        lines.title(MenuPaint.tr("gui.dmzsparking.living_world.view.about"));
        pairs(lines, view.about());
        lines.title(MenuPaint.tr("gui.dmzsparking.living_world.view.life"));
        if (view.life().isEmpty()) {
            lines.wrap(MenuPaint.tr("gui.dmzsparking.living_world.life.empty"), 0xFF969EB0, false);
        }
        pairs(lines, view.life());
        // The text column starts below the figure box.
        return bottom + 4;
    }

    /** Pairs flattened so a label can sit in the side next to the answer it belongs to. */
    private static void pairs(final MastersScreen.Layout.Lines lines, final List<Component> flat) {
        // A trailing odd element has no partner and is skipped.
        for (int i = 0; i + 1 < flat.size(); i += 2) {
            lines.wrap(Component.m_237119_().m_7220_(flat.get(i).m_6881_().m_130938_(
                            s -> s.m_178520_(0x969EB0))).m_130946_("  ").m_7220_(flat.get(i + 1)),
                    0xFFCDD4E4, false);
        }
    }

    private void renderNumber(final GuiGraphics g, final FighterConfig.Dial d, final int mouseX, final int mouseY, final float dx) {
        final Track t = track(d);
        final Integer v = draft(d);
        final Integer server = FighterConfig.typed(d, dialValue(chosen));
        final int shown = v != null ? v : server != null ? server : d.min();
        final float left = t.left() + dx;
        final float right = t.right() + dx;
        // max(1, ...) avoids dividing by zero when min equals max. With left 20, right 120, min 0,
        // max 50 and shown 25, the handle sits at 70.
        final float at = left + (right - left) * (shown - d.min())
                / Math.max(1, d.max() - d.min());
        final boolean hot = dragging || t.over(mouseX - dx, mouseY);
        /* The ends of the range. */
        MenuPaint.text(g, f_96547_, MenuPaint.lit(Integer.toString(d.min())), controlX() + dx, t.y() - 4, 0xFF969EB0, false);
        final Component max = MenuPaint.lit(Integer.toString(d.max()));
        MenuPaint.text(g, f_96547_, max, controlX() + controlW() - f_96547_.m_92852_(max) + dx, t.y() - 4, 0xFF969EB0, false);
        MenuPaint.rect(g, left, t.y() - 1, right - left, 2, MenuPaint.withAlpha(0xFF465270, 200));
        /* Filled up to the handle. */
        MenuPaint.rect(g, left, t.y() - 1, at - left, 2, 0xFF966E1E);
        /* What the server holds, while you have moved on: the line you are pulling it towards. */
        if (server != null && server != shown) {
            final float now = left + (right - left) * (server - d.min())
                    / Math.max(1, d.max() - d.min());
            MenuPaint.rect(g, now - 0.5f, t.y() - 3, 1, 6, 0xFFCDD4E4);
        }
        MenuPaint.panel(g, at - 2.5f, t.y() - 6, 5, 12, 0, hot ? 0xFFECECEC : 0xFFF5C850, hot ? 0xFFF5C850 : 0xFF966E1E, 0xFFF5C850, 0.5f);
        final int top = footY(30);
        // The box turns red while the typed text is not accepted.
        final boolean wrong = v == null;
        MenuPaint.panel(g, controlX() + dx, top, controlW() - SET_W - 4, 20, 0,
                wrong ? 0xE6501416 : 0xE60A0C16, wrong ? 0xE6300A0C : 0xE6080A12,
                wrong ? 0xFFFF6054 : field.m_93696_() ? 0xFFF5C850 : 0xFF465270, 0.5f);
    }

    private void renderChoices(final GuiGraphics g, final FighterConfig.Dial d, final int mouseX, final int mouseY, final float dx) {
        final String now = dialValue(chosen);
        final float x = controlX() + dx;
        final float y = footY(30);
        final float w = controlW();
        /* The closed box lights up under the cursor: the whole slab is something to press. */
        final boolean hot = !choicesOpen && overBox(mouseX - dx, mouseY);
        /* The box shows the current choice, with an arrow on its right. */
        MenuPaint.panel(g, x, y, w, 20, 6,
                hot ? HOT_TOP : 0xE614182A, hot ? HOT_BOTTOM : 0xE60A0C16,
                choicesOpen || hot ? 0xFFF5C850 : 0xFF465270, choicesOpen ? 0.75f : 0.5f);
        MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, shownValue(d, now), (int) w - 34),
                x + 10, y + 6.5f, hot || choicesOpen ? 0xFFECECEC : 0xFFCDD4E4, true);
        final float cx = x + w - 13;
        final float cy = y + 10;
        final int mark = hot || choicesOpen ? 0xFFF5C850 : 0xFFCDD4E4;
        if (choicesOpen) {
            // Apex up when the list is open, down when closed.
            MenuPaint.quad(g, cx - 3, cy + 1.5f, cx, cy - 1.5f, cx, cy - 1.5f, cx + 3, cy + 1.5f, mark, mark, mark, mark);
        } else {
            MenuPaint.quad(g, cx - 3, cy - 1.5f, cx + 3, cy - 1.5f, cx, cy + 1.5f, cx, cy + 1.5f, mark, mark, mark, mark);
        }
        if (!choicesOpen) {
            return;
        }
        final Choices c = choices(d);
        final float px = c.x() + dx;
        MenuPaint.panel(g, px, c.y(), c.w(), c.rows() * CHOICE_ROW + 6, 0,
                MenuPaint.withAlpha(0xFF181E34, 250), MenuPaint.withAlpha(0xFF0C0F1C, 250), 0xFFF5C850, 0.75f);
        // Re-clamped here because the row count can change with the layout. With rows at most the
        // names and the scroll at most names - rows, every index below stays in range.
        choiceScroll = Math.max(0, Math.min(d.names().size() - c.rows(), choiceScroll));
        final int under = choiceAt(d, mouseX - dx, mouseY);
        for (int i = 0; i < c.rows(); i++) {
            final int index = choiceScroll + i;
            final float rowY = c.y() + 3 + i * CHOICE_ROW;
            final boolean chosenOne = d.names().get(index).equals(now);
            /* The row under the cursor is highlighted: it is what would be taken. */
            if (index == under) {
                MenuPaint.slant(g, px + 2, rowY, c.w() - 4, CHOICE_ROW, 0, HOT_TOP, HOT_BOTTOM);
            }
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, shownValue(d, d.names().get(index)),
                    (int) c.w() - 20), px + 7, rowY + 2,
                    chosenOne ? 0xFFF5C850 : index == under ? 0xFFECECEC : 0xFFCDD4E4, false);
        }
        // The arrows mark names hidden above or below.
        if (choiceScroll > 0) {
            MenuPaint.text(g, f_96547_, MenuPaint.lit("^"), px + c.w() - 9, c.y() + 2, 0xFFF5C850, false);
        }
        if (choiceScroll + c.rows() < d.names().size()) {
            MenuPaint.text(g, f_96547_, MenuPaint.lit("v"), px + c.w() - 9, c.y() + c.rows() * CHOICE_ROW - 4, 0xFFF5C850, false);
        }
    }

}
