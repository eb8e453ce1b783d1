// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.ai.PartyAwareTargetGoal (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.ai;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;

/** Targets the nearest player; a player's party members are fair game as well. */
public class PartyAwareTargetGoal extends NearestAttackableTargetGoal<Player> {
    public PartyAwareTargetGoal(Mob mob, boolean mustSee) {
        super(mob, Player.class, mustSee);
    }
}
