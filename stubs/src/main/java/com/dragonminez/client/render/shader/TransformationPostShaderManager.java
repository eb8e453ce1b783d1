// Stand-in for DragonMineZ's com.dragonminez.client.render.shader.TransformationPostShaderManager (DragonMineZ can't be had here).
package com.dragonminez.client.render.shader;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/** Post-process shaders of transformations: which shader config each player's form asks for. */
public class TransformationPostShaderManager {
    private static final Map<UUID, String> ACTIVE = new ConcurrentHashMap<>();

    public static void setActiveShader(UUID player, String config) {
        if (config == null) ACTIVE.remove(player); else ACTIVE.put(player, config);
    }

    /** The shader config the player's form asks for, or null. */
    private static String resolveActiveShaderConfig(Player player) {
        return player == null ? null : ACTIVE.get(player.m_20148_());
    }
}
