/*
 * Declares two in-game key bindings under the mod's own key category and, on the client's mod
 * event bus during startup, registers them with the game and places the space flight HUD drawing
 * just above the vanilla hotbar overlay.
 */
package com.nornelio.dmzsparking.client.space;

import com.mojang.blaze3d.platform.InputConstants;
import com.nornelio.dmzsparking.client.SpaceHud;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/** The space key mappings and the space flight HUD overlay. */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SpaceKeys {
    private SpaceKeys() {}

    // The star chart key, unbound by default.
    public static final KeyMapping STAR_CHART = new KeyMapping(
            "key.dmzsparking.star_chart",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            -1,
            "key.categories.dmzsparking");

    // The pod autopilot key, P by default.
    public static final KeyMapping AUTOPILOT = new KeyMapping(
            "key.dmzsparking.pod_autopilot",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_P,
            "key.categories.dmzsparking");

    /**
     * Both mappings must pass through this event; a mapping left out would not appear in the
     * controls screen and would never see key presses.
     */
    @SubscribeEvent
    public static void onRegisterKeys(final RegisterKeyMappingsEvent event) {
        event.register(STAR_CHART);
        event.register(AUTOPILOT);
    }

    @SubscribeEvent
    public static void overlays(final RegisterGuiOverlaysEvent event) {
        // Registering above the hotbar draws the HUD after the hotbar each frame, so it layers
        // over it; Forge namespaces the "space_flight" id with the registering mod.
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "space_flight", SpaceHud::render);
    }
}
