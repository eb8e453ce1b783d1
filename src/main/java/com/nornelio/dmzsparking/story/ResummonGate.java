package com.nornelio.dmzsparking.story;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Decides whether a resummon asked for while the story runs is left to DragonMineZ or held back by the story.
 */
public final class ResummonGate {

    private ResummonGate() {}

    public enum Verdict {
        /** DragonMineZ handles the resummon as it would on its own. */
        DRAGONMINEZ,
        /** A film beside the story's fight is not summoned. */
        FILM_REFUSED,
        /** One of the enemy still lives, so none is summoned. */
        ONE_LIVES,
        /** The staged scene brings its enemy itself. */
        SCENE_BRINGS_IT,
        /** The requester is paused in one of our encounters. */
        PAUSED
    }

    /** What a resummon request stands on; the living checks are only asked when needed. */
    public record Ask(boolean ourOwnCall, boolean storyRuns, boolean film, boolean filmAllowed,
                      boolean managed, boolean requesterPaused, boolean byButton, boolean staged,
                      BooleanSupplier livingAnywhere, BooleanSupplier livingElsewhere) {}

    /**
     * Our own calls and everything with the story off stay DragonMineZ'. Otherwise a film is refused unless
     * allowed, a paused requester of our encounter is held back, a button fight comes back only when none
     * lives, a staged scene brings its own enemy, and our encounter is not summoned again while its enemy
     * lives in another world.
     */
    public static Verdict verdict(Ask a) {
        // This comes first, so with the story off or on our own call no other flag matters.
        // storyOffToo in check relies on this.
        if (a.ourOwnCall() || !a.storyRuns()) return Verdict.DRAGONMINEZ;
        if (a.film()) {
            // An allowed film skips every later test and goes to DragonMineZ, even when living
            // ones are reported.
            if (!a.filmAllowed()) return Verdict.FILM_REFUSED;
        } else {
            // This comes before the button and staged tests, so a paused requester in our
            // encounter is held back in those cases too.
            if (a.managed() && a.requesterPaused()) return Verdict.PAUSED;
            // This is tested before staged, so a button fight never gets SCENE_BRINGS_IT.
            // livingAnywhere is asked only here.
            if (a.byButton()) return a.livingAnywhere().getAsBoolean() ? Verdict.ONE_LIVES : Verdict.DRAGONMINEZ;
            if (a.staged()) return Verdict.SCENE_BRINGS_IT;
            // DragonMineZ counts only the requester's own world; another world is ours to check
            if (a.managed() && a.livingElsewhere().getAsBoolean()) return Verdict.ONE_LIVES;
        }
        return Verdict.DRAGONMINEZ;
    }

    /**
     * Runs the cases against verdict, and makes sure they catch four wrong rules: one that trusts
     * DragonMineZ' count across worlds, one that summons a staged scene's enemy twice, one that lets a
     * paused member summon, and one that changes the answer with the story off.
     */
    public static List<String> check() {
        // The real rule must pass every case.
        List<String> problems = new ArrayList<>(judge(ResummonGate::verdict));
        // Each Rule below is verdict with one rule changed, and judge must find fault with each,
        // or the cases are too weak to guard that rule. This one drops the other-world check by
        // answering livingElsewhere with false.
        Rule acrossWorlds = a -> !a.ourOwnCall() && a.storyRuns() && !a.staged()
                ? verdict(new Ask(false, true, a.film(), a.filmAllowed(), a.managed(), a.requesterPaused(),
                a.byButton(), false, a.livingAnywhere(), () -> false))
                : verdict(a);
        // This one lets DragonMineZ summon a staged scene's enemy.
        Rule sceneTwice = a -> a.staged() && !a.ourOwnCall() && a.storyRuns() && !a.film()
                && !(a.managed() && a.requesterPaused()) ? Verdict.DRAGONMINEZ : verdict(a);
        // This one never treats the requester as paused.
        Rule pausedSummons = a -> verdict(new Ask(a.ourOwnCall(), a.storyRuns(), a.film(), a.filmAllowed(),
                a.managed(), false, a.byButton(), a.staged(),
                a.livingAnywhere(), a.livingElsewhere()));
        // This one treats the story as always running.
        Rule storyOffToo = a -> verdict(new Ask(a.ourOwnCall(), true, a.film(), a.filmAllowed(),
                a.managed(), a.requesterPaused(), a.byButton(), a.staged(),
                a.livingAnywhere(), a.livingElsewhere()));
        if (judge(acrossWorlds).isEmpty() || judge(sceneTwice).isEmpty()
                || judge(pausedSummons).isEmpty() || judge(storyOffToo).isEmpty()) {
            problems.add("the resummon check does not catch a rule that trusts DragonMineZ' count across worlds,"
                    + " summons a scene's enemy twice, lets a paused member summon"
                    + ", or changes DragonMineZ' answer with the story off");
        }
        return problems;
    }

    /** An ask with fixed answers for the living checks. */
    private static Ask ask(boolean own, boolean story, boolean film, boolean filmAllowed, boolean mine, boolean paused,
                           boolean byButton, boolean staged, boolean anywhere, boolean elsewhere) {
        // The answers are fixed, so a case can be read off its booleans in Ask's order.
        return new Ask(own, story, film, filmAllowed, mine, paused, byButton, staged, () -> anywhere, () -> elsewhere);
    }

    /**
     * This lets judge run the same cases against verdict and against each changed rule.
     */
    @FunctionalInterface interface Rule { Verdict of(Ask a); }

    /** The same cases, asked of the given rule. */
    static List<String> judge(Rule rule) {
        List<String> problems = new ArrayList<>();
        // With the story off, a case with every other flag true still gives DRAGONMINEZ.
        if (rule.of(ask(false, false, false, false, true, true, true, true, true, true)) != Verdict.DRAGONMINEZ
                || rule.of(ask(false, false, true, false, false, false, false, false, true, true)) != Verdict.DRAGONMINEZ) {
            problems.add("with the story off a resummon is not DragonMineZ' own");
        }
        // An own call with paused and staged set still passes.
        if (rule.of(ask(true, true, false, false, true, true, false, true, true, true)) != Verdict.DRAGONMINEZ) {
            problems.add("the story's own resummon is stopped by its gate");
        }
        if (rule.of(ask(false, true, true, false, false, false, false, false, false, false)) != Verdict.FILM_REFUSED) {
            problems.add("a film beside the story's fight is summoned");
        }
        // An allowed film stays DRAGONMINEZ even with living ones reported.
        if (rule.of(ask(false, true, true, true, false, false, false, false, false, false)) != Verdict.DRAGONMINEZ
                || rule.of(ask(false, true, true, true, false, false, false, false, true, true)) != Verdict.DRAGONMINEZ) {
            problems.add("an allowed film is not DragonMineZ' own - its quest and its count are DragonMineZ'");
        }
        if (rule.of(ask(false, true, false, false, false, false, false, true, false, false)) != Verdict.SCENE_BRINGS_IT) {
            problems.add("a staged scene's enemy is summoned from the tree");
        }
        // Paused outranks staged, button and the plain case alike.
        if (rule.of(ask(false, true, false, false, true, true, false, true, false, false)) != Verdict.PAUSED
                || rule.of(ask(false, true, false, false, true, true, true, false, false, false)) != Verdict.PAUSED
                || rule.of(ask(false, true, false, false, true, true, false, false, false, false)) != Verdict.PAUSED) {
            problems.add("a paused member summons into one of our encounters - the party would share a kill he could not take part in");
        }
        // A paused requester outside our encounter (not managed) is left to DragonMineZ.
        if (rule.of(ask(false, true, false, false, false, true, false, false, false, false)) != Verdict.DRAGONMINEZ) {
            problems.add("a paused member is refused on a quest that is not ours - DragonMineZ' quests must stay as shipped");
        }
        if (rule.of(ask(false, true, false, false, false, false, true, false, true, false)) != Verdict.ONE_LIVES
                || rule.of(ask(false, true, false, false, false, false, true, false, false, false)) != Verdict.DRAGONMINEZ) {
            problems.add("a button fight is not 'brought back only when none of it lives'");
        }
        // This case is what catches the rule that answers livingElsewhere with false.
        if (rule.of(ask(false, true, false, false, true, false, false, false, true, true)) != Verdict.ONE_LIVES) {
            problems.add("our encounter's enemy living in another world is summoned twice");
        }
        if (rule.of(ask(false, true, false, false, false, false, false, false, true, true)) != Verdict.DRAGONMINEZ) {
            problems.add("a quest that is not ours is refused for a living one in another world"
                    + " - DragonMineZ' count must stand there");
        }
        // livingAnywhere is true here, but it is only asked for a button fight.
        if (rule.of(ask(false, true, false, false, true, false, false, false, true, false)) != Verdict.DRAGONMINEZ) {
            problems.add("a living one in the requester's own world is refused"
                    + " - DragonMineZ counts it and spawns only what is missing");
        }
        return problems;
    }

}
