package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The furnishing: blocks, armour stands and frames inside an anchored ship,
 * taken into the ship's book entry and set back from it.
 *
 * One piece per block: offset plus the state turned to north and the block
 * entity's data when it has any. Armour stands and frames carry their entity
 * data, their model-space position and the facing they were taken at.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VehicleFurnishing {

    /** Limits on what one ship's book keeps as furnishing. */
    static final int MAX_BLOCKS = 4096;
    /**
     * The counts are inclusive: exactly MAX_BLOCKS blocks and MAX_ENTITIES entities still pass,
     * and one more is refused.
     */
    static final int MAX_ENTITIES = 256;
    /**
     * This is compared with the uncompressed NBT size from bytes(), new and kept pieces together.
     * 1024 * 1024 is 1048576 bytes, shown to players as 1024 KiB.
     */
    static final int MAX_BYTES = 1024 * 1024;
    /**
     * blockRule returns this for a block that stays in the world without refusing anything.
     * Callers compare it with equals, so it must differ from every message key.
     */
    static final String LEAVE = "";

    private VehicleFurnishing() {
    }

    /**
     * Namespaces whose blocks with block entities may travel; block entities
     * of any other namespace are refused. Vanilla pistons are refused as well.
     */
    private static final Set<String> OWN = Set.of("minecraft", "dragonminez", "dmzsparking");
    /**
     * These are refused only in the minecraft namespace; a same-named block of another namespace
     * falls through to the later rules.
     */
    private static final Set<String> MOVERS = Set.of("piston", "sticky_piston", "piston_head", "moving_piston");

    /** The refusal rule, testable without a server: null rides along, LEAVE
     *  stays where it is, anything else is the refusal's message key. */
    public static String blockRule(ResourceLocation id, boolean blockEntity, boolean liquid, boolean source,
                                    boolean fire) {
        // Liquid is tested first, so a liquid never reaches the piston, TNT or namespace rules. A
        // source refuses; a flowing liquid stays behind.
        if (liquid) {
            return source ? "message.dmzsparking.vehicle.furnish_reason_liquid" : LEAVE;
        }
        // Fire stays behind and never blocks the survey, and place() treats a fire cell as free.
        if (fire) {
            return LEAVE;
        }
        if ("minecraft".equals(id.m_135827_()) && MOVERS.contains(id.m_135815_())) {
            return "message.dmzsparking.vehicle.furnish_reason_piston";
        }
        if ("minecraft".equals(id.m_135827_()) && "tnt".equals(id.m_135815_())) {
            return "message.dmzsparking.vehicle.furnish_reason_tnt";
        }
        // Only blocks with a block entity are judged by namespace; a plain block of any namespace
        // rides along.
        if (blockEntity && !OWN.contains(id.m_135827_())) {
            return "message.dmzsparking.vehicle.furnish_reason_foreign";
        }
        return null;
    }

    /** The building veto inside a ship: only a crew player builds, never in a
     *  kept-free cell, never while the ship is under way, and never a block
     *  the block rule refuses. */
    static String buildRule(boolean player, boolean crew, boolean keptFree, boolean underway, String blockRule) {
        // Anything that is not a player reports as not crew.
        if (!player || !crew) return "message.dmzsparking.vehicle.furnish_not_crew";
        if (keptFree) return "message.dmzsparking.vehicle.furnish_kept_free";
        if (underway) return "message.dmzsparking.vehicle.furnish_underway";
        // LEAVE only means a survey passes the block by, so flowing liquid may still be built.
        return blockRule == null || LEAVE.equals(blockRule) ? null : blockRule;
    }

    /** The ship's own parts break only for an operator; the rest only for
     *  the crew. */
    static String breakRule(boolean shipPart, boolean operator, boolean crew) {
        if (shipPart && !operator) return "message.dmzsparking.vehicle.furnish_fixed";
        return crew ? null : "message.dmzsparking.vehicle.furnish_not_crew";
    }

    static String limitRule(int blocks, int entities, long bytes) {
        // Counts are tested before size, so a book over both limits reports too many rather than
        // too large.
        if (blocks > MAX_BLOCKS || entities > MAX_ENTITIES) return "message.dmzsparking.vehicle.furnish_too_many";
        return bytes > MAX_BYTES ? "message.dmzsparking.vehicle.furnish_too_large" : null;
    }

    /** Outcome of setting a piece: the same already stands there, its cell
     *  is taken so it stays in the book, or it was set. */
    enum Place { WORLD_WINS, BLOCKED, KEPT }

    static Place placeRule(boolean sameThere, boolean free) {
        // Sameness is tested first. A piece whose exact block already stands is dropped from the
        // book rather than set twice, which keeps a resumed set from doubling items.
        return sameThere ? Place.WORLD_WINS : free ? Place.KEPT : Place.BLOCKED;
    }

    /** The rotation that turns a north-facing model to the given facing. */
    static Rotation rotationOf(Direction facing) {
        // The model faces north, so north and the vertical directions fall to the default and need
        // no turn.
        return switch (facing) {
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /**
     * A half turn and no turn are their own inverses.
     */
    static Rotation inverse(Rotation r) {
        return r == Rotation.CLOCKWISE_90 ? Rotation.COUNTERCLOCKWISE_90
                : r == Rotation.COUNTERCLOCKWISE_90 ? Rotation.CLOCKWISE_90 : r;
    }

    /**
     * The room of a ship kind, derived from its hull cells: cells that lie
     * between hull cells along all three axes, above the floor row and not
     * hull themselves. Cells the ship uses itself are kept free.
     */
    static final class Volume {
        private final VehicleCells cells;
        /**
         * Each map keys a line of hull cells by the other two coordinates and holds the least and
         * greatest hull value along it: ys by (x, z), xs by (y, z), zs by (x, y).
         */
        private final Map<Long, int[]> ys = new HashMap<>();
        private final Map<Long, int[]> xs = new HashMap<>();
        private final Map<Long, int[]> zs = new HashMap<>();
        /** Cells of controls, seats, tanks, devices, ways and standing
         *  spots - no furnishing may stand there. */
        final Set<Long> keptFree = new HashSet<>();

        Volume(VehicleKind kind) {
            cells = VehicleCells.of(kind);
            // Example: hull cells at y 0 and y 5 in column (2, -1) give ys the range {0, 5}, so
            // only y 1 to 4 can be room there.
            for (BlockPos o : cells.offsets()) {
                widen(ys, pair(o.m_123341_(), o.m_123343_()), o.m_123342_());
                widen(xs, pair(o.m_123342_(), o.m_123343_()), o.m_123341_());
                widen(zs, pair(o.m_123341_(), o.m_123342_()), o.m_123343_());
            }
            VehicleSpec spec = VehicleSpec.of(kind);
            // Without a spec the room has no kept-free cells.
            if (spec == null) return;
            for (VehicleSpec.Group g : spec.groups()) {
                g.operate().forEach(this::keepBox);
                g.sweepCells().forEach(c -> keptFree.add(c.m_121878_()));
            }
            for (VehicleSpec.Seat s : spec.seats()) {
                keepBox(s.operate());
                keepStanding(s.center());
                s.exits().forEach(this::keepStanding);
            }
            for (VehicleSpec.Tank t : spec.tanks()) {
                keepBox(t.operate());
                t.cells().forEach(c -> keptFree.add(c.m_121878_()));
                t.exits().forEach(this::keepStanding);
            }
            for (VehicleSpec.Device d : spec.devices()) keptFree.add(d.cell().m_121878_());
            for (BlockPos w : spec.ways()) keptFree.add(w.m_121878_());
            // Any of these boxes may be absent; null ones are skipped.
            for (AABB box : new AABB[] {spec.console(), spec.nav(), spec.storage()}) if (box != null) keepBox(box);
            if (spec.pilotStand() != null) keepStanding(spec.pilotStand());
        }

        private static long pair(int first, int second) {
            // The first value fills the high 32 bits. The second is masked to its low 32 bits, so
            // a negative second value cannot spill its sign into the high half. Example: pair(1,
            // -1) is 0x00000001FFFFFFFF.
            return ((long) first) << 32 ^ (second & 0xFFFFFFFFL);
        }

        private static void widen(Map<Long, int[]> map, long key, int value) {
            // A new line starts as the single-value range {value, value}.
            int[] range = map.computeIfAbsent(key, k -> new int[] {value, value});
            range[0] = Math.min(range[0], value);
            range[1] = Math.max(range[1], value);
        }

        private void keepBox(AABB box) {
            // x and z are shifted by half a cell because model cells are centred on whole x and z,
            // while y is not. The 1.0E-6 margins keep a box edge that lies on a cell boundary from
            // claiming the next cell. For example, x from -0.5 to 0.5 gives only cell 0, and y
            // from 0 to 2 gives cells 0 and 1.
            for (int x = (int) Math.floor(box.f_82288_ + 0.5 + 1.0E-6); x <= (int) Math.floor(box.f_82291_ + 0.5 - 1.0E-6); x++)
                for (int y = (int) Math.floor(box.f_82289_ + 1.0E-6); y <= (int) Math.floor(box.f_82292_ - 1.0E-6); y++)
                    for (int z = (int) Math.floor(box.f_82290_ + 0.5 + 1.0E-6); z <= (int) Math.floor(box.f_82293_ + 0.5 - 1.0E-6); z++)
                        keptFree.add(BlockPos.m_121882_(x, y, z));
        }

        private void keepStanding(Vec3 point) {
            // A standing spot keeps its own cell and the one above it free, two cells high.
            BlockPos cell = VehicleFurnishing.cellOf(point);
            keptFree.add(cell.m_121878_());
            keptFree.add(cell.m_7494_().m_121878_());
        }

        boolean inside(int x, int y, int z) {
            // The floor row, y 0 and below, is never room, and neither is any hull cell.
            if (y < 1 || cells.has(x, y, z)) return false;
            int[] ry = ys.get(pair(x, z));
            int[] rx = xs.get(pair(y, z));
            int[] rz = zs.get(pair(x, y));
            // The comparisons are strict, so a cell on the outermost hull value of any axis is
            // outside. A line with no hull cells at all also leaves the cell outside.
            return ry != null && rx != null && rz != null
                    && ry[0] < y && y < ry[1] && rx[0] < x && x < rx[1] && rz[0] < z && z < rz[1];
        }

        boolean inside(BlockPos o) {
            return inside(o.m_123341_(), o.m_123342_(), o.m_123343_());
        }

        boolean keptFree(BlockPos o) {
            return keptFree.contains(o.m_121878_());
        }

        void forEachInside(Consumer<BlockPos> out) {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (Map.Entry<Long, int[]> col : ys.entrySet()) {
                // The arithmetic shift recovers x from the high half and the int cast recovers z
                // from the low half, undoing pair().
                int x = (int) (col.getKey() >> 32);
                int z = (int) col.getKey().longValue();
                // Only y strictly between the column's hull ends, and never below 1, is tried;
                // inside() still checks the other two axes.
                for (int y = Math.max(col.getValue()[0] + 1, 1); y < col.getValue()[1]; y++)
                    if (inside(x, y, z)) out.accept(cursor.m_122178_(x, y, z));
            }
        }
    }

    /** The cell a model-space point belongs to. */
    static BlockPos cellOf(Vec3 model) {
        // x and z are shifted by half and y is not; the sum is then floored. Example: model (0.4,
        // 1.2, -0.6) becomes (0.9, 1.2, -0.1), which is cell (0, 1, -1).
        return BlockPos.m_274561_(model.f_82479_ + 0.5, model.f_82480_, model.f_82481_ + 0.5);
    }

    /**
     * EnumMap is not thread-safe, so all access goes through the synchronized volume().
     */
    private static final Map<VehicleKind, Volume> VOLUMES = new EnumMap<>(VehicleKind.class);

    static synchronized Volume volume(VehicleKind kind) {
        // Each kind's volume is built once on first use and shared after that.
        return VOLUMES.computeIfAbsent(kind, Volume::new);
    }

    /** What a survey found: blocks and entities to take, their pieces, or a
     *  refusal naming where and on what. */
    record Survey(List<BlockPos> blocks, List<Entity> entities, ListTag pieces,
                  String refusal, BlockPos at, Component what) {
        /**
         * A limit refusal has no position; tell() relies on that to pick its message.
         */
        boolean refused() {
            return refusal != null;
        }
    }

    private static Survey refused(String key, BlockPos at, Component what) {
        // A refusal carries no blocks, entities or pieces, so take() leaves the world as it is.
        return new Survey(List.of(), List.of(), new ListTag(), key, at, what);
    }

    /** Walks the room of an anchored ship and collects its furnishing as
     *  pieces, or refuses at the first block that may not travel. */
    static Survey survey(ServerLevel level, VehicleBook.Entry e) {
        // Ships that are not anchored, or have no position or no spec, get an empty survey that is
        // not refused, and take() then does nothing.
        if (e.kind().carrier() != VehicleKind.Carrier.ANCHOR || e.pos() == null
                || VehicleSpec.of(e.kind()) == null) return new Survey(List.of(), List.of(), new ListTag(), null, null, null);
        BlockPos anchor = e.pos();
        Direction facing = e.facing();
        // Block states are stored turned to north, so place() can turn them to whatever facing the
        // ship has by then.
        Rotation toNorth = inverse(rotationOf(facing));
        Volume vol = volume(e.kind());
        List<BlockPos> blocks = new ArrayList<>();
        ListTag pieces = new ListTag();
        // A one-slot array lets the lambda record the first refusal. The walk cannot be broken
        // off, so every later cell returns at once.
        Survey[] stop = {null};
        vol.forEachInside(o -> {
            if (stop[0] != null) return;
            BlockPos at = VehicleCells.cellAt(anchor, facing, o);
            // An unloaded cell refuses the whole survey.
            if (!level.m_46749_(at)) {
                stop[0] = refused("message.dmzsparking.vehicle.not_loaded", at, Component.m_237119_());
                return;
            }
            BlockState s = level.m_8055_(at);
            // Air, the hull, the anchor, the ship's own devices and its
            // fitted interior are no furnishing.
            if (s.m_60795_() || s.m_60734_() instanceof VehicleHullBlock
                    || s.m_60734_() instanceof VehicleAnchorBlock
                    || VehicleTanks.ownDeviceAt(level, e, at)
                    || VehicleInterior.fitted(e.kind(), o, s)) {
                return;
            }
            BlockEntity be = level.m_7702_(at);
            String why = blockRule(BuiltInRegistries.f_256975_.m_7981_(s.m_60734_()), be != null,
                    s.m_60734_() instanceof LiquidBlock, s.m_60819_().m_76170_(),
                    s.m_60734_() instanceof BaseFireBlock);
            if (LEAVE.equals(why)) return;
            if (why != null) {
                // Kept as an immutable position, like every taken block, since these outlive the
                // walk.
                stop[0] = refused(why, at.m_7949_(), s.m_60734_().m_49954_());
                return;
            }
            CompoundTag piece = new CompoundTag();
            // o is the shared cursor, so its coordinates are copied into an int array rather than
            // kept.
            piece.m_128385_("o", new int[] {o.m_123341_(), o.m_123342_(), o.m_123343_()});
            piece.m_128365_("block", NbtUtils.m_129202_(s.m_60717_(toNorth)));
            // Block entity data is kept only when the cell has a block entity; place() uses the
            // presence of "daten" as its test.
            if (be != null) piece.m_128365_("daten", be.m_187482_());
            pieces.add(piece);
            blocks.add(at.m_7949_());
        });
        if (stop[0] != null) return stop[0];
        // Armour stands and frames in the room go along with their
        // model-space position.
        List<Entity> entities = new ArrayList<>();
        // Entities are searched in the world box of the spec's extent, then filtered down to the
        // room.
        AABB box = VehicleSpec.toWorld(anchor, facing, VehicleSpec.of(e.kind()).extent());
        for (Entity w : level.m_6249_((Entity) null, box, VehicleFurnishing::carried)) {
            // A hanging entity is judged by the centre of its block position, any other entity by
            // its own position.
            Vec3 point = w instanceof HangingEntity h ? Vec3.m_82512_(h.m_31748_()) : w.m_20182_();
            Vec3 model = VehicleSpec.toModel(anchor, facing, point);
            BlockPos o = cellOf(model);
            // An entity counts when its cell or the cell above is room, so one whose feet are on
            // the floor row but whose body reaches into the room is taken.
            if (!vol.inside(o) && !vol.inside(o.m_7494_())) continue;
            CompoundTag nbt = new CompoundTag();
            // An entity that does not write itself into the tag is left in the world.
            if (!w.m_20223_(nbt)) continue;
            CompoundTag piece = new CompoundTag();
            piece.m_128365_("wesen", nbt);
            piece.m_128365_("p", doubles(model));
            // The facing at taking time is stored by name, and placeEntity turns the yaw from it.
            piece.m_128359_("richtung", facing.m_122433_());
            pieces.add(piece);
            entities.add(w);
        }
        // The limits count what the book already keeps as well.
        int keptBlocks = 0, keptEntities = 0;
        // Pieces holding "wesen" are entities; all others are blocks.
        for (int k = 0; k < e.furnishing.size(); k++) {
            if (e.furnishing.m_128728_(k).m_128441_("wesen")) keptEntities++;
            else keptBlocks++;
        }
        long bytes = bytes(pieces) + bytes(e.furnishing);
        String limit = limitRule(blocks.size() + keptBlocks, entities.size() + keptEntities, bytes);
        if (limit != null) {
            return refused(limit, null, Component.m_237110_("message.dmzsparking.vehicle.furnish_count",
                    blocks.size() + keptBlocks, MAX_BLOCKS, entities.size() + keptEntities,
                    MAX_ENTITIES, bytes / 1024, MAX_BYTES / 1024));
        }
        return new Survey(blocks, entities, pieces, null, null, null);
    }

    /** Living armour stands and hanging entities other than leash knots. */
    static boolean carried(Entity w) {
        // Dead entities are never carried.
        return w.m_6084_() && (w instanceof ArmorStand
                || (w instanceof HangingEntity && !(w instanceof LeashFenceKnotEntity)));
    }

    private static ListTag doubles(Vec3 v) {
        ListTag list = new ListTag();
        list.add(DoubleTag.m_128500_(v.f_82479_));
        list.add(DoubleTag.m_128500_(v.f_82480_));
        list.add(DoubleTag.m_128500_(v.f_82481_));
        return list;
    }

    /** Counts the items of every stack in a tag, nested containers included. */
    static long items(Tag t) {
        long n = 0;
        // Any compound with a string "id" and a numeric "Count" is a stack, and its children are
        // still searched, so a container's contents count on top of the container. Example: 64
        // bread plus a shulker box holding 64 bread gives 64 + 1 + 64 = 129.
        if (t instanceof CompoundTag ct) {
            // 8 is a string tag, 99 any numeric tag
            if (ct.m_128425_("id", 8) && ct.m_128425_("Count", 99)) {
                n += ct.m_128445_("Count");
            }
            for (String k : ct.m_128431_()) n += items(ct.m_128423_(k));
        } else if (t instanceof ListTag lt) {
            for (Tag x : lt) n += items(x);
        }
        return n;
    }

    /** Raw bytes the furnishing NBT would add to the book file. */
    static long bytes(ListTag list) {
        // The writer takes a compound, so the list is wrapped under "l".
        CompoundTag wrap = new CompoundTag();
        wrap.m_128365_("l", list);
        // Writing to a null stream keeps only the byte count; no compression is applied.
        DataOutputStream out = new DataOutputStream(OutputStream.nullOutputStream());
        try {
            NbtIo.m_128941_(wrap, out);
        } catch (IOException never) {
            // Returning the maximum exceeds every limit, so the survey is refused.
            return Long.MAX_VALUE;
        }
        return out.size();
    }

    /** Adds a survey's pieces to the book and clears them from the world. */
    static void take(ServerLevel level, VehicleBook.Entry e, Survey s) {
        // A null, refused or empty survey changes nothing.
        if (s == null || s.refused() || s.pieces().isEmpty()) return;
        // The pieces enter the book, and the book is marked for saving, before any block or entity
        // is removed, so what is cleared is already recorded.
        e.furnishing.addAll(s.pieces());
        VehicleBook.of(level.m_7654_()).m_77762_();
        for (BlockPos at : s.blocks()) {
            // Block entities go first; their data is already in the pieces.
            level.m_46747_(at);
            // 50: update clients, known shape, no drops
            level.m_7731_(at, Blocks.f_50016_.m_49966_(), 50);
        }
        for (Entity w : s.entities()) w.m_146870_();
        DMZSparking.LOGGER.info("[Vehicle] furnishing of {} {} taken into its book: {} blocks, {} stands and frames, {} items; book now {} items.",
                e.kind().id(), e.id(), s.blocks().size(), s.entities().size(), items(s.pieces()), items(e.furnishing));
    }

    /** Tells the player why a survey was refused. */
    static void tell(ServerPlayer player, Survey s) {
        if (player == null || s == null || !s.refused()) return;
        // A limit refusal is followed by the count line. Other refusals name the block, the
        // position and the reason.
        if (s.at() == null) player.m_213846_(Component.m_237115_(s.refusal()).m_130946_(" ").m_7220_(s.what()));
        else player.m_213846_(Component.m_237110_("message.dmzsparking.vehicle.furnish_refused_at", s.what(),
                s.at().m_123344_(), Component.m_237115_(s.refusal())));
    }

    /** Sets the book's furnishing back around the anchor, turned to the
     *  facing; what cannot be set stays in the book. */
    static void place(ServerLevel level, BlockPos anchor, Direction facing, VehicleBook.Entry e) {
        if (e == null || e.furnishing.isEmpty()) return;
        Rotation turn = rotationOf(facing);
        // Items are counted before setting so the log can tell set items from kept ones.
        long before = items(e.furnishing);
        ListTag keep = new ListTag();
        // Neighbour updates wait until the book is rewritten.
        List<BlockPos> set = new ArrayList<>();
        int entities = 0;
        for (int k = 0; k < e.furnishing.size(); k++) {
            CompoundTag piece = e.furnishing.m_128728_(k);
            if (piece.m_128441_("wesen")) {
                Place p = placeEntity(level, anchor, facing, piece);
                // Only BLOCKED keeps an entity piece. WORLD_WINS drops it without spawning and
                // KEPT spawns it; only spawned ones are counted.
                if (p != Place.BLOCKED) { if (p == Place.KEPT) entities++; }
                else keep.add(piece);
                continue;
            }
            int[] offset = piece.m_128465_("o");
            BlockState state = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), piece.m_128469_("block"));
            // A missing "o" gives an array of the wrong length. A state that reads as air under a
            // name other than minecraft:air is a block that could not be read.
            if (offset.length != 3 || (state.m_60795_() && !"minecraft:air".equals(piece.m_128469_("block").m_128461_("Name")))) {
                keep.add(piece); // an unreadable piece stays in the book
                continue;
            }
            // Stored states face north, so turning by rotationOf(facing) gives the ship's current
            // facing.
            state = state.m_60717_(turn);
            BlockPos at = VehicleCells.cellAt(anchor, facing, new BlockPos(offset[0], offset[1], offset[2]));
            // An unloaded cell keeps its piece in the book.
            if (!level.m_46749_(at)) {
                keep.add(piece);
                continue;
            }
            BlockState there = level.m_8055_(at);
            BlockEntity thereBe = level.m_7702_(at);
            // What already stands there wins.
            boolean same = there.equals(state) && (piece.m_128441_("daten")
                    ? thereBe != null && piece.m_128469_("daten").equals(thereBe.m_187482_())
                    : thereBe == null);
            // Free cells are what blockRule leaves behind: air, fire and flowing liquid. A liquid
            // source is not free.
            boolean free = there.m_60795_() || there.m_60734_() instanceof BaseFireBlock
                    || there.m_60734_() instanceof LiquidBlock && !there.m_60819_().m_76170_();
            Place p = placeRule(same, free);
            if (p == Place.BLOCKED) {
                keep.add(piece);
                DMZSparking.LOGGER.warn("[Vehicle] furnishing {} of {} cannot stand at {} ({} is there) - it stays in the book.",
                        state.m_60734_().m_49954_().getString(), e.id(), at.m_123344_(),
                        there.m_60734_().m_49954_().getString());
                continue;
            }
            if (p == Place.KEPT) {
                // 18: update clients, known shape
                level.m_7731_(at, state, 18);
                BlockEntity be = level.m_7702_(at);
                if (be != null && piece.m_128441_("daten")) {
                    CompoundTag data = piece.m_128469_("daten").m_6426_();
                    // The stored data still names the cell it was taken from, so it is pointed at
                    // the new cell before loading.
                    data.m_128405_("x", at.m_123341_());
                    data.m_128405_("y", at.m_123342_());
                    data.m_128405_("z", at.m_123343_());
                    be.m_142466_(data);
                    // Marked changed so the loaded data is saved with its chunk.
                    be.m_6596_();
                }
                set.add(at);
            }
        }
        // The book is rewritten in place with only the kept pieces and marked for saving before
        // any neighbour is told.
        e.furnishing.clear();
        e.furnishing.addAll(keep);
        VehicleBook.of(level.m_7654_()).m_77762_();
        // Each set cell is announced with the block that now stands there.
        for (BlockPos at : set) level.m_46672_(at, level.m_8055_(at).m_60734_());
        DMZSparking.LOGGER.info("[Vehicle] furnishing of {} {} set at {}: {} blocks, {} stands and frames, {} of {} items set, {} pieces ({} items) kept in the book.",
                e.kind().id(), e.id(), anchor.m_123344_(), set.size(), entities,
                before - items(keep), before, keep.size(), items(keep));
        // the owner hears of pieces that stayed in the book
        if (!keep.isEmpty() && e.owner() != null) {
            // Only an online owner hears; nothing is kept for an offline one.
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(e.owner());
            if (owner != null) owner.m_213846_(Component.m_237110_(
                    "message.dmzsparking.vehicle.furnish_kept", keep.size()));
        }
    }

    /** Sets a stored armour stand or frame back at its turned position. */
    private static Place placeEntity(ServerLevel level, BlockPos anchor, Direction facing, CompoundTag piece) {
        CompoundTag nbt = piece.m_128469_("wesen").m_6426_();
        // 6 is the double tag type. A missing or mistyped list comes back with a size other than 3
        // and keeps the piece in the book.
        ListTag pos = piece.m_128437_("p", 6);
        Direction from = Direction.m_122402_(piece.m_128461_("richtung"));
        if (pos.size() != 3 || from == null) return Place.BLOCKED;
        // An entity still in the world stays as it is.
        if (nbt.m_128403_("UUID") && level.m_8791_(nbt.m_128342_("UUID")) != null) return Place.WORLD_WINS;
        Vec3 world = VehicleSpec.toWorld(anchor, facing,
                new Vec3(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2)));
        // An unloaded target keeps the piece in the book.
        if (!level.m_46749_(BlockPos.m_274446_(world))) return Place.BLOCKED;
        nbt.m_128365_("Pos", doubles(world));
        // "TileX" marks a hanging entity, so its block position is rewritten from the new point as
        // well.
        if (nbt.m_128441_("TileX")) { // hanging entities stand by their block position
            BlockPos tile = BlockPos.m_274446_(world);
            nbt.m_128405_("TileX", tile.m_123341_());
            nbt.m_128405_("TileY", tile.m_123342_());
            nbt.m_128405_("TileZ", tile.m_123343_());
        }
        Entity ent = EntityType.m_20642_(nbt, level).orElse(null);
        if (ent == null) return Place.BLOCKED;
        // Turn the yaw from the facing it was taken at to the current one.
        float yaw = ent.m_7890_(rotationOf(facing).m_55952_(inverse(rotationOf(from))));
        ent.m_7678_(world.f_82479_, world.f_82480_, world.f_82481_, yaw, ent.m_146909_());
        // Hanging entities take their position again; living ones turn body
        // and head along.
        if (ent instanceof HangingEntity) ent.m_6034_(world.f_82479_, world.f_82480_, world.f_82481_);
        else if (ent instanceof LivingEntity le) {
            le.m_5618_(yaw);
            le.m_5616_(yaw);
        }
        // A refused spawn keeps the piece in the book.
        return level.m_7967_(ent) ? Place.KEPT : Place.BLOCKED;
    }

    record Spot(VehicleBook.Entry entry, BlockPos anchor, BlockPos offset, boolean inside, boolean keptFree) {
    }

    /** The ship whose room or kept-free cells hold this position, if any. */
    static Spot spotAt(ServerLevel level, BlockPos pos) {
        for (VehicleRegistry.Placed p : VehicleRegistry.near(level)) {
            // The block centre is tested against each ship's bounds before the finer room test;
            // the first matching ship wins.
            if (!p.bounds().m_82393_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)) continue;
            BlockPos o = VehicleCells.offsetOf(p.anchor(), p.facing(), pos);
            Volume vol = volume(p.kind());
            boolean inside = vol.inside(o);
            boolean free = vol.keptFree(o);
            if (!inside && !free) continue;
            VehicleBook.Entry e = level.m_7702_(p.anchor()) instanceof VehicleAnchorBlockEntity be
                    ? VehicleBook.of(level.m_7654_()).get(be.ship()) : null;
            return new Spot(e, p.anchor(), o, inside, free);
        }
        return null;
    }

    /** The crew is whoever may board the ship. */
    static boolean crew(VehicleBook.Entry e, ServerPlayer p) {
        return VehiclePolicy.mayBoard(e, p);
    }

    static AABB boxOf(VehicleKind kind, BlockPos anchor, Direction facing) {
        // Gives the box that a placed ship of this kind, anchor and facing would have.
        return new VehicleRegistry.Placed(anchor, kind, facing, 0).bounds();
    }

    /** Whether a ship is being set, taken away or not yet ready here. */
    static boolean busyAt(ServerLevel level, BlockPos pos) {
        // Jobs record their dimension as the text of the level key's location, compared here as
        // strings.
        String dim = level.m_46472_().m_135782_().toString();
        double x = pos.m_123341_() + 0.5, y = pos.m_123342_() + 0.5, z = pos.m_123343_() + 0.5;
        for (VehicleBuild.Job job : VehicleBuild.Record.of(level.m_7654_()).jobs.values()) {
            if (job.dimension.equals(dim) && boxOf(job.kind, job.anchor, job.facing).m_82393_(x, y, z)) return true;
        }
        for (VehicleTeardown.Job job : VehicleTeardown.Record.of(level.m_7654_()).jobs.values()) {
            if (job.dimension.equals(dim) && boxOf(job.kind, job.anchor, job.facing).m_82393_(x, y, z)) return true;
        }
        // An anchored ship that is not yet ready counts as busy over its whole box.
        for (VehicleRegistry.Placed p : VehicleRegistry.near(level)) {
            if (p.bounds().m_82393_(x, y, z)
                    && level.m_7702_(p.anchor()) instanceof VehicleAnchorBlockEntity be
                    && !VehicleBuild.ready(level, p.anchor(), be.ship())) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // nothing is placed where a ship is being set or taken away
        if (busyAt(level, event.getPos())) {
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237115_("message.dmzsparking.vehicle.not_ready"), true);
            }
            return;
        }
        Spot s = spotAt(level, event.getPos());
        if (s == null) return;
        BlockState placed = event.getPlacedBlock();
        // A placement by anything but a player passes null and is refused as not crew.
        ServerPlayer player = event.getEntity() instanceof ServerPlayer sp ? sp : null;
        // A ship without an entry is never under way. Building also counts as under way.
        boolean underway = s.entry() != null && (VehicleVoyage.underway(level.m_7654_(), s.entry().id())
                || VehicleBuild.running(level.m_7654_(), s.entry().id()));
        String why = buildRule(player != null, player != null && crew(s.entry(), player), s.keptFree(), underway,
                blockRule(BuiltInRegistries.f_256975_.m_7981_(placed.m_60734_()), placed.m_155947_(),
                        placed.m_60734_() instanceof LiquidBlock, placed.m_60819_().m_76170_(), false));
        if (why != null) {
            event.setCanceled(true);
            // Non-players are refused silently.
            if (player != null) player.m_5661_(Component.m_237115_(why), true);
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Only breaks by a player are judged; everything else passes.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getPlayer() instanceof ServerPlayer player)) return;
        // nothing is broken where a ship is being set or taken away
        if (busyAt(level, event.getPos())) {
            event.setCanceled(true);
            player.m_5661_(Component.m_237115_("message.dmzsparking.vehicle.not_ready"), true);
            return;
        }
        BlockState s = event.getState();
        // The anchor is always a ship part. A hull block counts only when the registry finds a
        // ship at that position.
        boolean hullPart = (s.m_60734_() instanceof VehicleHullBlock || s.m_60734_() instanceof VehicleAnchorBlock)
                && (VehicleRegistry.shipAt(level, event.getPos()) != null
                    || s.m_60734_() instanceof VehicleAnchorBlock);
        Spot spot = spotAt(level, event.getPos());
        if (!hullPart && spot == null) return;
        // Own devices count as ship parts, but only inside a ship with an entry.
        boolean device = spot != null && spot.entry() != null
                && VehicleTanks.ownDeviceAt(level, spot.entry(), event.getPos());
        String why = breakRule(hullPart || device, VehiclePolicy.operator(player),
                hullPart || spot != null && crew(spot.entry(), player));
        if (why != null) {
            event.setCanceled(true);
            player.m_5661_(Component.m_237115_(why), true);
        }
    }

    /** Filled buckets are not emptied into a ship nor where a ship is being
     *  set or taken away. */
    @SubscribeEvent
    public static void onBucket(FillBucketEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Empty buckets and buckets without a fluid pass, so only emptying is stopped.
        if (!(event.getEmptyBucket().m_41720_() instanceof BucketItem b) || b.getFluid() == Fluids.f_76191_) return;
        if (!(event.getTarget() instanceof BlockHitResult hit)) return;
        // The fluid goes into the neighbour on the clicked face, so both that cell and the clicked
        // one are checked. Busy is tested only for the neighbour.
        BlockPos into = hit.m_82425_().m_121945_(hit.m_82434_());
        if (spotAt(level, hit.m_82425_()) != null || spotAt(level, into) != null || busyAt(level, into)) {
            event.setCanceled(true);
            event.getEntity().m_5661_(Component.m_237115_("message.dmzsparking.vehicle.furnish_no_liquid"), true);
        }
    }

    // ---------------------------------------------------------------------
    // Persistence
    // ---------------------------------------------------------------------

    /** Reads a ship's kept furnishing from its saved entry. */
    static void load(VehicleBook.Entry e, CompoundTag tag) {
        // Cleared first so that loading twice does not double the pieces.
        e.furnishing.clear();
        // 10 is the compound tag type; a missing key gives an empty list.
        e.furnishing.addAll(tag.m_128437_("einrichtung", 10));
    }

    /**
     * The taking and setting rules played through with bare numbers:
     * keys stand in for cells, values for items.
     */
    static List<String> ruleCheck() {
        List<String> wrong = new ArrayList<>();
        Map<Integer, Integer> world = new HashMap<>(); // cell -> items piece
        Map<Integer, Integer> book = new HashMap<>();

        // taking stows every item, cell by cell
        world.put(1, 1728);
        world.put(2, 1);
        world.put(3, 4);
        int total = sum(world, book);
        simTake(world, book);
        if (sum(world, book) != total || !world.isEmpty()) wrong.add("taking the furnishing does not move it whole into the book");

        // setting brings everything back once the cells are free
        simPlace(world, book, Set.of());
        if (sum(world, book) != total || !book.isEmpty()) wrong.add("setting the furnishing does not bring it back exactly once and empty the book");

        // a taken cell keeps its piece in the book
        simTake(world, book);
        // Cell 2 is foreign, so its one item stays in the book while the others are set.
        simPlace(world, book, Set.of(2));
        if (sum(world, book) != total || !Integer.valueOf(1).equals(book.get(2)) || world.containsKey(2)) wrong.add("a taken cell loses its piece instead of keeping it in the book");
        simPlace(world, book, Set.of());
        if (sum(world, book) != total || !book.isEmpty()) wrong.add("a kept piece does not come back once its cell is free");

        // a failed pack loses nothing; a resumed one does not double items
        simTake(world, book);
        simPlace(world, book, Set.of());
        if (sum(world, book) != total) wrong.add("a failed pack loses or doubles furnishing");
        // Copying the world into the book makes every piece stand in both places, as after a set
        // that stopped midway. Matching cells must drop their book copy.
        book.putAll(world);
        simPlace(world, book, Set.of());
        if (sum(world, book) != total || !book.isEmpty()) wrong.add("a resumed set doubles furnishing that already stands");
        return wrong;
    }

    /** The taking rule as bare moves. */
    private static void simTake(Map<Integer, Integer> world, Map<Integer, Integer> book) {
        book.putAll(world);
        world.clear();
    }

    /** The setting rule as bare moves. */
    private static void simPlace(Map<Integer, Integer> world, Map<Integer, Integer> book, Set<Integer> foreign) {
        // The keys are copied because the loop removes entries from the book.
        for (Integer k : List.copyOf(book.keySet())) {
            Place p = placeRule(book.get(k).equals(world.get(k)),
                    !world.containsKey(k) && !foreign.contains(k));
            if (p == Place.KEPT) world.put(k, book.get(k));
            // Any outcome but BLOCKED leaves the book, as in place().
            if (p != Place.BLOCKED) book.remove(k);
        }
    }

    private static int sum(Map<Integer, Integer> world, Map<Integer, Integer> book) {
        int s = 0;
        for (int v : world.values()) s += v;
        for (int v : book.values()) s += v;
        return s;
    }

    /**
     * Returns the failed checks, empty when all hold.
     */
    static List<String> check() {
        List<String> wrong = new ArrayList<>(ruleCheck());
        ResourceLocation stone = new ResourceLocation("minecraft", "stone");
        ResourceLocation chest = new ResourceLocation("minecraft", "chest");
        ResourceLocation device = new ResourceLocation("dragonminez", "gravity_device");
        ResourceLocation foreignPlain = new ResourceLocation("othermod", "plank");
        ResourceLocation foreignMachine = new ResourceLocation("othermod", "machine");
        // vanilla, own and plain foreign blocks ride along
        if (blockRule(stone, false, false, false, false) != null
                || blockRule(chest, true, false, false, false) != null
                || blockRule(device, true, false, false, false) != null
                || blockRule(foreignPlain, false, false, false, false) != null) {
            wrong.add("a vanilla block, a chest, a DragonMineZ device or a plain block of another mod does not travel as furnishing");
        }
        // foreign machines, liquid sources, pistons and TNT are refused
        if (!"message.dmzsparking.vehicle.furnish_reason_foreign".equals(blockRule(foreignMachine, true, false, false, false))
                || !"message.dmzsparking.vehicle.furnish_reason_liquid".equals(blockRule(new ResourceLocation("minecraft", "water"), false, true, true, false))
                || !"message.dmzsparking.vehicle.furnish_reason_piston".equals(blockRule(new ResourceLocation("minecraft", "sticky_piston"), false, false, false, false))
                || !"message.dmzsparking.vehicle.furnish_reason_tnt".equals(blockRule(new ResourceLocation("minecraft", "tnt"), false, false, false, false))) {
            wrong.add("a machine of another mod, a liquid source, a piston or TNT is carried instead of refused with its reason");
        }
        // flowing fluids and fire do not keep a ship from leaving
        if (!LEAVE.equals(blockRule(new ResourceLocation("minecraft", "water"), false, true, false, false))
                || !LEAVE.equals(blockRule(new ResourceLocation("minecraft", "fire"), false, false, false, true))) {
            wrong.add("flowing water or fire keeps a ship from leaving");
        }
        // the crew builds in free cells; outsiders, mobs and refused blocks do not
        if (buildRule(true, true, false, false, null) != null
                || buildRule(true, false, false, false, null) == null
                || buildRule(false, false, false, false, null) == null
                || buildRule(true, true, true, false, null) == null
                || buildRule(true, true, false, true, null) == null
                || buildRule(true, true, false, false, "message.dmzsparking.vehicle.furnish_reason_tnt") == null
                || buildRule(true, true, false, false, LEAVE) != null) {
            wrong.add("the building rule lets a stranger, a mob, a kept-free cell, a ship under way or a refused block through, or stops the crew");
        }
        // the crew breaks its furnishing, strangers do not, ship parts only for operators
        if (breakRule(false, false, true) != null
                || breakRule(false, false, false) == null
                || breakRule(true, false, true) == null
                || breakRule(true, true, true) != null) {
            wrong.add("the crew cannot break its furnishing, a stranger can, or the ship's own parts can be broken out");
        }
        // the limits hold at their edges
        if (limitRule(MAX_BLOCKS, MAX_ENTITIES, MAX_BYTES) != null
                || limitRule(MAX_BLOCKS + 1, 0, 0) == null
                || limitRule(0, MAX_ENTITIES + 1, 0) == null
                || limitRule(0, 0, MAX_BYTES + 1) == null) {
            wrong.add("the furnishing limits do not hold at their edges");
        }
        // turning matches the ship's cells in every horizontal facing
        for (Direction f : Direction.Plane.HORIZONTAL) {
            // Model north is -z, so offset (0, 0, -1) must land one step toward the facing, and
            // turning there and back must give NONE.
            if (rotationOf(f).m_55954_(Direction.NORTH) != f
                    || !VehicleCells.cellAt(BlockPos.f_121853_, f, new BlockPos(0, 0, -1)).equals(BlockPos.f_121853_.m_121945_(f))
                    || inverse(rotationOf(f)).m_55952_(rotationOf(f)) != Rotation.NONE) {
                wrong.add("furnishing turned to " + f + " does not turn with the ship's cells");
            }
        }
        // room per ship: room exists, seats free, the floor never
        for (VehicleKind k : new VehicleKind[] {VehicleKind.CC_NAMEK, VehicleKind.TRANSPORTER, VehicleKind.CUBE}) {
            Volume vol = volume(k);
            int[] count = {0};
            vol.forEachInside(o -> count[0]++);
            VehicleSpec spec = VehicleSpec.of(k);
            if (count[0] == 0) wrong.add(k.id() + " has no room for furnishing");
            if (spec != null) {
                for (VehicleSpec.Seat s : spec.seats()) {
                    if (!vol.keptFree(cellOf(s.center()))) wrong.add(k.id() + ": seat " + s.index() + " is not kept free");
                }
                if (vol.inside(0, 0, 0) || vol.inside(0, -1, 0)) wrong.add(k.id() + ": the anchor's floor row counts as room");
            }
        }
        // items are counted through containers, shulker boxes included
        CompoundTag chestData = new CompoundTag();
        ListTag stacks = new ListTag();
        CompoundTag bread = new CompoundTag();
        bread.m_128359_("id", "minecraft:bread");
        bread.m_128344_("Count", (byte) 64);
        CompoundTag box = new CompoundTag();
        box.m_128359_("id", "minecraft:shulker_box");
        box.m_128344_("Count", (byte) 1);
        CompoundTag inner = new CompoundTag();
        ListTag innerItems = new ListTag();
        innerItems.add(bread.m_6426_());
        inner.m_128365_("Items", innerItems);
        CompoundTag beTag = new CompoundTag();
        beTag.m_128365_("BlockEntityTag", inner);
        box.m_128365_("tag", beTag);
        stacks.add(bread);
        stacks.add(box);
        chestData.m_128365_("Items", stacks);
        // 64 bread plus the box, 1, plus 64 bread inside makes 129.
        if (items(chestData) != 129) wrong.add("the item count of the log misses nested containers");
        // kept pieces survive saving and loading
        VehicleBook book = new VehicleBook();
        VehicleBook.Entry e = book.create(VehicleKind.CC_NAMEK, UUID.fromString("00000000-0000-0000-0000-0000000000f1"), "F");
        CompoundTag piece = new CompoundTag();
        piece.m_128385_("o", new int[] {1, 2, -3});
        piece.m_128365_("block", NbtUtils.m_129202_(Blocks.f_50087_.m_49966_()));
        CompoundTag data = new CompoundTag();
        data.m_128359_("marke", "x");
        piece.m_128365_("daten", data);
        e.furnishing.add(piece);
        // Saves into a fresh tag and loads a new book from it.
        VehicleBook back = VehicleBook.load(book.m_7176_(new CompoundTag()));
        VehicleBook.Entry reloaded = back.get(e.id());
        if (reloaded == null || reloaded.furnishing.size() != 1 || !piece.equals(reloaded.furnishing.m_128728_(0))) {
            wrong.add("kept furnishing does not survive saving and loading the book");
        }
        // The locked box must cover every cell of the ship model in every facing.
        for (VehicleKind k : VehicleKind.values()) {
            if (k.carrier() != VehicleKind.Carrier.ANCHOR || VehicleSpec.of(k) == null) continue;
            List<BlockPos> cells = new ArrayList<>(VehicleCells.of(k).offsets());
            // Fitted interior cells are checked along with the hull cells.
            for (long index : VehicleInterior.of(k).order) cells.add(BlockPos.m_122022_(index));
            for (Direction f : Direction.Plane.HORIZONTAL) {
                // Any anchor serves; every horizontal facing is tried.
                AABB bounds = boxOf(k, new BlockPos(100, 64, -40), f);
                for (BlockPos offset : cells) {
                    BlockPos worldCell = VehicleCells.cellAt(new BlockPos(100, 64, -40), f, offset);
                    if (!bounds.m_82393_(worldCell.m_123341_() + 0.5, worldCell.m_123342_() + 0.5, worldCell.m_123343_() + 0.5)) {
                        wrong.add(k.id() + " facing " + f + ": cell " + offset.m_123344_()
                                + " lies outside the box locked while it is set or taken away");
                        break;
                    }
                }
            }
        }
        return wrong;
    }
}
