package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.ITTeleportHelper;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.cruise.PartyGuests;
import com.nornelio.dmzsparking.warp.AngelWarp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntBinaryOperator;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * King Kai's call in the Beerus saga. With quest 1 taken, King Kai calls and
 * Goku comes by Instant Transmission; once the player steps up to him he takes
 * the player, and near party members, to King Kai's planet. For quest 3 Goku,
 * knocked out by Beerus, wakes when the player comes close (or after a while)
 * and takes the party to Bulma's ship.
 * <p>
 * Goku leaves on his own when the player walks more than {@link #LEFT} blocks
 * away, changes worlds or logs out; he comes again after {@link #AWAY_TICKS}.
 * Landings on King Kai's planet go to the top of the ball ({@link #top}).
 * Pure decisions sit in the self-test block.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class KaiCall {

    private KaiCall() {}

    static final String QUEST = "dmzsparking_s1_beerus:1";
    /** How close the player must step to Goku to be taken along. */
    static final double REACH = 3.5;
    /** Goku leaves when the player stands farther away than this. */
    static final double LEFT = 40.0;
    /** How far a party member may be from the player and still go along. */
    static final double ALONG = 30.0;
    /** How long Goku stays away after the player walked off (ticks). */
    static final long AWAY_TICKS = 30 * 60;
    /** Delay before Goku tries again after a failed attempt (ticks). */
    static final long RETRY_TICKS = 10 * 20;
    /** Highest y searched for ground on King Kai's planet. */
    static final int TOP = 320;
    /** Lowest y that counts as ground on King Kai's planet. */
    static final int BOTTOM = 160;
    static final String AGAIN = "super.kai.again";
    /** Quest 3: Goku takes the party to Bulma's ship. */
    static final String SHIP = "dmzsparking_s1_beerus:3";
    static final String EARTH = "minecraft:overworld";
    /** The dimension King Kai's planet is in. */
    static final String OTHERWORLD = "dragonminez:otherworld";
    /** He wakes when the player is this close ... */
    static final double WAKE = 6.0;
    /** ... or after this long without being woken. */
    static final long WAKE_TICKS = 45 * 20;
    /** Shown while Bulma's ship has no landing spot yet. */
    static final String ANCHORING = "The Princess Bulma is looking for a place to anchor - the party starts once she lies there.";

    // King Kai's spot on his planet.
    static final Vec3 KAI = new Vec3(54.5, 299.0, 1031.5);
    static final int MIN_X = -11, MAX_X = 129, MIN_Z = 978, MAX_Z = 1118;
    /**
     * DROP and ROOF bound a column's height against the top; UPHILL bounds the walk towards King
     * Kai.
     */
    static final int DROP = 4, ROOF = 2, UPHILL = 48;

    /**
     * quest and world are fixed; goku and figure change when a lying Goku wakes.
     */
    private static final class Waiting {
        final String quest;
        final ResourceKey<Level> world;
        UUID goku;
        String figure;
        long readyAt;
        /** When Goku lay down (-1 = standing): knocked out by Beerus. */
        long lyingSince;

        Waiting(String quest, ResourceKey<Level> world, UUID goku, String figure, long readyAt, long lyingSince) {
            this.quest = quest;
            this.world = world;
            this.goku = goku;
            this.figure = figure;
            this.readyAt = readyAt;
            this.lyingSince = lyingSince;
        }
    }

    /**
     * One Waiting per player UUID; the watch changes its fields in place.
     */
    private static final Map<UUID, Waiting> WAITING = new ConcurrentHashMap<>();
    /** Game time per player before which Goku is not sent again. */
    private static final Map<UUID, Long> AWAY = new ConcurrentHashMap<>();

    // --- pure decisions ---

    /** Dispatch Goku for this quest: quest 1, accepted and not completed, player not yet arrived. */
    static boolean due(String questId, boolean accepted, boolean arrived) {
        return QUEST.equals(questId) && accepted && !arrived;
    }

    /** Go to Bulma's ship: quest 3 is not completed and the player is not on Earth. */
    static boolean toShip(String questId, boolean completed, String worldId) {
        return SHIP.equals(questId) && !completed && !EARTH.equals(worldId);
    }

    /** Goku lying by the player gets up: close enough or knocked out long enough. */
    static boolean wakes(double distance, long lyingFor) {
        return distance <= WAKE || lyingFor >= WAKE_TICKS;
    }

    /**
     * A column counts as on top: at or above {@link #BOTTOM}, at most {@link #DROP}
     * below or {@link #ROOF} above the top, and no neighbour more than one step off.
     */
    static boolean topside(int feet, int top, int... around) {
        // With top 299 the feet may be 295 to 301; a neighbour below BOTTOM, unloaded or over
        // fluid, fails the column. No neighbours given checks only the height.
        if (feet < BOTTOM || top - feet > DROP || feet - top > ROOF) {
            return false;
        }
        for (int other : around) {
            if (other < BOTTOM || Math.abs(other - feet) > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks from the given column towards King Kai's column, at most
     * {@link #UPHILL} steps, to the first column that is on top
     * ({@link #topside}); null if none is found on the way.
     */
    static int[] uphill(IntBinaryOperator feetAt, int x, int z, int kx, int kz, int top) {
        // i runs 0 to UPHILL inclusive: up to 49 columns, each read with its four neighbours.
        for (int i = 0; i <= UPHILL; i++) {
            int f = feetAt.applyAsInt(x, z);
            if (topside(f, top, feetAt.applyAsInt(x + 1, z), feetAt.applyAsInt(x - 1, z),
                    feetAt.applyAsInt(x, z + 1), feetAt.applyAsInt(x, z - 1))) {
                return new int[] {x, f, z};
            }
            if (x == kx && z == kz) {
                return null;
            }
            int dx = kx - x, dz = kz - z;
            // It steps along the axis with more distance left, x on a tie, so it walks a staircase
            // towards King Kai.
            if (Math.abs(dx) >= Math.abs(dz)) {
                x += Integer.signum(dx);
            } else {
                z += Integer.signum(dz);
            }
        }
        return null;
    }

    /** Whether a point lies within the bounds of King Kai's planet in the Other World. */
    static boolean planet(String worldId, double x, double z) {
        // The max bounds get + 1 because a block at x 129 spans up to x 130; x runs from -11 to
        // 130, z from 978 to 1119.
        return OTHERWORLD.equals(worldId)
                && x >= MIN_X && x <= MAX_X + 1 && z >= MIN_Z && z <= MAX_Z + 1;
    }

    /** Go along with Goku: same world, alive, not on another trip, near. */
    static boolean along(boolean sameWorld, boolean alive, boolean travelling, double distance) {
        return sameWorld && alive && !travelling && distance <= ALONG;
    }

    /**
     * Highest feet y in (bottom, top] with a solid block below and two free
     * blocks at feet and head; bottom - 1 if there is none.
     */
    static int ground(IntPredicate solid, int top, int bottom) {
        // Walks down from top; the lowest feet y tried is bottom + 1, so the search reads blocks
        // down to bottom. Example: solid up to 299 gives 300.
        for (int y = top; y > bottom; y--) {
            if (solid.test(y - 1) && !solid.test(y) && !solid.test(y + 1)) {
                return y;
            }
        }
        // bottom - 1 means "no ground"; callers test for it against BOTTOM or the column y - 4.
        return bottom - 1;
    }

    // --- driving ---

    /**
     * Per story tick: places the training Goku, aims at Bulma's ship, and runs
     * King Kai's call for quest 1 or Goku's trip to the ship for quest 3.
     */
    static StoryStatus.Status tick(ServerPlayer player, String quest, StoryStatus.Status status) {
        UUID o = player.m_20148_();
        String q = SuperScenes.id(quest);
        trains(player, q);
        status = ship(player, quest, status);
        // The world id text is compared, so any world but the overworld counts as away from Earth.
        if (toShip(q, completed(player, quest), player.m_9236_().m_46472_().m_135782_().toString())) {
            // Away from Earth with quest 3 open: Goku takes the party to Bulma's ship.
            calm(o);
            return toShip(player, status);
        }
        Waiting w = WAITING.get(o);
        Encounters.Site site = Encounters.siteOf("dmzsparking_s1_beerus:2");
        // Arrived means the player is in the world of quest 2's site.
        boolean arrived = site != null && player.m_9236_().m_46472_() == site.dimension();
        if (due(q, accepted(player, quest), arrived) && site != null) {
            ServerLevel level = player.m_284548_();
            // Forget a Goku left in another world or for another quest.
            if (w != null && (w.world != level.m_46472_() || !QUEST.equals(w.quest))) {
                goes(player.f_8924_, o, w, "another world now");
                w = null;
            }
            // Goku is already here and waits for the player.
            if (w != null) {
                Entity goku = level.m_8791_(w.goku);
                if (goku != null) {
                    StoryTracker.aimPlace(player, new StoryTracker.Target(level.m_46472_().m_135782_(),
                            goku.m_20182_(), Component.m_237113_("King Kai's planet"), Component.m_237113_("Goku"), 0));
                }
                return new StoryStatus.Status(StoryStatus.Reason.TRAVEL,
                        "King Kai's planet - Goku waits for you: step up to him and he takes you there");
            }
            long now = level.m_46467_();
            // Goku is not sent while a scene speaks, another trip is on or the retry delay runs.
            if (!ClassicScenes.speaking(o) && !AngelWarp.onTheWay(player) && now >= AWAY.getOrDefault(o, 0L)) {
                // He only comes while the player stands still and unharmed on the ground.
                if (!player.m_20096_() || player.m_20159_() || player.m_5833_() || !player.m_6084_()
                        || player.f_20916_ > 0) {
                    return new StoryStatus.Status(StoryStatus.Reason.TRAVEL,
                            "King Kai's planet - Goku comes for you once you stand still on the ground");
                }
                String told = SuperScenes.toldKey(QUEST);
                int bits = ClassicScenes.phase(player, told);
                boolean called = (bits & SuperScenes.toldBit(QUEST)) != 0;
                // Ten ticks after now, half a second at 20 ticks per second.
                long t = now + 10;
                // Darken the sky while King Kai's call is on.
                MomentNet.darken(player, player.m_20182_());
                STORM.add(o);
                // King Kai's lines are spoken only once; Goku comes when they end.
                long lands = called ? t
                        : ClassicScenes.lines(o + ":super.kai", level, player.m_20182_(), player, t, 70,
                                ClassicScenes.line("super.kai.call.1", "King Kai",
                                        "Can you hear me? It's King Kai! Something terrible has happened!"),
                                ClassicScenes.line("super.kai.call.2", "King Kai",
                                        "Lord Beerus, the God of Destruction, has woken up - and he's looking for"
                                                + " a 'Super Saiyan God'."));
                if (!called) {
                    // Mark the call as told so it is not repeated.
                    ClassicScenes.setPhase(player, told, bits | SuperScenes.toldBit(QUEST));
                }
                // Set before the beat runs, so the next story ticks do not call again while the
                // lines play.
                AWAY.put(o, now + RETRY_TICKS);
                ClassicScenes.beat(o + ":super.kai.goku", lands, () -> {
                    // The beat fires later: skip it if the player left, changed worlds or a Goku
                    // already waits.
                    if (player.m_9232_() || player.m_9236_() != level || WAITING.containsKey(o)) {
                        return;
                    }
                    if (!comes(level, player, QUEST, ClassicScenes.line(AGAIN, "Goku",
                            "King Kai says it's bad. Grab my shoulder!"))) {
                        // No spot beside the player this time: look again shortly.
                        AWAY.put(o, level.m_46467_() + RETRY_TICKS);
                    }
                });
                return new StoryStatus.Status(StoryStatus.Reason.TRAVEL, "King Kai's planet - Goku comes for you");
            }
            // During the retry delay nothing is sent; the status stays the same.
            return new StoryStatus.Status(StoryStatus.Reason.TRAVEL, "King Kai's planet - Goku comes for you");
        }
        // The call is not due: a waiting Goku leaves.
        calm(o);
        if (w != null) {
            goes(player.f_8924_, o, w, "the call is over");
        }
        return status;
    }

    /**
     * Quest 3 away from Earth: Goku lies where Beerus struck him and wakes when
     * the player comes; without him lying there, Goku comes for the player and
     * takes the party to Bulma's ship.
     */
    private static StoryStatus.Status toShip(ServerPlayer player, StoryStatus.Status status) {
        UUID o = player.m_20148_();
        ServerLevel level = player.m_284548_();
        Waiting w = WAITING.get(o);
        if (w != null && (!SHIP.equals(w.quest) || w.world != level.m_46472_())) {
            goes(player.f_8924_, o, w, "another quest or world now");
            w = null;
        }
        if (w == null) {
            // Watch over the knocked-out Goku if he lies in this world.
            String lying = SuperScenes.key(o, "goku_gi", true);
            Entity down = ClassicScenes.figure(level, lying);
            if (down != null) {
                // readyAt is Long.MAX_VALUE so a lying Goku never takes the player; wake() sets
                // the real time.
                w = new Waiting(SHIP, level.m_46472_(), down.m_20148_(), lying, Long.MAX_VALUE, level.m_46467_());
                WAITING.put(o, w);
                DMZSparking.LOGGER.info("[Story] Goku lies knocked out at {} for {} - he wakes when the player comes"
                        + " within {} or after {} s.", down.m_20183_().m_123344_(), player.m_36316_().getName(),
                        WAKE, WAKE_TICKS / 20);
            }
        }
        if (w != null) {
            Entity goku = level.m_8791_(w.goku);
            if (goku != null) {
                StoryTracker.aimPlace(player, new StoryTracker.Target(level.m_46472_().m_135782_(),
                        goku.m_20182_(), Component.m_237113_("the Princess Bulma"), Component.m_237113_("Goku"), 0));
            }
            return new StoryStatus.Status(StoryStatus.Reason.TRAVEL,
                    w.lyingSince >= 0 ? "Bulma's party - Goku lies where Beerus struck him: go to him"
                            : "Bulma's party - Goku waits for you: step up to him and he takes you to the Princess Bulma");
        }
        long now = level.m_46467_();
        if (!ClassicScenes.speaking(o) && !AngelWarp.onTheWay(player) && now >= AWAY.getOrDefault(o, 0L)) {
            if (!player.m_20096_() || player.m_20159_() || player.m_5833_() || !player.m_6084_()
                    || player.f_20916_ > 0) {
                return new StoryStatus.Status(StoryStatus.Reason.TRAVEL,
                        "Bulma's party - Goku comes for you once you stand still on the ground");
            }
            // The retry delay is set before comes(); a failed spawn is simply tried again once it
            // runs out.
            AWAY.put(o, now + RETRY_TICKS);
            comes(level, player, SHIP, ClassicScenes.line("super.kai.ship", "Goku",
                    "There you are! Bulma's party is on her ship - grab my shoulder, I'll take us there."));
            return new StoryStatus.Status(StoryStatus.Reason.TRAVEL, "Bulma's party - Goku comes for you");
        }
        return new StoryStatus.Status(StoryStatus.Reason.TRAVEL, "Bulma's party - Goku comes for you");
    }

    /** Quest 2 on King Kai's planet: Goku trains beside King Kai while the player is near. */
    private static void trains(ServerPlayer player, String q) {
        ServerLevel level = player.m_284548_();
        // Runs on every story tick while quest 2 is open, no fight is on and the player is within
        // 96 of King Kai.
        if ("dmzsparking_s1_beerus:2".equals(q) && SuperScenes.fightOf(player.m_20148_()) == null
                && !completed(player, "dmzsparking_s1_beerus:2")
                && planet(level.m_46472_().m_135782_().toString(), player.m_20185_(), player.m_20189_())
                && !(player.m_20182_().m_82554_(KAI) > 96.0)) {
            Vec3 spot = besideKai(level, 2, 3.5);
            if (spot != null) {
                ClassicScenes.spawnFigure(level, SuperScenes.TYPE.get("goku_gi"), spot, KAI, -1,
                        SuperScenes.key(player.m_20148_(), "goku_gi", false), false);
            }
        }
    }

    private static StoryStatus.Status ship(ServerPlayer player, String quest, StoryStatus.Status status) {
        String q = SuperScenes.id(quest);
        // Only saga 0 quests have a number here; any other saga gives 0 and passes the status
        // through.
        int n = SuperScenes.saga(q) == 0 ? SuperScenes.number(q) : 0;
        if (n < 3 || n > 8 || !EARTH.equals(player.m_9236_().m_46472_().m_135782_().toString())
                || completed(player, quest)) {
            return status;
        }

        // Quests 3 to 8 on Earth need Bulma's ship at anchor.
        Vec3 deck = PartyGuests.SITE.spot(player.m_284548_(), player);
        if (deck == null) {
            return new StoryStatus.Status(StoryStatus.Reason.TRAVEL, ANCHORING);
        }

        // Quests 4 and 7 aim the player at the ship while he is away from it.
        if ((n == 4 || n == 7) && player.m_20182_().m_82554_(deck) > 24) {
            StoryTracker.aimPlace(player, new StoryTracker.Target(Level.f_46428_.m_135782_(), deck,
                Component.m_237113_("the Princess Bulma"), Component.m_237113_("Bulma's party"), 0));
        }
        return status;
    }

    private static boolean accepted(ServerPlayer player, String quest) {
        // No stats or quest data counts as not accepted.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data != null && data.getPlayerQuestData() != null
                && data.getPlayerQuestData().isQuestAccepted(quest)
                && !data.getPlayerQuestData().isQuestCompleted(quest);
    }

    private static boolean completed(ServerPlayer player, String quest) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data != null && data.getPlayerQuestData() != null
                && data.getPlayerQuestData().isQuestCompleted(quest);
    }

    private static boolean comes(ServerLevel level, ServerPlayer player, String quest, Component line) {
        UUID o = player.m_20148_();
        String key = o + ":super.kai.goku";
        // Goku appears beside the player, facing him.
        Vec3 at = ClassicScenes.beside(player, -2.5, 1);
        Entity goku = ClassicScenes.spawnFigure(level, SuperScenes.TYPE.get("goku_gi"), at, player.m_20182_(),
                -1, key, false);
        if (goku == null) {
            // No spot beside the player: false tells the caller to try again later.
            DMZSparking.LOGGER.info("[Story] Goku cannot come for {} at {} - no ground beside him loaded,"
                    + " tried again in {} s.", player.m_36316_().getName(), player.m_20183_().m_123344_(),
                    RETRY_TICKS / 20);
            return false;
        }
        SceneFx.teleportIn(level, goku);
        // Goku has come, so the sky darkened by the call lights again.
        calm(o);
        // He waits a moment before he takes the player along.
        WAITING.put(o, new Waiting(quest, level.m_46472_(), goku.m_20148_(), key, level.m_46467_() + 30, -1));
        ClassicScenes.lines(o + ":super.kai", level, player.m_20182_(), player, level.m_46467_() + 15, 70, line);
        DMZSparking.LOGGER.info("[Story] Goku comes for {} by Instant Transmission at {} in {} ({} from him,"
                + " {}).", player.m_36316_().getName(), goku.m_20183_().m_123344_(),
                level.m_46472_().m_135782_(),
                Math.round(goku.m_20270_(player) * 10.0F) / 10.0, quest);
        return true;
    }

    // --- King Kai's planet ---

    /**
     * The top of King Kai's planet nearest the given point: walks from its
     * column towards King Kai's to the first column on top, keeping the
     * point's offset within the block. Null when no top is found on the way.
     */
    static Vec3 top(ServerLevel level, Vec3 p) {
        // Floor, not a cast, so negative x such as -0.5 falls in column -1, inside the planet
        // bounds.
        int x = Mth.m_14107_(p.f_82479_);
        int z = Mth.m_14107_(p.f_82481_);
        // Feet y of a column; fluids count as solid for the search, unloaded columns as none.
        IntBinaryOperator feetAt = (cx, cz) -> {
            // An unloaded chunk counts as no ground, so it fails topside instead of being loaded
            // here.
            if (!level.m_7232_(cx >> 4, cz >> 4)) {
                return BOTTOM - 1;
            }
            int y = ground(h -> solid(level, new BlockPos(cx, h, cz))
                    || !level.m_6425_(new BlockPos(cx, h, cz)).m_76178_(),
                    TOP, BOTTOM);
            // Standing on fluid does not count as ground.
            return y >= BOTTOM && !level.m_6425_(new BlockPos(cx, y - 1, cz)).m_76178_() ? BOTTOM - 1 : y;
        };
        int kx = Mth.m_14107_(KAI.f_82479_), kz = Mth.m_14107_(KAI.f_82481_);
        // The ground at King Kai's column is the top; his spot's height if none is found there.
        int top = feetAt.applyAsInt(kx, kz);
        if (top < BOTTOM) {
            // King Kai's spot height, 299, stands in when his own column has no ground.
            top = (int) KAI.f_82480_;
        }
        int[] f = uphill(feetAt, x, z, kx, kz, top);
        // The fraction within the block is kept: a point at x 54.7 carried to column 56 lands at
        // 56.7.
        Vec3 out = f == null ? null : new Vec3(f[0] + (p.f_82479_ - x), f[1], f[2] + (p.f_82481_ - z));
        // Log the blocks around each landing once per start and result column.
        BlockPos feet = f == null ? BlockPos.m_274446_(p) : new BlockPos(f[0], f[1], f[2]);
        // The key mixes the packed start and result positions (multiplication binds before xor),
        // so each start and landing pair is logged once until the server stops.
        if (LOGGED.add(BlockPos.m_274446_(p).m_121878_() ^ feet.m_121878_() * 31)) {
            DMZSparking.LOGGER.info("[Story] Tor-3 King Kai's planet point {} -> {}: below {}, at feet {},"
                    + " above head {}; target y {}, King Kai's floor {}, {} blocks moved towards him; rule"
                    + " topside (drop <= {}, roof <= {}, step <= 1, two free) = {}.",
                    BlockPos.m_274446_(p).m_123344_(), feet.m_123344_(),
                    level.m_8055_(feet.m_7495_()).m_60734_(), level.m_8055_(feet).m_60734_(),
                    level.m_8055_(feet.m_7494_()).m_60734_(), f == null ? "-" : f[1], top,
                    f == null ? "-" : Math.abs(f[0] - x) + Math.abs(f[2] - z), DROP, ROOF, f != null);
        }
        return out;
    }

    /**
     * A point on King Kai's planet is moved to its top; elsewhere, or when no
     * top is found, the point stays as it is.
     */
    static Vec3 onTop(ServerLevel level, Vec3 p) {
        if (p == null || !planet(level.m_46472_().m_135782_().toString(), p.f_82479_, p.f_82481_)) {
            return p;
        }
        Vec3 t = top(level, p);
        return t == null ? p : t;
    }

    /** Columns already logged by {@link #top}. */
    private static final Set<Long> LOGGED = ConcurrentHashMap.newKeySet();

    /** A block with a collision shape. */
    private static boolean solid(ServerLevel level, BlockPos at) {
        return !level.m_8055_(at).m_60812_(level, at).m_83281_();
    }

    /**
     * A point on the planet's top in front of and to the right of King Kai,
     * by his facing if he is found near his spot.
     */
    private static Vec3 besideKai(ServerLevel level, double ahead, double side) {
        int mx = Mth.m_14107_(KAI.f_82479_) >> 4, mz = Mth.m_14107_(KAI.f_82481_) >> 4;
        // His chunk is loaded first so that King Kai can be found by the search that follows.
        level.m_6325_(mx, mz);
        net.minecraft.world.entity.Entity kai = SaiyanScenes.near(level, KAI,
                "dragonminez:master_kaiosama", 24);
        Vec3 at = kai == null ? KAI : kai.m_20182_();
        float yaw = kai == null ? 180 : kai.m_146908_();
        Vec3 look = Vec3.m_82498_(0, yaw);
        Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_);
        // Null when no top is found; every caller checks for it.
        return top(level, at.m_82549_(look.m_82490_(ahead)).m_82549_(right.m_82490_(side)));
    }

    // --- the watch ---

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || WAITING.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // The watch runs every fifth tick of overworld time, so its timings are 5-tick steps.
        if (server.m_129783_().m_46467_() % 5 != 0) {
            return;
        }
        // The map is concurrent, so goes() may remove entries during this loop without breaking
        // it.
        for (Map.Entry<UUID, Waiting> e : WAITING.entrySet()) {
            try {
                step(server, e.getKey(), e.getValue());
            } catch (RuntimeException broken) {
                DMZSparking.LOGGER.error("[Story] King Kai's call for {} failed - Goku goes, the story step"
                        + " brings him again.", e.getKey(), broken);
                goes(server, e.getKey(), e.getValue(), "failed");
            }
        }
    }

    /**
     * One watch step for a waiting Goku: a lying Goku wakes when the player is
     * close or after {@link #WAKE_TICKS}; a standing one leaves when the player
     * walks off, and takes him along once he steps up.
     */
    private static void step(MinecraftServer server, UUID o, Waiting w) {
        ServerPlayer player = server.m_6846_().m_11259_(o);
        ServerLevel level = server.m_129880_(w.world);
        Entity goku = level == null ? null : level.m_8791_(w.goku);
        // Player missing, in another world, or Goku gone or dead: he leaves before anything else
        // is read.
        if (player == null || level == null || player.m_9236_() != level || goku == null || !goku.m_6084_()) {
            goes(server, o, w, player == null ? "player gone" : goku == null ? "Goku gone" : "player in another world");
            return;
        }
        long now = level.m_46467_();
        double d = player.m_20270_(goku);
        // A lying Goku neither leaves nor takes the player, however far the player walks; he only
        // wakes.
        if (w.lyingSince >= 0) {
            if (!ClassicScenes.speaking(o) && wakes(d, now - w.lyingSince)) {
                wake(level, player, w, goku);
            }
            return;
        }
        if (d > LEFT) {
            // 30 * 60 = 1800 ticks, 90 s at 20 ticks per second, before the story sends him again.
            AWAY.put(o, now + AWAY_TICKS);
            goes(server, o, w, "left standing " + Math.round(d) + " blocks away");
            return;
        }
        // No jump while a line is spoken or another trip is on.
        if (now >= w.readyAt && d <= REACH && !ClassicScenes.speaking(o) && !AngelWarp.onTheWay(player)) {
            if (jump(server, player, goku, w.quest)) {
                goes(server, o, w, SHIP.equals(w.quest) ? "set down at the Princess Bulma"
                        : "landed on King Kai's planet");
            } else {
                // The jump failed: Goku stays and tries again 200 ticks, 10 s, later.
                w.readyAt = now + RETRY_TICKS;
            }
        }
    }

    /** The knocked-out Goku gets up where he lies, faces the player and asks him along. */
    private static void wake(ServerLevel level, ServerPlayer player, Waiting w, Entity lying) {
        UUID o = player.m_20148_();
        Vec3 at = lying.m_20182_();
        String key = o + ":super.kai.goku";
        // Take over the lying figure; spawn a new one only when it is gone.
        Entity up = ClassicScenes.takeOver(level, w.figure, key, false);
        if (up == null) {
            up = ClassicScenes.spawnFigure(level, SuperScenes.TYPE.get("goku_gi"), at, player.m_20182_(), -1, key, false);
        } else {
            up.m_146922_(StoryController.yawTowards(up.m_20182_(), player.m_20182_()));
        }
        if (up == null) {
            // Goku can neither be taken over nor spawned: the watch is dropped and the story tick
            // starts again.
            WAITING.remove(o, w);
            return;
        }
        w.goku = up.m_20148_();
        // The figure key now names the standing Goku, so goes() removes him and not the lying one.
        w.figure = key;
        w.lyingSince = -1;
        // 6 * 20 = 120 ticks, so he speaks his lines before he takes the player along.
        w.readyAt = level.m_46467_() + 6 * 20;
        long spoken = level.m_46467_() + 10;
        ClassicScenes.lines(o + ":super.kai", level, at, player, spoken, 60,
                ClassicScenes.line("super.kai.wake.1", "Goku", "Ow... one finger. He beat me with ONE finger. Hehe - that guy is amazing!"),
                ClassicScenes.line("super.kai.wake.2", "Goku", "Bulma's party is today, on her ship. Grab my shoulder - I'll take us there!"));
        DMZSparking.LOGGER.info("[Story] Goku wakes at {} for {} ({} blocks from him).",
                up.m_20183_().m_123344_(), player.m_36316_().getName(),
                Math.round(up.m_20270_(player) * 10.0F) / 10.0);
    }

    /** Grab the shoulder: Instant Transmission to the party's ship or to King Kai's planet. */
    private static boolean jump(MinecraftServer server, ServerPlayer player, Entity goku, String quest) {
        boolean ship = SHIP.equals(quest);
        // Null when the Other World dimension does not exist; spot is then null too.
        ServerLevel to = ship ? server.m_129783_()
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                        new ResourceLocation("dragonminez:otherworld")));
        Vec3 spot = to == null ? null
                : ship ? PartyGuests.SITE.spot(to, player) : besideKai(to, 3, 0);
        if (spot == null) {
            player.m_5661_(Component.m_237113_(ship
                    ? "The Princess Bulma is looking for a place to anchor - the party starts once she lies there."
                    : "King Kai's planet cannot be reached in this world."), true);
            DMZSparking.LOGGER.info("[Story] Goku's way for {} ({}): no landing yet - {}.",
                    player.m_36316_().getName(), quest,
                    ship ? "the Princess Bulma is not at anchor"
                            : "no Other World or no top found beside King Kai");
            return false;
        }
        // Find ground in the landing column, from 3 above to 4 below the spot.
        BlockPos column = BlockPos.m_274446_(spot);
        to.m_6325_(column.m_123341_() >> 4, column.m_123343_() >> 4);
        // Here only blocks with a collision shape count, unlike in top(), where fluids also stop
        // the search.
        int y = ground(h -> solid(to, column.m_175288_(h)),
                column.m_123342_() + 3, column.m_123342_() - 4);
        BlockPos feet = column.m_175288_(y);
        // ground() returns column y - 5 when nothing fits, so this tells a found floor (feet from
        // y - 3 to y + 3) from none.
        boolean found = y >= column.m_123342_() - 4;
        DMZSparking.LOGGER.info("[Story] Tor-3 Goku's landing ({}) for {}: marker {}, below {}, at feet {},"
                + " above head {}; target y {}, onGround {} (before the jump); rule two free above solid"
                + " ground = {}.", ship ? "Princess Bulma, terrace" : "King Kai's planet, 3 in front of King Kai",
                player.m_36316_().getName(), column.m_123344_(),
                to.m_8055_(feet.m_7495_()).m_60734_(), to.m_8055_(feet).m_60734_(),
                to.m_8055_(feet.m_7494_()).m_60734_(), y, player.m_20096_(), found);
        if (!found) {
            player.m_5661_(Component.m_237113_("Goku can't sense a place to land - try again in a moment."), true);
            return false;
        }
        List<ServerPlayer> going = new ArrayList<>();
        going.add(player);
        // The player is already in the list, so he is skipped among the party members.
        for (ServerPlayer m : PartyManager.getAllPartyMembers(player)) {
            if (m == player) {
                continue;
            }
            if (along(m.m_9236_() == player.m_9236_(), m.m_6084_(), AngelWarp.onTheWay(m), m.m_20270_(player))) {
                going.add(m);
            } else {
                m.m_5661_(Component.m_237113_("Goku took " + player.m_36316_().getName()
                        + (ship ? " to the Princess Bulma" : " to King Kai's planet") + " - you were too far away."), false);
            }
        }
        // The vanish plays in the player's level, which the checks in step() made Goku's level
        // too.
        SceneFx.teleportOut((ServerLevel) player.m_9236_(), goku);
        for (ServerPlayer p : going) {
            ITTeleportHelper.departVfx(p, MainSounds.TP.get());
        }
        // Party members land side by side, alternating right and left.
        for (int i = 0; i < going.size(); i++) {
            ServerPlayer p = going.get(i);
            // Party members land in a row along x, centred on the landing: index 0 at 0, then
            // -1.5, +1.5, -3, +3 and so on, so nobody lands inside another.
            double side = (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * 1.5;
            // Each player keeps his own facing on landing.
            p.m_8999_(to, feet.m_123341_() + 0.5 + side, feet.m_123342_(), feet.m_123343_() + 0.5,
                    p.m_146908_(), p.m_146909_());
            ITTeleportHelper.arriveVfx(p, MainSounds.TP.get());
        }
        // On King Kai's planet Goku appears beside King Kai to train.
        if (!ship) {
            Vec3 trains = besideKai(to, 2, 3.5);
            if (trains != null) {
                SceneFx.teleportIn(to, ClassicScenes.spawnFigure(to, SuperScenes.TYPE.get("goku_gi"), trains,
                        KAI, -1, SuperScenes.key(player.m_20148_(), "goku_gi", false), false));
            }
        }
        DMZSparking.LOGGER.info("[Story] Goku took {} player(s) to {} at {} ({}).", going.size(),
                ship ? "the Princess Bulma" : "King Kai's planet", feet.m_123344_(), to.m_46472_().m_135782_());
        return true;
    }

    /** Goku leaves: vanish in Instant Transmission and forget the player. */
    private static void goes(MinecraftServer server, UUID o, Waiting w, String why) {
        // Removes only this very Waiting, so a newer one put for the same player in the meantime
        // is kept.
        WAITING.remove(o, w);
        calm(o);
        // Without a server or the world, Goku is only forgotten, not removed.
        ServerLevel level = server == null ? null : server.m_129880_(w.world);
        if (level != null) {
            Entity goku = ClassicScenes.figure(level, w.figure);
            SceneFx.teleportOut(level, goku);
            ClassicScenes.removeFigure(level, w.figure, false);
        }
        DMZSparking.LOGGER.info("[Story] King Kai's call for {}: Goku goes - {}.", o, why);
    }

    /** Players whose sky is darkened by King Kai's call. */
    private static final Set<UUID> STORM = ConcurrentHashMap.newKeySet();

    private static void calm(UUID o) {
        // The sky is lit only for players darkened by the call, so calm() may be called any number
        // of times.
        if (STORM.remove(o)) {
            MomentNet.light(o);
        }
    }

    // --- cleanup ---

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        Waiting w = WAITING.get(event.getEntity().m_20148_());
        if (w != null) {
            goes(event.getEntity().m_20194_(), event.getEntity().m_20148_(), w, "the player changed worlds");
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Waiting w = WAITING.get(event.getEntity().m_20148_());
        if (w != null) {
            goes(event.getEntity().m_20194_(), event.getEntity().m_20148_(), w, "logout");
        }
        // The retry and away delays go with the logout, so Goku may come again right after the
        // player returns.
        AWAY.remove(event.getEntity().m_20148_());
        calm(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // The maps are static and outlive a stopped server in the same process.
        WAITING.clear();
        AWAY.clear();
        STORM.clear();
        LOGGED.clear();
    }

    // --- self-test ---

    static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        if (!due(QUEST, true, false) || due(QUEST, false, false)
                || due(QUEST, true, true) || due("dmzsparking_s1_beerus:2", true, false)) {
            out.add("kai call: Goku comes before quest 1 is taken, after the arrival, or for another quest");
        }
        if (!along(true, true, false, 30.0) || along(false, true, false, 1)
                || along(true, false, false, 1) || along(true, true, true, 1)
                || along(true, true, false, 30.1)) {
            out.add("kai call: a party member far away, dead, on another trip or in another world is taken"
                    + " along, or a near one left behind");
        }
        // Solid floor, a gap under a block, nothing at all, and solid everywhere.
        if (ground(h -> h <= 299, 320, 160) != 300
                || ground(h -> h <= 250 || h == 252, 260, 160) != 253
                || ground(h -> false, 320, 160) != 159
                || ground(h -> true, 320, 160) != 159) {
            out.add("kai call: the landing on King Kai's planet is not the highest free spot above solid ground");
        }
        // Goku, not Whis, fetches the player for quest 1.
        if (WhisLift.LIFTS.containsKey(QUEST)) {
            out.add("kai call: Whis still fetches the player for quest 1 - two fetchers for one quest");
        }
        // Quest 3 away from Earth goes to the ship; on Earth, completed or for another quest it does not.
        if (!toShip(SHIP, false, OTHERWORLD) || !toShip(SHIP, false, "dmzsparking:beerus_planet")
                || toShip(SHIP, false, EARTH) || toShip(SHIP, true, OTHERWORLD)
                || toShip(QUEST, false, OTHERWORLD)
                || WhisLift.LIFTS.containsKey(SHIP)) {
            out.add("kai call: Goku does not take the player to the ship after Super 2, takes him on Earth or"
                    + " later, or Whis fetches him too (B4)");
        }
        // The knocked-out Goku wakes when the player is close or after the timer.
        if (!wakes(WAKE, 0) || !wakes(WAKE * 10, WAKE_TICKS) || wakes(WAKE + 0.5, WAKE_TICKS - 1)) {
            out.add("kai call: the knocked-out Goku wakes at once from afar, never on his own, or never when"
                    + " the player comes");
        }
        // The planet is a ball: flat on top from z 1024, falling off towards lower z.
        IntBinaryOperator ball = (x, z) -> z >= 1024 ? 299 : 299 - (1024 - z);
        // On the flat top the start column passes at once.
        int[] onTop = uphill(ball, 54, 1028, 54, 1031, 299);
        // From the flank the point is carried up to the top.
        int[] climbed = uphill(ball, 54, 1010, 54, 1031, 299);
        // A roofed row (z 1020 at 305, the rest 299) is left for the ground beside it.
        IntBinaryOperator roofed = (x, z) -> z == 1020 ? 305 : 299;
        // Row 1020 is 6 above the top; row 1021 has a 6-block step beside it, so z 1022 is chosen.
        int[] offRoof = uphill(roofed, 54, 1020, 54, 1031, 299);
        if (onTop == null || onTop[2] != 1028 || onTop[1] != 299 || climbed == null
                || 299 - climbed[1] > DROP || climbed[2] <= 1010
                || offRoof == null || offRoof[2] == 1020
                || uphill((x, z) -> BOTTOM - 1, 54, 1010, 54, 1031, 299) != null
                || topside(BOTTOM - 1, 299)
                || !topside(299, 299, 299, 300, 298, 299)
                || topside(299, 299, 301)
                || topside(294, 299) || topside(302, 299)) {
            out.add("kai call: a point on King Kai's planet stays on the flank, leaves the top, stands on a roof,"
                    + " or a steep step counts as ground");
        }
        if (!planet(OTHERWORLD, KAI.f_82479_, KAI.f_82481_)
                || !planet(OTHERWORLD, 54.5, MIN_Z + 2.0)
                || planet(EARTH, KAI.f_82479_, KAI.f_82481_)
                || planet(OTHERWORLD, 0.5, 150.5)) {
            out.add("kai call: King Kai's planet is not where DragonMineZ puts him, or Earth and the"
                    + " Check-in Station count as it");
        }
        if (!SuperScenes.TYPE.containsKey("goku_gi")) {
            out.add("kai call: no Goku to come");
        }
        return out;
    }
}
