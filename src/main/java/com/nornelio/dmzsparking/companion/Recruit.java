package com.nornelio.dmzsparking.companion;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.fighter.FighterBody;
import com.nornelio.dmzsparking.fighter.FighterConfig;
import com.nornelio.dmzsparking.fighter.Fighters;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.SaiyanResident;
import com.nornelio.dmzsparking.origin.DojoSpar;
import com.nornelio.dmzsparking.origin.SchoolFigure;
import com.nornelio.dmzsparking.story.Present;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Offers a person to a player - to take along as a companion, to fetch home again, or for a training
 * bout - as a choice card, and handles the answer clicked on it.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Recruit {

	/** Sixty seconds in ticks: how long an offer stays open. */
	static final long OFFER_TICKS = 1200;

	/** What an offer is for: recruiting a stranger, fetching one of your own, or a training bout. */
	enum Kind { RECRUIT, FETCH, BOUT }

	/**
	 * token tells this offer from later ones, body is the number the stand is looked up by in
	 * accept, and until is the last game time it can be answered.
	 */
	record Offer(long token, Kind kind, String person, int body, long until) {
	}

	/** Won bouts, by player and person, with the game time until which each one counts. */
	private static final Map<UUID, Map<String, Long>> WINS = new ConcurrentHashMap<>();

	/**
	 * One open offer per player: a new offer replaces the old one, whose token then no longer
	 * matches.
	 */
	private static final Map<UUID, Offer> OFFERS = new ConcurrentHashMap<>();
	/** Game time of each player's last answer, to recognise one click delivered twice. */
	private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();
	/** Self-test strangers: whom the check promises a win, without inventing a fight. */
	private static final Set<String> TEST = ConcurrentHashMap.newKeySet();

	private Recruit() {
	}

	/** Records a bout the player won against the person; it counts for 12000 ticks. */
	public static void boutWon(ServerPlayer player, String person) {
		if (player == null || person == null) return;
		// Counts until now + 12000, e.g. won at 5000 it counts through 17000; winning again
		// restarts the window.
		WINS.computeIfAbsent(player.m_20148_(), uuid -> new ConcurrentHashMap<>())
			.put(person, player.m_9236_().m_46467_() + CompanionRules.WIN_KEEP);
	}

	/** Whether the player won a bout against the person that still counts. */
	static boolean won(ServerPlayer player, String person) {
		Map<String, Long> mine = WINS.get(player.m_20148_());
		Long until = mine == null ? null : mine.get(person);
		// Inclusive: an answer at exactly the expiry tick still counts.
		return until != null && player.m_9236_().m_46467_() <= until;
	}

	/** Self-test plumbing: recruits this test's stranger as if a real bout had been won. */
	static void testWin(ServerPlayer player, String person) {
		// A name stays in TEST until the server stops, so candidate keeps accepting it after
		// logout.
		TEST.add(person);
		boutWon(player, person);
	}

	/** The reason an answer may not be carried out, or none. One list, so the error that tells a
	 * player <i>why</i> and the check that proves it cannot disagree about what the rules are. */
	static String refusal(boolean twice, boolean stale, boolean bodyHere, boolean alive, double distanceSqr,
			Kind kind, boolean hired, boolean taken, boolean won, boolean recruitablePerson,
			boolean atOrigin, boolean ownObligation) {
		// Order matters: the first matching reason is the one reported. A duplicate click finds
		// the offer already removed, so checking twice before stale reports it as twice.
		if (twice) return "twice";   // the same answer twice in one tick
		if (stale) return "stale";   // an answer to an offer that is no longer open
		if (!bodyHere || !alive) return "gone";
		// Within 6 blocks: 36 is 6 squared.
		if (distanceSqr > 36.0) return "far";
		// Fetches and bouts skip the recruit-only checks (recruitable, hired, won).
		if (kind == Kind.FETCH) {
			return taken ? "taken" : (ownObligation ? "scene" : null);
		}
		if (kind == Kind.BOUT) {
			return taken ? "taken" : (atOrigin ? "origin" : (ownObligation ? "scene" : null));
		}
		if (!recruitablePerson) return "roaming_only";
		if (hired) return "has_one";
		if (taken) return "taken";
		if (!won) return "no_bout";
		if (atOrigin) return "origin";
		return ownObligation ? "scene" : null;
	}

	/** The companion key of a school student, or of a self-test stranger; anyone else gives null. */
	static String candidate(SaiyanResident body) {
		// A school student is matched before any self-test stranger.
		String student = School.current().studentKey(body);
		if (student != null) return student;
		String key = CompanionPeople.keyOf(body);
		return key != null && TEST.contains(key) ? key : null;
	}

	/** A right-click on a resident; returns whether it consumed the click. */
	public static boolean clicked(SaiyanResident body, ServerPlayer player) {
		String key = candidate(body);
		if (key == null) return false;
		MinecraftServer server = player.f_8924_;
		CompanionRecord rec = Companions.record(server, key);

		// Already somebody's companion: only his own owner may fetch him, and only from home.
		if (rec != null && !rec.broken()) {
			// Not consumed, so a stranger's click on someone else's companion falls through to
			// other handlers.
			if (!player.m_20148_().equals(rec.owner()) || rec.mode() != CompanionRecord.Mode.HOME) return false;
			offer(player, Kind.FETCH, key, body);
			return true;
		}

		// A school figure offers a training bout while the school is shown and neither the player's
		// prologue nor a spar of his is running.
		if (body instanceof SchoolFigure) {
			if (School.shown() && !School.current().inOwnPrologue(player) && !DojoSpar.inSpar(player)) {
				offer(player, Kind.BOUT, key, body);
				return true;
			}
			return false;
		}

		// A stranger has to be beaten in a bout first.
		if (!won(player, key)) {
			// The refusal is shown, but the click is still not consumed.
			player.m_5661_(Component.m_237110_(
					"chat.dmzsparking.companion.refused.no_bout", Companions.name(server, key))
				.m_130940_(ChatFormatting.GOLD), true);
			return false;
		}
		offer(player, Kind.RECRUIT, key, body);
		return true;
	}

	/** Offers a fighter to recruit, or to fetch home. */
	public static void offerFighter(ServerPlayer player, String key, Entity body, boolean fetch) {
		if (key == null || body == null) return;
		offer(player, fetch ? Kind.FETCH : Kind.RECRUIT, key, body);
	}

	private static void offer(ServerPlayer player, Kind kind, String person, Entity stand) {
		long token;
		// Shared counter under a lock, so no two offers ever get the same token, even across
		// players.
		synchronized (Recruit.class) { token = nextToken++; }
		// Replaces any open offer, so buttons on an older card go stale.
		OFFERS.put(player.m_20148_(), new Offer(
			token, kind, person, stand.m_19879_(), player.m_9236_().m_46467_() + OFFER_TICKS));

		MinecraftServer server = player.f_8924_;
		Component name = Companions.name(server, person);
		boolean fighter = FighterPeople.isFighter(server, person);
		ChoiceCard card = ChoiceCard.of(player, "companion offer").speaker(name).entity(stand)
			.esc("/dmzsparking companion back " + token);

		if (kind == Kind.FETCH) {
			card.say(Component.m_237110_(Companions.word(server, person, "chat.dmzsparking.companion.offer.fetch"), name)
				.m_130940_(ChatFormatting.GOLD));
			card.say(Component.m_237119_().m_7220_(answer("come_along", "recruit " + token)).m_130946_(" ")
				.m_7220_(answer("back", "back " + token)));
			card.ask();
			return;
		}

		long ownPower = BattlePowerApply.trueValue(player);
		long kept = Companions.power(server, person);
		// A kept power wins; otherwise the start is derived from the player's own power.
		long start = kept > 0 ? kept : CompanionRules.startPower(ownPower);
		// With neither the player's own power nor a kept one, the start is shown as "?".
		Component mineWas = ownPower <= 0 && kept <= 0 ? Component.m_237113_("?") : Component.m_237113_(BattlePowerText.of(start));
		// The ceiling needs the player's own power, unless the person is a fighter.
		Component ceiling = ownPower <= 0 && !fighter
			? Component.m_237113_("?") : Component.m_237113_(BattlePowerText.of(Companions.capOf(server, person, ownPower)));

		if (kind == Kind.BOUT) {
			card.say(Component.m_237110_("chat.dmzsparking.companion.offer.bout", name).m_130940_(ChatFormatting.GOLD));
			card.say(Component.m_237110_("chat.dmzsparking.companion.offer.strength", mineWas, ceiling)
				.m_130940_(ChatFormatting.YELLOW));
			card.say(Component.m_237115_("chat.dmzsparking.companion.offer.bout.how").m_130940_(ChatFormatting.GRAY));
			card.say(Component.m_237119_().m_7220_(answer("spar", "recruit " + token)).m_130946_(" ")
				.m_7220_(answer("back", "back " + token)).m_130946_(" ")
				.m_7220_(answer("not_now", "decline " + token)));
			card.ask();
			return;
		}

		card.say(Component.m_237110_("chat.dmzsparking.companion.offer.title", name).m_130940_(ChatFormatting.GOLD));
		card.say(Component.m_237110_("chat.dmzsparking.companion.offer.strength", mineWas, ceiling)
			.m_130940_(ChatFormatting.YELLOW));
		card.say(Component.m_237115_("chat.dmzsparking.companion.offer.does").m_130940_(ChatFormatting.GRAY));
		card.say(Component.m_237110_("chat.dmzsparking.companion.offer.limit_of",
				Companions.all(player).size(), FighterConfig.maxCompanions())
			.m_130940_(ChatFormatting.GRAY));
		card.say(Component.m_237119_().m_7220_(answer("take_along", "recruit " + token)).m_130946_(" ")
			.m_7220_(answer("back", "back " + token)).m_130946_(" ")
			.m_7220_(answer(fighter ? "not_now_fighter" : "not_now", "decline " + token)));
		card.ask();
	}

	/** A clickable answer that runs the given companion command. */
	private static Component answer(String key, String verb) {
		return Component.m_237115_("chat.dmzsparking.companion.button." + key)
			.m_130938_(style -> style.m_131140_(ChatFormatting.AQUA)
				.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/dmzsparking companion " + verb))
				.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
					Component.m_237115_("chat.dmzsparking.companion.hover." + key))));
	}

	/** Closes the player's open offer if the token matches: a decline gets the person's own answer,
	 * anything else a closing line. */
	static void dropped(ServerPlayer player, long token, boolean declined) {
		Offer offer = OFFERS.get(player.m_20148_());
		// A close from an older card leaves the newer offer open.
		if (offer == null || offer.token() != token) return;
		OFFERS.remove(player.m_20148_());
		if (declined) Present.line(player, player.m_284548_().m_6815_(offer.body()), null,
			Component.m_237110_("chat.dmzsparking.companion.declined",
				Companions.name(player.f_8924_, offer.person())));
		else Companions.say(player, "closed", Companions.name(player.f_8924_, offer.person()));
	}

	private static long nextToken = 1;

	static void accept(ServerPlayer player, long token) {
		MinecraftServer server = player.f_8924_;
		// Two answers in the same tick are one click delivered twice
		long now = player.m_9236_().m_46467_();
		// Updated on every answer, refused or not, so the next click in the same tick counts as a
		// duplicate.
		Long last = LAST.put(player.m_20148_(), now);
		boolean twice = last != null && last == now;
		Offer offer = OFFERS.get(player.m_20148_());
		boolean stale = offer == null || offer.token() != token || now > offer.until();
		// The first answer removes the offer even if it is refused, so each offer can be carried
		// out at most once.
		if (!twice) OFFERS.remove(player.m_20148_());
		// The offer's body must still be there and still be the same person
		Entity stand = offer == null ? null : player.m_284548_().m_6815_(offer.body());
		String member = stand instanceof SaiyanResident saiyan ? candidate(saiyan)
			: stand instanceof FighterBody boss ? boss.person() : null;
		// A removed stand, or one that now resolves to another person, is treated as gone.
		stand = stand != null && !stand.m_213877_() && offer != null
			&& offer.person().equals(member) ? stand : null;
		String person = offer == null ? null : offer.person();
		CompanionRecord rec = person == null ? null : Companions.record(server, person);
		// Without an offer the kind only feeds refusal, which stops at stale first.
		Kind kind = offer == null ? Kind.RECRUIT : offer.kind();
		// A fetch needs one of your own at home; anything else a person nobody has yet
		boolean taken = kind == Kind.FETCH
			? rec == null || !player.m_20148_().equals(rec.owner()) || rec.mode() != CompanionRecord.Mode.HOME
			: rec != null;
		boolean bossPerson = person != null && FighterPeople.isFighter(server, person);
		String fighterWhy = bossPerson ? Fighters.recruitWhyNot(player, person) : null;
		// A fighter is won by his own rules, anyone else by a recent bout
		boolean won = person != null && (bossPerson ? fighterWhy == null : won(player, person));
		// A missing stand gets the largest distance, though gone is reported before far.
		String ruling = refusal(twice, stale, stand != null,
			person != null && CompanionPeople.alive(server, person) && player.m_6084_(),
			stand == null ? Double.MAX_VALUE : player.m_20280_(stand),
			kind, Companions.full(player), taken, won,
			person != null && (bossPerson || TEST.contains(person)),
			School.current().inOwnPrologue(player), Companions.standBack(player));
		// A fighter's refusal names his own reason
		if (bossPerson && "no_bout".equals(ruling))
			ruling = fighterWhy;
		if (ruling != null) {
			DMZSparking.LOGGER.info("[Companion] {} answered offer {} ({}) - refused: {}.",
				player.m_36316_().getName(), token, person, ruling);
			player.m_213846_(Component.m_237110_("chat.dmzsparking.companion.refused." + ruling,
				person == null ? Component.m_237113_("?") : Companions.name(server, person))
				.m_130940_(ChatFormatting.GOLD));
			return;
		}
		if (kind == Kind.FETCH) {
			Companions.fetch(player, person, stand);
			return;
		}
		if (kind == Kind.BOUT) {
			String refusal = DojoSpar.startTrial(player, person,
				CompanionPeople.look(server, person), Companions.name(server, person));
			DMZSparking.LOGGER.info("[Companion] {} asked {} for a training bout - {}.",
				player.m_36316_().getName(), person, refusal == null ? "it begins" : "refused: " + refusal);
			if (refusal != null) player.m_213846_(Component.m_237115_(
					"prologue.dmzsparking.human.spar.refused." + refusal).m_130940_(ChatFormatting.GOLD));
			return;
		}
		// Only ordinary persons get true here; self-test strangers and fighters get false.
		Companions.recruit(player, person, stand, !TEST.contains(person) && !bossPerson);
		// The won bout is used up by the recruitment
		Map<String, Long> mine = WINS.get(player.m_20148_());
		if (mine != null) mine.remove(person);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// TEST is kept past logout and cleared only when the server stops.
		WINS.remove(event.getEntity().m_20148_());
		OFFERS.remove(event.getEntity().m_20148_());
		LAST.remove(event.getEntity().m_20148_());
	}

	/** Clears all state when the server stops. */
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		WINS.clear();
		OFFERS.clear();
		LAST.clear();
		TEST.clear();
	}
}
