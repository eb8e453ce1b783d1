package com.nornelio.dmzsparking.client;

import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.client.menu.HubKey;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.comfort.ComfortClientConfig;
import com.nornelio.dmzsparking.menu.OwedRewards;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A screen-corner pill that counts the story rewards the player could claim.
 *
 * <p>The count is re-derived about once a second from the player's quest data.
 */
public final class OwedRewardsHud {

    /** Re-counted about once a second at the game tick rate. */
    private static final long EVERY_TICKS = 20L;

    /**
     * Together with owed, this forms a cache shared by all callers on the client.
     */
    private static long countedAt = -EVERY_TICKS;
    private static int owed;

    private OwedRewardsHud() {
    }

    /** The unclaimed rewards for the local player, re-counted about once a second. Zero when unknown. */
    public static int owed() {
        Minecraft mc = Minecraft.getInstance();
        // With no player or level the result is zero, and the cache is left untouched.
        if (mc.player == null || mc.level == null) return 0;
        long now = mc.level.getGameTime();
        // A game time earlier than the last count also forces a recount, so the cache cannot stall
        // until the clock catches up.
        if (now - countedAt >= EVERY_TICKS || now < countedAt) {
            countedAt = now;
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, mc.player).orElse(null);
            // A missing stats capability counts as nothing owed.
            owed = data == null ? 0 : OwedRewards.count(data.getPlayerQuestData(), QuestRegistry::getClientQuest);
        }
        return owed;
    }

    /** Draws the pill when the reward hint is enabled and rewards are owed. */
    static void renderHud(ForgeGui gui, GuiGraphics g, float partialTick, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.getInstance();
        // hidden with the HUD and whenever a screen is open.
        if (mc.options.hideGui || mc.player == null || mc.screen != null) return;
        // The pill is shown only when the reward hint is enabled in the client config.
        if (!ComfortClientConfig.rewardHint()) return;

        int count = owed();
        // A count of zero or less draws nothing.
        if (count <= 0) return;

        Font font = mc.font;
        Component line = MenuPaint.inFont(MenuPaint.tr(
                "gui.dmzsparking.hud.story_rewards", count, HubKey.HUB.m_90863_()));
        float w = font.m_92852_(line) + 14F;
        float h = 13F;
        // bottom-right corner of the screen.
        float x = screenWidth - w - 6F;
        // The pill is 13 tall, so its bottom edge sits 17 pixels above the screen bottom.
        float y = screenHeight - 30F;

        MenuPaint.panel(g, x, y, w, h, 4F,
                MenuPaint.withAlpha(-15196620, 220), MenuPaint.withAlpha(-15986916, 220),
                -669616, 0.75F);
        MenuPaint.text(g, font, line, x + 7F, y + 3F, -669616, false);
    }

    /** Registers the pill above {@link VanillaGuiOverlay#HOTBAR}. */
    @Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class OwedRewardsOverlay {

        private OwedRewardsOverlay() {
        }

        @SubscribeEvent
        public static void registerOwedRewards(RegisterGuiOverlaysEvent event) {
            // This registers on the mod bus under the id "story_rewards_owed", drawn right above
            // the hotbar.
            event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "story_rewards_owed", OwedRewardsHud::renderHud);
        }
    }
}
