package com.nornelio.dmzsparking.sparring;

import com.nornelio.dmzsparking.DMZSparking;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The private room a spar is fought in, built from stock blocks in open air.
 *
 * Placement starts from {@link #findCentre}, which only returns a spot where the whole room fits in air.
 */
public final class SparringArena {

    /** Half the pad width, each way. */
    private static final int RADIUS = 18;

    /** Highest layer of the room above the floor. */
    private static final int WALL = 5;

    /** How high above the player we try to float the platform. */
    private static final int ABOVE = 90;

    /** Candidate pads, tried near-first. */
    private static final int[][] OFFSETS = {
            {0, 0}, {48, 0}, {-48, 0}, {0, 48}, {0, -48}, {48, 48}, {-48, 48}, {48, -48}, {-48, -48}
    };

    private SparringArena() {}

    /**
     * Find open air for the pad, high above the player, stepping down and sideways until the room fits.
     * Returns null when no candidate is clear.
     */
    public static BlockPos findCentre(ServerLevel level, ServerPlayer player) {
        // top always lands between m_151558_() - 40 and m_151558_() - 10. ABOVE only matters once
        // the player stands above m_151558_() - 130. Example: if m_151558_() gives 320 and the
        // player is at y 64.2, ceil plus 90 is 155. That is raised to 280, which is under 310, so
        // top is 280.
        int top = Math.min(level.m_151558_() - 10, Math.max((int) Math.ceil(player.m_20186_()) + ABOVE, level.m_151558_() - 40));
        // This usually leaves four heights: top, top - 24, top - 48 and top - 72. A higher
        // m_141937_() + 80 cuts that down. If floor ends up above top, no height is tried and the
        // result is null.
        int floor = Math.max(level.m_141937_() + 80, top - 72);

        for (int y = top; y >= floor; y -= 24) {
            // Pads are 48 apart and a room is 37 wide, so neighbouring candidates never share
            // blocks. That gives at most 9 candidates per height and 36 in all.
            for (int[] offset : OFFSETS) {
                BlockPos candidate = new BlockPos(player.m_146903_() + offset[0], y, player.m_146907_() + offset[1]);
                if (isClear(level, candidate)) return candidate;
            }
        }
        return null;
    }

    /**
     * Is the room's volume all air? Sample it coarsely first, so most failing spots are rejected cheaply,
     * then check every block.
     */
    private static boolean isClear(ServerLevel level, BlockPos centre) {
        // Step 6 from -18 reaches both side walls, and y step 2 from -3 reaches both -3 and WALL.
        // That is 7 × 7 × 5 = 245 samples before the full pass of 37 × 37 × 9 = 12,321.
        for (int x = -RADIUS; x <= RADIUS; x += 6) {
            for (int z = -RADIUS; z <= RADIUS; z += 6) {
                for (int y = -3; y <= WALL; y += 2) {
                    if (!level.m_8055_(centre.m_7918_(x, y, z)).m_60795_()) return false;
                }
            }
        }
        // The full pass is still needed, because a single block lying between samples would slip
        // through the coarse pass.
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                for (int y = -3; y <= WALL; y++) {
                    if (!level.m_8055_(centre.m_7918_(x, y, z)).m_60795_()) return false;
                }
            }
        }
        return true;
    }

    /** Lay the room down, overwriting whatever is there. */
    public static void build(ServerLevel level, BlockPos centre) {
        // Only positions that ourBlockAt fills are overwritten. The interior above the deck is
        // left as it is, which is why findCentre insists the whole volume is air.
        place(level, centre, true);
        DMZSparking.LOGGER.info("[Sparring] arena built at {}", centre);
    }

    /** Put back whatever of our own room is missing, filling only air. */
    public static void repair(ServerLevel level, BlockPos centre) {
        // A block placed where our wall or deck belongs stays; only air is refilled.
        place(level, centre, false);
    }

    private static void place(ServerLevel level, BlockPos centre, boolean force) {
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                for (int y = -3; y <= WALL; y++) {
                    BlockState ours = ourBlockAt(x, y, z);
                    if (ours != null) set(level, centre.m_7918_(x, y, z), ours, force);
                }
            }
        }
    }

    private static void set(ServerLevel level, BlockPos at, BlockState state, boolean force) {
        // Flag 2 sends the change to clients without neighbour updates.
        if (force || level.m_8055_(at).m_60795_()) level.m_7731_(at, state, 2);
    }

    /** The deck: one block for the outer two rings, another for the rest. */
    private static BlockState surface(int x, int z) {
        // The ring is the larger of the two offsets. (17, 3) is ring 17 and gets the edge block;
        // (16, 16) is ring 16 and does not.
        int edge = Math.max(Math.abs(x), Math.abs(z));
        return edge >= RADIUS - 1 ? Blocks.f_50387_.m_49966_() : Blocks.f_50470_.m_49966_();
    }

    /** Take down exactly our room, and nothing of anyone else's. */
    public static void remove(ServerLevel level, BlockPos centre) {
        int foreign = 0;
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                for (int y = -3; y <= WALL; y++) {
                    BlockPos at = centre.m_7918_(x, y, z);
                    BlockState there = level.m_8055_(at);
                    if (there.m_60795_()) continue;

                    // We only take out what we put there, and only if it is still the same block.
                    BlockState ours = ourBlockAt(x, y, z);
                    // This matches by block only, not by full state. Anything where ourBlockAt
                    // gives null, such as the interior above the deck, counts as foreign and
                    // stays.
                    if (ours != null && there.m_60713_(ours.m_60734_())) {
                        level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
                    } else {
                        foreign++;
                    }
                }
            }
        }
        if (foreign > 0) {
            DMZSparking.LOGGER.info("[Sparring] arena removed at {} - {} blocks were not ours and stay where they are.", centre, foreign);
        } else {
            DMZSparking.LOGGER.info("[Sparring] arena removed at {}", centre);
        }
    }

    /**
     * The blocks that make up our room, and where. Computed rather than stored, so removal and repair
     * always agree with the layout.
     */
    private static BlockState ourBlockAt(int x, int y, int z) {
        // Layers -3 to -1 are the base, 0 is the deck, and 1 to WALL are the wall ring. This
        // layout must stay inside the y range -3..WALL that every loop uses.
        if (y <= -1) return Blocks.f_50752_.m_49966_();
        if (y == 0) return surface(x, z);

        // Above the deck only the outer ring is wall.
        if (Math.abs(x) == RADIUS || Math.abs(z) == RADIUS) return Blocks.f_50375_.m_49966_();

        return null;
    }

    /** The two places fighters are placed: west and east, facing each other across the deck. */
    public static BlockPos playerSpot(BlockPos centre) {
        // The two spots are fourteen blocks apart on the first layer above the deck, well inside
        // the wall at 18.
        return centre.m_7918_(-7, 1, 0);
    }

    public static BlockPos opponentSpot(BlockPos centre) {
        return centre.m_7918_(7, 1, 0);
    }

    /** The room, for anything that wants to know whether a fighter has walked out of it. */
    public static AABB bounds(BlockPos centre) {
        // The margins are RADIUS + 4 = 22 sideways and WALL + 8 = 13 vertically around the centre
        // block. Stepping just past the wall or the base does not yet count as out.
        return new AABB(centre).m_82377_(RADIUS + 4, WALL + 8, RADIUS + 4);
    }
}
