// Stand-in for DragonMineZ's com.dragonminez.common.config.ConfigManager (DragonMineZ can't be had here).
package com.dragonminez.common.config;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Reads DragonMineZ's configuration from config/dragonminez: general-server.json, general-user.json,
 * combat.json, training.json, entities.json, skills.json, races/&lt;race&gt;/{character,stats}.json,
 * races/&lt;race&gt;/forms/*.json (race forms), forms/*.json (stack forms) and tournaments/*.json.
 * A missing or unreadable file gives the defaults; skills.json, entities.json, tournaments/budokai.json,
 * DragonMineZ's form groups and its races' character.json are written when missing. {@link #initialize()} (as DragonMineZ
 * is built) reads everything, {@link #reload()} reads everything again, {@link #reloadSpecificConfig} one file; each
 * file's text is read through {@link #getSpecificConfigJson}.
 */
public final class ConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final List<String> CLIENT_ONLY = List.of("general-user.json");

    private static GeneralServerConfig serverConfig;
    private static GeneralUserConfig userConfig;
    private static CombatConfig combatConfig;
    private static TrainingConfig trainingConfig;
    private static EntitiesConfig entitiesConfig;
    private static SkillsConfig skillsConfig;
    private static final Map<String, RaceCharacterConfig> RACE_CHARACTERS = new LinkedHashMap<>();
    private static final Map<String, RaceStatsConfig> RACE_STATS = new LinkedHashMap<>();
    private static final Map<String, Map<String, FormConfig>> RACE_FORMS = new LinkedHashMap<>();
    private static final Map<String, FormConfig> STACK_FORMS = new LinkedHashMap<>();
    private static final Map<String, TournamentDefinition> TOURNAMENTS = new LinkedHashMap<>();
    private static boolean loaded;
    private static boolean viewingRemoteServerConfig;
    /** Set while this client holds the config the server synced to it at login. */
    private static volatile boolean serverSyncActive;
    /** The client thread that holds that synced copy (with an integrated server, its own copy). */
    private static volatile Thread syncClientThread;

    private ConfigManager() {
    }

    public static Path configDir() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez");
    }

    /** The config at {@code configFilePath} (see {@link #getSpecificConfigJson}) as a {@code type}; the fallback when it is missing or unreadable. */
    private static <T> T read(String configFilePath, Class<T> type, T fallback) {
        String json = getSpecificConfigJson(configFilePath);
        if (json == null) return fallback;
        try {
            T value = GSON.fromJson(json, type);
            return value != null ? value : fallback;
        } catch (JsonParseException e) {
            System.out.println("[DragonMineZ] could not read " + configFilePath + ".json: " + e.getMessage());
            return fallback;
        }
    }

    /**
     * The text of config/dragonminez/&lt;configFilePath&gt;.json ({@code configFilePath} without ".json", '/' between
     * folders, e.g. {@code races/saiyan/forms/superforms}), as DragonMineZ reads its configs and hands them on; null
     * when there is no such file.
     */
    public static String getSpecificConfigJson(String configFilePath) {
        Path file = configDir().resolve(configFilePath + ".json");
        if (!Files.isRegularFile(file)) return null;
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.out.println("[DragonMineZ] could not read " + file + ": " + e.getMessage());
            return null;
        }
    }

    private static void write(Path file, Object value) {
        try {
            Files.createDirectories(file.getParent());
            try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(value, out);
            }
        } catch (IOException e) {
            System.out.println("[DragonMineZ] could not write " + file + ": " + e.getMessage());
        }
    }

    private static List<Path> jsonFiles(Path dir) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.getFileName().toString().endsWith(".json") && Files.isRegularFile(p)).sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    private static synchronized void ensureLoaded() {
        if (!loaded) initialize();
    }

    /** Writes the files DragonMineZ ships that are not there yet: skills.json, entities.json, tournaments/budokai.json (and the
     *  rings of cell.json, baba.json and otherworld.json), its form groups and its races' character.json. */
    private static void writeDefaults(Path dir) {
        if (!Files.exists(dir.resolve("skills.json"))) write(dir.resolve("skills.json"), new SkillsConfig());
        if (!Files.exists(dir.resolve("entities.json"))) write(dir.resolve("entities.json"), new EntitiesConfig());
        if (!Files.exists(dir.resolve("tournaments/budokai.json"))) {
            TournamentDefinition budokai = new TournamentDefinition();
            budokai.setDisplayName("Budokai");
            budokai.setChampion(fighter("dragonminez:saga_jackie_chun"));
            budokai.setSemifinalist(fighter("dragonminez:saga_tien_early"));
            budokai.setContenders(new ArrayList<>(List.of(fighter("dragonminez:saga_giran"), fighter("dragonminez:saga_nam"))));
            budokai.setRing(ring(11, 8));
            write(dir.resolve("tournaments/budokai.json"), budokai);
        }
        // The other arenas' rings and the Otherworld's: each ring's centre one block over its floor, in the
        // middle of its arena's template (or of the Otherworld's tournament area).
        if (!Files.exists(dir.resolve("tournaments/cell.json"))) write(dir.resolve("tournaments/cell.json"), arena("Cell Games", ring(28, 6)));
        if (!Files.exists(dir.resolve("tournaments/baba.json"))) write(dir.resolve("tournaments/baba.json"), arena("Baba", ring(6, 6)));
        if (!Files.exists(dir.resolve("tournaments/otherworld.json")))
            write(dir.resolve("tournaments/otherworld.json"), arena("Otherworld", ring(6, 6)));
        try {
            DefaultFormsFactory.writeDefaults(dir);
        } catch (IOException e) {
            System.out.println("[DragonMineZ] could not write the default forms: " + e.getMessage());
        }
        // Each race with shipped form groups: its character.json, the groups' form types with one price a level.
        try (Stream<Path> s = Files.list(dir.resolve("races"))) {
            for (Path raceDir : s.filter(Files::isDirectory).toList()) {
                Map<String, FormConfig> groups = DefaultFormsFactory.createDefaultForms(raceDir.getFileName().toString());
                if (groups.isEmpty() || Files.exists(raceDir.resolve("character.json"))) continue;
                JsonObject costs = new JsonObject();
                for (FormConfig group : groups.values()) {
                    JsonArray prices = new JsonArray();
                    for (int level = 1; level <= group.getForms().size(); level++) prices.add(10000 * level);
                    JsonObject cost = new JsonObject();
                    cost.add("prices", prices);
                    costs.add(group.getFormType(), cost);
                }
                JsonObject character = new JsonObject();
                character.add("formSkillsCosts", costs);
                write(raceDir.resolve("character.json"), character);
            }
        } catch (IOException e) {
            System.out.println("[DragonMineZ] could not write the race characters: " + e.getMessage());
        }
    }

    /** A ring whose centre lies {@code middle} blocks in along x and z and one over the floor. */
    private static TournamentDefinition.RingOffset ring(int middle, int radius) {
        TournamentDefinition.RingOffset ring = new TournamentDefinition.RingOffset();
        ring.setOffset(middle, 1, middle);
        ring.setRadius(radius);
        return ring;
    }

    private static TournamentDefinition arena(String name, TournamentDefinition.RingOffset ring) {
        TournamentDefinition def = new TournamentDefinition();
        def.setDisplayName(name);
        def.setRing(ring);
        return def;
    }

    private static TournamentDefinition.Fighter fighter(String entityId) {
        TournamentDefinition.Fighter f = new TournamentDefinition.Fighter();
        f.setEntityId(entityId);
        return f;
    }

    /** DragonMineZ's first load (as it is built): writes the shipped files that are missing, then reads every config. */
    public static synchronized void initialize() {
        loadAll();
    }

    /** Reads every file again, after writing the shipped ones that are missing. */
    public static synchronized void reload() {
        loadAll();
    }

    /** Reads one config again into its place ({@code configFilePath} as for {@link #getSpecificConfigJson}). */
    public static synchronized void reloadSpecificConfig(String configFilePath) {
        ensureLoaded();
        load(configFilePath);
    }

    private static void loadAll() {
        loaded = true;
        Path dir = configDir();
        writeDefaults(dir);
        for (String general : List.of("general-server", "general-user", "combat", "training", "entities", "skills")) load(general);
        RACE_CHARACTERS.clear();
        RACE_STATS.clear();
        RACE_FORMS.clear();
        Path races = dir.resolve("races");
        if (Files.isDirectory(races)) {
            try (Stream<Path> s = Files.list(races)) {
                for (Path raceDir : s.filter(Files::isDirectory).sorted().toList()) {
                    String race = "races/" + raceDir.getFileName();
                    load(race + "/character");
                    load(race + "/stats");
                    RACE_FORMS.put(key(raceDir.getFileName().toString()), new LinkedHashMap<>());
                    for (Path f : jsonFiles(raceDir.resolve("forms"))) load(race + "/forms/" + name(f));
                }
            } catch (IOException e) {
                System.out.println("[DragonMineZ] could not list " + races + ": " + e.getMessage());
            }
        }
        STACK_FORMS.clear();
        for (Path f : jsonFiles(dir.resolve("forms"))) load("forms/" + name(f));
        TOURNAMENTS.clear();
        for (Path f : jsonFiles(dir.resolve("tournaments"))) load("tournaments/" + name(f));
    }

    /** A file's name without ".json". */
    private static String name(Path p) {
        String n = p.getFileName().toString();
        return n.substring(0, n.length() - ".json".length());
    }

    /** Reads the config at {@code configFilePath} into its place: a general file, a race's character, stats or form group, a stack form group or a tournament. */
    private static void load(String configFilePath) {
        String[] part = configFilePath.split("/");
        String stem = key(part[part.length - 1]);
        switch (configFilePath) {
            case "general-server" -> serverConfig = read(configFilePath, GeneralServerConfig.class, new GeneralServerConfig());
            case "general-user" -> userConfig = read(configFilePath, GeneralUserConfig.class, new GeneralUserConfig());
            case "combat" -> combatConfig = read(configFilePath, CombatConfig.class, new CombatConfig());
            case "training" -> trainingConfig = read(configFilePath, TrainingConfig.class, new TrainingConfig());
            case "entities" -> entitiesConfig = read(configFilePath, EntitiesConfig.class, new EntitiesConfig());
            case "skills" -> skillsConfig = read(configFilePath, SkillsConfig.class, new SkillsConfig());
            default -> {
                if (part.length == 3 && part[0].equals("races") && stem.equals("character")) {
                    String race = key(part[1]);
                    RaceCharacterConfig rc = read(configFilePath, RaceCharacterConfig.class, new RaceCharacterConfig());
                    if (rc.getRace() == null || rc.getRace().isEmpty()) rc.setRace(race);
                    RACE_CHARACTERS.put(race, rc);
                } else if (part.length == 3 && part[0].equals("races") && stem.equals("stats")) {
                    RACE_STATS.put(key(part[1]), read(configFilePath, RaceStatsConfig.class, new RaceStatsConfig()));
                } else if (part.length == 4 && part[0].equals("races") && part[2].equals("forms")) {
                    Map<String, FormConfig> groups = RACE_FORMS.computeIfAbsent(key(part[1]), k -> new LinkedHashMap<>());
                    FormConfig g = group(configFilePath, stem);
                    if (g != null) groups.put(stem, g); else groups.remove(stem);
                } else if (part.length == 2 && part[0].equals("forms")) {
                    FormConfig g = group(configFilePath, stem);
                    if (g != null) STACK_FORMS.put(stem, g); else STACK_FORMS.remove(stem);
                } else if (part.length == 2 && part[0].equals("tournaments")) {
                    TournamentDefinition t = read(configFilePath, TournamentDefinition.class, null);
                    if (t == null) {
                        TOURNAMENTS.remove(stem);
                        return;
                    }
                    TOURNAMENTS.put(stem, t);
                    if (t.getHostNpc() != null && !t.getHostNpc().isEmpty()) TournamentDefinition.HOST_NPCS.put(t.getHostNpc(), stem);
                }
            }
        }
    }

    /** A form group's file, its group name the file's when it names none; null when unreadable. */
    private static FormConfig group(String configFilePath, String stem) {
        FormConfig g = read(configFilePath, FormConfig.class, null);
        if (g != null && (g.getGroupName() == null || g.getGroupName().isEmpty())) g.setGroupName(stem);
        return g;
    }

    public static GeneralServerConfig getServerConfig() { ensureLoaded(); return serverConfig; }
    public static GeneralUserConfig getUserConfig() { ensureLoaded(); return userConfig; }
    public static CombatConfig getCombatConfig() { ensureLoaded(); return combatConfig; }
    public static TrainingConfig getTrainingConfig() { ensureLoaded(); return trainingConfig; }
    public static SkillsConfig getSkillsConfig() { ensureLoaded(); return skillsConfig; }
    public static EntitiesConfig.TransformSettings getEntityTransformDefaults() { ensureLoaded(); return entitiesConfig.getTransformDefaults(); }

    public static void saveGeneralUserConfig() { ensureLoaded(); write(configDir().resolve("general-user.json"), userConfig); }
    public static void saveGeneralServerConfig() { ensureLoaded(); write(configDir().resolve("general-server.json"), serverConfig); }
    public static void saveSkillsConfig() { ensureLoaded(); write(configDir().resolve("skills.json"), skillsConfig); }

    public static List<String> getLoadedRaces() { ensureLoaded(); return new ArrayList<>(RACE_CHARACTERS.keySet()); }

    private static String key(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }

    public static RaceCharacterConfig getRaceCharacter(String race) { ensureLoaded(); return RACE_CHARACTERS.get(key(race)); }
    public static RaceStatsConfig getRaceStats(String race) {
        ensureLoaded();
        RaceStatsConfig c = RACE_STATS.get(key(race));
        return c != null ? c : new RaceStatsConfig();
    }

    public static Map<String, Map<String, FormConfig>> getAllForms() { ensureLoaded(); return Collections.unmodifiableMap(RACE_FORMS); }

    public static Map<String, FormConfig> getAllFormsForRace(String race) {
        ensureLoaded();
        Map<String, FormConfig> m = RACE_FORMS.get(key(race));
        return m != null ? m : new LinkedHashMap<>();
    }

    public static FormConfig getFormGroup(String race, String group) {
        ensureLoaded();
        Map<String, FormConfig> m = RACE_FORMS.get(key(race));
        return m == null ? null : m.get(key(group));
    }

    public static FormConfig.FormData getForm(String race, String group, String form) {
        FormConfig g = getFormGroup(race, group);
        return g == null ? null : g.getForm(form);
    }

    public static Map<String, FormConfig> getAllStackForms() { ensureLoaded(); return STACK_FORMS; }
    public static FormConfig getStackFormGroup(String group) { ensureLoaded(); return STACK_FORMS.get(key(group)); }

    public static FormConfig.FormData getStackForm(String group, String form) {
        FormConfig g = getStackFormGroup(group);
        return g == null ? null : g.getForm(form);
    }

    public static Map<String, TournamentDefinition> getTournaments() { ensureLoaded(); return TOURNAMENTS; }
    public static TournamentDefinition getTournament(String id) { ensureLoaded(); return TOURNAMENTS.get(id); }

    // ---- the config sync at login ----

    /** The server's config reached this client, whose thread now holds it (sent at login). */
    public static void acceptServerSync() {
        syncClientThread = Thread.currentThread();
        serverSyncActive = true;
    }

    /** The client left the server: it holds no synced config any more. */
    public static void endServerSync() {
        serverSyncActive = false;
        syncClientThread = null;
    }

    // ---- the in-game file editor ----

    public static boolean isViewingRemoteServerConfig() { return viewingRemoteServerConfig; }
    public static void setViewingRemoteServerConfig(boolean v) { viewingRemoteServerConfig = v; }

    public static boolean isClientOnlyConfig(String path) { return path != null && CLIENT_ONLY.contains(path.replace('\\', '/')); }

    /** Every .json below config/dragonminez, as paths relative to it with '/'. */
    public static List<String> getEditorConfigFiles() {
        Path dir = configDir();
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".json"))
                    .map(p -> dir.relativize(p).toString().replace('\\', '/')).sorted().toList();
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    private static Path inside(String path) {
        if (path == null) return null;
        Path dir = configDir().toAbsolutePath().normalize();
        Path p = dir.resolve(path).normalize();
        return p.startsWith(dir) ? p : null;
    }

    public static String getEditorConfigJson(String path) {
        Path p = inside(path);
        if (p == null || !Files.isRegularFile(p)) return null;
        try {
            return Files.readString(p, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes the text to the file if it is JSON; true when written. */
    public static boolean saveRawConfig(String path, String json) {
        Path p = inside(path);
        if (p == null) return false;
        try {
            JsonParser.parseString(json);
            Files.createDirectories(p.getParent());
            Files.writeString(p, json, StandardCharsets.UTF_8);
            return true;
        } catch (IOException | JsonParseException e) {
            return false;
        }
    }

    /** The in-game editor saved a file: one that only the client reads (general-user.json) is read again at once. */
    public static void reloadClientOnlyConfig(String path) {
        if (isClientOnlyConfig(path)) reloadSpecificConfig(path.replace('\\', '/').replaceFirst("\\.json$", ""));
    }
}
