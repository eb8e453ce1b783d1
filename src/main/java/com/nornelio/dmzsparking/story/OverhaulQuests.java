package com.nornelio.dmzsparking.story;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.compat.OverhaulGate;
import com.nornelio.dmzsparking.quest.SafeQuestInstaller;
import com.nornelio.dmzsparking.quest.SuperSagas;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Brings quest numbers onto Overhaul's scale when Overhaul is loaded: Overhaul's quest defaults
 * take the place of DragonMineZ' quest files, and the fights of our own quests are scaled by
 * the multiples measured between DragonMineZ' defaults and Overhaul's.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class OverhaulQuests {

    /** Where Overhaul keeps its quest defaults inside its mod file. */
    static final String ROOT = "data/dmzrevamp/defaults/quests/";

    /** The reference for our quests before the GT era: Kid Buu. */
    public static final String SUPER_REFERENCE = "saga_buu/34_destroy_kid_buu.json";

    /** The reference for our quests after the GT era: Omega Shenron. */
    public static final String GT_REFERENCE = "saga_gt/46_omega_shenron_final.json";

    /** Our categories that are measured against the GT reference. */
    static final Set<String> GT_FOLDERS = Set.of(
            "saga_beerus", "saga_rof", "saga_u7vsu6", "saga_u6", "saga_black",
            "saga_broly", "saga_superhero", "saga_top");

    /** The saga ids of ours that are measured against the GT reference. */
    static final Set<String> GT_SAGAS = Set.of(
            "dmzsparking_s1_beerus", "dmzsparking_s2_rof", "dmzsparking_s3_u7vsu6",
            "beerus_saga", "rof_saga", "u7vsu6_saga",
            "dmzsparking_s4_black", "black_saga",
            "dmzsparking_s6_broly", "dmzsparking_s7_superhero", "dmzsparking_s5_top", "top_saga");

    /** The fallback reference for quests without a usable saga prerequisite. */
    public static final String FIRST_REFERENCE = "saga_classic/01_giant_fish.json";

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /** Overhaul's numbers as multiples of DragonMineZ' ones, measured at one objective. */
    public record Reference(String key, String entity, double health, double melee, double ki,
                            double defensePerHealth, double defensePerMelee) {}

    /** Non-null while DragonMineZ' defaults are captured instead of written (see {@link #onWrite}). */
    private static final ThreadLocal<Map<String, JsonObject>> CAPTURE = new ThreadLocal<>();

    /** DragonMineZ' own quest defaults by key; cleared when the server stops. */
    private static volatile Map<String, JsonObject> dmzDefaults;

    /** Overhaul's quest defaults, read once per key. */
    private static final Map<String, JsonObject> PROFILE = new ConcurrentHashMap<>();
    /** References already logged. */
    private static final Set<String> ANNOUNCED = ConcurrentHashMap.newKeySet();

    // The level curve: DragonMineZ' gates 3250 and 5790 map to 30000 and 48000, capped at 50000.
    static final int DMZ_FIRST_GATE = 3250;
    static final int DMZ_LAST_GATE = 5790;
    static final int OH_FIRST_GATE = 30_000;
    static final int OH_LAST_GATE = 48_000;
    static final int OH_LEVEL_CAP = 50_000;

    private OverhaulQuests() {}

    /** Identity of a quest file: its saga folder plus file name. */
    static String key(Path folder, String fileName) {
        // A null folder, or one without a name such as a root, gives the key "/" + fileName.
        Path saga = folder == null ? null : folder.getFileName();
        return (saga == null ? "" : saga.toString()) + "/" + fileName;
    }

    /**
     * Handles one quest file DragonMineZ is about to write. Returns true only while capturing,
     * where the file must not be written. Otherwise a missing file gets Overhaul's default, and
     * an existing one is replaced by it, with a backup, when applyQuestProfile allows it.
     */
    public static boolean onWrite(Path folder, String fileName, JsonObject quest) {
        String key = key(folder, fileName);

        Map<String, JsonObject> capture = CAPTURE.get();
        if (capture != null) {
            // Stores a copy, so the captured map never shares the object the caller still holds.
            capture.put(key, quest.deepCopy());
            return true;
        }

        if (!OverhaulGate.loaded()) return false;
        JsonObject profile = profile(key);
        if (profile == null) return false;
        Path target = folder.resolve(fileName);
        try {
            // An existing file of blanks only counts as missing, so Overhaul's numbers go into the
            // object DragonMineZ writes next.
            if (!Files.exists(target) || Files.readString(target, StandardCharsets.UTF_8).isBlank()) {
                // Missing or empty: DragonMineZ writes it with Overhaul's numbers.
                replace(quest, profile);
                return false;
            }
            // With applyQuestProfile off, an existing file is never touched.
            if (!OverhaulQuestConfig.applyQuestProfile()) return false;
            JsonObject want = profile.deepCopy();
            want.addProperty("defaultsVersion", "2.2.0");
            JsonElement present = JsonParser.parseString(
                    Files.readString(target, StandardCharsets.UTF_8));
            // Both sides are parsed trees, so differences in formatting or key order alone never
            // cause a replacement.
            if (want.equals(present)) return false;
            Path backup = backup(target, folder, fileName);
            Files.writeString(target, GSON.toJson(want) + "\n", StandardCharsets.UTF_8);
            // The quest object is cleared and refilled in place, so the caller's reference now
            // holds Overhaul's numbers, without the defaultsVersion field.
            replace(quest, profile);
            DMZSparking.LOGGER.info("[Overhaul] quest file {} replaced by Overhaul's default "
                    + "(applyQuestProfile); the old one is {}", key, backup);
        } catch (IOException | RuntimeException failure) {
            DMZSparking.LOGGER.error("[Overhaul] quest file {} left as it is: {}", key, failure.toString());
        }
        // Every path after the capture check returns false, so a failure here never keeps
        // DragonMineZ from handling the file.
        return false;
    }

    /**
     * Sets a quest file aside before Overhaul's default takes its place: under
     * dmzsparking/overhaul_quest_backup/ of the world, named by saga folder, original name and
     * content hash, so two versions of the same quest never collide.
     */
    static Path backup(Path target, Path folder, String fileName) throws IOException {
        byte[] old = Files.readAllBytes(target);
        String hash = sha256(old);
        // Three folders up from the saga folder.
        Path world = folder.toAbsolutePath().getParent().getParent().getParent();
        String stem = fileName.endsWith(".json") ? fileName.substring(0, fileName.length() - 5) : fileName;
        Path backup = world.resolve("dmzsparking").resolve("overhaul_quest_backup")
                .resolve(folder.getFileName().toString())
                .resolve(stem + "." + hash.substring(0, 12) + ".json");
        // An existing backup of the same name is not rewritten, but it is still verified below.
        if (!Files.exists(backup)) {
            Files.createDirectories(backup.getParent());
            Files.write(backup, old);
        }
        // Verified rather than trusted: a backup that reads back wrong saves nothing.
        if (!hash.equals(sha256(Files.readAllBytes(backup)))) {
            throw new IOException("backup " + backup + " does not match the file it saves");
        }
        return backup;
    }

    /** Drops every field and copies Overhaul's default in its place (same object reference). */
    private static void replace(JsonObject quest, JsonObject profile) {
        // The key set is copied first because removing entries while iterating the live key set
        // would fail.
        for (String k : new ArrayList<>(quest.keySet())) quest.remove(k);
        // A deep copy, so later changes to the quest never reach the cached profile in PROFILE.
        profile.deepCopy().entrySet().forEach(e -> quest.add(e.getKey(), e.getValue()));
    }

    /** Overhaul's own default file for a key, read from its mod file. Null = no such default. */
    static JsonObject profile(String key) {
        JsonObject known = PROFILE.get(key);
        if (known == null && !NO_PROFILE.contains(key)) {
            JsonObject read = null;
            try {
                IModFileInfo file = ModList.get() == null ? null : ModList.get().getModFileById("dmzrevamp");
                Path p = file == null ? null
                        : file.getFile().findResource((ROOT + key).split("/"));
                if (p != null && Files.isRegularFile(p)) {
                    read = JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                }
            } catch (IOException | RuntimeException unreadable) {
                DMZSparking.LOGGER.warn("[Overhaul] its quest default {} is unreadable: {}", key, unreadable.toString());
            }
            if (read == null) {
                // A key that fails once, including when ModList is not yet available, is never
                // read again while the JVM runs.
                NO_PROFILE.add(key);
                return null;
            }
            // Two threads may read the same key at once; the last put wins and both return equal
            // content.
            PROFILE.put(key, read);
            return read;
        }
        return known;
    }
    private static final Set<String> NO_PROFILE = ConcurrentHashMap.newKeySet();

    /**
     * DragonMineZ' own defaults: its creator is run against a temporary folder while
     * {@link #CAPTURE} is set, so every file is captured instead of written. Once per server
     * session.
     */
    static Map<String, JsonObject> dmzDefaults() {
        Map<String, JsonObject> known = dmzDefaults;
        if (known != null) return known;
        synchronized (OverhaulQuests.class) {
            if (dmzDefaults != null) return dmzDefaults;
            Map<String, JsonObject> caught = new HashMap<>();
            if (woven()) {
                // CAPTURE is per thread, so only files written by this thread during the invoke
                // are captured. Quest writes on other threads go to disk as usual.
                CAPTURE.set(caught);
                Path temp = null;
                try {
                    // Nothing is written below the scratch folder: every file is captured, and
                    // onWrite returns true for it.
                    temp = Files.createTempDirectory("dmzsparking-quest-defaults");
                    Path scratch = temp.resolve("quests");
                    Method create = Class.forName("com.dragonminez.common.quest.QuestDefaults")
                            .getDeclaredMethod("createDefaultQuestFiles", Path.class);
                    create.setAccessible(true);
                    create.invoke(null, scratch);
                } catch (ReflectiveOperationException | IOException | RuntimeException failure) {
                    DMZSparking.LOGGER.warn("[Overhaul] DragonMineZ' quest defaults could not be read ({}) "
                            + "- our quests keep their numbers.", failure.toString());
                } finally {
                    CAPTURE.remove();
                    if (temp != null) {
                        try (Stream<Path> walk = Files.walk(temp)) {
                            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                        } catch (IOException | RuntimeException ignored) {
                            // The temporary folder is left to the system when it cannot be removed.
                        }
                    }
                }
            }
            // An empty map is also kept when the hook is not woven or the creator fails. There is
            // no retry until onServerStopped clears it, and files captured before a failure stay
            // in the map.
            dmzDefaults = Map.copyOf(caught);
            return dmzDefaults;
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Only dmzDefaults is reset. PROFILE, NO_PROFILE and ANNOUNCED keep their contents across
        // server sessions in the same JVM.
        dmzDefaults = null;
    }

    /** Whether DragonMineZ' QuestDefaults carries our mixin. */
    public static boolean woven() {
        try {
            Class.forName("com.dragonminez.common.quest.QuestDefaults")
                    .getDeclaredMethod("dmzsparking$overhaulQuestsApplied");
            return true;
        } catch (ReflectiveOperationException | LinkageError absent) {
            return false;
        }
    }

    /**
     * The factors of one file: the pair of objectives with the highest DragonMineZ health where
     * both sides name the same entity, the earliest on ties. Null = no such pair.
     */
    static Reference reference(String key, JsonObject dmz, JsonObject overhaul) {
        if (dmz == null || overhaul == null || !dmz.has("objectives") || !overhaul.has("objectives")) return null;
        JsonArray a = dmz.getAsJsonArray("objectives");
        JsonArray b = overhaul.getAsJsonArray("objectives");
        Reference best = null;
        double bestHealth = 0;
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            if (!a.get(i).isJsonObject() || !b.get(i).isJsonObject()) continue;
            JsonObject d = a.get(i).getAsJsonObject();
            JsonObject o = b.get(i).getAsJsonObject();
            double dh = number(d, "health");
            double oh = number(o, "health");
            // The strict "dh <= bestHealth" keeps the earliest pair on equal health. Objectives
            // are paired by position only, up to the shorter array.
            if (dh <= 0 || oh <= 0 || !text(d, "entity").equals(text(o, "entity")) || dh <= bestHealth) continue;
            bestHealth = dh;
            best = of(key + "#" + i, d, o);
        }
        return best;
    }

    /**
     * A figure's own reference: the objective of the same entity in the saga folder whose
     * DragonMineZ health is closest on a log scale. Null = none.
     */
    static Reference figure(String saga, String entity, double health) {
        if (!OverhaulGate.loaded() || entity == null
                || !entity.substring(entity.indexOf(':') + 1).startsWith("saga_") || health <= 0) return null;
        Reference best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map.Entry<String, JsonObject> e : dmzDefaults().entrySet()) {
            if (!e.getKey().startsWith(saga + "/")) continue;
            JsonObject overhaul = profile(e.getKey());
            if (overhaul == null || !e.getValue().has("objectives") || !overhaul.has("objectives")) continue;
            JsonArray a = e.getValue().getAsJsonArray("objectives");
            JsonArray b = overhaul.getAsJsonArray("objectives");
            for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
                if (!a.get(i).isJsonObject() || !b.get(i).isJsonObject()) continue;
                JsonObject d = a.get(i).getAsJsonObject();
                JsonObject o = b.get(i).getAsJsonObject();
                double dh = number(d, "health");
                // Another entity is not the same figure, and one side without health is no reference.
                if (!entity.equals(text(d, "entity")) || !entity.equals(text(o, "entity"))
                        || dh <= 0 || number(o, "health") <= 0) continue;
                // The log distance treats a ratio and its inverse as equally far. For a health of
                // 1000, a default of 400 and one of 2500 both give |ln 0.4| = 0.916.
                double distance = Math.abs(Math.log(dh / health));
                // dmzDefaults() is a Map.copyOf with no fixed iteration order, so ties are settled
                // by key rather than by which entry comes first.
                if (distance < bestDistance
                        || distance == bestDistance && best != null
                                && e.getKey().compareTo(best.key()) < 0) {
                    bestDistance = distance;
                    best = of(e.getKey() + "#" + i, d, o);
                }
            }
        }
        return best;
    }

    /** The reference of one pair of objectives, DragonMineZ' and Overhaul's. */
    static Reference of(String key, JsonObject dmz, JsonObject overhaul) {
        double dh = number(dmz, "health");
        double defense = number(overhaul, "Defense");
        double melee = number(overhaul, "meleeDamage");
        // Callers pass only pairs whose DragonMineZ health is above 0, so this division never
        // divides by zero.
        return new Reference(key, text(dmz, "entity"),
                number(overhaul, "health") / dh,
                ratio(overhaul, dmz, "meleeDamage"),
                ratio(overhaul, dmz, "kiDamage"),
                defense > 0 ? defense / dh : 0.0,
                defense > 0 && melee > 0 ? defense / melee : 0.0);
    }

    /** The multiple, or 1.0 when one of the two does not carry the number. */
    static double ratio(JsonObject overhaul, JsonObject dmz, String field) {
        double d = number(dmz, field);
        double o = number(overhaul, field);
        return d > 0 && o > 0 ? o / d : 1.0;
    }

    /** The reference of one file, logged once. Null = Overhaul not loaded or no usable pair. */
    public static Reference reference(String key) {
        if (!OverhaulGate.loaded()) return null;
        Reference r = reference(key, dmzDefaults().get(key), profile(key));
        // The add succeeds only the first time for a key, so each reference is logged once per
        // JVM.
        if (r != null && ANNOUNCED.add(r.key())) {
            DMZSparking.LOGGER.info("[Overhaul] reference {} ({}): health x{}, melee x{}, ki x{}, defense {} per health",
                    r.key(), r.entity(), fmt(r.health()), fmt(r.melee()), fmt(r.ki()), fmt(r.defensePerHealth()));
        }
        return r;
    }

    /** Whether a saga id is one of ours, in the new or the old scheme. */
    static boolean ourSaga(String sagaId) {
        if (sagaId == null) return false;
        if (sagaId.startsWith("dmzsparking_")) return true;
        for (SuperSagas.SagaDef s : SuperSagas.SAGAS) {
            // The empty check keeps a quest without any sagaId, which text() reads as "", from
            // matching a saga that has no old id.
            if (!s.oldId().isEmpty() && s.oldId().equals(sagaId)) return true;
        }
        return false;
    }

    /**
     * The file a quest is measured against: the GT or Super reference for our own quests,
     * otherwise the nearest numbered fight at or below the quest's saga prerequisite, otherwise
     * the first quest.
     */
    static String referenceKey(JsonObject quest, BiFunction<String, Integer, String> byNumber) {
        if (superQuest(quest)) {
            return afterGt(quest) ? GT_REFERENCE : SUPER_REFERENCE;
        }
        for (JsonObject c : saga(quest)) {
            String sagaId = text(c, "sagaId");
            // The cast truncates. A missing questId reads as 0 and the condition is skipped.
            int number = (int) number(c, "questId");
            if (!sagaId.endsWith("_saga") || number <= 0) continue;
            // Turns "saiyan_saga" into "saga_saiyan". Ids not ending in "_saga" are skipped; ours
            // are already handled by superQuest.
            String folder = "saga_" + sagaId.substring(0, sagaId.length() - "_saga".length());
            // Walk down to the nearest number that has a fight.
            for (int n = number; n >= 1; n--) {
                String key = byNumber.apply(folder, n);
                if (key != null) return key;
            }
        }
        return FIRST_REFERENCE;
    }

    /** Whether a quest is one of ours: by its category or by a saga prerequisite of ours. */
    static boolean superQuest(JsonObject quest) {
        if (text(quest, "category").startsWith("dmzsparking_")) return true;
        for (JsonObject c : saga(quest)) {
            if (ourSaga(text(c, "sagaId"))) return true;
        }
        return false;
    }

    /** Whether a quest of ours lies after the GT era: by its category, else by its saga prerequisites. */
    static boolean afterGt(JsonObject quest) {
        String category = text(quest, "category");
        // The category is checked before the prerequisites. A broly category with a movies_saga
        // prerequisite still counts as after GT.
        if (category.startsWith("dmzsparking_")) {
            return GT_FOLDERS.contains(category.substring("dmzsparking_".length()));
        }
        for (JsonObject c : saga(quest)) {
            if (GT_SAGAS.contains(text(c, "sagaId"))) return true;
        }
        return false;
    }

    /** The SAGA_QUEST conditions of a quest's prerequisites. */
    private static List<JsonObject> saga(JsonObject quest) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject prerequisites = quest.has("prerequisites") && quest.get("prerequisites").isJsonObject()
                ? quest.getAsJsonObject("prerequisites") : null;
        if (prerequisites == null || !prerequisites.has("conditions")
                || !prerequisites.get("conditions").isJsonArray()) return out;
        for (JsonElement e : prerequisites.getAsJsonArray("conditions")) {
            if (!e.isJsonObject()) continue;
            JsonObject c = e.getAsJsonObject();
            if ("SAGA_QUEST".equals(text(c, "type"))) out.add(c);
        }
        return out;
    }

    /** The key of the DragonMineZ default with that id in that folder, if it yields a reference. */
    static String fightByNumber(String folder, int number) {
        for (Map.Entry<String, JsonObject> e : dmzDefaults().entrySet()) {
            // The first file in the folder with a matching id decides. If it has no usable pair,
            // null is returned without trying other files with that id.
            if (!e.getKey().startsWith(folder + "/") || number(e.getValue(), "id") != number) continue;
            return reference(e.getKey(), e.getValue(), profile(e.getKey())) != null ? e.getKey() : null;
        }
        return null;
    }

    /** The Kid Buu reference. Null = Overhaul not loaded or no usable pair. */
    public static Reference films() {
        return reference(SUPER_REFERENCE);
    }

    /**
     * Scales the fights of one installed quest of ours; level gates stay untouched. Quests
     * measured against the Super or GT reference use the anchor alone, all others let a
     * figure's own reference win.
     */
    public static SafeQuestInstaller.Entry scaled(SafeQuestInstaller.Entry entry) {
        if (entry == null || entry.content() == null || !OverhaulGate.loaded()) return entry;
        // A quest without any fight comes back as the same entry. Its level gates and other
        // content are never touched.
        if (!fights(entry.content())) return entry;
        String key = referenceKey(entry.content(), OverhaulQuests::fightByNumber);
        Reference anchor = reference(key);
        boolean ours = SUPER_REFERENCE.equals(key) || GT_REFERENCE.equals(key);
        // The saga folder is the key's part before '/'. Math.max turns a key without '/' into ""
        // instead of failing on -1.
        String saga = key.substring(0, Math.max(0, key.indexOf('/')));
        JsonObject scaled = scale(entry.content(), anchor,
                ours ? (entity, health) -> null : (entity, health) -> figure(saga, entity, health));
        DMZSparking.LOGGER.debug("[Overhaul] {} measured against {} (figures: {})",
                entry.file(), anchor == null ? key + " - none" : anchor.key(), !ours);
        if (anchor == null) {
            DMZSparking.LOGGER.warn("[Overhaul] {}: anchor {} has no numbers on both sides - "
                    + "only figures DragonMineZ fights are scaled.", entry.file(), key);
        }
        return new SafeQuestInstaller.Entry(entry.file(), entry.anchor(), scaled);
    }

    /** Whether the quest holds an objective with health at all. */
    static boolean fights(JsonObject quest) {
        if (!quest.has("objectives") || !quest.get("objectives").isJsonArray()) return false;
        for (JsonElement e : quest.getAsJsonArray("objectives")) {
            if (e.isJsonObject() && number(e.getAsJsonObject(), "health") > 0) return true;
        }
        return false;
    }

    /**
     * Returns the scaled copy; the quest passed in stays untouched. A figure's own reference wins
     * over the anchor; an objective without either stays as it is. A Defense already set is kept.
     */
    public static JsonObject scale(JsonObject quest, Reference anchor,
                                   BiFunction<String, Double, Reference> figure) {
        JsonObject out = quest.deepCopy();
        // The quest must hold an objectives array; scaled() ensures that through fights() before
        // calling.
        for (JsonElement e : out.getAsJsonArray("objectives")) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            double health = number(o, "health");
            // Figure references are looked up only for objectives with health, which are the only
            // ones scaled.
            Reference own = health > 0
                    ? figure.apply(text(o, "entity"), health) : null;
            Reference r = own != null ? own : anchor;
            if (health <= 0 || r == null) continue;
            times(o, "health", r.health());
            times(o, "meleeDamage", r.melee());
            times(o, "kiDamage", r.ki());
            times(o, "TransformHealth", r.health());
            times(o, "TransformMeleeDamage", r.melee());
            times(o, "TransformKiDamage", r.ki());
            if (!o.has("Defense")) {
                // Defense by the scaled melee where the reference has it, else by the original health.
                double melee = number(o, "meleeDamage");
                double defense = r.defensePerMelee() > 0 && melee > 0 ? melee * r.defensePerMelee()
                        : health * r.defensePerHealth();
                if (defense > 0) o.addProperty("Defense", round(defense));
            }
        }
        return out;
    }

    /**
     * DragonMineZ level -> Overhaul level: two straight pieces through 3250 -> 30000 and
     * 5790 -> 48000, capped at 50000. Levels of 0 and below stay as they are.
     */
    public static int overhaulLevel(int level) {
        // 0 and negative levels are returned unchanged, so the curve keeps overhaulLevel(0) == 0.
        if (level <= 0) return level;
        // The first piece runs through 0 at about 9.23 Overhaul levels per level, so level 1 maps
        // to 9.
        double v = level <= DMZ_FIRST_GATE
                ? level * (double) OH_FIRST_GATE / DMZ_FIRST_GATE
                : OH_FIRST_GATE + (double) (level - DMZ_FIRST_GATE) * (OH_LAST_GATE - OH_FIRST_GATE)
                        / (DMZ_LAST_GATE - DMZ_FIRST_GATE);
        // The cap is reached near level 6073; every level above it gives 50000.
        return (int) Math.min(OH_LEVEL_CAP, Math.round(v));
    }

    /** Sets a boss's mob defense from its melee by the films' defense per melee. */
    public static void defend(LivingEntity boss, double melee) {
        Reference films = films();
        // Nothing is set without a boss, without the Kid Buu reference, or when that reference has
        // no defense per melee.
        if (boss == null || films == null || films.defensePerMelee() <= 0) return;
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(
                new ResourceLocation("dmzrevamp", "mob_defense"));
        AttributeInstance instance = attribute == null ? null : boss.m_21051_(attribute);
        if (instance != null) {
            // The mob defense becomes melee times the Kid Buu defense per melee. A melee of 60 at
            // 80/60 sets 80.
            instance.m_22100_(round(melee * films.defensePerMelee()));
        }
    }

    private static void times(JsonObject o, String field, double factor) {
        // Only numeric fields are scaled. Missing fields, strings and nested values are left as
        // they are.
        if (!o.has(field) || !o.get(field).isJsonPrimitive() || !o.get(field).getAsJsonPrimitive().isNumber()) return;
        o.addProperty(field, round(o.get(field).getAsDouble() * factor));
    }

    /** Integral from a hundred up, below that to the tenth. */
    static double round(double v) {
        // Math.round gives a long, which widens back to double. 1234.4 gives 1234 and 12.34 gives
        // 12.3.
        return v >= 100 ? Math.round(v) : Math.round(v * 10) / 10.0;
    }

    static double number(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        // Missing or non-numeric values read as 0. Callers treat anything not above 0 as absent.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : 0;
    }

    static String text(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        // Missing or non-primitive values read as "". A number reads as its string form.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.3f", v);
    }

    /** Hex SHA-256 - identifies a file by its content. */
    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            // SHA-256 is one of the algorithms every Java platform must provide, so this is never
            // reached in practice.
            throw new IllegalStateException(impossible);
        }
    }

    /** Self test. Empty = ok. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // The reference is the pair with the highest DragonMineZ health.
        JsonObject dmz = com.google.gson.JsonParser.parseString(
                "{\"id\":4,\"objectives\":["
                + "{\"type\":\"KILL\",\"entity\":\"a\",\"health\":100,\"meleeDamage\":10,\"kiDamage\":0},"
                + "{\"type\":\"KILL\",\"entity\":\"b\",\"health\":400,\"meleeDamage\":20,\"kiDamage\":30}]}"
        ).getAsJsonObject();
        JsonObject oh = com.google.gson.JsonParser.parseString(
                "{\"id\":4,\"objectives\":["
                + "{\"type\":\"KILL\",\"entity\":\"a\",\"health\":900,\"meleeDamage\":10},"
                + "{\"type\":\"KILL\",\"entity\":\"b\",\"health\":200,\"meleeDamage\":60,\"kiDamage\":90,\"Defense\":80}]}"
        ).getAsJsonObject();
        Reference r = reference("saga_x/04.json", dmz, oh);
        // Pair #1 wins with health 400 over 100: health 200/400 = 0.5, melee 60/20 = 3, ki 90/30 =
        // 3, and defense 80/400 = 0.2 per health.
        if (r == null || !r.key().endsWith("#1") || r.health() != 0.5 || r.melee() != 3.0 || r.ki() != 3.0
                || r.defensePerHealth() != 0.2 || Math.abs(r.defensePerMelee() - (double) 80 / 60) > 1e-9)
            wrong.add("the reference reads wrong: " + r);
        JsonObject ours = com.google.gson.JsonParser.parseString(
                "{\"objectives\":["
                + "{\"type\":\"KILL\",\"entity\":\"c\",\"health\":1000,\"meleeDamage\":40,\"kiDamage\":40},"
                + "{\"type\":\"TALK_TO\",\"npc\":\"x\"}]}"
        ).getAsJsonObject();
        Reference twice = new Reference("figure", "c", 2, 2, 2, 0, 0);
        JsonObject scaled = r == null ? ours : scale(ours, r, (entity, health) -> null);
        JsonObject byFigure = scale(ours, r, (entity, health) -> "c".equals(entity) ? twice : null);
        // A figure's own reference wins; an enemy without any reference stays untouched.
        if (number(byFigure.getAsJsonArray("objectives").get(0).getAsJsonObject(), "health") != 2000
                || number(scale(ours, null, (entity, health) -> null).getAsJsonArray("objectives")
                        .get(0).getAsJsonObject(), "health") != 1000)
            wrong.add("a figure's own reference does not win over the anchor, or an enemy without any reference is not kept");
        JsonObject s = scaled.getAsJsonArray("objectives").get(0).getAsJsonObject();
        // Under that reference: health 1000 x 0.5 = 500, melee and ki 40 x 3 = 120, and Defense
        // 120 x 80/60 = 160. The TALK_TO objective gains no health.
        if (number(s, "health") != 500 || number(s, "meleeDamage") != 120 || number(s, "kiDamage") != 120
                || number(s, "Defense") != 160
                || number(ours.getAsJsonArray("objectives").get(0).getAsJsonObject(), "health") != 1000
                || scaled.getAsJsonArray("objectives").get(1).getAsJsonObject().has("health"))
            wrong.add("an enemy of ours scales wrong: " + scaled);
        // A number missing on one side gives the multiple 1.0.
        JsonObject noKi = com.google.gson.JsonParser.parseString(
                "{\"objectives\":[{\"entity\":\"b\",\"health\":10,\"meleeDamage\":10}]}"
        ).getAsJsonObject();
        if (ratio(noKi.getAsJsonArray("objectives").get(0).getAsJsonObject(),
                dmz.getAsJsonArray("objectives").get(1).getAsJsonObject(), "kiDamage") != 1.0)
            wrong.add("a number missing on one side is not kept");
        BiFunction<String, Integer, String> table = (folder, n) ->
                "saga_saiyan".equals(folder) && n == 9 ? "saga_saiyan/09_hold_against_nappa.json" : null;
        String side = "{\"prerequisites\":{\"conditions\":[{\"type\":\"SAGA_QUEST\","
                + "\"sagaId\":\"saiyan_saga\",\"questId\":10}]}}";
        String super1 = "{\"prerequisites\":{\"conditions\":[{\"type\":\"SAGA_QUEST\","
                + "\"sagaId\":\"top_saga\",\"questId\":20}]}}";
        String film = "{\"category\":\"dmzsparking_saga_broly\",\"prerequisites\":{\"conditions\":["
                + "{\"type\":\"SAGA_QUEST\",\"sagaId\":\"movies_saga\",\"questId\":40}]}}";
        if (!"saga_saiyan/09_hold_against_nappa.json".equals(referenceKey(
                com.google.gson.JsonParser.parseString(side).getAsJsonObject(), table))
                || !GT_REFERENCE.equals(referenceKey(
                com.google.gson.JsonParser.parseString(super1).getAsJsonObject(), table))
                || !GT_REFERENCE.equals(referenceKey(
                com.google.gson.JsonParser.parseString(film).getAsJsonObject(), table))
                || !FIRST_REFERENCE.equals(referenceKey(new JsonObject(), table)))
            wrong.add("a quest of ours is measured against the wrong reference");
        String beerus = "{\"category\":\"dmzsparking_saga_beerus\",\"prerequisites\":{\"conditions\":["
                + "{\"type\":\"SAGA_QUEST\",\"sagaId\":\"dmzsparking_s1_beerus\",\"questId\":1}]}}";
        String rofSide = "{\"category\":\"combat\",\"prerequisites\":{\"conditions\":["
                + "{\"type\":\"SAGA_QUEST\",\"sagaId\":\"dmzsparking_s2_rof\",\"questId\":3}]}}";
        String u6 = "{\"category\":\"dmzsparking_saga_u7vsu6\",\"prerequisites\":{\"conditions\":["
                + "{\"type\":\"SAGA_QUEST\",\"sagaId\":\"dmzsparking_s2_rof\",\"questId\":8}]}}";
        String black = "{\"category\":\"dmzsparking_saga_black\",\"prerequisites\":{\"conditions\":["
                + "{\"type\":\"SAGA_QUEST\",\"sagaId\":\"dmzsparking_s3_u7vsu6\",\"questId\":8}]}}";
        if (!GT_REFERENCE.equals(referenceKey(
                com.google.gson.JsonParser.parseString(beerus).getAsJsonObject(), table))
                || !GT_REFERENCE.equals(referenceKey(
                com.google.gson.JsonParser.parseString(rofSide).getAsJsonObject(), table))
                || !GT_REFERENCE.equals(referenceKey(
                com.google.gson.JsonParser.parseString(u6).getAsJsonObject(), table))
                || !GT_REFERENCE.equals(referenceKey(
                com.google.gson.JsonParser.parseString(black).getAsJsonObject(), table)))
            wrong.add("Beerus, Resurrection F, Universe 6 or Black (p-bogen5) is not measured against GT 46");
        // The level curve never falls and never drops below the level itself.
        boolean rising = true;
        for (int l = 1; l <= 6000 && rising; l++) {
            rising = overhaulLevel(l) >= overhaulLevel(l - 1) && overhaulLevel(l) >= l;
        }
        // scaled() leaves a quest's level gate as it is.
        JsonObject gate = com.google.gson.JsonParser.parseString(
                "{\"category\":\"dmzsparking_saga_top\","
                + "\"requirements\":{\"conditions\":[{\"type\":\"LEVEL\",\"minLevel\":5300},"
                + "{\"type\":\"BIOME\",\"biome\":\"x\"}]}}").getAsJsonObject();
        // The gate quest has no objectives, so scaled() must hand its content back with minLevel
        // 5300 unchanged.
        SafeQuestInstaller.Entry mapped = scaled(new SafeQuestInstaller.Entry("dmzsparking_x.json", "", gate));
        if (overhaulLevel(DMZ_FIRST_GATE) != OH_FIRST_GATE || overhaulLevel(DMZ_LAST_GATE) != OH_LAST_GATE
                || overhaulLevel(0) != 0 || overhaulLevel(1_000_000) != OH_LEVEL_CAP
                || overhaulLevel(5300) != 44528 || !rising
                || number(mapped.content().getAsJsonObject("requirements")
                        .getAsJsonArray("conditions").get(0).getAsJsonObject(), "minLevel") != 5300
                || number(gate.getAsJsonObject("requirements")
                        .getAsJsonArray("conditions").get(0).getAsJsonObject(), "minLevel") != 5300
                || !superQuest(gate)
                || superQuest(com.google.gson.JsonParser.parseString(side).getAsJsonObject())
                || !superQuest(com.google.gson.JsonParser.parseString(super1).getAsJsonObject()))
            wrong.add("the level curve is off (3250 -> 30000, 5790 -> 48000, cap 50000, rising) "
                    + "or scaled() still maps a quest's level gate");
        if (round(1234.4) != 1234 || round(12.34) != 12.3)
            wrong.add("the rounding is wrong");
        // The self test fails whenever the mixin is absent, even if every computation passed.
        if (!woven()) wrong.add("the quest defaults hook is not woven into DragonMineZ' QuestDefaults");
        return wrong;
    }

    /** The quest files that have an Overhaul default but whose fight numbers differ from it. */
    public static List<String> offScale(Path dmzRoot) {
        List<String> out = new ArrayList<>();
        Path quests = dmzRoot.resolve("quests");
        if (!OverhaulGate.loaded() || !Files.isDirectory(quests)) return out;
        try (Stream<Path> sagas = Files.list(quests)) {
            // Sorting makes the reported order stable across runs and file systems.
            for (Path folder : sagas.filter(Files::isDirectory).sorted().toList()) {
                try (Stream<Path> files = Files.list(folder)) {
                    for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".json"))
                            .sorted().toList()) {
                        String key = key(folder, file.getFileName().toString());
                        JsonObject want = profile(key);
                        if (want == null) continue;
                        try {
                            // Only the fight numbers are compared, so other differences from
                            // Overhaul's default do not count.
                            if (!numbers(com.google.gson.JsonParser.parseString(
                                    Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject())
                                    .equals(numbers(want))) {
                                out.add(key);
                            }
                        } catch (IOException | RuntimeException unreadable) {
                            // A file that cannot be read, does not parse, or whose top level is not
                            // an object, is counted as off scale.
                            out.add(key);
                        }
                    }
                }
            }
        } catch (IOException unreadable) {
            // A failure while listing ends the whole walk; the keys gathered so far are still
            // returned.
            DMZSparking.LOGGER.debug("[Overhaul] quest folder {} not readable: {}", quests, unreadable.toString());
        }
        return out;
    }

    /** Health, melee, Ki and defense of every fighting objective, for the comparison in offScale. */
    static List<Double> numbers(JsonObject quest) {
        List<Double> out = new ArrayList<>();
        if (!quest.has("objectives") || !quest.get("objectives").isJsonArray()) return out;
        for (JsonElement e : quest.getAsJsonArray("objectives")) {
            // Non-fighting objectives are skipped, and missing fields count as 0, so two files
            // compare equal when their fights carry the same four numbers in the same order.
            if (!e.isJsonObject() || number(e.getAsJsonObject(), "health") <= 0) continue;
            for (String field : new String[]{"health", "meleeDamage", "kiDamage", "Defense"}) {
                out.add(number(e.getAsJsonObject(), field));
            }
        }
        return out;
    }

    /** The start-log line. */
    public static String describe() {
        if (!OverhaulGate.loaded()) {
            return "Overhaul not loaded - DragonMineZ' quest defaults and our quest numbers unchanged";
        }
        Reference films = films();
        return "Overhaul's quest defaults for missing saga files (existing ones "
                + (OverhaulQuestConfig.applyQuestProfile() ? "replaced, applyQuestProfile = true" : "kept, applyQuestProfile = false")
                + "); DragonMineZ' defaults read: " + dmzDefaults().size() + " files; Super/films reference "
                + (films == null ? "missing - kept on DragonMineZ' scale"
                        : films.key() + String.format(Locale.ROOT, ", defense %.3f x melee", films.defensePerMelee()))
                + "; our quests carry no level gates (fighters' era levels 3250-5790 -> 30000-48000)";
    }
}
