package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Healing tanks of the vehicles and their built-in DragonMineZ devices, whose blocks are
 * resolved at runtime.
 */
public final class VehicleTanks {
  private VehicleTanks() {}

  /**
   * Distance in blocks between the player and the tank's floor.
   */
  static final double REACH = 4.5;

  /**
   * Sit in one of a ship's tanks: the player is moved to a free spot at the tank's floor
   * ({@code "tank_i"}, see {@link ExitRule}).
   *
   * @return {@code null} on success, else the message key why not
   */
  static String enter(ServerLevel level, BlockPos anchor, int tank, ServerPlayer player) {
    BlockState state = level.m_8055_(anchor);
    if (!(state.m_60734_() instanceof VehicleAnchorBlock)) {
      return "message.dmzsparking.vehicle.gone";
    }
    VehicleSpec spec = VehicleSpec.of(state.m_61143_(VehicleAnchorBlock.KIND));
    // An index outside the tank list is reported the same way as a missing ship.
    if (spec == null || tank < 0 || tank >= spec.tanks().size()) {
      return "message.dmzsparking.vehicle.gone";
    }
    Direction facing = state.m_61143_(VehicleAnchorBlock.f_54117_);
    VehicleSpec.Tank t = spec.tanks().get(tank);
    Vec3 floor = VehicleSpec.toWorld(anchor, facing, t.center());
    if (player.m_20159_() || player.m_5833_() || !player.m_6084_()) {
      return "message.dmzsparking.vehicle.cannot_sit";
    }
    // Reach is measured from the tank's floor.
    if (player.m_20182_().m_82554_(floor) > REACH) {
      return "message.dmzsparking.vehicle.too_far";
    }
    // The tank's floor is the only spot tried; if it is not free, its reason is returned.
    ExitRule.Result r = ExitRule.find(level, player, List.of(floor), List.of("tank_" + tank));
    if (r.spot() == null) {
      return r.reason();
    }
    player.m_6021_(r.spot().feet().f_82479_, r.spot().feet().f_82480_, r.spot().feet().f_82481_);
    DMZSparking.LOGGER.info("[Vehicle] {} steps into tank {} of {} at {}.",
        player.m_36316_().getName(), tank, spec.kind().id(), anchor.m_123344_());

    return null;
  }

  /**
   * Moves the player from a tank cell to one of the tank's exits. If no exit is free, the
   * player stays where they are and is told why.
   */
  static void leave(ServerLevel level, BlockPos cell, ServerPlayer player) {
    VehicleRegistry.Placed ship = VehicleRegistry.shipAt(level, cell);
    if (ship == null) {
      return;
    }
    VehicleSpec spec = VehicleSpec.of(ship.kind());
    // The tank cells are in ship coordinates, so the world cell is turned back into an offset from
    // the anchor first.
    BlockPos o = VehicleCells.offsetOf(ship.anchor(), ship.facing(), cell);
    for (VehicleSpec.Tank t : spec.tanks()) {
      if (t.cells().contains(o)) {
        List<Vec3> exits = new ArrayList<>();
        for (Vec3 e : t.exits()) {
          exits.add(VehicleSpec.toWorld(ship.anchor(), ship.facing(), e));
        }
        // The exits are tried with their names as given, and the tank found first is the only one
        // used.
        ExitRule.Result r = ExitRule.find(level, player, exits, t.exitNames());
        player.m_20260_(false);
        if (r.spot() == null) {
          player.m_5661_(Component.m_237115_(r.reason()), true);
          return;
        }
        player.m_6021_(r.spot().feet().f_82479_, r.spot().feet().f_82480_, r.spot().feet().f_82481_);
        return;
      }
    }
  }

  /**
   * Whether this offset is one of the cells of a ship's tanks.
   */
  static boolean tankCell(VehicleKind kind, BlockPos offset) {
    VehicleSpec spec = VehicleSpec.of(kind);
    if (spec == null) {
      // An unknown kind has no tanks.
      return false;
    }
    for (VehicleSpec.Tank t : spec.tanks()) {
      if (t.cells().contains(offset)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Resolves a DragonMineZ device block at runtime.
   *
   * @return the block, or {@code null} when it is unknown or air
   */
  static Block deviceBlock(String id) {
    Block b = ForgeRegistries.BLOCKS.getValue(ResourceLocation.m_135820_(id));
    // An unknown id can come back from the registry as air, so air is treated as unknown too.
    return b == null || b == Blocks.f_50016_ ? null : b;
  }

  /** What stands in a device cell decides, not what the book says. */
  enum Place { WORLD_WINS, BLOCKED, KEPT, FRESH }

  static Place placeRule(boolean ourDeviceThere, boolean air, boolean kept) {
    // Our own device standing there outranks the book, so a resumed or repeated placing never adds
    // a second copy.
    if (ourDeviceThere) {
      return Place.WORLD_WINS; // already standing: nothing to place
    }
    if (!air) {
      return Place.BLOCKED; // a foreign block keeps the cell
    }
    return kept ? Place.KEPT : Place.FRESH;
  }

  /** A device leaves the book once it stands in the world. {@code BLOCKED} keeps the book. */
  static boolean clearsBook(Place p) {
    return p != Place.BLOCKED;
  }

  /**
   * Places the built-in devices of a ship. The book holds the data of each device by number;
   * what really stands in the cell decides whether one is placed ({@link #placeRule}). An
   * unknown block or a blocked cell is logged, and a blocked device stays in the book.
   */
  static void placeDevices(ServerLevel level, VehicleKind kind, BlockPos anchor, Direction facing,
      VehicleBook.Entry entry) {
    VehicleSpec spec = VehicleSpec.of(kind);
    if (spec == null) {
      return;
    }
    for (int k = 0; k < spec.devices().size(); k++) {
      VehicleSpec.Device d = spec.devices().get(k);
      Block b = deviceBlock(d.block());
      BlockPos at = VehicleCells.cellAt(anchor, facing, d.cell());
      if (b == null) {
        DMZSparking.LOGGER.warn("[Vehicle] DragonMineZ block {} not found - {} stands without it.",
            d.block(), kind.id());
      } else {
        BlockState there = level.m_8055_(at);
        CompoundTag kept = entry == null ? null : entry.devices.get(k);
        Place p = placeRule(there.m_60713_(b), there.m_60795_(), kept != null);
        if (p == Place.KEPT || p == Place.FRESH) {
          level.m_7731_(at, b.m_49966_(), 3);
          BlockEntity be = level.m_7702_(at);
          if (p == Place.KEPT && be != null) { // only a kept device gets its data back
            // The kept data gets the coordinates of the new cell, so the block entity loads where
            // the device now stands and not where it stood when it was packed.
            CompoundTag t = kept.m_6426_();
            t.m_128405_("x", at.m_123341_());
            t.m_128405_("y", at.m_123342_());
            t.m_128405_("z", at.m_123343_());
            be.m_142466_(t);
            be.m_6596_();
          }
        } else if (p == Place.BLOCKED) {
          DMZSparking.LOGGER.warn(
              "[Vehicle] {} cannot stand at {} ({} is there) - its data stays in the book of {}.",
              d.block(), at.m_123344_(), there.m_60734_().m_49954_().getString(),
              entry == null ? "-" : entry.id());
        }
        // WORLD_WINS also clears the book, because a device already standing plus its kept data
        // would be counted twice. FRESH removes nothing, since no entry is kept for that number.
        if (entry != null && clearsBook(p)) {
          entry.devices.remove(k);
        }
      }
    }
  }

  /**
   * Moves the built-in devices into the book when the ship is packed; only the device blocks
   * that really stand in their cells count.
   */
  static void takeDevices(ServerLevel level, VehicleKind kind, BlockPos anchor, Direction facing,
      VehicleBook.Entry entry, boolean keep) {
    VehicleSpec spec = VehicleSpec.of(kind);
    if (spec == null) {
      return;
    }
    for (int k = 0; k < spec.devices().size(); k++) {
      VehicleSpec.Device d = spec.devices().get(k);
      Block b = deviceBlock(d.block());
      BlockPos at = VehicleCells.cellAt(anchor, facing, d.cell());
      // Only our own block is removed and stored. Air or a foreign block in a device cell leaves
      // both the cell and the book unchanged.
      if (b != null && level.m_46749_(at) && level.m_8055_(at).m_60713_(b)) {
        BlockEntity be = level.m_7702_(at);
        // With keep false the devices are removed from the world and their data is not stored.
        if (entry != null && keep) {
          // The block entity's full data is kept.
          entry.devices.put(k, be != null ? be.m_187482_() : new CompoundTag());
        }
        level.m_46747_(at); // remove the block entity, then the block
        level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
      }
    }
  }

  /**
   * A device cell blocks packing unless our device stands there, or the cell is air and the
   * device is kept in the book.
   */
  static boolean deviceCellBlocks(boolean ourDeviceThere, boolean air, boolean inBook) {
    // Blocking cases are a foreign block, or air whose device is not in the book (the device is
    // gone). For example, air with the device in the book gives false, and air without it gives
    // true.
    return !(ourDeviceThere) && (!(air) || !(inBook));
  }

  static BlockPos deviceCellBlocking(ServerLevel level, VehicleBook.Entry e) {
    VehicleSpec spec = VehicleSpec.of(e.kind());
    // Without a position there are no cells to check, so nothing blocks.
    if (spec == null || e.pos() == null) {
      return null;
    }
    for (int k = 0; k < spec.devices().size(); k++) {
      VehicleSpec.Device d = spec.devices().get(k);
      Block b = deviceBlock(d.block());
      if (b == null) {
        continue;
      }
      BlockPos at = VehicleCells.cellAt(e.pos(), e.facing(), d.cell());
      BlockState s = level.m_8055_(at);
      // The first blocking device cell is returned. A device whose block is unknown never blocks.
      if (deviceCellBlocks(s.m_60713_(b), s.m_60795_(), e.devices.containsKey(k))) {
        return at;
      }
    }
    return null;
  }

  /**
   * Whether {@code p} is the cell of one of the ship's devices and that device's block
   * stands there.
   */
  static boolean ownDeviceAt(ServerLevel level, VehicleBook.Entry e, BlockPos p) {
    VehicleSpec spec = VehicleSpec.of(e.kind());
    if (spec == null || e.pos() == null) {
      return false;
    }
    for (VehicleSpec.Device d : spec.devices()) {
      Block b = deviceBlock(d.block());
      if (b == null) {
        continue;
      }
      if (VehicleCells.cellAt(e.pos(), e.facing(), d.cell()).equals(p)
          && level.m_8055_(p).m_60713_(b)) {
        return true;
      }
    }
    return false;
  }

  // Simulates placing and packing on plain numbers (book = device number to fuel) so that
  // check() can verify the device rules without a world.
  private static int simPlace(Integer[] world, Map<Integer, Integer> book, boolean brokenClear) {
    for (int k = 0; k < world.length; k++) {
      Place p = placeRule(world[k] != null && world[k] >= 0, world[k] == null,
          book.containsKey(k));
      if (p == Place.KEPT) {
        world[k] = book.get(k);
      } else if (p == Place.FRESH) {
        world[k] = 0;
      }
      boolean clear = brokenClear ? p == Place.KEPT   // counter-check: clears only kept devices
          : clearsBook(p);
      if (clear) {
        book.remove(k);
      }
    }
    return fuel(world, book);
  }

  private static int simTake(Integer[] world, Map<Integer, Integer> book) {
    for (int k = 0; k < world.length; k++) {
      if (world[k] != null && world[k] >= 0) {
        book.put(k, world[k]);
        world[k] = null;
      }
    }
    return fuel(world, book);
  }

  /** Total fuel in the world and in the book; placing and packing must keep it unchanged. */
  private static int fuel(Integer[] world, Map<Integer, Integer> book) {
    int sum = 0;
    for (Integer w : world) {
      // Only positive world values count, so the foreign block (-1) and a freshly placed device
      // (0) add no fuel.
      sum += w != null && w > 0 ? w : 0;
    }
    for (int v : book.values()) {
      sum += v;
    }
    return sum;
  }

  static List<String> deviceRuleCheck(boolean brokenClear) {
    List<String> wrong = new ArrayList<>();
    Map<Integer, Integer> book = new HashMap<>();
    // The fuel is 12 + 77 = 89, and every step below must keep that total.
    Integer[] world = {12, 77};
    if (simTake(world, book) != 89 || world[1] != null || !Integer.valueOf(77).equals(book.get(1))) {
      wrong.add("packing does not move the devices and their fuel into the book");
    }
    if (simPlace(world, book, brokenClear) != 89 || !Integer.valueOf(77).equals(world[1]) || !book.isEmpty()) {
      wrong.add("placing does not bring the fuel back exactly once and empty the book");
    }
    simTake(world, book);
    if (simPlace(world, book, brokenClear) != 89 || !Integer.valueOf(12).equals(world[0]) || !book.isEmpty()) {
      wrong.add("a failed pack loses or doubles a device");
    }
    // The same device is now in the world and in the book, so placing must drop the book entry
    // rather than add another 77.
    book.put(1, 77); // the book still keeps a device that already stands
    if (simPlace(world, book, brokenClear) != 89 || !book.isEmpty()) {
      wrong.add("a resumed build doubles a device that already stands");
    }
    simTake(world, book);
    // -1 marks a foreign block, so placing returns BLOCKED and entry 1 has to stay in the book.
    world[1] = -1; // foreign block in the cell: the device stays in the book
    if (simPlace(world, book, brokenClear) != 89 || !Integer.valueOf(-1).equals(world[1]) || book.get(1) == null) {
      wrong.add("a blocked device cell loses the kept device");
    }
    world[1] = null;
    simTake(world, book);
    // The second placing finds both devices standing (WORLD_WINS), so it must neither add fuel nor
    // take anything from the book.
    if (fuel(world, book) != 89 || simPlace(world, book, brokenClear) != 89 || simPlace(world, book, brokenClear) != 89) {
      wrong.add("a rollback or a second placing doubles a device");
    }
    return wrong;
  }

  /** The device cells of a ship at a position. */
  static Set<BlockPos> deviceCells(VehicleKind kind, BlockPos anchor, Direction facing) {
    // A set, so two devices sharing a cell give one position.
    Set<BlockPos> out = new HashSet<>();
    VehicleSpec spec = VehicleSpec.of(kind);
    if (spec != null) {
      for (VehicleSpec.Device d : spec.devices()) {
        out.add(VehicleCells.cellAt(anchor, facing, d.cell()));
      }
    }
    return out;
  }

  static ListTag saveDevices(Map<Integer, CompoundTag> devices) {
    ListTag l = new ListTag();
    devices.forEach((k, v) -> {
      CompoundTag t = new CompoundTag();
      // Each device is saved as its number under "nr" and its data under "daten", in the order of
      // the map.
      t.m_128405_("nr", k);
      t.m_128365_("daten", v);
      l.add(t);
    });
    return l;
  }

  /**
   * Checks the tanks and devices of the ships and the device rules; every mismatch is
   * described in the returned list.
   */
  static List<String> check() {
    List<String> wrong = new ArrayList<>();
    VehicleSpec dbz = VehicleSpec.of(VehicleKind.FRIEZA_DBZ);
    if (dbz == null || dbz.tanks().size() != 4) {
      wrong.add("Frieza DBZ has not its four healing tanks");
    } else {
      for (VehicleSpec.Tank t : dbz.tanks()) {
        if (t.cells().isEmpty() || t.exits().isEmpty()) {
          wrong.add("a healing tank has no foot cell or no way out");
        }
        // Every foot cell must lie at the height of the tank's center.
        for (BlockPos c : t.cells()) {
          // The 0.01 lets a center sitting just below a block edge count as that level, e.g. a
          // center height of 2.995 gives floor(3.005) = 3, so the foot cells must have y = 3.
          if (c.m_123342_() != (int) Math.floor(t.center().f_82480_ + 0.01)) {
            wrong.add("a tank's fluid reaches above the foot cell (head free, H-1b b)");
          }
        }
      }
    }
    // The CC ship's devices must not stand in its hull cells.
    VehicleSpec cc = VehicleSpec.of(VehicleKind.CC_NAMEK);
    VehicleCells cells = VehicleCells.of(VehicleKind.CC_NAMEK);
    if (cc == null || cc.devices().size() != 2) {
      wrong.add("the CC ship has not its gravity device and energy store");
    } else {
      for (VehicleSpec.Device d : cc.devices()) {
        if (cells.has(d.cell().m_123341_(), d.cell().m_123342_(), d.cell().m_123343_())) {
          wrong.add("a DragonMineZ device of the CC ship stands in a hull cell: " + d.cell().m_123344_());
        }
      }
      // The two devices must touch, since energy is only handed to neighbours.
      BlockPos a = cc.devices().get(0).cell();
      BlockPos b = cc.devices().get(1).cell();
      // A Manhattan distance of 1 means the two cells share a face.
      if (a.m_123333_(b) != 1) {
        wrong.add("the energy store does not touch the gravity device (DragonMineZ hands energy only to neighbours)");
      }
    }
    // Each call builds its own world and book, so the second call gives the same mismatches as the
    // first.
    if (!deviceRuleCheck(false).isEmpty()) {
      wrong.addAll(deviceRuleCheck(false));
    }
    // Counter-check: the check must also catch the broken rule - otherwise it could
    // always pass.
    if (deviceRuleCheck(true).isEmpty()) {
      wrong.add("the device check does not catch a book that keeps a device which already stands (counter-check)");
    }
    // Cell rule, see deviceCellBlocks.
    if (deviceCellBlocks(true, false, false) || deviceCellBlocks(false, true, true)
        || !deviceCellBlocks(false, true, false) || !deviceCellBlocks(false, false, true)
        || !deviceCellBlocks(false, false, false)) {
      wrong.add("the built-in devices count as contents, or a removed or replaced device does not block packing");
    }
    if (!VehicleHealBlock.fluidPresent()) {
      wrong.add("DragonMineZ' healing fluid is missing - the tanks would not heal");
    }
    return wrong;
  }
}
