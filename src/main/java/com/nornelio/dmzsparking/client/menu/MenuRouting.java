/*
 * Client-side Forge event handlers for the menu: whenever the DragonMineZ space pod screen is
 * about to open, the star chart page replaces it, and logging out clears MenuClientState so
 * nothing carries into the next session.
 */
package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.client.gui.SpacePodScreen;
import com.nornelio.dmzsparking.client.menu.frame.StarChartPage;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class MenuRouting {

    private MenuRouting() {}

    @SubscribeEvent
    public static void onOpening(ScreenEvent.Opening event) {
        Screen next = event.getNewScreen();
        // Nothing to replace when no new screen is set.
        if (next == null) return;
        if (next instanceof SpacePodScreen) {
            event.setNewScreen(StarChartPage.chart());
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        MenuClientState.reset();
    }
}
