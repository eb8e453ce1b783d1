/*
 * Surveys the blocks around a ship core into a list of pieces, each holding an offset from the
 * core, a block state and any block entity data, and can clear those blocks from the world or
 * check whether a list fits at a place. A build is held as a Job in JOBS, and its chunks are kept
 * loaded by tickets. Each server tick at END sets a budget of pieces per job until all are
 * handled. Finishing saves the entry as STANDING, keeps only the pieces that could not be set,
 * releases the tickets and moves waiting players aboard. When a build cannot start or its place is
 * taken, the entry is packed and a capsule goes to its owner, or stays owed until the owner is
 * online. Owed capsules are retried every 100 ticks and at login, and login also returns a player
 * whose flight ended while offline.
 */
package com.nornelio.dmzsparking.vehicle.own;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.vehicle.VehicleAreas;
import com.nornelio.dmzsparking.vehicle.VehicleFurnishing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The lifecycle of own ships: the survey that turns blocks into pieces, the build that sets
 * a ship over ticks, packing into a capsule when a ship cannot stand, and the moves of
 * players onto and beside their ships.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class OwnShips {
    private OwnShips() {}

    /**
     * Ticket type that holds a build's chunks. startBuild adds one per chunk and release removes
     * it with the same level, 0, and chunk value, so both sides must pass matching arguments.
     */
    static final TicketType<ChunkPos> TICKET = TicketType.m_9462_("dmzsparking_own_ship",
            Comparator.comparingLong(ChunkPos::m_45588_));
    private static final String LEAVE = "";

    /** How one position counts for the shape: null when not loaded, else empty, core, hull or other. */
    static OwnShipRules.Cell cell(ServerLevel level, BlockPos pos) {
        // Returning null for an unloaded position lets the shape reader tell missing world data
        // apart from real empty space.
        if (!level.m_46749_(pos)) {
            return null;
        }
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) {
            return OwnShipRules.Cell.EMPTY;
        }
        Block block = state.m_60734_();
        // The core is tested first, so a core block counts as CORE before the hull test is asked.
        return block == OwnShipRegistration.CORE.get() ? OwnShipRules.Cell.CORE
                : OwnShipRegistration.hull(block) ? OwnShipRules.Cell.HULL : OwnShipRules.Cell.OTHER;
    }

    /**
     * One survey: either the pieces and positions with the main plating colour, or the reason
     * the shape was refused.
     */
    record Survey(OwnShipRules.Shape shape, ListTag pieces, List<BlockPos> blocks, DyeColor mainColour,
            Component refusal) {
        /**
         * On refusal the survey carries empty pieces and blocks with WHITE as its colour, so
         * callers should check this before using the other fields.
         */
        boolean refused() {
            return refusal != null;
        }
    }

    /** Reads the shape, then the hull and every enclosed block by its rule. */
    static Survey survey(ServerLevel level, BlockPos core) {
        // Limits are read once, so the refusal message quotes the same numbers the shape check
        // used.
        OwnShipRules.Limits limits = OwnShipConfig.limits();
        OwnShipRules.Shape shape = OwnShipRules.shape(pos -> cell(level, pos), core, limits);
        if (shape.refused()) {
            // The message argument depends on the key: too_many gets the maximum block count,
            // too_large gets the maximum edge, and any other key gets the failing position, or ""
            // when the shape names none.
            Component why = "message.dmzsparking.ownship.too_many".equals(shape.refusal())
                    ? Component.m_237110_(shape.refusal(), limits.maxBlocks())
                    : "message.dmzsparking.ownship.too_large".equals(shape.refusal())
                    ? Component.m_237110_(shape.refusal(), limits.maxEdge())
                    : Component.m_237110_(shape.refusal(), shape.at() == null ? "" : shape.at().m_123344_());
            return new Survey(shape, new ListTag(), List.of(), DyeColor.WHITE, why);
        }
        // Hull positions are appended before inside positions, so `blocks` and `pieces` share that
        // order, and take relies on it when clearing.
        ListTag pieces = new ListTag();
        List<BlockPos> blocks = new ArrayList<>();
        Map<DyeColor, Integer> colours = new EnumMap<>(DyeColor.class);
        for (BlockPos pos : shape.hull()) {
            BlockState state = level.m_8055_(pos);
            // Only plating blocks vote for the main colour; other hull blocks become pieces
            // without a vote.
            if (state.m_60734_() instanceof ShipPlatingBlock) {
                colours.merge(state.m_61143_(ShipPlatingBlock.COLOR), 1, Integer::sum);
            }
            pieces.add(piece(level, core, pos, state));
            blocks.add(pos);
        }
        for (BlockPos pos : shape.inside()) {
            BlockState state = level.m_8055_(pos);
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            BlockEntity blockEntity = level.m_7702_(pos);
            // The mod's own vehicle blocks are refused; everything else goes by its block rule,
            // where "" means skipped and null means taken along.
            String why = "dmzsparking".equals(id.m_135827_()) && id.m_135815_().startsWith("vehicle_")
                    ? "message.dmzsparking.ownship.reason_vehicle"
                    : VehicleFurnishing.blockRule(id, blockEntity != null, state.m_60734_() instanceof LiquidBlock,
                    state.m_60819_().m_76170_(), state.m_60734_() instanceof BaseFireBlock);
            // A skipped block is neither a piece nor in `blocks`, so take leaves it standing in
            // the world.
            if ("".equals(why)) {
                continue;
            }
            // The first refused inside block aborts the whole survey and discards the pieces
            // gathered so far, so no partial survey is returned.
            if (why != null) {
                return new Survey(shape, new ListTag(), List.of(), DyeColor.WHITE,
                        Component.m_237110_("message.dmzsparking.ownship.refused_at",
                        state.m_60734_().m_49954_(), pos.m_123344_(), Component.m_237115_(why)));
            }
            pieces.add(piece(level, core, pos, state));
            blocks.add(pos);
        }
        // The highest count wins, for example 3 white and 7 red gives red. Because of the strict
        // >, a tie goes to the colour that EnumMap reaches first, which is the DyeColor
        // declaration order. With no plating the colour stays WHITE.
        DyeColor main = DyeColor.WHITE;
        int most = 0;
        for (Map.Entry<DyeColor, Integer> c : colours.entrySet()) {
            if (c.getValue() > most) {
                main = c.getKey();
                most = c.getValue();
            }
        }
        return new Survey(shape, pieces, blocks, main, null);
    }

    /**
     * Builds one piece: "o" is the offset from the core, "block" is the serialized state, and
     * "daten" is present only when a block entity exists. For example, core (10,64,-5) and pos
     * (12,63,-5) give o = [2,-1,0]. at, stateOf, same and tickBuilds read these keys back.
     */
    private static CompoundTag piece(ServerLevel level, BlockPos core, BlockPos pos, BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128385_("o", new int[]{pos.m_123341_() - core.m_123341_(), pos.m_123342_() - core.m_123342_(),
                pos.m_123343_() - core.m_123343_()});
        tag.m_128365_("block", NbtUtils.m_129202_(state));
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity != null) {
            tag.m_128365_("daten", blockEntity.m_187482_());
        }
        return tag;
    }

    /** Clears the surveyed blocks from the world, in reverse survey order. */
    static void take(ServerLevel level, Survey survey) {
        // Walking backwards clears the inside blocks, which were appended last, before the hull
        // that encloses them.
        for (int i = survey.blocks().size() - 1; i >= 0; i--) {
            BlockPos at = survey.blocks().get(i);
            level.m_46747_(at);
            level.m_7731_(at, Blocks.f_50016_.m_49966_(), 50);
        }
    }

    /** The state a piece carries, or null when it names no known block. */
    static BlockState stateOf(CompoundTag piece) {
        // An unknown block name reads back as air. So air whose saved name is not minecraft:air
        // marks an unreadable piece, while a piece that truly stored air still returns air.
        BlockState state = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), piece.m_128469_("block"));
        return state.m_60795_() && !"minecraft:air".equals(piece.m_128469_("block").m_128461_("Name")) ? null : state;
    }

    /** The world position of a piece at `core`, or null for a malformed offset. */
    static BlockPos at(BlockPos core, CompoundTag piece) {
        // Any offset array that is not exactly three ints long gives null, and callers skip or
        // keep such pieces.
        int[] offset = piece.m_128465_("o");
        return offset.length == 3 ? core.m_7918_(offset[0], offset[1], offset[2]) : null;
    }

    /** The bounding box of a piece list, relative to the core. */
    static BlockPos[] box(ListTag pieces) {
        // lo and hi start at zero, so the core's own position is always inside the box even when
        // no piece sits there. For example, offsets [2,-1,0] and [-3,4,1] give lo (-3,-1,0) and hi
        // (2,4,1).
        int[] lo = {0, 0, 0};
        int[] hi = {0, 0, 0};
        for (int i = 0; i < pieces.size(); i++) {
            int[] offset = pieces.m_128728_(i).m_128465_("o");
            if (offset.length != 3) {
                continue;
            }
            for (int axis = 0; axis < 3; axis++) {
                lo[axis] = Math.min(lo[axis], offset[axis]);
                hi[axis] = Math.max(hi[axis], offset[axis]);
            }
        }
        return new BlockPos[]{new BlockPos(lo[0], lo[1], lo[2]), new BlockPos(hi[0], hi[1], hi[2])};
    }

    /** The chunks covered by the box of the pieces around the core. */
    static Set<ChunkPos> chunks(ListTag pieces, BlockPos core) {
        BlockPos[] bounds = box(pieces);
        Set<ChunkPos> out = new LinkedHashSet<>();
        // >> 4 is floor division by 16 and stays correct for negative coordinates. For example,
        // core x 10 with box x from -12 to 8 spans world x -2..18, which is chunks -1..1. Y is
        // ignored, and every chunk in the rectangle is added, even those no piece touches.
        for (int cx = (core.m_123341_() + bounds[0].m_123341_()) >> 4;
                cx <= (core.m_123341_() + bounds[1].m_123341_()) >> 4; cx++) {
            for (int cz = (core.m_123343_() + bounds[0].m_123343_()) >> 4;
                    cz <= (core.m_123343_() + bounds[1].m_123343_()) >> 4; cz++) {
                out.add(new ChunkPos(cx, cz));
            }
        }
        return out;
    }

    /** Whether a block may be replaced: air, or a replaceable block without fluid. */
    static boolean free(BlockState state) {
        // && binds tighter than ||, so the test is air, or else replaceable with an empty fluid
        // state.
        return state.m_60795_() || state.m_247087_() && state.m_60819_().m_76178_();
    }

    /** The block at the place already fulfils the piece: same state and same data. */
    private static boolean same(ServerLevel level, BlockPos at, BlockState state, CompoundTag piece) {
        // Both the state and the block entity data must match. A piece without "daten" matches
        // only a position that has no block entity.
        if (!level.m_8055_(at).equals(state)) {
            return false;
        }
        BlockEntity blockEntity = level.m_7702_(at);
        return piece.m_128441_("daten")
                ? blockEntity != null && piece.m_128469_("daten").equals(blockEntity.m_187482_())
                : blockEntity == null;
    }

    /**
     * Whether this piece list fits at that core: within the build height, loaded, off protected
     * ground when asked, and no position blocked. Returns the reason, or null when it fits.
     */
    static Component probe(ServerLevel level, OwnShipBook.Entry entry, BlockPos core, boolean protectedGround) {
        // The dimension id string is the key that VehicleAreas.keepOff is asked with.
        String dim = level.m_46472_().m_135782_().toString();
        // Holds chunk-position longs, not block columns. columns.add is false for a chunk already
        // seen, so keepOff runs once per chunk; pieces spread over x 0..15 and z 0..15 cost one
        // check.
        Set<Long> columns = new HashSet<>();
        for (int i = 0; i < entry.pieces.size(); i++) {
            CompoundTag tag = entry.pieces.m_128728_(i);
            BlockPos at = at(core, tag);
            BlockState state = stateOf(tag);
            // Unreadable pieces are ignored here, matching the build, which keeps them in the book
            // instead of setting them.
            if (at == null || state == null) {
                continue;
            }
            // Checks run per piece in the order height, loaded, protected, blocked. The first
            // failure returns its reason, and later pieces go unchecked.
            if (at.m_123342_() < level.m_141937_() || at.m_123342_() >= level.m_151558_()) {
                return Component.m_237115_("message.dmzsparking.ownship.place_height");
            }
            if (!level.m_46749_(at)) {
                return Component.m_237110_("message.dmzsparking.ownship.not_loaded", at.m_123344_());
            }
            if (protectedGround && columns.add(ChunkPos.m_45589_(at.m_123341_(), at.m_123343_()))
                    && VehicleAreas.keepOff(dim, at.m_123341_(), at.m_123343_())) {
                return Component.m_237115_("message.dmzsparking.ownship.place_protected");
            }
            BlockState there = level.m_8055_(at);
            // OwnShipRules.put decides from whether the place already holds the piece and whether
            // it is free. Only a BLOCKED outcome refuses the place.
            if (OwnShipRules.put(same(level, at, state, tag), free(there)) == OwnShipRules.Put.BLOCKED) {
                return Component.m_237110_("message.dmzsparking.ownship.place_blocked",
                        there.m_60734_().m_49954_(), at.m_123344_());
            }
        }
        return null;
    }

    /* ------------------------------------------------------------------ the build, live */

    /** One ship being set at its place, paced over ticks while tickets keep its chunks loaded. */
    static final class Job {
        /**
         * The same id is the key of this job in JOBS.
         */
        final UUID ship;
        /**
         * These chunks get tickets at the start and lose them in release, and every one must be
         * loaded before the job proceeds.
         */
        final Set<ChunkPos> chunks;
        final long since;
        /**
         * Index of the next piece to handle. It persists across ticks, so each tick resumes where
         * the last one stopped.
         */
        int next;
        /**
         * Set once the one-time place probe has run, so it is not repeated on later ticks.
         */
        boolean looked;
        /**
         * Pieces that could not be set. At finish they become the entry's whole piece list.
         */
        final ListTag kept = new ListTag();
        /**
         * Players waiting to be set aboard, with their offsets, in insertion order.
         */
        final Map<UUID, Vec3> bring = new LinkedHashMap<>();

        Job(UUID ship, Set<ChunkPos> chunks, long since) {
            this.ship = ship;
            this.chunks = chunks;
            this.since = since;
        }
    }

    /**
     * Concurrent map. tickBuilds iterates a copy because release removes entries during the loop.
     */
    static final Map<UUID, Job> JOBS = new ConcurrentHashMap<>();

    static boolean building(UUID ship) {
        return JOBS.containsKey(ship);
    }

    /**
     * Compares the dimension id string with each level in turn. null means no level matches, which
     * callers treat as the world being missing.
     */
    static ServerLevel levelOf(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(dimension)) {
                return level;
            }
        }
        return null;
    }

    /**
     * Starts (or returns the running) build of one BUILDING entry. When its world is not
     * there, the ship is packed instead.
     */
    static Job startBuild(MinecraftServer server, OwnShipBook.Entry entry) {
        // There is at most one job per ship. A repeated call returns the running job without
        // adding tickets a second time.
        Job old = JOBS.get(entry.id);
        if (old != null) {
            return old;
        }
        ServerLevel level = levelOf(server, entry.world);
        if (level == null) {
            packInstead(server, entry, "its world " + entry.world + " is not there");
            return null;
        }
        // The chunk set comes from the piece box around the core, and tickets for all of it are
        // added before the job becomes visible in JOBS.
        Job job = new Job(entry.id, chunks(entry.pieces, entry.core), server.m_129783_().m_46467_());
        for (ChunkPos chunk : job.chunks) {
            level.m_7726_().m_8387_(TICKET, chunk, 0, chunk);
        }
        JOBS.put(entry.id, job);
        DMZSparking.LOGGER.info("[OwnShip] {} '{}' is being set at {} in {} ({}, {} blocks).", entry.id,
                entry.name, entry.core.m_123344_(), entry.world, entry.reason.key, entry.pieces.size());
        return job;
    }

    /** Drops a build's job and its chunk tickets. */
    private static void release(MinecraftServer server, OwnShipBook.Entry entry, Job job) {
        JOBS.remove(job.ship);
        // Tickets are removed from the entry's level using the same chunk set that startBuild
        // ticketed.
        ServerLevel level = entry == null ? null : levelOf(server, entry.world);
        if (level != null) {
            for (ChunkPos chunk : job.chunks) {
                level.m_7726_().m_8438_(TICKET, chunk, 0, chunk);
            }
        }
    }

    private static void tickBuilds(MinecraftServer server) {
        // The budget applies to each job on its own, since `done` restarts per job, so two jobs
        // may set up to twice the budget in one tick.
        OwnShipBook book = OwnShipBook.of(server);
        int budget = OwnShipConfig.read(OwnShipConfig.BUILD_PER_TICK);
        // A copy is needed because release and finish remove jobs from JOBS during this loop.
        for (Job job : List.copyOf(JOBS.values())) {
            OwnShipBook.Entry entry = book.get(job.ship);
            // A job whose entry is gone or no longer BUILDING is dropped without finishing.
            if (entry == null || entry.state != OwnShipBook.State.BUILDING) {
                release(server, entry, job);
                continue;
            }
            ServerLevel level = levelOf(server, entry.world);
            boolean loaded = level != null;
            // If any ticketed chunk is not yet loaded, the job waits a tick without spending
            // budget.
            for (ChunkPos chunk : job.chunks) {
                loaded &= level != null && level.m_7232_(chunk.f_45578_, chunk.f_45579_);
            }
            if (!loaded) {
                continue;
            }
            // Only RETURN entries are probed, and without the protected-ground check. looked is
            // set first, so a place that passes is never probed again.
            if (!job.looked) {
                job.looked = true;
                // A returning ship's place is probed once, before its first block is set.
                Component why = entry.reason == OwnShipBook.Reason.RETURN
                        ? probe(level, entry, entry.core, false) : null;
                if (why != null) {
                    release(server, entry, job);
                    packInstead(server, entry, "its place is taken: " + why.getString());
                    continue;
                }
            }
            int done = 0;
            // Every handled piece spends budget, including kept and already-present ones. For
            // example, a budget of 50 with 120 pieces handles 50, 50, then 20 over three ticks and
            // finishes on the third.
            while (job.next < entry.pieces.size() && done < budget) {
                CompoundTag tag = entry.pieces.m_128728_(job.next++);
                done++;
                BlockPos at = at(entry.core, tag);
                BlockState state = stateOf(tag);
                // Unreadable pieces are kept in the book rather than lost.
                if (at == null || state == null) {
                    job.kept.add(tag);
                    continue;
                }
                OwnShipRules.Put put = OwnShipRules.put(same(level, at, state, tag), free(level.m_8055_(at)));
                if (put == OwnShipRules.Put.BLOCKED) {
                    // A piece whose place is blocked stays in the book.
                    job.kept.add(tag);
                    continue;
                }
                // Only SET changes the world. Other non-blocked outcomes just advance, as the
                // place already holds the piece.
                if (put == OwnShipRules.Put.SET) {
                    level.m_7731_(at, state, 18);
                    BlockEntity blockEntity = level.m_7702_(at);
                    if (blockEntity != null && tag.m_128441_("daten")) {
                        // A copy of the saved data gets its x, y, z rewritten to the new position
                        // before loading, so the block entity is not told the surveyed
                        // coordinates. It is then marked changed.
                        CompoundTag data = tag.m_128469_("daten").m_6426_();
                        data.m_128405_("x", at.m_123341_());
                        data.m_128405_("y", at.m_123342_());
                        data.m_128405_("z", at.m_123343_());
                        blockEntity.m_142466_(data);
                        blockEntity.m_6596_();
                    }
                }
            }
            // Finishes in the same tick that handles the last piece.
            if (job.next >= entry.pieces.size()) {
                finish(server, level, entry, job);
            }
        }
    }

    private static void finish(MinecraftServer server, ServerLevel level, OwnShipBook.Entry entry, Job job) {
        // The total is taken before the pieces are replaced, so the log can report set as total
        // minus kept. For example, 120 total with 3 kept logs 117 of 120.
        int total = entry.pieces.size();
        // The entry now holds only the unset pieces, and coreGone keeps the entry in the book
        // while this list is non-empty.
        entry.pieces = job.kept;
        entry.state = OwnShipBook.State.STANDING;
        // The STANDING state is saved before the tickets are released and players are moved.
        OwnShipBook.saveNow(server);
        release(server, entry, job);
        DMZSparking.LOGGER.info("[OwnShip] {} '{}' stands at {} in {}: {} of {} blocks set, {} kept in its book.",
                entry.id, entry.name, entry.core.m_123344_(), entry.world, total - job.kept.size(), total,
                job.kept.size());
        ServerPlayer owner = entry.owner == null ? null : server.m_6846_().m_11259_(entry.owner);
        if (owner != null && !job.kept.isEmpty()) {
            owner.m_213846_(Component.m_237110_("message.dmzsparking.ownship.kept", entry.name, job.kept.size())
                    .m_130940_(ChatFormatting.GOLD));
        }
        // A waiting player is brought aboard only when online, alive, in this level and within 128
        // blocks of the ship's anchor; the others stay where they are.
        job.bring.forEach((id, offset) -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null || !player.m_6084_() || player.m_9236_() != level
                    || player.m_20182_().m_82554_(OwnShipRules.anchor(entry.core)) >= 128) {
                return;
            }
            setOnPlace(player, level, entry.core, offset, "set on his place in the standing ship");
        });
    }

    /** Marks an entry packed, owes its capsule and tries to hand it to the owner right away. */
    static void packInstead(MinecraftServer server, OwnShipBook.Entry entry, String why) {
        // Packed state and owed flag are saved first, so the capsule stays owed in the book even
        // if delivery does not happen now.
        entry.state = OwnShipBook.State.PACKED;
        entry.capsuleOwed = true;
        OwnShipBook.saveNow(server);
        DMZSparking.LOGGER.info("[OwnShip] {} '{}' could not stand again ({}) - into its capsule for its owner.",
                entry.id, entry.name, why);
        deliverCapsule(server, entry);
    }

    /**
     * Puts the capsule item into the inventory of an online owner, dropping it when it does
     * not fit. For an offline owner the capsule stays owed.
     */
    static void deliverCapsule(MinecraftServer server, OwnShipBook.Entry entry) {
        // For an offline owner the flag stays set and the book is marked dirty. The 100-tick loop
        // in onServerTick and onLogin retry later.
        ServerPlayer owner = entry.owner == null ? null : server.m_6846_().m_11259_(entry.owner);
        if (owner == null) {
            entry.capsuleOwed = true;
            OwnShipBook.of(server).m_77762_();
            return;
        }
        ItemStack capsule = OwnShipCapsuleItem.of(entry);
        if (!owner.m_150109_().m_36054_(capsule)) {
            owner.m_36176_(capsule, false);
        }
        // Cleared once the item is either in the inventory or dropped, so the periodic retry does
        // not hand out a second capsule.
        entry.capsuleOwed = false;
        OwnShipBook.of(server).m_77762_();
        owner.m_213846_(Component.m_237110_("message.dmzsparking.ownship.capsule_given", entry.name)
                .m_130940_(ChatFormatting.GOLD));
        DMZSparking.LOGGER.info("[OwnShip] the capsule of {} '{}' goes to {}.", entry.id, entry.name,
                owner.m_36316_().getName());
    }

    /** Sets a player onto his place in a ship. */
    static void setOnPlace(ServerPlayer player, ServerLevel level, BlockPos core, Vec3 offset, String what) {
        move(player, level, OwnShipRules.place(core, offset), what);
    }

    /** Sets a player on the ground two blocks past the ship's place in x. */
    static void beside(ServerPlayer player, ServerLevel level, OwnShipBook.Entry entry, BlockPos core) {
        // x is the core x plus the box's highest x offset plus 2, and z is the core z whatever the
        // ship's z extent. For example, core x 100 with hi x 7 gives x 109.
        BlockPos[] bounds = box(entry.pieces);
        int x = core.m_123341_() + bounds[1].m_123341_() + 2;
        int z = core.m_123343_();
        // Loads the target chunk before the heightmap is read, so the height comes from real
        // terrain.
        level.m_6325_(x >> 4, z >> 4);
        move(player, level, new Vec3(x + 0.5, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z),
                z + 0.5), "set beside the ship's place");
    }

    /** Players who are being moved right now. */
    static final Set<UUID> MOVING = ConcurrentHashMap.newKeySet();

    static void move(ServerPlayer player, ServerLevel level, Vec3 to, String what) {
        // The player's id is in MOVING only while the teleport runs. finally removes it even if
        // the move throws. The teleport keeps the player's current rotation.
        MOVING.add(player.m_20148_());
        try {
            player.m_20260_(false);
            player.m_8127_();
            player.m_8999_(level, to.f_82479_, to.f_82480_, to.f_82481_, player.m_146908_(), player.m_146909_());
        } finally {
            MOVING.remove(player.m_20148_());
        }
        // Logs the blocks around the target feet.
        BlockPos feet = BlockPos.m_274446_(to);
        DMZSparking.LOGGER.info(
                "[OwnShip] {} {} at {} in {}: below {}, at the foot {}, over the head {}, targetY {}, onGround {}.",
                player.m_36316_().getName(), what, feet.m_123344_(), level.m_46472_().m_135782_(),
                name(level, feet.m_7495_()), name(level, feet), name(level, feet.m_6630_(2)),
                to.f_82480_, player.m_20096_());
    }

    /**
     * Registry id of the block at pos, turned into a string for the log.
     */
    private static String name(ServerLevel level, BlockPos pos) {
        return String.valueOf(BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(pos).m_60734_()));
    }

    /**
     * The core of a standing, unflown ship was broken: the ship leaves the book, unless blocks
     * of it are still kept there.
     */
    static void coreGone(ServerLevel level, BlockPos at, UUID ship) {
        OwnShipBook book = OwnShipBook.of(level.m_7654_());
        OwnShipBook.Entry entry = book.get(ship);
        // Acts only for a STANDING, unpiloted entry whose core position and world match the broken
        // block exactly; any other break is ignored.
        if (entry == null || entry.state != OwnShipBook.State.STANDING || entry.pilot != null
                || !at.equals(entry.core) || !entry.world.equals(level.m_46472_().m_135782_().toString())) {
            return;
        }
        // While kept pieces remain, the entry is not removed from the book.
        if (!entry.pieces.isEmpty()) {
            DMZSparking.LOGGER.info(
                    "[OwnShip] the core of {} '{}' was broken; {} blocks kept in its book stay there.",
                    entry.id, entry.name, entry.pieces.size());
            return;
        }
        // Only the book entry goes; the placed blocks stay in the world as ordinary blocks.
        book.ships.remove(ship);
        book.m_77762_();
        DMZSparking.LOGGER.info("[OwnShip] the core of {} '{}' at {} was broken - the ship is only blocks now.",
                entry.id, entry.name, at.m_123344_());
    }

    /* ------------------------------------------------------------------ ticks and logins */

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // tickBuilds is skipped when no job is running.
        if (!JOBS.isEmpty()) {
            tickBuilds(server);
        }
        OwnShipFlight.tick(server);
        // Once every 100 server ticks, which is five seconds at the normal 20 ticks per second.
        if (server.m_129921_() % 100 == 0) {
            // Owed capsules go to their owners who are online.
            for (OwnShipBook.Entry entry : OwnShipBook.of(server).all()) {
                if (entry.capsuleOwed && entry.state == OwnShipBook.State.PACKED && entry.owner != null
                        && server.m_6846_().m_11259_(entry.owner) != null) {
                    deliverCapsule(server, entry);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Flights are ended before builds restart. startBuild may pack an entry at once when its
        // world is missing.
        MinecraftServer server = event.getServer();
        // Flights cut off by a stop end now; unfinished builds start again.
        OwnShipFlight.endAll(server, "the server stopped without its end");
        for (OwnShipBook.Entry entry : OwnShipBook.of(server).all()) {
            if (entry.state == OwnShipBook.State.BUILDING) {
                startBuild(server, entry);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The jobs die with the server; BUILDING entries in the book are resumed at the next start.
        JOBS.clear();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players that have a server are handled.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_20194_() == null) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        OwnShipBook book = OwnShipBook.of(server);
        // When the flight code takes the player back, this login stops here. Capsules owed to them
        // are then left to the 100-tick loop.
        if (OwnShipFlight.rejoin(player)) {
            return;
        }
        // The owed move is removed and the book marked dirty at once, so it applies to a single
        // login only.
        OwnShipBook.Owed owed = book.owed.remove(player.m_20148_());
        if (owed != null) {
            book.m_77762_();
            OwnShipBook.Entry entry = book.get(owed.ship());
            ServerLevel there = entry == null ? null : levelOf(server, entry.world);
            // The core's chunk is loaded before the player is set on their place.
            if (there != null && entry.state == OwnShipBook.State.STANDING) {
                there.m_6325_(entry.core.m_123341_() >> 4, entry.core.m_123343_() >> 4);
                setOnPlace(player, there, entry.core, owed.offset(), "logs in: set on his place in his ship");
            } else if (there != null && entry.state == OwnShipBook.State.BUILDING) {
                // Set beside the place; the job brings him aboard once the ship stands.
                beside(player, there, entry, entry.core);
                // A BUILDING entry without a running job leaves the player beside the place
                // without bringing them aboard later.
                Job job = JOBS.get(entry.id);
                if (job != null) {
                    job.bring.put(player.m_20148_(), owed.offset());
                }
            } else {
                // Otherwise back where the ship took off.
                ServerLevel fall = levelOf(server, owed.fallbackWorld());
                // When the fallback world is missing the player is not moved, but still gets the
                // flight-ended message.
                if (fall != null) {
                    BlockPos fallback = owed.fallback();
                    fall.m_6325_(fallback.m_123341_() >> 4, fallback.m_123343_() >> 4);
                    move(player, fall, new Vec3(fallback.m_123341_() + 0.5,
                            fall.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, fallback.m_123341_(),
                                    fallback.m_123343_()), fallback.m_123343_() + 0.5),
                            "logs in: set where his ship took off");
                }
            }
            player.m_213846_(Component.m_237115_("message.dmzsparking.ownship.flight_ended")
                    .m_130940_(ChatFormatting.GOLD));
        }
        // Capsules owed to this player while offline.
        for (OwnShipBook.Entry entry : book.all()) {
            // Calling equals on the player's id makes an entry without an owner never match.
            if (entry.capsuleOwed && entry.state == OwnShipBook.State.PACKED && player.m_20148_().equals(entry.owner)) {
                deliverCapsule(server, entry);
            }
        }
    }
}
