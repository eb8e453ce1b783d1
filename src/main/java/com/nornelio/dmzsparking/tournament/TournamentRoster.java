/*
 * Loads the tournament roster JSON from the mod's resources on first use and answers lookups about
 * it. Each public accessor calls load first, and load runs its body at most once. It builds the
 * era map and the flat list locally and swaps them in only after the whole file has parsed, so a
 * missing or malformed file leaves both empty. Eras keep file order. A fighter listed under
 * several eras appears in everyone once per listing, while eraOf reports the first era.
 */
package com.nornelio.dmzsparking.tournament;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the roster out of the jar, once. Without a roster nobody can be
 * entered.
 */
public final class TournamentRoster {
    private static final String PATH = "/data/dmzsparking/tournament/roster.json";

    private static Map<String, List<String>> byEra = Map.of();
    private static List<String> everyone = List.of();
    /**
     * Set before reading rather than after success, so a failed read is never retried. load is
     * synchronized so two callers cannot both read the file.
     */
    private static boolean read;

    private TournamentRoster() {}

    private static synchronized void load() {
        if (read) return;
        read = true;

        // getResourceAsStream yields null when the path is absent, and the leading slash makes the
        // path absolute.
        try (InputStream flow = DMZSparking.class.getResourceAsStream(PATH)) {
            if (flow == null) {
                DMZSparking.LOGGER.error("[Roster] {} is missing - nobody can be entered.", PATH);
                return;
            }

            // A root that is not an object, an era without "name" or "fighters", or a non-string
            // fighter throws and lands in the catch below.
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(flow, StandardCharsets.UTF_8)).getAsJsonObject();

            Map<String, List<String>> eras = new LinkedHashMap<>();
            List<String> all = new ArrayList<>();
            for (JsonElement each : root.getAsJsonArray("eras")) {
                JsonObject era = each.getAsJsonObject();
                String name = era.get("name").getAsString();
                JsonArray fighters = era.getAsJsonArray("fighters");
                List<String> mine = new ArrayList<>(fighters.size());
                for (JsonElement fighter : fighters) {
                    String key = fighter.getAsString();
                    mine.add(key);
                    all.add(key);
                }
                // Eras with no fighters are dropped. If two eras share a name, only the later list
                // stays in the map, though the fighters of both stay in everyone.
                if (!mine.isEmpty()) eras.put(name, List.copyOf(mine));
            }

            byEra = Collections.unmodifiableMap(eras);
            everyone = List.copyOf(all);
            DMZSparking.LOGGER.info("[Roster] {} fighters across {} eras.", everyone.size(), byEra.size());
        } catch (Exception unreadable) {
            // A malformed roster is logged, not thrown.
            DMZSparking.LOGGER.error("[Roster] {} is unreadable.", PATH, unreadable);
        }
    }

    /**
     * Eras in the order they are written in the file.
     */
    public static Map<String, List<String>> eras() {
        load();
        // Unmodifiable, and an empty map when the roster could not be read.
        return byEra;
    }

    public static List<String> everyone() {
        load();
        return everyone;
    }

    public static boolean has(String fighter) {
        load();
        return everyone.contains(fighter);
    }

    /** The era a fighter belongs to, or null when it is not on the roster. */
    public static String eraOf(String fighter) {
        load();
        // Iterates in file order, so the first era that lists the fighter wins.
        for (Map.Entry<String, List<String>> era : byEra.entrySet()) {
            if (era.getValue().contains(fighter)) return era.getKey();
        }
        return null;
    }
}
