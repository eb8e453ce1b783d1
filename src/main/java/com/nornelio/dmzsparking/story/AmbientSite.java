package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.MainTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;

/**
 * Finds a spot for an ambient scene: outside the player's view, at a distance, on natural plains-like ground with
 * free room above it, away from structures and other players.
 *
 * Server-side only.
 */
public final class AmbientSite {

    /**
     * Near enough to be noticed, far enough that the player does not see the scene appear.
     */
    public static final int MIN_DISTANCE = 48;

    /**
     * 48 + 32: spread the search, instead of picking the same nearest free spot every time.
     */
    public static final int MAX_DISTANCE = 80;

    /**
     * At most this many headings around the player.
     */
    static final int CANDIDATES = 24;

    /**
     * With the 110 degree limit in candidateOffsets only 11 headings exist, so two calls of six
     * cover them all.
     */
    static final int CANDIDATES_PER_CALL = 6;

    /**
     * Spots within 70 degrees of the horizontal gaze count as in view.
     */
    static final double CONE_COS = Math.cos(Math.toRadians(70.0));

    /**
     * No scene starts this close to another player.
     */
    static final double OTHER_PLAYER_CLEARANCE = 32.0;

    /**
     * Free room around and above the ground spot.
     */
    static final int FREE_RADIUS = 2;

    /**
     * Also keeps the spot this many blocks plus one below the top build limit, so the room check
     * stays inside the world.
     */
    static final int FREE_HEIGHT = 5;

    private AmbientSite() {
    }

    /**
     * Compared in the horizontal plane only. A look or a spot without a horizontal heading counts as outside the cone.
     */
    public static boolean outsideCone(final Vec3 look, final Vec3 toSpot) {
        // Y is dropped so that looking up or down does not change the result; only the compass
        // heading counts.
        final Vec3 l = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        final Vec3 t = new Vec3(toSpot.f_82479_, 0.0, toSpot.f_82481_);
        // Squared length near zero means straight up or down, or a zero offset; normalizing it
        // would give no usable heading.
        if (l.m_82556_() < 1.0e-6 || t.m_82556_() < 1.0e-6) {
            return true;
        }
        // Both are unit vectors, so the dot product is the cosine of the angle between them. Below
        // cos 70° (about 0.342), the spot is more than 70 degrees off the gaze.
        return l.m_82541_().m_82526_(t.m_82541_()) < CONE_COS;
    }

    /**
     * Headings fan out from straight behind the player, alternating sides in 20 degree steps up to 110 degrees;
     * the distance of each is random between {@link #MIN_DISTANCE} and {@link #MAX_DISTANCE}.
     */
    public static List<Vec3> candidateOffsets(final Vec3 look, final long seed) {
        final List<Vec3> out = new ArrayList<>();
        // Heading opposite the look. It pairs with x = cos(angle), z = sin(angle) below.
        final double base = Math.atan2(-look.f_82481_, -look.f_82479_);
        // The same seed gives the same distances.
        final Random random = new Random(seed);
        for (int i = 0; i < CANDIDATES; i++) {
            // (i + 1) / 2 is integer division, so i = 0, 1, 2, 3, 4 gives 0, -20, +20, -40, +40
            // degrees.
            final double spread = Math.toRadians((i + 1) / 2 * 20.0) * (i % 2 == 0 ? 1 : -1);
            // i = 11 would give 120 degrees, so the fan stops after 11 headings, before CANDIDATES
            // is reached.
            if (Math.abs(spread) > Math.toRadians(110.0)) {
                break;
            }
            final double angle = base + spread;
            // Between 48 inclusive and 80 exclusive.
            final double dist = MIN_DISTANCE + random.nextDouble() * (MAX_DISTANCE - MIN_DISTANCE);
            // Y stays 0. The height comes from the heightmap in test().
            out.add(new Vec3(Math.cos(angle) * dist, 0.0, Math.sin(angle) * dist));
        }
        return out;
    }

    /**
     * Walks the {@link #candidateOffsets(Vec3, long) headings} in groups over successive calls.
     */
    public static final class Search {

        private final List<Vec3> offsets;
        /**
         * Only ever increases, so each heading is tested at most once per Search.
         */
        private int next;

        /**
         * Counted per refused heading, for summary() only.
         */
        int refusedUnloaded;
        int refusedGround;
        int refusedRoom;
        int refusedStructure;
        int refusedPlayer;
        int refusedCone;
        int refusedBiome;

        public Search(final ServerPlayer player) {
            // Headings follow the look at construction. The seed mixes the player's UUID with a
            // level value, so players get different distances.
            this.offsets = candidateOffsets(player.m_20154_(),
                    player.m_20148_().getLeastSignificantBits() ^ player.m_9236_().m_46467_());
        }

        public boolean exhausted() {
            return this.next >= this.offsets.size();
        }

        /**
         * Tests up to {@link #CANDIDATES_PER_CALL} headings. A null: none of them was free, come back later.
         */
        public BlockPos step(final ServerLevel level, final ServerPlayer player) {
            int tried = 0;
            while (!exhausted() && tried < CANDIDATES_PER_CALL) {
                // Advanced before the test, so a found spot is also consumed and never returned
                // twice.
                final Vec3 offset = this.offsets.get(this.next++);
                tried++;
                final BlockPos ground = test(level, player, offset);
                if (ground != null) {
                    return ground;
                }
            }
            // Also null once exhausted; callers tell the two apart with exhausted().
            return null;
        }

        private BlockPos test(final ServerLevel level, final ServerPlayer player, final Vec3 offset) {
            // Uses the current look, so a heading picked behind the player is refused if they have
            // turned since.
            if (!outsideCone(player.m_20154_(), offset)) {
                this.refusedCone++;
                return null;
            }
            // floor, not a cast: -0.5 must land in block -1, not 0.
            final int x = (int) Math.floor(player.m_20185_() + offset.f_82479_);
            final int z = (int) Math.floor(player.m_20189_() + offset.f_82481_);
            // x >> 4 is the chunk coordinate, also for negatives (-1 >> 4 = -1). This is checked
            // before any heightmap or block read.
            if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) {
                this.refusedUnloaded++;
                return null;
            }
            // The heightmap gives the first position above the top blocking block, so the ground
            // block is y - 1.
            final int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Refuses ground at the bottom of the world and ground too close to the top for
            // FREE_HEIGHT blocks of room.
            if (y <= level.m_141937_() + 1 || y >= level.m_151558_() - FREE_HEIGHT - 1) {
                this.refusedGround++;
                return null;
            }

            final BlockPos ground = new BlockPos(x, y - 1, z);
            final BlockState under = level.m_8055_(ground);
            // The ground block must hold no fluid and not be air, and must pass
            // CrashSite.naturalBlock. The block above it must hold no fluid either.
            if (!under.m_60819_().m_76178_() || under.m_60795_() || !CrashSite.naturalBlock(under)
                    || !level.m_8055_(ground.m_7494_()).m_60819_().m_76178_()) {
                this.refusedGround++;
                return null;
            }

            if (!level.m_204166_(ground).m_203656_(MainTags.Biomes.IS_PLAINSLIKE)) {
                this.refusedBiome++;
                return null;
            }

            // 5 x 5 columns, 5 blocks high: 125 positions, each air or replaceable, with no block
            // entity.
            for (int dx = -FREE_RADIUS; dx <= FREE_RADIUS; dx++) {
                for (int dz = -FREE_RADIUS; dz <= FREE_RADIUS; dz++) {
                    for (int dy = 1; dy <= FREE_HEIGHT; dy++) {
                        final BlockPos p = ground.m_7918_(dx, dy, dz);
                        final BlockState s = level.m_8055_(p);
                        if (!s.m_60795_() && !s.m_247087_() || level.m_7702_(p) != null) {
                            this.refusedRoom++;
                            return null;
                        }
                    }
                }
            }

            // The structure check only runs when the chunk is available at that status without
            // loading it. Otherwise this step is skipped.
            if (level.m_6522_(x >> 4, z >> 4, ChunkStatus.f_62316_, false) != null) {
                // Only structures that StructureClearance counts refuse the spot.
                for (final Structure s : level.m_215010_().m_220522_(ground).keySet()) {
                    if (StructureClearance.counts(s.m_226619_())) {
                        this.refusedStructure++;
                        return null;
                    }
                }
            }

            for (final ServerPlayer other : level.m_6907_()) {
                // The UUID compare skips the searching player. The squared distance is compared
                // with 32² = 1024, which avoids a square root.
                if (!other.m_20148_().equals(player.m_20148_())
                        && other.m_20182_().m_82557_(Vec3.m_82512_(ground)) < OTHER_PLAYER_CLEARANCE * OTHER_PLAYER_CLEARANCE) {
                    this.refusedPlayer++;
                    return null;
                }
            }
            return ground;
        }

        /**
         * Counts cover only the headings tested so far; the last number is all headings.
         */
        public String summary() {
            return "refused - in view " + this.refusedCone + ", unloaded " + this.refusedUnloaded
                    + ", ground " + this.refusedGround + ", not plains-like " + this.refusedBiome
                    + ", no room " + this.refusedRoom + ", structure " + this.refusedStructure
                    + ", near a player " + this.refusedPlayer + " of " + this.offsets.size();
        }
    }
}
