package com.nornelio.dmzsparking.vehicle;

import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.NamekFate;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.travel.PodTakeover;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The journey of a vehicle from one world to another, chosen at the helm on the star chart.
 *
 * <p>After a countdown the ship either crosses in flight ({@link ShipFlight}) or searches a
 * landing site near the chosen point of the destination world, builds itself there, carries
 * its travellers over and clears its old place. Travellers who were away are brought to the
 * ship at their next login. Voyages and owed places live in a saved record keyed by the ship
 * id, so a journey survives restarts.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VehicleVoyage {

	/** Ticks from setting the course to lift-off. */
	static final long COUNTDOWN_TICKS = 100L;

	/** The shortest time between the departure and changing world. */
	static final long MIN_TRANSIT_TICKS = 300L;

	private VehicleVoyage() {}

	/**
	 * Tickets of this type are ordered by the chunk's packed position, so hold and release of the
	 * same chunk refer to the same ticket.
	 */
	static final TicketType<ChunkPos> TICKET = TicketType.m_9462_("dmzsparking_vehicle_voyage",
		Comparator.comparingLong(ChunkPos::m_45588_));

	/** The most landing sites the search measures before it gives up. */
	static final int MAX_MEASURED = 24;

	/** How long chunks stay held for a candidate; a candidate that will not load moves the search on. */
	private static final long CANDIDATE_TIMEOUT = 60L * 20L;

	enum Phase {
		/** Course set, counting down to lift-off. */
		COUNTDOWN("abflug"),
		/** Airborne, searching for a site at the destination. */
		SEARCH("suche"),
		/** Site found, the ship is being built there. */
		BUILD("aufbau"),
		/** At the site, the old place is clearing out. */
		CLEAR("abbau"),
		/** Airborne over worlds: the crossing in flight itself ({@link ShipFlight}). */
		FLIGHT("flug");

		final String key;

		Phase(String key) { this.key = key; }

		/**
		 * An unknown phase key falls back on the site: a known site reads as BUILD, none as
		 * SEARCH.
		 */
		static Phase of(String key, boolean siteKnown) {
			for (Phase phase : values()) if (phase.key.equals(key)) return phase;
			return siteKnown ? BUILD : SEARCH;
		}
	}

	static final class Voyage {
		final UUID ship;
		final VehicleKind kind;
		/** The DragonMineZ pod destination id the course was set to (from the star chart). */
		final String destination;
		final String fromDim;
		final BlockPos from;
		final Direction facing;
		/** The destination dimension. */
		String toDim;
		/** The chosen destination point in that world. */
		int aimX, aimZ;
		/** Who set the course. */
		final UUID pilot;
		Phase phase;
		long startedAt;
		long departedAt;
		/** The running number of the candidate being walked. */
		int candidate;
		/** The candidates that were measured (bounds the work of the search). */
		int measured;
		/** The chosen site (null while none is found). */
		BlockPos site;
		/** Non-zero once the clearing out of the old place has started. */
		int clearNext;
		/** Who was aboard and where the seat is ({@code -1}: on deck). */
		final Map<UUID, Integer> travellers = new LinkedHashMap<>();
		/** The chunks held at the destination (the search's candidate, later the final site). */
		final Set<ChunkPos> heldTo = new LinkedHashSet<>();
		/** Whether the old place is held for loading. */
		boolean heldFrom;
		/** When the current candidate was named (chunk timeout). */
		long candidateSince = Long.MIN_VALUE;
		boolean building;

		Voyage(UUID ship, VehicleKind kind, String destination, String fromDim, BlockPos from,
				Direction facing, String toDim, int aimX, int aimZ, UUID pilot) {
			this.ship = ship;
			this.kind = kind;
			this.destination = destination;
			this.fromDim = fromDim;
			this.from = from.m_7949_();
			this.facing = facing;
			this.toDim = toDim;
			this.aimX = aimX;
			this.aimZ = aimZ;
			this.pilot = pilot;
		}
	}

	/** A traveller who is waiting for his arrival platform: answered at the next login. */
	record Arrival(UUID ship, VehicleKind kind, String fromDim, BlockPos from, Direction facing,
			String toDim, BlockPos to, int seat, boolean inFlight) {

		Arrival(UUID ship, VehicleKind kind, String fromDim, BlockPos from, Direction facing,
				String toDim, BlockPos to, int seat) {
			this(ship, kind, fromDim, from, facing, toDim, to, seat, false);
		}
	}

	/** Where the voyages and the owed places live between restarts. */
	public static final class Record extends SavedData {

		static final String NAME = "dmzsparking_fahrzeug_reisen";

		final Map<UUID, Voyage> voyages = new LinkedHashMap<>();
		final Map<UUID, Arrival> arrivals = new LinkedHashMap<>();

		public static Record of(MinecraftServer server) {
			return server.m_129783_().m_8895_().m_164861_(Record::load,
				Record::new, NAME);
		}

		static Record load(CompoundTag tag) {
			Record record = new Record();
			ListTag list = tag.m_128437_("reisen", 10);
			for (int i = 0; i < list.size(); i++) {
				CompoundTag t = list.m_128728_(i);
				VehicleKind kind = VehicleKind.byId(t.m_128461_("art"));
				Direction facing = Direction.m_122402_(t.m_128461_("richtung"));
				// A voyage without ship, kind, a horizontal facing, start or destination world
				// cannot be resumed, so it is dropped and the ship stays where it set off.
				if (!t.m_128403_("schiff") || kind == null || facing == null
						|| facing.m_122434_() == Direction.Axis.Y
						|| !t.m_128441_("von")
						|| !t.m_128441_("von_welt")
						|| !t.m_128441_("ziel_welt")) {
					DMZSparking.LOGGER.warn("[Vehicle] voyage record {} unreadable - dropped"
						+ "; the ship stands where it set off.", i);
					continue;
				}
				Voyage p = new Voyage(t.m_128342_("schiff"), kind,
					t.m_128461_("ziel"), t.m_128461_("von_welt"),
					NbtUtils.m_129239_(t.m_128469_("von")), facing,
					t.m_128461_("ziel_welt"), t.m_128451_("ziel_x"), t.m_128451_("ziel_z"),
					t.m_128403_("pilot") ? t.m_128342_("pilot") : null);
				p.site = t.m_128441_("landeplatz") ? NbtUtils.m_129239_(t.m_128469_("landeplatz")) : null;
				p.phase = Phase.of(t.m_128461_("phase"), p.site != null);
				p.startedAt = t.m_128454_("begonnen");
				p.departedAt = t.m_128454_("abgeflogen");
				// Negative counters in the record are clamped to 0.
				p.candidate = Math.max(0, t.m_128451_("kandidat"));
				p.measured = Math.max(0, t.m_128451_("gemessen"));
				p.clearNext = Math.max(0, t.m_128451_("abbau_weiter"));
				ListTag travellers = t.m_128437_("reisende", 10);
				for (int j = 0; j < travellers.size(); j++) {
					CompoundTag s = travellers.m_128728_(j);
					if (s.m_128403_("spieler"))
						p.travellers.put(s.m_128342_("spieler"), s.m_128441_("sitz") ? s.m_128451_("sitz") : -1);
				}
				record.voyages.put(p.ship, p);
			}
			ListTag arrivals = tag.m_128437_("ankuenfte", 10);
			for (int i = 0; i < arrivals.size(); i++) {
				CompoundTag t = arrivals.m_128728_(i);
				VehicleKind kind = VehicleKind.byId(t.m_128461_("art"));
				Direction facing = Direction.m_122402_(t.m_128461_("richtung"));
				// Arrivals missing the player, the ship, the kind or a horizontal facing are
				// skipped without a log line.
				if (!t.m_128403_("spieler") || !t.m_128403_("schiff") || kind == null
						|| facing == null || facing.m_122434_() == Direction.Axis.Y) continue;
				record.arrivals.put(t.m_128342_("spieler"), new Arrival(t.m_128342_("schiff"), kind,
					t.m_128461_("von_welt"), NbtUtils.m_129239_(t.m_128469_("von")), facing,
					t.m_128461_("ziel_welt"), NbtUtils.m_129239_(t.m_128469_("nach")),
					t.m_128441_("sitz") ? t.m_128451_("sitz") : -1, t.m_128471_("im_flug")));
			}
			return record;
		}

		@Override
		public CompoundTag m_7176_(CompoundTag tag) {
			ListTag list = new ListTag();
			for (Voyage p : voyages.values()) {
				CompoundTag t = new CompoundTag();
				t.m_128362_("schiff", p.ship);
				t.m_128359_("art", p.kind.id());
				t.m_128359_("ziel", p.destination);
				t.m_128359_("von_welt", p.fromDim);
				t.m_128365_("von", NbtUtils.m_129224_(p.from));
				t.m_128359_("richtung", p.facing.m_122433_());
				t.m_128359_("ziel_welt", p.toDim);
				t.m_128405_("ziel_x", p.aimX);
				t.m_128405_("ziel_z", p.aimZ);
				if (p.pilot != null) t.m_128362_("pilot", p.pilot);
				t.m_128359_("phase", p.phase.key);
				t.m_128356_("begonnen", p.startedAt);
				t.m_128356_("abgeflogen", p.departedAt);
				t.m_128405_("kandidat", p.candidate);
				t.m_128405_("gemessen", p.measured);
				t.m_128405_("abbau_weiter", p.clearNext);
				if (p.site != null) t.m_128365_("landeplatz", NbtUtils.m_129224_(p.site));
				ListTag travellers = new ListTag();
				for (Map.Entry<UUID, Integer> e : p.travellers.entrySet()) {
					CompoundTag s = new CompoundTag();
					s.m_128362_("spieler", e.getKey());
					s.m_128405_("sitz", e.getValue());
					travellers.add(s);
				}
				t.m_128365_("reisende", travellers);
				list.add(t);
			}
			tag.m_128365_("reisen", list);

			ListTag arrivals = new ListTag();
			for (Map.Entry<UUID, Arrival> e : this.arrivals.entrySet()) {
				Arrival a = e.getValue();
				CompoundTag t = new CompoundTag();
				t.m_128362_("spieler", e.getKey());
				t.m_128362_("schiff", a.ship());
				t.m_128359_("art", a.kind().id());
				t.m_128359_("von_welt", a.fromDim());
				t.m_128365_("von", NbtUtils.m_129224_(a.from()));
				t.m_128359_("richtung", a.facing().m_122433_());
				t.m_128359_("ziel_welt", a.toDim());
				t.m_128365_("nach", NbtUtils.m_129224_(a.to()));
				t.m_128405_("sitz", a.seat());
				// im_flug is written only when true; a missing key reads as false on load.
				if (a.inFlight()) t.m_128379_("im_flug", true);
				arrivals.add(t);
			}
			tag.m_128365_("ankuenfte", arrivals);
			return tag;
		}
	}

	/** Players being moved by the voyage itself; their world change does not count as leaving. */
	static final Set<UUID> MOVING = new LinkedHashSet<>();

	/** How long past the countdown an open hatch is waited on before the voyage is called off. */
	static final long DOOR_WAIT_TICKS = 200L;

	public static boolean underway(MinecraftServer server, UUID ship) {
		return ship != null && Record.of(server).voyages.containsKey(ship);
	}

	/** The star chart's choice ids: open the chart, cancel, set a course (followed by the destination id). */
	public static final String CHART = "@ship";
	public static final String CHART_CANCEL = "@ship!";
	public static final String CHART_COURSE = "@ship:";

	static boolean doorsLocked(ServerLevel level, BlockPos anchor, UUID ship) {
		Voyage voyage = ship == null ? null : Record.of(level.m_7654_()).voyages.get(ship);
		// The hatches stay free during the countdown; while clearing out only the old place
		// stays locked.
		if (voyage == null || voyage.phase == Phase.COUNTDOWN) return false;
		// During the clear only the old place, same anchor and same world, stays locked, so the
		// arrived ship can be entered.
		return voyage.phase != Phase.CLEAR
			|| (anchor.equals(voyage.from)
			&& level.m_46472_().m_135782_().toString().equals(voyage.fromDim));
	}

	/** Whether the ship has lifted off (any phase after the countdown). */
	static boolean seatedInFlight(MinecraftServer server, UUID ship) {
		Voyage voyage = ship == null ? null : Record.of(server).voyages.get(ship);
		return voyage != null && voyage.phase != Phase.COUNTDOWN;
	}

	static String describe(MinecraftServer server, UUID ship) {
		Voyage voyage = Record.of(server).voyages.get(ship);
		if (voyage == null) return null;
		return "on its way to " + voyage.toDim + " (" + voyage.phase.name().toLowerCase(
			Locale.ROOT) + ")";
	}

	// ----- order at the helm --------------------------------------------------------------

	/**
	 * The helm the player holds: the ship's anchor (or, for a round ship, its position), its
	 * facing, and the round ship entity when there is one.
	 */
	record Helm(ServerLevel level, VehicleBook.Entry entry, BlockPos anchor, Direction facing,
			RoundShipEntity round) {}

	static Helm helm(ServerPlayer player) {
		MinecraftServer server = player.m_20194_();
		ServerLevel level = player.m_284548_();
		VehicleBook book = VehicleBook.of(server);

		// The pilot seat of an anchored ship, or the first seat of a round ship.
		Entity riding = player.m_20202_();
		// A pilot seat counts only while its anchor still has its block entity in this level.
		if (riding instanceof VehicleSeat seat && seat.seat() != null
				&& seat.seat().pilot()
				&& level.m_7702_(seat.anchor) instanceof VehicleAnchorBlockEntity be) {
			Helm helm = new Helm(level, book.get(be.ship()), seat.anchor, seat.facing(), null);
			return helm.entry() != null && VehiclePolicy.mayPilot(helm.entry(), player) ? helm : null;
		}
		if (riding instanceof RoundShipEntity round && round.getSeatIndex(player) == 0) {
			Helm helm = new Helm(level, book.get(round.ship), round.m_20183_(),
				Direction.m_122364_(round.m_146908_()), round);
			return helm.entry() != null && VehiclePolicy.mayPilot(helm.entry(), player) ? helm : null;
		}
		// Standing at the console of a nearby ship.
		for (VehicleRegistry.Placed placed : VehicleRegistry.near(level)) {
			if (!player.m_20148_().equals(PilotStand.holder(level, placed.anchor()))) continue;
			if (!(level.m_7702_(placed.anchor()) instanceof VehicleAnchorBlockEntity be)) continue;
			Helm helm = new Helm(level, book.get(be.ship()), placed.anchor(),
				placed.facing(), null);
			return helm.entry() != null && VehiclePolicy.mayPilot(helm.entry(), player) ? helm : null;
		}
		return null;
	}

	/** Offers the helm: opens the star chart. */
	static void offerHelm(ServerPlayer player) { openChart(player); }

	/**
	 * Opens the ship's star chart on the client: every pod destination shown to the pilot, open
	 * or with the reason it is locked, and the crew aboard. Sends nothing but facts; the course
	 * is set on the server.
	 */
	static void openChart(ServerPlayer pilot) {
		Helm helm = helm(pilot);
		if (helm == null) return;
		VehicleBook.Entry entry = helm.entry();
		String fromDim = helm.level().m_46472_().m_135782_().toString();

		List<ShipNet.Dest> shown = new ArrayList<>();
		for (Destination destination : destinations(pilot)) {
			boolean sameWorld = destination.dimension().equals(fromDim);
			boolean size = VehicleAreas.fits(destination.dimension(), entry.kind());
			shown.add(new ShipNet.Dest(destination.id(), destination.dimension(),
				destination.name(), lockOf(destination.open(), sameWorld, size, destination.name())));
		}
		List<String> crew = new ArrayList<>();
		if (entry.pos() != null) {
			// A throwaway voyage, built only so aboardNow can find the crew at the ship's current
			// place.
			Voyage probe = new Voyage(entry.id(), entry.kind(), "", fromDim,
				entry.pos(), helm.facing(), fromDim, 0, 0, pilot.m_20148_());
			aboardNow(helm.level(), probe, helm.round()).keySet().forEach(p -> crew.add(p.m_36316_().getName()));
		}
		// The pilot is always listed, first when he was not found aboard.
		if (!crew.contains(pilot.m_36316_().getName())) crew.add(0, pilot.m_36316_().getName());
		ShipNet.chart(pilot, new ShipNet.Chart(Component.m_237115_(
			"ship.dmzsparking." + entry.kind().id()), String.join(", ", crew),
			VehicleVoyage.underway(pilot.m_20194_(), entry.id()), 5, shown));
		DMZSparking.LOGGER.info("[Vehicle] star chart opened for {} at the helm of {} {} in {}"
			+ " ({} destinations, {} open).",
			pilot.m_36316_().getName(), entry.kind().id(), entry.id(), fromDim,
			shown.size(), shown.stream().filter(ShipNet.Dest::open).count());
	}

	/** The chart's red line for a destination that would not let the helm set the course. */
	static Component lockOf(boolean open, boolean sameWorld, boolean fitsTo, Component name) {
		if (!open) return Component.m_237110_("message.dmzsparking.vehicle.travel_locked", name);
		if (!sameWorld && !fitsTo) return Component.m_237110_(
			"message.dmzsparking.vehicle.flight.too_large", name);
		return Component.m_237119_();
	}

	/** The star chart's choices, by the id they travel under: true when seen to and consumed. */
	public static boolean fromChart(ServerPlayer player, String id) {
		// Ids outside the chart are left to others. From here on every chart id counts as handled,
		// even when it matches no choice.
		if (id == null || !id.startsWith(CHART)) return false;
		if (id.equals(CHART)) {
			openChart(player);
			return true;
		}
		if (id.equals(CHART_CANCEL)) {
			String line = VehicleVoyage.cancel(player);
			if (line != null) player.m_5661_(Component.m_237115_(line), true);
			return true;
		}
		// Chart ids that are neither open, cancel nor a course are consumed without effect.
		if (!id.startsWith(CHART_COURSE)) return true;
		String destination = id.substring(CHART_COURSE.length());
		Component refusal = VehicleVoyage.confirm(player, destination);
		player.m_5661_(refusal != null ? refusal
			: Component.m_237115_("message.dmzsparking.vehicle.travel_started"), true);
		if (refusal != null) DMZSparking.LOGGER.info("[Vehicle] {}: course to {} from the"
			+ " star chart refused: {}.",
			player.m_36316_().getName(), destination, refusal.getString());
		return true;
	}

	// ----- destinations -------------------------------------------------------------------

	record Destination(String id, String dimension, Component name, boolean open,
			SpacePodDestinationDefinition def) {}

	/**
	 * Every pod destination shown to the pilot: a ground world with a loaded level, open for him
	 * or shown while locked.
	 */
	static List<Destination> destinations(ServerPlayer pilot) {
		List<Destination> shown = new ArrayList<>();
		List<SpacePodDestinationDefinition> all;
		try {
			all = SpacePodDestinationRegistry.getServerDestinations();
		} catch (RuntimeException | LinkageError e) {
			DMZSparking.LOGGER.warn("[Vehicle] DragonMineZ' pod destinations unreadable"
				+ " - no ship journeys.", e);
			return shown;
		}
		// A null list from the registry is read as no destinations.
		for (SpacePodDestinationDefinition definition : all == null ? List.<SpacePodDestinationDefinition>of() : all) {
			if (definition == null || definition.dimension() == null
					|| !VehicleAreas.GROUND_WORLDS.contains(definition.dimension())
					|| levelOf(pilot.m_20194_(), definition.dimension()) == null) continue;
			boolean open;
			try {
				// No unlock rules means open; rules that throw mean locked.
				open = definition.unlockRules() == null
					|| definition.unlockRules().test(pilot);
			} catch (RuntimeException e) {
				open = false;
			}
			if (!open && !definition.showWhenLocked()) continue;
			Component name = definition.translate()
				? Component.m_237115_(definition.name())
				: Component.m_237113_(definition.name());
			shown.add(new Destination(definition.id(), definition.dimension(), name, open, definition));
		}
		return shown;
	}

	/** The destination with this id among those shown to the pilot, or null. */
	static Destination destination(ServerPlayer pilot, String id) {
		for (Destination destination : destinations(pilot)) {
			if (destination.id().equals(id)) return destination;
		}
		return null;
	}

	// ----- boarding -----------------------------------------------------------------------

	/** Is the player aboard the place at the anchor (seat, deck or interior)? */
	static boolean aboard(ServerLevel level, BlockPos anchor, ServerPlayer player) {
		if (player.m_5833_()) return false;
		if (player.m_20202_() instanceof VehicleSeat seat && anchor.equals(seat.anchor)) return true;
		BlockPos embodied = player.m_20183_();
		// The feet block and the two blocks below it are checked, so standing on the hull or on
		// the anchor counts as aboard.
		for (int dy = 0; dy <= 2; dy++) {
			BlockPos probe = embodied.m_6625_(dy);
			if (probe.equals(anchor) && level.m_8055_(probe).m_60734_() instanceof VehicleAnchorBlock) return true;
			VehicleRegistry.Placed shipAt = VehicleRegistry.shipAt(level, probe);
			if (shipAt != null && shipAt.anchor().equals(anchor)
					&& level.m_8055_(probe).m_60734_() instanceof VehicleHullBlock) return true;
		}
		return false;
	}

	/** The players aboard, with their seat index ({@code -1}: not seated). */
	static Map<ServerPlayer, Integer> aboardNow(ServerLevel level, Voyage voyage,
			RoundShipEntity round) {
		Map<ServerPlayer, Integer> crew = new LinkedHashMap<>();
		if (voyage.kind.carrier() == VehicleKind.Carrier.ENTITY) {
			if (round != null) for (Entity passenger : round.m_20197_()) {
				if (passenger instanceof ServerPlayer player) {
					crew.put(player, round.getSeatIndex(player));
				}
			}
			return crew;
		}
		VehicleSpec spec = VehicleSpec.of(voyage.kind);
		if (spec == null) return crew;
		AABB zone = VehicleSpec.toWorld(voyage.from, voyage.facing, spec.extent()).m_82400_(1.0);
		for (ServerPlayer player : level.m_6443_(ServerPlayer.class, zone,
				p -> aboard(level, voyage.from, p))) {
			crew.put(player, player.m_20202_() instanceof VehicleSeat seat
				? seat.index() : -1);
		}
		return crew;
	}

	/** The round ship entity of this ship near the place, or null. */
	static RoundShipEntity roundAt(ServerLevel level, UUID ship, BlockPos near) {
		// An unloaded place yields null rather than loading it.
		if (level == null || !level.m_46749_(near)) return null;
		for (RoundShipEntity round : level.m_6443_(RoundShipEntity.class,
				new AABB(near).m_82400_(6.0),
				s -> ship.equals(s.ship))) return round;
		return null;
	}

	// ----- the order ----------------------------------------------------------------------

	/** The reason the order may not be set, as a message key, or null. */
	static String startRule(ServerPlayer pilot, Helm helm, Destination destination) {
		if (helm == null) return "message.dmzsparking.vehicle.travel_not_pilot";
		MinecraftServer server = pilot.m_20194_();
		VehicleBook.Entry entry = helm.entry();
		if (destination == null) return "message.dmzsparking.vehicle.travel_unknown";
		if (!destination.open()) return "message.dmzsparking.vehicle.travel_locked";
		if (destination.dimension().equals(helm.level().m_46472_().m_135782_().toString())) {
			return "message.dmzsparking.vehicle.travel_same_world";
		}
		if (!VehicleAreas.fits(destination.dimension(), entry.kind())) {
			return "message.dmzsparking.vehicle.flight.too_large";
		}
		if (underway(server, entry.id())) return "message.dmzsparking.vehicle.travel_underway";
		// Only a parked ship with a position, no build running, and in the helm's own world may
		// set out.
		boolean parked = entry.where() == VehicleBook.Where.PARKED && entry.pos() != null
			&& !VehicleBuild.running(server, entry.id())
			&& helm.level().m_46472_().m_135782_().toString().equals(entry.dimension());
		if (!parked) return "message.dmzsparking.vehicle.transfer_parked";

		// Anchor ships leave from their own anchor, with furnishing and devices ready to be
		// taken along.
		if (entry.kind().carrier() == VehicleKind.Carrier.ANCHOR) {
			if (!entry.pos().equals(helm.anchor())) return "message.dmzsparking.vehicle.transfer_parked";
			VehicleFurnishing.Survey furnishing = VehicleFurnishing.survey(helm.level(), entry);
			if (furnishing.refused()) {
				VehicleFurnishing.tell(pilot, furnishing);
				return "message.dmzsparking.vehicle.furnish_refused";
			}
			if (VehicleTanks.deviceCellBlocking(helm.level(), entry) != null) {
				return "message.dmzsparking.vehicle.pack_devices";
			}
		}
		return null;
	}

	/**
	 * Whether Namek's fate bars this crossing for anyone aboard (the pilot counted): what the
	 * refusal names, or null.
	 */
	static String namekBarred(ServerPlayer pilot, ServerLevel level, Voyage voyage,
			RoundShipEntity round) {
		List<ServerPlayer> crew = new ArrayList<>(aboardNow(level, voyage, round).keySet());
		if (pilot != null && !crew.contains(pilot)) crew.add(pilot);
		return NamekFate.barred(crew, voyage.toDim);
	}

	private static MutableComponent namekRefusal(String who) {
		return Component.m_237110_("message.dmzsparking.namek.ship_refused",
			who).m_130940_(ChatFormatting.RED);
	}

	/** The refusal as a red line naming the destination (or the raw id when it is unknown). */
	private static MutableComponent refusalLine(String key, Destination destination, String to) {
		Object name = destination != null ? destination.name() : to;
		return Component.m_237110_(key, name).m_130940_(ChatFormatting.RED);
	}

	/** The destination point resolved from the origin; the origin itself when that fails. */
	static Vec3 aim(Destination destination, Vec3 origin) {
		try {
			return destination.def().resolvePosition(origin);
		} catch (RuntimeException e) {
			return origin;
		}
	}

	/** Sets the course. Null on success, otherwise the refusal line. */
	static Component confirm(ServerPlayer pilot, String to) {
		Helm helm = helm(pilot);
		Destination destination = helm == null ? null : destination(pilot, to);
		String refusal = startRule(pilot, helm, destination);
		if (refusal != null) return refusalLine(refusal, destination, to);
		VehicleBook.Entry entry = helm.entry();
		// A throwaway voyage at aim 0/0. The Namek check looks only at the crew at the start and
		// at the destination world.
		String barred = namekBarred(pilot, helm.level(), new Voyage(entry.id(), entry.kind(),
			destination.id(), helm.level().m_46472_().m_135782_().toString(), entry.pos(),
			helm.facing(), destination.dimension(), 0, 0, pilot.m_20148_()), helm.round());
		if (barred != null) return namekRefusal(barred);

		if (entry.kind().carrier() == VehicleKind.Carrier.ANCHOR) {
			String reason = shutDoors(helm.level(), helm.anchor());
			if (reason != null) return Component.m_237110_("message.dmzsparking.vehicle.travel_doors_open",
				Component.m_237115_(reason)).m_130940_(ChatFormatting.RED);
		}

		MinecraftServer server = pilot.m_20194_();
		// The aim is resolved from the pilot's position. A failed resolution gives the pilot's own
		// point, floored so that -45.3 becomes -46.
		Vec3 destinationPoint = aim(destination, pilot.m_20182_());
		Voyage voyage = new Voyage(entry.id(), entry.kind(), destination.id(),
			helm.level().m_46472_().m_135782_().toString(), entry.pos(), helm.facing(),
			destination.dimension(), (int) Math.floor(destinationPoint.f_82479_),
			(int) Math.floor(destinationPoint.f_82481_), pilot.m_20148_());
		voyage.phase = Phase.COUNTDOWN;
		voyage.startedAt = server.m_129783_().m_46467_();
		Record record = Record.of(server);
		record.voyages.put(voyage.ship, voyage);
		record.m_77762_();
		DMZSparking.LOGGER.info("[Vehicle] {} sets course: {} {} from {} {} to {} near {}/{}.",
			pilot.m_36316_().getName(), entry.kind().id(), entry.id(),
			voyage.fromDim, voyage.from.m_123344_(), voyage.toDim, voyage.aimX, voyage.aimZ);
		return null;
	}

	/** Closes the open hatches of the moored ship; the reason when one will not close or the anchor is gone. */
	static String shutDoors(ServerLevel level, BlockPos anchor) {
		BlockState state = level.m_8055_(anchor);
		if (!(state.m_60734_() instanceof VehicleAnchorBlock)) return "message.dmzsparking.vehicle.gone";
		VehicleSpec spec = VehicleSpec.of(state.m_61143_(VehicleAnchorBlock.KIND));
		// At most two hatch groups are handled, matching the two access properties doorsShut
		// reads.
		int count = spec == null ? 0 : Math.min(2, spec.groups().size());
		for (int i = 0; i < count; i++) {
			AccessState access = level.m_8055_(anchor).m_61143_(VehicleAnchorBlock.access(i));
			if (!access.visiblyOpen()) continue;
			String reason = VehicleAccess.toggle(level, anchor, i, null);
			if (reason != null) return reason;
		}
		return null;
	}

	/** Are both hatches of the moored ship shut? */
	static boolean doorsShut(ServerLevel level, BlockPos anchor) {
		BlockState state = level.m_8055_(anchor);
		return state.m_60734_() instanceof VehicleAnchorBlock
			&& state.m_61143_(VehicleAnchorBlock.ACCESS_0) == AccessState.CLOSED
			&& state.m_61143_(VehicleAnchorBlock.ACCESS_1) == AccessState.CLOSED;
	}

	/** Cancels a journey in progress if the player set it, or may pilot it and is aboard. */
	static String cancel(ServerPlayer pilot) {
		MinecraftServer server = pilot.m_20194_();
		Record record = Record.of(server);
		Voyage voyage = null;
		// The first matching voyage in record order is the one cancelled.
		for (Voyage candidate : record.voyages.values()) {
			if (pilot.m_20148_().equals(candidate.pilot)
					|| (VehiclePolicy.mayPilot(VehicleBook.of(server).get(candidate.ship), pilot)
					&& aboardOf(server, candidate, pilot))) { voyage = candidate; break; }
		}
		if (voyage == null) return "message.dmzsparking.vehicle.travel_cancel_none";
		// Once the ship stands at the site, is clearing, or is in flight, there is nothing left to
		// undo.
		if (voyage.phase == Phase.CLEAR || voyage.phase == Phase.FLIGHT
				|| (voyage.phase == Phase.BUILD && arrived(server, voyage))) {
			return "message.dmzsparking.vehicle.travel_cancel_late";
		}
		if (voyage.phase == Phase.BUILD && VehicleBuild.running(server, voyage.ship)) {
			VehicleBuild.cancel(server, voyage.ship);
		}
		callOff(server, voyage, "message.dmzsparking.vehicle.travel_aborted");
		return null;
	}

	private static boolean aboardOf(MinecraftServer server, Voyage voyage, ServerPlayer pilot) {
		ServerLevel level = levelOf(server, voyage.fromDim);
		if (level == null || pilot.m_9236_() != level) return false;
		if (voyage.kind.carrier() == VehicleKind.Carrier.ENTITY) {
			return pilot.m_20202_() instanceof RoundShipEntity round
				&& voyage.ship.equals(round.ship);
		}
		return aboard(level, voyage.from, pilot);
	}

	/** Calls the voyage off: the ship stays put, the travellers are told, the chunks are released. */
	static void callOff(MinecraftServer server, Voyage voyage, String message, Object... args) {
		Record record = Record.of(server);
		record.voyages.remove(voyage.ship);
		record.m_77762_();
		ServerLevel from = levelOf(server, voyage.fromDim);
		ServerLevel to = levelOf(server, voyage.toDim);
		release(to, voyage.heldTo);

		VehicleBook.Entry entry = VehicleBook.of(server).get(voyage.ship);
		if (from != null && entry != null) {
			// Devices and furnishing go back only when they were taken (after the countdown) and
			// the old anchor still stands.
			if (voyage.phase != Phase.COUNTDOWN && voyage.kind.carrier() == VehicleKind.Carrier.ANCHOR
					&& from.m_8055_(voyage.from).m_60734_() instanceof VehicleAnchorBlock) {
				VehicleTanks.placeDevices(from, voyage.kind, voyage.from, voyage.facing, entry);
				VehicleFurnishing.place(from, voyage.from, voyage.facing, entry);
			}
		}
		if (from != null) {
			for (ServerPlayer player : aboardNow(from, voyage,
					roundAt(from, voyage.ship, voyage.from)).keySet()) {
				player.m_213846_(Component.m_237110_(message, args));
			}
			ServerPlayer pilot = voyage.pilot == null ? null
				: server.m_6846_().m_11259_(voyage.pilot);
			// A pilot who is not aboard is told separately; a pilot aboard was already told in the
			// loop above.
			if (pilot != null && !aboardOf(server, voyage, pilot)) {
				pilot.m_213846_(Component.m_237110_(message, args));
			}
			// The old place's chunks are let go if they were held.
			if (voyage.heldFrom) {
				release(from, VehicleLanding.chunks(voyage.kind, voyage.from, voyage.facing));
			}
		}
		DMZSparking.LOGGER.info("[Vehicle] voyage of {} {} called off in phase {}: {}.",
			voyage.kind.id(), voyage.ship, voyage.phase, message);
	}

	/** Puts devices and furnishing taken at the end of the countdown back at the old place. */
	private static void putBack(MinecraftServer server, Voyage voyage, ServerLevel from) {
		VehicleBook.Entry entry = VehicleBook.of(server).get(voyage.ship);
		if (entry != null && voyage.phase == Phase.COUNTDOWN
				&& voyage.kind.carrier() == VehicleKind.Carrier.ANCHOR
				&& from.m_8055_(voyage.from).m_60734_() instanceof VehicleAnchorBlock) {
			VehicleTanks.placeDevices(from, voyage.kind, voyage.from, voyage.facing, entry);
			VehicleFurnishing.place(from, voyage.from, voyage.facing, entry);
		}
	}

	// ----- the voyage ---------------------------------------------------------------------

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Voyages advance once per server tick, at its end.
		if (event.phase != TickEvent.Phase.END) return;
		MinecraftServer server = event.getServer();
		Record record = Record.of(server);
		if (record.voyages.isEmpty()) return;
		long now = server.m_129783_().m_46467_();
		// Iterates over a copy because a step can remove its own voyage from the record (call-off,
		// finished clear, round ship arrival), which would break iteration over the live map.
		for (Voyage voyage : List.copyOf(record.voyages.values())) {
			try {
				step(server, record, voyage, now);
			} catch (RuntimeException e) {
				DMZSparking.LOGGER.error("[Vehicle] voyage of {} {} failed in phase {}.",
					voyage.kind.id(), voyage.ship, voyage.phase, e);
				// A failing step is handled by phase. A flight goes to ShipFlight. Before the
				// clear, the voyage is called off so the ship stays where it set off. During the
				// clear the ship already stands at the site, so the record is only dropped:
				// callOff would put the furnishing and devices back at the old place. The old
				// place's chunks are let go with it.
				if (voyage.phase == Phase.FLIGHT) {
					// ShipFlight answers for its own journey.
					ShipFlight.cutFlight(server, voyage, "a broken step", null, false);
				} else if (voyage.phase != Phase.CLEAR) {
					callOff(server, voyage, "message.dmzsparking.vehicle.travel_aborted");
				} else {
					release(levelOf(server, voyage.fromDim),
						VehicleLanding.chunks(voyage.kind, voyage.from, voyage.facing));
					record.voyages.remove(voyage.ship);
					record.m_77762_();
				}
			}
		}
	}

	static void step(MinecraftServer server, Record record, Voyage voyage, long now) {
		if (voyage.phase == Phase.FLIGHT) {
			ShipFlight.tick(server, voyage);
			return;
		}
		ServerLevel from = levelOf(server, voyage.fromDim);
		ServerLevel to = levelOf(server, voyage.toDim);
		// A world that is not available ends the voyage.
		if (from == null || to == null) {
			callOff(server, voyage, "message.dmzsparking.vehicle.travel_aborted");
			return;
		}
		// heldFrom is not saved, so after a restart it reads false and the old place's tickets,
		// which do not survive a restart, are taken again on the first step.
		if (!voyage.heldFrom) {
			// The old place stays loaded for the whole voyage: the check that it is empty must
			// never lie about a piece that merely is not loaded at the moment.
			hold(from, VehicleLanding.chunks(voyage.kind, voyage.from, voyage.facing));
			voyage.heldFrom = true;
		}
		switch (voyage.phase) {
			case COUNTDOWN -> countdown(server, record, voyage, from, now);
			case SEARCH -> search(server, record, voyage, from, to, now);
			case BUILD -> build(server, record, voyage, from, to, now);
			case CLEAR -> clear(server, record, voyage, from, to);
			default -> { }
		}
	}

	private static void countdown(MinecraftServer server, Record record, Voyage voyage,
			ServerLevel from, long now) {
		ServerPlayer pilot = voyage.pilot == null ? null
			: server.m_6846_().m_11259_(voyage.pilot);
		Helm helm = pilot == null ? null : helm(pilot);
		if (helm == null || !voyage.ship.equals(helm.entry().id())) {
			callOff(server, voyage, "message.dmzsparking.vehicle.travel_pilot_left");
			return;
		}
		RoundShipEntity round = voyage.kind.carrier() == VehicleKind.Carrier.ENTITY ? helm.round() : null;
		// remaining goes negative once the countdown has run out; -remaining is then the time
		// spent past it. For example, 250 ticks after the start remaining is -150, which is still
		// inside the 200-tick hatch wait.
		long remaining = COUNTDOWN_TICKS - (now - voyage.startedAt);
		if (ShipFlight.searchesFirst(server, voyage)) {
			// The site is searched during the countdown; lift-off waits until one is found.
			ServerLevel virtualTo = levelOf(server, voyage.toDim);
			PodTakeover.SiteStep found = ShipFlight.searchStep(record, voyage, virtualTo, now);
			if (found.failed()) {
				callOff(server, voyage, "message.dmzsparking.vehicle.flight.no_site",
					destName(pilot, voyage));
				return;
			}
			// With no site yet and the countdown still running, this falls through to the
			// countdown display below. Only once the countdown is over does it hold here.
			if (found.spot() == null && remaining <= 0L) {
				// The countdown ran out before a site was found: keep waiting and show the search.
				if (now % 20L == 0L) status(from, voyage, round,
					StatusBoard.percent(StatusBoard.title("voyage"),
					Component.m_237110_("message.dmzsparking.vehicle.flight.site_search",
						destName(pilot, voyage), voyage.measured + 1, MAX_MEASURED), -1f));
				return;
			}
			// A site found after the countdown has run out restarts the clock at exactly zero
			// remaining. Otherwise the hatch wait below would count from the original countdown
			// end. A site found at tick 400 would give -remaining = 300, and the voyage would be
			// called off at once.
			if (found.spot() != null && remaining < 0L) {
				voyage.startedAt = now - COUNTDOWN_TICKS;
				remaining = 0L;
			}
		}
		if (remaining > 0L) {
			// Shown once per second. With the 100-tick countdown this gives 5, 4, 3, 2, 1.
			if (remaining % 20L == 0L) {
				status(from, voyage, round, StatusBoard.countdown(StatusBoard.title("take_off"),
					destName(pilot, voyage), remaining / 20L));
			}
			return;
		}
		if (voyage.kind.carrier() == VehicleKind.Carrier.ANCHOR) {
			VehicleBook.Entry entry = helm.entry();
			// The hatches shut before lift-off; an open one is waited on for DOOR_WAIT_TICKS,
			// then the voyage is called off.
			String shutOut = doorsShut(from, voyage.from) ? null : shutDoors(from, voyage.from);
			// The hatches are read again after shutDoors. A hatch can still be short of CLOSED
			// even when no reason came back, and then the "moving" key stands in as the reason
			// shown.
			if (shutOut != null || !doorsShut(from, voyage.from)) {
				// Lift-off waits at most DOOR_WAIT_TICKS past the countdown, so the voyage is
				// called off at the latest 300 ticks after the course was set (or after the late
				// site was found).
				if (-remaining < DOOR_WAIT_TICKS) {
					if (now % 20L == 0L) status(from, voyage, null,
						Component.m_237110_("message.dmzsparking.vehicle.travel_doors_open",
							Component.m_237115_(shutOut == null
								? "message.dmzsparking.vehicle.moving" : shutOut)));
					return;
				}
				callOff(server, voyage, "message.dmzsparking.vehicle.travel_doors_open",
					Component.m_237115_(shutOut == null
						? "message.dmzsparking.vehicle.moving" : shutOut));
				return;
			}
			// Furnishing and devices move with the ship or not at all: looked over once more,
			// then taken aboard.
			VehicleFurnishing.Survey furnishing = VehicleFurnishing.survey(from, entry);
			if (furnishing.refused()) {
				VehicleFurnishing.tell(pilot, furnishing);
				callOff(server, voyage, "message.dmzsparking.vehicle.furnish_refused");
				return;
			}
			if (VehicleTanks.deviceCellBlocking(from, entry) != null) {
				callOff(server, voyage, "message.dmzsparking.vehicle.pack_devices");
				return;
			}
			// Devices and furnishing are taken only after every check above has passed. From here
			// on they travel with the ship.
			VehicleTanks.takeDevices(from, voyage.kind, voyage.from, voyage.facing, entry, true);
			VehicleFurnishing.take(from, entry, furnishing);
		}
		String barred = namekBarred(pilot, from, voyage, round);
		if (barred != null) {
			putBack(server, voyage, from);
			callOff(server, voyage, "message.dmzsparking.namek.ship_refused", barred);
			return;
		}
		// Worlds with a flight between them are crossed in flight (ShipFlight); the rest take
		// the search and build below.
		if (ShipFlight.flies(server, voyage.fromDim, voyage.toDim)) {
			if (!ShipFlight.takeOff(server, record, voyage, from, pilot, round, now)) {
				putBack(server, voyage, from);
				callOff(server, voyage, "message.dmzsparking.vehicle.travel_aborted");
			}
			return;
		}
		// The travellers are fixed at lift-off. Anyone in this list who is not carried on arrival
		// is owed a place or told he was left behind.
		voyage.travellers.clear();
		for (Map.Entry<ServerPlayer, Integer> entry : aboardNow(from, voyage, round).entrySet()) {
			voyage.travellers.put(entry.getKey().m_20148_(), entry.getValue());
		}
		voyage.phase = Phase.SEARCH;
		voyage.departedAt = now;
		record.m_77762_();
		status(from, voyage, round, Component.m_237110_(
			"message.dmzsparking.vehicle.travel_departed", destName(pilot, voyage)));
		DMZSparking.LOGGER.info("[Vehicle] {} {} takes off for {} with {} aboard.",
			voyage.kind.id(), voyage.ship, voyage.toDim, voyage.travellers.size());
	}

	private static void search(MinecraftServer server, Record record, Voyage voyage,
			ServerLevel from, ServerLevel to, long now) {
		List<int[]> candidates = VehicleLanding.candidates(voyage.aimX, voyage.aimZ,
			VehicleLanding.step(voyage.kind));
		// Candidates that VehicleLanding says to skip are passed over without counting against
		// MAX_MEASURED.
		while (voyage.candidate < candidates.size()
				&& VehicleLanding.skipUnloaded(voyage.toDim, candidates.get(voyage.candidate)[0],
				candidates.get(voyage.candidate)[1])) {
			voyage.candidate++;
			record.m_77762_();
		}
		// The search ends when the candidate list is exhausted or 24 sites have been probed,
		// whichever comes first.
		if (voyage.candidate >= candidates.size() || voyage.measured >= MAX_MEASURED) {
			// No candidate left or the budget spent: the search fails.
			callOff(server, voyage, "message.dmzsparking.vehicle.travel_failed_site", voyage.toDim);
			return;
		}
		int[] candidate = candidates.get(voyage.candidate);
		// Hold the chunks of this candidate while it is looked at.
		BlockPos guess = new BlockPos(candidate[0], 64, candidate[1]);
		Set<ChunkPos> fresh = VehicleLanding.chunks(voyage.toDim, voyage.kind, guess, voyage.facing);
		// Tickets move only when the candidate's chunk set changes. candidateSince is therefore
		// the first tick this candidate was held, and the timeout counts from there rather than
		// from each tick.
		if (!voyage.heldTo.equals(fresh)) {
			release(to, voyage.heldTo);
			voyage.heldTo.clear();
			hold(to, fresh);
			voyage.heldTo.addAll(fresh);
			voyage.candidateSince = now;
		}
		if (now % 20L == 0L) {
			status(from, voyage, roundAt(from, voyage.ship, voyage.from),
				StatusBoard.percent(StatusBoard.title("voyage"),
				Component.m_237110_("message.dmzsparking.vehicle.travel_searching",
					voyage.toDim, clock(now - voyage.departedAt), voyage.measured + 1,
					MAX_MEASURED), -1f));
		}
		boolean loaded = true;
		for (ChunkPos chunk : fresh) {
			if (!to.m_7232_(chunk.f_45578_, chunk.f_45579_)) {
				loaded = false;
				break;
			}
		}
		if (!loaded) {
			// Long.MIN_VALUE means no candidate is being timed. Without this guard, now -
			// candidateSince would overflow. The timeout is 1200 ticks, one minute.
			if (voyage.candidateSince != Long.MIN_VALUE
					&& now - voyage.candidateSince > CANDIDATE_TIMEOUT) {
				DMZSparking.LOGGER.info("[Vehicle] landing site {}/{} in {} did not load within {}"
					+ " ticks - next.", candidate[0], candidate[1], voyage.toDim, CANDIDATE_TIMEOUT);
				nextCandidate(record, voyage, to);
			}
			return;
		}
		// The ground must be ready before the site is probed.
		Boolean floor = VehicleLanding.groundReady(to, voyage.kind, candidate[0], candidate[1]);
		if (floor == null) {
			// No answer about the ground at all: the whole search fails.
			callOff(server, voyage, "message.dmzsparking.vehicle.travel_failed_site", voyage.toDim);
			return;
		}
		if (!floor) {
			if (voyage.candidateSince != Long.MIN_VALUE
					&& now - voyage.candidateSince > CANDIDATE_TIMEOUT) {
				nextCandidate(record, voyage, to);
			}
			return;
		}
		VehicleLanding.Probe probe = VehicleLanding.probe(to, voyage.kind, candidate[0], candidate[1], voyage.facing);
		// Only candidates that were actually probed count against the budget; unloaded or unready
		// ones do not.
		voyage.measured++;
		if (probe.refusal() != null) {
			nextCandidate(record, voyage, to);
			return;
		}
		// The site and the BUILD phase are stored before the build starts. After a restart,
		// Phase.of then reads a known site as BUILD.
		voyage.site = probe.anchor();
		voyage.phase = Phase.BUILD;
		record.m_77762_();
		VehicleBook.Entry entry = VehicleBook.of(server).get(voyage.ship);
		if (entry == null) {
			callOff(server, voyage, "message.dmzsparking.vehicle.gone");
			return;
		}
		if (voyage.kind.carrier() == VehicleKind.Carrier.ANCHOR) {
			VehicleBuild.start(to, voyage.kind, voyage.site, voyage.facing, entry, VehicleBuild.Origin.VOYAGE);
		}
		DMZSparking.LOGGER.info("[Vehicle] {} {} will land at {} in {}.",
			voyage.kind.id(), voyage.ship, voyage.site.m_123344_(), voyage.toDim);
	}

	private static void nextCandidate(Record record, Voyage voyage, ServerLevel to) {
		release(to, voyage.heldTo);
		voyage.heldTo.clear();
		voyage.candidate++;
		voyage.candidateSince = Long.MIN_VALUE;
		record.m_77762_();
	}

	/** Has the build of the site finished (the ship stands there)? */
	static boolean arrived(MinecraftServer server, Voyage voyage) {
		ServerLevel to = levelOf(server, voyage.toDim);
		return voyage.site != null && to != null && to.m_46749_(voyage.site)
			&& to.m_7702_(voyage.site) instanceof VehicleAnchorBlockEntity be
			&& voyage.ship.equals(be.ship()) && !VehicleBuild.running(server, voyage.ship);
	}

	private static void build(MinecraftServer server, Record record, Voyage voyage,
			ServerLevel from, ServerLevel to, long now) {
		// heldTo is not saved, so a voyage restored in BUILD takes the site's tickets again here.
		if (voyage.heldTo.isEmpty() && voyage.site != null) {
			Set<ChunkPos> set = VehicleLanding.chunks(voyage.kind, voyage.site, voyage.facing);
			hold(to, set);
			voyage.heldTo.addAll(set);
		}
		RoundShipEntity round = voyage.kind.carrier() == VehicleKind.Carrier.ENTITY
			? roundAt(from, voyage.ship, voyage.from) : null;
		boolean built = true;
		if (voyage.kind.carrier() == VehicleKind.Carrier.ANCHOR) {
			// Anchor ships wait for their landing build; a build that is gone sends the search on.
			if (VehicleBuild.running(server, voyage.ship)) built = false;
			else if (!to.m_46749_(voyage.site)) built = false;
			else if (!arrived(server, voyage)) {
				DMZSparking.LOGGER.info("[Vehicle] landing build of {} at {} undone - searching on.",
					voyage.ship, voyage.site.m_123344_());
				voyage.site = null;
				voyage.phase = Phase.SEARCH;
				nextCandidate(record, voyage, to);
				return;
			}
		}
		if (now % 20L == 0L) {
			// Round ships have no landing build, so they always show 100 percent.
			int percent = built ? 100 : buildPercent(server, voyage);
			status(from, voyage, round, StatusBoard.percent(StatusBoard.title("voyage"),
				Component.m_237110_("message.dmzsparking.vehicle.travel_landing",
					voyage.toDim, clock(now - voyage.departedAt), percent),
				percent / 100f));
		}
		// Even a finished build waits until MIN_TRANSIT_TICKS (15 seconds) have passed since
		// departure before anyone changes world.
		if (!built || now - voyage.departedAt < MIN_TRANSIT_TICKS) return;

		if (voyage.kind.carrier() == VehicleKind.Carrier.ENTITY) {
			changeRound(server, record, voyage, from, to, round);
		} else {
			changeAnchored(server, record, voyage, from, to);
		}
	}

	private static int buildPercent(MinecraftServer server, Voyage voyage) {
		// A ship without a build job reads as fully built.
		VehicleBuild.Job job = VehicleBuild.Record.of(server).jobs.get(voyage.ship);
		return job == null ? 100 : VehicleBuild.percent(job);
	}

	/** The anchor ships: every traveller aboard is carried to the built ship at the site. */
	private static void changeAnchored(MinecraftServer server, Record record, Voyage voyage,
			ServerLevel from, ServerLevel to) {
		Map<ServerPlayer, Integer> crew = aboardNow(from, voyage, null);
		// Whoever stands at the console stands at it again.
		UUID console = PilotStand.holder(from, voyage.from);
		for (Map.Entry<ServerPlayer, Integer> entry : crew.entrySet()) {
			ServerPlayer player = entry.getKey();
			carry(player, from, voyage.from, to, voyage.site, voyage.facing, entry.getValue(),
				player.m_20148_().equals(console));
			player.m_213846_(Component.m_237110_(
				"message.dmzsparking.vehicle.travel_arrived", voyage.toDim, voyage.site.m_123344_()));
		}
		// Called after carrying, so everyone just carried is excluded from the owed places.
		owe(server, record, voyage, crew.keySet());
		// The old place is cleared next.
		voyage.phase = Phase.CLEAR;
		voyage.clearNext = 0;
		record.m_77762_();
		release(to, voyage.heldTo);
		voyage.heldTo.clear();
		DMZSparking.LOGGER.info("[Vehicle] {} {} arrived at {} in {}: {} aboard carried,"
			+ " {} owed at login.", voyage.kind.id(), voyage.ship,
			voyage.site.m_123344_(), voyage.toDim, crew.size(),
			record.arrivals.values().stream().filter(a -> a.ship().equals(voyage.ship)).count());
	}

	/** Who travelled but was not carried is owed his place at the next login, or told if online. */
	private static void owe(MinecraftServer server, Record record, Voyage voyage,
			Set<ServerPlayer> carried) {
		Set<UUID> moved = new LinkedHashSet<>();
		carried.forEach(p -> moved.add(p.m_20148_()));
		for (Map.Entry<UUID, Integer> entry : voyage.travellers.entrySet()) {
			if (moved.contains(entry.getKey())) continue;
			ServerPlayer online = server.m_6846_().m_11259_(entry.getKey());
			if (online == null) {
				record.arrivals.put(entry.getKey(), new Arrival(voyage.ship, voyage.kind,
					voyage.fromDim, voyage.from, voyage.facing, voyage.toDim, voyage.site, entry.getValue()));
			} else {
				online.m_213846_(Component.m_237115_(
					"message.dmzsparking.vehicle.travel_left_behind"));
			}
		}
	}

	/**
	 * Carries one player from a place to a place: to the same point in the anchor frame of the
	 * destination, or to his seat there.
	 */
	static void carry(ServerPlayer player, ServerLevel from, BlockPos fromAnchor,
			ServerLevel to, BlockPos toAnchor, Direction facing, int seat, boolean console) {
		// The player's position relative to the old anchor is mapped to the same point relative to
		// the new anchor. Both anchors share the voyage's facing.
		Vec3 model = VehicleSpec.toModel(fromAnchor, facing, player.m_20182_());
		Vec3 to3 = VehicleSpec.toWorld(toAnchor, facing, model);
		VehicleKind toKind = to.m_8055_(toAnchor).m_60734_() instanceof VehicleAnchorBlock
			? to.m_8055_(toAnchor).m_61143_(VehicleAnchorBlock.KIND) : null;
		VehicleSpec toSpec = VehicleSpec.of(toKind);
		// A seat index wins over the model point only when it exists in the destination ship's
		// seat list. -1 and out-of-range seats leave the player standing at the model point.
		if (seat >= 0 && toSpec != null && seat < toSpec.seats().size()) {
			to3 = VehicleSpec.toWorld(toAnchor, facing, toSpec.seats().get(seat).center());
		}
		Entity ride = player.m_20202_();
		// Marked as moving so that onChangedWorld does not count this world change as leaving the
		// voyage. The finally block clears the mark even if the teleport throws.
		MOVING.add(player.m_20148_());
		try {
			player.m_20260_(false);
			player.m_8127_();
			// The old seat entity is discarded after dismounting, so it does not stay behind at
			// the old place.
			if (ride instanceof VehicleSeat seatEntity) seatEntity.m_146870_();
			player.m_8999_(to, to3.f_82479_, to3.f_82480_, to3.f_82481_, player.m_146908_(), player.m_146909_());
		} finally {
			MOVING.remove(player.m_20148_());
		}
		String where = "standing";
		if (seat >= 0 && toSpec != null) {
			String reason = VehicleSeat.sit(to, toAnchor, seat, player);
			where = reason == null ? "seated on " + seat : "seat " + seat + " refused (" + reason + "), standing there";
		}
		// Log where the player landed and what surrounds his feet.
		BlockPos foot = BlockPos.m_274446_(to3);
		DMZSparking.LOGGER.info("[Vehicle] {} carried: model point {}, from {} to {} in {},"
			+ " below {}, at the foot {}, over the head {}, {}.",
			player.m_36316_().getName(), String.format(Locale.ROOT, "%.2f/%.2f/%.2f",
				model.f_82479_, model.f_82480_, model.f_82481_),
			fromAnchor.m_123344_(), foot.m_123344_(), to.m_46472_().m_135782_(),
			blockId(to, foot.m_7495_()), blockId(to, foot), blockId(to, foot.m_6630_(2)), where);
		// Handing the console over comes last, after the player stands in the destination world.
		if (console) PilotStand.hand(to, toAnchor, player.m_20148_());
	}

	/** The round ships: a fresh ship at the site, every traveller back into his seat. */
	private static void changeRound(MinecraftServer server, Record record, Voyage voyage,
			ServerLevel from, ServerLevel to, RoundShipEntity old) {
		VehicleBook.Entry entry = VehicleBook.of(server).get(voyage.ship);
		if (entry == null) {
			callOff(server, voyage, "message.dmzsparking.vehicle.gone");
			return;
		}
		// Re-check the site before placing the ship there.
		if (VehiclePlacement.check(to, voyage.kind, voyage.site, voyage.facing) != null) {
			voyage.site = null;
			voyage.phase = Phase.SEARCH;
			nextCandidate(record, voyage, to);
			return;
		}
		Map<ServerPlayer, Integer> crew = aboardNow(from, voyage, old);
		RoundShipEntity fresh = VehiclePlacement.placeEntity(to, voyage.site, voyage.facing, entry);
		if (fresh == null) {
			callOff(server, voyage, "message.dmzsparking.vehicle.travel_aborted");
			return;
		}
		// Riders get in by seat order.
		List<Map.Entry<ServerPlayer, Integer>> order = new ArrayList<>(crew.entrySet());
		// Ascending seat index, so unseated riders (-1) board first, then seat 0, 1 and so on.
		order.sort(Comparator.comparingInt(e -> e.getValue()));
		for (Map.Entry<ServerPlayer, Integer> member : order) {
			ServerPlayer player = member.getKey();
			MOVING.add(player.m_20148_());
			try {
				player.m_20260_(false);
				player.m_8127_();
				player.m_8999_(to, fresh.m_20185_(), fresh.m_20186_(), fresh.m_20189_(),
					player.m_146908_(), player.m_146909_());
			} finally {
				MOVING.remove(player.m_20148_());
			}
			// The seat is corrected only when mounting succeeded and the rider had a seat of his
			// own.
			if (player.m_7998_(fresh, true) && member.getValue() >= 0
					&& fresh.getSeatIndex(player) != member.getValue()) {
				fresh.moveToSeat(player, member.getValue());
			}
			player.m_213846_(Component.m_237110_(
				"message.dmzsparking.vehicle.travel_arrived", voyage.toDim, voyage.site.m_123344_()));
		}
		// The old round ship is removed only after every rider has been moved off it.
		if (old != null) {
			old.m_20153_();
			old.m_146870_();
		}
		owe(server, record, voyage, crew.keySet());
		// Round ships have no clear phase; their voyage ends here and both places' tickets are let
		// go.
		record.voyages.remove(voyage.ship);
		record.m_77762_();
		release(to, voyage.heldTo);
		release(from, VehicleLanding.chunks(voyage.kind, voyage.from, voyage.facing));
		DMZSparking.LOGGER.info("[Vehicle] bardock_leek {} arrived at {} in {} with {} riders.",
			voyage.ship, voyage.site.m_123344_(), voyage.toDim, crew.size());
	}

	private static void clear(MinecraftServer server, Record record, Voyage voyage,
			ServerLevel from, ServerLevel to) {
		// Clear only while every chunk of the old place is loaded.
		for (ChunkPos chunk : VehicleLanding.chunks(voyage.kind, voyage.from, voyage.facing)) {
			if (!from.m_7232_(chunk.f_45578_, chunk.f_45579_)) return;
		}
		BlockState anchor = from.m_8055_(voyage.from);
		// An anchor that is gone, or now belongs to another ship, means the tear-down is done and
		// the old place is clear.
		if (!(anchor.m_60734_() instanceof VehicleAnchorBlock)
				|| !(from.m_7702_(voyage.from) instanceof VehicleAnchorBlockEntity be)
				|| !voyage.ship.equals(be.ship())) {
			finishClear(record, voyage, from);
			return;
		}
		// While a tear-down runs at the old place, this tick does nothing.
		if (VehicleTeardown.at(from, voyage.from)) return; // a sweep must not overlap us
		// clearNext is 0 only on the first clear tick after arrival (and after a restart before
		// any tear-down started), so the lead-out runs before the first tear-down.
		if (voyage.clearNext == 0) leadOut(from, voyage);
		VehicleTeardown.start(from, voyage.from, voyage.ship, VehicleTeardown.Origin.VOYAGE);
		// clearNext marks the tear-down as started, so the lead-out runs once.
		voyage.clearNext = Math.max(1, voyage.clearNext);
		record.m_77762_();
	}

	private static void finishClear(Record record, Voyage voyage, ServerLevel from) {
		release(from, VehicleLanding.chunks(voyage.kind, voyage.from, voyage.facing));
		record.voyages.remove(voyage.ship);
		record.m_77762_();
		DMZSparking.LOGGER.info("[Vehicle] the old place of {} {} at {} in {} is clear.",
			voyage.kind.id(), voyage.ship, voyage.from.m_123344_(), voyage.fromDim);
	}

	/** Leads the living aboard and the loose entities out of the old place before its tear-down. */
	static void leadOut(ServerLevel level, Voyage voyage) {
		VehicleSpec spec = VehicleSpec.of(voyage.kind);
		if (spec == null) return;
		AABB zone = VehicleSpec.toWorld(voyage.from, voyage.facing, spec.extent()).m_82400_(0.5);
		List<Vec3> outside = new ArrayList<>();
		List<String> holes = new ArrayList<>();
		double radius = spec.radius() + 2.0;
		// Twelve exits on a circle 2 blocks beyond the ship's radius, 30 degrees apart. Index 0
		// lies due north of the anchor: with radius 5 it is at z + 0.5 - 7.
		for (int i = 0; i < 12; i++) {
			double angle = Math.toRadians(i * 30.0);
			outside.add(new Vec3(voyage.from.m_123341_() + 0.5 + Math.sin(angle) * radius,
				voyage.from.m_123342_(),
				voyage.from.m_123343_() + 0.5 - Math.cos(angle) * radius));
			holes.add("outside_" + i);
		}
		for (Entity entity : level.m_6249_((Entity) null, zone,
				e -> e.m_6084_() && !e.m_5833_()
					&& !(e instanceof VehicleSeat)
					&& !(e instanceof ShipHull)
					&& !(e.m_20202_() instanceof ShipHull))) {
			// Living entities other than players are always led out. Players are led out only when
			// aboard; spectators are already excluded by the filter.
			if (entity instanceof LivingEntity living && (!(entity instanceof ServerPlayer player)
					|| aboard(level, voyage.from, player))) {
				ExitRule.Result placed = ExitRule.find(level, living, outside, holes);
				if (placed.spot() != null) living.m_6021_(placed.spot().feet().f_82479_,
					placed.spot().feet().f_82480_, placed.spot().feet().f_82481_);
			} else if (!(entity instanceof LivingEntity)) {
				// Entities that are not living all go to the first exit point, half a block up.
				entity.m_6021_(outside.get(0).f_82479_, outside.get(0).f_82480_ + 0.5, outside.get(0).f_82481_);
			}
		}
	}

	// ----- handling different dimensions --------------------------------------------------

	/** Answers the owed arrival at the next login. */
	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		MinecraftServer server = player.m_20194_();
		Record record = Record.of(server);
		// The owed arrival is removed and saved before it is answered, so it is answered at most
		// once, even when the player is then left where he stands.
		Arrival arrival = record.arrivals.remove(player.m_20148_());
		if (arrival == null) return;
		record.m_77762_();
		if (arrival.inFlight()) {
			// Away during a flight: brought to where the flight ended.
			ShipFlight.bring(server, player, arrival.ship(), arrival.kind(), arrival.toDim(),
				arrival.to(), arrival.facing(), arrival.seat());
			player.m_213846_(Component.m_237115_(
				"message.dmzsparking.vehicle.flight.cut").m_130940_(ChatFormatting.GOLD));
			DMZSparking.LOGGER.info("[Vehicle] {} was away during the flight of {} - brought to"
				+ " it at {} in {}.", player.m_36316_().getName(), arrival.ship(),
				arrival.to().m_123344_(), arrival.toDim());
			return;
		}

		// Only a player still at the old place is brought over.
		VehicleKind kind = arrival.kind();
		ServerLevel from = levelOf(server, arrival.fromDim());
		ServerLevel to = levelOf(server, arrival.toDim());
		VehicleSpec spec = VehicleSpec.of(kind);
		if (from == null || player.m_9236_() != from || spec == null) return;

		AABB on = kind.carrier() == VehicleKind.Carrier.ENTITY
			? new AABB(arrival.from()).m_82400_(4.0)
			: VehicleSpec.toWorld(arrival.from(), arrival.facing(), spec.extent()).m_82400_(1.0);
		// A player who logs in away from the old place has left it on his own; his owed arrival is
		// already removed and nothing else happens.
		if (!on.m_82390_(player.m_20182_())) return; // he left it on his own

		VehicleBook.Entry entry = VehicleBook.of(server).get(arrival.ship());
		// He is brought over only while the ship still rests, parked, at the arrival point and is
		// not on another voyage. Otherwise he is placed outside the old place.
		boolean atRest = entry != null && entry.where() == VehicleBook.Where.PARKED
			&& arrival.to().equals(entry.pos())
			&& arrival.toDim().equals(entry.dimension());
		if (!atRest || to == null || underway(server, arrival.ship())) {
			player.m_213846_(Component.m_237115_(
				"message.dmzsparking.vehicle.travel_stayed"));
			standOutside(from, arrival, spec, player);
			return;
		}

		if (kind.carrier() == VehicleKind.Carrier.ENTITY) {
			MOVING.add(player.m_20148_());
			try {
				// A round ship has no anchor frame, so the player is set beside it, 1.5 blocks
				// beyond its radius on the east side.
				player.m_8999_(to, arrival.to().m_123341_() + 0.5 + spec.radius() + 1.5,
					arrival.to().m_123342_(), arrival.to().m_123343_() + 0.5,
					player.m_146908_(), player.m_146909_());
			} finally {
				MOVING.remove(player.m_20148_());
			}
		} else {
			// The destination anchor's chunk is loaded first, because carry reads the block at the
			// target anchor to find the seats. The shift by 4 turns a block coordinate into a
			// chunk coordinate: x 130 gives chunk 8.
			to.m_7726_().m_62227_(arrival.to().m_123341_() >> 4, arrival.to().m_123343_() >> 4, true);
			carry(player, from, arrival.from(), to, arrival.to(), arrival.facing(), arrival.seat(), false);
		}
		player.m_213846_(Component.m_237110_(
			"message.dmzsparking.vehicle.travel_arrived", arrival.toDim(), arrival.to().m_123344_()));
		DMZSparking.LOGGER.info("[Vehicle] {} logs in after the change of {} and is brought"
			+ " to {} in {}.", player.m_36316_().getName(), arrival.ship(),
			arrival.to().m_123344_(), arrival.toDim());
	}

	private static void standOutside(ServerLevel level, Arrival arrival, VehicleSpec spec,
			ServerPlayer player) {
		List<Vec3> outside = new ArrayList<>();
		List<String> holes = new ArrayList<>();
		double radius = spec.radius() + 2.0;
		for (int i = 0; i < 12; i++) {
			double angle = Math.toRadians(i * 30.0);
			int x = (int) Math.floor(arrival.from().m_123341_() + 0.5 + Math.sin(angle) * radius);
			int z = (int) Math.floor(arrival.from().m_123343_() + 0.5 - Math.cos(angle) * radius);
			int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			outside.add(new Vec3(x + 0.5, y, z + 0.5));
			holes.add("outside_" + i);
		}
		ExitRule.Result placed = ExitRule.find(level, player, outside, holes);
		if (placed.spot() != null) player.m_6021_(placed.spot().feet().f_82479_,
			placed.spot().feet().f_82480_, placed.spot().feet().f_82481_);
	}

	/** Death or a world change of his own ends the player's part in a voyage. */
	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			leave(player.m_20194_(), player.m_20148_(), "died");
		}
	}

	@SubscribeEvent
	public static void onChangedWorld(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && !MOVING.contains(player.m_20148_())) {
			leave(player.m_20194_(), player.m_20148_(), "changed world");
		}
	}

	private static void leave(MinecraftServer server, UUID player, String reason) {
		if (server == null) return;
		Record record = Record.of(server);
		for (Voyage voyage : record.voyages.values()) {
			// The pilot of a flight keeps his place even when he dies or changes world; ShipFlight
			// answers for him.
			if (voyage.phase == Phase.FLIGHT && player.equals(voyage.pilot)) continue;
			if (voyage.travellers.remove(player) != null) {
				record.m_77762_();
				DMZSparking.LOGGER.info("[Vehicle] {} leaves the voyage of {} ({}).",
					player, voyage.ship, reason);
			}
		}
		// Death or a world change of his own also drops a place still owed at login.
		if (record.arrivals.remove(player) != null) record.m_77762_();
	}

	// ----- helpers ------------------------------------------------------------------------

	private static void status(ServerLevel level, Voyage voyage, RoundShipEntity round, Component line) {
		for (ServerPlayer player : aboardNow(level, voyage, round).keySet()) {
			player.m_5661_(line, true);
		}
	}

	private static void status(ServerLevel level, Voyage voyage, RoundShipEntity round,
			StatusBoard.Board board) {
		for (ServerPlayer player : aboardNow(level, voyage, round).keySet()) {
			StatusBoard.show(player, board);
		}
	}

	private static Component destName(ServerPlayer pilot, Voyage voyage) {
		// The name is resolved again for the pilot. Without him, or with an unknown id, the raw
		// dimension id is shown.
		Destination destination = pilot == null ? null : destination(pilot, voyage.destination);
		return destination != null ? destination.name() : Component.m_237113_(voyage.toDim);
	}

	private static String blockId(ServerLevel level, BlockPos pos) {
		// A block with no registry key reads as "null".
		return String.valueOf(ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_()));
	}

	/** The journey time as minutes:seconds. */
	static String clock(long ticks) {
		long s = Math.max(0L, ticks / 20L);
		// Negative spans read as 0:00. For example, 300 ticks is 15 s, "0:15"; 1300 ticks is 65 s,
		// "1:05".
		return s / 60L + ":" + (s % 60L < 10L ? "0" : "") + s % 60L;
	}

	static void hold(ServerLevel level, Set<ChunkPos> chunks) {
		if (level == null) return;
		// Level 0 with the chunk itself as the ticket value. release must pass the same level and
		// value, or the ticket stays.
		for (ChunkPos chunk : chunks) level.m_7726_().m_8387_(TICKET, chunk, 0, chunk);
	}

	static void release(ServerLevel level, Set<ChunkPos> chunks) {
		if (level == null) return;
		for (ChunkPos chunk : chunks) level.m_7726_().m_8438_(TICKET, chunk, 0, chunk);
	}

	static ServerLevel levelOf(MinecraftServer server, String dimension) {
		return VehicleTransfer.levelOf(server, dimension);
	}

	/** Self-checks of the record format, the phase fallback, the clock and the chart; returns what is wrong. */
	static List<String> check() {
		List<String> wrong = new ArrayList<>();
		Record record = new Record();
		UUID ship = UUID.fromString("00000000-0000-0000-0000-0000000000a1");
		UUID pilot = UUID.fromString("00000000-0000-0000-0000-0000000000a2");
		Voyage voyage = new Voyage(ship, VehicleKind.KING_COLD, "namek", "minecraft:overworld",
			new BlockPos(10, 70, -3), Direction.SOUTH, "dragonminez:namek", 120, -45, pilot);
		voyage.phase = Phase.BUILD;
		voyage.site = new BlockPos(130, 66, -40);
		voyage.startedAt = 1000L;
		voyage.departedAt = 1100L;
		voyage.candidate = 7;
		voyage.measured = 3;
		voyage.travellers.put(pilot, 0);
		voyage.travellers.put(UUID.fromString("00000000-0000-0000-0000-0000000000a3"), -1);
		record.voyages.put(ship, voyage);
		record.arrivals.put(UUID.fromString("00000000-0000-0000-0000-0000000000a4"),
			new Arrival(ship, VehicleKind.KING_COLD, "minecraft:overworld",
				new BlockPos(10, 70, -3), Direction.SOUTH, "dragonminez:namek",
				new BlockPos(130, 66, -40), 2));
		record.arrivals.put(UUID.fromString("00000000-0000-0000-0000-0000000000a5"),
			new Arrival(ship, VehicleKind.KING_COLD, "minecraft:overworld",
				new BlockPos(10, 70, -3), Direction.SOUTH, "minecraft:overworld",
				new BlockPos(10, 70, -3), -2, true));
		UUID flying = UUID.fromString("00000000-0000-0000-0000-0000000000a6");
		Voyage flight = new Voyage(flying, VehicleKind.CC_NAMEK, "namek", "minecraft:overworld",
			new BlockPos(1, 64, 1), Direction.EAST, "dragonminez:namek", 5, 6, pilot);
		flight.phase = Phase.FLIGHT;
		flight.travellers.put(pilot, -2);
		record.voyages.put(flying, flight);

		// Round trip through saving: the values must come back, while the tickets (heldFrom,
		// heldTo) must not.
		Record back = Record.load(record.m_7176_(new CompoundTag()));
		Voyage again = back.voyages.get(ship);
		if (again == null || again.phase != Phase.BUILD
				|| !voyage.site.equals(again.site)
				|| again.candidate != 7 || again.measured != 3
				|| again.departedAt != 1100L
				|| !again.travellers.equals(voyage.travellers)
				|| again.facing != Direction.SOUTH
				|| !"dragonminez:namek".equals(again.toDim)
				|| !pilot.equals(again.pilot) || again.heldFrom || !again.heldTo.isEmpty()) {
			wrong.add("a voyage does not survive saving and loading (or keeps this run's tickets)");
		}
		Arrival junction = back.arrivals.get(UUID.fromString("00000000-0000-0000-0000-0000000000a4"));
		if (junction == null || junction.seat() != 2
				|| !new BlockPos(130, 66, -40).equals(junction.to())
				|| junction.inFlight()) wrong.add("a traveller owed his place at login is forgotten by saving and loading");
		Arrival inFlight = back.arrivals.get(UUID.fromString("00000000-0000-0000-0000-0000000000a5"));
		Voyage flown = back.voyages.get(flying);
		if (inFlight == null || !inFlight.inFlight() || inFlight.seat() != -2
				|| flown == null || flown.phase != Phase.FLIGHT
				|| flown.travellers.get(pilot) != -2)
			wrong.add("a flight, or a traveller owed his place after one, does not survive saving and loading");

		if (Phase.of("no_such_phase", false) != Phase.SEARCH
				|| Phase.of("no_such_phase", true) != Phase.BUILD
				|| Phase.of("abbau", false) != Phase.CLEAR) {
			wrong.add("an unknown voyage phase does not read as the search (no site) or the build (site known)");
		}

		CompoundTag junk = new CompoundTag();
		ListTag list = new ListTag();
		CompoundTag broken = new CompoundTag();
		broken.m_128362_("schiff", ship);
		broken.m_128359_("art", "cc_namek");
		// no start, no destination
		list.add(broken);
		junk.m_128365_("reisen", list);
		if (!Record.load(junk).voyages.isEmpty())
			wrong.add("a voyage without start or destination is kept");

		if (!"0:15".equals(clock(300L)) || !"1:05".equals(clock(1300L)))
			wrong.add("the journey clock reads wrong");

		// An open destination carries no lock line; a locked or too large one does.
		Component anyName = Component.m_237113_("x");
		if (!lockOf(true, false, true, anyName).getString().isEmpty()
				|| !lockOf(true, true, false, anyName).getString().isEmpty()
				|| lockOf(false, false, true, anyName).getString().isEmpty()
				|| lockOf(true, false, false, anyName).getString().isEmpty()) {
			wrong.add("the ship's star chart opens a locked or too small destination, or shuts an open one");
		}
		// Chart choices must not look like pod courses and must fit the course packet.
		if (!("@ship:sparking_new_namek".startsWith(CHART) && "@ship:sparking_new_namek".length() <= 32
				&& "@ship!".startsWith(CHART) && !"EARTH".startsWith(CHART))) {
			wrong.add("a ship chart choice could be read as a pod course, or a destination id"
				+ " does not fit the course packet");
		}
		return wrong;
	}
}
