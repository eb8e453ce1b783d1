package com.nornelio.dmzsparking.origin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;

/**
 * Bauplan der Schule in lokalen Koordinaten (Mitte des Hofes im Ursprung, Tor nach Sueden):
 * Orte, Figuren und die Bauordnung, die zu jeder Stelle den Block liefert.
 */
public final class SchoolPlan {

  private SchoolPlan() {}

  /** Versionsstein des Bauplans. */
  public static final int VERSION = 1;

  // ----------------------------------------------------------------- Platz

  /** Halbe Kantenlaenge der Schule: die Mauer steht auf +-15. */
  public static final int HALF = 15;
  public static final int MARGIN = 3;
  /** Oberste Bauhoehe ueber dem Boden. */
  public static final int TOP = 7;
  public static final int CLEAR_UP = TOP + 17;
  /** Orte (lokale Koordinaten). */
  static final Map<String, BlockPos> ANCHORS = new LinkedHashMap<>();
  /** Standorte der Figuren (lokale Koordinaten). */
  static final Map<String, BlockPos> FIGURES = new LinkedHashMap<>();
  /** Die Pfaehle im Hof. */
  static final List<BlockPos> POSTS = List.of(
      new BlockPos(-11, 0, 5), new BlockPos(-8, 0, 5), new BlockPos(-5, 0, 5));
  /** Mittelpunkte der Kreise im Hof. */
  static final List<BlockPos> CIRCLES = List.of(
      new BlockPos(6, 0, 10), new BlockPos(11, 0, 10), new BlockPos(9, 0, 4));
  /**
   * ground() draws circles from its own squared limit of 5. This value feeds only the checks in
   * check().
   */
  static final int CIRCLE_R = 2;
  /** Kopfenden der Betten im Schlafsaal; das Fussende liegt einen Block suedlich. */
  static final List<BlockPos> BEDS = List.of(
      new BlockPos(-12, 0, -12), new BlockPos(-10, 0, -12),
      new BlockPos(-8, 0, -12), new BlockPos(-6, 0, -12));

  static {
    ANCHORS.put("schlafsaal", new BlockPos(-9, 0, -9));
    ANCHORS.put("hof", new BlockPos(0, 0, 0));
    ANCHORS.put("pfaehle", new BlockPos(-8, 0, 8));
    ANCHORS.put("meditation", new BlockPos(0, 0, -10));
    ANCHORS.put("kreise", new BlockPos(9, 0, 13));
    ANCHORS.put("tor", new BlockPos(0, 0, 12));
    ANCHORS.put("torbogen", new BlockPos(0, 0, 15));
    FIGURES.put("meister", new BlockPos(0, 0, -3));
    FIGURES.put("schueler", new BlockPos(9, 0, 7));
    FIGURES.put("schuelerin", new BlockPos(-8, 0, 2));
  }

  // ----------------------------------------------------------------- Richtung

  /** Lagedrehung fuer ein Tor nach Himmelsrichtung (Bauplan ist nach Sueden orientiert). */
  public static Rotation facing(Direction gate) {
    // check() feeds each rotation's own result for SOUTH back into this table and expects that
    // rotation again. Keep both in step. UP and DOWN fall to NONE.
    switch (gate) {
      case WEST: return Rotation.CLOCKWISE_90;
      case NORTH: return Rotation.CLOCKWISE_180;
      case EAST: return Rotation.COUNTERCLOCKWISE_90;
      default: return Rotation.NONE;
    }
  }

  /** Grobe Richtung von einem Punkt zum anderen, nach der groesseren Achse. */
  public static Direction towards(BlockPos from, BlockPos to) {
    int dx = to.m_123341_() - from.m_123341_();
    int dz = to.m_123343_() - from.m_123343_();
    // The strict comparison sends ties in magnitude, including from == to, to the z axis. With dz
    // = 0 the answer is SOUTH, and check() relies on that.
    if (Math.abs(dx) > Math.abs(dz)) return dx > 0 ? Direction.EAST : Direction.WEST;
    return dz < 0 ? Direction.NORTH : Direction.SOUTH;
  }

  // ----------------------------------------------------------------- Lage

  /** Lokalen Versatz um die Drehung in Weltlage schwenken. */
  public static BlockPos turn(BlockPos local, Rotation rotation) {
    switch (rotation) {
      // CLOCKWISE_90 sends (x, y, z) to (-z, y, x). The gate anchor (0, 0, 12) becomes (-12, 0,
      // 0), on the west side, which is why facing(WEST) answers CLOCKWISE_90.
      case CLOCKWISE_90: return new BlockPos(-local.m_123343_(), local.m_123342_(), local.m_123341_());
      case CLOCKWISE_180: return new BlockPos(-local.m_123341_(), local.m_123342_(), -local.m_123343_());
      case COUNTERCLOCKWISE_90: return new BlockPos(local.m_123343_(), local.m_123342_(), -local.m_123341_());
      default: return local;
    }
  }

  /** Das Gegenteil von {@link #turn}: Versatz in Weltlage zurueck in den Plan. */
  public static BlockPos untilt(BlockPos offset, Rotation rotation) {
    switch (rotation) {
      // A quarter turn is undone by the opposite quarter turn. The half turn and NONE undo
      // themselves, so the default branch reuses the same rotation. Example: (7, 2, -11) turned
      // CLOCKWISE_90 gives (11, 2, 7), and COUNTERCLOCKWISE_90 brings it back.
      case CLOCKWISE_90: return turn(offset, Rotation.COUNTERCLOCKWISE_90);
      case COUNTERCLOCKWISE_90: return turn(offset, Rotation.CLOCKWISE_90);
      default: return turn(offset, rotation);
    }
  }

  /** Weltstelle des Bauplan-Ortes [local] bei Gruendung [floor] und Drehung [rotation]. */
  public static BlockPos world(BlockPos floor, Rotation rotation, BlockPos local) {
    return floor.m_121955_(turn(local, rotation));
  }

  /** Die Umkehr von {@link #world}: der Bauplan-Ort zur Weltstelle. */
  public static BlockPos local(BlockPos floor, Rotation rotation, BlockPos world) {
    return untilt(world.m_121996_(floor), rotation);
  }

  // -------------------------------------------------------------- Platz messen

  /** Innerhalb der Schule, die Mauer eingeschlossen. */
  public static boolean inside(int x, int z) {
    return Math.abs(x) <= HALF && Math.abs(z) <= HALF;
  }

  /** Wie weit ueber den Rand hinaus. */
  public static int outside(int x, int z) {
    // Counts blocks past the wall on the larger axis. Example: (20, 3) gives 5, and any point
    // within +-15 gives 0.
    return Math.max(0, Math.max(Math.abs(x), Math.abs(z)) - HALF);
  }

  /** Liegt die Stelle im Torbogen oder im Streifen vor dem Tor ausserhalb der Mauer? */
  public static boolean throughGate(BlockPos local) {
    // In the wall row itself only |x| <= 2 counts, because the posts stand at |x| = 3. Outside the
    // wall the strip is one block wider on each side.
    int reach = local.m_123343_() == HALF ? 2 : 3;   // im Bogen selbst nur die Torbreite
    return Math.abs(local.m_123341_()) <= reach
        && local.m_123343_() >= HALF && local.m_123343_() <= HALF + 5
        && local.m_123342_() >= -3 && local.m_123342_() <= 5;
  }

  /** Naehe zum Bauplan: hoechstens [extra] Bloecke ausserhalb der Mauer, in der Hoehe von -8 bis 31. */
  public static boolean within(BlockPos local, int extra) {
    // With extra 8, x = 23 still counts and x = 24 no longer does. The height range is -8 to TOP +
    // 24 = 31.
    return outside(local.m_123341_(), local.m_123343_()) <= extra
        && local.m_123342_() >= -8 && local.m_123342_() <= TOP + 24;
  }

  // ----------------------------------------------------------------- Bauregeln

  /** Block an Lagestelle nach der Bauordnung der Schule; null ausserhalb des Bauplans. */
  public static BlockState block(int x, int y, int z) {
    // Layer -1 is the foundation and floor. Nothing is planned above 7.
    if (!inside(x, z) || y < -1 || y > 7) return null;

    // The houses are asked first, so their footprint plus its eave ring overrides wall, ground and
    // yard. Outside that ring they return null and the lookup falls through.
    BlockState house = house(x, y, z, -13, -5, -13, -6, -9, true);   // der Schlafsaal
    if (house != null) return house;
    house = house(x, y, z, 5, 13, -13, -6, 9, false);                // das Lehrhaus
    if (house != null) return house;

    // die Mauer, sonst Boden und Hof
    if (Math.abs(x) == HALF || Math.abs(z) == HALF) return wall(x, y, z);
    if (y == -1) return ground(x, z);
    return yard(x, y, z);
  }

  /** Der Boden des Hofes: Kreise, Meditationsplatz, gepflasterte Wege und Pfahlplatz, sonst Grund. */
  private static BlockState ground(int x, int z) {
    for (BlockPos c : CIRCLES) {
      int dx = x - c.m_123341_();
      int dz = z - c.m_123343_();
      int d2 = dx * dx + dz * dz;
      // The first circle that matches wins. Sums of two squares never equal 3, so the ring is the
      // offsets with d2 4 or 5, such as (2, 0) and (2, 1). The middle is d2 0 to 2, such as (1,
      // 1).
      if (d2 <= 5) return d2 >= 3 ? Blocks.f_50470_.m_49966_() : Blocks.f_49992_.m_49966_();   // Ring und Mitte
    }
    if (Math.abs(x) <= 2 && z >= -12 && z <= -8) return Blocks.f_152544_.m_49966_();   // der Meditationsplatz
    // && binds tighter than ||, so these are three separate strips: the north-south path (|x| <=
    // 1, z >= -7), the east-west path (z -1..1), and the two spurs at x = +-9.
    boolean path = Math.abs(x) <= 1 && z >= -7
        || z >= -1 && z <= 1 && Math.abs(x) <= 12
        || (x == -9 || x == 9) && z >= -5 && z <= 0;
    // The post area x -12..-4, z 4..9 is paved like the paths.
    if (!path && (x < -12 || x > -4 || z < 4 || z > 9)) return Blocks.f_49994_.m_49966_();
    return Blocks.f_50222_.m_49966_();
  }

  /** Die Mauer um den Hof, mit Torbogen im Sueden und Pfeilern. */
  private static BlockState wall(int x, int y, int z) {
    boolean gateSide = z == HALF;
    // The opening stays empty from y 0 to 3, which check() demands for x -2..2.
    if (gateSide && Math.abs(x) <= 2) {   // der Torbogen
      if (y == -1) return Blocks.f_50222_.m_49966_();
      if (y == 4) return Blocks.f_220835_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X);
      if (y == 5) return Blocks.f_50403_.m_49966_();
      return AIR;
    }
    if (gateSide && Math.abs(x) == 3) {   // seine Pfosten
      if (y <= 4) return Blocks.f_220835_.m_49966_();
      return y == 5 ? Blocks.f_50403_.m_49966_() : AIR;
    }
    // This carries the top row out to x = +-4, one block past the posts.
    if (gateSide && Math.abs(x) == 4 && y == 5) return Blocks.f_50403_.m_49966_();
    // Eckpfeiler, dazu alle fuenf Bloecke ein Pfeiler
    boolean corner = Math.abs(x) == HALF && Math.abs(z) == HALF;
    boolean pillar = corner
        || (Math.abs(z) == HALF && Math.abs(x) % 5 == 0)
        || (Math.abs(x) == HALF && Math.abs(z) % 5 == 0);
    if (y == -1) return Blocks.f_50222_.m_49966_();
    if (pillar) {
      return y <= 3 ? Blocks.f_50000_.m_49966_()
          : y == 4 ? Blocks.f_50681_.m_49966_() : AIR;
    }
    if (y == 0) return Blocks.f_50222_.m_49966_();
    if (y <= 2) return Blocks.f_50287_.m_49966_();
    return y == 3 ? Blocks.f_50403_.m_49966_() : AIR;
  }

  /** Der Hof zwischen den Mauern: Lampenpfosten und der Teppichrand des Meditationsplatzes. */
  private static BlockState yard(int x, int y, int z) {
    // Lampenpfosten: Pfosten mit Lampe darauf
    boolean lamp = (Math.abs(x) == 3 && (z == 4 || z == 10)) || (Math.abs(x) == 6 && z == -2) || (Math.abs(x) == 3 && z == -12);
    if (lamp && y == 0) return Blocks.f_50609_.m_49966_();
    if (lamp && y == 1) return Blocks.f_50681_.m_49966_();
    // Teppich im Schachmuster am Rand des Meditationsplatzes
    if (Math.abs(x) <= 2 && z >= -12 && z <= -8 && y == 0) {
      // Java's % keeps the sign, so odd negative sums give -1. Comparing with 0 still selects even
      // cells. The north row z = -12 and the sides |x| = 2 get carpet; the row z = -8 facing the
      // yard does not.
      if ((Math.abs(x) == 2 || z == -12) && (x + z) % 2 == 0) {
        return Blocks.f_152543_.m_49966_();
      }
    }
    return AIR;
  }

  /** Ein Haus mit der Einrichtung des Schlafsaals oder des Lehrhauses. */
  private static BlockState house(int x, int y, int z, int x0, int x1, int z0, int z1, int doorX,
                                  boolean dormitory) {
    // The dormitory spans x -13..-5, z -13..-6, with its door at x -9. With eaves it reaches
    // -14..-4, still inside the wall.
    return house(x, y, z, x0, x1, z0, z1, doorX, (ix, iy, iz) -> inside(ix, iy, iz, x0, x1, z0, z1, dormitory));
  }

  /** Die Einrichtung im Inneren eines Hauses. */
  interface Interior {
    BlockState at(int x, int y, int z);
  }

  /**
   * Ein Haus im Rechteck [x0..x1] x [z0..z1] mit Traufrand ringsum, Tuer in der Suedwand bei [doorX]
   * und gestuftem Dach; null ausserhalb des Hauses samt Traufrand.
   */
  static BlockState house(int x, int y, int z, int x0, int x1, int z0, int z1, int doorX,
                                   Interior interior) {
    if (x < x0 - 1 || x > x1 + 1 || z < z0 - 1 || z > z1 + 1) return null;
    boolean eave = x == x0 - 1 || x == x1 + 1 || z == z0 - 1 || z == z1 + 1;
    if (eave) {   // der Traufrand: unterste Dachstufe auf Hoehe 3
      // Eave cells hold only the lowest roof step and the foundation. The layers between them stay
      // open.
      if (y == 3) return roofStair(x, z, x0 - 1, x1 + 1, z0 - 1, z1 + 1);
      return y == -1 ? Blocks.f_50222_.m_49966_() : AIR;
    }
    boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
    boolean cornerPost = (x == x0 || x == x1) && (z == z0 || z == z1);

    if (y == -1) return edge ? Blocks.f_50222_.m_49966_() : Blocks.f_50741_.m_49966_();
    if (y >= 0 && y <= 2) {   // die Waende
      if (!edge) return interior.at(x, y, z);
      // The door fills only y 0 and 1. At y 2 above it, the frame-and-wall rule applies.
      if (z == z1 && x == doorX && y <= 1) {   // zwei Bloecke hohe Tuer
        return Blocks.f_50484_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.NORTH)
            .m_61124_(DoorBlock.f_52730_, y == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
      }
      return (cornerPost || (z == z1 && Math.abs(x - doorX) == 1))
          ? Blocks.f_50000_.m_49966_()   // Eckpfosten und Tuerrahmen
          : (y == 1 && !cornerPost && (x - x0) % 3 == 2 && z != z1
              ? Blocks.f_50185_.m_49966_()   // Fenster, jeder dritte Block
              : Blocks.f_50287_.m_49966_());
    }
    if (y == 3) {   // die Decke
      return Blocks.f_50741_.m_49966_();
    }
    if (y == 4) {   // zweite Dachstufe, eine Reihe weiter innen
      boolean inner = x > x0 && x < x1 && z > z0 && z < z1;
      if (inner) return roofStair(x, z, x0 + 1, x1 - 1, z0 + 1, z1 - 1);
      return roofStair(x, z, x0, x1, z0, z1);
    }
    if (y == 5) {   // der First
      // The ridge keeps two blocks from each wall. For the dormitory that is x -11..-7, z -11..-8.
      boolean ridge = x > x0 + 1 && x < x1 - 1 && z > z0 + 1 && z < z1 - 1;
      return ridge ? Blocks.f_50403_.m_49966_() : AIR;
    }
    return AIR;
  }

  /** Ein Dachblock: am Rand eine nach innen steigende Stufe, in den Ecken und innen ein voller Block. */
  private static BlockState roofStair(int x, int z, int x0, int x1, int z0, int z1) {
    boolean onX = x == x0 || x == x1;
    boolean onZ = z == z0 || z == z1;
    if (!onX && !onZ) return Blocks.f_50745_.m_49966_();
    // Edge cells become stairs; the corners of a ring and everything inside it are full blocks.
    if (onX && onZ) return Blocks.f_50745_.m_49966_();
    Direction out = onZ ? (z == z0 ? Direction.NORTH : Direction.SOUTH)
                        : (x == x0 ? Direction.WEST : Direction.EAST);
    return Blocks.f_50373_.m_49966_().m_61124_(StairBlock.f_56841_, out.m_122424_()).m_61124_(StairBlock.f_56842_, Half.BOTTOM);
  }

  /** Einrichtung: im Schlafsaal Betten und eine Laterne, im Lehrhaus Regalwand, Pult und Laterne. */
  private static BlockState inside(int x, int y, int z, int x0, int x1, int z0, int z1, boolean dormitory) {
    if (dormitory) {
      for (BlockPos head : BEDS) {
        // Each bed covers its head z and the next block south, with the head facing north.
        if (x == head.m_123341_() && y == 0 && (z == head.m_123343_() || z == head.m_123343_() + 1)) {
          return Blocks.f_50066_.m_49966_()
              .m_61124_(BedBlock.f_54117_, Direction.NORTH)
              .m_61124_(BedBlock.f_49440_, z == head.m_123343_() ? BedPart.HEAD : BedPart.FOOT);
        }
      }
      // Integer division truncates toward zero: (-13 + -5) / 2 = -9 and (-13 + -6) / 2 = -9, so
      // the lantern hangs at (-9, 2, -9), just under the ceiling at y 3.
      if (y == 2 && x == (x0 + x1) / 2 && z == (z0 + z1) / 2) {   // haengende Laterne in der Mitte
        return Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true);
      }
      return AIR;
    }
    // In the teaching house the shelves fill row z -12 from x 6 to 12, skipping x 9 where the
    // lectern stands.
    if (z == z0 + 1 && y <= 1 && x > x0 && x < x1 && x != (x0 + x1) / 2) return Blocks.f_50078_.m_49966_();   // Regalwand an der Nordwand, die Mitte bleibt frei
    if (z == z0 + 1 && y == 0 && x == (x0 + x1) / 2) return Blocks.f_50624_.m_49966_().m_61124_(LecternBlock.f_54465_, Direction.SOUTH);
    // (-13 + -6) / 2 + 1 = -8, one block south of the middle.
    if (y == 2 && x == (x0 + x1) / 2 && z == (z0 + z1) / 2 + 1) return Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true);
    return AIR;
  }

  private static final BlockState AIR = Blocks.f_50016_.m_49966_();

  // ----------------------------------------------------------------- Bodenvertrag

  /** Versperrt der Block einem Koerper den Platz? Luft, Teppich und Tueren nicht. */
  static boolean solid(BlockState state) {
    // Null counts as free, so positions outside the plan never block.
    if (state == null || state.m_60795_()) return false;
    Block b = state.m_60734_();
    return b != Blocks.f_152543_ && !(b instanceof DoorBlock);
  }

  // ----------------------------------------------------------------- Bau-Check

  /** Prueft den Bauplan auf Widersprueche; liefert eine Beschreibung je Fehler, leer wenn alles stimmt. */
  public static List<String> check() {
    List<String> wrong = new ArrayList<>();
    // This is a copy, so ANCHORS stays unchanged. The prefixes keep figure and post names from
    // colliding with anchor names. Insertion order fixes the order of the reports.
    Map<String, BlockPos> spots = new LinkedHashMap<>(ANCHORS);
    FIGURES.forEach((k, v) -> spots.put("figure " + k, v));
    for (int i = 0; i < POSTS.size(); i++) spots.put("post " + i, POSTS.get(i));
    // jeder Ort braucht Boden unter sich und zwei Bloecke Platz darueber
    for (Map.Entry<String, BlockPos> e : spots.entrySet()) {
      BlockPos p = e.getValue();
      BlockState below = block(p.m_123341_(), -1, p.m_123343_());
      // A spot needs a non-null, non-air block at layer -1 and no solid block at layers 0 and 1.
      if (!inside(p.m_123341_(), p.m_123343_()) || below == null || below.m_60795_()
          || solid(block(p.m_123341_(), 0, p.m_123343_())) || solid(block(p.m_123341_(), 1, p.m_123343_()))) {
        wrong.add(e.getKey() + " at " + p.m_123344_() + " has no ground under it or no room for a body");
      }
    }
    for (int x = -2; x <= 2; x++) {                              // der Torbogen muss frei sein
      for (int y = 0; y <= 3; y++) {
        if (solid(block(x, y, HALF))) wrong.add("the gate is blocked at x " + x + " y " + y);
      }
    }
    for (BlockPos head : BEDS) {                                 // jedes Bett mit Kopf und Fuss, vor dem Fuss frei
      BlockState h = block(head.m_123341_(), 0, head.m_123343_());
      BlockState f = block(head.m_123341_(), 0, head.m_123343_() + 1);
      if (h == null || f == null || !(h.m_60734_() instanceof BedBlock) || !(f.m_60734_() instanceof BedBlock)
          || h.m_61143_(BedBlock.f_49440_) != BedPart.HEAD || f.m_61143_(BedBlock.f_49440_) != BedPart.FOOT
          || solid(block(head.m_123341_(), 0, head.m_123343_() + 2))) {
        wrong.add("the bed at " + head.m_123344_() + " is not whole or its foot is walled in");
      }
    }
    BlockPos dorm = ANCHORS.get("schlafsaal");
    // These bounds repeat the dormitory rectangle passed to house() in block(); both must change
    // together.
    if (dorm.m_123341_() < -13 || dorm.m_123341_() > -5 || dorm.m_123343_() < -13 || dorm.m_123343_() > -6) {
      wrong.add("the dormitory's spot is not inside the dormitory");
    }
    for (BlockPos c : CIRCLES) {                                 // Kreise bleiben von der Mauer und voneinander weg
      // A ring reaches CIRCLE_R past its center. Example: (11, 10) plus 2 gives 13, below the wall
      // at 15.
      if (outside(c.m_123341_(), c.m_123343_()) > 0 || Math.abs(c.m_123341_()) + CIRCLE_R >= HALF || Math.abs(c.m_123343_()) + CIRCLE_R >= HALF) {
        wrong.add("a circle at " + c.m_123344_() + " runs into the wall");
      }
      // The bound is (2 * 2 + 1)^2 = 25. Pairs are visited in both orders, so one overlap is
      // reported twice.
      for (BlockPos d : CIRCLES) if (c != d && c.m_123331_(d) < (2.0 * CIRCLE_R + 1) * (2.0 * CIRCLE_R + 1)) {
        wrong.add("two circles overlap");
      }
    }
    // die Drehung muss mit ihrer Umkehr zusammengehen, und das gedrehte Tor muss zur Drehung passen
    BlockPos probe = new BlockPos(7, 2, -11);
    // The probe has unequal nonzero x and z and a nonzero y, so swapped or sign-flipped axes show
    // up.
    for (Rotation r : Rotation.values()) {
      if (!untilt(turn(probe, r), r).equals(probe)) wrong.add("the turn " + r + " and its inverse do not meet");
      Direction gate = r.m_55954_(Direction.SOUTH);
      if (facing(gate) != r) wrong.add("the gate turned " + r + " does not face " + gate);
    }
    if (towards(BlockPos.f_121853_, new BlockPos(-100, 0, 20)) != Direction.WEST
        || towards(BlockPos.f_121853_, new BlockPos(5, 0, -90)) != Direction.NORTH
        || towards(BlockPos.f_121853_, BlockPos.f_121853_) != Direction.SOUTH) {
      wrong.add("the gate's direction towards the spawn is not the larger axis");
    }
    if (!throughGate(new BlockPos(0, 0, HALF + 2))                       // vor dem Tor
        || !throughGate(ANCHORS.get("torbogen"))                         // im Torbogen
        || throughGate(new BlockPos(0, 0, HALF - 1))                     // innen hinter der Mauer nicht
        || throughGate(ANCHORS.get("tor"))
        || throughGate(new BlockPos(3, 0, HALF))                         // im Torpfosten nicht
        || throughGate(new BlockPos(8, 0, HALF + 2))) {                  // seitlich vor der Mauer nicht
      wrong.add("walking out through the gate is not the arch (where the guide's beam stands) and the area beyond it");
    }
    // die Zone reicht acht Bloecke ueber die Mauer hinaus
    if (!within(new BlockPos(HALF + 8, 0, 0), 8)
        || within(new BlockPos(HALF + 9, 0, 0), 8)) {
      wrong.add("the school's area is not the footprint and eight blocks round it");
    }
    if (!solid(Blocks.f_50222_.m_49966_()) || solid(AIR)
        || solid(Blocks.f_152543_.m_49966_())) {
      wrong.add("the body rule does not tell stone from air and carpet");
    }
    return wrong;
  }
}
