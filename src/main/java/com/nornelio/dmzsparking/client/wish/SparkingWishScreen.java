/*
 * Replaces DragonMineZ's wishes screen: it lets the player fill the dragon's wish slots, pick
 * revive targets and review what the wishes will do before DragonMineZ's GrantWishC2S packet is
 * sent. The constructor prepares one Row per client wish, with the items, amount, skill and level
 * read from the wish's JSON form, and groups the rows by WishRules theme. WishPicks holds the
 * chosen wish indices, their per-slot targets and the picker's state; the screen reads it and
 * calls into it. Each frame the render method clears the clickable Area list and refills it while
 * drawing, and a click is matched against whatever that frame left. Pressing make asks WishPicks
 * for the next step, which opens the target picker, shows the confirmation list, or sends the
 * packet at once. refreshState runs at setup and after each m_86600_, and tracks whether the
 * dragon can still grant.
 */
package com.nornelio.dmzsparking.client.wish;

import com.dragonminez.client.gui.WishesScreen;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.network.C2S.GrantWishC2S;
import com.dragonminez.common.network.C2S.RequestReviveTargetsC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ReviveTargetsS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.gson.GsonUtils;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.WishManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.menu.CutTooltip;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.compat.OverhaulGate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Wishes screen used in place of DragonMineZ's own.
 *
 * <p>The wishes, their types and the {@code GrantWishC2S} packet are DragonMineZ's. The
 * screen has three surfaces:</p>
 * <ol>
 *   <li><b>Theme list + wish slots</b> (left): pick a theme, see how many of its wishes
 *       exist or are chosen, and see the chosen wishes slot by slot.</li>
 *   <li><b>The card</b> (right): the wishes of the theme as a scrolling list, with the
 *       details of the wish under the pointer or the last one clicked.</li>
 *   <li><b>Two popups</b> over the page: the revive target picker and the confirmation
 *       list of what the wishes will do.</li>
 * </ol>
 */
public class SparkingWishScreen extends WishesScreen {

    /** The panels' outline. */
    private static final int RIM = 0xFFB2B0D0;
    /**
     * Accent colour for the plate's top bar, the theme chip, consequence lines and the wish tally
     * once every slot is filled.
     */
    private static final int AMBER = 0xFFF5B22E;
    /**
     * Gradient ends for plate(); the caller's alpha replaces the alpha written here.
     */
    private static final int PLATE_TOP = 0xFF181A22;
    private static final int PLATE_BOTTOM = 0xFF0E0F15;
    /** Fill of a wish that is already chosen. */
    private static final int PICKED_FILL = 0x80D4AF37;
    /**
     * Outline of a chosen wish row and of a picked revive target.
     */
    private static final int PICKED_EDGE = 0xFFFFD700;
    /**
     * Colour of slot numbers, the "chosen" tallies and the slot badges on wish rows.
     */
    private static final int BADGE = 0xFFFFE680;
    /**
     * Name colour of a LOCKED wish and the colour of the LOCKED mark.
     */
    private static final int DISABLED = 0xFF8A8A8A;

    /** Height of one wish row: the name and one line of description. */
    private static final float ROW = 26f;

    /**
     * NONE means the page's own areas and the make and leave buttons are live; PICKER or CONFIRM
     * hands every click to that popup.
     */
    private enum Overlay { NONE, PICKER, CONFIRM }

    /** The dragon behind this screen, read from the entity every tick. */
    private enum DragonState { OK, GONE, GRANTED, LEAVING, FAR }

    /** A wish, prepared once: the items it gives and its own amount, skill and level fields. */
    private record Row(int index, Wish wish, List<ItemStack> items, int amount, String skill, int level) {}

    /**
     * A clickable region, rebuilt every frame. Right click has its own action, e.g. taking
     * a chosen wish back.
     */
    private record Area(float x, float y, float w, float h, Runnable left, Runnable right) {
        /**
         * The bounds are half-open, so two areas that touch never both claim the pixel on their
         * shared edge.
         */
        boolean has(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    /**
     * Used to look up the dragon entity and placed in the packet.
     */
    private final int dragonId;
    /**
     * The dragon type: it selects the client wish list and the ball icon, and it also goes into
     * the packet.
     */
    private final String screenId;
    /**
     * Number of slots. The make button is ready only when exactly this many wishes are chosen.
     */
    private final int count;
    /**
     * Row.index, focus and every index WishPicks returns are positions in this list.
     */
    private final List<Wish> wishes;
    /** Every wish, prepared once, and the same rows grouped by theme. */
    private final List<Row> rows = new ArrayList<>();
    /**
     * An EnumMap iterates themes in enum order. A theme with no wishes has no entry, so shown()
     * hides it.
     */
    private final Map<WishRules.Theme, List<Row>> byTheme = new EnumMap<>(WishRules.Theme.class);

    /**
     * Owns the chosen indices, the targets per slot and the picker state. It is built in the
     * constructor after the rows.
     */
    private final WishPicks picks;
    /**
     * Filled from the revive targets packet. Entries are added and never removed, and a name
     * ending in " (offline)" marks an offline player.
     */
    private final Map<UUID, String> names = new HashMap<>();

    /**
     * Cleared at the start of each render and refilled while drawing. Click handling walks it
     * backwards, so an area added later wins over one added earlier.
     */
    private final List<Area> areas = new ArrayList<>();
    /**
     * All four buttons, offered the click before any area. Only the visible ones take part.
     */
    private final List<SlantButton> buttons = new ArrayList<>();
    /**
     * Stays null when no theme has a wish; the card then draws an empty list and no title.
     */
    private WishRules.Theme theme;
    private Overlay overlay = Overlay.NONE;
    private DragonState state = DragonState.OK;
    private Component dragonName;
    /**
     * Pixels scrolled in the wish list. The scroll handler only keeps it at or above 0; card()
     * caps it at the content's overflow.
     */
    private float listScroll;
    /**
     * Visible height of the wish list, written by card() on each frame.
     */
    private float listRoom;
    /**
     * Index of the wish clicked last, shown in the detail area when nothing is hovered; -1 means
     * none.
     */
    private int focus = -1;

    private float pickerScroll;
    private float confirmScroll;
    /**
     * How far the confirmation body must be scrolled before accept works. go() sets it to 0, and
     * confirm() computes it on the popup's first frame.
     */
    private float confirmMax;
    /**
     * make and leave belong to the page. back and accept belong to the popups, which place and
     * label them every frame.
     */
    private SlantButton make, leave, back, accept;

    /**
     * Prepares rows and specs in wish-list order so that a wish's index means the same thing here,
     * in WishPicks and in the packet.
     */
    public SparkingWishScreen(int dragonEntityId, String dragonType, int wishCount) {
        super(dragonEntityId, dragonType, wishCount);
        this.dragonId = dragonEntityId;
        this.screenId = dragonType;
        this.count = wishCount;
        // Indices follow this list's order, so it is read once and never refreshed while the
        // screen is open.
        this.wishes = WishManager.getClientWishes(dragonType);
        List<WishPicks.Spec> specs = new ArrayList<>();
        for (int i = 0; i < wishes.size(); i++) {
            Wish wish = wishes.get(i);
            // One Spec per wish, in index order, tells WishPicks whether a wish may fill several
            // slots and how many targets it takes.
            specs.add(new WishPicks.Spec(wish.isRepeatable(), wish.getMaxTargets()));
            // ownFields returns an empty object when the wish cannot be serialised. Then the
            // amount and level become 0 and the skill "".
            JsonObject own = ownFields(wish);
            Row row = new Row(i, wish, itemsOf(wish), intOf(own, "amount"),
                    own.has("skill") && own.get("skill").isJsonPrimitive() ? own.get("skill").getAsString() : "",
                    intOf(own, "level"));
            rows.add(row);
            // picks is still null here, so kindOf classifies every wish as not locked. A wish's
            // theme grouping therefore never depends on lock state.
            byTheme.computeIfAbsent(kindOf(i).theme(), t -> new ArrayList<>()).add(row);
        }
        // The slot count and the specs fix how many indices WishPicks will accept and what each
        // one needs.
        this.picks = WishPicks.of(wishCount, specs);
        // Opens on the first theme, in enum order, that has at least one wish; theme stays null if
        // none has.
        for (WishRules.Theme t : WishRules.Theme.values()) if (shown(t)) { theme = t; break; }
        //The dragon's own display name when the entity is loaded, else the dragon type.
        Entity entity = Minecraft.m_91087_().f_91073_ == null ? null
                : Minecraft.m_91087_().f_91073_.m_6815_(dragonEntityId);
        // Entity lookup happens once, so a dragon that loads later keeps the type name as its
        // title.
        this.dragonName = entity == null ? MenuPaint.lit(dragonType) : MenuPaint.inFont(entity.m_5446_());
    }

    /**
     * Rebuilds the four buttons against the current UI size and refills the button list from
     * scratch, so repeated calls never leave stale or duplicate buttons. The make button is at
     * most 170 wide, else 32% of the width: at w=400 it is 128, and at w=600 it is 170, because
     * 192 is over the cap.
     */
    @Override
    protected void m_7856_() {
        float w = getUiWidth(), h = getUiHeight();
        // The footer row sits 8 above the bottom edge and is 22 tall. render() uses the same value
        // as foot.
        int footY = (int) (h - 8 - 22);
        int makeW = (int) Math.min(170, w * 0.32f);
        make = new SlantButton((int) (w - 12 - makeW), footY, makeW, 22, 6,
                Component.m_237119_(), SlantButton.Look.PRIMARY, null, this::onMake).centred();
        // leave sits 8 to the left of make and is 84 wide; both share the footer row.
        leave = new SlantButton((int) (w - 12 - makeW - 8 - 84), footY, 84, 22, 6,
                say("gui.dmzsparking.wish.leave", "LEAVE"), SlantButton.Look.ACTION, null, this::m_7379_).centred();
        // back and accept start at 0,0. picker() and confirm() move them into the popup before
        // they are drawn.
        back = new SlantButton(0, 0, 100, 22, 6, say("gui.dmzsparking.wish.back", "BACK"),
                SlantButton.Look.ACTION, null, this::onBack).centred();
        accept = new SlantButton(0, 0, 160, 22, 6, Component.m_237119_(),
                SlantButton.Look.PRIMARY, null, this::onAccept).centred();
        buttons.clear();
        buttons.add(make);
        buttons.add(leave);
        buttons.add(back);
        buttons.add(accept);
        //Wishes with targets need the list of who can be revived.
        if (wishes.stream().anyMatch(w2 -> w2.getMaxTargets() > 0)) {
            // The answer arrives through setReviveTargets. Until then WishPicks has no targets to
            // offer.
            NetworkHandler.sendToServer(new RequestReviveTargetsC2S());
        }
        // Sets the dragon's state before the first frame, so the footer and status line are right
        // at once.
        refreshState();
    }

    /** Receives the revive targets from DragonMineZ; their names are kept for display. */
    public void setReviveTargets(List<ReviveTargetsS2C.Entry> entries) {
        // Keeps the server's order for the picker and records each name for drawing and for the
        // offline test.
        List<UUID> ids = new ArrayList<>();
        for (ReviveTargetsS2C.Entry entry : entries) {
            ids.add(entry.id());
            names.put(entry.id(), entry.name());
        }
        // The target list goes to WishPicks, which decides what the picker offers and what is
        // locked.
        picks.setTargets(ids);
        // If the new list means the picker cannot stay open, the popup is dropped, so it never
        // shows a slot WishPicks has closed.
        if (overlay == Overlay.PICKER && !picks.pickerOpen()) overlay = Overlay.NONE;
    }

    @Override
    public void m_86600_() {
        // After the parent's handling the dragon's state is read again, so a dragon that grants,
        // fades or moves away is seen while the screen is open.
        super.m_86600_();
        refreshState();
    }

    private void onMake() {
        // Nothing happens unless the dragon can grant; the footer also draws make as DEAD then.
        if (state != DragonState.OK) return;
        go(picks.confirmPressed());
    }

    private void onAccept() {
        // In the picker, accept asks WishPicks again. The answer can be another picker for the
        // next slot with targets, or READY.
        if (overlay == Overlay.PICKER) go(picks.confirmPressed());
        else if (overlay == Overlay.CONFIRM && state == DragonState.OK && confirmScroll >= confirmMax) send();
    }

    private void onBack() {
        // Leaving the picker closes it inside WishPicks; leaving the confirmation calls
        // clearTargetsOf, so its targets are not kept. Either way the page becomes live again.
        if (overlay == Overlay.PICKER) picks.closePicker();
        else if (overlay == Overlay.CONFIRM) picks.clearTargetsOf();
        overlay = Overlay.NONE;
    }

    /**
     * Turns a WishPicks step into screen state. PICKER opens the picker at the top, READY either
     * asks for confirmation or sends, and any other step leaves the screen as it is.
     */
    private void go(WishPicks.Step step) {
        switch (step) {
            case PICKER -> { overlay = Overlay.PICKER; pickerScroll = 0; }
            case READY -> {
                // Whether to confirm depends only on the chosen kinds. confirmMax starts at 0 and
                // confirm() computes it on the first frame.
                if (WishRules.needsConfirm(chosenKinds())) { overlay = Overlay.CONFIRM; confirmScroll = 0; confirmMax = 0; }
                else send();
            }
            default -> { }
        }
    }

    /** Builds DragonMineZ's packet from the picks, logs it and closes the screen. */
    private void send() {
        // The indices and targets come from WishPicks; the screen adds only the dragon id and the
        // dragon type.
        GrantWishC2S packet = picks.packet(dragonId, screenId);
        DMZSparking.LOGGER.info("[Wishes] sent DragonMineZ' GrantWishC2S: dragon=#{} screen={} indices={} targets={} bytes={}",
                dragonId, screenId, picks.indices(), picks.targets(), digest(WishRules.bytes(packet)));
        NetworkHandler.sendToServer(packet);
        // The screen closes straight after sending; a second send cannot come from this screen.
        m_7379_();
    }

    /**
     * Reads the dragon's state from its entity. When the dragon can no longer grant, an open
     * confirmation closes and its targets are cleared.
     */
    private void refreshState() {
        // The checks run in order: granted, then fading, then distance. A dragon that has granted
        // therefore shows GRANTED even when the player is far away.
        Minecraft mc = Minecraft.m_91087_();
        Entity entity = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(dragonId);
        // No entity, an entity of another class, or a DragonWishEntity for which m_213877_ is true
        // all give GONE.
        if (entity instanceof DragonWishEntity dragon && !dragon.m_213877_()) {
            if (dragon.hasGrantedWish()) state = DragonState.GRANTED;
            else if (dragon.isFading()) state = DragonState.LEAVING;
            else if (mc.f_91074_ != null && !mc.f_91074_.m_20191_().m_82400_(50).m_82381_(dragon.m_20191_())) state = DragonState.FAR;
            else state = DragonState.OK;
        } else {
            state = DragonState.GONE;
        }
        // A confirmation already open closes as soon as the state leaves OK. onBack does the same
        // when the player leaves it by hand.
        if (state != DragonState.OK && overlay == Overlay.CONFIRM) { overlay = Overlay.NONE; picks.clearTargetsOf(); }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Areas and buttons are stored in UI units, so the pointer is converted before any test.
        double x = toUiX(mouseX), y = toUiY(mouseY);
        // Buttons come first, and only visible ones. While a popup is open only back and accept
        // are visible, so make and leave cannot fire.
        for (SlantButton b : buttons) if (b.f_93624_ && b.m_6375_(x, y, button)) return true;
        // Newest first. Any area under the pointer takes the click, even when it has no action for
        // that button, such as a right click on a theme, so nothing below it is reached.
        for (int i = areas.size() - 1; i >= 0; i--) {
            Area area = areas.get(i);
            if (area.has(x, y)) {
                Runnable act = button == 1 ? area.right() : area.left();
                // The click sound plays only when an action actually ran.
                if (act != null) { act.run(); Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1f)); }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Picker: 16 per notch, one target row. Only the lower bound is kept here; picker() clamps
        // the upper one.
        if (overlay == Overlay.PICKER) pickerScroll = Math.max(0, pickerScroll - (float) delta * 16f);
        else if (overlay == Overlay.CONFIRM) confirmScroll = Mth.m_14036_(confirmScroll - (float) delta * 20f, 0, confirmMax);
        else listScroll = Math.max(0, listScroll - (float) delta * ROW);
        // Wheel input always counts as handled, so the parent screen never scrolls.
        return true;
    }

    /**
     * Both handlers return false without calling the parent, so the parent's handling of them
     * never runs on this screen.
     */
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) { return false; }
    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        //256 is Escape: it closes an open popup before the screen.
        if (keyCode == 256 && overlay != Overlay.NONE) { onBack(); return true; }
        // With no popup open, Escape and every other key go to the parent unchanged.
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    // -------------------------------------------------------------------------------------
    // Rendering
    // -------------------------------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The pointer is converted before beginUiScale, so hover tests compare UI units with UI
        // units.
        int mx = (int) toUiX(mouseX);
        int my = (int) toUiY(mouseY);

        beginUiScale(g);
        // Areas are cleared only after scaling begins; every area used by the next click is added
        // during this frame.
        areas.clear();
        float w = getUiWidth(), h = getUiHeight();
        float pad = 12;
        // Below 560 UI units the header and theme column shrink: the top is 50 instead of 58 and
        // the column is 118 wide instead of 150.
        boolean compact = w < 560;
        float top = compact ? 50 : 58;
        float leftW = compact ? 118 : 150;
        // Top of the footer buttons, the same value as footY in the setup method; the panels end 8
        // above it.
        float foot = h - 8 - 22;

        // -- The stage: darkened, and the theme column's side a little more. -------------
        veil(g, w, h, leftW);

        // -- Title plate with the dragon's name. -----------------------------------------
        header(g, compact);

        // -- Left: themes and the chosen slots. Right: the wish list and its details. ----
        column(g, pad, top, leftW, foot - 8 - top, mx, my);
        // The card starts 10 units right of the column.
        float rightX = pad + leftW + 10;
        card(g, rightX, top, w - pad - rightX, foot - 8 - top, mx, my);

        footer(g, rightX, foot, mx, my);

        // -- Overlays draw over a veil that darkens the page behind them. ----------------
        if (overlay != Overlay.NONE) {
            // Push and pop keep the z lift inside the popup, so the next frame's page is not
            // raised.
            g.m_280168_().m_85836_();
            // Lifted above everything drawn on the page.
            g.m_280168_().m_252880_(0, 0, 400);
            // Only the popup is clickable while it is open - a click must never reach the
            // list, the theme column or the footer hidden under it.
            areas.clear();
            // Full-screen veil, darker at the bottom corners.
            MenuPaint.quad(g, 0, 0, w, 0, w, h, 0, h, 0x90000000, 0x90000000, 0xB0000000, 0xB0000000);
            if (overlay == Overlay.PICKER) picker(g, w, h, mx, my);
            else confirm(g, w, h);
            // Back/Accept belong to the open overlay and are drawn over it.
            for (SlantButton b : List.of(back, accept)) b.m_88315_(g, mx, my, partialTick);
            // Pops the lift pushed for the popup.
            g.m_280168_().m_85849_();
        }
        // Ends the scaling begun at the top of the frame.
        endUiScale(g);
    }

    // -------------------------------------------------------------------------------------

    private void veil(GuiGraphics g, float w, float h, float leftW) {
        //Darker towards the bottom so the footer stays legible, and a shade behind the column.
        MenuPaint.quad(g, 0, 0, w, 0, w, h, 0, h, 0x38000000, 0x30000000, 0x90000000, 0x98000000);
        // The column's shade is dark on the left edge and fades to clear on the right, 22 past the
        // column.
        MenuPaint.quad(g, 0, 0, leftW + 22, 0, leftW + 22, h, 0, h, 0x50000000, 0x00000000, 0x00000000, 0x50000000);
    }

    /** Title plate: the dragon's ball, the screen title and the dragon's name. */
    private void header(GuiGraphics g, boolean compact) {
        // The plate and the texts inside it use fixed offsets from the top-left corner, 12 and 8.
        float x = 12, y = 8;
        float plateW = compact ? 230 : 270, plateH = compact ? 36 : 42;
        plate(g, x, y, plateW, plateH, 0xE1, true);
        // The 24-wide ball is centred vertically: for a 42-tall plate it is drawn 9 below the
        // plate's top.
        item(g, ball(), x + 7, y + (plateH - 24) / 2, 24);
        float tx = x + 38;
        MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, say("gui.dragonminez.wishes_title", "Wishes"), (int) (plateW - 46)), tx, y + 4, 0xFF969EB0, false);
        float scale = compact ? 1.5f : 2f;
        // The width is divided by the scale so the scaled name fits the same room. At scale 2 on a
        // 270 plate it gets 224 / 2 = 112 unscaled units.
        MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, dragonName, (int) ((plateW - 46) / scale)), tx, y + 13, 0xFFF5C850, true, scale);
    }

    /**
     * Theme rows share the height left after the slot section. Each theme row and each filled slot
     * adds its own area while it is drawn.
     */
    private void column(GuiGraphics g, float x, float y, float w, float h, int mx, int my) {
        List<WishRules.Theme> themes = new ArrayList<>();
        for (WishRules.Theme t : WishRules.Theme.values()) if (shown(t)) themes.add(t);
        // Height kept for the slot section: a 14 header plus 15 per slot, e.g. 59 for three slots.
        int wrapped = 14 + count * 15;
        // The rest is split among the themes, less a 3 gap, and kept between 14 and 22. For h=300,
        // three slots and six themes: (300 - 59 - 8) / 6 - 3 ≈ 35.8, which becomes 22.
        float themeH = Mth.m_14036_(((h - wrapped - 8) / Math.max(1, themes.size())) - 3, 14, 22);
        float themeY = y;
        for (WishRules.Theme t : themes) {
            // Hover is tested inline because areas are only checked at click time.
            boolean sel = t == theme, hot = mx >= x && mx < x + w && my >= themeY && my < themeY + themeH;
            int fill = sel ? 0xF5281E0E : (hot ? 0xF02A3252 : 0xE614182A);
            int edge = sel ? 0xF5181006 : (hot ? 0xF0141A2E : 0xE60A0C16);
            MenuPaint.panel(g, x, themeY, w, themeH, 4, fill, edge, sel || hot ? 0xFFF5C850 : 0xFF465270, sel ? 0.75f : 0.5f);
            float icon = Math.min(14, themeH - 6);
            themeIcon(g, t, x + 7, themeY + (themeH - icon) / 2, icon);
            // The name's width leaves about 70 units on the right for the tally.
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, themeName(t), (int) (w - icon - 70)), x + 11 + icon, themeY + (themeH - 8) / 2, sel ? 0xFFF5C850 : 0xFFCDD4E4, true);
            int picked = pickedIn(t), all = byTheme.getOrDefault(t, List.of()).size();
            // Shows how many of the theme's wishes are chosen when any are, else how many wishes
            // the theme has.
            Component tally = picked > 0 ? say("gui.dmzsparking.wish.chosen", "%s chosen", picked) : MenuPaint.lit(String.valueOf(all));
            float tw = f_96547_.m_92852_(tally);
            MenuPaint.text(g, f_96547_, tally, x + w - 10 - tw, themeY + (themeH - 8) / 2, picked > 0 ? BADGE : 0xFF969EB0, true);
            WishRules.Theme target = t;
            // Switching theme returns the list to the top and clears focus, so the detail area
            // does not keep describing a wish from another theme.
            areas.add(new Area(x, themeY, w, themeH, () -> { theme = target; listScroll = 0; focus = -1; }, null));
            themeY += themeH + 3;
        }

        //YOUR WISHES: one slot per wish the dragon grants.
        themeY += 5;
        MenuPaint.rule(g, x, themeY - 3, x + w - 10, MenuPaint.withAlpha(RIM, 120));
        // Slot order is the order of WishPicks' indices, so slot i always shows indices().get(i).
        List<Integer> chosen = picks.indices();
        MenuPaint.text(g, f_96547_, say("gui.dmzsparking.wish.yours", "YOUR WISHES %s/%s", chosen.size(), count),
                x + 2, themeY, chosen.size() == count ? AMBER : 0xFF969EB0, false);
        themeY += 12;
        // One line per slot the dragon grants. Empty slots are only an outline and a number and
        // add no area.
        for (int slot = 0; slot < count; slot++) {
            float sy = themeY + slot * 15;
            if (slot < chosen.size()) {
                int index = chosen.get(slot);
                WishRules.Kind kind = kindOf(index);
                boolean hot = mx >= x && mx < x + w && my >= sy && my < sy + 13;
                // A filled slot; either mouse button takes the wish back out.
                MenuPaint.panel(g, x, sy, w, 13, 3, hot ? 0xF02A3252 : 0xE614182A,
                        0xE60A0C16, hot ? 0xFFF5C850 : MenuPaint.withAlpha(RIM, 160), 0.5f);
                // Slots whose kind needs confirmation get a " !" after the wish name.
                String mark = kind.needsConfirm() ? " !" : "";
                MenuPaint.text(g, f_96547_, MenuPaint.lit("" + (slot + 1)), x + 6, sy + 3, BADGE, true);
                MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, tr(wishes.get(index).getName()).m_7220_(MenuPaint.lit(mark)), (int) (w - 24)), x + 16, sy + 3, 0xFFECECEC, false);
                int slotIndex = slot;
                // The slot number is captured, so removal acts on this slot even when the same
                // wish fills several slots.
                areas.add(new Area(x, sy, w, 13, () -> picks.removeAt(slotIndex), () -> picks.removeAt(slotIndex)));
            } else {
                MenuPaint.slantEdge(g, x, sy, w, 13, 3, 0.5f, MenuPaint.withAlpha(RIM, 70));
                MenuPaint.text(g, f_96547_, MenuPaint.lit("" + (slot + 1)), x + 6, sy + 3, MenuPaint.withAlpha(0xFF969EB0, 160), false);
            }
        }

    }

    /**
     * Draws the theme's wishes in a clipped list, then the detail area for the hovered or focused
     * wish below it.
     */
    private void card(GuiGraphics g, float x, float y, float w, float h, int mx, int my) {
        plate(g, x, y, w, h, 0xD7, true);
        List<Row> list = theme == null ? List.of() : byTheme.getOrDefault(theme, List.of());

        //Theme title and icon.
        if (theme != null) {
            // chip returns its width, so the theme icon can sit just after it.
            float chipW = chip(g, x + 10, y + 7, themeName(theme), AMBER, 1f);
            themeIcon(g, theme, x + 14 + chipW, y + 5, 13);
        }

        //The wish list scrolls above a detail area sized to the card.
        float detailH = Mth.m_14036_(h * 0.38f, 50, 96);
        float listY = y + 24;
        // The list gets what is left under the 24 title strip, less the detail area and a 6 gap.
        listRoom = h - 24 - detailH - 6;
        float content = list.size() * ROW;
        // Keeps the scroll within the overflow: 10 rows are 260 tall, so with 100 of room it stays
        // between 0 and 160.
        listScroll = Mth.m_14036_(listScroll, 0, Math.max(0, content - listRoom));
        int hovered = -1;
        // Clipping works in screen coordinates; the finally turns it off even if a row throws.
        g.m_280588_(toScreenCoord(x + 2), toScreenCoord(listY), toScreenCoord(x + w - 2), toScreenCoord(listY + listRoom));
        try {
            for (int i = 0; i < list.size(); i++) {
                Row row = list.get(i);
                float ry = listY + i * ROW - listScroll;
                // Rows wholly above or below the visible band are skipped, and they get no area.
                if (ry + ROW < listY || ry > listY + listRoom) continue;
                // Row areas are added only while the pointer is inside the visible band; a click
                // outside it hits no wish.
                boolean inside = my >= listY && my < listY + listRoom;
                boolean hot = inside && mx >= x + 6 && mx < x + w - 6 && my >= ry && my < ry + ROW - 2;
                if (hot) hovered = row.index();
                wishRow(g, row, x + 6, ry, w - 12, hot);
                if (inside) {
                    int index = row.index();
                    // The area is cut to the visible part of the row, so a half-hidden row cannot
                    // be clicked through the title or the detail area.
                    float top = Math.max(ry, listY), bottom = Math.min(ry + ROW - 2, listY + listRoom);
                    // Left click adds the wish and focuses it; right click removes its last
                    // occurrence from the slots.
                    if (bottom > top) areas.add(new Area(x + 6, top, w - 12, bottom - top, () -> { picks.add(index); focus = index; }, () -> picks.removeLastOf(index)));
                }
            }
        } finally {
            g.m_280618_();
        }
        if (content > listRoom) {
            // The thumb is sized by the visible share, at least 12: with 100 of room and 260 of
            // content it is about 38.5.
            float barH = Math.max(12, listRoom * listRoom / content);
            // Scroll fraction times free track. Math.max(1, …) keeps the division off zero.
            float barY = listY + (listRoom - barH) * (listScroll / Math.max(1, content - listRoom));
            MenuPaint.quad(g, x + w - 5, barY, x + w - 3, barY, x + w - 3, barY + barH, x + w - 5, barY + barH, RIM, RIM, RIM, RIM);
        }

        //Detail: the dragon's state if it cannot grant, then the wish under the pointer,
        //else the one clicked last.
        float dy = y + h - detailH - 2;
        MenuPaint.rule(g, x + 8, dy, x + w - 8, MenuPaint.withAlpha(RIM, 140));
        float used = 0;
        // The status line, if any, comes first, and the detail area below it shrinks by its
        // height.
        Component status = statusLine();
        if (status != null) {
            for (var l : MenuPaint.wrap(f_96547_, status, (int) (w - 20))) { MenuPaint.text(g, f_96547_, l, x + 10, dy + 5 + used, 0xFFFF6054, true); used += 10; }
            used += 2;
        }
        // A hovered row takes precedence over the last clicked one.
        int shown = hovered >= 0 ? hovered : focus;
        // The bounds check also covers the -1 left when nothing is hovered or focused.
        if (shown >= 0 && shown < wishes.size()) {
            detail(g, shown, x + 10, dy + 5 + used, w - 20, detailH - 8 - used);
        } else {
            //A hint while no wish is pointed at or chosen.
            float ty = dy + 6 + used;
            for (var l : MenuPaint.wrap(f_96547_, say("gui.dmzsparking.wish.point", "Click a wish to choose it, right click to take it back. Point at one to see what it does."), (int) (w - 20))) {
                MenuPaint.text(g, f_96547_, l, x + 10, ty, 0xFF969EB0, false);
                ty += 10;
            }
        }
    }

    /**
     * Returns null only for OK, and card() then skips the red status lines.
     */
    private Component statusLine() {
        return switch (state) {
            case GONE -> say("gui.dmzsparking.wish.state.gone", "The dragon has left - nothing can be wished now.");
            case GRANTED -> say("gui.dmzsparking.wish.state.granted", "The dragon has granted its wishes.");
            case LEAVING -> say("gui.dmzsparking.wish.state.leaving", "The dragon is leaving.");
            case FAR -> say("gui.dmzsparking.wish.state.far", "Too far from the dragon: come within 50 blocks, or DragonMineZ ignores the wishes.");
            default -> null;
        };
    }

    private void wishRow(GuiGraphics g, Row row, float x, float y, float w, boolean hot) {
        int index = row.index();
        WishRules.Kind kind = kindOf(index);
        // LOCKED rows are greyed, and the revive-nobody text replaces their description.
        boolean absent = kind.marks().contains(WishRules.Mark.LOCKED);
        String badge = badgeFor(index);
        // badgeFor gives an empty string unless the wish fills at least one slot.
        boolean picked = !badge.isEmpty();
        int fill = picked ? PICKED_FILL : (hot ? 0x60555A70 : 0x30101420);
        MenuPaint.quad(g, x, y, x + w, y, x + w, y + ROW - 2, x, y + ROW - 2, fill, fill, fill, fill);
        // The hover outline is skipped for locked rows, so they do not look clickable.
        if (picked) outline(g, x, y, w, ROW - 2, PICKED_EDGE);
        else if (hot && !absent) outline(g, x, y, w, ROW - 2, 0xFFF5C850);

        //The first item the wish gives, else the theme's icon.
        if (!row.items().isEmpty()) item(g, row.items().get(0), x + 5, y + 4, 16);
        else themeIcon(g, kind.theme(), x + 5, y + 4, 16);

        //Mark chips on the right edge, then the slot numbers this wish is chosen in.
        float right = x + w - 4;
        // Chips are laid leftwards from the right edge. Walking the marks backwards leaves them in
        // enum order from left to right.
        List<WishRules.Mark> marks = shownMarks(kind);
        for (int m = marks.size() - 1; m >= 0; m--) {
            float cw = chipWidth(markName(marks.get(m)), 0.75f);
            right -= cw;
            chip(g, right, y + 3, markName(marks.get(m)), markColour(marks.get(m)), 0.75f);
            right -= 3;
        }
        if (picked) {
            // The badge is drawn at 0.9 scale, so its width is scaled the same way before it is
            // subtracted.
            float bw = f_96547_.m_92895_(badge) * 0.9f;
            right -= bw;
            MenuPaint.text(g, f_96547_, MenuPaint.lit(badge), right, y + 4, BADGE, true, 0.9f);
            right -= 4;
        }
        float tx = x + 26;
        // The name gets what the chips and badge left, but never less than 20.
        MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, tr(row.wish().getName()), (int) Math.max(20, right - tx - 2)),
                tx, y + 3, absent ? DISABLED : 0xFFECECEC, true);
        Component line = absent
                ? say("gui.dmzsparking.wish.revive_nobody", "Nobody needs reviving - no player is dead, online or offline.")
                : tr(row.wish().getDescription());
        // The width is divided by 0.8 because the text is drawn at 0.8 scale: w=200 allows 212.5
        // unscaled units.
        MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, line, (int) ((w - 30) / 0.8f)),
                tx, y + 14, absent ? 0xFFFF6054 : 0xFF969EB0, false, 0.8f);
    }

    /**
     * Gathers every text line first, with a colour for each, then draws as many as fit above the
     * item strip.
     */
    private void detail(GuiGraphics g, int index, float x, float y, float w, float h) {
        Wish wish = wishes.get(index);
        WishRules.Kind kind = kindOf(index);
        float cy = y;
        // The name uses 55% of the width; the mark chips fill in from the right.
        MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, tr(wish.getName()), (int) (w * 0.55f)), x, cy, 0xFFF5C850, true);
        float right = x + w;
        List<WishRules.Mark> marks = shownMarks(kind);
        for (int m = marks.size() - 1; m >= 0; m--) {
            float cw = chipWidth(markName(marks.get(m)), 0.75f);
            right -= cw;
            chip(g, right, cy, markName(marks.get(m)), markColour(marks.get(m)), 0.75f);
            right -= 3;
        }
        cy += 12;

        //Lines: the lock notice, the consequences, the description and DragonMineZ's extras.
        //When they do not all fit, the last visible line becomes "..." with the description
        //as its tooltip.
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        if (kind.marks().contains(WishRules.Mark.LOCKED)) {
            for (var l : MenuPaint.wrap(f_96547_, say("gui.dmzsparking.wish.revive_nobody", "Nobody needs reviving - no player is dead, online or offline."), (int) w)) {
                lines.add(l);
                colours.add(0xFFFF6054);
            }
        }
        // Passes no targets and one reset, so a story reset shows the effect of a single reset
        // here.
        for (var warning : consequences(index, List.of(), 1)) {
            for (var l : MenuPaint.wrap(f_96547_, warning, (int) w)) {
                lines.add(l);
                colours.add(AMBER);
            }
        }
        for (var l : MenuPaint.wrap(f_96547_, tr(wish.getDescription()), (int) w)) {
            lines.add(l);
            colours.add(0xFFCDD4E4);
        }

        //Extra tooltip lines DragonMineZ gives for the player's stats.
        StatsData data = clientStats();
        // Extras appear only when the player's stats are available.
        if (data != null) for (Component extra : wish.getTooltipExtras(data)) {
            for (var l : MenuPaint.wrap(f_96547_, MenuPaint.inFont(extra), (int) w)) { lines.add(l); colours.add(0xFF969EB0); }
        }
        Row row = rows.get(index);
        float itemsH = row.items().isEmpty() ? 0 : 18;
        // Lines that fit, at least 1: h=80 with items gives (80 - 12 - 18) / 10 = 5.
        int room = (int) Math.max(1, (h - 12 - itemsH) / 10);
        for (int i = 0; i < lines.size() && i < room; i++) {
            FormattedCharSequence l = lines.get(i);
            // When lines are cut off, the last visible one becomes "..." and is handed to
            // CutTooltip.remember together with the wish's description.
            if (i == room - 1 && lines.size() > room) {
                MenuPaint.text(g, f_96547_, CutTooltip.remember(MenuPaint.lit("...").m_7532_(), tr(wish.getDescription())), x, cy, 0xFF969EB0, false);
            } else {
                MenuPaint.text(g, f_96547_, l, x, cy, colours.get(i), false);
            }
            cy += 10;
        }

        //The items the wish gives, with their counts, as long as they fit.
        if (itemsH > 0) {
            float ix = x;
            for (ItemStack stack : row.items()) {
                // An item is drawn only while at least 40 units remain for its icon and count.
                if (ix + 40 > x + w) break;
                item(g, stack, ix, y + h - 16, 16);
                Component n = MenuPaint.lit("x" + stack.m_41613_());
                MenuPaint.text(g, f_96547_, n, ix + 18, y + h - 11, 0xFFCDD4E4, true);
                // Advances by the icon and gap plus the width of the count text.
                ix += 24 + f_96547_.m_92852_(n);
            }
        }
    }

    /**
     * Sets which buttons respond, and relabels and restyles make every frame.
     */
    private void footer(GuiGraphics g, float x, float y, int mx, int my) {
        int chosen = picks.indices().size();
        // Ready needs every slot filled and a dragon that can grant.
        boolean ready = chosen == count && state == DragonState.OK;
        // make and leave work only with no popup, back and accept only with one.
        make.f_93624_ = overlay == Overlay.NONE;
        leave.f_93624_ = overlay == Overlay.NONE;
        back.f_93624_ = overlay != Overlay.NONE;
        accept.f_93624_ = overlay != Overlay.NONE;
        //The label says how many wishes are still missing.
        make.look(ready ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD);
        // The label counts what is missing, e.g. 1 of 3 chosen gives "CHOOSE 2 MORE".
        make.m_93666_(chosen < count ? say("gui.dmzsparking.wish.more", "CHOOSE %s MORE", count - chosen) : makeLabel());
        if (overlay == Overlay.NONE) {
            // With a popup open, render() draws back and accept instead.
            make.m_88315_(g, mx, my, 0);
            leave.m_88315_(g, mx, my, 0);
        }
    }

    // ---- Overlays --------------------------------------------------------------------

    private void picker(GuiGraphics g, float w, float h, int mx, int my) {
        // The picker serves the slot WishPicks reports. With none open it draws nothing and adds
        // no areas.
        int slot = picks.pickerSlot();
        if (slot < 0) return;
        int index = picks.indices().get(slot);
        Wish wish = wishes.get(index);
        List<UUID> ids = picks.available();
        float pw = Math.min(340, w - 40);
        // Rows shown: the target count (at least 1), but no more than max(3, (h - 150) / 16). At
        // h=300 that cap is 9, so 4 targets show 4 rows.
        float rowsShown = Math.min(Math.max(1, ids.size()), Math.max(3, (int) ((h - 150) / 16)));
        // 46 for the titles, 16 per row, 40 for the buttons.
        float ph = 46 + rowsShown * 16 + 40;
        float px = (w - pw) / 2, py = (h - ph) / 2;
        plate(g, px, py, pw, ph, 0xF0, true);
        MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, say("gui.dragonminez.wishes.revive_title", "Who returns to life? (%d/%d)", picks.pickerPicks().size(), wish.getMaxTargets()), (int) ((pw - 20) / 1.5f)), px + 10, py + 8, 0xFFF5C850, true, 1.5f);
        MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, tr(wish.getName()), (int) (pw - 20)), px + 10, py + 24, 0xFF969EB0, false);

        //Said only when nobody can be revived.
        float listY = py + 38, listH = rowsShown * 16;
        if (ids.isEmpty()) {
            MenuPaint.text(g, f_96547_, say("gui.dmzsparking.wish.revive_nobody", "Nobody needs reviving - no player is dead, online or offline."), px + 10, listY + 4, 0xFF969EB0, false);
        }
        // Applies the upper scroll bound the wheel handler leaves out.
        pickerScroll = Mth.m_14036_(pickerScroll, 0, Math.max(0, ids.size() * 16 - listH));
        g.m_280588_(toScreenCoord(px + 2), toScreenCoord(listY), toScreenCoord(px + pw - 2), toScreenCoord(listY + listH));
        try {
            List<UUID> chosen = picks.pickerPicks();
            for (int i = 0; i < ids.size(); i++) {
                UUID id = ids.get(i);
                float ry = listY + i * 16 - pickerScroll;
                if (ry + 16 < listY || ry > listY + listH) continue;
                boolean on = chosen.contains(id);
                // Hover is limited to the visible part of the row, matching the area added below.
                boolean hot = mx >= px + 8 && mx < px + pw - 8 && my >= Math.max(ry, listY) && my < Math.min(ry + 14, listY + listH);
                int fill = on ? PICKED_FILL : (hot ? 0x60555A70 : 0x30101420);
                MenuPaint.quad(g, px + 8, ry, px + pw - 8, ry, px + pw - 8, ry + 14, px + 8, ry + 14, fill, fill, fill, fill);
                if (on) outline(g, px + 8, ry, pw - 16, 14, PICKED_EDGE);
                MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, MenuPaint.lit(names.getOrDefault(id, "?")), (int) (pw - 90)), px + 13, ry + 3, 0xFFECECEC, true);
                // Tag whether the target is a resident of this world or another player.
                boolean resident = isResident(id);
                // Residents are tagged WORLD, everyone else OTHERS, with the same names and
                // colours as the wish marks.
                Component tag = resident ? markName(WishRules.Mark.WORLD) : markName(WishRules.Mark.OTHERS);
                float cw = chipWidth(tag, 0.75f);
                chip(g, px + pw - 12 - cw, ry + 2, tag, resident ? markColour(WishRules.Mark.WORLD) : markColour(WishRules.Mark.OTHERS), 0.75f);
                float top = Math.max(ry, listY), bottom = Math.min(ry + 14, listY + listH);
                // Each click toggles the target; WishPicks decides what a toggle does.
                if (bottom > top) areas.add(new Area(px + 8, top, pw - 16, bottom - top, () -> picks.togglePick(id), null));
            }
        } finally {
            g.m_280618_();
        }

        // The buttons sit 30 above the popup's bottom. accept goes to the right edge and looks
        // DEAD until a target is picked.
        float by = py + ph - 30;
        back.m_252865_((int) (px + 10)); back.m_253211_((int) by);
        accept.m_93674_(130);
        accept.m_252865_((int) (px + pw - 10 - 130)); accept.m_253211_((int) by);
        accept.m_93666_(say("gui.dragonminez.wishes.revive_confirm", "Revive"));
        accept.look(picks.pickerPicks().isEmpty() ? SlantButton.Look.DEAD : SlantButton.Look.PRIMARY);
    }

    /**
     * Lays out each chosen slot with its consequences, measures the body first to size the popup,
     * then draws it clipped and scrolled.
     */
    private void confirm(GuiGraphics g, float w, float h) {
        List<Integer> chosen = picks.indices();
        List<List<UUID>> targets = picks.targets();
        float pw = Math.min(420, w - 40), textW = pw - 44;

        //Measure the consequence lines first. Story resets are counted up slot by slot, so
        //each block states the factor after its own reset.
        List<List<FormattedCharSequence>> blocks = new ArrayList<>();
        int resets = 0;
        for (int slot = 0; slot < chosen.size(); slot++) {
            int index = chosen.get(slot);
            if ("resetstory".equals(wishes.get(index).getType())) resets++;
            List<FormattedCharSequence> lines = new ArrayList<>();
            for (Component c : consequences(index, targets.get(slot), resets)) lines.addAll(MenuPaint.wrap(f_96547_, c, (int) textW));
            blocks.add(lines);
        }
        float bodyH = 0;
        // Each block takes 12 for the name line, 10 per text line and a 4 gap.
        for (List<FormattedCharSequence> b : blocks) bodyH += 12 + b.size() * 10 + 4;
        List<FormattedCharSequence> foot = MenuPaint.wrap(f_96547_, say("gui.dmzsparking.wish.confirm.foot", "The dragon grants all of them at once. Nothing can be changed afterwards."), (int) (pw - 20));

        //The body scrolls when it does not fit the screen; accepting waits until it has
        //been scrolled to the end.
        float maxBody = h - 16 - 30 - 6 - foot.size() * 10 - 38;
        // At least 40 is shown even on a small screen, and never more than the body needs.
        float shownBody = Math.min(bodyH, Math.max(40, maxBody));
        // Zero when the body fits, so readAll holds at once and accept needs no scrolling.
        confirmMax = Math.max(0, bodyH - shownBody);
        confirmScroll = Mth.m_14036_(confirmScroll, 0, confirmMax);
        float ph = 30 + shownBody + 6 + foot.size() * 10 + 38;
        // Centred, but never closer than 8 to the top edge.
        float px = (w - pw) / 2, py = Math.max(8, (h - ph) / 2);
        plate(g, px, py, pw, ph, 0xF0, true);

        Component title = count == 1
                ? say("gui.dmzsparking.wish.confirm.one", "MAKE THIS WISH?")
                : say("gui.dmzsparking.wish.confirm.many", "MAKE THESE %s WISHES?", count);
        MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, title, (int) ((pw - 20) / 1.5f)), px + 10, py + 8, 0xFFF5C850, true, 1.5f);

        float bodyTop = py + 30, limit = bodyTop + shownBody;
        float cy = bodyTop - confirmScroll;
        g.m_280588_(toScreenCoord(px + 2), toScreenCoord(bodyTop - 2), toScreenCoord(px + pw - 2), toScreenCoord(limit));
        for (int slot = 0; slot < chosen.size(); slot++) {
            int index = chosen.get(slot);
            WishRules.Kind kind = kindOf(index);
            MenuPaint.text(g, f_96547_, MenuPaint.lit("" + (slot + 1)), px + 12, cy, BADGE, true);
            float right = px + pw - 10;
            List<WishRules.Mark> marks = shownMarks(kind);
            //A wish that brings back a resident also reaches the world.
            if (wishes.get(index).getMaxTargets() > 0 && !marks.contains(WishRules.Mark.WORLD)
                    && targets.get(slot).stream().anyMatch(this::isResident)) marks.add(WishRules.Mark.WORLD);
            for (int m = marks.size() - 1; m >= 0; m--) {
                float cw = chipWidth(markName(marks.get(m)), 0.75f);
                right -= cw;
                chip(g, right, cy - 1, markName(marks.get(m)), markColour(marks.get(m)), 0.75f);
                right -= 3;
            }
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, tr(wishes.get(index).getName()), (int) (right - px - 32)), px + 26, cy, 0xFFECECEC, true);
            cy += 12;
            for (var l : blocks.get(slot)) {
                // Lines of kinds that need confirmation are amber, the others plain.
                MenuPaint.text(g, f_96547_, l, px + 26, cy, kind.needsConfirm() ? AMBER : 0xFFCDD4E4, false);
                cy += 10;
            }
            cy += 4;
        }
        g.m_280618_();
        if (confirmMax > 0) { // Scroll thumb so "there is more below" is visible, not guessed.
            float barH = Math.max(10, shownBody * shownBody / bodyH);
            // The thumb moves with the scroll fraction; this branch only runs when confirmMax > 0.
            float barY = bodyTop + (shownBody - barH) * (confirmScroll / confirmMax);
            rect(g, px + pw - 5, barY, 2, barH, RIM);
        }
        // The same test onAccept uses.
        boolean readAll = confirmScroll >= confirmMax;
        float fy = py + 30 + shownBody + 4;
        MenuPaint.rule(g, px + 10, fy - 2, px + pw - 10, MenuPaint.withAlpha(RIM, 140));
        for (var l : foot) {
            MenuPaint.text(g, f_96547_, l, px + 10, fy + 2, 0xFF969EB0, false);
            fy += 10;
        }

        float by = py + ph - 30;
        back.m_252865_((int) (px + 10)); back.m_253211_((int) by);
        accept.m_93674_(170);
        accept.m_252865_((int) (px + pw - 10 - 170)); accept.m_253211_((int) by);
        // Until the end is reached, accept reads "SCROLL TO READ ALL"; it becomes PRIMARY only
        // when also OK.
        accept.m_93666_(readAll ? makeLabel() : say("gui.dmzsparking.wish.read_all", "SCROLL TO READ ALL"));
        accept.look(state == DragonState.OK && readAll ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD);
    }

    // -------------------------------------------------------------------------------------
    // What each wish does.
    // -------------------------------------------------------------------------------------

    /**
     * The warning lines for a wish: its idle notice, then what its type does.
     * {@code resetsUpToHere} counts the story resets among the chosen wishes up to this one.
     */
    private List<Component> consequences(int index, List<UUID> targets, int resetsUpToHere) {
        // Builds the warnings from the wish's type. The idle notice comes first whatever the type
        // is.
        Wish wish = wishes.get(index);
        String type = wish.getType();
        List<Component> out = new ArrayList<>();
        Component idle = idleLine(index);
        if (idle != null) out.add(idle);
        // A null type yields only the idle notice, if there is one.
        if (type == null) return out;
        switch (type) {
            case "resetstory" -> {
                Double per = perReset();
                StatsData data = clientStats();
                // Without stats or quest data the current reset count counts as 0.
                int now = data == null || data.getPlayerQuestData() == null ? 0 : data.getPlayerQuestData().getStoryResetCount();
                double before = WishRules.storyFactor(per, now, 0);
                // before adds no reset, after at least one. With two resets chosen, the second
                // slot passes 2 and states the factor after both.
                double after = WishRules.storyFactor(per, now, Math.max(1, resetsUpToHere));
                out.add(say("gui.dmzsparking.wish.warn.resetstory",
                        "Your story starts over. Every later quest reward of TP, attributes, attribute points and items is multiplied by %1$s per story reset - for good (now x%2$s, after this one x%3$s). This cannot be undone.",
                        per == null ? "?" : WishRules.factorText(per), WishRules.factorText(before), WishRules.factorText(after)));
            }
            case "passivereset" -> {
                out.add(say("gui.dmzsparking.wish.warn.passivereset", "Resets your racial progress: Zenkai boosts, Power Release bonus, assimilations, absorptions and Cell Jrs. - with DMZ Sparking also your absorption forms. The wish is used even if there is nothing to reset. This cannot be undone."));
                // The Overhaul line is added only when OverhaulGate reports it loaded.
                if (OverhaulGate.loaded()) out.add(say("gui.dmzsparking.wish.warn.passivereset.overhaul",
                        "With Overhaul it also resets Overhaul's racial passives."));
            }
            case "relocatestats" -> out.add(say("gui.dmzsparking.wish.warn.relocatestats", "Your attributes go back to your class base; every spent point returns as Attribute Points. Training Points are not refunded. With no point spent above the base nothing changes - the wish is still used. This cannot be undone."));
            case "revive" -> {
                // Targets are empty in the detail area and filled in the confirmation, so the same
                // wish reads differently in each.
                if (!targets.isEmpty()) {
                    List<String> who = new ArrayList<>();
                    boolean player = false, resident = false;
                    for (UUID id : targets) {
                        who.add(names.getOrDefault(id, "?"));
                        if (isResident(id)) resident = true;
                        else player = true;
                    }
                    // The wording depends on whether the targets include players, residents or
                    // both.
                    Component reach = player && resident
                            ? say("gui.dmzsparking.wish.warn.revive.both", "players, and residents for everyone in this world")
                            : resident ? say("gui.dmzsparking.wish.warn.revive.residents", "a resident, for everyone in this world")
                            : say("gui.dmzsparking.wish.warn.revive.players", "other players");
                    out.add(say("gui.dmzsparking.wish.warn.revive.who", "Brings back: %s - %s.", String.join(", ", who), reach));
                    if (targets.stream().anyMatch(this::isOffline)) out.add(say("gui.dmzsparking.wish.warn.revive.offline",
                            "An offline player is marked now and lives again at their next login, near where they fell - unless they were brought back another way or died again by then."));
                } else out.add(say("gui.dmzsparking.wish.warn.revive.choose", "You choose who returns to life before the wish is made."));
                out.add(say("gui.dmzsparking.wish.warn.revive.lost", "As of when the list reached you: whoever is no longer dead when the wish is granted is skipped - the wish is still used."));
            }
            case "command" -> out.add(say("gui.dmzsparking.wish.warn.command", "Runs server commands the operator set for this wish. What they do is not known here - they may reach other players or the world."));
            // Unlisted types get a warning only when classification marked them UNKNOWN.
            default -> { if (kindOf(index).marks().contains(WishRules.Mark.UNKNOWN)) out.add(say("gui.dmzsparking.wish.warn.unknown", "A wish of type \"%s\" - its effect is not known here.", type)); }
        }
        return out;
    }

    /** The notice for a wish that would have no effect for this player right now, or null. */
    private Component idleLine(int index) {
        // Turns idleOf's reason into a notice; the switch has a branch for each Idle value.
        Row row = rows.get(index);
        return switch (idleOf(index)) {
            case NONE -> null;
            case NO_CHARACTER -> say("gui.dmzsparking.wish.idle.no_character",
                    "No effect for you now: you have not created your character yet. The dragon still counts this wish.");
            case NOTHING_GIVEN -> say("gui.dmzsparking.wish.idle.nothing",
                    "No effect: this wish gives an amount of 0. The dragon still counts it.");
            case SKILL_REACHED -> {
                StatsData data = clientStats();
                // The skill level is read again here so the notice shows the player's current
                // level.
                int now = data == null || data.getBaseSkills() == null ? 0 : data.getBaseSkills().getSkillLevel(row.skill());
                yield say("gui.dmzsparking.wish.idle.skill",
                        "No effect for you now: your skill is at level %1$s, this wish gives level %2$s. The dragon still counts it.",
                        now, row.level());
            }
        };
    }

    // -------------------------------------------------------------------------------------
    // Classification and choices.
    // -------------------------------------------------------------------------------------

    private List<WishRules.Kind> chosenKinds() {
        List<WishRules.Kind> kinds = new ArrayList<>();
        for (int index : picks.indices()) kinds.add(kindOf(index));
        return kinds;
    }

    /**
     * picks is null while the constructor runs; locked is then false.
     */
    private WishRules.Kind kindOf(int index) {
        Wish wish = wishes.get(index);
        boolean locked = picks != null && picks.locked(index);
        return WishRules.classify(wish.getType(), locked, idleOf(index));
    }

    /** Whether the wish would do nothing for this player right now, and why. */
    private WishRules.Idle idleOf(int index) {
        // Out-of-range indices count as having an effect.
        if (index < 0 || index >= rows.size()) return WishRules.Idle.NONE;
        StatsData data = clientStats();
        // With no stats, nothing is flagged idle, since there is nothing to judge by.
        if (data == null || data.getStatus() == null) return WishRules.Idle.NONE;
        Row row = rows.get(index);
        boolean made = data.getStatus().isHasCreatedCharacter();
        // A wish with no skill field passes 0 as the current level.
        int skillNow = row.skill().isEmpty() || data.getBaseSkills() == null
                ? 0 : data.getBaseSkills().getSkillLevel(row.skill());
        return WishRules.idle(row.wish().getType(), row.amount(), made, skillNow, row.level());
    }

    private boolean shown(WishRules.Theme t) {
        List<Row> list = byTheme.get(t);
        if (list != null && !list.isEmpty()) return true;
        return false;
    }

    /**
     * Counts slots, not distinct wishes: a wish chosen twice counts 2.
     */
    private int pickedIn(WishRules.Theme t) {
        int n = 0;
        for (int index : picks.indices()) if (kindOf(index).theme() == t) n++;
        return n;
    }

    /**
     * Lists every slot the wish fills: for chosen [4, 2, 4], index 4 gives "1 - 3".
     */
    private String badgeFor(int index) {
        StringBuilder badge = new StringBuilder();
        List<Integer> chosen = picks.indices();
        for (int slot = 0; slot < chosen.size(); slot++) if (chosen.get(slot) == index) {
            if (badge.length() > 0) badge.append(" - ");
            badge.append(slot + 1);
        }
        return badge.toString();
    }

    /** ONLY YOU is left out when it shares the row with CANNOT UNDO or NO EFFECT. */
    private List<WishRules.Mark> shownMarks(WishRules.Kind kind) {
        List<WishRules.Mark> out = new ArrayList<>();
        for (WishRules.Mark m : WishRules.Mark.values()) {
            boolean crowded = kind.marks().contains(WishRules.Mark.CANNOT_UNDO) || kind.marks().contains(WishRules.Mark.NO_EFFECT);
            // ONLY_YOU is dropped only when the kind has more than one mark and CANNOT_UNDO or
            // NO_EFFECT is among them.
            if (kind.marks().contains(m) && !(m == WishRules.Mark.ONLY_YOU && kind.marks().size() > 1 && crowded)) out.add(m);
        }
        return out;
    }

    /** A resident is neither a connected player nor an offline one. */
    private boolean isResident(UUID id) {
        Minecraft mc = Minecraft.m_91087_();
        // With no connection, nobody is a resident.
        return mc.m_91403_() != null && mc.m_91403_().m_104949_(id) == null && !isOffline(id);
    }

    /** Offline players are recognised by the " (offline)" suffix of their name. */
    private boolean isOffline(UUID id) {
        String name = names.get(id);
        // A target with no recorded name is never offline.
        return name != null && name.endsWith(" (offline)");
    }

    private static StatsData clientStats() {
        Minecraft mc = Minecraft.m_91087_();
        // No local player means no stats; callers treat that as unknown.
        if (mc.f_91074_ == null) return null;
        return StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
    }

    private static Double perReset() {
        // Any runtime failure while reading the config gives null, shown as "?".
        try { return ConfigManager.getServerConfig().getGameplay().getStoryResetTPMultiplier(); }
        catch (RuntimeException unreadable) { return null; }
    }

    private Component makeLabel() {
        return count == 1 ? say("gui.dmzsparking.wish.make.one", "MAKE THE WISH")
                : say("gui.dmzsparking.wish.make.many", "MAKE THE %s WISHES", count);
    }

    private Component themeName(WishRules.Theme t) {
        // The key comes from the lower-case constant name, and the raw name is the fallback.
        return say("gui.dmzsparking.wish.theme." + t.name().toLowerCase(Locale.ROOT), t.name());
    }

    private Component markName(WishRules.Mark m) {
        String fallback = switch (m) {
            case ONLY_YOU -> "ONLY YOU";
            case CANNOT_UNDO -> "CANNOT UNDO";
            case NO_EFFECT -> "NO EFFECT";
            default -> m.name();
        };
        // The three marks with spaces get readable fallbacks; the rest fall back to their constant
        // name.
        return say("gui.dmzsparking.wish.mark." + m.name().toLowerCase(Locale.ROOT), fallback);
    }

    private static int markColour(WishRules.Mark m) {
        // A switch expression with no default must cover each Mark, so a new constant fails to
        // compile until it gets a colour.
        return switch (m) {
            case ONLY_YOU -> 0xFF76DE5C;
            case CANNOT_UNDO -> AMBER;
            case NO_EFFECT -> 0xFFFF8A80;
            case WORLD, UNKNOWN -> 0xFFFF6054;
            case OTHERS -> 0xFFEE9A3A;
            case LOCKED -> DISABLED;
        };
    }

    // -------------------------------------------------------------------------------------
    // Drawing primitives.
    // -------------------------------------------------------------------------------------

    private void themeIcon(GuiGraphics g, WishRules.Theme t, float x, float y, float size) {
        // POWER and ITEMS use DragonMineZ items, which draw as the dragon ball if the item is
        // missing.
        switch (t) {
            case POWER -> item(g, stack("dragonminez:green_scouter"), x, y, size);
            case ITEMS -> item(g, stack("dragonminez:senzu_bean"), x, y, size);
            case CHARACTER -> MenuPaint.SAIYAN.draw(g, x, y, size);
            case STORY, WORLD -> MenuPaint.DRAGON_BALL.draw(g, x, y, size);
            case LIFE -> MenuPaint.GROUP.draw(g, x, y, size);
            default -> MenuPaint.exclamation(g, x + size * 0.3f, y, size);
        }
    }

    private ItemStack ball() {
        // Dragon types not named here use the plain four-star ball.
        String ballId = switch (screenId) {
            case "porunga"       -> "dragonminez:dball4_namek";
            case "porunga_daima" -> "dragonminez:dball1_demon";
            default              -> "dragonminez:dball4";
        };
        return stack(ballId);
    }

    private static ItemStack stack(String id) {
        // A null key or an item that is not registered gives the empty stack, which item() draws
        // as a dragon ball.
        ResourceLocation key = ResourceLocation.m_135820_(id);
        Item item = key == null ? null : ForgeRegistries.ITEMS.getValue(key);
        return item == null || item == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(item);
    }

    /** An item drawn as an icon of the given size; a missing item draws the dragon ball icon. */
    private static void item(GuiGraphics g, ItemStack stack, float x, float y, float size) {
        // Both null and empty stacks fall back to the dragon ball icon.
        if (stack == null || stack.m_41619_()) {
            MenuPaint.DRAGON_BALL.draw(g, x, y, size);
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        // Items render at 16, so the scale is size / 16: size 24 gives 1.5.
        g.m_280168_().m_85841_(size / 16f, size / 16f, 1);
        g.m_280480_(stack, 0, 0);
        g.m_280168_().m_85849_();
    }

    /**
     * A panel drawn from flat quads: a top to bottom gradient with cut corners, a dark inner
     * line, the rim outline, and an amber bar along the top when {@code accent} is set.
     */
    private static void plate(GuiGraphics g, float x, float y, float w, float h, int alpha, boolean accent) {
        // The fill is three quads leaving 2-unit corners open, then an inner line, the rim with
        // single-unit corner dots, and the accent.
        int top = MenuPaint.withAlpha(PLATE_TOP, alpha), bottom = MenuPaint.withAlpha(PLATE_BOTTOM, alpha);
        MenuPaint.quad(g, x + 2, y, x + w - 2, y, x + w - 2, y + h, x + 2, y + h, top, top, bottom, bottom);
        MenuPaint.quad(g, x, y + 2, x + 2, y + 2, x + 2, y + h - 2, x, y + h - 2, top, top, bottom, bottom);
        MenuPaint.quad(g, x + w - 2, y + 2, x + w, y + 2, x + w, y + h - 2, x + w - 2, y + h - 2, top, top, bottom, bottom);
        // The inner line is 20 more opaque than the fill, capped at 255.
        int inner = MenuPaint.withAlpha(0xFF05060A, Math.min(255, alpha + 20));
        rect(g, x + 2, y + 1, w - 4, 0.75f, inner);
        rect(g, x + 2, y + h - 1.75f, w - 4, 0.75f, inner);
        rect(g, x + 1, y + 2, 0.75f, h - 4, inner);
        rect(g, x + w - 1.75f, y + 2, 0.75f, h - 4, inner);
        rect(g, x + 2, y, w - 4, 1, RIM);
        rect(g, x + 2, y + h - 1, w - 4, 1, RIM);
        rect(g, x, y + 2, 1, h - 4, RIM);
        rect(g, x + w - 1, y + 2, 1, h - 4, RIM);
        rect(g, x + 1, y + 1, 1, 1, RIM);
        rect(g, x + w - 2, y + 1, 1, 1, RIM);
        rect(g, x + 1, y + h - 2, 1, 1, RIM);
        rect(g, x + w - 2, y + h - 2, 1, 1, RIM);
        // The accent bar is a quarter of the width, at most 70.
        if (accent) rect(g, x + 2, y, Math.min(70, w * 0.25f), 1, AMBER);
    }

    private static void rect(GuiGraphics g, float x, float y, float w, float h, int colour) {
        MenuPaint.quad(g, x, y, x + w, y, x + w, y + h, x, y + h, colour, colour, colour, colour);
    }

    private static void outline(GuiGraphics g, float x, float y, float w, float h, int colour) {
        // Four 0.75 bars along the inside of the box.
        rect(g, x, y, w, 0.75f, colour);
        rect(g, x, y + h - 0.75f, w, 0.75f, colour);
        rect(g, x, y, 0.75f, h, colour);
        rect(g, x + w - 0.75f, y, 0.75f, h, colour);
    }

    /**
     * The scaled label width plus 4 of padding on each side.
     */
    private float chipWidth(Component label, float scale) { return f_96547_.m_92852_(label) * scale + 8; }

    /** A small outlined label box; returns its width. */
    private float chip(GuiGraphics g, float x, float y, Component label, int colour, float scale) {
        // Height is 9 * scale + 3: at 0.75 that is 9.75.
        float cw = chipWidth(label, scale), ch = 9 * scale + 3;
        rect(g, x, y, cw, ch, 0xC0080A10);
        outline(g, x, y, cw, ch, colour);
        MenuPaint.text(g, f_96547_, label, x + 4, y + 2, colour, false, scale);
        return cw;
    }

    // -------------------------------------------------------------------------------------
    // Small helpers.
    // -------------------------------------------------------------------------------------

    /** The items a wish gives, read from its JSON form; only a handful are collected. */
    private static List<ItemStack> itemsOf(Wish wish) {
        List<ItemStack> out = new ArrayList<>();
        // A wish that cannot be serialised shows no items.
        try { collect(GsonUtils.GSON.toJsonTree(wish), out); } catch (RuntimeException ignored) { }
        return out;
    }

    /** The wish's own fields, read from its JSON form; an empty object when it cannot be read. */
    private static JsonObject ownFields(Wish wish) {
        try {
            JsonElement tree = GsonUtils.GSON.toJsonTree(wish);
            // A tree that is not an object is treated as having no fields.
            return tree == null || !tree.isJsonObject() ? new JsonObject() : tree.getAsJsonObject();
        } catch (RuntimeException unreadable) {
            return new JsonObject();
        }
    }

    private static int intOf(JsonObject object, String field) {
        JsonElement e = object.get(field);
        // Missing or non-numeric fields read as 0.
        try { return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : 0; }
        catch (NumberFormatException odd) { return 0; }
    }

    private static void collect(JsonElement element, List<ItemStack> out) {
        // At most six items are gathered. The size is checked on entry and each call adds at most
        // one.
        if (element == null || out.size() >= 6) return;
        // Arrays are walked element by element.
        if (element.isJsonArray()) { for (JsonElement e : element.getAsJsonArray()) collect(e, out); return; }
        if (!element.isJsonObject()) return;
        JsonObject object = element.getAsJsonObject();
        String id = null;
        int amount = 1;
        if (object.has("itemId") && object.get("itemId").isJsonPrimitive()) {
            //An entry with a named itemId and an optional count.
            id = object.get("itemId").getAsString();
            // Without a count field the amount stays 1.
            if (object.has("count") && object.get("count").isJsonPrimitive()) amount = object.get("count").getAsInt();
        } else if (object.size() == 2) {
            //A two-field entry: a string naming an existing item, and a number for its count.
            for (Map.Entry<String, JsonElement> e : object.entrySet()) if (e.getValue() instanceof JsonPrimitive p) {
                // A string counts as the id only when it names a registered item; a number sets
                // the count. Any other pair is skipped.
                if (p.isString() && !stack(p.getAsString()).m_41619_()) id = p.getAsString();
                else if (p.isNumber()) amount = p.getAsInt();
            }
        }
        if (id != null) {
            ItemStack stack = stack(id);
            // The count is at least 1: a count of 0 is shown as 1.
            if (!stack.m_41619_()) { stack.m_41764_(Math.max(1, amount)); out.add(stack); }
            return; //the fields of an item entry are not searched any further
        }
        // Objects that are not item entries are searched through their nested arrays and objects.
        for (Map.Entry<String, JsonElement> e : object.entrySet()) if (e.getValue().isJsonArray() || e.getValue().isJsonObject()) collect(e.getValue(), out);
    }

    /** A short fingerprint of the packet for the log: its size and the start of its SHA-256. */
    private static String digest(byte[] bytes) {
        try {
            // The first six hash bytes become twelve hex characters after the byte count.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 6; i++) hex.append(String.format(Locale.ROOT, "%02x", hash[i]));
            return bytes.length + "B sha256:" + hex;
        } catch (NoSuchAlgorithmException none) {
            // Without SHA-256 the log shows only the size.
            return bytes.length + "B";
        }
    }

    private static MutableComponent say(String key, String fallback, Object... args) {
        // Every text goes through the translatable-with-fallback component and then
        // MenuPaint.inFont, so untranslated keys still show the English fallback.
        return MenuPaint.inFont(Component.m_264642_(key, fallback, args));
    }
}
