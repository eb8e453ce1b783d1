package com.nornelio.dmzsparking.origin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.vegeta.SliceCells;
import com.nornelio.dmzsparking.vegeta.VegetaGround;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** The prologue's training ground: where it lies, the rule a ground must satisfy, its preparation
 *  in the world, and the flight mark the flight ends on. */
final class ClearanceGround {

   private ClearanceGround() {}

   static final BlockPos CENTRE = new BlockPos(-370, 79, 252);
   static final int RADIUS = 20;
   static final int AIR = 30;
   static final double QUIET = 64;

   static final Vec3 INSTRUCTOR_AT = new Vec3(-369.5, 79, 244.5);
   static final float INSTRUCTOR_YAW = 0f;
   static final BlockPos ANCHOR = new BlockPos(-370, 79, 247);
   static final BlockPos SPAR_AT = new BlockPos(-370, 79, 254);

   static final Vec3 TARGET_AT = new Vec3(-369.5, 79, 262.5);
   static final BlockPos PILLAR = new BlockPos(-352, 79, 252);
   static final int PILLAR_HEIGHT = 7;

   /** The flight ends on the 3 x 3 around this block. */
   static final BlockPos FLIGHT_MARK = new BlockPos(-369, 86, 161);
   /** The record key holding a found flight mark as x, y, z. */
   static final String MARK_KEY = "flugmarke";

   /**
    * The search ring runs from 30 to 130 blocks out from CENTRE. Tops must rise 8 to 45 blocks
    * above it, that is y 87 to 124.
    */
   static final int MARK_NEAR = 30;
   static final int MARK_FAR = 130;
   static final int MARK_RISE_MIN = 8;
   static final int MARK_RISE_MAX = 45;
   /** Half-angle in degrees of the sector towards the village in which the mark is searched. */
   static final double MARK_SECTOR = 70.0;

   /**
    * Keys are the dimension id plus the mark position, so each mark is logged once per dimension.
    */
   private static final Set<String> MARK_REPORTED = ConcurrentHashMap.newKeySet();
   /** Within this radius bushes are cleared from the ground. */
   static final int CLEAR_RADIUS = 14;
   private static final Set<String> PREPARED = ConcurrentHashMap.newKeySet();

   /** What the rule needs, per column. Answered by Vegeta's jar in production, by whatever a
    *  check hands it. */
   interface Land {
      int standing(int x, int z);
      double weight(int x, int z);
      /** 3 marks the crags' ground. */
      int hint(int x, int z);
      /** True if a rock cell stands at x y z. */
      boolean rock(int x, int y, int z);
      /** True if a slice lies in the column anywhere from y0 to y1. */
      boolean slice(int x, int y0, int y1, int z);
   }

   /** Vegeta's shipped documents answer the rule. Null if Vegeta's ground is not available. */
   static Land jarLand() {
      VegetaGround g = VegetaGround.get();
      if (g == null) return null;
      return new Land() {
         public int standing(int x, int z) { return g.standing(x, z); }
         public double weight(int x, int z) { return g.weight(x, z); }
         public int hint(int x, int z) { return g.hint(x, z); }
         public boolean rock(int x, int y, int z) { return g.rock(x, y, z); }
         public boolean slice(int x, int y0, int y1, int z) { return SliceCells.anyIn(x, x, y0, y1, z, z); }
      };
   }

   static boolean onFlightMark(double x, double y, double z) {
      return onFlightMark(FLIGHT_MARK, x, y, z);
   }

   /** True if the position stands on the mark's 3 x 3, between just under and just over its height. */
   static boolean onFlightMark(BlockPos mark, double x, double y, double z) {
      // The 3 x 3 test floors x and z, so with the mark at fx, fx + 1.9 floors to fx + 1 and
      // counts, while fx + 2.1 floors to fx + 2 and does not. The y test keeps heights just above
      // mark y - 0.6 up to just below mark y + 1.6, so fy + 1 counts and fy + 2 and fy - 1 do not.
      return Math.abs(Math.floor(x) - mark.m_123341_()) <= 1 && Math.abs(Math.floor(z) - mark.m_123343_()) <= 1
            && y > mark.m_123342_() - 0.6 && y < mark.m_123342_() + 1.6;
   }

   /** The mark stored in the record, or the default mark. */
   static BlockPos markOf(CompoundTag record) {
      // No record, or anything but three ints under MARK_KEY, falls back to FLIGHT_MARK.
      int[] m = record == null ? null : record.m_128465_(MARK_KEY);
      return m != null && m.length == 3 ? new BlockPos(m[0], m[1], m[2]) : FLIGHT_MARK;
   }

   /** True if the column lies within the search range and inside the sector facing the village. */
   static boolean towardsVillage(int x, int z, BlockPos village) {
      double dx = x - CENTRE.m_123341_(), dz = z - CENTRE.m_123343_();
      double d = Math.sqrt(dx * dx + dz * dz);
      if (d < MARK_NEAR || d > MARK_FAR) return false;
      double vx = village.m_123341_() - CENTRE.m_123341_(), vz = village.m_123343_() - CENTRE.m_123343_();
      // The cosine of the angle between the column and the village, both seen from CENTRE.
      // MARK_SECTOR 70 gives a threshold of about 0.342. d is never 0 here, but a village straight
      // above CENTRE makes the division NaN and refuses every column.
      double cos = (dx * vx + dz * vz) / (d * Math.sqrt(vx * vx + vz * vz));
      return cos >= Math.cos(Math.toRadians(MARK_SECTOR));
   }

   /** Height prevails; distance decides between equals. */
   static double markScore(int rise, double distance) {
      // One block of rise outweighs 20 blocks of distance: rise 20 at 100 scores 40 - 10 = 30,
      // which beats rise 10 at 40 with 20 - 4 = 16.
      return rise * 2.0 - distance / 10.0;
   }

   /** The best standable, level 3 x 3 top towards the village, or null if none is found. */
   static BlockPos findFlightMark(ServerLevel level, BlockPos village) {
      BlockPos best = null;
      double bestScore = Double.NEGATIVE_INFINITY;
      // This scans a square 261 columns wide (68,121 columns). The cheap sector test runs before
      // any world lookup.
      for (int x = CENTRE.m_123341_() - MARK_FAR; x <= CENTRE.m_123341_() + MARK_FAR; x++) {
         for (int z = CENTRE.m_123343_() - MARK_FAR; z <= CENTRE.m_123343_() + MARK_FAR; z++) {
            if (!towardsVillage(x, z, village)) continue;
            BlockPos top = topAt(level, x, z);
            if (top == null) continue;
            int rise = top.m_123342_() - CENTRE.m_123342_();
            if (rise < MARK_RISE_MIN || rise > MARK_RISE_MAX) continue;
            boolean level3 = true;
            // Stops at the first neighbour that is missing or stands at another height. Only a
            // fully level 3 x 3 top can win.
            for (int dx = -1; dx <= 1 && level3; dx++) for (int dz = -1; dz <= 1 && level3; dz++) {
               BlockPos n = dx == 0 && dz == 0 ? top : topAt(level, x + dx, z + dz);
               level3 = n != null && n.m_123342_() == top.m_123342_();
            }
            // The score is computed for every top but kept only when the top is level.
            double score = markScore(rise, Math.sqrt(top.m_123331_(CENTRE)));
            if (level3 && score > bestScore) {
               best = top;
               bestScore = score;
            }
         }
      }
      return best;
   }

   /** The feet position on the column's top if it is loaded, solid and dry underfoot, not leaves,
    *  and has three free blocks above; otherwise null. */
   private static BlockPos topAt(ServerLevel level, int x, int z) {
      // Columns in chunks that are not loaded are skipped rather than loaded. The arithmetic shift
      // floors negative coordinates, so -370 >> 4 is -24, not -23.
      if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) return null;
      int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
      BlockPos feet = new BlockPos(x, y, z);
      BlockState under = level.m_8055_(feet.m_7495_());
      // Refuses leaves, logs, any fluid underfoot and a block with no collision shape beneath the
      // feet.
      if (under.m_204336_(BlockTags.f_13035_) || under.m_204336_(BlockTags.f_13106_) || !under.m_60819_().m_76178_()
            || under.m_60812_(level, feet.m_7495_()).m_83281_()) return null;
      // Feet, feet + 1 and feet + 2 must all have an empty collision shape.
      for (int up = 0; up < 3; up++) {
         if (!level.m_8055_(feet.m_6630_(up)).m_60812_(level, feet.m_6630_(up)).m_83281_()) return null;
      }
      return feet;
   }

   /** Empty if the flight mark serves, otherwise why not. */
   static String markVerdict(Land land) {
      for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
         int x = FLIGHT_MARK.m_123341_() + dx, z = FLIGHT_MARK.m_123343_() + dz;
         int y = FLIGHT_MARK.m_123342_();
         String at = " at " + x + " " + z;
         if (land.weight(x, z) < 1) return "the valley does not hold the mark alone" + at;
         if (land.standing(x, z) != y) return "the mark is not level (" + land.standing(x, z) + " against " + y + ")" + at;
         // Slices are searched from the block under the mark up to 20 above it.
         if (land.rock(x, y, z) || land.rock(x, y + 1, z) || land.slice(x, y - 1, y + 20, z)) return "rock or a slice on the mark" + at;
      }
      // With FLIGHT_MARK at y 86 and CENTRE at 79, a mark column standing at 86 rises 7 and passes
      // the minimum of 4.
      return land.standing(FLIGHT_MARK.m_123341_(), FLIGHT_MARK.m_123343_()) - CENTRE.m_123342_() < 4
            ? "the mark is no height to fly to" : "";
   }

   /** Empty if the ground serves, otherwise why not: every column in the radius must belong to the
    *  valley alone, be the crags' ground, stand level with the middle, carry no rock in the air
    *  above it and no slice, and no resident's place may lie nearer than QUIET. */
   static String verdict(Land land, List<int[]> residentSpots) {
      int h0 = land.standing(CENTRE.m_123341_(), CENTRE.m_123343_());
      if (h0 != CENTRE.m_123342_()) return "the middle stands at " + h0 + ", not " + CENTRE.m_123342_();
      for (int dx = -RADIUS; dx <= RADIUS; dx++) for (int dz = -RADIUS; dz <= RADIUS; dz++) {
         // Only columns within the circle count, dx² + dz² <= 400. The first failing column ends
         // the check with its reason.
         if (dx * dx + dz * dz > RADIUS * RADIUS) continue;
         int x = CENTRE.m_123341_() + dx, z = CENTRE.m_123343_() + dz;
         int h = land.standing(x, z);
         String at = " at " + x + " " + z;
         if (land.weight(x, z) < 1) return "the valley does not hold the ground alone" + at;
         if (land.hint(x, z) != 3) return "not the crags' ground (a forest or another biome may grow)" + at;
         // One block of difference either way from the middle is tolerated.
         if (Math.abs(h - h0) > 1) return "not level (" + h + " against " + h0 + ")" + at;
         // Rock is searched from the standing height up to AIR blocks above it, both ends
         // included.
         for (int y = h; y <= h + AIR; y++) if (land.rock(x, y, z)) return "rock over the ground" + at + " " + y;
         if (land.slice(x, h - 1, h + AIR, z)) return "a slice (road or building) on the ground" + at;
      }
      for (int[] s : residentSpots) {
         double dx = s[0] - CENTRE.m_123341_(), dz = s[2] - CENTRE.m_123343_();
         // Distance is horizontal only, so a place's y never matters. The text repeats QUIET's 64.
         if (dx * dx + dz * dz < QUIET * QUIET) return "a resident's place at " + s[0] + " " + s[1] + " " + s[2] + " is nearer than 64";
      }
      return "";
   }

   /** The residents' places from Vegeta's shipped living data: every array of three numbers in it. */
   static List<int[]> residentSpots() {
      List<int[]> out = new ArrayList<>();
      try (InputStream in = ClearanceGround.class.getResourceAsStream(
            "/data/dmzsparking/living/dmzsparking/vegeta.json")) {
         // A missing resource returns an empty list without a warning. check() reports that as no
         // places read.
         if (in != null) collect(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)), out);
      } catch (RuntimeException | java.io.IOException unreadable) {
         DMZSparking.LOGGER.warn("[Prologue] Vegeta's living data does not read for the ground's check: {}", unreadable.toString());
      }
      return out;
   }
   private static void collect(JsonElement e, List<int[]> out) {
      if (e.isJsonObject()) {
         e.getAsJsonObject().entrySet().forEach(en -> collect(en.getValue(), out));
      } else if (e.isJsonArray()) {
         JsonArray a = e.getAsJsonArray();
         // Any array of exactly three numbers anywhere in the document counts, and the numbers are
         // read with getAsInt. Any other array is searched inside. Strings and other primitives
         // are ignored.
         if (a.size() == 3 && a.get(0).isJsonPrimitive() && a.get(0).getAsJsonPrimitive().isNumber()
               && a.get(1).isJsonPrimitive() && a.get(1).getAsJsonPrimitive().isNumber()
               && a.get(2).isJsonPrimitive() && a.get(2).getAsJsonPrimitive().isNumber()) out.add(new int[]{a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()});
         else a.forEach(x -> collect(x, out));
      }
   }

   /** The nearest resident's place, for the check's report. */
   static double nearestResident(List<int[]> spots) {
      // An empty list gives Double.MAX_VALUE.
      double best = Double.MAX_VALUE;
      for (int[] s : spots) best = Math.min(best, Math.sqrt(Math.pow(s[0] - CENTRE.m_123341_(), 2) + Math.pow(s[2] - CENTRE.m_123343_(), 2)));
      return best;
   }

   /** Prepares the ground once all its chunks are loaded: surveys it on the first visit per
    *  dimension and takes the pillar away on every visit. False while chunks are missing. */
   static boolean prepare(ServerLevel level) {
      int r = RADIUS; // every chunk under the circle's bounding square must be loaded
      // For RADIUS 20 this covers chunks x -25..-22 and z 14..17, 16 chunks in all.
      for (int cx = (CENTRE.m_123341_() - r) >> 4; cx <= (CENTRE.m_123341_() + r) >> 4; cx++) {
         for (int cz = (CENTRE.m_123343_() - r) >> 4; cz <= (CENTRE.m_123343_() + r) >> 4; cz++) {
            if (level.m_7726_().m_7131_(cx, cz) == null) return false;
         }
      }
      // The key is the dimension's id, so the survey runs once per dimension for as long as the
      // set lives. Concurrent callers cannot both add it.
      if (PREPARED.add(level.m_46472_().m_135782_().toString())) survey(level);
      // Runs on every successful call. When nothing is left it changes nothing and logs nothing.
      retirePillar(level);
   return true; }

   private static void survey(ServerLevel level) {
      int blocked = 0, cleared = 0, lowest = Integer.MAX_VALUE, highest = Integer.MIN_VALUE;
      String first = "-";
      BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
      for (int dx = -RADIUS; dx <= RADIUS; dx++) for (int dz = -RADIUS; dz <= RADIUS; dz++) {
         if (dx * dx + dz * dz > RADIUS * RADIUS) continue;
         int x = CENTRE.m_123341_() + dx, z = CENTRE.m_123343_() + dz;
         int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
         lowest = Math.min(lowest, top);
         highest = Math.max(highest, top);
         boolean inCircle = dx * dx + dz * dz <= CLEAR_RADIUS * CLEAR_RADIUS;
         // Looks at y 78 to 83. Clearing starts at 79, so the block under the ground's feet is
         // never removed.
         for (int y = CENTRE.m_123342_() - 1; y <= CENTRE.m_123342_() + 4; y++) {
            BlockState s = level.m_8055_(p.m_122178_(x, y, z));
            boolean leaves = s.m_204336_(BlockTags.f_13035_) || s.m_204336_(BlockTags.f_13106_);
            if (inCircle && leaves && y >= CENTRE.m_123342_()) {
               // Flag 3 updates neighbours and sends the change to clients.
               level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
               cleared++;
            } else if (y >= CENTRE.m_123342_() && y <= CENTRE.m_123342_() + 1
                  && !s.m_60812_(level, p).m_83281_() && !isPillar(x, y, z)) {
               blocked++;
               if ("-".equals(first)) first = x + " " + y + " " + z + " "
                     + ForgeRegistries.BLOCKS.getKey(s.m_60734_()).m_135815_();
            }
         }
      }
      BlockState under = level.m_8055_(CENTRE.m_7495_());
      DMZSparking.LOGGER.info("[Prologue] training ground at {} | below={} feet={} head={} | ground heights {}..{} | {} bush block(s) cleared in r {} | {} blocking cell(s) at feet/head outside it (first {}) | rule -> {}",
            CENTRE.m_123344_(), ForgeRegistries.BLOCKS.getKey(under.m_60734_()).m_135815_(),
            ForgeRegistries.BLOCKS.getKey(level.m_8055_(CENTRE).m_60734_()).m_135815_(),
            ForgeRegistries.BLOCKS.getKey(level.m_8055_(CENTRE.m_7494_()).m_60734_()).m_135815_(),
            lowest, highest, cleared, CLEAR_RADIUS, blocked, first,
            blocked == 0 && highest - lowest <= 2 ? "free" : "usable, see the cells named");
   }

   private static boolean isPillar(int x, int y, int z) {
      return Math.abs(x - PILLAR.m_123341_()) <= 1 && Math.abs(z - PILLAR.m_123343_()) <= 1
            && y >= PILLAR.m_123342_() && y < PILLAR.m_123342_() + PILLAR_HEIGHT;
   }

   /** Logs once per dimension and mark, when its chunk is loaded, what stands on the flight mark
    *  and whether it can be stood on. */
   static void reportFlightMark(ServerLevel level, BlockPos mark) {
      String key = level.m_46472_().m_135782_() + " " + mark.m_123344_();
      // The key is added only once the position passes the check, so calls made before that are
      // retried later.
      if (MARK_REPORTED.contains(key) || !level.m_46805_(mark)) return;
      MARK_REPORTED.add(key);
      BlockState below = level.m_8055_(mark.m_7495_());
      BlockState feet = level.m_8055_(mark);
      BlockState head = level.m_8055_(mark.m_7494_());
      boolean stands = !below.m_60812_(level, mark.m_7495_()).m_83281_()
            && feet.m_60812_(level, mark).m_83281_()
            && head.m_60812_(level, mark.m_7494_()).m_83281_();
      DMZSparking.LOGGER.info("[Prologue] flight mark {} | below={} feet={} head={} | target Y {} | heightmap {} | rule onFlightMark(centre) -> {} | standable {}",
            mark.m_123344_(), name(below), name(feet), name(head), mark.m_123342_(),
            level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, mark.m_123341_(), mark.m_123343_()),
            onFlightMark(mark, mark.m_123341_() + 0.5, mark.m_123342_(), mark.m_123343_() + 0.5), stands);
   }

   private static String name(BlockState s) {
      return ForgeRegistries.BLOCKS.getKey(s.m_60734_()).m_135815_();
   }

   /** Takes the pillar away block by block, wherever one of its blocks still stands. */
   private static void retirePillar(ServerLevel level) {
      BlockState body = Blocks.f_50735_.m_49966_(), cap = Blocks.f_50074_.m_49966_();
      BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
      int set = 0;
      for (int dy = 0; dy < PILLAR_HEIGHT; dy++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
         BlockState want = dy == PILLAR_HEIGHT - 1 ? cap : body;
         // Only a cell whose state equals the expected body or cap exactly is removed. Anything
         // else standing there is left.
         if (!level.m_8055_(p.m_122178_(PILLAR.m_123341_() + dx, PILLAR.m_123342_() + dy, PILLAR.m_123343_() + dz)).equals(want)) continue;
         level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
         set++;
      }
      if (set > 0) DMZSparking.LOGGER.info("[Prologue] the pillar of 519c434b at {} taken away ({} block(s)).", PILLAR.m_123344_(), set);
   }

   /** Self-checks of the rules against made-up land, then of the shipped valley; returns what is wrong. */
   static List<String> check() {
      List<String> wrong = new ArrayList<>();
      Land flat = new Land() {
         public int standing(int x, int z) { return 79; }
         public double weight(int x, int z) { return 1; }
         public int hint(int x, int z) { return 3; }
         public boolean rock(int x, int y, int z) { return false; }
         public boolean slice(int x, int y0, int y1, int z) { return false; }
      };
      // The resident at -360, 260 is about 12.8 blocks from CENTRE, well under 64, so it must be
      // refused.
      if (!verdict(flat, List.of()).isEmpty()
            || verdict(flat, List.of(new int[]{-360, 79, 260})).isEmpty())
         wrong.add("the ground rule refuses a free, level ground, or lets a resident's place in the ground through");

      Land road = new Land() {
         public int standing(int x, int z) { return 79; }
         public double weight(int x, int z) { return 1; }
         public int hint(int x, int z) { return 3; }
         // Rock at y 100 lies within 79..109, the air over the column at -360, 252, which is 10
         // blocks from the middle.
         public boolean rock(int x, int y, int z) { return x == -360 && z == 252 && y == 100; }
         public boolean slice(int x, int y0, int y1, int z) { return false; }
      };
      if (verdict(road, List.of()).isEmpty()) wrong.add("the ground rule lets rock within the flight's air through");

      int fx = FLIGHT_MARK.m_123341_(), fy = FLIGHT_MARK.m_123342_(), fz = FLIGHT_MARK.m_123343_();
      if (!onFlightMark(fx + 1.9, fy, fz - 0.8) || onFlightMark(fx + 2.1, fy, fz + 0.5)
            || onFlightMark(fx + 0.5, fy - 1, fz + 0.5) || onFlightMark(fx + 0.5, fy + 2, fz + 0.5)
            || !onFlightMark(fx + 0.5, fy + 1, fz + 0.5))
         wrong.add("a landing on the mark's 3 x 3 is not told from beside it, under it or over it");

      BlockPos village = new BlockPos(-550, 82, 486);
      // The village lies at -180, +234 from CENTRE. The first point bears the same way, the second
      // the opposite way. The third is about 14 blocks out, under 30, and the fourth is 200 out,
      // over 130.
      if (!towardsVillage(CENTRE.m_123341_() - 40, CENTRE.m_123343_() + 50, village)   // bears on the village
            || towardsVillage(CENTRE.m_123341_() + 40, CENTRE.m_123343_() - 50, village) // against it
            || towardsVillage(CENTRE.m_123341_() - 10, CENTRE.m_123343_() + 10, village) // too near
            || towardsVillage(CENTRE.m_123341_() - 120, CENTRE.m_123343_() + 160, village) // beyond the range
            || markScore(20, 100) <= markScore(10, 40)                                // height prevails over distance
         ) wrong.add("the flight mark's search looks elsewhere than towards the village, or does not prefer the higher top");

      Land jar = jarLand();
      if (jar == null) wrong.add("this jar carries no valley - the training ground cannot be checked");
      else {
         List<int[]> spots = residentSpots();
         String v = verdict(jar, spots);
         String mark = markVerdict(jar);
         if (!mark.isEmpty()) wrong.add("the flight mark does not serve: " + mark);
         DMZSparking.LOGGER.info("[Prologue] training ground rule at {} (r {}, air {}, flight mark {}: {}): {} | nearest resident's place {} blocks ({} read)",
               CENTRE.m_123344_(), RADIUS, AIR, FLIGHT_MARK.m_123344_(), mark.isEmpty() ? "serves" : mark,
               v.isEmpty() ? "serves" : v, Math.round(nearestResident(spots)), spots.size());
         if (!v.isEmpty()) wrong.add("the training ground does not serve: " + v);
         if (spots.isEmpty()) wrong.add("no resident's place read from Vegeta's living data");
      }
   return wrong; }
}
