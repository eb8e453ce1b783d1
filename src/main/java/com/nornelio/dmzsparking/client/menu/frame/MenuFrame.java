/*
 * Provides the shared behaviour of frame-styled menu screens built on SparkingScreen. Subclasses
 * draw their page through renderContent, and this base adds the navigation bar widgets, a scaled
 * key hint line and tab-key switching between frame pages. A tooltip asked for while content draws
 * is stored as a single deferred action and run after the whole render, so it sits on top. The
 * player preview briefly rewrites the local player's rotations for the inventory entity renderer
 * and restores them afterwards.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.client.util.TextUtil;
import com.mojang.blaze3d.platform.InputConstants;
import com.nornelio.dmzsparking.client.menu.HubKey;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SparkingMenu;
import com.nornelio.dmzsparking.client.menu.SparkingScreen;
import com.nornelio.dmzsparking.menu.FrameRules;

import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;
import org.joml.Quaternionf;

/**
 * Base screen for the frame-styled menu pages: navigation bar, hint line, deferred tooltips,
 * tab keys and the player preview.
 */
public abstract class MenuFrame extends SparkingScreen {

    /** Tab keys and the page each one opens. */
    private static final Map<KeyMapping, FrameRules.Page> TABS = Map.of(
            KeyBinds.STATS_TAB_PARTY, FrameRules.Page.PARTY,
            KeyBinds.STATS_TAB_SKILLS, FrameRules.Page.SKILLS,
            KeyBinds.STATS_TAB_MINIGAMES, FrameRules.Page.MINIGAMES,
            KeyBinds.STATS_TAB_CONFIG, FrameRules.Page.DRAGONMINEZ);

    private final FrameRules.Page framePage;
    /**
     * Holds at most one pending tooltip. It is cleared at the start of every renderPage, so only
     * the last tooltip() call in a frame gets drawn.
     */
    private Runnable tooltip;

    protected MenuFrame(FrameRules.Page page) {
        // Frame pages with no old-style counterpart fall back to SparkingMenu.Page.NOW for the
        // superclass.
        super(FramePages.oldPage(page) != null ? FramePages.oldPage(page) : SparkingMenu.Page.NOW);
        this.framePage = page;
    }

    public FrameRules.Page framePage() {
        return framePage;
    }

    @Override
    @NotNull
    public Component m_96636_() {
        return FrameBar.pageLabel(framePage);
    }

    @Override
    protected void switchMenu(Screen next) {
        /* Another page of the same frame class is set as the screen directly. */
        if (next instanceof MenuFrame frame && frame.getClass() == getClass()
                && frame.framePage != framePage && this.f_96541_ != null) {
            this.f_96541_.m_91152_(next);
        } else {
            // The same page, or a page of a different frame class, goes through the superclass
            // transition instead.
            super.switchMenu(next);
        }
    }

    @Override
    protected void initNavigationButtons() {
        // Each button's action routes back through switchMenu, so the same-class shortcut above
        // also applies to bar clicks.
        for (AbstractWidget button : FrameBar.widgets(framePage, getUiWidth(), getUiHeight(), this::switchMenu)) {
            m_142416_(button);
        }
    }

    protected FrameRules.Plates plates() {
        return FrameRules.plates(getUiWidth(), getUiHeight());
    }

    @Override
    protected void renderBackdrop(GuiGraphics g) {
        /* Frame pages draw no backdrop. */
    }

    @Override
    protected final void renderPage(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Cleared before content draws, so a tooltip from the previous frame is not repeated once
        // the mouse stops hovering.
        tooltip = null;
        renderContent(g, mouseX, mouseY, partialTick);
        Component hint = MenuPaint.tr("gui.dmzsparking.frame.hint",
                KeyBinds.STATS_MENU.m_90863_(), HubKey.HUB.m_90863_());
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(0.6F, 0.6F, 1F);
        // Coordinates are divided by the 0.6 scale so the text lands near 8 units in after
        // scaling. For example, with a UI height of 240, y is round(232 / 0.6) = 387, and x is
        // round(13.33) = 13.
        g.m_280614_(this.f_96547_, hint,
                Math.round(8F / 0.6F), Math.round((getUiHeight() - 8) / 0.6F),
                0xFF969EB0, false);
        g.m_280168_().m_85849_();
    }

    protected abstract void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(g, mouseX, mouseY, partialTick);
        /* Tooltips recorded while the content draws are drawn here, after everything else, at UI scale. */
        if (tooltip != null) {
            // The stack is scaled because the tooltip lambda works in UI-space width and height
            // captured by tooltip().
            float scale = getUiScale();
            g.m_280168_().m_85836_();
            g.m_280168_().m_85841_(scale, scale, 1F);
            tooltip.run();
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Records a tooltip to be drawn after the page has rendered.
     */
    protected void tooltip(GuiGraphics g, int mouseX, int mouseY, Component title, List<Component> description,
                           List<Component> extras, int colour) {
        // UI size, graphics and mouse position are captured now, so the deferred lambda draws with
        // the values from when it was requested.
        int w = getUiWidth();
        int h = getUiHeight();
        this.tooltip = () -> TextUtil.renderAdvancedTooltip(g, this.f_96547_, mouseX, mouseY, w, h,
                title, description, extras, colour);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        var key = InputConstants.m_84827_(keyCode, scanCode);
        for (var tab : TABS.entrySet()) {
            if (tab.getKey().isActiveAndMatches(key)) {
                if (tab.getValue() != framePage) {
                    Screen next = FramePages.open(tab.getValue());
                    if (next != null) {
                        switchMenu(next);
                    }
                }
                // A matching tab key is always consumed, even when it names the current page or
                // FramePages.open returns null, so it never reaches the superclass handler.
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Draws the live player preview at (x, y), turned towards the mouse position.
     */
    protected void renderPlayer(GuiGraphics g, int x, int y, int scale, float mouseX, float mouseY, float partialTick) {
        LivingEntity player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        int size = getAdjustedModelScale(scale);
        // Mouse offsets map through atan(d / 40). For example, a mouse 40 units below y gives
        // atan(-1) ≈ -0.785, which becomes about -15.7 degrees of camera pitch below.
        float xRotation = (float) Math.atan((y - mouseY) / 40.0F);
        float yRotation = (float) Math.atan((x - mouseX) / 40.0F);

        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX(xRotation * 20.0F * ((float) Math.PI / 180F));
        pose.mul(camera);

        // The live player entity is modified for the preview, so its rotations are saved for
        // restoring in the finally block.
        float bodyRot = player.f_20883_;
        float yRot = player.m_146908_();
        float xRot = player.m_146909_();
        float headRotO = player.f_20886_;
        float headRot = player.f_20885_;

        // Body yaw turns by 20 per unit of yRotation while head yaw turns by 40, so the head leads
        // the body towards the mouse.
        player.f_20883_ = 180.0F + yRotation * 20.0F;
        player.m_146922_(180.0F + yRotation * 40.0F);
        player.m_146926_(-xRotation * 20.0F);
        player.f_20885_ = player.m_146908_();
        player.f_20886_ = player.m_146908_();

        g.m_280168_().m_85836_();
        // Shifted vertically by the centre panel switch offset and pushed 150 forward in depth.
        g.m_280168_().m_252880_(0.0F, getCenterPanelSwitchOffset(partialTick), 150.0F);
        try {
            InventoryScreen.m_280432_(g, x, y, size, pose, camera, player);
        } finally {
            // Runs even if rendering throws, so the pose stack stays balanced and the player's
            // real rotations are always restored.
            g.m_280168_().m_85849_();
            player.f_20883_ = bodyRot;
            player.m_146922_(yRot);
            player.m_146926_(xRot);
            player.f_20886_ = headRotO;
            player.f_20885_ = headRot;
        }
    }
}
