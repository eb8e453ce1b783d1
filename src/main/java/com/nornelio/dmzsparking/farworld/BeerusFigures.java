package com.nornelio.dmzsparking.farworld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the figures, masters and aquarium fish of Beerus' planet in place.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class BeerusFigures {

	/**
	 * Scoreboard tag on every entity placed here; the passes below count and remove only entities
	 * that carry it.
	 */
	static final String TAG = "dmzsparking_beerus_planet";

	private BeerusFigures() {}

	/** Figures at the first spots of BeerusLand.figureSpots(); the cube is a scenery ship, the rest FarFigures. */
	private static final String[] IDS = { "oracle_fish", "cube", "feast" };
	/**
	 * Index-matched with IDS: same length and order, one kind per figure spot.
	 */
	private static final FarFigure.Kind[] KINDS = { FarFigure.Kind.ORACLE_FISH, FarFigure.Kind.CUBE, FarFigure.Kind.BEERUS_FEAST };
	private static final net.minecraft.resources.ResourceLocation[] MASTERS = {
		net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez", "master_beerus"),
		net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez", "master_whis"),
		net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dmzsparking", "master_broly")
	};
	/**
	 * Index-matched with MASTERS: Beerus, Whis, Broly.
	 */
	private static final float[] SCALES = { 0.9142857f, 121f / 110f, 1f };
	private static final int TROPICAL = 16;
	private static final int GLOW_SQUID = 3;

	/**
	 * Every 100 ticks, while players are on the planet: places missing figures and masters, removes the
	 * old layout's figures and refills the aquarium.
	 */
	@SubscribeEvent
	public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
		net.minecraft.server.MinecraftServer s = event.getServer();
		// Runs once per 100 server ticks (every 5 seconds at 20 ticks per second), at the end of
		// the tick only.
		if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || s.m_129921_() % 100 != 0) return;
		ServerLevel level = s.m_129880_(com.nornelio.dmzsparking.divine.BeerusLand.DIMENSION);
		// With nobody on the planet nothing is placed, moved or removed.
		if (level == null || level.m_6907_().isEmpty()) return;
		// Each spot is x, y, z, yaw. The first IDS.length spots are for figures and the next
		// MASTERS.length for masters, so at least 6 are needed.
		double[][] spots = com.nornelio.dmzsparking.divine.BeerusLand.figureSpots();
		for (int i = 0; i < IDS.length; i++) {
			double[] sp = spots[i];
			// A spot for which oldAt holds is left alone: nothing is placed there and nothing is
			// moved back.
			if (com.nornelio.dmzsparking.divine.DestroyerPlanetBuilder.oldAt(level, sp[0], sp[2])) continue;
			if (KINDS[i] == FarFigure.Kind.CUBE) {
				boolean[] placing = { false };
				com.nornelio.dmzsparking.vehicle.SceneryShip cube = com.nornelio.dmzsparking.vehicle.SceneryShip
						.ensure(level, "beerus_planet:cube", "cube", new net.minecraft.world.phys.Vec3(sp[0], sp[1], sp[2]), (float) sp[3], placing);
				// The argument is 300 ticks past the current game time, three times the 100-tick
				// pass interval.
				if (cube != null) cube.keep(level.m_46467_() + 300);
			} else {
				// The feast gets no name key; the others get e.g.
				// "figure.dmzsparking.oracle_fish". Look is always 0.
				FarFigures.ensure(level, new net.minecraft.world.phys.Vec3(sp[0], sp[1], sp[2]), (float) sp[3],
						TAG, IDS[i], KINDS[i], 0, KINDS[i] == FarFigure.Kind.BEERUS_FEAST ? null : "figure.dmzsparking." + KINDS[i].model);
			}
		}
		// The masters are their own mods' entities, placed at the spots after the figures.
		for (int i = 0; i < MASTERS.length; i++) {
			// Masters take spots 3, 4 and 5, after the three figure spots.
			double[] sp = spots[IDS.length + i];
			if (com.nornelio.dmzsparking.divine.DestroyerPlanetBuilder.oldAt(level, sp[0], sp[2])) continue;
			master(level, new net.minecraft.world.phys.Vec3(sp[0], sp[1], sp[2]), (float) sp[3], MASTERS[i], SCALES[i]);
		}
		retireOldFigures(level);
		fish(level);
	}

	/**
	 * Finds the tagged master near its spot, removes duplicates, restores its scale and brings it back if it
	 * strayed; spawns it if it is missing.
	 */
	static void master(ServerLevel level, net.minecraft.world.phys.Vec3 spot, float yaw, net.minecraft.resources.ResourceLocation id, float scale) {
		// Like FarFigures: only in chunks whose entities are loaded.
		if (!level.m_143319_(net.minecraft.world.level.ChunkPos.m_45589_(
				(int) Math.floor(spot.f_82479_) >> 4, (int) Math.floor(spot.f_82481_) >> 4))) return;
		net.minecraft.world.entity.EntityType<?> type = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(id);
		if (type == null) return;
		// Only the path is stored, e.g. "master_beerus"; the namespace is dropped.
		String key = id.m_135815_();
		// Same 16-block reach as FarFigures.FIND_REACH, matched by tag and key.
		java.util.List<net.minecraft.world.entity.Entity> ours = level.m_6249_(null,
				new net.minecraft.world.phys.AABB(spot, spot).m_82400_(16),
				e -> e.m_19880_().contains(TAG) && key.equals(e.getPersistentData().m_128461_(FarFigures.ID)));
		if (!ours.isEmpty()) {
			// The first match stays; every further match is discarded on each pass.
			for (int i = 1; i < ours.size(); i++) ours.get(i).m_146870_(); // duplicates go
			// Scale is restored only for MastersEntity, by exact float comparison.
			if (ours.get(0) instanceof com.dragonminez.common.init.entities.MastersEntity m && m.m_6134_() != scale)
				m.setScaleVal(scale);
			// Same 3-block threshold as FarFigures.BACK_AFTER.
			if (ours.get(0).m_20182_().m_82554_(spot) > 3.0)
				ours.get(0).m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0f);
			return;
		}
		net.minecraft.world.entity.Entity master = type.m_20615_(level);
		if (master == null) return;
		master.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0f);
		master.m_5616_(yaw);
		// Tag and key let the next pass find it again.
		master.m_20049_(TAG);
		master.getPersistentData().m_128359_(FarFigures.ID, key);
		// Never despawns.
		if (master instanceof net.minecraft.world.entity.Mob mob) mob.m_21530_();
		// Scale is set before the entity is added to the level.
		if (master instanceof com.dragonminez.common.init.entities.MastersEntity m) m.setScaleVal(scale);
		level.m_7967_(master);
		com.nornelio.dmzsparking.DMZSparking.LOGGER.info("[FarWorlds] {} stands at {} on Beerus' planet - under {}, feet {}.",
				id, master.m_20183_().m_123344_(), level.m_8055_(master.m_20183_().m_7495_()).m_60734_(),
				level.m_8055_(master.m_20183_()).m_60734_());
	}

	/** The old layout's plaza. */
	private static final net.minecraft.world.phys.AABB OLD_PLAZA =
			new net.minecraft.world.phys.AABB(19, 31, 20, 43, 48, 37);

	/** Removes the old layout's figures: tagged FarFigure Beerus, Whis and cube, and untagged masters on the old plaza. */
	private static void retireOldFigures(ServerLevel level) {
		for (FarFigure.Kind legacy : new FarFigure.Kind[] { FarFigure.Kind.BEERUS, FarFigure.Kind.WHIS, FarFigure.Kind.CUBE }) {
			// Searches the whole level for each legacy type, not just the plaza. The new cube is a
			// SceneryShip, so only the old tagged FarFigure cube matches.
			for (net.minecraft.world.entity.Entity e : level.m_143280_(FarFigures.TYPES.get(legacy).get(),
					x -> x.m_19880_().contains(TAG))) e.m_146870_();
		}
		// An untagged master Beerus or Whis on the old plaza belongs to the old map.
		for (int i = 0; i < 2; i++) {
			net.minecraft.world.entity.EntityType<?> t = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(MASTERS[i]);
			if (t == null) continue;
			// Untagged only, so masters placed by master() are never removed here.
			for (net.minecraft.world.entity.Entity e : level.m_142425_(t, OLD_PLAZA, x -> !x.m_19880_().contains(TAG))) {
				com.nornelio.dmzsparking.DMZSparking.LOGGER.info("[FarWorlds] {} of the old map at {} goes - the new planet's Beerus and Whis wait before the tree's gate.", MASTERS[i], e.m_20183_().m_123344_());
				e.m_146870_();
			}
		}
	}

	/** Keeps 16 tropical fish and 3 glow squid, tagged, in the aquarium. */
	private static void fish(ServerLevel level) {
		// r is minX, maxX, minY, maxY, minZ, maxZ, inclusive. The +1 makes the box cover the last
		// block on each axis.
		int[] r = com.nornelio.dmzsparking.divine.BeerusLand.aquarium();
		net.minecraft.util.RandomSource rnd = level.m_213780_();
		net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(r[0], r[2], r[4],
				r[1] + 1, r[3] + 1, r[5] + 1);
		for (int kind = 0; kind < 2; kind++) {
			net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.Mob> type =
					kind == 0 ? net.minecraft.world.entity.EntityType.f_20489_
							: net.minecraft.world.entity.EntityType.f_147034_;
			int want = kind == 0 ? TROPICAL : GLOW_SQUID;
			// Only tagged mobs count; untagged fish in the tank do not reduce the shortfall.
			int have = level.m_142425_(type, box, e -> e.m_19880_().contains(TAG)).size();
			for (int i = have; i < want; i++) {
				// A random spot inside the tank; only spawn into loaded chunks and water.
				int x = rnd.m_216332_(r[0] + 1, r[1] - 1);
				int y = rnd.m_216332_(r[2] + 1, r[3] - 1);
				int z = rnd.m_216332_(r[4] + 1, r[5] - 1);
				// A failed try is not repeated in this pass; the shortfall is made up on later
				// passes.
				if (!level.m_143319_(net.minecraft.world.level.ChunkPos.m_45589_(x >> 4, z >> 4))
						|| !level.m_6425_(new BlockPos(x, y, z)).m_76170_()) continue;
				net.minecraft.world.entity.Mob fish = type.m_262496_(level, new BlockPos(x, y, z), net.minecraft.world.entity.MobSpawnType.STRUCTURE);
				if (fish == null) continue;
				fish.m_20049_(TAG);
				// Never despawns.
				fish.m_21530_();
				if (fish instanceof net.minecraft.world.entity.animal.AbstractFish f) f.m_27497_(true);
			}
		}
	}

}
