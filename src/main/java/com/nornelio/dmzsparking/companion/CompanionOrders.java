package com.nornelio.dmzsparking.companion;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.fighter.FighterConfig;
import com.nornelio.dmzsparking.fighter.FighterRules;
import com.nornelio.dmzsparking.fighter.Fighters;
import com.nornelio.dmzsparking.fighter.Mentors;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.Spar;

/**
 * The orders given to the people walking at our side - we train, we spar, we
 * meditate. And the rest that belongs to standing at their side: the way they
 * fight beside us, their focus, and whether they teach or learn among
 * fighters.
 */
public final class CompanionOrders
{
	/** The way of fighting, as the partner's own book carries it. */
	static final String FIGHT_MODE = "kampfweise";

	/** How long a lesson takes - minutes, as anyone would reckon. */
	static final int LESSON_TICKS = 5 * 60 * 20;

	/** How many blows decide a spar. */
	static final int WIN_HITS = 8;

	/** Claimed and never fought out - the spar ends all the same. */
	static final long SPAR_MOST = 3L * 60 * 20;

	/** How far we may get from the companion before the spar ends. */
	static final double SPAR_LEAVE = 16;

	/** How often the partner throws a blow, in ticks. */
	static final long BLOW_EVERY = 25;

	/** How many ticks must lie between two counted blows of a spar. */
	static final long HIT_EVERY = 10;

	/** What we ask of a companion. */
	public enum Order
	{
		NONE, TRAIN, SPAR, MEDITATE;
	}

	private CompanionOrders() {}

	// ------------------------------------------------------- when fighting

	/** Whether our partner takes part in a fight, by its way of fighting and
	 *  by who was hit: the owner or the partner itself. */
	static boolean takes(FighterConfig.FightMode mode, boolean wherWeStand, boolean itself)
	{
		// A null mode counts as HELP_ALWAYS. The switch has no default, so a new FightMode
		// constant will not compile until it gets a case here.
		return switch (mode == null ? FighterConfig.FightMode.HELP_ALWAYS : mode)
		{
			case HELP_ALWAYS -> true;
			// WHEN_HIT joins only if at least one of the two flags is set. With both false it
			// stays out, which check() pins down.
			case WHEN_HIT -> wherWeStand || itself;
			// STAY_OUT only defends itself. A hit on the owner alone never draws it in.
			case STAY_OUT -> itself;
		};
	}

	// ------------------------------------------------------------ the order

	/** Gives a companion an order: returns a word about why it was refused,
	 *  or none at all when it went through. */
	static String order(net.minecraft.server.level.ServerPlayer felt, String who, Order order)
	{
		Companions.Chosen chosen = Companions.chosen(felt, who);
		String one = chosen.key();
		if (one == null) return chosen.why();

		CompanionRecord record = Companions.record(felt.f_8924_, one);
		CompanionBody body = Companions.bodyOf(felt.f_8924_, record);

		if (order == Order.NONE)
		{
			// Stopping is never refused, not even for a knocked-out or distant companion. With no
			// body or no running order it just returns null and nothing is said.
			if (body != null && body.order != Order.NONE) end(body, felt, "stopped");
			return null;
		}

		boolean nearBody = body != null && record.mode() == CompanionRecord.Mode.FOLLOWS
			&& body.m_9236_() == felt.m_9236_() && body.m_20280_(felt) <= 36;
		// refusal() needs only plain flags, so check() can test it without a world.
		String refusal = refusal(nearBody, record.knockedOut(),
			Companions.standBack(felt) || Companions.inOurFight(felt),
			body != null && body.m_5448_() != null || recentlyFought(felt),
			order, Spar.spars(felt));
		if (refusal != null) return refusal;

		// New order, new beginning: a sparring counter of its own must not
		// leak into learning.
		if (body.order != Order.NONE && body.order != order) end(body, felt, "changed");
		body.order = order;
		body.orderSince = body.m_9236_().m_46467_();
		// This reset is also needed when end() was skipped, that is, when the previous order was
		// NONE or the same order.
		body.sparHits = 0;
		body.waiting = false;
		Companions.say(felt, "order." + order.name().toLowerCase(java.util.Locale.ROOT),
			Companions.name(felt.f_8924_, one));
		DMZSparking.LOGGER.info("[Companion] {} {}s with {}.", one,
			order.name().toLowerCase(java.util.Locale.ROOT), felt.m_36316_().getName());
		return null;
	}

	/** Why an order is refused, or null when nothing stands in the way: a
	 *  knock-out, a body that is not near, the owner standing back or in a
	 *  fight of our own, a fight going on, or a spar asked for while the
	 *  owner already spars. */
	static String refusal(boolean nearBody, boolean knockedOut, boolean ownFight, boolean atOurSide,
		Order order, boolean spars)
	{
		// The first matching check wins. A knocked-out companion has no body, so it reports
		// "order.knocked_out" rather than "far"; check() relies on this.
		if (knockedOut) return "order.knocked_out";
		if (!nearBody) return "far";
		if (ownFight) return "scene";
		if (atOurSide) return "order.fighting";
		// Only SPAR clashes with an owner already sparring. TRAIN and MEDITATE still go through.
		if (order == Order.SPAR && spars) return "order.sparring";
		return null;
	}

	/** Has the spar found its end, and if so why: after enough blows, after
	 *  too long, when the owner has run off or left the world - or when the
	 *  owner attacks. */
	static String sparOver(boolean body, double owner, long passed, int hits, boolean ownerPause)
	{
		// The owner's distance arrives squared and is compared with 16 * 16 = 256. In check(), 400
		// ends the spar and 4 does not. "off" is tested before "won", so a winning blow landing as
		// the owner leaves still reads "off".
		if (!body || owner > SPAR_LEAVE * SPAR_LEAVE || ownerPause) return "off";
		if (hits >= WIN_HITS) return "won";
		// The limit is inclusive: exactly SPAR_MOST = 3600 ticks (three minutes) passed is already
		// a timeout.
		return passed >= SPAR_MOST ? "timeout" : null;
	}

	// ----------------------------------------------------------- the manner

	/** How this one gets in - the partner's own book decides, and where it
	 *  says nothing, the configured way. */
	static FighterConfig.FightMode fightMode(net.minecraft.server.MinecraftServer server, String one)
	{
		net.minecraft.nbt.CompoundTag book = CompanionPeople.block(server, one);
		FighterConfig.FightMode mine = book == null ? null
			: FighterConfig.FightMode.of(book.m_128461_(FIGHT_MODE));
		// With no book, or a word of() cannot read, the configured way applies.
		return mine != null ? mine : FighterConfig.fightMode();
	}

	/** The focus of a fighter companion; everyone else stays balanced. */
	static FighterRules.Focus focus(net.minecraft.server.MinecraftServer server, String one)
	{
		return FighterPeople.isFighter(server, one) ? Fighters.focusOf(server, one)
			: FighterRules.Focus.BALANCED;
	}

	/** Sets a companion's way of fighting; returns why not, or null. */
	static String fightMode(net.minecraft.server.level.ServerPlayer felt, String who, String word)
	{
		Companions.Chosen chosen = Companions.chosen(felt, who);
		String one = chosen.key();
		if (one == null) return chosen.why();

		FighterConfig.FightMode mode = FighterConfig.FightMode.of(word);
		if (mode == null) return "order.unknown";

		net.minecraft.nbt.CompoundTag book = CompanionPeople.block(felt.f_8924_, one);
		// A companion without a book gets no way of fighting stored, and the order is refused.
		if (book == null) return "none";
		book = book.m_6426_();
		book.m_128359_(FIGHT_MODE, mode.name());
		CompanionPeople.putBlock(felt.f_8924_, one, book);

		// A body already out lets go of its target unless it now always helps.
		CompanionBody body = Companions.bodyOf(felt.f_8924_, Companions.record(felt.f_8924_, one));
		if (body != null && mode != FighterConfig.FightMode.HELP_ALWAYS) body.m_6710_(null);
		Companions.say(felt, "fight_mode." + mode.name().toLowerCase(java.util.Locale.ROOT),
			Companions.name(felt.f_8924_, one));
		return null;
	}

	/** Sets the focus of a fighter companion; returns why not, or null. */
	static String focus(net.minecraft.server.level.ServerPlayer felt, String who, String word)
	{
		Companions.Chosen chosen = Companions.chosen(felt, who);
		String one = chosen.key();
		if (one == null) return chosen.why();

		// Only fighters have a focus.
		if (!FighterPeople.isFighter(felt.f_8924_, one)) return "order.no_focus";

		FighterRules.Focus focus = FighterRules.Focus.of(word);
		// Only an exact match of the focus name, case included, is accepted. A word that of() maps
		// to a differently named focus is refused.
		if (!focus.name().equals(word)) return "order.unknown";

		Fighters.setFocus(felt.f_8924_, one, focus);
		Companions.say(felt, "focus." + focus.name().toLowerCase(java.util.Locale.ROOT),
			Companions.name(felt.f_8924_, one));
		return null;
	}

	/** Allows or denies a fighter companion to teach or learn among
	 *  fighters; returns why not, or null. */
	static String mentoring(net.minecraft.server.level.ServerPlayer felt, String who, String word)
	{
		Companions.Chosen chosen = Companions.chosen(felt, who);
		String one = chosen.key();
		if (one == null) return chosen.why();

		if (!FighterPeople.isFighter(felt.f_8924_, one)) return "order.no_mentoring";
		// Only the exact upper-case words are accepted; "allow" is refused.
		if (!"ALLOW".equals(word) && !"DENY".equals(word)) return "order.unknown";

		Mentors.allow(felt.f_8924_, one, "ALLOW".equals(word));
		Companions.say(felt, "mentoring." + word.toLowerCase(java.util.Locale.ROOT),
			Companions.name(felt.f_8924_, one));
		DMZSparking.LOGGER.info("[Companion] {}'s owner {} - {} may {}teach or learn among fighters.",
			one, felt.m_36316_().getName(), one, "ALLOW".equals(word) ? "" : "not ");
		return null;
	}

	/** Was there a blow or a hurt in the past five seconds - then we are
	 *  busy fighting. */
	static boolean recentlyFought(net.minecraft.server.level.ServerPlayer felt)
	{
		// 100 ticks is five seconds at twenty ticks a second. Either the last blow given or the
		// last hurt taken within that window counts.
		return felt.f_19797_ - felt.m_21213_() < 100 || felt.f_19797_ - felt.m_21215_() < 100;
	}

	// ------------------------------------------------------------- the end

	/** All orders end in the same place; the owner is told why, unless the
	 *  order was only changed. */
	static void end(CompanionBody body, net.minecraft.server.level.ServerPlayer felt, String why)
	{
		Order was = body.order;
		// Ending twice is harmless. The second call finds NONE and neither says nor logs anything.
		if (was == Order.NONE) return;

		body.order = Order.NONE;
		body.sparHits = 0;

		// Meditation is stopped on every ending, whatever the order was.
		body.meditate(false);

		// A won spar counts as at least five minutes together.
		if (was == Order.SPAR && "won".equals(why))
			body.together = Math.max(body.together, 20 * 60 * 5);

		String one = body.person();
		// felt may be null. The order still ends and is logged, only the message is skipped. Keys
		// look like "order.end.spar_won" or "order.end.stopped".
		if (felt != null && one != null && !"changed".equals(why))
			Companions.say(felt, "order.end." + (was == Order.SPAR ? "spar_" : "") + why,
				Companions.name(felt.f_8924_, one));
		DMZSparking.LOGGER.info("[Companion] {} ends {} ({}).", one, was, why);
	}

	/** Count a blow of the sparring - and tell it, because a spar without
	 *  a count looks like an attack. Blows closer together than HIT_EVERY
	 *  ticks count once. */
	static void struck(CompanionBody body, net.minecraft.server.level.ServerPlayer felt)
	{
		long now = body.m_9236_().m_46467_();
		// Blows within HIT_EVERY ticks are dropped: with the last at 100, a blow at 105 is ignored
		// and one at 110 counts. So eight counted blows span at least 70 ticks.
		if (now - body.lastSparHit < HIT_EVERY) return;
		body.lastSparHit = now;

		// There is no cap here. sparOver() tests hits >= WIN_HITS, so a count past eight still
		// reads as won.
		body.sparHits++;

		// The hurt flash on the body, and the count above the hotbar.
		body.m_9236_().m_7605_(body, (byte) 2);
		felt.m_5661_(net.minecraft.network.chat.Component.m_237110_(
			"chat.dmzsparking.companion.spar.hits", body.sparHits, CompanionOrders.WIN_HITS)
			.m_130940_(net.minecraft.ChatFormatting.AQUA), true);
	}

	// ---------------------------------------------------------- verification

	public static java.util.List<String> check()
	{
		// Every failed expectation adds one line; an empty list means all checks passed.
		java.util.List<String> wrong = new java.util.ArrayList<>();

		// ---- the way of fighting -----------------------------------------
		if (!takes(FighterConfig.FightMode.HELP_ALWAYS, false, false)
			|| takes(FighterConfig.FightMode.WHEN_HIT, false, false)
			|| !takes(FighterConfig.FightMode.WHEN_HIT, true, false)
			|| takes(FighterConfig.FightMode.STAY_OUT, true, false)
			|| !takes(FighterConfig.FightMode.STAY_OUT, false, true))
			wrong.add("a companion's way of fighting takes the wrong reasons");

		// ---- the order -------------------------------------------------------
		if (refusal(true, false, false, false, Order.TRAIN, false) != null
			|| !"far".equals(refusal(false, false, false, false, Order.TRAIN, false))
			|| !"order.knocked_out".equals(refusal(false, true, false, false, Order.SPAR, false))
			|| !"order.sparring".equals(refusal(true, false, false, false, Order.SPAR, true))
			|| refusal(true, false, false, false, Order.MEDITATE, true) != null
			|| !"order.fighting".equals(refusal(true, false, false, true, Order.TRAIN, false)))
			wrong.add("a companion's order is refused for the wrong reason, or not refused");

		if (sparOver(true, 4, 10, 0, false) != null                       // still on
			|| !"won".equals(sparOver(true, 4, 10, WIN_HITS, false))      // won
			|| !"off".equals(sparOver(true, 400, 10, 0, false))           // run away
			|| !"off".equals(sparOver(false, 4, 10, 0, false))            // other world
			|| !"off".equals(sparOver(true, 4, 10, 0, true))              // owner attacked
			|| !"timeout".equals(sparOver(true, 4, SPAR_MOST, 0, false))) // too long
			wrong.add("a spar with the companion does not end where it should");

		return wrong;
	}
}
