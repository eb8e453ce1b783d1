package com.nornelio.dmzsparking.story;

/**
 * The scope of one dynamic quest start. While a scope is open on this thread, the
 * biome requirement is lifted for the started quest's own biomes and nothing else.
 */
public final class DynamicStartScope implements AutoCloseable {

    public record Scope(String questKey, boolean ignoreStartBiome, java.util.Set<String> biomes) {}

    /**
     * Per thread, so a scope opened by one start never leaks into another thread's checks.
     */
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    /** The scope that was open when this one opened; put back on close. */
    private final Scope previous;

    private DynamicStartScope(Scope scope) {
        // Read before set: scopes nest, and close puts this value back. Scopes must close in
        // reverse order of opening, as try-with-resources does.
        this.previous = CURRENT.get();
        CURRENT.set(scope);
    }

    public static DynamicStartScope open(String questKey, boolean ignoreStartBiome) {
        // The quest's own biome conditions are only collected when its start biome is to be ignored.
        return open(questKey, ignoreStartBiome, ignoreStartBiome ? questBiomes(questKey) : java.util.Set.of());
    }

    public static DynamicStartScope open(String questKey, boolean ignoreStartBiome, java.util.Set<String> biomes) {
        return new DynamicStartScope(new Scope(questKey, ignoreStartBiome,
                biomes == null ? java.util.Set.of() : java.util.Set.copyOf(biomes)));
    }

    public static Scope current() {
        return CURRENT.get();
    }

    /** True inside a scoped start that ignores its start biome. */
    public static boolean biomeIgnored() {
        Scope scope = CURRENT.get();
        return scope != null && scope.ignoreStartBiome();
    }

    /** Whether the current scoped start lifts the requirement for {@code targetBiome}. */
    public static boolean lifts(String targetBiome) {
        return lifts(CURRENT.get(), targetBiome);
    }

    public static boolean lifts(Scope scope, String targetBiome) {
        // All four must hold: an open scope, the flag, a non-empty biome, and that biome among the
        // quest's own.
        return scope != null && scope.ignoreStartBiome() && targetBiome != null && !targetBiome.isEmpty()
                && scope.biomes().contains(targetBiome);
    }

    /** The quests for which Aru Village may stand in for a vanilla village. */
    public static final java.util.Set<String> VILLAGE_QUESTS =
            java.util.Set.of("classic_saga:2", "classic_saga:3");

    /** The vanilla village structures Aru Village may stand in for. */
    public static final java.util.Set<String> VANILLA_VILLAGES = java.util.Set.of(
            "minecraft:village_plains", "minecraft:village_desert",
            "minecraft:village_savanna", "minecraft:village_snowy",
            "minecraft:village_taiga");

    /**
     * Whether a vanilla village counts as found because the player stands in Aru Village,
     * only for the village quests inside a scoped start.
     */
    public static boolean villageStandsIn(Scope scope, String structureId, boolean inAruVillage) {
        // Needs no biome flag, only the quest key, a listed vanilla village and standing in Aru
        // Village.
        return scope != null
                && VILLAGE_QUESTS.contains(scope.questKey())
                && VANILLA_VILLAGES.contains(structureId)
                && inAruVillage;
    }

    /**
     * The negative proof: outside Classic 2/3, outside our start, outside the
     * village, or for another structure, a village reads normally.
     */
    public static java.util.List<String> villageCheck() {
        java.util.List<String> wrong = new java.util.ArrayList<>();
        Scope q2 = new Scope("classic_saga:2", false, java.util.Set.of());
        Scope q4 = new Scope("classic_saga:4", false, java.util.Set.of());
        if (!villageStandsIn(q2, "minecraft:village_plains", true)
                || villageStandsIn(q2, "minecraft:village_plains", false)
                || villageStandsIn(null, "minecraft:village_plains", true)
                || villageStandsIn(q4, "minecraft:village_plains", true)
                || villageStandsIn(q2, "dragonminez:goku_house", true))
            wrong.add("Aru Village stands in for a village outside Classic 2/3, outside our start, outside the village or for another structure");
        return wrong;
    }

    /**
     * The biome condition values of the quest's prerequisites and start requirements.
     * Never throws: an unreadable quest yields no biomes.
     */
    static java.util.Set<String> questBiomes(String questKey) {
        // Insertion order keeps biomes in the order they are found.
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        try {
            com.dragonminez.common.quest.Quest quest = questKey == null ? null : com.dragonminez.common.quest.QuestRegistry.getQuest(questKey);
            if (quest != null) {
                collect(quest.getPrerequisites(), out, 0);
                collect(quest.getStartRequirements(), out, 0);
            }
        } catch (RuntimeException unreadable) {
            // A partial read is discarded so a half-read quest lifts nothing.
            out.clear(); // nothing is lifted from a read that failed
        }
        return out;
    }

    private static void collect(com.dragonminez.common.quest.QuestPrerequisites group, java.util.Set<String> out, int depth) {
        // Depth stops after level 8, so nesting deeper than that, or a group containing itself,
        // cannot recurse without end.
        if (group == null || group.conditions() == null || depth > 8) return;
        for (com.dragonminez.common.quest.QuestPrerequisites.Condition c : group.conditions()) {
            if (c == null) continue;
            if (c.isNestedGroup()) {
                collect(c.getNested(), out, depth + 1);
            } else if (c.getType() == com.dragonminez.common.quest.QuestPrerequisites.ConditionType.BIOME
                    && c.getBiomeId() != null && !c.getBiomeId().isEmpty()) {
                out.add(c.getBiomeId());
            }
        }
    }

    /** The self-test of the biome lift. */
    public static java.util.List<String> check() {
        // The real rule must pass every case, and each broken rule below must fail at least one.
        java.util.List<String> out = new java.util.ArrayList<>(judge(DynamicStartScope::lifts));
        // Each of these broken rules must be caught by judge.
        java.util.function.BiPredicate<Scope, String> everyBiome =
                (scope, biome) -> scope != null && scope.ignoreStartBiome();
        java.util.function.BiPredicate<Scope, String> noFlag =
                (scope, biome) -> scope != null && biome != null && scope.biomes().contains(biome);
        java.util.function.BiPredicate<Scope, String> noScope =
                (scope, biome) -> scope == null || lifts(scope, biome);
        if (judge(everyBiome).isEmpty() || judge(noFlag).isEmpty() || judge(noScope).isEmpty())
            out.add("the biome check does not catch a lift for every biome in the span, without the scene's flag, or without a scope");
        // Checked first, since an open scope would make the no-start check meaningless.
        if (CURRENT.get() != null)
            out.add("a start scope is open on the self-test thread");
        else if (lifts("minecraft:plains"))
            out.add("a biome is lifted with no start running");
        return out;
    }

    /** Lists every case in which the rule lifts a biome wrongly or fails to lift one. */
    static java.util.List<String> judge(java.util.function.BiPredicate<Scope, String> rule) {
        java.util.List<String> out = new java.util.ArrayList<>();
        Scope raditz = new Scope("saiyan_saga:1", true, java.util.Set.of("minecraft:plains"));
        Scope unflagged = new Scope("saiyan_saga:1", false, java.util.Set.of("minecraft:plains"));
        Scope unreadable = new Scope("saiyan_saga:1", true, java.util.Set.of());
        if (!rule.test(raditz, "minecraft:plains"))
            out.add("the started quest's own biome is not lifted inside its scope");
        if (rule.test(raditz, "minecraft:desert"))
            out.add("another quest's biome is lifted inside the scope");
        if (rule.test(raditz, "") || rule.test(raditz, null))
            out.add("an empty biome is lifted");
        if (rule.test(unflagged, "minecraft:plains"))
            out.add("a scene without ignoreStartBiome lifts the biome");
        if (rule.test(unreadable, "minecraft:plains"))
            out.add("a quest whose conditions could not be read lifts a biome");
        if (rule.test(null, "minecraft:plains"))
            out.add("a biome is lifted outside any start");
        return out;
    }

    @Override
    public void close() {
        // Removed rather than set to null so the thread keeps no entry once the outermost scope
        // closes.
        if (previous == null) CURRENT.remove();
        else CURRENT.set(previous);
    }
}
