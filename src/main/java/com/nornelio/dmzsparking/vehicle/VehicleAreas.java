package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.farworld.NewNamekLand;
import com.nornelio.dmzsparking.farworld.YardratLand;
import com.nornelio.dmzsparking.space.SpaceLayout;
import com.nornelio.dmzsparking.vampa.VampaLand;
import com.nornelio.dmzsparking.vegeta.VegetaProtectedGround;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/**
 * <p>Which worlds ships may be set down in, and which ground in those worlds is kept free of ships.</p>
 */
public final class VehicleAreas {
    /**
     * The world ids below are compared as text against the world id that refusal reads.
     */
    static final String NEW_NAMEK = "dmzsparking:new_namek";
    static final String YARDRAT = "dmzsparking:yardrat";
    static final String VAMPA = "dmzsparking:vampa";
    static final String BEERUS = "dmzsparking:beerus_planet";

    private VehicleAreas() {}

    /**
     * Every GT world is both a ground world and a world searched before take-off; check requires
     * both.
     */
    static final Set<String> GT_WORLDS = Set.of(
            "dmzsparking:imecka", "dmzsparking:luud", "dmzsparking:beehay",
            "dmzsparking:m2", "dmzsparking:tuffle", "dmzsparking:zuno_planet",
            "dmzsparking:new_planet_vegeta");

    /**
     * Merging through a HashSet lets the two sets overlap, which a single Set.of would reject as
     * duplicates. The result is unmodifiable.
     */
    private static Set<String> union(Set<String> a, Set<String> b) {
        java.util.Set<String> out = new java.util.HashSet<>(a);
        out.addAll(b);
        return Set.copyOf(out);
    }

    /** Every world a ship may be set down in. */
    static final Set<String> GROUND_WORLDS = union(Set.of(
            "minecraft:overworld",
            "dragonminez:namek",
            "dmzsparking:vegeta",
            NEW_NAMEK, YARDRAT, VAMPA,
            BEERUS), GT_WORLDS);

    /**
     * Searched worlds must all be ground worlds. Beerus is required and Vegeta is excluded, as
     * check enforces.
     */
    static final Set<String> SEARCH_BEFORE = union(Set.of(NEW_NAMEK, YARDRAT, VAMPA, BEERUS), GT_WORLDS);

    /** Built-up areas on Beerus's planet, each as {minX, maxX, minZ, maxZ}. */
    static final int[][] BEERUS_BUILT = {{-114, 62, -49, 50}, {-8, 37, -150, -94},
            {183, 209, -116, -82}, {-59, -35, 162, 190}, {152, 193, 115, 182}};

    /** Ships too large for Beerus's planet. */
    static boolean large(VehicleKind kind) {
        // This is the only size rule, and it applies on Beerus's planet alone. These kinds still
        // land on New Namek, Yardrat, Vampa and the GT worlds.
        return kind == VehicleKind.FRIEZA_DBZ
                || kind == VehicleKind.FRIEZA_DBS
                || kind == VehicleKind.KING_COLD;
    }

    /** May this ship kind be set down in this world. */
    public static boolean landsOn(String dimension, VehicleKind kind) {
        return fits(dimension, kind);
    }

    /**
     * The world must be a ground world. On Beerus's planet the large kinds are refused, and every
     * other kind may land anywhere listed.
     */
    static boolean fits(String dimension, VehicleKind kind) {
        return GROUND_WORLDS.contains(dimension)
                && !(BEERUS.equals(dimension) && large(kind));
    }

    /** Whether this column of a world is protected ground that ships must keep off. */
    public static boolean keepOff(String dimension, int x, int z) {
        // Only the column counts; height plays no part. Worlds not listed, such as the Overworld
        // and Namek, have no protected ground.
        return switch (dimension) {
            case "dmzsparking:vegeta" -> com.nornelio.dmzsparking.vegeta.VegetaProtectedGround.at(x, z);
            case NEW_NAMEK -> NewNamekLand.shipKeepOff(x, z);
            case YARDRAT -> YardratLand.shipKeepOff(x, z);
            case VAMPA -> VampaLand.shipKeepOff(x, z);
            case BEERUS -> beerusBuilt(x, z);
            default -> false;
        };
    }

    static boolean beerusBuilt(int x, int z) {
        // A single box containing the column is enough.
        for (int[] b : BEERUS_BUILT) if (x >= b[0] && x <= b[1] && z >= b[2] && z <= b[3]) return true;
        return false;
    }

    /**
     * <p>Why a ship of this kind may not be placed here, as a message key - or null if it may.</p>
     */
    static String refusal(ServerLevel level, VehicleKind kind, BlockPos ground, Direction toward) {
        String world = level.m_46472_().m_135782_().toString();
        // The world test comes first so that an unlisted world reports place_world. fits would
        // also fail there and would otherwise give the size message.
        if (!GROUND_WORLDS.contains(world)) return "message.dmzsparking.vehicle.place_world";
        if (!fits(world, kind)) return "message.dmzsparking.vehicle.place_too_large";
        VehicleSpec spec = VehicleSpec.of(kind);
        // A kind without a spec is probed as the single block at ground.
        AABB footprint = spec == null ? new AABB(ground) : VehicleSpec.toWorld(ground, toward, spec.extent());
        // One sampled point on protected ground refuses the whole placement.
        for (BlockPos c : corners(footprint)) {
            if (keepOff(world, c.m_123341_(), c.m_123343_())) return "message.dmzsparking.vehicle.place_protected";
        }
        return null;
    }

    /**
     * <p>Sample points across a ground footprint - a grid at most 8 blocks apart, plus the centre.</p>
     */
    static java.util.List<BlockPos> corners(AABB area) {
        java.util.List<BlockPos> out = new java.util.ArrayList<>();
        // All samples share the floored lower y, and keepOff ignores it anyway.
        int y = (int) Math.floor(area.f_82289_);
        // The step is the box's width clamped to 1..8. A step past the far edge is clamped back to
        // it, so the far edge is always sampled. A 20-wide box from 0 samples 0, 8, 16 and 20; a
        // 16-wide box samples 0, 8 and 16.
        double stepX = Math.max(1d, Math.min(8d, area.m_82362_()));
        double stepZ = Math.max(1d, Math.min(8d, area.m_82385_()));
        for (double x = area.f_82288_; x < area.f_82291_ + stepX - 1e-6; x += stepX)
            for (double z = area.f_82290_; z < area.f_82293_ + stepZ - 1e-6; z += stepZ)
                out.add(BlockPos.m_274561_(Math.min(x, area.f_82291_), y, Math.min(z, area.f_82293_)));
        // The centre may repeat a grid point, which only repeats a test.
        out.add(BlockPos.m_274561_(area.m_82399_().f_82479_, y, area.m_82399_().f_82481_));   // the centre
        return out;
    }

    /** Failures of these rules - empty means right. */
    static java.util.List<String> check() {
        java.util.List<String> wrong = new java.util.ArrayList<>();
        if (GROUND_WORLDS.contains("dmzsparking:space") || !GROUND_WORLDS.contains("minecraft:overworld"))
            wrong.add("space counts as a ground world, or the Overworld does not");
        if (!fits(NEW_NAMEK, VehicleKind.FRIEZA_DBZ) || !fits(YARDRAT, VehicleKind.KING_COLD)
                || !fits(VAMPA, VehicleKind.FRIEZA_DBS) || !fits(BEERUS, VehicleKind.BARDOCK_LEEK)
                || !fits(BEERUS, VehicleKind.TRANSPORTER) || !fits(BEERUS, VehicleKind.CC_NAMEK)
                || !fits(BEERUS, VehicleKind.CUBE) || !fits(BEERUS, VehicleKind.GT_SHIP)
                || fits(BEERUS, VehicleKind.FRIEZA_DBZ) || fits(BEERUS, VehicleKind.FRIEZA_DBS)
                || fits(BEERUS, VehicleKind.KING_COLD))
            wrong.add("a ship class may land on a world Ilka gave it, or not on one she did");
        for (String no : new String[]{"dmzsparking:future", "dmzsparking:otherworld",
                "dragonminez:otherworld", "dmzsparking:zeno_palace", "dmzsparking:void", "dmzsparking:space"}) {
            if (GROUND_WORLDS.contains(no)) wrong.add("ships may land in " + no);
        }
        if (!keepOff(NEW_NAMEK, 20, 0) || !keepOff(NEW_NAMEK, 36, -30)
                || keepOff(NEW_NAMEK, -62, 70)
                || !keepOff("dmzsparking:yardrat", 0, -34)
                || !keepOff("dmzsparking:yardrat", 42, -66)
                || !keepOff("dmzsparking:yardrat", 0, 26)
                || !keepOff("dmzsparking:yardrat", 80, 3)
                || keepOff("dmzsparking:yardrat", 20, 60)
                || !keepOff(VAMPA, 0, 10)
                || !keepOff(VAMPA, 8, 23)
                || keepOff(VAMPA, 0, 64)
                || !keepOff(BEERUS, -10, 0)
                || !keepOff(BEERUS, 30, 29)
                || keepOff(BEERUS, 100, 29)
                || keepOff("minecraft:overworld", 0, 0)
                || keepOff("dragonminez:namek", 0, 0))
            wrong.add("a world's protected ground is open to ships, or its free ground shut");
        for (SpaceLayout.Planet p : SpaceLayout.Planet.values())
            if (!GROUND_WORLDS.contains(p.dimension.toString())
                    || !fits(p.dimension.toString(), VehicleKind.TRANSPORTER))
                wrong.add("ships cannot land on " + p.dimension + ", a planet in space");
        // Together with the loop above, equal size means the ground worlds are exactly the
        // planets' worlds, provided those differ.
        if (GROUND_WORLDS.size() != SpaceLayout.Planet.values().length
                || !fits("dmzsparking:imecka", VehicleKind.FRIEZA_DBZ))
            wrong.add("the ground worlds are not exactly the planets in space, or a large ship cannot land on a GT planet");
        if (!SEARCH_BEFORE.contains(BEERUS) || SEARCH_BEFORE.contains("dmzsparking:vegeta")
                || !GROUND_WORLDS.containsAll(SEARCH_BEFORE) || !SEARCH_BEFORE.containsAll(GT_WORLDS))
            wrong.add("the landing search before take-off covers the wrong worlds");
        // From the example above, 4x4 grid points plus the centre gives 17.
        if (corners(new AABB(0, 64, 0, 20, 70, 20)).size() < 9)   // a 20x20 footprint needs at least a 3x3 grid
            wrong.add("the protected-ground probe misses parts of a ship's footprint");
        return wrong;
    }
}
