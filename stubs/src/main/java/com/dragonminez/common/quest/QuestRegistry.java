// Stand-in for DragonMineZ's com.dragonminez.common.quest.QuestRegistry (DragonMineZ can't be had here).
package com.dragonminez.common.quest;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.quest.objectives.BiomeObjective;
import com.dragonminez.common.quest.objectives.DimensionObjective;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.StructureObjective;
import com.dragonminez.common.quest.objectives.SurviveWavesObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.quest.rewards.AttributesReward;
import com.dragonminez.common.quest.rewards.ItemReward;
import com.dragonminez.common.quest.rewards.SkillReward;
import com.dragonminez.common.quest.rewards.TPSReward;
import com.dragonminez.common.quest.rewards.TransformationReward;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Sagas and side quests. Loaded from config/dragonminez and from the running world's dragonminez
 * folder: sagas/&lt;id&gt;.json (manifest: id, name, requirements.previousSaga, questFolder) with their
 * quests in quests/&lt;questFolder&gt;/*.json, and side quests in quests/side/*.json (config) or
 * sidequests/&lt;category&gt;/*.json (world). Keys: "sagaId:questId" for saga quests, the string id for
 * side quests. The client view is the same data, delivered in-process.
 */
public final class QuestRegistry {
    private static final Map<String, Saga> SAGAS = new LinkedHashMap<>();
    private static final Map<String, Quest> QUESTS = new LinkedHashMap<>();
    private static boolean loaded;

    private QuestRegistry() {
    }

    private static synchronized void ensureLoaded() {
        if (!loaded) reload();
    }

    public static synchronized void clear() {
        SAGAS.clear();
        QUESTS.clear();
    }

    public static synchronized void registerSaga(Saga saga) {
        SAGAS.put(saga.getId(), saga);
        for (Quest q : saga.getQuests()) QUESTS.put(PlayerQuestData.sagaQuestKey(saga.getId(), q.getId()), q);
    }

    public static synchronized void registerSideQuest(Quest quest) {
        QUESTS.put(quest.getStringId(), quest);
    }

    public static Quest getQuest(String key) { ensureLoaded(); return key == null ? null : QUESTS.get(key); }
    public static Saga getSaga(String id) { ensureLoaded(); return id == null ? null : SAGAS.get(id); }
    public static Map<String, Quest> getAllQuests() { ensureLoaded(); return Collections.unmodifiableMap(QUESTS); }
    public static Map<String, Saga> getAllSagas() { ensureLoaded(); return Collections.unmodifiableMap(SAGAS); }
    public static Quest getClientQuest(String key) { return getQuest(key); }
    public static Map<String, Quest> getClientQuests() { return getAllQuests(); }
    public static Saga getClientSaga(String id) { return getSaga(id); }
    public static Map<String, Saga> getClientSagas() { return getAllSagas(); }

    /** Reads the saga and quest files again. */
    public static synchronized void reload() {
        loaded = true;
        clear();
        Path root = ConfigManager.configDir();
        load(root, root.resolve("quests").resolve("side"));
        var server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            Path world = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_).resolve("dragonminez");
            load(world, world.resolve("sidequests"));
        }
    }

    private static void load(Path root, Path sides) {
        for (Path manifest : json(root.resolve("sagas"))) {
            JsonObject m = read(manifest);
            if (m == null) continue;
            String id = str(m, "id", stem(manifest));
            Saga saga = new Saga(id, str(m, "name", id));
            if (m.has("requirements") && m.get("requirements").isJsonObject()) {
                saga.setRequirements(new Saga.SagaRequirements(str(m.getAsJsonObject("requirements"), "previousSaga", null)));
            }
            String folder = str(m, "questFolder", id);
            saga.setQuestFolder(folder);
            for (Path qf : json(root.resolve("quests").resolve(folder))) {
                JsonObject q = read(qf);
                if (q == null || !q.has("id")) continue;
                try {
                    Quest quest = new Quest(q.get("id").getAsInt(), str(q, "title", ""));
                    fill(quest, q);
                    saga.getQuests().add(quest);
                } catch (RuntimeException bad) {
                    System.out.println("[DragonMineZ] bad quest file " + qf + ": " + bad.getMessage());
                }
            }
            saga.getQuests().sort((a, b) -> Integer.compare(a.getId(), b.getId()));
            registerSaga(saga);
        }
        for (Path qf : json(sides)) {
            JsonObject q = read(qf);
            if (q == null) continue;
            Quest quest = new Quest(str(q, "id", stem(qf)), str(q, "title", ""));
            fill(quest, q);
            registerSideQuest(quest);
        }
    }

    private static void fill(Quest quest, JsonObject q) {
        quest.setDescription(str(q, "description", ""));
        quest.setCategory(str(q, "category", ""));
        quest.setQuestGiver(str(q, "questGiver", ""));
        quest.setTurnIn(str(q, "turnIn", ""));
        quest.setSecret(q.has("secret") && q.get("secret").getAsBoolean());
        if (q.has("claimMode")) {
            try { quest.setClaimMode(Quest.ClaimMode.valueOf(q.get("claimMode").getAsString().toUpperCase(Locale.ROOT))); } catch (IllegalArgumentException ignored) { }
        }
        if (q.has("prerequisites") && q.get("prerequisites").isJsonObject()) quest.setPrerequisites(prerequisites(q.getAsJsonObject("prerequisites")));
        if (q.has("startRequirements") && q.get("startRequirements").isJsonObject()) quest.setStartRequirements(prerequisites(q.getAsJsonObject("startRequirements")));
        if (q.has("objectives") && q.get("objectives").isJsonArray()) {
            for (JsonElement e : q.getAsJsonArray("objectives")) {
                QuestObjective o = e.isJsonObject() ? objective(e.getAsJsonObject()) : null;
                if (o != null) quest.getObjectives().add(o);
            }
        }
        if (q.has("rewards") && q.get("rewards").isJsonArray()) {
            for (JsonElement e : q.getAsJsonArray("rewards")) {
                QuestReward r = e.isJsonObject() ? reward(e.getAsJsonObject()) : null;
                if (r != null) quest.getRewards().add(r);
            }
        }
    }

    static QuestPrerequisites prerequisites(JsonObject p) {
        QuestPrerequisites.Operator op = "OR".equalsIgnoreCase(str(p, "operator", "AND")) ? QuestPrerequisites.Operator.OR : QuestPrerequisites.Operator.AND;
        List<QuestPrerequisites.Condition> list = new java.util.ArrayList<>();
        if (p.has("conditions") && p.get("conditions").isJsonArray()) {
            for (JsonElement e : p.getAsJsonArray("conditions")) {
                if (!e.isJsonObject()) continue;
                JsonObject c = e.getAsJsonObject();
                String type = str(c, "type", "").toUpperCase(Locale.ROOT);
                switch (type) {
                    case "QUEST" -> list.add(QuestPrerequisites.Condition.quest(str(c, "questId", "")));
                    case "SAGA_QUEST" -> list.add(QuestPrerequisites.Condition.sagaQuest(str(c, "sagaId", ""), (int) num(c, "questId", 0)));
                    case "LEVEL" -> list.add(QuestPrerequisites.Condition.level(c.has("minLevel") ? c.get("minLevel").getAsInt() : 0));
                    case "BIOME" -> list.add(QuestPrerequisites.Condition.biome(str(c, "biomeId", str(c, "biome", ""))));
                    case "DIMENSION" -> list.add(QuestPrerequisites.Condition.dimension(str(c, "dimensionId", str(c, "dimension", ""))));
                    case "STRUCTURE" -> list.add(QuestPrerequisites.Condition.structure(str(c, "structureId", str(c, "structure", ""))));
                    case "NESTED_GROUP", "GROUP" -> list.add(QuestPrerequisites.Condition.nestedGroup(prerequisites(c)));
                    default -> { }
                }
            }
        }
        return new QuestPrerequisites(op, list);
    }

    private static double num(JsonObject o, String key, double fallback) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsDouble() : fallback;
    }

    static QuestObjective objective(JsonObject o) {
        String type = str(o, "type", "").toUpperCase(Locale.ROOT);
        int count = (int) num(o, "count", 1);
        QuestObjective out = switch (type) {
            case "KILL" -> {
                KillObjective k = new KillObjective(str(o, "entity", str(o, "entityId", "")), count);
                k.setHealth(num(o, "health", 0));
                k.setMeleeDamage(num(o, "meleeDamage", 0));
                k.setKiDamage(num(o, "kiDamage", 0));
                k.setAiTier((int) num(o, "aiTier", 1));
                if (o.has("spawn") || o.has("spawnMode")) {
                    try { k.setSpawnMode(KillObjective.SpawnMode.valueOf(str(o, "spawn", str(o, "spawnMode", "")).toUpperCase(Locale.ROOT))); } catch (IllegalArgumentException ignored) { }
                }
                k.setCanTransform(o.has("canTransform") && o.get("canTransform").getAsBoolean());
                yield k;
            }
            case "TALK_TO", "TALK" -> new TalkToObjective(str(o, "npcId", ""));
            case "BIOME" -> new BiomeObjective(str(o, "biome", str(o, "biomeId", "")));
            case "STRUCTURE" -> new StructureObjective(str(o, "structure", str(o, "structureId", "")));
            case "DIMENSION" -> new DimensionObjective(str(o, "dimension", str(o, "dimensionId", "")));
            case "SURVIVE_WAVES" -> new SurviveWavesObjective((int) num(o, "waves", 1), str(o, "entity", ""), count);
            default -> null;
        };
        if (out != null && !(out instanceof KillObjective) && !(out instanceof SurviveWavesObjective)) out.setRequired(count);
        return out;
    }

    static QuestReward reward(JsonObject r) {
        String type = str(r, "type", "").toUpperCase(Locale.ROOT);
        return switch (type) {
            case "TPS", "TP" -> new TPSReward((int) num(r, "amount", 0));
            case "SKILL" -> new SkillReward(str(r, "skill", ""), (int) num(r, "level", 1));
            case "ITEM" -> new ItemReward(str(r, "itemId", str(r, "item", "")), (int) num(r, "count", 1));
            case "TRANSFORMATION" -> new TransformationReward(str(r, "group", ""), str(r, "form", ""));
            case "ATTRIBUTES", "ATTRIBUTE_POINTS" -> new AttributesReward((int) num(r, "points", num(r, "amount", 0)));
            default -> null;
        };
    }

    private static String str(JsonObject o, String key, String fallback) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : fallback;
    }

    private static String stem(Path p) {
        String n = p.getFileName().toString();
        return n.endsWith(".json") ? n.substring(0, n.length() - 5) : n;
    }

    private static JsonObject read(Path file) {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(in);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (IOException | JsonParseException | IllegalStateException e) {
            System.out.println("[DragonMineZ] could not read " + file + ": " + e.getMessage());
            return null;
        }
    }

    private static List<Path> json(Path dir) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir, 2)) {
            return s.filter(p -> p.toString().endsWith(".json") && Files.isRegularFile(p)).sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

}
