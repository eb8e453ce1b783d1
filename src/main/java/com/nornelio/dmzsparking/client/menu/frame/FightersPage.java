package com.nornelio.dmzsparking.client.menu.frame;

import com.nornelio.dmzsparking.client.menu.LivingWorldScreen;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.fighter.FighterConfig;
import com.nornelio.dmzsparking.fighter.LivingWorldView;
import com.nornelio.dmzsparking.menu.AlliesFit;
import com.nornelio.dmzsparking.menu.AlliesTravelRules;
import com.nornelio.dmzsparking.menu.FrameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The Living World page: the fighters you know, and for operators the fighter settings dials.
 */
public final class FightersPage extends MenuFrame {

    /** Re-ask for a name we are waiting on, after this long without an answer. */
    private static final long VIEW_RETRY_MS = 700L;

    /** Ask again for the shown name's card after this long. */
    private static final long VIEW_REFRESH_MS = 3_000L;

    /** Give up on a name after this many tries. */
    private static final int VIEW_TRIES = 3;

    /** Quiet this long after the last nudge before the number is committed. */
    private static final long NUDGE_SETTLES_MS = 600L;

    /** Height of one row in the open choice list. */
    private static final int CHOICE_ROW = 12;

    /** Widths of the number textbox and the button that sends it. */
    private static final int FIELD_W = 44;
    private static final int SET_W = 30;

    /** Face tints of the choice box under the pointer. */
    private static final int HOT_TOP = -265670062;
    private static final int HOT_BOTTOM = -267118034;

    private final FightersPageFigure figure = new FightersPageFigure();

    /** The name we last asked a card for, when, and how many tries it has had. */
    private String viewAsked;
    private long viewAskedAt;
    private int viewTries;
    private boolean asked;
    /** The settings dials are showing instead of the people. */
    private boolean dials;
    /** Which world the list shows, 0 for all of them. */
    private int planet;
    /** Which of the four filters is active; 3 shows each person's canon standing. */
    private int filter;
    /** The row chosen in the left list. */
    private int chosen;
    /** First row of the scrolled left list. */
    private int row;
    /** Scroll of the detail text, in pixels, and how far it can go this frame. */
    private int scroll;
    private int scrollMax;
    /** When we last sent an action, and the answer count last seen. While a send
     *  waits the buttons die; a reply clears it, and one that never comes clears on its own. */
    private long sentAt;
    private int seen = -1;
    /** The last action got no answer in time. */
    private boolean failed;
    /** The textbox that types the dial's number, and the button that sends it. */
    private EditBox amount;
    private SlantButton set;
    /** The dial the textbox is typing, and what was first shown in it. */
    private int dialTyped = -1;
    private String dialBase = "";
    /** The dial's number is being dragged along its track. */
    private boolean dragged;
    /** When a dial's number was last nudged, so it is sent once the nudging stops. */
    private long nudged;
    /** The dial's choice list is unrolled, and the first name it has scrolled onto. */
    private boolean rolled;
    private int rolledAt;

    public FightersPage() {
        super(FrameRules.Page.FIGHTERS);
    }

    /** The page is open to everyone. */
    public static boolean available() {
        return true;
    }

    private static LivingWorldView.ListPacket list() {
        return LivingWorldScreen.lastList();
    }

    private static LivingWorldView.CardPacket cardOf(String key) {
        var card = LivingWorldScreen.lastCard();
        return card != null && card.key().equals(key) ? card : null;
    }

    private static LivingWorldView.DetailPacket detail() {
        return LivingWorldScreen.lastDetail();
    }

    private static int version() {
        return LivingWorldScreen.answers();
    }

    /** Whether the server's list says this player may change the settings. */
    private static boolean operator() {
        var list = list();
        return list != null && list.operator();
    }

    @Override
    protected void m_7856_() {
        if (!asked) {
            asked = true;
            // Drop any detail left from before and ask for the list once.
            LivingWorldScreen.forgetDetail();
            LivingWorldView.ask(0, "", "");
        }
        super.m_7856_();
    }

    @Override
    protected Object signature() {
        // Every value the built widgets depend on. A waiting send counts only as waiting or not,
        // so its exact time does not alter the signature.
        return List.of(version(), dials, planet, filter, chosen, row, sentAt > 0, failed, rolled);
    }

    /** Every world the list carries, after the all-worlds stop. */
    private static List<String> worlds() {
        List<String> out = new ArrayList<>();
        // The empty name is the all-worlds stop, so planet 0 shows everyone.
        out.add("");
        var list = list();
        if (list != null) {
            for (var r : list.rows()) {
                // Each world once, in the order it first appears: rows on a, b, a give "", a, b.
                if (!out.contains(r.world())) {
                    out.add(r.world());
                }
            }
        }
        return out;
    }

    private String world() {
        var worlds = worlds();
        // Clamped because the list of worlds can shrink under a stored planet; it always holds at
        // least the empty stop.
        return worlds.get(Math.min(planet, worlds.size() - 1));
    }

    /** The rows on screen: the chosen world's people that pass the filter, grouped in group order,
     * keeping the server's order inside each group. */
    private List<LivingWorldView.Row> current() {
        List<LivingWorldView.Row> out = new ArrayList<>();
        var list = list();
        if (list == null) {
            return out;
        }
        String world = world();
        // Groups in declared order outside and rows inside, so the server's order survives within
        // each group.
        for (var g : LivingWorldView.Group.values()) {
            for (var r : list.rows()) {
                if (r.group() == g
                        && (world.isEmpty() || world.equals(r.world()))
                        && LivingWorldScreen.shown(r, filter)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    /** Rows the scrolled left list needs: people, or dials. */
    private int size() {
        return dials ? FighterConfig.DIALS.size() : current().size();
    }

    /** The row the detail is about. */
    private LivingWorldView.Row shownRow() {
        if (dials || list() == null) {
            return null;
        }
        List<LivingWorldView.Row> rows = current();
        // chosen may be past the end after the filter or world narrows the rows; the last row
        // stands in.
        return rows.isEmpty() ? null : rows.get(Math.min(chosen, rows.size() - 1));
    }

    private static Component worldName(String world) {
        if (world.isEmpty()) {
            return MenuPaint.tr("gui.dmzsparking.living_world.planet.all");
        }
        // The part after the colon; a name with no colon is kept whole. "minecraft:overworld"
        // gives "overworld", which is also the fallback wording.
        String path = world.substring(world.indexOf(':') + 1);
        return Component.m_264568_("gui.dmzsparking.living_world.planet." + path, path);
    }

    private static int colour(LivingWorldView.Group group) {
        return switch (group) {
            case COMPANION -> 0xFF6EE8FF;
            case RIVAL -> 0xFFEE781E;
            case KNOWN -> 0xFFCDD4E4;
            case FALLEN -> 0xFF969EB0;
            case CANON -> 0xFFF5C850;
        };
    }

    private static Component groupName(LivingWorldView.Group group) {
        return MenuPaint.tr("gui.dmzsparking.living_world.group." + group.name().toLowerCase(Locale.ROOT));
    }

    private static Component dialName(FighterConfig.Dial dial) {
        return MenuPaint.tr("gui.dmzsparking.living_world.dial." + dial.path());
    }

    private static Component dialHow(FighterConfig.Dial dial) {
        return MenuPaint.tr("gui.dmzsparking.living_world.dial." + dial.path() + ".how");
    }

    /** The dial's value as the server last reported it, at its own position in the list. */
    private static String dialValue(int position) {
        var list = list();
        // A dial the server's list has not reported yet reads "?".
        return list != null && position < list.dials().size() ? list.dials().get(position) : "?";
    }

    /** The dial's value, spoken: a switch reads on or off, a choice by its name. */
    private static Component shownValue(FighterConfig.Dial dial, String value) {
        return switch (dial.kind()) {
            case SWITCH -> MenuPaint.tr("true".equals(value)
                    ? "gui.dmzsparking.living_world.on"
                    : "gui.dmzsparking.living_world.off");
            case NUMBER -> MenuPaint.lit(value);
            case CHOICE -> Component.m_264568_(
                    "gui.dmzsparking.living_world.choice." + value.toLowerCase(Locale.ROOT), value);
        };
    }

    /** A fighter's power as the list writes it; an empty, blank or zero power reads as a question mark. */
    private static String power(String power) {
        // A power of "0", or " 0 " after trimming, shows as "?".
        return power == null || power.isBlank() || "0".equals(power.trim()) ? "?" : power;
    }

    private FrameRules.Box leftBox() {
        return plates().left();
    }

    private FrameRules.Box detailBox() {
        return PlateKit.detail(plates());
    }

    private int footY(FrameRules.Box box) {
        return AlliesFit.footY(box);
    }

    private int listTop() {
        // 26 for the plate's title band, 3 more of gap.
        return leftBox().y() + 26 + 3;
    }

    /** The planet button takes the row above the buttons, so the people stop short of it. */
    private boolean planetRow() {
        // More than two stops means at least two real worlds; with one, all and that one would
        // show the same people.
        return !dials && worlds().size() > 2;
    }

    private int listBottom() {
        // 18 leaves room for the planet button 15 above the foot buttons.
        return footY(leftBox()) - (planetRow() ? 18 : 3);
    }

    private int rows() {
        return PlateKit.rows(listTop(), listBottom());
    }

    /** Where each part of the dial's detail panel stands: the track and textbox when the dial is
     * a number, the choice box when it is a choice, and where the text starts. */
    private record Controls(int x, int w, float trackY, int fieldY, float boxY, float textTop) {}

    private Controls controls(FighterConfig.Dial dial) {
        FrameRules.Box box = detailBox();
        int x = box.x() + 8;
        int w = box.w() - 16;
        // Each part stands below the wrapped title and notes above it.
        float y = box.y() + 26 + dialNameHeight(dial) + 10
                + PlateKit.lines(f_96547_, dialHow(dial), w, 0.6F) * 7;
        float trackY = 0;
        int fieldY = 0;
        float boxY = 0;
        // Worked for a number dial at y 100: track at 110, textbox at 122, text starting at 136.
        if (dial.kind() == FighterConfig.Kind.NUMBER) {
            trackY = y + 10;
            fieldY = Math.round(trackY + 12);
            y = fieldY + 14;
        } else if (dial.kind() == FighterConfig.Kind.CHOICE) {
            // A choice dial at y 100 puts its box at 102 and text at 118; a switch only adds a
            // 4-pixel gap.
            boxY = y + 2;
            y = boxY + 16;
        } else {
            y += 4;
        }
        return new Controls(x, w, trackY, fieldY, boxY, y);
    }

    /** How far the dial's title pushes its wording down, when it would not fit on one line. */
    private int dialNameHeight(FighterConfig.Dial dial) {
        FrameRules.Box box = detailBox();
        // Zero when the title fits on the plate; otherwise the wrapped lines at 0.75 scale, 9
        // pixels each, plus 2.
        return PlateKit.titleFits(f_96547_, box, dialName(dial)) ? 0
                : PlateKit.lines(f_96547_, dialName(dial), box.w() - 16, 0.75F) * 9 + 2;
    }

    /** Where the detail text stops, above the buttons. */
    private float textBottom() {
        return detailBox().bottom() - 22;
    }

    @Override
    protected void initPage() {
        // Cleared first so tickPage never restyles a set button from an earlier build when this
        // build shows no number dial.
        set = null;
        FrameRules.Box left = leftBox();
        FrameRules.Box detail = detailBox();
        int count = size();
        // With no rows count is 0 and this gives 0, never -1.
        chosen = Math.max(0, Math.min(chosen, count - 1));
        int show = rows();
        // When fewer rows exist than fit, count - show is negative and the list stays at its top.
        row = Math.max(0, Math.min(row, count - show));

        List<LivingWorldView.Row> people = dials ? List.of() : current();
        // Rows stand 14 pixels apart and stop at the end of the list even when more would fit.
        for (int shown = 0; shown < show && row + shown < count; shown++) {
            int index = row + shown;
            int y = listTop() + shown * 14;
            if (dials) {
                FighterConfig.Dial dial = FighterConfig.DIALS.get(index);
                left(new PlateKit.Row(left.x() + 6, y, left.w() - 14, dialName(dial),
                        0xFFCDD4E4, shownValue(dial, dialValue(index)), 0xFFF5C850,
                        index == chosen, 0.75F, () -> choose(index)));
            } else {
                LivingWorldView.Row person = people.get(index);
                // The canon filter shows each person's canon standing instead of the group.
                Component sub = filter == 3
                        ? MenuPaint.tr("gui.dmzsparking.living_world.canon." + person.canon())
                        : groupName(person.group());
                left(new PlateKit.Row(left.x() + 6, y, left.w() - 14, MenuPaint.lit(person.name()),
                        0xFFCDD4E4, sub, colour(person.group()), index == chosen, 0.85F, () -> choose(index)));
            }
        }

        int footY = footY(left);
        int bwidth = (left.w() - 20) / 2;
        if (dials) {
            left(PlateKit.button(left.x() + 8, footY, bwidth, 12,
                    MenuPaint.tr("gui.dmzsparking.living_world.people"), SlantButton.Look.ACTION,
                    () -> {
                        // Settle while dials is still true; liveDial answers null once it is
                        // false, and the nudged number would be dropped.
                        settle();
                        dials = false;
                        rolled = false;
                        chosen = 0;
                        row = 0;
                        scroll = 0;
                        rebuildWidgetsWithoutTransition();
                    }, 0.6F));
        } else {
            left(PlateKit.button(left.x() + 8, footY, bwidth, 12,
                    MenuPaint.tr("gui.dmzsparking.living_world.filter",
                            MenuPaint.tr("gui.dmzsparking.living_world.filter." + filter)),
                    SlantButton.Look.ACTION, () -> {
                        // Cycles the four filters, 0 to 3, and back to the top of the list.
                        filter = (filter + 1) % 4;
                        chosen = 0;
                        row = 0;
                        rebuildWidgetsWithoutTransition();
                    }, 0.6F));
            if (operator()) {
                left(PlateKit.button(left.x() + 12 + bwidth, footY, bwidth, 12,
                        MenuPaint.tr("gui.dmzsparking.living_world.settings"), SlantButton.Look.ACTION,
                        () -> {
                            // Settle first, for the same reason as choose: it needs the state the
                            // page is leaving.
                            settle();
                            dials = true;
                            rolled = false;
                            chosen = 0;
                            row = 0;
                            scroll = 0;
                            rebuildWidgetsWithoutTransition();
                        }, 0.6F));
            }
            if (planetRow()) {
                Component label = MenuPaint.tr("gui.dmzsparking.living_world.planet", worldName(world()));
                left(PlateKit.button(left.x() + 8, footY - 15, Math.min(left.w() - 16,
                        Math.max(84, PlateKit.widthFor(label, 0.6F))), 12, label, SlantButton.Look.ACTION,
                        () -> {
                            // Step to the next world, wrapping back to all of them.
                            planet = (planet + 1) % worlds().size();
                            chosen = 0;
                            row = 0;
                            rebuildWidgetsWithoutTransition();
                        }, 0.6F));
            }
        }

        // Past here a person list has at least one row and chosen is in range, so
        // people.get(chosen) below cannot miss.
        if (!dials && count == 0) {
            return; // nobody to show
        }
        int x = detail.x() + 8;
        int y = footY(detail);
        if (sentAt > 0) {
            // A command is in flight: the buttons die until the answer lands, so a second
            // click cannot send it twice.
            right(PlateKit.button(x, y, 70, 12, MenuPaint.tr("gui.dmzsparking.living_world.asking"),
                    SlantButton.Look.DEAD, () -> { }, 0.65F));
            return;
        }
        if (dials) {
            dialButtons(x, y);
        } else {
            // A person gets the card's tabs, and on the forms tab the full power button.
            var card = cardOf(people.get(chosen).key());
            // The tabs come from the card; with no card yet the bar may be empty.
            List<String> tabs = PersonTabs.tabs(card, false);
            for (SlantButton tab : PersonTabs.bar(x, detail.y() + 26 - 4, detail.w() - 16,
                    tabs, () -> {
                        scroll = 0;
                        rebuildWidgetsWithoutTransition();
                    })) {
                right(tab);
            }
            // The full power button exists only on the forms tab.
            SlantButton full = "forms".equals(PersonTabs.shown(tabs))
                    ? PersonTabs.fullPower(x, y, detail.w() - 16, card, FightersPage::command)
                    : null;
            if (full != null) {
                right(full);
            }
        }
    }

    /** Sends a chat command as the player. */
    private static void command(String words) {
        var player = Minecraft.m_91087_().f_91074_;
        // No player outside a world; the command is dropped.
        if (player != null) {
            player.f_108617_.m_246623_(words);
        }
    }

    /** The dial's buttons: a switch gets one that flips it, a number gets its textbox and set
     * button. A choice draws its box on the plate instead. */
    private void dialButtons(int x, int y) {
        FighterConfig.Dial dial = liveDial();
        if (dial == null) {
            return;
        }
        String value = dialValue(chosen);
        switch (dial.kind()) {
            // Sends the opposite of the server's value; anything other than "true", "?" included,
            // turns it on.
            case SWITCH -> right(PlateKit.button(x, y, 70, 12, MenuPaint.tr(
                    "true".equals(value) ? "gui.dmzsparking.living_world.turn_off"
                            : "gui.dmzsparking.living_world.turn_on"),
                    SlantButton.Look.PRIMARY, () -> send(dial, "true".equals(value) ? "false" : "true"), 0.65F));
            case NUMBER -> {
                // The textbox types the number straight in and the button sends it.
                Controls c = controls(dial);
                // Made once and reused across rebuilds, so its typed text and focus carry over;
                // only its place and label are reset each build.
                if (amount == null) {
                    amount = new EditBox(f_96547_, c.x(), c.fieldY(), FIELD_W, 10, dialName(dial));
                    // Six characters, enough for a minus sign and five digits.
                    amount.m_94199_(6);
                    amount.m_94182_(false);
                    amount.m_94202_(0xFFECECEC);
                    // The filter lets an empty box or a lone minus through, so typing can pass
                    // through them; draft reads both as no number.
                    amount.m_94153_(text -> text.matches("-?\\d*"));
                }
                // Refill only when the dial or its server value changed, so typing survives a rebuild.
                if (dialTyped != chosen || !value.equals(dialBase)) {
                    amount.m_94144_(value);
                    dialTyped = chosen;
                    dialBase = value;
                    nudged = 0;
                }
                // Placed inside the 44-pixel frame drawn in renderNumber, 3 in from the left and 2
                // down, 6 narrower.
                amount.m_252865_(c.x() + 3);
                amount.m_253211_(c.fieldY() + 2);
                amount.m_93674_(FIELD_W - 6);
                amount.m_93666_(dialName(dial));
                right(amount);
                // Lit only while the typed number differs from the server's; tickPage keeps its
                // look current between rebuilds.
                set = PlateKit.button(c.x() + FIELD_W + 4, c.fieldY(), SET_W, 11,
                        MenuPaint.tr("gui.dmzsparking.living_world.set"),
                        changed(dial) ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD,
                        () -> commit(dial), 0.7F);
                right(set);
            }
        }
    }

    /** The dial on screen, when the operator may change it and nothing is in flight. */
    private FighterConfig.Dial liveDial() {
        // Null while a send waits, so clicks, keys, the wheel and the nudge timer all leave the
        // dial alone until the answer or timeout.
        return dials && operator() && sentAt <= 0 && chosen < FighterConfig.DIALS.size()
                ? FighterConfig.DIALS.get(chosen) : null;
    }

    /** What the textbox reads as a number for the dial, or null when it does not. */
    private Integer draft(FighterConfig.Dial dial) {
        // A textbox left over from another dial never counts as this dial's draft.
        return amount != null && dialTyped == chosen ? FighterConfig.typed(dial, amount.m_94155_()) : null;
    }

    /** The draft moved off the server's number, so the set button wakes. */
    private boolean changed(FighterConfig.Dial dial) {
        Integer draft = draft(dial);
        // Compared as text with the server's value, so while that value reads "?" any valid draft
        // counts as changed.
        return draft != null && !Integer.toString(draft).equals(dialValue(chosen));
    }

    /** Sends the typed number, unless it changed nothing. */
    private void commit(FighterConfig.Dial dial) {
        // Cleared before sending so tickPage does not commit the same nudge again.
        nudged = 0;
        Integer draft = draft(dial);
        if (draft != null && changed(dial)) {
            send(dial, Integer.toString(draft));
        }
    }

    /** Moves the number by a step, from the draft in the box when it holds one, kept in range. */
    private void nudge(FighterConfig.Dial dial, int by) {
        Integer draft = draft(dial);
        // The base is the draft, else the server's number, else the dial's least; the result is
        // kept inside min and max. With range 0 to 10 and 10 in the box, a step up stays 10.
        Integer from = draft != null ? draft : FighterConfig.typed(dial, dialValue(chosen));
        // Requires amount to exist; every caller checks it first.
        amount.m_94144_(Integer.toString(Math.max(dial.min(),
                Math.min(dial.max(), (from != null ? from : dial.min()) + by))));
        // Starts the quiet period; tickPage commits once NUDGE_SETTLES_MS pass with no further
        // nudge.
        nudged = System.currentTimeMillis();
    }

    /** The slider's track, drawn on the plate, and the band its knob can be caught in. */
    private record Track(float left, float right, float y, float top, float bottom) {
        boolean over(double x, double y) {
            // Catches 4 pixels past either end and a band from 3 above the track's y to 9 below
            // it, wider than the 2-pixel track itself.
            return x >= left - 4 && x <= right + 4 && y >= top && y < bottom;
        }
    }

    /** Where the slider's track runs, set in from the min and max labels at each end. */
    private Track track(FighterConfig.Dial dial) {
        Controls c = controls(dial);
        // Set in by each end label's width at 0.6 scale plus 5 pixels, so the knob never covers
        // the min or max figures.
        float left = c.x() + f_96547_.m_92895_(Integer.toString(dial.min())) * 0.6F + 5;
        float right = c.x() + c.w() - f_96547_.m_92895_(Integer.toString(dial.max())) * 0.6F - 5;
        return new Track(left, right, c.trackY() + 3, c.trackY() - 3, c.trackY() + 9);
    }

    /** Moves the number to where the pointer falls along the track. */
    private void slideTo(FighterConfig.Dial dial, double x) {
        Track track = track(dial);
        // The fraction is 0 at the track's left end and 1 at its right; dragging past an end
        // passes a value outside that range to along.
        amount.m_94144_(Integer.toString(FighterConfig.along(dial,
                (x - track.left()) / (track.right() - track.left()))));
        // A drag is committed on release, not by the nudge timer.
        nudged = 0;
    }

    /** A point is over the textbox itself. */
    private boolean overField(FighterConfig.Dial dial, double x, double y) {
        Controls c = controls(dial);
        return x >= c.x() && x <= c.x() + FIELD_W && y >= c.fieldY() && y < c.fieldY() + 11;
    }

    /** How many names the open list shows at once, as many as fit above the text bottom. */
    private int choiceRows(FighterConfig.Dial dial) {
        Controls c = controls(dial);
        // Names fit between 15 below the box and the text bottom. With textBottom 200 and boxY
        // 100, (200 - 115) / 12 gives 7 rows.
        int fit = (int) ((textBottom() - (c.boxY() + 15)) / CHOICE_ROW);
        // Always at least one row, even when none fit, and never more than there are names.
        return Math.max(1, Math.min(dial.names().size(), fit));
    }

    /** Which name a point is over while the list is open, or -1. */
    private int choiceAt(FighterConfig.Dial dial, double x, double y) {
        Controls c = controls(dial);
        float top = c.boxY() + 15;
        if (x < c.x() || x > c.x() + c.w() || y < top || y >= top + choiceRows(dial) * CHOICE_ROW) {
            return -1;
        }
        // Offset by the first name scrolled onto, so row 0 on screen is names[rolledAt].
        int at = rolledAt + (int) Math.floor((y - top) / CHOICE_ROW);
        return at < dial.names().size() ? at : -1;
    }

    /** A point is over the closed choice box. */
    private boolean overBox(FighterConfig.Dial dial, double x, double y) {
        Controls c = controls(dial);
        return x >= c.x() && x <= c.x() + c.w() && y >= c.boxY() && y < c.boxY() + 12;
    }

    private void send(FighterConfig.Dial dial, String value) {
        // Marks the send as waiting and clears any earlier failure; the rebuild swaps the buttons
        // for the dead one.
        LivingWorldView.ask(2, dial.path(), value);
        sentAt = System.currentTimeMillis();
        failed = false;
        rebuildWidgetsWithoutTransition();
    }

    /** Picks a row, settling any number held open first. */
    private void choose(int position) {
        // Settle before chosen moves: settle finds its dial through liveDial, which reads chosen,
        // so moving first would commit the old draft to the newly picked dial.
        settle();
        rolled = false;
        chosen = position;
        scroll = 0;
        rebuildWidgetsWithoutTransition();
    }

    /** Commits a number still being nudged, before the layer it lives on changes. */
    private void settle() {
        FighterConfig.Dial dial = liveDial();
        // Commits only a number still inside its quiet period; a settled or sent one has nudged at
        // 0.
        if (nudged > 0 && dial != null && dial.kind() == FighterConfig.Kind.NUMBER) {
            commit(dial);
        }
        nudged = 0;
    }

    @Override
    public void m_7861_() {
        // Leaving still sends a number that was being nudged.
        settle();
        figure.close();
        super.m_7861_();
    }

    @Override
    protected void tickPage() {
        figure.tick();
        askView();
        FighterConfig.Dial dial = liveDial();
        if (dial != null && dial.kind() == FighterConfig.Kind.NUMBER) {
            // Send once the nudging has been still long enough; otherwise keep the set button
            // lit while the draft differs from the server's number.
            if (nudged > 0 && System.currentTimeMillis() - nudged >= NUDGE_SETTLES_MS) {
                commit(dial);
            } else if (set != null) {
                set.look(changed(dial) ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD);
            }
        }
        int now = version();
        // While nothing waits, seen follows the answer count, so the first answer after a send
        // shows as a change.
        if (sentAt <= 0) {
            seen = now;
            return;
        }
        if (now != seen) {
            // An answer came back.
            sentAt = 0;
            seen = now;
        } else if (AlliesTravelRules.unanswered(sentAt, System.currentTimeMillis())) {
            sentAt = 0;
            failed = true;
        }
    }

    /** Asks for the shown person's full card, retrying a few times while it is missing and
     * asking again now and then while it is shown. Canon people have no card. */
    private void askView() {
        LivingWorldView.Row now = shownRow();
        LivingWorldView.DetailPacket shown = detail();
        long at = System.currentTimeMillis();
        // Nothing to ask for a canon person, or while the shown card is this person's and younger
        // than VIEW_REFRESH_MS.
        if (now == null || now.group() == LivingWorldView.Group.CANON
                || (shown != null && shown.key().equals(now.key())
                    && at - viewAskedAt < VIEW_REFRESH_MS)) {
            return;
        }
        // Same name still without its card: retry at most VIEW_TRIES times, VIEW_RETRY_MS apart.
        // Asked at 0 ms with no answer, it asks again at 700 and 1400, then gives up.
        if (now.key().equals(viewAsked) && (shown == null || !shown.key().equals(now.key()))) {
            if (viewTries >= VIEW_TRIES || at - viewAskedAt < VIEW_RETRY_MS) {
                return; // give up on this one, or not due to ask again yet
            }
        } else {
            // A new name, or a card that is shown and due a refresh, restarts the count, so a
            // refresh gets its full tries.
            viewAsked = now.key();
            viewTries = 0;
        }
        viewTries++;
        viewAskedAt = at;
        LivingWorldView.ask(3, now.key(), "");
    }

    /** Whether a card we asked for is still expected: tries remain, or the last one has not
     * yet timed out. */
    private boolean waitingForView(LivingWorldView.Row now) {
        // While this holds and no card is shown, the middle shows the loading line.
        return now.key().equals(viewAsked) && (viewTries < VIEW_TRIES
                || !AlliesTravelRules.unanswered(viewAskedAt, System.currentTimeMillis()));
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        FighterConfig.Dial dial = liveDial();
        // Into UI units and shifted by the right plate's slide, since the dial controls live on
        // that plate.
        double x = toUiX(mx) - rightOffset(0.0F);
        double y = toUiY(my);
        if (dial != null && rolled) {
            // An open list owns the page: a name picks, anything else folds it away again.
            int at = button == 0 ? choiceAt(dial, x, y) : -1;
            // Any click closes the list; only a left click on a name can pick one, and picking the
            // name already set sends nothing.
            rolled = false;
            if (at >= 0 && !dial.names().get(at).equals(dialValue(chosen))) {
                send(dial, dial.names().get(at));
            } else {
                rebuildWidgetsWithoutTransition();
            }
            return true;
        }
        if (dial != null && button == 0 && dial.kind() == FighterConfig.Kind.CHOICE && overBox(dial, x, y)) {
            // Open it with the current name one row down from the top.
            rolled = true;
            // Puts the current name one row below the top, kept so the last page of names stays
            // full. Ten names, four rows: current index 0 gives 0, index 9 gives 6.
            rolledAt = Math.max(0, Math.min(dial.names().size() - choiceRows(dial),
                    dial.names().indexOf(dialValue(chosen)) - 1));
            rebuildWidgetsWithoutTransition();
            return true;
        }
        if (dial != null && button == 0 && dial.kind() == FighterConfig.Kind.NUMBER
                && amount != null && track(dial).over(x, y)) {
            // Catching the track takes the focus off the textbox while the number follows the pointer.
            m_7522_(null);
            // dragged keeps the slider following through m_7979_ until the release commits it.
            dragged = true;
            slideTo(dial, x);
            return true;
        }
        // A click off the textbox lets go of it.
        if (amount != null && amount.m_93696_() && (dial == null
                || dial.kind() != FighterConfig.Kind.NUMBER || !overField(dial, x, y))) {
            m_7522_(null);
        }
        // A click back on the textbox reaches it here and focuses it again.
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dragX, double dragY) {
        FighterConfig.Dial dial = liveDial();
        if (dragged && dial != null && dial.kind() == FighterConfig.Kind.NUMBER) {
            slideTo(dial, toUiX(mx) - rightOffset(0.0F));
            return true;
        }
        return super.m_7979_(mx, my, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (dragged) {
            dragged = false;
            FighterConfig.Dial dial = liveDial();
            if (dial != null && dial.kind() == FighterConfig.Kind.NUMBER) {
                commit(dial);
            }
            // The release ending a drag is consumed here and never passed on.
            return true;
        }
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        FighterConfig.Dial dial = liveDial();
        if (rolled && key == 256) { // ESC folds the list away without a pick
            rolled = false;
            rebuildWidgetsWithoutTransition();
            return true;
        }
        // Every key goes to the focused box and is consumed, so page shortcuts do not fire while
        // typing.
        if (amount != null && amount.m_93696_()) { // the focused number box takes the keys
            if (key == 256) { // ESC puts back the server's value and lets go of the box
                amount.m_94144_(dialBase);
                nudged = 0;
                m_7522_(null);
            } else if (key == 257 || key == 335) { // Enter sends a changed number
                // A box without a usable number keeps its focus on Enter.
                if (dial != null && draft(dial) != null) {
                    m_7522_(null);
                    commit(dial);
                }
            } else if ((key == 265 || key == 264) && dial != null) {
                // Up raises the number by one, down lowers it.
                nudge(dial, key == 265 ? 1 : -1);
            } else {
                amount.m_7933_(key, scanCode, modifiers);
            }
            return true;
        }
        // With a number dial shown, left and right nudge its number.
        if ((key == 263 || key == 262) && dial != null && dial.kind() == FighterConfig.Kind.NUMBER
                && amount != null && dialTyped == chosen) {
            nudge(dial, key == 262 ? 1 : -1);
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    protected void m_232761_() {
        // Rebuilding keeps the textbox focused if it was.
        boolean typing = amount != null && amount.m_93696_();
        super.m_232761_();
        // Focus comes back only when the rebuild added the box again; a switch or choice dial does
        // not.
        if (typing && m_6702_().contains(amount)) {
            m_7522_(amount);
        }
    }

    @Override
    public boolean m_6050_(double mx, double my, double dy) {
        FighterConfig.Dial dial = liveDial();
        double x = toUiX(mx);
        double y = toUiY(my);
        double onRight = x - rightOffset(0.0F);
        if (dial != null) {
            // While the list is open, the wheel scrolls it.
            if (rolled) {
                // The list is open, so the wheel only scrolls it, wherever the pointer is;
                // scrolling up moves toward the first name.
                rolledAt = Math.max(0, Math.min(dial.names().size() - choiceRows(dial), rolledAt - (int) Math.signum(dy)));
                return true;
            }
            // Over the number, the wheel nudges it, on the slider itself or on the textbox.
            if (dial.kind() == FighterConfig.Kind.NUMBER && amount != null && dialTyped == chosen
                    && (track(dial).over(onRight, y) || overField(dial, onRight, y))) {
                // Wheel up raises the number, wheel down lowers it.
                nudge(dial, (int) Math.signum(dy));
                return true;
            }
        }
        FrameRules.Box left = leftBox();
        if (x - leftOffset(0.0F) >= left.x() && x - leftOffset(0.0F) <= left.right()
                && y >= left.y() && y <= left.bottom()) {
            // One row per wheel notch, kept so the last full page is the furthest it goes.
            int top = Math.max(0, Math.min(size() - rows(), row - (int) Math.signum(dy)));
            if (top != row) {
                row = top;
                rebuildWidgetsWithoutTransition();
            }
            return true;
        }
        FrameRules.Box detail = detailBox();
        if (onRight >= detail.x() && onRight <= detail.right()
                && y >= detail.y() && y <= detail.bottom()) {
            // Sixteen pixels per notch, capped by the scrollMax worked out in the last frame.
            scroll = Math.max(0, Math.min(scrollMax, scroll - (int) Math.signum(dy) * 16));
            return true;
        }
        return super.m_6050_(mx, my, dy);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float delta) {
        int leftOffset = leftOffset(delta);
        int rightOffset = rightOffset(delta);
        LivingWorldView.Row row = shownRow();
        LivingWorldView.DetailPacket view = detail();
        // A detail left from another person is ignored, so neither the figure nor the text shows
        // the wrong fighter.
        if (view != null && (row == null || !view.key().equals(row.key()))) {
            view = null; // a detail for someone else
        }
        figure.show(view);
        middle(g, row, view, delta);

        g.m_280168_().m_85836_();
        // Each plate slides on its own offset inside a push and pop, so neither shift leaks into
        // the other.
        g.m_280168_().m_252880_(leftOffset, 0, 0);
        leftPlate(g);
        g.m_280168_().m_85849_();

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(rightOffset, 0, 0);
        // The pointer is shifted like the plate, so hit tests there use plate coordinates.
        rightPlate(g, row, view, mouseX - rightOffset, mouseY);
        g.m_280168_().m_85849_();
    }

    /** The middle of the page: a loading line while waiting, then the top plate and the figure. */
    private void middle(GuiGraphics g, LivingWorldView.Row row, LivingWorldView.DetailPacket view,
                        float delta) {
        FrameRules.Plates plates = plates();
        float cx = getUiWidth() / 2f;
        // Loading shows while the list is missing, or while a card for the shown row is still
        // expected.
        boolean waiting = list() == null
                || (row != null && view == null && waitingForView(row));
        if (waiting) {
            MenuPaint.centred(g, f_96547_, MenuPaint.tr("gui.dmzsparking.living_world.loading"), cx,
                    plates.top().bottom() + 20, 0xFFCDD4E4, true);
        }
        if (view == null) {
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, topOffset(delta), 0);
        // The second value, or "?" when the card carries fewer than two.
        PersonTabs.plate(g, f_96547_, plates.top(), MenuPaint.lit(row.name()), view.badge(),
                plateLine(view),
                view.values().size() > 1 ? view.values().get(1) : MenuPaint.lit("?"));
        g.m_280168_().m_85849_();

        int floor = AlliesFit.figureFeet(getUiHeight());
        // Both sizes are at least 20, even when the plates crowd the middle.
        int boxW = Math.max(20, detailBox().x() - plates.left().right() - 8);
        int boxH = Math.max(20, floor - plates.top().bottom() - 6);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, getCenterPanelSwitchOffset(delta), 0);
        figure.render(g, cx, floor, boxW, boxH);
        PlateKit.figureLabel(g, f_96547_, MenuPaint.lit(row.name()), cx,
                AlliesFit.figureLabel(getUiHeight()));
        g.m_280168_().m_85849_();
    }

    /** "RACE  -  FORM" when the fighter is in a form, just the race when he is not. */
    static Component plateLine(LivingWorldView.DetailPacket view) {
        // The first chip stands in for the race when the card has any. Race "Saiyan" in form
        // "super" gives "Saiyan  -  SUPER".
        Component race = view.chips().isEmpty() ? MenuPaint.lit(view.race()) : view.chips().get(0);
        if (view.form().isEmpty()) {
            return race;
        }
        return Component.m_237119_().m_7220_(race)
                .m_130946_("  -  ")
                .m_130946_(view.form().toUpperCase(Locale.ROOT));
    }

    private void leftPlate(GuiGraphics g) {
        FrameRules.Box box = leftBox();
        float top = PlateKit.side(g, f_96547_, box, MenuPaint.tr(dials
                ? "gui.dmzsparking.living_world.settings_title"
                : "gui.dmzsparking.living_world.title"), 0xFFF5C850);
        int count = size();
        float left = box.x() + 8;
        int width = box.w() - 16;
        if (!dials && list() != null) {
            Component number = MenuPaint.lit(Integer.toString(count));
            float numberWidth = f_96547_.m_92852_(number) * 0.75F;
            MenuPaint.text(g, f_96547_, number, box.right() - 8 - numberWidth, top - 4,
                    0xFFF5C850, false, 0.75F);
            // The caption's room shrinks by the count's width plus 6 pixels of gap.
            width -= Math.round(numberWidth) + 6;
        }
        // The caption names the world the list is of; the short wording swaps in only when the
        // named one does not fit beside the count.
        Component caption = dials ? MenuPaint.tr("gui.dmzsparking.living_world.settings_caption")
                : MenuPaint.tr("gui.dmzsparking.living_world.caption", worldName(world()));
        if (!dials && f_96547_.m_92852_(caption) * 0.75F > width) {
            caption = Component.m_264568_("gui.dmzsparking.living_world.caption_short",
                    "Fighters you know");
        }
        PlateKit.kicker(g, f_96547_, caption, left, top - 4, width);

        int track = listBottom() - listTop();
        PlateKit.scrollbar(g, box.right() - 6, listTop(), track, row, rows(), count);

        if (!dials && list() != null && count == 0) {
            PlateKit.para(g, f_96547_, MenuPaint.tr("gui.dmzsparking.living_world.empty"),
                    box.x() + 10, listTop() + 20, box.w() - 20, 0xFF969EB0, 0.75F, 9);
        }
    }

    private void rightPlate(GuiGraphics g, LivingWorldView.Row row, LivingWorldView.DetailPacket view,
                            int mouseX, int mouseY) {
        if (!dials && row == null) {
            return;
        }
        FrameRules.Box box = detailBox();
        int x = box.x() + 8;
        int midText = box.w() - 16;
        // Clamped so a chosen left over from the people list cannot run past the dials.
        FighterConfig.Dial dial = dials
                ? FighterConfig.DIALS.get(Math.min(chosen, FighterConfig.DIALS.size() - 1)) : null;
        // A dial name too long for the title falls back to the settings title.
        Component title = dials ? dialName(dial) : MenuPaint.lit(row.name());
        if (dials && !PlateKit.titleFits(f_96547_, box, title)) {
            title = MenuPaint.tr("gui.dmzsparking.living_world.settings");
        }
        float y = PlateKit.side(g, f_96547_, box, title, 0xFFF5C850);

        PlateKit.Lines stats = new PlateKit.Lines(f_96547_, midText);
        float textTop;
        if (dials) {
            textTop = renderDial(g, dial, x, midText, y, stats);
        } else {
            // The text starts below the card's tabs, and the shown tab fills in its lines.
            var card = cardOf(row.key());
            List<String> tabs = PersonTabs.tabs(card, false);
            float top = y + PersonTabs.height(tabs.size()) + (tabs.isEmpty() ? 0 : 2);
            textTop = view != null
                    ? renderView(g, row, view, x, midText, top, stats)
                    : renderFallback(g, row, x, top, stats);
            PersonTabs.fill(stats, card, PersonTabs.shown(tabs));
        }
        LivingWorldView.ListPacket list = list();
        // A refusal from the server shows under the text whenever it has wording.
        if (list != null && !list.refusal().getString().isEmpty()) {
            stats.gap(4).wrap(list.refusal(), 0xFFFF6054, 0.6F);
        }
        if (failed) {
            stats.gap(4).wrap(MenuPaint.tr("gui.dmzsparking.living_world.unanswered"),
                    0xFFFF6054, 0.6F);
        }

        // The scroll stops where the text does, so the last line is reachable by rolling.
        float bottom = textBottom();
        // How far the text runs past its window: 120 pixels of text in an 80-pixel window scroll
        // up to 40.
        scrollMax = Math.max(0, stats.height() - Math.round(bottom - textTop));
        // Pulled back in when the text got shorter than the last scroll allowed.
        scroll = Math.min(scroll, scrollMax);
        boolean more = stats.draw(g, x, textTop, bottom, scroll);
        PlateKit.arrows(g, f_96547_, box.right() - 8, box.y() + 30,
                box.y() + 45, scroll > 0, more);
        FighterConfig.Dial live = liveDial();
        if (live != null && live.kind() == FighterConfig.Kind.NUMBER && amount != null && dialTyped == chosen) {
            renderNumber(g, live, mouseX, mouseY);
        }
        if (live != null && live.kind() == FighterConfig.Kind.CHOICE) {
            renderChoices(g, live, mouseX, mouseY);
        }
    }

    private float renderDial(GuiGraphics g, FighterConfig.Dial dial, int x, int width,
                             float top, PlateKit.Lines stats) {
        float y = top;
        // A title too long for the plate is written out here, pushing the rest down.
        if (dialNameHeight(dial) > 0) {
            PlateKit.para(g, f_96547_, dialName(dial), x, y, width, 0xFFF5C850, 0.75F, 9);
            y += dialNameHeight(dial);
        }
        PlateKit.kicker(g, f_96547_, MenuPaint.tr("gui.dmzsparking.living_world.value"), x, y, width / 2);
        Component shown = shownValue(dial, dialValue(chosen));
        // Fit to half the width in unscaled pixels, since it is drawn at 0.8 scale.
        FormattedCharSequence shownText = MenuPaint.fit(f_96547_, shown, Math.round(width / 2f / 0.8F));
        // Flush right.
        MenuPaint.text(g, f_96547_, shownText, x + width - f_96547_.m_92724_(shownText) * 0.8F, y,
                0xFFF5C850, false, 0.8F);

        PlateKit.para(g, f_96547_, dialHow(dial), x, y + 10, width, 0xFF969EB0, 0.6F, 7);
        Controls c = controls(dial);
        switch (dial.kind()) {
            case NUMBER -> {
                MenuPaint.text(g, f_96547_, MenuPaint.tr("gui.dmzsparking.living_world.range",
                                dial.min(), dial.max()), x, c.trackY() - 10,
                        0xFF969EB0, false, 0.6F);
                // The warning shows only for the dial the textbox is typing, not for one seen
                // during a send.
                if (liveDial() == dial && draft(dial) == null) { // the box does not hold a usable number
                    stats.wrap(MenuPaint.tr("gui.dmzsparking.living_world.typed_wrong",
                            dial.min(), dial.max()), 0xFFFF6054, 0.6F);
                }
                if (operator()) {
                    stats.gap(2).wrap(MenuPaint.tr("gui.dmzsparking.living_world.number_how"),
                            0xFF969EB0, 0.55F);
                }
            }
            case CHOICE, SWITCH -> { } // these draw a control of their own, not a number
        }
        return c.textTop();
    }

    private float renderView(GuiGraphics g, LivingWorldView.Row me, LivingWorldView.DetailPacket view,
                             int x, int width, float top, PlateKit.Lines stats) {
        // The group chip first, then the card's own chips.
        List<Component> chips = new ArrayList<>();
        chips.add(groupName(me.group()));
        chips.addAll(view.chips());
        float cx = x;
        float cy = top - 4;
        for (int i = 0; i < chips.size(); i++) {
            // Chips wrap to a new line when they would run past the edge.
            Component chip = MenuPaint.inFont(chips.get(i));
            // cx > x keeps the first chip of a line from wrapping, so a chip wider than the plate
            // still draws once instead of pushing every chip down.
            if (cx > x && cx + f_96547_.m_92852_(chip) * 0.65F + 8 > x + width) {
                cx = x;
                cy += 12;
            }
            // The group chip takes the group's colour; the card's chips share one tint.
            cx = PlateKit.chip(g, f_96547_, chip, cx, cy, i == 0 ? colour(me.group()) : 0xFFCDD4E4);
        }

        float under = cy + 14;
        if (view.fallen()) {
            under = PlateKit.para(g, f_96547_, view.death(), x, under, width, 0xFFFF6054, 0.7F, 10);
        }
        return under + 2;
    }

    /** A name with no card yet: what the list row itself tells of them. */
    private float renderFallback(GuiGraphics g, LivingWorldView.Row me, int x, float top,
                                 PlateKit.Lines stats) {
        if (me.group() == LivingWorldView.Group.CANON) {
            // Canon people show their canon standing and their line, nothing more.
            PlateKit.chip(g, f_96547_,
                    MenuPaint.tr("gui.dmzsparking.living_world.canon." + me.canon()), x, top - 4, colour(me.group()));
            stats.kicker(MenuPaint.tr("gui.dmzsparking.living_world.group.canon"));
            stats.wrap(me.line(), 0xFFCDD4E4, 0.7F);
            return top + 10;
        }
        PlateKit.chip(g, f_96547_, groupName(me.group()), x, top - 4, colour(me.group()));
        stats.kicker(MenuPaint.tr("gui.dmzsparking.living_world.power"));
        stats.wrap(MenuPaint.lit(power(me.power())), 0xFFF5C850, 0.8F);
        stats.kicker(MenuPaint.tr("gui.dmzsparking.living_world.standing"));
        stats.wrap(MenuPaint.tr("gui.dmzsparking.fighter.stage." + me.stage())
                .m_130946_(" (" + me.value() + ")"), 0xFFCDD4E4, 0.7F);
        if (!me.rivalry().isEmpty()) {
            stats.kicker(MenuPaint.tr("gui.dmzsparking.living_world.record"));
            stats.wrap(MenuPaint.lit(me.rivalry().replace(":", " : ")), 0xFFEE781E, 0.7F);
        }
        stats.kicker(MenuPaint.tr(me.group() == LivingWorldView.Group.FALLEN
                ? "gui.dmzsparking.living_world.fell" : "gui.dmzsparking.living_world.where"));
        stats.wrap(me.line(), 0xFFCDD4E4, 0.7F);
        return top + 10;
    }

    /** The number's slider: a track from the least to the most, the notch where the server
     * left it, the knob where the typed number will go, and the textbox's frame. */
    private void renderNumber(GuiGraphics g, FighterConfig.Dial dial, int mouseX, int mouseY) {
        Controls c = controls(dial);
        Track track = track(dial);
        // The knob follows the draft, falling back to the server's number, then the least.
        Integer draft = draft(dial);
        Integer last = FighterConfig.typed(dial, dialValue(chosen));
        // The knob follows the draft, then the server's number, then the least. Range 0 to 100,
        // value 25, track 10 to 210: the knob stands at 60.
        int value = draft != null ? draft : last != null ? last : dial.min();
        // The span is at least 1, so a dial whose min equals its max does not divide by zero.
        float knob = track.left() + (track.right() - track.left())
                * (value - dial.min()) / Math.max(1, dial.max() - dial.min());
        boolean grabbing = dragged || track.over(mouseX, mouseY);

        MenuPaint.text(g, f_96547_, MenuPaint.lit(Integer.toString(dial.min())), c.x(),
                track.y() - 2, 0xFF969EB0, false, 0.6F);
        Component maximum = MenuPaint.lit(Integer.toString(dial.max()));
        MenuPaint.text(g, f_96547_, maximum, c.x() + c.w() - f_96547_.m_92852_(maximum) * 0.6F,
                track.y() - 2, 0xFF969EB0, false, 0.6F);
        MenuPaint.rect(g, track.left(), track.y() - 1, track.right() - track.left(), 2, 0xA0000000);
        MenuPaint.rect(g, track.left(), track.y() - 1, knob - track.left(), 2, 0xFFF5C850);
        // last is unboxed for the compare, so equal numbers never draw a notch.
        if (last != null && last != value) { // where the server left it, while the draft differs
            float notch = track.left() + (track.right() - track.left())
                    * (last - dial.min()) / Math.max(1, dial.max() - dial.min());
            MenuPaint.rect(g, notch - 0.5F, track.y() - 3, 1, 6, 0xFFECECEC);
        }
        MenuPaint.panel(g, knob - 2, track.y() - 4.5F, 4, 9, 0,
                grabbing ? 0xFFECECEC : 0xFFF5C850,
                grabbing ? 0xFFF5C850 : 0xFF966E1E, 0xFFF5C850, 0.5F);

        // The textbox's frame turns red when it does not hold a usable number.
        boolean unfit = draft == null;
        MenuPaint.panel(g, c.x(), c.fieldY(), FIELD_W, 11, 0,
                unfit ? 0xE6501416 : 0xE60A0C16,
                unfit ? 0xE6300A0C : 0xE6080A12,
                unfit ? 0xFFFF6054 : amount.m_93696_() ? 0xFFF5C850 : 0xFF467270, 0.5F);
    }

    /** The choice box: a pill showing where the dial stands, and, opened, the list of names. */
    private void renderChoices(GuiGraphics g, FighterConfig.Dial dial, int mouseX, int mouseY) {
        Controls c = controls(dial);
        String value = dialValue(chosen);
        float x = c.x();
        float y = c.boxY();
        float width = c.w();
        // The pointer lights the box only while it is closed.
        boolean hot = !rolled && overBox(dial, mouseX, mouseY);
        MenuPaint.panel(g, x, y, width, 12, 2.5F,
                hot ? HOT_TOP : MenuPaint.withAlpha(0xFF181E34, 236),
                hot ? HOT_BOTTOM : MenuPaint.withAlpha(0xFF0C0F1C, 236),
                0xFFF5C850, 0.75F);
        MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, shownValue(dial, value), Math.round((width - 20) / 0.7F)),
                x + 5, y + 2.5F, 0xFFECECEC, false, 0.7F);
        MenuPaint.text(g, f_96547_, MenuPaint.lit(rolled ? "^" : "v"), x + width - 9, y + 2.5F,
                0xFFF5C850, false, 0.7F);
        if (!rolled) {
            return;
        }
        // The open list: a dark backing, then the rows that fit.
        int face = MenuPaint.withAlpha(0xFF0C0F1C, 240);
        int rows = choiceRows(dial);
        float top = y + 15;
        MenuPaint.rect(g, x, top - 2, width, rows * CHOICE_ROW + 4, face);
        // Clamped again at draw time because the fitting rows can change with the layout.
        rolledAt = Math.max(0, Math.min(dial.names().size() - rows, rolledAt));
        int hovered = choiceAt(dial, mouseX, mouseY);
        for (int shown = 0; shown < rows; shown++) {
            int row = rolledAt + shown;
            float rowY = top + shown * CHOICE_ROW;
            boolean here = dial.names().get(row).equals(value);
            // The hovered name gets the stronger highlight, the current one a fainter band.
            if (row == hovered || here) {
                MenuPaint.rect(g, x + 1, rowY, width - 2, CHOICE_ROW - 1,
                        MenuPaint.withAlpha(0xFF467270, row == hovered ? 120 : 80));
            }
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, shownValue(dial, dial.names().get(row)),
                            Math.round((width - 16) / 0.7F)), x + 5, rowY + 2.5F,
                    here ? 0xFFF5C850 : row == hovered ? 0xFFECECEC : 0xFFCDD4E4, false, 0.7F);
        }
        PlateKit.arrows(g, f_96547_, x + width - 8, top, top + rows * CHOICE_ROW,
                rolledAt > 0, rolledAt + rows < dial.names().size());
    }
}
