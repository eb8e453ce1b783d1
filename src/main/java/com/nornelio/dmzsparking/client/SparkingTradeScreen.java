/*
 * Replaces the stock trader screen with a custom-painted one when the opened trader's title uses
 * the mod's trade translation key, and keeps driving the same MerchantMenu. onOpening checks the
 * title through ours and swaps the screen. The constructor takes the trader name and role from the
 * title's translation arguments. Background painting draws the panel, slot frames, arrow and the
 * scrolling offer list, and the label pass draws the header and status text. Clicks pick an offer
 * through choose and the wheel moves scrollOff. Painting, tooltips and clicks share selected and
 * scrollOff and hit-test rows with the same inRow geometry.
 */
package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ServerboundSelectTradePacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Trade screen for the mod's own trader: a scrolling offer list on the left
 * and the trade slots on the right.
 *
 * <p>The container itself is untouched - this screen only repaints the
 * running {@code MerchantMenu} and picks offers the way the stock
 * MerchantScreen does.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class SparkingTradeScreen extends AbstractContainerScreen<MerchantMenu> {

    /**
     * BAR_H is 7 * 20 - 1 = 139. Each row is painted ROW_H - 1 tall, so the last row's one-pixel
     * gap is left out of the list height.
     */
    private static final int ROWS       = 7;
    private static final int ROW_H      = 20;
    private static final int LIST_X     = 5;
    private static final int LIST_Y     = 18;
    private static final int LIST_W     = 88;
    private static final int BAR_X      = 94;
    private static final int BAR_H      = ROWS * ROW_H - 1;

    private static final int PICKED_FILL = 0x80D4AF37;
    private static final int PICKED_EDGE = 0xFFFFD700;
    private static final int SOLD_OUT    = 0xFFFF6054;
    private static final int WELL        = 0xC0080A10;

    private final Component name;
    private final Component role;
    /**
     * Index into the menu's offer list, not a visible row; -1 means nothing is picked yet.
     */
    private int selected = -1;
    /**
     * Index of the first visible offer; offers() and the wheel handler keep it between 0 and size
     * - ROWS.
     */
    private int scrollOff;

    public SparkingTradeScreen(MerchantMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 276;
        this.f_97727_ = 166;
        this.f_97730_ = 107;
        // When the title has no translation arguments, name falls back to the whole title and role
        // becomes empty, which hides the role chip in the label pass.
        this.name = arg(title, 0);
        this.role = arg(title, 1);
    }

    /** Only the trader whose title carries this mod's trade key is ours. */
    static boolean ours(Component title) {
        // Any other title, including null or a literal title, fails here, so onOpening leaves the
        // vanilla screen in place.
        return title != null
                && title.m_214077_() instanceof TranslatableContents t
                && "gui.dmzsparking.trade.title".equals(t.m_237508_());
    }

    private static Component arg(Component title, int index) {
        if (title.m_214077_() instanceof TranslatableContents t && t.m_237523_().length > index) {
            Object a = t.m_237523_()[index];
            // Non-component arguments become literal text, so an argument 3 is shown as "3".
            return a instanceof Component c ? c : Component.m_237113_(String.valueOf(a));
        }
        return index == 0 ? title : Component.m_237119_();
    }

    /** Swap a freshly-opened vanilla trader screen for ours. */
    @SubscribeEvent
    public static void onOpening(ScreenEvent.Opening event) {
        if (!(event.getNewScreen() instanceof MerchantScreen vanilla)
                || !ours(vanilla.m_96636_())) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The new screen needs the local player's inventory; without a player the vanilla screen
        // stays.
        if (mc.f_91074_ == null) {
            return;
        }
        event.setNewScreen(new SparkingTradeScreen(
                vanilla.m_6262_(), mc.f_91074_.m_150109_(), vanilla.m_96636_()));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int closeW = 58;
        // The close button is right-aligned: x = left + 276 - 8 - 58, which puts it 210 px into
        // the panel. Clicking it calls m_7379_.
        m_142416_(new SlantButton(
                this.f_97735_ + this.f_97726_ - 8 - closeW, this.f_97736_ + 5, closeW, 13, 3, MenuPaint.tr("gui.dmzsparking.resident.close"),
                SlantButton.Look.ACTION, null, this::m_7379_).centred());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after the full screen render so they sit above the list and the
        // slots.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        offerTooltip(g, mouseX, mouseY);
        m_280072_(g, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // The two top corners get the lighter 0x38 black and the two bottom corners get 0x80, so
        // the backdrop darkens downward.
        MenuPaint.quad(g, 0, 0, this.f_96543_, 0, this.f_96543_, this.f_96544_, 0,
                this.f_96544_, 0x38000000, 0x38000000, 0x80000000, 0x80000000);

        int x = this.f_97735_;
        int y = this.f_97736_;
        MenuPaint.plate(g, x, y, this.f_97726_, this.f_97727_, 232, true);

        // The list well extends one pixel beyond the row area on every side. The bar well beside
        // it is exactly BAR_H tall.
        MenuPaint.rect(g, x + LIST_X - 1, y + LIST_Y - 1, LIST_W + 2, BAR_H + 2, WELL);
        MenuPaint.rect(g, x + BAR_X, y + LIST_Y, 6, BAR_H, WELL);
        MenuPaint.line(g, x + 99.5f, y + 6, x + 99.5f, y + this.f_97727_ - 6, 0.5f,
                MenuPaint.withAlpha(-5066544, 110));

        for (int i = 0; i < this.f_97732_.f_38839_.size(); i++) {
            Slot slot = this.f_97732_.f_38839_.get(i);
            // Frames sit one pixel outside each slot position. The slot at index 2 gets the gold
            // result outline.
            slotFrame(g, x + slot.f_40220_ - 1, y + slot.f_40221_ - 1, i == 2);
        }

        // Arrow from the inputs to the result; a cross when the pick is sold out.
        MerchantOffer chosen = chosen();
        float ax = x + 197.0f;
        float ay = y + 45.0f;
        if (chosen != null && chosen.m_45380_()) {
            cross(g, ax, ay, 6.0f);
        } else {
            // With no pick the arrow is drawn faint at alpha 150; with a pick it is drawn solid
            // gold.
            MenuPaint.arrow(g, ax, ay, 12.0f, Math.PI / 2.0,
                    chosen == null ? MenuPaint.withAlpha(-6906192, 150)
                            : -669616);
        }

        offers(g, mouseX, mouseY);
    }

    private void slotFrame(GuiGraphics g, float x, float y, boolean result) {
        MenuPaint.rect(g, x, y, 18, 18, WELL);
        MenuPaint.outline(g, x, y, 18, 18, result
                ? -675282
                : MenuPaint.withAlpha(-5066544, 150));
    }

    private static void cross(GuiGraphics g, float cx, float cy, float half) {
        MenuPaint.line(g, cx - half, cy - half, cx + half, cy + half, 2.0f, SOLD_OUT);
        MenuPaint.line(g, cx - half, cy + half, cx + half, cy - half, 2.0f, SOLD_OUT);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        // The header column starts at 107, the same x the constructor sets on f_97730_.
        float x = 107.0f;
        if (!this.role.getString().isEmpty()) {
            MenuPaint.chip(g, this.f_96547_, x, 5.0f,
                    MenuPaint.lit(this.role.getString().toUpperCase(Locale.ROOT)),
                    -675282, 0.75f);
        }
        Component shown = MenuPaint.inFont(this.name);
        // The name is drawn at 1.5 scale, so its width limit is divided by 1.5: (276 - 8 - 107) /
        // 1.5 = 107 unscaled pixels.
        MenuPaint.text(g, this.f_96547_, MenuPaint.fit(this.f_96547_, shown,
                (int) ((this.f_97726_ - 8 - x) / 1.5f)), x, 19.0f,
                -669616, true, 1.5f);

        MenuPaint.text(g, this.f_96547_, MenuPaint.tr("gui.dmzsparking.trade.offers"), LIST_X, 6,
                -6906192, false);

        // Status line for the current selection.
        MerchantOffer chosen = chosen();
        // Three states: nothing picked, picked but m_45380_ is true, or picked and available.
        Component state = chosen == null
                ? MenuPaint.tr("gui.dmzsparking.trade.choose")
                : chosen.m_45380_()
                        ? MenuPaint.tr("gui.dmzsparking.trade.sold_out")
                        : MenuPaint.tr("gui.dmzsparking.trade.take");
        int color = chosen != null && chosen.m_45380_()
                ? SOLD_OUT : -6906192;
        MenuPaint.text(g, this.f_96547_, MenuPaint.fit(this.f_96547_, state,
                this.f_97726_ - 8 - (int) x), x, 59.0f, color, false);
        // Inventory label.
        MenuPaint.text(g, this.f_96547_, MenuPaint.inFont(this.f_169604_), this.f_97730_, 73.0f,
                -6906192, false);
    }

    private void offers(GuiGraphics g, int mouseX, int mouseY) {
        MerchantOffers offers = this.f_97732_.m_40075_();
        if (offers.isEmpty()) {
            MenuPaint.text(g, this.f_96547_, MenuPaint.tr("gui.dmzsparking.trade.none"),
                    this.f_97735_ + LIST_X + 4, this.f_97736_ + LIST_Y + 6,
                    -6906192, false);
            return;
        }
        // Keep the scroll offset inside the list.
        scrollOff = Math.max(0, Math.min(scrollOff, offers.size() - ROWS));
        for (int i = 0; i < ROWS && scrollOff + i < offers.size(); i++) {
            int index = scrollOff + i;
            MerchantOffer offer = offers.get(index);
            int x = this.f_97735_ + LIST_X;
            int y = this.f_97736_ + LIST_Y + i * ROW_H;
            boolean hot = inRow(mouseX, mouseY, i);
            boolean out = offer.m_45380_();

            // The selected fill takes priority over the hover fill. Otherwise rows get a faint
            // base fill.
            int fill = index == selected ? PICKED_FILL
                    : hot ? 0x60555A70 : 0x30101420;
            MenuPaint.rect(g, x, y, LIST_W, ROW_H - 1, fill);
            if (index == selected) {
                MenuPaint.outline(g, x, y, LIST_W, ROW_H - 1, PICKED_EDGE);
            } else if (hot) {
                MenuPaint.outline(g, x, y, LIST_W, ROW_H - 1,
                        -669616);
            }

            // The icons sit at x 2, 21 and 56, which match the rx ranges that offerTooltip uses to
            // find the hovered item.
            item(g, offer.m_45358_(), x + 2, y + 1);
            if (!offer.m_45364_().m_41619_()) {
                item(g, offer.m_45364_(), x + 21, y + 1);
            }
            if (out) {
                cross(g, x + 46, y + 9.5f, 4.0f);
            } else {
                MenuPaint.arrow(g, x + 46, y + 9.5f, 8.0f, Math.PI / 2.0, -3287836);
            }
            item(g, offer.m_45368_(), x + 56, y + 1);

            // Uses left on this offer.
            int left = Math.max(0, offer.m_45373_() - offer.m_45371_());
            Component label = MenuPaint.lit(String.valueOf(left));
            // The count is right-aligned. Its width is scaled by 0.75 because the text is drawn at
            // 0.75 scale.
            MenuPaint.text(g, this.f_96547_, label, x + LIST_W - 2
                                    - this.f_96547_.m_92852_(label) * 0.75f, y + 7.0f,
                    out ? SOLD_OUT : -9508609, false, 0.75f);
            if (out) {
                // The dark overlay is drawn after the row's contents so it dims the whole row.
                MenuPaint.rect(g, x, y, LIST_W, ROW_H - 1, 0x70000000);
            }
        }
        if (offers.size() > ROWS) {
            // The thumb height is proportional to the visible share and at least 12. With 14
            // offers it is 139 * 7 / 14 = 69.5, and at offset 7 it lands at 18 + 69.5.
            float thumb = Math.max(12.0f, (float) BAR_H * ROWS / offers.size());
            float at = LIST_Y + (BAR_H - thumb)
                    * (float) scrollOff / (offers.size() - ROWS);
            MenuPaint.rect(g, this.f_97735_ + BAR_X + 1, this.f_97736_ + at, 4, thumb,
                    -5066544);
        }
    }

    private void item(GuiGraphics g, ItemStack stack, int x, int y) {
        if (stack.m_41619_()) {
            return;
        }
        g.m_280480_(stack, x, y);
        g.m_280370_(this.f_96547_, stack, x, y);
    }

    private void offerTooltip(GuiGraphics g, int mouseX, int mouseY) {
        MerchantOffers offers = this.f_97732_.m_40075_();
        for (int i = 0; i < ROWS && scrollOff + i < offers.size(); i++) {
            if (!inRow(mouseX, mouseY, i)) {
                continue;
            }
            MerchantOffer offer = offers.get(scrollOff + i);
            // Hovering an item shows the item's tooltip; hovering the uses
            // column shows the uses left and the limit.
            int rx = mouseX - this.f_97735_ - LIST_X;
            // rx below 19 is the first cost and 19 to 37 the second. 55 to 72 is the result. The
            // 38 to 54 arrow gap shows nothing, and 73 and up is the uses column.
            ItemStack under = rx < 19 ? offer.m_45358_()
                    : rx < 38 ? offer.m_45364_()
                    : rx >= 55 && rx < 73 ? offer.m_45368_() : ItemStack.f_41583_;
            if (!under.m_41619_()) {
                g.m_280153_(this.f_96547_, under, mouseX, mouseY);
            } else if (rx >= 73) {
                int left = Math.max(0, offer.m_45373_() - offer.m_45371_());
                g.m_280557_(this.f_96547_, MenuPaint.tr(offer.m_45380_()
                        ? "gui.dmzsparking.trade.left.none" : "gui.dmzsparking.trade.left",
                        left, offer.m_45373_()), mouseX, mouseY);
            }
            // Only one row can hold the mouse, so the loop stops after the first hit.
            return;
        }
    }

    private boolean inRow(double mouseX, double mouseY, int row) {
        double x = mouseX - this.f_97735_ - LIST_X;
        double y = mouseY - this.f_97736_ - LIST_Y - row * ROW_H;
        // The bound is ROW_H - 1, so the one-pixel gap between rows selects nothing, matching the
        // painted row height.
        return x >= 0 && x < LIST_W && y >= 0 && y < ROW_H - 1;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only left clicks on a visible row pick an offer. Every other click goes to super, so the
        // slots keep working.
        if (button == 0) {
            MerchantOffers offers = this.f_97732_.m_40075_();
            for (int i = 0; i < ROWS && scrollOff + i < offers.size(); i++) {
                if (inRow(mouseX, mouseY, i)) {
                    choose(scrollOff + i);
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Selects the offer on the menu, tells the server about the pick and
     * plays the click sound.
     */
    private void choose(int index) {
        // selected drives only this screen's highlight and status. The menu calls and the packet
        // below carry the same index.
        this.selected = index;
        this.f_97732_.m_40063_(index);
        this.f_97732_.m_40072_(index);
        // When there is no connection, the packet is skipped but the local selection and sound
        // still happen.
        if (this.f_96541_ != null && this.f_96541_.m_91403_() != null) {
            this.f_96541_.m_91403_().m_104955_(new ServerboundSelectTradePacket(index));
        }
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int count = this.f_97732_.m_40075_().size();
        if (count > ROWS) {
            // Each wheel event moves exactly one row, whatever its size, because of signum;
            // positive delta scrolls toward the top. Short lists fall through to super.
            scrollOff = Math.max(0, Math.min(count - ROWS, scrollOff - (int) Math.signum(delta)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private MerchantOffer chosen() {
        MerchantOffers offers = this.f_97732_.m_40075_();
        // A selected index past the end of a shrunken list counts as no pick.
        return selected >= 0 && selected < offers.size() ? offers.get(selected) : null;
    }
}
