package com.nornelio.dmzsparking.story;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.storage.StorageManager;
import com.nornelio.dmzsparking.galaxy.Classification;
import com.nornelio.dmzsparking.galaxy.PrologueState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * The shared-scene pause: why the story has to wait for a player, or null when it may
 * go on.
 *
 * <p>The gates run in this order: load pending, unreadable data, no character, not
 * yet classified, and the identity gate - while the classification records, a NEW
 * story record beside a BESTAND classification. Outside recording that pair is not a
 * gate. {@link #story} uses the same order without the character gate.</p>
 */
public final class ParticipantPause {
	private ParticipantPause() {}

	public static final String LOADING = "DragonMineZ is still loading this character";
	public static final String UNREADABLE = "DragonMineZ' character data cannot be read";
	public static final String NO_CHARACTER = "no character";
	public static final String IDENTITY = "the story record and the classification disagree about this character";

	/** The facts behind the rule, already read. */
	private record Facts(boolean pending, boolean readable, boolean created, String unknown) {}

	/** A story gate as the self-test judges it: why to wait for the given facts, or null. */
	@FunctionalInterface
	interface StoryGate {
		String why(boolean loadPending, boolean readable, String unknown, String storyGate);
	}

	private static Facts facts(ServerPlayer player) {
		boolean pending;
		try {
			pending = StorageManager.isLoadPending(player);
		} catch (Throwable notThere) {
			pending = true; // cannot ask = do not act (fails closed)
		}
		StatsData data = null;
		try {
			data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		} catch (Throwable ignored) {
			// unreadable
		}
		// A stats object without a status counts as unreadable.
		boolean readable = data != null && data.getStatus() != null;
		boolean created = readable && data.getStatus().isHasCreatedCharacter();
		// Only while the classification records does an unsettled classification hold anything.
		String unknown = null;
		if (Classification.records()) {
			Classification.View seen = Classification.peek(player);
			if (seen.verdict() == Classification.Verdict.UNKNOWN) {
				// Falls back to "UNKNOWN" when the classification gives no reason.
				unknown = seen.reason() == null ? "UNKNOWN" : seen.reason().name();
			}
		}
		return new Facts(pending, readable, created, unknown);
	}

	/** Why to wait, or null when the player may receive story. */
	public static String of(ServerPlayer player) {
		if (player == null) return "absent";
		Facts f = facts(player);
		// The story gate is read even when an earlier gate already decides.
		return rule(f.pending(), f.readable(), f.created(), f.unknown(), storyGatePause(player));
	}

	/** The pause that stands over story writes: like {@link #of}, without the character gate. */
	public static String story(ServerPlayer player) {
		if (player == null) return "absent";
		Facts f = facts(player);
		return storyRule(f.pending(), f.readable(), f.unknown(), storyGatePause(player));
	}

	/** The recording-gated story half of the live facts (see {@link #story}). */
	static String storyGatePause(ServerPlayer player) {
		if (!Classification.records()) return null; // a signal, not a gate
		// Recording was checked just above, so true is passed here.
		return identityRule(true, Classification.peek(player).verdict(),
				StoryProgress.stored(PrologueState.record(player)));
	}

	/**
	 * The identity gate itself: while recording, a NEW story record next to a BESTAND
	 * classification refuses every story write. Outside recording it holds nothing.
	 */
	public static String identityRule(boolean records, Classification.Verdict verdict,
									  StoryProgress.Start storedStart) {
		if (!records) return null;
		// Every other pairing, including TEST and PENDING records, passes.
		if (storedStart == StoryProgress.Start.NEW && verdict == Classification.Verdict.BESTAND) {
			return IDENTITY + " (story record NEW, classification BESTAND)";
		}
		return null;
	}

	/** The gate itself: why-not, or null. One place, one order. */
	public static String rule(boolean loadPending, boolean readable, boolean created,
							  String classificationUnknown, String storyGate) {
		if (loadPending) return LOADING;
		if (!readable) return UNREADABLE;
		if (!created) return NO_CHARACTER;
		// The only gate that returns built text rather than one of the constants.
		if (classificationUnknown != null) return "not classified yet (" + classificationUnknown + ")";
		return storyGate;
	}

	/** The rule with the character gate taken out; story writes stand this one. */
	public static String storyRule(boolean loadPending, boolean readable,
								   String classificationUnknown, String storyGate) {
		if (loadPending) return LOADING;
		if (!readable) return UNREADABLE;
		if (classificationUnknown != null) return "not classified yet (" + classificationUnknown + ")";
		return storyGate;
	}

	/** One line for the operator's status view. */
	public static String statusLine(String pause) {
		return "paused - " + pause + "; nothing moves and nothing is lost, the story goes on by itself once it is clear";
	}

	// --- self-test ---

	public static List<String> check() {
		// The live story rule has to pass the same judge that the broken gates below must fail.
		List<String> complaints = new ArrayList<>(judgeStory(ParticipantPause::storyRule));
		// The rule itself, in order.
		if (rule(true, true, true, null, null) != LOADING
				|| rule(false, false, false, null, null) != UNREADABLE
				|| rule(false, true, false, null, null) != NO_CHARACTER
				|| rule(false, true, true, "WAITING_FOR_DMZ", null) == null
				|| rule(false, true, true, null, "x") == null
				|| rule(false, true, true, null, null) != null) {
			complaints.add("the shared-scene pause does not read load, data, character, classification"
					+ " and story gate in that order");
		}
		// The identity gate: decisive only while recording, beside BESTAND only.
		String disagree = identityRule(true, Classification.Verdict.BESTAND, StoryProgress.Start.NEW);
		if (disagree == null
				|| identityRule(false, Classification.Verdict.BESTAND, StoryProgress.Start.NEW) != null
				|| identityRule(true, Classification.Verdict.NEW, StoryProgress.Start.NEW) != null
				|| identityRule(true, Classification.Verdict.BESTAND, StoryProgress.Start.BESTAND) != null
				|| identityRule(true, Classification.Verdict.BESTAND, StoryProgress.Start.TEST) != null
				|| identityRule(true, Classification.Verdict.BESTAND, StoryProgress.Start.PENDING) != null) {
			complaints.add("the identity gate does not hold exactly a NEW story record under a BESTAND"
					+ " classification while recording");
		}
		// Only meaningful in a build where the classification does not record; otherwise this
		// check is skipped.
		if (!Classification.records()
				&& identityRule(Classification.records(), Classification.Verdict.BESTAND,
				StoryProgress.Start.NEW) != null) {
			complaints.add("the identity gate asks the classification although it does not record"
					+ " in this build");
		}
		// Gates broken on purpose must be caught by the judge.
		StoryGate ignoresLoad = (pending, readable, unknown, gate) -> storyRule(false, readable, unknown, gate);
		StoryGate holdsNoCharacter = (pending, readable, unknown, gate) ->
				(!pending && readable)
						? (unknown != null ? unknown : (gate != null ? gate : NO_CHARACTER))
						: LOADING;
		StoryGate dropsGate = (pending, readable, unknown, gate) -> storyRule(pending, readable, unknown, null);
		if (judgeStory(ignoresLoad).isEmpty() || judgeStory(holdsNoCharacter).isEmpty()
				|| judgeStory(dropsGate).isEmpty()) {
			complaints.add("the check does not catch a story gate that ignores the load, holds every"
					+ " player, or drops the identity gate");
		}
		// The operator-facing line speaks the pause.
		if (statusLine(LOADING).isBlank() || !statusLine(LOADING).contains(LOADING)) {
			complaints.add("a paused story says nothing about why");
		}
		return complaints;
	}

	/**
	 * Judge one story gate across the facets; empty means it stays open only for a
	 * loaded, readable, clear character.
	 */
	static List<String> judgeStory(StoryGate gate) {
		List<String> out = new ArrayList<>();
		// Each case changes one fact from a clear character, so each complaint points at one gate.
		if (gate.why(true, true, null, null) == null)
			out.add("the story acts while DragonMineZ still loads the character");
		if (gate.why(false, false, null, null) == null)
			out.add("the story acts on unreadable character data");
		if (gate.why(false, true, "WAITING_FOR_DMZ", null) == null)
			out.add("the story acts for a character the classification cannot tell yet");
		if (gate.why(false, true, null, IDENTITY) == null)
			out.add("the story acts while the record and the classification disagree");
		if (gate.why(false, true, null, null) != null)
			out.add("the story is held for a loaded, readable, clear character");
		return out;
	}
}
