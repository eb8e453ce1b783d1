package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.LandingRule;
import com.nornelio.dmzsparking.story.Arrival;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/// Sets a player down on safe ground near Earth's spawn - for the ritual, his pod, his cryo
/// capsule, or the way out.
///
/// The standing rule itself lives in [LandingRule]. This class gathers what is really there:
/// the body's box, the block under the feet, and the blocks around. It holds Earth's chunks
/// with a ticket and teleports only once they are loaded.
///
/// After the teleport it looks again: he must be where he was put, alive, and standing on safe
/// ground. If not, the landing counts as failed and the one who asked for it is told.
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class EarthLanding {

    /// How far from Earth's spawn a place is looked for, and so how many chunks are held.
    static final int REACH = 16;
    /// How many ticks the loading and the proof wait before giving up.
    static final int PATIENCE_TICKS = 400;
    /// How far from the planned point he may land, on every axis, and still count as landed.
    static final double PROOF_REACH = 2.0;
    /// How many looks the proof takes before the landing counts as failed.
    static final int PROOF_MISSES = 20;

    /// Shrinks a box's faces so a face lying exactly on a block boundary does not count as
    /// reaching into the next block.
    private static final double EDGE = 0.001;

    /// What this landing is for. Only one landing runs per player at a time.
    enum Purpose { RITUAL, LEAVE, POD, CAPSULE }

    /// Why a landing failed - for the record, and for the one who asked for it.
    enum Failure { NO_GROUND, NOT_LOADED, REFUSED, NOT_PROVEN }

    private enum Phase { LOADING, PROVING }

    /**
     * Each ticket carries the player's UUID as its key, so `end` releases only his.
     */
    private static final TicketType<String> TICKET =
            TicketType.m_9462_("dmzsparking_landing", String::compareTo);

    /**
     * A Job never changes. Each step puts a new copy into JOBS. While loading, `target` is null
     * and `teleportedAt` is 0.
     */
    private record Job(String who, Purpose purpose, String why, BlockPos centre, List<ChunkPos> chunks,
                       Phase phase, Vec3 target, long teleportedAt, int waited, int misses) {
        /**
         * `waited` counts the ticks waited in the current phase, up to PATIENCE_TICKS.
         */
        Job waiting() { return new Job(who, purpose, why, centre, chunks, phase, target, teleportedAt, waited + 1, misses); }
        Job missed() { return new Job(who, purpose, why, centre, chunks, phase, target, teleportedAt, waited, misses + 1); }
        /**
         * Entering the proof resets both the wait and the miss counts to 0.
         */
        Job proving(Vec3 at, long when) { return new Job(who, purpose, why, centre, chunks, Phase.PROVING, at, when, 0, 0); }
    }

    /// What was seen where a man is put down: the flags the rule judges, and the blocks below,
    /// at the feet, at the head and above, named for the log.
    record Sample(boolean boxFree, boolean fluid, boolean hurt, boolean groundSolid,
                  boolean groundHarms, boolean inBuild, String below, String feet, String head, String above) {
        /**
         * Whether something hurts is judged here, outside the landing rule.
         */
        boolean safe() {
            return LandingRule.standable(boxFree, fluid, groundSolid, groundHarms, inBuild) && !hurt;
        }

        /**
         * Every failing flag is listed, not only the first.
         */
        String verdict() {
            if (safe()) return "safe";
            List<String> why = new ArrayList<>();
            if (!inBuild) why.add("outside the build height");
            if (!boxFree) why.add("body or head in blocks");
            if (fluid) why.add("in liquid");
            if (hurt) why.add("in something that hurts (fire, lava, berry bush, wither rose)");
            if (!groundSolid) why.add("no solid ground");
            if (groundHarms) why.add("the ground hurts (lava, magma, fire, campfire, cactus)");
            return "unsafe: " + String.join(", ", why);
        }

        String blocks() {
            return "below=" + below + " feet=" + feet + " head=" + head + " above=" + above;
        }
    }

    private record Found(Vec3 spot, int ring, int surface, Sample sample) {}

    /**
     * One job per player, keyed by UUID. Ticks and events reach it.
     */
    private static final Map<UUID, Job> JOBS = new ConcurrentHashMap<>();

    private EarthLanding() {}

    /// Whether he may stand here: the landing rule holds and nothing his body is in hurts.
    public static boolean safe(boolean boxFree, boolean fluid, boolean hurt, boolean groundSolid, boolean groundHarms,
                        boolean inBuild) {
        // This must stay the same as `Sample.safe`.
        return LandingRule.standable(boxFree, fluid, groundSolid, groundHarms, inBuild) && !hurt;
    }

    /// Whether he stands in the overworld, alive, within [#PROOF_REACH] of the target on every
    /// axis, on safe ground.
    static boolean proven(boolean overworld, boolean alive, double dx, double dy, double dz, boolean safe) {
        // The bounds are inclusive: 2.0 off passes and 2.01 does not. A fall counts the same as a
        // rise.
        return overworld && alive
                && Math.abs(dx) <= PROOF_REACH && Math.abs(dy) <= PROOF_REACH && Math.abs(dz) <= PROOF_REACH
                && safe;
    }

    /// Start a landing, and say whether it will be carried out.
    ///
    /// A landing of the same purpose already under way counts as begun. A different one blocks
    /// this one, unless this is a leave and the other is still loading: then the leave replaces it.
    static boolean begin(ServerPlayer player, Purpose purpose, String why) {
        // Without a server nothing is held and the landing is not begun.
        MinecraftServer server = player.m_20194_();
        if (server == null) return false;
        UUID id = player.m_20148_();

        Job running = JOBS.get(id);
        if (running != null) {
            // The same purpose again restarts nothing. The first job keeps its chunks and its
            // reason, and this call's `why` is dropped.
            if (running.purpose() == purpose) return true;
            // Only a leave may replace a landing, and only one that is still loading.
            if (purpose != Purpose.LEAVE || running.phase() != Phase.LOADING) {
                DMZSparking.LOGGER.info("[Landing] {}: {} ({}) not begun - the {} landing is under way.",
                        name(player), purpose, why, running.purpose());
                return false;
            }
            // The old job's tickets are released before the same disc around spawn is held again
            // for the leave.
            end(server, id, "the way out replaces it (" + why + ")");
        }

        ServerLevel earth = server.m_129783_();
        BlockPos centre = earth.m_220360_();
        // For REACH 16 `probe` expects this to be 9 chunks, 3 x 3 around the spawn's chunk.
        List<ChunkPos> chunks = Arrival.discChunks(List.of(centre), REACH);
        for (ChunkPos chunk : chunks) {
            earth.m_7726_().m_8387_(TICKET, chunk, 0, id.toString());
        }
        JOBS.put(id, new Job(name(player), purpose, why, centre, chunks, Phase.LOADING, null, 0, 0, 0));
        DMZSparking.LOGGER.info("[Landing] {} ({}: {}): safe ground is looked for within {} columns of Earth's spawn {} - {} chunk(s) held.",
                name(player), purpose, why, REACH, centre.m_123344_(), chunks.size());
        // The first step runs at once, so when the chunks are already loaded the teleport, or a
        // failure, can happen inside this call. True is returned even if that step has already
        // ended the job.
        step(server, id);
        return true;
    }

    /// He was already teleported to `target` at `teleportedAt`; only the proof is left to run.
    static void proveAfterLogin(ServerPlayer player, Vec3 target, long teleportedAt, String why) {
        proveAfterLogin(player, Purpose.RITUAL, target, teleportedAt, why);
    }

    /// See `proveAfterLogin` - for a given purpose. A leave is never proven this way, and a job
    /// already running for him is not replaced.
    static void proveAfterLogin(ServerPlayer player, Purpose purpose, Vec3 target, long teleportedAt, String why) {
        // A job made here holds no chunks, so `end` has nothing to release for it.
        if (JOBS.containsKey(player.m_20148_()) || purpose == Purpose.LEAVE) return;
        JOBS.put(player.m_20148_(), new Job(name(player), purpose, why, BlockPos.m_274446_(target),
                List.of(), Phase.PROVING, target, teleportedAt, 0, 0));
    }

    /// Whether a landing is under way for him.
    static boolean runs(ServerPlayer player) {
        return JOBS.containsKey(player.m_20148_());
    }

    /// Stop his landing.
    static void cancel(ServerPlayer player, String why) {
        end(player.m_20194_(), player.m_20148_(), why);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || JOBS.isEmpty()) return;
        // The keys are copied because `step` removes and replaces entries while the loop runs.
        for (UUID id : new ArrayList<>(JOBS.keySet())) {
            step(event.getServer(), id);
        }
    }

    private static void step(MinecraftServer server, UUID id) {
        Job job = JOBS.get(id);
        if (job == null) return;
        // When no player is found for the id, the job ends and its chunks are released.
        ServerPlayer player = server.m_6846_().m_11259_(id);
        if (player == null) {
            end(server, id, "logged out");
            return;
        }
        if (job.phase() == Phase.LOADING) load(server, player, job);
        else prove(server, player, job);
    }

    private static void load(MinecraftServer server, ServerPlayer player, Job job) {
        ServerLevel earth = server.m_129783_();
        UUID id = player.m_20148_();
        Set<Long> loaded = loaded(earth, job.chunks());
        // Every held chunk must be loaded, not just some. After PATIENCE_TICKS (400) waits the
        // landing fails.
        if (loaded.size() < job.chunks().size()) {
            if (job.waited() < PATIENCE_TICKS) {
                JOBS.put(id, job.waiting());
                return;
            }
            // The job is ended before the requester is told, so a landing begun from that callback
            // is not blocked by this one.
            end(server, id, "Earth's ground did not load");
            failed(player, job, Failure.NOT_LOADED,
                    loaded.size() + " of " + job.chunks().size() + " chunks after " + PATIENCE_TICKS + " ticks");
            return;
        }

        // Here every held chunk is loaded, so the search may use all of them.
        Found found = search(earth, player, job.centre(), loaded, REACH);
        DMZSparking.LOGGER.info(
                "[Landing] {} ({}): Earth's spawn {}, {} chunk(s) loaded after {} tick(s) | spawn column: {} | {}",
                job.who(), job.purpose(), job.centre().m_123344_(), loaded.size(), job.waited(),
                describeSpawn(earth, player, job.centre(), loaded),
                found == null ? "no safe place within " + REACH + " columns"
                        : String.format(Locale.ROOT,
                        "chosen %.1f %.1f %.1f (ring %d, %+d %+d, surface y %d): %s | target Y %.2f | onGround=%s | rule -> %s",
                        found.spot().f_82479_, found.spot().f_82480_, found.spot().f_82481_,
                        found.ring(), Mth.m_14107_(found.spot().f_82479_) - job.centre().m_123341_(),
                        Mth.m_14107_(found.spot().f_82481_) - job.centre().m_123343_(), found.surface(),
                        found.sample().blocks(), found.spot().f_82480_, player.m_20096_(),
                        found.sample().verdict()));
        if (found == null) {
            end(server, id, "no safe ground");
            failed(player, job, Failure.NO_GROUND, "no safe place within " + REACH + " columns of " + job.centre().m_123344_());
            return;
        }

        // The loading took ticks; ask again whether the landing is still wanted.
        boolean stillWanted = switch (job.purpose()) {
            case RITUAL -> NamekPrologue.mayLand(player);
            case POD -> SaiyanPrologue.mayLand(player);
            case CAPSULE -> FrostPrologue.mayLand(player);
            case LEAVE -> OriginBuilder.worldOf(player.m_9236_().m_46472_()) != null
                    || DmzArrival.leaving(player);
        };
        // When no longer wanted, the job ends without `failed`, so the requester is not told.
        if (!stillWanted) {
            end(server, id, "no longer wanted when the ground stood - he left the island or the step moved on meanwhile");
            return;
        }

        Vec3 at = found.spot();
        long now = earth.m_46467_();
        ResourceKey<Level> from = player.m_9236_().m_46472_();
        // Only a leave keeps his pitch; every other landing levels his view.
        float pitch = job.purpose() == Purpose.LEAVE ? player.m_146909_() : 0f;
        // The capsule is left before the teleport and is not undone if the teleport is refused.
        if (job.purpose() == Purpose.CAPSULE) FrostPrologue.leaveCapsule(player);
        IslandGuard.ours(player, Level.f_46428_,
                () -> player.m_8999_(earth, at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), pitch));
        // A refusal is recognised only by the dimension he is in afterwards.
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            end(server, id, "the teleport was refused");
            failed(player, job, Failure.REFUSED,
                    "still in " + player.m_9236_().m_46472_().m_135782_() + " - another mod refused the travel");
            return;
        }
        // Clear the fall and the motion he brought with him.
        player.f_19789_ = 0f;
        player.m_20256_(Vec3.f_82478_);
        // A leave is done once he is set down; it is not proven.
        if (job.purpose() == Purpose.LEAVE) {
            end(server, id, "set down");
            OriginPassage.left(player, from, job.why());
            DmzArrival.onEarth(player);
            return;
        }
        // The landing is marked with the planned spot and the teleport tick before it is proven.
        if (job.purpose() == Purpose.POD) SaiyanPrologue.markLanding(player, at, now);
        else if (job.purpose() == Purpose.CAPSULE) FrostPrologue.markLanding(player, at, now);
        else NamekPrologue.markLanding(player, at, now);
        // Keep the job to prove the landing on the next ticks.
        JOBS.put(id, job.proving(at, now));
    }

    /// After the teleport, check where he is and how he stands: safely, where he was put, or not.
    private static void prove(MinecraftServer server, ServerPlayer player, Job job) {
        UUID id = player.m_20148_();
        long now = server.m_129783_().m_46467_();
        // The first look waits until the game time has passed the teleport tick. This wait shares
        // the `waited` budget with the chunk wait below; `proving` reset it to 0.
        if (now <= job.teleportedAt() && job.waited() < PATIENCE_TICKS) {
            JOBS.put(id, job.waiting());
            return;
        }

        ServerLevel level = player.m_284548_();
        boolean overworld = level.m_46472_().equals(Level.f_46428_);
        AABB box = player.m_20191_();
        Vec3 at = player.m_20182_();
        // The chunks under him must be loaded before anything is judged; they are waited for.
        Set<Long> under = overworld ? loadedUnder(level, box) : Set.of();
        if (overworld && under == null) {
            if (job.waited() < PATIENCE_TICKS) {
                JOBS.put(id, job.waiting());
                return;
            }
            end(server, id, "the ground under him did not load");
            proofFailed(player, job, "the ground under him did not load within " + PATIENCE_TICKS + " ticks");
            return;
        }
        // The ground is taken 0.01 below the feet, so a player standing exactly on a block top is
        // judged by that block: feet at y 64.0 give 63.99, which floors to ground y 63.
        Sample sample = overworld ? sample(level, under, box, BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.01, at.f_82481_)) : null;
        // The sample is non-null only in the overworld, so passing true for the overworld holds
        // here.
        boolean ok = sample != null && proven(true, player.m_6084_(),
                at.f_82479_ - job.target().f_82479_, at.f_82480_ - job.target().f_82480_,
                at.f_82481_ - job.target().f_82481_, sample.safe());

        String line = String.format(Locale.ROOT,
                "proof on tick %+d in %s at %.2f %.2f %.2f (target %.2f %.2f %.2f, off %+.2f %+.2f %+.2f) | %s | onGround=%s alive=%s | rule -> %s",
                now - job.teleportedAt(), level.m_46472_().m_135782_(), at.f_82479_, at.f_82480_, at.f_82481_,
                job.target().f_82479_, job.target().f_82480_, job.target().f_82481_,
                at.f_82479_ - job.target().f_82479_, at.f_82480_ - job.target().f_82480_,
                at.f_82481_ - job.target().f_82481_,
                sample == null ? "not in the overworld" : sample.blocks(),
                player.m_20096_(), player.m_6084_(),
                sample == null ? "not proven" : sample.verdict() + (ok ? ", proven" : ", not proven"));

        if (ok) {
            DMZSparking.LOGGER.info("[Landing] {}: {}", job.who(), line);
            end(server, id, "proven");
            if (job.purpose() == Purpose.POD) SaiyanPrologue.landed(player, at, job.teleportedAt(), job.why());
            else if (job.purpose() == Purpose.CAPSULE) FrostPrologue.landed(player, at, job.teleportedAt(), job.why());
            else NamekPrologue.landed(player, at, job.teleportedAt(), job.why());
            return;
        }

        // Not proven yet: while in the overworld, look again on the next ticks.
        if (overworld && job.misses() + 1 < PROOF_MISSES) {
            if (job.misses() == 0) {
                DMZSparking.LOGGER.info("[Landing] {}: {} - looked at again for up to {} ticks.",
                        job.who(), line, PROOF_MISSES - 1);
            }
            JOBS.put(id, job.missed());
            return;
        }
        DMZSparking.LOGGER.warn("[Landing] {}: {} - the landing failed after {} look(s).",
                job.who(), line, job.misses() + 1);
        end(server, id, "not proven");
        proofFailed(player, job, line);
    }

    private static void failed(ServerPlayer player, Job job, Failure why, String detail) {
        switch (job.purpose()) {
            case RITUAL -> NamekPrologue.landingFailed(player, why, detail);
            case POD -> SaiyanPrologue.landingFailed(player, why, detail);
            case CAPSULE -> FrostPrologue.landingFailed(player, why, detail);
            case LEAVE -> OriginPassage.leaveFailed(player, why, detail, job.why());
        }
    }

    /// Tells the prologue that asked for the landing that the proof failed.
    private static void proofFailed(ServerPlayer player, Job job, String detail) {
        if (job.purpose() == Purpose.POD) SaiyanPrologue.landingFailed(player, Failure.NOT_PROVEN, detail);
        else if (job.purpose() == Purpose.CAPSULE) FrostPrologue.landingFailed(player, Failure.NOT_PROVEN, detail);
        else NamekPrologue.landingFailed(player, Failure.NOT_PROVEN, detail);
    }

    private static void end(MinecraftServer server, UUID id, String why) {
        Job job = JOBS.remove(id);
        if (job == null) return;
        if (server != null) {
            ServerLevel earth = server.m_129783_();
            for (ChunkPos chunk : job.chunks()) {
                earth.m_7726_().m_8438_(TICKET, chunk, 0, id.toString());
            }
        }
        DMZSparking.LOGGER.info("[Landing] {}: the {} landing ends - {}.", job.who(), job.purpose(), why);
    }

    static Set<Long> loaded(ServerLevel level, List<ChunkPos> chunks) {
        Set<Long> out = new HashSet<>();
        for (ChunkPos chunk : chunks) {
            if (level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null) {
                out.add(chunk.m_45588_());
            }
        }
        return out;
    }

    /// The keys of the chunks under a box, or `null` if any of them is not loaded.
    private static Set<Long> loadedUnder(ServerLevel level, AABB box) {
        Set<Long> out = new HashSet<>();
        // `>> 4` floors toward negative infinity, so x -1 lies in chunk -1. A box from x 15.7 to
        // 16.0 stays in chunk 0, because 16.0 - EDGE floors to 15.
        for (int cx = Mth.m_14107_(box.f_82288_ + EDGE) >> 4; cx <= Mth.m_14107_(box.f_82291_ - EDGE) >> 4; cx++) {
            for (int cz = Mth.m_14107_(box.f_82290_ + EDGE) >> 4; cz <= Mth.m_14107_(box.f_82293_ - EDGE) >> 4; cz++) {
                if (level.m_7726_().m_7131_(cx, cz) == null) return null;
                out.add(ChunkPos.m_45589_(cx, cz));
            }
        }
        return out;
    }

    /// Rings outward from `centre`; in each loaded column the surface and up to two blocks above
    /// it are tried.
    private static Found search(ServerLevel level, ServerPlayer player, BlockPos centre, Set<Long> loaded, int reach) {
        // Rings run outward from 0, and the first safe spot wins, so a nearer ring always beats a
        // farther one. Within a ring, the order of `LandingRule.ring` decides.
        for (int r = 0; r <= reach; r++) {
            for (int[] d : LandingRule.ring(r)) {
                int x = centre.m_123341_() + d[0];
                int z = centre.m_123343_() + d[1];
                // Columns outside the loaded chunks are skipped, never judged.
                if (!loaded.contains(ChunkPos.m_45589_(x >> 4, z >> 4))) continue;
                int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // A surface at or below the world's bottom means the column has no ground.
                if (top <= level.m_141937_()) continue;
                // The feet are set at `top` and up to two blocks higher, with the ground one block
                // below. For a surface of 70, the feet are tried at 70, 71 and 72 on ground at 69,
                // 70 and 71.
                for (int y = top; y <= top + 2; y++) {
                    Vec3 spot = new Vec3(x + 0.5, y, z + 0.5);
                    Sample sample = sample(level, loaded, standing(player, spot), new BlockPos(x, y - 1, z));
                    if (sample != null && sample.safe()) {
                        return new Found(spot, r, top, sample);
                    }
                }
            }
        }
        return null;
    }

    /// Describes the spawn column's surface as a place to stand.
    private static String describeSpawn(ServerLevel level, ServerPlayer player, BlockPos centre, Set<Long> loaded) {
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, centre.m_123341_(), centre.m_123343_());
        if (top <= level.m_141937_()) {
            return "surface y " + top + ", no ground";
        }
        Sample sample = sample(level, loaded,
                standing(player, new Vec3(centre.m_123341_() + 0.5, top, centre.m_123343_() + 0.5)),
                new BlockPos(centre.m_123341_(), top - 1, centre.m_123343_()));
        return sample == null ? "surface y " + top + ", outside the held chunks"
                : "surface y " + top + ", " + sample.blocks() + " -> " + sample.verdict();
    }

    /// The heights round the centre's own that `searchNear` tries, nearest first.
    static final int[] NEAR_HEIGHTS = {0, 1, -1, 2, -2, 3, -3};

    /// A place found to stand, or `null`, with a line describing the search.
    public record Spot(Vec3 at, String line) {}

    /// Loads the chunks round `centre` and searches them for a place to stand.
    public static Spot nearestNow(ServerLevel level, ServerPlayer player, BlockPos centre, int reach, boolean surface) {
        List<ChunkPos> chunks = Arrival.discChunks(List.of(centre), reach);
        for (ChunkPos chunk : chunks) {
            level.m_6325_(chunk.f_45578_, chunk.f_45579_);
        }
        return nearestIn(level, player, centre, reach, surface, loaded(level, chunks));
    }

    /// Searches round `centre` within the given loaded chunks - at the surface, or near the
    /// centre's own height.
    public static Spot nearestIn(ServerLevel level, ServerPlayer player, BlockPos centre, int reach,
                                 boolean surface, Set<Long> loaded) {
        // The disc is computed again here only to give the chunk count for the log line. The
        // search uses `loaded`.
        List<ChunkPos> chunks = Arrival.discChunks(List.of(centre), reach);
        Found found = surface
                ? search(level, player, centre, loaded, reach)
                : searchNear(level, player, centre, loaded, reach);
        String head = String.format(Locale.ROOT, "%s: marker %s in %s, %d of %d chunk(s) | marker column: %s",
                name(player), centre.m_123344_(), level.m_46472_().m_135782_(), loaded.size(), chunks.size(),
                surface ? describeSpawn(level, player, centre, loaded)
                        : describePoint(level, player, centre, loaded));
        if (found == null) {
            return new Spot(null, head + " | no safe place within " + reach + " columns | onGround="
                    + player.m_20096_() + " | rule -> none holds");
        }
        return new Spot(found.spot(), head + String.format(Locale.ROOT,
                " | chosen %.1f %.1f %.1f (ring %d, %+d %+d, column y %d): %s | target Y %.2f | onGround=%s | rule -> %s",
                found.spot().f_82479_, found.spot().f_82480_, found.spot().f_82481_,
                found.ring(), Mth.m_14107_(found.spot().f_82479_) - centre.m_123341_(),
                Mth.m_14107_(found.spot().f_82481_) - centre.m_123343_(), found.surface(),
                found.sample().blocks(), found.spot().f_82480_, player.m_20096_(), found.sample().verdict()));
    }

    /// Like `search`, but tries heights near the centre's own instead of each column's surface.
    private static Found searchNear(ServerLevel level, ServerPlayer player, BlockPos centre, Set<Long> loaded, int reach) {
        for (int r = 0; r <= reach; r++) {
            for (int[] d : LandingRule.ring(r)) {
                int x = centre.m_123341_() + d[0];
                int z = centre.m_123343_() + d[1];
                if (!loaded.contains(ChunkPos.m_45589_(x >> 4, z >> 4))) continue;
                for (int dy : NEAR_HEIGHTS) {
                    int y = centre.m_123342_() + dy;
                    Vec3 spot = new Vec3(x + 0.5, y, z + 0.5);
                    Sample sample = sample(level, loaded, standing(player, spot), new BlockPos(x, y - 1, z));
                    if (sample != null && sample.safe()) {
                        // The centre's own height goes in the `surface` field, logged as the
                        // column y.
                        return new Found(spot, r, centre.m_123342_(), sample);
                    }
                }
            }
        }
        return null;
    }

    /// Describes the block at `centre` as a place to stand.
    private static String describePoint(ServerLevel level, ServerPlayer player, BlockPos centre, Set<Long> loaded) {
        Sample sample = sample(level, loaded, standing(player, Vec3.m_82539_(centre)), centre.m_7495_());
        return sample == null ? "outside the loaded chunks" : sample.blocks() + " -> " + sample.verdict();
    }

    /// Checks that every column searched within `reach` of a centre lies in the chunks loaded
    /// round it.
    public static String probeNear(int reach) {
        List<String> wrong = new ArrayList<>();
        for (int[] c : new int[][]{{8, 8}, {0, 8}, {15, 8}, {8, 0}, {8, 15}, {0, 0}, {15, 15}, {-1, -1}, {-16, 31}}) {
            BlockPos centre = new BlockPos(c[0], 64, c[1]);
            Set<Long> keys = new HashSet<>();
            for (ChunkPos chunk : Arrival.discChunks(List.of(centre), reach)) keys.add(chunk.m_45588_());
            rings:
            for (int r = 0; r <= reach; r++) {
                for (int[] d : LandingRule.ring(r)) {
                    if (!keys.contains(ChunkPos.m_45589_(
                            (centre.m_123341_() + d[0]) >> 4, (centre.m_123343_() + d[1]) >> 4))) {
                        wrong.add("a column searched round " + centre.m_123344_() + " within " + reach
                                + " lies outside the loaded chunks");
                        break rings;
                    }
                }
            }
        }
        return String.join("; ", wrong);
    }

    /**
     * Each dimension is the larger of the standing value and the player's own, so the box is never
     * smaller than the standing one.
     */
    private static AABB standing(ServerPlayer player, Vec3 spot) {
        EntityDimensions stand = player.m_6972_(Pose.STANDING);
        return EntityDimensions.m_20395_(
                Math.max(stand.f_20377_, player.m_20205_()),
                Math.max(stand.f_20378_, player.m_20206_())).m_20393_(spot);
    }

    /// What the rule needs to know about a body's box standing on `ground`, or `null` while any
    /// of it lies in a chunk that is not loaded.
    static Sample sample(ServerLevel level, Set<Long> loaded, AABB box, BlockPos ground) {
        // Each face is pulled in by EDGE before flooring. A box from y 64.0 to 65.8 covers blocks
        // 64 and 65, and a top exactly at 66.0 floors to 65, not 66.
        int minX = Mth.m_14107_(box.f_82288_ + EDGE), maxX = Mth.m_14107_(box.f_82291_ - EDGE);
        int minY = Mth.m_14107_(box.f_82289_ + EDGE), maxY = Mth.m_14107_(box.f_82292_ - EDGE);
        int minZ = Mth.m_14107_(box.f_82290_ + EDGE), maxZ = Mth.m_14107_(box.f_82293_ - EDGE);
        // The ground's chunk is checked first. A box lying partly in an unknown chunk also gives
        // null.
        if (!loaded.contains(ChunkPos.m_45589_(ground.m_123341_() >> 4, ground.m_123343_() >> 4))) {
            return null; // unknown is not safe
        }
        boolean blocked = false;
        boolean fluid = false;
        boolean hurt = false;
        // A block is in the way when its collision shape overlaps the body.
        VoxelShape body = Shapes.m_83064_(box);
        for (BlockPos pos : BlockPos.m_121976_(minX, minY, minZ, maxX, maxY, maxZ)) {
            if (!loaded.contains(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4))) {
                return null;
            }
            BlockState state = level.m_8055_(pos);
            VoxelShape shape = state.m_60812_(level, pos);
            if (!shape.m_83281_() && Shapes.m_83157_(shape.m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), body, BooleanOp.f_82689_)) {
                blocked = true;
            }
            if (!state.m_60819_().m_76178_()) fluid = true;
            if (harms(state)) hurt = true;
        }
        BlockState under = level.m_8055_(ground);
        boolean solid = !under.m_60812_(level, ground).m_83281_();
        // The whole body must lie within the world's build height.
        boolean inBuild = box.f_82289_ >= level.m_141937_() && box.f_82292_ <= level.m_151558_();
        BlockPos feet = ground.m_7494_();
        return new Sample(!blocked, fluid, hurt, solid, harms(under), inBuild,
                block(level, ground), block(level, feet), block(level, feet.m_7494_()), block(level, feet.m_6630_(2)));
    }

    /// Whether a block hurts to stand in or on.
    static boolean harms(BlockState state) {
        return state.m_60819_().m_205070_(FluidTags.f_13132_)  // lava
                || state.m_60713_(Blocks.f_50450_)          // magma
                || state.m_204336_(BlockTags.f_13076_)      // fire
                || state.m_204336_(BlockTags.f_13087_)      // campfires
                || state.m_60713_(Blocks.f_50128_)          // cactus
                || state.m_60713_(Blocks.f_50685_)          // sweet berry bush
                || state.m_60713_(Blocks.f_50070_);         // wither rose
    }

    /// Checks `harms` against blocks that hurt and blocks that do not.
    public static String probeHarms() {
        List<String> wrong = new ArrayList<>();
        for (Block b : List.of(Blocks.f_49991_, Blocks.f_50450_, Blocks.f_50083_, Blocks.f_50084_,
                Blocks.f_50683_, Blocks.f_50128_, Blocks.f_50685_, Blocks.f_50070_)) {
            if (!harms(b.m_49966_()))
                wrong.add(ForgeRegistries.BLOCKS.getKey(b) + " does not count as hurting");
        }
        for (Block b : List.of(Blocks.f_50069_, Blocks.f_50440_, Blocks.f_49992_,
                Blocks.f_49990_, Blocks.f_50112_)) {
            if (harms(b.m_49966_()))
                wrong.add(ForgeRegistries.BLOCKS.getKey(b) + " counts as hurting");
        }
        return String.join("; ", wrong);
    }

    private static String block(ServerLevel level, BlockPos pos) {
        return String.valueOf(ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_()));
    }

    /// A player who logs out loses his landing.
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // `step` would also end it on the next tick, but this releases the tickets at once.
        end(event.getEntity().m_20194_(), event.getEntity().m_20148_(), "logged out");
    }

    /// No landing outlives the server.
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Cleared without `end`, so nothing is logged and no requester is told.
        JOBS.clear();
    }

    /// Checks the rule, the proof and the searched columns; returns what is wrong, or an empty
    /// string.
    public static String probe() {
        List<String> wrong = new ArrayList<>();
        expect(wrong, "dry stone, head free", safe(true, false, false, true, false, true), true);
        expect(wrong, "standing in water", safe(true, true, false, true, false, true), false);
        expect(wrong, "on the water's surface - water holds nobody", safe(true, false, false, false, false, true), false);
        expect(wrong, "in lava", safe(true, true, true, false, true, true), false);
        expect(wrong, "on lava", safe(true, false, false, false, true, true), false);
        expect(wrong, "on magma", safe(true, false, false, true, true, true), false);
        expect(wrong, "in fire on netherrack", safe(true, false, true, true, false, true), false);
        expect(wrong, "a block at the head - no head room", safe(false, false, false, true, false, true), false);
        expect(wrong, "on air", safe(true, false, false, false, false, true), false);
        expect(wrong, "over the build height", safe(true, false, false, true, false, false), false);
        // The proof against the target.
        expect(wrong, "on the spot, on stone", proven(true, true, 0.0, 0.0, 0.0, true), true);
        // PROOF_REACH is inclusive, so 2.0 on every axis still counts as landed.
        expect(wrong, "two blocks off on every axis", proven(true, true, 2.0, -2.0, 2.0, true), true);
        expect(wrong, "three blocks off", proven(true, true, 3.0, 0.0, 0.0, true), false);
        expect(wrong, "fallen three blocks", proven(true, true, 0.0, -3.0, 0.0, true), false);
        expect(wrong, "not in the overworld", proven(false, true, 0.0, 0.0, 0.0, true), false);
        expect(wrong, "on the spot, in water", proven(true, true, 0.0, 0.0, 0.0, false), false);
        expect(wrong, "on the spot, dead", proven(true, false, 0.0, 0.0, 0.0, true), false);
        // The held chunks form a 3 x 3 square, and every searched column lies inside them.
        for (int[] c : new int[][]{{8, 8}, {0, 8}, {15, 8}, {8, 0}, {8, 15}, {0, 0}, {15, 15}, {-1, -1}, {-16, 31}}) {
            BlockPos centre = new BlockPos(c[0], 64, c[1]);
            List<ChunkPos> chunks = Arrival.discChunks(List.of(centre), REACH);
            Set<Long> keys = new HashSet<>();
            for (ChunkPos chunk : chunks) keys.add(chunk.m_45588_());
            // The search reach must fit in the 3 x 3 chunks wherever the centre lies in its chunk.
            if (chunks.size() != 9) {
                wrong.add("the ground round " + centre.m_123344_() + " is " + chunks.size() + " chunks, not 3 x 3");
            }
            boolean outside = false;
            for (int r = 0; r <= REACH && !outside; r++) {
                for (int[] d : LandingRule.ring(r)) {
                    if (!keys.contains(ChunkPos.m_45589_((centre.m_123341_() + d[0]) >> 4,
                            (centre.m_123343_() + d[1]) >> 4))) {
                        outside = true;
                        break;
                    }
                }
            }
            if (outside) wrong.add("a column searched round " + centre.m_123344_() + " lies outside the held chunks");
        }
        return String.join("; ", wrong);
    }

    /**
     * Each mismatch is added as one line naming the case, what was got, and what was expected.
     */
    private static void expect(List<String> wrong, String what, boolean got, boolean expected) {
        if (got != expected) wrong.add(what + ": " + got + " instead of " + expected);
    }

    private static String name(ServerPlayer player) {
        return player.m_36316_().getName();
    }
}
