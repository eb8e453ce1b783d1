/*
 * Shows a card for one resident, built from a server menu message. The card has a head with a role
 * chip, the name and note lines, then one clickable row per action and a footer close button.
 * Setup computes the card position and rowsY once, and both painting and click handling build row
 * positions from them, sharing the hit test in inRow. On each tick the screen checks that the
 * resident still exists, is alive and is within 8 blocks, and closes if not. Clicking an available
 * row plays a click sound, sends the action id with the menu token and entity, and closes the
 * card.
 */
package com.nornelio.dmzsparking.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.living.InteractMenuS2C;
import com.nornelio.dmzsparking.living.InteractNet;
import com.nornelio.dmzsparking.living.Interaction;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;

/**
 * The resident's interaction card: the speaker's role, name and notes, one row per action, and a
 * close button. It closes on its own once the resident is gone or out of reach.
 */
public final class ResidentMenuScreen extends Screen {

    private static final ResourceLocation SHEET = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/gui/menu/npcdialogue.png");

    private static final int CARD_W = 200;
    private static final int ROW_H = 20;
    private static final int PAD = 9;
    private static final int HEAD_H = 52;
    private static final int FOOT_H = 26;

    private static final int FACT_H = 10;     // one note line

    private static final int ACCENT = 0xFF7CFDD6;

    /**
     * Distance in blocks past which the card closes; it is compared squared with the squared
     * distance, so 8 means 64.
     */
    private static final double LEAVE_AT = 8.0;

    private final InteractMenuS2C menu;
    private int cardX;
    private int cardY;
    private int cardW;
    private int rowsY;

    private ResidentMenuScreen(InteractMenuS2C menu) {
        super(menu.name());
        this.menu = menu;
    }

    /** Opens the card for a received menu. */
    public static void receive(InteractMenuS2C menu) {
        Minecraft.m_91087_().m_91152_(new ResidentMenuScreen(menu));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        // The card width is capped at 200 but shrinks to leave 8px on each side of a narrow
        // screen. X prefers 24px right of centre, is pulled left so the right edge stays 8px in,
        // and never goes under 8. Example: width 427 gives cardW 200 and cardX min(237, 219) =
        // 219.
        cardW = Math.min(CARD_W, f_96543_ - 16);
        int h = cardHeight();
        cardX = Math.min(f_96543_ / 2 + 24, f_96543_ - cardW - 8);
        cardX = Math.max(8, cardX);
        // Centres vertically, but is clamped to 8 when the card is taller than the screen.
        cardY = Math.max(8, (f_96544_ - h) / 2);
        rowsY = cardY + headHeight();

        // The one button: CLOSE, in the card's footer.
        int closeW = 74;
        // The close button sits against the footer's right edge, 5px below the footer top, and its
        // handler closes the screen.
        m_142416_(new SlantButton(cardX + cardW - PAD - closeW, cardY + h - FOOT_H + 5,
                closeW, 15, 4.0F, MenuPaint.tr("gui.dmzsparking.resident.close"),
                SlantButton.Look.ACTION, null, this::m_7379_).centred());
    }

    /** Height of the card: head, the rows, and the close bar. */
    private int cardHeight() {
        // Example: 2 notes and 3 actions give a head of 52 + 20 = 72, rows of 60, a 4px gap and a
        // 26px footer, 162 in all.
        return headHeight() + menu.actions().size() * ROW_H + 4 + FOOT_H;
    }

    /** Height of the head: kicker, name, then one 10px line per note. */
    private int headHeight() {
        return HEAD_H + menu.facts().size() * FACT_H;
    }

    @Override
    public void m_86600_() {
        // Walked away, despawned, died: the offer ends with the body it was made for.
        Minecraft mc = Minecraft.m_91087_();
        // The resident is looked up again by id on every call; a missing level counts the same as
        // a missing entity.
        Entity body = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(menu.entity());
        // Closes when the player is absent, or the entity is gone, removed or dead, or its squared
        // distance exceeds 64.
        if (mc.f_91074_ == null || body == null || body.m_213877_() || !body.m_6084_()
                || mc.f_91074_.m_20280_(body) > LEAVE_AT * LEAVE_AT) {
            m_7379_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // A dim over the game, so the card reads as a card and not as the world.
        MenuPaint.quad(g,
                0, 0, f_96543_, 0, f_96543_, f_96544_, 0, f_96544_,
                0x30000000, 0x30000000, 0x70000000, 0x70000000);

        int h = cardHeight();
        MenuPaint.plate(g, cardX, cardY, cardW, h, 0xE4, true);

        // The speaker: kicker, name, then the notes.
        float x = cardX + PAD;
        // An empty role key falls back to the generic kicker text.
        Component role = menu.roleKey().isEmpty()
                ? MenuPaint.tr("gui.dmzsparking.resident.kicker")
                : MenuPaint.tr(menu.roleKey());
        MenuPaint.chip(g, f_96547_, x, cardY + 7, MenuPaint.lit(role.getString().toUpperCase(Locale.ROOT)),
                0xFFF5B22E, 0.75F);

        Component name = MenuPaint.inFont(menu.name());
        float room = cardW - PAD * 2;
        // The name is drawn at 2x when its doubled width fits, otherwise at 1.5x. It is trimmed to
        // room divided by the scale so that the scaled text stays inside the card. Example: room
        // 182 and a name 100 wide give 200 > 182, so 1.5x, trimmed to 121.
        float scale = f_96547_.m_92852_(name) * 2.0F <= room ? 2.0F : 1.5F;
        MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, name, (int) (room / scale)),
                x, cardY + 19, 0xFFF5C850, true, scale);
        List<Component> facts = menu.facts();
        for (int i = 0; i < facts.size(); i++) {
            // Notes draw at 0.8 scale, so each line is trimmed to room / 0.8 unscaled pixels.
            FormattedCharSequence line = MenuPaint.fit(f_96547_, MenuPaint.inFont(facts.get(i)),
                    (int) (room / 0.8F));
            MenuPaint.text(g, f_96547_, line, x, cardY + 39 + i * FACT_H, 0xFFB8C8E0, false, 0.8F);
        }
        // The prompt goes right after the last note, at 39 + 10n. It ends near 48 + 10n, just
        // above the rule at rowsY - 3 = 49 + 10n.
        MenuPaint.text(g, f_96547_, MenuPaint.tr("gui.dmzsparking.resident.what"),
                x, cardY + 39 + facts.size() * FACT_H, 0xFF969EB0, false);

        // The rule under the head, then the option rows.
        MenuPaint.rule(g, x, rowsY - 3, cardX + cardW - PAD, MenuPaint.withAlpha(0xFFB2B0D0, 0x78));

        var actions = menu.actions();
        for (int i = 0; i < actions.size(); ++i) {
            row(g, actions.get(i), rowsY + i * ROW_H, mouseX, mouseY);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);   // the CLOSE button
    }

    private void row(GuiGraphics g, Interaction.Action action, int y, int mouseX, int mouseY) {
        int x = cardX + PAD;
        // Only available rows react to the hover.
        boolean hot = action.available() && inRow(mouseX, mouseY, y);
        if (hot) {
            MenuPaint.rect(g, cardX + 4, y, cardW - 8, 18.0F, 0x60555A70);
            MenuPaint.outline(g, cardX + 4, y, cardW - 8, 18.0F, 0xFFF5C850);
        }

        int main = action.available() ? ACCENT : 0xFF969EB0;
        icon(g, action.icon(), x, y + 4, main);

        Component label = MenuPaint.tr("gui.dmzsparking.resident.action." + action.id());
        if (action.available()) {
            MenuPaint.text(g, f_96547_, label, x + 16, y + 5, hot ? 0xFFF5C850 : 0xFFECECEC, true);
            return;
        }
        // An unavailable row says why, in one short line, when there is a reason.
        MenuPaint.text(g, f_96547_, label, x + 16, y + 1, 0xFF969EB0, false);
        if (!action.reason().isEmpty()) {
            FormattedCharSequence why = MenuPaint.fit(f_96547_,
                    MenuPaint.tr(action.reason() + ".short"), (int) ((cardW - PAD * 2 - 16) / 0.8F));
            MenuPaint.text(g, f_96547_, why, x + 16, y + 10, 0xFFFF8A80, false, 0.8F);
        }
    }

    /** A 10px icon from the sheet's icon strip, tinted with the given colour. */
    private static void icon(GuiGraphics g, String icon, int x, int y, int argb) {
        // Each known icon name maps to a 10px column on the strip at v = 56, so CHEVRON is at u =
        // 50; any other name draws nothing.
        int column = switch (icon) {
            case "LOCK" -> 3;
            case "CLOCK" -> 4;
            case "CHEVRON" -> 5;
            case "CHECK" -> 7;
            default -> -1;
        };
        if (column < 0) {
            return;
        }
        RenderSystem.enableBlend();
        // The tint takes the colour's RGB with alpha forced to 1, and is reset to white afterwards
        // so later drawing is untinted.
        g.m_280246_(((argb >> 16) & 0xFF) / 255.0F, ((argb >> 8) & 0xFF) / 255.0F,
                (argb & 0xFF) / 255.0F, 1.0F);
        g.m_280163_(SHEET, x, y, column * 10, 56.0F, 10, 10, 256, 256);
        g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private boolean inRow(double mouseX, double mouseY, int y) {
        // The hit area is 2px shorter than ROW_H, which leaves the gap between rows dead and
        // matches the 18px hover box.
        return mouseX >= cardX + 4 && mouseX < cardX + cardW - 4
                && mouseY >= y && mouseY < y + ROW_H - 2;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            var actions = menu.actions();
            for (int i = 0; i < actions.size(); i++) {
                Interaction.Action action = actions.get(i);
                // The first available row under the cursor wins; unavailable rows never take the
                // click.
                if (!action.available() || !inRow(mouseX, mouseY, rowsY + i * ROW_H)) {
                    continue;
                }
                Minecraft.m_91087_().m_91106_()
                        .m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                // The token and entity id go out with the action id, so the reply names the offer
                // it answers.
                InteractNet.choose(menu.token(), menu.entity(), action.id());
                m_7379_();
                return true;
            }
        }
        // Other buttons, and left clicks outside the rows, fall through to the default handling,
        // which includes the close button.
        return super.m_6375_(mouseX, mouseY, button);
    }
}
