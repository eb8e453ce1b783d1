package com.nornelio.dmzsparking.quest;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.OverhaulQuests;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Places our saga side quests into the world's DragonMineZ folder, each with its single
 * {@code SAGA_QUEST} condition pointed at the DragonMineZ saga quest it hangs on.
 *
 * An anchor is only used when DragonMineZ' quest file carries the expected title, or when the
 * file is absent and DragonMineZ is about to write its default sagas. Everything is written
 * through {@link SafeQuestInstaller}, so the ledger and its handling of operator edits apply.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SagaSideQuests {

    /**
     * One side quest and where it goes.
     *
     * @param sidequest    the side quest as the jar ships it, e.g. {@code combat/bandits_in_the_hills}
     * @param legacy       the saga quest the jar's condition points at ({@code "saga_<series>/NN_name"})
     * @param anchor       the DragonMineZ saga quest it is placed on, or "" when it is not placed
     * @param anchorTitle  the title DragonMineZ' file at {@link #anchor} must carry
     * @param counterpart  the DragonMineZ quest that already covers it, when {@link #anchor} is ""
     */
    public record Placement(String sidequest, String legacy, String anchor, String anchorTitle, String counterpart) {

        boolean installed() {
            return !anchor.isEmpty();
        }

        /** The quest's own id: {@code "combat/bandits_in_the_hills"} becomes {@code bandits_in_the_hills}. */
        String id() {
            // Without a '/', indexOf gives -1 and the whole name is the id.
            return sidequest.substring(sidequest.indexOf('/') + 1);
        }

        /** Where it lands: {@code sidequests/combat/dmzsparking_bandits_in_the_hills.json}. */
        String file() {
            // Without a '/', the folder part is empty and the file lands directly in sidequests/.
            return "sidequests/" + sidequest.substring(0, sidequest.indexOf('/') + 1) + "dmzsparking_" + id() + ".json";
        }
    }

    /**
     * What happened to one placement.
     *
     * @param ahead  the anchor's file was not in the world yet, so the number was taken from the
     *               anchor's file name; it is checked again once the server has started
     */
    public record Result(SafeQuestInstaller.Outcome outcome, Integer number, boolean ahead, String why) {}

    private SagaSideQuests() {
    }

    /** {@code saiyan_saga} for {@code "saga_saiyan/09_hold_against_nappa"}. */
    static String sagaId(String file) {
        String folder = file.substring(0, file.indexOf('/'));
        // The folder is taken to start with "saga_": saga_saiyan becomes saiyan, then saiyan_saga.
        // A name without '/' makes substring throw.
        return folder.substring("saga_".length()) + "_saga";
    }

    /** The number out of an anchor name ({@code saga_saiyan/09_hold_against_nappa} is 9). */
    static int numberOf(String file) {
        String name = file.substring(file.indexOf('/') + 1);
        // The leading zero is harmless: "09" parses as 9. A name without '_' makes substring
        // throw.
        return Integer.parseInt(name.substring(0, name.indexOf('_')));
    }

    /** The stem out of an anchor name ({@code saga_saiyan/09_hold_against_nappa} is {@code hold_against_nappa}). */
    static String stemOf(String file) {
        String name = file.substring(file.indexOf('/') + 1);
        return name.substring(name.indexOf('_') + 1);
    }

    /** Our side quest as the jar ships it. */
    static JsonObject jarFile(String sidequest) throws IOException {
        String path = "/dmzsparking/sidequests/" + sidequest + ".json";
        try (InputStream in = SagaSideQuests.class.getResourceAsStream(path)) {
            // getResourceAsStream returns null for a missing resource. This turns that into an
            // error naming the path.
            if (in == null) throw new FileNotFoundException(path);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The {@code SAGA_QUEST} conditions among a quest's prerequisites. */
    static List<JsonObject> sagaConditions(JsonObject quest) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject prerequisites = quest.getAsJsonObject("prerequisites");
        // With no conditions the list is empty, and content then rejects the quest for having 0
        // saga conditions.
        if (prerequisites == null || !prerequisites.has("conditions")) return out;
        for (JsonElement e : prerequisites.getAsJsonArray("conditions")) {
            // Entries that are not objects or have no type are skipped. A type that is not a
            // primitive throws.
            if (e.isJsonObject() && e.getAsJsonObject().has("type")
                    && "SAGA_QUEST".equals(e.getAsJsonObject().get("type").getAsString())) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /**
     * What goes into the world for a side quest: the jar file, with its one saga condition
     * pointed at the anchor's saga and the given number. Everything else is untouched.
     */
    static JsonObject content(Placement p, int number) throws IOException {
        JsonObject quest = jarFile(p.sidequest()).deepCopy();
        List<JsonObject> conditions = sagaConditions(quest);
        // With no saga condition there is nothing to point at the anchor. With several, it is
        // unclear which to move, so the placement fails instead of picking one.
        if (conditions.size() != 1) {
            throw new IllegalStateException(p.sidequest() + " has " + conditions.size() + " saga conditions, not 1");
        }
        // For anchor saga_saiyan/09_hold_against_nappa and number 9, the condition becomes sagaId
        // saiyan_saga, questId 9.
        conditions.get(0).addProperty("sagaId", sagaId(p.anchor()));
        conditions.get(0).addProperty("questId", number);
        return quest;
    }

    /**
     * The anchor's number in this world, or null with the reason appended to {@code why}. A
     * present file counts only if it carries the expected title; an absent one counts by its
     * file name only when DragonMineZ writes its default sagas.
     *
     * @param dmzWritesDefaults  whether DragonMineZ writes its default sagas on this start
     */
    static Integer anchorNumber(Path dmzRoot, Placement p, boolean dmzWritesDefaults, StringBuilder why) {
        Path file = dmzRoot.resolve("quests").resolve(p.anchor() + ".json");
        if (!Files.isRegularFile(file)) {
            // With the defaults written on this start, 09_hold_against_nappa counts as 9. place
            // marks it ahead and it is checked after start.
            if (dmzWritesDefaults) return numberOf(p.anchor());
            why.append("DragonMineZ' ").append(p.anchor())
                    .append(" is not in this world and DragonMineZ does not write its default sagas");
            return null;
        }
        try {
            JsonObject quest = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // The number alone does not say which quest it is; the title does.
            String title = quest.has("title") ? quest.get("title").getAsString() : null;
            if (!p.anchorTitle().equals(title)) {
                why.append("DragonMineZ' ").append(p.anchor()).append(" is titled ").append(title)
                        .append(", not ").append(p.anchorTitle());
                return null;
            }
            // The number is the file's own id, not its file name. A present
            // 03_survive_wilderness_training.json with id 30 yields 30. A missing or non-numeric
            // id throws and is reported as unreadable.
            return quest.get("id").getAsInt();
        } catch (IOException | RuntimeException unreadable) {
            why.append("DragonMineZ' ").append(p.anchor()).append(" is unreadable (").append(unreadable).append(')');
            return null;
        }
    }

    /**
     * A side quest file that is not ours but carries the given quest id, if there is one.
     */
    static Path earlierCopy(Path dmzRoot, String questId) throws IOException {
        Path sidequests = dmzRoot.resolve("sidequests");
        // Without a sidequests folder there is nothing to collide with.
        if (!Files.isDirectory(sidequests)) return null;
        try (Stream<Path> walk = Files.walk(sidequests)) {
            for (Path f : walk.filter(Files::isRegularFile)
                    .filter(candidate -> candidate.toString().endsWith(".json")).sorted().toList()) {
                // Our own written files carry the same quest id. Without this skip, the second
                // start would find our previous write and report it as an earlier copy instead of
                // leaving it unchanged.
                if (f.getFileName().toString().startsWith("dmzsparking_")) continue;
                try {
                    JsonElement parsed = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8));
                    if (parsed.isJsonObject() && parsed.getAsJsonObject().has("id")
                            && questId.equals(parsed.getAsJsonObject().get("id").getAsString())) return f;
                } catch (IOException | RuntimeException ignored) {
                    // an unreadable file carries no id to collide with
                }
            }
            return null;
        }
    }

    /** Decides and, where the anchor allows, installs one placement. */
    public static Result place(Path dmzRoot, Path ledgerFile, Placement p, boolean dmzWritesDefaults)
            throws IOException {
        if (!p.installed()) {
            return new Result(SafeQuestInstaller.Outcome.NO_ANCHOR, null, false,
                    "DragonMineZ has it already: " + p.counterpart());
        }
        StringBuilder why = new StringBuilder();
        Integer number = anchorNumber(dmzRoot, p, dmzWritesDefaults, why);
        if (number == null) return new Result(SafeQuestInstaller.Outcome.NO_ANCHOR, null, false, why.toString());
        Path earlier = earlierCopy(dmzRoot, p.id());
        if (earlier != null) {
            return new Result(SafeQuestInstaller.Outcome.KEPT_EARLIER_COPY, number, false,
                    dmzRoot.relativize(earlier).toString().replace('\\', '/') + " carries the quest id " + p.id());
        }
        // The anchor's file is not there yet: its number came from the file name.
        boolean ahead = !Files.isRegularFile(dmzRoot.resolve("quests").resolve(p.anchor() + ".json"));
        SafeQuestInstaller.Outcome outcome = SafeQuestInstaller.install(dmzRoot, ledgerFile,
                new SafeQuestInstaller.Entry(p.file(), p.anchor(), content(p, number)), true);
        return new Result(outcome, number, ahead, "");
    }

    /**
     * DragonMineZ' switches: are side quests on, and does it write its default sagas (story
     * mode and default sagas both on). An unreadable config counts as side quests on and no
     * default sagas.
     */
    static boolean[] dmzSwitches() {
        try {
            GeneralServerConfig.GameplayConfig gameplay = ConfigManager.getServerConfig().getGameplay();
            // Boolean.TRUE.equals counts a null switch as off.
            return new boolean[] {
                    Boolean.TRUE.equals(gameplay.getSideQuestsEnabled()),
                    Boolean.TRUE.equals(gameplay.getStoryModeEnabled())
                            && Boolean.TRUE.equals(gameplay.getCreateDefaultSagas())};
        } catch (RuntimeException unreadable) {
            DMZSparking.LOGGER.warn("[Quest] DragonMineZ' config is unreadable ({}) - only saga anchors already in the world count.", unreadable.toString());
            // Side quests count as on and defaults as off, so only anchors already in the world
            // are used.
            return new boolean[] {true, false};
        }
    }

    /** Placements written on this start ahead of their anchor's file, checked again once the server has started. */
    private static final List<Placement> AHEAD = new ArrayList<>();

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // The list is static and would otherwise carry placements over from a server started
        // earlier in the same process.
        AHEAD.clear();
        boolean[] dmz = dmzSwitches();
        if (!dmz[0]) {
            DMZSparking.LOGGER.info("[Quest] DragonMineZ' side quests are off - our saga side quests are not written.");
            return;
        }
        Path world = event.getServer().m_129843_(LevelResource.f_78182_);
        Path dmzRoot = world.resolve("dragonminez");
        Path ledger = world.resolve("dmzsparking").resolve("quest_ledger.json");
        for (Placement p : TABLE) {
            // place would only return NO_ANCHOR for these. Skipping them keeps the counterpart
            // case out of the warnings.
            if (!p.installed()) continue;
            try {
                Result r = place(dmzRoot, ledger, p, dmz[1]);
                switch (r.outcome()) {
                    case NO_ANCHOR -> DMZSparking.LOGGER.warn("[Quest] {}: not installed - {}.", p.file(), r.why());
                    case KEPT_EARLIER_COPY -> DMZSparking.LOGGER.warn(
                            "[Quest] {}: not installed - {} from an earlier build, still on DragonMineZ 2.1.3's numbering, "
                                    + "and two files with one id would leave DragonMineZ to pick one. It is left as it is; "
                                    + "remove it by hand if it is not yours, and ours hangs on {} from the next start.",
                            p.file(), r.why(), p.anchor());
                    default -> DMZSparking.LOGGER.info("[Quest] {}: {} ({}:{})",
                            p.file(), r.outcome(), sagaId(p.anchor()), r.number());
                }
                // A kept operator edit carries whatever number the operator gave it, so the later
                // check against the file-name number does not apply to it. NO_ANCHOR and
                // KEPT_EARLIER_COPY always come back with ahead false.
                if (r.ahead() && r.outcome() != SafeQuestInstaller.Outcome.KEPT_OPERATOR_EDIT) AHEAD.add(p);
            } catch (IOException | RuntimeException failure) {
                // One failing placement is logged and the rest are still tried.
                DMZSparking.LOGGER.error("[Quest] {} not written: {}", p.file(), failure.toString());
            }
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        Path dmzRoot = event.getServer().m_129843_(LevelResource.f_78182_).resolve("dragonminez");
        for (Placement p : AHEAD) {
            StringBuilder why = new StringBuilder();
            // Passing false means an anchor file that is still absent now counts as missing, with
            // the reason logged, instead of falling back to its file name.
            Integer number = anchorNumber(dmzRoot, p, false, why);
            // The null test comes first, so the comparison only unboxes a present number.
            if (number == null || number != numberOf(p.anchor())) {
                DMZSparking.LOGGER.warn("[Quest] {} was written for {}:{}, but {} - it waits on a quest that is not there; "
                        + "the next start places it again.", p.file(), sagaId(p.anchor()), numberOf(p.anchor()),
                        number == null ? why : "DragonMineZ numbered it " + number);
            }
        }
        // Also cleared at the next about-to-start, so a stale list is never rechecked.
        AHEAD.clear();
    }

    /**
     * Four side quests placed on DragonMineZ' Saiyan quests 3, 8, 9 and 15; the senzu one is
     * left to DragonMineZ' own quest.
     */
    public static final List<Placement> TABLE = List.of(
            new Placement("combat/bandits_in_the_hills",
                    "saga_saiyan/02_survive_wilderness_training", "saga_saiyan/03_survive_wilderness_training",
                    "dmz.quest.saiyan3.name", ""),
            new Placement("combat/saibaman_infestation", "saga_saiyan/03_kill_the_saibamans",
                    "saga_saiyan/08_kill_the_saibamans", "dmz.quest.saiyan8.name", ""),
            new Placement("combat/nappa_alone", "saga_saiyan/04_hold_against_nappa",
                    "saga_saiyan/09_hold_against_nappa", "dmz.quest.saiyan9.name", ""),
            new Placement("collection/a_ship_for_the_stars", "saga_saiyan/07_prepare_for_namek",
                    "saga_saiyan/15_prepare_for_namek", "dmz.quest.saiyan15.name", ""),
            // Not placed: DragonMineZ has its own quest for it.
            new Placement("collection/senzu_for_the_road", "saga_saiyan/04_hold_against_nappa", "", "",
                    "saga_saiyan/10_senzu_from_korin"));

    /**
     * Checks the table against the jar and DragonMineZ' shipped previous quests, then runs the
     * placements in scratch trees: a fresh world and a second start, anchors already present
     * with a different number or title, an earlier copy, and an operator's edit.
     */
    public static List<String> check() {
        List<String> complaints = new ArrayList<>();

        int installed = 0;
        for (Placement p : TABLE) {
            try {
                JsonObject jar = jarFile(p.sidequest());
                List<JsonObject> conditions = sagaConditions(jar);
                // The jar's id must match the id taken from the path, since earlierCopy looks for
                // that id and the written file is named after it.
                if (!p.id().equals(jar.get("id").getAsString()) || conditions.size() != 1) {
                    complaints.add(p.sidequest() + " carries id " + jar.get("id") + " and "
                            + conditions.size() + " saga conditions");
                    continue;
                }
                JsonObject c = conditions.get(0);
                // The jar must still point at the legacy quest, e.g.
                // saga_saiyan/04_hold_against_nappa is saiyan_saga:4.
                if (!sagaId(p.legacy()).equals(c.get("sagaId").getAsString())
                        || numberOf(p.legacy()) != c.get("questId").getAsInt()) {
                    complaints.add(p.sidequest() + " hangs on " + c.get("sagaId") + ":" + c.get("questId")
                            + " in the jar, not on " + p.legacy());
                }
                // DragonMineZ ships its previous quests under data/dragonminez/previousQuests;
                // the legacy anchor must carry its number there.
                String previous = "/data/dragonminez/previousQuests/quests/" + p.legacy() + ".json";
                try (InputStream in = ConfigManager.class.getResourceAsStream(previous)) {
                    if (in == null) {
                        complaints.add("DragonMineZ no longer ships " + previous + " - the 2.1.3 meaning of "
                                + p.sidequest() + " is unchecked");
                    } else if (JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject().get("id").getAsInt() != numberOf(p.legacy())) {
                        complaints.add(previous + " does not carry the number " + numberOf(p.legacy()));
                    }
                }
                if (p.installed()) {
                    installed++;
                    // The side quest may only follow a renumbered copy of the same scene.
                    // 04_hold_against_nappa to 09_hold_against_nappa keeps the stem
                    // hold_against_nappa and the saga saiyan_saga.
                    if (!stemOf(p.legacy()).equals(stemOf(p.anchor()))
                            || !sagaId(p.legacy()).equals(sagaId(p.anchor()))) {
                        complaints.add(p.sidequest() + " moves from " + p.legacy() + " to " + p.anchor()
                                + ", another scene");
                    }
                    if (!SafeQuestInstaller.ours(p.file())) {
                        complaints.add(p.file() + " is not a file of ours");
                    }
                } else if (p.counterpart().isEmpty()) {
                    complaints.add(p.sidequest() + " is left out without naming DragonMineZ' counterpart");
                }
            } catch (IOException | RuntimeException failure) {
                complaints.add(p.sidequest() + " threw " + failure);
            }
        }
        // These counts and the expected outcome strings below follow TABLE. Changing the table
        // means changing them too.
        if (installed != 4 || TABLE.size() != 5) {
            complaints.add("the table places " + installed + " of " + TABLE.size() + " side quests, expected 4 of 5");
        }

        SafeQuestInstaller.quiet(true);
        try {
            // Fresh world and second start; the written file, only our files, and an operator's edit.
            scratch(complaints, (dmz, ledger) -> {
                String first = run(dmz, ledger, true);
                String again = run(dmz, ledger, true);
                // Outcomes come in TABLE order. In a fresh world with defaults on, no anchor file
                // exists yet, so the numbers come from the file names.
                expect(complaints, "fresh world", first, "WRITTEN:3 WRITTEN:8 WRITTEN:9 WRITTEN:15 NO_ANCHOR:-");
                expect(complaints, "second start", again, "UNCHANGED:3 UNCHANGED:8 UNCHANGED:9 UNCHANGED:15 NO_ANCHOR:-");
                Placement nappa = TABLE.get(2);
                JsonObject written = JsonParser.parseString(Files.readString(dmz.resolve(nappa.file())))
                        .getAsJsonObject();
                JsonObject c1 = sagaConditions(written).get(0);
                // Expected: the jar file pointed at 9, scaled as the overhaul scales it.
                JsonObject jar1 = jarFile(nappa.sidequest());
                sagaConditions(jar1).get(0).addProperty("questId", 9);
                jar1 = OverhaulQuests.scaled(new SafeQuestInstaller.Entry(nappa.file(), nappa.anchor(), jar1)).content();
                if (!"saiyan_saga".equals(c1.get("sagaId").getAsString()) || c1.get("questId").getAsInt() != 9
                        || !jar1.equals(written)) {
                    complaints.add("nappa_alone was written as " + written + " - expected the jar file on saiyan_saga:9");
                }
                // Every file under the DragonMineZ tree must be one of ours, since only our
                // written files exist in a fresh scratch tree.
                try (Stream<Path> files = Files.walk(dmz)) {
                    for (Path f : files.filter(Files::isRegularFile).toList()) {
                        if (!f.getFileName().toString().startsWith("dmzsparking_")) {
                            complaints.add("the saga side quests wrote " + dmz.relativize(f) + ", which is not a file of ours");
                        }
                    }
                }
                if (Files.exists(dmz.resolve(TABLE.get(4).file()))) {
                    complaints.add("senzu_for_the_road was written although DragonMineZ has it");
                }
                // An operator's edit of our file is kept.
                Files.writeString(dmz.resolve(nappa.file()),
                        "{\"id\": \"nappa_alone\", \"title\": \"the operator's\"}\n");
                Result edited = place(dmz, ledger, nappa, true);
                if (edited.outcome() != SafeQuestInstaller.Outcome.KEPT_OPERATOR_EDIT
                        || !Files.readString(dmz.resolve(nappa.file())).contains("the operator's")) {
                    complaints.add("an operator's edit of nappa_alone came to " + edited.outcome());
                }
            });
            // Anchors already present: one renumbered, one retitled; neither file is touched.
            scratch(complaints, (dmz, ledger) -> {
                Path wild = dmz.resolve("quests/saga_saiyan/03_survive_wilderness_training.json");
                Path nappa = dmz.resolve("quests/saga_saiyan/09_hold_against_nappa.json");
                Files.createDirectories(wild.getParent());
                Files.writeString(wild, "{\"id\": 30, \"title\": \"dmz.quest.saiyan3.name\"}\n");
                Files.writeString(nappa, "{\"id\": 9, \"title\": \"dmz.quest.saiyan99.name\"}\n");
                byte[] wildBefore = Files.readAllBytes(wild);
                byte[] nappaBefore = Files.readAllBytes(nappa);
                // 03 is present with a matching title and id 30, so it is written on 30. 09
                // carries another title. 08 and 15 are absent and defaults are off, so they get no
                // anchor.
                expect(complaints, "present anchors", run(dmz, ledger, false),
                        "WRITTEN:30 NO_ANCHOR:- NO_ANCHOR:- NO_ANCHOR:- NO_ANCHOR:-");
                if (!Arrays.equals(wildBefore, Files.readAllBytes(wild))
                        || !Arrays.equals(nappaBefore, Files.readAllBytes(nappa))) {
                    complaints.add("the saga side quests changed a DragonMineZ quest file");
                }
            });
            // A copy from an earlier build is left alone and ours is not written beside it.
            scratch(complaints, (dmz, ledger) -> {
                Path old = dmz.resolve("sidequests/combat/nappa_alone.json");
                Files.createDirectories(old.getParent());
                // The file name lacks our prefix but carries nappa_alone's id, so nappa_alone is
                // kept out while the others are still written.
                Files.writeString(old, "{\"id\": \"nappa_alone\", \"prerequisites\": {\"conditions\": "
                        + "[{\"type\": \"SAGA_QUEST\", \"questId\": 4}]}}\n");
                byte[] before = Files.readAllBytes(old);
                expect(complaints, "earlier copy", run(dmz, ledger, true),
                        "WRITTEN:3 WRITTEN:8 KEPT_EARLIER_COPY:9 WRITTEN:15 NO_ANCHOR:-");
                if (!Arrays.equals(before, Files.readAllBytes(old)) || Files.exists(dmz.resolve(TABLE.get(2).file()))) {
                    complaints.add("the earlier copy of nappa_alone was changed, or ours was written beside it");
                }
            });
        } finally {
            // Restored even when a scratch check throws.
            SafeQuestInstaller.quiet(false);
        }

        if (complaints.isEmpty()) {
            DMZSparking.LOGGER.info("[SelfTest] saga side quests: four on DragonMineZ 2.2's Saiyan quests "
                    + "3, 8, 9 and 15, Korin's beans left to DragonMineZ; fresh world, second start, "
                    + "renumbered and retitled anchors, earlier copy and edit all sound.");
        }
        return complaints;
    }

    /** Runs one check in a temporary tree and deletes the tree afterwards. */
    private static void scratch(List<String> complaints, Scratch body) {
        Path scratch = null;
        try {
            scratch = Files.createTempDirectory("dmzsparking-selftest-sagaside");
            // The ledger sits beside the dragonminez tree, as in the world at 240-241, so the walk
            // over dmz below sees only quest files.
            body.run(scratch.resolve("dragonminez"), scratch.resolve("dmzsparking").resolve("quest_ledger.json"));
        } catch (IOException | RuntimeException failure) {
            complaints.add("the saga side quest check threw " + failure);
        } finally {
            if (scratch != null) {
                try (Stream<Path> walk = Files.walk(scratch)) {
                    // Reverse order deletes children before their directories. A failed delete is
                    // ignored.
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                } catch (IOException ignored) {
                    // a leftover temporary directory is harmless
                }
            }
        }
    }

    private interface Scratch {
        void run(Path dmz, Path ledger) throws IOException;
    }

    private static String run(Path dmz, Path ledger, boolean dmzWritesDefaults) throws IOException {
        StringBuilder out = new StringBuilder();
        for (Placement p : TABLE) {
            Result r = place(dmz, ledger, p, dmzWritesDefaults);
            // One "OUTCOME:number" per placement, space-separated, with "-" when there is no
            // number.
            out.append(out.length() == 0 ? "" : " ").append(r.outcome()).append(':')
                    .append(r.number() == null ? "-" : r.number());
        }
        return out.toString();
    }

    private static void expect(List<String> complaints, String what, String got, String expected) {
        if (!expected.equals(got)) complaints.add(what + ": " + got + " - expected " + expected);
    }
}
