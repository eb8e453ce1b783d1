// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.ai.EnemyMeleeBrainGoal (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.ai;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;

/** Melee attack of DragonMineZ enemies, with optional dashing, blocking and combos. */
public class EnemyMeleeBrainGoal extends MeleeAttackGoal {
    private final boolean dashes;
    private final boolean blocks;
    private final boolean combos;

    public EnemyMeleeBrainGoal(PathfinderMob mob, double speedModifier, boolean dashes, boolean blocks, boolean combos) {
        super(mob, speedModifier, true);
        this.dashes = dashes;
        this.blocks = blocks;
        this.combos = combos;
    }

    public boolean dashes() { return dashes; }
    public boolean blocks() { return blocks; }
    public boolean combos() { return combos; }
}
