package com.nornelio.dmzsparking.entity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Adds the enemies' default stats to DragonMineZ's entities.json.
 *
 * <p>Entries already present in the file, whether from the defaults or set by
 * hand, are left as they are. DMZ reads its configs before this runs, so newly
 * added values only apply from the next start.
 */
public final class EntityStatsInstaller {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Entity path → {health, meleeDamage, kiDamage}. */
    private static final Map<String, double[]> VALUES = new LinkedHashMap<>();

    static {
        // Placeholder data (see README): the tree states no enemy's own numbers, so each saga enemy
        // the mod registers gets what its type is built with - SparkingSagaEntity.values(), 200
        // health and 20 attack damage, taken for melee and ki as CupGuests.ofType reads a type.
        SparkingEntities.ALL_ENTRIES.keySet().forEach(path -> VALUES.put(path, new double[] {200.0, 20.0, 20.0}));
    }

    private EntityStatsInstaller() {}

    public static void install() {
        Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("entities.json");
        try {
            if (!Files.isRegularFile(file)) {
                // DMZ writes the file on its first start; until then there is nothing to add to.
                DMZSparking.LOGGER.warn("[Enemies] entities.json is still missing - DMZ creates it on the first start. It will apply next time.");
                return;
            }
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            JsonObject entries = root.getAsJsonObject("defaultEntityStats");
            if (entries == null) {
                entries = new JsonObject();
                root.add("defaultEntityStats", entries);
            }

            int added = 0;
            for (Map.Entry<String, double[]> e : VALUES.entrySet()) {
                String key = "dmzsparking:" + e.getKey();
                if (entries.has(key)) continue; // Somebody already set this one; not to be overwritten.
                double[] w = e.getValue();
                JsonObject o = new JsonObject();
                o.addProperty("health", w[0]);
                o.addProperty("meleeDamage", w[1]);
                o.addProperty("kiDamage", w[2]);
                entries.add(key, o);
                added++;
            }
            if (added == 0) return;

            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
            DMZSparking.LOGGER.info("[Enemies] {} values added to entities.json. Applies from the next start - DMZ reads the configs before we do.", added);
        } catch (Exception e) {
            DMZSparking.LOGGER.error("[Enemies] entities.json is not writable: {}", e.toString());
        }
    }
}
