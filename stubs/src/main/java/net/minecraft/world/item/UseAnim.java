// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.UseAnim (Minecraft can't be had here).
package net.minecraft.world.item;

public enum UseAnim {
    NONE,
    EAT,
    DRINK,
    BLOCK,
    BOW,
    SPEAR,
    CROSSBOW,
    SPYGLASS,
    TOOT_HORN,
    BRUSH
}
