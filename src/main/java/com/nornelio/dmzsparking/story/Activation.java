package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.PackagePause;
import com.nornelio.dmzsparking.galaxy.Prologues;
import com.nornelio.dmzsparking.origin.HalfSaiyan;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The lock that keeps the story and the prologues switched on or off together, and the checks behind it:
 * the switches, this mod's mixin config and PackagePause's left-out list must agree.
 */
public final class Activation {

    /** This mod's mixin config for DragonMineZ. */
    static final String DMZ_CONFIG = "dmzsparking.dmz.mixins.json";

    /** The story's overrides: each is loaded exactly when the story runs and named left out exactly
     *  when it is locked. */
    static final List<StoryMixin> STORY_MIXINS = List.of(
            new StoryMixin("PausedMemberStartMixin", DMZ_CONFIG, "PausedMemberStart (T2-7)",
                    "QuestService.startQuest(ServerPlayer, String), the one StorageManager.isLoadPending call at offset 108"),
            new StoryMixin("ManualResummonGateMixin", DMZ_CONFIG, "ManualResummonGate (5)",
                    "QuestService.resummonQuest(ServerPlayer, String) -> Component, HEAD; rule story.ResummonGate"),
            new StoryMixin("StartBiomeScopeMixin", DMZ_CONFIG, "StartBiomeScope (5)",
                    "QuestAvailabilityChecker.evaluateCondition, its one QuestLocationHelper.matchesBiome call at offset 331; rule DynamicStartScope.lifts"),
            new StoryMixin("StoryActorTrackingMixin", DMZ_CONFIG, "StoryActorTracking (5)",
                    "Minecraft ChunkMap$TrackedEntity.getEffectiveRange (RETURN) / updatePlayer (addPairing); rule StoryActors.isStoryActor"));

    private Activation() {}

    record StoryMixin(String className, String config, String leftOutLabel, String target) {}

    /** The story, prologue, old-installer and classification switches. */
    record Switches(boolean modulesLocked, boolean prologuesLocked, boolean legacyLocked, boolean classificationReady) {}

    /** The switches of this build. */
    static Switches now() {
        return new Switches(false, false, true, true);
    }

    /** The rule. An empty list means: the switches, the jar's config file and the PackagePause list
     *  agree. */
    static List<String> judge(Switches s, Set<String> configured, List<String> leftOut) {
        List<String> out = new ArrayList<>();
        // The old quest installer must stay locked.
        if (!s.legacyLocked()) out.add("the old quest installer's switch is lifted - it never runs on " +
                "DragonMineZ 2.2 and is not part of the activation");
        // Story and prologues are one switch.
        if (s.modulesLocked() != s.prologuesLocked())
            out.add("the story and the prologues are lifted apart (story " + (s.modulesLocked() ? "locked" : "lifted")
                    + ", prologues " + (s.prologuesLocked() ? "locked" : "lifted") + ") - one joint activation (Z2)");
        // Either switch lifted counts as live, so a split state is also checked for the
        // classification's release.
        boolean live = !s.modulesLocked() || !s.prologuesLocked();
        if (live && !s.classificationReady())
            out.add("the story or the prologues are lifted without the classification's release - nothing records " +
                    "who a character is, and every new character waits at PROLOGUE_PENDING for good");
        for (StoryMixin m : STORY_MIXINS) {
            boolean hooked = configured.contains(m.className());
            boolean parked = leftOut.contains(m.leftOutLabel());
            if (s.modulesLocked() && hooked)
                out.add(m.className() + " is in " + m.config() + " although the story is locked - a locked build weaves no override");
            if (!s.modulesLocked() && !hooked)
                out.add(m.className() + " is missing from " + m.config() + " although the story runs (" + m.target() + ")");
            // The left-out label must be present exactly when the story is locked, in both
            // directions.
            if (parked != s.modulesLocked())
                out.add("PackagePause names '" + m.leftOutLabel() + "' as " + (parked ? "left out" : "loaded")
                        + " - the start line would lie");
        }
        return out;
    }

    /** This mod's mixin names out of a config file, or {@code null} when it cannot be read. */
    static Set<String> configured(String config) {
        try (InputStream in = Activation.class.getClassLoader().getResourceAsStream(config)) {
            if (in == null) return null;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            Set<String> out = new LinkedHashSet<>();
            // Absent or non-array sections are skipped, and a name listed in several sections
            // counts once.
            for (String list : new String[]{"mixins", "client", "server"}) {
                if (!root.has(list) || !root.get(list).isJsonArray()) continue;
                JsonArray names = root.getAsJsonArray(list);
                for (JsonElement name : names) {
                    String n = name.getAsString();
                    // Only the simple class name is kept: "a.b.FooMixin" becomes "FooMixin", and a
                    // name without a dot stays whole. Names are compared to STORY_MIXINS on this
                    // basis.
                    out.add(n.substring(n.lastIndexOf('.') + 1));
                }
            }
            return out;
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Start line: what stands where. */
    public static String line() {
        Switches s = now();
        // Only the fully locked state gets this text. A split state falls through and reports each
        // switch.
        if (s.modulesLocked() && s.prologuesLocked()) {
            List<String> names = new ArrayList<>();
            STORY_MIXINS.forEach(m -> names.add(m.className()));
            return "locked - the activation lifts StoryPause.MODULES and PROLOGUES together with "
                    + "PROLOGUE_CLASSIFICATION_READY, puts " + String.join(", ", names)
                    + " back into " + DMZ_CONFIG + " and takes them off PackagePause's left-out list; "
                    + "only on Rowan's word, in a test world copy";
        }
        return "lifted - story " + (s.modulesLocked() ? "locked" : "on")
                + ", prologues " + (s.prologuesLocked() ? "locked" : "on")
                + ", classification " + (s.classificationReady() ? "released" : "not released");
    }

    /** Start check: do the switches, the jar's config file and PackagePause's left-out list agree,
     *  and does the rule still refuse what it must? */
    public static List<String> check() {
        List<String> complaints = new ArrayList<>();
        Set<String> loaded = configured(DMZ_CONFIG);
        if (loaded == null) {
            complaints.add(DMZ_CONFIG + " cannot be read - the lock cannot see which overrides this build loads");
            // An unreadable config counts as empty, so judge still reports every story override as
            // missing while the story runs.
            loaded = Set.of();
        }
        complaints.addAll(judge(now(), loaded, PackagePause.mixinsLeftOut()));
        complaints.addAll(judgeRule(Activation::judge));
        // Self-test: the two dishonest solutions the rule exists to exclude must always be refused.
        RuleUnderTest ignoresMixins = (s, o, l) -> judge(s, Set.copyOf(names()), labels(s.modulesLocked()));
        // Drops the joint-switch and classification complaints, so the story lifted without the
        // prologues would pass unless judgeRule catches it.
        RuleUnderTest liftsApart = (s, o, l) -> { List<String> r = judge(s, o, l);
            r.removeIf(line -> line.contains("(Z2)") || line.contains("PROLOGUE_PENDING")); return r; };
        // If either weakened rule passes every case, judgeRule cannot tell a sound rule from one
        // that excludes less.
        if (judgeRule(ignoresMixins).isEmpty() || judgeRule(liftsApart).isEmpty())
            complaints.add("the check does not catch a lock that ignores the loaded overrides or lets story and prologues go apart");
        return complaints;
    }

    /** The story's overrides that are not woven into DragonMineZ's classes at runtime, found by
     *  their marker methods. Empty while all are woven. */
    public static List<String> wovenCheck() {
        List<String> out = new ArrayList<>();
        woven(out, "ManualResummonGateMixin", QuestService.class, "manualResummonGateApplied");
        woven(out, "StartBiomeScopeMixin", QuestAvailabilityChecker.class, "startBiomeScopeApplied");
        return out;
    }

    private static void woven(List<String> out, String mixin, Class<?> target, String marker) {
        boolean found = false;
        // The name is matched with contains rather than equals, since a woven method's name may
        // carry a prefix. Only the two overrides with marker methods are checked.
        for (Method m : target.getDeclaredMethods()) found |= m.getName().contains(marker);
        if (!found)
            out.add(mixin + (found ? " is woven although the story is locked"
                    : " is not woven into " + target.getSimpleName() + " although the story runs - put it into " + DMZ_CONFIG));
    }

    /** Checks the origin scope: the Saiyan prologue and the approved normal starts are open, and the
     *  half-Saiyan origin is not offered without a world. */
    public static List<String> scopeCheck() {
        List<String> out = new ArrayList<>();
        if (!Prologues.has("saiyan"))
            out.add("the Saiyan row is not open - a new Saiyan would not begin on Vegeta");
        for (String race : new String[]{"namekian", "human", "frostdemon", "glind", "bioandroid", "majin"})
            if (!Prologues.has(race))
                out.add("the approved " + race + " row is missing from the normal character start");
        // Null here means no world, and the origin must not be offered then.
        if (HalfSaiyan.offered(null))
            out.add("the half-Saiyan origin is disabled or offered without a real world");
        return out;
    }

    /** Start line: who starts where. */
    public static String scopeLine() {
        return "All implemented origins selectable: Prologue or Normal; Saiyan heritage after choosing Prologue";
    }

    private static List<String> names() {
        List<String> out = new ArrayList<>();
        STORY_MIXINS.forEach(m -> out.add(m.className()));
        return out;
    }

    /** The left-out list a build of this state would print. */
    private static List<String> labels(boolean locked) {
        List<String> out = new ArrayList<>();
        if (locked) STORY_MIXINS.forEach(m -> out.add(m.leftOutLabel()));
        return out;
    }

    @FunctionalInterface
    interface RuleUnderTest {
        List<String> judge(Switches switches, Set<String> configured, List<String> leftOut);
    }

    /** Tests a rule: the fully locked and the fully activated build must pass, every mismatched
     *  state must be refused. Returns the cases the rule gets wrong. */
    static List<String> judgeRule(RuleUnderTest rule) {
        List<String> out = new ArrayList<>();
        // An unrelated mixin keeps the locked config non-empty, so only the story's names decide.
        Set<String> none = Set.of("SkillPurchaseGateMixin");
        Set<String> all = new LinkedHashSet<>(none); all.addAll(names());
        // A locked build passes even without the classification's release.
        Switches closed = new Switches(true, true, true, false);
        Switches open = new Switches(false, false, true, true);
        if (!rule.judge(closed, none, labels(true)).isEmpty()) out.add("a fully locked build is refused");
        if (!rule.judge(open, all, labels(false)).isEmpty()) out.add("a fully activated build is refused");
        if (rule.judge(new Switches(false, true, true, true), all, labels(false)).isEmpty())
            out.add("the story lifted without the prologues passes");
        if (rule.judge(new Switches(false, false, true, false), all, labels(false)).isEmpty())
            out.add("an activation without the classification's release passes");
        // A lifted old installer must be refused even when everything else is locked.
        if (rule.judge(new Switches(true, true, false, false), none, labels(true)).isEmpty())
            out.add("a lifted old installer passes");
        if (rule.judge(closed, all, labels(true)).isEmpty()) out.add("a locked build that loads the story's overrides passes");
        Set<String> noStart = new LinkedHashSet<>(all); noStart.remove("PausedMemberStartMixin");
        if (rule.judge(open, noStart, labels(false)).isEmpty()) out.add("an activated build without the start mixin passes");
        // The left-out list is tested wrong both ways: labels on an activated build, none on a
        // locked one.
        if (rule.judge(open, all, labels(true)).isEmpty() || rule.judge(closed, none, List.of()).isEmpty())
            out.add("a left-out list that does not match the build passes");
        return out;
    }
}
