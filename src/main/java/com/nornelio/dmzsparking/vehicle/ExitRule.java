/*
 * Chooses where a living entity is set down when it leaves a vehicle. find walks the candidate
 * points in order and snaps each to a floor within one STEP. It then tests a box of the entity's
 * width, first at standing height and then at a crouched height; the first box without a fault
 * becomes the Spot with its pose. Refusals carry a message key as reason, and every result,
 * passing or not, is logged with a descriptive line. A dimension with the id dmzsparking:space
 * refuses all exits.
 */
package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class ExitRule {
	private ExitRule() {
	}

	static final double STEP = 0.6;

	static final float CROUCH = 0.8333334F;

	private static final ResourceLocation SPACE = ResourceLocation.fromNamespaceAndPath(
			"dmzsparking", "space");

	public record Spot(Vec3 feet, Pose pose, String name) {
	}

	public record Result(Spot spot, String reason, String line) {
	}

	public static Result find(ServerLevel level, LivingEntity who, List<Vec3> candidates,
			List<String> names) {
		if (SPACE.equals(level.m_46472_().m_135782_())) {
			return log(who, new Result(null, "message.dmzsparking.vehicle.exit_space", "in space"));
		}
		// Resetting the pose and refreshing dimensions makes the width and height below the
		// standing ones, not those of the pose the entity had while riding.
		if (who.m_20089_() != Pose.STANDING) {
			who.m_20124_(Pose.STANDING);
			who.m_6210_();
		}
		float width = who.m_20205_();
		float height = who.m_20206_();
		// The crouched height is rounded to one decimal: 1.8 × 0.8333334 ≈ 1.5000001 rounds to
		// 1.5, and 1.9 gives about 1.583, which rounds to 1.6.
		float crouched = Math.round(height * CROUCH * 10) / 10f;
		StringBuilder why = new StringBuilder();
		for (int k = 0; k < candidates.size(); k++) {
			Vec3 c = candidates.get(k);
			// Candidates without a matching name are labelled by index, such as #2.
			String name = k < names.size() ? names.get(k) : "#" + k;
			Double floor = floorNear(level, c);
			if (floor == null) {
				why.append(name).append(": no ground; ");
				continue;
			}
			Vec3 feet = new Vec3(c.f_82479_, floor, c.f_82481_);
			// first try standing, then crouched
			for (int p = 0; p < 2; p++) {
				float h = p == 0 ? height : crouched;
				AABB box = new AABB(feet.f_82479_ - width / 2, feet.f_82480_, feet.f_82481_ - width / 2,
						feet.f_82479_ + width / 2, feet.f_82480_ + h, feet.f_82481_ + width / 2);
				String fault = fault(level, who, box);
				if (fault == null) {
					String line = describe(level, name, feet, h) + " -> passes" + (p == 1 ? " crouched" : "");
					return log(who, new Result(new Spot(feet, p == 0 ? Pose.STANDING : Pose.CROUCHING,
							name), null, line));
				}
				// Only the crouched fault is recorded, so the final reason lists, per candidate,
				// why even the lower box failed.
				if (p == 1) {
					why.append(name).append(": ").append(fault).append("; ");
				}
			}
		}
		return log(who, new Result(null, "message.dmzsparking.vehicle.exit_blocked",
				"no candidate passes - " + why));
	}

	// Topmost solid surface below the candidate, accepted only within one step up or down.
	static Double floorNear(ServerLevel level, Vec3 c) {
		// Scans downward from floor(y + STEP) to one block below floor(y − STEP): for y = 64.0
		// that is blocks 64, 63 and 62. A range reaching past the world's vertical limits gives
		// null.
		int top = (int) Math.floor(c.f_82480_ + STEP);
		int bottom = (int) Math.floor(c.f_82480_ - STEP) - 1;
		if (bottom < level.m_141937_() || top >= level.m_151558_()) {
			return null;
		}
		for (int y = top; y >= bottom; y--) {
			BlockPos p = BlockPos.m_274561_(c.f_82479_, y, c.f_82481_);
			double h = level.m_45573_(p);
			// The first block from the top with a finite positive height decides. If its surface
			// lies more than STEP from the candidate, the result is null and no lower floor is
			// tried. A block of height 1 at y = 63 gives 64, which is accepted for a candidate at
			// 64.0.
			if (Double.isFinite(h) && h > 0) {
				double f = y + h;
				return (f <= c.f_82480_ + STEP + 1e-6 && f >= c.f_82480_ - STEP - 1e-6) ? f : null;
			}
		}
		return null;
	}

	static String fault(ServerLevel level, LivingEntity who, AABB box) {
		if (!level.m_6857_().m_61935_(box)) {
			return "outside the border";
		}
		if (!DismountHelper.m_38456_(level, who, box)) {
			return "no room";
		}
		// The range starts one block below the feet, so a hazard under the floor counts. The top
		// corner is pulled in by 1e-6 so a box ending exactly on a block edge does not take in the
		// next block; a 0.6 wide box centred at x = 10.5 spans 10.2 to 10.8 and covers only column
		// 10.
		BlockPos lo = BlockPos.m_274561_(box.f_82288_, box.f_82289_ - 1, box.f_82290_);
		BlockPos hi = BlockPos.m_274561_(box.f_82291_ - 1e-6, box.f_82292_ - 1e-6, box.f_82293_ - 1e-6);
		for (BlockPos p : BlockPos.m_121940_(lo, hi)) {
			BlockState s = level.m_8055_(p);
			// Any block whose fluid state is not empty also counts as a hazard.
			if (hazard(s) || !level.m_6425_(p).m_76178_()) {
				return "hazard " + s.m_60734_().m_49954_().getString().toLowerCase(Locale.ROOT);
			}
		}
		return null;
	}

	/**
	 * Hazards are one block tag and a fixed list of blocks, plus campfires only while their lit
	 * property is true.
	 */
	static boolean hazard(BlockState s) {
		return s.m_204336_(BlockTags.f_13076_) || s.m_60713_(Blocks.f_49991_)
				|| s.m_60713_(Blocks.f_50450_) || s.m_60713_(Blocks.f_50128_)
				|| s.m_60713_(Blocks.f_152499_) || s.m_60713_(Blocks.f_50685_)
				|| s.m_60713_(Blocks.f_50070_)
				|| (s.m_60734_() instanceof CampfireBlock && s.m_61143_(CampfireBlock.f_51227_));
	}

	private static String describe(ServerLevel level, String name, Vec3 feet, float h) {
		// The 0.01 lifts keep each position inside the intended block when the feet or head sit
		// exactly on a block boundary.
		BlockPos at = BlockPos.m_274561_(feet.f_82479_, feet.f_82480_ + 0.01, feet.f_82481_);
		return String.format(Locale.ROOT, "%s at %.2f %.2f %.2f: under %s, feet %s, head %s",
				name, feet.f_82479_, feet.f_82480_, feet.f_82481_, id(level.m_8055_(at.m_7495_())),
				id(level.m_8055_(at)),
				id(level.m_8055_(BlockPos.m_274561_(feet.f_82479_, feet.f_82480_ + h + 0.01, feet.f_82481_))));
	}

	private static String id(BlockState s) {
		return ForgeRegistries.BLOCKS.getKey(s.m_60734_()).m_135815_();
	}

	private static Result log(LivingEntity who, Result r) {
		DMZSparking.LOGGER.info("[Vehicle] exit R-2 for {}: {}", who.m_7755_().getString(), r.line());
		return r;
	}

	/**
	 * Self-test of the hazard rule and the crouch rounding; each failing group adds one sentence.
	 */
	static List<String> check() {
		List<String> wrong = new ArrayList<>();
		if (!hazard(Blocks.f_49991_.m_49966_()) || !hazard(Blocks.f_50083_.m_49966_())
				|| !hazard(Blocks.f_50450_.m_49966_()) || !hazard(Blocks.f_50128_.m_49966_())
				|| !hazard(Blocks.f_152499_.m_49966_())) {
			wrong.add("a hazard block passes");
		}
		if (hazard(Blocks.f_50069_.m_49966_()) || hazard(Blocks.f_50440_.m_49966_())) {
			wrong.add("plain ground counts as hazard");
		}
		if (hazard(Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, false))
				|| !hazard(Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, true))) {
			wrong.add("a campfire's hazard does not follow its flame");
		}
		if (Math.abs(Math.round(1.9f * CROUCH * 10) / 10f - 1.6f) > 1e-6) {
			wrong.add("DragonMineZ' crouched 1.9 is not 1.6");
		}
		return wrong;
	}
}
