package com.nornelio.dmzsparking.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.origin.SaiyanPrologue;
import com.nornelio.dmzsparking.story.OverhaulQuests;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.forgespi.language.IModFileInfo;

/**
 * Installs our own quest files into a world's DragonMineZ folder, beside its quests. Only
 * files named dmzsparking_*.json are ever written. A ledger of content hashes in our own
 * folder tells an earlier version of ours (replaced, after a backup) from an operator's
 * edit (kept as it is). Level gates are stripped from every quest before it is installed.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SafeQuestInstaller {

    /** Name prefix of our files, and the ledger that records the hash of each one we wrote. */
    public static final String PREFIX = "dmzsparking_";
    /**
     * The ledger is a JSON object that maps each installed file's relative path to the SHA-256 hex
     * of the exact text written there.
     */
    static final String LEDGER = "quest_ledger.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * One quest file: its path under the DragonMineZ folder, the DragonMineZ quest it needs
     * present (empty for none), and its content.
     */
    public record Entry(String file, String anchor, JsonObject content) {}

    /** The supplementary content; empty in this build. */
    static final List<Entry> CONTENT = List.of();

    /** The Namek origin prologue's quests, installed from our jar when prologues are on. */
    public static final List<String> PROLOGUE_QUESTS =
            List.of("namek_prologue_elder", "namek_prologue_ki",
                    "namek_prologue_flight", "namek_prologue_spar", "namek_prologue_mission");

    /**
     * These ids load from the same resource folder as the Namek ones, but installsPrologue checks
     * only PROLOGUE_QUESTS.
     */
    public static final List<String> SAIYAN_PROLOGUE_QUESTS = SaiyanPrologue.QUESTS;

    /** Where our ledger lives: inside a world's own dmzsparking folder. */
    public static Path ledger(Path world) {
        // This sits beside the world's dragonminez folder, never inside it, so the ledger is not
        // itself a quest file.
        return world.resolve("dmzsparking").resolve(LEDGER);
    }

    static String prologueFile(String id) {
        return "sidequests/story/" + PREFIX + id + ".json";
    }

    /**
     * Both must hold: the id is a Namek prologue id, and its JSON is present in the jar.
     */
    public static boolean installsPrologue(String id) {
        return PROLOGUE_QUESTS.contains(id)
                && SafeQuestInstaller.class.getResource(resource(id)) != null;
    }

    private static String resource(String id) {
        return "/dmzsparking/sidequests/story/" + id + ".json";
    }

    static List<Entry> prologueContent() throws IOException {
        return prologueContent(PROLOGUE_QUESTS);
    }

    static List<Entry> prologueContent(List<String> ids) throws IOException {
        List<Entry> out = new ArrayList<>();
        for (String id : ids) {
            try (InputStream in = SafeQuestInstaller.class.getResourceAsStream(resource(id))) {
                // A missing resource yields null here; throwing makes one absent quest abort the
                // whole list rather than install a partial prologue.
                if (in == null) throw new FileNotFoundException(resource(id));
                JsonElement parsed = JsonParser.parseReader(
                        new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
                // The top-level value must be a JSON object; anything else throws. The entry has
                // no anchor, so it never waits on a DragonMineZ quest.
                out.add(new Entry(prologueFile(id), "", parsed.getAsJsonObject()));
            }
        }
        return out;
    }

    /** Installs the Namek and Saiyan prologue quests before the server starts, when prologues are on. */
    @SubscribeEvent
    public static void onServerAboutToStart(net.minecraftforge.event.server.ServerAboutToStartEvent event) {
        // This is checked before any path is resolved, so with prologues off nothing under the
        // world is read or written.
        if (!com.nornelio.dmzsparking.story.StoryPause.prologuesOn()) {
            DMZSparking.LOGGER.info("[Quest] origin prologues are off - their quests are not "
                    + "written; DragonMineZ' quest files untouched.");
            return;
        }
        Path world = event.getServer().m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_);
        Path dmz = world.resolve("dragonminez");
        try {
            // Each install call rereads and rewrites the ledger, so later entries see what earlier
            // ones recorded.
            for (Entry entry : prologueContent()) {
                Outcome outcome = install(dmz, ledger(world), entry);
                DMZSparking.LOGGER.info("[Quest] {}: {}", entry.file(), outcome);
            }
            for (Entry entry : prologueContent(SAIYAN_PROLOGUE_QUESTS)) {
                Outcome outcome = install(dmz, ledger(world), entry);
                DMZSparking.LOGGER.info("[Quest] {}: {}", entry.file(), outcome);
            }
            // A prologue file without our prefix carries the same quest id as ours; it is
            // only named in the log, never removed.
            for (String id : new String[] {"namek_prologue_elder", "namek_prologue_ki",
                    "namek_prologue_flight", "namek_prologue_spar", "namek_prologue_mission"}) {
                // This builds the unprefixed name, for example
                // sidequests/story/namek_prologue_ki.json beside
                // sidequests/story/dmzsparking_namek_prologue_ki.json.
                Path older = dmz.resolve("sidequests/story/" + id + ".json");
                if (java.nio.file.Files.exists(older)) {
                    DMZSparking.LOGGER.warn("[Quest] {} from an earlier build lies beside our {}"
                            + " with the same quest id - left as it is; DragonMineZ keeps the one"
                            + " it reads last. Remove the older file by hand if it is not yours.",
                            "sidequests/story/" + id + ".json", prologueFile(id));
                }
            }
        } catch (IOException | RuntimeException failure) {
            // Runtime failures are caught too, so a malformed resource does not stop the server
            // from starting. Entries installed before the failure stay written.
            DMZSparking.LOGGER.error("[Quest] prologue quests not written: {}", failure.toString());
        }
    }

    /** -selftest: installs the five prologue quests into a scratch folder twice and checks that
     *  they are written once and unchanged after, that an operator's edit is kept, and that
     *  nothing but our own files is written. */
    public static List<String> prologueCheck() {
        List<String> complaints = new ArrayList<>();
        Path scratch = null;
        try {
            List<Entry> entries = prologueContent();
            if (entries.size() != 5) {
                complaints.add("the prologue has " + entries.size() + " talks to install, not 5");
            }
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                // This relies on prologueContent returning entries in PROLOGUE_QUESTS order. With
                // more than five entries the index runs past the list, and the catch below records
                // it as a complaint.
                String id = PROLOGUE_QUESTS.get(i);
                if (!SafeQuestInstaller.ours(e.file()) || !e.anchor().isEmpty()
                        || !e.content().has("id") || !id.equals(e.content().get("id").getAsString())
                        || !SafeQuestInstaller.installsPrologue(id)) {
                    complaints.add(e.file() + " is not ours, hangs on an anchor, or does not "
                            + "carry the quest id " + id);
                }
            }
            scratch = java.nio.file.Files.createTempDirectory("dmzsparking-selftest-prologue");
            Path dmz = scratch.resolve("dragonminez");
            Path ledger = scratch.resolve("dmzsparking").resolve(LEDGER);
            StringBuilder first = new StringBuilder();
            StringBuilder again = new StringBuilder();
            for (Entry e : entries) {
                // The first pass starts from an empty scratch folder and no ledger, so every entry
                // should be WRITTEN. The second pass should see identical hashes.
                first.append(install(dmz, ledger, e)).append(' ');
            }
            for (Entry e : entries) {
                again.append(install(dmz, ledger, e)).append(' ');
            }
            // An operator's edit of one of our files must be kept.
            java.nio.file.Files.writeString(dmz.resolve(entries.get(0).file()),
                    "{\"id\": \"namek_prologue_elder\", \"title\": \"the operator's\"}\n");
            // The planted text differs from both the current hash and the ledgered one, which is
            // what makes it count as an edit.
            Outcome edited = install(dmz, ledger, entries.get(0));
            // The trailing space in each expected string matches the space appended after every
            // outcome.
            if (!first.toString().equals("WRITTEN ".repeat(5))
                    || !again.toString().equals("UNCHANGED ".repeat(5))
                    || edited != Outcome.KEPT_OPERATOR_EDIT) {
                complaints.add("the prologue talks were installed as " + first + "/ " + again
                        + "/ " + edited + " - expected written once, unchanged after, an edit kept");
            }
            // Only the dragonminez folder is walked. The ledger lives under scratch/dmzsparking
            // and is not counted.
            try (java.util.stream.Stream<Path> files = java.nio.file.Files.walk(dmz)) {
                List<Path> written = files.filter(java.nio.file.Files::isRegularFile).toList();
                for (Path p : written) {
                    if (!p.getFileName().toString().startsWith(PREFIX)) {
                        complaints.add("the prologue install wrote " + dmz.relativize(p)
                                + ", which is not a file of ours");
                    }
                }
            }
        } catch (IOException | RuntimeException failure) {
            complaints.add("the prologue install check threw " + failure);
        } finally {
            if (scratch != null) {
                try (java.util.stream.Stream<Path> walk = java.nio.file.Files.walk(scratch)) {
                    // Reverse order deletes children before their folders, so each folder is empty
                    // when its turn comes.
                    walk.sorted(java.util.Comparator.reverseOrder())
                            .forEach(p -> p.toFile().delete());
                } catch (IOException ignored) {
                    // temp debris is never a reason to call the installer broken
                }
            }
        }
        if (com.nornelio.dmzsparking.story.StoryPause.prologuesOn()) {
        }
        return complaints;
    }

    public enum Outcome {
        /** Absent in the world -> written, and logged in our ledger. */
        WRITTEN,
        /** Present, identical to our current file -> not touched. */
        UNCHANGED,
        /** Present and still our earlier version -> replaced by the current one, under backup. */
        UPDATED,
        /** Present and changed since we wrote it -> the operator's edit is kept as it is. */
        KEPT_OPERATOR_EDIT,
        /** Not installed: the DragonMineZ quest it needs is not in the world. */
        NO_ANCHOR,
        /**
         * Returned before anything is read or written, when the path fails ours().
         */
        REFUSED_NOT_OURS,
        /** Not produced by this installer. */
        KEPT_EARLIER_COPY
    }

    /**
     * Only static members; no instances.
     */
    private SafeQuestInstaller() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        Path world = event.getServer().m_129843_(LevelResource.f_78182_);
        // With no content, the world folder is never touched.
        if (CONTENT.isEmpty()) {
            DMZSparking.LOGGER.info("[Quest] supplementary installer: no content in this build - DragonMineZ' quest files untouched.");
            return;
        }
        try {
            for (Entry entry : CONTENT) {
                Outcome outcome = install(world.resolve("dragonminez"),
                        ledger(world), entry);
                DMZSparking.LOGGER.info("[Quest] {}: {}", entry.file(), outcome);
            }
        } catch (IOException failure) {
            DMZSparking.LOGGER.error("[Quest] supplementary installer stopped: {}", failure.toString());
        }
    }

    /** The file rule as a predicate: a relative path without traversal to a dmzsparking_*.json file. */
    static boolean ours(String file) {
        // A path is refused if it is relative with "..", absolute, or uses backslashes. Only the
        // last segment is checked against the prefix, so "sidequests/story/dmzsparking_x.json"
        // passes and "dmzsparking_x/quest.json" does not.
        if (file == null || file.isEmpty() || file.contains("..")
                || file.startsWith("/") || file.contains("\\")) return false;
        String name = file.substring(file.lastIndexOf('/') + 1);
        return name.startsWith(PREFIX) && name.endsWith(".json");
    }

    /**
     * Install one entry into a world. Only our own files are written, and only when the
     * DragonMineZ quest they need is present. Absent -> written; identical -> untouched;
     * still the version the ledger recorded -> replaced under backup; anything else is an
     * operator's edit and kept. The ledger records the hash of what we wrote.
     */
    public static Outcome install(Path dmzRoot, Path ledgerFile, Entry entry) throws IOException {
        // The public entry point always checks the anchor.
        return install(dmzRoot, ledgerFile, entry, false);
    }

    /** anchorSettled skips the check for the DragonMineZ quest the entry needs. */
    static Outcome install(Path dmzRoot, Path ledgerFile, Entry entry,
                           boolean anchorSettled) throws IOException {
        if (!ours(entry.file())) {
            String line = "[Quest] {} is not a file of ours - refused; DragonMineZ' files are never written.";
            if (quiet) DMZSparking.LOGGER.debug(line, entry.file());
            else DMZSparking.LOGGER.error(line, entry.file());
            return Outcome.REFUSED_NOT_OURS;
        }
        if (!anchorSettled && entry.anchor() != null && !entry.anchor().isEmpty()
                && !Files.isRegularFile(dmzRoot.resolve("quests").resolve(entry.anchor() + ".json"))) {
            String line = "[Quest] {} hangs on DragonMineZ' {}, which this world does not have - not installed.";
            if (quiet) DMZSparking.LOGGER.debug(line, entry.file(), entry.anchor());
            else DMZSparking.LOGGER.warn(line, entry.file(), entry.anchor());
            return Outcome.NO_ANCHOR;
        }
        // Scale the quest, then strip its level gates, before hashing what gets written.
        entry = OverhaulQuests.scaled(entry);
        entry = new Entry(entry.file(), entry.anchor(), withoutLevel(entry.content()));
        Path target = dmzRoot.resolve(entry.file());
        // The hash covers the pretty-printed text plus its newline. The same JSON with other
        // whitespace hashes differently and counts as an edit.
        String text = GSON.toJson(entry.content()) + "\n";
        String hash = sha256(text);
        JsonObject ledger = readLedger(ledgerFile);
        // With no ledger record, any present file that differs from the current text is treated as
        // an operator's edit.
        String last = ledger.has(entry.file()) ? ledger.get(entry.file()).getAsString() : null;
        Outcome outcome;
        // An absent file is written whatever the ledger says, so a file the operator deleted comes
        // back.
        if (!Files.exists(target)) {
            outcome = Outcome.WRITTEN;
        } else {
            // Matching the current hash is tested first, so when current and last are equal the
            // result is UNCHANGED, not UPDATED.
            String present = sha256(Files.readString(target, StandardCharsets.UTF_8));
            if (present.equals(hash)) outcome = Outcome.UNCHANGED;
            else if (present.equals(last)) outcome = Outcome.UPDATED;
            else outcome = Outcome.KEPT_OPERATOR_EDIT;
        }
        // The backup comes before the write; if it cannot be verified, backUp throws and the live
        // file is left as it was.
        if (outcome == Outcome.UPDATED) backUp(ledgerFile.getParent(), entry.file(), target);
        if (outcome == Outcome.WRITTEN || outcome == Outcome.UPDATED) {
            // Category subfolders such as quests/dmzsparking_saga_x are created on demand.
            Files.createDirectories(target.getParent());
            Files.writeString(target, text, StandardCharsets.UTF_8);
        }
        if (outcome == Outcome.KEPT_OPERATOR_EDIT) {
            // An operator's edit: neither the file nor the ledger is touched
        } else if (!hash.equals(last)) {
            // This also records an UNCHANGED file whose ledger entry was missing or stale, so a
            // later edit of it can be told apart.
            ledger.addProperty(entry.file(), hash);
            Files.createDirectories(ledgerFile.getParent());
            Files.writeString(ledgerFile, GSON.toJson(ledger) + "\n", StandardCharsets.UTF_8);
        }
        return outcome;
    }

    /** Removes LEVEL conditions from 'requirements' and 'prerequisites'; a block left without
     *  conditions is removed as a whole. Returns the input itself when it has no such gate,
     *  otherwise a changed copy, so running it again changes nothing. */
    public static JsonObject withoutLevel(JsonObject quest) {
        // The input itself is returned when ungated; levelGateCheck relies on that identity.
        if (quest == null || !gated(quest)) return quest;
        // The caller's object is never changed; only the copy is.
        JsonObject out = quest.deepCopy();
        for (String block : new String[]{"requirements", "prerequisites"}) {
            JsonElement b = out.get(block);
            JsonElement conditions = b != null && b.isJsonObject()
                    ? b.getAsJsonObject().get("conditions") : null;
            if (conditions == null || !conditions.isJsonArray()) continue;
            JsonArray kept = new JsonArray();
            for (JsonElement c : conditions.getAsJsonArray()) {
                if (!levelCondition(c)) kept.add(c);
            }
            // A block with no LEVEL condition is left exactly as it was.
            if (kept.size() == conditions.getAsJsonArray().size()) continue;
            // Example: requirements holding only a LEVEL condition are removed. Prerequisites with
            // SAGA_QUEST plus LEVEL keep just the SAGA_QUEST.
            if (kept.isEmpty()) out.remove(block);
            else b.getAsJsonObject().add("conditions", kept);
        }
        return out;
    }

    /** True if the quest's requirements or prerequisites hold a condition of type LEVEL. */
    public static boolean gated(JsonObject quest) {
        for (String block : new String[]{"requirements", "prerequisites"}) {
            JsonElement b = quest.get(block);
            JsonElement conditions = b != null && b.isJsonObject()
                    ? b.getAsJsonObject().get("conditions") : null;
            if (conditions == null || !conditions.isJsonArray()) continue;
            for (JsonElement c : conditions.getAsJsonArray()) {
                if (levelCondition(c)) return true;
            }
        }
        return false;
    }

    private static boolean levelCondition(JsonElement c) {
        // The type match is case-insensitive, so "level" also counts. A non-string type is never a
        // gate.
        return c.isJsonObject() && c.getAsJsonObject().has("type")
                && c.getAsJsonObject().get("type").isJsonPrimitive()
                && "LEVEL".equalsIgnoreCase(c.getAsJsonObject().get("type").getAsString());
    }

    /** Copies the live file to our own {@code quest_backup/} folder, overwriting an earlier
     *  backup, and verifies the copy byte for byte before the caller replaces the live file. */
    private static void backUp(Path ownFolder, String file, Path target) throws IOException {
        // The backup mirrors the file's relative path under quest_backup beside the ledger. Only
        // one backup per file is kept.
        Path backup = ownFolder.resolve("quest_backup").resolve(file);
        Files.createDirectories(backup.getParent());
        Files.copy(target, backup, StandardCopyOption.REPLACE_EXISTING);
        if (!Arrays.equals(Files.readAllBytes(target), Files.readAllBytes(backup))) {
            // unverifiable copy: the caller never overwrites our file without a good backup
            throw new IOException("backup of " + file + " does not match - not replaced");
        }
    }

    /** Pure, for the check: every file that names a level gate anywhere */
    static List<String> levelGates(Map<String, JsonElement> files) {
        List<String> out = new ArrayList<>();
        files.forEach((name, json) -> { if (namesLevel(json)) out.add(name); });
        return out;
    }

    private static boolean namesLevel(JsonElement e) {
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) if (namesLevel(x)) return true;
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            // This is broader than gated: a minLevel or requiredLevel key at any depth counts,
            // even on a condition whose type is not LEVEL.
            if (levelCondition(o)
                    || o.has("minLevel") || o.has("requiredLevel")) return true;
            for (Map.Entry<String, JsonElement> entry : o.entrySet()) if (namesLevel(entry.getValue())) return true;
        }
        return false;
    }

    /** -selftest: (a) scan our shipped data for level gates anywhere — a complaint if any
     *  exists; (b) install a deliberately gated quest and check the file ends up without a
     *  gate, and that the update and operator-edit cases behave. */
    public static List<String> levelGateCheck() {
        List<String> complaints = new ArrayList<>();
        Path scratch = null;
        try {
            Map<String, JsonElement> files = new TreeMap<>();
            IModFileInfo mod = net.minecraftforge.fml.ModList.get() == null ? null
                    : net.minecraftforge.fml.ModList.get().getModFileById("dmzsparking");
            Path root = mod == null ? null : mod.getFile().findResource("dmzsparking");
            if (root != null && Files.isDirectory(root)) {
                try (java.util.stream.Stream<Path> walk = Files.walk(root)) {
                    for (Path p : walk.filter(x -> x.toString().endsWith(".json")).toList()) {
                        files.put(root.relativize(p).toString(),
                                JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)));
                    }
                }
                // The scan is expected to find at least one quest under quests/saga_dball/. Fewer
                // means it read the wrong folder.
                if (files.keySet().stream().noneMatch(n -> n.startsWith("quests/saga_dball/"))) {
                    complaints.add("the level gate scan found no quests in our jar ("
                            + files.size() + " files)");
                }
            } else {
                complaints.add("our jar's data folder is not readable - the level gate scan did not run");
            }
            List<String> found = levelGates(files);
            if (!found.isEmpty()) complaints.add("our jar still names level gates: " + found);
            // A planted gated quest proves the scan finds one.
            String gatedText = "{\"id\":1,\"category\":\"dmzsparking_saga_x\","
                    + "\"requirements\":{\"operator\":\"AND\",\"conditions\":"
                    + "[{\"type\":\"LEVEL\",\"minLevel\":3250}]},"
                    + "\"prerequisites\":{\"operator\":\"AND\",\"conditions\":"
                    + "[{\"type\":\"SAGA_QUEST\",\"sagaId\":\"x\",\"questId\":1},"
                    + "{\"type\":\"LEVEL\",\"minLevel\":40}]}}";
            JsonObject gatedQuest = JsonParser.parseString(gatedText).getAsJsonObject();
            // The planted quest is added after the jar scan, so it only affects the checks below.
            files.put("mutant.json", gatedQuest);
            // a bare requiredLevel anywhere counts as a gate too
            if (!levelGates(files).contains("mutant.json")
                    || !levelGates(Map.of("scene.json", JsonParser.parseString(
                    "{\"scene\":{\"requiredLevel\":40}}"))).contains("scene.json")) {
                complaints.add("a planted level gate is not found by the scan");
            }
            // stripped: no gate, the emptied block gone, the saga condition kept, the input
            // still gated, and a second pass returns its input
            JsonObject stripped = withoutLevel(gatedQuest);
            if (gated(stripped) || stripped.has("requirements")
                    || stripped.getAsJsonObject("prerequisites").getAsJsonArray("conditions").size() != 1
                    || !gated(gatedQuest) || withoutLevel(stripped) != stripped) {
                complaints.add("withoutLevel keeps a gate, keeps an empty block, drops the saga order or changes its input");
            }
            // the three disk cases of the supplementary installer: absent, ours, and an
            // operator's edit already in place — the edit is kept
            scratch = Files.createTempDirectory("dmzsparking-selftest-levelgate");
            Path dmz = scratch.resolve("dragonminez");
            Path ledger = scratch.resolve("dmzsparking").resolve(LEDGER);
            String file = "quests/dmzsparking_saga_x/dmzsparking_01.json";
            // An empty anchor means the install does not depend on any DragonMineZ quest.
            Entry entry = new Entry(file, "", gatedQuest);
            Outcome written = install(dmz, ledger, entry);
            boolean writtenClean = !gated(JsonParser.parseString(
                    Files.readString(dmz.resolve(file))).getAsJsonObject());
            // our updated file replaces ours under a backup (one of ours -> another of ours)
            String earlier = GSON.toJson(gatedQuest) + "\n";
            Files.writeString(dmz.resolve(file), earlier, StandardCharsets.UTF_8);
            JsonObject book = new JsonObject();
            book.addProperty(file, sha256(earlier)); // the live content is ours as ledgered
            Files.writeString(ledger, GSON.toJson(book) + "\n", StandardCharsets.UTF_8);
            Outcome updated = install(dmz, ledger, entry);
            Path backup = ledger.getParent().resolve("quest_backup").resolve(file);
            boolean updatedClean = !gated(JsonParser.parseString(
                    Files.readString(dmz.resolve(file))).getAsJsonObject())
                    && Files.isRegularFile(backup)
                    && earlier.equals(Files.readString(backup, StandardCharsets.UTF_8));
            // the operator's own edit already in place: kept, the live content is the operator's
            String edited = earlier.replace("3250", "999");
            Files.writeString(dmz.resolve(file), edited, StandardCharsets.UTF_8);
            Outcome kept = install(dmz, ledger, entry);
            boolean keptAsIs = edited.equals(Files.readString(dmz.resolve(file), StandardCharsets.UTF_8));
            if (written != Outcome.WRITTEN || !writtenClean
                    || updated != Outcome.UPDATED || !updatedClean
                    || kept != Outcome.KEPT_OPERATOR_EDIT || !keptAsIs) {
                complaints.add("the three cases went " + written + "/" + writtenClean
                        + ", " + updated + "/" + updatedClean + ", " + kept + "/" + keptAsIs
                        + " - expected written ungated, our gated version replaced after a backup, an operator's edit kept");
            }
        } catch (IOException | RuntimeException failure) {
            complaints.add("the level gate check threw " + failure);
        } finally {
            if (scratch != null) {
                try (java.util.stream.Stream<Path> walk = Files.walk(scratch)) {
                    walk.sorted(java.util.Comparator.reverseOrder())
                            .forEach(p -> p.toFile().delete());
                } catch (IOException ignored) {
                    // temp debris is never a reason to call the installer broken
                }
            }
        }
        return complaints;
    }

    private static JsonObject readLedger(Path ledgerFile) {
        // A missing ledger is treated as empty without a warning; only an unreadable one is
        // logged.
        if (!Files.isRegularFile(ledgerFile)) return new JsonObject();
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(ledgerFile, StandardCharsets.UTF_8));
            // Valid JSON that is not an object is treated as an empty ledger.
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (IOException | RuntimeException unreadable) {
            // A broken ledger is treated as empty, so every differing file counts as an edit
            DMZSparking.LOGGER.warn("[Quest] {} is unreadable - our files that differ are kept as edited.", ledgerFile);
            return new JsonObject();
        }
    }

    /** Test switch: while on, refusals in install log at debug instead of warn or error. */
    private static volatile boolean quiet;
    /**
     * This is a static switch, so it affects every install call on every thread until it is turned
     * off.
     */
    public static void quiet(boolean on) { quiet = on; }

    static String sha256(String text) {
        try {
            // The result is 64 lowercase hex characters, the form stored in the ledger.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible); // SHA-256 is mandatory in Java
        }
    }
}
