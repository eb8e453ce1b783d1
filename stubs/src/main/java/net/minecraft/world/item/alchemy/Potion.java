// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.alchemy.Potion (Minecraft can't be had here).
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

/** A kind of potion: its name and effects. */
public class Potion {
    private final String name;
    private final List<MobEffectInstance> effects;

    public Potion(String name, MobEffectInstance... effects) {
        this.name = name;
        this.effects = List.of(effects);
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
