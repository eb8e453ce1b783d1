package com.nornelio.dmzsparking.living;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.storage.StorageManager;
import com.dragonminez.server.util.BabaReviveService;
import com.dragonminez.server.world.dimension.OtherworldDimension;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.origin.EarthLanding;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Brings back the dead who are not online at the moment of the wish - and only
 * at their next login.
 *
 * The mark is saved per world under the player it waits for: their name, who
 * marked them, with which dragon, for which death, and when. At the login of a
 * marked player, once their character has loaded, a safe spot is searched near
 * the place where they fell; if one is found, they are moved there and brought
 * back. If none is found, the mark stays for the next login.
 *
 * The mark lapses without moving anyone when they already live again, or when
 * they have died once more since the wish.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class OfflineRevival extends SavedData {

	/**
	 * Name of the saved data, one per world.
	 */
	static final String NAME = "dmzsparking_offline_revival";

	/** Every list in the chat marks the offline players with this. */
	public static final String LABEL = " (offline)";

	/** How near "the place where they fell" the spot may lie, in blocks. */
	static final int REACH = 16;

	/**
	 * How many ticks a marked player's DragonMineZ data may take to load. Past
	 * it the revival waits for the next login.
	 */
	static final int LOAD_PATIENCE_TICKS = 1200;

	/**
	 * Translation keys. Each message also passes an English fallback text.
	 */
	static final String MARKED = "wish.dmzsparking.revive_offline.marked";
	static final String BACK = "wish.dmzsparking.revive_offline.back";
	static final String BACK_WISHER = "wish.dmzsparking.revive_offline.back_wisher";
	static final String LAPSED_ALIVE = "wish.dmzsparking.revive_offline.lapsed_alive";
	static final String LAPSED_DIED = "wish.dmzsparking.revive_offline.lapsed_died";
	static final String NO_PLACE = "wish.dmzsparking.revive_offline.no_place";
	static final String NOT_LOADED = "wish.dmzsparking.revive_offline.not_loaded";

	/** An offline player who could be wished back: who they were, and how often they had died. */
	record Dead(String name, int deaths) {}

	/** One wish, saved under the player it waits for; {@code deaths < 0} when the saved mark has no death counter. */
	record Mark(String name, String by, UUID byId, String dragon, int deaths, long time) {}

	/** What one wish marked: who, and which {@code "name"}-keyed entries were refused, and why. */
	record Marked(List<UUID> targets, List<SharedRevival.Refusal> refused) {
		/**
		 * Shared result when a wish marked nobody and refused nobody.
		 */
		static final Marked NONE = new Marked(List.of(), List.of());
	}

	/** What a login of a marked player means. */
	enum Outcome { NONE, LAPSED_ALIVE, LAPSED_DIED, NO_PLACE, REVIVE }

	/**
	 * The rules, separated from the world: what a wish may mark and what a
	 * login of the marked player means are decided here. The coordinator moves
	 * and brings back the people, and {@link #BROKEN} is a rule set with the
	 * guards dropped - so {@link #check} can tell cases that catch faults from
	 * cases that catch nothing.
	 */
	interface Rules {
		/** Marks what may be marked - max that many, never twice over. */
		Marked mark(OfflineRevival data, List<UUID> requested, Predicate<UUID> online, int room,
				Function<UUID, Mark> make);

		/** What a login of the marked player means. */
		Outcome decide(Mark mark, boolean alive, int deaths, boolean placeFound);
	}

	/**
	 * Offline dead by player id, with name and death count at logout or server stop. Insertion
	 * order is kept when saving.
	 */
	final Map<UUID, Dead> dead = new LinkedHashMap<>();

	/**
	 * Waiting marks, keyed by the player they wait for. At most one per player.
	 */
	final Map<UUID, Mark> marks = new LinkedHashMap<>();

	/** Marked players who are online again and now wait for their character to load. */
	private static final Map<UUID, Integer> WAITING = new ConcurrentHashMap<>();

	/** The real rules. */
	static final Rules REAL = new Rules() {
		/** Offline, dead, not marked yet - up to the room left, no duplicates; refusals are remembered. */
		@Override
		public Marked mark(OfflineRevival data, List<UUID> requested, Predicate<UUID> online, int room,
				Function<UUID, Mark> make) {
			if (requested == null || requested.isEmpty()) return Marked.NONE;
			List<UUID> marked = new ArrayList<>();
			List<SharedRevival.Refusal> refused = new ArrayList<>();
			for (UUID id : requested) {
				// Nulls, repeats within this wish, online players and players not recorded as
				// offline dead are skipped without a refusal. Only an existing mark or a full wish
				// yields a refusal.
				if (id == null || marked.contains(id) || online.test(id) || !data.dead.containsKey(id)) continue;
				// An existing mark is named before the room, so a player both marked and beyond
				// the room is refused as already waiting.
				String why = data.marks.containsKey(id) ? "a wish already waits for their login"
						: marked.size() >= room ? "this wish has no target left" : null;
				// putIfAbsent, not put: if a mark for this player appears between the check above
				// and here, nothing is overwritten and the player is refused as already waiting.
				if (why == null && data.marks.putIfAbsent(id, make.apply(id)) == null) {
					data.m_77762_();
					marked.add(id);
				} else {
					refused.add(new SharedRevival.Refusal(data.dead.get(id).name(),
							why == null ? "a wish already waits for their login" : why));
				}
			}
			// Nothing marked and nothing refused collapses to NONE. Otherwise both lists are
			// copied unmodifiable.
			return marked.isEmpty() && refused.isEmpty() ? Marked.NONE
					: new Marked(List.copyOf(marked), List.copyOf(refused));
		}

		/** Alive already, died again since the wish, no place - or, at last, sent to the wish. */
		@Override
		public Outcome decide(Mark mark, boolean alive, int deaths, boolean placeFound) {
			if (mark == null) return Outcome.NONE;
			if (alive) return Outcome.LAPSED_ALIVE;
			// Alive is checked first, so a player who lives again lapses as alive even if their
			// count moved. A mark read without its death counter carries -1, so any real count
			// other than -1 makes it lapse instead of reviving.
			if (deaths != mark.deaths()) return Outcome.LAPSED_DIED;
			return placeFound ? Outcome.REVIVE : Outcome.NO_PLACE;
		}
	};

	/** Distinct rules {@link #BROKEN} violates - so {@link #check} has to catch at least that many. */
	private static final int BROKEN_FAULTS = 7;

	/**
	 * Rules with the guards dropped: marks every offline player requested
	 * without asking, even the living, the already marked and those beyond the
	 * room, without saving a mark - and lets a login revive the marked player
	 * no matter whether they have died again or lived again meanwhile.
	 */
	static final Rules BROKEN = new Rules() {
		/** Marked - every offline one, even again. */
		@Override
		public Marked mark(OfflineRevival data, List<UUID> requested, Predicate<UUID> online, int room,
				Function<UUID, Mark> make) {
			List<UUID> marked = new ArrayList<>();
			for (UUID id : requested) {
				if (!online.test(id)) marked.add(id);
			}
			return new Marked(marked, List.of());
		}

		/** Revived at every login of the marked player. */
		@Override
		public Outcome decide(Mark mark, boolean alive, int deaths, boolean placeFound) {
			return Outcome.REVIVE;
		}
	};

	/** Checks that the real rules pass every case and that the broken ones are caught. */
	public static List<String> check() {
		List<String> wrong = check(REAL);
		List<String> caught = check(BROKEN);
		// check(BROKEN) must yield at least BROKEN_FAULTS messages. Fewer means the cases no
		// longer detect a dropped guard.
		if (caught.size() < BROKEN_FAULTS)
			wrong.add("the offline revival cases catch " + caught.size() + " of " + BROKEN_FAULTS
					+ " fault" + (BROKEN_FAULTS == 1 ? "" : "s") + " of a broken rule set: " + caught);
		return wrong;
	}

	/** Runs one rule set through throwaway instances and lists what it gets wrong. */
	private static List<String> check(Rules rules) {
		List<String> wrong = new ArrayList<>();
		UUID wisher = new UUID(2, 1);
		UUID gone = new UUID(2, 2);
		UUID living = new UUID(2, 3);
		UUID online = new UUID(2, 4);
		UUID other = new UUID(2, 5);
		Predicate<UUID> isOnline = id -> id.equals(wisher) || id.equals(online);
		OfflineRevival data = new OfflineRevival();
		data.dead.put(gone, new Dead("Gone", 3));
		data.dead.put(online, new Dead("Online", 1));
		data.dead.put(other, new Dead("Other", 1));
		// The fallbacks "?" and 0 only apply to ids outside the dead map. The real rules never
		// call make for those.
		Function<UUID, Mark> make = id -> new Mark(data.dead.containsKey(id) ? data.dead.get(id).name() : "?",
				"Wisher", wisher, "shenron", data.dead.containsKey(id) ? data.dead.get(id).deaths() : 0, 10L);

		// The alive and the online are never marked.
		if (!rules.mark(data, List.of(living, online), isOnline, 3, make).targets().isEmpty()
				|| data.marks.containsKey(living))
			wrong.add("a living or an online player is marked");
		// The same offline player is marked once - in one wish, never by a second one either.
		Marked first = rules.mark(data, List.of(gone, gone), isOnline, 3, make);
		Marked again = rules.mark(data, List.of(gone), isOnline, 3, make);
		if (first.targets().size() != 1 || !again.targets().isEmpty() || again.refused().isEmpty())
			wrong.add("the same offline player is marked twice (in one wish or by a second)");
		// Beyond the wish's targets, nobody is marked.
		if (!rules.mark(data, List.of(other), isOnline, 0, make).targets().isEmpty()
				|| data.marks.containsKey(other))
			wrong.add("an offline player is marked beyond the wish's targets");
		// Only a mark that is made is counted.
		OfflineRevival empty = new OfflineRevival();
		empty.dead.put(other, new Dead("Other", 1));
		// A separate instance with a fresh make: a rule set that lists a target without storing
		// its mark is caught here.
		Marked counted = rules.mark(empty, List.of(other), isOnline, 3,
				id -> new Mark("Other", "Wisher", wisher, "shenron", 1, 10L));
		if (counted.targets().stream().anyMatch(id -> !empty.marks.containsKey(id)))
			wrong.add("a target is counted without being marked - the wish would be spent for nothing");
		// Marks and offline dead survive the shutdown.
		OfflineRevival read = load(data.m_7176_(new CompoundTag()));
		if (!data.dead.equals(read.dead) || !data.marks.equals(read.marks))
			wrong.add("the marks or the offline dead are not read back after a restart: "
					+ read.marks + " / " + read.dead);
		Mark mark = read.marks.get(gone);
		// A marked, still dead player with a place is revived; without a place, or
		// after another death or another life, the mark lapses without moving anyone.
		if (rules.decide(mark, false, 3, true) != Outcome.REVIVE)
			wrong.add("a marked, still dead player with a safe place is not revived at the login");
		if (rules.decide(mark, false, 3, false) != Outcome.NO_PLACE)
			wrong.add("a player is moved although no safe place was found");
		// "Gone" died 3 times at the wish. A count of 4 at login means another death, so the mark
		// must lapse.
		if (rules.decide(mark, false, 4, true) != Outcome.LAPSED_DIED)
			wrong.add("a player who died again since the wish is revived by the old mark");
		if (rules.decide(mark, true, 3, true) != Outcome.LAPSED_ALIVE)
			wrong.add("a player revived another way is revived a second time by the mark");
		// A mark is consumed exactly once - two arrivals cannot revive twice.
		boolean taken = read.take(gone, mark);
		// After the first take the mark is gone: the second take must fail and decide must see no
		// mark.
		if (!taken || read.take(gone, mark) || rules.decide(read.marks.get(gone), false, 3, true) != Outcome.NONE)
			wrong.add("a mark is acted on twice");
		// A mark whose death counter is missing must not revive a player no wish asked for.
		CompoundTag broken = data.m_7176_(new CompoundTag());
		// Strips the counter key from the saved mark of "gone" to check the -1 path of load and
		// decide.
		broken.m_128469_("vorgemerkt").m_128469_(gone.toString()).m_128473_("tode");
		if (rules.decide(load(broken).marks.get(gone), false, 3, true) == Outcome.REVIVE)
			wrong.add("a mark without its death counter revives on a guess");
		return wrong;
	}

	/**
	 * One instance per server, loaded or created under NAME in the home world's data storage.
	 */
	static OfflineRevival of(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(OfflineRevival::load, OfflineRevival::new, NAME);
	}

	/** Takes the mark exactly if it is still there as looked up, and only once. */
	boolean take(UUID target, Mark mark) {
		// Two-argument remove compares by record equality, so a mark replaced since the lookup is
		// left alone and false is returned.
		boolean removed = marks.remove(target, mark);
		if (removed) m_77762_();
		return removed;
	}

	/** Lets a mark lapse; the data is dirtied only if a mark was there. */
	private void drop(UUID target) {
		if (marks.remove(target) != null) m_77762_();
	}

	private static OfflineRevival load(CompoundTag tag) {
		OfflineRevival data = new OfflineRevival();
		CompoundTag dead = tag.m_128469_("tot");
		for (String key : dead.m_128431_()) {
			UUID id = uuid(key);
			CompoundTag d = dead.m_128469_(key);
			// A dead entry without its counter is dropped. A mark without one is kept with -1 (see
			// decide), and an absent wisher id stays null.
			if (id != null && d.m_128441_("tode"))
				data.dead.put(id, new Dead(d.m_128461_("name"), d.m_128451_("tode")));
		}
		CompoundTag marks = tag.m_128469_("vorgemerkt");
		for (String key : marks.m_128431_()) {
			UUID id = uuid(key);
			CompoundTag m = marks.m_128469_(key);
			// Keys that are not UUIDs are skipped.
			if (id != null)
				data.marks.put(id, new Mark(m.m_128461_("name"), m.m_128461_("von"),
						m.m_128403_("vonId") ? m.m_128342_("vonId") : null,
						m.m_128461_("drache"), m.m_128441_("tode") ? m.m_128451_("tode") : -1, m.m_128454_("zeit")));
		}
		return data;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		CompoundTag dead = new CompoundTag();
		this.dead.forEach((id, d) -> {
			CompoundTag t = new CompoundTag();
			t.m_128359_("name", d.name());
			t.m_128405_("tode", d.deaths());
			dead.m_128365_(id.toString(), t);
		});
		tag.m_128365_("tot", dead);
		CompoundTag marks = new CompoundTag();
		this.marks.forEach((id, m) -> {
			CompoundTag t = new CompoundTag();
			t.m_128359_("name", m.name());
			t.m_128359_("von", m.by());
			if (m.byId() != null) t.m_128362_("vonId", m.byId());
			t.m_128359_("drache", m.dragon());
			// A negative count is left out, so a mark without a counter stays without one after
			// the next load.
			if (m.deaths() >= 0) t.m_128405_("tode", m.deaths());
			t.m_128356_("zeit", m.time());
			marks.m_128365_(id.toString(), t);
		});
		tag.m_128365_("vorgemerkt", marks);
		return tag;
	}

	/**
	 * Returns null for a key that is not a valid UUID, so bad entries are skipped instead of
	 * failing the load.
	 */
	private static UUID uuid(String key) {
		try {
			return UUID.fromString(key);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	// === The wish ===

	/** The offline dead not marked yet: who could be wished back, by name. */
	static List<Map.Entry<UUID, String>> listed(MinecraftServer server, int most) {
		OfflineRevival data = of(server);
		List<Map.Entry<UUID, String>> out = new ArrayList<>();
		data.dead.forEach((id, d) -> {
			// Offline means no online player with this id. Already marked players are left out so
			// they cannot be picked twice.
			if (server.m_6846_().m_11259_(id) == null && !data.marks.containsKey(id))
				out.add(Map.entry(id, d.name() + LABEL));
		});
		out.sort(Comparator.comparing(Map.Entry::getValue, String.CASE_INSENSITIVE_ORDER));
		// Sorted by label ignoring case, then cut to the first "most" entries.
		return out.size() > most ? List.copyOf(out.subList(0, most)) : out;
	}

	/** Marks what may be marked - max that many, never online or already marked, never twice over. */
	static Marked mark(ServerPlayer wisher, String dragon, List<UUID> requested, int room) {
		MinecraftServer server = wisher.m_20194_();
		OfflineRevival data = of(server);
		long now = server.m_129783_().m_46467_();
		// The lookups in make cannot miss: the rules only call it for ids found in the dead map.
		Marked marked = REAL.mark(data, requested, id -> server.m_6846_().m_11259_(id) != null, room,
				id -> new Mark(data.dead.get(id).name(), wisher.m_36316_().getName(), wisher.m_20148_(), dragon,
						data.dead.get(id).deaths(), now));
		for (UUID id : marked.targets())
			DMZSparking.LOGGER.info("[Living] {} wished {} (offline, {} death(s)) back with {} - marked for their next login.",
					wisher.m_36316_().getName(), data.dead.get(id).name(), data.dead.get(id).deaths(), dragon);
		return marked;
	}

	/** The wisher learns right at the wish: who waits for their login now, who was refused. */
	static void report(ServerPlayer wisher, Marked marked) {
		OfflineRevival data = of(wisher.m_20194_());
		for (UUID id : marked.targets()) {
			Mark m = data.marks.get(id);
			// Falls back to the raw id if the mark is no longer there.
			wisher.m_213846_(Component.m_264642_(MARKED,
					"%s is offline - they will live again at their next login, near where they fell.",
					m == null ? id.toString() : m.name()).m_130940_(ChatFormatting.GOLD));
		}
		for (SharedRevival.Refusal refusal : marked.refused())
			wisher.m_213846_(Component.m_264642_("wish.dmzsparking.revive_shared.refused",
					"%s could not be brought back (%s) - the wish was still used.",
					refusal.key(), refusal.why()).m_130940_(ChatFormatting.RED));
	}

	// === The login ===

	/**
	 * Records a leaver's fate - only once their DragonMineZ data has loaded, so
	 * an unfinished load never overwrites what is known about them.
	 */
	private static void note(ServerPlayer player) {
		// Returning here keeps the entry recorded at an earlier logout instead of replacing it
		// with half-loaded stats.
		if (StorageManager.isLoadPending(player)) return;
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (stats == null) return;
		OfflineRevival data = of(player.m_20194_());
		Dead now = stats.getStatus().isHasCreatedCharacter() && !stats.getStatus().isAlive()
				? new Dead(player.m_36316_().getName(), stats.getStatus().getDeathCount()) : null;
		// remove/put return the previous entry, so the data is dirtied only when the recorded fate
		// actually changed. A living player, or one without a created character, loses their
		// entry.
		if (!Objects.equals(now, now == null ? data.dead.remove(player.m_20148_())
				: data.dead.put(player.m_20148_(), now)))
			data.m_77762_();
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.m_20194_() == null) return;
		// Ends any wait on leaving. The next login starts it again from zero.
		WAITING.remove(player.m_20148_());
		note(player);
	}

	/** Records the fate of every player still online when the server stops. */
	@SubscribeEvent
	public static void onStopping(ServerStoppingEvent event) {
		for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) note(player);
	}

	/**
	 * A marked player came back online - then the wait of
	 * {@link #onServerTick} starts for their character to load.
	 */
	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.m_20194_() == null) return;
		// Only players with a waiting mark enter the wait.
		if (of(player.m_20194_()).marks.containsKey(player.m_20148_()))
			WAITING.put(player.m_20148_(), 0);
	}

	/**
	 * Waits for DragonMineZ to finish loading the marked players; only then is
	 * their wish judged.
	 */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || WAITING.isEmpty()) return;
		MinecraftServer server = event.getServer();
		// Iterates over a copy, since entries are removed inside the loop.
		for (UUID id : new ArrayList<>(WAITING.keySet())) {
			ServerPlayer player = server.m_6846_().m_11259_(id);
			if (player == null || player.m_9232_()) {
				WAITING.remove(id);
				continue;
			}
			if (StorageManager.isLoadPending(player)) {
				// Counts ticks still spent loading. At 1200 ticks (one minute at the standard 20
				// ticks per second) the wait ends and the mark stays for the next login.
				int waited = WAITING.merge(id, 1, Integer::sum);
				if (waited >= LOAD_PATIENCE_TICKS) {
					WAITING.remove(id);
					DMZSparking.LOGGER.warn("[Living] {}: DragonMineZ did not load them within {} ticks - the revival waits for the next login.",
							player.m_36316_().getName(), LOAD_PATIENCE_TICKS);
					player.m_213846_(Component.m_264568_(NOT_LOADED,
							"A wish to bring you back is waiting, but your character did not load in time - it is tried again at your next login.").m_130940_(ChatFormatting.RED));
				}
				continue;
			}
			// Loaded: the wait ends before judging, so a player is judged once per login.
			WAITING.remove(id);
			arrive(server, player);
		}
	}

	/** The character is loaded: judges the wish and, if it stands, brings the player back. */
	private static void arrive(MinecraftServer server, ServerPlayer player) {
		OfflineRevival data = of(server);
		Mark mark = data.marks.get(player.m_20148_());
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (mark == null || stats == null) return;
		// "Created character, but not alive" is the only dead state - a player
		// without a created character is judged like one who lives again.
		boolean alive = stats.getStatus().isAlive() || !stats.getStatus().isHasCreatedCharacter();
		int deaths = stats.getStatus().getDeathCount();
		// The place is searched only when the outcome can still be REVIVE or NO_PLACE. For a lapse
		// it stays null.
		Place place = !alive && deaths == mark.deaths() ? place(server, player) : null;
		Outcome outcome = REAL.decide(mark, alive, deaths, place != null && place.spot().at() != null);
		String who = player.m_36316_().getName();
		switch (outcome) {
			case LAPSED_ALIVE -> {
				data.drop(player.m_20148_());
				DMZSparking.LOGGER.info("[Living] {}: the wish of {} lapsed - alive already (brought back another way).", who, mark.by());
				player.m_213846_(Component.m_264642_(LAPSED_ALIVE,
						"%s wished you back to life, but you live already - the wish lapsed.", mark.by()).m_130940_(ChatFormatting.GRAY));
				return;
			}
			case LAPSED_DIED -> {
				data.drop(player.m_20148_());
				DMZSparking.LOGGER.info("[Living] {}: the wish of {} lapsed - {} death(s) now, {} at the wish.", who, mark.by(), deaths, mark.deaths());
				player.m_213846_(Component.m_264642_(LAPSED_DIED,
						"%s wished you back to life, but you have died again since - the wish lapsed.", mark.by()).m_130940_(ChatFormatting.GRAY));
				return;
			}
			case NO_PLACE -> {
				DMZSparking.LOGGER.warn("[Living] {}: no safe place for the revival - kept for the next login. {}", who, place == null ? "" : place.spot().line());
				player.m_213846_(Component.m_264568_(NO_PLACE,
						"A wish to bring you back is waiting, but no safe place was found near where you fell - it is tried again at your next login.").m_130940_(ChatFormatting.RED));
				return;
			}
			default -> {}
		}
		// Only REVIVE goes on. NONE needs no message.
		if (outcome != Outcome.REVIVE) return;
		// The player is moved into the found place first, and only once they
		// actually are in it is the mark taken - were the travel to be refused,
		// the mark stays for the next login and is tried again.
		ServerLevel level = place.level();
		Vec3 at = place.spot().at();
		DMZSparking.LOGGER.info("[Living] {}: revival of {}'s wish | {}", who, mark.by(), place.spot().line());
		player.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), 0f);
		// The move may be refused. Then the player is still in the old level and the mark stays
		// untouched.
		if (player.m_9236_() != level) {
			DMZSparking.LOGGER.warn("[Living] {}: the travel to {} was refused - the revival waits for the next login.", who, level.m_46472_().m_135782_());
			player.m_213846_(Component.m_264568_(NO_PLACE,
					"A wish to bring you back is waiting, but no safe place was found near where you fell - it is tried again at your next login.").m_130940_(ChatFormatting.RED));
			return;
		}
		player.f_19789_ = 0f;
		player.m_20256_(Vec3.f_82478_);
		// The removal only succeeds while the stored mark still equals the one judged above.
		// Otherwise nothing is revived, although the player has already been moved.
		if (!data.take(player.m_20148_(), mark)) return;
		// The revived player no longer appears among the offline dead.
		data.dead.remove(player.m_20148_());
		BabaReviveService.reviveFully(player, stats);
		player.m_213846_(Component.m_264642_(BACK, "%s wished you back to life - you stand near where you fell.", mark.by()).m_130940_(ChatFormatting.GOLD));
		ServerPlayer wisher = mark.byId() == null ? null : server.m_6846_().m_11259_(mark.byId());
		if (wisher != null)
			wisher.m_213846_(Component.m_264642_(BACK_WISHER, "%s logged in and lives again.", who).m_130940_(ChatFormatting.GOLD));
		DMZSparking.LOGGER.info("[Living] {} lives again by {}'s wish ({}), at {} {}.",
				who, mark.by(), mark.dragon(), level.m_46472_().m_135782_(), BlockPos.m_274446_(at).m_123344_());
	}

	private record Place(ServerLevel level, EarthLanding.Spot spot) {}

	/**
	 * Where the dead player is brought back: near the place of the last death,
	 * first below and then at the surface, unless that place is unknown or in
	 * the Otherworld; failing that, at the surface around the spawn of the home
	 * world. The trail of every attempt is returned on any outcome.
	 */
	private static Place place(MinecraftServer server, ServerPlayer player) {
		GlobalPos death = player.m_219759_().orElse(null);
		ServerLevel level = death == null ? null : server.m_129880_(death.m_122640_());
		List<String> tried = new ArrayList<>();
		// An unknown death place, a level that no longer exists or the Otherworld skips straight
		// to the spawn search.
		if (level != null && !level.m_46472_().equals(OtherworldDimension.OTHERWORLD_KEY)) {
			// Below first, then at the surface, both within REACH blocks of the death position.
			for (boolean surface : new boolean[]{false, true}) {
				EarthLanding.Spot spot = EarthLanding.nearestNow(level, player, death.m_122646_(), REACH, surface);
				if (spot.at() != null) return new Place(level, spot);
				tried.add(spot.line());
			}
		} else {
			tried.add("death place " + (death == null ? "unknown"
					: death.m_122640_().m_135782_() + " " + death.m_122646_().m_123344_()) + " is no world of the living");
		}
		ServerLevel earth = server.m_129783_();
		EarthLanding.Spot spot = EarthLanding.nearestNow(earth, player, earth.m_220360_(), REACH, true);
		tried.add(spot.line());
		// The spawn spot is rebuilt with the full trail, so a NO_PLACE log shows every attempt,
		// not just the last.
		return new Place(earth, new EarthLanding.Spot(spot.at(), String.join(" || ", tried)));
	}

	/** Clears the login waits, so none carry over into the next server start. */
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// WAITING is static and outlives one server run in the same process. Without this, a stale
		// wait could act after the next start.
		WAITING.clear();
	}
}
