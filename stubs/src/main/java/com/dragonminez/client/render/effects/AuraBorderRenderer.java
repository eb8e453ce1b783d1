// Stand-in for DragonMineZ's com.dragonminez.client.render.effects.AuraBorderRenderer (DragonMineZ can't be had here).
package com.dragonminez.client.render.effects;

import com.dragonminez.client.util.ColorUtils;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.world.entity.player.Player;

/** The coloured outline around a player's body; draws nothing. */
public class AuraBorderRenderer {
    /** The outline colour: the character's aura colour as RGB 0..1. */
    private static float[] playerColor(Player player, StatsData stats) {
        if (stats == null || stats.getCharacter() == null) return new float[]{1f, 1f, 1f};
        return ColorUtils.hexToRgb(stats.getCharacter().getAuraColor());
    }
}
