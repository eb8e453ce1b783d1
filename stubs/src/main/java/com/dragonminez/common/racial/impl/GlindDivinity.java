// Stand-in for DragonMineZ's com.dragonminez.common.racial.impl.GlindDivinity (DragonMineZ can't be had here).
package com.dragonminez.common.racial.impl;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;
import net.minecraft.world.entity.player.Player;

/** The Glind race's divinity: divine ki from birth, a god aura, and a better dodge while meditating. */
public final class GlindDivinity {
    public static final String RACE = "glind";

    private GlindDivinity() {
    }

    public static boolean grantsGodAura(String race) { return RACE.equals(race); }

    public static boolean hasDivineKi(StatsData data) {
        return data != null && (RACE.equals(data.getCharacter().getRaceName()) || data.getSkills().getSkillLevel("divineki") > 0);
    }

    /** Divine ki is perceived by a Glind from birth, and by whoever holds God Ki. */
    public static boolean canPerceiveDivineKi(Player player, StatsData data) {
        if (data == null) return false;
        return RACE.equals(data.getCharacter().getRaceName()) || TransformationsHelper.hasGodKi(data);
    }

    /** A Glind dodges a fifth more while meditating; others keep the chance. */
    public static double modifyMeditationDodge(StatsData data, double chance) {
        return data != null && RACE.equals(data.getCharacter().getRaceName()) ? Math.min(1.0, chance * 1.2) : chance;
    }
}
