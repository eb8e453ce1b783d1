package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Takes a ship away again over several ticks. One tick may spend no more than a Budget: the walk goes
 * one cell after the other against the per-tick budget, and it is rebuilt from the kind after every stop.
 * Running jobs are saved with the world and start again from the beginning after loading.
 *
 * <p>The interior goes first and the shell last, and the anchor at the very end.
 */
public final class VehicleTeardown {

    /**
     * Why the ship is taken away. The record stores the key, not the enum's position, so a changed
     * order of the constants does not misread old worlds. An unknown key reads as PACK.
     */
    enum Origin {
        PACK("packen"), VOYAGE("reise"), FLIGHT("flug");

        final String key;
        Origin(String key) { this.key = key; }

        static Origin of(String k) {
            for (Origin o : values()) if (o.key.equals(k)) return o;
            return PACK;
        }
    }

    /** For which part the next bite is. This order is the teardown order. */
    enum Part { INTERIOR, HULL, LAST, DONE }

    /** Interior, then shell, then the anchor, and then nothing more. */
    static Part partOf(int next, int interior, int hull) {
        if (next < interior) return Part.INTERIOR;
        if (next < interior + hull) return Part.HULL;
        // Each index is one cell: interior 5 and hull 10 give 0–4 interior, 5–14 hull, 15 the
        // anchor, and 16 or more done.
        return next == interior + hull ? Part.LAST : Part.DONE;
    }

    private VehicleTeardown() {}

    /** One ship that is being taken away. */
    static final class Job {
        final UUID ship;
        final VehicleKind kind;
        final String dimension;
        final BlockPos anchor;
        final Direction facing;
        final Origin origin;

        /** Einzige! quelle der Wahrheit. Der Anker steht erst am Ende an der LETZTEN position! */
        int next;
        boolean ticketsHeld;

        int removed;
        int ticks;
        long nanos;
        long maxNanos;

        /** Whether the job came from a saved record, instead of having been started in this run. */
        boolean resumed;

        Job(UUID ship, VehicleKind kind, String dimension, BlockPos anchor, Direction facing, Origin origin) {
            this.ship = ship;
            this.kind = kind;
            this.dimension = dimension;
            this.anchor = anchor.m_7949_();
            this.facing = facing;
            this.origin = origin;
        }
    }

    /** Saved state of all running teardowns on the server. */
    public static final class Record extends SavedData {
        static final String NAME = "dmzsparking_fahrzeug_rueckbau";
        final Map<UUID, Job> jobs = new LinkedHashMap<>();

        public Record() {}

        public static Record of(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(Record::load, Record::new, NAME);
        }

        static Record load(CompoundTag tag) {
            Record r = new Record();
            // 10 is the NBT type id for compound tags, so entries of any other type are not read.
            ListTag list = tag.m_128437_("auftraege", 10);
            for (int k = 0; k < list.size(); k++) {
                CompoundTag t = list.m_128728_(k);
                VehicleKind kind = VehicleKind.byId(t.m_128461_("art"));
                Direction f = Direction.m_122402_(t.m_128461_("richtung"));
                /* Only anchored kinds with a horizontal facing, a place and a world are kept. */
                if (!t.m_128403_("schiff") || kind == null || kind.carrier() != VehicleKind.Carrier.ANCHOR
                        || f == null || f.m_122434_() == Direction.Axis.Y
                        || !t.m_128441_("ort") || !t.m_128441_("welt")) {
                    DMZSparking.LOGGER.warn("[Vehicle] teardown job {} unreadable - dropped.", k);
                    continue;
                }
                // Neither next nor the tickets are read back, so a resumed job walks from index 0
                // and takes its tickets again in work.
                Job j = new Job(t.m_128342_("schiff"), kind, t.m_128461_("welt"),
                        NbtUtils.m_129239_(t.m_128469_("ort")), f, Origin.of(t.m_128461_("herkunft")));
                j.resumed = true;
                r.jobs.put(j.ship, j);
            }
            return r;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (Job j : jobs.values()) {
                CompoundTag t = new CompoundTag();
                // The index is not written. A world saved in the middle of a job starts the walk
                // over, which costs budget on cells that are already gone but leaves none behind.
                t.m_128362_("schiff", j.ship);
                t.m_128359_("art", j.kind.id());
                t.m_128359_("welt", j.dimension);
                t.m_128365_("ort", NbtUtils.m_129224_(j.anchor));
                t.m_128359_("richtung", j.facing.m_122433_());
                t.m_128359_("herkunft", j.origin.key);
                list.add(t);
            }
            tag.m_128365_("auftraege", list);
            return tag;
        }
    }

    /** Whether a teardown for this ship is running. */
    static boolean running(MinecraftServer server, UUID ship) {
        // A null ship is never running and does not need the record.
        return ship != null && Record.of(server).jobs.containsKey(ship);
    }

    /** Whether a job is running at this position in this dimension. */
    static boolean at(ServerLevel level, BlockPos anchor) {
        // Jobs compare dimensions by their id string, such as "minecraft:overworld".
        String dim = level.m_46472_().m_135782_().toString();
        for (Job j : Record.of(level.m_7654_()).jobs.values())
            if (j.anchor.equals(anchor) && j.dimension.equals(dim)) return true;
        return false;
    }

    /**
     * Null if a teardown can start at this position, otherwise the reason why it cannot.
     */
    static String startable(ServerLevel level, BlockPos anchor) {
        BlockState a = level.m_8055_(anchor);
        if (!(a.m_60734_() instanceof VehicleAnchorBlock))
            return "no ship anchor there";
        // Every chunk the ship's cells cover, for its kind and facing, must be loaded before a
        // start.
        for (ChunkPos c : VehicleCells.of(a.m_61143_(VehicleAnchorBlock.KIND))
                .chunks(anchor, a.m_61143_(VehicleAnchorBlock.f_54117_)))
            if (!level.m_7232_(c.f_45578_, c.f_45579_))
                return "chunk " + c.f_45578_ + "/" + c.f_45579_ + " is not loaded - stand nearer";
        return null;
    }

    /**
     * Starts taking a ship away: whoever sits on it gets off here, the cells follow over the ticks.
     *
     * @return null on success, otherwise the reason why it cannot start
     */
    static String start(ServerLevel level, BlockPos anchor, UUID ship, Origin origin) {
        BlockState a = level.m_8055_(anchor);
        if (!(a.m_60734_() instanceof VehicleAnchorBlock))
            return "no ship anchor there";
        VehicleKind kind = a.m_61143_(VehicleAnchorBlock.KIND);
        Direction facing = a.m_61143_(VehicleAnchorBlock.f_54117_);

        /* Whoever sits on the ship gets off before it goes. */
        VehiclePlacement.unseat(level, anchor, kind, facing);

        Record r = Record.of(level.m_7654_());
        Job j = new Job(ship, kind, level.m_46472_().m_135782_().toString(), anchor, facing, origin);
        // Jobs are keyed by ship, so each ship has at most one entry.
        r.jobs.put(ship, j);
        // The record is marked dirty so the new job is saved with the world.
        r.m_77762_();
        hold(level, j);

        DMZSparking.LOGGER.info("[Vehicle] taking {} {} at {} away ({}): {} interior and {} hull cells.",
                kind.id(), ship, anchor.m_123344_(), origin.key,
                VehicleInterior.size(kind), VehicleCells.of(kind).size());
        return null;
    }

    /**
     * Stops a job that already began, because the ship has been set down there again. What has been
     * taken stays gone, and nothing more is taken.
     */
    static void drop(ServerLevel level, UUID ship, BlockPos anchor) {
        Record r = Record.of(level.m_7654_());
        Job j = r.jobs.get(ship);
        // The position and dimension must both match, so a set-down somewhere else does not stop
        // this job.
        if (j == null || !j.anchor.equals(anchor)
                || !j.dimension.equals(level.m_46472_().m_135782_().toString()))
            return;
        // Tickets are released before the entry is removed, since release needs the job's kind,
        // anchor and facing.
        release(level, j);
        r.jobs.remove(ship);
        r.m_77762_();
        DMZSparking.LOGGER.info("[Vehicle] taking {} {} at {} away stopped after {} cells: it is"
                        + " set down there again.", j.kind.id(), ship, anchor.m_123344_(), j.removed);
    }

    /** Holds the chunks of a ship loaded while the teardown runs. */
    private static void hold(ServerLevel level, Job j) {
        if (j.ticketsHeld) return;
        for (ChunkPos c : VehicleCells.of(j.kind).chunks(j.anchor, j.facing))
            level.m_7726_().m_8387_(VehicleBuild.TICKET, c, 0, c);
        j.ticketsHeld = true;
    }

    private static void release(ServerLevel level, Job j) {
        if (j.ticketsHeld)
            for (ChunkPos c : VehicleCells.of(j.kind).chunks(j.anchor, j.facing))
                level.m_7726_().m_8438_(VehicleBuild.TICKET, c, 0, c);
        // The flag is cleared even when nothing was held, so a later hold takes the tickets anew.
        j.ticketsHeld = false;
    }

    /**
     * Works on all jobs for one tick, until the budget runs out.
     */
    static void work(MinecraftServer server, VehicleBuild.Budget budget) {
        Record r = Record.of(server);
        // The jobs are iterated over a copy because finished jobs are removed from the map inside
        // this loop.
        for (Job j : List.copyOf(r.jobs.values())) {
            // One budget serves all jobs in start order, kept by the LinkedHashMap, so later jobs
            // wait while earlier ones use it up.
            if (budget.spent()) break;
            ServerLevel level = null;
            // Dimensions are matched by id string on every tick; the job keeps no level reference.
            for (ServerLevel l : server.m_129785_())
                if (l.m_46472_().m_135782_().toString().equals(j.dimension)) {
                    level = l;
                }
            /* Dimension not there: the job waits. */
            if (level == null) continue;
            // Tickets are taken again every tick because a job read from a saved record has none;
            // hold does nothing if they are already held.
            hold(level, j);
            // The job does not start on a partly loaded ship; it waits until every chunk it covers
            // is loaded.
            if (!loaded(level, j)) continue;

            long start = System.nanoTime();
            step(level, j, budget);
            long took = System.nanoTime() - start;

            j.ticks++;
            j.nanos += took;
            j.maxNanos = Math.max(j.maxNanos, took);

            // The job is done only after the anchor slot has run, when next has passed interior
            // plus hull.
            if (partOf(j.next, VehicleInterior.size(j.kind),
                    VehicleCells.of(j.kind).size()) == Part.DONE) {
                release(level, j);
                r.jobs.remove(j.ship);
                r.m_77762_();
                DMZSparking.LOGGER.info("[Vehicle] {} {} at {} taken away over {} ticks:"
                                + " {} cells ({} ms, at most {} ms in one tick{}).", j.kind.id(), j.ship,
                        j.anchor.m_123344_(), j.ticks, j.removed, j.nanos / 1_000_000L,
                        j.maxNanos / 1_000_000L, j.resumed ? ", counted since the restart" : "");
            }
        }
    }

    /** Whether all chunks of the ship are loaded. */
    private static boolean loaded(ServerLevel level, Job j) {
        for (ChunkPos c : VehicleCells.of(j.kind).chunks(j.anchor, j.facing))
            if (!level.m_7232_(c.f_45578_, c.f_45579_)) return false;
        return true;
    }

    /**
     * Continue taking away from {@code j.next} until the budget is spent. The walk is rebuilt from the
     * kind on every call.
     */
    static void step(ServerLevel level, Job j, VehicleBuild.Budget b) {
        VehicleInterior.Template t = VehicleInterior.of(j.kind);
        int interior = t.order.size();
        List<BlockPos> offsets = VehicleCells.of(j.kind).offsets();
        int hull = offsets.size();

        // Every cell costs one budget unit whether or not anything is removed, and next always
        // moves on, so each call makes progress.
        while (j.next < interior) {
            if (b.spent()) return;
            b.use();
            long k = t.order.get(j.next);
            BlockPos at = VehicleCells.cellAt(j.anchor, j.facing, BlockPos.m_122022_(k));
            // Only a block of the kind the template expects is cleared, so a cell that is already
            // air, after a restart or for another reason, is left as it is and not counted.
            if (level.m_8055_(at).m_60734_() == t.blocks.get(k).m_60734_()) {
                level.m_7731_(at, Blocks.f_50016_.m_49966_(), 50);
                j.removed++;
            }
            j.next++;
        }

        while (j.next < interior + hull) {
            if (b.spent()) return;
            b.use();
            BlockPos o = offsets.get(j.next - interior);
            // The zero offset is the anchor itself, which must stay until the last step.
            if (!o.equals(BlockPos.f_121853_)) {
                BlockPos at = VehicleCells.cellAt(j.anchor, j.facing, o);
                if (level.m_8055_(at).m_60734_() instanceof VehicleHullBlock) {
                    level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
                    j.removed++;
                }
            }
            j.next++;
        }

        /* Last the anchor: whoever sits on the ship gets off, the anchor block goes, and then the
         * ship's devices are taken as well.
         */
        if (j.next == interior + hull) {
            // This is the second unseat, for anyone who boarded while the cells were being
            // removed.
            VehiclePlacement.unseat(level, j.anchor, j.kind, j.facing);
            if (level.m_8055_(j.anchor).m_60734_() instanceof VehicleAnchorBlock)
                level.m_7731_(j.anchor, Blocks.f_50016_.m_49966_(), 3);
            VehicleTanks.takeDevices(level, j.kind, j.anchor, j.facing, null, false);
            j.next++;
        }
    }

    /** Self-test: returns what is wrong, empty if nothing is. */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();

        /* The boundaries. Without interior the hull begins right away; without both the anchor stands. */
        if (partOf(0, 5, 10) != Part.INTERIOR || partOf(4, 5, 10) != Part.INTERIOR
                || partOf(5, 5, 10) != Part.HULL || partOf(14, 5, 10) != Part.HULL
                || partOf(15, 5, 10) != Part.LAST || partOf(16, 5, 10) != Part.DONE
                || partOf(0, 0, 10) != Part.HULL || partOf(0, 0, 0) != Part.LAST)
            wrong.add("a teardown does not run interior - hull - anchor, or a ship without interior" +
                      " skips its hull");

        /* A Frieza DBZ at 16 384 cells per tick. */
        int ticks = 0;
        int n = 0;
        // 21 140 + 20 707 + 1 = 41 848 cells. Two ticks give 32 768, and the third covers the
        // rest, so the answer must be 3.
        int cells = 21_140 + 20_707 + 1;
        while (n < cells) {
            // A fresh budget each round stands for one tick; Long.MAX_VALUE keeps time from being
            // what ends it.
            VehicleBuild.Budget b = new VehicleBuild.Budget(Long.MAX_VALUE, 16_384);
            while (!b.spent() && n < cells) {
                b.use();
                n++;
            }
            ticks++;
        }
        if (ticks != 3)
            wrong.add("taking a Frieza DBZ away (21 140 + 20 707 cells and its anchor) at 16 384"
                    + " cells per tick takes " + ticks + " ticks, expected 3");

        /* Saving and loading. */
        Record r = new Record();
        UUID id = UUID.fromString("00000000-0000-0000-0000-0000000000a1");
        Job job = new Job(id, VehicleKind.FRIEZA_DBZ, "minecraft:overworld",
                new BlockPos(40, 70, -12), Direction.WEST, Origin.FLIGHT);
        // A non-zero index and held tickets are set so the check sees whether either comes back
        // after loading.
        job.next = 50_000;
        job.ticketsHeld = true;
        r.jobs.put(id, job);

        Record back = Record.load(r.m_7176_(new CompoundTag()));
        Job j = back.jobs.get(id);
        if (j == null || j.kind != VehicleKind.FRIEZA_DBZ || j.origin != Origin.FLIGHT
                || j.facing != Direction.WEST || !new BlockPos(40, 70, -12).equals(j.anchor)
                || !"minecraft:overworld".equals(j.dimension))
            wrong.add("a teardown job does not survive saving and loading");
        if (j != null && (j.next != 0 || j.ticketsHeld || !j.resumed))
            wrong.add("a teardown job resumes at its old index or with its old tickets - a save cut"
                    + " could leave cells behind");

        /* Dirt from old saves and changed kinds will not start anything. */
        CompoundTag broken = new CompoundTag();
        ListTag l = new ListTag();
        CompoundTag entity = new CompoundTag();
        entity.m_128362_("schiff", id);
        // The kind "bardock_leek" must make the load drop this entry.
        entity.m_128359_("art", "bardock_leek");
        entity.m_128359_("welt", "minecraft:overworld");
        entity.m_128365_("ort", NbtUtils.m_129224_(BlockPos.f_121853_));
        entity.m_128359_("richtung", "south");
        l.add(entity);
        // The second entry is a copy with a different kind and without "ort", so it fails on the
        // missing place.
        CompoundTag noPlace = entity.m_6426_();
        noPlace.m_128359_("art", "cc_namek");
        noPlace.m_128473_("ort");
        l.add(noPlace);
        broken.m_128365_("auftraege", l);
        if (!Record.load(broken).jobs.isEmpty())
            wrong.add("a teardown job for a ship without cells or without a place is kept");

        return wrong;
    }
}
