package com.nornelio.dmzsparking.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Mirrors on the local player whether the Beerus planet is unlocked,
 * as an entity tag.
 */
public final class DestroyerPlanetClientState {

    private DestroyerPlanetClientState() {
    }

    /** Adds or removes the unlock tag on the local player, if there is one. */
    public static void apply(boolean unlocked) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Without a local player the state is dropped, not queued.
        if (player == null) {
            return;
        }
        if (unlocked) {
            // Entity tags are a set, so applying the same state twice leaves a single tag.
            player.m_20049_("dmzsparking.beerus_planet_unlocked");
        } else {
            player.m_20137_("dmzsparking.beerus_planet_unlocked");
        }
    }
}
