// Stand-in for DragonMineZ's com.dragonminez.common.stats.techniques.StrikeAttackData (DragonMineZ can't be had here).
package com.dragonminez.common.stats.techniques;

/** A melee strike technique. */
public class StrikeAttackData extends TechniqueData {
    public StrikeAttackData() {
    }
}
