// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.SpawnGroupData (Minecraft can't be had here).
package net.minecraft.world.entity;

/** Data shared by mobs spawned as one group. */
public interface SpawnGroupData {
}
