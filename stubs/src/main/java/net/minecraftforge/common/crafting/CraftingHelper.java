// Stand-in for Forge's net.minecraftforge.common.crafting.CraftingHelper (Forge can't be had here).
package net.minecraftforge.common.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.common.crafting.conditions.IConditionSerializer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the condition serializers by type id and reads conditions from JSON. */
public final class CraftingHelper {
    private static final Map<ResourceLocation, IConditionSerializer<?>> CONDITIONS = new ConcurrentHashMap<>();

    private CraftingHelper() {
    }

    public static IConditionSerializer<?> register(IConditionSerializer<?> serializer) {
        ResourceLocation key = serializer.getID();
        if (CONDITIONS.putIfAbsent(key, serializer) != null) {
            throw new IllegalStateException("Duplicate recipe condition serializer: " + key);
        }
        return serializer;
    }

    public static IConditionSerializer<?> getConditionSerializer(ResourceLocation id) {
        return CONDITIONS.get(id);
    }

    /** Reads one condition object ({"type": id, ...}). */
    public static ICondition getCondition(JsonObject json) {
        // A missing "type" key fails with NullPointerException here and an unknown type below with
        // IllegalArgumentException, where Forge throws JsonSyntaxException for both.
        ResourceLocation type = new ResourceLocation(json.get("type").getAsString());
        IConditionSerializer<?> serializer = CONDITIONS.get(type);
        if (serializer == null) throw new IllegalArgumentException("Unknown condition type: " + type);
        return serializer.read(json);
    }

    /** True when every condition of the array holds. */
    public static boolean processConditions(JsonArray conditions, ICondition.IContext context) {
        for (JsonElement e : conditions) {
            // Forge throws JsonSyntaxException for a non-object entry; this stub throws
            // IllegalArgumentException.
            if (!e.isJsonObject()) throw new IllegalArgumentException("Conditions must be an array of JsonObjects");
            if (!getCondition(e.getAsJsonObject()).test(context)) return false;
        }
        return true;
    }
}
