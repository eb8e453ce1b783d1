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
 * on the one before it, the enemies (spawned by the quest) and biomes the quests are known by, the
 * two wave fights, the masters' talks and the pod quest's structure.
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
            Map.entry("frieza:12", new String[]{null, "dragonminez:saga_frieza_first"}),
            Map.entry("frieza:13", new String[]{null, "dragonminez:saga_frieza_second"}),
            // The giant fish of the first classic quest (DragonMineZ' 01_giant_fish)
            Map.entry("classic:1", new String[]{null, "dragonminez:giant_fish"}),
            // The other classic fights (ClassicRegie's foes: the opening, the tournaments' bouts as the announcer
            // calls them, Red Ribbon, Baba's fighters, the Piccolo part), as the classic scenes name them
            Map.entry("classic:2", new String[]{null, "dragonminez:saga_oolong_transformed"}),
            Map.entry("classic:3", new String[]{null, "dragonminez:saga_oolong"}),
            Map.entry("classic:4", new String[]{null, "dragonminez:saga_teen_yamcha"}),
            Map.entry("classic:5", new String[]{null, "dragonminez:saga_ozaru"}),
            Map.entry("classic:10", new String[]{null, "dragonminez:saga_nam"}),
            Map.entry("classic:11", new String[]{null, "dragonminez:saga_jackie_chun"}),
            Map.entry("classic:12", new String[]{null, "dragonminez:saga_jackie_chun"}),
            Map.entry("classic:14", new String[]{null, "dragonminez:saga_sergeant_metallic"}),
            Map.entry("classic:15", new String[]{null, "dragonminez:saga_ninja_murasaki"}),
            Map.entry("classic:16", new String[]{null, "dragonminez:saga_a8"}),
            Map.entry("classic:20", new String[]{null, "dragonminez:saga_tao_pai_pai"}),
            Map.entry("classic:21", new String[]{null, "dragonminez:red_ribbon_commander"}),
            Map.entry("classic:22", new String[]{null, "dragonminez:saga_general_black_robot"}),
            Map.entry("classic:25", new String[]{null, "dragonminez:saga_invisible_man"}),
            Map.entry("classic:26", new String[]{null, "dmzsparking:saga_cl_mummy"}),
            Map.entry("classic:27", new String[]{null, "dmzsparking:saga_cl_devil"}),
            Map.entry("classic:28", new String[]{null, "dmzsparking:saga_cl_grandpa_gohan"}),
            Map.entry("classic:33", new String[]{null, "dragonminez:saga_chaoz"}),
            Map.entry("classic:34", new String[]{null, "dragonminez:saga_kid_krillin"}),
            Map.entry("classic:35", new String[]{null, "dragonminez:saga_young_tien"}),
            Map.entry("classic:36", new String[]{null, "dragonminez:saga_kid_goku"}),
            Map.entry("classic:38", new String[]{null, "dragonminez:saga_yajirobe"}),
            Map.entry("classic:39", new String[]{null, "dragonminez:saga_tambourine"}),
            Map.entry("classic:41", new String[]{null, "dragonminez:saga_kid_goku"}),
            Map.entry("classic:42", new String[]{null, "dragonminez:saga_shu_robot", "dragonminez:saga_mai_robot"}),
            Map.entry("classic:43", new String[]{null, "dragonminez:saga_pilaf_robot"}),
            Map.entry("classic:45", new String[]{null, "dragonminez:saga_piccolo_daimao_young"}),
            Map.entry("classic:48", new String[]{null, "dragonminez:saga_chichi"}),
            Map.entry("classic:49", new String[]{null, "dragonminez:saga_tien_t23"}),
            Map.entry("classic:50", new String[]{null, "dragonminez:saga_majunia"}),
            // The 25th tournament's bouts as its announcer calls them
            Map.entry("buu:5", new String[]{null, "dragonminez:saga_goten"}),
            Map.entry("buu:6", new String[]{null, "dragonminez:saga_kid_trunks"}),
            Map.entry("buu:7", new String[]{null, "dragonminez:saga_krillin"}),
            Map.entry("buu:8", new String[]{null, "dragonminez:saga_shin"}),
            Map.entry("buu:9", new String[]{null, "dragonminez:saga_spopovitch"}),
            // The GT fights whose fighting forms GtScenes names, Omega Shenron of the last
            Map.entry("gt:14", new String[]{null, "dragonminez:saga_baby_vegeta"}),
            Map.entry("gt:16", new String[]{null, "dragonminez:saga_super_baby_vegeta2"}),
            Map.entry("gt:19", new String[]{null, "dragonminez:saga_goku_gt"}),
            Map.entry("gt:20", new String[]{null, "dragonminez:saga_super_baby_vegeta2"}),
            Map.entry("gt:22", new String[]{null, "dragonminez:saga_trunks_gt"}),
            Map.entry("gt:25", new String[]{null, "dragonminez:saga_nappa"}),
            Map.entry("gt:26", new String[]{null, "dragonminez:saga_vegeta_gt"}),
            Map.entry("gt:27", new String[]{null, "dragonminez:saga_super_17"}),
            Map.entry("gt:28", new String[]{null, "dragonminez:saga_goku_gt_ssj4"}),
            Map.entry("gt:29", new String[]{null, "dragonminez:saga_a18_gt"}),
            Map.entry("gt:33", new String[]{null, "dragonminez:saga_wu_xing_long"}),
            Map.entry("gt:34", new String[]{null, "dragonminez:saga_liu_xing_long"}),
            Map.entry("gt:35", new String[]{null, "dragonminez:saga_qi_xing_long"}),
            Map.entry("gt:36", new String[]{null, "dragonminez:saga_neo_shenron"}),
            Map.entry("gt:46", new String[]{null, "dragonminez:saga_omega_shenron"}),
            // The foes the mod's scene tables cast for the later sagas' fights
            Map.entry("android:1", new String[]{null, "dragonminez:saga_mecha_frieza"}),
            Map.entry("android:2", new String[]{null, "dragonminez:saga_king_cold"}),
            Map.entry("android:5", new String[]{null, "dragonminez:saga_a19"}),
            Map.entry("android:6", new String[]{null, "dragonminez:saga_drgero"}),
            Map.entry("android:8", new String[]{null, "dragonminez:saga_a18"}),
            Map.entry("android:9", new String[]{null, "dragonminez:saga_a17"}),
            Map.entry("android:10", new String[]{null, "dragonminez:saga_cell_imperfect"}),
            Map.entry("android:11", new String[]{null, "dragonminez:saga_cell_semiperfect"}),
            Map.entry("android:13", new String[]{null, "dragonminez:saga_cell_perfect"}),
            Map.entry("android:15", new String[]{null, "dragonminez:saga_cell_superperfect"}),
            Map.entry("android:19", new String[]{null, "dragonminez:saga_a16"}),
            Map.entry("android:22", new String[]{null, "dragonminez:saga_goku_mid_ssj"}),
            Map.entry("future:2", new String[]{null, "dragonminez:saga_ftrunks_base", "dragonminez:saga_fgohan_base"}),
            Map.entry("future:3", new String[]{null, "dragonminez:saga_a17", "dragonminez:saga_a18"}),
            Map.entry("future:4", new String[]{null, "dragonminez:saga_fgohan_ssj"}),
            Map.entry("future:5", new String[]{null, "dragonminez:saga_a18", "dragonminez:saga_a17"}),
            Map.entry("future:6", new String[]{null, "dragonminez:saga_cell_imperfect"}),
            Map.entry("buu:1", new String[]{null, "dragonminez:saga_goten", "dragonminez:saga_gohan_end_ssj"}),
            Map.entry("buu:3", new String[]{null, "dragonminez:saga_kid_trunks", "dragonminez:saga_vegeta_end_ssj"}),
            Map.entry("buu:11", new String[]{null, "dragonminez:saga_puipui"}),
            Map.entry("buu:12", new String[]{null, "dragonminez:saga_yakon"}),
            Map.entry("buu:13", new String[]{null, "dragonminez:saga_dabura"}),
            Map.entry("buu:14", new String[]{null, "dragonminez:saga_buufat"}),
            Map.entry("buu:15", new String[]{null, "dragonminez:saga_goku_end_ssj2", "dragonminez:saga_vegeta_majin"}),
            Map.entry("buu:16", new String[]{null, "dragonminez:saga_buufat"}),
            Map.entry("buu:17", new String[]{null, "dragonminez:saga_babidi"}),
            Map.entry("buu:18", new String[]{null, "dragonminez:saga_goku_end_ssj3"}),
            Map.entry("buu:19", new String[]{null, "dragonminez:saga_gotenks"}),
            Map.entry("buu:20", new String[]{null, "dragonminez:saga_evilbuu"}),
            Map.entry("buu:21", new String[]{null, "dragonminez:saga_krillin", "dragonminez:saga_a18"}),
            Map.entry("buu:22", new String[]{null, "dragonminez:saga_superbuu"}),
            Map.entry("buu:23", new String[]{null, "dragonminez:saga_gotenks_ssj3"}),
            Map.entry("buu:25", new String[]{null, "dragonminez:saga_superbuu"}),
            Map.entry("buu:26", new String[]{null, "dragonminez:saga_superbuu_gotenks"}),
            Map.entry("buu:27", new String[]{null, "dragonminez:saga_superbuu_gohan"}),
            Map.entry("buu:28", new String[]{null, "dragonminez:saga_goku_end_ssj2", "dragonminez:saga_vegeta_end_ssj2"}),
            Map.entry("buu:30", new String[]{null, "dragonminez:saga_kidbuu"}),
            Map.entry("buu:31", new String[]{null, "dragonminez:saga_goku_end_ssj3"}),
            Map.entry("buu:32", new String[]{null, "dragonminez:saga_vegeta_end_ssj2"}),
            Map.entry("buu:33", new String[]{null, "dragonminez:saga_buufat"}),
            Map.entry("buu:34", new String[]{null, "dragonminez:saga_kidbuu"}),
            Map.entry("buu:37", new String[]{null, "dragonminez:saga_videl"}),
            Map.entry("buu:39", new String[]{null, "dragonminez:saga_gotenks_ssj"}),
            Map.entry("buu:40", new String[]{null, "dragonminez:saga_gohan_end_ultimate"}),
            Map.entry("buu:41", new String[]{null, "dragonminez:saga_vegetto_ssj"}),
            Map.entry("daima:1", new String[]{null, "dragonminez:saga_vegeta_daima"}),
            Map.entry("daima:5", new String[]{null, "dragonminez:bandit"}),
            Map.entry("daima:6", new String[]{null, "dragonminez:saga_glorio"}),
            Map.entry("daima:7", new String[]{null, "dragonminez:saga_tamagami_3"}),
            Map.entry("daima:8", new String[]{null, "dragonminez:saga_majin_kuu"}),
            Map.entry("daima:10", new String[]{null, "dragonminez:saga_tamagami_2"}),
            Map.entry("daima:11", new String[]{null, "dragonminez:saga_majin_duu"}),
            Map.entry("daima:13", new String[]{null, "dragonminez:saga_tamagami_1"}),
            Map.entry("daima:14", new String[]{null, "dragonminez:saga_vegeta_mini"}),
            Map.entry("daima:16", new String[]{null, "dragonminez:saga_gomah_mini"}),
            Map.entry("daima:17", new String[]{null, "dragonminez:saga_gomah_third_eye"}),
            Map.entry("movies:2", new String[]{null, "dragonminez:saga_garlick_jr"}),
            Map.entry("movies:3", new String[]{null, "dragonminez:saga_garlick_jr"}),
            Map.entry("movies:5", new String[]{null, "dragonminez:saga_kid_gohan", "dragonminez:saga_krillin"}),
            Map.entry("movies:6", new String[]{null, "dragonminez:saga_dr_wheelo"}),
            Map.entry("movies:8", new String[]{null, "dragonminez:saga_goku_mid_base"}),
            Map.entry("movies:9", new String[]{null, "dragonminez:saga_ozaru"}),
            Map.entry("movies:10", new String[]{null, "dragonminez:saga_turles"}),
            Map.entry("movies:11", new String[]{null, "dragonminez:saga_slug_soldier"}),
            Map.entry("movies:12", new String[]{null, "dragonminez:saga_slug"}),
            Map.entry("movies:13", new String[]{null, "dragonminez:saga_slug"}),
            Map.entry("movies:14", new String[]{null, "dragonminez:saga_salza", "dragonminez:saga_neiz", "dragonminez:saga_dore"}),
            Map.entry("movies:15", new String[]{null, "dragonminez:saga_cooler"}),
            Map.entry("movies:16", new String[]{null, "dragonminez:saga_cooler"}),
            Map.entry("movies:17", new String[]{null, "dragonminez:saga_gete_robot"}),
            Map.entry("movies:18", new String[]{null, "dragonminez:saga_metal_cooler"}),
            Map.entry("movies:19", new String[]{null, "dragonminez:saga_metal_cooler_core"}),
            Map.entry("movies:20", new String[]{null, "dragonminez:saga_a14", "dragonminez:saga_a15"}),
            Map.entry("movies:21", new String[]{null, "dragonminez:saga_a13"}),
            Map.entry("movies:22", new String[]{null, "dragonminez:saga_a13"}),
            Map.entry("movies:23", new String[]{null, "dragonminez:saga_broly_base"}),
            Map.entry("movies:24", new String[]{null, "dragonminez:saga_paragus"}),
            Map.entry("movies:25", new String[]{null, "dragonminez:saga_broly_ssj_restricted"}),
            Map.entry("movies:26", new String[]{null, "dragonminez:saga_zangya", "dragonminez:saga_bujin", "dragonminez:saga_bido"}),
            Map.entry("movies:27", new String[]{null, "dragonminez:saga_gokua"}),
            Map.entry("movies:28", new String[]{null, "dragonminez:saga_bojack"}),
            Map.entry("movies:29", new String[]{null, "dragonminez:saga_bojack"}),
            Map.entry("movies:30", new String[]{null, "dragonminez:saga_broly_ssj"}),
            Map.entry("movies:31", new String[]{null, "dragonminez:saga_goten", "dragonminez:saga_kid_trunks"}),
            Map.entry("movies:32", new String[]{null, "dragonminez:saga_broly_lssj"}),
            Map.entry("movies:33", new String[]{null, "dragonminez:saga_bio_broly"}),
            Map.entry("movies:34", new String[]{null, "dragonminez:saga_bio_broly"}),
            Map.entry("movies:36", new String[]{null, "dragonminez:saga_janemba_fat"}),
            Map.entry("movies:37", new String[]{null, "dragonminez:saga_janemba_fat"}),
            Map.entry("movies:38", new String[]{null, "dragonminez:saga_hirudegarn_incomplete2"}),
            Map.entry("movies:39", new String[]{null, "dragonminez:saga_hirudegarn_incomplete2"}),
            Map.entry("movies:40", new String[]{null, "dragonminez:saga_hirudegarn"}));

    /** The quests fought as waves, with the enemy of their waves (Frieza's soldiers, Gomah's). */
    private static final Map<String, String> WAVES = Map.of("frieza:20", "dragonminez:saga_friezasoldier01",
            "daima:15", "dragonminez:saga_gomah_soldier_1");

    /** The places a quest is met at: the Saiyan pod the pod quest leads to. */
    private static final Map<String, String> STRUCTURES = Map.of("saiyan:14", "dragonminez:vegeta_pod");

    /** The talks: the master the mod's classic scenes find there (Roshi at his house, Korin on his tower, Baba, Popo, Goku). */
    private static final Map<String, String> TALKS = Map.of("classic:6", "roshi", "classic:7", "roshi", "classic:19", "karin",
            "classic:23", "uranai_earth", "classic:30", "roshi", "classic:46", "popo", "classic:52", "goku");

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
                            quest(id, n, "dmz.quest." + name + n + ".name", FIGHTS.get(key), WAVES.get(key), TALKS.get(key), STRUCTURES.get(key)));
                }
                Files.createDirectories(sagas);
                Files.writeString(manifest, GSON.toJson(saga), StandardCharsets.UTF_8);
            }
            if (!movies) previous = id;
        }
    }

    private static JsonObject quest(String sagaId, int n, String title, String[] fight, String waves, String talk, String structure) {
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
        if (waves != null) {
            JsonObject survive = new JsonObject();
            survive.addProperty("type", "SURVIVE_WAVES");
            survive.addProperty("waves", 1);
            survive.addProperty("entity", waves);
            survive.addProperty("count", 3);
            objectives.add(survive);
        }
        if (structure != null) {
            JsonObject at = new JsonObject();
            at.addProperty("type", "STRUCTURE");
            at.addProperty("structure", structure);
            objectives.add(at);
        }
        if (talk != null) {
            JsonObject to = new JsonObject();
            to.addProperty("type", "TALK_TO");
            to.addProperty("npcId", talk);
            objectives.add(to);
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
