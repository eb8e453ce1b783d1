/*
 * Removes files and entries that another mod wrote into the DragonMineZ config folder, once the
 * server has started and that mod, as detected by NoeaCompat.otherModPresent, is absent. The work
 * list is a JSON resource read from the classpath, and run applies its sections in a fixed order:
 * fingerprint-checked deletes, plain deletes, empty-folder removal under races/demon, form
 * trimming, price trimming in every race's character.json, then skills on disk and in
 * DragonMineZ's loaded SkillsConfig. Each helper reports whether it changed anything, and run
 * collects labels for those changes into one warning. Every rewrite goes through write, which uses
 * a shared pretty-printing Gson.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * <p>Removes what Dragon Block Noea left inside DragonMineZ' own config ({@code config/dragonminez/}) once Noea itself
 * is no longer installed. What to remove is listed in {@code noea_leftovers.json}, shipped inside this mod.</p>
 *
 * <p>A file listed under {@code deleteVerified} is only deleted when its SHA-256 matches the recorded one; an edited
 * file is kept. Shared files are never deleted, only {@link #dropForms trimmed} of the listed keys.</p>
 *
 * <p>It runs at {@code ServerStartedEvent} at {@code HIGHEST} priority.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class NoeaCleanup {

    /**
     * Static members only; no instances are made.
     */
    private NoeaCleanup() {}

    /**
     * Classpath location read by list(); if the resource is absent, list returns null and run
     * changes nothing.
     */
    private static final String LIST = "assets/dmzsparking/noea_leftovers.json";

    /**
     * HIGHEST priority makes this listener run before normal-priority listeners of the same
     * ServerStartedEvent.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void afterStart(ServerStartedEvent event) {
        // NoeaCompat caches this answer in a static field, so later calls in the same JVM reuse
        // the first result.
        if (NoeaCompat.otherModPresent()) {
            return;
        }
        // Any exception from run is logged rather than thrown on. Steps that finished before it
        // stay done, and the steps after it are skipped.
        try {
            run(FMLPaths.CONFIGDIR.get().resolve("dragonminez"));
        } catch (Exception failure) {
            DMZSparking.LOGGER.error("[Cleanup] Leftovers of Dragon Block Noea could not be removed.", failure);
        }
    }

    /**
     * Works only on paths under dmzRoot. Nothing is touched unless both the bundled list and the
     * folder exist.
     */
    private static void run(Path dmzRoot) throws Exception {
        JsonObject list = list();
        if (list == null) {
            return;
        }
        if (!Files.isDirectory(dmzRoot)) {
            return;
        }

        // Collects a label for each deletion or rewrite. Only a non-empty list produces the
        // closing warning.
        List<String> done = new ArrayList<>();

        // Maps a relative path to its recorded SHA-256 hex string. If the key holds something
        // other than an object, the cast throws and the run ends in afterStart's catch.
        JsonObject verified = list.getAsJsonObject("deleteVerified");
        if (verified != null) {
            for (Map.Entry<String, JsonElement> entry : verified.entrySet()) {
                // Keys are resolved against dmzRoot. Missing paths and directories are skipped
                // without a log line.
                Path target = dmzRoot.resolve(entry.getKey());
                if (!Files.isRegularFile(target)) {
                    continue;
                }
                // Only delete what we recognise. A file someone edited is theirs.
                if (!fingerprint(Files.readAllBytes(target)).equals(entry.getValue().getAsString())) {
                    DMZSparking.LOGGER.info("[Cleanup] {} was edited by hand - kept.", entry.getKey());
                    continue;
                }
                // Reaching this point means the hashes matched. The comparison is case-sensitive,
                // so recorded values must be lowercase hex, as fingerprint produces.
                Files.delete(target);
                done.add(entry.getKey());
            }
        }

        // Deleted without a fingerprint check.
        JsonArray byPath = list.getAsJsonArray("deleteByPath");
        if (byPath != null) {
            for (JsonElement entry : byPath) {
                // Entries are relative path strings. Only regular files are deleted; directories
                // and missing paths are ignored.
                Path target = dmzRoot.resolve(entry.getAsString());
                if (Files.isRegularFile(target)) {
                    Files.delete(target);
                    done.add(entry.getAsString());
                }
            }
        }

        // A race folder a user put their own file in is theirs, not Noea's.
        removeEmptyFolders(dmzRoot.resolve("races/demon"));

        // A shared file is trimmed, never deleted - and only of the listed forms.
        JsonObject drop = list.getAsJsonObject("dropForms");
        // Maps a form file's relative path to an array of form names to remove from it.
        if (drop != null) {
            for (Map.Entry<String, JsonElement> entry : drop.entrySet()) {
                List<String> forms = new ArrayList<>();
                entry.getValue().getAsJsonArray().forEach(e -> forms.add(e.getAsString()));
                if (dropForms(dmzRoot.resolve(entry.getKey()), forms)) {
                    // The label joins the path with the list's toString, so "a.json" with
                    // ["x","y"] becomes "a.json [x, y]".
                    done.add(entry.getKey() + " " + forms);
                }
            }
        }

        // The same array of names is applied to every entry under races. Entries without a
        // character.json fail isRegularFile and are skipped.
        JsonArray prices = list.getAsJsonArray("dropPrices");
        if (prices != null) {
            Path races = dmzRoot.resolve("races");
            if (Files.isDirectory(races)) {
                // Try-with-resources closes the directory stream. toList takes a snapshot before
                // any file is rewritten.
                try (Stream<Path> folders = Files.list(races)) {
                    for (Path race : folders.toList()) {
                        if (dropPrices(race.resolve("character.json"), prices)) {
                            done.add(race.getFileName() + "/character.json");
                        }
                    }
                }
            }
        }

        // Skills are trimmed both on disk and in the catalog DragonMineZ has already loaded.
        JsonObject skills = list.getAsJsonObject("skills");
        if (skills != null) {
            // The live catalog is cleaned even when skills.json is missing or unchanged.
            if (cleanSkillsFile(dmzRoot.resolve("skills.json"), skills)) {
                done.add("skills.json");
            }
            cleanLiveSkills(skills);
        }

        if (done.isEmpty()) {
            return;
        }
        DMZSparking.LOGGER.warn("[Cleanup] Dragon Block Noea is gone but had written into DragonMineZ' config. "
                + "Removed: {}. Its Demon race disappears from the menu after one more restart.", done);
    }

    /**
     * Removes the given forms from the {@code forms} object of a form file. The file is only rewritten when at least
     * one of them was present; an unreadable file is left alone.
     */
    private static boolean dropForms(Path target, List<String> forms) throws Exception {
        if (!Files.isRegularFile(target)) {
            return false;
        }
        JsonObject root;
        try {
            // Malformed JSON, or a root that is not an object, throws a RuntimeException and is
            // treated as unreadable. An I/O or charset failure from readString is not caught here
            // and propagates to run.
            root = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            DMZSparking.LOGGER.warn("[Cleanup] {} is unreadable - left alone.", target.getFileName());
            return false;
        }

        JsonElement all = root.get("forms");
        if (all == null || !all.isJsonObject()) {
            return false;
        }
        JsonObject present = all.getAsJsonObject();
        // Only zero versus non-zero matters. Forms listed but absent in the file are not counted.
        int removed = 0;
        for (String form : forms) {
            if (present.remove(form) != null) {
                removed++;
            }
        }
        // With nothing removed the file is not written, so its bytes and formatting stay exactly
        // as they were.
        if (removed == 0) {
            return false;
        }
        // The whole document is re-serialised, so the file's original layout is replaced by Gson's
        // pretty print.
        write(target, root);
        return true;
    }

    /**
     * Removes the given names from the {@code formSkillsCosts} object of a race's {@code character.json}. An unreadable
     * file is left alone.
     */
    private static boolean dropPrices(Path target, JsonArray names) throws Exception {
        if (!Files.isRegularFile(target)) {
            return false;
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            // Unlike dropForms, an unreadable character.json is skipped without a log line.
            return false;
        }

        JsonElement costs = root.get("formSkillsCosts");
        if (costs == null || !costs.isJsonObject()) {
            return false;
        }
        boolean changed = false;
        for (JsonElement name : names) {
            // JsonObject.remove matches keys exactly, so names here are case-sensitive, unlike the
            // array filtering in cleanSkillsFile.
            if (costs.getAsJsonObject().remove(name.getAsString()) != null) {
                changed = true;
            }
        }
        if (changed) {
            write(target, root);
        }
        return changed;
    }

    /**
     * Removes the listed names from DragonMineZ' {@code skills.json}: from the {@code formSkills},
     * {@code stackSkills}, {@code kiSkills} and {@code strikeSkills} arrays, from the {@code skills} definitions, and
     * from every master's list in {@code skillOfferings}. Names are matched ignoring case.
     */
    private static boolean cleanSkillsFile(Path target, JsonObject what) throws Exception {
        if (!Files.isRegularFile(target)) {
            return false;
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException broken) {
            DMZSparking.LOGGER.warn("[Cleanup] skills.json is unreadable - left alone.");
            return false;
        }

        boolean changed = false;

        // Each of these four keys in the work list holds names to filter from the array of the
        // same key in skills.json.
        for (String block : new String[]{"formSkills", "stackSkills", "kiSkills", "strikeSkills"}) {
            JsonArray names = names(what, block);
            JsonElement present = root.get(block);
            if (names == null || present == null || !present.isJsonArray()) {
                continue;
            }
            JsonArray list = present.getAsJsonArray();
            // Walks backwards so a removal only shifts elements already checked. For ["a","b","c"]
            // without "b", index 2 is checked, then "b" at 1 is removed, then index 0.
            for (int i = list.size() - 1; i >= 0; i--) {
                // An element that is not a primitive makes getAsString throw. The exception is not
                // caught in this method and ends the run.
                if (contains(names, list.get(i).getAsString())) {
                    list.remove(i);
                    changed = true;
                }
            }
        }

        JsonArray entries = names(what, "skills");
        if (entries != null && root.get("skills") != null && root.get("skills").isJsonObject()) {
            for (JsonElement e : entries) {
                // Definitions are removed by exact key through JsonObject.remove, not through the
                // case-insensitive contains.
                if (root.getAsJsonObject("skills").remove(e.getAsString()) != null) {
                    changed = true;
                }
            }
        }
        // One list of names filters every master's array. Masters whose value is not an array are
        // left as they are.
        JsonArray offered = names(what, "skillOfferings");
        if (offered != null && root.get("skillOfferings") != null && root.get("skillOfferings").isJsonObject()) {
            JsonObject masters = root.getAsJsonObject("skillOfferings");
            for (String master : masters.keySet()) {
                JsonElement value = masters.get(master);
                if (!value.isJsonArray()) {
                    continue;
                }
                JsonArray list = value.getAsJsonArray();
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (contains(offered, list.get(i).getAsString())) {
                        list.remove(i);
                        changed = true;
                    }
                }
            }
        }
        if (changed) {
            write(target, root);
        }
        return changed;
    }

    /**
     * Returns null when the section is absent or not an array. Every caller treats null as nothing
     * to remove.
     */
    private static JsonArray names(JsonObject what, String block) {
        JsonElement value = what.get(block);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    /**
     * Removes the same names {@code cleanSkillsFile} takes from disk from the skills catalog DragonMineZ has already
     * loaded. A failure here is only logged.
     */
    private static void cleanLiveSkills(JsonObject what) {
        // If the catalog is not loaded (null), only the disk copy gets cleaned.
        SkillsConfig live = ConfigManager.getSkillsConfig();
        if (live == null) {
            return;
        }
        try {
            removeAll(live.getKiSkills(), names(what, "kiSkills"));
            removeAll(live.getFormSkills(), names(what, "formSkills"));
            removeAll(live.getStackSkills(), names(what, "stackSkills"));
            removeAll(live.getStrikeSkills(), names(what, "strikeSkills"));
            // androidBlacklistedForms is cleaned here only; cleanSkillsFile does not touch that
            // key on disk.
            removeAll(live.getAndroidBlacklistedForms(), names(what, "androidBlacklistedForms"));

            JsonArray entries = names(what, "skills");
            if (entries != null && live.getSkills() != null) {
                for (JsonElement e : entries) live.getSkills().remove(e.getAsString());
            }
            JsonArray offered = names(what, "skillOfferings");
            if (offered != null && live.getSkillOfferings() != null) {
                // Offerings are a map of arbitrary values. Only values that are Lists are
                // filtered.
                for (Object value : live.getSkillOfferings().values()) {
                    if (value instanceof List<?> list) {
                        removeAll(list, offered);
                    }
                }
            }
        } catch (RuntimeException failure) {
            // A RuntimeException stops the remaining live steps; removals already applied, on disk
            // or in memory, stay.
            DMZSparking.LOGGER.debug("[Cleanup] Live skill catalog not cleaned: {}", failure.toString());
        }
    }

    private static void removeAll(List<?> list, JsonArray names) {
        if (list == null || names == null) {
            return;
        }
        // Non-String elements are always kept. Strings are matched ignoring case, so "KiBlast" is
        // removed by a listed "kiblast".
        list.removeIf(x -> x instanceof String s && contains(names, s));
    }

    /**
     * Linear, case-insensitive scan of the listed names. Each element must be a primitive, or
     * getAsString throws.
     */
    private static boolean contains(JsonArray names, String value) {
        for (JsonElement e : names) {
            if (e.getAsString().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Overwrites the file in place and ends it with the platform's line separator.
     */
    private static void write(Path target, JsonObject root) throws Exception {
        // Pretty-printed, with a trailing line break.
        Files.writeString(target, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
    }

    /**
     * Files.walk includes the folder itself. Sorting by path depth, deepest first, deletes
     * children before parents, so emptying races/demon/forms can leave races/demon empty, and it
     * is then removed too.
     */
    private static void removeEmptyFolders(Path folder) {
        try {
            if (!Files.isDirectory(folder)) {
                return;
            }
            try (Stream<Path> inside = Files.walk(folder)) {
                List<Path> deepestFirst = inside.sorted((a, b) -> b.getNameCount() - a.getNameCount()).toList();
                for (Path p : deepestFirst) {
                    if (Files.isDirectory(p)) {
                        try (Stream<Path> content = Files.list(p)) {
                            // findAny stops at the first entry, so a directory counts as empty
                            // without its whole listing being read.
                            if (content.findAny().isEmpty()) {
                                Files.delete(p);
                            }
                        }
                    }
                }
            }
        } catch (Exception failure) {
            // Folders deleted before the failure stay deleted; the rest are kept.
            DMZSparking.LOGGER.debug("[Cleanup] Empty folders kept: {}", failure.toString());
        }
    }

    /**
     * Returns null both when the resource is missing and when it fails to parse as a JSON object.
     * Either case makes run do nothing.
     */
    private static JsonObject list() {
        try (InputStream in = NoeaCleanup.class.getClassLoader().getResourceAsStream(LIST)) {
            return in == null ? null
                    : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception missing) {
            DMZSparking.LOGGER.debug("[Cleanup] {} not readable: {}", LIST, missing.toString());
            return null;
        }
    }

    /**
     * Produces 64 lowercase hex characters from the 32-byte SHA-256 digest. Formatting a Byte with
     * %02x adds 256 to negative values, so a byte of -1 becomes "ff".
     */
    private static String fingerprint(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
