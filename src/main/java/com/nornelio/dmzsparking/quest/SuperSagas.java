package com.nornelio.dmzsparking.quest;

import com.dragonminez.common.quest.QuestUnlocks;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Installs the Super sagas and the two films as sagas of our own into the world's DragonMineZ
 * folder, chained one after another behind GT's final quest.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SuperSagas {

    /**
     * One saga of ours. {@code films} set picks the stems starting with it out of {@code jar}; their
     * ids are renumbered from 1 and the {@code ~} is dropped from the file names. {@code after} is the
     * index of the saga this one follows (-1 for GT), {@code afterAt} the quest of it that opens this one.
     */
    public record SagaDef(String id, String oldId, String name, String jar,
                          String films, int after, int afterAt) {
        /**
         * Takes what follows the last underscore of the id, so "dmzsparking_s3_u7vsu6" gives
         * "dmzsparking_saga_u7vsu6". An id without an underscore would be used whole.
         */
        String folder() {
            return "dmzsparking_saga_" + id.substring(id.lastIndexOf('_') + 1);
        }
    }

    /**
     * The order matters: after indexes into this list, check() holds expected quest counts by the
     * same index, and plan() writes sagas in it. The films have an empty oldId, so renamed,
     * oldSaga and moved never map anything onto them.
     */
    public static final List<SagaDef> SAGAS = List.of(
            new SagaDef("dmzsparking_s1_beerus", "beerus_saga", "dmz.saga.beerus_saga",
                    "saga_beerus", null, -1, 46),
            new SagaDef("dmzsparking_s2_rof", "rof_saga", "dmz.saga.rof_saga",
                    "saga_rof", null, 0, 11),
            new SagaDef("dmzsparking_s3_u7vsu6", "u7vsu6_saga", "dmz.saga.u7vsu6_saga",
                    "saga_u6", null, 1, 8),
            new SagaDef("dmzsparking_s4_black", "black_saga", "dmz.saga.black_saga",
                    "saga_black", null, 2, 8),
            new SagaDef("dmzsparking_s5_top", "top_saga", "dmz.saga.top_saga",
                    "saga_top", null, 3, 12),
            new SagaDef("dmzsparking_s6_broly", "", "dmz.saga.broly_saga",
                    "saga_movies", "41~", 4, 35),
            new SagaDef("dmzsparking_s7_superhero", "", "dmz.saga.superhero_saga",
                    "saga_movies", "42~", 4, 35));

    /** DragonMineZ's last GT quest, the anchor the first of our sagas opens after. */
    static final SagaSideQuests.Placement GT_END = new SagaSideQuests.Placement("",
            "saga_gt/46_omega_shenron_final", "saga_gt/46_omega_shenron_final",
            "dmz.quest.gt46.name", "");

    /** The DragonMineZ saga the first of ours follows. */
    static final String OPENED_BY = "gt_saga";

    /** Saga ids DragonMineZ uses; none of ours may be among them. */
    static final Set<String> DMZ_IDS = Set.of(
            "classic_saga", "saiyan_saga", "frieza_saga", "android_saga", "future_saga",
            "buu_saga", "movies_saga", "gt_saga", "daima_saga",
            "beerus_saga", "rof_saga", "u7vsu6_saga");

    /** Set when the anchor file was not there before start, so its number is checked once the server is up. */
    private static boolean ahead;

    private SuperSagas() {
    }

    /** Maps an old saga id, or an old saga:quest key, onto our new saga id. */
    public static String renamed(String oldKey) {
        // A key without a colon is a bare saga id. With a colon, only the part before it is mapped
        // and the rest is kept, so "u7vsu6_saga:9" becomes "dmzsparking_s3_u7vsu6:9".
        int colon = oldKey.indexOf(':');
        String saga = colon < 0 ? oldKey : oldKey.substring(0, colon);
        for (SagaDef s : SAGAS) {
            // The empty check keeps an empty saga part, as in "" or ":3", from matching the films'
            // empty oldId.
            if (!s.oldId().isEmpty() && s.oldId().equals(saga)) {
                return s.id() + (colon < 0 ? "" : oldKey.substring(colon));
            }
        }
        // Keys of other sagas, such as "gt_saga:3", come back unchanged.
        return oldKey;
    }

    /** Whether {@code sagaId} names the saga under its old id or under our new one. */
    public static boolean isSaga(String sagaId, String oldId) {
        // Null never matches, and both ids compare ignoring case. When oldId is not one of ours,
        // renamed returns it unchanged and the two tests are the same.
        return sagaId != null && (sagaId.equalsIgnoreCase(oldId) || sagaId.equalsIgnoreCase(renamed(oldId)));
    }

    /** Whether the player completed the quest under its old key or its new one. */
    public static boolean completed(Player player, String oldKey) {
        // Both keys are checked so progress recorded under the old saga id still counts after the
        // rename.
        return QuestUnlocks.isCompleted(player, oldKey) || QuestUnlocks.isCompleted(player, renamed(oldKey));
    }

    /**
     * Reads /dmzsparking/<path>.json from the classpath. A missing resource throws
     * FileNotFoundException, and a top-level value that is not an object throws from
     * getAsJsonObject. Each call parses the file again.
     */
    static JsonObject jarJson(String path) throws IOException {
        try (var in = SuperSagas.class.getResourceAsStream("/dmzsparking/" + path + ".json")) {
            if (in == null) throw new FileNotFoundException(path);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The quest stems of one saga, in the order the jar's index lists them. */
    static List<String> stems(SagaDef s) throws IOException {
        List<String> out = new ArrayList<>();
        // The index's "quests" object holds one array of stems per jar folder. For a film, only
        // stems starting with its prefix are kept, e.g. "41~" for Broly out of saga_movies.
        for (JsonElement e : jarJson("index").getAsJsonObject("quests").getAsJsonArray(s.jar())) {
            String stem = e.getAsString();
            if (s.films() != null && !stem.startsWith(s.films())) continue;
            out.add(stem);
        }
        return out;
    }

    /** Our side quests in the jar that hang on exactly one saga condition, on one of the old saga ids. */
    static List<String> sideQuests() throws IOException {
        List<String> out = new ArrayList<>();
        // Index entries without a file in the jar are skipped rather than failing.
        for (JsonElement e : jarJson("index").getAsJsonArray("sidequests")) {
            if (SuperSagas.class.getResource("/dmzsparking/sidequests/" + e.getAsString()
                    + ".json") == null) continue;
            List<JsonObject> c = SagaSideQuests.sagaConditions(jarJson("sidequests/" + e.getAsString()));
            // Films never qualify, since oldSaga ignores their empty oldId. Quests with two or
            // more saga conditions are left out too.
            if (c.size() == 1 && oldSaga(c.get(0).get("sagaId").getAsString()) != null) out.add(e.getAsString());
        }
        return out;
    }

    private static SagaDef oldSaga(String oldId) {
        for (SagaDef s : SAGAS) if (!s.oldId().isEmpty() && s.oldId().equals(oldId)) return s;
        return null;
    }

    /** A SAGA_QUEST condition on {@code sagaId}:{@code quest}. */
    private static JsonObject condition(String sagaId, int quest) {
        JsonObject c = new JsonObject();
        c.addProperty("type", "SAGA_QUEST");
        c.addProperty("sagaId", sagaId);
        c.addProperty("questId", quest);
        return c;
    }

    /**
     * All conditions must hold. Called with none, it gives an empty AND list.
     */
    private static JsonObject prerequisites(JsonObject... conditions) {
        JsonObject p = new JsonObject();
        p.addProperty("operator", "AND");
        JsonArray a = new JsonArray();
        for (JsonObject c : conditions) a.add(c);
        p.add("conditions", a);
        return p;
    }

    /** Each old saga id mapped onto the id its saga is written under now. */
    static Map<String, String> moved(Map<SagaDef, String> active) {
        // Sagas with an empty oldId, the films, are left out. With active as plan() builds it,
        // "beerus_saga" maps to "dmzsparking_s1_beerus".
        Map<String, String> out = new HashMap<>();
        active.forEach((s, id) -> {
            if (!s.oldId().isEmpty()) out.put(s.oldId(), id);
        });
        return out;
    }

    private static void move(JsonObject quest, Map<String, String> moved) {
        // Only sagaIds found in moved are rewritten. Conditions on other sagas, such as gt_saga or
        // movies_saga, stay as the jar has them.
        for (JsonObject c : SagaSideQuests.sagaConditions(quest)) {
            String to = moved.get(c.get("sagaId").getAsString());
            if (to != null) c.addProperty("sagaId", to);
        }
    }

    /**
     * Everything written for one saga: its manifest, and every quest from the jar.
     *
     * <p>Film quests are renumbered from 1; the first opens after {@code opens} (and, but for Broly,
     * after Broly's fifth quest), each later one after the quest before it. Other quests without a
     * saga condition open after {@code opens}; the rest get their old saga ids moved onto the new ones.
     */
    static List<SafeQuestInstaller.Entry> entries(SagaDef s, String previous, JsonObject opens,
                                                  Map<String, String> moved) throws IOException {
        List<SafeQuestInstaller.Entry> out = new ArrayList<>();
        JsonObject manifest = new JsonObject();
        manifest.addProperty("id", s.id());
        manifest.addProperty("name", s.name());
        JsonObject requirements = new JsonObject();
        requirements.addProperty("previousSaga", previous);
        manifest.add("requirements", requirements);
        manifest.addProperty("questFolder", s.folder());
        // The manifest is always the first entry, ahead of the saga's quests.
        out.add(new SafeQuestInstaller.Entry("sagas/" + s.id() + ".json", "", manifest));

        List<String> stems = stems(s);
        for (int i = 0; i < stems.size(); i++) {
            JsonObject quest = jarJson("quests/" + s.jar() + "/" + stems.get(i)).deepCopy();
            quest.addProperty("category", s.folder());
            if (s.films() != null) {
                // Film ids follow the stem order of the index and replace the jar's own ids, so
                // the third Broly stem becomes quest 3.
                quest.addProperty("id", i + 1);
                if (i == 0) {
                    // The first film quest's prerequisites are replaced whole, so whatever
                    // conditions the jar gave it are dropped.
                    quest.add("prerequisites", s.id().equals("dmzsparking_s6_broly")
                            ? prerequisites(opens)
                            : prerequisites(opens, condition("dmzsparking_s6_broly", 5)));
                } else {
                    // Quest i + 1 waits on quest i of the same saga, e.g. quest 2 on quest 1.
                    quest.add("prerequisites", prerequisites(condition(s.id(), i)));
                }
            } else {
                List<JsonObject> earlier = SagaSideQuests.sagaConditions(quest);
                // A quest with no saga condition is taken as an entry point of the saga and gets
                // the opening condition in place of its prerequisites object.
                if (earlier.isEmpty()) quest.add("prerequisites", prerequisites(opens));
                else move(quest, moved);
            }
            // Film stems lose their ~ in our file names.
            String stem = s.films() != null ? stems.get(i).replace("~", "") : stems.get(i);
            // A film stem such as "41~a_the_saiyan_from_exile" ends up as
            // quests/dmzsparking_saga_broly/dmzsparking_41a_the_saiyan_from_exile.json.
            out.add(new SafeQuestInstaller.Entry("quests/" + s.folder()
                    + "/dmzsparking_" + stem + ".json", "", quest));
        }
        return out;
    }

    /** What the manifests will point at, what will be written, and which earlier copies of our side quests are kept. */
    public record Plan(Map<SagaDef, String> active, List<SafeQuestInstaller.Entry> write,
                       List<String> kept) {
    }

    /** A self-test body run against a scratch DragonMineZ folder and ledger. */
    private interface Scratch {
        void run(Path dmzRoot, Path ledgerFile) throws IOException;
    }

    /**
     * @param buuEnd the number DragonMineZ gives the GT anchor quest
     */
    static Plan plan(Path dmzRoot, int buuEnd, boolean sideQuests) throws IOException {
        Map<SagaDef, String> active = new LinkedHashMap<>();
        List<SafeQuestInstaller.Entry> write = new ArrayList<>();
        List<String> kept = new ArrayList<>();

        // active has to be filled before moved is built and before any saga looks up the id of the
        // one it follows. LinkedHashMap keeps it in SAGAS order.
        for (SagaDef s : SAGAS) active.put(s, s.id());
        Map<String, String> moved = moved(active);
        for (SagaDef s : SAGAS) {
            // For the first saga the anchor number comes from buuEnd. Otherwise the opening quest
            // is afterAt of the saga named by after, so RoF opens after dmzsparking_s1_beerus:11.
            String previous = s.after() < 0 ? OPENED_BY : active.get(SAGAS.get(s.after()));
            JsonObject opens = condition(previous, s.after() < 0 ? buuEnd : s.afterAt());
            write.addAll(entries(s, previous, opens, moved));
        }
        // Side quests that hung on an old saga id are moved onto the new ones.
        if (sideQuests) {
            for (String side : sideQuests()) {
                JsonObject quest = jarJson("sidequests/" + side).deepCopy();
                String id = quest.get("id").getAsString();
                // A copy already holding the id is left alone, and ours is not written beside it.
                Path earlier = SagaSideQuests.earlierCopy(dmzRoot, id);
                if (earlier != null) {
                    // Backslashes become slashes so the reported path reads the same on every
                    // platform.
                    kept.add(dmzRoot.relativize(earlier).toString().replace('\\', '/'));
                    continue;
                }
                move(quest, moved);
                // The jar entry's subfolder, up to its first slash, is kept, and the file is named
                // after the quest id. So "errands/x" with id "y" goes to
                // sidequests/errands/dmzsparking_y.json, and an entry without a slash lands
                // directly in sidequests/.
                write.add(new SafeQuestInstaller.Entry("sidequests/"
                        + side.substring(0, side.indexOf('/') + 1) + "dmzsparking_" + id + ".json", "", quest));
            }
        }
        return new Plan(active, write, kept);
    }

    /** Writes the sagas into the world before the server starts. */
    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // The field is static and outlives a server, so each start clears it before deciding anew.
        ahead = false;
        boolean[] switches = SagaSideQuests.dmzSwitches();
        var world = event.getServer().m_129843_(LevelResource.f_78182_);
        var dmzRoot = world.resolve("dragonminez");
        StringBuilder why = new StringBuilder();
        // No anchor, no sagas.
        Integer buuEnd = SagaSideQuests.anchorNumber(dmzRoot, GT_END, switches[1], why);
        // Without an anchor number nothing is written, not even the side quests.
        if (buuEnd == null) {
            DMZSparking.LOGGER.warn("[Quest] Super sagas and films not installed - {}.", why);
            return;
        }
        // Without the anchor file in the world yet, the number is checked again once the server has started.
        ahead = !Files.isRegularFile(dmzRoot.resolve("quests").resolve(GT_END.anchor() + ".json"));

        // A failure is logged, not rethrown, so the server still starts. Entries installed before
        // the failure stay on disk.
        try {
            Plan plan = plan(dmzRoot, buuEnd, switches[0]);
            Path ledger = world.resolve("dmzsparking").resolve("quest_ledger.json");
            Map<SafeQuestInstaller.Outcome, Integer> count = new EnumMap<>(SafeQuestInstaller.Outcome.class);
            for (SafeQuestInstaller.Entry e : plan.write()) {
                SafeQuestInstaller.Outcome o = SafeQuestInstaller.install(dmzRoot, ledger, e, true);
                count.merge(o, 1, Integer::sum);
                if (o == SafeQuestInstaller.Outcome.KEPT_OPERATOR_EDIT) {
                    DMZSparking.LOGGER.warn("[Quest] {} was changed by somebody - left as it is.", e.file());
                }
            }
            for (String k : plan.kept()) {
                DMZSparking.LOGGER.warn("[Quest] {} holds the id of one of our side quests - left as it is, and ours is not written again beside it.", k);
            }
            // Earlier files of ours the jar no longer carries are removed, unless somebody changed them.
            Map<String, List<String>> stale = retire(dmzRoot, ledger, plan);
            for (String k : stale.get("kept")) {
                DMZSparking.LOGGER.warn("[Quest] {} is an earlier quest of ours the jar no longer carries, "
                        + "but somebody changed it - left as it is.", k);
            }
            DMZSparking.LOGGER.info("[Quest] Super sagas and films: {} files {}, {} earlier installations kept, {} retired files removed.",
                    plan.write().size(), count, plan.kept().size(), stale.get("removed").size());
        } catch (IOException | RuntimeException failure) {
            DMZSparking.LOGGER.error("[Quest] Super sagas and films not written: {}", failure.toString());
        }
    }

    /** Checks that the anchor got the number the sagas were written against. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Runs at most once per start, and only when the anchor file was missing before start.
        if (!ahead) return;
        ahead = false;
        StringBuilder why = new StringBuilder();
        Integer buuEnd = SagaSideQuests.anchorNumber(event.getServer()
                .m_129843_(LevelResource.f_78182_).resolve("dragonminez"), GT_END, false, why);
        // buuEnd is unboxed here, so values are compared. The null test before it keeps the
        // unboxing from throwing.
        if (buuEnd == null || buuEnd != SagaSideQuests.numberOf(GT_END.anchor())) {
            DMZSparking.LOGGER.warn("[Quest] Beerus was written to open after {}:46, but {} - the next start places it again.",
                    OPENED_BY, buuEnd == null ? why : "DragonMineZ numbered it " + buuEnd);
        }
    }

    /**
     * Removes files of ours in our saga folders that the plan no longer writes, if the ledger shows
     * them unchanged; changed ones stay and are reported as kept.
     */
    static Map<String, List<String>> retire(Path dmzRoot, Path ledgerFile, Plan plan) throws IOException {
        // Both keys are always present, so callers read either list without a null check.
        Map<String, List<String>> out = new HashMap<>(Map.of("removed", new ArrayList<>(), "kept", new ArrayList<>()));
        Set<String> written = new HashSet<>();
        for (var e : plan.write()) written.add(e.file());

        // Without a ledger no file can be shown unchanged, so every leftover file of ours is kept
        // and reported.
        JsonObject ledger = Files.isRegularFile(ledgerFile)
                ? JsonParser.parseString(Files.readString(ledgerFile, StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();
        boolean changed = false;

        for (SagaDef s : SAGAS) {
            Path folder = dmzRoot.resolve("quests").resolve(s.folder());
            if (!Files.isDirectory(folder)) continue;
            try (var list = Files.list(folder)) {
                // The listing is collected and sorted before anything is deleted. Deletion then
                // never runs against an open directory stream, and the reported lists come in a
                // fixed order.
                for (Path f : list.filter(Files::isRegularFile).sorted().toList()) {
                    String rel = "quests/" + s.folder() + "/" + f.getFileName();
                    // Only files that ours() accepts and this plan does not write are retired.
                    if (!SafeQuestInstaller.ours(rel) || written.contains(rel)) continue;
                    String present = SafeQuestInstaller.sha256(Files.readString(f, StandardCharsets.UTF_8));
                    // A file is removed only when its current hash equals the one in the ledger,
                    // and its ledger entry goes with it.
                    if (ledger.has(rel) && ledger.get(rel).getAsString().equals(present)) {
                        Files.delete(f);
                        ledger.remove(rel);
                        changed = true;
                        out.get("removed").add(rel);
                    } else out.get("kept").add(rel);
                }
            }
        }
        // The ledger is rewritten only when something was removed.
        if (changed) {
            Files.writeString(ledgerFile, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(ledger)
                    + "\n", StandardCharsets.UTF_8);
        }
        return out;
    }

    /**
     * Returns the complaints found. An empty list means every check passed.
     */
    public static List<String> check() {
        List<String> complaints = new ArrayList<>();
        try {
            JsonObject lang;
            try (var in = SuperSagas.class.getResourceAsStream("/assets/dmzsparking/lang/en_us.json")) {
                lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            // Expected quest counts, by index into SAGAS. The two must change together.
            int[] expected = {11, 9, 8, 12, 34, 5, 5};
            for (int i = 0; i < SAGAS.size(); i++) {
                SagaDef s = SAGAS.get(i);
                // The dummy file name checks that ours() accepts the saga's folder, so retire
                // would consider its files.
                if (DMZ_IDS.contains(s.id()) || !s.id().startsWith("dmzsparking_") || !lang.has(s.name())
                        || !SafeQuestInstaller.ours("quests/" + s.folder() + "/dmzsparking_x.json")) {
                    complaints.add(s.id() + ": a DragonMineZ id, not prefixed, or without a name");
                }
                List<String> stems = stems(s);
                if (stems.size() != expected[i]) {
                    complaints.add(s.id() + " has " + stems.size() + " quests, expected " + expected[i]);
                }
                for (String stem : stems) {
                    JsonObject q = jarJson("quests/" + s.jar() + "/" + stem);
                    if (!lang.has(q.get("title").getAsString())) {
                        complaints.add(stem + " has no title in our language file");
                    }
                    for (JsonObject c : SagaSideQuests.sagaConditions(q)) {
                        String saga = c.get("sagaId").getAsString();
                        // Films may hang on movies_saga or top_saga; everything else only on its own old saga.
                        if (s.films() == null ? !saga.equals(s.oldId())
                                : !(saga.equals("movies_saga") || saga.equals("top_saga"))) {
                            complaints.add(stem + " hangs on " + saga + ", which this saga does not carry over");
                        }
                    }
                }
            }
            if (sideQuests().size() != 20) {
                complaints.add("our Super sagas have " + sideQuests().size() + " side quests, expected 20");
            }
        } catch (IOException | RuntimeException failure) {
            complaints.add("the Super saga table threw " + failure);
        }

        // quiet is turned back off in finally, even if the scratch run throws.
        SafeQuestInstaller.quiet(true);
        try {
            scratch(complaints, (dmz, ledger) -> scratchFile(complaints, dmz, ledger));
        } finally {
            SafeQuestInstaller.quiet(false);
        }

        // Old ids must map onto new ones and other sagas must pass through. isSaga must accept the
        // old and new ids but not another saga.
        if (!("dmzsparking_s3_u7vsu6:9".equals(renamed("u7vsu6_saga:9"))
                && "gt_saga:3".equals(renamed("gt_saga:3"))
                && isSaga("dmzsparking_s1_beerus", "beerus_saga")
                && isSaga("beerus_saga", "beerus_saga") && !isSaga("gt_saga", "beerus_saga"))) {
            complaints.add("renamed/isSaga do not map the 1.4.4 ids onto the new ones");
        }
        if (complaints.isEmpty()) {
            DMZSparking.LOGGER.info("[SelfTest] Super sagas: five sagas and two films under our own ids and folders, opened after GT 46; fresh world, second start and operator's edit all sound.");
        }
        return complaints;
    }

    /** A retired unchanged file of ours is removed, a retired edited one is kept. */
    private static void retiredCheck(List<String> complaints, Path dmz, Path ledger) throws IOException {
        // Both names must stay outside what plan() writes, or retire skips them.
        String gone = "quests/dmzsparking_saga_beerus/dmzsparking_03_the_party_ends.json";
        String edited = "quests/dmzsparking_saga_beerus/dmzsparking_06_the_long_way_to_his_world.json";
        JsonObject old = new JsonObject();
        old.addProperty("id", 3);
        // Installing them records their hashes in the ledger. Rewriting the second afterwards
        // makes its hash differ.
        SafeQuestInstaller.install(dmz, ledger, new SafeQuestInstaller.Entry(gone, "", old), true);
        SafeQuestInstaller.install(dmz, ledger, new SafeQuestInstaller.Entry(edited, "", old), true);
        Files.writeString(dmz.resolve(edited), "{}\n");
        Map<String, List<String>> stale = retire(dmz, ledger, plan(dmz, 46, true));
        if (!stale.get("removed").equals(List.of(gone)) || !stale.get("kept").equals(List.of(edited))
                || Files.exists(dmz.resolve(gone)) || !Files.exists(dmz.resolve(edited))) {
            complaints.add("retiring the old Beerus files: " + stale);
        }
    }

    /** The file must hold exactly one saga condition, on {@code saga}:{@code quest}. */
    private static void expectCondition(List<String> complaints, Path dmz, String file,
                                        String saga, int quest) throws IOException {
        Path p = dmz.resolve(file);
        if (!Files.isRegularFile(p)) {
            complaints.add(file + " was not written");
            return;
        }
        List<JsonObject> c = SagaSideQuests.sagaConditions(
                JsonParser.parseString(Files.readString(p)).getAsJsonObject());
        if (c.size() != 1 || !saga.equals(c.get(0).get("sagaId").getAsString())
                || c.get(0).get("questId").getAsInt() != quest) {
            complaints.add(file + " hangs on " + c + ", expected " + saga + ":" + quest);
        }
    }

    /** Runs {@code body} on a temporary directory and deletes the directory afterwards. */
    private static void scratch(List<String> complaints, Scratch body) {
        // The ledger sits beside the dragonminez folder, as under a world folder.
        Path scratch = null;
        try {
            scratch = Files.createTempDirectory("dmzsparking-selftest-super");
            body.run(scratch.resolve("dragonminez"),
                    scratch.resolve("dmzsparking").resolve("quest_ledger.json"));
        } catch (IOException | RuntimeException failure) {
            complaints.add("the Super saga check threw " + failure);
        } finally {
            if (scratch != null) {
                try (var walk = Files.walk(scratch)) {
                    // Reverse order deletes files before the folders holding them. Failed deletes
                    // are ignored.
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The 111 entries are 7 manifests, 84 quests (11 + 9 + 8 + 12 + 34 + 5 + 5) and 20 side
     * quests.
     */
    private static void scratchFile(List<String> complaints, Path dmz, Path ledger) throws IOException {
        // fresh world: everything is written
        expect(complaints, "fresh world", run(dmz, ledger, 46), "WRITTEN:111");
        // second start: nothing changes
        expect(complaints, "second start", run(dmz, ledger, 46), "UNCHANGED:111");
        // each saga's first quest opens after the saga before it
        expectCondition(complaints, dmz, "quests/dmzsparking_saga_top/"
                + "dmzsparking_12_a_trial_run_with_frieza.json", "dmzsparking_s5_top", 10);
        // run() passes 46 as buuEnd, so Beerus opens after gt_saga:46.
        expectCondition(complaints, dmz, "quests/dmzsparking_saga_beerus/"
                + "dmzsparking_01_the_god_awakens.json", "gt_saga", 46);
        expectCondition(complaints, dmz, "quests/dmzsparking_saga_rof/"
                + "dmzsparking_01_sorbet_takes_the_balls.json", "dmzsparking_s1_beerus", 11);
        expectCondition(complaints, dmz, "quests/dmzsparking_saga_u7vsu6/"
                + "dmzsparking_01_the_brother.json", "dmzsparking_s2_rof", 8);
        expectCondition(complaints, dmz, "quests/dmzsparking_saga_black/"
                + "dmzsparking_01_the_stranger_from_the_future.json", "dmzsparking_s3_u7vsu6", 8);
        // and the rest of them inside their own saga
        expectCondition(complaints, dmz, "quests/dmzsparking_saga_beerus/dmzsparking_02_god_of_destruction.json", "dmzsparking_s1_beerus", 1);
        expectCondition(complaints, dmz, "quests/dmzsparking_saga_beerus/dmzsparking_11_whis_lesson.json", "dmzsparking_s1_beerus", 10);
        // Broly waits on the Super finale alone
        String brolyFile = "quests/dmzsparking_saga_broly/dmzsparking_41a_the_saiyan_from_exile.json";
        List<JsonObject> brolyConditions = SagaSideQuests.sagaConditions(
                JsonParser.parseString(Files.readString(dmz.resolve(brolyFile))).getAsJsonObject());
        // JsonObject equality compares members, so a condition built here matches one read from
        // disk with the same type, sagaId and questId.
        if (brolyConditions.size() != 1 || !brolyConditions.contains(condition("dmzsparking_s5_top", 35))) {
            complaints.add("Broly does not follow the Super finale alone - "
                    + "the Z films must not hold it up (Rin 16.11.2026)");
        }
        // Super Hero's first quest waits on the Super finale and on Broly's fifth
        String heroFile = "quests/dmzsparking_saga_superhero/dmzsparking_42a_pans_training.json";
        List<JsonObject> heroConditions = SagaSideQuests.sagaConditions(
                JsonParser.parseString(Files.readString(dmz.resolve(heroFile))).getAsJsonObject());
        if (heroConditions.size() != 2
                || !heroConditions.contains(condition("dmzsparking_s5_top", 35))
                || !heroConditions.contains(condition("dmzsparking_s6_broly", 5))) {
            complaints.add("Super Hero does not follow Broly and the Super finale");
        }
        expectCondition(complaints, dmz, "quests/dmzsparking_saga_superhero/"
                + "dmzsparking_42b_the_attack_on_piccolo.json", "dmzsparking_s7_superhero", 1);
        // side quests moved onto the new saga ids
        expectCondition(complaints, dmz, "sidequests/errands/dmzsparking_bog_a_party_worth_attending.json", "dmzsparking_s1_beerus", 1);
        // the manifest opens after GT and points at our own folder
        JsonObject beerus = JsonParser.parseString(Files.readString(
                dmz.resolve("sagas/dmzsparking_s1_beerus.json"))).getAsJsonObject();
        if (!OPENED_BY.equals(beerus.getAsJsonObject("requirements").get("previousSaga").getAsString())
                || !"dmzsparking_saga_beerus".equals(beerus.get("questFolder").getAsString())) {
            complaints.add("Beerus' manifest is " + beerus);
        }
        // and nothing was written outside our names
        try (var walk = Files.walk(dmz)) {
            // The ledger lies outside dmz, so only installed files are walked.
            for (Path f : walk.filter(Files::isRegularFile).toList()) {
                if (!f.getFileName().toString().startsWith("dmzsparking_")) {
                    complaints.add("the Super sagas wrote " + dmz.relativize(f) + ", which is not a file of ours");
                }
            }
        }
        // an operator's edit survives a third start
        Path edited = dmz.resolve("sagas/dmzsparking_s2_rof.json");
        // This makes the manifest's hash differ from the ledger's, so the third run must leave it.
        Files.writeString(edited, "{\"id\": \"dmzsparking_s2_rof\", \"name\": \"the operator's\"}\n");
        run(dmz, ledger, 46);
        retiredCheck(complaints, dmz, ledger);
        if (!Files.readString(edited).contains("the operator's")) {
            complaints.add("an operator's edit of the RoF manifest was overwritten");
        }
    }

    /** Installs one plan into the scratch folder and reports how many files ended in each outcome. */
    private static String run(Path dmz, Path ledger, int buuEnd) throws IOException {
        // The result reads like "WRITTEN:111", with outcomes in enum order separated by spaces.
        // With no entries it is empty.
        Map<SafeQuestInstaller.Outcome, Integer> count = new EnumMap<>(SafeQuestInstaller.Outcome.class);
        for (SafeQuestInstaller.Entry e : plan(dmz, buuEnd, true).write()) {
            count.merge(SafeQuestInstaller.install(dmz, ledger, e, true), 1, Integer::sum);
        }
        StringBuilder out = new StringBuilder();
        count.forEach((o, n) -> out.append(out.length() == 0 ? "" : " ").append(o).append(':').append(n));
        return out.toString();
    }

    private static void expect(List<String> complaints, String what, String got, String expected) {
        if (!expected.equals(got)) complaints.add(what + ": " + got + " - expected " + expected);
    }
}
