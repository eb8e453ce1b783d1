/*
 * Runs the server side of a story meteor's arrival. Stage preparation holds chunk tickets per
 * stage id, and only one stage per dimension prepares at a time; a later releaseLater lets tick
 * drop those tickets once the release time passes. While a stage's galaxy state is INCOMING, tick
 * moves a space pod along the stored flight line, sends each player the flight once and leaves
 * trail particles. Impact messages are held back by distance, like thunder after lightning. All of
 * this state lives in static maps keyed by stage id (or "id#index" for a flight per crater), and
 * clear wipes it.
 */
package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.galaxy.GalaxyState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public final class Arrival {

    public static final int FLIGHT_TICKS = 300;
    static final double FLIGHT_DISTANCE = 360;
    static final double FLIGHT_HEIGHT = 180;
    static final int RELEASE_AFTER = 200;
    static final double NEAR = 160;
    static final double SOUND_BLOCKS_PER_TICK = 17;
    public static final String INCOMING_TAG = "dmzsparking_incoming";
    /**
     * Chunk ticket type whose key is the stage id, so each stage's tickets can be removed on their
     * own without touching another stage's.
     */
    private static final TicketType<String> TICKET =
            TicketType.m_9462_("dmzsparking_stage", String::compareTo);

    /**
     * Which chunks a stage holds tickets on and which chunks StructureClearance holds, kept so
     * that release can undo exactly what hold added.
     */
    private record Held(ResourceLocation dimension, List<ChunkPos> chunks, List<ChunkPos> clearance) {

    }

    /**
     * A queued impact message; at is the game tick at or after which tick delivers it, and
     * dimension is where the player must still be.
     */
    private record Delayed(UUID player, ResourceLocation dimension, long at, Component line, String eventId) {

    }

    public record Flight(Vec3 start, Vec3 target) {

    }

    /**
     * Stage id to held chunks; its presence is what makes a second hold for the same stage do
     * nothing.
     */
    private static final Map<String, Held> HELD = new ConcurrentHashMap<>();

    /**
     * Dimension to the single stage id now preparing there; mayPrepare reads it.
     */
    private static final Map<ResourceLocation, String> PREPARING = new ConcurrentHashMap<>();

    /**
     * Stage id to the tick at which tick releases its chunks.
     */
    private static final Map<String, Long> RELEASE_AT = new ConcurrentHashMap<>();

    private static final Map<String, Long> HELD_SINCE = new ConcurrentHashMap<>();

    /**
     * Last tick stillLoading logged for a stage, used to space out the log lines.
     */
    private static final Map<String, Long> LOADING_NOTICE = new ConcurrentHashMap<>();

    /**
     * Key to the UUID of the pod entity now shown for that flight.
     */
    private static final Map<String, UUID> FLYING = new ConcurrentHashMap<>();

    /**
     * Plain list, not a concurrent one; tick, flush and clear all change it.
     */
    private static final List<Delayed> DELAYED = new ArrayList<>();

    /**
     * Key to the players who have already been sent that flight packet.
     */
    private static final Map<String, Set<UUID>> TOLD = new ConcurrentHashMap<>();

    private Arrival() {

    }

    /**
     * Linear position of the pod along start to target. For example, with 300 flight ticks,
     * impactAt 1000 and now 850, t = 1 - 150/300 = 0.5, so the midpoint. Before launch t is
     * negative and clamps to the start, and after impact it clamps to the target.
     */
    public static Vec3 positionAt(Vec3 start, Vec3 target, long impactAt,
                                  int flightTicks, long now) {
        if (flightTicks <= 0) {
            return target;
        }
        double t = 1 - (impactAt - now) / (double) flightTicks;
        return start.m_165921_(target, Math.max(0, Math.min(1, t)));
    }

    /**
     * Distances up to NEAR hear it at once; beyond that, each SOUND_BLOCKS_PER_TICK blocks adds a
     * tick, rounded up. For example, 331 blocks gives ceil(171 / 17) = 11 ticks.
     */
    public static long thunderDelayTicks(double distance) {
        return distance <= Arrival.NEAR
                ? 0
                : (long) Math.ceil((distance - Arrival.NEAR) / Arrival.SOUND_BLOCKS_PER_TICK);
    }

    /**
     * The approach angle comes from a hash of the stage id, so the same stage always comes in from
     * the same side. The start is FLIGHT_DISTANCE blocks away in the horizontal plane and
     * FLIGHT_HEIGHT above the centre, kept 16 blocks below the level's height limit. The target is
     * the top face of the centre block's column cell.
     */
    public static Flight flightTo(ServerLevel level, BlockPos centre, String stageId) {
        double angle = CrashSite.hash01(stageId.hashCode(), stageId.length()) * Math.PI * 2;
        double y = Math.min(level.m_151558_() - 16, centre.m_123342_() + Arrival.FLIGHT_HEIGHT);
        Vec3 target = new Vec3(centre.m_123341_() + 0.5, centre.m_123342_() + 1, centre.m_123343_() + 0.5);
        Vec3 start = new Vec3(
                target.f_82479_ + Math.cos(angle) * Arrival.FLIGHT_DISTANCE,
                y,
                target.f_82481_ + Math.sin(angle) * Arrival.FLIGHT_DISTANCE);
        return new Flight(start, target);
    }

    public static boolean isIncoming(Entity entity) {
        return entity != null && entity.m_19880_().contains(Arrival.INCOMING_TAG);
    }

    /**
     * A dimension is free when nothing is preparing there, or when the one preparing is this same
     * stage.
     */
    static boolean mayPrepare(ServerLevel level, String stageId) {
        String busy = PREPARING.get(level.m_46472_().m_135782_());
        return busy == null || busy.equals(stageId);
    }

    static void hold(ServerLevel level, String stageId, BlockPos centre) {
        // Single-centre form with a fixed 18-block radius.
        hold(level, stageId, List.of(centre), 18);
    }

    /**
     * Covers the square around each disc rather than the disc itself. The shift by 4 floors
     * negative coordinates as well, so x = -5 with radius 18 gives -23 >> 4 = -2. Chunks shared by
     * overlapping centres are added once, through a linear contains check.
     */
    public static List<ChunkPos> discChunks(List<BlockPos> centres, int radius) {
        List<ChunkPos> out = new ArrayList<>();
        for (BlockPos centre : centres) {
            for (int cx = (centre.m_123341_() - radius) >> 4;
                 cx <= (centre.m_123341_() + radius) >> 4; cx++) {
                for (int cz = (centre.m_123343_() - radius) >> 4;
                     cz <= (centre.m_123343_() + radius) >> 4; cz++) {
                    ChunkPos pos = new ChunkPos(cx, cz);
                    if (!out.contains(pos)) {
                        out.add(pos);
                    }
                }
            }
        }
        return out;
    }

    static void hold(ServerLevel level, String stageId, List<BlockPos> centres, int radius) {
        // A stage already held keeps its first chunk set, even when called again with other
        // centres or another radius.
        if (HELD.containsKey(stageId)) {
            return;
        }
        ResourceLocation dim = level.m_46472_().m_135782_();
        List<ChunkPos> chunks = discChunks(centres, radius);
        List<ChunkPos> clearance = StructureClearance.chunks(centres);
        HELD.put(stageId, new Held(dim, chunks, clearance));
        HELD_SINCE.put(stageId, level.m_46467_());
        // Claims the dimension for this stage; PREPARING is overwritten even if another stage held
        // it.
        PREPARING.put(dim, stageId);
        // Holding again cancels any release that was already scheduled for the stage.
        RELEASE_AT.remove(stageId);
        for (ChunkPos chunk : chunks) {
            level.m_7726_().m_8387_(Arrival.TICKET, chunk, 0, stageId);
        }
        StructureClearance.hold(level, stageId, clearance);
        DMZSparking.LOGGER.info("[Story] preparing the stage of {}: {}"
                        + " chunk ticket(s) for the {} chunk(s) under the disc(s) of radius {} at {}"
                        + " - asynchronous, the pipeline delivers.",
                stageId, chunks.size(), chunks.size(), radius, centres);
    }

    /**
     * The timing and notice maps are cleared even when the stage held nothing, so a stray
     * releaseLater entry cannot fire twice.
     */
    static void release(MinecraftServer server, String stageId, String why) {
        Held held = HELD.remove(stageId);
        HELD_SINCE.remove(stageId);
        RELEASE_AT.remove(stageId);
        LOADING_NOTICE.remove(stageId);
        if (held == null) {
            return;
        }
        // The two-argument remove clears the dimension only if this stage still owns it, so a
        // stage that took over the dimension keeps its claim.
        PREPARING.remove(held.dimension(), stageId);
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                held.dimension()));
        // If the dimension's level is gone, the tickets are not removed here, but the bookkeeping
        // is dropped anyway.
        if (level != null) {
            for (ChunkPos chunk : held.chunks()) {
                level.m_7726_().m_8438_(Arrival.TICKET, chunk, 0, stageId);
            }
            StructureClearance.release(level, stageId, held.clearance());
        }
        DMZSparking.LOGGER.info("[Story] the chunk ticket of the stage of {} is released - {}.",
                stageId, why);
    }

    static void releaseLater(String stageId, long at) {
        RELEASE_AT.put(stageId, at);
    }

    /**
     * Counted from the tick hold ran; 0 if the stage is not held.
     */
    static long heldForTicks(String stageId, long now) {
        Long since = HELD_SINCE.get(stageId);
        return since == null ? 0 : now - since;
    }

    static void stillLoading(String stageId, long now) {
        Long last = LOADING_NOTICE.get(stageId);
        // Logs at most once every RELEASE_AFTER ticks per stage, whatever the call rate.
        if (last == null || now - last >= Arrival.RELEASE_AFTER) {
            LOADING_NOTICE.put(stageId, now);
            DMZSparking.LOGGER.info("[Story] the chunks of the stage of {} are not there yet"
                            + " - waiting for the pipeline ({} ticks so far).",
                    stageId, heldForTicks(stageId, now));
        }
    }

    /**
     * Each player gets their own distance and compass direction; near players get the line now and
     * the rest are queued for tick.
     */
    static void announce(ServerLevel level, Stage stage, StoryEvent event, long now) {
        for (ServerPlayer hearer : level.m_6907_()) {
            double distance = stage.distanceFrom(hearer.m_20182_());
            Component line = Component.m_237110_("message.dmzsparking.story.impact",
                            Stages.roundedDistance(distance),
                            StoryController.compass(hearer.m_20182_(), stage.center()))
                    .m_130940_(ChatFormatting.GOLD);
            long delay = thunderDelayTicks(distance);
            if (delay == 0) {
                deliver(hearer, line, event.id());
                continue;
            }
            Arrival.DELAYED.add(new Delayed(hearer.m_20148_(), level.m_46472_().m_135782_(),
                    now + delay, line, event.id()));
        }
    }

    private static void deliver(ServerPlayer player, Component line, String eventId) {
        player.m_6330_(MainSounds.KI_EXPLOSION_IMPACT.get(), SoundSource.HOSTILE, 3, 0.6F);
        player.m_5661_(line, false);
        // Records that this player was told about the event, including when the line arrives late
        // through tick or flush.
        StoryState.markSignalTold(player, eventId);
    }

    static void land(ServerLevel level, String stageId) {
        // Removes the pod, then forgets who was told, so that a later flight under the same key is
        // sent again.
        UUID id = FLYING.remove(stageId);
        if (id != null) {
            Entity e = level.m_8791_(id);
            if (e != null) {
                e.m_146870_();
            }
        }
        TOLD.remove(stageId);
        // An empty meteor marked as gone tells every client to drop this one.
        MeteorS2CPacket gone = new MeteorS2CPacket(stageId, 0, 0, 0, 0, 0, 0, 0, 0, true);
        for (ServerPlayer p : level.m_6907_()) {
            SparkingNetwork.sendMeteor(p, gone);
        }
    }

    private static void tellSky(ServerLevel level, String stageId, Vec3 start, Vec3 target,
                                long impactAt, int flightTicks) {
        Set<UUID> told = TOLD.computeIfAbsent(stageId, k -> ConcurrentHashMap.newKeySet());
        // Each player in the level is sent the flight once, including one who joined after the fall began.
        for (ServerPlayer p : level.m_6907_()) {
            if (told.add(p.m_20148_())) {
                SparkingNetwork.sendMeteor(p, new MeteorS2CPacket(stageId,
                        start.f_82479_, start.f_82480_, start.f_82481_,
                        target.f_82479_, target.f_82480_, target.f_82481_,
                        impactAt, flightTicks, false));
            }
        }
    }

    /**
     * Steps run in order: due messages, due releases, then pod flights. The first two still run
     * when the galaxy is read-only.
     */
    public static void tick(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        if (!Arrival.DELAYED.isEmpty()) {
            var it = Arrival.DELAYED.iterator();
            while (it.hasNext()) {
                Delayed d = it.next();
                if (now < d.at()) {
                    continue;
                }
                it.remove();
                ServerPlayer p = server.m_6846_().m_11259_(d.player());
                // A player who has left or changed dimension silently loses the message; it is
                // already removed from the queue.
                if (p == null || !p.m_9236_().m_46472_().m_135782_().equals(d.dimension())) {
                    continue;
                }
                deliver(p, d.line(), d.eventId());
            }
        }
        // release removes entries from this map inside the loop, which ConcurrentHashMap iteration
        // allows.
        for (var e : RELEASE_AT.entrySet()) {
            if (now >= e.getValue()) {
                release(server, e.getKey(), "the stage is built");
            }
        }
        GalaxyState galaxy = GalaxyState.of(server);
        if (galaxy.readOnly()) {
            return;
        }
        CompoundTag data = galaxy.data();
        for (StoryEvent event : StoryEvents.all()) {
            if (GalaxyState.stageState(data, event.id()) != GalaxyState.StageState.INCOMING) {
                continue;
            }
            Stage stage = Stage.load(event.id(), GalaxyState.stage(data, event.id()));
            if (stage == null) {
                continue;
            }
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                    stage.dimension()));
            if (level == null) {
                continue;
            }
            // Flights per crater: column 0 is impactAt, column 1 is flight ticks and columns 2 to
            // 4 are the start. A value above 0.5 in column 5 skips that row. Only rows that have a
            // matching crater are used.
            double[][] flights = GalaxyState.flights(data, event.id());
            if (flights != null) {
                for (int i = 0; i < flights.length && i < stage.craters().size(); i++) {
                    long impactAt = (long) flights[i][0];
                    if (now >= impactAt || flights[i][5] > 0.5) {
                        continue;
                    }
                    BlockPos crater = stage.craters().get(i);
                    Vec3 target = new Vec3(crater.m_123341_() + 0.5, crater.m_123342_() + 1,
                            crater.m_123343_() + 0.5);
                    Vec3 start = new Vec3(flights[i][2], flights[i][3], flights[i][4]);
                    String key = event.id() + "#" + i;
                    tellSky(level, key, start, target, impactAt, (int) flights[i][1]);
                    show(level, key, positionAt(start, target, impactAt, (int) flights[i][1], now),
                            target, now);
                }
                // When flights per crater exist, the single-flight record of the stage is ignored.
                continue;
            }
            long impactAt = GalaxyState.impactAt(data, event.id());
            // Single-flight layout: index 0 is flight ticks and 1 to 3 are the start; the target
            // is always the stage centre.
            double[] flight = GalaxyState.flight(data, event.id());
            if (flight == null || now >= impactAt) {
                continue;
            }
            Vec3 target = new Vec3(stage.center().m_123341_() + 0.5, stage.center().m_123342_() + 1,
                    stage.center().m_123343_() + 0.5);
            Vec3 start = new Vec3(flight[1], flight[2], flight[3]);
            tellSky(level, event.id(), start, target, impactAt, (int) flight[0]);
            show(level, event.id(), positionAt(start, target, impactAt, (int) flight[0], now),
                    target, now);
        }
    }

    private static void show(ServerLevel level, String stageId, Vec3 pos, Vec3 target, long now) {
        // The pod only exists while the chunk under its current position is loaded.
        boolean there = level.m_7726_().m_7131_(
                (int) Math.floor(pos.f_82479_) >> 4, (int) Math.floor(pos.f_82481_) >> 4) != null;
        UUID id = FLYING.get(stageId);
        Entity pod = id == null ? null : level.m_8791_(id);
        if (!there) {
            // Out of the loaded area it is removed; the flight record keeps the position, so it
            // reappears on its path once the chunk is loaded again.
            if (pod != null) {
                pod.m_146870_();
            }
            FLYING.remove(stageId);
            return;
        }
        // A pod that was removed elsewhere is replaced by a new one, and its UUID is stored under
        // the same key.
        if (pod == null || pod.m_213877_()) {
            SpacePodEntity fresh = new SpacePodEntity(MainEntities.SPACE_POD.get(), level);
            fresh.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            // Set on the fresh pod together with the incoming tag, which isIncoming checks for.
            fresh.m_20242_(true);
            fresh.m_20049_(Arrival.INCOMING_TAG);
            Wreck.mark(fresh);
            level.m_7967_(fresh);
            FLYING.put(stageId, fresh.m_20148_());
            pod = fresh;
        } else {
            pod.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        }
        // Velocity points at the target with length 1.2 per tick, while the actual position is
        // still set from positionAt each tick.
        pod.m_20256_(target.m_82546_(pos).m_82541_().m_82490_(1.2));
        // 1.5 blocks back along the flight direction, so the particles trail the pod.
        Vec3 behind = pos.m_82546_(target.m_82546_(pos).m_82541_().m_82490_(1.5));
        level.m_8767_(ParticleTypes.f_123744_, behind.f_82479_, behind.f_82480_ + 0.5,
                behind.f_82481_, 8, 0.6, 0.6, 0.6, 0.02);
        // Trail particles spawned just behind the pod along its flight path.
        level.m_8767_(ParticleTypes.f_123755_, behind.f_82479_, behind.f_82480_ + 0.5,
                behind.f_82481_, 3, 0.5, 0.5, 0.5, 0.01);
        // Only on even ticks, which halves how often this third particle appears.
        if (now % 2 == 0) {
            level.m_8767_(ParticleTypes.f_123756_, behind.f_82479_, behind.f_82480_ + 0.5,
                    behind.f_82481_, 1, 0.4, 0.4, 0.4, 0);
        }
    }

    /**
     * Sends every queued message at once, whatever its due time or the player's dimension; players
     * no longer online are skipped.
     */
    public static void flush(MinecraftServer server) {
        for (Delayed d : Arrival.DELAYED) {
            ServerPlayer p = server.m_6846_().m_11259_(d.player());
            if (p != null) {
                deliver(p, d.line(), d.eventId());
            }
        }
        Arrival.DELAYED.clear();
    }

    /**
     * Only empties the maps and the queue; no chunk tickets are removed and no pods are discarded
     * here.
     */
    public static void clear() {
        HELD.clear();
        HELD_SINCE.clear();
        PREPARING.clear();
        RELEASE_AT.clear();
        LOADING_NOTICE.clear();
        FLYING.clear();
        DELAYED.clear();
        TOLD.clear();
    }
}
