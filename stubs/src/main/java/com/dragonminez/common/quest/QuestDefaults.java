// Stand-in for DragonMineZ's com.dragonminez.common.quest.QuestDefaults (DragonMineZ can't be had here).
package com.dragonminez.common.quest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.dragonminez.common.config.ConfigManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * DragonMineZ's own sagas, written into the world's dragonminez folder: sagas/&lt;id&gt;.json and
 * quests/saga_&lt;name&gt;/NN_&lt;stem&gt;.json. Plain: ids, titles (language keys), each quest waiting
 * on the one before it, the enemies (spawned by the quest) and biomes the quests are known by and the
 * two wave fights.
 */
public final class QuestDefaults {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** The sagas in story order: name (saga id name_saga, folder saga_name) and quest count. */
    private static final Object[][] SAGAS = {
            {"classic", 52}, {"saiyan", 16}, {"frieza", 22}, {"android", 22}, {"future", 13},
            {"buu", 42}, {"daima", 17}, {"gt", 46}, {"movies", 40}};

    /** Quests with a file stem of their own; the others are NN_quest_N. */
    private static final Map<String, String> STEMS = Map.of(
            "saiyan:3", "survive_wilderness_training", "saiyan:8", "kill_the_saibamans",
            "saiyan:9", "hold_against_nappa", "saiyan:10", "senzu_from_korin",
            "saiyan:15", "prepare_for_namek", "gt:46", "omega_shenron_final");

    /** The biome (or null) and the enemies of the quests that name them. */
    private static final Map<String, String[]> FIGHTS = Map.ofEntries(
            Map.entry("classic:8", new String[]{null, "dragonminez:saga_kid_goku", "dragonminez:saga_kid_krillin"}),
            Map.entry("classic:9", new String[]{null, "dragonminez:saga_giran"}),
            Map.entry("classic:13", new String[]{"#dragonminez:is_plains", "dragonminez:saga_colonel_silver"}),
            Map.entry("classic:17", new String[]{null, "dragonminez:saga_general_blue"}),
            Map.entry("classic:18", new String[]{null, "dragonminez:saga_kid_goku"}),
            Map.entry("classic:24", new String[]{null, "dmzsparking:saga_cl_vampire"}),
            Map.entry("classic:29", new String[]{null, "dragonminez:saga_kid_goku"}),
            Map.entry("classic:32", new String[]{null, "dragonminez:saga_yamcha"}),
            Map.entry("classic:37", new String[]{null, "dragonminez:saga_kid_krillin"}),
            Map.entry("classic:40", new String[]{null, "dragonminez:saga_piccolo_daimao_old"}),
            Map.entry("classic:44", new String[]{null, "dragonminez:saga_drum"}),
            Map.entry("classic:47", new String[]{null, "dragonminez:saga_tao_pai_pai"}),
            Map.entry("classic:51", new String[]{null, "dragonminez:saga_majunia"}),
            Map.entry("saiyan:1", new String[]{"#dragonminez:is_plains", "dragonminez:saga_raditz"}),
            Map.entry("saiyan:3", new String[]{"#dragonminez:is_plains", "dragonminez:dino1"}),
            Map.entry("saiyan:8", new String[]{"#dragonminez:is_plains", "#dragonminez:saibamen"}),
            Map.entry("saiyan:9", new String[]{"#dragonminez:is_plains", "dragonminez:saga_nappa"}),
            Map.entry("saiyan:11", new String[]{"dragonminez:rocky", "dragonminez:saga_vegeta"}),
            Map.entry("saiyan:12", new String[]{"dragonminez:rocky", "dragonminez:saga_ozaruvegeta"}),
            Map.entry("frieza:2", new String[]{null, "dragonminez:saga_cui"}),
            Map.entry("frieza:4", new String[]{null, "dragonminez:saga_dodoria"}),
            Map.entry("frieza:5", new String[]{null, "dragonminez:saga_zarbon"}),
            Map.entry("frieza:6", new String[]{null, "dragonminez:saga_vegeta_namek"}),
            Map.entry("frieza:12", new String[]{null, "dragonminez:saga_frieza_first"}));

    /** The quests fought as waves. */
    private static final java.util.Set<String> WAVES = java.util.Set.of("frieza:20", "daima:15");

    private QuestDefaults() {
    }

    /** Whether the default sagas are to be written: story mode and the default sagas are on. */
    public static boolean shouldCreateDefaults() {
        var gameplay = ConfigManager.getServerConfig().getGameplay();
        return Boolean.TRUE.equals(gameplay.getStoryModeEnabled()) && Boolean.TRUE.equals(gameplay.getCreateDefaultSagas());
    }

    /** Writes every default saga whose manifest is not in the sagas folder beside {@code quests}. */
    public static void createDefaultQuestFiles(Path quests) throws IOException {
        Path sagas = quests.resolveSibling("sagas");
        String previous = null;
        for (Object[] s : SAGAS) {
            String name = (String) s[0];
            String id = name + "_saga";
            boolean movies = "movies".equals(name);
            Path manifest = sagas.resolve(id + ".json");
            if (!Files.exists(manifest)) {
                JsonObject saga = new JsonObject();
                saga.addProperty("id", id);
                saga.addProperty("name", "dmz.saga." + id);
                saga.addProperty("questFolder", "saga_" + name);
                if (previous != null && !movies) {
                    JsonObject requirements = new JsonObject();
                    requirements.addProperty("previousSaga", previous);
                    saga.add("requirements", requirements);
                }
                for (int n = 1; n <= (int) s[1]; n++) {
                    String key = name + ":" + n;
                    writeQuest(quests.resolve("saga_" + name), String.format("%02d_%s.json", n, STEMS.getOrDefault(key, "quest_" + n)),
                            quest(id, n, "dmz.quest." + name + n + ".name", FIGHTS.get(key), WAVES.contains(key)));
                }
                Files.createDirectories(sagas);
                Files.writeString(manifest, GSON.toJson(saga), StandardCharsets.UTF_8);
            }
            if (!movies) previous = id;
        }
    }

    private static JsonObject quest(String sagaId, int n, String title, String[] fight, boolean waves) {
        JsonObject q = new JsonObject();
        q.addProperty("id", n);
        q.addProperty("title", title);
        JsonArray conditions = new JsonArray();
        if (n > 1) conditions.add(condition("SAGA_QUEST", "sagaId", sagaId, n - 1));
        q.add("prerequisites", group(conditions));
        JsonArray objectives = new JsonArray();
        for (int i = 1; fight != null && i < fight.length; i++) {
            JsonObject kill = new JsonObject();
            kill.addProperty("type", "KILL");
            kill.addProperty("entity", fight[i]);
            kill.addProperty("count", 1);
            kill.addProperty("spawn", "QUEST");
            objectives.add(kill);
        }
        if (fight != null && fight[0] != null) {
            JsonArray where = new JsonArray();
            where.add(condition("BIOME", "biomeId", fight[0], 0));
            q.add("startRequirements", group(where));
        }
        if (waves) {
            JsonObject survive = new JsonObject();
            survive.addProperty("type", "SURVIVE_WAVES");
            survive.addProperty("waves", 1);
            objectives.add(survive);
        }
        q.add("objectives", objectives);
        q.add("rewards", new JsonArray());
        return q;
    }

    private static JsonObject condition(String type, String field, String value, int questId) {
        JsonObject c = new JsonObject();
        c.addProperty("type", type);
        c.addProperty(field, value);
        if (questId > 0) c.addProperty("questId", questId);
        return c;
    }

    private static JsonObject group(JsonArray conditions) {
        JsonObject p = new JsonObject();
        p.addProperty("operator", "AND");
        p.add("conditions", conditions);
        return p;
    }

    /** Writes one default quest file. */
    static void writeQuest(Path folder, String fileName, JsonObject quest) throws IOException {
        Files.createDirectories(folder);
        Files.writeString(folder.resolve(fileName), GSON.toJson(quest), StandardCharsets.UTF_8);
    }
}
