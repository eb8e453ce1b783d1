package com.nornelio.dmzsparking.cruise;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Princess Bulma cruise ship: she is called, finds a warm open sea near the spawn, is built
 * there block by block, lies at anchor protected from strangers, and is taken down again when
 * she leaves. Her whole state is kept in one small per-world record.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CruiseShip {

    private CruiseShip() {
    }

    /** Where the ship is in her cycle. */
    enum State {
        AWAY("weg"), SEARCHING("sucht"), ARRIVING("kommt"), BERTHED("liegt"),
        /** A farewell is scheduled; until then she still lies there and is repaired. */
        LEAVING("legt_bald_ab"), DEPARTING("legt_ab");

        final String key;

        State(String key) {
            this.key = key;
        }

        static State of(String key) {
            for (State s : values())
                if (s.key.equals(key))
                    return s;
            return null;
        }

        /** Anything the players can see or tread on. */
        boolean present() {
            return this == ARRIVING || this == BERTHED || this == LEAVING || this == DEPARTING;
        }
    }

    /** Why she came - a birthday, an operator's command, or the saga. Unknown keys read as the
     * operator's command. */
    enum Reason {
        BIRTHDAY("geburtstag"), OPERATOR("befehl"), SAGA("sage");

        final String key;

        Reason(String key) {
            this.key = key;
        }

        static Reason of(String key) {
            // Anything but the two known keys, an empty string included, reads as OPERATOR.
            return "geburtstag".equals(key) ? BIRTHDAY : "sage".equals(key) ? SAGA : OPERATOR;
        }
    }

    /** Keeps the ship's chunks loaded while she is built or taken down. */
    static final TicketType<ChunkPos> TICKET =
            TicketType.m_9462_("dmzsparking_cruise", Comparator.comparingLong(ChunkPos::m_45588_));

    /** Horizontal distance in blocks between two search candidates. */
    static final int SEARCH_STEP = 48;

    /** Search radius for a saga's call; a larger configured radius still wins. */
    static final int SAGA_RADIUS = 8192;
    /** Blocks kept free between the keel and the seabed. */
    static final int KEEL_CLEARANCE = 2;
    /** Upper bound on cells built or taken down per tick ({@link #work}); the time budget is
     * checked every 64th cell. */
    static final int MAX_CELLS_PER_TICK = 16384;
    /** Cells the repair pass checks per tick. */
    static final int REPAIR_PER_TICK = 1024;

    /** The bookkeeping for the ship: where she lies, when the birthday falls due, which
     * farewell is scheduled, where the search has gotten to.
     * One small record per world; the ship itself sits in the world's blocks. */
    public static final class Record extends SavedData {
        static final String NAME = "dmzsparking_kreuzfahrt";

        State state = State.AWAY;
        /** Why the call came. */
        Reason reason = Reason.OPERATOR;
        /** Anchor of the ship's box. */
        BlockPos anchor;
        /** Next cell to build/take, within the current job. */
        int next;
        /** Day of the next birthday, in level days. -1: not scheduled yet. */
        long nextBirthday = -1;
        /** Day the birthday party ends. -1: no party scheduled. */
        long partyEnd = -1;
        /** Game time for departure. */
        long leaveAt;
        /** Spiral position while searching. */
        int searchCursor;
        /** Tickets for the current box are placed (memory only). */
        boolean ticketsHeld;
        /** The last search found no sea (memory only, never saved). */
        boolean noSea;
        /** Cursor of the repair pass over the body (cycles over all cells, never finishes). */
        int repair;
        /** Cells of the current job that held foreign blocks (memory only, for the log). */
        int foreign;

        static Record of(MinecraftServer server) {
            // Loads the record stored under NAME, or starts an empty one when none exists.
            return server.m_129783_().m_8895_()
                    .m_164861_(Record::load, Record::new, NAME);
        }

        static Record load(CompoundTag t) {
            Record r = new Record();
            State s = State.of(t.m_128461_("zustand"));
            /* An unknown state reads as away. */
            r.state = s == null ? State.AWAY : s;
            r.reason = Reason.of(t.m_128461_("grund"));
            if (t.m_128441_("ankerplatz"))
                r.anchor = NbtUtils.m_129239_(t.m_128469_("ankerplatz"));
            // A negative stored cursor is read as 0.
            r.next = Math.max(0, t.m_128451_("weiter"));
            // A missing key reads as -1, not scheduled, rather than as day 0.
            r.nextBirthday = t.m_128441_("naechster_geburtstag") ? t.m_128454_("naechster_geburtstag") : -1;
            r.partyEnd = t.m_128441_("festende") ? t.m_128454_("festende") : -1;
            r.leaveAt = t.m_128454_("ablegen_um");
            r.searchCursor = Math.max(0, t.m_128451_("suche"));
            // Every present state needs an anchor. Only AWAY and SEARCHING may lack one.
            if (r.anchor == null && r.state != State.AWAY && r.state != State.SEARCHING) {
                DMZSparking.LOGGER.warn("[Cruise] record says {} but has no place - broken, set back to away.", r.state.key);
                r.state = State.AWAY;
                r.next = 0;
            }
            return r;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag t) {
            t.m_128359_("zustand", state.key);
            t.m_128359_("grund", reason.key);
            if (anchor != null)
                t.m_128365_("ankerplatz", NbtUtils.m_129224_(anchor));
            t.m_128405_("weiter", next);
            t.m_128356_("naechster_geburtstag", nextBirthday);
            t.m_128356_("festende", partyEnd);
            t.m_128356_("ablegen_um", leaveAt);
            t.m_128405_("suche", searchCursor);
            return t;
        }
    }

    // --- the calls ----------------------------------------------------------

    /** Calls the ship. {@code null} on success, or a translation key why not. */
    static String call(MinecraftServer server, Reason reason) {
        Record r = Record.of(server);
        // An empty template refuses before the state is looked at.
        if (CruiseTemplate.get().size() == 0)
            return "cruise.dmzsparking.no_template";
        if (r.state != State.AWAY)
            return "cruise.dmzsparking.already";
        r.reason = reason;
        r.next = 0;
        r.foreign = 0;
        // The anchor survives a departure, so a later call goes straight to ARRIVING at the old
        // place. ARRIVING then re-checks that the place is still warm sea.
        r.state = r.anchor == null ? State.SEARCHING : State.ARRIVING;
        r.m_77762_();
        DMZSparking.LOGGER.info("[Cruise] the Princess Bulma is called ({}){}.",
                reason.key, r.anchor == null ? ", looking for a place" : "");
        return null;
    }

    /** Schedules the farewell of a berthed ship, unless the story still holds her.
     * {@code null} on success, or the reason key. */
    static String sendOff(MinecraftServer server) {
        Record r = Record.of(server);
        // A story hold is refused first, whatever state the ship is in.
        if (PartyGuests.held(server))
            return "cruise.dmzsparking.story_holds";
        if (r.state != State.BERTHED)
            return (r.state == State.LEAVING || r.state == State.DEPARTING)
                    ? "cruise.dmzsparking.leaving_already"
                    : "cruise.dmzsparking.not_here";
        announceLeaving(server.m_129783_(), r);
        return null;
    }

    /** Restart: a half-built ship goes on building where she left off. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        Record r = Record.of(event.getServer());
        if (r.state != State.AWAY)
            DMZSparking.LOGGER.info("[Cruise] the Princess Bulma goes on after the restart: {} at {}, cell {}.",
                    r.state.key, r.anchor == null ? "-" : r.anchor.m_123344_(), r.next);
    }

    // --- the cycle ----------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.m_129783_();
        Record r = Record.of(server);
        // 24000 ticks make one day, so day 3 starts at tick 72000.
        long day = level.m_46468_() / 24000L;
        switch (r.state) {
            case AWAY -> birthday(server, r, day);
            case SEARCHING -> search(level, r);
            case ARRIVING -> {
                /* A kept place that is no longer warm sea is given up - but only before the
                 * first block is set. */
                if (r.next == 0 && r.anchor != null && !warmSea(level, r.anchor.m_123341_(), r.anchor.m_123343_())) {
                    DMZSparking.LOGGER.info("[Cruise] the kept place {} lies in a cold sea - looking for another.",
                            r.anchor.m_123344_());
                    r.anchor = null;
                    r.searchCursor = 0;
                    r.state = State.SEARCHING;
                    r.m_77762_();
                    break;
                }
                work(level, r, true, day);
            }
            case BERTHED -> {
                repair(level, r);
                /* A saga's visit ends at once, a birthday when the party is over; once a
                 * second, and never while the story holds her. */
                boolean over = r.reason == Reason.SAGA
                        || r.reason == Reason.BIRTHDAY && r.partyEnd >= 0 && day >= r.partyEnd;
                // Runs once per 20 ticks. A saga's visit is announced as leaving on the first such
                // tick with no story hold.
                if (over && level.m_46467_() % 20L == 0L && !PartyGuests.held(server))
                    announceLeaving(level, r);
            }
            case LEAVING -> {
                repair(level, r);
                if (level.m_46467_() >= r.leaveAt) {
                    /* Somebody still on board: a new farewell is scheduled instead. */
                    if (aboard(level, r)) {
                        r.leaveAt = level.m_46467_() + notice();
                        tell(level, Component.m_237110_("cruise.dmzsparking.waits",
                                CruiseConfig.read(CruiseConfig.DEPART_NOTICE_MINUTES)));
                    } else {
                        r.state = State.DEPARTING;
                        r.next = 0;
                        r.foreign = 0;
                        tell(level, Component.m_237115_("cruise.dmzsparking.departs"));
                    }
                    r.m_77762_();
                }
            }
            case DEPARTING -> work(level, r, false, day);
        }
    }

    /** The departure notice in ticks (1200 ticks = 1 minute), read from the config each time. */
    private static long notice() {
        // For example, 5 minutes gives 6000 ticks.
        return CruiseConfig.read(CruiseConfig.DEPART_NOTICE_MINUTES) * 1200L;
    }

    /** Schedules the first birthday relative to today, and calls the ship when it has come. */
    private static void birthday(MinecraftServer server, Record r, long day) {
        int every = CruiseConfig.read(CruiseConfig.BIRTHDAY_EVERY_DAYS);
        if (every <= 0)
            return; // birthdays are switched off
        // The first birthday is scheduled without a call. A birthday that falls due while an
        // operator's or saga's visit runs is not moved, so it calls the ship on the first tick she
        // is away again.
        if (r.nextBirthday < 0) {
            r.nextBirthday = day + every;
            r.m_77762_();
        } else if (day < r.nextBirthday) {
            return;
        } else if (call(server, Reason.BIRTHDAY) == null) {
            tell(server.m_129783_(), Component.m_237115_("cruise.dmzsparking.birthday"));
        }
    }

    /** Schedules the farewell and tells everyone. */
    private static void announceLeaving(ServerLevel level, Record r) {
        r.state = State.LEAVING;
        r.leaveAt = level.m_46467_() + notice();
        r.m_77762_();
        tell(level, Component.m_237110_("cruise.dmzsparking.leaves_soon",
                CruiseConfig.read(CruiseConfig.DEPART_NOTICE_MINUTES)));
    }

    // --- build and take down ------------------------------------------------

    /** Works the current job within the configured cell and time budget per tick.
     * {@code build}: up or down. */
    private static void work(ServerLevel level, Record r, boolean build, long day) {
        CruiseTemplate t = CruiseTemplate.get();
        if (r.anchor == null || t.size() == 0) {
            r.state = State.AWAY;
            r.m_77762_();
            return; // template or place gone - the next call starts over
        }
        Set<ChunkPos> chunks = t.chunks(r.anchor);
        hold(level, r, chunks);
        for (ChunkPos c : chunks)
            if (!level.m_7232_(c.f_45578_, c.f_45579_))
                return; // chunk not loaded yet - next tick
        if (build && r.next == 0)
            tell(level, Component.m_237110_("cruise.dmzsparking.arriving", r.anchor.m_123341_(), r.anchor.m_123343_()));
        // Cells per tick, for example min(16384, 4000) = 4000. The time budget below can stop the
        // loop earlier.
        int cells = Math.min(MAX_CELLS_PER_TICK, SparkingServerConfig.shipBuildBlocksPerTick());
        // A budget of 5 ms gives 5,000,000 ns. The clock is read only when r.next is a multiple of
        // 64.
        long until = System.nanoTime() + (long) SparkingServerConfig.shipBuildMillisPerTick() * 1_000_000L;
        int n = t.size();
        // Progress lives only in r.next, and the record is marked dirty below, so a restart
        // resumes at the same cell rather than starting over.
        while (r.next < n && cells-- > 0) {
            /* The clock is consulted every 64th cell only. */
            if ((r.next & 63) == 0 && System.nanoTime() >= until)
                break;
            // Taking down walks the cells in the reverse of the build order, last-built cell
            // first.
            int k = build ? r.next : n - 1 - r.next;
            boolean done = build ? set(level, t, r.anchor, k) : take(level, t, r.anchor, k);
            // A skipped cell still advances the cursor, so the job always finishes over foreign
            // blocks.
            if (!done)
                r.foreign++; // something else stands there and is left as it is
            r.next++;
        }
        r.m_77762_();
        if (r.next < n)
            return; // continue in the next tick
        // Tickets are freed only when the whole job is done; until then every tick re-checks that
        // all chunks are loaded.
        release(level, r, chunks);
        if (r.foreign > 0)
            DMZSparking.LOGGER.info("[Cruise] {}: {} cell(s) held something else and were left as they were.",
                    build ? "arrival" : "departure", r.foreign);
        r.next = 0;
        if (build) {
            r.state = State.BERTHED;
            r.partyEnd = r.reason == Reason.BIRTHDAY
                    ? day + CruiseConfig.read(CruiseConfig.BIRTHDAY_LENGTH_DAYS) : -1;
            tell(level, Component.m_237110_("cruise.dmzsparking.berthed", r.anchor.m_123341_(), r.anchor.m_123343_()));
            DMZSparking.LOGGER.info("[Cruise] the Princess Bulma lies at anchor at {}.", r.anchor.m_123344_());
        } else {
            r.state = State.AWAY;
            /* Only a birthday visit schedules the next birthday. */
            int every = CruiseConfig.read(CruiseConfig.BIRTHDAY_EVERY_DAYS);
            // Other visits leave nextBirthday as it was.
            if (every > 0 && r.reason == Reason.BIRTHDAY)
                r.nextBirthday = day + every;
            tell(level, Component.m_237115_("cruise.dmzsparking.gone"));
            DMZSparking.LOGGER.info("[Cruise] the Princess Bulma has left.");
        }
    }

    /** Blocks the ship may build over: air, water and a few sea blocks. Anything else -
     * including anyone's building - is left as it is by {@link #set}. */
    static boolean yields(BlockState s) {
        return s.m_60795_() || s.m_60713_(Blocks.f_49990_)
                || s.m_60713_(Blocks.f_50575_) || s.m_60713_(Blocks.f_50576_)
                || s.m_60713_(Blocks.f_50037_) || s.m_60713_(Blocks.f_50038_)
                || s.m_60713_(Blocks.f_50628_);
    }

    /** Sets cell {@code k}. False if a foreign block that does not yield stands there. */
    private static boolean set(ServerLevel level, CruiseTemplate t, BlockPos anchor, int k) {
        BlockPos p = t.at(anchor, k);
        BlockState now = level.m_8055_(p);
        // Only the block is compared, not its properties, so a right block in another state counts
        // as set. Repair will not reset it either.
        if (now.m_60734_() == t.state[k].m_60734_())
            return true;
        if (!yields(now))
            return false;
        level.m_7731_(p, t.state[k], 2);
        return true;
    }

    /** Removes cell {@code k}: water at and below the waterline, air above. False if the cell
     * no longer holds the ship's block. */
    private static boolean take(ServerLevel level, CruiseTemplate t, BlockPos anchor, int k) {
        BlockPos p = t.at(anchor, k);
        if (level.m_8055_(p).m_60734_() != t.state[k].m_60734_())
            return false;
        // dy <= 0 means at or below the anchor, which is one below sea level. Those cells get
        // water back and the cells above get air.
        level.m_7731_(p, t.dy[k] <= 0 ? Blocks.f_49990_.m_49966_() : Blocks.f_50016_.m_49966_(), 2);
        return true;
    }

    // --- repair: what others break, comes back --------------------------------

    /** While she lies at anchor a cycling cursor walks the cells in loaded chunks and sets
     * changed ones back; cells holding a foreign block that does not yield are left alone. */
    private static void repair(ServerLevel level, Record r) {
        CruiseTemplate t = CruiseTemplate.get();
        if (r.anchor == null || t.size() == 0)
            return;
        for (int i = 0; i < REPAIR_PER_TICK; i++) {
            // Wraps over all cells. For example, with 50,000 cells and 1024 per tick, a full pass
            // takes about 49 ticks.
            int k = r.repair++ % t.size();
            BlockPos p = t.at(r.anchor, k);
            if (level.m_46749_(p))
                set(level, t, r.anchor, k);
        }
        // Keeps the cursor in range so the int never runs towards overflow. The cursor is not
        // saved, so after a restart the pass starts again at cell 0.
        r.repair %= t.size();
    }

    /** Places the chunk tickets for the ship's box once. */
    private static void hold(ServerLevel level, Record r, Set<ChunkPos> chunks) {
        // ticketsHeld is not saved, so after a restart the first work tick places the tickets
        // again.
        if (r.ticketsHeld)
            return;
        for (ChunkPos c : chunks)
            level.m_7726_().m_8387_(TICKET, c, 0, c);
        r.ticketsHeld = true;
    }

    private static void release(ServerLevel level, Record r, Set<ChunkPos> chunks) {
        for (ChunkPos c : chunks)
            level.m_7726_().m_8438_(TICKET, c, 0, c);
        r.ticketsHeld = false;
    }

    private static void search(ServerLevel level, Record r) {
        CruiseTemplate t = CruiseTemplate.get();
        int configured = CruiseConfig.read(CruiseConfig.SEARCH_RADIUS);
        int limit = searchLimit(configured, r.reason);
        // For example, limit 2048 gives 42 rings and 85 * 85 = 7225 candidates; a saga's 8192
        // gives 170 rings and 341 * 341 = 116281.
        int rings = limit / SEARCH_STEP;
        int total = (2 * rings + 1) * (2 * rings + 1);
        // The candidate count the configured radius alone would give. The cursor reaching it marks
        // where a saga's call goes beyond that radius.
        int own = (2 * (configured / SEARCH_STEP) + 1) * (2 * (configured / SEARCH_STEP) + 1);
        BlockPos spawn = level.m_220360_();
        /* The anchor lies one below sea level. */
        int water = level.m_5736_() - 1;
        /* A few milliseconds of searching per tick. */
        long until = System.nanoTime() + 4_000_000L;
        // Each candidate is checked in full before the clock is read again. The cursor is saved,
        // so the search resumes on the next tick and after a restart.
        while (System.nanoTime() < until) {
            if (r.searchCursor >= total) {
                r.searchCursor = 0;
                r.state = State.AWAY;
                r.noSea = true;
                if (r.reason == Reason.BIRTHDAY)
                    r.nextBirthday = level.m_46468_() / 24000L + CruiseConfig.read(CruiseConfig.BIRTHDAY_EVERY_DAYS);
                r.m_77762_();
                tell(level, Component.m_237110_("cruise.dmzsparking.no_place", limit));
                DMZSparking.LOGGER.warn("[Cruise] no open sea for the Princess Bulma within {} blocks of the spawn.", rings * SEARCH_STEP);
                return;
            }
            /* The configured radius is spent: beyond it only the saga's call searches. */
            if (r.searchCursor == own && limit > configured)
                DMZSparking.LOGGER.info("[Cruise] no open sea within {} blocks (searchRadius) - the Beerus arc's call looks further out, up to {}.",
                        configured, limit);
            // Candidate n sits SEARCH_STEP blocks per spiral step from the spawn. For example, n =
            // 1 gives (spawn x + 48, spawn z).
            int[] s = spiral(r.searchCursor++);
            int x = spawn.m_123341_() + s[0] * SEARCH_STEP;
            int z = spawn.m_123343_() + s[1] * SEARCH_STEP;
            if (fits(level, t, x, z, water)) {
                r.anchor = new BlockPos(x, water, z);
                r.state = State.ARRIVING;
                r.next = 0;
                r.m_77762_();
                DMZSparking.LOGGER.info("[Cruise] place for the Princess Bulma: {} (try {}).",
                        r.anchor.m_123344_(), r.searchCursor);
                return;
            }
        }
        r.m_77762_();
    }

    static int searchLimit(int configured, Reason reason) {
        return reason == Reason.SAGA ? Math.max(configured, SAGA_RADIUS) : configured;
    }

    /** Square spiral position {@code n} around the centre, inner rings first. */
    static int[] spiral(int n) {
        if (n == 0)
            return new int[]{0, 0};
        // The ring index: positions (2k-1)^2 up to (2k+1)^2-1 lie on ring k, so ring k holds 8k
        // positions. For example, n = 1..8 give k = 1 and n = 9 gives k = 2.
        int k = (int) Math.ceil((Math.sqrt(n + 1) - 1) / 2);
        int side = 2 * k;
        int last = (2 * k + 1) * (2 * k + 1) - 1;
        // d counts back from the ring's last position, which is the corner (k, k). For example, n
        // = 1 gives last = 8 and d = 7, and three sides of 2 later it lands on (1, 0).
        int d = last - n;
        if (d < side)
            return new int[]{k - d, k};
        d -= side;
        if (d < side)
            return new int[]{-k, k - d};
        d -= side;
        if (d < side)
            return new int[]{-k + d, -k};
        d -= side;
        return new int[]{k, -k + d};
    }

    /** Ocean biomes too cold for the ship. */
    static final Set<ResourceKey<Biome>> COLD = Set.of(Biomes.f_48211_, Biomes.f_48172_, Biomes.f_48168_,
            Biomes.f_48171_);

    /** An ocean biome at sea level that is not one of the cold ones and is warm enough. */
    static boolean warmSea(ServerLevel level, int x, int z) {
        // The biome is read from the chunk generator at quart resolution, so the column need not
        // be loaded. A biome without a key counts as not cold.
        RandomState rs = level.m_7726_().m_214994_();
        Holder<Biome> b = level.m_7726_().m_8481_().m_62218_()
                .m_203407_(QuartPos.m_175400_(x), QuartPos.m_175400_(level.m_5736_() - 1),
                        QuartPos.m_175400_(z), rs.m_224579_());
        return b.m_203656_(BiomeTags.f_207603_)
                && b.m_203543_().map(k -> !COLD.contains(k)).orElse(true)
                && b.m_203334_().m_47554_() >= 0.30F;
    }

    /** Warm open sea over the template's horizontal shape, deep enough for the keel. */
    private static boolean fits(ServerLevel level, CruiseTemplate t, int x, int z, int water) {
        ChunkGenerator gen = level.m_7726_().m_8481_();
        RandomState rs = level.m_7726_().m_214994_();
        /* The sea floor must lie at least KEEL_CLEARANCE below the keel. */
        int floor = water + t.minY - KEEL_CLEARANCE;
        /* First the biome at every sample, then the sea floor depth. */
        int[] zs = {0, t.minZ, t.maxZ};
        // Pass 0 checks the biome at every sample before pass 1 reads any seabed height. With sea
        // level 63, water is 62. With minY -8, floor is 62 - 8 - 2 = 52, and any seabed above 52
        // rejects the place.
        for (int pass = 0; pass < 2; pass++)
            for (int dx = 0; dx <= Math.max(-t.minX, t.maxX); dx += 16)
                for (int sign : dx == 0 ? new int[]{1} : new int[]{1, -1}) {
                    // Samples run every 16 blocks out from the centre on both sides, clamped to
                    // the template's x range. For example, minX -40 and maxX 30 give x offsets 0,
                    // 16, -16, 30 and -32.
                    int px = x + Math.max(t.minX, Math.min(t.maxX, sign * dx));
                    for (int dz : zs) {
                        int pz = z + dz;
                        if (pass == 0) {
                            if (!warmSea(level, px, pz))
                                return false;
                        } else if (gen.m_214096_(px, pz, Heightmap.Types.OCEAN_FLOOR_WG, level, rs) > floor)
                            return false;
                    }
                }
        return true;
    }

    // --- protection: strangers keep their hands off the Princess ------------

    /** Whether the point lies in the ship's box while she is present in the overworld. */
    static boolean protects(Level level, double x, double y, double z) {
        // Only the overworld on the server is protected; any other level, and the client side,
        // always get false.
        if (level instanceof ServerLevel sl && level.m_46472_() == Level.f_46428_) {
            Record r = Record.of(sl.m_7654_());
            return r.state.present() && r.anchor != null
                    && CruiseTemplate.get().inBox(r.anchor, x, y, z);
        }
        return false;
    }

    /** Operators in creative mode may change the ship. */
    private static boolean exempt(Player p) {
        // Both creative mode and permission level 2 are needed; a null player is never exempt.
        return p != null && p.m_7500_() && p.m_20310_(2);
    }

    private static boolean aboard(ServerLevel level, Record r) {
        for (ServerPlayer p : level.m_6907_())
            if (!p.m_5833_() && CruiseTemplate.get().inBox(r.anchor, p.m_20185_(), p.m_20186_(), p.m_20189_()))
                return true;
        return false;
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        BlockPos p = event.getPos();
        if (!exempt(event.getPlayer()) && event.getLevel() instanceof Level l
                && protects(l, p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        BlockPos p = event.getPos();
        // Entities that are not players are always refused inside the box.
        if ((!(event.getEntity() instanceof Player pl) || !exempt(pl)) && event.getLevel() instanceof Level l
                && protects(l, p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onBucket(FillBucketEvent event) {
        if (exempt(event.getEntity()))
            return;
        if (event.getTarget() != null) {
            Vec3 hit = event.getTarget().m_82450_();
            if (protects(event.getLevel(), hit.f_82479_, hit.f_82480_, hit.f_82481_))
                event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        BlockPos p = event.getPos();
        if (exempt(event.getEntity()))
            return;
        /* Containers and beds on board stay closed. */
        if ((event.getLevel().m_7702_(p) instanceof Container || event.getLevel().m_8055_(p).m_60734_() instanceof BedBlock)
                && protects(event.getLevel(), p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onSpawn(MobSpawnEvent.SpawnPlacementCheck event) {
        // Only monsters are denied; other mob categories may still spawn on board.
        if (event.getEntityType().m_20674_() == MobCategory.MONSTER
                && event.getLevel() instanceof ServerLevel sl
                && protects(sl, event.getPos().m_123341_() + 0.5, event.getPos().m_123342_() + 0.5,
                        event.getPos().m_123343_() + 0.5))
            event.setResult(Event.Result.DENY);
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // No exemption applies: every block of an explosion that lies in the box is spared.
        event.getAffectedBlocks().removeIf(p -> protects(event.getLevel(), p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5));
    }

    /** Ownerless drops of the ship's own blocks inside her box never appear. */
    @SubscribeEvent
    public static void onItem(EntityJoinLevelEvent event) {
        // Only ownerless drops of the ship's block types are cancelled; other items inside the box
        // still appear.
        if (event.getEntity() instanceof ItemEntity item
                && protects(event.getLevel(), item.m_20185_(), item.m_20186_(), item.m_20189_())
                && item.m_19749_() == null
                && item.m_32055_().m_41720_() instanceof BlockItem bi
                && shipBlock(bi.m_40614_()))
            event.setCanceled(true);
    }

    private static Set<Block> blocks;

    private static synchronized boolean shipBlock(Block b) {
        // The set is built once from the template and never rebuilt afterwards.
        if (blocks == null) {
            CruiseTemplate t = CruiseTemplate.get();
            Set<Block> s = new HashSet<>();
            for (BlockState st : t.state)
                s.add(st.m_60734_());
            blocks = s;
        }
        return blocks.contains(b);
    }

    // --- chat ----------------------------------------------------------------

    private static void tell(ServerLevel level, Component text) {
        Component line = Component.m_237113_("\u2693 ").m_7220_(text).m_130940_(ChatFormatting.AQUA);
        // Only players in the given level get the line.
        for (ServerPlayer p : level.m_6907_())
            p.m_213846_(line);
    }

    // --- cruise command --------------------------------------------------------

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.m_82127_("cruise")
                .executes(c -> {
                    // The bare status command has no permission check; only call and depart need
                    // level 2.
                    c.getSource().m_288197_(() -> status(c.getSource().m_81377_()), false);
                    return 1;
                })
                .then(Commands.m_82127_("call").requires(s -> s.m_6761_(2))
                        .executes(c -> answer(c.getSource(),
                                call(c.getSource().m_81377_(), Reason.OPERATOR), "cruise.dmzsparking.called")))
                .then(Commands.m_82127_("depart").requires(s -> s.m_6761_(2))
                        .executes(c -> answer(c.getSource(),
                                sendOff(c.getSource().m_81377_()), "cruise.dmzsparking.sent_off")));
    }

    private static int answer(CommandSourceStack source, String refused, String done) {
        if (refused != null) {
            source.m_81352_(Component.m_237115_(refused));
            // 0 tells the command system the command failed; the refusal goes only to the sender.
            return 0;
        }
        // true also reports the success to other operators.
        source.m_288197_(() -> Component.m_237115_(done), true);
        return 1;
    }

    static Component status(MinecraftServer server) {
        Record r = Record.of(server);
        long day = server.m_129783_().m_46468_() / 24000L;
        String place = r.anchor == null ? "-" : r.anchor.m_123341_() + " " + r.anchor.m_123343_();
        // Days until the birthday, never below 0. -1 means none is scheduled.
        long left = r.nextBirthday < 0 ? -1 : Math.max(0, r.nextBirthday - day);
        return Component.m_237110_("cruise.dmzsparking.status." + r.state.key, place, left);
    }

    // --- self-test: the logic the server cannot rehearse on its own ---------

    /** Checks the pure parts of the ship: spiral, template, chunk set, cold seas, yielding
     * blocks, rotation, outlines and the search reach. */
    public static List<String> selfTest() {
        List<String> bad = new ArrayList<>();
        // The inner ring: every position once, the centre first.
        Set<Long> seen = new HashSet<>();
        for (int n = 0; n < 9; n++) {
            int[] s = spiral(n);
            if (Math.abs(s[0]) > 1 || Math.abs(s[1]) > 1 || !seen.add(((long) s[0] << 32) ^ (s[1] & 0xffffffffL)))
                bad.add("spiral " + n);
        }
        if (spiral(0)[0] != 0 || spiral(0)[1] != 0 || seen.size() != 9)
            bad.add("spiral ring one");
        // The next ring follows.
        for (int n = 9; n < 25; n++) {
            int[] s = spiral(n);
            if (Math.max(Math.abs(s[0]), Math.abs(s[1])) != 2)
                bad.add("spiral ring two " + n);
        }
        // The template is whole and every block is known.
        CruiseTemplate t = CruiseTemplate.get();
        if (t.size() < 50_000 || t.unknown > 0)
            bad.add("template " + t.size() + " cells, " + t.unknown + " unknown");
        // The tickets cover every chunk the body touches, wherever the anchor lies in its chunk.
        BlockPos[] anchors = {new BlockPos(8, 62, 8), new BlockPos(0, 62, 0), new BlockPos(15, 62, 15), new BlockPos(-1, 62, -16)};
        for (BlockPos a : anchors) {
            Set<ChunkPos> held = t.chunks(a);
            for (int k = 0; k < t.size(); k++)
                if (!held.contains(new ChunkPos(t.at(a, k)))) {
                    bad.add("chunk set misses a cell at anchor " + a.m_123344_());
                    break;
                }
        }
        if (!COLD.contains(Biomes.f_48168_) || !COLD.contains(Biomes.f_48172_)
                || COLD.contains(Biomes.f_48174_) || COLD.contains(Biomes.f_48166_)
                || COLD.contains(Biomes.f_48170_))
            bad.add("cold seas");
        if (!yields(Blocks.f_49990_.m_49966_()) || !yields(Blocks.f_50575_.m_49966_())
                || yields(Blocks.f_50069_.m_49966_()))
            bad.add("yields");
        // Outline boxes turn with their block.
        double[] box = {1, 0, 2, 5, 4, 9};
        double[] e = ShipDecorBlock.turn(box, Direction.EAST);        // x from 16 - z, z from x
        if (e[0] != 7 || e[2] != 1 || e[3] != 14 || e[5] != 5)
            bad.add("turn east " + Arrays.toString(e));
        // Big models need their parts and a registered block.
        ShipDecorBlock.Outlines o = ShipDecorBlock.Outlines.get();
        for (String big : List.of("ship_prize_plane", "ship_prize_castle", "ship_umbrella_light_blue",
                "ship_umbrella_red", "ship_umbrella_yellow", "ship_umbrella_lime", "ship_umbrella_white",
                "ship_prize_car")) {
            if (o.parts.getOrDefault(big, List.of()).isEmpty()
                    || !ForgeRegistries.BLOCKS.containsKey(new ResourceLocation("dmzsparking", big)))
                bad.add("big model without parts or block: " + big);
        }
        if (!o.models.containsKey("ship_prize_bowl"))
            bad.add("no outline for the bowl");
        for (String n : ShipDecorBlock.NAMES)
            if (!o.models.containsKey(n))
                bad.add("no outline for " + n);
        bad.addAll(PartyGuests.selfTest());

        /* The saga's call reaches out to SAGA_RADIUS but never below the configured radius,
         * and the spiral's rings line up with the search reach. */
        int far = 170;
        // 8192 / 48 = 170 rings, so ring 170 ends at 341 * 341 - 1 = 116280 and 116281 starts ring
        // 171.
        int last = (2 * far + 1) * (2 * far + 1) - 1;
        if (searchLimit(2048, Reason.SAGA) != 8192 || searchLimit(10000, Reason.SAGA) != 10000
                || searchLimit(2048, Reason.BIRTHDAY) != 2048 || searchLimit(2048, Reason.OPERATOR) != 2048
                || Math.max(Math.abs(spiral(last)[0]), Math.abs(spiral(last)[1])) != far
                || Math.max(Math.abs(spiral(last + 1)[0]), Math.abs(spiral(last + 1)[1])) != far + 1)
            bad.add("search: the arc's call does not look further out to 8192, or overrides the operator's radius");
        if (Reason.of(Reason.SAGA.key) != Reason.SAGA || Reason.of("") != Reason.OPERATOR)
            bad.add("reasons do not read back");
        return bad;
    }
}
