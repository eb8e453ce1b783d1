package com.nornelio.dmzsparking.space.free;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.space.ShipVoyage;
import com.nornelio.dmzsparking.space.StarSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.vehicle.MinecartChest;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Random wrecks in free space: block displays around a floating chest,
 * sometimes guarded by pirates. Every part carries the id of its wreck; this
 * saved data keeps the standing wrecks, and parts of wrecks that are gone are
 * refused when they load.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SpaceEncounters extends SavedData
{
	/**
	 * The key the wrecks are stored under. Renaming it starts from an empty store, and onJoin
	 * would then refuse every part already in the world.
	 */
	static final String NAME = "dmzsparking_space_encounters";
	/** The property tag a part wears; the id of the wreck follows it. */
	static final String TAG = "dmzsparking.spaceEncounter";

	/** The blocks a wreck's parts are drawn from. */
	static final List<String> HULL = List.of(
			"minecraft:iron_block", "minecraft:light_gray_concrete",
			"minecraft:white_concrete", "minecraft:gray_concrete",
			"minecraft:iron_bars", "minecraft:light_blue_stained_glass",
			"minecraft:chain", "minecraft:smooth_stone_slab");

	/** How many parts one wreck shows. */
	static final int MIN_PIECES = 8;
	/**
	 * layout draws the count as MIN_PIECES + nextInt(MAX - MIN + 1), here 8..14 inclusive. MAX
	 * below MIN makes that bound zero or negative and nextInt throws.
	 */
	static final int MAX_PIECES = 14;
	/** How far a part may stand from the wreck's centre, in blocks. */
	static final double SPREAD = 6.0;

	/** One standing wreck: its owner, centre, end tick, whether pirates came
	 * with it, and the ids of its parts. */
	record Encounter(int id, UUID owner, Vec3 at, long until, boolean pirates, List<UUID> parts) { }

	/** A chance roll, replaceable so the self-test can try wrong versions. */
	@FunctionalInterface
	interface Roll
	{
		/**
		 * r is expected in [0, 1).
		 */
		boolean of(int chancePercent, double r);
	}

	/** The room check, replaceable so the self-test can try wrong versions. */
	@FunctionalInterface
	interface Room
	{
		/**
		 * own counts the player's standing wrecks; all counts every standing wreck.
		 */
		boolean of(int own, int perPlayer, int all, int serverMax);
	}

	/** When a wreck leaves, replaceable so the self-test can try wrong versions. */
	@FunctionalInterface
	interface Due
	{
		/**
		 * nearest is Double.MAX_VALUE when nobody is in space.
		 */
		boolean at(long now, long until, double nearest, double reach);
	}

	/** The standing wrecks by id, and the id the next one gets. */
	private final Map<Integer, Encounter> active = new LinkedHashMap<>();
	/**
	 * Ids only ever grow, so a leftover part of a cleared wreck can never match a later wreck.
	 */
	private int next = 1;

	/** Loads or creates the data in the overworld's data storage. */
	static SpaceEncounters of(MinecraftServer server)
	{
		return server.m_129783_().m_8895_()
				.m_164861_(SpaceEncounters::load, SpaceEncounters::new, NAME);
	}

	static SpaceEncounters load(CompoundTag tag)
	{
		SpaceEncounters s = new SpaceEncounters();
		// Never below 1, even when the stored counter is missing or zero.
		s.next = Math.max(1, tag.m_128451_("naechste"));
		// 10 is the compound tag type the entries are written as, and 11 the int-array type
		// NbtUtils writes UUIDs as.
		for (Tag t : tag.m_128437_("begegnungen", 10))
		{
			CompoundTag e = (CompoundTag) t;
			List<UUID> parts = new ArrayList<>();
			for (Tag p : e.m_128437_("teile", 11))
				parts.add(NbtUtils.m_129233_(p));
			// A record without an end reads as 0 and is cleared at the next check.
			long until = e.m_128441_("ablauf") ? e.m_128454_("ablauf") : 0L;
			int id = e.m_128451_("nummer");
			s.active.put(id, new Encounter(id,
					e.m_128403_("besitzer") ? e.m_128342_("besitzer") : new UUID(0L, 0L),
					new Vec3(e.m_128459_("x"), e.m_128459_("y"), e.m_128459_("z")),
					until, e.m_128471_("piraten"), parts));
			// Raised past every loaded id, so a stale counter cannot hand out an id that is still
			// standing.
			s.next = Math.max(s.next, id + 1);
		}
		return s;
	}

	/**
	 * These keys are the saved format that load reads back. Renaming one drops that field from
	 * existing worlds.
	 */
	public CompoundTag m_7176_(CompoundTag tag)
	{
		tag.m_128405_("naechste", this.next);
		ListTag list = new ListTag();
		for (Encounter e : this.active.values())
		{
			CompoundTag c = new CompoundTag();
			c.m_128405_("nummer", e.id());
			c.m_128362_("besitzer", e.owner());
			c.m_128347_("x", e.at().f_82479_);
			c.m_128347_("y", e.at().f_82480_);
			c.m_128347_("z", e.at().f_82481_);
			c.m_128356_("ablauf", e.until());
			c.m_128379_("piraten", e.pirates());
			ListTag parts = new ListTag();
			for (UUID u : e.parts())
				parts.add(NbtUtils.m_129226_(u));
			c.m_128365_("teile", parts);
			list.add(c);
		}
		tag.m_128365_("begegnungen", list);
		return tag;
	}

	/** A roll: a chance of zero never hits. */
	static boolean rolls(int chancePercent, double r)
	{
		// Chance 10 hits for r below 0.1: 0.05 hits, 0.1 misses. At 100 every r below 1 hits. A
		// negative chance never hits.
		return chancePercent > 0 && r * 100.0 < chancePercent;
	}

	/** Room for another wreck: under the player's limit AND under the server's
	 * cap. */
	static boolean room(int own, int perPlayer, int all, int serverMax)
	{
		// A limit or cap of 0 refuses every wreck.
		return own < perPlayer && all < serverMax;
	}

	/** A wreck goes when its time is up, or when nobody is near any more. */
	static boolean due(long now, long until, double nearest, double reach)
	{
		// until 0 from a broken record is always due, and so is every wreck when nobody is in
		// space.
		return now >= until || nearest > reach;
	}

	/** The parts, deterministic from the seed: the same seed is the same wreck,
	 * so a test can count the pieces and a bug reproduces. */
	record Piece(double dx, double dy, double dz, int block, float yaw, float pitch) { }

	/**
	 * The order of the draws from r fixes the wreck. Adding, removing or reordering a draw changes
	 * every wreck for the same seed.
	 */
	static List<Piece> layout(long seed)
	{
		Random r = new Random(seed);
		int n = MIN_PIECES + r.nextInt(MAX_PIECES - MIN_PIECES + 1);
		double yaw = r.nextDouble() * Math.PI * 2.0;
		// A bend, not a straight line, and not a ball either.
		double bend = 0.08 + r.nextDouble() * 0.12;
		List<Piece> pieces = new ArrayList<>();
		for (int i = 0; i < n; i++)
		{
			// t centres the pieces on the middle. With n = 9 it runs -4..4, so along spans
			// -3.6..3.6.
			double t = i - (n - 1) / 2.0;
			double along = t * 0.9;
			double side = (r.nextDouble() - 0.5) * 1.6;
			// The bend can overshoot the spread. With bend 0.2 and t = 6.5 (n = 14), up is -8.45
			// plus up to ±0.4, which the clamp cuts to -6.
			double up = -bend * t * t + (r.nextDouble() - 0.5) * 0.8;
			// Turns (along, side) by yaw in the horizontal plane.
			double dx = along * Math.cos(yaw) - side * Math.sin(yaw);
			double dz = along * Math.sin(yaw) + side * Math.cos(yaw);
			pieces.add(new Piece(clamp(dx), clamp(up), clamp(dz),
					r.nextInt(HULL.size()), r.nextFloat() * 360f, (r.nextFloat() - 0.5f) * 120f));
		}
		return pieces;
	}

	private static double clamp(double v)
	{
		// Clamps each axis on its own, so parts lie within a cube of ±SPREAD, not a sphere.
		return Math.max(-SPREAD, Math.min(SPREAD, v));
	}

	/** Where the wreck stands: ahead of where the player looks, at the given
	 * distance and turned by the given angle, at the player's height. */
	static Vec3 place(Vec3 eye, float yawDegrees, double distance, double turn)
	{
		// Yaw 0 with turn 0 gives eye + (0, 0, distance): straight ahead along +z at eye height.
		double a = Math.toRadians(yawDegrees) + turn;
		return eye.m_82520_(-Math.sin(a) * distance, 0.0, Math.cos(a) * distance);
	}

	/** A wreck where there is nothing: clear of the bodies, inside the area,
	 * and outside the heat of every sun. */
	static boolean open(Vec3 at, double day)
	{
		if (StarSystem.touching(at, day, 46.0) != null) return false;
		if (StarSystem.areaLeft(at) < 6.0) return false;
		for (StarSystem.Sun s : StarSystem.Sun.values())
			if (StarSystem.outsideHeat(s, at) < 6.0) return false;
		return true;
	}

	// ── Events ────────────────────────────────────────────────────────────

	/** Every twenty ticks: clears wrecks that are due; every minute, rolls a
	 * new wreck for each floating player. */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event)
	{
		if (event.phase != TickEvent.Phase.END) return;
		// Only every 20th tick. Since 1200 is a multiple of 20, the once-a-minute roll below still
		// lands on these ticks.
		if (event.getServer().m_129921_() % 20 != 0) return;
		MinecraftServer server = event.getServer();
		ServerLevel space = server.m_129880_(ShipVoyage.SPACE);
		if (space == null) return;
		SpaceEncounters data = of(server);
		// The same overworld clock start() uses for until. Mixing clocks would end wrecks at the
		// wrong time.
		long now = server.m_129783_().m_46467_();
		double reach = SpaceFreeConfig.read(SpaceFreeConfig.REACH);
		// A copy, because clear() removes from active while this loop runs.
		for (Encounter e : List.copyOf(data.active.values()))
		{
			double nearest = Double.MAX_VALUE;
			for (ServerPlayer p : space.m_6907_())
				nearest = Math.min(nearest, p.m_20182_().m_82554_(e.at()));
			if (due(now, e.until(), nearest, reach))
				data.clear(space, e, now >= e.until() ? "its time is up" : "nobody is near");
		}
		if (server.m_129921_() % 1200 != 0 || !SpaceFreeConfig.read(SpaceFreeConfig.ENCOUNTERS)) return;
		int chance = SpaceFreeConfig.read(SpaceFreeConfig.CHANCE);
		for (ServerPlayer p : List.copyOf(space.m_6907_()))
			if (SpaceBreath.floating(p) && rolls(chance, space.m_213780_().m_188500_()))
				data.start(space, p, false);
	}

	/** A part whose wreck is no longer standing is refused when it loads. */
	@SubscribeEvent
	public static void onJoin(EntityJoinLevelEvent event)
	{
		// Client levels are ignored.
		if (event.getLevel().m_5776_() || !(event.getLevel() instanceof ServerLevel level)) return;
		if (!event.getEntity().getPersistentData().m_128441_(TAG)) return;
		int id = event.getEntity().getPersistentData().m_128451_(TAG);
		// A cleared wreck's id is gone from active, so its parts are dropped as they load.
		if (!of(level.m_7654_()).active.containsKey(id))
			event.setCanceled(true);
	}

	// ── Spawning ──────────────────────────────────────────────────────────

	/** Spawns a wreck for a player, or gives the reason why it did not: this is
	 * called by the roll and by the test command, and both must find their
	 * refusals in the same words. */
	String start(ServerLevel space, ServerPlayer player, boolean forced)
	{
		// Both counts include wrecks that are past due but not yet cleared at the next 20-tick
		// check.
		if (!room((int) this.active.values().stream()
				.filter(e -> e.owner().equals(player.m_20148_())).count(),
				SpaceFreeConfig.read(SpaceFreeConfig.PER_PLAYER), this.active.size(),
				SpaceFreeConfig.read(SpaceFreeConfig.SERVER_MAX))) return "full";
		double day = space.m_7654_().m_129783_().m_46468_();
		Vec3 at = null;
		// Tries up to eight directions 45° apart, first straight ahead. The first open spot wins.
		for (int i = 0; i < 8 && at == null; i++)
		{
			Vec3 c = place(player.m_20182_(), player.m_146908_(), SpaceFreeConfig.read(SpaceFreeConfig.DISTANCE), i * Math.PI / 4);
			if (open(c, day)) at = c;
		}
		// Refused before an id is taken, so a failed attempt leaves next unchanged.
		if (at == null) return "no_room";
		int id = this.next++;
		long now = space.m_7654_().m_129783_().m_46467_();
		// 1200 ticks per minute, so 10 minutes ends 12000 ticks later.
		long until = now + SpaceFreeConfig.read(SpaceFreeConfig.LIFETIME_MINUTES) * 1200L;
		// The non-empty check keeps build's i % types.size() from dividing by zero.
		boolean pirates = SpaceFreeConfig.read(SpaceFreeConfig.PIRATES) > 0
				&& !SpaceFreeConfig.read(SpaceFreeConfig.PIRATE_TYPES).isEmpty()
				&& rolls(SpaceFreeConfig.read(SpaceFreeConfig.PIRATE_CHANCE), space.m_213780_().m_188500_());
		List<Entity> made = build(space, id, at, space.m_213780_().m_188505_(), pirates);
		List<UUID> parts = new ArrayList<>();
		for (Entity e : made) parts.add(e.m_20148_());
		// Recorded and marked dirty before any part is added. Otherwise onJoin would find no
		// standing wreck and refuse every part.
		this.active.put(id, new Encounter(id, player.m_20148_(), at, until, pirates, parts));
		this.m_77762_();
		int added = 0;
		// parts keeps every id made, including any the level did not accept. added counts only the
		// accepted ones.
		for (Entity e : made)
		{
			if (space.m_7967_(e)) added++;
			// Pirates go straight for the player the wreck appeared for.
			if (pirates && e instanceof Mob mob)
				mob.m_6710_(player);
		}
		player.m_213846_(Component.m_237110_(
				pirates ? "message.dmzsparking.space_free.wreck_pirates"
						: "message.dmzsparking.space_free.wreck",
				Math.round(at.m_82554_(player.m_20182_())))
				.m_130940_(pirates ? ChatFormatting.RED : ChatFormatting.AQUA));
		BlockPos c = BlockPos.m_274446_(at);
		DMZSparking.LOGGER.info("[SpaceFree] wreck {} for {} at {} ({} parts of {}, pirates {}, {}), until tick {} | open space -> yes",
				id, player.m_36316_().getName(), c.m_123344_(), added, made.size(), pirates,
				forced ? "operator's test" : "rolled", until);
		return null;
	}

	/** Removes the parts that are loaded at that moment; the rest are refused
	 * when they load, since their wreck is no longer standing. */
	private void clear(ServerLevel space, Encounter e, String why)
	{
		int removed = 0;
		for (UUID u : e.parts())
		{
			Entity part = space.m_8791_(u);
			// The tag check leaves alone any entity with that UUID that is not this wreck's part.
			if (part != null && part.getPersistentData().m_128441_(TAG)
					&& part.getPersistentData().m_128451_(TAG) == e.id())
			{
				part.m_146870_();
				removed++;
			}
		}
		// Parts not loaded now are caught by onJoin once this id is gone.
		this.active.remove(e.id());
		this.m_77762_();
		DMZSparking.LOGGER.info("[SpaceFree] wreck {} cleared - {}: {} of {} parts loaded and removed, the rest refused when they load.",
				e.id(), why, removed, e.parts().size());
	}

	private static List<Entity> build(ServerLevel space, int id, Vec3 at, long seed, boolean pirates)
	{
		List<Entity> made = new ArrayList<>();
		for (Piece p : layout(seed))
		{
			CompoundTag t = new CompoundTag();
			t.m_128359_("id", "minecraft:block_display");
			Block block = ForgeRegistries.BLOCKS.getValue(ResourceLocation.m_135820_(HULL.get(p.block())));
			// A hull name with no registered block falls back to a fixed block.
			t.m_128365_("block_state", NbtUtils.m_129202_((block == null
					? Blocks.f_50075_ : block).m_49966_()));
			ListTag pos = new ListTag();
			pos.add(DoubleTag.m_128500_(at.f_82479_ + p.dx()));
			pos.add(DoubleTag.m_128500_(at.f_82480_ + p.dy()));
			pos.add(DoubleTag.m_128500_(at.f_82481_ + p.dz()));
			t.m_128365_("Pos", pos);
			ListTag rot = new ListTag();
			rot.add(FloatTag.m_128566_(p.yaw()));
			rot.add(FloatTag.m_128566_(p.pitch()));
			t.m_128365_("Rotation", rot);
			Entity e = EntityType.m_20645_(t, space, x -> x);
			if (e != null)
			{
				mark(e, id);
				made.add(e);
			}
		}
		// The chest at the centre; the config names which loot table fills it.
		MinecartChest chest = EntityType.f_20470_.m_20615_(space);
		if (chest != null)
		{
			chest.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, space.m_213780_().m_188501_() * 360f, 0f);
			// No gravity: it floats among the parts.
			chest.m_20242_(true);
			// A name that yields no location leaves the chest without a loot table. The wreck's
			// seed also seeds the loot.
			ResourceLocation loot = ResourceLocation.m_135820_(SpaceFreeConfig.read(SpaceFreeConfig.LOOT_TABLE));
			if (loot != null) chest.m_38236_(loot, seed);
			mark(chest, id);
			made.add(chest);
		}
		if (pirates)
		{
			List<? extends String> types = SpaceFreeConfig.read(SpaceFreeConfig.PIRATE_TYPES);
			int n = SpaceFreeConfig.read(SpaceFreeConfig.PIRATES);
			// The angle uses i and n, so a skipped type leaves a gap in the ring. With n = 4 the
			// pirates stand at 0°, 90°, 180° and 270°, 8 blocks out and 1 up.
			for (int i = 0; i < n; i++)
			{
				// The configured types are used in turn.
				EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(types.get(i % types.size())));
				// A name that is not registered is skipped even when the lookup returns a type.
				if (type == null || !ForgeRegistries.ENTITY_TYPES.containsKey(ResourceLocation.m_135820_(types.get(i % types.size()))))
					continue;
				Entity body = type.m_20615_(space);
				if (body instanceof Mob mob)
				{
					// In a ring around the wreck, not inside it.
					double a = i * Math.PI * 2 / n;
					Vec3 p = at.m_82520_(Math.cos(a) * 8.0, 1.0, Math.sin(a) * 8.0);
					mob.m_7678_(p.f_82479_, p.f_82480_, p.f_82481_, space.m_213780_().m_188501_() * 360f, 0f);
					mob.m_6518_(space, space.m_6436_(BlockPos.m_274446_(p)),
							MobSpawnType.EVENT, null, null);
					mob.m_21530_();
					mob.m_20242_(true);
					mark(mob, id);
					made.add(mob);
				}
				else if (body != null)
				{
					// An entity that is not a mob is no pirate; it is discarded.
					body.m_146870_();
				}
			}
		}
		return made;
	}

	private static void mark(Entity e, int id)
	{
		// clear() and onJoin both read this id.
		e.getPersistentData().m_128405_(TAG, id);
	}

	// ── Test command and self-check ───────────────────────────────────────

	/** For the test command: the same outcome ({@code null} on success) and the
	 * same refusals the roll produces, so an operator sees which condition
	 * stands between the feature and a wreck. */
	static String startFor(ServerPlayer player)
	{
		// The level must exist and the player must be in it.
		ServerLevel space = player.f_8924_.m_129880_(ShipVoyage.SPACE);
		if (space == null || !player.m_9236_().m_46472_().equals(ShipVoyage.SPACE))
			return "not_in_space";
		// The refusal is used as a translation key suffix, so every string start() returns needs a
		// matching key.
		return of(player.f_8924_).start(space, player, true);
	}

	public static List<String> selfTest()
	{
		List<String> wrong = new ArrayList<>();
		wrong.addAll(cases(SpaceEncounters::rolls, SpaceEncounters::room, SpaceEncounters::due));
		// Each weaker variant below must fail at least one case. If one passes them all, the cases
		// are too weak to catch it.
		if (cases((c, r) -> r * 100.0 <= c, SpaceEncounters::room, SpaceEncounters::due).isEmpty())
			wrong.add("encounters: a roll that hits at chance 0 passes the cases");
		if (cases(SpaceEncounters::rolls, (own, per, all, max) -> own <= per && all <= max, SpaceEncounters::due).isEmpty())
			wrong.add("encounters: a limit that lets one more in passes the cases");
		if (cases(SpaceEncounters::rolls, (own, per, all, max) -> own < per, SpaceEncounters::due).isEmpty())
			wrong.add("encounters: a limit without the server's cap passes the cases");
		if (cases(SpaceEncounters::rolls, SpaceEncounters::room, (now, until, near, reach) -> now >= until).isEmpty())
			wrong.add("encounters: an end that keeps a wreck nobody is near passes the cases");
		if (cases(SpaceEncounters::rolls, SpaceEncounters::room, (now, until, near, reach) -> near > reach).isEmpty())
			wrong.add("encounters: an end that never runs out passes the cases");
		// Stops at the first bad seed, so only one failure is reported.
		for (long seed = 0; seed < 200; seed++)
		{
			List<Piece> pieces = layout(seed);
			if (pieces.size() < MIN_PIECES || pieces.size() > MAX_PIECES)
			{
				wrong.add("encounters: wreck " + seed + " has " + pieces.size() + " pieces");
				break;
			}
			for (Piece p : pieces)
				if (Math.abs(p.dx()) > SPREAD || Math.abs(p.dy()) > SPREAD || Math.abs(p.dz()) > SPREAD
						|| p.block() < 0 || p.block() >= HULL.size())
				{
					wrong.add("encounters: wreck " + seed + " has a piece outside its spread or of no block");
					break;
				}
			// Records compare by value, so a repeat of the seed must give equal pieces.
			if (!layout(seed).equals(pieces))
			{
				wrong.add("encounters: the same seed gives another wreck");
				break;
			}
		}
		// Where a wreck stands is straight ahead of the player, and never at
		// their feet.
		Vec3 eye = new Vec3(1000.0, 500.0, 1000.0);
		if (Math.abs(place(eye, 0f, 48.0, 0.0).m_82554_(eye) - 48.0) > 1.0e-6 || place(eye, 0f, 48.0, 0.0).f_82481_ <= eye.f_82481_)
			wrong.add("encounters: a wreck does not appear ahead at its distance");
		// It appears where there is nothing to fly into.
		StarSystem.Body earth = StarSystem.Body.named("EARTH");
		// Skipped when no body is named EARTH.
		if (earth != null && open(earth.centre(0.0), 0.0))
			wrong.add("encounters: a wreck may appear inside Earth");
		return wrong;
	}

	private static List<String> cases(Roll roll, Room room, Due due)
	{
		List<String> wrong = new ArrayList<>();
		if (roll.of(0, 0.0)) wrong.add("encounters: chance 0 rolls a wreck");
		if (!roll.of(100, 0.999)) wrong.add("encounters: chance 100 misses");
		// 0.1 at chance 10 sits exactly on the edge and must miss.
		if (!roll.of(10, 0.05) || roll.of(10, 0.1))
			wrong.add("encounters: chance 10 is not one roll in ten");
		if (room.of(1, 1, 0, 6)) wrong.add("encounters: a second wreck for one player at a limit of one");
		if (!room.of(0, 1, 5, 6)) wrong.add("encounters: no wreck with room left");
		if (room.of(0, 1, 6, 6)) wrong.add("encounters: a wreck past the server's cap");
		if (room.of(0, 0, 0, 6) || room.of(0, 1, 0, 0))
			wrong.add("encounters: a wreck with a limit of 0");
		// now equal to until must already count as due.
		if (!due.at(100L, 100L, 10.0, 192.0)) wrong.add("encounters: a wreck stays past its end");
		if (due.at(99L, 100L, 10.0, 192.0)) wrong.add("encounters: a wreck goes before its end with a player near");
		if (!due.at(0L, 100L, 193.0, 192.0)) wrong.add("encounters: a wreck stays with nobody near");
		if (!due.at(0L, 0L, 10.0, 192.0)) wrong.add("encounters: a broken record (no end) is kept");
		return wrong;
	}
}
