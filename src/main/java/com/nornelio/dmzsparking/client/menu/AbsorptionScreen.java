/*
 * Shows the local player's stored absorption entries as a list sorted by name, with a detail panel
 * for the chosen one. Each rebuild reads a fresh View snapshot from AbsorptionClientState, and the
 * widgets are built from it in initPage. A wear or take-off click sends a request through
 * SparkingNetwork and records the worn index it expects. tickPage then polls the client state
 * until that index shows up; if AlliesTravelRules reports the request as unanswered first, it is
 * marked refused instead. The preview briefly puts the chosen entry into the client state, draws
 * the player in a fixed pose, and then restores both the state and the rotations.
 */
package com.nornelio.dmzsparking.client.menu;

import com.nornelio.dmzsparking.arena.v2.client.PreviewScalePolicy;
import com.nornelio.dmzsparking.client.AbsorptionClientState;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.majin.AbsorptionOutfits;
import com.nornelio.dmzsparking.majin.AbsorptionState;
import com.nornelio.dmzsparking.menu.AlliesTravelRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;

/**
 * The Absorption page of the menu: the list of stored entries and a detail
 * panel for the chosen one, with a button to wear or take it off.
 *
 * <p>In the wide layout the list and the panel sit side by side, with a
 * preview of the player wearing the chosen entry. In the narrow layout the
 * list opens the detail on its own, with a back button.
 */
public final class AbsorptionScreen extends SparkingScreen {
    public AbsorptionScreen() {
        super(SparkingMenu.Page.ABSORPTION);
    }

    /** Whether the local player has any stored entries to show. */
    public static boolean available() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return false;
        }
        // State is kept per entity id; a missing state is treated the same as an empty roster.
        AbsorptionState state = AbsorptionClientState.of(player.m_19879_());
        return state != null && !state.isEmpty();
    }

    /**
     * Keeps the roster index next to the entry, so the index sent in requests survives sorting. A
     * null or blank name shows as "?", and it is also sorted under "?".
     */
    private record Stored(int index, AbsorptionState.Entry entry) {
        String name() {
            return entry.name() == null || entry.name().isBlank() ? "?" : entry.name();
        }
    }

    /**
     * A snapshot of the roster. Here stored is the sorted list, worn is the active roster index
     * (-1 when nothing is worn), and size is the roster length. With no state at all it is empty,
     * with worn -1 and size 0.
     */
    private record View(List<Stored> stored, int worn, int size) {
        static View read() {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            AbsorptionState state = player == null ? null : AbsorptionClientState.of(player.m_19879_());
            if (state == null) {
                return new View(List.of(), -1, 0);
            }
            List<Stored> out = new ArrayList<>();
            List<AbsorptionState.Entry> entries = state.entries();
            for (int i = 0; i < entries.size(); i++) {
                out.add(new Stored(i, entries.get(i)));
            }
            // Names are compared without case, and ties fall back to the roster index. Two entries
            // both named "Buu" at indices 2 and 0 therefore list as 0 and then 2, so the order
            // stays stable between reads.
            out.sort(Comparator.comparing((Stored one) -> one.name().toLowerCase(Locale.ROOT))
                    .thenComparingInt(Stored::index));
            return new View(List.copyOf(out), state.activeIndex(), entries.size());
        }

        /**
         * Looks up by roster index, not by position in the sorted list. It returns null for -1 or
         * for any index not in the roster, and callers read that as "nothing chosen".
         */
        Stored at(int index) {
            for (Stored one : stored) {
                if (one.index() == index) {
                    return one;
                }
            }
            return null;
        }
    }

    /**
     * Cached snapshot: view() fills it lazily, and signature() replaces it on every call.
     */
    private View view;
    private MastersScreen.Layout layout;
    /**
     * Roster index of the selected entry, or -1 when none is selected.
     */
    private int chosen = -1;
    /**
     * Position of the first visible row within the sorted list.
     */
    private int scroll;
    private int detailScroll;
    /**
     * Largest detail scroll, recomputed on each render and used by the mouse wheel handler.
     */
    private int detailMax;
    private boolean detailOpen;
    /** The worn index a sent request expects – Integer.MIN_VALUE while none is pending. */
    private int expected = Integer.MIN_VALUE;

    /**
     * Time in milliseconds when the pending request was sent, or 0 while nothing is pending. A
     * non-zero value turns the action button into the inert "asking" button.
     */
    private long sentAt;
    /**
     * Set when a request times out, and cleared by choose() and send(). It adds the refusal line
     * at the end of the detail text.
     */
    private boolean refused;

    private View view() {
        if (view == null) {
            view = View.read();
        }
        return view;
    }

    @Override
    protected Object signature() {
        // Rereading here lets roster changes arriving from the server show up in the key. The key
        // holds each index:name pair, the worn index, the selection, the list scroll, the
        // detail-open flag, whether a request is pending, and the refused flag. detailScroll is
        // not part of it.
        view = View.read();
        List<Object> key = new ArrayList<>();
        for (Stored one : view.stored()) {
            key.add(one.index() + ":" + one.name());
        }
        key.add(view.worn());
        key.add(chosen);
        key.add(scroll);
        key.add(detailOpen);
        key.add(sentAt > 0);
        key.add(refused);
        return key;
    }

    @Override
    protected void initPage() {
        layout = new MastersScreen.Layout(getUiWidth(), getUiHeight(), page().area());
        View v = view();
        // Runs when the choice is no longer in the roster, for example at first open or after an
        // entry disappears. It picks the worn entry, otherwise the first sorted entry, otherwise
        // -1, and resets the detail scroll.
        if (v.at(chosen) == null) {
            Stored start = v.at(v.worn());
            chosen = start != null ? start.index() : v.stored().isEmpty() ? -1 : v.stored().get(0).index();
            detailScroll = 0;
        }
        // In the narrow layout with the detail open, only the back button goes on the left and no
        // list rows are built.
        if (!layout.wide && detailOpen) {
            left(layout.backButton(MenuPaint.tr("gui.dmzsparking.menu.absorption.back"), () -> {
                detailOpen = false;
                rebuildWidgetsWithoutTransition();
            }));
        } else {
            int rows = layout.rows();
            // Clamps scroll to 0..size-rows. With 12 entries and 8 rows the maximum is 4; with 5
            // entries, 5-8 is negative, so scroll is 0.
            scroll = Math.max(0, Math.min(scroll, v.stored().size() - rows));
            for (int i = 0; i < rows && scroll + i < v.stored().size(); i++) {
                Stored one = v.stored().get(scroll + i);
                int index = one.index();
                // Rows are 17 high on a 20 pitch starting at y 62. The worn entry gets a green
                // label, and the chosen one is drawn highlighted.
                left(new MastersScreen.Layout.Row(layout.listX(), 62 + i * 20, layout.listW(), 17,
                        MenuPaint.lit(one.name()),
                        index == v.worn() ? MenuPaint.tr("gui.dmzsparking.menu.absorption.worn") : null, 0xFF76DE5C,
                        index == chosen, () -> choose(index)));
            }
        }
        Stored one = v.at(chosen);
        if (one != null && (layout.wide || detailOpen)) {
            SlantButton action;
            // While a request is pending, the button does nothing, so a second request cannot be
            // sent on top of the first.
            if (sentAt > 0L) {
                action = layout.action(MenuPaint.tr("gui.dmzsparking.menu.absorption.asking"),
                        SlantButton.Look.DEAD, () -> {
                        }, 30);
            } else if (one.index() == v.worn()) {
                // The request is computed at click time from the current worn index and roster
                // size, and afterwards nothing is expected to be worn (-1).
                action = layout.action(MenuPaint.tr("gui.dmzsparking.menu.absorption.take_off"),
                        SlantButton.Look.PRIMARY, () -> send(AlliesTravelRules.takeOff(view().worn(), view().size()),
                                -1), 30);
            } else {
                // The index is captured for the lambda; once the request is answered, the client
                // state should report it as worn.
                int index = one.index();
                action = layout.action(MenuPaint.tr("gui.dmzsparking.menu.absorption.wear"),
                        SlantButton.Look.PRIMARY, () -> send(
                                AlliesTravelRules.wear(index, view().worn(), view().size()), index), 30);
            }
            // The wide layout puts the button with the panel on the right, and the narrow layout
            // puts it in the left column alongside the detail.
            if (layout.wide) {
                right(action);
            } else {
                left(action);
            }
        }
    }

    /**
     * Clearing refused keeps an old refusal from showing under a different entry. The narrow
     * layout switches to the detail view at this point.
     */
    private void choose(int index) {
        chosen = index;
        detailScroll = 0;
        refused = false;
        if (!layout.wide) {
            detailOpen = true;
        }
        rebuildWidgetsWithoutTransition();
    }

    private void send(int request, int worn) {
        // Integer.MIN_VALUE from AlliesTravelRules means there is nothing to send, so nothing
        // becomes pending.
        if (request == Integer.MIN_VALUE) {
            return;
        }
        SparkingNetwork.requestAbsorption(request);
        // Records the expected worn index and the send time; the rebuild then swaps in the
        // "asking" button.
        expected = worn;
        sentAt = System.currentTimeMillis();
        refused = false;
        rebuildWidgetsWithoutTransition();
    }

    @Override
    protected void tickPage() {
        // Nothing is pending, so there is nothing to poll.
        if (sentAt <= 0L) {
            return;
        }
        // The request is answered once the worn entry matches what was asked;
        // without an answer in time it counts as refused
        int worn = View.read().worn();
        // For example, after wearing index 2, the pending state clears once the client state
        // reports activeIndex 2, and refused stays false. Reading with View.read() gets fresh data
        // without replacing the cached view.
        if (worn == expected) {
            sentAt = 0L;
            expected = Integer.MIN_VALUE;
        } else if (AlliesTravelRules.unanswered(sentAt, System.currentTimeMillis())) {
            sentAt = 0L;
            expected = Integer.MIN_VALUE;
            refused = true;
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Before the first initPage there is no layout to hit-test against.
        if (layout == null) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        double x = toUiX(mouseX);
        double y = toUiY(mouseY);
        if (layout.wide || !detailOpen) {
            if (layout.overList(x, y)) {
                // Each wheel event moves one row whatever the size of delta, since only its sign
                // is used; scrolling up moves toward row 0. The clamp matches the one in initPage.
                // The event is consumed even when scroll is already at a limit.
                int next = Math.max(0, Math.min(view().stored().size() - layout.rows(),
                        scroll - (int) Math.signum(delta)));
                if (next != scroll) {
                    scroll = next;
                    rebuildWidgetsWithoutTransition();
                }
                return true;
            }
        }
        if ((layout.wide || detailOpen) && layout.overPanel(x, y)) {
            // Moves 18 pixels per wheel event, kept between 0 and the detailMax from the last
            // render.
            detailScroll = Math.max(0, Math.min(detailMax, detailScroll - (int) Math.signum(delta) * 18));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    protected void renderPage(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Builds the layout here if a render arrives while it is still unset.
        if (layout == null) {
            layout = new MastersScreen.Layout(getUiWidth(), getUiHeight(), page().area());
        }
        View v = view();
        float top = topOffset(partialTick);
        float left = leftOffset(partialTick);
        float right = rightOffset(partialTick);
        layout.band(g, this.f_96547_, MenuPaint.tr("gui.dmzsparking.menu.absorption.title"), page(), top);
        if (layout.wide || !detailOpen) {
            layout.caption(g, this.f_96547_, MenuPaint.tr("gui.dmzsparking.menu.absorption.caption"), null, left);
            layout.scrollbar(g, scroll, layout.rows(), v.stored().size(), left);
            if (v.stored().isEmpty()) {
                MenuPaint.text(g, this.f_96547_, MenuPaint.tr("gui.dmzsparking.menu.absorption.empty"),
                        layout.listX() + left, 62.0f, 0xFFCDD4E4, false);
            }
        }
        Stored one = v.at(chosen);
        if (one != null && (layout.wide || detailOpen)) {
            // The panel slides with the right offset in the wide layout and with the left offset
            // in the narrow one.
            float dx = layout.wide ? right : left;
            layout.panel(g, this.f_96547_, MenuPaint.lit(one.name()), dx);
            boolean worn = one.index() == v.worn();
            MastersScreen.Layout.chip(g, this.f_96547_,
                    MenuPaint.tr(worn ? "gui.dmzsparking.menu.absorption.chip.worn"
                                      : "gui.dmzsparking.menu.absorption.chip.stored"),
                    layout.panelX() + 7 + dx, layout.panelY() + 29, worn ? 0xFF76DE5C : 0xFF96BEFF);
            // The wrap width is the panel width minus 14, which matches the 7 pixel text inset on
            // each side.
            MastersScreen.Layout.Lines lines = new MastersScreen.Layout.Lines(this.f_96547_, layout.panelW() - 14);
            detail(lines, one);
            float bodyTop = layout.panelY() + 48;
            float bodyBottom = layout.panelY() + layout.panelH() - 36;
            // The overflow is content height minus body height. A panelH of 200 gives a body of
            // 200-48-36 = 116; with 180 pixels of lines, detailMax is 64. detailScroll is then
            // clamped in case the content got shorter.
            detailMax = Math.max(0, lines.height() - Math.round(bodyBottom - bodyTop));
            detailScroll = Math.min(detailScroll, detailMax);
            lines.draw(g, this.f_96547_, layout.panelX() + 7 + dx, bodyTop, bodyBottom, detailScroll,
                    layout.panelX() + layout.panelW() - 10 + dx);
            if (layout.stage()) {
                renderPreview(g, one, left);
            }
        }
    }

    private void detail(MastersScreen.Layout.Lines lines, Stored one) {
        AbsorptionState.Entry entry = one.entry();
        // Translated race name where a key exists, otherwise the raw id
        lines.title(MenuPaint.tr("gui.dmzsparking.menu.absorption.from"));
        // Uses the translated race name when the lowercased key has a translation, and otherwise
        // the raw race id, or "?" when the race is null.
        String raceKey = "race.dragonminez." + (entry.race() == null ? "" : entry.race().toLowerCase(Locale.ROOT));
        Component race = I18n.m_118936_(raceKey) ? MenuPaint.tr(raceKey) : MenuPaint.lit(entry.race() == null ? "?" : entry.race());
        // The roster index is shown counting from one, so index 0 appears as 1.
        lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.absorption.from.line", race, one.index() + 1), 0xFFCDD4E4,
                false);
        // Positive stat gains, three to a row
        lines.title(MenuPaint.tr("gui.dmzsparking.menu.absorption.gains"));
        int[] gain = entry.gain();
        List<Component> parts = new ArrayList<>();
        // The loop is bounded by both STATS and gain, and a null gain gives no parts, which leads
        // to the "none" line. Zero and negative gains are skipped.
        for (int i = 0; i < AbsorptionState.STATS.length && gain != null && i < gain.length; i++) {
            if (gain[i] > 0) {
                parts.add(MenuPaint.tr("gui.dragonminez.character_stats." + AbsorptionState.STATS[i]
                                 .toLowerCase(Locale.ROOT)).m_7220_(MenuPaint.lit(" ")).m_7220_(
                        MastersScreen.coloured(MenuPaint.lit("+" + MenuPaint.number(gain[i])), 0xFF76DE5C)));
            }
        }
        if (parts.isEmpty()) {
            lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.absorption.gains.none"), 0xFF969EB0, false);
        } else {
            // Groups the gains three to a row, separated by three spaces; seven gains give rows of
            // 3, 3 and 1.
            for (int i = 0; i < parts.size(); i += 3) {
                MutableComponent row = MenuPaint.lit("");
                for (int j = i; j < Math.min(i + 3, parts.size()); j++) {
                    if (j > i) {
                        row.m_7220_(MenuPaint.lit("   "));
                    }
                    row.m_7220_(parts.get(j));
                }
                lines.wrap(row, 0xFFECECEC, true);
            }
            lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.absorption.gains.always"), 0xFF969EB0, false);
        }
        // The outfit the entry brings, if any
        lines.title(MenuPaint.tr("gui.dmzsparking.menu.absorption.look"));
        ItemStack outfit = outfitOf(entry);
        if (outfit.m_41619_()) {
            lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.absorption.no_outfit"), 0xFFCDD4E4, false);
        } else {
            lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.absorption.outfit",
                                    MenuPaint.inFont(outfit.m_41786_())), 0xFFF5C850, true);
            // Note when the player already wears a chestplate
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            // This note is only added when the entry has an outfit and the player's chest slot is
            // not empty.
            if (player != null && !player.m_6844_(EquipmentSlot.CHEST).m_41619_()) {
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.absorption.chestplate"), 0xFFFFCD53, false);
            }
        }
        lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.absorption.death"), 0xFF969EB0, false);
        if (refused) {
            lines.gap();
            lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.absorption.refused"), 0xFFFF6054, true);
        }
    }

    /**
     * The DragonMineZ chestplate of the outfit set for this entry, or an empty
     * stack when there is no set or no such item is registered.
     */
    private static ItemStack outfitOf(AbsorptionState.Entry entry) {
        // A null set means the entry brings no outfit. Otherwise the item looked up is
        // dragonminez:<set>_chestplate.
        String set = AbsorptionOutfits.outfitFor(entry.source(), entry.race());
        if (set == null) {
            return ItemStack.f_41583_;
        }

        ResourceLocation key = ResourceLocation.fromNamespaceAndPath("dragonminez", set + "_chestplate");
        // A missing key and a null lookup both give the empty stack, which detail() shows as "no
        // outfit".
        if (!ForgeRegistries.ITEMS.containsKey(key)) {
            return ItemStack.f_41583_; // not registered – no outfit
        }

        Item item = ForgeRegistries.ITEMS.getValue(key);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }

    /**
     * Draws the local player wearing the chosen entry. The client state is
     * switched to that entry only for this draw and restored afterwards, along
     * with the player's rotations.
     */
    private void renderPreview(GuiGraphics g, Stored one, float dx) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }

        AbsorptionState real = AbsorptionClientState.of(player.m_19879_());
        if (real == null) {
            return;
        }

        float stageLeft = layout.stageLeft() + dx;
        float width = layout.stageRight() - layout.stageLeft();
        float cx = stageLeft + width / 2.0f;
        float foot = layout.bottom - 26;
        // The model box is the space from y 52 down to the foot, capped at 150; a foot at 180
        // gives 128.
        int boxH = (int) Math.min(150.0f, foot - 52.0f);
        int scale = getAdjustedModelScale(
                PreviewScalePolicy.scale(PreviewScalePolicy.Kind.NORMAL, player, (int) width, boxH));

        // The real state is written to a tag before any change, so the finally block can put it
        // back exactly.
        CompoundTag original = real.write();
        // Only swap when the chosen entry is not already the worn one
        boolean swap = real.activeIndex() != one.index();
        if (swap) {
            // setActive works on a state rebuilt from the snapshot, so the object returned by
            // AbsorptionClientState.of is not touched; the change only reaches the client through
            // apply.
            AbsorptionState whole = AbsorptionState.read(original);
            whole.setActive(one.index());
            AbsorptionClientState.apply(player.m_19879_(), whole.write());
        }
        // Save the body, view and head rotations so the preview pose can be undone
        float bodyRot = player.f_20883_;
        float bodyRotO = player.f_20884_;
        float yRot = player.m_146908_();
        float yRotO = player.f_19859_;
        float xRot = player.m_146909_();
        float xRotO = player.f_19860_;
        float headRot = player.f_20885_;
        float headRotO = player.f_20886_;
        // This pose push is matched by the pop in finally.
        g.m_280168_().m_85836_();
        try {
            // Fixed pose for the preview
            float yaw = 215.0f;
            player.f_20883_ = yaw;
            player.f_20884_ = yaw;
            player.m_146922_(yaw);
            player.f_19859_ = yaw;
            player.m_146926_(0.0f);
            player.f_19860_ = 0.0f;
            player.f_20885_ = yaw;
            player.f_20886_ = yaw;
            // The model is pushed 150 along z before it is drawn.
            g.m_280168_().m_85837_(0.0, 0.0, 150.0);
            // Rotating Z by pi gives the same flip that vanilla inventory entity rendering uses.
            InventoryScreen.m_280432_(g, Math.round(cx), Math.round(foot), scale,
                    new Quaternionf().rotateZ((float) Math.PI), null, player);
        } finally {
            g.m_280168_().m_85849_();
            player.f_20883_ = bodyRot;
            player.f_20884_ = bodyRotO;
            player.m_146922_(yRot);
            player.f_19859_ = yRotO;
            player.m_146926_(xRot);
            player.f_19860_ = xRotO;
            player.f_20885_ = headRot;
            player.f_20886_ = headRotO;
            if (swap) {
                AbsorptionClientState.apply(player.m_19879_(), original);
            }
        }
        // The caption plate sits 6 pixels below the foot, centred on the stage.
        MastersScreen.Layout.plate(g, this.f_96547_, MenuPaint.tr("gui.dmzsparking.menu.absorption.preview"),
                cx, foot + 6.0f, width);
    }
}
