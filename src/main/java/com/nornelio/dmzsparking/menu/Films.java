package com.nornelio.dmzsparking.menu;

import com.nornelio.dmzsparking.story.LookoutGuardian;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The movies' own chain of quests, by which the board files every movie quest
 * under the film that holds it, and names its figure and its place in it.
 * Fifteen films tell fifty tales.
 *
 * The names ride a language key built from each film's id, so the browser's
 * list and the card's head read the same table.
 */
public final class Films {

    /** The saga the movie chain runs in. */
    public static final String SAGA = "movies_saga";

    /** Every quest of the chain. */
    public static final int QUESTS = 50;

    /**
     * The Lookout guardian's code when it is present, the one
     * {@link LookoutGuardian.State#PRESENT} carries.
     */
    public static final String GUARDIAN_PRESENT = "present";

    /**
     * Every film's language key is this prefix plus its id, so "dead_zone" reads
     * "gui.dmzsparking.menu.movies.film.dead_zone". The browser list and the card head both use
     * that key, so renaming an id renames its table entry.
     */
    private static final String KEY = "gui.dmzsparking.menu.movies.film.";

    private Films() {
    }

    /** One film of the chain: how many quests it carries and which they are. */
    public record Film(String id, String key, int first, int last) {

        /**
         * Both ends count: tree_of_might holds 7..10, which gives 10 - 7 + 1 = 4 quests.
         */
        public int size() {
            return last - first + 1;
        }

        /** True while the quest is this film's own. */
        public boolean holds(int quest) {
            // Inclusive on both ends. The -1 that chainCurrent returns once the chain is done
            // falls in no film, and neither do 0 or 51.
            return quest >= first && quest <= last;
        }
    }

    /**
     * The fifteen films in story order, each naming which movie quests belong
     * to it. The quests partition 1-50 contiguously, so a quest is in exactly
     * one film.
     */
    public static final List<Film> FILMS = List.of(
            film("dead_zone", 1, 3),
            film("worlds_strongest", 4, 6),
            film("tree_of_might", 7, 10),
            film("lord_slug", 11, 13),
            film("coolers_revenge", 14, 16),
            film("return_of_cooler", 17, 19),
            film("super_android_13", 20, 22),
            film("broly_legendary", 23, 25),
            film("bojack_unbound", 26, 29),
            film("broly_second_coming", 30, 32),
            film("bio_broly", 33, 34),
            film("fusion_reborn", 35, 37),
            film("wrath_of_the_dragon", 38, 40),
            film("super_broly", 41, 45),
            film("super_hero", 46, 50));

    /** A quest's state in the chain. */
    public enum Status {
        /**
         * An array slot that is missing, out of range or null reads as NOT_STARTED through at().
         * FAILED and ACCEPTED both count as begun but not completed.
         */
        NOT_STARTED, ACCEPTED, FAILED, SUCCESS
    }

    /**
     * What stands between the player and starting a quest: the film's own
     * block, the Lookout's guardian, or a fight only DragonMineZ can hold.
     */
    public enum Block {
        NONE, FILM, GUARDIAN, DMZ, ELSEWHERE
    }

    /** The saga a movie quest runs in: quests 41-45 and 46-50 have sagas of their own. */
    public static String sagaId(int number) {
        // Any number outside 41-50 falls to SAGA, including numbers outside the chain. The two
        // saga ids here must match those in movieSaga.
        return number >= 41 && number <= 45 ? "dmzsparking_s6_broly"
                : number >= 46 && number <= 50 ? "dmzsparking_s7_superhero" : SAGA;
    }

    /** A movie quest's number within its own saga. */
    public static int localId(int number) {
        // Numbers restart at 1 in each split-off saga, for example 43 gives 3 and 48 gives 3. Keep
        // these ranges in step with sagaId.
        return number >= 46 && number <= 50 ? number - 45 : number >= 41 && number <= 45 ? number - 40 : number;
    }

    /** True for any saga the movie chain runs in. */
    public static boolean movieSaga(String id) {
        // This must name exactly the sagas sagaId can return, or quests 41-50 drop out of the
        // movie chain.
        return SAGA.equals(id) || "dmzsparking_s6_broly".equals(id) || "dmzsparking_s7_superhero".equals(id);
    }

    private static Film film(String id, int first, int last) {
        return new Film(id, KEY + id, first, last);
    }

    /** The film a quest falls in, or null for a quest outside the chain. */
    public static Film of(int quest) {
        // The films partition 1-50, so the first film that holds the quest is the only one.
        for (Film film : FILMS) {
            if (film.holds(quest)) {
                return film;
            }
        }
        return null;
    }

    /** The film with the given id, or null. */
    public static Film byId(String id) {
        // A null id matches nothing, because String.equals(null) is false, so the result is null.
        for (Film film : FILMS) {
            if (film.id().equals(id)) {
                return film;
            }
        }
        return null;
    }

    /**
     * The chain's own cursor: the first quest not yet completed, -1 once all
     * fifty are done.
     */
    public static int chainCurrent(Status[] states) {
        // Quest numbers are 1-based. A null array reads as all NOT_STARTED, so the answer is 1. A
        // FAILED or ACCEPTED quest stops the cursor just like an unstarted one.
        for (int quest = 1; quest <= QUESTS; quest++) {
            if (at(states, quest) != Status.SUCCESS) {
                return quest;
            }
        }
        return -1;
    }

    /**
     * The films a player has reached: the one holding the chain's current
     * quest and every film with a quest already begun.
     */
    public static List<Film> known(Status[] states) {
        // Once all fifty are done this is -1, which no film holds. Every film then qualifies only
        // by its begun quests, and all of them have some.
        int current = chainCurrent(states);
        List<Film> out = new ArrayList<>();
        for (Film film : FILMS) {
            boolean met = film.holds(current);
            // The loop stops at the first begun quest, because met ends it.
            for (int q = film.first(); !met && q <= film.last(); q++) {
                met = at(states, q) != Status.NOT_STARTED;
            }
            if (met) {
                out.add(film);
            }
        }
        return out;
    }

    /**
     * The known films, plus, when {@code afterTop} is set, every film outside
     * the movies saga.
     */
    public static List<Film> known(Status[] states, boolean afterTop) {
        List<Film> chain = known(states);
        List<Film> out = new ArrayList<>();
        for (Film film : FILMS) {
            // The result keeps FILMS' story order, so a super film is placed where it falls in the
            // chain, not after the known ones.
            if (chain.contains(film) || (afterTop && superFilm(film))) {
                out.add(film);
            }
        }
        return out;
    }

    /** True for the films whose quests run outside the movies saga. */
    public static boolean superFilm(Film film) {
        // This compares against the literal rather than SAGA. probe checks that the two agree.
        return !"movies_saga".equals(sagaId(film.first()));
    }

    /**
     * Whether the page has anything to say: the first quest is offered, or
     * some quest of the chain has been begun.
     */
    public static boolean pageShows(boolean firstAvailable, Status[] states) {
        if (firstAvailable) {
            return true;
        }
        for (int quest = 1; quest <= QUESTS; quest++) {
            if (at(states, quest) != Status.NOT_STARTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Where a film's own page stands: a completed quest still owed its
     * reward, else the first one not completed, else the film's last quest.
     */
    public static int current(Film film, Status[] states, boolean[] owed) {
        // A reward still owed wins even over an earlier quest that is not completed, so the page
        // stays on the quest that owes it.
        for (int quest = film.first(); quest <= film.last(); quest++) {
            if (at(states, quest) == Status.SUCCESS && flag(owed, quest)) {
                return quest;
            }
        }
        for (int quest = film.first(); quest <= film.last(); quest++) {
            if (at(states, quest) != Status.SUCCESS) {
                return quest;
            }
        }
        // Every quest is completed and none is owed, so the page rests on the film's last quest.
        return film.last();
    }

    /**
     * The film's first quest with a fight, whose figure the film shows; -1
     * where the film has no fight.
     */
    public static int figureQuest(Film film, boolean[] fights) {
        for (int quest = film.first(); quest <= film.last(); quest++) {
            if (flag(fights, quest)) {
                return quest;
            }
        }
        return -1;
    }

    /**
     * The quest whose figure the card shows while its quest is worked on: its
     * own when it carries a fight, else {@link #figureQuest}'s. -1 only for a
     * film with no fight at all.
     */
    public static int stageQuest(Film film, int current, boolean[] fights) {
        // A current quest outside this film never shows its own figure. It falls back to the
        // film's first fight.
        return film.holds(current) && flag(fights, current) ? current : figureQuest(film, fights);
    }

    /** A quest's 1-based place in its film, 0 outside it. */
    public static int position(Film film, int quest) {
        // For example, quest 8 in tree_of_might (7..10) gives 8 - 7 + 1 = 2.
        return film.holds(quest) ? quest - film.first() + 1 : 0;
    }

    /**
     * The quests a film's page enumerates: every one begun so far plus the
     * current one.
     */
    public static List<Integer> knownQuests(Film film, Status[] states, boolean[] owed) {
        List<Integer> out = new ArrayList<>();
        // The current quest is listed even while it is NOT_STARTED. That is how an untouched film
        // still shows its first quest.
        int shown = current(film, states, owed);
        for (int quest = film.first(); quest <= film.last(); quest++) {
            if (quest == shown || at(states, quest) != Status.NOT_STARTED) {
                out.add(quest);
            }
        }
        return out;
    }

    /** The number of quests a film has completed. */
    public static int done(Film film, Status[] states) {
        int n = 0;
        for (int quest = film.first(); quest <= film.last(); quest++) {
            if (at(states, quest) == Status.SUCCESS) {
                n++;
            }
        }
        return n;
    }

    /**
     * Where the card opens: on a known film a reward still waits in, else on
     * the film of the chain's current quest, else on the last known film, or
     * the last film when none is known.
     */
    public static Film opening(Status[] states, boolean[] owed) {
        // Only known films are searched for an owed reward, so an owed flag on a film not yet
        // reached does not move the card.
        List<Film> known = known(states);
        for (Film film : known) {
            for (int quest = film.first(); quest <= film.last(); quest++) {
                if (at(states, quest) == Status.SUCCESS && flag(owed, quest)) {
                    return film;
                }
            }
        }
        // This is null only when the whole chain is completed, since of(-1) is null.
        Film chain = of(chainCurrent(states));
        if (chain != null) {
            return chain;
        }
        // Once everything is done, every film is known, so the card opens on the last of them.
        return known.isEmpty() ? FILMS.get(FILMS.size() - 1) : known.get(known.size() - 1);
    }

    /**
     * What stands between the player and starting, the earlier check first:
     * the film's own block, a guardian that is not at the Lookout, a fight
     * DragonMineZ cannot start.
     */
    public static Block startBlock(boolean answered, boolean dynamic, String filmBlock, boolean needsGuardian,
            String guardian, boolean dmzStartable) {
        // A null or empty film block means the film does not block. Any other text blocks first,
        // before the guardian and DragonMineZ are asked.
        if (filmBlock != null && !filmBlock.isEmpty()) {
            return Block.FILM;
        }
        // The guardian only matters before an answer has come, or when the world is dynamic. A
        // null or unknown guardian code is not "present" and blocks.
        if (needsGuardian && !GUARDIAN_PRESENT.equals(guardian) && (!answered || dynamic)) {
            return Block.GUARDIAN;
        }
        return dmzStartable ? Block.NONE : Block.DMZ;
    }

    private static Status at(Status[] states, int quest) {
        int i = quest - 1;
        // Quest 0, a quest past the array, a null array and a null slot all read as NOT_STARTED.
        // Callers may pass short or null arrays.
        return states != null && i >= 0 && i < states.length && states[i] != null ? states[i] : Status.NOT_STARTED;
    }

    private static boolean flag(boolean[] flags, int quest) {
        int i = quest - 1;
        // Out of range or null reads as false, so a missing owed or fights array means nothing is
        // owed and there is no fight.
        return flags != null && i >= 0 && i < flags.length && flags[i];
    }

    /** Checks the constants, the film table and the chain rules, returning what is wrong. */
    public static String probe() {
        // Problems are joined with "; ", and the result is an empty string when every check
        // passes.
        List<String> out = new ArrayList<>();
        if (!SAGA.equals("movies_saga")) {
            out.add("saga " + SAGA + " is not FilmGate's movies_saga");
        }
        if (!GUARDIAN_PRESENT.equals(LookoutGuardian.State.PRESENT.code())) {
            out.add("guardian code " + GUARDIAN_PRESENT + " is not LookoutGuardian's");
        }

        if (FILMS.size() != 15) {
            out.add(FILMS.size() + " films instead of 15");
        }
        int next = 1;
        Set<String> ids = new HashSet<>();
        Set<String> keys = new HashSet<>();
        for (Film film : FILMS) {
            // Each film must start right after the previous one ends. next follows the film's own
            // last quest even when that film is out of line, so one gap is reported once.
            if (film.first() != next || film.last() < film.first()) {
                out.add("film " + film.id() + " holds " + film.first() + ".." + film.last() + ", the chain goes on at " + next);
            }
            next = film.last() + 1;
            // Keys are derived from ids, so a duplicate id also means a duplicate language key.
            if (!ids.add(film.id()) || !keys.add(film.key())) {
                out.add("film " + film.id() + " twice");
            }
        }
        if (next - 1 != QUESTS) {
            out.add("the films end at quest " + (next - 1) + ", the chain at " + QUESTS);
        }
        for (int quest = 1; quest <= QUESTS; quest++) {
            if (of(quest) == null) {
                out.add("quest " + quest + " has no film");
            }
        }
        // 0 and QUESTS + 1 are the first numbers outside the chain on either side.
        if (of(0) != null || of(QUESTS + 1) != null) {
            out.add("a film holds a quest outside the chain");
        }

        // The player's state across the chain: nothing begun, partway,
        // a quest taken out of order, and the chain fully done.
        Film deadZone = FILMS.get(0);
        Film strongest = FILMS.get(1);
        Film superHero = FILMS.get(FILMS.size() - 1);
        if (!"dead_zone".equals(deadZone.id()) || of(1) != deadZone) {
            out.add("quest 1 is not Dead Zone's");
        }

        Status[] fresh = through(0);
        if (!pageShows(true, fresh)) {
            out.add("nothing begun, quest 1 offered: the page stays hidden");
        }
        if (pageShows(false, fresh)) {
            out.add("nothing begun, quest 1 not offered: the page shows");
        }
        expectFilms(out, "nothing begun", known(fresh), List.of("dead_zone"));
        if (opening(fresh, null) != deadZone || current(deadZone, fresh, null) != 1 || position(deadZone, 1) != 1) {
            out.add("nothing begun: the card does not open on Dead Zone, quest 1 of 3");
        }

        // Dead Zone done: the card moves on to the next film.
        Status[] afterDeadZone = through(3);
        expectFilms(out, "Dead Zone done", known(afterDeadZone), List.of("dead_zone", "worlds_strongest"));
        if (opening(afterDeadZone, null) != strongest || current(strongest, afterDeadZone, null) != 4) {
            out.add("Dead Zone done: the card does not open on The World's Strongest, quest 4");
        }
        if (done(deadZone, afterDeadZone) != 3 || current(deadZone, afterDeadZone, null) != 3) {
            out.add("Dead Zone done: it does not read 3 of 3 on its last quest");
        }
        // A reward still owed keeps the card on the film that owes it.
        boolean[] owed = new boolean[QUESTS];
        // Index 2 is quest 3, because slot = quest - 1.
        owed[2] = true;
        if (current(deadZone, afterDeadZone, owed) != 3 || opening(afterDeadZone, owed) != deadZone) {
            out.add("a reward owed for quest 3: the card does not open on it");
        }

        // A quest taken out of order makes its film known.
        Status[] odd = through(0);
        // Index 4 is quest 5, which sits in worlds_strongest (4..6).
        odd[4] = Status.ACCEPTED;
        expectFilms(out, "quest 5 taken out of order", known(odd), List.of("dead_zone", "worlds_strongest"));

        // A failure keeps the current quest on its film, to take again.
        Status[] failed = through(1);
        // Quest 1 is done and quest 2 failed, so the cursor stays on 2.
        failed[1] = Status.FAILED;
        expectFilms(out, "quest 2 failed", known(failed), List.of("dead_zone"));
        if (current(deadZone, failed, null) != 2) {
            out.add("quest 2 failed: the card does not show it to start again");
        }

        // Only reached quests are named by number on the page.
        if (!knownQuests(deadZone, fresh, null).equals(List.of(1))
                || !knownQuests(deadZone, afterDeadZone, null).equals(List.of(1, 2, 3))
                || !knownQuests(strongest, afterDeadZone, null).equals(List.of(4))
                || !knownQuests(deadZone, failed, null).equals(List.of(1, 2))
                || !knownQuests(strongest, odd, null).equals(List.of(4, 5))) {
            out.add("film list: the known quests are not what was lived plus the current one");
        }

        // Everything done: the last film's page opens on its last quest.
        Status[] all = through(QUESTS);
        if (known(all).size() != FILMS.size() || chainCurrent(all) != -1
                || opening(all, null) != superHero || current(superHero, all, null) != QUESTS) {
            out.add("everything done: not every film known, or the card not on the last quest");
        }

        // The figure a film's fight opens with, and the one its card shows
        // while a quest is worked on; a film without a fight names none.
        boolean[] fights = new boolean[QUESTS];
        fights[1] = true; // quest 2
        fights[2] = true; // quest 3
        if (figureQuest(deadZone, fights) != 2 || stageQuest(deadZone, 1, fights) != 2
                || stageQuest(deadZone, 3, fights) != 3) {
            out.add("figure: Dead Zone does not show Garlic Jr. of quest 2 on quest 1, or not quest 3's own enemy on quest 3");
        }
        if (figureQuest(deadZone, new boolean[QUESTS]) != -1 || stageQuest(deadZone, 1, new boolean[QUESTS]) != -1) {
            out.add("figure: a film without a fight still names one");
        }

        // The start checks in the order a player meets them: the film's own
        // block, then the guardian, and only then DragonMineZ's refusal.
        record StartCase(String name, boolean answered, boolean dynamic, String filmBlock,
                boolean needsGuardian, String guardian, boolean startable, Block expected) {
        }
        StartCase[] starts = {
                new StartCase("story fight beside everything else", true, true, "story_fight", true, "no_lookout", false, Block.FILM),
                new StartCase("no answer yet, quest 1", false, false, "", true, "", true, Block.GUARDIAN),
                new StartCase("no lookout in this world", true, true, "", true, "no_lookout", true, Block.GUARDIAN),
                new StartCase("any answer but present", true, true, "", true, "unknown", true, Block.GUARDIAN),
                new StartCase("guardian there, DragonMineZ says no", true, true, "", true, "present", false, Block.DMZ),
                new StartCase("guardian there, all clear", true, true, "", true, "present", true, Block.NONE),
                new StartCase("classic world sends no guardian", true, false, "", true, "", true, Block.NONE),
                new StartCase("no talk to the guardian", true, true, "", false, "", true, Block.NONE),
                new StartCase("a fight quest DragonMineZ refuses", true, true, "", false, "", false, Block.DMZ),
        };
        for (StartCase c : starts) {
            Block got = startBlock(c.answered(), c.dynamic(), c.filmBlock(), c.needsGuardian(), c.guardian(), c.startable());
            if (got != c.expected()) {
                out.add("start, " + c.name() + ": " + got + " instead of " + c.expected());
            }
        }
        return String.join("; ", out);
    }

    private static Status[] through(int n) {
        Status[] states = new Status[QUESTS];
        for (int i = 0; i < QUESTS; i++) {
            // The first n quests are completed and the rest are not started. For example,
            // through(3) completes all of Dead Zone.
            states[i] = i < n ? Status.SUCCESS : Status.NOT_STARTED;
        }
        return states;
    }

    private static void expectFilms(List<String> out, String name, List<Film> got, List<String> expected) {
        List<String> ids = new ArrayList<>();
        for (Film film : got) {
            ids.add(film.id());
        }
        // Order matters here, because known() must keep story order.
        if (!ids.equals(expected)) {
            out.add(name + ": known " + ids + " instead of " + expected);
        }
    }
}
