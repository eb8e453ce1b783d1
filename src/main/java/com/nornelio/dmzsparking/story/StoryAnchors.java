package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.KillObjective;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * What {@code events.json} expects of DragonMineZ's quests, checked against what DragonMineZ says.
 *
 * <p>Pure on purpose: {@link #check} takes the quest data as plain values, so a slip can be dialed
 * in and caught without a registry. {@link #checkRegistry} is the thin adapter that reads the live
 * registry; a quest the registry does not carry reads as missing.
 */
public final class StoryAnchors {

    /** What DragonMineZ asks on one quest, reduced to what the check reads. */
    public record QuestFacts(boolean exists, List<String> killEntities, List<String> biomes) {
        /**
         * Has exists false and empty lists. check() reads it as absent and compares no enemy or
         * biome against it.
         */
        public static final QuestFacts MISSING = new QuestFacts(false, List.of(), List.of());
    }

    /** What events.json expects of one quest, reduced likewise. */
    public record Expected(String questKey, String killEntity, String biome) {}

    /** The anchors expected of DragonMineZ 2.2: quest, enemy and biome. */
    public static final List<Expected> DMZ_22 = List.of(
            new Expected("saiyan_saga:1",  "dragonminez:saga_raditz",     "#dragonminez:is_plains"),
            new Expected("saiyan_saga:3",  "dragonminez:dino1",           "#dragonminez:is_plains"),
            new Expected("saiyan_saga:8",  "#dragonminez:saibamen",       "#dragonminez:is_plains"),
            new Expected("saiyan_saga:9",  "dragonminez:saga_nappa",      "#dragonminez:is_plains"),
            new Expected("saiyan_saga:11", "dragonminez:saga_vegeta",     "dragonminez:rocky"),
            new Expected("saiyan_saga:12", "dragonminez:saga_ozaruvegeta", "dragonminez:rocky"));

    /** The quest biome each scene's ground stands for, by the scene's biome name. */
    static final Map<String, String> SCENE_BIOME = Map.of(
            "plains", "#dragonminez:is_plains",
            "paprika_open_wasteland", "#dragonminez:is_plains",
            "rocky", "dragonminez:rocky",
            "gizard_rugged_wasteland", "dragonminez:rocky");

    private StoryAnchors() {}

    /**
     * The slips, as readable lines. A staged quest must exist; an anchored quest must be staged, its
     * enemy and biome must be the ones DragonMineZ asks, the scene's ground must be that biome, and
     * a shared scene must put a fixed (non-tag) enemy on the ground as one of its figures.
     */
    public static List<String> check(Collection<StoryEvent> events, List<Expected> expected,
            Function<String, QuestFacts> dmz) {
        List<String> out = new ArrayList<>();

        // Maps each quest to its staging event. If two events stage one quest, the later one in
        // iteration order is kept.
        Map<String, StoryEvent> staging = new LinkedHashMap<>();
        for (StoryEvent event : events)
            for (String quest : event.quests()) {
                staging.put(quest, event);
                QuestFacts facts = dmz.apply(quest);
                // Reported once for each event that stages the quest.
                if (!facts.exists())
                    out.add(event.id() + " stages " + quest + ", which DragonMineZ does not have");
            }

        for (Expected want : expected) {
            StoryEvent event = staging.get(want.questKey());
            // An anchor no event stages is reported once and skipped. Its enemy and biome are not
            // compared.
            if (event == null) {
                out.add(want.questKey() + " (" + want.killEntity()
                        + ") is staged by no event - an anchor was dropped");
                continue;
            }
            QuestFacts facts = dmz.apply(want.questKey());
            // A staged quest that is missing was already reported in the first loop, so it is not
            // reported again here.
            if (!facts.exists()) continue;
            if (!facts.killEntities().contains(want.killEntity()))
                out.add(want.questKey() + ": DragonMineZ' enemy is " + facts.killEntities()
                        + ", the anchor expects " + want.killEntity());
            if (!facts.biomes().contains(want.biome()))
                out.add(want.questKey() + ": DragonMineZ asks for " + facts.biomes()
                        + ", the anchor expects " + want.biome());

            // The scene's ground must be the biome the quest is met in.
            String ground = SCENE_BIOME.get(event.scene().biome());
            // A scene biome absent from SCENE_BIOME gives null, which never equals the anchor's
            // biome, so an unmapped ground is always reported.
            if (!want.biome().equals(ground))
                out.add(event.id() + " searches its ground as '" + event.scene().biome() + "' ("
                        + ground + ") for " + want.questKey() + ", whose biome is " + want.biome());

            // Only shared scenes field their own figures; a tag names no single entity.
            if (event.kind() == StoryEvent.Kind.SHARED_SCENE
                    && !want.killEntity().startsWith("#")
                    && !figures(event).contains(want.killEntity()))
                out.add(event.id() + " has no figure " + want.killEntity() + " for "
                        + want.questKey() + " (figures " + figures(event) + ")");
        }
        return out;
    }

    /** Everything the scene will put on the ground, by entity id. */
    static List<String> figures(StoryEvent event) {
        List<String> out = new ArrayList<>();
        // Actors come first, then the combat figure. An empty combat figure adds nothing.
        for (StoryEvent.SceneActor actor : event.scene().actors()) out.add(actor.entity());
        if (!event.scene().combatFigure().isEmpty()) out.add(event.scene().combatFigure());
        return out;
    }

    /** Whether DragonMineZ's quest registry holds any saga yet. */
    public static boolean registryLoaded() {
        try {
            // Any RuntimeException while reading counts as "not loaded yet" instead of
            // propagating.
            return !QuestRegistry.getAllSagas().isEmpty();
        } catch (RuntimeException notYet) {
            return false;
        }
    }

    /** The check, read off the live registry. */
    public static List<String> checkRegistry() {
        return check(StoryEvents.all(), DMZ_22, StoryAnchors::facts);
    }

    static QuestFacts facts(String questKey) {
        Quest quest = QuestRegistry.getQuest(questKey);
        // A quest the registry cannot find reads as MISSING.
        if (quest == null) return QuestFacts.MISSING;
        // Only kill objectives with a non-null entity id count. Other objective kinds add nothing.
        List<String> kills = new ArrayList<>();
        for (QuestObjective objective : quest.getObjectives())
            if (objective instanceof KillObjective kill && kill.getEntityId() != null)
                kills.add(kill.getEntityId());
        List<String> biomes = new ArrayList<>();
        // Biomes from prerequisites and start requirements go into one list, duplicates included.
        // The check only asks contains().
        collectBiomes(quest.getPrerequisites(), biomes);
        collectBiomes(quest.getStartRequirements(), biomes);
        return new QuestFacts(true, kills, biomes);
    }

    private static void collectBiomes(QuestPrerequisites group, List<String> out) {
        // A null group, or a group without conditions, adds nothing.
        if (group == null || group.conditions() == null) return;
        for (QuestPrerequisites.Condition condition : group.conditions()) {
            if (condition == null) continue;
            // Nested groups are walked recursively, so a biome condition counts at any depth.
            if (condition.isNestedGroup()) collectBiomes(condition.getNested(), out);
            else if (condition.getType() == QuestPrerequisites.ConditionType.BIOME
                    && condition.getBiomeId() != null) out.add(condition.getBiomeId());
        }
    }

    /**
     * Feeds the real table against a contract built from {@link #DMZ_22}, then against one that
     * drops a quest, changes an enemy and changes a biome, checking each slip is the one named;
     * then an anchor on 2.1.3's numbering, which must be caught. Empty when all holds.
     */
    public static List<String> selfTest() {
        List<String> complaints = new ArrayList<>();

        // Any refused record in events.json fails the self-test on its own.
        if (!StoryEvents.rejected().isEmpty())
            complaints.add("the event table refused records: " + StoryEvents.rejected());

        // The contract events.json is written against, as DragonMineZ 2.2 answers it.
        Map<String, QuestFacts> contract = new LinkedHashMap<>();
        // Each anchored quest answers exactly its expected enemy and biome, so the shipped table
        // must check clean against it.
        for (Expected want : DMZ_22)
            contract.put(want.questKey(),
                    new QuestFacts(true, List.of(want.killEntity()), List.of(want.biome())));
        Function<String, QuestFacts> asContract =
                key -> contract.getOrDefault(key, QuestFacts.MISSING);

        List<String> shipped = check(StoryEvents.all(), DMZ_22, asContract);
        if (!shipped.isEmpty())
            complaints.add("events.json does not sit on DragonMineZ 2.2's anchors: " + shipped);

        // The slips: a renamed enemy, a quest that no longer exists, a figure on the wrong ground.
        Map<String, QuestFacts> moved = new LinkedHashMap<>(contract);
        moved.remove("saiyan_saga:9");                                        // the quest slips away
        moved.put("saiyan_saga:11", new QuestFacts(true,                      // the enemy changes
                List.of("dragonminez:saga_nappa"), List.of("dragonminez:rocky")));
        moved.put("saiyan_saga:3", new QuestFacts(true,                       // the figures stand
                List.of("dragonminez:dino1"), List.of("dragonminez:rocky"))); // on the wrong ground
        List<String> caught = check(StoryEvents.all(), DMZ_22, key -> moved.getOrDefault(key, QuestFacts.MISSING));
        // These matches read the message text built in check(). Rewording those messages breaks
        // the self-test.
        boolean missing = caught.stream().anyMatch(l -> l.contains("saiyan_saga:9, which DragonMineZ does not have"));
        boolean enemy = caught.stream().anyMatch(l -> l.startsWith("saiyan_saga:11: DragonMineZ' enemy"));
        boolean biome = caught.stream().anyMatch(l -> l.startsWith("saiyan_saga:3: DragonMineZ asks for"));
        if (!missing || !enemy || !biome)
            complaints.add("the anchor check misses a slip (missing quest " + missing
                    + ", moved enemy " + enemy + ", moved biome " + biome + "): " + caught);

        // An anchor on an old numbering must be caught, not quietly accepted.
        List<Expected> old = List.of(new Expected("saiyan_saga:4", "dragonminez:saga_nappa", "#dragonminez:is_plains"));
        Map<String, QuestFacts> withFour = new LinkedHashMap<>(contract);
        // Quest 4 answers a different enemy from the old anchor. Whether it is flagged as unstaged
        // or as a wrong enemy, the result must be non-empty.
        withFour.put("saiyan_saga:4", new QuestFacts(true, List.of("dragonminez:saga_ozaru"), List.of("#dragonminez:is_plains")));
        if (check(StoryEvents.all(), old, key -> withFour.getOrDefault(key, QuestFacts.MISSING)).isEmpty())
            complaints.add("an anchor on 2.1.3's numbering (Nappa on saiyan_saga:4) passes against 2.2");
        return complaints;
    }
}
