// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.RecipeManager (Minecraft can't be had here).
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The loaded recipes, by id. */
public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> byName = new LinkedHashMap<>();

    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    /** Adds (or replaces) a recipe, as loading the data packs does. */
    public void add(Recipe<?> recipe) {
        byName.put(recipe.m_6423_(), recipe);
    }
}
