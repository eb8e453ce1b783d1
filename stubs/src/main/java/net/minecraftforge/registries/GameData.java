// Stand-in for Forge's net.minecraftforge.registries.GameData (Forge can't be had here).
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraftforge.fml.javafmlmod.ModLoader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Fires the registry events (the host calls this once mods are constructed). */
public final class GameData {
    private GameData() {
    }

    /**
     * Posts a RegisterEvent for every known registry on every mod's bus: blocks first, items
     * second, then the rest by name. Known are Forge's registries, every registry a
     * DeferredRegister was attached for, and the extra keys given.
     */
    public static void postRegisterEvents(ResourceKey<?>... extraKeys) {
        List<ResourceKey<?>> keys = new ArrayList<>();
        keys.add(ForgeRegistries.Keys.BLOCKS);
        keys.add(ForgeRegistries.Keys.ITEMS);
        List<ResourceKey<?>> rest = new ArrayList<>(RegistryManager.keys());
        rest.add(ForgeRegistries.Keys.ENTITY_TYPES);
        rest.add(ForgeRegistries.Keys.BLOCK_ENTITY_TYPES);
        rest.add(ForgeRegistries.Keys.FLUIDS);
        rest.add(ForgeRegistries.Keys.FLUID_TYPES);
        rest.add(ForgeRegistries.Keys.MOB_EFFECTS);
        rest.add(ForgeRegistries.Keys.SOUND_EVENTS);
        rest.add(ForgeRegistries.Keys.ATTRIBUTES);
        rest.addAll(List.of(extraKeys));
        rest.sort(Comparator.comparing(k -> k.m_135782_().toString()));
        for (ResourceKey<?> k : rest) if (!keys.contains(k)) keys.add(k);
        for (ResourceKey<?> key : keys) {
            ModLoader.postEvent(new RegisterEvent((ResourceKey) key));
        }
    }
}
