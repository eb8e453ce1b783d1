// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Monster (Minecraft can't be had here).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Monster extends net.minecraft.world.entity.PathfinderMob implements Enemy {
    /**
     * Unlike the game's constructor, this sets no xpReward of 5.
     */
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_33035_() {
        return net.minecraft.world.entity.Mob.m_21552_().m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
    }
}
