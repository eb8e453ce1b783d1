/*
 * Builds a vehicle in the world over several server ticks, one cell at a time: hull offsets first,
 * then the interior through VehicleInterior's fit plan, and last a single anchor step that places
 * the anchor, devices and furnishing. Jobs live in the Record saved data, keyed by ship UUID; only
 * the cursor `next` and the placement data are persisted. Each END tick, onServerTick walks the
 * jobs under one shared Budget. A job is stepped only once its dimension is found, its chunks are
 * ticketed and loaded, and its footprint is clear of entities. Budget left over goes to teardown
 * and then to interior refit. A fault string from step leads to rollBack, which removes placed
 * blocks and settles the book entry according to the job's Origin; a capsule owed this way is
 * handed out at once or at the owner's next login.
 */
package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;
import com.nornelio.dmzsparking.hud.StatusBoard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Bauaufträge: ein Fahrzeug setzt sich Zelle für Zelle über mehrere Ticks selbst,
 * zuerst die Hülle, dann das Innere, zuletzt der Anker.
 *
 * Der Fortschritt ({@code weiter}) wird gespeichert; Chunk-Tickets halten alle Chunks
 * des Rumpfs geladen, solange der Auftrag läuft.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VehicleBuild {

    /**
     * Only static members are used; no instances are made.
     */
    private VehicleBuild() {}

    /** Ticks, die ein Spieler den Bauplatz blockieren darf, bevor er hinausgeführt wird. */
    static final int PLAYER_GRACE_TICKS = 100;

    /**
     * Obergrenze der Zellen pro Tick; der konfigurierte Takt
     * ({@link SparkingServerConfig#shipBuildBlocksPerTick()}) wird darauf begrenzt.
     */
    static final int MAX_CELLS_PER_TICK = 16384;

    /**
     * The comparator orders tickets by the chunk's long key. hold and release pass the same
     * ChunkPos as both position and value, so every add has a matching removal.
     */
    static final TicketType<ChunkPos> TICKET =
            TicketType.m_9462_("dmzsparking_vehicle_build", Comparator.comparingLong(ChunkPos::m_45588_));

    /**
     * Mutable state of one running build. The tick loop, step and rollBack all read and advance
     * the same `next` cursor. Fields not written by Record.m_7176_ (ticketsHeld, blockedSince,
     * fit, the timing counters) start fresh on a job read back from disk.
     */
    public static final class Job {
        final UUID ship;
        final VehicleKind kind;
        final String dimension;
        final BlockPos anchor;
        final Direction facing;
        final Origin origin;
        /**
         * Cursor over one combined sequence. Values in [0, hull) are hull offsets, values in
         * [hull, hull+interior) are interior cells, hull+interior is the anchor step, and anything
         * above that is done.
         */
        int next;
        /**
         * Not saved, so a loaded job starts with false and the first tick's hold call adds its
         * tickets again.
         */
        boolean ticketsHeld;
        /** Spielzeit der ersten Blockade durch einen Spieler. */
        long blockedSince = Long.MIN_VALUE;
        /** Einpassplan des Innenraums, einmal berechnet. */
        VehicleInterior.Fit fit;
        // Was der Auftrag gekostet hat.
        int ticks;
        /**
         * Summed and peak nanoseconds spent in step; used only for the completion log line.
         */
        long nanos;
        long maxNanos;
        /** Der Zustand kam von der Platte. */
        boolean resumed;

        /**
         * `next` is taken as given; load clamps a negative stored value to 0 before it gets here.
         */
        Job(UUID ship, VehicleKind kind, String dimension, BlockPos anchor, Direction facing,
            Origin origin, int next) {
            this.ship = ship;
            this.kind = kind;
            this.dimension = dimension;
            this.anchor = anchor.m_7949_();
            this.facing = facing;
            this.origin = origin;
            this.next = next;
        }
    }

    /**
     * Decides how rollBack treats the book. TEST forgets the entry, CAPSULE packs it and owes a
     * capsule, and VOYAGE keeps it untouched. A VOYAGE job is also not marked as parked when it
     * starts.
     */
    enum Origin { TEST, CAPSULE, VOYAGE }

    /**
     * Insertion-ordered map, so jobs are stepped and saved in the order they were started; a
     * second start for the same ship replaces its job in place.
     */
    public static final class Record extends SavedData {
        static final String NAME = "dmzsparking_fahrzeug_aufbau";
        final Map<UUID, Job> jobs = new LinkedHashMap<>();

        public static Record of(MinecraftServer server) {
            // Fetched from the data storage of the level returned by m_129783_ under NAME: loaded
            // with load if present, otherwise created empty.
            return server.m_129783_().m_8895_().m_164861_(Record::load, Record::new, NAME);
        }

        static Record load(CompoundTag tag) {
            Record r = new Record();
            // Type 10 is the NBT compound tag, so each list element is one job.
            ListTag list = tag.m_128437_("auftraege", 10);
            for (int k = 0; k < list.size(); k++) {
                CompoundTag t = list.m_128728_(k);
                VehicleKind kind = VehicleKind.byId(t.m_128461_("art"));
                Direction f = Direction.m_122402_(t.m_128461_("richtung"));
                // Entries are skipped and logged if they lack a ship UUID, have an unknown kind or
                // a kind whose carrier is not ANCHOR, have a missing or vertical facing, or lack a
                // position or dimension.
                if (!t.m_128403_("schiff") || kind == null || kind.carrier() != VehicleKind.Carrier.ANCHOR
                        || f == null || f.m_122434_() == Direction.Axis.Y
                        || !t.m_128441_("ort") || !t.m_128441_("welt")) {
                    DMZSparking.LOGGER.warn("[Vehicle] build job {} unreadable - dropped.", k);
                    continue;
                }
                String from = t.m_128461_("herkunft");
                // Any value other than the two known strings, including a missing one, reads as
                // TEST; check() relies on this.
                Origin o = "kapsel".equals(from) ? Origin.CAPSULE
                        : "reise".equals(from) ? Origin.VOYAGE : Origin.TEST;
                Job j = new Job(t.m_128342_("schiff"), kind, t.m_128461_("welt"),
                        NbtUtils.m_129239_(t.m_128469_("ort")), f, o, Math.max(0, t.m_128451_("weiter")));
                // Makes the completion log say its timings count only since the restart.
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
                t.m_128362_("schiff", j.ship);
                t.m_128359_("art", j.kind.id());
                t.m_128359_("welt", j.dimension);
                t.m_128365_("ort", NbtUtils.m_129224_(j.anchor));
                t.m_128359_("richtung", j.facing.m_122433_());
                // These strings must match the ones load checks for; any other value would come
                // back as TEST.
                t.m_128359_("herkunft", j.origin == Origin.CAPSULE ? "kapsel" : j.origin == Origin.VOYAGE ? "reise" : "test");
                t.m_128405_("weiter", j.next);
                list.add(t);
            }
            tag.m_128365_("auftraege", list);
            return tag;
        }
    }

    /** Liegt pos im Anker oder einer Zelle eines laufenden Auftrags dieser Dimension? */
    static boolean reserved(ServerLevel level, BlockPos pos) {
        // Same string form as Job.dimension, so the equality check below can match.
        String dim = level.m_46472_().m_135782_().toString();
        for (Job j : Record.of(level.m_7654_()).jobs.values()) {
            if (!j.dimension.equals(dim)) continue;
            // Turns the world position into an offset relative to this job's anchor and facing. A
            // zero offset is the anchor itself; otherwise the offset is looked up in the kind's
            // cell set.
            BlockPos o = VehicleCells.offsetOf(j.anchor, j.facing, pos);
            if (o.equals(BlockPos.f_121853_) || VehicleCells.of(j.kind).has(o.m_123341_(), o.m_123342_(), o.m_123343_())) {
                return true;
            }
        }
        return false;
    }

    static boolean running(MinecraftServer server, UUID ship) {
        // Auch ein laufendes Innen-Nachrüsten zählt.
        return building(server, ship) || VehicleInterior.refitting(ship);
    }

    /**
     * Darf man hier anfangen? Nicht während eines Nachrüstens, eines Abrisses an dieser
     * Stelle oder eines anderen Bauauftrags am selben Anker.
     */
    static boolean ready(ServerLevel level, BlockPos anchor, UUID ship) {
        // Checks run cheapest first: refit of this ship, then a teardown at this spot, then any
        // job on the same anchor in the same dimension, whatever its ship.
        if (VehicleInterior.refitting(ship)) return false;
        if (VehicleTeardown.at(level, anchor)) return false;
        String dim = level.m_46472_().m_135782_().toString();
        for (Job j : Record.of(level.m_7654_()).jobs.values()) {
            if (j.anchor.equals(anchor) && j.dimension.equals(dim)) return false;
        }
        return true;
    }

    static boolean building(MinecraftServer server, UUID ship) {
        // True only while a job for this ship is in the record; it is removed on completion,
        // rollback or cancel.
        return Record.of(server).jobs.containsKey(ship);
    }

    static void start(ServerLevel level, VehicleKind kind, BlockPos anchor, Direction facing,
                      VehicleBook.Entry entry, Origin origin) {
        // Any teardown for this ship at this anchor is dropped before the job is recorded.
        VehicleTeardown.drop(level, entry.id(), anchor);
        Record r = Record.of(level.m_7654_());
        Job j = new Job(entry.id(), kind, level.m_46472_().m_135782_().toString(), anchor, facing, origin, 0);
        r.jobs.put(j.ship, j);
        // Marked dirty at once so the job survives a save even before its first cell is placed.
        r.m_77762_();
        // Außer bei einer Reise steht das Schiff schon vor dem ersten Block als geparkt im Buch.
        if (origin != Origin.VOYAGE) {
            VehicleBook.of(level.m_7654_()).parked(entry, j.dimension, anchor, facing);
        }
        // Tickets are taken immediately rather than waiting for the next tick.
        hold(level, j);
        DMZSparking.LOGGER.info("[Vehicle] building {} {} at {} facing {}: {} cells over {} chunks.",
                kind.id(), entry.id(), anchor.m_123344_(), facing.m_122433_(),
                VehicleCells.of(kind).size(), VehicleCells.of(kind).chunks(anchor, facing).size());
    }

    private static void hold(ServerLevel level, Job j) {
        // Idempotent through ticketsHeld, because onServerTick calls it on every tick for every
        // job.
        if (j.ticketsHeld) return;
        for (ChunkPos c : VehicleCells.of(j.kind).chunks(j.anchor, j.facing)) {
            level.m_7726_().m_8387_(TICKET, c, 0, c);
        }
        j.ticketsHeld = true;
    }

    private static void release(ServerLevel level, Job j) {
        // Unconditional, so it is called only at completion and in rollBack, and each job is
        // removed from the record right after.
        for (ChunkPos c : VehicleCells.of(j.kind).chunks(j.anchor, j.facing)) {
            level.m_7726_().m_8438_(TICKET, c, 0, c);
        }
        j.ticketsHeld = false;
    }

    /** Ende eines Stapels ab {@code next}: höchstens {@code max} Zellen, nie über {@code total}. */
    static int batchEnd(int next, int total, int max) {
        // For example, batchEnd(70000, 71028, 16384) gives 71028, and a negative max gives `next`
        // (no progress).
        return Math.min(total, next + Math.max(0, max));
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        Record r = Record.of(event.getServer());
        if (!r.jobs.isEmpty()) {
            DMZSparking.LOGGER.info("[Vehicle] {} ship build(s) continue after the restart.", r.jobs.size());
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        Record r = Record.of(server);
        // Ein Budget für alle Aufträge und Phasen dieses Ticks.
        Budget budget = Budget.ofTick();
        // Iterates over a copy because completion and rollback remove jobs from the live map
        // during the loop.
        for (Job j : List.copyOf(r.jobs.values())) {
            ServerLevel level = levelOf(server, j.dimension);
            if (level == null) continue; // Dimension nicht gefunden
            hold(level, j); // nach einem Neustart fehlen die Tickets
            // Freshly requested tickets may not have loaded every chunk yet; the job simply waits
            // for a later tick.
            if (!allLoaded(level, j)) continue;
            show(level, j);
            // clear may teleport entities; the job resumes on a later tick once the box is empty.
            if (!clear(level, j)) continue; // jemand steht noch am Bauplatz

            long start = System.nanoTime();
            String fault = step(level, j, budget);
            long took = System.nanoTime() - start;
            j.ticks++;
            j.nanos += took;
            j.maxNanos = Math.max(j.maxNanos, took);
            // Marked dirty after every stepped tick so the advanced cursor is saved.
            r.m_77762_();

            // rollBack does not touch the record, so the job is removed here afterwards.
            if (fault != null) {
                rollBack(level, j, fault);
                r.jobs.remove(j.ship);
                r.m_77762_();
            } else if (partOf(j.next, VehicleCells.of(j.kind).size(),
                    VehicleInterior.size(j.kind)) == Part.DONE) {
                release(level, j);
                r.jobs.remove(j.ship);
                r.m_77762_();
                DMZSparking.LOGGER.info("[Vehicle] {} {} set down over {} ticks ({} ms, at most {} ms in one tick{}).",
                        j.kind.id(), j.ship, j.ticks, j.nanos / 1_000_000, j.maxNanos / 1_000_000,
                        j.resumed ? ", counted since the restart" : "");
            }
            // Returning here also skips teardown and refit for this tick.
            if (budget.spent()) return; // nächster Tick macht weiter
        }
        // Teardown gets whatever the build jobs left over, and refit runs only if budget still
        // remains after that.
        VehicleTeardown.work(server, budget);
        if (!budget.spent()) VehicleInterior.refit(server, budget);
    }

    /**
     * Räumt den Bauplatz und sagt, ob er frei ist. Spieler werden nach
     * {@link #PLAYER_GRACE_TICKS} auf einen Punkt außerhalb geführt.
     */
    static boolean clear(ServerLevel level, Job j) {
        VehicleSpec spec = VehicleSpec.of(j.kind);
        // A kind without a spec has no box to check and counts as clear.
        if (spec == null) return true;
        // Box around the spec's extent at this anchor and facing, widened by 0.5, searched for
        // entities that are not VehicleSeat instances and pass the two entity checks in the
        // filter.
        AABB box = VehicleSpec.toWorld(j.anchor, j.facing, spec.extent()).m_82400_(0.5);
        List<Entity> inside = level.m_6249_(
                null, box, candidate -> !candidate.m_5833_() && candidate.m_6084_() && !(candidate instanceof VehicleSeat));
        if (inside.isEmpty()) {
            // An empty box resets the grace timer, so a later intrusion gets the full grace period
            // again.
            j.blockedSince = Long.MIN_VALUE;
            return true;
        }
        long now = level.m_46467_();
        boolean playerInside = false;
        // Außenpunkte im Kreis um den Bauplatz.
        List<Vec3> ring = ring(j, spec);
        List<String> names = new ArrayList<>();
        // Spot names run parallel to the ring points, outside_0 to outside_11.
        for (int k = 0; k < ring.size(); k++) names.add("outside_" + k);

        for (Entity e : inside) {
            if (e instanceof ServerPlayer p) {
                playerInside = true;
                // One timer per job, started by the first player seen; every player inside shares
                // it.
                if (j.blockedSince == Long.MIN_VALUE) j.blockedSince = now;
                p.m_5661_(Component.m_237115_("message.dmzsparking.vehicle.build_keep_clear"), true);
                // For example, blocked at game time 1000, players are moved from tick 1100 on;
                // before that they only see the keep-clear message.
                if (now - j.blockedSince >= PLAYER_GRACE_TICKS) {
                    // Er geht nicht - also führen wir ihn hinaus.
                    ExitRule.Result r = ExitRule.find(level, p, ring, names);
                    if (r.spot() != null) {
                        p.m_6021_(r.spot().feet().f_82479_, r.spot().feet().f_82480_, r.spot().feet().f_82481_);
                        DMZSparking.LOGGER.info("[Vehicle] {} led out of the building place of {} to {}.",
                                p.m_36316_().getName(), j.kind.id(), r.spot().name());
                    }
                }
            } else if (e instanceof LivingEntity le) {
                ExitRule.Result r = ExitRule.find(level, le, ring, names);
                if (r.spot() != null) {
                    le.m_6021_(r.spot().feet().f_82479_, r.spot().feet().f_82480_, r.spot().feet().f_82481_);
                }
            } else {
                // Alles andere an den ersten Ringpunkt.
                Vec3 v = ring.get(0);
                // Lifted by half a block above the first ring point, which lies due north of the
                // anchor.
                e.m_6021_(v.f_82479_, v.f_82480_ + 0.5, v.f_82481_);
            }
        }
        // With only non-players inside, the timer is reset so players get a fresh grace period
        // later.
        if (!playerInside) j.blockedSince = Long.MIN_VALUE;
        // Returns false even after moving everyone; the box is checked again on the next tick.
        return false;
    }

    /** Zwölf Punkte im Kreis, zwei Blöcke außerhalb des Schiffsradius. */
    static List<Vec3> ring(Job j, VehicleSpec spec) {
        List<Vec3> out = new ArrayList<>();
        // Two blocks beyond the spec radius; for example, radius 10 gives points 12 blocks from
        // the anchor centre.
        double r = spec.radius() + 2;
        for (int k = 0; k < 12; k++) {
            // Steps of 30°. With x from sine and z from minus cosine, k=0 lies north (−z) and the
            // points go clockwise through east, all at the anchor's height.
            double a = Math.toRadians(k * 30.0);
            out.add(new Vec3(j.anchor.m_123341_() + 0.5 + Math.sin(a) * r, j.anchor.m_123342_(),
                    j.anchor.m_123343_() + 0.5 - Math.cos(a) * r));
        }
        return out;
    }

    /**
     * Partikelring um den Bauplatz und Fortschrittsanzeige für Spieler in der Nähe.
     */
    static void show(ServerLevel level, Job j) {
        // Runs only every tenth game tick, so particles and the board do not refresh every tick.
        if (level.m_46467_() % 10 != 0) return;
        VehicleSpec spec = VehicleSpec.of(j.kind);
        if (spec == null) return;
        double r = spec.radius();
        // Gleichmäßige Punktdichte statt fester Zahl, mindestens zwölf Punkte.
        int n = Math.max(12, (int) (2 * Math.PI * r / 3.0));
        for (int k = 0; k < n; k++) {
            double a = 2 * Math.PI * k / n;
            level.m_8767_(ParticleTypes.f_123810_, j.anchor.m_123341_() + 0.5 + Math.sin(a) * r,
                    j.anchor.m_123342_() + 0.3, j.anchor.m_123343_() + 0.5 - Math.cos(a) * r,
                    1, 0, 0.2, 0, 0);
        }
        // Fortschritt über Hülle, Innenraum und Anker.
        int percent = percent(j);
        // Players within radius + 24 blocks of the anchor block see the board.
        AABB near = new AABB(j.anchor).m_82400_(r + 24);
        for (ServerPlayer p : level.m_45976_(ServerPlayer.class, near)) {
            StatusBoard.show(p, StatusBoard.percent(StatusBoard.title("building"),
                    Component.m_237110_("message.dmzsparking.vehicle.building",
                            Component.m_237115_("ship.dmzsparking." + j.kind.id()), percent),
                    percent / 100f));
        }
    }

    private static ServerLevel levelOf(MinecraftServer server, String dimension) {
        // Linear search by the same dimension string jobs store; returns null when no loaded level
        // matches.
        for (ServerLevel l : server.m_129785_()) {
            if (l.m_46472_().m_135782_().toString().equals(dimension)) return l;
        }
        return null;
    }

    private static boolean allLoaded(ServerLevel level, Job j) {
        for (ChunkPos c : VehicleCells.of(j.kind).chunks(j.anchor, j.facing)) {
            // Each of the hull's chunks must be loaded; a single missing one skips the job for
            // this tick.
            if (!level.m_7232_(c.f_45578_, c.f_45579_)) return false;
        }
        return true;
    }

    /**
     * Die Etappe, in der ein Auftrag gerade steckt: Hülle, Innenraum, zuletzt der Anker.
     */
    enum Part { HULL, INTERIOR, LAST, DONE }

    /**
     * With hull 10 and interior 5: 0–9 is HULL, 10–14 is INTERIOR, 15 is LAST and 16 or more is
     * DONE. With interior 0, index 10 is LAST, so the anchor step is never skipped.
     */
    static Part partOf(int next, int hull, int interior) {
        if (next < hull) return Part.HULL;
        if (next < hull + interior) return Part.INTERIOR;
        return next == hull + interior ? Part.LAST : Part.DONE;
    }

    /**
     * Fortschritt in Prozent — nie 100, bevor das Schiff steht.
     */
    static int percentOf(int next, int total) {
        // The long product avoids int overflow for large indexes. A total of 0 divides by 1, and
        // the result is capped at 99.
        return Math.max(0, Math.min(99, (int) (next * 100L / Math.max(1, total))));
    }

    static int percent(Job j) {
        // The +1 counts the anchor step, so 92168 of 92169 still shows 99 until the job is
        // removed.
        return percentOf(j.next, VehicleCells.of(j.kind).size() + VehicleInterior.size(j.kind) + 1);
    }

    /**
     * Zell- und Zeitbudget eines Ticks.
     */
    static final class Budget {
        /**
         * Cells left for this tick, shared by every job, teardown and refit.
         */
        int cells;
        final long until;
        private int used;
        Budget(long until, int cells) {
            this.until = until;
            this.cells = cells;
        }

        static Budget ofTick() {
            // The configured cell rate is capped at MAX_CELLS_PER_TICK, and the millisecond limit
            // becomes an absolute nanoTime deadline.
            int cells = Math.min(MAX_CELLS_PER_TICK, SparkingServerConfig.shipBuildBlocksPerTick());
            long until = System.nanoTime() + SparkingServerConfig.shipBuildMillisPerTick() * 1_000_000L;
            return new Budget(until, cells);
        }

        void use() {
            cells--;
            used++;
        }

        /** Zellen aufgebraucht, oder — alle 64 Zellen geprüft — die Zeit abgelaufen. */
        boolean spent() {
            // The clock is read only when `used` is a multiple of 64, including 0, so a new budget
            // whose deadline has passed is spent before its first cell.
            return cells <= 0 || ((used & 63) == 0 && System.nanoTime() >= until);
        }
    }

    /**
     * Setzt Zellen, solange das Budget reicht. Gibt {@code null} zurück, wenn nichts
     * schiefging, sonst den Grund des Abbruchs.
     */
    static String step(ServerLevel level, Job j, Budget b) {
        VehicleCells cells = VehicleCells.of(j.kind);
        List<BlockPos> offsets = cells.offsets();
        int hull = offsets.size();
        int interior = VehicleInterior.size(j.kind);

    // Every hull offset uses one unit of budget, including skipped ones (the anchor offset, ground
    // and existing hull), so restarting over existing hull still costs budget.
    if (partOf(j.next, hull, interior) == Part.HULL) {
        // Tank cells get the heal-tank state; all other hull cells get the plain hull state.
        BlockState hullState = VehicleRegistration.HULL.get().m_49966_();
        BlockState heal = VehicleRegistration.HEAL_TANK.get().m_49966_();
        while (j.next < hull) {
            if (b.spent()) return null;
            b.use();
            BlockPos o = offsets.get(j.next);
            // The zero offset is the anchor position, which is filled only in the anchor step.
            if (o.equals(BlockPos.f_121853_)) {
                j.next++;
                continue;
            }
            BlockPos at = VehicleCells.cellAt(j.anchor, j.facing, o);
            BlockState s = level.m_8055_(at);
            // A cell already holding a hull block is accepted as placed, so resumed or repeated
            // passes do not fail on their own blocks.
            if (!(s.m_60734_() instanceof VehicleHullBlock)) {
                // Boden, der die Zelle trägt, bleibt stehen.
                if (VehiclePlacement.groundCarries(o, s)) {
                    j.next++;
                    continue;
                }
                // Any block that fails the m_247087_ check and is not carrying ground aborts the
                // job with a message naming the position and block.
                if (!s.m_247087_()) {
                    return "cell " + at.m_123344_() + " taken by " + s.m_60734_().m_49954_().getString();
                }
                level.m_7731_(at, VehicleTanks.tankCell(j.kind, o) ? heal : hullState, 2);
            }
            j.next++;
        }
    }

    // Read after the hull part, since the interior and anchor steps both need the book entry; it
    // may be null if the entry was removed.
    VehicleBook.Entry entry = VehicleBook.of(level.m_7654_()).get(j.ship);

    if (partOf(j.next, hull, interior) == Part.INTERIOR) {
        if (entry == null) return "the ship's book entry is gone";
        // The plan is computed once per job in memory and reused across ticks.
        if (j.fit == null) j.fit = VehicleInterior.fit(entry, 0);
        VehicleInterior.fitSome(level, j.anchor, j.facing, j.kind, j.fit, b);
        // Der Index folgt dem Einpassplan.
        j.next = hull + Math.min(interior, j.fit.next);
        return null;
    }

    // A DONE job has nothing left to place.
    if (partOf(j.next, hull, interior) != Part.LAST) return null;
    // ---- Letzte Etappe: der Anker ----
    // Innenraum ohne Einpassplan (etwa nach einem Neustart): Innenausbau von vorn.
    if (interior > 0 && j.fit == null) {
        j.next = hull;
        return null;
    }
    // Der Ankerplatz muss frei oder schon ein Anker sein.
    BlockState a = level.m_8055_(j.anchor);
    // The anchor position must be free by the m_247087_ check or already hold an anchor block.
    if (!a.m_247087_() && !(a.m_60734_() instanceof VehicleAnchorBlock)) {
        return "anchor place taken by " + a.m_60734_().m_49954_().getString();
    }
    if (entry == null) return "the ship's book entry is gone";
    // Order is anchor, tank devices, interior finish, then furnishing; the book is then marked
    // dirty since these calls receive the entry.
    VehiclePlacement.placeAnchor(level, j.kind, j.anchor, j.facing, entry);
    VehicleTanks.placeDevices(level, j.kind, j.anchor, j.facing, entry);
    VehicleInterior.finish(level, j.anchor, j.facing, j.kind, entry, j.fit);
    // Einrichtung zum Schluss.
    VehicleFurnishing.place(level, j.anchor, j.facing, entry);
    VehicleBook.of(level.m_7654_()).m_77762_();
    // Moves the cursor past hull+interior, so onServerTick sees DONE and removes the job.
    j.next++;
    DMZSparking.LOGGER.info("[Vehicle] {} {} complete at {}.", j.kind.id(), j.ship, j.anchor.m_123344_());
    return null;
}

    /**
     * Nimmt zurück, was der Auftrag gesetzt hat, und räumt das Buch auf.
     */
    static void rollBack(ServerLevel level, Job j, String why) {
        List<BlockPos> offsets = VehicleCells.of(j.kind).offsets();
        int removed = 0;
        // Only hull offsets the cursor has already passed are considered, and at most the whole
        // hull.
        for (int k = 0; k < Math.min(j.next, offsets.size()); k++) {
            BlockPos o = offsets.get(k);
            if (o.equals(BlockPos.f_121853_)) continue;
            BlockPos at = VehicleCells.cellAt(j.anchor, j.facing, o);
            // Nur Hüllenblöcke, die keinem stehenden Schiff gehören.
            if (level.m_46749_(at) && level.m_8055_(at).m_60734_() instanceof VehicleHullBlock
                    && VehicleRegistry.shipAt(level, at) == null) {
                level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
                removed++;
            }
        }
        // Den Innenraum auch, sobald der Auftrag über die Hülle hinaus war.
        if (j.next > offsets.size()) {
            removed += VehicleInterior.remove(level, j.anchor, j.facing, j.kind);
        }
        release(level, j);
        // Geräte zurücknehmen, solange am Ankerplatz kein Anker steht.
        VehicleBook book = VehicleBook.of(level.m_7654_());
        VehicleBook.Entry e = book.get(j.ship);
        // An anchor already standing at the anchor position means devices are left in place.
        boolean packing = level.m_8055_(j.anchor).m_60734_() instanceof VehicleAnchorBlock;
        if (!packing) {
            // The last argument is true for CAPSULE and VOYAGE jobs and false for TEST jobs.
            VehicleTanks.takeDevices(level, j.kind, j.anchor, j.facing, e, j.origin != Origin.TEST);
        }
        // Eine Reise behält ihren Bucheintrag.
        if (e != null && j.origin != Origin.VOYAGE) {
            if (j.origin == Origin.CAPSULE) {
                book.packed(e);
                // Geschuldet ist eine Kapsel nur, wenn noch keine ausgegeben wurde.
                // Der Eintrag lebt weiter: verpackt heißt nicht weg.
                e.capsuleOwed = !e.capsuleIssued;
                book.m_77762_();
                // Tries to hand the capsule over now; onLogin retries later if the owner is
                // offline.
                deliver(level.m_7654_(), e);
            } else {
                // Ein Testbau wird aus dem Buch gelöscht.
                book.forget(j.ship);
            }
        }
        DMZSparking.LOGGER.warn("[Vehicle] building {} {} at {} undone ({} cells removed): {}.",
                j.kind.id(), j.ship, j.anchor.m_123344_(), removed, why);
    }

    /** Bricht einen Auftrag von außen ab. */
    static boolean cancel(MinecraftServer server, UUID ship) {
        Record r = Record.of(server);
        // Removed from the record before rolling back, so the tick loop cannot step it again.
        Job j = r.jobs.remove(ship);
        if (j == null) return false;
        r.m_77762_();
        ServerLevel level = levelOf(server, j.dimension);
        // With no matching level loaded, the job is dropped without any rollback.
        if (level != null) rollBack(level, j, "cancelled");
        return true;
    }

    /**
     * Gibt die geschuldete Kapsel aus, falls der Besitzer online ist.
     */
    static void deliver(MinecraftServer server, VehicleBook.Entry e) {
        if (!e.capsuleOwed || e.owner() == null) return;
        ServerPlayer p = server.m_6846_().m_11259_(e.owner());
        if (p == null) return; // wird beim Einloggen nachgeholt
        // Cleared before issuing, so repeated calls do not hand out a second capsule.
        e.capsuleOwed = false;
        VehicleItem.issue(server, e, p);
        DMZSparking.LOGGER.info("[Vehicle] capsule of {} handed back to {}.", e.id(), p.m_36316_().getName());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        for (VehicleBook.Entry e : VehicleBook.of(p.m_20194_()).all()) {
            // Geschuldete Kapsel aushändigen.
            if (e.capsuleOwed && p.m_20148_().equals(e.owner())) {
                deliver(p.m_20194_(), e);
                continue;
            }
            // Alte Welt: ein geparktes Schiff, dessen Kapsel nie ausgegeben wurde und das
            // nicht gerade abgerissen wird, bekommt sie jetzt.
            if (oldWorldKeyOwed(e.capsuleIssued, e.where() == VehicleBook.Where.PARKED,
                    VehicleTeardown.running(p.m_20194_(), e.id()))
                    && p.m_20148_().equals(e.owner())) {
                VehicleItem.issue(p.m_20194_(), e, p);
            }
        }
    }

    /** Bekommt ein Schiff einer alten Welt beim Einloggen seine Kapsel? */
    static boolean oldWorldKeyOwed(boolean capsuleIssued, boolean parked, boolean tearingDown) {
        // True only for (not issued, parked, not tearing down); any other combination returns
        // false.
        return !capsuleIssued && parked && !tearingDown;
    }

    // --- Selbsttest ---

    static java.util.List<String> check() {
        java.util.List<String> wrong = new java.util.ArrayList<>();
        if (batchEnd(0, 71028, 16384) != 16384 || batchEnd(70000, 71028, 16384) != 71028
                || batchEnd(5, 5, 100) != 5 || batchEnd(0, 10, -1) != 0) {
            wrong.add("a build batch runs past its end or below its start");
        }
        // Die Zahl der Ticks an der Zellgrenze muss endlich und fest sein.
        int ticks = 0;
        // Ends run 16384, 32768, 49152, 65536 and then 71028, which gives five ticks.
        for (int n = 0; n < 71028; n = batchEnd(n, 71028, MAX_CELLS_PER_TICK)) ticks++;
        if (ticks != 5) wrong.add("71 028 cells take " + ticks + " ticks at the cell bound, expected 5");
        // Hülle → Innenraum → Anker.
        if (partOf(0, 10, 5) != Part.HULL || partOf(9, 10, 5) != Part.HULL
                || partOf(10, 10, 5) != Part.INTERIOR || partOf(14, 10, 5) != Part.INTERIOR
                || partOf(15, 10, 5) != Part.LAST || partOf(16, 10, 5) != Part.DONE
                || partOf(10, 10, 0) != Part.LAST) {
            wrong.add("a build job's index does not run hull - interior - last part, or a ship without interior skips its anchor");
        }
        // Ein Auftrag am Ende der Hülle geht in den Innenraum, nicht an den Anker.
        if (partOf(71028, 71028, 21140) != Part.INTERIOR) {
            wrong.add("an old build job at the hull's end would set the anchor before the interior - the ship usable half fitted");
        }
        if (!oldWorldKeyOwed(false, true, false) || oldWorldKeyOwed(true, true, false)
                || oldWorldKeyOwed(false, false, false) || oldWorldKeyOwed(false, true, true)) {
            wrong.add("an old world's standing ship gets no key at login, or a ship with its key (or packed) gets a second one");
        }
        // Die Anzeige zeigt 100 erst, wenn das Schiff fertig ist.
        if (percentOf(92168, 92169) != 99 || percentOf(0, 0) != 0 || percentOf(5, 10) != 50) {
            wrong.add("a build shows 100 % before the ship is usable, or its progress is wrong");
        }
        // Das Budget stoppt an der Zellgrenze und beachtet seine Zeit.
        Budget cellsOnly = new Budget(Long.MAX_VALUE, 4096);
        int fitted = 0;
        while (!cellsOnly.spent()) {
            cellsOnly.use();
            fitted++;
        }
        // A deadline already passed with 0 cells used is spent at once, because 0 & 63 is 0.
        if (fitted != 4096 || !new Budget(System.nanoTime() - 1, 4096).spent()) {
            wrong.add("the build budget sets " + fitted + " of 4096 cells, or ignores its time");
        }
        int interior = 21140, interiorTicks = 0;
        // Ends run 4096, 8192, 12288, 16384, 20480 and then 21140, which gives six ticks.
        for (int n = 0; n < interior; n = batchEnd(n, interior, 4096)) interiorTicks++;
        if (interiorTicks != 6) {
            wrong.add("the Frieza DBZ interior (21 140 cells) takes " + interiorTicks + " ticks at 4096 cells, expected 6");
        }

        // Der Auftrag überlebt Speichern und Laden, ohne seine Tickets.
        Record r = new Record();
        UUID id = UUID.fromString("00000000-0000-0000-0000-0000000000f1");
        r.jobs.put(id, new Job(id, VehicleKind.FRIEZA_DBS, "minecraft:overworld",
                new BlockPos(40, 70, -12), Direction.WEST, Origin.CAPSULE, 31337));
        // Auch ein Reise-Auftrag behält seine Herkunft.
        UUID voyage = UUID.fromString("00000000-0000-0000-0000-0000000000f3");
        r.jobs.put(voyage, new Job(voyage, VehicleKind.CC_NAMEK, "dragonminez:namek",
                new BlockPos(1, 80, 1), Direction.EAST, Origin.VOYAGE, 12));
        // Round trip through m_7176_ and load. A loaded job must come back with ticketsHeld false
        // so the tick loop requests tickets again.
        Record back = Record.load(r.m_7176_(new CompoundTag()));
        Job j = back.jobs.get(id);
        if (j == null || j.kind != VehicleKind.FRIEZA_DBS || j.next != 31337
                || j.origin != Origin.CAPSULE || j.facing != Direction.WEST
                || !new BlockPos(40, 70, -12).equals(j.anchor) || j.ticketsHeld) {
            wrong.add("a build job does not survive saving and loading (or keeps its tickets across a restart)");
        }
        if (back.jobs.get(voyage) == null || back.jobs.get(voyage).origin != Origin.VOYAGE) {
            wrong.add("a voyage's build job reads back as a capsule's or a test's - undoing it would pack or forget a ship that still stands");
        }
        // Ein Auftrag ohne 'weiter' und 'herkunft' fängt bei 0 als Test an; ein Auftrag für
        // eine Art ohne Anker wird verworfen.
        CompoundTag old = new CompoundTag();
        ListTag l = new ListTag();
        // This tag has neither "weiter" nor "herkunft", so it must load with next 0 as TEST.
        CompoundTag noNext = new CompoundTag();
        noNext.m_128362_("schiff", id);
        noNext.m_128359_("art", "king_cold");
        noNext.m_128359_("welt", "minecraft:overworld");
        noNext.m_128365_("ort", NbtUtils.m_129224_(new BlockPos(1, 2, 3)));
        noNext.m_128359_("richtung", "south");
        l.add(noNext);
        // This entry's kind is expected to fail the ANCHOR carrier check and be dropped, which
        // leaves exactly one job.
        CompoundTag entity = new CompoundTag();
        entity.m_128362_("schiff", UUID.fromString("00000000-0000-0000-0000-0000000000f2"));
        entity.m_128359_("art", "bardock_leek"); // keine Ankerschiffsart
        entity.m_128359_("welt", "minecraft:overworld");
        entity.m_128365_("ort", NbtUtils.m_129224_(new BlockPos(1, 2, 3)));
        entity.m_128359_("richtung", "south");
        l.add(entity);
        old.m_128365_("auftraege", l);
        Record fromOld = Record.load(old);
        if (fromOld.jobs.size() != 1 || fromOld.jobs.get(id).next != 0
                || fromOld.jobs.get(id).origin != Origin.TEST) {
            wrong.add("a job without 'weiter' does not restart at 0 as a test job, or a job for a ship without cells is kept");
        }
        return wrong;
    }
}
