/*
 * Runs the repeatable attack on Vegeta from a once-a-second server step. Each step reads the
 * series record in the galaxy data and then does one of three things: starts a run by schedule or
 * by played time, pauses or resumes the run, or moves it from warning to battle. During the battle
 * it brings in post groups and waves, drops lost soldiers, sets new ones down and steers them.
 * Every saved change goes through GalaxyEvents.write with a lambda that may refuse by returning
 * false; the in-memory sets, maps and boss bar only mirror the run and are reset when the server
 * stops. Event handlers guard soldier targets, credit damage, pledge attackers and evacuate
 * residents, and the player commands return null or a refusal key.
 */
package com.nornelio.dmzsparking.galaxy;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.ArenaSpawnGuard;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.compat.OverhaulGate;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.NamedLife;
import com.nornelio.dmzsparking.living.PlanetFolk;
import com.nornelio.dmzsparking.openworld.OpenWorld;
import com.nornelio.dmzsparking.openworld.OpenWorldRules;
import com.nornelio.dmzsparking.story.StoryTracker;
import com.nornelio.dmzsparking.testbau.NamedFigures;
import com.nornelio.dmzsparking.vegeta.VegetaArrival;
import com.nornelio.dmzsparking.vegeta.VegetaWorldgen;
import com.nornelio.dmzsparking.vehicle.SceneryPath;
import com.nornelio.dmzsparking.vehicle.SceneryShip;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Frieza army attacks Vegeta: a repeatable world event with a warning, a
 * battle of posts and waves, evacuations of the residents, and a roll drawn at
 * the start and kept hidden until the end, which decides whether the planet
 * holds or falls.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FriezaInvasion {

	/** The world rule that switches the attack on and off. */
	public static final String RULE = "friezaAttack";

	/** The first run's id; later runs add their number. */
	public static final String BASE = "frieza_attack_vegeta";

	/**
	 * Key in each soldier's persistent data that holds the id of the run it belongs to;
	 * soldierEvent reads it, and the target, join, death and dissolve paths use it to recognise
	 * soldiers.
	 */
	static final String TAG = "dmzsparking.invasion";
	/**
	 * Compound in a soldier's persistent data that maps a player's UUID string to the total damage
	 * that player has dealt to it; onHurt adds to it and onDeath picks the largest entry.
	 */
	static final String DAMAGE = "dmzsparking.invasionDamage";
	// The series record in the galaxy data: "runs" counts the runs, "current"
	// holds the id of the running run (empty when none runs).
	static final String SERIES = "worldEvents";
	/**
	 * The same compound also holds "playedTicks" for the interval start, "announcedSlot" and
	 * "firedSlot" for the schedule, "lastEndedAt", and the village field found by
	 * findVillageField.
	 */
	static final String SERIES_KEY = "friezaAttack";
	/**
	 * Compound in a run's record mapping a player's UUID string to wage minutes; the presence of a
	 * key is what makes handOver and resultLines treat that player as paid in minutes rather than
	 * training points.
	 */
	static final String WAGE = "wageMinutes";

	/** DMZ's Frieza soldiers: the first two are common soldiers, the third leads each post. */
	public static final List<String> SOLDIERS = List.of(
			"dragonminez:saga_friezasoldier01",
			"dragonminez:saga_friezasoldier02",
			"dragonminez:saga_friezasoldier03");

	/** The lower end of the soldiers' strength shown on the offer card. */
	static final long POWER_LOW = 1_800L;
	/** The upper end of the soldiers' strength shown on the offer card. */
	static final long POWER_HIGH = 3_200L;

	/** Where travel help sets players down on Vegeta, and the pod field's fallback. */
	static final BlockPos PAD = new BlockPos(252, 153, -231);

	/** The residents' place that marks the spaceport pod field. */
	static final String POD_FIELD = "wartung_pod";

	/** The ticks after which a soldier missing from a visited world counts as lost. */
	static final long VANISHED = 1_200L;

	/**
	 * In steer, a soldier whose target is a standing guard keeps that target only while it is
	 * within this many blocks.
	 */
	static final double SEEK = 48.0;

	/** The centre of the village field search when the "sparring_dorf" place is unknown. */
	static final BlockPos VILLAGE = new BlockPos(-550, 82, 486);
	/** The widest ring of the village field search, in blocks. */
	static final int FIELD_SEARCH = 40;
	/** The distance the village field keeps from occupied places. */
	static final double FIELD_CLEARANCE = 6.0;
	/** The field side: FIELD_SIZE x FIELD_SIZE blocks. */
	static final int FIELD_SIZE = 5;
	/**
	 * Key in the series record for the village pod field's x, y and z; villageField counts the
	 * field as found only when "y" is present.
	 */
	static final String VILLAGE_FIELD = "villageField";
	/** Whether an attack is shown on the bar right now. */
	private static volatile boolean running;

	/** When the village field search last ran - it retries once a minute, not every second. */
	private static long fieldTriedAt = Long.MIN_VALUE;

	/**
	 * One boss bar for the whole server, created on the first show and emptied by hideBar; it is
	 * never saved.
	 */
	private static ServerBossEvent bar;
	/**
	 * Players who were already offered the run named in offeredFor; adding happens in offer even
	 * when no card is shown, so each player is asked at most once until the set is cleared or they
	 * are removed from it.
	 */
	private static final Set<UUID> OFFERED = new HashSet<>();
	/**
	 * The game time at which each soldier UUID was last found loaded on Vegeta; reconcile measures
	 * absence from it, and because it lives only in memory a restart starts every count again.
	 */
	private static final Map<UUID, Long> SEEN = new HashMap<>();
	/**
	 * The run id OFFERED belongs to; step clears the set when the current id differs.
	 */
	private static String offeredFor = "";

	/** Living residents' guards, the soldiers' targets when no fair player is near. */
	private static final Predicate<Entity> FOLK_GUARD = x -> x.m_6084_() && PlanetFolk.guardStanding(x);

	/** The field targets this class has set in players' trackers. */
	private static final Map<UUID, StoryTracker.Target> AIMED = new HashMap<>();

	/** The capital ship's hover point above Vegeta. */
	static final double[] DBS_AT = {130.5, 262.0, -249.5};
	/** The capital ship's hover bob once it has arrived. */
	static final double DBS_BOB = 0.5;
	/** How far away the capital ship starts its approach during the warning. */
	static final double DBS_APPROACH = 600.0;
	/**
	 * Upper limit, in ticks, of the capital ship's approach, so with a long warning the ship has
	 * arrived well before the warning ends; fleet also keeps it at least one tick.
	 */
	static final long DBS_APPROACH_MAX = 3000L;
	/**
	 * Ticks the capital ship takes in fleetLeaves to move DBS_APPROACH blocks away.
	 */
	static final long DBS_LEAVE_TICKS = 400L;
	/** How high above its landing spot a transporter comes down from. */
	static final double TRANSPORTER_DROP = 40.0;
	/** How high a transporter lifts when it leaves. */
	static final double TRANSPORTER_LIFT = 60.0;
	/**
	 * Ticks a transporter takes to come down or lift; when a descent starts, its touchdown time is
	 * saved as now plus this, and soldiers of that post are not set down before then.
	 */
	static final long TRANSPORTER_TICKS = 100L;
	static final double TRANSPORTER_HEIGHT = 3.56;

	/** The transporter's landing footprint and the ring searched around each post. */
	static final int LAND_HALF_X = 2, LAND_HALF_Z = 4, LAND_RING_IN = 12, LAND_RING_OUT = 24;
	/**
	 * The smallest horizontal distance, in blocks, a landing spot must keep from every occupied
	 * place; passed to landingRefusal.
	 */
	static final double LAND_CLEARANCE = 4.0;
	/**
	 * Passed to landingRefusal together with the footprint's height spread and the difference
	 * between its lowest column and the post's ground.
	 */
	static final int LAND_STEP_HEIGHT = 3;

	/** The height an evacuation pod rises to when Vegeta falls. */
	static final double POD_TOP = 319.0;
	/** The ticks an evacuation pod takes to rise. */
	static final long POD_RISE = 120L;

	/**
	 * Only static members; no instance is ever made.
	 */
	private FriezaInvasion() {}

	/**
	 * The id of run {@code run} of the series. The first run keeps the base id,
	 * every later one takes its number as suffix, so each run has its own record.
	 */
	public static String eventId(int run) {
		// Run 1, and anything at or below 1, gives BASE; run 3 gives BASE followed by "_3". check
		// verifies both properties.
		return run <= 1 ? BASE : BASE + "_" + run;
	}

	/**
	 * Reads the nested compound under SERIES and SERIES_KEY. For a missing key a CompoundTag read
	 * hands back a new empty tag that is not attached to the data, so every writer copies it,
	 * edits the copy and stores it back with putSeries.
	 */
	static CompoundTag series(CompoundTag data) {
		return data.m_128469_(SERIES).m_128469_(SERIES_KEY);
	}

	/** The id of the running run, empty when none runs. */
	public static String current(MinecraftServer server) {
		// A missing "current" reads as the empty string, which the rest of the class treats as "no
		// run".
		return series(GalaxyState.of(server).data()).m_128461_("current");
	}

	/** How many runs of this series have started. */
	static int runs(CompoundTag data) {
		// Zero before any run has started; the loops over all runs start at 1 and so do nothing
		// then.
		return series(data).m_128451_("runs");
	}

	/** The running run's record, if one runs and is not finished. */
	static CompoundTag open(MinecraftServer server) {
		// An empty id means no run, so null without touching the event records.
		String id = current(server);
		if (id.isEmpty()) return null;
		GalaxyState.Phase phase = GalaxyState.phase(GalaxyState.of(server).data(), id);
		// PENDING_RESUME, the paused state with nobody online, still counts as open, so pledges,
		// evacuations and commands keep working while the clock stands; DONE, PENDING and UNKNOWN
		// do not.
		if (phase != GalaxyState.Phase.RUNNING && phase != GalaxyState.Phase.PENDING_RESUME) return null;
		return GalaxyState.eventRecord(GalaxyState.of(server).data(), id);
	}

	/**
	 * Stores the series back into its parent and the parent back into the data; both puts are
	 * needed because either compound may have been a detached empty tag when the key was missing.
	 */
	private static void putSeries(CompoundTag data, CompoundTag series) {
		CompoundTag all = data.m_128469_(SERIES);
		all.m_128365_(SERIES_KEY, series);
		data.m_128365_(SERIES, all);
	}

	/**
	 * Whether the running run lets this player travel: only a pledged player, and
	 * only towards Vegeta.
	 */
	static boolean travelHelp(MinecraftServer server, ServerPlayer player, Planets.Planet planet) {
		// Any planet other than Vegeta yields a null event and so no help.
		CompoundTag event = planet == Planets.VEGETA ? open(server) : null;
		// Only a pledged player of an open run gets the help.
		return event != null && InvasionRules.pledged(event, player.m_20148_());
	}

	/**
	 * Why an attack cannot start now, or {@code null} when it can.
	 */
	public static String startRefusal(MinecraftServer server) {
		// The checks run in this order and the first failing one decides the key, so a disabled
		// config hides every later reason.
		GalaxyState galaxy = GalaxyState.of(server);
		CompoundTag data = galaxy.data();
		if (!WorldEventConfig.read(WorldEventConfig.ENABLED)) return "config_off";
		if (!Boolean.TRUE.equals(GalaxyState.worldRule(data, RULE))) return "rule_off";
		if (galaxy.readOnly()) return "read_only";
		if (open(server) != null) return "running";
		// The run counter never goes down, so once MAX_RUNS runs have started the series refuses
		// for good; with MAX_RUNS 3, run 3 having started is enough.
		if (runs(data) >= WorldEventConfig.read(WorldEventConfig.MAX_RUNS)) return "max_runs";

		GalaxyState.PlanetState planet = GalaxyState.planetState(data, Planets.VEGETA.id());
		if (!planet.standing()) return "planet_not_standing";
		// Any planet's running countdown blocks the start, not just Vegeta's.
		if (!PlanetFate.countdowns(server).isEmpty()) return "countdown";
		if (server.m_129880_(VegetaWorldgen.VEGETA) == null) return "no_world";
		// Readiness is asked for with the start - and requested when missing.
		if (!VegetaArrival.readiness(server).ready()) {
			VegetaArrival.request(server, "the world event's start");
			return "not_ready";
		}
		// Null here means every check passed; the readiness check before it is the only one with a
		// side effect.
		return null;
	}

	/**
	 * The start of an attack - refused for the reasons of {@link #startRefusal}.
	 *
	 * @param server the running server
	 * @param by     who starts it - {@code null} for the server
	 * @param how    the path, for the chronicle
	 * @return {@code null} on a start, else the refusal's key
	 */
	public static String start(MinecraftServer server, ServerPlayer by, String how) {
		// The refusal is checked before anything is drawn or written; GalaxyState.startEvent
		// inside the write can still refuse afterwards.
		String refused = startRefusal(server);
		if (refused != null) return refused;

		long now = server.m_129783_().m_46467_();
		// The roll, 0 to 99, is drawn from the overworld's random before the write and saved with
		// setRollOnce, so later steps never change it.
		int roll = server.m_129783_().m_213780_().m_188503_(100);
		// One-element array so the id built inside the lambda can be read after the write.
		String[] id = new String[1];
		boolean started = GalaxyEvents.write(server, "start of the world event", data -> {
			// Works on a copy, so a refused write leaves the stored series untouched; only
			// putSeries at the end replaces it.
			CompoundTag series = series(data).m_6426_();
			int number = series.m_128451_("runs") + 1;
			id[0] = eventId(number);
			// A refused startEvent makes the whole write return false, which the caller reports as
			// "read_only".
			if (!GalaxyState.startEvent(data, id[0], VegetaWorldgen.VEGETA.m_135782_().toString(), PAD, now)) return false;
			CompoundTag event = GalaxyState.eventRecord(data, id[0]);
			InvasionRules.setStage(event, InvasionRules.Stage.WARNING);
			InvasionRules.setRollOnce(event, roll);
			event.m_128405_("run", number);
			// The chronicle name is the player's name, or the path text for a start by the server.
			event.m_128359_("startedBy", by == null ? how : by.m_36316_().getName());
			series.m_128405_("runs", number);
			series.m_128359_("current", id[0]);
			// Resets the played time, so the interval for the next automatic start counts from
			// this run.
			series.m_128356_("playedTicks", 0L);
			putSeries(data, series);
			return true;
		});
		// Any refused write, whatever the cause, is reported as "read_only".
		if (!started) return "read_only";
		GalaxyEvents.chronicle(server, by, "world event " + id[0] + " started (" + how + ")");
		DMZSparking.LOGGER.info("[Invasion] {} begins ({}, by {}): warning {} min, attack at most {} min; the roll is drawn and saved, hidden until the end.",
				id[0], how, by == null ? "the server" : by.m_36316_().getName(),
				WorldEventConfig.read(WorldEventConfig.WARNING_MINUTES),
				WorldEventConfig.read(WorldEventConfig.BATTLE_MINUTES));

		// Offer tracking is reset for the new id and every online player is offered at once rather
		// than on the next step.
		OFFERED.clear();
		offeredFor = id[0];
		PlanetFate.broadcast(server, Component.m_237115_("message.dmzsparking.invasion.announce")
				.m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
		for (ServerPlayer player : server.m_6846_().m_11314_()) offer(player);
		return null;
	}

	/** Sets the running run's roll by hand - only where the config allows test rolls. */
	public static String fixRoll(MinecraftServer server, ServerPlayer by, int roll) {
		// The config gate comes first, so with test rolls off the answer is "test_roll_off" even
		// when nothing runs.
		if (!WorldEventConfig.read(WorldEventConfig.TEST_ROLL)) return "test_roll_off";
		String id = current(server);
		if (open(server) == null) return "not_running";
		// InvasionRules.fixRoll decides whether the record accepts the new roll; a refusal reads
		// as "not_running".
		boolean set = GalaxyEvents.write(server, "test roll",
				data -> InvasionRules.fixRoll(GalaxyState.eventRecord(data, id), roll));
		if (!set) return "not_running";
		GalaxyEvents.chronicle(server, by, "test roll of " + id + " set to " + roll);
		DMZSparking.LOGGER.warn("[Invasion] the roll of {} was set to {} by {} (test worlds only).",
				id, roll, by == null ? "the console" : by.m_36316_().getName());
		return null;
	}

	/** Once a second: clock forward, phase transitions, reconcile, filling, steering and bar. */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// The step runs only in the END phase and only on every twentieth server tick, i.e. once a
		// second; all the tick arithmetic below assumes this.
		if (event.phase != TickEvent.Phase.END || event.getServer() == null
				|| event.getServer().m_129921_() % 20 != 0) return;
		MinecraftServer server = event.getServer();
		// A failure is logged and swallowed, so one bad step neither crashes the tick nor stops
		// the next second's attempt.
		try {
			step(server);
		} catch (RuntimeException failure) {
			DMZSparking.LOGGER.error("[Invasion] the world event's step failed - the record is left as it was: {}",
					failure.toString(), failure);
		}
	}

	private static void step(MinecraftServer server) {
		GalaxyState galaxy = GalaxyState.of(server);
		// A read-only galaxy skips everything, including hiding the bar.
		if (galaxy.readOnly()) return;
		CompoundTag data = galaxy.data();
		String id = series(data).m_128461_("current");
		// Online players anywhere count, not only those on Vegeta; this decides pausing and the
		// automatic starts.
		boolean anyone = !server.m_6846_().m_11314_().isEmpty();
		// With no run, the step only tries an automatic start, hides the bar and drops the field
		// targets it set.
		if (id.isEmpty()) {
			autoStart(server, data, anyone);
			hideBar();
			if (!AIMED.isEmpty()) clearAims(server);
			return;
		}
		GalaxyState.Phase phase = GalaxyState.phase(data, id);
		long now = server.m_129783_().m_46467_();
		// A finished or not yet begun run releases the series by clearing "current", so the next
		// second's step can start another.
		if (phase == GalaxyState.Phase.DONE || phase == GalaxyState.Phase.PENDING) {
			// A finished or not begun run no longer holds the series.
			GalaxyEvents.write(server, "series of " + id, d -> {
				CompoundTag series = series(d).m_6426_();
				series.m_128359_("current", "");
				putSeries(d, series);
				return true;
			});
			hideBar();
			return;
		}
		// An unreadable phase leaves everything as it is, the bar included.
		if (phase == GalaxyState.Phase.UNKNOWN) return;
		// A paused run resumes only once someone is online; the step then goes on in the same
		// second. The logged elapsed time is read from the data as it was before the resume.
		if (phase == GalaxyState.Phase.PENDING_RESUME) {
			if (!anyone) return;
			GalaxyEvents.write(server, "resume of " + id, d -> GalaxyState.resumeEvent(d, id, now));
			DMZSparking.LOGGER.info("[Invasion] {} goes on - somebody is online again; {} ticks of event time so far.",
					id, GalaxyState.elapsed(data, id, now));
		} else if (!anyone) {
			// Nobody online: the run pauses and its clock stands.
			GalaxyEvents.write(server, "pause of " + id, d -> GalaxyState.pauseEvent(d, id, now));
			hideBar();
			return;
		}
		CompoundTag event = GalaxyState.eventRecord(data, id);
		InvasionRules.Stage stage = InvasionRules.stage(event);
		// A record without a stage is not driven any further.
		if (stage == null) return;
		// A run that lacks a roll gets one now; setRollOnce keeps it fixed from then on.
		if (!InvasionRules.hasRoll(event)) {
			int roll = server.m_129783_().m_213780_().m_188503_(100);
			GalaxyEvents.write(server, "roll of " + id,
					d -> InvasionRules.setRollOnce(GalaxyState.eventRecord(d, id), roll));
			DMZSparking.LOGGER.warn("[Invasion] {} had no roll (a broken record) - drawn once now and saved; nobody had seen one.",
					id);
		}
		InvasionRules.Settings tuning = WorldEventConfig.settings();
		// Event time since the start, without the paused stretches.
		long elapsed = GalaxyState.elapsed(data, id, now);
		// The stage the clock calls for; null means the time is over.
		InvasionRules.Stage due = InvasionRules.stageAt(elapsed, tuning);
		// The warning turns into the battle once. If beginBattle fails, it has already ended the
		// run as aborted, so the step stops here.
		if (stage == InvasionRules.Stage.WARNING && due != InvasionRules.Stage.WARNING) {
			if (!beginBattle(server, id, tuning, now)) return;
			stage = InvasionRules.Stage.BATTLE;
		}
		if (stage == InvasionRules.Stage.BATTLE) {
			// Waves count from the battle's start: with a 6000-tick warning and 7200 ticks
			// elapsed, 1200 ticks of battle have passed.
			arriveWaves(server, id, event, tuning, elapsed - tuning.warningTicks(), now);
			// These steps need Vegeta loaded. reconcile runs before fill so a place freed by a
			// lost soldier can be filled in the same second.
			ServerLevel vegeta = server.m_129880_(VegetaWorldgen.VEGETA);
			if (vegeta != null) {
				reconcile(server, vegeta, id, event, now);
				fill(server, vegeta, id, event, tuning);
				steer(vegeta, event);
			}
			// The run ends when its time is up or when every group counts as beaten, whichever
			// comes first.
			if (due == null || InvasionRules.allBeaten(event, tuning)) {
				finish(server, id, due == null ? "time" : "all beaten");
				return;
			}
		}
		ServerLevel home = server.m_129880_(VegetaWorldgen.VEGETA);
		if (home != null) {
			// During the warning the battle's length is added, so residents are held until the
			// battle would end; the 200 extra ticks give a margin. Example: 1000 warning ticks
			// left and 36000 battle ticks give a hold of now plus 37200.
			long left = InvasionRules.ticksLeft(elapsed, tuning)
					+ (stage == InvasionRules.Stage.WARNING ? tuning.battleTicks() : 0L);
			evacuations(server, home, id, event, now + left + 200L);
			fleet(server, home, id, event, stage, elapsed, tuning, now);
		}
		show(server, event, stage, tuning, elapsed);
		// A changed run id means a new offer round.
		if (!id.equals(offeredFor)) {
			OFFERED.clear();
			offeredFor = id;
		}
		// Each online player not yet offered for this run gets the offer; offer itself decides
		// whether a card is shown.
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			if (!OFFERED.contains(player.m_20148_())) offer(player);
		}
	}

	/** The automatic start: the schedule first, then the interval of played time. */
	private static void autoStart(MinecraftServer server, CompoundTag data, boolean anyone) {
		// The schedule is looked at first and regardless of the interval settings.
		scheduled(server, data, anyone);
		int minutes = WorldEventConfig.read(WorldEventConfig.AUTO_INTERVAL_MINUTES);
		// The interval needs someone online, automatic starts on, a positive interval, the config
		// and the world rule on, and runs left; zero or fewer minutes switches only the interval
		// off.
		if (!anyone || !WorldEventConfig.read(WorldEventConfig.AUTO_START) || minutes <= 0
				|| !WorldEventConfig.read(WorldEventConfig.ENABLED)
				|| !Boolean.TRUE.equals(GalaxyState.worldRule(data, RULE))
				|| runs(data) >= WorldEventConfig.read(WorldEventConfig.MAX_RUNS)) return;
		// Adds 20 ticks per call because the step runs once every 20 ticks, so only seconds with
		// someone online count.
		long played = series(data).m_128454_("playedTicks") + 20L;
		GalaxyEvents.write(server, "auto interval", d -> {
			CompoundTag series = series(d).m_6426_();
			series.m_128356_("playedTicks", played);
			putSeries(d, series);
			return true;
		});
		// The threshold is minutes times 1200 ticks, e.g. 60 minutes is 72000. A refused start
		// leaves the counter growing; start resets it to 0.
		if (played >= minutes * 1200L && startRefusal(server) == null) {
			start(server, null, "automatic interval of " + minutes + " min");
		}
	}

	/** The scheduled start: an announcement ahead of the next slot, and the start once a slot is due. */
	private static void scheduled(MinecraftServer server, CompoundTag data, boolean anyone) {
		List<? extends String> schedule = WorldEventConfig.read(WorldEventConfig.SCHEDULE);
		if (schedule.isEmpty() || !WorldEventConfig.read(WorldEventConfig.AUTO_START)
				|| !WorldEventConfig.read(WorldEventConfig.ENABLED)
				|| !Boolean.TRUE.equals(GalaxyState.worldRule(data, RULE))) return;
		// Uses the machine's wall clock in its default time zone, not game time, so slots follow
		// real time.
		LocalDateTime now = LocalDateTime.now(ZoneId.systemDefault());
		CompoundTag series = series(data);
		LocalDateTime next = OpenWorldRules.next(schedule, now);
		int announce = WorldEventConfig.read(WorldEventConfig.ANNOUNCE_MINUTES);
		// Announces at most once per slot: only when the slot is nearer than the announce minutes,
		// when its epoch minute is after the last announced one, and when a start would not be
		// refused right now.
		if (anyone && next != null && announce > 0 && ChronoUnit.MINUTES.between(now, next) < announce
				&& series.m_128454_("announcedSlot") < OpenWorldRules.epochMinute(next)
				&& startRefusal(server) == null) {
			long slot = OpenWorldRules.epochMinute(next);
			GalaxyEvents.write(server, "announcement", d -> {
				CompoundTag record = series(d).m_6426_();
				record.m_128356_("announcedSlot", slot);
				putSeries(d, record);
				return true;
			});
			// The minutes shown are the whole minutes to the slot plus one, because between()
			// truncates; 4 minutes 30 seconds shows as 5.
			PlanetFate.broadcast(server, Component.m_237110_("message.dmzsparking.invasion.scheduled",
							String.format(Locale.ROOT, "%02d:%02d", next.getHour(), next.getMinute()),
							ChronoUnit.MINUTES.between(now, next) + 1L)
					.m_130940_(ChatFormatting.RED));
		}
		LocalDateTime last = OpenWorldRules.last(schedule, now);
		// Whether the latest past slot is due is decided by OpenWorldRules.due from the last fired
		// slot, the current time and the configured grace.
		if (anyone && OpenWorldRules.due(last, series.m_128454_("firedSlot"), now,
				WorldEventConfig.read(WorldEventConfig.SCHEDULE_GRACE))) {
			// The slot is marked as fired before the start is tried, so a refused slot is not
			// retried on the next second.
			long slot = OpenWorldRules.epochMinute(last);
			GalaxyEvents.write(server, "scheduled start", d -> {
				CompoundTag record = series(d).m_6426_();
				record.m_128356_("firedSlot", slot);
				putSeries(d, record);
				return true;
			});
			String refused = startRefusal(server);
			if (refused == null) start(server, null, "schedule " + last);
			else DMZSparking.LOGGER.info("[Invasion] the scheduled start of {} is refused: {}", last, refused);
		}
	}

	/** The warning turns into the battle: Vegeta comes under attack and every post gets its group. */
	private static boolean beginBattle(MinecraftServer server, String id, InvasionRules.Settings tuning, long now) {
		// The pledge list is read before the write, and the group size is computed once from it
		// and used for every post.
		List<UUID> pledged = InvasionRules.pledgedPlayers(GalaxyState.eventRecord(GalaxyState.of(server).data(), id));
		int size = InvasionRules.groupSize(tuning.perPost(), pledged.size(), tuning.extraPercent(), tuning.maxGroup());
		boolean begun = GalaxyEvents.write(server, "attack of " + id, d -> {
			CompoundTag event = GalaxyState.eventRecord(d, id);
			// If Vegeta cannot move to UNDER_ATTACK, the lambda returns before changing the stage,
			// so the write is refused and the run stays in WARNING until it is aborted below.
			if (!GalaxyState.transition(d, Planets.VEGETA.id(), GalaxyState.PlanetState.UNDER_ATTACK, now, pledged, id,
					GalaxyState.Actor.EVENT)) return false;
			InvasionRules.setStage(event, InvasionRules.Stage.BATTLE);
			for (InvasionRules.Post post : InvasionRules.POSTS) {
				// Each post's group is opened with its target size; soldiers appear later through
				// fill.
				InvasionRules.arrive(event, InvasionRules.postGroup(post.id()), size, now);
			}
			return true;
		});
		// The abort path ends the run without an outcome and without touching Vegeta's state,
		// frees held residents, drops field targets and sends the ships away; the next step sees
		// DONE and clears the series.
		if (!begun) {
			GalaxyEvents.write(server, "end of " + id, d -> GalaxyState.finishEvent(d, id, "aborted", null, null, now));
			releaseWalks(server, GalaxyState.eventRecord(GalaxyState.of(server).data(), id));
			clearAims(server);
			fleetLeaves(server, id);
			DMZSparking.LOGGER.warn("[Invasion] {} cannot attack: Vegeta is {} - the run ends without an outcome.", id,
					GalaxyState.planetState(GalaxyState.of(server).data(), Planets.VEGETA.id()));
			hideBar();
			return false;
		}
		GalaxyEvents.chronicle(server, null, id + ": the attack on Vegeta begins, " + pledged.size() + " pledged");
		// With the warning over, those who declined are offered the run again.
		CompoundTag record = GalaxyState.eventRecord(GalaxyState.of(server).data(), id);
		// Players who declined are taken out of OFFERED, so the following steps show them the card
		// again now that offer no longer skips them.
		OFFERED.removeIf(player -> InvasionRules.declined(record, player));
		DMZSparking.LOGGER.info("[Invasion] {}: the attack begins - Vegeta UNDER_ATTACK, {} posts of {} soldiers ({} pledged).",
				id, InvasionRules.POSTS.size(), size, pledged.size());
		PlanetFate.broadcast(server, Component.m_237115_("message.dmzsparking.invasion.battle")
				.m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
		return true;
	}

	private static void arriveWaves(MinecraftServer server, String id, CompoundTag event, InvasionRules.Settings tuning,
			long battleElapsed, long now) {
		// Every wave the battle clock has reached is opened once; after a long pause several can
		// open in the same call.
		int due = InvasionRules.wavesDue(battleElapsed, tuning);
		for (int i = 0; i < due; i++) {
			String group = InvasionRules.waveGroup(i);
			// A wave that has already arrived is skipped, so repeated calls never open a group
			// twice.
			if (InvasionRules.arrived(event, group)) continue;
			// The size uses the current number of pledged players, so later waves can be larger
			// than earlier ones.
			int size = InvasionRules.groupSize(tuning.perWave(), InvasionRules.pledgedPlayers(event).size(),
					tuning.extraPercent(), tuning.maxGroup());
			int index = i;
			GalaxyEvents.write(server, "wave of " + id,
					d -> InvasionRules.arrive(GalaxyState.eventRecord(d, id), group, size, now));
			DMZSparking.LOGGER.info("[Invasion] {}: wave {} of {} arrives with {} soldiers.",
					id, index + 1, tuning.waves(), size);
			for (ServerPlayer player : involved(server, event)) {
				player.m_213846_(Component.m_237110_("message.dmzsparking.invasion.wave", index + 1, tuning.waves())
						.m_130940_(ChatFormatting.RED));
			}
		}
	}

	/** A soldier gone from a visited world for longer than {@link #VANISHED} loses its place, which is open again. */
	private static void reconcile(MinecraftServer server, ServerLevel level, String id, CompoundTag event, long now) {
		// Absence only counts while a player is on Vegeta; with nobody there, soldiers are
		// expected to be unloaded.
		boolean visited = !level.m_6907_().isEmpty();
		for (UUID soldier : InvasionRules.soldiers(event)) {
			// A soldier found loaded refreshes its time and is left alone.
			if (level.m_8791_(soldier) != null) {
				SEEN.put(soldier, now);
				continue;
			}
			// The first time a soldier is missed, its absence starts counting from now.
			long seen = SEEN.computeIfAbsent(soldier, k -> now);
			// After more than 1200 ticks of absence the record loses the soldier, which reopens
			// its place so fill can replace it.
			if (visited && now - seen > VANISHED) {
				GalaxyEvents.write(server, "lost soldier of " + id,
						d -> InvasionRules.lose(GalaxyState.eventRecord(d, id), soldier));
				SEEN.remove(soldier);
				DMZSparking.LOGGER.info("[Invasion] {}: soldier {} has not been in the world for a minute - not counted, its place is open again.",
						id, soldier);
			}
		}
	}

	/** Sets missing soldiers down, two per group and step, where a fair player is near enough to meet them. */
	private static void fill(MinecraftServer server, ServerLevel level, String id, CompoundTag event,
			InvasionRules.Settings tuning) {
		// Only fair players on Vegeta can draw soldiers; without one nothing is set down anywhere.
		List<ServerPlayer> helpers = new ArrayList<>();
		for (ServerPlayer player : level.m_6907_()) {
			if (fair(player, event)) helpers.add(player);
		}
		if (helpers.isEmpty()) return;
		for (InvasionRules.Post post : InvasionRules.POSTS) {
			String group = InvasionRules.postGroup(post.id());
			if (InvasionRules.missing(event, group) <= 0) continue;
			// A post is skipped when it has no anchor yet (transporter still landing), when the
			// anchor's chunk is not loaded or not ticking entities, or when the nearest fair
			// player is more than 128 blocks away.
			BlockPos anchor = soldierAnchor(level, event, post);
			if (anchor == null || !level.m_46749_(anchor) || !level.m_143319_(ChunkPos.m_151388_(anchor))
					|| nearest(helpers, Vec3.m_82512_(anchor)) > 128.0) continue;
			// At most two soldiers per group per second, so a group fills gradually; six missing
			// soldiers take three steps.
			for (int i = 0; i < 2 && InvasionRules.missing(event, group) > 0; i++) {
				spawn(server, level, id, group, PlanetFolk.ground(level, anchor), i);
			}
		}
		// Waves come down around a random fair player.
		for (int w = 0; w < tuning.waves(); w++) {
			String group = InvasionRules.waveGroup(w);
			if (InvasionRules.missing(event, group) <= 0) continue;
			// Each wave picks one fair player at random per step and lands around that player.
			ServerPlayer target = helpers.get(level.m_213780_().m_188503_(helpers.size()));
			for (int i = 0; i < 2 && InvasionRules.missing(event, group) > 0; i++) {
				// Points on a 14-block circle at the player's height; spawn then looks for a
				// standing spot near that point.
				double angle = level.m_213780_().m_188500_() * Math.PI * 2.0;
				BlockPos near = BlockPos.m_274561_(target.m_20185_() + Math.cos(angle) * 14.0, target.m_20186_(),
						target.m_20189_() + Math.sin(angle) * 14.0);
				spawn(server, level, id, group, near, i);
			}
		}
	}

	/**
	 * Straight-line distance to the closest player; Double.MAX_VALUE for an empty list, which fill
	 * never passes.
	 */
	private static double nearest(List<ServerPlayer> players, Vec3 at) {
		double best = Double.MAX_VALUE;
		for (ServerPlayer player : players) {
			best = Math.min(best, Math.sqrt(player.m_20238_(at)));
		}
		return best;
	}

	/**
	 * The residents' place of the post's group, or the post's own fallback when that place is
	 * unknown.
	 */
	static BlockPos postAnchor(InvasionRules.Post post) {
		BlockPos at = PlanetFolk.place(VegetaWorldgen.VEGETA, post.placeGroup());
		return at == null ? post.fallback() : at;
	}

	private static void spawn(MinecraftServer server, ServerLevel level, String id, String group, BlockPos near,
			int index) {
		// The first soldier of an empty post is its leader.
		String typeId = group.startsWith("post:") && index == 0
				&& InvasionRules.present(GalaxyState.eventRecord(GalaxyState.of(server).data(), id), group) == 0
				? SOLDIERS.get(2) : SOLDIERS.get(level.m_213780_().m_188503_(2));
		EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(typeId));
		// Both the lookup and the key are checked, because a registry lookup of an unknown id can
		// fall back to a default type.
		if (type == null || !ForgeRegistries.ENTITY_TYPES.containsKey(ResourceLocation.m_135820_(typeId))) {
			DMZSparking.LOGGER.error("[Invasion] DragonMineZ has no {} - no soldier can be set down.", typeId);
			return;
		}
		// With no standing spot, nothing is made and the place stays missing for the next second.
		BlockPos at = standing(level, type, near);
		if (at == null) return;
		Entity body = type.m_20615_(level);
		// A created entity that is not a Mob is discarded at once.
		if (!(body instanceof Mob mob)) {
			if (body != null) body.m_146870_();
			return;
		}
		// Centred on the block with a random yaw.
		mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
				level.m_213780_().m_188501_() * 360.0F, 0.0F);
		mob.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
		// Marked persistent so the soldier does not despawn like a natural mob.
		mob.m_21530_();
		// The run id tag is what every handler uses to recognise the soldier and its run.
		mob.getPersistentData().m_128359_(TAG, id);
		ArenaSpawnGuard.ours(mob);
		UUID uuid = mob.m_20148_();
		// The record is written before the mob enters the world; a refused registration discards
		// the mob, and a failed add takes the registration back with lose.
		if (!GalaxyEvents.write(server, "soldier of " + id,
				d -> InvasionRules.register(GalaxyState.eventRecord(d, id), uuid, group))) {
			mob.m_146870_();
			return;
		}
		if (!level.m_7967_(mob)) {
			GalaxyEvents.write(server, "soldier of " + id,
					d -> InvasionRules.lose(GalaxyState.eventRecord(d, id), uuid));
			return;
		}
		// Its absence clock starts at the spawn time.
		SEEN.put(uuid, level.m_46467_());
		// Only the first soldier of each step is logged.
		if (index == 0) {
			DMZSparking.LOGGER.info("[Invasion] {} {}: {} set down - marker {} | below {} | feet {} | head {} | target Y {} | onGround {} | rule standing -> yes",
					id, group, typeId, near.m_123344_(), level.m_8055_(at.m_7495_()).m_60734_(),
					level.m_8055_(at).m_60734_(), level.m_8055_(at.m_7494_()).m_60734_(),
					at.m_123342_(), mob.m_20096_());
		}
	}

	/** The nearest spot within six blocks where the type stands on solid, dry ground with room for its body. */
	public static BlockPos standing(ServerLevel level, EntityType<?> type, BlockPos near) {
		// Searches square rings from radius 0 to 6 (Chebyshev distance), and on each position
		// tries heights 0, +1, -1, +2, -2, +3, -3 in that order, so the closest fitting spot wins.
		// A spot fits when it is loaded, the block below is sturdy upward, the feet block has no
		// fluid and the type's box there collides with nothing.
		for (int r = 0; r <= 6; r++) {
			for (int dx = -r; dx <= r; dx++) {
				for (int dz = -r; dz <= r; dz++) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
					for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3}) {
						BlockPos at = near.m_7918_(dx, dy, dz);
						if (level.m_46749_(at)
								&& level.m_8055_(at.m_7495_()).m_60783_(level, at.m_7495_(), Direction.UP)
								&& level.m_6425_(at).m_76178_()
								&& level.m_45772_(type.m_20585_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5))) {
							return at;
						}
					}
				}
			}
		}
		// No spot within six blocks and three heights.
		return null;
	}

	/** Soldiers go for the nearest fair player, else for a standing guard close by. */
	private static void steer(ServerLevel level, CompoundTag event) {
		// Runs over every soldier in the record; those not loaded or dead are skipped.
		for (UUID soldier : InvasionRules.soldiers(event)) {
			if (level.m_8791_(soldier) instanceof Mob mob && mob.m_6084_()) {
				LivingEntity target = mob.m_5448_();
				// A soldier already chasing a fair player within 72 blocks keeps that target.
				if (target instanceof ServerPlayer player && fair(player, event) && player.m_20270_(mob) <= 72.0) continue;
				LivingEntity best = null;
				// 2304 is 48 squared, so only fair players within 48 blocks are considered, and
				// the nearest one wins.
				double bestDistance = 2304.0;
				for (ServerPlayer candidate : level.m_6907_()) {
					double distance = candidate.m_20280_(mob);
					if (distance < bestDistance && fair(candidate, event)) {
						best = candidate;
						bestDistance = distance;
					}
				}
				if (best == null) {
					// Without a player, a soldier keeps a living guard it already targets within
					// SEEK blocks; otherwise it looks for the nearest guard within 24 blocks (576
					// squared), searched in its box grown by 24.
					if (target != null && FOLK_GUARD.test(target) && target.m_20270_(mob) <= SEEK) continue;
					double guardDistance = 576.0;
					for (LivingEntity guard : level.m_6443_(LivingEntity.class, mob.m_20191_().m_82400_(24.0), FOLK_GUARD)) {
						double distance = guard.m_20280_(mob);
						if (distance < guardDistance) {
							best = guard;
							guardDistance = distance;
						}
					}
				}
				// May set null, which drops the current target when nothing qualifies.
				mob.m_6710_(best);
			}
		}
	}

	/** A player is fair game when pledged, alive, not a spectator or creative, and not inside the prologue. */
	static boolean fair(ServerPlayer player, CompoundTag event) {
		// A null event always gives false, so outside a running attack no player is fair.
		return event != null && player.m_6084_() && !player.m_5833_() && !player.m_7500_()
				&& InvasionRules.pledged(event, player.m_20148_())
				&& !PrologueState.running(PrologueState.record(player));
	}

	/** The run id a soldier carries, or {@code null} for any other entity. */
	private static String soldierEvent(Entity entity) {
		// Null for any entity without the tag, which is how every handler tells soldiers apart.
		return entity.getPersistentData().m_128441_(TAG) ? entity.getPersistentData().m_128461_(TAG) : null;
	}

	/**
	 * Soldiers may only take a fair player or, during a running attack, a standing
	 * guard as target; every other target is refused.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onTarget(LivingChangeTargetEvent event) {
		Entity soldier = event.getEntity();
		// Client-side entities and non-soldiers are left alone.
		if (soldier.m_9236_().m_5776_() || soldierEvent(soldier) == null) return;
		LivingEntity proposed = event.getNewTarget();
		// Dropping a target is never refused.
		if (proposed == null) return;
		CompoundTag open = soldier.m_20194_() == null ? null : open(soldier.m_20194_());
		// With no open run, no player is fair and no guard is accepted, so every new target of a
		// leftover soldier is cancelled.
		boolean fighter = proposed instanceof ServerPlayer player && fair(player, open);
		if (!fighter && (open == null || !FOLK_GUARD.test(proposed))) event.setCanceled(true);
	}

	/**
	 * True for a soldier of any run, finished or not.
	 */
	public static boolean isSoldier(Entity entity) {
		return entity != null && soldierEvent(entity) != null;
	}

	/**
	 * Reflects the last show or hideBar; the field is volatile so other threads read a current
	 * value.
	 */
	public static boolean running() {
		return running;
	}

	/**
	 * Whether the level is the Vegeta dimension.
	 */
	public static boolean runsIn(Level level) {
		return VegetaArrival.isVegeta(level.m_46472_());
	}

	/** Counts each player's damage on a soldier; hitting one pledges the player to the running run. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onHurt(LivingHurtEvent event) {
		Entity self = event.getEntity();
		// Runs at the lowest priority and only for uncancelled damage, so it reads the amount
		// after other handlers, and only when the damage's causing entity is a server player.
		if (!event.isCanceled() && !self.m_9236_().m_5776_() && soldierEvent(self) != null
				&& event.getSource().m_7639_() instanceof ServerPlayer player) {
			CompoundTag damage = self.getPersistentData().m_128469_(DAMAGE);
			// Damage is summed per player's UUID string, negative amounts count as zero, and it is
			// recorded even when the soldier's run is no longer open.
			damage.m_128350_(player.m_20149_(), damage.m_128457_(player.m_20149_()) + Math.max(0.0F, event.getAmount()));
			self.getPersistentData().m_128365_(DAMAGE, damage);
			MinecraftServer server = player.m_20194_();
			String id = soldierEvent(self);
			CompoundTag open = open(server);
			// Hitting a soldier of the current open run pledges a player who has not pledged yet.
			if (open != null && id.equals(current(server)) && !InvasionRules.pledged(open, player.m_20148_())) {
				long now = server.m_129783_().m_46467_();
				GalaxyEvents.write(server, "pledge of " + player.m_36316_().getName(),
						d -> InvasionRules.pledge(GalaxyState.eventRecord(d, id), player.m_20148_(), now));
				player.m_213846_(Component.m_237115_("message.dmzsparking.invasion.joined_by_fight")
						.m_130940_(ChatFormatting.GOLD));
			}
		}
	}

	/** A defeated soldier is credited to the player who dealt it the most damage. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDeath(LivingDeathEvent event) {
		Entity self = event.getEntity();
		// Cancelled deaths, client side, non-soldiers and entities without a server are ignored.
		if (event.isCanceled() || self.m_9236_().m_5776_() || soldierEvent(self) == null || self.m_20194_() == null) return;
		MinecraftServer server = self.m_20194_();
		String id = soldierEvent(self);
		// Only the current open run's soldiers earn credit.
		if (!id.equals(current(server)) || open(server) == null) return;
		UUID winner = null;
		float most = 0.0F;
		CompoundTag damage = self.getPersistentData().m_128469_(DAMAGE);
		// The highest total wins and on a tie the first one met stays; keys that are not UUIDs are
		// skipped. Example: A with 12 and B with 30 gives B.
		for (String who : damage.m_128431_()) {
			if (damage.m_128457_(who) > most) {
				try {
					winner = UUID.fromString(who);
					most = damage.m_128457_(who);
				} catch (IllegalArgumentException ignored) {
					// not a player's id
				}
			}
		}
		UUID soldier = self.m_20148_();
		UUID by = winner;
		// Arrays carry the credit and the group out of the write's lambda.
		InvasionRules.Credit[] credit = {InvasionRules.Credit.NONE};
		String[] group = new String[1];
		GalaxyEvents.write(server, "defeat of a soldier of " + id, d -> {
			CompoundTag record = GalaxyState.eventRecord(d, id);
			group[0] = InvasionRules.groupOf(record, soldier);
			credit[0] = by == null ? InvasionRules.Credit.NONE : InvasionRules.credit(record, soldier, by);
			// With no winner or no credit, the soldier is lost instead, so its place opens again
			// and gets refilled.
			if (credit[0] == InvasionRules.Credit.NONE) return InvasionRules.lose(record, soldier);
			return true;
		});
		// The soldier no longer needs an absence clock either way.
		SEEN.remove(soldier);
		if (credit[0] == InvasionRules.Credit.NONE || group[0] == null) return;
		CompoundTag open = open(server);
		ServerPlayer player = server.m_6846_().m_11259_(by);
		if (player != null) {
			// A post soldier shows 2 points, any other 1.
			int points = credit[0] == InvasionRules.Credit.POST ? 2 : 1;
			player.m_5661_(Component.m_237110_("message.dmzsparking.invasion.defeated", points)
					.m_130940_(ChatFormatting.GOLD), true);
		}
		// When this defeat beats its group, everyone involved is told the new chance. The group
		// name's first five characters are dropped; for a wave the rest is its zero-based index,
		// shown plus one.
		if (open != null && InvasionRules.beaten(open, group[0])) {
			int chance = InvasionRules.chance(open, WorldEventConfig.settings());
			Component line = group[0].startsWith("post:")
					? Component.m_237110_("message.dmzsparking.invasion.post_freed",
							Component.m_237115_("invasion.dmzsparking.post." + group[0].substring(5)), chance)
					: Component.m_237110_("message.dmzsparking.invasion.wave_repelled",
							Integer.parseInt(group[0].substring(5)) + 1, chance);
			for (ServerPlayer other : involved(server, open)) {
				other.m_213846_(line.m_6881_().m_130940_(ChatFormatting.GREEN));
			}
			DMZSparking.LOGGER.info("[Invasion] {}: {} beaten - success chance now {} %.", id, group[0], chance);
		}
	}

	/** Soldiers loaded back into the world only stay while their run holds them. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onJoin(EntityJoinLevelEvent event) {
		Entity entity = event.getEntity();
		// A soldier that loads in is cancelled unless the current open run's record still holds
		// it, which clears soldiers of finished runs as their chunks load.
		if (event.getLevel() instanceof ServerLevel level && soldierEvent(entity) != null) {
			String id = soldierEvent(entity);
			CompoundTag open = id.equals(current(level.m_7654_())) ? open(level.m_7654_()) : null;
			if (open == null || InvasionRules.groupOf(open, entity.m_20148_()) == null) {
				event.setCanceled(true);
				DMZSparking.LOGGER.debug("[Invasion] a soldier of {} was taken away on load - its run is over or the record does not hold it.",
						id);
			}
		}
	}

	/** Sneak-using a resident or named figure on Vegeta during a run evacuates them. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onInteract(PlayerInteractEvent.EntityInteract event) {
		// Needs a sneaking player on Vegeta using a resident or a named figure; the normal
		// interaction is cancelled only while a run is open.
		if (event.getEntity() instanceof ServerPlayer player && player.m_6144_()
				&& (PlanetFolk.isResident(event.getTarget()) || NamedFigures.figureOf(event.getTarget()) != null)
				&& player.m_9236_() instanceof ServerLevel level && VegetaArrival.isVegeta(level.m_46472_())) {
			MinecraftServer server = player.m_20194_();
			if (open(server) == null) return;
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			String refused = evacuate(server, level, player, event.getTarget());
			// Only a refusal gets a message here; success messages come from evacuate.
			if (refused != null) {
				player.m_5661_(Component.m_237115_("message.dmzsparking.invasion.evacuate.refused." + refused)
						.m_130940_(ChatFormatting.RED), true);
			}
		}
	}

	/**
	 * Evacuates a resident: a named figure goes to the pods at once, anyone else
	 * is sent walking to the nearest pod field.
	 *
	 * @return {@code null} on success, else the refusal's key
	 */
	static String evacuate(MinecraftServer server, ServerLevel level, ServerPlayer player, Entity body) {
		// Order of checks: open run, pledged player, within 6 blocks (36 is 6 squared) and alive,
		// a known person, not already evacuated, escorted or away.
		String id = current(server);
		CompoundTag event = open(server);
		if (event == null) return "not_running";
		if (!InvasionRules.pledged(event, player.m_20148_())) return "not_pledged";
		if (player.m_20280_(body) > 36.0 || !body.m_6084_()) return "far";
		String named = NamedFigures.figureOf(body);
		String person = named != null ? NamedLife.key(named) : PlanetFolk.personOf(level, body);
		// A named figure also needs its companion person to be alive.
		if (person == null || (named != null && !CompanionPeople.alive(server, person))) return "nobody";
		if (InvasionRules.evacuated(event, person) || InvasionRules.escorted(event, person)
				|| PlanetFate.away(server, person)) return "already";
		long now = server.m_129783_().m_46467_();
		// Named figures go to the pods at once; ordinary residents are escorted.
		if (named != null) return evacuateNamed(server, level, player, body, id, person, now);
		// The record notes the escort and who sent it; the walk and the arrival are handled by
		// evacuations each second.
		GalaxyEvents.write(server, "evacuation of " + person,
				d -> InvasionRules.escort(GalaxyState.eventRecord(d, id), person, player.m_20148_(), now));
		// The nearest pod field to the resident, the spaceport or the village field.
		BlockPos pods = PlanetFolk.nearest(fields(server), body.m_20183_());
		player.m_213846_(Component.m_237110_("message.dmzsparking.invasion.escort",
						body.m_5446_(), pods.m_123341_(), pods.m_123343_())
				.m_130940_(ChatFormatting.YELLOW));
		DMZSparking.LOGGER.info("[Invasion] {}: {} sent to the pod field {} by {}.",
				id, person, pods.m_123344_(), player.m_36316_().getName());
		return null;
	}

	private static String evacuateNamed(MinecraftServer server, ServerLevel level, ServerPlayer player, Entity body,
			String id, String person, long now) {
		// The exile is tried first; when it is refused, nothing is recorded and the answer is
		// "already".
		if (!PlanetFate.exile(server, person, Planets.VEGETA.id(), id)) return "already";
		GalaxyEvents.write(server, "evacuation of " + person,
				d -> InvasionRules.evacuate(GalaxyState.eventRecord(d, id), person, player.m_20148_(), now));
		Component name = body.m_5446_();
		Entity seat = body.m_20202_();
		// A sleeping body is woken before it is sent away.
		if (body instanceof LivingEntity sleeper && sleeper.m_5803_()) sleeper.m_5796_();
		PlanetFolk.sendAway(level, body, person, id + " / evacuated");
		// A vehicle the body sat in is discarded when no passenger is left on it.
		if (seat != null && !seat.m_20160_()) seat.m_146870_();
		// The chance is read after the evacuation is saved, so the message shows the raised
		// chance.
		int chance = InvasionRules.chance(open(server), WorldEventConfig.settings());
		player.m_213846_(Component.m_237110_("message.dmzsparking.invasion.evacuated_named", name, chance)
				.m_130940_(ChatFormatting.GREEN));
		DMZSparking.LOGGER.info("[Invasion] {}: {} brought to the pods at once by {} - in exile from now.",
				id, person, player.m_36316_().getName());
		return null;
	}

	/**
	 * The "wartung_pod" place, or PAD when that place is unknown.
	 */
	static BlockPos podField() {
		BlockPos at = PlanetFolk.place(VegetaWorldgen.VEGETA, POD_FIELD);
		return at == null ? PAD : at;
	}

	/** Points pledged players on Vegeta at their nearest pod field, without overriding other guidance. */
	private static void aimFields(MinecraftServer server, CompoundTag event) {
		BlockPos spaceport = podField();
		List<BlockPos> fields = fields(server);
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			// A target is wanted only for a living, pledged player on Vegeta.
			boolean want = player.m_6084_() && InvasionRules.pledged(event, player.m_20148_()) && runsIn(player.m_9236_());
			StoryTracker.Target ours = AIMED.get(player.m_20148_());
			StoryTracker.Target now = StoryTracker.guided(player);
			StoryTracker.Target target = null;
			if (want) {
				BlockPos field = PlanetFolk.nearest(fields, player.m_20183_());
				target = new StoryTracker.Target(VegetaWorldgen.VEGETA.m_135782_(), Vec3.m_82539_(field),
						Component.m_237115_(field.equals(spaceport) ? "invasion.dmzsparking.field.spaceport"
								: "invasion.dmzsparking.field.village"),
						Component.m_237115_("invasion.dmzsparking.field.task"), 0.0);
			}
			// InvasionRules.guideAction compares the tracker's current target, the one this class
			// set and the wanted one: "set" guides and remembers, "clear" clears the tracker,
			// "yield" only forgets ours and leaves the tracker to whoever replaced it.
			switch (InvasionRules.guideAction(want, now, ours, target)) {
				case "set":
					StoryTracker.guide(player, target);
					AIMED.put(player.m_20148_(), target);
					break;
				case "clear":
					StoryTracker.guide(player, null);
					AIMED.remove(player.m_20148_());
					break;
				case "yield":
					AIMED.remove(player.m_20148_());
					break;
				default:
					break;
			}
		}
	}

	/** Clears the field targets this class set, where the players still follow them. */
	private static void clearAims(MinecraftServer server) {
		// Clears only trackers still showing this class's target, so guidance set by something
		// else since then stays.
		for (Map.Entry<UUID, StoryTracker.Target> aimed : AIMED.entrySet()) {
			ServerPlayer player = server.m_6846_().m_11259_(aimed.getKey());
			if (player != null && aimed.getValue().equals(StoryTracker.guided(player))) StoryTracker.guide(player, null);
		}
		AIMED.clear();
	}

	/** The scenery: the capital ship approaches during the warning, transporters land at the posts in the battle. */
	private static void fleet(MinecraftServer server, ServerLevel vegeta, String id, CompoundTag event,
			InvasionRules.Stage stage, long elapsed, InvasionRules.Settings tuning, long now) {
		// ensure sets the flag when it had to create the ship.
		boolean[] made = {false};
		Vec3 hover = new Vec3(DBS_AT[0], DBS_AT[1], DBS_AT[2]);
		// The approach lasts the warning, capped at DBS_APPROACH_MAX and at least 1 tick.
		long approach = Math.max(1L, Math.min(tuning.warningTicks(), DBS_APPROACH_MAX));
		// Fraction of the approach done; always 1 outside the warning.
		double done = stage == InvasionRules.Stage.WARNING ? Math.min(1.0, (double) elapsed / approach) : 1.0;
		// The ship starts DBS_APPROACH blocks east of the hover point. Example: a 6000-tick
		// warning gives a 3000-tick approach; after 1500 ticks the fraction is 0.5 and the ship is
		// 300 blocks out.
		Vec3 here = hover.m_82520_(DBS_APPROACH * (1.0 - done), 0.0, 0.0);
		SceneryShip dbs = SceneryShip.ensure(vegeta, "dbs:" + id, "frieza_dbs", here, 90.0F, made);
		if (dbs != null) {
			// The ship's keep time is pushed 100 ticks ahead on every step.
			dbs.keep(now + 100L);
			// A ship made mid-approach flies the rest of the way in the remaining ticks, 1500 in
			// the example above.
			if (made[0] && done < 1.0) {
				dbs.path(here, hover, now, Math.round((1.0 - done) * approach), 0, 0.0);
			} else if ((made[0] || dbs.arrived(now)) && !dbs.hovering()) {
				dbs.path(hover, hover, now, 0L, 0, DBS_BOB);
			}
		}
		// Transporters only exist in the battle.
		if (stage != InvasionRules.Stage.BATTLE) return;
		for (InvasionRules.Post post : InvasionRules.POSTS) {
			String holder = "tr:" + id + ":" + post.id();
			// A post without a landing spot yet, or marked as having none, gets no transporter.
			BlockPos land = landing(server, vegeta, id, event, post);
			if (land == null) continue;
			Vec3 ground = Vec3.m_82539_(land);
			// Once a post is beaten, its transporter lifts away.
			if (InvasionRules.beaten(event, InvasionRules.postGroup(post.id()))) {
				SceneryShip.leave(vegeta, holder, new Vec3(0.0, TRANSPORTER_LIFT, 0.0), TRANSPORTER_TICKS);
				continue;
			}
			long landedAt = landedAt(event, post);
			// Down means the touchdown time is saved and reached.
			boolean down = landedAt >= 0L && now >= landedAt;
			SceneryShip transporter = SceneryShip.ensure(vegeta, holder, "transporter",
					down ? ground : ground.m_82520_(0.0, TRANSPORTER_DROP, 0.0), 0.0F, made);
			if (transporter == null) continue;
			transporter.keep(now + 100L);
			// A newly made transporter is parked on the ground if it is already down; otherwise it
			// descends over TRANSPORTER_TICKS.
			if (made[0]) {
				if (down) {
					transporter.path(ground, ground, now, 0L, 0, 0.0);
				} else {
					transporter.path(ground.m_82520_(0.0, TRANSPORTER_DROP, 0.0), ground, now, TRANSPORTER_TICKS, 0, 0.0);
					long at = now + TRANSPORTER_TICKS;
					GalaxyEvents.write(server, "transporter of " + id, d -> {
						CompoundTag landing = GalaxyState.eventRecord(d, id).m_128469_("landings").m_128469_(post.id());
						// The touchdown time is saved only once, so a transporter created again
						// later does not push the soldiers' arrival back.
						if (!landing.m_128441_("at")) landing.m_128356_("at", at);
						return true;
					});
				}
			}
			// The doors open once the transporter has arrived.
			if (transporter.arrived(now) && !transporter.open()) transporter.setOpen(true);
		}
	}

	private static void fleetLeaves(MinecraftServer server, String id) {
		ServerLevel vegeta = server.m_129880_(VegetaWorldgen.VEGETA);
		// Without the world loaded, all scenery is forgotten instead of flown away.
		if (vegeta == null) {
			SceneryShip.forget();
			return;
		}
		SceneryShip.leave(vegeta, "dbs:" + id, new Vec3(DBS_APPROACH, 0.0, 0.0), DBS_LEAVE_TICKS);
		// Every transporter holder of this run, found by its id prefix.
		for (String holder : SceneryShip.holders("tr:" + id + ":")) {
			SceneryShip.leave(vegeta, holder, new Vec3(0.0, TRANSPORTER_LIFT, 0.0), TRANSPORTER_TICKS);
		}
	}

	/** When the post's transporter touches down, or -1 when it has not started landing. */
	static long landedAt(CompoundTag event, InvasionRules.Post post) {
		// -1 when no descent has been recorded for the post.
		CompoundTag landing = event.m_128469_("landings").m_128469_(post.id());
		return landing.m_128441_("at") ? landing.m_128454_("at") : -1L;
	}

	/**
	 * Where a post's soldiers appear: beside the landed transporter, at the post
	 * itself when no landing was found, and nowhere while the transporter is still
	 * on its way.
	 */
	static BlockPos soldierAnchor(ServerLevel level, CompoundTag event, InvasionRules.Post post) {
		CompoundTag landing = event.m_128469_("landings").m_128469_(post.id());
		// A saved spot gives soldiers a place beside the transporter, two blocks past its half
		// width in x, but only after touchdown; landing x 100 puts them at x 104. Before touchdown
		// the answer is null.
		if (landing.m_128441_("y") && !landing.m_128471_("none")) {
			long at = landing.m_128441_("at") ? landing.m_128454_("at") : -1L;
			if (at >= 0L && level.m_46467_() >= at) {
				return new BlockPos(landing.m_128451_("x") + LAND_HALF_X + 2, landing.m_128451_("y"), landing.m_128451_("z"));
			}
			return null;
		}
		// A post marked as having no landing uses its own anchor; a post not yet searched gives
		// null, so fill waits.
		return landing.m_128471_("none") ? postAnchor(post) : null;
	}

	/**
	 * The transporter's landing spot at a post: saved once found, else searched on
	 * a ring around the post for an even, solid, dry spot with open sky above and
	 * room to other places. When the whole ring was loaded and nothing fits, the
	 * post is marked as having no landing.
	 */
	static BlockPos landing(MinecraftServer server, ServerLevel level, String id, CompoundTag event,
			InvasionRules.Post post) {
		CompoundTag saved = event.m_128469_("landings").m_128469_(post.id());
		// A saved result, either "none" or a spot, is returned without searching again.
		if (saved.m_128471_("none")) return null;
		if (saved.m_128441_("y")) return new BlockPos(saved.m_128451_("x"), saved.m_128451_("y"), saved.m_128451_("z"));
		BlockPos anchor = postAnchor(post);
		// An unloaded anchor gives null and the search is tried again next second.
		if (!level.m_46749_(anchor)) return null;
		BlockPos anchorGround = PlanetFolk.ground(level, anchor);
		List<BlockPos> taken = PlanetFolk.occupied(level.m_46472_());
		Map<String, Integer> refused = new HashMap<>();
		// Square rings from 12 to 24 blocks, stepping 2, and only positions on each ring's outline
		// with even offsets; at radius 12 that is dx and dz from -12 to 12 where one of them is
		// ±12.
		for (int r = LAND_RING_IN; r <= LAND_RING_OUT; r += 2) {
			for (int dx = -r; dx <= r; dx += 2) {
				for (int dz = -r; dz <= r; dz += 2) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
					BlockPos at = anchor.m_7918_(dx, 0, dz);
					boolean loaded = true;
					boolean sturdy = true;
					boolean dry = true;
					boolean free = true;
					int low = Integer.MAX_VALUE;
					int high = Integer.MIN_VALUE;
					// The footprint is 5 by 9 columns; an unloaded column stops both loops through
					// the loaded flag.
					for (int x = -LAND_HALF_X; x <= LAND_HALF_X && loaded; x++) {
						for (int z = -LAND_HALF_Z; z <= LAND_HALF_Z; z++) {
							BlockPos column = at.m_7918_(x, 0, z);
							if (!level.m_46749_(column)) {
								loaded = false;
								break;
							}
							// The heightmap gives the first free block above the top
							// motion-blocking non-leaf block.
							BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
							low = Math.min(low, top.m_123342_());
							high = Math.max(high, top.m_123342_());
							sturdy &= level.m_8055_(top.m_7495_()).m_60783_(level, top.m_7495_(), Direction.UP);
							dry &= level.m_6425_(top).m_76178_() && level.m_6425_(top.m_7495_()).m_76178_();
							// The air column the transporter comes down through.
							for (int y = 0; free && y <= 44.56; y++) {
								free = level.m_8055_(top.m_6630_(y)).m_60795_();
							}
						}
					}
					// Horizontal distance to the nearest occupied place, at that place's own
					// height; Double.MAX_VALUE when there is none.
					double clear = Double.MAX_VALUE;
					for (BlockPos other : taken) {
						clear = Math.min(clear,
								Math.sqrt(other.m_123331_(new BlockPos(at.m_123341_(), other.m_123342_(), at.m_123343_()))));
					}
					// For an unloaded candidate the spread and step values are placeholders of 99.
					String why = InvasionRules.landingRefusal(loaded, loaded ? high - low : 99, sturdy, dry, free,
							loaded ? Math.abs(low - anchorGround.m_123342_()) : 99, LAND_STEP_HEIGHT, clear, LAND_CLEARANCE);
					if (why == null) {
						// The spot's height is the highest column top in the footprint.
						BlockPos spot = new BlockPos(at.m_123341_(), high, at.m_123343_());
						GalaxyEvents.write(server, "landing of " + id, d -> {
							CompoundTag landings = GalaxyState.eventRecord(d, id).m_128469_("landings");
							CompoundTag one = new CompoundTag();
							one.m_128405_("x", spot.m_123341_());
							one.m_128405_("y", spot.m_123342_());
							one.m_128405_("z", spot.m_123343_());
							landings.m_128365_(post.id(), one);
							GalaxyState.eventRecord(d, id).m_128365_("landings", landings);
							return true;
						});
						DMZSparking.LOGGER.info("[Invasion] {} transporter landing at post {} - marker {} | below {} | feet {} | head {} | target Y {} | spread {} | clear {} | rule landingRefusal -> yes (refused before: {})",
								id, post.id(), anchor.m_123344_(),
								level.m_8055_(spot.m_7495_()).m_60734_(), level.m_8055_(spot).m_60734_(),
								level.m_8055_(spot.m_7494_()).m_60734_(), spot.m_123342_(), high - low,
								String.format(Locale.ROOT, "%.1f", clear), refused);
						return spot;
					}
					// Refusals are counted by reason for the log line.
					refused.merge(why, 1, Integer::sum);
				}
			}
		}
		// "none" is saved only when no candidate was refused as not loaded; with one, the search
		// is simply repeated later.
		if (!refused.containsKey("not_loaded")) {
			GalaxyEvents.write(server, "landing of " + id, d -> {
				CompoundTag landings = GalaxyState.eventRecord(d, id).m_128469_("landings");
				CompoundTag none = new CompoundTag();
				none.m_128379_("none", true);
				landings.m_128365_(post.id(), none);
				GalaxyState.eventRecord(d, id).m_128365_("landings", landings);
				return true;
			});
			DMZSparking.LOGGER.info("[Invasion] {}: no transporter landing round post {} ({}) - refused {}; its soldiers stand at the post.",
					id, post.id(), anchor.m_123344_(), refused);
		}
		return null;
	}

	/** The pod fields: the spaceport, and the village field once one was found. */
	static List<BlockPos> fields(MinecraftServer server) {
		BlockPos village = villageField(server);
		// The spaceport always comes first in the list.
		return village == null ? List.of(podField()) : List.of(podField(), village);
	}

	static BlockPos villageField(MinecraftServer server) {
		// The village field is stored in the series record, so every run after the one that found
		// it uses it.
		CompoundTag field = series(GalaxyState.of(server).data()).m_128469_(VILLAGE_FIELD);
		return field.m_128441_("y") ? new BlockPos(field.m_128451_("x"), field.m_128451_("y"), field.m_128451_("z")) : null;
	}

	/** Searches a pod field near the village, once a minute until one is found. */
	private static void findVillageField(MinecraftServer server, ServerLevel level, long now) {
		// Once found, the field is never searched again; otherwise at most once per 1200 ticks.
		// fieldTriedAt is set only after the centre is loaded, so an unloaded centre is checked
		// again every second.
		if (villageField(server) != null
				|| (fieldTriedAt != Long.MIN_VALUE && now - fieldTriedAt < 1200L)) return;
		BlockPos centre = PlanetFolk.place(level.m_46472_(), "sparring_dorf");
		centre = centre == null ? VILLAGE : centre;
		if (!level.m_46749_(centre)) return;
		fieldTriedAt = now;
		List<BlockPos> taken = PlanetFolk.occupied(level.m_46472_());
		// FIELD_SIZE 5 gives half 2, i.e. a 5 by 5 square.
		int half = FIELD_SIZE / 2;
		Map<String, Integer> refused = new HashMap<>();
		// Rings from 4 to FIELD_SEARCH blocks, stepping 2, outline positions only.
		for (int r = 4; r <= FIELD_SEARCH; r += 2) {
			for (int dx = -r; dx <= r; dx += 2) {
				for (int dz = -r; dz <= r; dz += 2) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
					BlockPos at = centre.m_7918_(dx, 0, dz);
					boolean loaded = true;
					boolean sturdy = true;
					boolean dry = true;
					boolean sky = true;
					int low = Integer.MAX_VALUE;
					int high = Integer.MIN_VALUE;
					for (int x = -half; x <= half && loaded; x++) {
						for (int z = -half; z <= half; z++) {
							BlockPos column = at.m_7918_(x, 0, z);
							if (!level.m_46749_(column)) {
								loaded = false;
								break;
							}
							BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
							low = Math.min(low, top.m_123342_());
							high = Math.max(high, top.m_123342_());
							sturdy &= level.m_8055_(top.m_7495_()).m_60783_(level, top.m_7495_(), Direction.UP);
							dry &= level.m_6425_(top).m_76178_() && level.m_6425_(top.m_7495_()).m_76178_();
							// Every column top must see the sky.
							sky &= level.m_45527_(top);
						}
					}
					double clear = Double.MAX_VALUE;
					for (BlockPos other : taken) {
						clear = Math.min(clear,
								Math.sqrt(other.m_123331_(new BlockPos(at.m_123341_(), other.m_123342_(), at.m_123343_()))));
					}
					String why = InvasionRules.fieldRefusal(loaded, loaded ? high - low : 99, sturdy, dry, sky,
							clear, FIELD_CLEARANCE);
					if (why == null) {
						// The stored position is the heightmap top at the candidate's centre
						// column, not the square's highest top.
						BlockPos field = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at);
						GalaxyEvents.write(server, "village evacuation field", d -> {
							CompoundTag series = series(d).m_6426_();
							CompoundTag found = new CompoundTag();
							found.m_128405_("x", field.m_123341_());
							found.m_128405_("y", field.m_123342_());
							found.m_128405_("z", field.m_123343_());
							series.m_128365_(VILLAGE_FIELD, found);
							putSeries(d, series);
							return true;
						});
						DMZSparking.LOGGER.info("[Invasion] village evacuation field - marker {} | below {} | feet {} | head {} | target Y {} | spread {} | clear {} | rule fieldRefusal -> yes (refused before: {})",
								centre.m_123344_(), level.m_8055_(field.m_7495_()).m_60734_(),
								level.m_8055_(field).m_60734_(), level.m_8055_(field.m_7494_()).m_60734_(),
								field.m_123342_(), high - low,
								String.format(Locale.ROOT, "%.1f", clear), refused);
						return;
					}
					refused.merge(why, 1, Integer::sum);
				}
			}
		}
		DMZSparking.LOGGER.info("[Invasion] no village evacuation field round {} - refused {}; residents go to the spaceport, tried again in a minute.",
				centre.m_123344_(), refused);
	}

	/** Walks escorted residents to the pod fields; who arrives is evacuated, who dies on the way drops out. */
	private static void evacuations(MinecraftServer server, ServerLevel vegeta, String id, CompoundTag event,
			long holdUntil) {
		// Each step first looks for the village field and aims players, then holds waiting
		// evacuees until holdUntil.
		findVillageField(server, vegeta, vegeta.m_46467_());
		aimFields(server, event);
		PlanetFolk.keepWaiting(vegeta, InvasionRules.evacuees(event), holdUntil);
		List<String> way = InvasionRules.onTheWay(event);
		// With nobody escorted on the way, there is nothing more to walk.
		if (way.isEmpty()) return;
		List<String> dead = new ArrayList<>();
		// escort moves the walkers and returns those who reached a field; those who died are added
		// to the dead list.
		for (PlanetFolk.Arrival arrival : PlanetFolk.escort(vegeta, way, fields(server), holdUntil, dead)) {
			String person = arrival.key();
			UUID by = InvasionRules.escortedBy(event, person);
			// An arrival whose escort is no longer in the record is skipped.
			if (by == null) continue;
			long now = server.m_129783_().m_46467_();
			PlanetFate.exile(server, person, Planets.VEGETA.id(), id);
			GalaxyEvents.write(server, "evacuation of " + person,
					d -> InvasionRules.evacuate(GalaxyState.eventRecord(d, id), person, by, now));
			Component name = arrival.body().m_5446_();
			// The chance is read after the evacuation is saved, so the sender sees the raised
			// value.
			int chance = InvasionRules.chance(open(server), WorldEventConfig.settings());
			ServerPlayer sender = server.m_6846_().m_11259_(by);
			if (sender != null) {
				sender.m_213846_(Component.m_237110_("message.dmzsparking.invasion.evacuated", name, chance)
						.m_130940_(ChatFormatting.GREEN));
			}
		}
		// Those who died on the way are dropped from the escorts and do not count.
		for (String person : dead) {
			GalaxyEvents.write(server, "evacuation of " + person + " ended",
					d -> InvasionRules.dropEscort(GalaxyState.eventRecord(d, id), person));
			DMZSparking.LOGGER.info("[Invasion] {}: {} died on the way to the pods - not counted.", id, person);
		}
	}

	/** The end of the run: the chance against the saved roll decides Vegeta's fate, then everybody is paid. */
	static void finish(MinecraftServer server, String id, String reason) {
		InvasionRules.Settings tuning = WorldEventConfig.settings();
		long now = server.m_129783_().m_46467_();
		int[] outcome = new int[2];
		boolean[] beaten = new boolean[1];
		boolean noted = GalaxyEvents.write(server, "end of " + id, data -> {
			CompoundTag event = GalaxyState.eventRecord(data, id);
			// A record that already has its chance is finished.
			if (event == null || event.m_128441_("chance")) return false;
			int chance = InvasionRules.chance(event, tuning);
			int roll = InvasionRules.roll(event);
			// InvasionRules.holds decides from the saved roll and the chance; the result card
			// prints "<" when the planet held and "≥" when it fell.
			boolean survived = InvasionRules.holds(roll, chance);
			GalaxyState.PlanetState planetState = survived
					? GalaxyState.PlanetState.SURVIVED
					: GalaxyState.PlanetState.DESTROYED;
			// Vegeta's new state and the run's outcome are saved together; a refusal ends the
			// finish without effects.
			if (!GalaxyState.finishEvent(data, id, survived ? "survived" : "destroyed",
					Planets.VEGETA.id(), planetState, now)) return false;
			// Saving the chance marks the record as finished, and the summary counts are stored
			// for the result card.
			event.m_128405_("chance", chance);
			event.m_128405_("postsFreed", InvasionRules.postsFreed(event));
			event.m_128405_("wavesRepelled", InvasionRules.wavesRepelled(event, tuning.waves()));
			event.m_128405_("evacuees", InvasionRules.evacuees(event).size());
			CompoundTag series = series(data).m_6426_();
			// The series is freed for the next run and notes when this one ended.
			series.m_128359_("current", "");
			series.m_128356_("lastEndedAt", now);
			putSeries(data, series);
			outcome[0] = chance;
			outcome[1] = roll;
			beaten[0] = survived;
			return true;
		});
		if (!noted) return;
		CompoundTag rolledEvent = GalaxyState.eventRecord(GalaxyState.of(server).data(), id);
		DMZSparking.LOGGER.info("[Invasion] {} is over ({}): chance {} %, roll {} -> Vegeta {}. Posts {}, waves {}, evacuated {}.",
				id, reason, outcome[0], outcome[1], beaten[0] ? "held" : "fell",
				rolledEvent.m_128451_("postsFreed"), rolledEvent.m_128451_("wavesRepelled"),
				rolledEvent.m_128451_("evacuees"));
		GalaxyEvents.chronicle(server, null, id + " over: chance " + outcome[0] + " %, roll "
				+ outcome[1] + ", Vegeta " + (beaten[0] ? "held" : "fell")
				+ ", " + InvasionRules.contributors(rolledEvent).size() + " contributed");

		// Soldiers go first, then field targets and ships.
		dissolve(server, rolledEvent);
		clearAims(server);
		fleetLeaves(server, id);
		if (!beaten[0]) {
			// The planet falls: the evacuees leave in pods.
			ServerLevel vegeta = server.m_129880_(VegetaWorldgen.VEGETA);
			if (vegeta != null) {
				int launched = 0;
				// On a fall, the evacuees who can be moved depart; each gets a pod that rises to
				// POD_TOP over POD_RISE ticks.
				List<PlanetFolk.Arrival> left = PlanetFolk.depart(vegeta, InvasionRules.evacuees(rolledEvent),
						id + " / evacuated");
				for (PlanetFolk.Arrival body : left) {
					if (SceneryShip.launchPod(vegeta, body.body().m_20182_(), body.body().m_146908_(), POD_TOP, POD_RISE)) {
						launched++;
					}
				}
				// Evacuees without a launch are those whose places were not loaded.
				int rest = InvasionRules.evacuees(rolledEvent).size() - launched;
				DMZSparking.LOGGER.info("[Invasion] {}: {} evacuee(s) evacuated - {} launched in a pod (seen), {} without a launch (place not loaded).",
						id, InvasionRules.evacuees(rolledEvent).size(), launched, rest);
				if (launched > 0) PlanetFate.broadcast(server,
						Component.m_237110_("message.dmzsparking.invasion.departed", launched)
								.m_130940_(ChatFormatting.GRAY));
				if (rest > 0) PlanetFate.broadcast(server,
						Component.m_237110_("message.dmzsparking.invasion.evacuated_away", rest)
								.m_130940_(ChatFormatting.GRAY));
			}
		}
		// Held residents are freed after the departure.
		releaseWalks(server, rolledEvent);
		hideBar();
		// Payment comes before the result cards, so the cards can show what was paid.
		pay(server, id, rolledEvent, tuning);
		if (beaten[0]) PlanetFate.afterStanding(server, Planets.VEGETA);
		else PlanetFate.afterDestroyed(server, Planets.VEGETA, id);
		// Online players see their result now; others see it at their next login.
		for (ServerPlayer player : server.m_6846_().m_11314_()) card(player, id);
	}

	/** Frees the residents this run held, on the way or waiting, and wakes the guards. */
	private static void releaseWalks(MinecraftServer server, CompoundTag event) {
		ServerLevel vegeta = server.m_129880_(VegetaWorldgen.VEGETA);
		if (vegeta != null && event != null) {
			// Both walkers and waiting evacuees are released together.
			List<String> all = new ArrayList<>(InvasionRules.onTheWay(event));
			all.addAll(InvasionRules.evacuees(event));
			PlanetFolk.release(vegeta, all);
		}
		PlanetFolk.wakeGuards();
	}

	/** Withdraws every soldier still in the world at the end of the attack. */
	private static void dissolve(MinecraftServer server, CompoundTag event) {
		ServerLevel vegeta = server.m_129880_(VegetaWorldgen.VEGETA);
		if (vegeta == null) return;
		List<Entity> gone = new ArrayList<>();
		// Collects first and discards afterwards, so the entity list is not changed while it is
		// being walked; any run's soldier on Vegeta is removed.
		for (Entity entity : vegeta.m_8583_()) {
			if (entity != null && soldierEvent(entity) != null) gone.add(entity);
		}
		gone.forEach(Entity::m_146870_);
		SEEN.clear();
		DMZSparking.LOGGER.info("[Invasion] {} soldier(s) withdrawn with the end of the attack; none stays.", gone.size());
	}

	/**
	 * Pays every contributor: wage minutes from points times the configured rate,
	 * capped by {@link WorldEventConfig#MINUTES_CAP}; with a rate of zero the
	 * payment is training points instead.
	 */
	private static void pay(MinecraftServer server, String id, CompoundTag event, InvasionRules.Settings tuning) {
		// A positive rate pays wage minutes; zero or less pays training points.
		double perPoint = WorldEventConfig.read(WorldEventConfig.MINUTES_PER_POINT);
		for (UUID uuid : InvasionRules.contributors(event)) {
			if (perPoint > 0.0) {
				double minutes = wageMinutes(InvasionRules.points(event, uuid), perPoint,
						WorldEventConfig.read(WorldEventConfig.MINUTES_CAP));
				// A wage of zero or less marks nothing.
				if (minutes <= 0.0) continue;
				GalaxyEvents.write(server, "wage of " + uuid, data -> {
					CompoundTag rec = GalaxyState.eventRecord(data, id);
					// markPaid with 0 TP; if the player was already marked, the write refuses and
					// the stored minutes stay as they were.
					if (!InvasionRules.markPaid(rec, uuid, 0)) return false;
					CompoundTag minutesOwed = rec.m_128469_(WAGE);
					minutesOwed.m_128347_(uuid.toString(), minutes);
					rec.m_128365_(WAGE, minutesOwed);
					return true;
				});
				// Handed over now if online, otherwise at the next login.
				ServerPlayer waged = server.m_6846_().m_11259_(uuid);
				if (waged != null) handOver(waged, id);
				continue;
			}
			// InvasionRules.reward turns the points into training points with the run's settings.
			int tp = InvasionRules.reward(InvasionRules.points(event, uuid), tuning);
			if (tp <= 0) continue;
			// The payment is marked before the handout: a handout that fails is
			// retried at the next login and never paid out twice.
			GalaxyEvents.write(server, "reward of " + uuid,
					data -> InvasionRules.markPaid(GalaxyState.eventRecord(data, id), uuid, tp));
			ServerPlayer player = server.m_6846_().m_11259_(uuid);
			if (player != null) handOver(player, id);
		}
	}

	/** Hands a marked payment over once: wage minutes or training points. */
	private static void handOver(ServerPlayer player, String id) {
		MinecraftServer server = player.m_20194_();
		CompoundTag event = GalaxyState.eventRecord(GalaxyState.of(server).data(), id);
		// Only a marked, not yet handed-over payment is given.
		if (event == null || !InvasionRules.paid(event, player.m_20148_())
				|| InvasionRules.handedOver(event, player.m_20148_())) return;
		int tp = InvasionRules.paidAmount(event, player.m_20148_());
		boolean[] given = {false};
		// The presence of a wage entry decides between minutes and TP.
		boolean wage = event.m_128469_(WAGE).m_128441_(player.m_20148_().toString());
		double minutes = event.m_128469_(WAGE).m_128459_(player.m_20148_().toString());
		// Without the stats capability nothing is given and nothing is marked, so the next login
		// tries again.
		StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
			if (wage) OpenWorld.payEarned(player, minutes);
			else stats.getResources().addTrainingPoints(tp, false);
			given[0] = true;
		});
		if (!given[0]) return;
		// Marked as handed over only after the payment has been given.
		GalaxyEvents.write(server, "reward handed to " + player.m_36316_().getName(), data -> {
			InvasionRules.markHandedOver(GalaxyState.eventRecord(data, id), player.m_20148_());
			return true;
		});
		// Sends the changed stats to the player and to those tracking them.
		NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
		// For a wage the logged TP is the 0 stored by markPaid.
		DMZSparking.LOGGER.info("[Invasion] {} receives {} TP for {} ({} points).",
				player.m_36316_().getName(), tp, id, InvasionRules.points(event, player.m_20148_()));
	}

	/** At login: hands over what finished runs still owe the player and shows unseen result cards. */
	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.m_20194_() == null) return;
		try {
			MinecraftServer server = player.m_20194_();
			CompoundTag data = GalaxyState.of(server).data();
			// Every finished run is checked; handOver and card return early for what has already
			// been done.
			for (int run = 1; run <= runs(data); run++) {
				String id = eventId(run);
				if (GalaxyState.phase(data, id) == GalaxyState.Phase.DONE) {
					handOver(player, id);
					card(player, id);
				}
			}
			// Removing the player makes the next step offer the running run to them again.
			OFFERED.remove(player.m_20148_());
		} catch (RuntimeException failure) {
			DMZSparking.LOGGER.error("[Invasion] the login look for {} failed: {}",
					player.m_36316_().getName(), failure.toString());
		}
	}

	@SubscribeEvent
	public static void onStopping(ServerStoppingEvent event) {
		// Static state outlives a stopped server in the same process, so everything is reset for
		// the next one.
		hideBar();
		OFFERED.clear();
		SEEN.clear();
		offeredFor = "";
		fieldTriedAt = Long.MIN_VALUE;
		PlanetFolk.forgetWalks();
		AIMED.clear();
		SceneryShip.forget();
	}

	/**
	 * The travel help: brings a pledged player to the pad on Vegeta and notes
	 * where he came from, once per run.
	 *
	 * @return {@code null} on an entry, else the refusal's key
	 */
	public static String travel(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		CompoundTag event = open(server);
		CompoundTag prologue = PrologueState.record(player);
		// The refusal reason comes from InvasionRules.travelRefusal, which is given: an open run,
		// pledge, already on Vegeta, DMZ death and a running prologue.
		String refused = InvasionRules.travelRefusal(event != null,
				event != null && InvasionRules.pledged(event, player.m_20148_()),
				VegetaArrival.isVegeta(player.m_9236_().m_46472_()), dmzDead(player),
				PrologueState.running(prologue));
		if (refused != null) return refused;
		// An unready Vegeta asks for readiness and refuses this time.
		if (!VegetaArrival.readiness(server).ready()) {
			VegetaArrival.request(server, "travel help of " + player.m_36316_().getName());
			return "not_ready";
		}
		ServerLevel vegeta = server.m_129880_(VegetaWorldgen.VEGETA);
		if (vegeta == null) return "no_world";
		String id = current(server);
		String from = player.m_9236_().m_46472_().m_135782_().toString();
		Vec3 at = player.m_20182_();
		// The first return point stays.
		CompoundTag ledger = InvasionRules.returnOf(event, player.m_20148_());
		if (ledger == null) {
			GalaxyEvents.write(server, "travel help of " + player.m_36316_().getName(), data -> {
				InvasionRules.setReturn(GalaxyState.eventRecord(data, id),
						player.m_20148_(), from, at.f_82479_, at.f_82480_, at.f_82481_);
				return true;
			});
		}
		// When the move fails, a return point written just now is removed again, and an older one
		// stays.
		if (!PlanetFate.moveSafely(player, vegeta, PAD, false, "travel help to Vegeta")) {
			// The move did not happen, so the return point noted for it goes again.
			if (ledger == null) GalaxyEvents.write(server, "travel help undone", data -> {
				InvasionRules.clearReturn(GalaxyState.eventRecord(data, id), player.m_20148_());
				return true;
			});
			return "no_landing";
		}
		return null;
	}

	/**
	 * The way home from Vegeta for a player who holds a return point.
	 *
	 * @return {@code null} on a return, else the refusal's key
	 */
	public static String goBack(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		// InvasionRules.returnRefusal gets whether a return point exists in any run and whether
		// the player is on Vegeta.
		String refused = InvasionRules.returnRefusal(hasReturn(server, player.m_20148_()),
				VegetaArrival.isVegeta(player.m_9236_().m_46472_()));
		if (refused != null) return refused;
		PlanetFate.rescue(player, "travel help back");
		return null;
	}

	/** Whether DragonMineZ counts the player as dead. */
	static boolean dmzDead(ServerPlayer player) {
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		// Without stats or a status, the player is not counted as dead.
		return stats != null && stats.getStatus() != null && !stats.getStatus().isAlive();
	}

	/** Does this player hold a return point in any run. */
	static boolean hasReturn(MinecraftServer server, UUID player) {
		CompoundTag data = GalaxyState.of(server).data();
		// Looks through every run, not only the current one.
		for (int run = 1; run <= runs(data); run++) {
			CompoundTag event = GalaxyState.eventRecord(data, eventId(run));
			if (event != null && InvasionRules.returnOf(event, player) != null) return true;
		}
		return false;
	}

	/**
	 * Takes the player's latest return point out of its run: returns a copy,
	 * {@code null} without a return point.
	 */
	static CompoundTag takeReturn(MinecraftServer server, UUID player) {
		CompoundTag data = GalaxyState.of(server).data();
		// Newest run first, so the latest return point is taken; it is copied before the record's
		// entry is cleared.
		for (int run = runs(data); run >= 1; run--) {
			String id = eventId(run);
			CompoundTag event = GalaxyState.eventRecord(data, id);
			CompoundTag ledger = event == null ? null : InvasionRules.returnOf(event, player);
			if (ledger == null) continue;
			CompoundTag own = ledger.m_6426_();
			GalaxyEvents.write(server, "way back", d -> {
				InvasionRules.clearReturn(GalaxyState.eventRecord(d, id), player);
				return true;
			});
			return own;
		}
		return null;
	}

	/** Pledges the player's help in the running run. */
	public static String pledge(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		CompoundTag event = open(server);
		if (event == null) return "not_running";
		if (InvasionRules.pledged(event, player.m_20148_())) {
			return "already_pledged";
		}
		String id = current(server);
		long now = server.m_129783_().m_46467_();
		// The player joins the galaxy event and is then pledged in the run's record.
		GalaxyEvents.write(server, "pledge of " + player.m_36316_().getName(), data -> {
			GalaxyState.join(data, id, player.m_20148_());
			return InvasionRules.pledge(GalaxyState.eventRecord(data, id), player.m_20148_(), now);
		});
		GalaxyEvents.chronicle(server, player, "pledged help in " + id);
		return null;
	}

	/** Declines the offer of the running run. */
	public static String decline(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		CompoundTag event = open(server);
		if (event == null) return "not_running";
		String id = current(server);
		long now = server.m_129783_().m_46467_();
		// A refused decline is reported as "already_pledged".
		return GalaxyEvents.write(server, "refusal of " + player.m_36316_().getName(),
					data -> InvasionRules.decline(GalaxyState.eventRecord(data, id), player.m_20148_(), now))
				? null : "already_pledged";
	}

	/** Withdraws the player's pledge. */
	public static String withdraw(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		CompoundTag event = open(server);
		if (event == null) return "not_running";
		String id = current(server);
		// A refused withdrawal is reported as "not_pledged".
		return GalaxyEvents.write(server, "withdrawal of " + player.m_36316_().getName(),
						data -> InvasionRules.withdraw(GalaxyState.eventRecord(data, id), player.m_20148_()))
				? null : "not_pledged";
	}

	/**
	 * A bracketed, coloured label that runs the command on click and shows the hint on hover.
	 */
	private static MutableComponent button(String langKey, String command, ChatFormatting color, String hintKey) {
		return Component.m_237113_("[").m_7220_(Component.m_237115_(langKey)).m_130946_("]")
				.m_130948_(Style.f_131099_.m_131140_(color)
						.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
						.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237115_(hintKey))));
	}

	/**
	 * Offers the running run to a player who has not pledged; a player who
	 * declined is asked again once the warning is over.
	 */
	static void offer(ServerPlayer player) {
		// Recorded before any check, so a player who gets no card now is not asked again until
		// removed from the set.
		OFFERED.add(player.m_20148_());
		CompoundTag event = open(player.m_20194_());
		// Pledged players get no offer; players who declined are skipped only during the warning.
		if (event == null || InvasionRules.pledged(event, player.m_20148_())
				|| (InvasionRules.declined(event, player.m_20148_())
				&& InvasionRules.stage(event) == InvasionRules.Stage.WARNING)) return;
		card(player, event, false);
	}

	/**
	 * The offer card: premise, strength, stake and terms, then the buttons - travel,
	 * return and leave for a pledged player, help or decline for everyone else.
	 */
	public static void card(ServerPlayer player, CompoundTag event, boolean running) {
		InvasionRules.Settings tuning = WorldEventConfig.settings();
		ChoiceCard askCard = ChoiceCard.of(player, "invasion");
		// Strength counts the pledged players plus the viewer if not yet pledged, at least 1: two
		// pledged and an unpledged viewer give 3.
		int strength = Math.max(1, InvasionRules.pledgedPlayers(event).size()
				+ (InvasionRules.pledged(event, player.m_20148_()) ? 0 : 1));
		askCard.say(Component.m_237115_("message.dmzsparking.invasion.offer.title")
				.m_130944_(ChatFormatting.RED, ChatFormatting.BOLD));
		// With OverhaulGate loaded, the strength line uses a different key with the same
		// arguments.
		askCard.say(Component.m_237110_(
				OverhaulGate.loaded()
						? "message.dmzsparking.invasion.offer.strength_unknown"
						: "message.dmzsparking.invasion.offer.strength",
				POWER_LOW, POWER_HIGH,
				InvasionRules.groupSize(tuning.perPost(), strength, tuning.extraPercent(), tuning.maxGroup()),
				InvasionRules.POSTS.size(),
				InvasionRules.groupSize(tuning.perWave(), strength, tuning.extraPercent(), tuning.maxGroup()),
				tuning.waves())
				.m_130940_(ChatFormatting.GRAY));
		askCard.say(Component.m_237110_("message.dmzsparking.invasion.offer.stake",
						InvasionRules.chance(event, tuning), tuning.base(), tuning.cap(),
						tuning.postWeight(), tuning.waveWeight(), tuning.evacueeWeight(), tuning.evacueeCap())
				.m_130940_(ChatFormatting.GRAY));
		double perPoint = WorldEventConfig.read(WorldEventConfig.MINUTES_PER_POINT);
		// Shows the wage rate and cap when minutes are paid, otherwise the TP per point.
		askCard.say((perPoint > 0.0
						? Component.m_237110_("message.dmzsparking.invasion.offer.terms_wage",
								String.format(Locale.ROOT, "%.1f", perPoint),
								String.format(Locale.ROOT, "%.0f", WorldEventConfig.read(WorldEventConfig.MINUTES_CAP)))
						: Component.m_237110_("message.dmzsparking.invasion.offer.terms",
								tuning.tpPerPoint()))
				.m_130940_(ChatFormatting.GRAY));
		// A pledged player gets travel, return and leave; anyone else gets help or decline.
		if (InvasionRules.pledged(event, player.m_20148_())) {
			askCard.say(Component.m_237115_("message.dmzsparking.invasion.offer.yours")
					.m_130946_(" ")
					.m_7220_(button("button.dmzsparking.invasion.travel", "/dmzsparking event travel",
							ChatFormatting.AQUA, "hover.dmzsparking.invasion.travel"))
					.m_130946_(" ")
					.m_7220_(button("button.dmzsparking.invasion.back", "/dmzsparking event return",
							ChatFormatting.AQUA, "hover.dmzsparking.invasion.back"))
					.m_130946_(" ")
					.m_7220_(button("button.dmzsparking.invasion.leave", "/dmzsparking event leave",
							ChatFormatting.GRAY, "hover.dmzsparking.invasion.leave")));
			askCard.ask();
			return;
		}
		askCard.say(button("button.dmzsparking.invasion.help",
				"/dmzsparking event pledge", ChatFormatting.GREEN, "hover.dmzsparking.invasion.help")
				.m_130946_(" ")
				.m_7220_(button("button.dmzsparking.invasion.decline",
						"/dmzsparking event decline", ChatFormatting.RED, "hover.dmzsparking.invasion.decline")));
		askCard.ask();
	}

	/** The confirmation question before a pledge. */
	public static void confirmCard(ServerPlayer player) {
		ChoiceCard askCard = ChoiceCard.of(player, "invasion");
		askCard.say(Component.m_237115_("message.dmzsparking.invasion.confirm")
				.m_130940_(ChatFormatting.GOLD));
		// Confirms the pledge or goes back to the help card.
		askCard.say(button("button.dmzsparking.invasion.confirm",
				"/dmzsparking event pledge confirm", ChatFormatting.GREEN,
				"hover.dmzsparking.invasion.confirm")
				.m_130946_(" ")
				.m_7220_(button("button.dmzsparking.invasion.return_card", "/dmzsparking event help",
						ChatFormatting.GRAY, "hover.dmzsparking.invasion.return_card")));
		askCard.ask();
	}

	/** The result card of a finished run, shown to each player once. */
	static void card(ServerPlayer player, String id) {
		MinecraftServer server = player.m_20194_();
		CompoundTag event = GalaxyState.eventRecord(GalaxyState.of(server).data(), id);
		if (event == null || !event.m_128441_("chance")) return;
		boolean[] shown = {false};
		// markShown decides; only its first success shows the card, so each player sees it once.
		GalaxyEvents.write(server, "result card of " + id,
				data -> shown[0] = InvasionRules.markShown(GalaxyState.eventRecord(data, id), player.m_20148_()));
		if (!shown[0]) return;
		resultLines(player, event);
	}

	/** The result card's lines: verdict, roll against chance, the chance's parts and the player's own share. */
	public static void resultLines(ServerPlayer player, CompoundTag event) {
		InvasionRules.Settings tuning = WorldEventConfig.settings();
		ChoiceCard askCard = ChoiceCard.of(player, "invasion result");
		// The verdict is worked out again from the saved roll and chance.
		boolean beaten = InvasionRules.holds(InvasionRules.roll(event), event.m_128451_("chance"));
		askCard.say(Component.m_237115_(beaten
						? "message.dmzsparking.invasion.result.held" : "message.dmzsparking.invasion.result.fell")
				.m_130944_(beaten ? ChatFormatting.GREEN : ChatFormatting.DARK_RED, ChatFormatting.BOLD));
		askCard.say(Component.m_237110_("message.dmzsparking.invasion.result.roll",
						InvasionRules.roll(event), beaten ? "<" : "≥", event.m_128451_("chance"))
				.m_130940_(ChatFormatting.GRAY));
		// The parts use the current config weights with the saved counts. Example: 7 evacuees with
		// a cap of 5 and a weight of 2 give 10.
		askCard.say(Component.m_237110_("message.dmzsparking.invasion.result.parts",
						tuning.base(), event.m_128451_("postsFreed"), InvasionRules.POSTS.size(),
						event.m_128451_("postsFreed") * tuning.postWeight(),
						event.m_128451_("wavesRepelled"), tuning.waves(),
						event.m_128451_("wavesRepelled") * tuning.waveWeight(),
						event.m_128451_("evacuees"),
						Math.min(event.m_128451_("evacuees"), tuning.evacueeCap()) * tuning.evacueeWeight(),
						tuning.cap())
				.m_130940_(ChatFormatting.GRAY));
		int[] own = InvasionRules.parts(event, player.m_20148_());
		// A wage recipient reads the minutes owed, a TP recipient the TP paid.
		CompoundTag running = event.m_128469_(WAGE);
		// The wage line shows minutes owed, the TP line the TP paid.
		askCard.say((running.m_128441_(player.m_20148_().toString())
						? Component.m_237110_("message.dmzsparking.invasion.result.mine_wage",
								own[0], own[1], own[2], InvasionRules.points(event, player.m_20148_()),
								String.format(Locale.ROOT, "%.1f", running.m_128459_(player.m_20148_().toString())))
						: Component.m_237110_("message.dmzsparking.invasion.result.mine",
								own[0], own[1], own[2], InvasionRules.points(event, player.m_20148_()),
								InvasionRules.paidAmount(event, player.m_20148_())))
				.m_130940_(ChatFormatting.GOLD));
		// Runs whose roll was set by hand say so on the card.
		if (event.m_128471_("testRoll")) askCard.say(Component.m_237115_(
				"message.dmzsparking.invasion.result.test_roll").m_130940_(ChatFormatting.DARK_GRAY));
		// The return button only appears when Vegeta held and the player has a return point in
		// this run.
		if (beaten && InvasionRules.returnOf(event, player.m_20148_()) != null) {
			askCard.say(button("button.dmzsparking.invasion.back", "/dmzsparking event return",
					ChatFormatting.AQUA, "hover.dmzsparking.invasion.back"));
		}
		askCard.ask();
	}

	/**
	 * The status query: the series and Vegeta's state when nothing runs (and the
	 * last result for a player), else stage, clock, chance and counts, the
	 * player's own share and the offer card.
	 */
	public static void status(ServerPlayer player, CommandSourceStack source) {
		MinecraftServer server = source.m_81377_();
		CompoundTag event = open(server);
		InvasionRules.Settings tuning = WorldEventConfig.settings();
		if (event == null) {
			source.m_288197_(() -> Component.m_237110_("message.dmzsparking.invasion.status.none",
							runs(GalaxyState.of(server).data()), WorldEventConfig.read(WorldEventConfig.MAX_RUNS),
							PlanetFate.name(Planets.VEGETA),
							Component.m_237115_("state.dmzsparking.planet."
									+ PlanetFate.state(server, Planets.VEGETA).name().toLowerCase(Locale.ROOT))),
					false);
			// The last run's record; with no runs the id is BASE, whose record may not exist.
			CompoundTag last = GalaxyState.eventRecord(GalaxyState.of(server).data(),
					eventId(runs(GalaxyState.of(server).data())));
			// The console, or a record without a saved chance, gets no result lines.
			if (player != null && last != null && last.m_128441_("chance")) {
				resultLines(player, last);
			}
			return;
		}
		String id = current(server);
		long elapsed = GalaxyState.elapsed(GalaxyState.of(server).data(), id, server.m_129783_().m_46467_());
		InvasionRules.Stage stage = InvasionRules.stage(event);
		source.m_288197_(() -> Component.m_237110_("message.dmzsparking.invasion.status.line",
						Component.m_237115_("stage.dmzsparking.invasion."
								+ (stage == null ? "unknown" : stage.name().toLowerCase(Locale.ROOT))),
						clock(InvasionRules.ticksLeft(elapsed, tuning)),
						InvasionRules.chance(event, tuning),
						InvasionRules.postsFreed(event), InvasionRules.POSTS.size(),
						InvasionRules.wavesRepelled(event, tuning.waves()), tuning.waves(),
						InvasionRules.evacuees(event).size(), tuning.evacueeCap(),
						InvasionRules.pledgedPlayers(event).size(),
						InvasionRules.onTheWay(event).size()),
				false);
		if (player != null) {
			int[] own = InvasionRules.parts(event, player.m_20148_());
			source.m_288197_(() -> Component.m_237110_("message.dmzsparking.invasion.status.mine",
							own[0], own[1], own[2], InvasionRules.points(event, player.m_20148_())),
					false);
			// The offer card follows the status line.
			card(player, event, true);
		}
	}

	/** Who follows the attack: pledged players anywhere, everybody else while on Vegeta. */
	static List<ServerPlayer> involved(MinecraftServer server, CompoundTag event) {
		List<ServerPlayer> players = new ArrayList<>();
		for (ServerPlayer other : server.m_6846_().m_11314_()) {
			// Pledged players anywhere plus anyone currently on Vegeta.
			if (InvasionRules.pledged(event, other.m_20148_()) || VegetaArrival.isVegeta(other.m_9236_().m_46472_()))
				players.add(other);
		}
		return players;
	}

	/** The boss bar for the involved players, and every two seconds the status board line. */
	private static void show(MinecraftServer server, CompoundTag event, InvasionRules.Stage stage,
			InvasionRules.Settings tuning, long elapsed) {
		// Marks the attack as shown for running().
		running = true;
		if (bar == null) {
			bar = new ServerBossEvent(Component.m_237119_(), BossEvent.BossBarColor.RED,
					BossEvent.BossBarOverlay.PROGRESS);
		}
		int chance = InvasionRules.chance(event, tuning);
		long left = InvasionRules.ticksLeft(elapsed, tuning);
		if (stage == InvasionRules.Stage.WARNING) {
			bar.m_6456_(Component.m_237110_("bossbar.dmzsparking.invasion.warning", clock(left), chance));
			bar.m_6451_(BossEvent.BossBarColor.YELLOW);
			// In the warning the bar fills with elapsed warning time: 1500 ticks left of 6000
			// shows 0.75.
			bar.m_142711_(Math.max(0.0F, Math.min(1.0F, 1.0F - (float) left / Math.max(1L, tuning.warningTicks()))));
		} else {
			bar.m_6456_(Component.m_237110_("bossbar.dmzsparking.invasion.battle", chance, clock(left)));
			bar.m_6451_(BossEvent.BossBarColor.RED);
			// In the battle it shows chance over cap: 45 of 90 shows 0.5.
			bar.m_142711_(Math.max(0.0F, Math.min(1.0F, (float) chance / Math.max(1, tuning.cap()))));
		}
		List<ServerPlayer> see = involved(server, event);
		// Works on a copy because removing players changes the bar's own list.
		for (ServerPlayer player : new ArrayList<>(bar.m_8324_())) {
			if (!see.contains(player)) bar.m_6539_(player);
		}
		Component line = Component.m_237110_("message.dmzsparking.invasion.bar_line",
				InvasionRules.postsFreed(event), InvasionRules.POSTS.size(),
				InvasionRules.wavesRepelled(event, tuning.waves()), tuning.waves(),
				InvasionRules.evacuees(event).size(), tuning.evacueeCap(),
				clock(left), InvasionRules.onTheWay(event).size());
		// Every 40 ticks, i.e. every other step, since show runs on ticks divisible by 20.
		boolean lineNow = server.m_129921_() % 40 == 0;
		for (ServerPlayer player : see) {
			if (!bar.m_8324_().contains(player)) bar.m_6543_(player);
			if (lineNow) {
				StatusBoard.show(player,
						StatusBoard.steps(StatusBoard.title("invasion"), line, "", InvasionRules.postsFreed(event),
								InvasionRules.POSTS.size()).hold(80));
			}
		}
		// The bar is made visible after its players are set.
		bar.m_8321_(true);
	}

	/**
	 * Removes all players and hides the bar; the bar object is kept for reuse.
	 */
	private static void hideBar() {
		running = false;
		if (bar != null) {
			bar.m_7706_();
			bar.m_8321_(false);
		}
	}

	static String clock(long ticks) {
		// 1300 ticks are 65 seconds, "1:05"; negative ticks read as 0:00.
		long seconds = Math.max(0, ticks / 20L);
		return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** Wage minutes from points and rate, never negative; a cap above zero limits them. */
	static double wageMinutes(int points, double minutesPerPoint, double capMinutes) {
		// Negative points or rates count as zero; 40 points at 0.5 give 20, 100 points give 50, or
		// 30 with a cap of 30.
		double owed = Math.max(0, points) * Math.max(0.0, minutesPerPoint);
		return capMinutes > 0.0 ? Math.min(capMinutes, owed) : owed;
	}

	/**
	 * Self-check: the soldier types, the posts' places, the run ids, the checks
	 * of the related parts, the wage and the clock.
	 */
	public static List<String> check() {
		// Collects readable failures instead of throwing; an empty list means every check passed.
		List<String> failures = new ArrayList<>();
		for (String id : SOLDIERS) {
			if (!ForgeRegistries.ENTITY_TYPES.containsKey(ResourceLocation.m_135820_(id))) {
				failures.add("DragonMineZ has no " + id + " - the attack has no soldiers");
			}
		}
		for (InvasionRules.Post post : InvasionRules.POSTS) {
			// A post whose place is missing still works, but stands at its fallback position.
			if (PlanetFolk.place(VegetaWorldgen.VEGETA, post.placeGroup()) == null) {
				failures.add("the post " + post.id() + " finds no residents' place '" + post.placeGroup()
						+ "' on Vegeta - it would stand at the data's fallback");
			}
		}
		if (!eventId(1).equals(BASE) || eventId(2).equals(eventId(1))) {
			failures.add("the runs' ids do not keep the first event's id, or repeat it");
		}
		failures.addAll(PlanetFolk.check());
		failures.addAll(SceneryPath.check());
		failures.addAll(Exile.check());
		failures.addAll(InvasionRules.fleetFits());
		// Fixed cases: plain rate, cap reached, cap off, zero points and negative points.
		if (wageMinutes(40, 0.5, 30.0) != 20.0 || wageMinutes(100, 0.5, 30.0) != 30.0
				|| wageMinutes(100, 0.5, 0.0) != 50.0 || wageMinutes(0, 0.5, 30.0) != 0.0
				|| wageMinutes(-3, 0.5, 30.0) != 0.0) {
			failures.add("the attack's wage does not follow its points, its rate and its cap");
		}
		if (!"1:05".equals(clock(1300L)) || !"0:00".equals(clock(-5L))) {
			failures.add("the clock does not read minutes and seconds");
		}
		return failures;
	}
}
