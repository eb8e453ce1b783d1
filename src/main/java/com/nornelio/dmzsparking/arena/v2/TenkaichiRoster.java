/*
 * Loads the Tenkaichi roster JSON once, on the first call to any public accessor, and keeps it in
 * static immutable fields. load walks eras, then families, then branches, building the nested
 * records alongside an insertion-ordered id set and an id-to-family map. Every accessor calls load
 * first, so callers need no setup step, and the synchronized guard makes concurrent first calls
 * parse the file once.
 */
package com.nornelio.dmzsparking.arena.v2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fighters and branches the Tenkaichi announcer is allowed to offer,
 * read from {@code /data/dmzsparking/arena/tenkaichi_roster.json} (order
 * kept for the menus).
 */
public final class TenkaichiRoster {
    private static final String PATH = "/data/dmzsparking/arena/tenkaichi_roster.json";

    /** One selectable fighter id with its label. */
    public record Branch(String id, String label) {}

    /** A fighter family and its branches. */
    public record Family(String id, String name, List<Branch> branches) {}

    /** A named era of families. */
    public record Era(String name, List<Family> families) {}

    private static List<Era> eras = List.of();
    private static List<String> orderedIds = List.of();
    private static Set<String> idLookup = Set.of();
    private static Map<String, String> familyOf = Map.of();
    private static boolean read;

    private TenkaichiRoster() {}

    private static synchronized void load() {
        if (read) return;
        // Set before parsing, so a missing or unreadable file is not retried; the fields keep
        // their empty defaults and every accessor then reports no fighters.
        read = true;
        try (InputStream in = DMZSparking.class.getResourceAsStream(PATH)) {
            if (in == null) {
                DMZSparking.LOGGER.error("[Arena v2] {} is missing - the announcer offers nobody.", PATH);
                return;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();

            List<Era> outEras = new ArrayList<>();
            Set<String> outIds = new LinkedHashSet<>();
            Map<String, String> outFamily = new LinkedHashMap<>();
            for (JsonElement e : root.getAsJsonArray("eras")) {
                JsonObject era = e.getAsJsonObject();
                List<Family> families = new ArrayList<>();
                for (JsonElement f : era.getAsJsonArray("families")) {
                    JsonObject family = f.getAsJsonObject();
                    List<Branch> branches = new ArrayList<>();
                    JsonArray raw = family.getAsJsonArray("branches");
                    for (JsonElement b : raw) {
                        JsonObject branch = b.getAsJsonObject();
                        String id = branch.get("id").getAsString();
                        // Duplicates are checked across the whole file, not just within one
                        // family: if two families both list id x, only the first one's branch is
                        // kept, and familyOf maps x to that first family.
                        if (!outIds.add(id)) {
                            DMZSparking.LOGGER.warn("[Arena v2] {} lists {} twice; keeping the first.", PATH, id);
                            continue;
                        }
                        branches.add(new Branch(id, branch.get("label").getAsString()));
                        outFamily.put(id, family.get("id").getAsString());
                    }
                    // A family is added even when every one of its branches was a duplicate,
                    // leaving it with an empty branch list.
                    families.add(new Family(family.get("id").getAsString(),
                            family.get("name").getAsString(), List.copyOf(branches)));
                }
                outEras.add(new Era(era.get("name").getAsString(), List.copyOf(families)));
            }
            // All four fields are replaced only after the whole file parsed, so a failure partway
            // through leaves none of them half-filled.
            eras = List.copyOf(outEras);
            orderedIds = List.copyOf(outIds);
            // The separate set serves contains lookups, while orderedIds keeps file order for the
            // menus.
            idLookup = Set.copyOf(outIds);
            familyOf = Map.copyOf(outFamily);
            DMZSparking.LOGGER.info("[Arena v2] Tenkaichi roster: {} fighters in {} eras.",
                    orderedIds.size(), eras.size());
        } catch (Exception e) {
            DMZSparking.LOGGER.error("[Arena v2] {} is unreadable.", PATH, e);
        }
    }

    public static List<Era> eras() { load(); return eras; }
    public static List<String> ids() { load(); return orderedIds; }

    public static boolean contains(String fighterId) {
        load();
        // A null id answers false before the set is consulted.
        return fighterId != null && idLookup.contains(fighterId);
    }

    /** The family id a fighter belongs to; {@code null} if unknown. */
    public static String familyOf(String fighterId) {
        load();
        return familyOf.get(fighterId);
    }
}
