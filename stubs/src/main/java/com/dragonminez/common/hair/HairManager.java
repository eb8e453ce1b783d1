// Stand-in for DragonMineZ's com.dragonminez.common.hair.HairManager (DragonMineZ can't be had here).
package com.dragonminez.common.hair;

import java.util.Set;

import com.dragonminez.common.stats.character.Character;

/** Which characters can wear hair: not the bald races. */
public final class HairManager {
    private static final Set<String> BALD = Set.of("namekian", "frostdemon", "majin", "bioandroid");

    private HairManager() {
    }

    public static boolean canUseHair(Character character) {
        return character != null && !BALD.contains(character.getRaceName());
    }
}
