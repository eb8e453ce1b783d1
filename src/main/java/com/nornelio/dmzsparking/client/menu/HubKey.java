/*
 * Opens the NOW page from a key press, but only once the player has created a DragonMineZ
 * character. The binding is registered on the mod event bus, and presses are read on the client
 * tick. Each press passes through a chain of checks before a screen opens: a player exists, the
 * route says NOW, the stats-menu block is off, and the capability has a created character. The
 * first successful opening is logged once.
 */
package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.platform.InputConstants;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.menu.frame.FramePages;
import com.nornelio.dmzsparking.menu.FrameRules;
import com.nornelio.dmzsparking.menu.MenuRoute;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The hub key (N by default): opens the NOW page once the player has created a character.
 * DragonMineZ' V keeps opening its own stats menu.
 */
public final class HubKey {

    /** Translation key of the binding's name on the controls page. */
    public static final String NAME = "key.dmzsparking.hub";

    /**
     * Conflicts are judged only in game, and the binding is listed under the mod's own controls
     * category.
     */
    public static final KeyMapping HUB = new KeyMapping(
            NAME,
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_N,
            "key.categories.dmzsparking"
    );

    /** Whether the first opening has been logged. */
    private static boolean told;

    private HubKey() {
    }

    /**
     * Runs on the mod bus, because key mappings must be added during RegisterKeyMappingsEvent; a
     * binding not registered here never fires.
     */
    @Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
            event.register(HUB);
        }
    }

    /**
     * No bus is named, so this listens on the default Forge bus, where client ticks are posted.
     */
    @Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
    public static final class Presses {
        private Presses() {
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            // Client ticks fire for both START and END, so filtering to one phase handles the
            // presses once per tick.
            if (event.phase != TickEvent.Phase.END) return;

            Minecraft mc = Minecraft.m_91087_();
            // Every failed check uses continue, not return, so the loop goes on through the
            // binding's remaining presses instead of stopping early.
            while (HUB.m_90859_()) {
                if (mc.f_91074_ == null) continue;
                // The route is told whether some screen is already open; any target other than NOW
                // drops the press.
                if (MenuRoute.route(MenuRoute.Opening.HUB_KEY, mc.f_91080_ != null) != MenuRoute.Target.NOW) continue;
                if (BaseMenuScreen.isStatsMenuReopenBlocked()) continue;

                // The capability may not be attached yet, for example just after joining; an empty
                // result skips the press.
                var statsOpt = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).resolve();
                if (statsOpt.isEmpty()) continue;
                StatsData stats = statsOpt.get();
                if (!stats.getStatus().isHasCreatedCharacter()) continue;

                // Uses the framed NOW page when FramePages has built one, and otherwise falls back
                // to a plain NowScreen.
                mc.m_91152_(FramePages.BUILT.contains(FrameRules.Page.NOW)
                        ? FramePages.open(FrameRules.Page.NOW) : new NowScreen());
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(MainSounds.UI_MENU_SWITCH.get(), 1.0F));

                // The flag is static and is never cleared here, so the log appears once per client
                // run.
                if (!told) {
                    told = true;
                    DMZSparking.LOGGER.info(
                            "[Menu] The hub key opens NOW (world {}); V stays DragonMineZ' stats.",
                            MenuClientState.dynamic() ? "dynamic" : "classic"
                    );
                }
            }
        }
    }
}
