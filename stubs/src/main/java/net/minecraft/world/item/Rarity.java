// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Rarity (Minecraft can't be had here).
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
