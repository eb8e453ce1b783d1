package com.nornelio.dmzsparking.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Keeps the SAGA_QUEST conditions of sidequests pointing at the same saga quest.
 *
 * Saga quest files are named by number ("5_..."); each number maps to the quest id
 * inside the file. The number a sidequest condition was first seen with is noted in
 * sidequest_anker.json. On every run the condition's questId is reset to the id that
 * the noted number currently maps to.
 */
final class SidequestAnchor {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Takes the leading digits before the first underscore, e.g. "5_intro.json" gives 5; other
     * names are skipped.
     */
    private static final Pattern DMZ_FILE = Pattern.compile("^(\\d+)_");

    private SidequestAnchor() {}

    /**
     * @return how many conditions had their questId changed; 0 on missing folders or errors
     */
    static int fix(Path quests, Path sidequests, Path ownEntry) {
        if (!Files.isDirectory(quests) || !Files.isDirectory(sidequests)) return 0;
        try {
            Map<String, Map<Integer, Integer>> assignment = buildMapping(quests);
            Path stateFile = ownEntry.resolve("sidequest_anker.json");
            JsonObject state = readStateFile(stateFile);
            boolean stateFileNew = false;
            int shifted = 0;
            try (Stream<Path> s = Files.walk(sidequests)) {
                // Sorted so files are handled in the same order on every run.
                for (Path f : s.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                    // Forward slashes keep state keys equal whatever separator the file system
                    // uses.
                    String key = sidequests.relativize(f).toString().replace('\\', '/');
                    JsonObject root;
                    try {
                        root = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
                    } catch (Exception e) {
                        DMZSparking.LOGGER.warn("[Quest] Sidequest {} is unreadable - anchor not checked.", key);
                        continue;
                    }
                    JsonObject prerequisites = root.getAsJsonObject("prerequisites");
                    if (prerequisites == null) continue;
                    JsonArray entries = prerequisites.getAsJsonArray("conditions");
                    if (entries == null) continue;
                    boolean changed = false;
                    for (JsonElement e : entries) {
                        if (!e.isJsonObject()) continue;
                        JsonObject condition = e.getAsJsonObject();
                        if (!"SAGA_QUEST".equals(chars(condition, "type"))) continue;
                        String saga = chars(condition, "sagaId");
                        if (saga == null || !condition.has("questId")) continue;
                        int current = condition.get("questId").getAsInt();
                        // One anchor per saga and sidequest file, e.g. "dbz_saga:main/a.json";
                        // further conditions of that saga in the same file share it.
                        String stateKey = saga + ":" + key;
                        // On first sight the number of the file carrying the current questId is
                        // stored; if no file carries it, the questId itself is stored and read back
                        // below as a file number.
                        if (!state.has(stateKey)) {
                            int anchor = current;
                            for (Map.Entry<Integer, Integer> pair : assignment.getOrDefault(saga, Map.of()).entrySet()) {
                                if (pair.getValue() == current) { anchor = pair.getKey(); break; }
                            }
                            state.addProperty(stateKey, anchor);
                            stateFileNew = true;
                        }
                        int recorded = state.get(stateKey).getAsInt();
                        // A saga without a quest folder gives an empty map, so its conditions stay
                        // as they are.
                        Map<Integer, Integer> idsByNumber = assignment.getOrDefault(saga, Map.of());
                        // Example: anchor 5 and file "5_..." holding id 12 give expected 12; a
                        // condition standing at 7 is set to 12.
                        Integer expected = idsByNumber.get(recorded);
                        if (expected == null) {
                            // No file with that number: look for the number whose quest id equals
                            // the recorded value and store that number as the anchor instead.
                            Integer originalNumber = null;
                            // If several files hold that id, the first one in listing order wins.
                            for (Map.Entry<Integer, Integer> pair : idsByNumber.entrySet()) {
                                if (pair.getValue().equals(recorded)) { originalNumber = pair.getKey(); break; }
                            }
                            if (originalNumber == null) continue;   // nothing matches: leave the condition as it is
                            // Stored so the next run finds the number directly.
                            state.addProperty(stateKey, originalNumber);
                            stateFileNew = true;
                            expected = idsByNumber.get(originalNumber);
                        }
                        if (expected != null && expected != current) {
                            condition.addProperty("questId", expected);
                            changed = true;
                            shifted++;
                        }
                    }
                    if (changed) {
                        // Only sidequests with a change are rewritten, pretty-printed.
                        Files.writeString(f, GSON.toJson(root), StandardCharsets.UTF_8);
                    }
                }
            }
            // Written when an anchor was added or moved, or a condition changed.
            if (stateFileNew || shifted > 0) {
                Files.createDirectories(stateFile.getParent());
                Files.writeString(stateFile, GSON.toJson(state), StandardCharsets.UTF_8);
            }
            if (shifted > 0) {
                DMZSparking.LOGGER.info("[Quest] {} sidequest anchors corrected " +
                        "- they pointed at quests that have since moved elsewhere.", shifted);
            }
            return shifted;
        } catch (Exception e) {
            DMZSparking.LOGGER.error("[Quest] Sidequest anchors not corrected: {}", e.toString());
            return 0;
        }
    }

    /** Per saga: file number -> quest id, read from the quest folders. */
    private static Map<String, Map<Integer, Integer>> buildMapping(Path quests) throws Exception {
        Map<String, Map<Integer, Integer>> mapping = new LinkedHashMap<>();
        try (Stream<Path> folder = Files.list(quests)) {
            for (Path dir : folder.filter(entry -> Files.isDirectory(entry)).toList()) {
                // "saga_dbz" -> "dbz" -> "dbz_saga"
                String saga = dir.getFileName().toString().replace("saga_", "") + "_saga";
                Map<Integer, Integer> idsByNumber = new LinkedHashMap<>();
                try (Stream<Path> s = Files.list(dir)) {
                    for (Path f : s.filter(p -> p.toString().endsWith(".json")).toList()) {
                        Matcher matcher = DMZ_FILE.matcher(f.getFileName().toString());
                        if (!matcher.find()) continue;
                        try {
                            JsonObject d = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
                            // With duplicate numbers the last file listed wins; a missing "id" or
                            // a number too large for int is logged and skipped.
                            idsByNumber.put(Integer.parseInt(matcher.group(1)), d.get("id").getAsInt());
                        } catch (Exception unreadable) {
                            DMZSparking.LOGGER.warn("[SidequestAnchor] recovering from {}", unreadable.toString());
                        }
                    }
                }
                // Sagas without any numbered quest file are left out of the mapping.
                if (!idsByNumber.isEmpty()) mapping.put(saga, idsByNumber);
            }
        }
        return mapping;
    }

    private static JsonObject readStateFile(Path p) {
        // Without a state file every condition is anchored anew from its current questId.
        if (!Files.isRegularFile(p)) return new JsonObject();
        try {
            return JsonParser.parseString(Files.readString(p)).getAsJsonObject();
        } catch (Exception e) {
            DMZSparking.LOGGER.warn("[Quest] sidequest_anker.json is unreadable - " +
                    "anchors are derived anew, numbers may move.");
            return new JsonObject();
        }
    }

    /**
     * Null for a missing key or a JSON null.
     */
    private static String chars(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
