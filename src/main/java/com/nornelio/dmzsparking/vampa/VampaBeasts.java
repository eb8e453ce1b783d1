package com.nornelio.dmzsparking.vampa;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

/**
 * Vampa's beasts: packs of goliamites brought in around players, capped
 * per player and per place, and the great beasts put back into their
 * pits once they have been away long enough.
 *
 * Polled from the server tick.
 */
final class VampaBeasts {
    private VampaBeasts() {
    }

    // --- goliamites -----------------------------------------------

    static final int EVERY = 100;
    /** How far from the dwelling the small beasts keep themselves. */
    static final double BRING_KEEP = 96;
    static final double COUNT_REACH = 64.0;

    /** A pack may arrive only while neither the player's company nor
     *  the place's is full. */
    static boolean mayBring(int nearPlayer, int nearPlace, int perPlayer, int local) {
        // Both tests are strict, so a count equal to its cap refuses, and a cap of 0 refuses
        // always. With perPlayer 16, 15 near lets a pack in and 16 does not.
        return nearPlayer < perPlayer && nearPlace < local;
    }

    // --- great beasts ---------------------------------------------

    /** How close a player must be before a pit is worth touching. */
    static final double PIT_WATCH = 112;
    /**
     * Stands for no usable floor. floorOf and refillPits test for this same value, so it must
     * never be a real height.
     */
    static final int NO_FLOOR = Integer.MIN_VALUE;

    /** A pit's beast comes back only while the pit is loaded, none of
     *  its kind rests there, it is not away waiting out its death, and
     *  the floor beneath it is still the one generation left. */
    static boolean refills(boolean loaded, boolean present, long now, long awayUntil, boolean floorAsGenerated) {
        // The wait is inclusive: with awayUntil 200 the beast may return at time 200. An awayUntil
        // of 0 is always passed.
        return loaded && !present && now >= awayUntil && floorAsGenerated;
    }

    /** The floor a pit's beast is set on: the first one still as
     *  generated, or none at all - and then the beast does not return. */
    static int floorOf(int ground, boolean groundAsGenerated, int rim, boolean rimAsGenerated) {
        // The ground is preferred over the rim. floorOf(50, false, 55, true) gives 55.
        return groundAsGenerated ? ground : rimAsGenerated ? rim : Integer.MIN_VALUE;
    }

    /** Of the kinds among a pit's great beasts, the slot of the one
     *  that stays (the pit's own kind if it is there), or -1 when none
     *  of its kind rests there and one must be set down. */
    static int keeper(List<VampaBeast.Kind> there, VampaBeast.Kind want) {
        // indexOf gives the first match, so among several of the wanted kind only the first stays.
        return there.indexOf(want);
    }

    /** Whether a point is within a rim of the dwelling. */
    static boolean nearHome(double x, double z) {
        // Strictly inside 72 blocks of (0, 30). For (0, 90) the distance is 60, so it counts as
        // near.
        return Math.hypot(x - 0.0, z - 30.0) < 72;
    }

    /**
     * The key joins two coordinates with a comma. refillPits builds it from a position at height
     * 0, so this form must match the one gone() stores.
     */
    static String key(BlockPos home) {
        return home.m_123341_() + "," + home.m_123343_();
    }

    /**
     * A great beast has left its pit: the pit stays empty for the
     * configured number of days.
     */
    static void gone(ServerLevel level, VampaBeast beast, String why) {
        // A Minecraft day is 24000 ticks, so 3 days adds 72000. 0 days makes the pit ready at the
        // next pass.
        long until = level.m_46467_() + VampaBroly.DAY * VampaConfig.read(VampaConfig.BEAST_AWAY_DAYS, 3);
        Vampa.Settled record = Vampa.Settled.of(level);
        record.away.m_128356_(key(beast.home()), until);
        record.m_77762_();
        VampaBeast.log("{} at {} {} - its pit is empty until world time {}.",
                beast.kind().name, beast.home().m_123344_(), why, until);
    }

    static void tick(ServerLevel level) {
        if (level.m_46467_() % EVERY != 0 || level.m_6907_().isEmpty()) {
            return;
        }
        Vampa.Settled record = Vampa.Settled.of(level);
        for (ServerPlayer player : level.m_6907_()) {
            refillPits(level, record, player);
            // Pits are refilled for every player. Packs come only under the condition below, and
            // never on peaceful difficulty.
            if (!player.m_5833_() && level.m_46791_() != Difficulty.PEACEFUL) {
                bring(level, player);
            }
        }
    }

    /** Puts great beasts back into the pits around a player. */
    private static void refillPits(ServerLevel level, Vampa.Settled settled, ServerPlayer player) {
        // The 5x5 block of 80-block cells reaches at least 160 blocks each way from the player,
        // past PIT_WATCH of 112.
        int cx = Math.floorDiv((int) player.m_20185_(), 80);
        int cz = Math.floorDiv((int) player.m_20189_(), 80);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int[] p = VampaLand.pitOfCell(cx + dx, cz + dz);
                // No pit in this cell, a rim too small, or too far from the player.
                if (p == null || p[2] < 16 || Math.hypot(player.m_20185_() - p[0], player.m_20189_() - p[1]) > PIT_WATCH) {
                    continue;
                }
                String home = key(new BlockPos(p[0], 0, p[1]));
                // Chunk coordinates are block coordinates shifted by 4. A pit in an unloaded chunk
                // is skipped before any block is read.
                boolean loaded = level.m_143319_(ChunkPos.m_45589_(p[0] >> 4, p[1] >> 4));
                if (!loaded) {
                    continue;
                }
                int reach = VampaLand.beastFloor(p);
                // The search box covers both the floor and the rim.
                int top = Math.min(reach, p[3]);
                // top is the lower of the two heights. With floor 40 and rim 60 the box runs from
                // y 36 to 84, and it is 51 blocks wide.
                int bottom = Math.max(reach, p[3]);
                int span = 25;
                List<VampaBeast> there = level.m_6443_(VampaBeast.class, new AABB(
                        p[0] - span, top - 4, p[1] - span, p[0] + span + 1, bottom + 24, p[1] + span + 1),
                        b -> b.kind().great() && !b.m_19880_().contains("dmzsparking.vampa_vignette"));
                boolean present = tidy(level, there, VampaLand.kindOf(p));
                // 0 stands for no record; the check below clears the record only when it is not 0.
                long wait = settled.away.m_128454_(home);
                // The floor is only read when no beast is present, so pits that are already full
                // cost no block reads.
                int floor = present ? Integer.MIN_VALUE
                        : floorOf(reach, floorAsGenerated(level, p, reach),
                        p[3], floorAsGenerated(level, p, p[3]));
                // loaded is passed as true because unloaded pits were skipped above.
                if (refills(true, present, level.m_46467_(), wait, floor != Integer.MIN_VALUE)) {
                    VampaLand.Beast b = VampaLand.greatBeast(p, cx + dx, cz + dz, floor);
                    BlockPos pos = BlockPos.m_274561_(b.x(), b.y(), b.z());
                    VampaBeast body = (VampaBeast) ((EntityType<?>) Vampa.BEASTS.get(b.kind()).get()).m_20615_(level);
                    if (body == null) {
                        // The away record is left as it is, so the pit is tried again at the next
                        // pass.
                        continue;
                    }
                    VampaLand.setDown(body, b);
                    level.m_7967_(body);
                    if (wait != 0) {
                        settled.away.m_128473_(home);
                        settled.m_77762_();
                    }
                    VampaBeast.log("{} lies in its pit at {} - under {}, at its feet {}, seven over {}.",
                            b.kind().name, pos.m_123344_(),
                            level.m_8055_(pos.m_7495_()).m_60734_(), level.m_8055_(pos).m_60734_(),
                            level.m_8055_(pos.m_6630_(7)).m_60734_());
                }
            }
        }
    }

    /**
     * Leaves at most one great beast per pit and returns whether one rests there. If no beast of
     * the wanted kind is there, the first beast is swapped in place for the wanted kind, and every
     * later one goes as a second.
     */
    private static boolean tidy(ServerLevel level, List<VampaBeast> there, VampaBeast.Kind want) {
        if (there.isEmpty()) {
            return false;
        }
        // Prefer a beast of the pit's own kind if one is there; when none
        // of the kind rests here, the first one is replaced by the right kind.
        int keep = keeper(there.stream().map(VampaBeast::kind).toList(), want);
        VampaBeast stays = keep >= 0 ? there.get(keep) : null;
        for (VampaBeast old : there) {
            if (old == stays) {
                continue;
            }
            if (stays == null) {
                VampaBeast body = (VampaBeast) ((EntityType<?>) Vampa.BEASTS.get(want).get()).m_20615_(level);
                if (body == null) {
                    // This can only happen on the first beast, so nothing has been removed yet.
                    return true; // leave it be rather than lose the pit
                }
                VampaLand.setDown(body, new VampaLand.Beast(want, old.m_20185_(),
                        Mth.m_14107_(old.m_20186_()), old.m_20189_(), old.m_146908_()));
                body.home(old.home(), old.territory());
                level.m_7967_(body);
                stays = body;
                VampaBeast.log("{} at {} was of the wrong kind for its pit - {} lies there now.",
                        old.kind().name, old.m_20183_().m_123344_(), want.name);
            } else {
                VampaBeast.log("a second great beast ({}) at {} goes - {} keeps the pit.",
                        old.kind().name, old.m_20183_().m_123344_(), stays.kind().name);
            }
            // The replacement is added before the old beast goes, so the pit is never left empty.
            old.m_146870_();
        }
        return true;
    }

    /** Whether the pit's floor is still as generated: a solid block at
     *  the floor with seven blocks of air above it. */
    private static boolean floorAsGenerated(ServerLevel level, int[] p, int floorY) {
        BlockPos floor = new BlockPos(p[0], floorY, p[1]);
        if (level.m_8055_(floor).m_60795_()) {
            return false;
        }
        for (int d = 1; d <= 7; d++) {
            if (!level.m_8055_(floor.m_6630_(d)).m_60795_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The box reaches 64 blocks each way across and 48 up and down. Only goliamites that pass the
     * second test are counted.
     */
    private static int goliamitesNear(ServerLevel level, double x, double y, double z) {
        return level.m_6443_(VampaBeast.class,
                new AABB(x, y, z, x, y, z).m_82377_(COUNT_REACH, 48, COUNT_REACH),
                b -> b.kind() == VampaBeast.Kind.GOLIAMITE && b.m_6084_()).size();
    }

    private static void bring(ServerLevel level, ServerPlayer player) {
        int per = VampaConfig.read(VampaConfig.GOLIAMITES_PER_PLAYER, 16);
        int local = VampaConfig.read(VampaConfig.GOLIAMITES_LOCAL, 24);
        int near = goliamitesNear(level, player.m_20185_(), player.m_20186_(), player.m_20189_());
        // Checked before any random number is drawn, so a full company costs nothing more.
        if (near >= per) {
            return;
        }
        RandomSource r = level.m_213780_();
        double ang = r.m_188500_() * Math.PI * 2;
        // The pack centre is 28 to 48 blocks from the player, in a random direction.
        double rad = 28 + r.m_188500_() * 20;
        int mx = (int) Math.floor(player.m_20185_() + Math.cos(ang) * rad);
        int mz = (int) Math.floor(player.m_20189_() + Math.sin(ang) * rad);
        // The place is counted at the player's height above the chosen column.
        int placeNear = goliamitesNear(level, mx, player.m_20186_(), mz);
        List<BlockPos> spots = new ArrayList<>();
        // The pack aims for 2 to 4, with up to three tries per goliamite wanted. The first try is
        // the exact centre; later tries land up to 3 blocks off.
        int want = 2 + r.m_188503_(3);
        for (int tries = 0; tries < want * 3 && spots.size() < want; tries++) {
            int x = mx + (tries == 0 ? 0 : r.m_188503_(7) - 3);
            int z = mz + (tries == 0 ? 0 : r.m_188503_(7) - 3);
            // Spots already taken count against both caps, so a pack never overshoots. With per 16
            // and 14 near, at most 2 come.
            if (!mayBring(near + spots.size(), placeNear + spots.size(), per, local)) {
                break;
            }
            BlockPos s = standing(level, x, z);
            // Spots closer than 3 to one already taken are dropped, so bodies do not stack.
            if (s != null && spots.stream().noneMatch(o -> o.m_123333_(s) < 3)) {
                spots.add(s);
            }
        }
        for (BlockPos s : spots) {
            VampaBeast body = (VampaBeast) ((EntityType<?>) Vampa.BEASTS.get(VampaBeast.Kind.GOLIAMITE).get())
                    .m_20615_(level);
            if (body == null) {
                continue;
            }
            // The 0.5 offsets centre the body on the block. The facing is random.
            body.m_7678_(s.m_123341_() + 0.5, s.m_123342_(), s.m_123343_() + 0.5, r.m_188501_() * 360, 0);
            body.home(s, 24);
            level.m_7967_(body);
        }
        int added = spots.size();
        if (!spots.isEmpty()) {
            BlockPos s = spots.get(0);
            VampaBeast.log("{} goliamites come in at {} for {} ({} near him, {} near the place) - under {}, feet {}, head {}.",
                    added, s.m_123344_(), player.m_36316_().getName(), near, placeNear,
                    level.m_8055_(s.m_7495_()).m_60734_(), level.m_8055_(s).m_60734_(),
                    level.m_8055_(s.m_7494_()).m_60734_());
        }
    }

    /** A spot a body fits standing on, away from the dwelling, or null. */
    private static BlockPos standing(ServerLevel level, int x, int z) {
        if (!level.m_7232_(x >> 4, z >> 4) || Math.hypot(x - 0.0, z - 30.0) < BRING_KEEP
                || !VampaLand.goliamiteFree(x, z)) {
            return null;
        }
        // The height comes from VampaLand, and the checks below test the actual blocks. A player's
        // hole or build therefore refuses the spot.
        int g = VampaLand.ground(x, z);
        BlockPos s = new BlockPos(x, g + 1, z);
        if (level.m_8055_(s.m_7495_()).m_60795_()) {
            return null; // over a hole
        }
        // The feet, head and one block above must all be air.
        if (!level.m_8055_(s).m_60795_() || !level.m_8055_(s.m_7494_()).m_60795_() || !level.m_8055_(s.m_6630_(2)).m_60795_()) {
            return null; // in a wall or roofed over
        }
        return s;
    }

    /**
     * Self-test of the rules above. Each broken rule adds a message; an empty list means all of
     * them hold.
     */
    static List<String> check() {
        List<String> bad = new ArrayList<>();
        if (!mayBring(0, 0, 16, 24) || mayBring(16, 0, 16, 24) || mayBring(3, 24, 16, 24)) {
            bad.add("goliamites are not held by both caps, the player's and the place's");
        }
        if (mayBring(10, 24, 16, 24)) {
            bad.add("a group multiplies the goliamites at one place");
        }
        // Refills happen once, only when loaded, not too early, and only
        // over the generated floor.
        if (!refills(true, false, 100, 0, true) || refills(true, true, 100, 0, true)
                || refills(true, false, 100, 200, true) || refills(false, false, 100, 0, true)
                || refills(true, false, 100, 0, false)) {
            bad.add("a pit gets its beast twice, too early, unloaded or over a player's build");
        }
        // A pit's beast is set on the floor generation left there.
        if (floorOf(50, true, 55, true) != 50 || floorOf(50, false, 55, true) != 55
                || floorOf(50, false, 55, false) != Integer.MIN_VALUE) {
            bad.add("a pit's beast is not set on the floor generation left there");
        }
        // The keeper is the pit's own kind when it is there, else none.
        if (keeper(List.of(VampaBeast.Kind.BEAST, VampaBeast.Kind.BEAST), VampaBeast.Kind.BEAST) != 0
                || keeper(List.of(VampaBeast.Kind.BEAST), VampaBeast.Kind.BA) != -1
                || keeper(List.of(VampaBeast.Kind.BEAST, VampaBeast.Kind.BA), VampaBeast.Kind.BA) != 1) {
            bad.add("a pit keeps two beasts, or one of the wrong kind");
        }
        // A pack may form only away from the dwelling.
        if (!nearHome(0, 90) || nearHome(200, 30)) {
            bad.add("goliamites do not keep off the dwelling");
        }
        // A great beast's territory is its own pit and rim.
        if (!VampaBeast.territory(0, 60, 0, 22, 27, 62, 0)
                || VampaBeast.territory(0, 60, 0, 22, 40, 62, 0)
                || VampaBeast.territory(0, 60, 0, 22, 0, 100, 0)) {
            bad.add("a great beast's territory is not its pit and rim");
        }
        return bad;
    }
}
