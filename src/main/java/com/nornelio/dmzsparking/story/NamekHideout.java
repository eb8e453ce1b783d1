package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.GalaxyState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Namek's hideout place, searched for once and kept in the galaxy state.
 *
 * <p>Rings around the village middle are searched for a natural niche: three standable,
 * roofed spots along an axis, at least two natural walls at head height and an open
 * front. While chunks are missing the search counts its tries; after the last try, or
 * after a complete search without a niche, a plain edge spot past the village is kept
 * and logged.</p>
 */
public final class NamekHideout {
	private NamekHideout() {}

	/** The kept place. {@code kind} is a plain word ("niche" or "edge"). */
	record Place(BlockPos middle, Direction.Axis axis, String kind) {}

	static final String KEY = "namekHideout";
	static final int REACH = 48;
	static final int STEP = 2;
	static final int DEPTH = 14;
	static final int TRIES = 3;

	/** Pure: the kept place from the state tag, or null while none was kept. */
	static Place kept(CompoundTag data) {
		// A missing tag reads as an empty one, so a world with nothing kept yields null here. A
		// tag that holds only the "tries" count also lacks "kind" and still counts as nothing
		// kept.
		CompoundTag t = data.m_128469_(KEY);
		if (!t.m_128441_("kind")) return null;
		// Any axis text other than "x" reads as Z.
		return new Place(new BlockPos(t.m_128451_("x"), t.m_128451_("y"), t.m_128451_("z")),
				"x".equals(t.m_128461_("axis")) ? Direction.Axis.X : Direction.Axis.Z,
				t.m_128461_("kind"));
	}

	/**
	 * The kept place, searched for and kept on the first call. Null while an incomplete
	 * search may still be retried, or when the state is read-only and nothing was kept.
	 */
	static Place place(ServerLevel level, BoundingBox village) {
		GalaxyState galaxy = GalaxyState.of(level.m_7654_());
		Place known = kept(galaxy.data());
		// A read-only state never searches, so it returns null until some writable call has kept a
		// place.
		if (known != null || galaxy.readOnly()) return known;

		CompoundTag t = galaxy.data().m_128469_(KEY);
		int tries = t.m_128451_("tries");
		boolean[] complete = {true};
		Place found = search(level, village, complete);
		// With TRIES = 3, incomplete searches at tries 0 and 1 are counted and return null. The
		// third one (tries 2, since 2 + 1 < 3 fails) settles on the edge.
		if (found == null && !complete[0] && tries + 1 < TRIES) {
			// Some columns were not loaded yet; nothing is kept, the next call looks
			// again with a counted try instead of settling on the edge.
			t.m_128405_("tries", tries + 1);
			galaxy.data().m_128365_(KEY, t);
			galaxy.m_77762_();
			return null;
		}
		if (found == null) {
			// No niche: fall back to a spot past the village's far z edge.
			BlockPos edge = BlockPos.m_274561_((village.m_162395_() + village.m_162399_()) / 2.0,
					village.m_162396_() + 1, village.m_162401_() + 6);
			found = new Place(edge, Direction.Axis.X, "edge");
		}
		// The same tag is written back, so the "tries" count stays beside the kept place.
		t.m_128405_("x", found.middle().m_123341_());
		t.m_128405_("y", found.middle().m_123342_());
		t.m_128405_("z", found.middle().m_123343_());
		t.m_128359_("axis", found.axis() == Direction.Axis.X ? "x" : "z");
		t.m_128359_("kind", found.kind());
		galaxy.data().m_128365_(KEY, t);
		galaxy.m_77762_();
		BlockPos m = found.middle();
		DMZSparking.LOGGER.info("[Story] Namek hideout kept: {} at {} (axis {}) | below {}, feet {}, roof {} | rule niche (roof, two walls, open front, three dry spots) -> {}",
				found.kind(), m.m_123344_(), found.axis(),
				level.m_8055_(m.m_7495_()).m_60734_(),
				level.m_8055_(m).m_60734_(),
				roofAbove(level, m) == null ? "none" : level.m_8055_(roofAbove(level, m)).m_60734_(),
				"niche".equals(found.kind()));
		return found;
	}

	/** Expanding rings from the village middle; {@code complete} drops when any column was unloaded. */
	private static Place search(ServerLevel level, BoundingBox village, boolean[] complete) {
		// Integer midpoint of the village box, rounded toward zero.
		int cx = (village.m_162395_() + village.m_162399_()) / 2;
		int cz = (village.m_162398_() + village.m_162401_()) / 2;
		// The village box grown by 4 on every side. Feet inside it are skipped, so a niche never
		// sits in or right beside the village.
		BoundingBox keepOut = village.m_191961_(4);
		for (int r = 0; r <= REACH; r += STEP) {
			for (int dx = -r; dx <= r; dx += STEP) {
				for (int dz = -r; dz <= r; dz += STEP) {
					// dx and dz start at -r in steps of 2, so they reach exactly ±r. r = 0 tests
					// only the middle column.
					if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue; // ring only
					int x = cx + dx;
					int z = cz + dz;
					// An unloaded column marks the search incomplete but does not stop it, so a
					// niche in a loaded column can still be returned.
					if (!level.m_7232_(x >> 4, z >> 4)) {
						complete[0] = false;
						continue;
					}
					int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
					// Checks feet heights from the top surface down through 13 blocks below it;
					// for example, top 70 covers y 70..57.
					for (int y = top; y > top - DEPTH; y--) {
						BlockPos feet = new BlockPos(x, y, z);
						if (keepOut.m_71051_(feet)) continue;
						// X is tried before Z. The first match, nearest ring first, wins.
						for (Direction.Axis axis : new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Z}) {
							if (niche(level, feet, axis)) {
								return new Place(feet, axis, "niche");
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * The shape test around {@code middle}: three standable, roofed spots along the axis,
	 * at least two natural walls at head height and an open front on the clockwise side.
	 */
	static boolean niche(ServerLevel level, BlockPos middle, Direction.Axis axis) {
		Direction along = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
		for (BlockPos p : List.of(middle.m_5484_(along, -1), middle, middle.m_5484_(along, 1))) {
			if (!standable(level, p) || roofAbove(level, p) == null) return false;
		}
		// The clockwise side: SOUTH when along is EAST, WEST when along is SOUTH.
		Direction side = along.m_122427_();
		BlockPos head = middle.m_7494_();
		int walls = 0;
		for (Direction d : new Direction[]{along, along.m_122424_(), side, side.m_122424_()}) {
			// End walls sit 2 out along the axis, just past the outer spots; side walls sit 1 out.
			// All are at head height.
			BlockPos n = head.m_5484_(d, d.m_122434_() == axis ? 2 : 1);
			if (natural(level.m_8055_(n))) walls++;
		}
		// The front's upper block is the clockwise wall position, which must be air. So only the
		// two ends and the back can make up the two walls.
		BlockPos front = middle.m_5484_(side, 1);
		boolean open = level.m_8055_(front).m_60795_() && level.m_8055_(front.m_7494_()).m_60795_()
				&& level.m_8055_(front.m_7495_()).m_60804_(level, front.m_7495_());
		return walls >= 2 && open;
	}

	/** Natural solid floor below, two clear blocks and no fluid for one spot. */
	private static boolean standable(ServerLevel level, BlockPos feet) {
		BlockState below = level.m_8055_(feet.m_7495_());
		// Fluid is refused both at the feet and in the floor block.
		return natural(below) && below.m_60804_(level, feet.m_7495_())
				&& level.m_8055_(feet).m_60795_() && level.m_8055_(feet.m_7494_()).m_60795_()
				&& level.m_6425_(feet).m_76178_() && level.m_6425_(feet.m_7495_()).m_76178_();
	}

	/** The first block 2..5 above the feet if it is natural, or null (none / not natural). */
	private static BlockPos roofAbove(ServerLevel level, BlockPos feet) {
		// The block at feet + 1 is head room that standable already requires to be air, so the
		// roof search starts at 2. The first non-air block decides; a non-natural one gives null
		// rather than looking higher.
		for (int up = 2; up <= 5; up++) {
			BlockPos p = feet.m_6630_(up);
			BlockState s = level.m_8055_(p);
			if (!s.m_60795_()) return natural(s) ? p : null;
		}
		return null;
	}

	/** Not air, no block entity, and either in one of the ground tags or a DragonMineZ Namek block. */
	static boolean natural(BlockState s) {
		// Blocks with a block entity never count as natural, even when tagged.
		if (s.m_60795_() || s.m_155947_()) return false;
		if (s.m_204336_(BlockTags.f_13061_) || s.m_204336_(BlockTags.f_144274_)
				|| s.m_204336_(BlockTags.f_13029_) || s.m_204336_(BlockTags.f_198156_)) {
			return true;
		}
		ResourceLocation id = ForgeRegistries.BLOCKS.getKey(s.m_60734_());
		// Only blocks in the "dragonminez" namespace whose path contains "namek".
		return id != null && "dragonminez".equals(id.m_135827_()) && id.m_135815_().contains("namek");
	}

	/** The three spots around a place: -1, 0, +1 along its axis at foot height. */
	static Vec3 spot(Place place, int index) {
		Direction along = place.axis() == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
		// Bottom centre of the block. For example, middle (10, 70, -5) on axis Z with index 1
		// gives (10.5, 70, -3.5).
		return Vec3.m_82539_(place.middle().m_5484_(along, index));
	}

	// --- self-test ---

	public static List<String> selfTest() {
		List<String> out = new ArrayList<>();
		CompoundTag d = new CompoundTag();
		if (kept(d) != null) out.add("namek hideout: a world without a kept place has one");
		CompoundTag t = new CompoundTag();
		t.m_128405_("x", 10);
		t.m_128405_("y", 70);
		t.m_128405_("z", -5);
		t.m_128359_("axis", "z");
		t.m_128359_("kind", "niche");
		d.m_128365_(KEY, t);
		Place p = kept(d);
		if (p == null || !p.middle().equals(new BlockPos(10, 70, -5)) || p.axis() != Direction.Axis.Z
				|| !"niche".equals(p.kind())
				|| !spot(p, 1).equals(new Vec3(10.5, 70, -3.5))
				|| !spot(p, -1).equals(new Vec3(10.5, 70, -5.5))) {
			out.add("namek hideout: the kept place or its three spots are read wrong");
		}
		return out;
	}
}
