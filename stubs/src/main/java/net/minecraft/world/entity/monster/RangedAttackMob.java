// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.RangedAttackMob (Minecraft can't be had here).
package net.minecraft.world.entity.monster;

/** A mob that attacks from range. */
public interface RangedAttackMob {
}
