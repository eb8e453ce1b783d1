package com.nornelio.dmzsparking.cup;

import com.dragonminez.server.world.tournament.Tournament;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Watching a running cup: the player is put on a seat around its ring, may
 * look but not take part - and is carried back when the cup is over, he walks
 * off his seat, the server stops or he logs out.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CupWatchers {

    /** How far from the ring's middle a seat lies. */
    static final double SEAT = 24.0;

    /** Allowed drift from his seat before we call him back. */
    static final double LEASH = 4.0;

    /** How far above and below the ring we look for a seat's floor. */
    static final int FLOOR_RANGE = 8;

    /**
     * Key in the player's persistent data that holds his way back. Unlike WATCHING it is saved
     * with the player, so it outlives a restart and is read again at login.
     */
    static final String MARK = "dmzsparking_cup_watch";

    /** A watching player: the run he watches, its world, its ring and his seat. */
    record Watch(String runId, ResourceKey<Level> world, BlockPos ring, Vec3 seat) {}

    /**
     * Player UUID to his watch, kept in memory only, so it is empty after a restart. There is at
     * most one watch per player.
     */
    private static final Map<UUID, Watch> WATCHING = new ConcurrentHashMap<>();

    private CupWatchers() {}

    // --- Pure decisions -------------------------------------------------

    /** A venue is watchable when the player's board shows a running line for it. */
    static boolean watchable(List<CupVenues.Line> board, int venue) {
        // Both "board.running" and "board.dmz.running" end in ".running". An empty board, or a
        // venue without a line, is never watchable.
        for (CupVenues.Line line : board) if (line.venue() == venue && line.state().endsWith(".running")) return true;
        return false;
    }

    /** DragonMineZ' own tournament is watchable when it is not a cup of ours,
     *  not finished, has a ring and lies in the watcher's world. Pinned in
     *  {@link #check()}. */
    static boolean dmzWatchable(String id, boolean finished, boolean ring, boolean sameWorld) {
        // A null id is never watchable.
        return id != null && !CupRules.ours(id) && !finished && ring && sameWorld;
    }

    /** The first active run in this world that is DragonMineZ' own and
     *  watchable, or null. */
    static Tournament.Run dmzRun(Tournament.Progress data, ServerLevel level) {
        // When several runs qualify, the order of activeRuns decides.
        for (Tournament.Run run : data.activeRuns())
            if (dmzWatchable(run.getTournamentId(), run.isFinished(), run.getRingCentre() != null, level.m_46472_().equals(run.getDimension()))) return run;
        return null;
    }

    /** Nine seats on a circle of {@link #SEAT} around the ring: the first on the
     *  side the watcher comes from, the others alternating left and right in
     *  steps of 30 degrees. Each seat lies on a block centre. Pinned in
     *  {@link #check()}. */
    static List<Vec3> seats(Vec3 ring, Vec3 from) {
        // The watcher's angle around the ring in the x-z plane, measured from the ring's middle.
        double angle = Math.atan2(from.f_82481_ - ring.f_82481_, from.f_82479_ - ring.f_82479_);
        // Standing on the middle gives no direction, so the first seat then goes to the +z side.
        if (Math.abs(from.f_82479_ - ring.f_82479_) < 1e-6 && Math.abs(from.f_82481_ - ring.f_82481_) < 1e-6) angle = Math.PI / 2;
        List<Vec3> out = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            // (i + 1) / 2 is integer division, giving 0,1,1,2,2,3,3,4,4. The offsets are therefore
            // 0, -30, +30, -60, +60, -90, +90, -120 and +120 degrees: nine seats over 240 degrees,
            // and none in the 120 degrees behind the ring as seen from the watcher.
            double a = angle + (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * Math.PI / 6;
            // Flooring plus 0.5 moves each axis by at most half a block, so with the ring at 0.5 a
            // seat lies within about 0.7 of 24 blocks. The height is the ring's; floor() finds the
            // real one.
            out.add(new Vec3(Math.floor(ring.f_82479_ + Math.cos(a) * SEAT) + 0.5,
                    ring.f_82480_,
                    Math.floor(ring.f_82481_ + Math.sin(a) * SEAT) + 0.5));
        }
        return out;
    }

    /** Yaw and pitch from the eye to the given point, in the convention
     *  {@code teleport} expects. */
    static float[] look(Vec3 eye, Vec3 at) {
        double dx = at.f_82479_ - eye.f_82479_, dy = at.f_82480_ - eye.f_82480_, dz = at.f_82481_ - eye.f_82481_;
        // 57.2957763671875 converts radians to degrees. Yaw 0 faces +z while this angle is 0
        // toward +x, hence the -90. Example: dz = -24, dx = 0 gives -90 - 90 = -180, which faces
        // north.
        float yaw = (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90;
        // Positive pitch looks down, so a target below the eye gives a positive value.
        float pitch = (float) -(Mth.m_14136_(dy, Math.sqrt(dx * dx + dz * dz)) * 57.2957763671875);
        return new float[]{Mth.m_14177_(yaw), pitch};
    }

    // --- Actions --------------------------------------------------------

    /** Null, or the message key why it does not go. His way back is noted
     *  before he is moved to the seat. */
    static String start(ServerPlayer player, int venue) {
        // Only one watch at a time; a second start leaves the first one and its mark untouched.
        if (WATCHING.containsKey(player.m_20148_())) return "message.dmzsparking.cup.watch_already";
        ServerLevel level = player.m_284548_();
        Tournament.Progress data = Tournament.Progress.get(level);
        // A fighter in a run of this world cannot watch.
        if (data.runOf(player.m_20148_()) != null) return "message.dmzsparking.cup.watch_busy";

        // Ours runs per venue, DragonMineZ' world tournament (venue -1) does not.
        Tournament.Run run = venue == -1 ? dmzRun(data, level) : data.getRun(CupRules.mixedId(venue));
        // For our venues the mixed run is tried first, and the pure one only when there is no
        // mixed run.
        run = run == null && venue != -1 ? data.getRun(CupRules.pureId(venue)) : run;
        // The board is the player's own, so a run on a venue his board does not show stays
        // unwatchable. The ring must lie in his current world, because the seat is searched for
        // and reached there.
        if (!watchable(CupVenues.board(player, data), venue) || run == null || run.isFinished()
                || run.getRingCentre() == null || !level.m_46472_().equals(run.getDimension()))
            return "message.dmzsparking.cup.watch_none";

        BlockPos ring = run.getRingCentre();
        Vec3 seat = null;
        // Seats are tried in order, so the one on the watcher's side wins whenever it has a floor.
        for (Vec3 one : seats(Vec3.m_82539_(ring), player.m_20182_())) {
            seat = floor(level, one, ring);
            if (seat != null) break;
        }
        if (seat == null) return "message.dmzsparking.cup.watch_no_seat";

        // The mark BEFORE the teleport, so that there is never a moment in
        // which he is on our seat and cannot come back.
        CompoundTag mark = new CompoundTag();
        mark.m_128359_("level", level.m_46472_().m_135782_().toString());
        mark.m_128347_("x", player.m_20185_());
        mark.m_128347_("y", player.m_20186_());
        mark.m_128347_("z", player.m_20189_());
        mark.m_128350_("yaw", player.m_146908_());
        mark.m_128350_("pitch", player.m_146909_());
        player.getPersistentData().m_128365_(MARK, mark);
        // The seat kept here is the floor that was found; the heartbeat measures the leash from
        // it.
        WATCHING.put(player.m_20148_(), new Watch(run.getTournamentId(), level.m_46472_(), ring, seat));

        // Eye height is added to the seat, so he looks from his eyes toward a point one block
        // above the ring's centre.
        float[] view = look(seat.m_82520_(0, player.m_20192_(), 0), Vec3.m_82539_(ring).m_82520_(0, 1, 0));
        player.m_8999_(level, seat.f_82479_, seat.f_82480_, seat.f_82481_, view[0], view[1]);
        DMZSparking.LOGGER.info("[Cup] {} watches {} at venue {} from {} (ring {}).", player.m_36316_().getName(), run.getTournamentId(),
                venue, BlockPos.m_274446_(seat).m_123344_(), ring.m_123344_());
        return null;
    }

    private static Vec3 floor(ServerLevel level, Vec3 at, BlockPos ring) {
        BlockPos column = BlockPos.m_274446_(at);
        // A column that is not loaded gives no seat.
        if (!level.m_46749_(column)) return null;
        // Seventeen heights are tried, from 8 above the ring down to 8 below it.
        for (int y = ring.m_123342_() + FLOOR_RANGE; y >= ring.m_123342_() - FLOOR_RANGE; y--) {
            BlockPos feet = new BlockPos(column.m_123341_(), y, column.m_123343_());
            boolean ok = stands(level, feet);

            // Logged for the seat found, or for the last height tried when
            // none fits, so a missing seat can be traced.
            if (ok || y == ring.m_123342_() - FLOOR_RANGE) {
                DMZSparking.LOGGER.info("[Cup] Tor-3 watch seat: ring {}, seat {}, below {}, feet {}, head {}, target Y {};"
                        + " rule 'solid below, two free' = {}",
                        ring.m_123344_(), feet.m_123344_(), CupService.block(level, feet.m_7495_()),
                        CupService.block(level, feet), CupService.block(level, feet.m_7494_()), y, ok);
            }
            // The column is walked from the top down; the first height that
            // fits is the seat.
            if (ok) return new Vec3(at.f_82479_, y, at.f_82481_);
        }
        // No height fits, so the caller tries the next seat.
        return null;
    }

    /** Solid top below, and feet and head free of blocks and fluids. */
    private static boolean stands(ServerLevel level, BlockPos feet) {
        return level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)
                && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                && level.m_6425_(feet).m_76178_()
                && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                && level.m_6425_(feet.m_7494_()).m_76178_();
    }

    /** Ends his watch and takes him back. */
    static String stop(ServerPlayer player) {
        // Also called for a player who is not watching; without a mark back() does nothing. The
        // result is always null.
        WATCHING.remove(player.m_20148_());
        back(player);
        return null;
    }

    /** The ring of the cup this player is watching, or null. */
    static BlockPos ringOf(ServerPlayer player) {
        Watch w = WATCHING.get(player.m_20148_());
        return w == null ? null : w.ring();
    }

    private static void back(ServerPlayer player) {
        if (!player.getPersistentData().m_128441_(MARK)) return;
        CompoundTag mark = player.getPersistentData().m_128469_(MARK);
        // The mark is dropped before the move, and also when his world does not load. A way back
        // is therefore used at most once and never retried.
        player.getPersistentData().m_128473_(MARK);
        // A name that does not parse gives a null id.
        ResourceLocation id = ResourceLocation.m_135820_(mark.m_128461_("level"));
        // Null when that world is not loaded on this server.
        ServerLevel home = id == null ? null : player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        if (home == null) {
            DMZSparking.LOGGER.warn("[Cup] {} stays where he is - the world he watched from ({}) does not load.",
                    player.m_36316_().getName(), mark.m_128461_("level"));
            return;
        }
        player.m_8999_(home, mark.m_128459_("x"), mark.m_128459_("y"), mark.m_128459_("z"),
                mark.m_128457_("yaw"), mark.m_128457_("pitch"));
        DMZSparking.LOGGER.info("[Cup] {} is back from watching.", player.m_36316_().getName());
    }

    // --- Heartbeat ------------------------------------------------------

    /** Why the watching ends, null while it lasts. Pure, so a test pins it. */
    static String ends(boolean online, boolean sameWorld, double fromSeat, boolean runOn, boolean inARun) {
        // The order is the rule: offline, then another world, then the run over, then a bout of
        // his own, then the leash. Exactly LEASH from the seat still counts as seated: at 4 he
        // stays, at 5 he is sent back.
        if (!online) return "offline";
        if (!sameWorld) return "world";
        if (!runOn) return "message.dmzsparking.cup.watch_ended";

        // A watcher who is now a fighter in a run himself stops watching.
        if (inARun) return "message.dmzsparking.cup.watch_busy";
        return fromSeat > LEASH ? "message.dmzsparking.cup.watch_left" : null;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        // Runs only at the tick's end, and only every tenth tick.
        if (event.phase != TickEvent.Phase.END || WATCHING.isEmpty() || server.m_129921_() % 10 != 0) return;
        // Walks a copy, so entries can be removed inside the loop.
        for (Map.Entry<UUID, Watch> e : new ArrayList<>(WATCHING.entrySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(e.getKey());
            Watch w = e.getValue();
            boolean same = player != null && player.m_9236_().m_46472_().equals(w.world());
            // The run is looked up only when his current world is the watched one. Otherwise the
            // distance below is passed as 0 and never read, since ends() returns earlier.
            Tournament.Run run = same ? Tournament.Progress.get(player.m_284548_()).getRun(w.runId()) : null;
            String why = ends(player != null, same, same ? player.m_20182_().m_82554_(w.seat()) : 0,
                    run != null && !run.isFinished(),
                    same && Tournament.Progress.get(player.m_284548_()).runOf(player.m_20148_()) != null);
            if (why == null) continue;

            WATCHING.remove(e.getKey());
            // A player who is offline keeps his mark, and onLogin takes him back.
            if (player == null) continue;

            // In another world he is not pulled back; only his way back is dropped.
            if ("world".equals(why)) { player.getPersistentData().m_128473_(MARK); continue; }
            back(player);
            // Only message keys reach this point; "offline" and "world" have left the loop
            // earlier.
            CupService.sendOffer(player, why);
        }
    }

    // --- We watch and do not act ----------------------------------------

    private static boolean watching(Object entity) {
        // Only server players can be watchers.
        return entity instanceof ServerPlayer p && WATCHING.containsKey(p.m_20148_());
    }

    /**
     * HIGH priority, so the cancellation comes before handlers at normal priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttacked(LivingAttackEvent event) {
        // A watcher takes no damage, except damage of this tag.
        if (watching(event.getEntity()) && !event.getSource().m_269533_(DamageTypeTags.f_268738_))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(AttackEntityEvent event) {
        // A watcher hits nothing.
        if (watching(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Nor does he use any entity.
        if (watching(event.getEntity())) event.setCanceled(true);
    }

    // --- Taking the watching away ---------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The entry goes before he is moved back.
            WATCHING.remove(player.m_20148_());
            back(player);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.getPersistentData().m_128441_(MARK)) return;
        // A mark at login means the server stopped while he watched.
        DMZSparking.LOGGER.info("[Cup] {} still carried a way back from watching (the server stopped hard) - taken back.",
                player.m_36316_().getName());
        // WATCHING is empty after a restart, so the mark is all that is left to act on.
        back(player);
    }

    @SubscribeEvent
    public static void onChangedWorld(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Changing worlds ends the watching and drops the way back.
        if (WATCHING.remove(event.getEntity().m_20148_()) != null)
            event.getEntity().getPersistentData().m_128473_(MARK);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Unlike a change of world, this drops the mark for every respawning player, watching or
        // not. He stays where he respawns.
        WATCHING.remove(event.getEntity().m_20148_());
        event.getEntity().getPersistentData().m_128473_(MARK);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        for (UUID id : new ArrayList<>(WATCHING.keySet())) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(id);
            // Players who are not online are skipped; their marks are dealt with at login.
            if (player != null) back(player);
        }
        WATCHING.clear();
    }

    // --- Checks ---------------------------------------------------------

    static List<String> check() {
        List<String> out = new ArrayList<>();

        // Watchable is what the board shows as running and nothing else.
        List<CupVenues.Line> board = List.of(
                new CupVenues.Line(1, "gui.dmzsparking.cup.board.running", "Host|1"),
                new CupVenues.Line(2, "gui.dmzsparking.cup.board.free", ""),
                new CupVenues.Line(7, "message.dmzsparking.cup.story_here", ""));
        // Venue 1 runs, 2 is free, 7 has another state and 3 has no line; only 1 may be watchable.
        if (!watchable(board, 1) || watchable(board, 2) || watchable(board, 7) || watchable(board, 3))
            out.add("watch: a venue without a running cup, or one not on the player's board, could be watched (Tor 6)");

        // DragonMineZ' own world tournament is watchable, ours is not.
        List<CupVenues.Line> dmz = List.of(
                new CupVenues.Line(-1, "gui.dmzsparking.cup.board.dmz.running", "1"));
        // A ".dmz.running" line for -1 counts as running; the other board has no -1 line.
        if (!watchable(dmz, -1) || watchable(board, -1)
                || CupRules.lawn(-1))
            out.add("watch: DragonMineZ' own cup cannot be watched from the board, or is taken for a lawn of ours");
        if (!dmzWatchable("world_tournament", false, true, true)
                || dmzWatchable(CupRules.pureId(1), false, true, true)
                || dmzWatchable(CupRules.mixedId(2), false, true, true)
                || dmzWatchable("world_tournament", true, true, true)
                || dmzWatchable("world_tournament", false, false, true)
                || dmzWatchable("world_tournament", false, true, false))
            out.add("watch: a cup of ours, one over, without ring or in another world counts as DragonMineZ' own to watch");

        // Seats: none too near the ring's middle or too far off, and the first
        // one on the watcher's side.
        Vec3 ring = new Vec3(0.5, 64, 0.5);
        // Every seat must lie between 21 and 25.5 blocks from the middle. Seats land within about
        // 0.7 of 24.
        for (Vec3 s : seats(ring, new Vec3(0.5, 64, 90.5))) {
            double d = Math.hypot(s.f_82479_ - ring.f_82479_, s.f_82481_ - ring.f_82481_);
            if (d - 6.0 < 15.0 || d > 25.5)
                out.add("watch: a seat " + Math.round(d) + " from the ring's middle lies inside DragonMineZ' push or far off");
        }
        Vec3 first = seats(ring, new Vec3(0.5, 64, 90.5)).get(0);
        // From z = 90.5 the first seat lands at z = 24.5, and it must lie at 23.5 or beyond.
        if (first.f_82481_ < ring.f_82481_ + SEAT - 1)
            out.add("watch: the first seat is not on the watcher's side " + first);

        // Looking: a watcher south of the ring looks north, down at it.
        float[] v = look(new Vec3(0.5, 66, ring.f_82481_ + SEAT), new Vec3(0.5, 65, 0.5));
        // Yaw -180 and 180 both face north, so the check wraps the difference. A positive pitch
        // means looking down.
        if (Math.abs(Mth.m_14177_(v[0] - 180)) > 0.5f || v[1] <= 0)
            out.add("watch: a watcher south of the ring does not look north and down at it: " + v[0] + " " + v[1]);

        // The end of a watch, every kind of one.
        if (!"message.dmzsparking.cup.watch_ended".equals(ends(true, true, 0, false, false))
                || ends(true, true, LEASH - 3, true, false) != null
                || ends(true, true, LEASH + 1, true, false) == null
                || !"world".equals(ends(true, false, 0, true, false))
                || !"offline".equals(ends(false, true, 0, true, false))
                || ends(true, true, 0, true, true) == null)
            out.add("watch: the end of a watch (cup over, walked off, other world, logout, own bout) is not seen");
        return out;
    }
}
