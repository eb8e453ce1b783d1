/*
 * Installs the mod's quest, saga and sidequest JSON files from the jar into the world's
 * dragonminez quest folders when a server is about to start. Files are written through a JarStamp,
 * then own files no longer listed are deleted. Configured quest pairs have their content swapped,
 * and each saga folder's ids are renumbered and chained so every quest requires the one before it.
 * Id drift is handed to QuestProgressMap, and the stamps are persisted once at the end. If the
 * base mod has not yet created every saga folder, the server is remembered and one more run
 * happens from the tick handler once they appear, or is given up after a timeout. The static
 * TOTALS counters are shared by every step of a run and reset at its start.
 */
package com.nornelio.dmzsparking.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus, so the static handlers below receive server lifecycle and
 * tick events. All state is static and the private constructor prevents instances.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class QuestInstaller {

    /**
     * Output for every rewritten quest file is pretty-printed, and HTML escaping is off so
     * characters such as < or = are written literally.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Maps a quest folder to the saga id used in SAGA_QUEST prerequisite conditions and as the key
     * of the drift map passed to QuestProgressMap. The ids do not all follow one pattern; saga_u6
     * maps to u7vsu6_saga.
     */
    private static final Map<String, String> SAGAS = Map.ofEntries(
            Map.entry("saga_android", "android_saga"),
            Map.entry("saga_buu", "buu_saga"),
            Map.entry("saga_frieza", "frieza_saga"),
            Map.entry("saga_future", "future_saga"),
            Map.entry("saga_movies", "movies_saga"),
            Map.entry("saga_gt", "gt_saga"),
            Map.entry("saga_beerus", "beerus_saga"),
            Map.entry("saga_rof", "rof_saga"),
            Map.entry("saga_u6", "u7vsu6_saga"),
            Map.entry("saga_black", "black_saga"),
            Map.entry("saga_top", "top_saga"),
            Map.entry("saga_dball", "dball_saga")
    );

    /**
     * Sagas this mod adds itself. run creates their quest folder and writes the saga definition
     * from the jar, instead of expecting the base mod to have made them.
     */
    private static final Map<String, String> NEW_SAGAS = Map.of(
            "saga_dball", "dball_saga"
    );

    /**
     * Built once at class load and fixed for the life of the process; its keys decide which saga
     * folders must exist before a run is complete.
     */
    private static final Map<String, List<String>> OWN_SAGAS = readIndex();

    /**
     * Returns folder to quest-file-name lists in index.json order. If the resource is missing it
     * returns an empty map, and the empty map makes the folder checks in the start and tick
     * handlers pass trivially.
     */
    private static Map<String, List<String>> readIndex() {
        Map<String, List<String>> index = new LinkedHashMap<>();
        try (InputStream in = QuestInstaller.class.getResourceAsStream("/dmzsparking/index.json")) {
            if (in == null) {
                DMZSparking.LOGGER.error("[Quest] index.json is missing - no own sagas installed.");
                return index;
            }
            JsonObject quests = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("quests");
            for (String folder : quests.keySet()) {
                // The Super sagas and the films are SuperSagas' to install, under their new ids.
                if (SuperSagas.SAGAS.stream().anyMatch(s -> s.jar().equals(folder))) continue;
                List<String> files = new ArrayList<>();
                // Each array element is a quest file name without .json; the list is copied into
                // an unmodifiable one.
                quests.getAsJsonArray(folder).forEach(element -> files.add(element.getAsString()));
                index.put(folder, List.copyOf(files));
            }
            DMZSparking.LOGGER.info("[Quest] Index read: {} sagas, {} quests.", index.size(), index.values().stream().mapToInt(List::size).sum());
        } catch (Exception e) {
            // Folders added before the failure stay in the returned index, so a partly read file
            // yields a partial set of sagas.
            DMZSparking.LOGGER.error("[Quest] index.json is unreadable.", e);
        }
        return index;
    }

    // The Saiyan side quests (SagaSideQuests.TABLE) and the Super sagas' (index.json) are for
    // SagaSideQuests and SuperSagas to install, under their new names.
    private static final List<String> OWN_SIDEQUESTS = List.of(
            "collection/gt_readings_off_the_scale",
            "collection/gt_scrap_from_m2",
            "collection/power_for_the_workshop",
            "collection/shards_of_the_z_sword",
            "collection/the_kikono_bench",
            "collection/the_radar_rebuilt",
            "combat/babidis_leftovers",
            "combat/beyond_vegetto",
            "combat/frieza_rematch",
            "combat/gt_the_seeded",
            "combat/gt_what_came_through",
            "combat/rr_tower_hunt",
            "combat/the_strongest_partner",
            "combat/the_three_machines",
            "combat/the_villages_that_remain",
            "errands/armor_of_the_prince",
            "errands/dball_the_dragon_radar",
            "errands/fuel_for_the_machine",
            "errands/gt_a_ship_that_flies",
            "errands/gt_one_last_favour",
            "errands/gt_the_bill_from_imecka",
            "errands/gt_the_cost_of_the_wish",
            "exploration/ruins_of_west_city",
            "exploration/the_rocky_wastes",
            "movies/broly_in_the_afterlife",
            "movies/gokua_at_full_power",
            "movies/the_brothers_of_ice",
            "movies/the_slug_that_grew",
            "story/a_mothers_worry",
            "story/where_gohan_fell",
            "training/dball_milk_for_the_master",
            "training/dball_senzu_from_korin",
            "training/roshis_shadow_drill",
            "training/sparring_with_piccolo",
            "training/the_fusion_drill"
    );

    /**
     * Per folder: first file, second file, and the title key that belongs in the first file once
     * the swap is done.
     */
    private static final Map<String, List<String[]>> CONTENT_SWAP = Map.of(
            "saga_buu", List.<String[]>of(new String[]{ "14_fat_buu_awakes", "15_goku_and_vegeta_clash", "dmz.quest.buu15.name" })
    );

    /**
     * Fields that stay in their own file during a swap, so ids and unlock conditions keep their
     * position while the quest content trades places.
     */
    private static final List<String> STAYS_DOWN = List.of("id", "prerequisites", "requirements");

    /**
     * Level requirements pinned by file name. requirements stays in place during a swap, so the
     * minimum level is set again on every renumber pass.
     */
    private static final Map<String, Map<String, Integer>> LEVELS_FIXED = Map.of(
            "saga_buu", Map.of(
                    "14_fat_buu_awakes", 1780,
                    "15_goku_and_vegeta_clash", 1820
            )
    );

    private QuestInstaller() {}

    /**
     * Non-null only while a second run is pending because some saga folders were missing at start;
     * trailingTicks counts server ticks since then.
     */
    private static MinecraftServer trailing;
    private static int trailingTicks;

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Cleared so a pending retry cannot fire against a stopped server if another server starts
        // in the same process.
        trailing = null;
        trailingTicks = 0;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each server tick adds one to the counter.
        if (trailing == null || event.phase != TickEvent.Phase.END) return;
        // Folders are checked on ticks 20, 40, ... of the counter, about once a second at the
        // standard 20 ticks per second.
        if (++trailingTicks % 20 != 0) return;

        Path root = trailing.m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("quests");
        boolean allPresent = OWN_SAGAS.keySet().stream().allMatch(f -> Files.isDirectory(root.resolve(f)));
        // Keeps waiting until all folders exist or the counter reaches 1200, which allows at most
        // 60 checks.
        if (!allPresent && trailingTicks < 1200) return;
        MinecraftServer server = trailing;
        // Cleared before running so later ticks never start another pass, even if run throws.
        trailing = null;
        if (allPresent) {
            DMZSparking.LOGGER.info("[Quest] DragonMineZ has created its sagas - installing our extensions now.");
            run(server);
        } else {
            DMZSparking.LOGGER.warn("[Quest] DragonMineZ never created some sagas - our extensions for them stay out until the next start.");
        }
    }

    /**
     * HIGHEST priority lets this run before other listeners of the same event. It installs at once
     * and, if folders are missing, also arms the tick retry; folders that do not exist yet are
     * skipped by process and filled in by the retry.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        Path questRoot = server.m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("quests");

        if (!OWN_SAGAS.keySet().stream().allMatch(f -> Files.isDirectory(questRoot.resolve(f)))) {
            trailing = server;
            trailingTicks = 0;
        }
        run(server);
    }

    /**
     * Run totals: index 0 inserted, 1 renumbered, 2 outdated removed, 3 pairs swapped.
     */
    private static final int[] TOTALS = new int[4];

    private static void run(MinecraftServer server) {
        Arrays.fill(TOTALS, 0);
        Path root = server.m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("quests");
        Path ownFolder = server.m_129843_(LevelResource.f_78182_).resolve("dmzsparking");
        // Holds the stamps of installed files; changes made by store are written back only by
        // persist at the end of run.
        JarStamp status = JarStamp.load(ownFolder);

        Path sagaFolder = root.resolveSibling("sagas");
        // Each new saga gets its quest folder and its sagas/<id>.json. A failure is logged per
        // saga and does not stop the others.
        NEW_SAGAS.forEach((folder, sagaId) -> {
            try {
                Files.createDirectories(root.resolve(folder));
                Files.createDirectories(sagaFolder);
                if (status.store("/dmzsparking/sagas/" + sagaId + ".json", sagaFolder.resolve(sagaId + ".json"), "sagas/" + sagaId)) {
                    DMZSparking.LOGGER.info("[Quest] Saga {} created.", sagaId);
                }
            } catch (Exception e) {
                DMZSparking.LOGGER.error("[Quest] Saga {} cannot be created: {}", sagaId, e.toString());
            }
        });

        Map<String, Map<Integer, Integer>> stand = new LinkedHashMap<>();
        // For each saga, install and renumber first, then compare numbers. Only sagas with a
        // non-empty drift map are recorded, keyed by saga id; a failure is logged and the loop
        // goes on to the next saga.
        OWN_SAGAS.forEach((folder, files) -> {
            try {
                process(root.resolve(folder), folder, files, status);
                Map<Integer, Integer> jetzt = reconcile(root.resolve(folder), folder, files);
                if (!jetzt.isEmpty()) stand.put(SAGAS.get(folder), jetzt);
            } catch (Exception e) {
                DMZSparking.LOGGER.error("[Quest] {} failed: {}", folder, e.toString());
            }
        });

        QuestProgressMap.record(server, stand);

        Path sidequests = root.resolveSibling("sidequests");
        int removed = 0;
        // Categories come from the text before the first slash; for example, combat/frieza_rematch
        // gives category combat and file name frieza_rematch.
        for (String category : OWN_SIDEQUESTS.stream().map(sq -> sq.substring(0, sq.indexOf('/'))).distinct().toList()) {
            List<String> should = OWN_SIDEQUESTS.stream().filter(sq -> sq.startsWith(category + "/")).map(sq -> sq.substring(category.length() + 1)).toList();
            // Outdated own sidequests are removed per category before the listed ones are stored.
            removed += removeOwnFiles(sidequests.resolve(category), "sidequests/" + category, should);
        }
        if (removed > 0) DMZSparking.LOGGER.info("[Quest] {} withdrawn sidequests removed.", removed);
        int inserted = 0;
        for (String s : OWN_SIDEQUESTS)
            try {
                if (storeSidequest(s, sidequests, status)) inserted++;
            } catch (Exception e) {
                DMZSparking.LOGGER.error("[Quest] Sidequest {} failed: {}", s, e.toString());
            }
        if (inserted > 0) DMZSparking.LOGGER.info("[Quest] {} own sidequests inserted.", inserted);

        // Runs after every sidequest has been stored, so it sees the final set of files.
        SidequestAnchor.fix(root, sidequests, ownFolder);

        status.persist();
        // The summary is logged only when something changed in this run.
        if (TOTALS[0] + TOTALS[1] + TOTALS[2] + TOTALS[3] > 0)
            DMZSparking.LOGGER.info("[Quest] {} quests inserted, {} renumbered, {} outdated removed, {} pairs swapped.", TOTALS[0], TOTALS[1], TOTALS[2], TOTALS[3]);
    }

    /**
     * Deletes .json files in target that are not in fileNames and contain the "quest.dmzsparking."
     * marker; files without the marker, or named with SafeQuestInstaller.PREFIX, are never touched.
     * Names may come with or without .json.
     * Returns the number deleted, and 0 for a missing folder.
     */
    private static int removeOwnFiles(Path target, String folder, List<String> fileNames) {
        if (!Files.isDirectory(target)) return 0;
        Set<String> should = new HashSet<>();
        for (String n : fileNames) should.add(n.endsWith(".json") ? n : n + ".json");
        int removed = 0;
        try (Stream<Path> entries = Files.list(target)) {
            // The listing is collected into a list first, so deleting files does not happen while
            // the directory stream is still being read.
            for (Path f : entries.toList()) {
                String name = f.getFileName().toString();
                // Files under our other parts' prefix (daily orders, prologue and saga side quests) are theirs.
                if (!name.endsWith(".json") || should.contains(name) || name.startsWith(SafeQuestInstaller.PREFIX)) continue;

                String content;
                try {
                    content = Files.readString(f, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    // A file that cannot be read is kept, since its marker cannot be checked.
                    DMZSparking.LOGGER.warn("[QuestInstaller] recovering from {}", e.toString());
                    continue;
                }
                if (!content.contains("quest.dmzsparking.")) continue;
                try {
                    Files.delete(f);
                    removed++;
                    DMZSparking.LOGGER.info("[Quest] {}/{} removed - no longer present in the jar.", folder, name);
                } catch (Exception e) {
                    DMZSparking.LOGGER.warn("[Quest] {}/{} could not be removed: {}", folder, name, e.toString());
                }
            }
        } catch (Exception e) {
            DMZSparking.LOGGER.warn("[Quest] {} could not be cleaned up: {}", folder, e.toString());
        }
        return removed;
    }

    private static Map<Integer, Integer> process(Path target, String folder, List<String> fileNames, JarStamp status) throws Exception {
        // The base mod creates saga folders on start; a missing one is skipped here and handled by
        // the tick retry or the next start.
        if (!Files.isDirectory(target)) {
            DMZSparking.LOGGER.warn("[Quest] {} does not exist yet - DMZ creates the quests on start. It will apply next time.", target);
            return Map.of();
        }
        int removedCount = 0, copied = 0;
        // A file counts as inserted only when JarStamp.store returns true.
        for (String name : fileNames)
            if (storeQuest(folder, name, target, status)) copied++;

        // Removal runs after storing, and it keeps every listed name, so freshly stored files are
        // never removed.
        removedCount += removeOwnFiles(target, folder, fileNames);

        int swapped = 0;
        // Swaps happen before renumber, so the chained ids and pinned levels are applied to the
        // swapped content.
        for (String[] pairOne : CONTENT_SWAP.getOrDefault(folder, List.of()))
            if (swapContents(target, pairOne[0], pairOne[1], pairOne[2])) swapped++;

        Map<Integer, Integer> moved = new LinkedHashMap<>();
        int renumbered = renumber(target, folder, moved);
        if (swapped > 0) DMZSparking.LOGGER.debug("[Quest] {}: {} quest pair(s) swapped.", folder, swapped);
        if (removedCount + copied + renumbered > 0) DMZSparking.LOGGER.debug("[Quest] {}: {} inserted, {} renumbered, {} outdated removed.", folder, copied, renumbered, removedCount);
        TOTALS[0] += copied;
        TOTALS[1] += renumbered;
        TOTALS[2] += removedCount;
        TOTALS[3] += swapped;
        return moved;
    }

    private static boolean swapContents(Path target, String firstFile, String secondFile, String titleOfFirst) throws Exception {
        Path firstPath = target.resolve(firstFile + ".json");
        Path secondPath = target.resolve(secondFile + ".json");
        if (!Files.isRegularFile(firstPath) || !Files.isRegularFile(secondPath)) return false;

        // Parsed with the platform default charset, while writes use UTF-8.
        JsonObject firstEntry = JsonParser.parseString(Files.readString(firstPath)).getAsJsonObject();
        JsonObject secondEntry = JsonParser.parseString(Files.readString(secondPath)).getAsJsonObject();

        // The first file already carries the wanted title, so the pair was swapped on an earlier
        // run; this keeps the swap from being undone.
        if (titleOfFirst.equals(text(firstEntry, "title"))) return false;
        if (!titleOfFirst.equals(text(secondEntry, "title"))) {
            DMZSparking.LOGGER.warn("[Quest] Swap skipped: '{}' is in neither of the two files. Did DMZ change the quest?", titleOfFirst);
            return false;
        }

        // Identical key sets are required so that every field can be looked up in both objects
        // during the copy.
        if (!firstEntry.keySet().equals(secondEntry.keySet())) {
            DMZSparking.LOGGER.warn("[Quest] Swap skipped: {} and {} no longer carry the same fields. Did DMZ change the quest format?", firstFile, secondFile);
            return false;
        }

        JsonObject newFirst = new JsonObject();
        JsonObject newSecond = new JsonObject();
        // Each field comes from the other file, except the STAYS_DOWN fields, which stay with
        // their own file; copies are deep, so the two new objects share no elements.
        for (String fieldRef : firstEntry.keySet()) {
            newFirst.add(fieldRef, (STAYS_DOWN.contains(fieldRef) ? firstEntry : secondEntry).get(fieldRef).deepCopy());
        }
        for (String fieldRef : secondEntry.keySet()) {
            newSecond.add(fieldRef, (STAYS_DOWN.contains(fieldRef) ? secondEntry : firstEntry).get(fieldRef).deepCopy());
        }

        Files.writeString(firstPath, GSON.toJson(newFirst), StandardCharsets.UTF_8);
        Files.writeString(secondPath, GSON.toJson(newSecond), StandardCharsets.UTF_8);
        return true;
    }

    private static boolean storeSidequest(String path, Path sidequests, JarStamp status) throws Exception {
        return status.store("/dmzsparking/sidequests/" + path + ".json", sidequests.resolve(path + ".json"), "sidequests/" + path);
    }

    private static boolean storeQuest(String folder, String name, Path target, JarStamp status) throws Exception {
        return status.store("/dmzsparking/quests/" + folder + "/" + name + ".json", target.resolve(name + ".json"), "quests/" + folder + "/" + name);
    }

    /**
     * Makes a saga folder's ids run 1, 2, 3 ... in file-name order and points each quest's
     * SAGA_QUEST prerequisite at the quest before it. Each old id that changes goes into movedOut
     * as old to new. Returns how many files were rewritten.
     */
    private static int renumber(Path target, String folder, Map<Integer, Integer> movedOut) throws Exception {
        String sagaId = SAGAS.get(folder);
        int fromNumber = 1;
        List<Path> files;
        try (Stream<Path> stream = Files.list(target)) {
            // The order is lexical on the full path, so name prefixes sort numerically only when
            // they have the same width; 09_ sorts before 10_, but 9_ sorts after 10_.
            files = stream.filter(path -> path.toString().endsWith(".json")).sorted().toList();
        }

        List<JsonObject> contentList = new ArrayList<>();
        Map<Integer, Integer> oldToNew = new LinkedHashMap<>();
        int nextFree = 1;
        for (Path p : files) {
            JsonObject d;
            try {
                d = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
            } catch (Exception e) {
                DMZSparking.LOGGER.warn("[Quest] {} is unreadable - it keeps its number and everything after it may shift.", p.getFileName());
                // A null placeholder keeps contentList indexes aligned with files. The file gets
                // no new id and is later skipped.
                contentList.add(null);
                continue;
            }
            contentList.add(d);
            int previous = d.get("id").getAsInt();
            // Ids below fromNumber (1) are kept. Example: files with ids 1 and 5 get 1 and 2, and
            // 5 to 2 is recorded.
            int fresh = previous < fromNumber ? previous : nextFree;
            oldToNew.put(contentList.size() - 1, fresh);
            if (previous != fresh) movedOut.put(previous, fresh);
            // Using the maximum keeps the next id above any kept one, so no two files get the same
            // new id.
            nextFree = Math.max(nextFree, fresh) + 1;
        }

        int changed = 0;
        Integer predecessor = null;
        for (int i = 0; i < files.size(); i++) {
            JsonObject d = contentList.get(i);
            if (d == null) continue;
            JsonObject before = d.deepCopy();
            int fresh = oldToNew.get(i);
            d.addProperty("id", fresh);

            // The level key is the file name without .json, matched against LEVELS_FIXED for this
            // folder.
            Integer fixedLevel = LEVELS_FIXED.getOrDefault(folder, Map.of()).get(files.get(i).getFileName().toString().replace(".json", ""));
            if (fixedLevel != null) setLevel(d, fixedLevel);

            // The first readable file has no predecessor and keeps its prerequisites unchanged.
            if (predecessor != null) setPredecessor(d, sagaId, predecessor);

            // Comparing with the deep copy taken before the edits means unchanged files are not
            // rewritten.
            if (!d.equals(before)) {
                Files.writeString(files.get(i), GSON.toJson(d), StandardCharsets.UTF_8);
                changed++;
            }
            // Only readable files advance the chain, so a quest after an unreadable file points to
            // the last readable one.
            predecessor = fresh;
        }
        return changed;
    }

    /**
     * Collects number drift as expected to actual. It first checks the numeric file-name prefix
     * against the id inside each file, for example 15_x.json holding id 14 gives 15 to 14. It then
     * checks the id in each listed jar file against the world copy.
     */
    private static Map<Integer, Integer> reconcile(Path target, String folder, List<String> fileNames) throws Exception {
        Map<Integer, Integer> drifted = new LinkedHashMap<>();
        if (!Files.isDirectory(target)) return drifted;

        try (Stream<Path> stream = Files.list(target)) {
            for (Path p : stream.filter(path -> path.toString().endsWith(".json")).toList()) {
                String name = p.getFileName().toString();
                Matcher match = Pattern.compile("^(\\d+)_").matcher(name);
                if (!match.find()) continue;
                try {
                    int fromName = Integer.parseInt(match.group(1));
                    int inTheFile = JsonParser.parseString(Files.readString(p)).getAsJsonObject().get("id").getAsInt();
                    if (fromName != inTheFile) drifted.put(fromName, inTheFile);
                } catch (Exception ignored) {
                    DMZSparking.LOGGER.warn("[Quests] {} has no readable id - number check skipped.", p.getFileName());
                }
            }
        }

        // This pass runs second, so for the same expected number the jar-based entry replaces the
        // name-based one.
        for (String name : fileNames) {
            Path file = target.resolve(name + ".json");
            if (!Files.isRegularFile(file)) continue;
            try (InputStream in = QuestInstaller.class.getResourceAsStream("/dmzsparking/quests/" + folder + "/" + name + ".json")) {
                if (in == null) continue;
                int fromJar = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("id").getAsInt();
                int inLevel = JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("id").getAsInt();
                if (fromJar != inLevel) drifted.put(fromJar, inLevel);
            } catch (Exception unreadable) {
                DMZSparking.LOGGER.warn("[QuestInstaller] recovering from {}", unreadable.toString());
            }
        }
        return drifted;
    }

    /**
     * Sets minLevel on the first LEVEL condition under requirements. It does nothing when
     * requirements, conditions or a LEVEL condition is absent.
     */
    private static void setLevel(JsonObject quest, int level) {
        JsonObject startAt = quest.getAsJsonObject("requirements");
        if (startAt == null) return;
        JsonArray entries = startAt.getAsJsonArray("conditions");
        if (entries == null) return;
        for (JsonElement e : entries) {
            if (!e.isJsonObject()) continue;
            JsonObject c = e.getAsJsonObject();
            if ("LEVEL".equals(text(c, "type"))) {
                c.addProperty("minLevel", level);
                return;
            }
        }
    }

    /**
     * Sets questId on the first SAGA_QUEST condition whose sagaId matches this saga; conditions
     * for other sagas are left alone.
     */
    private static void setPredecessor(JsonObject quest, String sagaId, int number) {
        JsonObject ahead = quest.getAsJsonObject("prerequisites");
        if (ahead == null) return;
        JsonArray entries = ahead.getAsJsonArray("conditions");
        if (entries == null) return;
        for (JsonElement e : entries) {
            if (!e.isJsonObject()) continue;
            JsonObject c = e.getAsJsonObject();
            if (!"SAGA_QUEST".equals(text(c, "type")) || !sagaId.equals(text(c, "sagaId"))) continue;
            c.addProperty("questId", number);
            return;
        }
    }

    /**
     * Returns null for an absent key or a JSON null, so callers can compare with a constant's
     * equals without a null check.
     */
    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
