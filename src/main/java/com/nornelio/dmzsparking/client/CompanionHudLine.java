package com.nornelio.dmzsparking.client;

import com.dragonminez.client.gui.hud.PartyHudCache;
import com.dragonminez.client.gui.hud.layout.HudElement;
import com.dragonminez.client.gui.hud.layout.HudLayout;
import com.dragonminez.common.network.PartyPackets;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.companion.CompanionView;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD overlay listing the known companions, one line each, placed at the party
 * panel and below its rows when other party members are shown.
 */
public final class CompanionHudLine {

    /** Height of one entry, at the usual scale. */
    private static final int ROW = 11;

    /** Width of the health bar, at the usual scale. */
    private static final int BAR_W = 34;

    private CompanionHudLine() {
    }

    @Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class CompanionLineOverlay {

        private CompanionLineOverlay() {
        }

        @SubscribeEvent
        public static void registerCompanionLine(RegisterGuiOverlaysEvent event) {
            event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "companion_line", CompanionHudLine::renderHud);
        }
    }

    static void renderHud(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        List<CompanionView.Entry> entries = CompanionClientState.entries();
        // Nothing is drawn without entries or a local player. The local player is also read in
        // othersInParty.
        if (entries.isEmpty() || mc.f_91066_.f_92062_ || mc.f_91074_ == null) {
            return;
        }
        // Follows the party panel: its place and side.
        HudLayout.Box box = HudLayout.resolve(HudElement.PARTY, width, height);
        if (!box.visible()) {
            return;
        }
        // A zero or negative layout scale falls back to 1, which also keeps the divisions by scale
        // below finite.
        float scale = box.scale() > 0 ? box.scale() : 1F;
        // Below the party rows when other members are listed, else at the panel's own place.
        float y = othersInParty(mc) > 0 ? box.bottom() + 2 : box.y();
        // The list is right-anchored when the panel is mirrored or its centre lies past the
        // screen's middle. Rows are then drawn leftwards from box.right().
        boolean right = box.mirrored() || box.centerX() > width / 2F;
        Font font = mc.f_91062_;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(right ? box.right() : box.x(), y, 0);
        g.m_280168_().m_85841_(scale, scale, 1F);
        // When not all entries fit, the last slot says how many more there are.
        int fit = UiFit.companionRows(entries.size(), height - y - 2, ROW * scale);
        // When not all entries fit, one slot gives way to the "more" line. For example, 8 entries
        // with room for 5 show 4 rows and a count of 4 more.
        int shown = fit < entries.size() ? fit - 1 : fit;
        // Room is in unscaled pixels, from the anchor to the far screen edge, less 2. For example,
        // a right anchor at 200 with scale 2 gives 98.
        int room = (int) ((right ? box.right() : width - box.x()) / scale) - 2;
        for (int i = 0; i < shown; i++) {
            row(g, font, entries.get(i), i * ROW, right, room);
        }
        // fit > 0 covers the case where not even one row fits and shown is -1.
        if (fit > 0 && shown < entries.size()) {
            Component more = MenuPaint.inFont(MenuPaint.tr(
                    "gui.dmzsparking.companions.more", entries.size() - shown));
            MenuPaint.text(g, font, more, right ? -font.m_92852_(more) : 0, shown * ROW, 0xFF969EB0, true);
        }
        g.m_280168_().m_85849_();
    }

    private static void row(GuiGraphics g, Font font, CompanionView.Entry one,
                            float y, boolean right, int room) {
        Component whole = MenuPaint.inFont(one.name().isEmpty()
                ? MenuPaint.tr("chat.dmzsparking.companion.unnamed")
                : MenuPaint.lit(one.name()));
        Component state = MenuPaint.inFont(MenuPaint.tr(
                "gui.dmzsparking.companions.state." + one.state()));
        // The owner is named only beside a companion that is not the player's own.
        Component owner = one.mine() ? null : MenuPaint.inFont(MenuPaint.lit(" (" + one.owner() + ")"));
        // Fits the line into the room: may drop the owner and shortens the name.
        int[] cut = UiFit.companionName(room, font.m_92852_(whole),
                font.m_92852_(state) + 4, owner == null ? 0 : font.m_92852_(owner));
        // A zero in cut[0] drops the owner. cut[1] is the width left for the name.
        if (cut[0] == 0) {
            owner = null;
        }
        FormattedCharSequence name = MenuPaint.fit(font, whole, cut[1]);
        // Total drawn width, with a 4-pixel gap after the name. A right-anchored line needs it to
        // end at the panel edge.
        float w = font.m_92724_(name) + 4 + font.m_92852_(state)
                + (owner == null ? 0 : font.m_92852_(owner));
        // Anchored to the edge the panel sits on, like its other rows.
        float x = right ? -w : 0;
        MenuPaint.text(g, font, name, x, y, 0xFFECECEC, true);
        float sx = x + font.m_92724_(name) + 4;
        MenuPaint.text(g, font, state, sx, y, colour(one.state()), true);
        if (owner != null) {
            MenuPaint.text(g, font, owner, sx + font.m_92852_(state), y, 0xFF969EB0, true);
        }
        // A health bar beneath the name, skipped when the health is negative.
        if (one.health() >= 0) {
            // The bar is never wider than the shortened name, and never wider than BAR_W.
            float bw = Math.min(BAR_W, font.m_92724_(name));
            MenuPaint.rect(g, x, y + 8.5F, bw, 1.5F, 0xC0000000);
            // Health scales the bar width as a fraction, so 0.5 fills 17 of 34 pixels. At 0.3 or
            // below the bar turns red.
            MenuPaint.rect(g, x, y + 8.5F, bw * one.health(),
                    1.5F, one.health() > 0.3F ? 0xFF76DE5C : 0xFFFF6054);
        }
    }

    /** Colour for a companion state. */
    public static int colour(String state) {
        // The same state string also forms the translation key in row. Unknown states get the grey
        // also used for owner text.
        return switch (state) {
            case "folgt" -> 0xFF76DE5C;
            case "wartet" -> 0xFFFFCD53;
            case "unterwegs" -> 0xFF96BEFF;
            case "knocked_out" -> 0xFFFF6054;
            default -> 0xFF969EB0;
        };
    }

    private static int othersInParty(Minecraft mc) {
        int n = 0;
        for (PartyPackets.HudMember member : PartyHudCache.current()) {
            // Empty slots and the local player are skipped, so a party holding only the player
            // counts as zero.
            if (member == null || mc.f_91074_.m_20148_().equals(member.id())) {
                continue;
            }
            n++;
        }
        // Capped at 3. Here only whether the count is above zero matters.
        return Math.min(3, n);
    }
}
