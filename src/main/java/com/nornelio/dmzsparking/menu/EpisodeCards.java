package com.nornelio.dmzsparking.menu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * One reading per saga a party has actually begun — never the whole story.
 *
 * Pages through the episodes a party has reached, saga by saga, in the order the sagas are given.
 */
public final class EpisodeCards {

	/** One saga: its id and every quest key it has, in order. */
	public record SagaKeys(String sagaId, List<String> keys) {
	}

	/** One episode a party may page to: a quest it has actually reached. */
	public record Episode(String key, String sagaId, int number, int total) {
	}

	private EpisodeCards() {
	}

	/**
	 * Every episode the party has completed or is currently on, in the order the sagas and their
	 * keys are given, each key once. A current quest that no saga lists is added at the end, under
	 * the saga id its key names before the colon.
	 */
	public static List<Episode> known(List<SagaKeys> sagas, Predicate<String> completed, String currentQuestKey) {
		// A null current quest is treated like "", meaning no current place. Nothing is then
		// appended at the end.
		String key = currentQuestKey == null ? "" : currentQuestKey;
		List<Episode> result = new ArrayList<>();
		Set<String> added = new HashSet<>();

		for (SagaKeys saga : sagas) {
			List<String> keys = saga.keys() == null ? List.of() : saga.keys();
			for (int i = 0; i < keys.size(); i++) {
				String k = keys.get(i);
				if (k == null || k.isEmpty()) continue;

				// Only reached quests, and a key listed more than once is kept at its first place.
				if (!k.equals(key) && !completed.test(k)) continue;
				// The number is the 1-based position in the saga's key list and total is the list
				// size, counting skipped null or empty keys too. For example, the fifth of eight
				// keys gives 5/8. A key repeated in a later saga keeps the first saga's numbering.
				if (added.add(k)) result.add(new Episode(k, saga.sagaId(), i + 1, keys.size()));
			}
		}

		// Defensive: never drop the place the party actually stands.
		if (!key.isEmpty() && !added.contains(key)) result.add(new Episode(key, sagaIdOf(key), 1, 1));
		return result;
	}

	/** Where in {@code known} a given quest sits, or -1 when it is not there at all. */
	public static int indexOf(List<Episode> known, String questKey) {
		if (questKey == null || questKey.isEmpty()) return -1;
		for (int i = 0; i < known.size(); i++) {
			// known() lists each key once, so the first match is the only one.
			if (known.get(i).key().equals(questKey)) return i;
		}
		return -1;
	}

	/**
	 * Where the highlight opens: the party's own current place when it is known, otherwise the last
	 * known episode (-1 when there is none).
	 */
	public static int opening(List<Episode> known, String current) {
		int current_found = indexOf(known, current);
		// When the current quest is not listed, this falls back to the last entry. An empty list
		// gives 0 - 1 = -1.
		return current_found >= 0 ? current_found : known.size() - 1;
	}

	/** The episode before {@code index}, or -1 at (or outside) the very first known one. */
	public static int previous(List<Episode> known, int index) {
		return index > 0 && index < known.size() ? index - 1 : -1;
	}

	/** The episode after {@code index}, or -1 at (or outside) the very last known one. */
	public static int next(List<Episode> known, int index) {
		return index >= 0 && index + 1 < known.size() ? index + 1 : -1;
	}

	/** The saga id of the episode at {@code index}, or "" outside the list. */
	public static String heading(List<Episode> known, int index) {
		if (index < 0 || index >= known.size()) return "";
		return known.get(index).sagaId();
	}

	/** Whether the pointed-at episode is the party's own CURRENT QUEST and not yet completed. */
	public static boolean actionable(Episode pointed, Predicate<String> completed, String currentQuestKey) {
		// This does not consult the known list, so it also works for an episode appended outside
		// every saga.
		return pointed != null
				&& currentQuestKey != null
				&& !currentQuestKey.isEmpty()
				&& pointed.key().equals(currentQuestKey)
				&& !completed.test(pointed.key());
	}

	private static String sagaIdOf(String questKey) {
		int colon = questKey.indexOf(':');
		// No colon, or a colon at the very start, yields "". For example, "dball_saga:3" gives
		// "dball_saga".
		return colon <= 0 ? "" : questKey.substring(0, colon);
	}

	// --------------------------------------------------------------------------------------------

	/** All the pure rules in this file run against hand-built stories. Returns any failure; "" = pass. */
	public static String probe() {
		List<String> failures = new ArrayList<>();
		try {
			// A throw stops the remaining cases. It is reported as one failure instead of
			// propagating.
			cases(failures);
		} catch (RuntimeException thrown) {
			failures.add("threw " + thrown);
		}
		return String.join("; ", failures);
	}

	private static void cases(List<String> failures) {
		SagaKeys saiyan = saga("saiyan_saga", 8);
		SagaKeys frieza = saga("frieza_saga", 5);
		SagaKeys android = saga("android_saga", 3);
		List<SagaKeys> story = List.of(saiyan, frieza, android);

		// First saga: four completed, the fifth current.
		Set<String> five_in = keys("saiyan_saga", 4);
		String on_the_fifth = "saiyan_saga:5";
		// Saiyan keys 1 to 4 are completed and 5 is current, so five entries are listed and 6 to 8
		// are not.
		List<Episode> first_saga = known(story, five_in::contains, on_the_fifth);
		expect(failures, "first saga: known", keysOf(first_saga),
				List.of("saiyan_saga:1", "saiyan_saga:2", "saiyan_saga:3", "saiyan_saga:4", "saiyan_saga:5"));
		int visible = opening(first_saga, on_the_fifth);
		expect(failures, "first saga: opens at", visible, 4);
		// The index is checked first so that a wrong opening is recorded as a failure instead of
		// throwing.
		expect(failures, "first saga: episode",
				visible >= 0 ? first_saga.get(visible).number() + "/" + first_saga.get(visible).total() : "none", "5/8");
		expect(failures, "first saga: heading", heading(first_saga, visible), "saiyan_saga");
		expect(failures, "first saga: '<' from the current", previous(first_saga, visible), 3);
		expect(failures, "first saga: '>' from the current", next(first_saga, visible), -1);
		expect(failures, "first saga: action",
				actionable(first_saga.get(4), five_in::contains, on_the_fifth) + ","
						+ actionable(first_saga.get(0), five_in::contains, on_the_fifth),
				"true,false");

		// No episode of a saga not yet begun is listed.
		for (Episode e : first_saga) {
			if (!e.sagaId().equals(saiyan.sagaId())) failures.add("first saga: " + e.key() + " of a saga not begun is known");
		}

		// Second saga begun: both listed, in the given order, never interleaved.
		Set<String> saiyan_through = keys("saiyan_saga", 8);
		Set<String> frieza_first_two = new HashSet<>(saiyan_through);
		frieza_first_two.addAll(keys("frieza_saga", 2));
		String on_frieza_three = "frieza_saga:3";
		List<Episode> two_sagas = known(story, frieza_first_two::contains, on_frieza_three);
		// Eight saiyan keys, plus frieza 1 and 2 completed, plus frieza 3 current, gives 11.
		expect(failures, "two sagas: count", two_sagas.size(), 8 + 3);
		int frieza_visible = opening(two_sagas, on_frieza_three);
		// Frieza 3 sits after the eight saiyan entries and frieza 1 and 2, so at index 10.
		expect(failures, "two sagas: opens at", frieza_visible, 8 + 2);
		expect(failures, "two sagas: heading", heading(two_sagas, frieza_visible), "frieza_saga");

		// The arrows cross the saga boundary itself rather than stopping at the start of each.
		expect(failures, "two sagas: '<' across the saga border", previous(two_sagas, 8) + " " + heading(two_sagas, previous(two_sagas, 8)), "7 saiyan_saga");
		expect(failures, "two sagas: '>' across the saga border", next(two_sagas, 7) + " " + heading(two_sagas, next(two_sagas, 7)), "8 frieza_saga");
		expect(failures, "two sagas: last of the first",
				two_sagas.size() == 11 ? two_sagas.get(7).number() + "/" + two_sagas.get(7).total() : "none", "8/8");

		// The order is the one the sagas are given in, not the ids' alphabetical one.
		expect(failures, "two sagas: order", heading(two_sagas, 0) + " " + heading(two_sagas, 10), "saiyan_saga frieza_saga");

		// A saga handed in twice still lists every episode once.
		expect(failures, "two sagas: a saga handed in twice",
				known(List.of(saiyan, frieza, saiyan), frieza_first_two::contains, on_frieza_three).size(), 8 + 3);

		// The ends: nothing before the first, nothing after the last.
		expect(failures, "ends: '<' at the first", previous(two_sagas, 0), -1);
		expect(failures, "ends: '>' at the last", next(two_sagas, two_sagas.size() - 1), -1);
		expect(failures, "ends: '>' at the first", next(two_sagas, 0), 1);
		expect(failures, "ends: out of range", previous(two_sagas, -1) + "," + next(two_sagas, -1) + "," + previous(two_sagas, 99) + "," + next(two_sagas, 99), "-1,-1,-1,-1");

		// Nothing answered, nothing begun.
		List<Episode> nothing = known(story, key -> false, "");
		expect(failures, "nothing known: count", nothing.size(), 0);
		expect(failures, "nothing known: opens at", opening(nothing, ""), -1);
		expect(failures, "nothing known: heading", heading(nothing, -1), "");
		expect(failures, "nothing known: arrows", previous(nothing, -1) + "," + next(nothing, -1), "-1,-1");
		expect(failures, "nothing known: action", actionable(null, key -> false, ""), false);

		// The story itself over: every quest completed, nothing current - it opens at the last one.
		Set<String> whole = keys("saiyan_saga", 8);
		whole.addAll(keys("frieza_saga", 5));
		whole.addAll(keys("android_saga", 3));
		List<Episode> complete = known(story, whole::contains, "");
		// 8 + 5 + 3 = 16 entries with nothing current, so the opening falls back to index 15.
		expect(failures, "story over: opens at", opening(complete, ""), 15);
		// The size check guards get(15) from throwing when the count is wrong.
		expect(failures, "story over: action", complete.size() == 16 && actionable(complete.get(15), whole::contains, ""), false);

		// A current quest that is already completed is not actionable.
		Set<String> just_finished = keys("saiyan_saga", 5);
		List<Episode> answered_fully = known(story, just_finished::contains, on_the_fifth);
		expect(failures, "finished current: action",
				actionable(answered_fully.get(opening(answered_fully, on_the_fifth)), just_finished::contains, on_the_fifth),
				false);

		// A current quest outside the given sagas is still listed, after the known ones, under the
		// saga its key names.
		List<Episode> outside = known(story, five_in::contains, "dball_saga:3");
		int outside_visible = opening(outside, "dball_saga:3");
		// Saiyan 1 to 4 fill indices 0 to 3, so the appended outside quest lands at 4.
		expect(failures, "outside the order: opens at", outside_visible, 4);
		expect(failures, "outside the order: episode", outside_visible >= 0 ? outside.get(outside_visible) : null,
				new Episode("dball_saga:3", "dball_saga", 1, 1));
	}

	private static SagaKeys saga(String id, int quests) {
		List<String> keys = new ArrayList<>();
		for (int i = 1; i <= quests; i++) {
			keys.add(id + ":" + i);
		}
		return new SagaKeys(id, keys);
	}

	/** The quest keys of a saga the party has answered the first {@code answered} of. */
	private static Set<String> keys(String sagaId, int answered) {
		// This returns a mutable set, so callers can add further sagas' keys to it.
		return new HashSet<>(saga(sagaId, answered).keys());
	}

	private static List<String> keysOf(List<Episode> episodes) {
		return episodes.stream().map(Episode::key).toList();
	}

	private static void expect(List<String> failures, String what, Object actual, Object expected) {
		if (!Objects.equals(actual, expected)) failures.add(what + ": " + actual + ", expected " + expected);
	}
}
