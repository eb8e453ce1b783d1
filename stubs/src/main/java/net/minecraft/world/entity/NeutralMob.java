// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.NeutralMob (Minecraft can't be had here).
package net.minecraft.world.entity;

/** A mob that only turns hostile when provoked. */
public interface NeutralMob {
}
