package com.nornelio.dmzsparking.client.menu.frame;

import com.nornelio.dmzsparking.client.CompanionClientState;
import com.nornelio.dmzsparking.client.CompanionHudLine;
import com.nornelio.dmzsparking.client.menu.CompanionsScreen;
import com.nornelio.dmzsparking.client.menu.LivingWorldScreen;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.companion.CompanionBody;
import com.nornelio.dmzsparking.companion.CompanionView;
import com.nornelio.dmzsparking.fighter.LivingWorldView;
import com.nornelio.dmzsparking.menu.AlliesFit;
import com.nornelio.dmzsparking.menu.AlliesTravelRules;
import com.nornelio.dmzsparking.menu.FrameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/**
 * The companions page inside the menu. The left plate lists the companions
 * (own ones and foreign ones in the same list); the right plate shows the
 * selected one's detail with its tabs, command rows and foot buttons. Every
 * click fires the real {@code dmzsparking companion …} command through the
 * server, and the state it expects next is remembered, so the reply stays
 * open and a refused click is told on the foot of the plate.
 */
public final class CompanionsPage extends MenuFrame {

    /** These exact words are sent as the command arguments. */
    private static final String[] ORDERS = {"TRAIN", "SPAR", "MEDITATE"};
    /**
     * Like ORDERS, these are sent as command words, and lowercased they form label keys.
     */
    private static final String[] FIGHT_MODES = {"HELP_ALWAYS", "WHEN_HIT", "STAY_OUT"};
    private static final String[] FOCUSES = {"BALANCED", "STRENGTH", "KI", "SPEED"};
    private static final String[] MENTORING = {"ALLOW", "DENY"};
    private static final String[] STORY_HELP = {"ON", "OFF"};

    /** Pause between two re-asks for the same person. Picking another person
     *  asks at once. */
    private static final long VIEW_EVERY_MS = 3000L;
    /**
     * Prefix of this page's translation keys.
     */
    private static final String K = "gui.dmzsparking.menu.companions.";

    /** Label scale and height of the command cells. */
    private static final float CELL_SCALE = 0.6F;
    private static final int CELL_H = 11;

    /**
     * Index into entries(), clamped wherever it is read.
     */
    private int chosen;
    private int scroll;
    private int detailScroll;
    private int detailMax;
    /** The state the last command is expected to produce; a leading "!" means
     *  "anything but this state". */
    private String expected;
    /** A condition used in place of an expected state token. */
    private Predicate<CompanionView.Entry> until;
    /**
     * 0 means no reply is open; otherwise the send time in ms.
     */
    private long sentAt;
    private boolean refused;
    /** The person the open command was asked about, so the reply is read off
     *  this one even when the list is resorted underneath it. */
    private String askedFor;

    /** One section of the detail: the kicker, its explanation line and its top
     *  position within the content. */
    private record Section(Component kicker, Component how, int at) {}

    private final List<Section> sections = new ArrayList<>();
    private PlateKit.Lines head;
    /** The person last asked for a detail view, and when. */
    private String viewAsked;
    private long viewAskedAt;

    public CompanionsPage() {
        super(FrameRules.Page.COMPANIONS);
    }

    public static boolean available() {
        return CompanionsScreen.available();
    }

    protected boolean hasCenterModel() {
        return true;
    }

    /** The shared client-side companion list. */
    private static List<CompanionView.Entry> entries() {
        return CompanionClientState.entries();
    }

    /** A named companion stands under its own name; an unnamed one is said so. */
    private static Component name(CompanionView.Entry e) {
        return e.name().isEmpty()
                ? MenuPaint.tr("chat.dmzsparking.companion.unnamed") : MenuPaint.lit(e.name());
    }

    private static String low(String v) {
        return v.toLowerCase(Locale.ROOT);
    }

    /** Everything whose change requires the widgets to be rebuilt. */
    @Override
    protected Object signature() {
        List<Object> key = new ArrayList<>(entries());
        key.add(chosen);
        key.add(scroll);
        key.add(detailScroll);
        // Only whether a reply is open counts, not the send time, so sending and answering each
        // cause one rebuild.
        key.add(sentAt > 0L);
        key.add(refused);
        key.add(LivingWorldScreen.answers());
        return key;
    }

    private static float listTop(FrameRules.Box l) {
        // Rows start 3 below the 26-pixel plate title.
        return l.y() + 26 + 3;
    }

    private static int listRows(FrameRules.Box l) {
        return PlateKit.rows(listTop(l), l.bottom() - 6);
    }

    /** The top of the detail column, below the tabs and the gap after them. */
    private static float bodyTop(FrameRules.Box d, int tabs) {
        // 26 for the plate title, a 9-pixel gap, the tab bar, and 2 more only when there are tabs.
        return d.y() + 26 + 9 + PersonTabs.height(tabs)
                + (tabs > 0 ? 2 : 0);
    }

    /** The last received detail view, only if it belongs to this companion. */
    private static LivingWorldView.DetailPacket viewOf(CompanionView.Entry e) {
        LivingWorldView.DetailPacket v = LivingWorldScreen.lastDetail();
        // A packet for another person, or an entry without a person, gives null, so another
        // person's view is never shown here.
        return v != null && !e.person().isEmpty() && v.key().equals(e.person()) ? v : null;
    }

    /** The last received card, only if it belongs to this companion. */
    private static LivingWorldView.CardPacket cardOf(CompanionView.Entry e) {
        LivingWorldView.CardPacket c = LivingWorldScreen.lastCard();
        return c != null && !e.person().isEmpty() && c.key().equals(e.person()) ? c : null;
    }

    /** The tabs this person gets, read off their own card. */
    private static List<String> tabs(CompanionView.Entry e) {
        return PersonTabs.tabs(cardOf(e), e.mine());
    }

    /** Is the full-power button shown? Used both for the layout and the button. */
    private static boolean fullShown(CompanionView.Entry e) {
        LivingWorldView.CardPacket c = cardOf(e);
        // Shown only on the forms tab, and only when the card's fullPower is non-zero.
        return c != null && c.fullPower() != 0
                && "forms".equals(PersonTabs.shown(tabs(e)));
    }

    /** Are the orders showing (no tab or the orders tab)? */
    private static boolean orders(CompanionView.Entry e) {
        String tab = PersonTabs.shown(tabs(e));
        return tab.isEmpty() || "orders".equals(tab);
    }

    /** The y of the foot button row. */
    private static int footY(FrameRules.Box d) {
        return d.bottom() - 18;
    }

    /** Is there an upper foot row (follow / wait) for this companion? */
    private boolean upperRow(CompanionView.Entry e) {
        // An open reply removes the upper row, which lowers footTop and lengthens the column.
        boolean flees = sentAt > 0L;
        return !flees && !e.state().equals("zuhause") && !e.state().equals("knocked_out");
    }

    /** Height of the refusal note above the foot, or 0 when there is none. */
    private int refusedHeight(FrameRules.Box d, CompanionView.Entry e) {
        return refused && e.person().equals(askedFor) ? AlliesFit.noteHeight(PlateKit.lines(f_96547_,
                MenuPaint.tr(K + "refused"), d.w() - 16, CELL_SCALE)) : 0;
    }

    /** The top of the foot block; foreign companions have no foot buttons. */
    private float footTop(FrameRules.Box d, CompanionView.Entry e) {
        if (!e.mine()) {
            // Foreign companions reserve only a 5-pixel margin.
            return d.bottom() - 5;
        }
        return upperRow(e) ? footY(d) - 15 : footY(d);
    }

    /** Where the scrollable column ends above the foot block, the refusal note
     *  and the full-power button. */
    private float bodyBottom(FrameRules.Box d, CompanionView.Entry e) {
        // For example, footTop 200 gives 197, less the note height, and 15 less again when the
        // full-power button shows.
        return footTop(d, e) - 3 - refusedHeight(d, e) - (fullShown(e) ? 15 : 0);
    }

    private CompanionView.Entry chosenEntry() {
        List<CompanionView.Entry> all = entries();
        // Clamped again, since the list can change between rebuilds.
        return all.isEmpty() ? null : all.get(Math.max(0, Math.min(chosen, all.size() - 1)));
    }

    @Override
    protected void initPage() {
        FrameRules.Plates p = plates();
        FrameRules.Box l = p.left();
        List<CompanionView.Entry> all = entries();
        // With an empty list the upper bound is -1, so chosen falls back to 0 and chosenEntry
        // returns null.
        chosen = Math.max(0, Math.min(chosen, all.size() - 1));
        int rows = listRows(l);
        // When the list fits, size minus rows is negative and scroll clamps to 0.
        scroll = Math.max(0, Math.min(scroll, all.size() - rows));
        for (int i = 0; i < rows && scroll + i < all.size(); i++) {
            CompanionView.Entry e = all.get(scroll + i);
            final int index = scroll + i;
            // Rows are 14 pixels apart.
            left(new PlateKit.Row(l.x() + 6, Math.round(listTop(l)) + i * 14, l.w() - 14,
                    name(e), 0xFFCDD4E4,
                    MenuPaint.tr("gui.dmzsparking.companions.state." + e.state()),
                    CompanionHudLine.colour(e.state()),
                    index == chosen, 0.85F, () -> choose(index)));
        }
        sections.clear();
        head = null;
        CompanionView.Entry e = chosenEntry();
        if (e == null) {
            return;
        }
        FrameRules.Box d = PlateKit.detail(p);
        int x0 = d.x() + 8, w = d.w() - 16;
        // The tabs stand above the column they choose between.
        List<String> tabs = tabs(e);
        // A tab click returns the column to its top.
        for (SlantButton t : PersonTabs.bar(x0, d.y() + 26 + 7, w, tabs,
                () -> {
                    detailScroll = 0;
                    rebuildWidgetsWithoutTransition();
                })) {
            right(t);
        }
        boolean orders = orders(e);
        // The orders tab gets the state heading; the other tabs fill the column from the card.
        if (orders) {
            head = head(e, w);
        } else {
            head = new PlateKit.Lines(f_96547_, w);
            PersonTabs.fill(head, cardOf(e), PersonTabs.shown(tabs));
        }
        int content = head.height() + 1; // +1: the head's own trailing gap
        boolean asking = sentAt > 0L;
        // The command cells are laid first and positioned after the heading is measured.
        List<SlantButton> cells = new ArrayList<>();
        List<Integer> cellAt = new ArrayList<>();
        if (e.mine() && orders) {
            if (e.state().equals("folgt")) {
                int[] c = PlateKit.cells(x0, w, ORDERS.length);
                for (int i = 0; i < ORDERS.length; i++) {
                    String o = ORDERS[i];
                    boolean on = o.equals(e.order());
                    // The current order is lit, and pressing it sends stop and waits until the
                    // order reads NONE. Distance only deadens the other orders.
                    cells.add(cell(c[i], c[ORDERS.length], K + "order." + low(o), on,
                            !on && !e.near(), asking,
                            on ? () -> choose("stop", s -> "NONE".equals(s.order()))
                               : () -> choose(low(o), s -> o.equals(s.order()))));
                    // All order cells share one offset, the content height reached so far.
                    cellAt.add(content);
                }
                // One cell row: CELL_H 11 plus a 4-pixel gap.
                content += 15;
            }
            content = row(cells, cellAt, content, x0, w, "fight", FIGHT_MODES, e.fight(), asking,
                    MenuPaint.tr(K + "fight." + low(e.fight()) + ".how"));
            if (!e.focus().isEmpty()) {
                content = row(cells, cellAt, content, x0, w, "focus", FOCUSES, e.focus(), asking,
                        MenuPaint.tr(K + "focus.how"));
            }
            if (!e.mentoring().isEmpty()) {
                content = row(cells, cellAt, content, x0, w, "mentoring", MENTORING, e.mentoring(), asking,
                        MenuPaint.tr(K + "mentoring.how"));
            }
            if (!e.storyHelp().isEmpty()) {
                content = row(cells, cellAt, content, x0, w, "storyhelp", STORY_HELP, e.storyHelp(), asking,
                        MenuPaint.tr(K + "storyhelp.how"));
            }
        }
        float top = bodyTop(d, tabs.size());
        float bottom = bodyBottom(d, e);
        // The overflow of the content over the band. For example, content 120 in a band 90 tall
        // gives detailMax 30.
        detailMax = Math.max(0, content - Math.round(bottom - top));
        detailScroll = Math.max(0, Math.min(detailScroll, detailMax));
        for (int i = 0; i < cells.size(); i++) {
            float y = top - detailScroll + cellAt.get(i);
            // A cell partly outside the band is left out rather than clipped. The 0.01 slack
            // absorbs float rounding at the edges.
            if (y < top - 0.01F || y + CELL_H > bottom + 0.01F) {
                continue;
            }
            SlantButton b = cells.get(i);
            b.m_253211_(Math.round(y));
            right(b);
        }
        if (e.mine()) {
            foot(d, e, x0, w);
        }
        // The full-power button, on its own band above the foot block.
        if (!fullShown(e)) {
            return;
        }
        // PersonTabs may still return no button.
        SlantButton full = PersonTabs.fullPower(x0, Math.round(footTop(d, e)) - 15, w,
                cardOf(e), CompanionsPage::command);
        if (full != null) {
            right(full);
        }
    }

    /** Runs a plate button's slash command as the player. */
    private static void command(String line) {
        // Nothing runs without a player.
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        if (me != null) {
            me.f_108617_.m_246623_(line);
        }
    }

    /** One command row: the kicker section and its cells below it. */
    private int row(List<SlantButton> cells, List<Integer> cellAt, int at, int x0, int w, String key,
                    String[] words, String now, boolean asking, Component how) {
        sections.add(new Section(MenuPaint.tr(K + key), how, at));
        int[] c = PlateKit.cells(x0, w, words.length);
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            boolean on = word.equals(now);
            // Only focus cells take the ".short" label key.
            String label = K + key + "." + low(word)
                    + ("focus".equals(key) ? ".short" : "");
            cells.add(cell(c[i], c[words.length], label, on, false, asking,
                    on ? () -> {}
                       : () -> choose(key + " " + word, s -> word.equals(fieldOf(s, key)))));
            // Cells sit 7 below their section's kicker.
            cellAt.add(at + 7);
        }
        // The next row starts 22 below: 7 for the kicker, 11 for the cells, 4 gap.
        return at + 7 + CELL_H + 4;
    }

    /** The current value of the field a row's reply has to land on. */
    private static String fieldOf(CompanionView.Entry e, String key) {
        return switch (key) {
            case "fight" -> e.fight();
            case "focus" -> e.focus();
            case "storyhelp" -> e.storyHelp();
            // Every key other than fight, focus and storyhelp reads mentoring.
            default -> e.mentoring();
        };
    }

    /** One command cell; dead while a reply is open or the companion is too far. */
    private SlantButton cell(int x, int w, String key, boolean on, boolean far, boolean asking,
                             Runnable press) {
        // A lit cell keeps its primary look while a reply is open, but its press is still cut off.
        SlantButton.Look look = on ? SlantButton.Look.PRIMARY
                : (far || asking) ? SlantButton.Look.DEAD : SlantButton.Look.ACTION;
        return PlateKit.button(x, 0, w, CELL_H, MenuPaint.tr(key), look,
                (asking || far) ? () -> {} : press, CELL_SCALE);
    }

    /** The fixed bottom of the column: follow / wait above, home and dismiss below.
     *  While a reply is open, only the asking note is shown. */
    private void foot(FrameRules.Box d, CompanionView.Entry e, int x0, int w) {
        int fy = footY(d);
        // While a reply is open, follow/wait, home and dismiss all give way to one dead asking
        // note.
        if (sentAt > 0L) {
            right(PlateKit.button(x0, fy, w, 12,
                    MenuPaint.tr(K + "asking"), SlantButton.Look.DEAD, () -> {}, 0.65F));
            return;
        }
        // One primary action: wait while following, follow otherwise, none at home or knocked out.
        boolean out = e.state().equals("knocked_out");
        Component first = null;
        SlantButton.Look firstLook = SlantButton.Look.ACTION;
        Runnable firstPress = null;
        if (e.state().equals("folgt")) {
            first = MenuPaint.tr(K + (e.near() ? "wait" : "wait_far"));
            firstLook = e.near() ? SlantButton.Look.ACTION : SlantButton.Look.DEAD;
            // Waiting is only offered near the companion. Far away the button stays but is dead.
            // The reply must read "wartet".
            firstPress = e.near() ? () -> send("wait", "wartet") : () -> {};
        } else if (!e.state().equals("zuhause") && !out) {
            first = MenuPaint.tr(K + "follow");
            // Follow names no target state, so any change from the current state answers it.
            firstPress = () -> send("follow", null);
        }
        // upperRow excludes the same home and knocked-out states that leave first null. It must
        // agree with footTop, which reserved the 15-pixel band.
        if (upperRow(e) && first != null) {
            // Wide enough for the whole label, capped at the column width.
            int fw = Math.min(w, Math.max(56, PlateKit.widthFor(first, 0.65F)));
            right(PlateKit.button(x0, fy - 15, fw, 12, first, firstLook, firstPress, 0.65F));
        }
        Component dismiss = MenuPaint.tr(K + "dismiss");
        int dw = Math.max(56, PlateKit.widthFor(dismiss, 0.6F));
        if (!e.state().equals("zuhause")) {
            right(PlateKit.button(x0, fy, AlliesFit.companionHomeWidth(w, dw), 12,
                    MenuPaint.tr(K + "home"), SlantButton.Look.ACTION,
                    () -> send("home", "zuhause"), 0.6F));
        }
        // Dismiss is right-aligned; home takes the width AlliesFit leaves beside it.
        right(PlateKit.button(x0 + w - dw, fy, dw, 12, dismiss, SlantButton.Look.ACTION, this::dismiss, 0.6F));
    }

    private void choose(int index) {
        chosen = index;
        detailScroll = 0;
        // A refusal note belongs to the previous selection, so picking another person clears it.
        refused = false;
        rebuildWidgetsWithoutTransition();
    }

    private void choose(String command, Predicate<CompanionView.Entry> shown) {
        // send clears until, so the cell's predicate has to be set after it. In the other order
        // every cell's condition would be wiped, and the reply would be judged only by a change of
        // state.
        send(command, null);
        until = shown;
    }

    /** Fires the in-world companion command for the selected own companion and
     *  remembers the state expected next ({@code until}, or any change of the
     *  current state when null). */
    private void send(String command, String until) {
        Minecraft mc = Minecraft.m_91087_();
        CompanionView.Entry e = chosenMine();
        // Without a player or an own companion with a person, nothing is sent and no reply is
        // awaited.
        if (mc.f_91074_ != null && e != null) {
            mc.f_91074_.f_108617_.m_246623_("dmzsparking companion " + command + " "
                    + CompanionView.quoted(e.person()));
            askedFor = e.person();
            // Without a named target, any state but the current one counts as the reply. For
            // example, "follow" sent while "wartet" expects "!wartet".
            expected = until != null ? until : ("!" + e.state());
            this.until = null;
            sentAt = System.currentTimeMillis();
            refused = false;
            rebuildWidgetsWithoutTransition();
        }
    }

    /** Dismisses the selected own companion; no reply is waited for. */
    private void dismiss() {
        Minecraft mc = Minecraft.m_91087_();
        CompanionView.Entry e = chosenMine();
        if (mc.f_91074_ != null && e != null) {
            // sentAt is not set, so dismiss shows no asking note and can never be refused.
            mc.f_91074_.f_108617_.m_246623_("dmzsparking companion dismiss person "
                    + CompanionView.quoted(e.person()));
        }
    }

    /** The selected entry if it is an own companion with a person. */
    private CompanionView.Entry chosenMine() {
        CompanionView.Entry e = chosenEntry();
        return e != null && e.mine() && !e.person().isEmpty() ? e : null;
    }

    /** The live entry of one's own companion named {@code person}, addressed by
     *  name rather than by list index. */
    private static CompanionView.Entry mineNamed(String person) {
        for (CompanionView.Entry entry : entries()) {
            if (entry.mine() && entry.person().equals(person)) {
                return entry;
            }
        }
        return null;
    }

    /** Has the remembered condition been met by this companion's live state? */
    private boolean answered(CompanionView.Entry entry) {
        // A companion no longer among one's own entries ends the wait as answered, never as
        // refused.
        if (entry == null) {
            return true;
        }
        // A cell's predicate takes precedence over the state token.
        if (until != null) {
            return until.test(entry);
        }
        if (expected == null) {
            return true;
        }
        return expected.startsWith("!")
                ? !entry.state().equals(expected.substring(1))
                : entry.state().equals(expected);
    }

    @Override
    protected void tickPage() {
        // The detail view is kept fresh on every tick, whether or not a reply is open.
        askView();
        if (sentAt <= 0L) {
            return;
        }
        // The reply is read off the companion the click was sent for, by name.
        if (answered(mineNamed(askedFor))) {
            sentAt = 0L;
            expected = null;
            until = null;
        } else if (AlliesTravelRules.unanswered(sentAt, System.currentTimeMillis())) {
            // No reply in time: show the refusal note on the foot.
            sentAt = 0L;
            expected = null;
            until = null;
            refused = true;
        }
    }

    /** Asks the server for the selected companion's detail view, at once for a
     *  new person and at most every {@link #VIEW_EVERY_MS} ms for the same one. */
    private void askView() {
        CompanionView.Entry e = chosenEntry();
        if (e == null || e.person().isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // The same person is skipped within 3000 ms. A new person passes at once because viewAsked
        // differs.
        if (e.person().equals(viewAsked) && now - viewAskedAt < VIEW_EVERY_MS) {
            return;
        }
        viewAsked = e.person();
        viewAskedAt = now;
        LivingWorldView.ask(3, e.person(), "");
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double x = toUiX(mouseX), y = toUiY(mouseY);
        FrameRules.Plates p = plates();
        FrameRules.Box l = p.left(), d = PlateKit.detail(p);
        if (x >= l.x() && x <= l.right() && y >= l.y() && y <= l.bottom()) {
            // Each wheel notch moves one row whatever the size of delta. For short lists the upper
            // bound is negative and clamps to 0. Returning true inside a plate keeps the wheel
            // from the frame.
            int next = Math.max(0, Math.min(entries().size() - listRows(l), scroll - (int) Math.signum(delta)));
            if (next != scroll) {
                scroll = next;
                rebuildWidgetsWithoutTransition();
            }
            return true;
        }
        if (x >= d.x() && x <= d.right() && y >= d.y() && y <= d.bottom()) {
            // 16 pixels per notch, clamped to the detailMax of the last rebuild.
            int next = Math.max(0, Math.min(detailMax, detailScroll - (int) Math.signum(delta) * 16));
            if (next != detailScroll) {
                detailScroll = next;
                rebuildWidgetsWithoutTransition();
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /** The column's heading on the orders tab: owner (foreign only), state,
     *  power, health, then the state explanation and current order. */
    private PlateKit.Lines head(CompanionView.Entry e, int w) {
        PlateKit.Lines lines = new PlateKit.Lines(f_96547_, w);
        if (!e.mine()) {
            lines.kv(MenuPaint.tr(K + "owner"), MenuPaint.lit(e.owner()), 0xFFF5B22E, 0xFFECECEC);
        }
        lines.kv(MenuPaint.tr(K + "now"),
                MenuPaint.tr("chat.dmzsparking.companion.mode." + e.state()),
                0xFFF5B22E, 0xFFECECEC);
        lines.kv(MenuPaint.tr(K + "power"), MenuPaint.lit(e.power()),
                0xFFF5B22E, 0xFFECECEC);
        // A negative health means no loaded body.
        lines.kv(MenuPaint.tr(K + "health"),
                e.health() < 0.0F ? MenuPaint.tr(K + "no_body")
                        : MenuPaint.lit(Math.round(e.health() * 100F) + " %"),
                0xFFF5B22E, 0xFFECECEC);
        if (e.mine()) {
            lines.gap(1);
            lines.wrap(MenuPaint.tr(K + "how." + e.state()), 0xFF969EB0, 0.55F);
            if (!"NONE".equals(e.order())) {
                lines.wrap(MenuPaint.tr(K + "doing." + low(e.order())), 0xFFF5C850, 0.55F);
            }
        } else {
            lines.gap(4);
            lines.wrap(MenuPaint.tr("gui.dmzsparking.frame.companions.not_yours"),
                    0xFF969EB0, 0.6F);
        }
        return lines;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        FrameRules.Plates p = plates();
        List<CompanionView.Entry> all = entries();
        CompanionView.Entry e = chosenEntry();
        if (e != null) {
            renderFigure(g, p, e, mouseX, mouseY, partialTick);
            // The top plate: from the detail view when one is there, else from the entry.
            LivingWorldView.DetailPacket view = viewOf(e);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, topOffset(partialTick), 0);
            PersonTabs.plate(g, f_96547_, p.top(), name(e),
                    view != null ? view.badge() : (e.mine() ? "ALLY" : "FRIENDLY"),
                    view != null ? FightersPage.plateLine(view)
                            : MenuPaint.tr("gui.dmzsparking.companions.state." + e.state()),
                    view != null && view.values().size() > 1
                            ? view.values().get(1) : MenuPaint.lit(e.power()));
            g.m_280168_().m_85849_();
        }
        int left = leftOffset(partialTick), right = rightOffset(partialTick);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, 0, 0);
        // The left region: the companion list.
        FrameRules.Box l = p.left();
        float y0 = PlateKit.side(g, f_96547_, l,
                MenuPaint.tr(K + "title"), 0xFFF5C850);
        PlateKit.kicker(g, f_96547_, MenuPaint.tr(K + "caption"), l.x() + 8, y0 - 4, l.w() - 16);
        if (all.isEmpty()) {
            PlateKit.para(g, f_96547_, MenuPaint.tr(K + "empty"), l.x() + 10, y0 + 30,
                    l.w() - 20, 0xFF969EB0, 0.85F, 9);
        }
        int rows = listRows(l);
        PlateKit.scrollbar(g, l.right() - 6, listTop(l), rows * 14 - 1, scroll, rows, all.size());
        g.m_280168_().m_85849_();

        // head stays null when initPage found no entry, so the right plate is not drawn.
        if (e == null || head == null) {
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(right, 0, 0);
        detailPlate(g, PlateKit.detail(p), e, mouseX - right, mouseY, mouseX, mouseY);
        g.m_280168_().m_85849_();
    }

    private void detailPlate(GuiGraphics g, FrameRules.Box d, CompanionView.Entry e,
                             int mx, int my, int realX, int realY) {
        PlateKit.side(g, f_96547_, d, name(e), 0xFFF5C850);
        float x0 = d.x() + 8;
        int w = d.w() - 16;
        // The state as a chip.
        PlateKit.chip(g, f_96547_, MenuPaint.tr("gui.dmzsparking.companions.state." + e.state()),
                x0, d.y() + 26 - 4,
                CompanionHudLine.colour(e.state()));
        float top = bodyTop(d, tabs(e).size());
        float bottom = bodyBottom(d, e);
        // The heading clips to the band too.
        boolean below = head.draw(g, x0, top, bottom, detailScroll);
        // Same origin as content in initPage: the head's height plus its 1-pixel gap, so kickers
        // line up 7 above their cells.
        float base = top - detailScroll + head.height() + 1;
        for (Section s : sections) {
            float y = base + s.at();
            // A kicker is 8 tall; one not wholly inside the band is skipped.
            if (y < top - 0.01F || y + 8 > bottom + 0.01F) {
                continue; // scrolled out of the band
            }
            PlateKit.kicker(g, f_96547_, s.kicker(), x0, y, w);
            // The hit test uses the plate-shifted mouse x, while the tooltip is placed at the real
            // position.
            if (mx >= x0 && mx <= x0 + w && my >= y && my <= y + 7) {
                tooltip(g, realX, realY, s.kicker(), List.of(s.how()), List.of(), 0xFFF5B22E);
            }
        }
        PlateKit.arrows(g, f_96547_, d.right() - 6, top, bottom,
                detailScroll > 0, below || detailScroll < detailMax);
        if (refused && e.person().equals(askedFor)) {
            // Drawn in the band bodyBottom reserved above the foot and the full-power button.
            PlateKit.para(g, f_96547_, MenuPaint.tr(K + "refused"), x0,
                    footTop(d, e) - refusedHeight(d, e) - (fullShown(e) ? 15 : 0), w, 0xFFFF6054, 0.6F, 7);
        }
    }

    private void renderFigure(GuiGraphics g, FrameRules.Plates p, CompanionView.Entry e,
                              int mouseX, int mouseY, float partialTick) {
        // The figure stands below the plates, scaled to the room between them and its feet.
        int floor = AlliesFit.figureFeet(getUiHeight());
        LivingEntity body = bodyOf(e);
        if (body != null) {
            // The scale is capped at 75. For example, 154 pixels of room gives 75, and 90 gives
            // round(75 × 90 / 135) = 50.
            int scale = Math.round(75F * Math.min(1F, (floor - p.top().bottom() - 6) / 135F));
            renderEntity(g, body, getUiWidth() / 2, floor, scale, mouseX, mouseY, partialTick);
        }
        // The name below the feet, drawn even when no body is found.
        PlateKit.figureLabel(g, f_96547_, name(e), getUiWidth() / 2F,
                AlliesFit.figureLabel(getUiHeight()));
    }

    /** The companion's body near the player, found by its display name, or null. */
    private static LivingEntity bodyOf(CompanionView.Entry e) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || e.name().isEmpty()) {
            return null;
        }
        List<CompanionBody> found = mc.f_91073_.m_6443_(CompanionBody.class,
                mc.f_91074_.m_20191_().m_82400_(48), b -> b.m_7770_() != null
                        && e.name().equals(b.m_7770_().getString()));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Draws the body facing the mouse; its rotations are saved and restored
     *  after this frame. */
    private void renderEntity(GuiGraphics g, LivingEntity body, int x, int y, int scale,
                              float mouseX, float mouseY, float partialTick) {
        int size = getAdjustedModelScale(scale);
        // The atan of the offset over 40 gives a small angle that levels off toward ±π/2 as the
        // mouse moves away.
        float xRotation = (float) Math.atan((y - mouseY) / 40F);
        float yRotation = (float) Math.atan((x - mouseX) / 40F);
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX(xRotation * 20F * ((float) Math.PI / 180F));
        pose.mul(camera);
        // The live entity's rotations are saved here and put back in the finally block, so a
        // failing draw still leaves the body in the world as it was.
        float bodyRot = body.f_20883_;
        float yRot = body.m_146908_();
        float xRot = body.m_146909_();
        float headRotO = body.f_20886_;
        float headRot = body.f_20885_;
        body.f_20883_ = 180F + yRotation * 20F;
        body.m_146922_(180F + yRotation * 40F);
        body.m_146926_(-xRotation * 20F);
        body.f_20885_ = body.m_146908_();
        body.f_20886_ = body.m_146908_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, getCenterPanelSwitchOffset(partialTick), 150);
        try {
            InventoryScreen.m_280432_(g, x, y, size, pose, camera, body);
        } finally {
            g.m_280168_().m_85849_();
            body.f_20883_ = bodyRot;
            body.m_146922_(yRot);
            body.m_146926_(xRot);
            body.f_20886_ = headRotO;
            body.f_20885_ = headRot;
        }
    }
}
