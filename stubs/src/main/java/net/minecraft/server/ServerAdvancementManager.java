// Stand-in for Minecraft 1.20.1's net.minecraft.server.ServerAdvancementManager (Minecraft can't be had here).
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/** The advancements read from data/<namespace>/advancements/*.json, by id. */
public class ServerAdvancementManager extends SimpleJsonResourceReloadListener {
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager() {
        super(new Gson(), "advancements");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        advancements.clear();
        for (Map.Entry<ResourceLocation, JsonElement> e : files.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject json = e.getValue().getAsJsonObject();
            Set<String> criteria = new LinkedHashSet<>();
            if (json.has("criteria") && json.get("criteria").isJsonObject()) {
                criteria.addAll(json.getAsJsonObject("criteria").keySet());
            }
            // Only the id and the criterion names are kept in this stub, unlike the game's
            // manager, which builds each advancement in full (parent, display, rewards,
            // requirements) from its JSON.
            advancements.put(e.getKey(), new Advancement(e.getKey(), criteria));
        }
    }

    /** The advancement with this id, or null. */
    public Advancement m_136041_(ResourceLocation id) {
        return advancements.get(id);
    }

}
