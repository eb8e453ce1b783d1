// Stand-in for DragonMineZ's com.dragonminez.common.spacepod.SpacePodDestinationRegistry (DragonMineZ can't be had here).
package com.dragonminez.common.spacepod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.SyncSpacePodDestinationsS2C;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Space pod destinations, read from data packs (data/&lt;ns&gt;/spacepod/*.json, each {"destinations": [...]};
 * files in id order, entries in file order). The client list is the one the server last sent it.
 */
public class SpacePodDestinationRegistry extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static List<SpacePodDestinationDefinition> serverDestinations = List.of();
    private static List<SpacePodDestinationDefinition> clientDestinations = List.of();

    public SpacePodDestinationRegistry() {
        super(GSON, "spacepod");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        List<SpacePodDestinationDefinition> out = new ArrayList<>();
        for (JsonElement e : new java.util.TreeMap<>(files).values()) {
            JsonElement list = e.isJsonObject() && e.getAsJsonObject().has("destinations") ? e.getAsJsonObject().get("destinations") : e;
            if (list.isJsonArray()) {
                for (JsonElement item : list.getAsJsonArray()) if (item.isJsonObject()) out.add(SpacePodDestinationDefinition.fromJson(item.getAsJsonObject()));
            } else if (list.isJsonObject() && list.getAsJsonObject().has("id")) {
                out.add(SpacePodDestinationDefinition.fromJson(list.getAsJsonObject()));
            }
        }
        setServerDestinations(out);
    }

    public static synchronized void setServerDestinations(List<SpacePodDestinationDefinition> list) {
        serverDestinations = List.copyOf(list);
    }

    /** Sends the server's list to the player's client (as he joins, and after a reload). */
    public static void syncToPlayer(ServerPlayer player) {
        NetworkHandler.sendToPlayer(new SyncSpacePodDestinationsS2C(getServerDestinations()), player);
    }

    public static synchronized List<SpacePodDestinationDefinition> getServerDestinations() { return serverDestinations; }

    public static synchronized SpacePodDestinationDefinition getServerDestination(String id) {
        for (SpacePodDestinationDefinition d : serverDestinations) if (d.id().equals(id)) return d;
        return null;
    }

    public static synchronized List<SpacePodDestinationDefinition> getClientDestinations() { return clientDestinations; }

    public static synchronized void setClientDestinations(List<SpacePodDestinationDefinition> list) { clientDestinations = List.copyOf(list); }

    /** The list as one file writes it: {"destinations": [...]}. */
    public static String toJson(List<SpacePodDestinationDefinition> list) {
        JsonArray a = new JsonArray();
        for (SpacePodDestinationDefinition d : list) a.add(d.toJson());
        JsonObject o = new JsonObject();
        o.add("destinations", a);
        return GSON.toJson(o);
    }
}
