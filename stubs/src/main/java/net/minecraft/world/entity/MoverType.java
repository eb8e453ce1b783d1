// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.MoverType (Minecraft can't be had here).
package net.minecraft.world.entity;

public enum MoverType {
    SELF,
    PLAYER,
    PISTON,
    SHULKER_BOX,
    SHULKER
}
