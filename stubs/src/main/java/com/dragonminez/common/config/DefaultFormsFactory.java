// Stand-in for DragonMineZ's com.dragonminez.common.config.DefaultFormsFactory (DragonMineZ can't be had here).
package com.dragonminez.common.config;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Writes the form groups DragonMineZ ships into a folder and lists them in a map. The shipped groups
 * are the ones registered with {@link #registerDefault}; none come built in here.
 */
public class DefaultFormsFactory {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Map<String, Map<String, FormConfig>> RACE_DEFAULTS = new LinkedHashMap<>();
    private static final Map<String, FormConfig> STACK_DEFAULTS = new LinkedHashMap<>();

    public DefaultFormsFactory() {
    }

    public static synchronized void registerDefault(String race, String group, FormConfig config) {
        if (race == null) STACK_DEFAULTS.put(group, config);
        else RACE_DEFAULTS.computeIfAbsent(race, k -> new LinkedHashMap<>()).put(group, config);
    }

    public static Map<String, FormConfig> createDefaultForms(String race) {
        return new LinkedHashMap<>(RACE_DEFAULTS.getOrDefault(race, Map.of()));
    }

    public void createDefaultStackForms(Path dir, Map<String, FormConfig> out) throws IOException {
        write(dir, STACK_DEFAULTS, out);
    }

    public void createDefaultFormsForRace(String race, Path dir, Map<String, FormConfig> out) throws IOException {
        write(dir, RACE_DEFAULTS.getOrDefault(race, Map.of()), out);
    }

    private static void write(Path dir, Map<String, FormConfig> groups, Map<String, FormConfig> out) throws IOException {
        Files.createDirectories(dir);
        for (Map.Entry<String, FormConfig> e : groups.entrySet()) {
            try (Writer w = Files.newBufferedWriter(dir.resolve(e.getKey() + ".json"), StandardCharsets.UTF_8)) {
                GSON.toJson(e.getValue(), w);
            }
            if (out != null) out.put(e.getKey(), e.getValue());
        }
    }
}
