package com.nornelio.dmzsparking.living;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.vehicle.VehicleAcquisition;
import com.nornelio.dmzsparking.wiki.WikiStatus;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Trading with residents: the trade lists come from handel.json, per world
 * and role. A resident on duty and within reach opens the game's merchant
 * screen with the offers of their role; each offer has a number of uses
 * per stock, and the stock fills up again one day after it was restocked.
 * The used counts are kept on the person record. When a trader is dead, the
 * first living colleague of the same role and settlement stands in.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Trade {

	/** Translation key of the merchant screen title. */
	public static final String TITLE = "gui.dmzsparking.trade.title";

	/** The data file with the trade lists. */
	static final String FILE = "/data/dmzsparking/living/handel.json";

	/** Ticks until a stock fills up again: one day. */
	static final long RESTOCK = 24000L;

	/** Day time from which traders are off duty. */
	static final long CLOSES = 12000L;

	/** Trading range in blocks. */
	static final double REACH = 6.0;

	/** Leaving distance in blocks. */
	static final double LEAVE = 8.0;

	/** Price multiplier of the built merchant offers. */
	private static final float PRICE_MULTIPLIER = 0.05F;

	/** NBT keys of the restock clock and the used offers on the person record. */
	static final String STOCK = "handel", RESTOCKED = "aufgefuellt", USED = "genutzt";

	/** Refusal reasons returned by open. */
	static final String OFF = "off", NONE = "none",
		CLOSED = "closed", BUSY = "busy";

	/** Refusal reasons: too far or in another world, and a dead or missing trader. */
	static final String FAR = "far", GONE = "gone";

	/** One item stack, item ids like they stand in the lists. */
	record Stack(String item, int count) {}

	/** One offer: id, payment, reward, uses per stock and source. */
	record Offer(String id, List<Stack> give, Stack get, int uses, String source) {}

	/** The release switch and the offers: world (data name) -> role -> offers. */
	record Lists(boolean released, Map<String, Map<String, List<Offer>>> worlds) {
		List<Offer> of(String source, String role) {
			Map<String, List<Offer>> roles = worlds.get(source);
			// A missing world or a null role yields an empty list rather than null.
			return roles == null || role == null ? List.of() : roles.getOrDefault(role, List.of());
		}
	}

	/** The stock of one person: restocked = game tick of the last restock
	 *  (null = never opened), used = offer id -> uses so far. */
	record Stock(Long restocked, Map<String, Integer> used) {
		/**
		 * FULL has no restock tick, so the first prepare starts the clock.
		 */
		static final Stock FULL = new Stock(null, Map.of());

		int used(Offer offer) {
			Integer n = used.get(offer.id());
			// Stored counts are clamped to 0..uses. A negative count reads as unused. A count
			// above a lowered uses value reads as fully used.
			return n == null ? 0 : Math.max(0, Math.min(n, offer.uses()));
		}
	}

	/** Dimensions where trading is switched on for a play test; cleared when the server stops. */
	private static final Set<String> TESTED = ConcurrentHashMap.newKeySet();

	/** Warnings already logged, so each is logged once. */
	private static final Set<String> TOLD = ConcurrentHashMap.newKeySet();

	/** The lists, read once on first use. */
	private static volatile Lists lists;

	private Trade() {}

	/**
	 * Adds to the wiki rows the first stall that sells the item and what it
	 * costs, with the player's count of each payment; a note instead when
	 * trading is not released.
	 */
	public static void wikiPrice(ServerPlayer player, String item, List<WikiStatus.Row> out) {
		Lists l = lists();
		if (!l.released()) {
			out.add(WikiStatus.Row.step(false, Component.m_237115_("gui.dmzsparking.wiki.need.trade_closed")));
			return;
		}
		for (var world : l.worlds().entrySet())
			for (var stall : world.getValue().values())
				for (Offer listed : stall) {
					// priced keeps the reward, so the item match is unaffected. The payments
					// listed are the emerald price when one exists.
					Offer o = priced(listed);
					if (!o.get().item().equals(item)) continue;
					out.add(WikiStatus.Row.info(Component.m_237110_("gui.dmzsparking.wiki.need.stall",
						Component.m_237115_("gui.dmzsparking.wiki.world." + world.getKey()), o.id())));
					for (Stack s : o.give()) {
						ResourceLocation id = ResourceLocation.m_135820_(s.item());
						Item it = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
						out.add(WikiStatus.Row.item((byte) 2, s.item(),
							it == null ? 0 : player.m_150109_().m_18947_(it), s.count()));
					}
					// Only the first matching stall is shown. Because of the Map.copyOf above,
					// "first" follows map iteration order, not the file.
					return;
				}
	}

	// --- the lists --------------------------------------------------------------------

	static Lists lists() {
		Lists read = lists;
		// There is no lock. Two first callers may both read the file, but each stores a finished
		// Lists through the volatile field.
		if (read == null) lists = read = read();
		return read;
	}

	private static Lists read() {
		try (InputStream in = Trade.class.getResourceAsStream(FILE)) {
			if (in == null) {
				DMZSparking.LOGGER.warn("[Living] {} is missing - nobody trades.", FILE);
				return new Lists(false, Map.of());
			}
			Lists read = parse(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
				.getAsJsonObject());
			DMZSparking.LOGGER.info("[Living] trade lists: {} world(s), released {}.",
				read.worlds().size(), read.released());
			return read;
		} catch (Exception e) {
			DMZSparking.LOGGER.error("[Living] {} could not be read - nobody trades: {}", FILE, e.toString());
			return new Lists(false, Map.of());
		}
	}

	/** The data -> lists, without I/O. A broken offer or a doubled id is
	 *  left out with a log line; the rest of the data holds. A missing
	 *  "freigegeben" means not released. */
	static Lists parse(JsonObject root) {
		// freigegeben must be a JSON boolean when present.
		boolean released = root.has("freigegeben") && root.get("freigegeben").getAsBoolean();
		Map<String, Map<String, List<Offer>>> worlds = new LinkedHashMap<>();
		JsonObject all = root.has("welten") ? root.getAsJsonObject("welten") : new JsonObject();
		for (var w : all.entrySet()) {
			Map<String, List<Offer>> roles = new LinkedHashMap<>();
			for (var r : w.getValue().getAsJsonObject().entrySet()) {
				List<Offer> offers = new ArrayList<>();
				Set<String> ids = new HashSet<>();
				for (var e : r.getValue().getAsJsonArray()) {
					Offer offer = offer(e.getAsJsonObject());
					// ids.add both records and tests the id, so the first offer with an id wins
					// and later ones are dropped. Ids are unique per role only.
					if (offer == null || !ids.add(offer.id())) {
						DMZSparking.LOGGER.warn("[Living] trade {}/{}: an offer is broken or its id is taken twice - left out: {}",
							w.getKey(), r.getKey(), e);
						continue;
					}
					offers.add(offer);
				}
				roles.put(r.getKey(), List.copyOf(offers));
			}
			// Map.copyOf keeps no insertion order, so world and role order differ from the file.
			// Offer order within a role is kept by List.copyOf, and check relies on it (P1-P5).
			worlds.put(w.getKey(), Map.copyOf(roles));
		}
		return new Lists(released, Map.copyOf(worlds));
	}

	/** One offer from the data: one or two payments and a reward of 1-64
	 *  each, at least one use; anything else gives null. */
	private static Offer offer(JsonObject o) {
		try {
			String id = o.get("nr").getAsString();
			List<Stack> give = new ArrayList<>();
			for (var g : o.getAsJsonArray("gib")) give.add(stack(g.getAsJsonArray()));
			Stack get = stack(o.getAsJsonArray("bekommt"));
			int uses = o.get("nutzungen").getAsInt();
			// The source is optional and defaults to an empty string.
			String source = o.has("quelle") ? o.get("quelle").getAsString() : "";
			// A missing field or wrong JSON type throws inside the try and also yields null. Two
			// payments at most match the two cost slots of a merchant offer.
			if (id.isBlank() || give.isEmpty() || give.size() > 2 || uses <= 0
				|| get.count() <= 0 || get.count() > 64
				|| give.stream().anyMatch(s -> s.count() <= 0 || s.count() > 64)) return null;
			return new Offer(id, List.copyOf(give), get, uses, source);
		} catch (RuntimeException broken) { return null; }
	}

	private static Stack stack(JsonArray a) {
		// A list stack is [item, count]. A shorter array or wrong types throw, and offer turns
		// that into null.
		return new Stack(a.get(0).getAsString(), a.get(1).getAsInt());
	}

	// --- the gate ---------------------------------------------------------------------

	/** Trading is open when the lists are released or a play test runs in this dimension. */
	static boolean enabled(ResourceKey<Level> dimension) {
		return enabled(lists().released(), TESTED.contains(dimension.m_135782_().toString()));
	}

	/**
	 * Kept free of the game so check can test the switch directly.
	 */
	static boolean enabled(boolean released, boolean tested) {
		return released || tested;
	}

	/** Switches the play test for a dimension on or off. */
	static void test(ResourceKey<Level> dimension, boolean on) {
		if (on) TESTED.add(dimension.m_135782_().toString());
		else TESTED.remove(dimension.m_135782_().toString());
	}

	/** Duty hours: the light half of the day (0-11999 of the 24000 per day). */
	static boolean onDuty(long dayTime) {
		// floorMod keeps negative and wrapped times in 0..23999. For example, 30000 and -18000
		// both become 6000, which is on duty.
		return Math.floorMod(dayTime, 24000L) < CLOSES;
	}

	// --- the stock --------------------------------------------------------------------

	/** Starts a fresh stock when there is none yet, a full day has passed,
	 *  or the clock went back; otherwise keeps it. */
	static Stock prepare(Stock stock, long now) {
		// A stock restocks when it was never started, when at least RESTOCK ticks have passed, or
		// when now lies before the restock tick. Restocked at 1000: tick 24999 keeps it (23999
		// passed), tick 25000 restocks (24000 passed), tick 500 restocks because the clock went
		// back.
		return stock.restocked() == null || now - stock.restocked() >= RESTOCK || now < stock.restocked()
			? new Stock(now, Map.of())
			: stock;
	}

	/** Counts one use of an offer, capped at its uses. */
	static Stock taken(Stock stock, Offer offer) {
		Map<String, Integer> used = new LinkedHashMap<>(stock.used());
		// Taking an offer past its uses keeps the count at uses. Twelve takes of a 10-use offer
		// leave 10.
		used.put(offer.id(), Math.min(offer.uses(), stock.used(offer) + 1));
		return new Stock(stock.restocked(), Map.copyOf(used));
	}

	/** Reads the stock from the person record; a record without it reads as full. */
	static Stock read(CompoundTag person) {
		if (!person.m_128441_(STOCK)) return Stock.FULL;
		var t = person.m_128469_(STOCK);
		Map<String, Integer> used = new LinkedHashMap<>();
		var u = t.m_128469_(USED);
		for (String id : u.m_128431_()) used.put(id, u.m_128451_(id));
		return new Stock(t.m_128441_(RESTOCKED) ? t.m_128454_(RESTOCKED) : null, Map.copyOf(used));
	}

	static void write(CompoundTag person, Stock stock) {
		var t = new CompoundTag();
		if (stock.restocked() != null) t.m_128356_(RESTOCKED, stock.restocked());
		var u = new CompoundTag();
		stock.used().forEach(u::m_128405_);
		t.m_128365_(USED, u);
		person.m_128365_(STOCK, t);
	}

	// --- deputies ---------------------------------------------------------------------

	/** The living person of a person: themselves, or the first colleague in
	 *  their role and place who lives; null when none lives. */
	static String keeper(LivingData.World world, String id, Predicate<String> dead) {
		// "First" follows the order of world.persons(). A null settlement matches only another
		// null settlement.
		LivingData.Person p = world.person(id);
		if (p == null) return null;
		if (!dead.test(id)) return id;
		for (LivingData.Person other : world.persons())
			if (other.role().equals(p.role()) && Objects.equals(other.settlement(), p.settlement())
				&& !dead.test(other.id())) return other.id();
		return null;
	}

	/** The dead colleagues this person stands in for. Empty when the person
	 *  stands in for nobody (or is dead themselves). */
	static List<String> covers(LivingData.World world, String id, Predicate<String> dead) {
		List<String> covered = new ArrayList<>();
		LivingData.Person p = world.person(id);
		// A dead person covers nobody. Only colleagues whose keeper is this person are listed, so
		// with several living colleagues only the first in order covers.
		if (p == null || dead.test(id)) return covered;
		for (LivingData.Person other : world.persons())
			if (!other.id().equals(id) && other.role().equals(p.role())
				&& Objects.equals(other.settlement(), p.settlement())
				&& dead.test(other.id()) && id.equals(keeper(world, other.id(), dead)))
				covered.add(other.id());
		return covered;
	}

	// --- the rules, as data -----------------------------------------------------------

	/** The player already trades with this resident and has the merchant screen open. */
	static boolean alreadyOpen(boolean sameTrader, boolean merchantScreen) {
		return sameTrader && merchantScreen;
	}

	/** The refusal reason, or null = open the merchant screen. */
	static String refusal(boolean enabled, boolean hasOffers, boolean alive, boolean onDuty, boolean busyWithOther, double distanceSqr, boolean sameWorld) {
		// The order of the checks decides which reason is reported when several apply. check
		// expects each reason with all others passing.
		if (!enabled) return OFF;
		if (!hasOffers) return NONE;
		if (!alive) return GONE;
		// within reach and in the same world
		boolean inRange = sameWorld && !(distanceSqr > REACH * REACH);
		if (!inRange) return FAR;
		if (!onDuty) return CLOSED;
		if (busyWithOther) return BUSY;
		return null;
	}

	/** The offers of a person's role in this level's world. */
	static List<Offer> offersOf(ServerLevel level, LivingData.Person person) {
		return person == null ? List.of() : offersOf(lists(), People.source(level.m_46472_().m_135782_()), person.role());
	}

	/** A role's own offers; when it has none, those of the role named after
	 *  its last '#'. */
	static List<Offer> offersOf(Lists lists, String source, String role) {
		List<Offer> own = lists.of(source, role);
		int cut = role == null ? -1 : role.lastIndexOf('#');
		// Example: role "x#y" with no own offers falls back to the offers of role "y". A role
		// without '#', or a null role, stays with its own list, which is empty for null.
		return own.isEmpty() && cut >= 0 ? lists.of(source, role.substring(cut + 1)) : own;
	}

	// --- the opening ------------------------------------------------------------------

	/** Opens the trade with a resident; returns the refusal reason or null. */
	static String open(ServerPlayer player, SaiyanResident body) {
		ServerLevel level = (ServerLevel) body.m_9236_();
		Life life = body.life();
		LivingData.Person person = life == null ? null : life.person();
		List<Offer> offers = offersOf(level, person);
		People people = People.of(level.m_7654_());
		People.Person who = person == null ? null : people.get(People.key(level.m_46472_(), person.id()));
		// A person without a People record counts as living. Only a record marked dead, a dead or
		// removed body, or a missing person makes the trader gone.
		boolean alive = body.m_6084_() && !body.m_213877_()
			&& person != null && (who == null || !who.dead());
		String why = refusal(enabled(level.m_46472_()), !offers.isEmpty(), alive, onDuty(level.m_46468_()),
			body.m_7962_() != null && body.m_7962_() != player,
			player.m_20280_(body),
			player.m_9236_() == level && player.m_6084_() && !player.m_5833_());
		if (why != null) {
			// only closed and busy are said aloud by the resident
			if (life != null && (CLOSED.equals(why) || BUSY.equals(why)))
				say(life, "trade." + why);
			return why;
		}
		// This runs only after the refusal checks. A second open on the same screen returns
		// success without restocking or building offers again.
		if (alreadyOpen(body.m_7962_() == player, player.f_36096_ instanceof MerchantMenu))
			return null;
		// a person without a record gets one now
		if (who == null)
			who = Village.personOf(level, person.id(), Village.Record.of(level));
		long now = level.m_46467_();
		// The stock is prepared and written before the offers are built. The restock clock
		// therefore starts at the first opening even if every offer is filtered out and NONE is
		// returned below.
		Stock stock = prepare(read(who.saved), now);
		write(who.saved, stock);
		people.m_77762_();
		MerchantOffers built = new MerchantOffers();
		List<Offer> shown = new ArrayList<>();
		for (Offer offer : offers) {
			// only what the player may be offered
			if (!VehicleAcquisition.offered(player, offer.get().item())) continue;
			// used is looked up by the list offer's id. priced keeps the id, so the count matches.
			MerchantOffer made = build(priced(offer), stock.used(offer));
			if (made != null) {
				built.add(made);
				// built and shown are filled together and only for offers that were made, so index
				// i of one matches index i of the other for startTrade.
				shown.add(offer);
			}
		}
		// All offers were filtered or unbuildable. The stock was already written above.
		if (built.isEmpty()) return NONE;
		body.startTrade(player, built, shown, who.key);
		// title: the resident's name and their role's voice
		LivingData.Role role = life == null ? null : life.world().roles().get(person.role());
		body.m_45301_(player, Component.m_237110_(TITLE, body.m_5446_(),
			Component.m_237115_(role == null ? "gui.dmzsparking.resident.kicker" : "resident.dmzsparking.role." + role.voice())), 1);
		// the screen did not open
		if (!(player.f_36096_ instanceof MerchantMenu)) {
			body.m_7189_(null);
			return GONE;
		}
		LivingData.World world = life.world();
		People record = people;
		// As in the alive check, a person without a record counts as living here.
		List<String> covered = covers(world, person.id(),
			id -> {
				People.Person p = record.get(People.key(level.m_46472_(), id));
				return p != null && p.dead();
			});
		if (!covered.isEmpty())
			say(life, "trade.stand_in");
		DMZSparking.LOGGER.info("[Living] {} trades with {} ({} offers{}).",
			who.key, player.m_36316_().getName(), built.size(),
			covered.isEmpty() ? "" : ", standing in for " + String.join(", ", covered));
		return null;
	}

	// --- the price calculation --------------------------------------------------------

	/** Replaces the payment with emeralds when the item has a stall price
	 *  in {@link VehicleAcquisition}; otherwise the offer stays as it is. */
	static Offer priced(Offer offer) {
		int emeralds = VehicleAcquisition.stallPrice(offer.get().item());
		// A negative stall price means the item has none.
		return emeralds < 0 ? offer
			: new Offer(offer.id(), emeraldStacks(emeralds), offer.get(), offer.uses(), offer.source());
	}

	/** Emeralds as emerald blocks plus the rest in emeralds, each count at
	 *  most 64 and at least one emerald. */
	static List<Stack> emeraldStacks(int emeralds) {
		// Worked values: 128 gives 14 blocks (126) and 2 emeralds; 63 gives 7 blocks and no
		// emeralds; 5 gives 5 emeralds; 0 or a negative amount gives 1 emerald. Each count is
		// capped at 64, so at most 64 blocks and 64 emeralds are ever asked.
		int blocks = Math.min(64, Math.max(0, emeralds) / 9);
		int rest = Math.min(64, Math.max(1, emeralds - blocks * 9));
		return blocks == 0
			? List.of(new Stack("minecraft:emerald", rest))
			: emeralds - blocks * 9 <= 0
				? List.of(new Stack("minecraft:emerald_block", blocks))
				: List.of(new Stack("minecraft:emerald_block", blocks), new Stack("minecraft:emerald", rest));
	}

	// --- the blocks ---------------------------------------------------------------

	/** One list offer as a game offer, or null when an item does not exist
	 *  in this game (logged once per offer). */
	static MerchantOffer build(Offer offer, int used) {
		ItemStack a = stack(offer.give().get(0));
		ItemStack b = offer.give().size() > 1 ? stack(offer.give().get(1)) : ItemStack.f_41583_;
		ItemStack result = stack(offer.get());
		// The second payment is checked only when the list names one. An unknown second item drops
		// the whole offer instead of building it with one payment.
		if (a.m_41619_() || result.m_41619_() || offer.give().size() > 1 && b.m_41619_()) {
			// Keyed by offer id, so an id shared by several roles warns only once until the server
			// stops.
			if (TOLD.add("item/" + offer.id()))
				DMZSparking.LOGGER.warn("[Living] trade offer {} names an item this game does not have - left out.", offer.id());
			return null;
		}
		// The uses so far go in as used and the offer's uses as the maximum, so a spent offer
		// arrives sold out. Experience is 0.
		return new MerchantOffer(a, b, result, used, offer.uses(), 0, PRICE_MULTIPLIER);
	}

	/** The item stack of a list stack, or empty when the item does not exist. */
	private static ItemStack stack(Stack s) {
		ResourceLocation id = ResourceLocation.m_135820_(s.item());
		// The containsKey check comes first because Forge's getValue falls back to the registry's
		// default item for unknown ids. Without it, an unknown id would become a stack of that
		// default.
		Item item = id == null || !ForgeRegistries.ITEMS.containsKey(id) ? null : ForgeRegistries.ITEMS.getValue(id);
		return item == null ? ItemStack.f_41583_ : new ItemStack(item, s.count());
	}

	// --- the swap -----------------------------------------------------------------

	/** A trade has passed: read, count the use, write back, mark dirty. */
	static void traded(ServerLevel level, String personKey, Offer offer) {
		People people = People.of(level.m_7654_());
		People.Person who = people.get(personKey);
		if (who == null) return;
		write(who.saved, taken(read(who.saved), offer));
		people.m_77762_();
	}

	// --- residents speak ----------------------------------------------------------

	/** The resident says the topic, prefixed with their world's speech when it has one. */
	static void say(Life life, String topic) {
		// Without a world or speech the topic key is used unprefixed.
		String world = life.world() == null || life.world().speech() == null ? "" : life.world().speech() + ".";
		Speech.answerLine(life, Speech.key(world + topic, 0));
	}

	/** Forgets the play tests, the logged warnings and the lists when the server stops. */
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		TESTED.clear();
		TOLD.clear();
		// The file is read again on the next use after a restart.
		lists = null;
	}

	// --- the review ---------------------------------------------------------------

	public static List<String> check() {
		List<String> wrong = new ArrayList<>();
		Lists data = lists();
		List<Offer> traders = data.of("vegeta", "haendler");

		List<Offer> technicians = data.of("vegeta", "techniker");
		if (!traders.stream().map(Offer::id).toList().equals(List.of("P1", "P2", "P3", "P4", "P5")))
			wrong.add("the traders' offers are not P1-P5 from the data: " + traders.stream().map(Offer::id).toList());
		if (!technicians.stream().map(Offer::id).toList().equals(List.of("T1", "T2", "T3", "T4", "T5", "T6", "T7", "T8", "T9", "T10", "T11")))
			wrong.add("the technicians' offers are not T1-T11 from the data: " + technicians.stream().map(Offer::id).toList());
		// stall prices are paid as emerald blocks plus emeralds
		if (!emeraldStacks(128).equals(List.of(new Stack("minecraft:emerald_block", 14), new Stack("minecraft:emerald", 2)))
			|| !emeraldStacks(63).equals(List.of(new Stack("minecraft:emerald_block", 7)))
			|| !emeraldStacks(5).equals(List.of(new Stack("minecraft:emerald", 5)))
			|| !emeraldStacks(0).equals(List.of(new Stack("minecraft:emerald", 1))))
			wrong.add("a ship's configured price is not paid as its emerald blocks and emeralds");
		// the Namek island has no trade lists
		if (!data.of("namek_origin", "haendler").isEmpty()
			|| data.worlds().containsKey("namek_origin"))
			wrong.add("the Namek island has trade lists - it must stay exactly as it was");
		if (!data.released())
			wrong.add("the trade lists are not released in the data - Robin released them for normal play (20.10.2026)");
		// every item of the Vegeta lists exists
		for (Offer offer : concat(traders, technicians))
			for (Stack s : concat(offer.give(), List.of(offer.get()))) {
				ResourceLocation id = ResourceLocation.m_135820_(s.item());
				if (id == null || !ForgeRegistries.ITEMS.containsKey(id))
					wrong.add("offer " + offer.id() + " names " + s.item() + ", which this game does not have");
			}
		Offer p1 = traders.isEmpty() ? null : traders.get(0);
		if (p1 == null || !p1.give().equals(List.of(new Stack("minecraft:emerald", 2)))
			|| !p1.get().equals(new Stack("dragonminez:cooked_dino_meat", 1)) || p1.uses() != 10)
			wrong.add("P1 is not 2 emeralds for 1 cooked dino meat, 10 uses, as the data says");

		// the parse frame: a broken or double offer is left out, the rest holds
		JsonObject broken = JsonParser.parseString("""
			{"freigegeben":false,"welten":{"w":{"r":[
			 {"nr":"A","gib":[["minecraft:emerald",1]],"bekommt":["minecraft:bread",1],"nutzungen":3},
			 {"nr":"B","gib":[],"bekommt":["minecraft:bread",1],"nutzungen":3},
			 {"nr":"A","gib":[["minecraft:emerald",1]],"bekommt":["minecraft:bread",1],"nutzungen":3},
			 {"nr":"C","gib":[["minecraft:emerald",1],["minecraft:dirt",1],["minecraft:dirt",1]],"bekommt":["minecraft:bread",1],"nutzungen":3},
			 {"nr":"D","gib":[["minecraft:emerald",1]],"bekommt":["minecraft:bread",1],"nutzungen":0}]}}}""").getAsJsonObject();
		// Only A should remain: B has no payment, the second A repeats an id, C has three payments
		// and D has zero uses.
		Lists parsed = parse(broken);
		if (!parsed.of("w", "r").stream().map(Offer::id).toList().equals(List.of("A")))
			wrong.add("a broken or doubled offer is not left out: "
				+ parsed.of("w", "r").stream().map(Offer::id).toList());
		// an offer for an item that does not exist is not built
		Offer unknown = new Offer("X", List.of(new Stack("dmzsparking:no_such_item", 1)),
			new Stack("minecraft:bread", 1), 1, "");
		if (build(unknown, 0) != null)
			wrong.add("an offer of an unknown item is built");

		// the switch: a release or a play test opens, neither shuts
		if (enabled(false, false) || !enabled(false, true) || !enabled(true, false))
			wrong.add("the switch does not hold: off must shut, a test or a release must open");
		if (!OFF.equals(refusal(false, true, true, true, false, 1, true)))
			wrong.add("with the switch off a trade still opens");
		if (refusal(true, true, true, true, false, 1, true) != null)
			wrong.add("with the switch on a trade at the stall does not open");
		if (!NONE.equals(refusal(true, false, true, true, false, 1, true)))
			wrong.add("a role without offers opens a trade");
		// 6.5 blocks = 42.25: beyond reach
		if (!FAR.equals(refusal(true, true, true, true, false, 42.25, true))
			|| !FAR.equals(refusal(true, true, true, true, false, 1, false)))
			wrong.add("a trade opens from too far or from another world");
		if (!CLOSED.equals(refusal(true, true, true, false, false, 1, true)))
			wrong.add("a trade opens off duty");
		if (!BUSY.equals(refusal(true, true, true, true, true, 1, true)))
			wrong.add("a second player trades with a trader already trading");
		if (!GONE.equals(refusal(true, true, false, true, false, 1, true)))
			wrong.add("a dead person trades");
		// duty hours: the light half of the day, also for wrapped and negative times
		if (!onDuty(0) || !onDuty(11_999) || onDuty(12_000) || onDuty(23_999)
			|| !onDuty(30_000) || !onDuty(-18_000))
			wrong.add("duty hours are not the day's light half");

		// the clock and the stock
		Offer o = new Offer("P1", List.of(new Stack("minecraft:emerald", 2)), new Stack("minecraft:bread", 1), 10, "");
		var old = new CompoundTag();
		if (!read(old).equals(Stock.FULL) || read(old).used(o) != 0)
			wrong.add("a person without a stock field is not full (an old record must read as full)");
		Stock s = prepare(read(old), 1_000);
		if (s.restocked() == null || s.restocked() != 1_000)
			wrong.add("the first opening does not start the restock clock");
		// Twelve takes on a 10-use offer, to prove the cap.
		for (int i = 0; i < 12; i++) s = taken(s, o);
		if (s.used(o) != 10)
			wrong.add("an offer is taken past its uses: " + s.used(o));
		// the stock survives writing and reading a copy of the record
		var saved = new CompoundTag();
		write(saved, s);
		var reread = saved.m_6426_();
		if (!read(reread).equals(s))
			wrong.add("the stock does not survive saving and reading");
		// restock rule: after 24000 ticks, not a tick before; a clock that
		// went back restocks instead of holding the stock shut
		restockCases(Trade::prepare, s, o).forEach(wrong::add);
		// wrong rules must be caught
		if (restockCases((st, now) -> new Stock(now, Map.of()), s, o).isEmpty())
			wrong.add("Gegenprobe: a restock at every opening is not caught");
		// A rule that never restocks after the first start must fail as well.
		if (restockCases((st, now) -> st.restocked() == null ? new Stock(now, Map.of()) : st, s, o).isEmpty())
			wrong.add("Gegenprobe: a stock that never restocks is not caught");
		// negative counts read as unused
		var hand = new CompoundTag();
		var t = new CompoundTag();
		var u = new CompoundTag();
		u.m_128405_("P1", -4);
		t.m_128365_("genutzt", u);
		hand.m_128365_(STOCK, t);
		if (read(hand).used(o) != 0)
			wrong.add("a negative count is not read as unused");

		// Vegeta's traders: stand-ins and the same list
		LivingData.World world = LivingData.of(ResourceKey.m_135785_(
			Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("dmzsparking", "vegeta"))).orElse(null);
		if (world == null || world.person("stadt_haendler_1") == null || world.person("stadt_haendler_2") == null)
			wrong.add("Vegeta's two traders are not in the data");
		else {
			Set<String> none = Set.of(), first = Set.of("stadt_haendler_1"), both = Set.of("stadt_haendler_1", "stadt_haendler_2");

			// a living person keeps their own stall, otherwise the first
			// living colleague in role and place keeps it - and when all
			// are dead, the stall is shut
			if (!"stadt_haendler_1".equals(keeper(world, "stadt_haendler_1", none::contains)))
				wrong.add("a living trader does not keep their own stall");
			// With the first trader dead, the second both keeps the stall and lists the first as
			// covered.
			if (!"stadt_haendler_2".equals(keeper(world, "stadt_haendler_1", first::contains))
				|| !covers(world, "stadt_haendler_2", first::contains).equals(List.of("stadt_haendler_1")))
				wrong.add("the second trader does not stand in for a dead first");
			if (keeper(world, "stadt_haendler_1", both::contains) != null)
				wrong.add("a stall with all its traders dead is not shut");
			// nobody stands in for a living person, and nobody of another role stands in
			if (!covers(world, "stadt_haendler_2", none::contains).isEmpty())
				wrong.add("a trader stands in for a living colleague");
			// the second technician stands in for a dead first
			Set<String> techDead = Set.of("basis_techniker_1");
			if (world.person("basis_techniker_1") != null
				&& !"basis_techniker_2".equals(keeper(world, "basis_techniker_1", techDead::contains)))
				wrong.add("the second technician does not stand in for a dead first");
			// The watch is checked with the first trader dead; a different role must never list
			// them.
			if (covers(world, "stadt_wache_markt", first::contains).contains("stadt_haendler_1"))
				wrong.add("a person of another role stands in for a trader");

			if (!data.of("vegeta", world.person("stadt_haendler_1").role())
				.equals(data.of("vegeta", world.person("stadt_haendler_2").role())))
				wrong.add("the two traders do not have the same list");
		}
		return wrong;
	}

	/** Checks a restock rule {@code (stock, tick) -> stock} against a spent
	 *  stock; returns the reason lines (empty = holds). */
	private static List<String> restockCases(BiFunction<Stock, Long, Stock> rule, Stock spent, Offer o) {
		List<String> wrong = new ArrayList<>();
		// spent was started at tick 1000. At 24999 only 23999 ticks have passed; at 25000 exactly
		// 24000 have; 500 lies before the start.
		if (rule.apply(spent, 24_999L).used(o) != o.uses())
			wrong.add("the stock restocks before 24000 ticks");
		Stock after = rule.apply(spent, 25_000L);
		if (after.used(o) != 0 || after.restocked() == null || after.restocked() != 25_000L)
			wrong.add("the stock does not restock at 24000 ticks");
		if (rule.apply(spent, 500L).used(o) != 0)
			wrong.add("a clock that went back holds the stock shut");
		return wrong;
	}

	/**
	 * Always a new mutable list, so neither input is changed.
	 */
	private static <T> List<T> concat(List<? extends T> a, List<? extends T> b) {
		List<T> all = new ArrayList<>(a);
		all.addAll(b);
		return all;
	}
}
