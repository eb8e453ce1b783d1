// Stand-in for DragonMineZ's com.dragonminez.client.render.effects.AuraModeState (DragonMineZ can't be had here).
package com.dragonminez.client.render.effects;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/** Which aura mode (2D/3D) and 3D style each player uses; the local player's own choice is pushed to the server. */
public class AuraModeState {
    private static final Map<UUID, Boolean> AURA_3D = new ConcurrentHashMap<>();
    private static String localStyle = "default";
    private static int pushes;

    public static boolean isAura3D(Player player) {
        return player != null && AURA_3D.getOrDefault(player.m_20148_(), false);
    }

    public static void setAura3D(UUID player, boolean on) {
        AURA_3D.put(player, on);
    }

    public static String localStyle() {
        return localStyle;
    }

    public static void setLocalStyle(String style) {
        localStyle = style;
    }

    /** Sends the local aura preference (counted here). */
    public static void pushLocalPreference() {
        pushes++;
    }

    public static int pushes() {
        return pushes;
    }
}
