package com.nornelio.dmzsparking.form;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Installed files record: which files this mod wrote into DragonMineZ's config folder,
 * and a fingerprint of the bundle it shipped, so a later run can refresh our own files
 * and still tell them from a pack maker's.
 */
final class FormRecord {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    static final String RECORD = "dmzsparking/forms.json";

    private FormRecord() {
    }

    static Set<String> recordedFiles(Path configRoot) {
        Path record = configRoot.resolve(RECORD);
        return Files.isRegularFile(record) ? new HashSet<>(readRecord(record)) : Set.of();
    }

    /**
     * The fingerprint the last run recorded; empty when there is none.
     */
    static String recordedHash(Path configRoot) {
        try {
            Path record = configRoot.resolve(RECORD);
            if (!Files.isRegularFile(record)) {
                return "";
            }
            JsonObject root = JsonParser.parseString(Files.readString(record, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement hash = root.get("bundleHash");
            return hash != null && hash.isJsonPrimitive() ? hash.getAsString() : "";
        } catch (Exception broken) {
            DMZSparking.LOGGER.debug("[FormRecord] recovering from {}", broken.toString());
            return "";
        }
    }

    static void remember(Path configRoot, Path dmzRoot, String bundleHash) {
        try {
            writeRecord(configRoot.resolve(RECORD), remaining(dmzRoot), bundleHash);
        } catch (Exception e) {
            DMZSparking.LOGGER.debug("[Forms] Record not written: {}", e.toString());
        }
    }

    /**
     * What the record keeps: our shipped files still sitting in their folders. A file
     * that was removed leaves the record.
     */
    private static List<String> remaining(Path dmzRoot) {
        List<String> present = new ArrayList<>();
        for (String file : FormBundle.FILES) {
            if (Files.isRegularFile(dmzRoot.resolve(file))) {
                present.add(file);
            }
        }
        return present;
    }

    private static List<String> readRecord(Path record) {
        List<String> out = new ArrayList<>();
        try {
            JsonObject root = JsonParser.parseString(Files.readString(record, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement list = root.get("installed");
            if (list != null && list.isJsonArray()) {
                for (JsonElement element : list.getAsJsonArray()) {
                    if (element.isJsonPrimitive()) {
                        out.add(element.getAsString());
                    }
                }
            }
            return out;
        } catch (Exception broken) {
            // A record that cannot be read yields what was read so far.
            DMZSparking.LOGGER.debug("[FormRecord] recovering from {}", broken.toString());
            return out;
        }
    }

    private static void writeRecord(Path record, List<String> installed, String bundleHash) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("comment", "Files this mod installed into config/dragonminez, and a fingerprint of the "
                + "versions it shipped. Used to refresh our own forms after an update and to tell our files from a pack maker's. Do not edit.");
        root.addProperty("bundleHash", bundleHash);
        JsonArray list = new JsonArray();
        for (String path : installed) {
            list.add(path);
        }
        root.add("installed", list);
        Files.createDirectories(record.getParent());
        Files.write(record, GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
    }
}
