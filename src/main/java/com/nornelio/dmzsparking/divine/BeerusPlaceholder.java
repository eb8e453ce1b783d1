package com.nornelio.dmzsparking.divine;

import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.ReportOnce;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;

/**
 * Leaves DragonMineZ' Beerus placeholder entry out of the pod destination list sent to clients
 * when our own Beerus destination stands in its place. The server's own list is never changed.
 */
public final class BeerusPlaceholder {

    static final String PLACEHOLDER_ID = "beerus";
    static final String PLACEHOLDER_WORLD = "dmzsuper:beerus_planet";

    /** Our own Beerus destination. */
    static final String OURS_ID = "sparking_beerus";
    static final String OURS_WORLD = "dmzsparking:beerus_planet";

    /**
     * Null until the first read, then cached. An empty value means there is nothing to hide.
     * Volatile so other threads see the cached value.
     */
    private static volatile String shipped;

    private BeerusPlaceholder() {}

    /**
     * The destination list as it goes to clients: DragonMineZ' Beerus entry is dropped when
     * {@link #hide} says so, otherwise the list is returned unchanged.
     */
    public static List<SpacePodDestinationDefinition> forClient(MinecraftServer server,
            List<SpacePodDestinationDefinition> destinations) {
        SpacePodDestinationDefinition placeholder = null;
        SpacePodDestinationDefinition ours = null;
        // If an id occurs more than once, the last match is the one used.
        for (SpacePodDestinationDefinition d : destinations) {
            if (PLACEHOLDER_ID.equals(d.id())) {
                placeholder = d;
            } else if (OURS_ID.equals(d.id())) {
                ours = d;
            }
        }
        // Without a server no world can be looked up, and without both entries there is nothing to
        // stand in.
        if (server == null || placeholder == null || ours == null) {
            return destinations;
        }
        String shipped = shipped();
        String loaded = asDragonMineZWritesIt(placeholder);
        // An empty shipped value never counts as unchanged, so nothing is hidden when DragonMineZ'
        // file holds no placeholder or could not be read.
        boolean unchanged = !shipped.isEmpty() && shipped.equals(loaded);
        // Both must hold: the entry has the placeholder shape, and its world is absent on this
        // server.
        boolean unusable = isPlaceholder(loaded) && server.m_129880_(world(placeholder.dimension())) == null;
        // Ours only stands in when it points at our world and that world exists on this server.
        boolean oursThere = OURS_WORLD.equals(ours.dimension()) && server.m_129880_(world(ours.dimension())) != null;
        if (!hide(unchanged, unusable, oursThere)) {
            if (ReportOnce.first("beerus-placeholder-kept")) {
                DMZSparking.LOGGER.info("[Pod list] DragonMineZ' entry '{}' stays in the pod list: unchanged={}, unusable={}, ours there={}.",
                        PLACEHOLDER_ID, unchanged, unusable, oursThere);
            }
            return destinations;
        }
        if (ReportOnce.first("beerus-placeholder-hidden")) {
            DMZSparking.LOGGER.info("[Pod list] DragonMineZ' entry '{}' ({}, NEVER, its world not on this server) is not sent to clients - ours, '{}', stands in its place. The server's list is unchanged.",
                    PLACEHOLDER_ID, PLACEHOLDER_WORLD, OURS_ID);
        }
        // Filtering is by identity, so only this one object is dropped, even if an equal entry
        // exists. Stream.toList gives an unmodifiable list.
        SpacePodDestinationDefinition gone = placeholder;
        return destinations.stream().filter(d -> d != gone).toList();
    }

    /**
     * Hide DragonMineZ' Beerus only when all three hold: the loaded entry is still the one
     * DragonMineZ ships, it is the placeholder whose world is not on this server, and ours is
     * there to take its place.
     */
    public static boolean hide(boolean unchanged, boolean unusable, boolean oursThere) {
        return unchanged && unusable && oursThere;
    }

    /**
     * Whether the first destination in the JSON points at the placeholder world and has the
     * unlock rule "NEVER".
     */
    public static boolean isPlaceholder(String entryJson) {
        if (entryJson == null || entryJson.isEmpty()) {
            return false;
        }
        // Expects the toJson shape: a destinations array whose first element is an object with a
        // dimension string. Any other shape throws.
        JsonObject entry = JsonParser.parseString(entryJson).getAsJsonObject()
                .getAsJsonArray("destinations").get(0).getAsJsonObject();
        JsonElement rule = entry.get("unlock_rules");
        return PLACEHOLDER_WORLD.equals(entry.get("dimension").getAsString())
                && rule != null && rule.isJsonPrimitive() && "NEVER".equals(rule.getAsString());
    }

    /**
     * The entry as DragonMineZ' own serialisation writes it, so entries can be compared by
     * content regardless of how their source was formatted.
     */
    static String asDragonMineZWritesIt(SpacePodDestinationDefinition d) {
        return SpacePodDestinationRegistry.toJson(List.of(d));
    }

    /** The Beerus entry DragonMineZ' own file ships, in the same serialisation; empty if there is none to hide. */
    static String shipped() {
        String known = shipped;
        if (known != null) {
            return known;
        }
        String found = "";
        try {
            IModFileInfo file = ModList.get().getModFileById("dragonminez");
            Path path = file == null ? null : file.getFile().findResource(
                    "data", "dragonminez", "spacepod", "destinations.json");
            if (path != null && Files.exists(path)) {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    for (JsonElement e : JsonParser.parseReader(reader).getAsJsonObject()
                            .getAsJsonArray("destinations")) {
                        JsonObject entry = e.getAsJsonObject();
                        if (entry.has("id") && PLACEHOLDER_ID.equals(entry.get("id").getAsString())) {
                            // Round-tripped through fromJson and toJson, so the text compares
                            // equal to a loaded entry however the file was formatted. If the id
                            // repeats, the last one found decides.
                            String asWritten = asDragonMineZWritesIt(SpacePodDestinationDefinition.fromJson(entry));
                            // Only a placeholder counts: if its world can open, there is nothing to hide.
                            found = isPlaceholder(asWritten) ? asWritten : "";
                        }
                    }
                }
            }
        } catch (Exception failure) {
            // Anything that cannot be read leaves the entry in the list.
            DMZSparking.LOGGER.warn("[Pod list] DragonMineZ' own pod destinations could not be read - its Beerus entry stays: {}",
                    failure.toString());
        }
        // Cached even when empty or after a failure, so later calls reuse it without reading the
        // file again.
        return shipped = found;
    }

    private static ResourceKey<Level> world(String dimension) {
        // When no id can be formed from the string, a fixed dmzsparking:none key is used instead
        // of null.
        ResourceLocation id = ResourceLocation.m_135820_(dimension);
        return ResourceKey.m_135785_(Registries.f_256858_,
                id == null ? ResourceLocation.fromNamespaceAndPath("dmzsparking", "none") : id);
    }
}
