// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffectCategory (Minecraft can't be had here).
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
