package com.nornelio.dmzsparking.companion;

import com.nornelio.dmzsparking.fighter.FighterConfig;
import com.nornelio.dmzsparking.living.Growth;

import java.util.List;
import java.util.Set;

/**
 * Der Satz, nach dem sich die Begleiter richten: wer folgen darf, was sie
 * wert sind und wer das Scouter sehen kann. Rein - was hier berechnet wird,
 * liest keinen Welt-Stand.
 */
public final class CompanionRules
{
	/** Ab dieser Luecke geht er nach. */
	public static final double FOLLOW_FROM = 8.0;

	/** Bis hierher reicht es. */
	public static final double FOLLOW_STOP = 4.0;

	/** Gangtempo. */
	public static final double FOLLOW_SPEED = 1.2;

	/** Ab dieser Entfernung rennen sie, mit diesem Tempo. */
	public static final double SPRINT_SPEED = 1.7;
	public static final double SPRINT_FROM = 16.0;

	/** Hinter dieser Luecke holen wir sie heran. */
	public static final double CATCH_UP = 48.0;

	public static final double PARTY_GUARD = 16.0;

	/** Abklingzeit fuer Ki, in Ticks. */
	public static final int KI_COOLDOWN = 120;

	/** Nach so langer Zeit steht es nach einem K.o. wieder auf. */
	public static final long KNOCKOUT_TICKS = 5 * 60 * 20;

	/**
	 * 20 * 60 * 20 = 24000 ticks, twenty minutes at twenty ticks a second.
	 */
	public static final long NEWCOMER_TICKS = 20 * 60 * 20L;

	/**
	 * 60 * 20 = 1200 ticks, one minute.
	 */
	public static final long LOST_TICKS = 60 * 20L;

	/** Wie lang eine Ruhe dauert. */
	public static final int REST_TICKS = 10 * 20;

	public static final int EVERY = 40;

	/**
	 * 12000 ticks is ten minutes at twenty ticks a second.
	 */
	public static final long WIN_KEEP = 12000L;

	public static final double REACH = 6.0;

	/** Anteil an der Kraft des Besitzers, mit dem ein Begleiter beginnt, und
	 *  der voreingestellte Deckel. */
	public static final double START_SHARE = 0.25;
	/**
	 * cap() takes its share from FighterConfig.capShare(), not from this constant.
	 */
	public static final double CAP_SHARE = 0.5;

	/** Welten, in denen kein Begleiter einen Koerper bekommt. */
	public static final Set<String> NO_BODY_WORLDS = Set.of(
		"dmzsparking:space", "dmzsparking:ship_interiors",
		"dragonminez:otherworld", "dmzsparking:namek_origin",
		"dmzsparking:universal_arena",
		"dmzsparking:null_realm",
		"dmzsparking:zeno_expo",
		"dmzsparking:zeno_palace");

	private CompanionRules() {}

	/** Was ein Angreifer fuer ein Wesen ist. */
	public enum Kind
	{
		PLAYER,
		COMPANION,
		MASTER,
		QUEST_NPC,
		RESIDENT,
		PROTECTED,
		CLASSIC_CAST,
		OWNED_ANIMAL,
		VILLAGER,
		OTHER
	}

	/** Was wir vom Angreifer wissen. */
	public record Seen(
		Kind kind,
		boolean questMarked,
		boolean raid,
		boolean boss,
		boolean story,
		boolean bound,
		boolean why,
		boolean inBout,
		boolean ownerInScene,
		boolean ownerInArena,
		boolean joins)
	{}

	/** Darf der Begleiter dieses Ziel angreifen?
	 *  <p>
	 *  In einem Zweikampf nur Spieler. Steht der Besitzer in einer Szene
	 *  oder Arena, niemanden. Sonst nur andere Wesen, die nicht gebunden
	 *  sind, und nur mit Grund - Quest-, Raid-, Boss- und Geschichtsgegner
	 *  dazu nur, wo der Begleiter mitmachen darf.
	 */
	public static boolean mayTarget(Seen s)
	{
		// A bout comes before every other check. Only players are fair targets there, even while
		// the owner is in a scene.
		if (s.inBout()) return s.kind() == Kind.PLAYER;

		if (s.ownerInScene() || s.ownerInArena()) return false;

		// Every named kind, companions and villagers included, is off limits outside a bout.
		if (s.kind() != Kind.OTHER) return false;

		if (s.bound()) return false;
		// An ordinary foe only needs a reason; the joins flag does not matter.
		if (!s.questMarked() && !s.raid() && !s.boss() && !s.story()) return s.why();

		// Quest, raid, boss and story foes need both a reason and permission to join.
		return s.why() && s.joins();
	}

	/** May the companion have a body in this world now? */
	public static boolean bodyAllowed(String world, boolean ownerLives, boolean ownerGhost,
		boolean ownerFar, boolean ownerInPrologue, boolean ownerInArena)
	{
		// A null world never allows a body.
		return ownerLives && !ownerGhost && !ownerFar && !ownerInPrologue && !ownerInArena
			&& world != null && !NO_BODY_WORLDS.contains(world);
	}

	/** Must we take it up by the collar for it not to be left behind? */
	public static boolean mustCatchUp(boolean sameWorld, double distanceSq)
	{
		// Another world always means catching up. Otherwise the squared distance must exceed 48 *
		// 48 = 2304.
		return !sameWorld || distanceSq > CATCH_UP * CATCH_UP;
	}

	/** At what power a new companion begins, by the owner's power. */
	public static long startPower(long owner)
	{
		// Truncates toward zero, then holds at least 1: an owner at 1000 gives 250, an owner at 3
		// gives 1, a negative owner gives 1.
		return Math.max(1, (long) (Math.max(0, owner) * START_SHARE));
	}

	/** The most a companion may reach, by the owner's power. */
	public static long cap(long owner)
	{
		return Math.max(1, (long) (Math.max(0, owner) * FighterConfig.capShare()));
	}

	/** Growth over the given minutes, doubled in a bout. */
	public static long grow(long value, long cap, int minutes, boolean bout)
	{
		return Growth.step(value, cap, minutes, bout ? 2 : 1, 1000);
	}

	/** The power shown: never above the cap the owner's power sets. */
	public static long shown(long own, long owner)
	{
		// The shown power stays between 1 and cap(owner); own power below 1 shows as 1.
		return Math.max(1, Math.min(own, cap(owner)));
	}

	/** The crew is full. */
	public static boolean full(int held, int most)
	{
		// A limit of zero or below counts as 1, so one held companion already fills the crew.
		return held >= Math.max(1, most);
	}

	/** Who gets the order - and where there is none to give, why. "which" means
	 *  there are several, and we have not told them apart. */
	static Companions.Chosen chosen(List<String> mine, String asked)
	{
		// An empty list answers "none" even if a name was asked for.
		if (mine.isEmpty()) return new Companions.Chosen(null, "none");
		// A null or empty name picks the only companion. A given name must be in the list exactly.
		if (asked != null && !asked.isEmpty())
			return mine.contains(asked) ? new Companions.Chosen(asked, null)
				: new Companions.Chosen(null, "not_yours");
		return mine.size() == 1 ? new Companions.Chosen(mine.get(0), null)
			: new Companions.Chosen(null, "which");
	}

	/** Der Winkel, um den ein Begleiter auf seinem Platz aufgefaechert steht:
	 *  abwechselnd zur einen und zur anderen Seite, je Paar 30 Grad weiter. */
	public static float fan(int slot)
	{
		// Slot 0 stands at 0 degrees, 1 at +30, 2 at -30, 3 at +60 and 4 at -60.
		int rank = (slot + 1) / 2;
		return (slot % 2 == 1 ? 1 : -1) * 30f * rank;
	}
}
