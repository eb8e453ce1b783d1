// Stand-in for DragonMineZ's com.dragonminez.client.gui.character.util.BaseMenuScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui.character.util;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The base of DragonMineZ's character menu pages: navigation between pages with a short slide of the
 * panels, the menu size setting and the player preview. Draws no preview.
 */
public class BaseMenuScreen extends ScaledScreen {
    /** Length of the panel slide when pages switch, in ticks. */
    public static final int SWITCH_TICKS = 6;
    /** How long the stats menu key is ignored after a menu closed, in ms. */
    public static final long REOPEN_BLOCK_MS = 250L;
    public static final int MIN_SCALE_PERCENT = 50;
    public static final int MAX_SCALE_PERCENT = 150;
    public static final int SCALE_STEP_PERCENT = 10;

    private static long reopenBlockedUntil;
    private static int menuScalePercent = 100;

    /** Ticks left of the slide-in animation. */
    private int switchTicks = SWITCH_TICKS;
    private boolean skipTransition;
    private Screen switchedTo;
    /** Set while a page switch is under way. */
    protected boolean isSwitchingMenu;

    protected BaseMenuScreen(Component title) {
        super(title);
    }

    public static boolean isStatsMenuReopenBlocked() {
        return System.currentTimeMillis() < reopenBlockedUntil;
    }

    @Override
    public float getUiScale() {
        return super.getUiScale() * menuScalePercent / 100f;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (skipTransition) {
            switchTicks = 0;
            skipTransition = false;
        }
        initNavigationButtons();
    }

    /** Adds the page tabs; the stand-in has no tab buttons of its own. */
    protected void initNavigationButtons() {
    }

    /** Opens another menu page. */
    protected void switchMenu(Screen next) {
        isSwitchingMenu = true;
        switchedTo = next;
        if (this.f_96541_ != null) this.f_96541_.m_91152_(next);
    }

    public Screen switchedTo() {
        return switchedTo;
    }

    /** Rebuilds the widgets at once, without the slide. */
    public void rebuildWidgetsWithoutTransition() {
        skipTransition = true;
        m_169413_();
        m_7856_();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (switchTicks > 0) switchTicks--;
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        reopenBlockedUntil = System.currentTimeMillis() + REOPEN_BLOCK_MS;
    }

    public boolean isNotAnimating() {
        return switchTicks <= 0;
    }

    private float slide(float partialTick) {
        if (switchTicks <= 0) return 0f;
        return Math.max(0f, (switchTicks - partialTick) / SWITCH_TICKS);
    }

    public float getLeftPanelSwitchOffset(float partialTick) {
        return -slide(partialTick) * 40f;
    }

    public float getRightPanelSwitchOffset(float partialTick) {
        return slide(partialTick) * 40f;
    }

    public float getTopPanelSwitchOffset(float partialTick) {
        return -slide(partialTick) * 20f;
    }

    public float getCenterPanelSwitchOffset(float partialTick) {
        return slide(partialTick) * 20f;
    }

    /** The preview model size for the menu size setting. */
    public int getAdjustedModelScale(int scale) {
        return Math.round(scale * menuScalePercent / 100f);
    }

    public int menuScalePercent() {
        return menuScalePercent;
    }

    /** Makes the menu one step larger (+1) or smaller (-1). */
    public void adjustMenuScale(int steps) {
        menuScalePercent = Math.max(MIN_SCALE_PERCENT, Math.min(MAX_SCALE_PERCENT, menuScalePercent + steps * SCALE_STEP_PERCENT));
        applyMenuScaleChange();
    }

    /** Lays the page out again for the new menu size. */
    public void applyMenuScaleChange() {
        rebuildWidgetsWithoutTransition();
    }

    /** Whether the page shows the player model in the middle. */
    protected boolean hasCenterModel() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (hasCenterModel())
            renderPlayer(g, getUiWidth() / 2, getUiHeight() - 40, getAdjustedModelScale(70), mouseX, mouseY, partialTick);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** The player preview; nothing is drawn in the stand-in. */
    protected void renderPlayer(GuiGraphics g, int x, int y, int scale, float mouseX, float mouseY, float partialTick) {
    }
}
