/*
 * Tracks which players ride a test hull on the server, keeps a per-player aboard record in
 * persistent data, restores riders onto their hull after login, and sets riders down on nearby
 * ground when their hull is gone. At the end of each level tick, every player passes through
 * handle(), which either advances a pending login hold or updates the aboard, deck-contact and
 * floating state. Set-backs are then counted from the connection's teleport counter, and trace and
 * ki lines are logged while a hull is tracing. The static maps are keyed by player UUID and shared
 * by all event handlers. Logout, dimension change, respawn and server stop each clear some or all
 * of this state, so none of it outlives the player or the server.
 */
package com.nornelio.dmzsparking.testbau.rumpf;

import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.nornelio.dmzsparking.DMZSparking;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * The server side of the test hull: tracks who is aboard, keeps the aboard record,
 * restores riders after login and sets them down when their hull is gone.
 * Work per level happens at the end of each level tick.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class HullServer {

    /** Key of the aboard record in the player's persistent data. */
    static final String RECORD = "dmzsparking_test_hull";
    /** Ticks to wait for a missing hull after login. */
    static final int WAIT_TICKS = 100;
    /** Ticks the restore teleport is repeated before the rider counts as restored. */
    static final int RESTORE_TICKS = 20;
    /** While a hull runs, one line per rider every N ticks. */
    static final int LINE_EVERY = 20;

    /** Tracing limits around the hull. */
    static final double TRACE_RANGE = 32.0;
    static final int TRACE_MAX = 1200;

    /** A login held open until the hull is there, or until it is not coming. */
    private static final class Hold {
        /**
         * Absolute game time after which a still-missing hull makes the held player get set down.
         */
        final long deadline;
        /**
         * Number of restore teleports done so far; the hold ends once this reaches RESTORE_TICKS.
         */
        int restoring;

        Hold(long deadline) {
            this.deadline = deadline;
        }
    }

    /**
     * Logins waiting for their hull; while a player has an entry here, handle() does nothing but
     * advance the hold.
     */
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();
    /**
     * Player id to the id of the hull he was aboard on his last handled tick; a change from one
     * tick to the next marks boarding or leaving.
     */
    private static final Map<UUID, UUID> ABOARD = new HashMap<>();
    /**
     * Consecutive ticks the player has been floating while aboard; it drops back to 0 on the first
     * tick he is not floating.
     */
    private static final Map<UUID, Integer> FLOAT = new HashMap<>();
    /**
     * Players who had deck contact on the previous tick; the set is fed back into
     * HullRules.deckContact as the prior state.
     */
    private static final Set<UUID> CONTACT = new HashSet<>();

    /*
     * Vanilla's teleport counter and pending position on the connection, read by
     * reflection. Either is null when it cannot be resolved; set-backs are then not counted.
     */
    private static final Field AWAITING_TELEPORT = field("f_9767_");
    private static final Field AWAITING_POSITION = field("f_9766_");
    /**
     * Last teleport counter seen per player, only while he is near a hull; it is the baseline for
     * detecting set-backs.
     */
    private static final Map<UUID, Integer> COUNTER = new HashMap<>();
    /**
     * Running set-back totals per player; only onStopped clears them, so they survive logout and
     * dimension changes.
     */
    private static final Map<UUID, Integer> SET_BACKS = new HashMap<>();
    /**
     * Each player's last hull-relative position, used to compute slip between trace rows.
     */
    private static final Map<UUID, Vec3> LAST_REL = new HashMap<>();

    private HullServer() {
    }

    /**
     * Skips work unless the switch is on, the phase is END and the level is a server level.
     * Players are handled first, then set-backs are counted, then trace and ki lines are logged
     * for hulls that are tracing.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (!HullSwitch.on() || event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        // Cheap exit: with no holds, no riders and no hulls in this level there is nothing to
        // update.
        if (HOLDS.isEmpty() && ABOARD.isEmpty() && HullRegistry.in(level).isEmpty()) {
            return;
        }

        List<TestHull> hulls = HullRegistry.in(level);
        long now = level.m_46467_();

        // Iterates over a copy, so the loop does not depend on the live player list while players
        // are teleported or set down.
        for (ServerPlayer player : new ArrayList<>(level.m_6907_())) {
            handle(player, level, hulls, now);
        }

        // Set-backs are counted after every player was handled this tick.
        for (ServerPlayer player : level.m_6907_()) {
            // Running this after the handling loop means the restore and set-down teleports of
            // this tick have already rebased COUNTER and are not reported as set-backs.
            setBacks(player, near(player, hulls), now);
        }

        for (TestHull hull : hulls) {
            if (!hull.tracing(now)) {
                continue;
            }
            // One trace row per nearby player, with how far he slid in hull coordinates since the last row.
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_20238_(hull.centre()) < TRACE_RANGE * TRACE_RANGE) {
                    UUID id = player.m_20148_();
                    Vec3 rel = HullRules.toHull(player.m_20182_(), hull.centre(), hull.quarter());
                    // put returns the previous row's position, so one call both stores the new
                    // position and yields the old one.
                    Vec3 before = LAST_REL.put(id, rel);
                    // The first row after a player comes near has no previous position and shows
                    // zero slip. Example: before (1.0, 0, 2.0), now (1.5, 0, 2.0) gives slip
                    // 0.5,0,0.
                    Vec3 slip = before == null ? Vec3.f_82478_ : rel.m_82546_(before);
                    // The box is shrunk by 1e-5 before the collision query, so a player exactly
                    // touching a hull face does not count as inside it. Both clocks are passed as
                    // now because the server has only one.
                    DMZSparking.LOGGER.info("[Hull] {} slip={} setBacks={} pending={}",
                            trace("server", player.m_36316_().getName(), player.m_20182_(),
                                    player.m_20096_(),
                                    !level.m_183134_(player, player.m_20191_().m_82406_(1.0E-5)).isEmpty(),
                                    hull, now, now),
                            csv(slip), SET_BACKS.getOrDefault(id, 0), pending(player));
                }
            }
            // Ki lines are logged once per tracing hull, after the player rows.
            kiLines(level, hull, now);
        }
    }

    /** The hull this player is close enough to for its test geometry to matter, or null. */
    private static TestHull near(ServerPlayer player, List<TestHull> hulls) {
        // First match in list order wins; the 32-block radius is compared squared against the
        // squared-distance call.
        for (TestHull hull : hulls) {
            if (player.m_20238_(hull.centre()) < 32.0 * 32.0) {
                return hull;
            }
        }
        return null;
    }

    /**
     * Counts server set-backs near a hull: a change of vanilla's teleport counter between
     * two ticks is logged as a set-back and added to the player's total.
     */
    private static void setBacks(ServerPlayer player, TestHull hull, long now) {
        UUID id = player.m_20148_();
        // Away from every hull, the baseline and slip history are dropped, so a later approach
        // starts fresh and does not compare against a stale counter.
        if (hull == null) {
            COUNTER.remove(id);
            LAST_REL.remove(id);
            return;
        }
        int counter = counter(player);
        Integer seen = COUNTER.put(id, counter);
        // The first sighting only sets a baseline, an unchanged counter is no set-back, and a
        // negative value means the counter could not be read.
        if (seen == null || counter == seen || counter < 0) {
            return;
        }
        // A counter that went down (wrapped) counts as one.
        int added = counter > seen ? counter - seen : 1;
        // merge adds to the existing total or starts it at the added amount, returning the new
        // total.
        int total = SET_BACKS.merge(id, added, Integer::sum);

        DMZSparking.LOGGER.info("[Hull] set-back player={} t={} total={} pending={} hull={} "
                        + "speed={} running={} leg={} hullT={} | {}",
                player.m_36316_().getName(), now, total, pending(player), shortId(hull.m_20148_()),
                String.format(Locale.ROOT, "%.3f", hull.speed()), hull.running(),
                HullProgram.LEGS.get(hull.pose().leg()).name(), hull.elapsed(now), line(player, hull, now));
    }

    /** Ki shots around the hull, one line each. */
    private static void kiLines(ServerLevel level, TestHull hull, long now) {
        // The hull's outer box in hull coordinates; each shot's relative position is tested
        // against it below for inHull.
        AABB local = hull.outerLocal();
        // Searches shots within 4 blocks around the hull's world bounding box.
        for (AbstractKiProjectile ki : level.m_45976_(AbstractKiProjectile.class,
                hull.m_20191_().m_82400_(4.0))) {
            Vec3 rel = HullRules.toHull(ki.m_20182_(), hull.centre(), hull.quarter());
            Vec3 v = ki.m_20184_();
            Vec3 step = hull.step();
            // vRel is the shot velocity minus the hull's step, i.e. its motion seen from the hull.
            // Spaces in the owner's name become underscores so the line stays space-separated.
            DMZSparking.LOGGER.info("[Hull] ki run={} t={} hull={} shot={} type={} owner={} pos={} "
                            + "rel={} v={} step={} vRel={} inHull={} leg={}",
                    hull.traceRun(), now, shortId(hull.m_20148_()), ki.m_19879_(),
                    ki.m_6095_().m_147048_(),
                    ki.m_19749_() != null ? ki.m_19749_().m_7755_().getString().replace(' ', '_') : "none",
                    csv(ki.m_20182_()), csv(rel), csv(v), csv(step),
                    csv(v.m_82546_(step)), local.m_82390_(rel), HullProgram.LEGS.get(hull.pose().leg()).name());
        }
    }

    /**
     * Looks up a private field of the connection class by its mapped name; on failure it logs once
     * and returns null, which counter() and pending() treat as unreadable.
     */
    private static Field field(String srg) {
        try {
            return ObfuscationReflectionHelper.findField(ServerGamePacketListenerImpl.class, srg);
        } catch (RuntimeException missing) {
            DMZSparking.LOGGER.warn("[Hull] vanilla's {} is not readable ({}) - set-backs are not counted.",
                    srg, missing.getClass().getSimpleName());
            return null;
        }
    }

    /** The connection's teleport counter, -1 if it cannot be read. */
    private static int counter(ServerPlayer player) {
        try {
            // Reads the counter from the player's connection object; a null field or a refused
            // read gives -1, which setBacks ignores.
            return AWAITING_TELEPORT == null ? -1 : AWAITING_TELEPORT.getInt(player.f_8906_);
        } catch (IllegalAccessException | RuntimeException refused) {
            return -1;
        }
    }

    /** Whether a teleport is awaiting the client's confirmation, "?" if it cannot be read. */
    private static String pending(ServerPlayer player) {
        try {
            // Yields "true" when a position is pending, "false" when none is, and "?" when the
            // field is unusable.
            return AWAITING_POSITION == null ? "?"
                    : String.valueOf(AWAITING_POSITION.get(player.f_8906_) != null);
        } catch (IllegalAccessException | RuntimeException refused) {
            return "?";
        }
    }

    /**
     * Locale.ROOT keeps the decimal point a dot whatever the server's locale, so the
     * comma-separated values stay parseable.
     */
    static String csv(Vec3 v) {
        return String.format(Locale.ROOT, "%.4f,%.4f,%.4f", v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /**
     * One trace row for one player on one tick. {@code rel} is in hull coordinates;
     * {@code hullT} is the hull's clock, {@code t} the caller's.
     */
    static String trace(String side, String name, Vec3 feet, boolean onGround, boolean inHull,
            TestHull hull, long now, long hullNow) {
        // rel is derived here from the given feet, so client and server rows made with the same
        // arguments compare directly.
        Vec3 rel = HullRules.toHull(feet, hull.centre(), hull.quarter());
        // dTop is feet height minus the hull floor's top; chunk comes from the feet x and z, not
        // from the player entity.
        return String.format(Locale.ROOT,
                "trace side=%s run=%d t=%d hullT=%d player=%s hull=%s centre=%.4f,%.4f,%.4f q=%d leg=%s "
                        + "feet=%.4f,%.4f,%.4f rel=%.4f,%.4f,%.4f dTop=%.4f onGround=%s aboard=%s snap=%s "
                        + "boxInHull=%s chunk=%d,%d speed=%.3f step=%s shape=%s",
                side, hull.traceRun(), now, hullNow, name, shortId(hull.m_20148_()),
                hull.centre().f_82479_, hull.centre().f_82480_, hull.centre().f_82481_, hull.quarter(),
                HullProgram.LEGS.get(hull.pose().leg()).name(),
                feet.f_82479_, feet.f_82480_, feet.f_82481_,
                rel.f_82479_, rel.f_82480_, rel.f_82481_, feet.f_82480_ - hull.floorTop(),
                onGround, hull.aboard(rel), hull.snaps(rel), inHull,
                SectionPos.m_235865_(feet.f_82479_), SectionPos.m_235865_(feet.f_82481_),
                hull.speed(), csv(hull.step()), hull.pod() ? "pod" : "box");
    }

    private static void handle(ServerPlayer player, ServerLevel level, List<TestHull> hulls, long now) {
        UUID id = player.m_20148_();

        // A dead or spectating player is not riding anything.
        if (!player.m_6084_() || player.m_5833_()) {
            ABOARD.remove(id);
            FLOAT.remove(id);
            CONTACT.remove(id);
            return;
        }

        Hold hold = HOLDS.get(id);
        // A held player is handled only by hold(); boarding and leaving are not evaluated until
        // the hold ends.
        if (hold != null) {
            hold(player, level, hold, now);
            return;
        }

        // A geometric test against the hulls of this level, not the remembered ABOARD id.
        TestHull on = aboardOf(player, hulls);
        UUID was = ABOARD.get(id);

        if (on != null) {
            // Kept current every tick so a login can restore him onto the hull.
            writeRecord(player, on, now);
            // Logs only on a change of hull, including boarding from nothing.
            if (!on.m_20148_().equals(was)) {
                DMZSparking.LOGGER.info("[Hull] boarded: {}", line(player, on, now));
            }
            ABOARD.put(id, on.m_20148_());

            Vec3 deck = HullRules.toHull(player.m_20182_(), on.centre(), on.quarter());
            // Passes last tick's contact so the rule can decide with the previous state in hand.
            boolean contact = HullRules.deckContact(CONTACT.contains(id),
                    player.m_20096_(), on.overFloor(deck), deck.f_82480_);
            if (contact) {
                CONTACT.add(id);
            } else {
                CONTACT.remove(id);
            }

            // Brake only the fall on the deck; an upward lift is left alone.
            if (contact && player.m_20184_().f_82480_ < 0.0) {
                // Zeroes only the vertical velocity and resets fall distance, so landing on the
                // moving deck deals no fall damage.
                player.m_20256_(player.m_20184_().m_82542_(1.0, 0.0, 1.0));
                player.m_183634_();
            }

            boolean floats = floats(player, level);
            // Example: three floating ticks in a row give 1, 2, 3; one grounded tick resets the
            // count to 0.
            int floating = floats ? FLOAT.getOrDefault(id, 0) + 1 : 0;
            FLOAT.put(id, floating);
            // With LINE_EVERY at 20, a running, logging hull yields one line per rider on game
            // times 0, 20, 40 and so on.
            if (on.logging() && on.running() && now % LINE_EVERY == 0L) {
                DMZSparking.LOGGER.info("[Hull] {}", line(player, on, now));
            }
            return;
        }

        // He was aboard last tick but is not now: all riding state is dropped before deciding
        // whether he stepped off or lost his hull.
        if (was != null) {
            ABOARD.remove(id);
            FLOAT.remove(id);
            CONTACT.remove(id);
            TestHull left = byId(hulls, was);
            // The hull may be in the level but missing from the registry list; the direct UUID
            // lookup tells that case apart from a hull that no longer exists.
            if (left == null && !(level.m_8791_(was) instanceof TestHull)) {
                // The hull is not merely out of reach - there is no hull.
                setDown(player, level, "his hull is gone");
            } else {
                // Stepping off normally drops the record without moving him.
                clearRecord(player);
                DMZSparking.LOGGER.info("[Hull] left: {}", left != null
                        ? line(player, left, now) : player.m_36316_().getName());
            }
        }
    }

    /**
     * Whether only air is around and just below the player while he is not flying,
     * gliding or levitating.
     */
    private static boolean floats(ServerPlayer player, ServerLevel level) {
        // A player in any of these four states is never counted as floating, so his counter resets
        // to 0.
        if (player.f_201939_ || player.m_150110_().f_35936_ || player.m_21255_()
                || player.m_21023_(MobEffects.f_19620_)) {
            return false;
        }
        // Box widened by 1/16 on every side, then extended 0.55 blocks down, so a thin gap under
        // the feet still finds the ground.
        AABB ground = player.m_20191_().m_82400_(1.0 / 16.0).m_82363_(0.0, -0.55, 0.0);
        // allMatch is true on an empty stream, so a box yielding no states also counts as
        // floating.
        return level.m_45556_(ground).allMatch(BlockBehaviour.BlockStateBase::m_60795_);
    }

    /** A login with an aboard record is held until his hull is there. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Requires the switch to be on and the server to be armed; otherwise a stale record is
        // left as it is.
        if (!HullSwitch.on() || !(event.getEntity() instanceof ServerPlayer player)
                || !HullSwitch.armed(player.f_8924_)) {
            return;
        }
        // m_128469_ yields an empty compound when the key is absent, so a player without a record
        // passes the empty check and is not held.
        CompoundTag record = player.getPersistentData().m_128469_(RECORD);
        if (record.m_128456_()) {
            return;
        }
        long now = player.m_284548_().m_46467_();
        // Example: login at game time 5000 gives a deadline of 5100.
        HOLDS.put(player.m_20148_(), new Hold(now + WAIT_TICKS));
        DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                "[Hull] login with aboard record: %s hull=%s dimension=%s offset=(%.3f, %.3f, %.3f) "
                        + "quarter=%d at=(%.3f, %.3f, %.3f) saved t=%d now t=%d - held until the hull "
                        + "is there, at most %d ticks.",
                player.m_36316_().getName(), shortId(record.m_128403_("hull") ? record.m_128342_("hull") : null),
                record.m_128461_("dimension"),
                record.m_128459_("ox"), record.m_128459_("oy"), record.m_128459_("oz"),
                record.m_128451_("quarter"), record.m_128459_("x"), record.m_128459_("y"),
                record.m_128459_("z"), record.m_128454_("time"), now, WAIT_TICKS));
    }

    private static void hold(ServerPlayer player, ServerLevel level, Hold hold, long now) {
        UUID id = player.m_20148_();
        CompoundTag record = player.getPersistentData().m_128469_(RECORD);
        // A record lacking a hull id cannot be restored; the hold ends but the record stays.
        if (record.m_128456_() || !record.m_128403_("hull")) {
            HOLDS.remove(id);
            return;
        }

        // A record from another dimension cannot be restored here; it is dropped.
        if (!level.m_46472_().m_135782_().toString().equals(record.m_128461_("dimension"))) {
            HOLDS.remove(id);
            clearRecord(player);
            DMZSparking.LOGGER.info("[Hull] {} logged in elsewhere than his record ({}) - record "
                            + "dropped, nothing moved.", player.m_36316_().getName(),
                    record.m_128461_("dimension"));
            return;
        }

        UUID hullId = record.m_128342_("hull");
        Entity found = level.m_8791_(hullId);

        // Waits while the entity is absent, not a TestHull, not yet placed, or removed.
        if (!(found instanceof TestHull hull) || !hull.placed() || hull.m_213877_()) {
            // On the deadline tick itself (now equal to deadline) he is set down rather than held
            // again.
            if (now >= hold.deadline) {
                HOLDS.remove(id);
                setDown(player, level, "his hull was not there within " + WAIT_TICKS + " ticks after login");
                return;
            }
            // Keep him at his saved position meanwhile.
            teleport(player, new Vec3(record.m_128459_("x"), record.m_128459_("y"), record.m_128459_("z")),
                    player.m_146908_());
            return;
        }

        Vec3 offset = new Vec3(record.m_128459_("ox"), record.m_128459_("oy"), record.m_128459_("oz"));
        // The saved offset is in hull coordinates, so it follows the hull's current centre and
        // quarter even if the hull moved while he was away.
        Vec3 target = HullRules.fromHull(offset, hull.centre(), hull.quarter());

        // Yaw turns with the hull, by the same quarter turns as the offset.
        float yaw = record.m_128457_("yaw") + 90.0f * (hull.quarter() - record.m_128451_("quarter"));
        teleport(player, target, yaw);
        hold.restoring++;

        // Logs the target only on the first of the repeated restore teleports.
        if (hold.restoring == 1) {
            DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                    "[Hull] restore %s onto hull %s: target=(%.3f, %.3f, %.3f) floorTop=%.3f "
                            + "target-floorTop=%.3f yaw=%.1f | rule aboard=%s",
                    player.m_36316_().getName(), shortId(hullId), target.f_82479_, target.f_82480_,
                    target.f_82481_, hull.floorTop(), target.f_82480_ - hull.floorTop(),
                    yaw, hull.aboard(offset)));
        }

        // After 20 teleports the hold ends and ABOARD is seeded with the hull id; if he is then
        // not aboard by geometry, the next handle() takes the leaving path.
        if (hold.restoring >= RESTORE_TICKS) {
            HOLDS.remove(id);
            ABOARD.put(id, hullId);
            DMZSparking.LOGGER.info("[Hull] restored: {}", line(player, hull, now));
        }
    }

    /**
     * Drops all per-player state except SET_BACKS; the persistent record stays so the next login
     * can restore him.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!HullSwitch.on()) {
            return;
        }
        UUID id = event.getEntity().m_20148_();
        HOLDS.remove(id);
        ABOARD.remove(id);
        FLOAT.remove(id);
        CONTACT.remove(id);
        COUNTER.remove(id);
        LAST_REL.remove(id);
    }

    /** A dimension change ends riding; the hull stays in its world and the record is dropped. */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!HullSwitch.on() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID id = player.m_20148_();
        // The non-short-circuit | makes both removals run even when the first one already found an
        // entry.
        boolean had = ABOARD.remove(id) != null | HOLDS.remove(id) != null;
        FLOAT.remove(id);
        CONTACT.remove(id);
        COUNTER.remove(id);
        LAST_REL.remove(id);

        // A player with no riding or hold state keeps his record untouched.
        if (!had) {
            return;
        }
        clearRecord(player);
        DMZSparking.LOGGER.info("[Hull] {} changed dimension ({} -> {}) - no longer aboard, "
                        + "record dropped; the hull stays in its world.",
                player.m_36316_().getName(), event.getFrom().m_135782_(), event.getTo().m_135782_());
    }

    /**
     * As on dimension change, | forces both maps to be cleared, and the record is dropped only
     * when one of them held the player.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!HullSwitch.on()) {
            return;
        }
        UUID id = event.getEntity().m_20148_();
        boolean had = HOLDS.remove(id) != null | ABOARD.remove(id) != null;
        FLOAT.remove(id);
        CONTACT.remove(id);
        COUNTER.remove(id);
        LAST_REL.remove(id);
        if (had) {
            // A fresh spawn has no hull to restore to.
            clearRecord(event.getEntity());
        }
    }

    /**
     * Clears every map, including the set-back totals, together with the server-side hull
     * registry, so nothing carries over into the next server start.
     */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        HOLDS.clear();
        ABOARD.clear();
        FLOAT.clear();
        CONTACT.clear();
        COUNTER.clear();
        SET_BACKS.clear();
        LAST_REL.clear();
        HullRegistry.clearServer();
    }

    /** A removed hull sets down everyone riding it. */
    static void hullDestroyed(TestHull hull, Entity.RemovalReason reason) {
        // Does nothing for a hull that is not in a server level.
        if (!HullSwitch.on() || !(hull.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        DMZSparking.LOGGER.info("[Hull] test hull {} removed ({}) at centre ({}).",
                shortId(hull.m_20148_()), reason, vec(hull.centre()));
        // A copy of the player list, since each rider found is teleported by setDown.
        for (ServerPlayer player : new ArrayList<>(level.m_6907_())) {
            // Matches riders either by the remembered hull id or by geometry, so a rider boarded
            // this tick but not yet recorded is still caught.
            if (hull.m_20148_().equals(ABOARD.get(player.m_20148_())) || aboard(player, hull)) {
                ABOARD.remove(player.m_20148_());
                setDown(player, level, "the hull was removed (" + reason + ")");
            }
        }
    }

    /** Logs a hull crossing into another chunk, with who rides it. */
    static void chunkCrossed(TestHull hull, ChunkPos from, ChunkPos to) {
        // Returns early unless the hull is logging, so no rider scan is done for silent hulls.
        if (!hull.logging() || !(hull.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        List<String> riders = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            // Riders are found by geometry here, not from ABOARD.
            if (aboard(player, hull)) {
                riders.add(player.m_36316_().getName());
            }
        }
        DMZSparking.LOGGER.info("[Hull] chunk {},{} -> {},{} centre=({}) q={} leg={} touches {} chunks, aboard: {}",
                from.f_45578_, from.f_45579_, to.f_45578_, to.f_45579_, vec(hull.centre()),
                hull.quarter(), HullProgram.LEGS.get(hull.pose().leg()).name(),
                HullRules.chunksTouched(hull.m_20191_()),
                riders.isEmpty() ? "nobody" : String.join(", ", riders));
    }

    /** The first hull this player is aboard, or null. */
    static TestHull aboardOf(ServerPlayer player, List<TestHull> hulls) {
        // With overlapping hulls, the first one in list order is chosen.
        for (TestHull hull : hulls) {
            if (aboard(player, hull)) {
                return hull;
            }
        }
        return null;
    }

    static boolean aboard(ServerPlayer player, TestHull hull) {
        // The placed and same-level checks run before the coordinate transform, so an unplaced
        // hull or one in another level never counts as boarded.
        return hull.placed() && player.m_9236_() == hull.m_9236_()
                && hull.aboard(HullRules.toHull(player.m_20182_(), hull.centre(), hull.quarter()));
    }

    private static TestHull byId(List<TestHull> hulls, UUID id) {
        for (TestHull hull : hulls) {
            if (hull.m_20148_().equals(id)) {
                return hull;
            }
        }
        return null;
    }

    /**
     * Rewritten on every aboard tick, so the record always matches the last tick he was aboard.
     * Both the hull-relative offset and the world position are saved: the first is for restoring,
     * the second for holding him in place while the hull is missing.
     */
    private static void writeRecord(ServerPlayer player, TestHull hull, long now) {
        Vec3 offset = HullRules.toHull(player.m_20182_(), hull.centre(), hull.quarter());
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("hull", hull.m_20148_());
        tag.m_128359_("dimension", hull.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128347_("ox", offset.f_82479_);
        tag.m_128347_("oy", offset.f_82480_);
        tag.m_128347_("oz", offset.f_82481_);
        tag.m_128405_("quarter", hull.quarter());
        tag.m_128350_("yaw", player.m_146908_());
        tag.m_128347_("x", player.m_20185_());
        tag.m_128347_("y", player.m_20186_());
        tag.m_128347_("z", player.m_20189_());
        tag.m_128356_("time", now);
        player.getPersistentData().m_128365_(RECORD, tag);
    }

    private static void clearRecord(Player player) {
        // Removes only this key from persistent data; other entries are untouched.
        player.getPersistentData().m_128473_(RECORD);
    }

    /**
     * Moves the player with momentum and fall distance reset. The set-back counter is
     * rebased afterwards so this teleport is not counted as a set-back.
     */
    private static void teleport(ServerPlayer player, Vec3 to, float yaw) {
        // Velocity and fall distance are cleared before moving, so neither carries over to the new
        // spot.
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        // The current pitch is kept; only the position and yaw are set.
        player.f_8906_.m_9774_(to.f_82479_, to.f_82480_, to.f_82481_, yaw, player.m_146909_());
        // computeIfPresent rebases only players already being tracked near a hull; others get
        // their baseline later in setBacks.
        COUNTER.computeIfPresent(player.m_20148_(), (id, c) -> counter(player));
    }

    /** Puts an orphaned rider down on safe ground nearby and drops his aboard state. */
    static void setDown(ServerPlayer player, ServerLevel level, String reason) {
        Vec3 from = player.m_20182_();
        BlockPos ground = safeGround(level, BlockPos.m_274446_(from));
        Vec3 to = Vec3.m_82539_(ground);

        // Every piece of riding state and the record are cleared before the teleport, so the next
        // tick does not hold or restore him again.
        HOLDS.remove(player.m_20148_());
        ABOARD.remove(player.m_20148_());
        FLOAT.remove(player.m_20148_());
        CONTACT.remove(player.m_20148_());
        clearRecord(player);

        // Keeps his current yaw.
        teleport(player, to, player.m_146908_());
        DMZSparking.LOGGER.info("[Hull] set down {}: {} | from=({}) to=({}) below={} feet={} head={} targetY={}",
                player.m_36316_().getName(), reason, vec(from), vec(to),
                block(level, ground.m_7495_()), block(level, ground),
                block(level, ground.m_6630_(2)), ground.m_123342_());
    }

    /**
     * Searches square rings of growing radius around the start, so nearer columns are tried first;
     * r = 0 is the start column itself.
     */
    static BlockPos safeGround(ServerLevel level, BlockPos near) {
        for (int r = 0; r <= 8; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only cells on the ring's edge. Example: r = 1 yields 8 cells and r = 2
                    // yields 16, up to 289 cells in all at r = 8.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    int x = near.m_123341_() + dx;
                    int z = near.m_123343_() + dz;
                    // The check uses the start height with the candidate x and z; columns that
                    // fail it are skipped.
                    if (!level.m_46805_(new BlockPos(x, near.m_123342_(), z))) {
                        continue;
                    }
                    // The height comes from the heightmap that ignores leaves, so a rider is not
                    // placed on top of tree canopy.
                    BlockPos at = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                    if (safe(level, at)) {
                        return at;
                    }
                }
            }
        }
        // Used when no cell within 8 rings passes; this position is not checked by safe().
        return level.m_220360_();
    }

    private static boolean safe(ServerLevel level, BlockPos feet) {
        // Needs room between the level's lower and upper bounds, including two blocks of headroom
        // above the feet.
        if (feet.m_123342_() <= level.m_141937_() || feet.m_123342_() + 2 > level.m_151558_()) {
            return false;
        }
        // The block under the feet must be none of the listed fluids, tags and blocks.
        BlockState under = level.m_8055_(feet.m_7495_());
        if (under.m_60819_().m_205070_(FluidTags.f_13132_) || under.m_204336_(BlockTags.f_13076_)
                || under.m_60713_(Blocks.f_50450_) || under.m_60713_(Blocks.f_50128_)
                || under.m_204336_(BlockTags.f_13087_) || under.m_60713_(Blocks.f_50685_)
                || under.m_60713_(Blocks.f_152499_)) {
            return false;
        }
        // The whole 2-block column: a man must fit.
        for (BlockPos p : new BlockPos[]{feet, feet.m_7494_()}) {
            BlockState s = level.m_8055_(p);
            // Each of the two blocks must have an empty collision shape and must not contain the
            // excluded fluid or tag.
            if (!s.m_60812_(level, p).m_83281_() || s.m_60819_().m_205070_(FluidTags.f_13132_)
                    || s.m_204336_(BlockTags.f_13076_)) {
                return false;
            }
        }
        return true;
    }

    /** State, fall, and the verdict of every predicate side by side. */
    static String line(ServerPlayer player, TestHull hull, long now) {
        ServerLevel level = player.m_284548_();
        Vec3 feet = player.m_20182_();
        Vec3 rel = HullRules.toHull(feet, hull.centre(), hull.quarter());
        BlockPos at = BlockPos.m_274446_(feet);
        // The same 1e-5 shrink as in the trace rows, so both report inHull on the same terms.
        boolean inHull = !level.m_183134_(player, player.m_20191_().m_82406_(1.0E-5)).isEmpty();
        int floating = FLOAT.getOrDefault(player.m_20148_(), 0);
        // Read from the server, as one of the two inputs to the kick rule logged further on.
        boolean flight = level.m_7654_().m_129915_();

        return String.format(Locale.ROOT,
                "server %s t=%d hull=%s centre=(%s) q=%d leg=%s elapsed=%d running=%s speed=%.3f lag=%d | "
                        + "feet=(%s) rel=(%s) floorTop=%.4f feet-floorTop=%.4f | "
                        + "below=%s feet=%s head=%s deckBelow=%s | onGround=%s vy=%.4f fall=%.3f | "
                        + "rule aboard=%s snap=%s boxInHull=%s float=%d/%d flightAllowed=%s kick=%s | "
                        + "chunk=%d,%d hullChunk=%d,%d",
                player.m_36316_().getName(), now, shortId(hull.m_20148_()), vec(hull.centre()),
                hull.quarter(), HullProgram.LEGS.get(hull.pose().leg()).name(),
                hull.elapsed(now), hull.running(), hull.speed(), hull.lag(),
                vec(feet), vec(rel), hull.floorTop(), feet.f_82480_ - hull.floorTop(),
                block(level, at.m_7495_()), block(level, at), block(level, at.m_6630_(2)),
                deckBelow(hull, feet),
                player.m_20096_(), player.m_20184_().f_82480_, player.f_19789_, hull.aboard(rel),
                hull.snaps(rel), inHull, floating, 80,
                flight, HullRules.kickPredicted(floating, flight) ? "would" : "no",
                player.m_146902_().f_45578_, player.m_146902_().f_45579_,
                hull.m_146902_().f_45578_, hull.m_146902_().f_45579_);
    }

    /** Which hull part is just under the feet, by name, or "none". */
    static String deckBelow(TestHull hull, Vec3 feet) {
        // The index of the first matching box picks the part name, so overlapping parts report the
        // earlier one.
        List<AABB> boxes = hull.worldBoxes();
        for (int i = 0; i < boxes.size(); i++) {
            AABB b = boxes.get(i);
            // Feet must be strictly inside the box horizontally and between 0.75 below and 0.1
            // above its top. Example: top 64.0 and feet 63.5 gives -0.5, a match; feet at 64.2
            // gives 0.2, no match.
            if (feet.f_82479_ > b.f_82288_ && feet.f_82479_ < b.f_82291_
                    && feet.f_82481_ > b.f_82290_ && feet.f_82481_ < b.f_82293_
                    && feet.f_82480_ - b.f_82292_ > -0.75 && feet.f_82480_ - b.f_82292_ < 0.1) {
                return hull.partName(i);
            }
        }
        return "none";
    }

    static String block(Level level, BlockPos pos) {
        // Gives only the path of the block's registry name, without its namespace.
        return BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(pos).m_60734_()).m_135815_();
    }

    static String vec(Vec3 v) {
        return String.format(Locale.ROOT, "%.3f, %.3f, %.3f", v.f_82479_, v.f_82480_, v.f_82481_);
    }

    static String shortId(UUID id) {
        // The first eight characters of the UUID string, its first hex group; a null id prints
        // "none".
        return id == null ? "none" : id.toString().substring(0, 8);
    }
}
