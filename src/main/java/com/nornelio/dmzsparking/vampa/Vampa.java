package com.nornelio.dmzsparking.vampa;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.MirroredTags;
import com.nornelio.dmzsparking.quest.SuperSagas;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.travel.PodTakeover;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Vampa: the world, its dwelling with Cheelai, Lemo and Broly, its beasts, and the gate that opens it once the Broly film has been
 * seen through its end.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Vampa {

	private Vampa() {
	}

	public static void register(final IEventBus bus) {
		FEATURES.register(bus);
		ENTITIES.register(bus);
		BLOCKS.register(bus);
		ITEMS.register(bus);
		ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, VampaConfig.SPEC, "dmzsparking/vampa.toml");
	}

	@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class Attributes {

		private Attributes() {
		}

		@SubscribeEvent
		public static void onAttributes(final EntityAttributeCreationEvent e) {
			// Every figure and beast type created in the static block needs its attribute set
			// here, or that living entity cannot be built.
			FIGURES.values().forEach(t -> e.put(t.get(), VampaFigure.attributes().m_22265_()));
			BEASTS.values().forEach(t -> e.put(t.get(), VampaBeast.attributes().m_22265_()));
			e.put(RAMPAGE.get(), DBSagasEntity.createAttributes().m_22265_());
		}
	}

	// ==== THE WORLD ====================================================================================================================
	public static final ResourceKey<Level> VAMPA = ResourceKey.m_135785_(Registries.f_256858_,
			ResourceLocation.fromNamespaceAndPath("dmzsparking", "vampa"));

	/** The tag that puts Vampa on a player's star chart. */
	public static final String TAG = "dmzsparking.vampa_unlocked";

	/** Vampa opens once this saga step - the Broly film's end - is completed. */
	static final String FILM_END = "dmzsparking_s6_broly:5";

	// ---- THE TALKS ---------------------------------------------------------------------------------------------------------------
	static final String ROOT = "dmzsparking_vampa";

	/** Set once the Broly film's end has been seen; never cleared again. */
	static final String OPEN = "offen";

	/** Set once the first greeting at the dwelling has been heard through. */
	static final String GREETED = "gruss";

	static final String REST = "ruhe";

	/** Ticks between two looks at a player, staggered by entity id. */
	static final int LOOK_EVERY = 40;

	/** How close to the dwelling a player must be for the ground and its residents to be looked after. */
	static final double HOME_REACH = 160;

	/** How close to Cheelai a player must come to be greeted. */
	static final double GREET_REACH = 8;

	/** A talk is dropped once its player walks further than this from Cheelai. */
	static final double TALK_REACH = 16;

	/** Ticks between two lines of a talk. */
	static final int GAP = 70;

	public static final DeferredRegister<Feature<?>> FEATURES = DeferredRegister.create(Registries.f_256833_, "dmzsparking");
	public static final RegistryObject<VampaLand> LAND = FEATURES.register("vampa_land", VampaLand::new);

	// ==== THE PEOPLE ===================================================================================================================
	public static final DeferredRegister<EntityType<?>> ENTITIES =
			DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "dmzsparking");

	/**
	 * This map must be declared above the static block that fills it. Static fields initialise in
	 * textual order, so a later declaration would still be null there.
	 */
	public static final Map<VampaFigure.Kind, RegistryObject<EntityType<VampaFigure>>> FIGURES = new EnumMap<>(VampaFigure.Kind.class);

	public static final RegistryObject<EntityType<BrolyRampage>> RAMPAGE = ENTITIES.register("vampa_broly_rampage",
			() -> EntityType.Builder.<BrolyRampage>m_20704_(BrolyRampage::new, MobCategory.MONSTER).m_20699_(1.2F, 2.9F).m_20698_()
					.m_20719_().m_20702_(10).m_20712_("vampa_broly_rampage"));

	// ---- THE MATERIAL ------------------------------------------------------------------------------------------------------------------
	public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "dmzsparking");
	public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "dmzsparking");

	public static final RegistryObject<Block> POROUS_ROCK = BLOCKS.register("vampa_porous_rock",
			() -> new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283832_).m_60913_(1.5F, 6.0F).m_60999_()
					.m_60918_(SoundType.f_154661_)));

	public static final RegistryObject<Item> POROUS_ROCK_ITEM =
			ITEMS.register("vampa_porous_rock", () -> new BlockItem(POROUS_ROCK.get(), new Item.Properties()));

	// ==== THE BEASTS ===================================================================================================================
	public static final Map<VampaBeast.Kind, RegistryObject<EntityType<VampaBeast>>> BEASTS = new EnumMap<>(VampaBeast.Kind.class);

	static {
		// The static block runs when the class loads, before register hands ENTITIES to the bus.
		// So every beast and figure type is queued in time.
		for (final var k : VampaBeast.Kind.values())
			BEASTS.put(k, ENTITIES.register(k.id(), () -> EntityType.Builder.<VampaBeast>m_20704_((t, l) -> new VampaBeast(t, l, k),
					MobCategory.MISC).m_20699_(k.width, k.height).m_20698_().m_20719_().m_20702_(k == VampaBeast.Kind.GOLIAMITE
							? 8 : 16).m_20712_(k.id())));

		for (final var k : VampaFigure.Kind.values())
			FIGURES.put(k, ENTITIES.register(k.id(), () -> EntityType.Builder.<VampaFigure>m_20704_((t, l) -> new VampaFigure(t, l, k),
					MobCategory.MISC).m_20699_(k.width, k.height).m_20698_().m_20719_().m_20702_(8).m_20712_(k.id())));
	}

	/**
	 * ID is written into each created figure's persistent data, holding the kind's id; FIGURE_TAG
	 * is added to it as an entity tag.
	 */
	static final String ID = "dmzsparking_vampafigur", FIGURE_TAG = "dmzsparking.vampa_resident";

	/**
	 * Both sets live only in memory and are keyed by player UUID. They are emptied on logout and
	 * on server stop, so a talk or a told-off guest never outlasts a login.
	 */
	private static final Map<UUID, Talk> TALKS = new ConcurrentHashMap<>();
	private static final Set<UUID> GUESTS_TOLD = ConcurrentHashMap.newKeySet();

	/**
	 * For a player with no record this yields an empty compound, so every read on it gives false
	 * or zero.
	 */
	static CompoundTag record(final ServerPlayer p) {
		return p.getPersistentData().m_128469_("PlayerPersisted").m_128469_(ROOT);
	}

	static boolean isOpen(final ServerPlayer p) {
		return record(p).m_128471_(OPEN);
	}

	/** Writes one value into the player's Vampa record; zero removes the key. */
	static void put(final ServerPlayer p, final String key, final long value) {
		// Both compounds are written back after the change, so a record that did not exist yet is
		// attached to the player instead of being lost.
		final var data = p.getPersistentData();
		final var all = data.m_128469_("PlayerPersisted");
		final var mine = all.m_128469_(ROOT);

		if (value == 0)
			mine.m_128473_(key);
		else
			mine.m_128356_(key, value);

		all.m_128365_(ROOT, mine);
		data.m_128365_("PlayerPersisted", all);
	}

	/** Opens once the film is done, and only while not yet open. */
	static boolean opens(final boolean filmed, final boolean open) {
		return filmed && !open;
	}

	static boolean filmDone(final ServerPlayer p) {
		// LinkageError is caught too, so a missing saga system counts as not seen instead of
		// breaking the tick.
		try{
			return SuperSagas.completed(p, FILM_END);
		}
		catch (RuntimeException | LinkageError unbound)		// A failing or missing saga system counts as not seen.
		{
			return false;
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(final TickEvent.PlayerTickEvent e) {
		if (e.phase != TickEvent.Phase.END || !(e.player instanceof final ServerPlayer p) || p.m_20194_() == null)
			return;
		// Example: with LOOK_EVERY 40, a player at tick 37 with id 3 is looked at, because 37 + 3
		// = 40.
		if ((p.f_19797_ + p.m_19879_()) % LOOK_EVERY != 0) // Staggered, so not every player is looked at in the same tick.
			return;

		try {
			var open = isOpen(p);
			// The message and the log line come only on the look that flips OPEN. Every later look
			// sees open already true.
			if (opens(filmDone(p), open)) {
				put(p, OPEN, 1);
				open = true;
				p.m_213846_(Component.m_237113_("Cheelai's wish sent Broly home - Vampa is now on your star chart.")
					.m_130940_(ChatFormatting.GREEN));

				DMZSparking.LOGGER.info("[Vampa] {}: the Broly film's end ({}) seen - Vampa open.",
						p.m_36316_().getName(), FILM_END);
			}

			// The tag, then the pod and the client's chart are told of it.
			if (open && !p.m_19880_().contains(TAG)) {
				p.m_20049_(TAG);
				PodTakeover.pushUnlocks(p);
				MirroredTags.send(p);
			}

			if (p.m_9236_().m_46472_() == VAMPA) {
				greet(p);
			}
		} catch (final RuntimeException unbound) {
			DMZSparking.LOGGER.error("[Vampa] the look at {} failed - nothing changed: {}",
					p.m_36316_().getName(), unbound.toString());
		}
	}

	// ==== THE GROUND -------------------------------------------------------------------------------------------------------------------

	/** A figure's spot, lowered to the cliff measured in this world. */
	static Vec3 spotOf(final ServerLevel level, final VampaFigure.Kind kind) {
		// The fixed spot is dropped by the amount VampaLand.lower gives for this world's ledge, so
		// figures stand on whichever cliff was measured.
		return spotOf(kind).m_82492_(0, VampaLand.lower(Settled.of(level).ledge()), 0);
	}

	/** The three figures' spots on today's cliff. */
	static Vec3 spotOf(final VampaFigure.Kind kind) {
		return switch (kind) {
			case CHEELAI -> new Vec3(4.5D, 78.0D, 25.5D);
			case LEMO -> new Vec3(2.5D, 78.0D, 12.5D);
			case BROLY -> new Vec3(-2.5D, 78.0D, 24.5D);
		};
	}

	static VampaFigure find(final ServerLevel level, final VampaFigure.Kind kind) {
		final var look = spotOf(level, kind);
		// Returns the first figure of that kind within 16 blocks of its spot, or null when none is
		// loaded there.
		final var hit = level.m_6443_(VampaFigure.class, new AABB(look, look).m_82400_(16.0D), x -> x.kind() == kind);
		return hit.isEmpty() ? null : hit.get(0);
	}

	/**
	 * Keeps exactly one of each figure at its spot: duplicates are removed, a stray is put back, a missing one is created. While
	 * Broly is away, his figure is removed and not replaced.
	 */
	static void ensureResidents(final ServerLevel level, final boolean brolyAbsent) {
		final var settled = Settled.of(level);
		// Figures wait until the dwelling is set down and the cliff has been read, since their
		// spots depend on the ledge.
		if (!settled.settled || settled.cliff == 0)
			return;

		for (final var kind : VampaFigure.Kind.values()) {
			final var look = spotOf(level, kind);
			// Only where the entities are loaded: an empty-looking unloaded chunk would get a second resident.
			if (!level.m_143319_(ChunkPos.m_45589_((int) Math.floor(look.f_82479_) >> 4, (int) Math.floor(look.f_82481_) >> 4)))
				continue;

			final var found = level.m_6443_(VampaFigure.class, new AABB(look, look).m_82400_(16.0D), x -> x.kind() == kind);
			VampaFigure keep = null;
			// While Broly is away, keep is never set for his kind, so every Broly figure found is
			// removed.
			for (final var stray : found)
				if (keep == null && (kind != VampaFigure.Kind.BROLY || !brolyAbsent))
					keep = stray; // The first stays; any other is a duplicate.
				else
					stray.m_146870_();

			if (kind == VampaFigure.Kind.BROLY && brolyAbsent)
				continue;

			if (keep != null) {
				// A figure more than 3 blocks from its spot is moved back; nearer drift is
				// tolerated.
				if (keep.m_20182_().m_82554_(look) > 3.0D)
					keep.m_7678_(look.f_82479_, look.f_82480_, look.f_82481_, 0, 0);
				continue;
			}

			final var figure = FIGURES.get(kind).get().m_20615_(level);
			// If the type cannot create an entity here, this kind is skipped until the next look.
			if (figure == null)
				continue;

			figure.m_7678_(look.f_82479_, look.f_82480_, look.f_82481_, 0, 0);
			figure.m_5616_(0);
			figure.m_5618_(0);
			figure.m_6593_(Component.m_237113_(kind.name));
			figure.m_20049_(FIGURE_TAG);
			figure.getPersistentData().m_128359_(ID, kind.id());
			level.m_7967_(figure);

			DMZSparking.LOGGER.info("[Vampa] {} stands at {} - under {}, feet {}, head {}.", kind.name,
					figure.m_20183_().m_123344_(), level.m_8055_(figure.m_20183_().m_7495_()).m_60734_(),
					level.m_8055_(figure.m_20183_()).m_60734_(), level.m_8055_(figure.m_20183_().m_7494_()).m_60734_());
		}
	}

	@SubscribeEvent
	public static void onServerTick(final TickEvent.ServerTickEvent e) {
		if (e.phase != TickEvent.Phase.END)
			return;

		final var server = e.getServer();
		// No Vampa level loaded on this server means nothing to tick.
		final var level = server.m_129880_(VAMPA);
		if (level == null)
			return;

		try {
			// Broly, the talks and the beasts tick every server tick; only the ground below waits
			// for LOOK_EVERY.
			VampaBroly.tick(server, level);
			tickTalks(server);
			VampaBeasts.tick(level);

			// The ground and its residents are looked after only while someone is near the dwelling.
			if (level.m_46467_() % LOOK_EVERY == 0 && !level.m_6907_().isEmpty()) {
				final var home = new Vec3(0, 70, 30);
				if (level.m_6907_().stream().anyMatch(p -> p.m_20182_().m_82554_(home) < HOME_REACH)) {
					// The cliff must be read before settle, because settle and the residents'
					// spots use ledge(). An unread cliff gives the ledge of today's build, 77.
					readCliff(level);
					settle(level);
					ensureResidents(level, VampaBroly.brolyAway());
				}
			}
		} catch (final RuntimeException failure) {
			DMZSparking.LOGGER.error("[Vampa] the world's tick failed - nothing changed: {}", failure.toString());
		}
	}

	// ==== THE DWELLING ----------------------------------------------------------------------------------------------------------------

	/** What this world remembers: whether the dwelling is set down, which cliff was measured, and who is away. */
	static final class Settled extends SavedData {

		static final String NAME = "dmzsparking_vampa", SETTLED = "bewohnt", CLIFF = "anlage", AWAY = "fort";

		boolean settled;

		/** The measured cliff: 2 = today's, with stairs, 1 = an earlier build's, with its ramp, 0 = not read yet. */
		int cliff;

		CompoundTag away = new CompoundTag();

		/**
		 * A missing CLIFF key loads as 0, meaning not read yet, which is why save leaves it out
		 * while it is 0.
		 */
		static Settled load(final CompoundTag tag) {
			final var s = new Settled();
			s.settled = tag.m_128471_(SETTLED);
			s.cliff = tag.m_128451_(CLIFF);
			s.away = tag.m_128469_(AWAY);
			return s;
		}

		static Settled of(final ServerLevel level) {
			return level.m_8895_().m_164861_(Settled::load, Settled::new, NAME);
		}

		/** The top of the ledge the dwelling stands on, by the measured cliff. */
		int ledge() {
			// Any cliff other than 1, including 0 before reading, gives today's ledge top of 77.
			return cliff == 1 ? VampaLand.LEDGE_R2 : VampaLand.LEDGE;
		}

		@Override
		public CompoundTag m_7176_(final CompoundTag tag) {
			tag.m_128379_(SETTLED, settled);

			if (cliff != 0)
				tag.m_128405_(CLIFF, cliff);

			tag.m_128365_(AWAY, away);
			return tag;
		}
	}

	/** Today's ledge wins when both readings are solid; neither solid means not known. */
	static int cliffFrom(final boolean today, final boolean earlier) {
		return today ? 2 : earlier ? 1 : 0;
	}

	/** Reads the cliff once, as it stands now; a cliff that cannot be told counts as today's. */
	static void readCliff(final ServerLevel level) {
		final var settled = Settled.of(level);
		final var x = 0;
		final var z = 23;
		// The probe column at x 0, z 23 lies in chunk 0, 1. Nothing is read until that chunk is
		// loaded, and never again once a cliff is stored.
		if (settled.cliff != 0 || !level.m_7232_(x >> 4, z >> 4))
			return;

		final var today = !level.m_8055_(new BlockPos(x, VampaLand.LEDGE, z)).m_60795_();
		final var earlier = !level.m_8055_(new BlockPos(x, VampaLand.LEDGE_R2, z)).m_60795_();

		settled.cliff = cliffFrom(today, earlier);
		// An unreadable cliff is stored as 2, so a read cliff is never 0 and the reading is not
		// repeated.
		if (settled.cliff == 0)
			settled.cliff = 2;

		settled.m_77762_();
		DMZSparking.LOGGER.info("[Vampa] the cliff here is {} (ledge top {}; block at {} {}, at {} {}).",
				settled.cliff == 1 ? "an earlier build's, with its ramp" : "today's, with stairs", settled.ledge(),
				VampaLand.LEDGE, today ? "solid" : "air",
				VampaLand.LEDGE_R2, earlier ? "solid" : "air");
	}

	/** Once only, with an open player near and every chunk of the dwelling loaded. */
	static boolean settles(final boolean done, final boolean guestPresent, final boolean chunksSane) {
		return !done && guestPresent && chunksSane;
	}

	/** Sets the dwelling down; a block a player has changed is left as it is. */
	static void settle(final ServerLevel level) {
		final var settled = Settled.of(level);
		final var guest = level.m_6907_().stream().anyMatch(
				p -> isOpen(p) && p.m_20182_().m_82554_(new Vec3(0, 70, 30)) < HOME_REACH);

		final var wholePlot = VampaLand.settling(settled.ledge());
		// Every chunk of the plot must be loaded. Otherwise an unloaded block would compare
		// unequal and be counted as player-made.
		final var readable = wholePlot.stream().allMatch(c -> level.m_7232_(c.pos().m_123341_() >> 4, c.pos().m_123343_() >> 4));

		if (!settles(settled.settled, guest, readable))
			return;

		var set = 0;
		var kept = 0;
		for (final var c : wholePlot)
			if (level.m_8055_(c.pos()) == c.bare()) {
				level.m_7731_(c.pos(), c.settled(), 3);
				set++;
			} else
				kept++;

		// The dwelling counts as set down even if every block was kept, so it is never tried
		// again.
		settled.settled = true;
		settled.m_77762_();
		DMZSparking.LOGGER.info("[Vampa] the dwelling is set down: {} blocks, {} left as a player made them.", set, kept);
	}

	// ==== THE CONVERSATION ------------------------------------------------------------------------------------------------------------
	/** A talk with one player: who says which line, the next line due, and what runs at its end. */
	private static final class Talk {

		final List<VampaFigure.Kind> who;

		final List<String> lines;

		final Runnable end;

		int next;

		/**
		 * Game time at which the next line or the end is due; it starts at the talk's creation
		 * time, so the first line comes without delay.
		 */
		long at;

		Talk(final List<VampaFigure.Kind> who, final List<String> lines, final Runnable end, final long at) {
			this.who = who;
			this.lines = lines;
			this.end = end;
			this.at = at;
		}
	}

	static boolean talking(final ServerPlayer p) {
		return TALKS.containsKey(p.m_20148_());
	}

	/** Starts a talk unless the player is already in one. */
	static void talk(final ServerPlayer p, final List<VampaFigure.Kind> who, final List<String> lines, final Runnable end) {
		// An existing talk wins; the new one is dropped, end action included. The lists are
		// copied, so later changes by the caller do not reach the talk.
		TALKS.putIfAbsent(p.m_20148_(), new Talk(List.copyOf(who), List.copyOf(lines), end, p.m_9236_().m_46467_()));
	}

	static void say(final ServerPlayer p, final VampaFigure.Kind kind, final String line) {
		// The speech bubble needs a figure's body; without one the line is still shown, just not
		// attached.
		final var body = p.m_9236_() instanceof final ServerLevel level ? find(level, kind) : null;

		Present.line(p, body, Component.m_237113_(kind.name), Component.m_237113_(line));

		if (body != null)
			body.setSpeech(line);
	}

	/** A line for every player in reach of the dwelling. */
	static void sayAll(final ServerLevel level, final VampaFigure.Kind kind, final String line, final double reach) {
		// Reach is measured from this fixed point, not from the speaking figure.
		final var good = new Vec3(0.5D, 71.0D, 46.5D);
		final var fallback = find(level, kind);

		for (final var p : level.m_6907_()) {
			if (p.m_20182_().m_82554_(good) <= reach)
				Present.line(p, Component.m_237113_(kind.name), Component.m_237113_(line));
		}
		if (fallback != null)
			fallback.setSpeech(line);
	}

	private static void tickTalks(final MinecraftServer server) {
		// Removing entries while iterating is allowed because TALKS is a ConcurrentHashMap.
		for (final var e : TALKS.entrySet()) {
			final var p = server.m_6846_().m_11259_(e.getKey());
			final var talk = e.getValue();
			final var gohan = spotOf(VampaFigure.Kind.CHEELAI);

			// A talk ends when its player is gone, dead, elsewhere or walked away.
			if (p == null || !p.m_6084_() || p.m_9236_().m_46472_() != VAMPA
					|| p.m_20182_().m_82554_(gohan) > TALK_REACH) {
				TALKS.remove(e.getKey());
				continue;
			}

			final var now = p.m_9236_().m_46467_();

			if (now < talk.at)
				continue;

			// The end comes one GAP after the last line. Example: four lines at t, t+70, t+140 and
			// t+210 end at t+280, and only then is GREETED set.
			if (talk.next >= talk.lines.size()) {
				// The talk is removed before its end runs, so an end that starts a new talk is not
				// blocked by putIfAbsent.
				TALKS.remove(e.getKey());
				if (p != null && p.m_9236_() instanceof ServerLevel level) {
					for (var k : VampaFigure.Kind.values()) {
						var f = find(level, k);

						if (f != null)
							f.setSpeech("");
					}
				}

				if (talk.end != null)
					talk.end.run();

				continue;
			}

			say(p, talk.who.get(talk.next), talk.lines.get(talk.next));
			talk.next++;
			talk.at = now + GAP;
		}
	}

	// ---- THE BOND --------------------------------------------------------------------------------------------------------------------

	/** An open player near Cheelai is greeted once by all three; anyone else is told off once per login. */
	private static void greet(final ServerPlayer p) {
		// No greeting starts before the dwelling is set down, or while another talk is running.
		if (talking(p) || p.m_20182_().m_82554_(spotOf(VampaFigure.Kind.CHEELAI)) > GREET_REACH || !(p.m_9236_() instanceof final ServerLevel level)
				|| !Settled.of(level).settled)
			return;

		if (isOpen(p)) {
			if (record(p).m_128471_(GREETED))
				return;

			talk(p, List.of(VampaFigure.Kind.CHEELAI, VampaFigure.Kind.LEMO, VampaFigure.Kind.BROLY, VampaFigure.Kind.CHEELAI), List.of(
					"You came all the way out here? Welcome to Vampa - it's not much, but it's quiet.",
					"Quiet, she says. Wait till the beasts start moving at night.",
					"...You fought with me. On the ice. Thank you... for not giving up.",
					"He likes you. Just don't push him too hard if you two ever spar, okay?"),
					() -> put(p, GREETED, 1));
		} else if (GUESTS_TOLD.add(p.m_20148_()))
			talk(p, List.of(VampaFigure.Kind.CHEELAI), List.of("A friend of a friend? Fine - look around. Just leave Broly be."), null);
	}

	/** Right-click a figure: Cheelai and Lemo say a line, Broly makes his offer. */
	@SubscribeEvent
	public static void onInteract(final PlayerInteractEvent.EntityInteract e) {
		// Client side and off-hand clicks are ignored, so a click is handled once, on the server.
		if (e.getLevel().f_46443_ || e.getHand() != InteractionHand.MAIN_HAND || !(e.getTarget() instanceof final VampaFigure figure)
				|| !(e.getEntity() instanceof final ServerPlayer p))
			return;

		// The click is consumed even during a talk, so the vanilla interaction never runs on a
		// figure.
		e.setCanceled(true);

		if (talking(p))
			return;

		switch (figure.kind()) {
			case CHEELAI ->
					say(p, VampaFigure.Kind.CHEELAI, VampaBroly.running() ? "Not now - get clear of him!"
							: "Lemo keeps saying we'll leave someday. I think we're staying.");
			case LEMO -> say(p, VampaFigure.Kind.LEMO, "Food's the hard part out here. Broly catches it, I cook it. Fair trade.");
			case BROLY -> VampaBroly.offer(p, figure);
		}
	}

	@SubscribeEvent
	public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent e) {
		TALKS.remove(e.getEntity().m_20148_());
		GUESTS_TOLD.remove(e.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onServerStopped(final ServerStoppedEvent e) {
		// These static sets outlive the server inside one process, so they are emptied for the
		// next world.
		TALKS.clear();
		GUESTS_TOLD.clear();
		VampaBroly.clear();
	}

	// ==== THE ROOM -----------------------------------------------------------------------------------------------------------------------
	static boolean resident(final Entity e) {
		return e instanceof VampaFigure;
	}

	/** Self-check: every rule this class and its parts depend on, with a line for each one broken. */
	public static List<String> check() {
		final var wrong = new ArrayList<String>();

		if (!opens(true, false) || opens(true, true) || opens(false, false))
			wrong.add("Vampa does not open exactly once, with the film's end");

		if (!settles(false, true, true) || settles(true, true, true) || settles(false, false, true) || settles(false, true, false))
			wrong.add("the dwelling is not set down exactly once, by a player past the film's end");

		if (!"dmzsparking.vampa_unlocked".equals(StarSystem.Body.VAMPA.unlockTag))
			wrong.add("the chart opens Vampa by another tag than ours");

		if (!StarSystem.Body.VAMPA.landable() || !VAMPA.m_135782_().equals(StarSystem.Body.VAMPA.planet.dimension))
			wrong.add("Vampa has no world to come down into, or another one");

		if (!MirroredTags.LISTED.contains(TAG))
			wrong.add("the Vampa tag does not reach the client's chart");

		if (!"dmzsparking_s6_broly:5".equals(FILM_END) || SuperSagas.SAGAS.stream().noneMatch(
			s -> s.id().equals("dmzsparking_s6_broly") && "41~".equals(s.films())))
			wrong.add("the Broly film is not ours under dmzsparking_s6_broly any more");

		if (cliffFrom(true, true) != 2 || cliffFrom(false, true) != 1 || cliffFrom(false, false) != 0)
			wrong.add("an earlier build's cliff is not told from today's");

		VampaLand.check().forEach(l -> wrong.add("ground: " + l));

		VampaBeasts.check().forEach(l -> wrong.add("beasts: " + l));

		VampaBeastSurface.check().forEach(l -> wrong.add("back: " + l));

		VampaVignette.check().forEach(l -> wrong.add("vignette: " + l));

		VampaBroly.check().forEach(l -> wrong.add("rampage: " + l));

		return wrong;
	}
}
