/*
 * Keeps the record of the village before the school's gate in the overworld's saved data and
 * drives it from the server tick through four working states: it plans once the school is built
 * and its chunks are loaded, builds a fixed list of columns a few dozen per tick while chunk
 * tickets hold the area, and then settles people at its spots. Static fields carry the job list
 * and its cursor between ticks and are reset when the server stops. While the village is built,
 * break, place and explosion events inside its lot footprints are refused. load and m_7176_
 * round-trip the record, and an unknown or planless state is kept as BROKEN so nothing is built
 * over it.
 */
package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.living.PassdorfPeople;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The village before the school's gate, saved with the world. It is planned
 * once the school is built, then built column by column, settled with its
 * people and, while built, guarded against breaking, placing and explosions.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Passdorf extends SavedData {

    /**
     * Key of the saved data, also used as the chunk ticket's name and its value.
     */
    static final String DATA = "dmzsparking_passdorf";
    /**
     * Written into the record when a plan is made; load reads it back but nothing here branches on
     * it.
     */
    static final int VERSION = 1;

    /** State keys. A state a build does not know is kept verbatim. */
    public enum Stand {
        /**
         * NONE's key is empty, so a NONE record writes no state word and an empty word reads back
         * as NONE; BROKEN's key is empty too, so it never matches a saved word in load.
         */
        NONE(""), BUILDING("bauend"), BUILT("gebaut"), LEFT_OUT("ausgelassen"),
        BROKEN("");
        final String key;
        Stand(String key) { this.key = key; }
    }
    private Stand stand = Stand.NONE;
    /**
     * The state word exactly as read; for BROKEN it is written back unchanged, so a record this
     * code cannot read survives a save.
     */
    private String raw = "";

    /** The school floor this village was planned against. */
    private BlockPos school;
    /** Chosen floor per part of the village. */
    private final Map<PassdorfPlan.Lot, Integer> floors = new EnumMap<>(PassdorfPlan.Lot.class);
    /** The road's ground Y per local z 16..50, {@link Integer#MIN_VALUE} where there is no road. */
    private int[] road;
    /**
     * Why the village was refused, or which parts the plan left out; empty when there is nothing
     * to say.
     */
    private String why = "";
    private int version;

    /**
     * Returns the one instance stored under DATA in the overworld's data storage, reading it with
     * load the first time or creating a fresh NONE record when none is saved.
     */
    public static Passdorf of(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                Passdorf::load, Passdorf::new, DATA);
    }

    /**
     * Every key read here may be absent: a missing string reads as empty and a missing int array
     * as length 0, so an empty tag gives a NONE record with no school, floors or road.
     */
    static Passdorf load(CompoundTag tag) {
        Passdorf v = new Passdorf();
        v.raw = tag.m_128461_("stand");
        for (Stand s : Stand.values()) {
            if (!s.key.isEmpty() && s.key.equals(v.raw)) v.stand = s;
        }
        // A non-empty word matching no known key, for example "v2_dorf", becomes BROKEN while raw
        // keeps the word.
        if (!v.raw.isEmpty() && v.stand == Stand.NONE) v.stand = Stand.BROKEN;
        int[] at = tag.m_128465_("schule");
        // Any length other than three leaves the school unset rather than guessing a position.
        v.school = at.length == 3 ? new BlockPos(at[0], at[1], at[2]) : null;
        CompoundTag f = tag.m_128469_("boden");
        for (String key : f.m_128431_()) {
            PassdorfPlan.Lot lot = PassdorfPlan.Lot.of(key);
            // Lot.of returns null for unknown keys, and those floors are dropped.
            if (lot != null) v.floors.put(lot, f.m_128451_(key));
        }
        int[] r = tag.m_128465_("weg");
        v.road = r.length == 35 ? r : null;
        v.why = tag.m_128461_("warum");
        v.version = tag.m_128451_("version");
        // A building or built village without its plan reads as broken.
        if ((v.stand == Stand.BUILDING || v.stand == Stand.BUILT)
                && (v.school == null || v.road == null
                        || !v.floors.containsKey(PassdorfPlan.Lot.PLATZ))) {
            v.stand = Stand.BROKEN;
        }
        return v;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // BROKEN writes back the word it was read with; NONE writes no word, which keeps an empty
        // record reading as NONE.
        if (stand == Stand.BROKEN) {
            if (!raw.isEmpty()) tag.m_128359_("stand", raw);
        } else if (stand != Stand.NONE) tag.m_128359_("stand", stand.key);
        if (school != null) tag.m_128385_("schule", new int[] {
                school.m_123341_(), school.m_123342_(), school.m_123343_() });
        CompoundTag f = new CompoundTag();
        floors.forEach((lot, y) -> f.m_128405_(lot.key, y));
        tag.m_128365_("boden", f);
        if (road != null) tag.m_128385_("weg", road);
        tag.m_128359_("warum", why);
        tag.m_128405_("version", version);
        return tag;
    }

    public Stand stand() { return stand; }

    /** Every chunk the village's area touches, for the given school floor and rotation. */
    static List<ChunkPos> chunks(BlockPos schoolFloor, Rotation rotation) {
        // The set drops repeats while the list keeps first-seen order; many area columns share a
        // chunk, since one chunk spans 16 by 16 blocks.
        Set<ChunkPos> seen = new HashSet<>();
        List<ChunkPos> out = new ArrayList<>();
        for (int[] c : PassdorfPlan.area()) {
            ChunkPos p = new ChunkPos(SchoolPlan.world(schoolFloor, rotation,
                    new BlockPos(c[0], 0, c[1])));
            if (seen.add(p)) out.add(p);
        }
        return out;
    }

    /** The terrain as the planner sees it, in village-local coordinates turned into the world. */
    private static PassdorfPlan.Land land(ServerLevel level, BlockPos schoolFloor, Rotation rotation) {
        // Every query maps the local (x, z) through the school's floor and rotation to a world
        // column before measuring it.
        return new PassdorfPlan.Land() {
            private BlockPos at(int x, int z) {
                return SchoolPlan.world(schoolFloor, rotation, new BlockPos(x, 0, z));
            }
            @Override public int ground(int x, int z) {
                BlockPos w = at(x, z);
                return School.groundAt(level, w.m_123341_(), w.m_123343_());
            }
            // A column counts as natural only if every block from two below the ground up to the
            // world-surface height passes School.natural; one other block makes the whole column
            // fail.
            @Override public boolean natural(int x, int z) {
                BlockPos w = at(x, z);
                int g = School.groundAt(level, w.m_123341_(), w.m_123343_());
                int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, w.m_123341_(), w.m_123343_());
                BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
                for (int y = g - 2; y <= top; y++) {
                    if (!School.natural(level.m_8055_(p.m_122178_(w.m_123341_(), y, w.m_123343_())))) return false;
                }
                return true;
            }
            // Wet when the fluid state at the ground block or the block above it is not empty.
            @Override public boolean wet(int x, int z) {
                BlockPos w = at(x, z);
                int g = School.groundAt(level, w.m_123341_(), w.m_123343_());
                return !level.m_6425_(new BlockPos(w.m_123341_(), g, w.m_123343_())).m_76178_()
                        || !level.m_6425_(new BlockPos(w.m_123341_(), g + 1, w.m_123343_())).m_76178_();
            }
        };
    }

    /** Holds the village's chunks while it is being built. */
    private static final TicketType<String> TICKET =
            TicketType.m_9462_(DATA, String::compareTo);

    /** Columns built per server tick. */
    static final int COLUMNS_PER_TICK = 48;
    /**
     * Null means the jobs are not prepared; buildStep then creates them and takes tickets. Shared
     * by all ticks of one server run.
     */
    private static List<Job> jobs;
    /**
     * Index of the next job to build; with 48 columns a tick, 1000 jobs finish in 21 ticks after
     * the chunks load.
     */
    private static int next;

    /** One column of work; {@code edge > 0} blends the ground at a lot's border. */
    private record Job(int x, int z, PassdorfPlan.Lot lot, int floor, int edge) {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work only once per tick, in its end phase, and only after the school is built and has a
        // floor.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        School school = School.of(server);
        if (school.stand() != School.Stand.BUILT || school.floor() == null) return;
        Passdorf v = of(server);
        // Outside BUILDING, planning and resettling run only on ticks whose count is a multiple of
        // 100, five seconds at 20 ticks a second.
        if (v.stand != Stand.BUILDING && server.m_129921_() % 100 != 0) return;
        ServerLevel level = server.m_129783_();
        try {
            // A record made for another school floor is left alone; the warning is logged once per
            // server run through warnedSchool.
            if (v.school != null && !v.school.equals(school.floor())) {
                if (!warnedSchool) {
                    warnedSchool = true;
                    DMZSparking.LOGGER.warn("[Passdorf] the village's record belongs to a school at {},"
                            + " the world's stands at {} - nothing done.", v.school.m_123344_(),
                            school.floor().m_123344_());
                }
                return;
            }
            switch (v.stand) {
                case NONE -> plan(level, school, v);
                case BUILDING -> buildStep(level, school, v);
                // BUILT: settle the people again when none are found at the well.
                case BUILT -> {
                    // Resettling also waits for every chunk of the village, since people cannot be
                    // placed in unloaded chunks.
                    if (!PassdorfPeople.settled(level, middle(school, v))
                            && School.loaded(level, chunks(school.floor(), school.rotation()))) {
                        settle(level, school, v);
                    }
                }
                default -> {}
            }
        } catch (RuntimeException failure) {
            // Only the village's work stops on a failure.
            DMZSparking.LOGGER.error("[Passdorf] the village's tick failed ({}) - stand "
                    + "{}, nothing more done this tick.", failure.toString(), v.stand);
        }
    }
    private static boolean warnedSchool;

    /**
     * Does nothing until every chunk of the area is loaded, so the planner never measures unloaded
     * terrain.
     */
    private static void plan(ServerLevel level, School school, Passdorf v) {
        if (!School.loaded(level, chunks(school.floor(), school.rotation()))) return;
        PassdorfPlan.Plan plan = PassdorfPlan.plan(land(level, school.floor(),
                school.rotation()), school.floor().m_123342_());
        v.school = school.floor();
        v.version = VERSION;
        // A refused plan is final: LEFT_OUT has no case in the tick switch, so no later tick plans
        // again.
        if (plan.refused()) {
            v.stand = Stand.LEFT_OUT;
            v.why = plan.why();
            v.m_77762_();
            DMZSparking.LOGGER.warn("[Passdorf] no village before the school's gate: {} - nothing built.",
                    v.why);
            return;
        }
        v.floors.clear();
        v.floors.putAll(plan.floors());
        // The plan's road array is cloned so the saved record does not share it.
        v.road = plan.road().clone();
        v.why = plan.leftOut().isEmpty() ? "" : "left out: " + plan.leftOut();
        v.stand = Stand.BUILDING;
        v.m_77762_();
        // Drops any jobs held from before, so the first BUILDING tick prepares them from the new
        // plan.
        jobs = null;
        DMZSparking.LOGGER.info("[Passdorf] the village before the school's gate: parts {}{}.",
                plan.floors(), plan.leftOut().isEmpty() ? "" : ", left out " + plan.leftOut());
    }

    /** What to dig and build, one job per column. */
    static List<Job> jobs(Map<PassdorfPlan.Lot, Integer> floors, int[] road) {
        // Keyed by packed column, so each column gets exactly one job.
        Map<Long, Job> out = new LinkedHashMap<>();
        // Insertion order is also the priority: lot columns first, then edges,
        // then the road (putIfAbsent keeps the first job of a column).
        floors.forEach((lot, floor) -> {
            for (int[] r : lot.rects) {
                for (int x = r[0]; x <= r[2]; x++) for (int z = r[1]; z <= r[3]; z++) {
                    out.putIfAbsent(key(x, z), new Job(x, z, lot, floor, 0));
                }
            }
        });
        floors.forEach((lot, floor) -> {
            for (int[] c : PassdorfPlan.edgeOf(lot)) {
                out.putIfAbsent(key(c[0], c[1]), new Job(c[0], c[1], null, floor, c[2]));
            }
        });
        // The road runs from local z 16 to 50, read from road[z - 16]; a MIN_VALUE entry stops the
        // x loop before its first step, so that row gets no road jobs.
        for (int z = 16; z <= 50; z++) {
            int y = road[z - 16];
            for (int x = -2; x <= 2 && y != Integer.MIN_VALUE; x++) {
                if (PassdorfPlan.road(x, z)) out.putIfAbsent(key(x, z), new Job(x, z, null, y, 0));
            }
        }
        return new ArrayList<>(out.values());
    }

    /**
     * x fills the high 32 bits and z the low 32 bits, masked so a negative z does not flip the
     * high bits: x = -2, z = 16 gives 0xFFFFFFFE00000010.
     */
    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }

    /**
     * The first call only takes tickets and prepares the jobs; building starts on a later tick.
     * After a restart jobs is null again, so a BUILDING village starts over from its first column.
     */
    private static void buildStep(ServerLevel level, School school, Passdorf v) {
        List<ChunkPos> set = chunks(school.floor(), school.rotation());
        if (jobs == null) {
            for (ChunkPos c : set) {
                level.m_7726_().m_8387_(TICKET, c, 0, DATA);
            }
            jobs = jobs(v.floors, v.road);
            next = 0;
            DMZSparking.LOGGER.info("[Passdorf] building: {} columns, {} chunks held.",
                    jobs.size(), set.size());
            return;
        }
        // Placing waits until the whole chunk set is loaded.
        if (!School.loaded(level, set)) return;
        // Builds at most COLUMNS_PER_TICK columns, carrying next over to the following tick.
        for (int i = 0; i < COLUMNS_PER_TICK && next < jobs.size(); i++) {
            column(level, school, jobs.get(next++));
        }
        if (next < jobs.size()) return;
        // Finished: the state is marked dirty so BUILT is saved, and from then on jobs is null
        // again.
        jobs = null;
        v.stand = Stand.BUILT;
        v.m_77762_();
        // Logs each part's door or well spot: the blocks below, at feet and over head.
        for (PassdorfPlan.Lot lot : v.floors.keySet()) {
            // Houses are logged at local (4, 0, 8) on their own floor, other parts at the well on
            // the PLATZ floor.
            BlockPos door = lot.house() ? world(school, v, lot, lot.local(4, 0, 8)) : middle(school, v);
            DMZSparking.LOGGER.info("[Passdorf] {} at floor {}: {} {} - below {}, at feet {}, over head {}; standable {}.",
                    lot.key, v.floors.get(lot), lot.house() ? "before its door" : "the well", door.m_123344_(),
                    level.m_8055_(door.m_7495_()).m_60734_(), level.m_8055_(door).m_60734_(),
                    level.m_8055_(door.m_7494_()).m_60734_(), School.standable(level, door));
        }
        settle(level, school, v);
        // Tickets are released only after settling, so the chunks stay loaded while people are
        // placed.
        for (ChunkPos c : set) {
            level.m_7726_().m_8438_(TICKET, c, 0, DATA);
        }
    }

    /**
     * The job's floor is the lot's chosen floor, or the road's ground height for road columns.
     */
    private static void column(ServerLevel level, School school, Job job) {
        BlockPos w = SchoolPlan.world(school.floor(), school.rotation(), new BlockPos(job.x(), 0, job.z()));
        int x = w.m_123341_();
        int z = w.m_123343_();
        int floor = job.floor();
        int g = School.groundAt(level, x, z);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Flag value 2 is used for every block set in this class.
        int flags = 2;
        if (job.edge() > 0) {
            // An edge column blends the ground toward the lot: its surface lies
            // edge thirds of the way from floor - 1 to the ground.
            int target = (floor - 1) + Math.round((float) (g - (floor - 1))
                    * job.edge() / 3.0F);
            // When the target is above the ground, dirt fills the gap below it; when it is below,
            // the blocks from target + 1 up to the old ground become air.
            for (int y = g + 1; y < target; y++) {
                level.m_7731_(p.m_122178_(x, y, z), Blocks.f_50493_.m_49966_(), flags);
            }
            for (int y = target + 1; y <= g; y++) {
                level.m_7731_(p.m_122178_(x, y, z), Blocks.f_50016_.m_49966_(), flags);
            }
            // A target equal to the ground is left alone unless that block is in the checked tag;
            // any other target becomes the surface block.
            if (target != g || level.m_8055_(p.m_122178_(x, target, z)).m_204336_(BlockTags.f_144274_)) {
                level.m_7731_(p.m_122178_(x, target, z), Blocks.f_50440_.m_49966_(), flags);
            }
            clearGrowth(level, p, x, z, target + 1, target + 24);
            return;
        }
        // Dirt up to floor - 2 fills a low column: ground 60 and floor 70 fills 61..68; a ground
        // at or above floor - 3 just sets floor - 2 once.
        for (int y = Math.min(g + 1, floor - 2); y <= floor - 2; y++) {
            level.m_7731_(p.m_122178_(x, y, z), Blocks.f_50493_.m_49966_(), flags);
        }
        // Local heights -1 to 7 are replaced for every lot column; a null from the plan leaves the
        // world block at that height as it is.
        for (int y = -1; y <= 7; y++) {
            // Columns without a lot get a road or grass floor at y -1 and air above.
            BlockState planned = job.lot() != null
                    ? PassdorfPlan.block(job.lot(), job.x(), y, job.z())
                    : y == -1 ? (Math.abs(job.x()) < 2
                                    ? Blocks.f_152481_ : Blocks.f_50440_).m_49966_()
                            : Blocks.f_50016_.m_49966_();
            if (planned != null) {
                // The planned state is turned by the school's rotation, so facing blocks match the
                // turned layout.
                level.m_7731_(p.m_122178_(x, floor + y, z),
                        planned.m_60717_(school.rotation()), flags);
            }
        }
        // Growth above the built span is cleared for 24 blocks.
        clearGrowth(level, p, x, z, floor + 7 + 1, floor + 7 + 24);
    }

    /** Clears growth (as {@link School#growth} sees it) from the column between {@code from} and {@code to}. */
    private static void clearGrowth(ServerLevel level, BlockPos.MutableBlockPos p,
            int x, int z, int from, int to) {
        for (int y = from; y <= to; y++) {
            BlockState s = level.m_8055_(p.m_122178_(x, y, z));
            // Air is skipped so only growth blocks are rewritten.
            if (!s.m_60795_() && School.growth(s)) {
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }

    /** Where a named spot of the plan lies in the world on the chosen floor. */
    private static BlockPos world(School school, Passdorf v, PassdorfPlan.Lot lot, BlockPos local) {
        // Keeps the school's x and z but uses the lot's chosen floor as y; the lot must be in
        // floors.
        BlockPos f = school.floor();
        return SchoolPlan.world(new BlockPos(f.m_123341_(), v.floors.get(lot), f.m_123343_()),
                school.rotation(), local);
    }

    private static BlockPos middle(School school, Passdorf v) {
        return world(school, v, PassdorfPlan.Lot.PLATZ, PassdorfPlan.WELL);
    }

    /** Hands the village's spots and beds to its people. */
    private static void settle(ServerLevel level, School school, Passdorf v) {
        List<PassdorfPeople.Spot> spots = new ArrayList<>();
        Map<String, BlockPos> beds = new LinkedHashMap<>();
        // Goes through every lot in declaration order and skips the ones the plan did not keep, so
        // spots come in a fixed order.
        for (PassdorfPlan.Lot lot : PassdorfPlan.Lot.values()) {
            if (!v.floors.containsKey(lot)) continue;
            for (PassdorfPlan.Spot s : PassdorfPlan.spots(lot)) {
                // House spots carry their lot key, other spots an empty one.
                spots.add(new PassdorfPeople.Spot(s.name(), s.part(),
                        world(school, v, lot, s.stand()), world(school, v, lot, s.target()),
                        lot.house() ? lot.key : ""));
            }
            if (lot.house()) {
                beds.put(lot.key, world(school, v, lot, PassdorfPlan.bed(lot)));
            }
        }
        PassdorfPeople.settle(level, middle(school, v), spots, beds);
    }

    // ---- Protection --------------------------------------------------------

    /** Whether {@code pos} lies in the built village (its footprint rects at a plausible floor). */
    static boolean guarded(Level level, BlockPos pos) {
        // Only the overworld on a server side can hold the village.
        if (!(level instanceof ServerLevel server)) return false;
        if (!level.m_46472_().equals(Level.f_46428_)) return false;
        Passdorf v = of(server.m_7654_());
        School school = School.of(server.m_7654_());
        // Not guarded unless the village is BUILT and its record belongs to the current school
        // floor.
        if (v.stand != Stand.BUILT || school.floor() == null
                || !school.floor().equals(v.school)) return false;
        BlockPos local = SchoolPlan.local(school.floor(), school.rotation(), pos);
        for (Map.Entry<PassdorfPlan.Lot, Integer> e : v.floors.entrySet()) {
            // Each part's first rect, from one below its floor to seven above.
            int[] r = e.getKey().rects[0];
            int dy = pos.m_123342_() - e.getValue();
            if (local.m_123341_() >= r[0] && local.m_123341_() <= r[2]
                    && local.m_123343_() >= r[1] && local.m_123343_() <= r[3]
                    && dy >= -1 && dy <= 7) return true;
        }
        return false;
    }

    private static boolean operator(Entity who) {
        // A server player with permission level 2 or more counts as an operator; non-players never
        // do.
        return who instanceof ServerPlayer player && player.m_20310_(2);
    }

    /**
     * Runs at high priority, before normal-priority handlers of the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof Level level)) return;
        if (!guarded(level, event.getPos())) return;
        // The decision whether to cancel is left to School.refuses, given the operator status.
        if (School.refuses(true, operator(event.getPlayer()))) {
            event.setCanceled(true);
            // The denial is sent as a translated gray message with the overlay flag set.
            event.getPlayer().m_5661_(Component.m_237115_("passdorf.dmzsparking.protected")
                    .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level level)) return;
        if (!guarded(level, event.getPos())) return;
        if (School.refuses(true, operator(event.getEntity()))) {
            event.setCanceled(true);
            // Non-player placers, such as other entities, are refused without a message.
            if (event.getEntity() instanceof ServerPlayer player) {
                player.m_5661_(Component.m_237115_("passdorf.dmzsparking.protected")
                        .m_130940_(ChatFormatting.GRAY), true);
            }
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        if (!(level instanceof ServerLevel) || !level.m_46472_().equals(Level.f_46428_)) return;
        // The BUILT check up front skips the per-block test for any other state.
        if (of(level.m_7654_()).stand != Stand.BUILT) return;
        // Guarded blocks are removed from the explosion's list, so they stay while other blocks
        // still break.
        event.getAffectedBlocks().removeIf(at -> guarded(level, at));
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Only logs the state; BUILDING resumes through the tick handler, not here.
        Passdorf v = of(event.getServer());
        if (v.stand == Stand.LEFT_OUT) {
            DMZSparking.LOGGER.info("[Passdorf] no village before the school's gate in this world: {}.", v.why);
        } else if (v.stand == Stand.BROKEN) {
            DMZSparking.LOGGER.warn("[Passdorf] the village's record says '{}' without its plan,"
                    + " or a word this build does not know - kept as it is, nothing built over it.", v.raw);
        } else if (v.stand == Stand.BUILDING) {
            DMZSparking.LOGGER.info("[Passdorf] the village was being built when the server stopped -"
                    + " built again from its saved plan.");
        }
    }

    /**
     * Static state would outlive the server inside the same process, for example when another
     * world is opened, so it is reset here.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        jobs = null;
        next = 0;
        warnedSchool = false;
    }

    /** One line describing the village's state. */
    public static String status(MinecraftServer server) {
        // NONE gets a longer text; every other state shows its lowercased enum name, followed by
        // the parts and the reason when present.
        Passdorf v = of(server);
        return "Pass village: " + (v.stand == Stand.NONE ? "not planned yet (waits for the school and its chunks)"
                : v.stand.name().toLowerCase(Locale.ROOT))
                + (v.floors.isEmpty() ? "" : " - parts " + v.floors.keySet().stream()
                        .map(l -> l.key).toList())
                + (v.why.isEmpty() ? "" : " - " + v.why);
    }

    /** Self-checks of saving, the chunk set and the jobs; returns what is wrong. */
    public static List<String> check() {
        // Starts from the planner's own checks and appends this class's findings; an empty list
        // means every check passed.
        List<String> wrong = new ArrayList<>(PassdorfPlan.check());
        if (load(new CompoundTag()).stand != Stand.NONE) wrong.add("an empty village record does not read as not planned");
        CompoundTag later = new CompoundTag();
        later.m_128359_("stand", "v2_dorf");
        Passdorf l = load(later);
        // The unknown word must read as BROKEN and be written back unchanged.
        if (l.stand != Stand.BROKEN || !"v2_dorf".equals(l.m_7176_(new CompoundTag()).m_128461_("stand"))) {
            wrong.add("an unknown stand word may plan or build a village, or is lost on saving");
        }
        CompoundTag bare = new CompoundTag();
        bare.m_128359_("stand", Stand.BUILT.key);
        // Loading a bare BUILT record must give BROKEN, and saving and reloading that must stay
        // BROKEN rather than turning into NONE.
        if (load(bare).stand != Stand.BROKEN || load(load(bare).m_7176_(new CompoundTag())).stand != Stand.BROKEN) {
            wrong.add("a built village without its plan is not broken, or saving it turns it into 'not planned'");
        }
        Passdorf v = new Passdorf();
        v.stand = Stand.BUILT;
        v.school = new BlockPos(120, 71, -340);
        v.floors.put(PassdorfPlan.Lot.PLATZ, 72);
        v.floors.put(PassdorfPlan.Lot.TEEHAUS, 71);
        v.road = new int[35];
        Arrays.fill(v.road, Integer.MIN_VALUE);
        v.road[0] = 71;
        v.version = 1;
        // A full round trip through m_7176_ and load must bring back every field.
        Passdorf back = load(v.m_7176_(new CompoundTag()));
        if (back.stand != Stand.BUILT || !v.school.equals(back.school)
                || !v.floors.equals(back.floors) || !Arrays.equals(v.road, back.road)
                || back.version != 1) {
            wrong.add("the village does not survive saving");
        }
        // The chunk set must hold every column of the area, for several school
        // floors (including the origin and negative coordinates) and every rotation.
        BlockPos[] floors = {new BlockPos(8, 70, 8), new BlockPos(15, 70, 8),
                new BlockPos(0, 70, 0), new BlockPos(-1, 70, -1), new BlockPos(-333, 70, 517)};
        // Each floor is tried with every rotation; one missed column is enough and the search for
        // that pair stops.
        for (BlockPos f : floors) for (Rotation r : Rotation.values()) {
            Set<ChunkPos> set = new HashSet<>(chunks(f, r));
            for (int[] c : PassdorfPlan.area()) {
                if (!set.contains(new ChunkPos(SchoolPlan.world(f, r,
                        new BlockPos(c[0], 0, c[1]))))) {
                    wrong.add("the village's chunk set at " + f.m_123344_() + " turned " + r
                            + " misses a column it touches");
                    break;
                }
            }
        }
        // With every part planned, each job must lie inside the area.
        Set<Long> area = new HashSet<>();
        for (int[] c : PassdorfPlan.area()) area.add(key(c[0], c[1]));
        Map<PassdorfPlan.Lot, Integer> all = new EnumMap<>(PassdorfPlan.Lot.class);
        // Every lot is planned at floor 70 and every road row at 70, so all job kinds appear.
        for (PassdorfPlan.Lot lot : PassdorfPlan.Lot.values()) all.put(lot, 70);
        int[] road = new int[35];
        Arrays.fill(road, 70);
        // Each column is built at most once, and no lot or edge job lies on the school.
        Set<Long> once = new HashSet<>();
        for (Job j : jobs(all, road)) {
            // Road jobs may lie on the school's ground; lot and edge jobs may not.
            boolean onSchool = (j.lot() != null || j.edge() > 0) && PassdorfPlan.school(j.x(), j.z());
            // The first column outside the area, on the school or built twice is reported, and the
            // scan stops there.
            if (!area.contains(key(j.x(), j.z())) || onSchool || !once.add(key(j.x(), j.z()))) {
                wrong.add("the building touches " + j.x() + " " + j.z()
                        + " - outside its chunk set, on the school, or twice");
                break;
            }
        }
        return wrong;
    }
}
