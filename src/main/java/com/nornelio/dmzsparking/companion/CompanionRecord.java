package com.nornelio.dmzsparking.companion;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * What is kept about a companion: whose it is, how it goes along, which body
 * is its own, where it waits, and when it rises again after a knock-out.
 */
public record CompanionRecord(
	UUID owner,
	CompanionRecord.Mode mode,
	int generation,
	UUID body,
	/** Not before its active time reaches this does it rise again - counted
	 *  in its own active ticks, not in world time. */
	long knockedOutUntil,
	CompanionRecord.Spot waitAt,
	/** When it was recruited. */
	long since,
	/** How long it has been played, in ticks. */
	long active,
	/** The school place it came from, if any. */
	String schoolPlace)
{
	/** How it goes along: following, waiting at a spot, at home, or away
	 *  without a body. */
	public enum Mode
	{
		/**
		 * These words are what gets saved. Renaming one makes older saves read back as HOME.
		 */
		FOLLOWS("folgt"), WAITS("wartet"), HOME("zuhause"), AWAY("unterwegs");

		final String word;

		Mode(String word) { this.word = word; }

		static Mode of(String word)
		{
			for (Mode mode : values()) if (mode.word.equals(word)) return mode;
			// A missing or unknown word falls back to HOME.
			return HOME;
		}

		public String word() { return word; }
	}

	public record Spot(String dimension, BlockPos at) {}

	// ------------------------------------------------------------- the life

	/** A record without an owner. */
	public boolean broken()
	{
		return owner == null;
	}

	/** Still knocked out, by its own active time. */
	public boolean knockedOut()
	{
		// The test is strictly greater. recovered() sets the limit to 0, and active never drops
		// below 0 through played(), so a recovered companion is awake.
		return knockedOutUntil > active;
	}

	/** Should it have a body in the world? Only those owned, following or
	 *  away, and awake do. */
	public boolean wantsBody()
	{
		// WAITS and HOME never want a body.
		return !broken() && (mode == Mode.FOLLOWS || mode == Mode.AWAY) && !knockedOut();
	}

	// -------------------------------------------------------------- hand-craft

	static CompanionRecord recruited(UUID owner, long now, String schoolPlace)
	{
		// A new companion follows at generation 0, without a body and awake (0 > 0 is false).
		return new CompanionRecord(owner, Mode.FOLLOWS, 0, null, 0, null, now, 0, schoolPlace);
	}

	CompanionRecord withMode(Mode mode)
	{
		return new CompanionRecord(owner, mode, generation,
			mode == Mode.FOLLOWS || mode == Mode.WAITS ? body : null, knockedOutUntil,
			mode == Mode.WAITS ? waitAt : null, since, active, schoolPlace);
	}

	CompanionRecord waiting(Spot at)
	{
		return new CompanionRecord(owner, Mode.WAITS, generation, body, knockedOutUntil, at,
			since, active, schoolPlace);
	}

	CompanionRecord newBody(UUID body)
	{
		// Raising the generation makes owns() reject any older body. An AWAY companion follows
		// again once it has a body.
		return new CompanionRecord(owner, mode == Mode.AWAY ? Mode.FOLLOWS : mode,
			generation + 1, body, knockedOutUntil, waitAt, since, active, schoolPlace);
	}

	CompanionRecord bodyGone()
	{
		// A follower that loses its body turns AWAY, so wantsBody() still asks for a new one. A
		// waiter keeps its spot.
		Mode settled = mode == Mode.FOLLOWS ? Mode.AWAY : mode;
		return new CompanionRecord(owner, settled, generation, null, knockedOutUntil,
			settled == Mode.WAITS ? waitAt : null, since, active, schoolPlace);
	}

	CompanionRecord knockedOut(long ticks)
	{
		// The limit is counted in active ticks: with active 1000 and KNOCKOUT_TICKS 6000 it rises
		// at 7000. Body and spot are dropped, and the mode becomes AWAY.
		return new CompanionRecord(owner, Mode.AWAY, generation, null, active + ticks, null,
			since, active, schoolPlace);
	}

	CompanionRecord recovered()
	{
		return new CompanionRecord(owner, mode, generation, body, 0, waitAt, since, active, schoolPlace);
	}

	CompanionRecord played(long ticks)
	{
		// Negative ticks are ignored, so active never shrinks.
		return new CompanionRecord(owner, mode, generation, body, knockedOutUntil, waitAt,
			since, active + Math.max(0, ticks), schoolPlace);
	}

	// ----------------------------------------------------- registration check

	/** Is this body our own - in our generation? Only the current
	 *  generation counts. */
	boolean owns(int bodyGeneration, UUID bodyId)
	{
		// A null id never matches, and neither does any id while the record holds no body.
		return bodyId != null && bodyGeneration == generation && bodyId.equals(body);
	}

	// ----------------------------------------------------------- their codec

	static CompanionRecord read(CompoundTag tag)
	{
		// A null tag gives a null record, not an empty one.
		if (tag == null) return null;

		// Without an owner the record reads as broken().
		UUID owner = tag.m_128403_("besitzer") ? tag.m_128342_("besitzer") : null;

		Mode mode = tag.m_128441_("modus") ? Mode.of(tag.m_128461_("modus")) : Mode.HOME;
		Spot at = null;
		if (tag.m_128441_("wartet_ort"))
		{
			CompoundTag pos = tag.m_128469_("wartet_ort");
			at = new Spot(pos.m_128461_("dimension"),
				new BlockPos(pos.m_128451_("x"), pos.m_128451_("y"), pos.m_128451_("z")));
		}
		// A waiter without a spot cannot be placed and is treated as at home.
		if (mode == Mode.WAITS && at == null) mode = Mode.HOME;

		return new CompanionRecord(owner, mode, tag.m_128451_("generation"),
			tag.m_128403_("koerper") ? tag.m_128342_("koerper") : null,
			tag.m_128454_("ko_bis"), at,
			tag.m_128454_("seit"), tag.m_128454_("aktiv"),
			tag.m_128441_("schulplatz") ? tag.m_128461_("schulplatz") : null);
	}

	CompoundTag write(CompoundTag book)
	{
		// The given book is the base, so keys not handled here are carried over. Absent values are
		// removed rather than left stale.
		CompoundTag tag = book == null ? new CompoundTag() : book.m_6426_();

		if (owner != null) tag.m_128362_("besitzer", owner); else tag.m_128473_("besitzer");
		tag.m_128359_("modus", mode.word);
		tag.m_128405_("generation", generation);
		if (body != null) tag.m_128362_("koerper", body); else tag.m_128473_("koerper");
		tag.m_128356_("ko_bis", knockedOutUntil);

		if (waitAt != null)
		{
			CompoundTag spot = new CompoundTag();
			spot.m_128359_("dimension", waitAt.dimension());
			spot.m_128405_("x", waitAt.at().m_123341_());
			spot.m_128405_("y", waitAt.at().m_123342_());
			spot.m_128405_("z", waitAt.at().m_123343_());
			tag.m_128365_("wartet_ort", spot);
		}
		else tag.m_128473_("wartet_ort");

		tag.m_128356_("seit", since);
		tag.m_128356_("aktiv", active);
		if (schoolPlace != null) tag.m_128359_("schulplatz", schoolPlace); else tag.m_128473_("schulplatz");
		return tag;
	}
}
