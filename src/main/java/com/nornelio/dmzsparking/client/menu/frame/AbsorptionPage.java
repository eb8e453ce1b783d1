/*
 * Shows the local player's stored absorption bodies as a sorted, scrollable list beside a detail
 * panel for the chosen body, and draws the player's figure as it would look wearing that body. A
 * frozen View snapshot of the client absorption state feeds the rows, the buttons, the signature
 * and the rendering. signature() rereads the snapshot and folds in the selection, the scroll and
 * the request flags. The wear and take-off buttons send a request through SparkingNetwork and
 * record which worn index to expect and when it was sent. tickPage then waits until the synced
 * state reaches that index, or until the wait runs out, which raises the refused note.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.nornelio.dmzsparking.client.AbsorptionClientState;
import com.nornelio.dmzsparking.client.menu.AbsorptionScreen;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.majin.AbsorptionOutfits;
import com.nornelio.dmzsparking.majin.AbsorptionState;
import com.nornelio.dmzsparking.menu.AlliesFit;
import com.nornelio.dmzsparking.menu.AlliesTravelRules;
import com.nornelio.dmzsparking.menu.FrameRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The absorption page: the stored bodies listed on the left, the chosen one's details on the
 * right, with a button to wear it or take it off, and a preview of the player in that body.
 */
public final class AbsorptionPage extends MenuFrame {

    private static final String K = "gui.dmzsparking.menu.absorption.";

    /**
     * Pairs an entry with its position in the state's entries list; that position stays the
     * identity used for choosing, requesting and comparing with the worn index after sorting, and
     * null or blank names display as "?".
     */
    private record Stored(int index, AbsorptionState.Entry entry) {
        String name() {
            return entry.name() != null && !entry.name().isBlank() ? entry.name() : "?";
        }
    }

    /** One reading of what the player holds, frozen so the lists, the buttons and the preview all agree. */
    private record View(List<Stored> stored, int worn, int size) {

        /**
         * Returns an empty view with worn -1 and size 0 when there is no player or no state, so
         * callers never get null; sorting is case-insensitive by name with the original index
         * breaking ties, so entries "Zed", "abe", "Abe" at 0, 1, 2 list as abe(1), Abe(2), Zed(0).
         */
        static View read() {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            AbsorptionState state = player == null ? null : AbsorptionClientState.of(player.m_19879_());
            if (state == null) return new View(List.of(), -1, 0);
            List<Stored> out = new ArrayList<>();
            List<AbsorptionState.Entry> entries = state.entries();
            for (int i = 0; i < entries.size(); i++) out.add(new Stored(i, entries.get(i)));
            out.sort(Comparator
                    .comparing((Stored one) -> one.name().toLowerCase(Locale.ROOT)).thenComparingInt(Stored::index));
            return new View(List.copyOf(out), state.activeIndex(), entries.size());
        }

        /**
         * Looks up by state index, not list position, so it returns null for -1 or for a body that
         * has since disappeared, which initPage uses to spot a stale choice.
         */
        Stored at(int index) {
            for (Stored one : stored) if (one.index() == index) return one;
            return null;
        }
    }

    /**
     * Cached snapshot, read lazily by view() and replaced on every signature() call.
     */
    private View view;
    /**
     * State index of the selected body, or -1 when nothing is selected.
     */
    private int chosen = -1;
    private int scroll;
    private int detailScroll;
    private int detailMax;
    /**
     * The worn index a pending request should produce; Integer.MIN_VALUE when nothing is pending.
     */
    private int expected = Integer.MIN_VALUE;
    /**
     * Time in milliseconds the pending request was sent; 0 means no request is waiting.
     */
    private long sentAt;
    private boolean refused;

    public AbsorptionPage() {
        super(FrameRules.Page.ABSORPTION);
    }

    public static boolean available() {return AbsorptionScreen.available();}

    protected boolean hasCenterModel() {return true;}

    private View view() {
        if (view == null) view = View.read();
        return view;
    }

    @Override
    protected Object signature() {
        // Rereading here keeps the snapshot current for the initPage and render that follow;
        // detailScroll is left out of the key, so scrolling the detail text does not alter it.
        view = View.read();
        List<Object> key = new ArrayList<>();
        for (Stored one : view.stored()) key.add(one.index() + ":" + one.name());
        key.add(view.worn());
        key.add(chosen);
        key.add(scroll);
        key.add(sentAt > 0);
        key.add(refused);
        return key;
    }

    private static float listTop(FrameRules.Box l) {return l.y() + 26 + 3;}

    /**
     * Number of 14-pixel rows that fit between the list top and 6 pixels above the plate's bottom.
     */
    private static int listRows(FrameRules.Box l) {return PlateKit.rows(listTop(l), l.bottom() - 6);}

    /** Where the detail's body begins once the name and the state chip have been set down. */
    private static float bodyTop(FrameRules.Box d) {return d.y() + 26 + 10;}

    /** The shelf the action button and the waiting note share. */
    private static int footY(FrameRules.Box d) {return AlliesFit.footY(d);}

    /**
     * While the refused note shows, the body ends above it as well, so the wrapped detail text
     * cannot run into the note.
     */
    private float bodyBottom(FrameRules.Box d) {return footY(d) - 3 - refusedHeight(d);}

    /**
     * Height of the refused note when wrapped at 0.6 scale over the detail width less 16, or 0
     * when no note shows.
     */
    private int refusedHeight(FrameRules.Box d) {
        return refused
                ? AlliesFit.noteHeight(PlateKit.lines(f_96547_, MenuPaint.tr(K + "refused"), d.w() - 16, 0.6F))
                : 0;
    }

    @Override
    protected void initPage() {
        FrameRules.Plates p = plates();
        FrameRules.Box l = p.left();

        View v = view();
        // When nothing valid is chosen, prefer the worn body, then the first body in sorted order,
        // then -1, and restart the detail at its top.
        if (v.at(chosen) == null) {
            Stored start = v.at(v.worn());
            chosen = start != null ? start.index() : v.stored().isEmpty() ? -1 : v.stored().get(0).index();
            detailScroll = 0;
        }

        int rows = listRows(l);
        // Clamps scroll to the last full page: 10 bodies and 6 rows give at most 4, while 3 bodies
        // and 6 rows give 3 - 6 < 0, so 0.
        scroll = Math.max(0, Math.min(scroll, v.stored().size() - rows));
        for (int i = 0; i < rows && scroll + i < v.stored().size(); i++) {
            Stored one = v.stored().get(scroll + i);
            int index = one.index();
            // Each row captures the state index, so choose receives the right body whatever the
            // scroll position.
            left(new PlateKit.Row(l.x() + 6, Math.round(listTop(l)) + i * 14, l.w() - 14,
                    MenuPaint.lit(one.name()), -3287836, index == v.worn() ? MenuPaint.tr(K + "worn") : null,
                    -8987044, index == chosen, 0.85F, () -> choose(index)));
        }

        Stored one = v.at(chosen);
        if (one == null) return;

        FrameRules.Box d = PlateKit.detail(p);
        int x0 = d.x() + 8;
        int y = footY(d);
        // While a request is pending, a dead "asking" button with an empty action replaces the
        // real one, so a second request cannot be sent.
        if (sentAt > 0) {
            right(PlateKit.button(x0, y, d.w() - 16, 12, MenuPaint.tr(K + "asking"), SlantButton.Look.DEAD,
                    () -> {}, 0.7F));
        } else if (one.index() == v.worn()) {
            Component label = MenuPaint.tr(K + "take_off");
            right(PlateKit.button(x0, y, Math.max(64, PlateKit.widthFor(label, 0.7F)), 12, label,
                    SlantButton.Look.ACTION, () -> send(AlliesTravelRules.takeOff(view().worn(), view().size()), -1),
                    0.7F));
        } else {
            int index = one.index();
            Component label = MenuPaint.tr(K + "wear");
            // Expects the clicked body's index to become the worn one once the server answers.
            right(PlateKit.button(x0, y, Math.max(60, PlateKit.widthFor(label, 0.7F)), 12, label,
                    SlantButton.Look.ACTION, () -> send(AlliesTravelRules.wear(index, view().worn(), view().size()),
                            index), 0.7F));
        }
    }

    private void choose(int index) {
        chosen = index;
        detailScroll = 0;
        // Any earlier refusal concerned a different request, so its note is cleared.
        refused = false;
        rebuildWidgetsWithoutTransition();
    }

    private void send(int request, int worn) {
        if (request == Integer.MIN_VALUE) return;   // no valid request: nothing to send
        SparkingNetwork.requestAbsorption(request);
        // Recording the expected index and the send time lets tickPage recognise the answering
        // sync; the rebuild then swaps in the waiting button.
        expected = worn;
        sentAt = System.currentTimeMillis();
        refused = false;
        rebuildWidgetsWithoutTransition();
    }

    /** The server's answer is the sync that comes back; if it never does, say the body cannot be used right now. */
    @Override
    protected void tickPage() {
        // Nothing to watch unless a request is pending.
        if (sentAt <= 0) return;
        // Reads a fresh View rather than the cache, since the sync can arrive between signature
        // calls; sentAt and refused both feed signature().
        if (View.read().worn() == expected) {
            sentAt = 0;
            expected = Integer.MIN_VALUE;
        } else if (AlliesTravelRules.unanswered(sentAt, System.currentTimeMillis())) {
            sentAt = 0;
            expected = Integer.MIN_VALUE;
            refused = true;
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double x = toUiX(mouseX), y = toUiY(mouseY);
        FrameRules.Plates p = plates();
        FrameRules.Box l = p.left(), d = PlateKit.detail(p);
        if (x >= l.x() && x <= l.right() && y >= l.y() && y <= l.bottom()) {
            // One row per wheel notch, so delta 1 moves scroll from 3 to 2; the event is consumed
            // over the list even when the scroll is already at a limit.
            int next = Math.max(0, Math.min(view().stored().size() - listRows(l), scroll - (int) Math.signum(delta)));
            if (next != scroll) {
                scroll = next;
                rebuildWidgetsWithoutTransition();
            }
            return true;
        }
        if (x >= d.x() && x <= d.right() && y >= d.y() && y <= d.bottom()) {
            // 16 pixels per notch, bounded by the detailMax found in the last render.
            detailScroll = Math.max(0, Math.min(detailMax, detailScroll - (int) Math.signum(delta) * 16));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        FrameRules.Plates p = plates();
        View v = view();
        Stored one = v.at(chosen);
        // The preview figure is drawn first and outside the plate translations, so the plates sit
        // over it.
        if (one != null) renderPreview(g, p, one, mouseX, mouseY, partialTick);

        int left = leftOffset(partialTick);
        int right = rightOffset(partialTick);

        // The left plate is pushed and translated by leftOffset, then popped before the detail
        // plate gets its own offset.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, 0, 0);
        FrameRules.Box l = p.left();
        float y0 = PlateKit.side(g, f_96547_, l, MenuPaint.tr(K + "title"), -669616);
        PlateKit.kicker(g, f_96547_, MenuPaint.tr(K + "caption"), l.x() + 8, y0 - 4, l.w() - 16);
        if (v.stored().isEmpty()) {
            PlateKit.para(g, f_96547_, MenuPaint.tr(K + "empty"), l.x() + 10, y0 + 30, l.w() - 20,
                    -6906192, 0.85F, 9);
        }
        int rows = listRows(l);
        // The track height, rows * 14 - 1, matches the row spacing used in initPage.
        PlateKit.scrollbar(g, l.right() - 6, listTop(l), rows * 14 - 1, scroll, rows, v.stored().size());
        g.m_280168_().m_85849_();

        if (one == null) return;

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(right, 0, 0);
        FrameRules.Box d = PlateKit.detail(p);
        PlateKit.side(g, f_96547_, d, MenuPaint.lit(one.name()), -669616);

        float x0 = d.x() + 8;
        int w = d.w() - 16;
        boolean worn = one.index() == v.worn();
        PlateKit.chip(g, f_96547_, MenuPaint.tr(K + (worn ? "chip.worn" : "chip.stored")), x0, d.y() + 26 - 4,
                worn ? -8987044 : -6897921);

        PlateKit.Lines lines = detail(one, w);
        float top = bodyTop(d), bottom = bodyBottom(d);
        // How far the detail can scroll: 120 pixels of lines in an 80-pixel body give 40; clamping
        // detailScroll covers the body shrinking, for example when the refused note appears.
        detailMax = Math.max(0, lines.height() - Math.round(bottom - top));
        detailScroll = Math.min(detailScroll, detailMax);
        lines.draw(g, x0, top, bottom, detailScroll);
        PlateKit.arrows(g, f_96547_, d.right() - 6, top, bottom, detailScroll > 0, detailScroll < detailMax);

        if (refused) {
            // The note sits in the space bodyBottom reserved, ending just above the footer shelf.
            PlateKit.para(g, f_96547_, MenuPaint.tr(K + "refused"), x0, footY(d) + 1 - refusedHeight(d), w, -40876,
                    0.6F, 7);
        }
        g.m_280168_().m_85849_();
    }

    /** Origin, stat gains and outfit of a stored body, with a warning when a chestplate is already worn. */
    private PlateKit.Lines detail(Stored one, int w) {
        PlateKit.Lines lines = new PlateKit.Lines(f_96547_, w);
        AbsorptionState.Entry entry = one.entry();

        lines.kicker(MenuPaint.tr(K + "from"));
        // A race with a translation key is shown translated; otherwise its raw name, or "?" when
        // it is null, appears, and the body's index is shown counting from 1.
        String raceKey = "race.dragonminez." + (entry.race() == null ? "" : entry.race().toLowerCase(Locale.ROOT));
        Component race = I18n.m_118936_(raceKey) ? MenuPaint.tr(raceKey) : MenuPaint.lit(entry.race() == null ? "?" : entry.race());
        lines.wrap(MenuPaint.tr(K + "from.line", race, one.index() + 1), -3287836, 0.7F);

        lines.kicker(MenuPaint.tr(K + "gains"));
        int[] gain = entry.gain();
        List<Component> parts = new ArrayList<>();
        // Stops at whichever is shorter, the stat list or the gain array; a null gain array or one
        // with no positive values leads to the "none" line.
        for (int i = 0; i < AbsorptionState.STATS.length && gain != null && i < gain.length; i++) {
            if (gain[i] > 0) parts.add(MenuPaint.tr("gui.dragonminez.character_stats." + AbsorptionState.STATS[i]
                    .toLowerCase(Locale.ROOT)).m_7220_(MenuPaint.lit(" ")).m_7220_(coloured(
                    MenuPaint.lit("+" + MenuPaint.number(gain[i])), -8987044)));
        }
        if (parts.isEmpty()) {
            lines.wrap(MenuPaint.tr(K + "gains.none"), -6906192, 0.6F);
        } else {
            // Three gains per row, separated by three spaces, so five gains become rows of 3 and
            // 2.
            for (int i = 0; i < parts.size(); i += 3) {
                MutableComponent row = MenuPaint.lit("");
                for (int j = i; j < Math.min(i + 3, parts.size()); j++) {
                    if (j > i) row.m_7220_(MenuPaint.lit("   "));
                    row.m_7220_(parts.get(j));
                }
                lines.wrap(row, -8987044, 0.7F);
            }
            lines.wrap(MenuPaint.tr(K + "gains.always"), -6906192, 0.6F);
        }

        lines.kicker(MenuPaint.tr(K + "look"));
        ItemStack outfit = outfitOf(entry);
        if (outfit.m_41619_()) {
            lines.wrap(MenuPaint.tr(K + "no_outfit"), -3287836, 0.6F);
        } else {
            lines.wrap(MenuPaint.tr(K + "outfit", MenuPaint.inFont(outfit.m_41786_())), -669616, 0.7F);
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            // The chestplate warning appears only when the body has an outfit and the player's
            // chest slot is occupied.
            if (player != null && !player.m_6844_(EquipmentSlot.CHEST).m_41619_()) {
                lines.wrap(MenuPaint.tr(K + "chestplate"), -12973, 0.6F);
            }
        }

        lines.gap(3);
        lines.wrap(MenuPaint.tr(K + "death"), -6906192, 0.6F);
        return lines;
    }

    private static MutableComponent coloured(Component text, int argb) {
        // Copies the text and keeps only the low 24 bits of the colour, dropping the alpha byte.
        return text.m_6881_().m_130938_(style -> style.m_131148_(TextColor.m_131266_(argb & 0xFFFFFF)));
    }

    /** The DragonMinez chestplate of the body's outfit set, or an empty stack when there is none. */
    private static ItemStack outfitOf(AbsorptionState.Entry entry) {
        String set = AbsorptionOutfits.outfitFor(entry.source(), entry.race());
        if (set == null) return ItemStack.f_41583_;
        // The set name yields the item id dragonminez:<set>_chestplate; an unregistered id or a
        // null item gives an empty stack.
        ResourceLocation key = ResourceLocation.fromNamespaceAndPath("dragonminez", set + "_chestplate");
        if (!ForgeRegistries.ITEMS.containsKey(key)) return ItemStack.f_41583_;
        Item item = ForgeRegistries.ITEMS.getValue(key);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }

    /**
     * Draw the player in the stored body by briefly making it the active one on the client,
     * then put the real state back once the figure is drawn.
     */
    private void renderPreview(GuiGraphics g, FrameRules.Plates p, Stored one, int mouseX, int mouseY,
                               float partialTick) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        AbsorptionState real = player == null ? null : AbsorptionClientState.of(player.m_19879_());
        if (real == null) return;

        int floor = AlliesFit.figureFeet(getUiHeight());
        // Full size is 75 when at least 135 pixels separate the top plate from the floor; with
        // floor 200 and plate bottom 89, (200 - 89 - 6) / 135 gives about 0.778 and a scale of 58.
        int scale = Math.round(75.0F * Math.min(1.0F, (floor - p.top().bottom() - 6) / 135.0F));
        // The real state is written out before any swap, and the finally block puts it back even
        // if drawing throws; when the body is already active, nothing is swapped.
        CompoundTag original = real.write();
        boolean swap = real.activeIndex() != one.index();
        try {
            if (swap) {
                // The preview is a fresh copy read from the saved tag, so changing its active
                // index leaves the real state object as it was.
                AbsorptionState preview = AbsorptionState.read(original);
                preview.setActive(one.index());
                AbsorptionClientState.apply(player.m_19879_(), preview.write());
            }
            renderPlayer(g, getUiWidth() / 2, floor, scale, mouseX, mouseY, partialTick);
        } finally {
            if (swap) AbsorptionClientState.apply(player.m_19879_(), original);
        }
        PlateKit.figureLabel(g, f_96547_, MenuPaint.tr(K + "preview"), getUiWidth() / 2.0F,
                AlliesFit.figureLabel(getUiHeight()));
    }
}
