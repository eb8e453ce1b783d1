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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Protokoll der Quest-Umnummerierungen (questmap.json).
 *
 * <p><b>Schema:</b>
 * <pre>{
 *   "stand": { "t9_saga": { "1": 1, "2": 3 } },
 *   "generationen": [ { "nr": 1, "zuordnung": { "t9_saga": { "2": 3, "3": 4 } } } ]
 * }</pre>
 * {@code stand} ist der Nummernkreis, wie er beim letzten Schreiben stand.
 * {@code record()} vergleicht dagegen: verschiebt sich etwas, wird es als
 * Generation geführt; stimmt alles, wird nichts geschrieben.
 */
final class QuestProgressMap {

    /**
     * Pretty printing keeps questmap.json readable by hand. Formatting never affects change
     * detection, because sameState compares parsed maps.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "questmap.json";

    private QuestProgressMap() {}

    /** Eine Migrationsstufe: {saga -> {alte Nummer -> neue Nummer}}. */
    record Generation(int nr, Map<String, Map<Integer, Integer>> assignment) {}

    /**
     * Each server resolves its own directory, so every world keeps a separate numbering history
     * under a "dmzsparking" folder.
     */
    static Path path(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("dmzsparking").resolve(FILE);
    }

    /**
     * Returns the generations sorted by nr, ascending. A missing file or a missing "generationen"
     * array gives an empty list. On a parse error it logs, and any generations read before the
     * failure stay in the result.
     */
    static List<Generation> read(MinecraftServer server) {
        Path file = path(server);
        List<Generation> generations = new ArrayList<>();
        if (!Files.isRegularFile(file)) return generations;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            JsonArray entries = root.getAsJsonArray("generationen");
            if (entries == null) return generations;
            for (JsonElement e : entries) {
                JsonObject g = e.getAsJsonObject();
                Map<String, Map<Integer, Integer>> afterSaga = new LinkedHashMap<>();
                JsonObject assignments = g.getAsJsonObject("zuordnung");
                if (assignments != null) {
                    for (String saga : assignments.keySet()) {
                        Map<Integer, Integer> pairList = new LinkedHashMap<>();
                        JsonObject content = assignments.getAsJsonObject(saga);
                        // JSON keys are always strings, so the old numbers are parsed back to int.
                        // A non-numeric key throws and ends reading for the whole file.
                        for (String original : content.keySet()) {
                            pairList.put(Integer.parseInt(original), content.get(original).getAsInt());
                        }
                        afterSaga.put(saga, pairList);
                    }
                }
                generations.add(new Generation(g.get("nr").getAsInt(), afterSaga));
            }
            // Sorting lets callers treat the last element as the newest generation, whatever order
            // the file holds them in.
            generations.sort(Comparator.comparingInt(Generation::nr));
        } catch (Exception e) {
            DMZSparking.LOGGER.error("[Quest] Migration log is unreadable: {}", e.toString());
        }
        return generations;
    }

    /**
     * Schreibt den gegenüber dem letzten Stand verschobenen Nummernkreis als
     * neue Generation, sobald sich etwas bewegt hat. Wiederholtes Laden ändert
     * nichts.
     *
     * @return Nummer der neuen Generation, 0 wenn nichts zu tun war
     */
    static int record(MinecraftServer server, Map<String, Map<Integer, Integer>> stand) {
        // This must be checked before anything is written. A missing file marks the very first
        // run, which never migrates anyone.
        boolean firstTime = !Files.isRegularFile(path(server));
        Map<String, Map<Integer, Integer>> previous = readStand(server);
        // An unreadable stand gives no baseline either and is treated like the first run.
        if (previous == null) {
            firstTime = true;
            previous = Map.of();
        }
        Map<String, Map<Integer, Integer>> step = new LinkedHashMap<>();

        for (Map.Entry<String, Map<Integer, Integer>> saga : stand.entrySet()) {
            // A saga absent from the previous stand is treated as if every quest still held its
            // original number.
            Map<Integer, Integer> before = previous.getOrDefault(saga.getKey(), Map.of());
            Map<Integer, Integer> moves = new LinkedHashMap<>();
            for (Map.Entry<Integer, Integer> e : saga.getValue().entrySet()) {
                int original = e.getKey();
                int now = e.getValue();
                // Ohne Eintrag im Stand lief die Quest bisher unter ihrer Originalnummer.
                int then = before.getOrDefault(original, original);
                // Moves are keyed by the number progress currently sits on, not by the original.
                // Example: previous {"2": 3}, current {"2": 4} gives the move 3 -> 4. Unchanged
                // numbers produce nothing.
                if (then != now) moves.put(then, now);
            }
            if (!moves.isEmpty()) step.put(saga.getKey(), moves);
        }

        if (firstTime && !step.isEmpty()) {
            // Ohne Grundlinie lässt sich nicht sagen, ob bestehender Fortschritt
            // schon in der verschobenen oder noch in der alten Nummerierung liegt.
            // Dieser Stand gilt daher als neutral: nichts wird umgeschrieben, ab
            // jetzt jedoch jede Verschiebung gegen ihn gerechnet.
            DMZSparking.LOGGER.warn("[Quest] Numbering recorded for the first time: {} numbers in {} saga(s) already sat elsewhere than in the source. Nobody is migrated for this - it cannot be told whether existing progress is in the old or the new numbering. From here on every shift is carried over.",
                    step.values().stream().mapToInt(Map::size).sum(), step.size());
            step = new LinkedHashMap<>();
        }

        // Nothing is written when nothing moved and the stand is unchanged. Repeated loads
        // therefore neither touch the file nor raise nr.
        if (step.isEmpty() && sameState(previous, stand)) return 0;

        List<Generation> earlier = read(server);
        // The first generation is 1; each later one is the highest recorded nr plus one. Players
        // store the last nr they applied, so a reused or lower number would be skipped for them.
        int nr = earlier.isEmpty() ? 1 : earlier.get(earlier.size() - 1).nr() + 1;
        try {
            JsonArray entries = new JsonArray();
            // The whole file is rewritten, so every earlier generation is copied back in.
            for (Generation g : earlier) entries.add(asJson(g));
            // A step emptied by the first-time rule adds no generation, but the stand below is
            // still saved as the new baseline.
            if (!step.isEmpty()) entries.add(asJson(new Generation(nr, step)));
            JsonObject root = new JsonObject();
            root.add("generationen", entries);
            // Der Stand wird IMMER geschrieben - auch `step` kann leer sein, obwohl
            // sich der Stand geändert hat.
            root.add("stand", asStand(stand));
            Path file = path(server);
            Files.createDirectories(file.getParent());
            // If writing fails, the method returns 0 and the old stand remains. The same shift is
            // then detected again on the next call.
            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (Exception e) {
            DMZSparking.LOGGER.error("[Quest] Migration log is not writable: {}", e.toString());
            return 0;
        }
        if (step.isEmpty()) {
            DMZSparking.LOGGER.info("[Quest] Quest numbering recorded, nothing moved.");
            return 0;
        }
        int moved = step.values().stream().mapToInt(Map::size).sum();
        DMZSparking.LOGGER.info("[Quest] Generation {} recorded: {} numbers move in {} saga(s). Progress is carried over on the next login.",
                nr, moved, step.size());
        return nr;
    }

    /**
     * Gleicher Stand = nichts zu tun. Verglichen wird semantisch über die
     * geparsten Maps und nicht über die Datei - Whitespace und Einrückung
     * dürfen keine leere Generation anlegen.
     */
    private static boolean sameState(Map<String, Map<Integer, Integer>> a, Map<String, Map<Integer, Integer>> b) {
        // Map.equals compares content only, so insertion order in the LinkedHashMaps does not
        // matter.
        return a.equals(b);
    }

    /** Der Nummernkreis, wie er beim letzten Schreiben stand; null, wenn die Datei ihn nicht lesbar hält. */
    static Map<String, Map<Integer, Integer>> readStand(MinecraftServer server) {
        Map<String, Map<Integer, Integer>> result = new LinkedHashMap<>();
        Path file = path(server);
        if (!Files.isRegularFile(file)) return result;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            JsonObject stand = root.getAsJsonObject("stand");
            if (stand == null) return result;
            for (String saga : stand.keySet()) {
                Map<Integer, Integer> pairList = new LinkedHashMap<>();
                JsonObject content = stand.getAsJsonObject(saga);
                for (String original : content.keySet()) {
                    pairList.put(Integer.parseInt(original), content.get(original).getAsInt());
                }
                result.put(saga, pairList);
            }
        } catch (Exception e) {
            DMZSparking.LOGGER.error("[Quest] Migration log is unreadable: {}", e.toString());
            return null;
        }
        return result;
    }

    /**
     * Writes integer keys as decimal strings, mirroring the Integer.parseInt in readStand and
     * read.
     */
    private static JsonObject asStand(Map<String, Map<Integer, Integer>> stand) {
        JsonObject result = new JsonObject();
        stand.forEach((saga, pairList) -> {
            JsonObject content = new JsonObject();
            pairList.forEach((original, now) -> content.addProperty(String.valueOf(original), now));
            result.add(saga, content);
        });
        return result;
    }

    private static JsonObject asJson(Generation g) {
        JsonObject json = new JsonObject();
        json.addProperty("nr", g.nr());
        JsonObject assignments = new JsonObject();
        g.assignment().forEach((saga, pairList) -> {
            JsonObject content = new JsonObject();
            pairList.forEach((original, fresh) -> content.addProperty(String.valueOf(original), fresh));
            assignments.add(saga, content);
        });
        json.add("zuordnung", assignments);
        return json;
    }
}
