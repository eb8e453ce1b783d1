/*
 * Draws the player's figure with a side plate whose button opens the DragonMinez hair editor only
 * while canOpen holds. canOpen needs Popo within reach, the player outside the time chamber and a
 * character that can use hair. Popo's presence is cached in popoNear, refreshed every tenth tick
 * and on each initPage, while the other two checks are read live. The signature reports canOpen
 * together with hasHair, and openEditor checks both again before switching screens.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.client.gui.hair.HairEditorScreen;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.dimension.HTCDimension;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.menu.CharacterFit;
import com.nornelio.dmzsparking.menu.FrameRules;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The appearance page: the player's figure and a plate that opens the DragonMinez hair editor,
 * which is only allowed near Popo, outside the Hyperbolic Time Chamber, for characters that can
 * use hair. Popo's presence is re-checked every few ticks.
 */
public final class AppearancePage extends MenuFrame {

    private static final double POPO_REACH = 8.0;

    /** Gold for the plate's title band. */
    private static final int DMZ_GOLD = -10496;

    /**
     * Counts screen ticks between Popo lookups.
     */
    private int ticks;
    private boolean popoNear;

    public AppearancePage() {
        super(FrameRules.Page.APPEARANCE);
    }

    protected boolean hasCenterModel() {return true;}

    private static StatsData stats() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player == null ? null :
                StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    /** Looks for Popo among the masters within reach of the player. */
    private static boolean popoInReach() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return false;
        // Searches a box grown by POPO_REACH blocks on every side of the player's bounding box for
        // a master named exactly "popo".
        return !player.m_9236_().m_6443_(MastersEntity.class, player.m_20191_().m_82400_(POPO_REACH),
                e -> "popo".equals(e.getMasterName())).isEmpty();
    }

    /** True while the player is in the Hyperbolic Time Chamber dimension. */
    private static boolean inTimeChamber() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_9236_().m_46472_().equals(HTCDimension.HTC_KEY);
    }

    private static boolean hasHair(StatsData d) {
        return d != null && HairManager.canUseHair(d.getCharacter());
    }

    private boolean canOpen() {
        return popoNear && !inTimeChamber() && hasHair(stats());
    }

    @Override
    public void m_86600_() {
        // The counter reaches 10 on the tenth call, resets, and triggers one lookup, so the world
        // is searched once per ten ticks.
        if (++ticks >= 10) {
            ticks = 0;
            popoNear = popoInReach();
        }
        super.m_86600_();
    }

    @Override
    protected Object signature() {return canOpen() + ":" + hasHair(stats());}

    private FrameRules.Box plate() {
        FrameRules.Box r = plates().right();
        // The plate's height depends on how many lines the current message wraps to at the right
        // plate's width.
        return CharacterFit.hairPlate(r, lines(r.w()).size());
    }

    private List<FormattedCharSequence> lines(int width) {
        StatsData d = stats();
        String key;
        // Missing hair takes precedence, so a character without hair sees that message even when
        // standing beside Popo.
        if (!hasHair(d)) key = "gui.dmzsparking.frame.appearance.no_hair";
        else if (canOpen()) key = "gui.dmzsparking.frame.appearance.popo_here";
        else key = "gui.dmzsparking.frame.appearance.way";
        // Text is drawn at 0.75 scale, so the wrap width is widened to match: a width of 120 gives
        // (120 - 18) / 0.75 = 136 unscaled pixels.
        return MenuPaint.wrap(f_96547_, MenuPaint.tr(key), Math.round((width - 18) / 0.75F));
    }

    /** The button sits near the plate's bottom edge. */
    private int buttonY(FrameRules.Box b) {return b.bottom() - 21;}

    @Override
    protected void initPage() {
        // Refreshes Popo's presence immediately, rather than waiting up to ten ticks, so the first
        // layout is current.
        popoNear = popoInReach();
        StatsData d = stats();
        if (d == null) return;
        FrameRules.Box b = plate();
        boolean open = canOpen();
        Component label = MenuPaint.tr(open ? "gui.dragonminez.button.popo.haircut"
                : "gui.dmzsparking.frame.appearance.at_popo");
        // A disabled plate still gets the dead look and the same action, since openEditor does
        // nothing unless canOpen holds.
        right(new SlantButton(b.x() + 8, buttonY(b), b.w() - 16, 13, 3.0F, label,
                open ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD, null, this::openEditor)
                .centred().scale(0.85F));
    }

    private void openEditor() {
        StatsData d = stats();
        if (d != null && canOpen() && f_96541_ != null) {
            f_96541_.m_91152_(new HairEditorScreen(this, d.getCharacter()));
        }
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        StatsData d = stats();
        if (d == null) return;
        int floor = getUiHeight() - 50 - 6;
        // With a UI height of 200 the floor is 144 and the scale is 75 * (144 - 14) / 135, about
        // 72.
        int scale = Math.round(75.0F * Math.min(1.0F, (floor - 8 - 6)
                / 135.0F));
        renderPlayer(g, getUiWidth() / 2, floor, scale, mouseX, mouseY, partialTick);

        int right = rightOffset(partialTick);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(right, 0, 0);
        hairPlate(g, plate());
        g.m_280168_().m_85849_();
    }

    private void hairPlate(GuiGraphics g, FrameRules.Box b) {
        MenuPaint.plate(g, b.x(), b.y(), b.w(), b.h(), 0xC8, true);
        MenuPaint.band(g, f_96547_, b.x() + b.w() / 2.0F, b.y() + 6,
                MenuPaint.tr("gui.dragonminez.hair_editor.title"), DMZ_GOLD,
                b.x() + 8, b.right() - 8);
        MenuPaint.newDot(g, b.x() + 4, b.y() + 26);
        List<FormattedCharSequence> lines = lines(b.w());
        // Message lines start 24 pixels below the plate top and step 8 pixels each.
        float y = b.y() + 24;
        for (FormattedCharSequence line : lines) {
            MenuPaint.text(g, f_96547_, line, b.x() + 8, y, -3287836, false, 0.75F);
            y += 8.0F;
        }
    }
}
