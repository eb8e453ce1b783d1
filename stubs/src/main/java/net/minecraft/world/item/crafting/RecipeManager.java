// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.RecipeManager (Minecraft can't be had here).
package net.minecraft.world.item.crafting;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.common.crafting.conditions.ICondition;

/** The recipes read from data/&lt;namespace&gt;/recipes/*.json, by id; a recipe whose Forge conditions fail is left out. */
public class RecipeManager extends SimpleJsonResourceReloadListener {
    private final Map<ResourceLocation, Recipe<?>> byName = new LinkedHashMap<>();

    public RecipeManager() {
        super(new Gson(), "recipes");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        byName.clear();
        for (Map.Entry<ResourceLocation, JsonElement> e : files.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject json = e.getValue().getAsJsonObject();
            if (json.has("conditions")
                    && !CraftingHelper.processConditions(json.getAsJsonArray("conditions"), ICondition.IContext.EMPTY)) {
                System.out.println("[recipes] Skipping loading recipe " + e.getKey() + " as its conditions were not met");
                continue;
            }
            ResourceLocation id = e.getKey();
            // The game parses each file into a typed recipe by its serializer; here the body is
            // never read, so the stored recipe knows only its id and a malformed file still loads.
            add(() -> id);
        }
    }

    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    /** Adds (or replaces) a recipe, as loading the data packs does. */
    public void add(Recipe<?> recipe) {
        byName.put(recipe.m_6423_(), recipe);
    }
}
