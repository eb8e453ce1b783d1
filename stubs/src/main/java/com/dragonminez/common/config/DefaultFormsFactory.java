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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Writes the form groups DragonMineZ ships into a folder (those not there yet) and lists them in a
 * map. Built in, in their plainest form: each group's forms by name, one skill level apart, each on
 * its requisite, with strength, skill, power and defence at 1.5 - Super Saiyan, the Saiyan Oozaru
 * line (Oozaru, Golden Oozaru, Super Saiyan 4), the Namekian
 * Giant / Full Power / Super Namekian line, the Frost Demon evolutions and the Majin pure forms.
 * Further groups may be added with {@link #registerDefault}.
 */
public class DefaultFormsFactory {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Map<String, Map<String, FormConfig>> RACE_DEFAULTS = new LinkedHashMap<>();
    private static final Map<String, FormConfig> STACK_DEFAULTS = new LinkedHashMap<>();

    /** Race, group, form: requisite ("" for none). */
    private static final String SHIPPED = """
            {"saiyan": {"superforms": {"supersaiyan": ""}, "oozaru": {"oozaru": "", "goldenoozaru": "oozaru.oozaru", "supersaiyan4": "oozaru.goldenoozaru"}},
             "namekian": {"superforms": {"giant": "", "fullpower": "superforms.giant", "supernamekian": "superforms.fullpower"}},
             "frostdemon": {"evolutionforms": {"second": "", "third": "evolutionforms.second"}},
             "majin": {"pureforms": {"kid": "", "evil": "pureforms.kid", "super": "pureforms.evil", "ultra": "pureforms.super"}}}""";

    static {
        JsonObject shipped = JsonParser.parseString(SHIPPED).getAsJsonObject();
        for (String race : shipped.keySet()) {
            for (Map.Entry<String, JsonElement> g : shipped.getAsJsonObject(race).entrySet()) {
                FormConfig group = new FormConfig();
                group.setGroupName(g.getKey());
                group.setFormType("oozaru".equals(g.getKey()) ? "superforms" : g.getKey()); // the Oozaru line goes with the Super Saiyan skill
                int level = 1;
                for (Map.Entry<String, JsonElement> f : g.getValue().getAsJsonObject().entrySet()) {
                    FormConfig.FormData form = new FormConfig.FormData();
                    form.setName(f.getKey());
                    form.setUnlockOnSkillLevel(level++);
                    if (!f.getValue().getAsString().isEmpty()) form.setFormRequisite(f.getValue().getAsString());
                    for (String stat : new String[]{"STR", "SKP", "PWR", "DEF"}) form.setMultiplier(stat, 1.5);
                    group.getForms().put(f.getKey(), form);
                }
                registerDefault(race, g.getKey(), group);
            }
        }
    }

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

    /** Writes the shipped groups missing from config/dragonminez (races/&lt;race&gt;/forms and forms). */
    static void writeDefaults(Path configDir) throws IOException {
        DefaultFormsFactory factory = new DefaultFormsFactory();
        for (String race : RACE_DEFAULTS.keySet()) {
            factory.createDefaultFormsForRace(race, configDir.resolve("races").resolve(race).resolve("forms"), new LinkedHashMap<>());
        }
        factory.createDefaultStackForms(configDir.resolve("forms"), new LinkedHashMap<>());
    }

    private static void write(Path dir, Map<String, FormConfig> groups, Map<String, FormConfig> out) throws IOException {
        Files.createDirectories(dir);
        for (Map.Entry<String, FormConfig> e : groups.entrySet()) {
            Path file = dir.resolve(e.getKey() + ".json");
            if (!Files.exists(file)) {
                try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                    GSON.toJson(e.getValue(), w);
                }
            }
            if (out != null) out.put(e.getKey(), e.getValue());
        }
    }
}
