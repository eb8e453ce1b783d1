/*
 * Picks and vets landing sites for a ship on a player's aim. candidates spreads trial points in
 * rings spaced by step, and probe judges each one: top finds the ground height, boxBlocked scans
 * the ship's box, and refuse turns the gathered facts into the first refusal or null. chunks lists
 * the chunks a site covers, widened on the Beerus planet by readyReach, and groundReady reports
 * whether the planet's ground there is ready. check runs refuse, candidates and step against fixed
 * cases and returns a message for each one that fails.
 */
package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.DestroyerPlanetBuilder;
import com.nornelio.dmzsparking.divine.LandingRule;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.Tags;
import net.minecraftforge.registries.ForgeRegistries;

public final class VehicleLanding {
   static final int RINGS = 6;
   static final int BUDGET = 24;
   static final long LOAD_WAIT = 1200L;
   static final int UNDER_DOME = 127;

   private VehicleLanding() {
   }

   /**
    * Spacing between candidate spots is twice the ship's radius plus 4, never under 16: radius 4
    * gives ceil(8)+4 = 12, raised to 16, while radius 40 gives 84. A missing spec counts as radius
    * 4.
    */
   static int step(VehicleKind kind) {
      VehicleSpec spec = VehicleSpec.of(kind);
      double r = spec == null ? 4.0 : spec.radius();
      return Math.max(16, (int)Math.ceil(2.0 * r) + 4);
   }

   // Landing spots in rings around the aim, spaced by the ship's step.
   static List<int[]> candidates(int aimX, int aimZ, int step) {
      // Ring 0 comes first, so the aim itself is always the first candidate; check expects 1 + 8 +
      // 16 + … + 48 = 169 spots over rings 0 to 6, with the second at exactly one step from the
      // aim.
      List<int[]> out = new ArrayList();

      for(int ring = 0; ring <= 6; ++ring) {
         for(int[] d : LandingRule.ring(ring)) {
            out.add(new int[]{aimX + d[0] * step, aimZ + d[1] * step});
         }
      }

      return out;
   }

   static boolean skipUnloaded(String dimension, int x, int z) {
      return VehicleAreas.keepOff(dimension, x, z);
   }

   static Set<ChunkPos> chunks(String dimension, VehicleKind kind, BlockPos anchor, Direction facing) {
      Set<ChunkPos> out = chunks(kind, anchor, facing);
      // The set from the box-based overload is copied into a new LinkedHashSet before adding, so
      // that set is not changed and its order stays ahead of the added chunks. The square spans
      // the anchor ± readyReach in blocks, shifted to chunk coordinates; the shift binds after the
      // subtraction, so anchor x 100 with reach 6 covers chunks 94>>4 = 5 through 106>>4 = 6.
      if ("dmzsparking:beerus_planet".equals(dimension)) {
         out = new LinkedHashSet(out);
         int b = readyReach(kind);

         for(int cx = anchor.m_123341_() - b >> 4; cx <= anchor.m_123341_() + b >> 4; ++cx) {
            for(int cz = anchor.m_123343_() - b >> 4; cz <= anchor.m_123343_() + b >> 4; ++cz) {
               out.add(new ChunkPos(cx, cz));
            }
         }
      }

      return out;
   }

   /**
    * Margin kept around the anchor: radius rounded up plus 2, so a missing spec (radius 4) gives
    * 6.
    */
   private static int readyReach(VehicleKind kind) {
      VehicleSpec spec = VehicleSpec.of(kind);
      double r = spec == null ? 4.0 : spec.radius();
      return (int)Math.ceil(r) + 2;
   }

   // null while the planet's map is missing.
   @Nullable
   static Boolean groundReady(ServerLevel level, VehicleKind kind, int x, int z) {
      // Off the planet, ground is always treated as ready; on it, readiness is checked at y 64
      // around the column with the same margin chunks uses.
      if (!DestroyerPlanetBuilder.isPlanet(level)) {
         return true;
      } else if (DestroyerPlanetBuilder.mapMissing(level)) {
         return null;
      } else {
         BlockPos anchor = new BlockPos(x, 64, z);
         int margin = readyReach(kind);
         return DestroyerPlanetBuilder.readyAround(level, anchor, margin);
      }
   }

   static int top(ServerLevel level, int x, int z) {
      if (!DestroyerPlanetBuilder.isPlanet(level)) {
         // Elsewhere the heightmap height that ignores leaves is used as is.
         return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
      } else {
         // On the planet, scan down from under the dome, passing glass and leaves.
         BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, Math.min(UNDER_DOME, level.m_151558_() - 1), z);

         // The first block that is not glass or tagged and is either solid or holds a fluid ends
         // the scan, and the spot just above it is returned; a column with none falls back to the
         // world's lowest height.
         while(p.m_123342_() >= level.m_141937_()) {
            BlockState above = level.m_8055_(p);
            boolean glass = above.m_60734_() instanceof AbstractGlassBlock || above.m_204336_(Tags.Blocks.GLASS);
            if (!glass && !above.m_204336_(BlockTags.f_13035_) && (above.m_280555_() || !above.m_60819_().m_76178_())) {
               return p.m_123342_() + 1;
            }

            p.m_122173_(Direction.DOWN);
         }

         return level.m_141937_();
      }
   }

   static Set<ChunkPos> chunks(VehicleKind kind, BlockPos anchor, Direction facing) {
      // Anchor-carried ships take their chunks from VehicleCells; the rest use the world box of
      // the spec's extent turned by facing, or a single block when the spec is missing.
      if (kind.carrier() == VehicleKind.Carrier.ANCHOR) {
         return VehicleCells.of(kind).chunks(anchor, facing);
      } else {
         VehicleSpec spec = VehicleSpec.of(kind);
         AABB box = spec == null ? new AABB(anchor) : VehicleSpec.toWorld(anchor, facing, spec.extent());
         Set<ChunkPos> out = new LinkedHashSet();
         // Each box edge is floored, then shifted to chunk coordinates, so a box from x -3.5 to
         // 12.2 covers chunks -4>>4 = -1 through 12>>4 = 0.
         int minX = (int)Math.floor(box.f_82288_) >> 4;

         for(int maxX = (int)Math.floor(box.f_82291_) >> 4; minX <= maxX; ++minX) {
            int minZ = (int)Math.floor(box.f_82290_) >> 4;

            for(int maxZ = (int)Math.floor(box.f_82293_) >> 4; minZ <= maxZ; ++minZ) {
               out.add(new ChunkPos(minX, minZ));
            }
         }

         return out;
      }
   }

   // First reason the site is refused, or null when it is safe.
   @Nullable
   static String refuse(boolean inWorld, boolean groundSolid, boolean groundDry, boolean hazard, int supported, int sampled, @Nullable String boxBlocked, @Nullable String area, @Nullable String place) {
      // The order of checks fixes which reason is reported when several apply; a site that is both
      // wet and loose is reported as wet.
      if (!inWorld) {
         return "outside the world's height";
      } else if (!groundDry) {
         return "water or lava under the anchor";
      } else if (hazard) {
         return "the ground burns";
      } else if (!groundSolid) {
         return "no solid ground under the anchor";
      } else if (sampled > 0 && supported * 2 < sampled) {
         return "the ship would hang over a drop (" + supported + "/" + sampled + " columns with ground)";
      } else if (boxBlocked != null) {
         return "not free: " + boxBlocked;
      } else if (area != null) {
         return "not allowed: " + area;
      } else {
         // The placement message passes through unchanged, so a null there means the site is safe.
         return place != null ? place : null;
      }
   }

   static VehicleLanding.Probe probe(ServerLevel level, VehicleKind kind, int x, int z, Direction facing) {
      VehicleSpec spec = VehicleSpec.of(kind);
      if (spec == null) {
         return new VehicleLanding.Probe(new BlockPos(x, level.m_5736_(), z), "the ship's data is missing");
      } else {
         // topY starts at the centre column and is raised to the highest top under any corner of
         // the flat footprint, so the ship rests on the highest ground it covers.
         int topY = top(level, x, z);
         AABB flat = VehicleSpec.toWorld(new BlockPos(x, topY, z), facing, spec.extent());

         // Raise the anchor to the highest ground under the footprint's corners.
         for(BlockPos c : VehicleAreas.corners(flat)) {
            topY = Math.max(topY, top(level, c.m_123341_(), c.m_123343_()));
         }

         BlockPos anchor = new BlockPos(x, topY, z);
         AABB box = VehicleSpec.toWorld(anchor, facing, spec.extent());
         boolean inWorld = anchor.m_123342_() > level.m_141937_() && box.f_82292_ < (double)level.m_151558_();
         // under is taken from the centre column's own top, not the raised topY, so solid ground
         // fails when the anchor sits more than 3 blocks above the centre's ground.
         BlockPos under = new BlockPos(x, top(level, x, z) - 1, z);
         BlockState below = level.m_8055_(under);
         BlockState feet = level.m_8055_(anchor);
         BlockState head = level.m_8055_(anchor.m_6630_(2));
         boolean dry = below.m_60819_().m_76178_() && feet.m_60819_().m_76178_();
         boolean hazard = below.m_204336_(BlockTags.f_13076_) || below.m_60713_(Blocks.f_50450_) || below.m_60713_(Blocks.f_50683_) || below.m_60713_(Blocks.f_50684_);
         boolean solid = anchor.m_123342_() - under.m_123342_() <= 3 && below.m_60783_(level, under, Direction.UP);
         int sampled = 0;
         int supported = 0;

         // A corner counts as supported if dry, non-air ground lies within 3 blocks below the anchor.
         for(BlockPos c : VehicleAreas.corners(box)) {
            ++sampled;

            for(int d = 1; d <= 3; ++d) {
               BlockState s = level.m_8055_(new BlockPos(c.m_123341_(), anchor.m_123342_() - d, c.m_123343_()));
               if (!s.m_60795_() && s.m_60819_().m_76178_()) {
                  ++supported;
                  break;
               }
            }
         }

         // The box scan is skipped outside the world, and placement is only checked once the box
         // is free and the area allows the ship, so refuse sees null for those steps.
         String blocked = inWorld ? boxBlocked(level, anchor, box) : null;
         String area = VehicleAreas.refusal(level, kind, anchor, facing);
         String place = inWorld && blocked == null && area == null ? VehiclePlacement.check(level, kind, anchor, facing) : null;
         String why = refuse(inWorld, solid, dry, hazard, supported, sampled, blocked, area, place);
         DMZSparking.LOGGER.info("[Vehicle] landing site for {} in {}: anchor {}, ground below {}, at the foot {}, over the head {}, target y {}, ground {}/{} columns, verdict: {}.", kind.id(), level.m_46472_().m_135782_(), anchor.m_123344_(), id(below), id(feet), id(head), topY, supported, sampled, why == null ? "safe" : why);
         return new VehicleLanding.Probe(anchor, why);
      }
   }

   // Replaceable plants in the two lowest layers do not block the box.
   @Nullable
   static String boxBlocked(ServerLevel level, BlockPos anchor, AABB box) {
      BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
      int minX = (int)Math.floor(box.f_82288_);
      int maxX = (int)Math.floor(box.f_82291_);
      int minZ = (int)Math.floor(box.f_82290_);
      int maxZ = (int)Math.floor(box.f_82293_);
      int maxY = (int)Math.floor(box.f_82292_);

      // The scan runs from the anchor's height up to the box's floored top, every bound inclusive,
      // and stops at the first block that is not air and not a plant, reporting its registry id
      // and position.
      for(int y = anchor.m_123342_(); y <= maxY; ++y) {
         for(int x = minX; x <= maxX; ++x) {
            for(int z = minZ; z <= maxZ; ++z) {
               p.m_122178_(x, y, z);
               BlockState s = level.m_8055_(p);
               // A plant counts only when it is replaceable and holds no fluid, and only at the
               // anchor's height or one above it.
               boolean plant = y <= anchor.m_123342_() + 1 && s.m_247087_() && s.m_60819_().m_76178_();
               if (!s.m_60795_() && !plant) {
                  return id(s) + " at " + p.m_123344_();
               }
            }
         }
      }

      return null;
   }

   private static String id(BlockState s) {
      return ForgeRegistries.BLOCKS.getKey(s.m_60734_()).toString();
   }

   /**
    * Runs fixed cases through refuse, candidates and step; an empty list means every case passed.
    */
   static List<String> check() {
      List<String> wrong = new ArrayList();
      if (refuse(true, true, true, false, 9, 9, null, null, null) != null) {
         wrong.add("a dry, solid, free, allowed landing site is refused");
      }

      if (refuse(true, true, false, false, 9, 9, null, null, null) == null || refuse(true, true, true, true, 9, 9, null, null, null) == null || refuse(true, false, true, false, 9, 9, null, null, null) == null || refuse(false, true, true, false, 9, 9, null, null, null) == null) {
         wrong.add("a ship lands over water, on burning or loose ground, or outside the world");
      }

      if (refuse(true, true, true, false, 4, 9, null, null, null) == null || refuse(true, true, true, false, 5, 9, null, null, null) != null) {
         wrong.add("the footprint rule does not draw the line at half the columns");
      }

      if (refuse(true, true, true, false, 9, 9, "minecraft:oak_leaves at 1, 2, 3", null, null) == null || refuse(true, true, true, false, 9, 9, null, "message.dmzsparking.vehicle.place_protected", null) == null || refuse(true, true, true, false, 9, 9, null, null, "2 cell(s) are taken") == null) {
         wrong.add("a ship lands into a tree, on protected ground or onto taken cells");
      }

      List<int[]> c = candidates(100, -50, 32);
      int expected = 0;

      for(int r = 0; r <= 6; ++r) {
         expected += r == 0 ? 1 : 8 * r;
      }

      if (c.size() != expected || c.get(0)[0] != 100 || c.get(0)[1] != -50 || Math.abs(c.get(1)[0] - 100) + Math.abs(c.get(1)[1] + 50) != 32) {
         wrong.add("the landing candidates do not start at the aim and step by the ship's spacing");
      }

      if (step(VehicleKind.CC_NAMEK) < 16 || step(VehicleKind.FRIEZA_DBZ) < 80) {
         wrong.add("landing candidates are closer than one ship's width");
      }

      return wrong;
   }

   /**
    * refusal is null when the site passed every check in refuse.
    */
   static record Probe(BlockPos anchor, @Nullable String refusal) {
   }
}
