package com.nornelio.dmzsparking.divine;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.Arrival;
import com.nornelio.dmzsparking.vegeta.VegetaLanding;
import com.nornelio.dmzsparking.vegeta.VegetaWorldgen;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Checks a space pod arriving on a route that touches this mod's dimensions and,
 * when it lands below the world, buried, in a hazard or over no ground, moves it
 * to a nearby standable spot.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PodLanding {

    private PodLanding() {
    }

    /**
     * How far we search when the pod has to be carried somewhere standable.
     */
    private static final int REACH = 8;

    /**
     * Extra height added above the pod's box when testing a spot.
     */
    private static final double HEAD_ROOM = 1.0;

    /** A pending arrival: who travels, between which levels, where the pod may appear and on which tick. */
    private record Travel(UUID who, ResourceKey<Level> from, ResourceKey<Level> to,
                          List<Vec3> at, long tick, boolean onGround, boolean held) {
    }

    /**
     * One pending arrival per player, keyed by UUID; a newer put replaces an older one. travelOf
     * removes an entry once it is matched or once a later tick sees it, and server stop clears the
     * rest.
     */
    private static final Map<UUID, Travel> TRAVELLING = new ConcurrentHashMap<>();

    private static final String OURS = "dmzsparking";

    /**
     * Whether a hop touches this mod's dimensions.
     */
    public static boolean ourRoute(ResourceLocation from, ResourceLocation to) {
        // Either end belonging to OURS is enough. A null end simply does not count.
        return (from != null && OURS.equals(from.m_135827_()))
                || (to != null && OURS.equals(to.m_135827_()));
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!ourRoute(event.getFrom().m_135782_(), event.getTo().m_135782_())) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            // The player's position at the event is the only place the pod is expected, and held
            // is false, so a Vegeta arrival may still be moved.
            TRAVELLING.put(player.m_20148_(), new Travel(player.m_20148_(),
                    event.getFrom(), event.getTo(), List.of(player.m_20182_()),
                    player.m_284548_().m_46467_(), player.m_20096_(), false));
        }
    }

    /**
     * Registers an arrival whose pod positions the caller already knows. Such an
     * arrival is held, so the Vegeta landing does not move it.
     */
    public static void expect(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to,
                              List<Vec3> at) {
        // Copied so later edits to the caller's list cannot change a pending entry; List.copyOf
        // also rejects null points.
        TRAVELLING.put(player.m_20148_(), new Travel(player.m_20148_(),
                from, to, List.copyOf(at), player.m_284548_().m_46467_(),
                player.m_20096_(), true));
    }

    /**
     * Pending arrivals do not outlive the server.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        TRAVELLING.clear();
    }

    @SubscribeEvent
    public static void onPodJoin(EntityJoinLevelEvent event) {
        // Checked first because it is the cheapest test. A pod read from disk is never a fresh
        // arrival.
        if (TRAVELLING.isEmpty() || event.loadedFromDisk()) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof SpacePodEntity pod)) {
            return;
        }
        Travel travel = travelOf(level, pod);
        if (travel != null) {
            arrive(level, pod, travel);
        }
    }

    /**
     * Lifts a pod whose feet or head block collides straight up to the surface
     * of its column.
     */
    private static void lift(ServerLevel level, SpacePodEntity pod) {
        BlockPos at = pod.m_20183_();
        level.m_46865_(at);

        /*
         * Only act where the pod is genuinely embedded.
         */
        BlockState feet = level.m_8055_(at);
        BlockState head = level.m_8055_(at.m_7494_());
        // Buried means either the feet block or the block above it has a non-empty shape. A pod
        // standing in open air is left alone.
        boolean buried = !feet.m_60812_(level, at).m_83281_()
                || !head.m_60812_(level, at.m_7494_()).m_83281_();
        if (!buried) {
            return;
        }

        Heightmap.Types type = Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
        int surface = level.m_6924_(type, at.m_123341_(), at.m_123343_());
        // The pod only ever moves up. With no surface above the floor, or a surface at or below
        // the pod, nothing happens.
        if (surface <= level.m_141937_() || surface <= at.m_123342_()) {
            return;
        }

        // Centred on the block, so a block x of -3 gives -2.5.
        pod.m_6034_(at.m_123341_() + 0.5, surface, at.m_123343_() + 0.5);
        DMZSparking.LOGGER.info("[PodLanding] {}: a pod arrived at {} inside {} (head {}) - lifted to the surface at y {} ({} blocks up).",
                level.m_46472_().m_135782_(), at,
                feet.m_60734_().m_49954_().getString(),
                head.m_60734_().m_49954_().getString(),
                surface, surface - at.m_123342_());
    }

    /**
     * Matches a pod joining this tick to a pending arrival at its position.
     * Entries from earlier ticks are dropped.
     */
    private static Travel travelOf(ServerLevel level, SpacePodEntity pod) {
        long now = level.m_46467_();
        Travel found = null;
        Iterator<Map.Entry<UUID, Travel>> it = TRAVELLING.entrySet().iterator();
        while (it.hasNext()) {
            Travel travel = it.next().getValue();

            /* An entry from an earlier tick is stale. */
            if (travel.tick() != now) {
                it.remove();
                continue;
            }

            // After the first match, the loop keeps running only to purge stale entries. A pod
            // claims at most one arrival, and only one bound for its own level.
            if (found != null || !travel.to().equals(level.m_46472_())) {
                continue;
            }
            // The pod must sit practically on a recorded point; 1.0E-6 leaves room for rounding
            // and nothing more.
            if (travel.at().stream().anyMatch(point -> point.m_82557_(pod.m_20182_()) < 1.0E-6)) {
                found = travel;
                it.remove();
            }
        }
        return found;
    }

    /**
     * Settles an arrived pod: on Vegeta it is first moved to the prepared landing,
     * then it is judged and, if unsafe, moved to the nearest standable spot.
     */
    private static void arrive(ServerLevel level, SpacePodEntity pod, Travel travel) {
        // A held arrival keeps the positions its caller chose; only an unheld arrival on Vegeta is
        // relocated.
        if (level.m_46472_() == VegetaWorldgen.VEGETA && !travel.held()) {
            Vec3 from = pod.m_20182_();
            Vec3 spot = VegetaLanding.prepare(level, from, place -> standable(level, pod, place));
            // A null spot, or one equal to the current position, means there is nothing to move.
            if (spot != null && !spot.equals(from)) {
                pod.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);

                /* Carry the player along if they are still beside the pod and not riding anything. */
                if (level.m_46003_(travel.who()) instanceof ServerPlayer player
                        && player.m_20202_() == null
                        && player.m_20182_().m_82557_(from) < 4.0) {
                    player.m_8999_(level, spot.f_82479_, spot.f_82480_, spot.f_82481_,
                            player.m_146908_(), player.m_146909_());
                }
            }
        }

        BlockPos at = pod.m_20183_();
        level.m_46865_(at);

        Vec3 target = pod.m_20182_();
        AABB box = seat(pod, target);
        // Below the world, the other three flags stay false, so the verdict rests on belowWorld
        // alone.
        boolean belowWorld = target.f_82480_ < level.m_141937_();

        boolean buried = !belowWorld && blocked(level, pod, box);
        boolean hazard = !belowWorld && (burning(level, box) || groundBurns(level.m_8055_(at.m_7495_())));
        // This uses MOTION_BLOCKING, while lift and search use MOTION_BLOCKING_NO_LEAVES, so a
        // leaf-topped column counts as ground here.
        boolean noGround = !belowWorld
                && level.m_6924_(Heightmap.Types.MOTION_BLOCKING, at.m_123341_(), at.m_123343_()) <= level.m_141937_();

        LandingRule.Verdict verdict = LandingRule.judge(belowWorld, buried, hazard, noGround);

        String outcome = "kept";
        boolean fallback = false;
        // A SAFE verdict never triggers a search. Any other verdict searches, and only BURIED
        // falls back to the lift when the search finds nothing.
        if (verdict != LandingRule.Verdict.SAFE) {
            Vec3 safe = search(level, pod, at);
            if (safe != null) {
                pod.m_6034_(safe.f_82479_, safe.f_82480_, safe.f_82481_);
                outcome = String.format(Locale.ROOT, "moved %.1f %.1f %.1f (%+.1f %+.1f %+.1f)",
                        safe.f_82479_, safe.f_82480_, safe.f_82481_,
                        safe.f_82479_ - target.f_82479_, safe.f_82480_ - target.f_82480_, safe.f_82481_ - target.f_82481_);
            } else if (verdict == LandingRule.Verdict.BURIED) {
                /* Nothing standable near the target; a buried pod falls back to the lift. */
                outcome = "none found within " + REACH + " - the lift of 08.09.2026";
                fallback = true;
            } else {
                outcome = "none found within " + REACH + ", kept";
            }
        }

        DMZSparking.LOGGER.info("[PodLanding] arrival {} from {} at {} | below={} feet={} head={} | surface={} build={}..{} | targetY={} | onGround pod={} player={} | rule={} -> {}",
                level.m_46472_().m_135782_(), travel.from().m_135782_(), at.m_123344_(),
                name(level, at.m_7495_()), name(level, at), name(level, at.m_6630_(2)),
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.m_123341_(), at.m_123343_()),
                level.m_141937_(), level.m_151558_(),
                String.format(Locale.ROOT, "%.2f", target.f_82480_),
                pod.m_20096_(), travel.onGround(),
                verdict, outcome);

        // The lift runs after the arrival line is logged, so that line shows the position before
        // lifting. The lift logs its own line.
        if (fallback) {
            lift(level, pod);
        }
    }

    /** The nearest column to {@code at} whose top is standable, loading the chunks around it first. */
    private static Vec3 search(ServerLevel level, SpacePodEntity pod, BlockPos at) {
        // The disc reaches one chunk radius past REACH, so every ring column should already be
        // covered. The contains check below skips any column that is not.
        List<ChunkPos> chunks = Arrival.discChunks(List.of(at), REACH + 1);

        /* Load first, read second. */
        for (ChunkPos chunk : chunks) {
            level.m_6325_(chunk.f_45578_, chunk.f_45579_);
        }

        // Rings grow from 0, so a spot found in a closer ring always beats one farther out.
        for (int r = 0; r <= REACH; r++) {
            for (int[] d : LandingRule.ring(r)) {
                int x = at.m_123341_() + d[0], z = at.m_123343_() + d[1];

                /* Only stand in chunks that were loaded above. */
                if (!chunks.contains(new ChunkPos(x >> 4, z >> 4))) {
                    continue;
                }

                int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                if (top <= level.m_141937_()) {
                    continue;
                }

                /* Try the top of the column and up to two blocks above it. */
                for (int y = top; y <= top + 2; y++) {
                    Vec3 spot = new Vec3(x + 0.5, y, z + 0.5);
                    if (standable(level, pod, spot)) {
                        return spot;
                    }
                }
            }
        }
        return null;
    }

    /** Whether the pod fits at {@code spot}, only if its chunk is already loaded. */
    public static boolean standableAt(ServerLevel level, SpacePodEntity pod, Vec3 spot) {
        BlockPos at = BlockPos.m_274446_(spot);
        return level.m_7726_().m_7131_(at.m_123341_() >> 4, at.m_123343_() >> 4) != null
                && standable(level, pod, spot);
    }

    /**
     * One ring around {@code at}, every column read and none loaded.
     *
     * A column in an unloaded chunk is skipped and reported through
     * {@code waiting}. The caller walks outward as the rings complete.
     */
    public static Vec3 searchRing(ServerLevel level, SpacePodEntity pod, BlockPos at, int r,
                                  boolean[] waiting) {
        // waiting[0] is only ever set here, never cleared, so the caller must reset it. An early
        // return leaves the rest of the ring unread. A null result with waiting still false means
        // the whole ring was read and nothing fitted.
        for (int[] d : LandingRule.ring(r)) {
            int x = at.m_123341_() + d[0], z = at.m_123343_() + d[1];

            if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) {
                waiting[0] = true;
                continue;
            }

            int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (top <= level.m_141937_()) {
                continue;
            }
            for (int y = top; y <= top + 2; y++) {
                Vec3 spot = new Vec3(x + 0.5, y, z + 0.5);
                if (standable(level, pod, spot)) {
                    return spot;
                }
            }
        }
        return null;
    }

    /** Whether the pod fits at {@code spot} with its own dimensions. */
    private static boolean standable(ServerLevel level, SpacePodEntity pod, Vec3 spot) {
        return standable(level, pod, pod.m_6972_(pod.m_20089_()), spot);
    }

    /**
     * Whether a box of {@code size} fits at {@code spot} and the ground under it
     * holds it.
     */
    private static boolean standable(ServerLevel level, Entity collider, EntityDimensions size, Vec3 spot) {
        AABB box = seat(size, spot);
        // With a whole-number y such as 64.0 from the ring searches, the ground block is at y 63,
        // the column's top block.
        BlockPos ground = BlockPos.m_274446_(spot).m_7495_();
        BlockState under = level.m_8055_(ground);
        // Both the pod's feet and the top of the raised box must lie inside the level's build
        // bounds.
        boolean inBuild = spot.f_82480_ >= level.m_141937_() && box.f_82292_ <= level.m_151558_();
        return LandingRule.standable(
                !blocked(level, collider, box),
                wet(level, box),
                LandingRule.groundCarries(
                        !under.m_60812_(level, ground).m_83281_(),
                        under.m_204336_(BlockTags.f_13035_) || under.m_204336_(BlockTags.f_13106_)),
                groundBurns(under),
                inBuild);
    }

    /**
     * Whether a space pod would fit at {@code spot}, with no entity to collide
     * against, only if its chunk is already loaded.
     */
    public static boolean standableFor(ServerLevel level, Vec3 spot) {
        BlockPos at = BlockPos.m_274446_(spot);
        // No pod exists yet here, so the collision check runs with a null entity and the space pod
        // type's default size.
        return level.m_7726_().m_7131_(at.m_123341_() >> 4, at.m_123343_() >> 4) != null
                && standable(level, null, MainEntities.SPACE_POD.get().m_20680_(), spot);
    }

    /** {@link #searchRing} with the space pod's default size and no pod to collide against. */
    public static Vec3 searchRingFor(ServerLevel level, BlockPos at, int r, boolean[] waiting) {
        EntityDimensions size = MainEntities.SPACE_POD.get().m_20680_();
        // Same walk as searchRing, but with the type's default size instead of a live pod's.
        for (int[] d : LandingRule.ring(r)) {
            int x = at.m_123341_() + d[0], z = at.m_123343_() + d[1];

            if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) {
                waiting[0] = true;
                continue;
            }

            int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (top <= level.m_141937_()) {
                continue;
            }
            for (int y = top; y <= top + 2; y++) {
                Vec3 spot = new Vec3(x + 0.5, y, z + 0.5);
                if (standable(level, null, size, spot)) {
                    return spot;
                }
            }
        }
        return null;
    }

    /**
     * Height offsets to try around a ring column, closest first.
     */
    static final int[] NEAR_HEIGHTS = {0, 1, -1, 2, -2, 3, -3 };

    /**
     * One ring around {@code point}, trying heights close to the point's own
     * instead of the column top.
     *
     * The point itself goes first.
     */
    public static Vec3 searchRingNear(ServerLevel level, Vec3 point, int r, boolean[] waiting) {
        BlockPos at = BlockPos.m_274446_(point);
        EntityDimensions size = MainEntities.SPACE_POD.get().m_20680_();
        // Each loaded column tries 7 heights around the point's own block y, at most 3 above or
        // below, nearest first. A column on flat ground near that height is preferred over the
        // column top.
        for (int[] d : LandingRule.ring(r)) {
            int x = at.m_123341_() + d[0], z = at.m_123343_() + d[1];

            if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) {
                waiting[0] = true;
                continue;
            }

            for (int dy : NEAR_HEIGHTS) {
                // Only the very first try uses the point unchanged. Every other spot is centred on
                // its block.
                Vec3 spot = r == 0 && dy == 0
                        ? point
                        : new Vec3(x + 0.5, at.m_123342_() + dy, z + 0.5);
                if (standable(level, null, size, spot)) {
                    return spot;
                }
            }
        }
        return null;
    }

    /** The pod's box placed at {@code at}, raised by {@link #HEAD_ROOM} at the top. */
    private static AABB seat(SpacePodEntity pod, Vec3 at) {
        return seat(pod.m_6972_(pod.m_20089_()), at);
    }

    private static AABB seat(EntityDimensions size, Vec3 at) {
        return size.m_20393_(at).m_82363_(0, HEAD_ROOM, 0);
    }

    /** Whether any non-empty collision shape lies in the box. */
    private static boolean blocked(ServerLevel level, Entity pod, AABB box) {
        for (VoxelShape shape : level.m_186434_(pod, box)) {
            if (!shape.m_83281_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any fluid in the box.
     */
    private static boolean wet(ServerLevel level, AABB box) {
        return BlockPos.m_121921_(box.m_82406_(1.0E-3))
                .anyMatch(pos -> !level.m_6425_(pos).m_76178_());
    }

    /**
     * Any lava or fire in the box.
     */
    private static boolean burning(ServerLevel level, AABB box) {
        return BlockPos.m_121921_(box.m_82406_(1.0E-3)).anyMatch(pos -> {
            BlockState state = level.m_8055_(pos);
            return state.m_60819_().m_205070_(FluidTags.f_13132_)
                    || state.m_204336_(BlockTags.f_13076_);
        });
    }

    /**
     * Whether {@code under} burns whatever stands on it.
     */
    private static boolean groundBurns(BlockState under) {
        return under.m_60819_().m_205070_(FluidTags.f_13132_)
                || under.m_60713_(Blocks.f_50450_)
                || under.m_204336_(BlockTags.f_13076_)
                || under.m_204336_(BlockTags.f_13087_);
    }

    private static String name(ServerLevel level, BlockPos pos) {
        return BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(pos).m_60734_()).toString();
    }
}
