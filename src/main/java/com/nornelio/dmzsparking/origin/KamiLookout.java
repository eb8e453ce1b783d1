package com.nornelio.dmzsparking.origin;

import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Kami's Lookout - read off the placed structure, never hard-coded.
 *
 * Every figure position is structure origin + a point inside the template, turned by the
 * structure's rotation. Only the template points are constants.
 *
 * DragonMineZ' Ki Sense reaches 30 + 20 * skill level - 50 blocks at level 1. The platform is 152
 * blocks above the foot, and Korin is beyond that reach from Popo: he is only found on the way down.
 */
public final class KamiLookout {

    /* Mr. Popo / Master Korin / Dende, local to the template. */
    static final Vec3 POPO_LOCAL  = new Vec3( 56.94801269598706, 152.0, 49.015682042386175);
    /**
     * check() expects Korin 56 and Popo 152 above the origin's y. Changing these y values must
     * keep those numbers, or check() reports them.
     */
    static final Vec3 KORIN_LOCAL = new Vec3(56.68842456196808, 56.0, 52.07667855294835);
    static final Vec3 DENDE_LOCAL = new Vec3( 50.04451049380047, 152.0, 48.64977460435716);

    /* The template's size. */
    static final int SIZE_X = 106, SIZE_Y = 200, SIZE_Z = 106;

    /* DragonMineZ' entity type ids of the figures. */
    static final String POPO  = "dragonminez:master_popo";
    static final String KORIN = "dragonminez:master_karin";

    /** Radius around a spot in which a figure is looked for. */
    static final double FIGURE_REACH = 16.0;

    /* Reason words when there is no lookout. */
    static final String NO_STRUCTURES = "structures_off";
    static final String NOT_PLANNED   = "no_lookout";
    static final String NOT_BUILT     = "not_built";

    private static volatile StructureStart readFrom;
    private static volatile Site site;

    /**
     * Where the three stand and the heights of foot and platform, all from one placement.
     * {@code centre} is the tower's middle; {@code ground} the origin's y, {@code platform} Popo's block y.
     * {@code origin} and {@code rotation} are the structure piece's own.
     */
    public record Site(BlockPos origin, Rotation rotation,
                       Vec3 popo, Vec3 korin, Vec3 dende, Vec3 centre,
                       int ground, int platform) {}

    /** NONE: the structure is not in this world's plan, or its start has no template piece. */
    public enum State { UNASKED, RESOLVING, READY, NONE }

    private KamiLookout() {}

    /** A template coordinate in the world, after the rotation - via {@link StructureSite#world}. */
    static Vec3 world(BlockPos origin, Rotation rotation, Vec3 local) {
        return StructureSite.world(origin, rotation, local);
    }

    static Site siteOf(BlockPos origin, Rotation rot) {
        Vec3 popo = world(origin, rot, POPO_LOCAL);
        // The tower's middle: the template's centre column, x = z = 53.
        Vec3 centre = world(origin, rot, new Vec3(53.0, 0, 53.0));

        // ground is the origin's y and platform is the floor of Popo's world y. Example: origin
        // (100, 64, 200) unrotated gives Popo at y 216, so platform 216, ground 64, and a height
        // of 152.
        return new Site(origin, rot, popo,
            world(origin, rot, KORIN_LOCAL),
            world(origin, rot, DENDE_LOCAL),
            centre,
            origin.m_123342_(), (int) Math.floor(popo.f_82480_));
    }

    /** DragonMineZ' Ki Sense radius at a skill level: 30 + 20 * level. */
    static double kiSenseReach(int level) {
        // Level 1 gives 50, level 0 gives 30.
        return 30 + 20.0 * level;
    }

    /**
     * The StructureSite.State name is mapped onto this enum by valueOf, so every state other than
     * READY that it can return needs a constant of the same name here. Otherwise valueOf throws
     * IllegalArgumentException.
     */
    public static State state(MinecraftServer server) {
        if (server == null) return State.UNASKED;
        StructureSite.State s = StructureSite.state(server, Level.f_46428_,
            DMZStructures.KAMILOOKOUT, server.m_129783_().m_220360_());
        if (s != StructureSite.State.READY) return State.valueOf(s.name());
        // A start without a template piece is placed, but there is no lookout to find.
        return site() != null ? State.READY : State.NONE;
    }

    /**
     * The current site, or {@code null} as long as there is none. Read anew only when the
     * structure start changes.
     */
    public static Site site() {
        StructureStart start = StructureSite.start(Level.f_46428_, DMZStructures.KAMILOOKOUT);
        if (start == null) return null;
        // The start is compared by identity. Any new StructureStart object causes a re-read and
        // one log line, while the same object returns the cached site.
        if (start != readFrom) {
            StructureSite.Piece p = StructureSite.piece(start, null);
            site = p == null ? null : siteOf(p.origin(), p.rotation());
            readFrom = start;
            log(site);
        }
        return site;
    }

    /** The reason word when there is no lookout; a start without a site is 'not_built'. */
    public static String reason() {
        String r = StructureSite.reason(Level.f_46428_, DMZStructures.KAMILOOKOUT);
        // A start that exists but yields no site reports 'not_built'. 'not_planned' becomes
        // 'no_lookout', and any other word is passed on unchanged.
        if (r.isEmpty() && StructureSite.start(Level.f_46428_, DMZStructures.KAMILOOKOUT) != null && site() == null) return NOT_BUILT;
        return "not_planned".equals(r) ? NOT_PLANNED : r;
    }

    private static void log(Site s) {
        if (s == null) {
            DMZSparking.LOGGER.info(
                "[Glind] Kami's Lookout: none - its structure start has no template piece ({}).", NOT_BUILT);
            return;
        }
        // Locale.ROOT keeps a dot as the decimal mark whatever the server's locale is.
        DMZSparking.LOGGER.info(String.format(Locale.ROOT,
            "[Glind] Kami's Lookout ready: origin %s rotation %s"
                + " | Popo %.2f %.2f %.2f | Korin %.2f %.2f %.2f | Dende %.2f %.2f %.2f"
                + " | tower middle %.1f %.1f | foot y %d, platform y %d"
                + " | Popo to Korin %.1f blocks, Ki Sense reach at level 1 %.0f -> Korin is %s from the platform",
            s.origin().m_123344_(), s.rotation(),
            s.popo().f_82479_, s.popo().f_82480_, s.popo().f_82481_,
            s.korin().f_82479_, s.korin().f_82480_, s.korin().f_82481_,
            s.dende().f_82479_, s.dende().f_82480_, s.dende().f_82481_,
            s.centre().f_82479_, s.centre().f_82481_,
            s.ground(), s.platform(),
            s.popo().m_82554_(s.korin()), kiSenseReach(1),
            s.popo().m_82554_(s.korin()) > kiSenseReach(1)
                ? "out of reach - he is found on the way down" : "in reach"));
    }

    /* Finding the figures. */

    /**
     * The nearest living entity of this type id within reach of the spot - or {@code null}, also
     * when the spot's chunk is not loaded.
     */
    static Entity figure(ServerLevel level, Vec3 at, String id) {
        if (at == null || !level.m_46805_(BlockPos.m_274446_(at))) return null;
        Entity best = null;
        double bestD = Double.MAX_VALUE;
        // The search box is a cube of side 32, not a sphere, so a figure up to about 27.7 blocks
        // away (16 times the square root of 3) in a corner still counts. The nearest wins, and on
        // a tie the first found is kept.
        for (Entity e : level.m_6249_((Entity) null, new AABB(at, at).m_82400_(FIGURE_REACH),
                cand -> cand.m_6084_() && id.equals(typeOf(cand)))) {
            double d = e.m_20238_(at);
            if (d < bestD) { best = e; bestD = d; }
        }
        return best;
    }

    /**
     * Whether a figure of this type stands at the spot - {@code TRUE} / {@code FALSE}, or {@code null}
     * when it cannot be said: no spot, or its chunk is not loaded. Loads no chunk.
     */
    static Boolean present(ServerLevel level, Vec3 at, String id) {
        // figure alone returns null both when the chunk is unloaded and when nobody stands there.
        // This check keeps the unknown case apart from FALSE.
        if (at == null || !level.m_46805_(BlockPos.m_274446_(at))) return null;
        return figure(level, at, id) != null;
    }

    /** The entity's registry id as text, or "" when it has none. */
    static String typeOf(Entity e) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        // "" never equals a namespaced id, so an unregistered type never matches.
        return id == null ? "" : id.toString();
    }

    /* Self-check - pure, no world object. */

    /**
     * Checks the geometry and returns what is wrong, as a list; empty when all holds.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        /* 1. An unrotated point is origin + local. */
        BlockPos origin = new BlockPos(100, 64, 200);
        // Expected: 100 + 56.948 = 156.948, 64 + 152 = 216, and 200 + 49.016 = 249.016.
        Vec3 identity = world(origin, Rotation.NONE, POPO_LOCAL);
        if (Math.abs(identity.f_82479_ - 156.948) > 0.01
                || identity.f_82480_ != 216.0
                || Math.abs(identity.f_82481_ - 249.016) > 0.01)
            wrong.add("an unrotated template point is not origin + local");

        /* 2. A quarter turn takes (x, y, z) to (1 - z, y, x) round the origin. */
        Vec3 quarter = world(origin, Rotation.CLOCKWISE_90, new Vec3(1, 2, 3));
        // (1, 2, 3) turns to (1 - 3, 2, 1) = (-2, 2, 1). Added to the origin, that gives (98, 66,
        // 201).
        if (Math.abs(quarter.f_82479_ - 98.0) > 1e-6
                || quarter.f_82480_ != 66.0
                || Math.abs(quarter.f_82481_ - 201.0) > 1e-6)
            wrong.add("a quarter turn does not take (x, y, z) to (1 - z, y, x) round the origin, as DragonMineZ' entities are placed");

        /* 3. Every figure lies inside the template. */
        for (Vec3 local : List.of(POPO_LOCAL, KORIN_LOCAL, DENDE_LOCAL))
            if (local.f_82479_ < 0 || local.f_82479_ > SIZE_X || local.f_82480_ < 0 || local.f_82480_ > SIZE_Y
                    || local.f_82481_ < 0 || local.f_82481_ > SIZE_Z)
                wrong.add("a figure of the lookout stands outside its template");

        /* 4. The geometry under all four turns. */
        for (Rotation rot : Rotation.values()) {
            Site s = siteOf(origin, rot);
            // Rotation keeps distances. Popo to Korin is about 96.05 blocks (0.26, 96, 3.06
            // apart), well beyond 50.
            double far = s.popo().m_82554_(s.korin());
            // Measured on the rotated positions, not only on the template numbers.
            if (Math.abs(far - POPO_LOCAL.m_82554_(KORIN_LOCAL)) > 1e-6
                    || far <= kiSenseReach(1)
                    || s.platform() - s.ground() != 152
                    || s.korin().f_82480_ - s.ground() != 56)
                wrong.add("under " + rot + " the lookout's heights, or Korin's distance beyond Ki Sense at level 1, are not as read");
        }
        if (kiSenseReach(1) != 50.0) wrong.add("DragonMineZ' Ki Sense reach at level 1 is not 50");

        return wrong;
    }
}
