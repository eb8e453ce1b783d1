// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Enemy (Minecraft can't be had here).
package net.minecraft.world.entity.monster;

/** Marks hostile mobs. */
public interface Enemy {
}
