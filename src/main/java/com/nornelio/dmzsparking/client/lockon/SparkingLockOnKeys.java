package com.nornelio.dmzsparking.client.lockon;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The lock-on cycle key, registered under this mod's own category.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SparkingLockOnKeys {

    /** This mod's key category. */
    public static final String CATEGORY = "key.categories.dmzsparking";

    /**
     * Cycle to the next valid lock-on target (hold Shift to go back). Defaults to Alt+Z, in game only.
     */
    public static final KeyMapping CYCLE_TARGET = new KeyMapping(
            "key.dmzsparking.lock_cycle",
            KeyConflictContext.IN_GAME,
            KeyModifier.ALT,
            InputConstants.Type.KEYSYM,
            90, // Z
            CATEGORY);

    /**
     * Holds only the static mapping; never instantiated.
     */
    private SparkingLockOnKeys() {
    }

    /** Registers the cycle key. */
    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // RegisterKeyMappingsEvent is posted on the mod bus, so this class subscribes there.
        // Without this call the mapping never shows in the controls screen and its clicks are
        // never counted.
        event.register(CYCLE_TARGET);
    }
}
