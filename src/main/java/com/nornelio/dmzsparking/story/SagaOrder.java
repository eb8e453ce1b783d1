package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.menu.Films;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The order in which the Story plays its sagas: first the {@link #MANDATORY} ones, then the
 * {@link #AFTER} ones, and a self-check of that order and of the films the MOVIES menu knows.
 */
public final class SagaOrder {

    /** The sagas of the main story, in the order they are played. */
    public static final List<String> MANDATORY = List.of("classic_saga", "saiyan_saga", "frieza_saga",
        "android_saga", "future_saga", "buu_saga", "daima_saga", "gt_saga", "dmzsparking_s1_beerus",
        "beerus_saga", "dmzsparking_s2_rof", "rof_saga", "dmzsparking_s3_u7vsu6", "u7vsu6_saga",
        "dmzsparking_s4_black", "black_saga", "dmzsparking_s5_top", "top_saga");

    /** Our stories that the Story may continue with only after the ToP. */
    public static final List<String> AFTER = List.of("dmzsparking_s6_broly", "dmzsparking_s7_superhero");

    /** The mandatory sagas followed by the ones after the ToP. */
    public static final List<String> STORY = Stream.concat(MANDATORY.stream(), AFTER.stream()).toList();

    private SagaOrder() {}

    /** Whether {@code sagaId} belongs to the main story. */
    public static boolean isMandatory(String sagaId) {
        // A null id is never mandatory.
        return sagaId != null && MANDATORY.contains(sagaId);
    }

    // ---------- Prüfung ----------

    /**
     * Whether the order holds: the story begins with Classic 1, no film comes before
     * {@code top_saga:2} is completed, after the ToP it goes on with Broly and then Super Hero, and
     * with the films module off it ends at the ToP; and whether MOVIES knows the right films.
     * Deliberately wrong rules must be caught. Empty list - everything fits.
     */
    public static List<String> check() {
        // The real rules are judged first. Their complaints are the main result.
        List<String> out = new ArrayList<>(judgePick(StoryController::storyPick));
        out.addAll(judgeKnown(Films::known));
        // Wrong rules that the checks above must catch.
        PickRule overAtTop = (films, of, done, taken) -> StoryController.pick(MANDATORY, of, done, taken);
        // With films on, this rule puts AFTER first, so a fresh start yields Broly 1 instead of
        // Classic 1.
        PickRule filmsFirst =
                (films, of, done, taken) -> StoryController.pick(films ? Stream.concat(AFTER.stream(),
                                MANDATORY.stream()).toList() : MANDATORY, of, done,
                        taken);
        // This rule always passes true, so the films-off case still goes on past the ToP.
        PickRule moduleIgnored = (films, of, done, taken) -> StoryController.storyPick(true, of, done, taken);
        // This rule ignores whether the ToP is done, so the Super films are not known where they
        // should be.
        KnownRule chainOnly = (states, afterTop) -> Films.known(states);
        // Each wrong rule must draw at least one complaint. An empty result means the checks are
        // too weak to catch it.
        if (judgePick(overAtTop).isEmpty() || judgePick(filmsFirst).isEmpty()
            || judgePick(moduleIgnored).isEmpty()
            || judgeKnown(chainOnly).isEmpty()) {
            out.add("the story's end after the ToP does not catch a story over at the ToP, films before the story's end, "
                + "the films module ignored, or Super films known only at the end of the Z chain");
        }
        return out;
    }

    // ---------- Order of pick ----------

    /** The pick order the check judges. */
    @FunctionalInterface
    interface PickRule {
        StoryController.Pick of(boolean unlimited, Function<String, List<String>> route,
            Predicate<String> done, Predicate<String> taken);
    }

    /** The film calendar the check judges ({@link Films#known}). */
    @FunctionalInterface
    interface KnownRule {
        List<Films.Film> of(Films.Status[] ownStates, boolean ourTopDone);
    }

    static List<String> judgePick(PickRule rule) {
        List<String> out = new ArrayList<>();

        // Every saga of the story with two quests each.
        Map<String, List<String>> sagas = new HashMap<>();
        // Every saga gets exactly two quests. of returns null for a saga not in STORY.
        for (String saga : STORY) sagas.put(saga, List.of(saga + ":1", saga + ":2"));
        Function<String, List<String>> of = sagas::get;
        // Every key built above contains ':'. A key without one would make substring throw.
        Predicate<String> story = key -> MANDATORY.contains(key.substring(0, key.indexOf(':')));
        Predicate<String> none = key -> false;

        // Nothing done yet: the Story begins with the Classic arc
        StoryController.Pick fresh = rule.of(true, of, none, none);
        if (fresh == null || !"classic_saga:1".equals(fresh.questKey())) {
            out.add("nothing done: the story does not begin with Classic 1");
        }

        // Only the ToP's last quest open: it comes before any film.
        StoryController.Pick lastStep =
                rule.of(true, of, key -> story.test(key) && !"top_saga:2".equals(key), none);
        if (lastStep == null || !"top_saga:2".equals(lastStep.questKey())) {
            out.add("the ToP's last quest open: a film comes before the story's end");
        }

        // The main story done: it goes on with Broly 1, not yet accepted.
        StoryController.Pick broly = rule.of(true, of, story, none);
        // taken is none here, so the pick must not be accepted.
        if (broly == null || !"dmzsparking_s6_broly:1".equals(broly.questKey()) || broly.accepted()) {
            out.add("the story done: it does not go on with Broly 1 (\"the story is over\")");
        }

        // Broly 1 already taken from MOVIES: the step sees it as accepted.
        StoryController.Pick taken = rule.of(true, of, story, key -> "dmzsparking_s6_broly:1".equals(key));
        if (taken == null || !"dmzsparking_s6_broly:1".equals(taken.questKey()) || !taken.accepted()) {
            out.add("Broly 1 taken from MOVIES: the step does not see it as accepted");
        }

        // Broly done: the story goes on with Super Hero.
        StoryController.Pick hero = rule.of(true, of, story.or(key -> key.startsWith("dmzsparking_s6_broly:")),
            none);
        if (hero == null || !"dmzsparking_s7_superhero:1".equals(hero.questKey())) {
            out.add("Broly done: the story does not go on with Super Hero 1");
        }

        // Everything done: nothing is left to pick.
        if (rule.of(true, of, key -> true, none) != null) {
            out.add("everything done: the story is not over");
        }

        // The films module off: the story ends at the ToP.
        if (rule.of(false, of, story, none) != null) {
            out.add("the films module off: the story does not end at the ToP");
        }

        return out;
    }

    /**
     * Checks which films MOVIES knows for given film states, with our ToP done or still open: the
     * Super films only once the ToP is done, and the Z chain's own rule unchanged.
     */
    static List<String> judgeKnown(KnownRule rule) {
        List<String> out = new ArrayList<>();

        // Only the first state is set, and the other 49 stay null.
        Films.Status[] deadZoneBegun = new Films.Status[50];
        deadZoneBegun[0] = Films.Status.SUCCESS;
        expect(out, "ToP done, Z chain at 2", rule.of(deadZoneBegun, true),
                List.of("dead_zone", "super_broly", "super_hero"));
        expect(out, "ToP open, Z chain at 2", rule.of(deadZoneBegun, false), List.of("dead_zone"));
        // With nothing begun but the ToP done, the Super films must still be known.
        expect(out, "ToP done, nothing begun", rule.of(new Films.Status[50],
                true), List.of("dead_zone", "super_broly", "super_hero"));
        // The first 40 films done with the ToP open: the chain knows Broly, nothing beyond.
        Films.Status[] zDone = new Films.Status[50];
        // The first 40 states are SUCCESS and the rest stay null.
        for (int i = 0; i < 40; i++) zDone[i] = Films.Status.SUCCESS;
        List<Films.Film> chainEnd = rule.of(zDone, false);
        if (!chainEnd.contains(Films.byId("super_broly"))
            || chainEnd.contains(Films.byId("super_hero")) || chainEnd.size() != 14) {
            out.add("Z films done, ToP open: the chain's own rule changed (Broly known where the chain stands, nothing beyond)");
        }
        return out;
    }

    private static void expect(List<String> out, String situation, List<Films.Film> known, List<String> ids) {
        // List equality is order-sensitive, so the films must also come in the expected order.
        List<String> got = known.stream().map(Films.Film::id).toList();
        if (!got.equals(ids)) out.add(situation + ": MOVIES knows " + got + " instead of " + ids);
    }
}
