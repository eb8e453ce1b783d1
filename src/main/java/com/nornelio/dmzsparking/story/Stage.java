package com.nornelio.dmzsparking.story;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * The site of one story event, as galaxy.dat records it: where it lies, how far it is noticed and
 * fought over, its craters, the bodies lying in them and where the actors stand. Immutable; a
 * changed site is a new Stage.
 *
 * <p>Three kinds: a crash (one meteor, one crater, the waiting one at the rim), an arrival (one or
 * two pods, no actor) and a scene (no bowl, the cast stands in a row across the centre). The
 * record shares its tag with GalaxyState, which writes "state", "impactAt", "flight", "flights",
 * "builtAt", "combatPoint" and StructurePods' pod mark into it; load reads past them.
 */
public final class Stage {

    /** Where one actor of the stage stands, and which way he looks. An empty name is the quest enemy. */
    public record ActorSpawn(String actor, Vec3 pos, float yaw) {}

    /** Spacing of a scene's cast along its row, in blocks. */
    static final double ROW_SPACING = 9.0D;

    private enum Kind { CRASH, ARRIVAL, SCENE }

    private final String id;
    private final Kind kind;
    private final ResourceLocation dimension;
    private final BlockPos center;
    private final int craterRadius;
    private final int detectRadius;
    private final int fightRadius;
    private final List<BlockPos> craters;
    private final List<BlockPos> artifacts;
    /** The spawns as planned, before a combat point moves the first one. */
    private final List<ActorSpawn> planned;
    private final List<ActorSpawn> spawns;
    private final Vec3 combatPoint;
    private final double slopeX;
    private final double slopeZ;
    private final int algorithm;

    private Stage(String id, Kind kind, ResourceLocation dimension, BlockPos center, int craterRadius,
                  int detectRadius, int fightRadius, List<BlockPos> craters, List<BlockPos> artifacts,
                  List<ActorSpawn> planned, Vec3 combatPoint, double slopeX, double slopeZ, int algorithm) {
        this.id = id;
        this.kind = kind;
        this.dimension = dimension;
        this.center = center;
        this.craterRadius = craterRadius;
        this.detectRadius = detectRadius;
        this.fightRadius = fightRadius;
        this.craters = List.copyOf(craters);
        this.artifacts = List.copyOf(artifacts);
        this.planned = List.copyOf(planned);
        this.combatPoint = combatPoint;
        this.slopeX = slopeX;
        this.slopeZ = slopeZ;
        this.algorithm = algorithm;
        // A combat point is where the first actor (the waiting one) stands and fights; he looks
        // at the centre from there. The others keep their planned spots.
        if (combatPoint != null && !this.planned.isEmpty()) {
            List<ActorSpawn> moved = new ArrayList<>(this.planned);
            ActorSpawn first = moved.get(0);
            moved.set(0, new ActorSpawn(first.actor(), combatPoint,
                    StoryController.yawTowards(combatPoint, Vec3.m_82512_(center))));
            this.spawns = Collections.unmodifiableList(moved);
        } else {
            this.spawns = this.planned;
        }
    }

    // ---------------------------------------------------------------- the three kinds

    /**
     * A meteor's crash: one crater of the default radius at {@code center}, the meteor lying at
     * its floor and the waiting one south of it on the rim, lifted by the plane's slope. A
     * missing fit counts as level ground.
     */
    public static Stage crash(String id, ResourceLocation dimension, BlockPos center, int detectRadius,
                              int fightRadius, CrashSite.Fit fit) {
        double sx = fit == null ? 0.0D : fit.slopeX();
        double sz = fit == null ? 0.0D : fit.slopeZ();
        int r = CrashSite.RADIUS;
        Vec3 rim = CrashSite.stage(center, sx, sz);
        // The rim spot lies south of the centre, so the waiting one looks north into the bowl.
        ActorSpawn waiting = new ActorSpawn("", rim, StoryController.yawTowards(rim, Vec3.m_82512_(center)));
        return new Stage(id, Kind.CRASH, dimension, center, r, detectRadius, fightRadius,
                List.of(center), List.of(floorOf(center, r)), List.of(waiting), null, sx, sz,
                CrashSite.ALGORITHM);
    }

    /**
     * A world arrival: one crater at {@code ground} and, when given, a second one at {@code second},
     * each with its pod lying on the floor. Nobody waits at an arrival; the pods are the stage.
     */
    public static Stage arrival(String id, ResourceLocation dimension, BlockPos ground, BlockPos second,
                                int craterRadius, int detectRadius, int fightRadius) {
        List<BlockPos> craters = new ArrayList<>();
        List<BlockPos> pods = new ArrayList<>();
        craters.add(ground);
        pods.add(floorOf(ground, craterRadius));
        if (second != null) {
            craters.add(second);
            pods.add(floorOf(second, craterRadius));
        }
        return new Stage(id, Kind.ARRIVAL, dimension, ground, craterRadius, detectRadius, fightRadius,
                craters, pods, List.of(), null, 0.0D, 0.0D, CrashSite.ALGORITHM);
    }

    /**
     * A scene: nothing is dug, the stage is its centre. The cast stands in a row across the centre
     * in the order the event names it, {@link #ROW_SPACING} apart (closer when the row would leave
     * the disc), each facing the middle of the row. A combat point, when given, is where the first
     * one stands instead.
     */
    public static Stage scene(String id, ResourceLocation dimension, BlockPos ground, int craterRadius,
                              int detectRadius, int fightRadius, List<StoryEvent.SceneActor> actors,
                              Vec3 combatPoint) {
        List<ActorSpawn> row = new ArrayList<>();
        int n = actors == null ? 0 : actors.size();
        Vec3 middle = new Vec3(ground.m_123341_() + 0.5D, ground.m_123342_() + 1.0D, ground.m_123343_() + 0.5D);
        // The row runs along x. Its ends stay two blocks inside the disc: with radius 14 and two
        // actors they stand 4.5 out each side, 9 apart.
        double spacing = n < 2 ? 0.0D
                : Math.min(ROW_SPACING, 2.0D * Math.max(1, craterRadius - 2) / (n - 1));
        for (int i = 0; i < n; i++) {
            double offset = (i - (n - 1) / 2.0D) * spacing;
            Vec3 at = middle.m_82520_(offset, 0.0D, 0.0D);
            // The one in the very middle of an odd row faces south, the others the middle.
            float yaw = Math.abs(offset) < 1e-9 ? 0.0F : StoryController.yawTowards(at, middle);
            row.add(new ActorSpawn(actors.get(i).name(), at, yaw));
        }
        return new Stage(id, Kind.SCENE, dimension, ground, craterRadius, detectRadius, fightRadius,
                List.of(ground), List.of(), row, combatPoint, 0.0D, 0.0D, CrashSite.ALGORITHM);
    }

    /** The same stage with its fighting ground at {@code point}; the first actor moves there. */
    public Stage withCombatPoint(Vec3 point) {
        return new Stage(id, kind, dimension, center, craterRadius, detectRadius, fightRadius, craters,
                artifacts, planned, point, slopeX, slopeZ, algorithm);
    }

    /** The body of a crater: it lies on the floor, depthFor(radius) - 1 below the ground. */
    private static BlockPos floorOf(BlockPos ground, int radius) {
        return new BlockPos(ground.m_123341_(), ground.m_123342_() - CrashSite.depthFor(radius) + 1,
                ground.m_123343_());
    }

    // ---------------------------------------------------------------- the record

    /** The stage as galaxy.dat keeps it. The combat point is written only when there is one. */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("kind", kind.name().toLowerCase(Locale.ROOT));
        t.m_128359_("dimension", dimension.toString());
        t.m_128365_("center", pos(center));
        t.m_128405_("craterRadius", craterRadius);
        t.m_128405_("detectRadius", detectRadius);
        t.m_128405_("fightRadius", fightRadius);
        t.m_128347_("slopeX", slopeX);
        t.m_128347_("slopeZ", slopeZ);
        t.m_128405_("algorithm", algorithm);
        ListTag cr = new ListTag();
        for (BlockPos p : craters) cr.add(pos(p));
        t.m_128365_("craters", cr);
        ListTag art = new ListTag();
        for (BlockPos p : artifacts) art.add(pos(p));
        t.m_128365_("artifacts", art);
        ListTag sp = new ListTag();
        // The planned spots are kept, so a combat point removed later gives the first one back.
        for (ActorSpawn s : planned) {
            CompoundTag one = new CompoundTag();
            one.m_128359_("actor", s.actor());
            one.m_128347_("x", s.pos().f_82479_);
            one.m_128347_("y", s.pos().f_82480_);
            one.m_128347_("z", s.pos().f_82481_);
            one.m_128350_("yaw", s.yaw());
            sp.add(one);
        }
        t.m_128365_("spawns", sp);
        if (combatPoint != null) {
            // The same shape GalaxyState.setCombatPoint writes.
            CompoundTag p = new CompoundTag();
            p.m_128347_("x", combatPoint.f_82479_);
            p.m_128347_("y", combatPoint.f_82480_);
            p.m_128347_("z", combatPoint.f_82481_);
            t.m_128365_("combatPoint", p);
        }
        return t;
    }

    /**
     * The stage of a galaxy.dat record, or {@code null} when the record is missing or cannot be
     * read (no centre, a kind this build does not know, an unreadable dimension).
     */
    public static Stage load(String id, CompoundTag t) {
        if (t == null || !t.m_128425_("center", 10) || !t.m_128441_("dimension")) return null;
        Kind kind;
        try {
            kind = t.m_128441_("kind") ? Kind.valueOf(t.m_128461_("kind").toUpperCase(Locale.ROOT)) : null;
        } catch (IllegalArgumentException unknown) {
            return null;
        }
        ResourceLocation dimension = ResourceLocation.m_135820_(t.m_128461_("dimension"));
        if (dimension == null) return null;
        BlockPos center = pos(t.m_128469_("center"));
        List<BlockPos> craters = positions(t.m_128437_("craters", 10));
        List<BlockPos> artifacts = positions(t.m_128437_("artifacts", 10));
        List<ActorSpawn> spawns = new ArrayList<>();
        ListTag sp = t.m_128437_("spawns", 10);
        for (int i = 0; i < sp.size(); i++) {
            CompoundTag one = sp.m_128728_(i);
            spawns.add(new ActorSpawn(one.m_128461_("actor"),
                    new Vec3(one.m_128459_("x"), one.m_128459_("y"), one.m_128459_("z")), one.m_128457_("yaw")));
        }
        // An older record without its crater list has its centre as the one crater.
        if (craters.isEmpty()) craters = List.of(center);
        // A record without its kind is read by its shape: nobody waits at an arrival, a crash has
        // the one unnamed waiting one, a scene its named cast.
        if (kind == null) {
            kind = spawns.isEmpty() ? Kind.ARRIVAL
                    : spawns.size() == 1 && spawns.get(0).actor().isEmpty() ? Kind.CRASH : Kind.SCENE;
        }
        Vec3 point = null;
        if (t.m_128425_("combatPoint", 10)) {
            CompoundTag p = t.m_128469_("combatPoint");
            point = new Vec3(p.m_128459_("x"), p.m_128459_("y"), p.m_128459_("z"));
        }
        int algorithm = t.m_128441_("algorithm") ? t.m_128451_("algorithm") : CrashSite.ALGORITHM;
        // A crash always digs the default bowl; a record that did not say so means it.
        int radius = t.m_128441_("craterRadius") || kind != Kind.CRASH ? t.m_128451_("craterRadius") : CrashSite.RADIUS;
        return new Stage(id, kind, dimension, center, radius, t.m_128451_("detectRadius"),
                t.m_128451_("fightRadius"), craters, artifacts, spawns, point, t.m_128459_("slopeX"),
                t.m_128459_("slopeZ"), algorithm);
    }

    private static CompoundTag pos(BlockPos p) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("x", p.m_123341_());
        t.m_128405_("y", p.m_123342_());
        t.m_128405_("z", p.m_123343_());
        return t;
    }

    private static BlockPos pos(CompoundTag t) {
        // Vanilla's own block position record writes X, Y and Z; both spellings are read.
        if (!t.m_128441_("x") && t.m_128441_("X")) {
            return new BlockPos(t.m_128451_("X"), t.m_128451_("Y"), t.m_128451_("Z"));
        }
        return new BlockPos(t.m_128451_("x"), t.m_128451_("y"), t.m_128451_("z"));
    }

    private static List<BlockPos> positions(ListTag list) {
        List<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) out.add(pos(list.m_128728_(i)));
        return out;
    }

    // ---------------------------------------------------------------- reading

    public String id() { return id; }

    public ResourceLocation dimension() { return dimension; }

    /** The crater centre of a crash, the first crater of an arrival, the ground of a scene. */
    public BlockPos center() { return center; }

    public int craterRadius() { return craterRadius; }

    public int detectRadius() { return detectRadius; }

    public int fightRadius() { return fightRadius; }

    /** Every crater centre; a scene has its centre as the one entry other sites keep away from. */
    public List<BlockPos> craters() { return craters; }

    /** Where the bodies lie: one per crater on its floor. A scene has none. */
    public List<BlockPos> artifacts() { return artifacts; }

    /** Where the actors stand, the first one moved to the combat point when there is one. */
    public List<ActorSpawn> actorSpawns() { return spawns; }

    /**
     * The first spawn: the waiting one. An arrival has none; the centre's top stands in for it,
     * so the callers that only need a spot near the stage still have one.
     */
    public ActorSpawn firstSpawn() {
        if (!spawns.isEmpty()) return spawns.get(0);
        return new ActorSpawn("", new Vec3(center.m_123341_() + 0.5D, center.m_123342_() + 1.0D,
                center.m_123343_() + 0.5D), 0.0F);
    }

    /** The spawn of the named actor (case-insensitive), or {@code null}. */
    public ActorSpawn spawnOf(String actorName) {
        if (actorName == null) return null;
        for (ActorSpawn s : spawns) {
            if (s.actor().equalsIgnoreCase(actorName)) return s;
        }
        return null;
    }

    /** The fighting ground of the scene's combat figure, or {@code null} while it has none. */
    public Vec3 combatPoint() { return combatPoint; }

    /** Whether this is a world arrival (pods, nobody waiting). */
    public boolean arrival() { return kind == Kind.ARRIVAL; }

    public double slopeX() { return slopeX; }

    public double slopeZ() { return slopeZ; }

    /** The dig algorithm the stage was planned for ({@link CrashSite#ALGORITHM}). */
    public int algorithm() { return algorithm; }

    /** Whether {@code pos} in {@code dim} is close enough to notice the stage. */
    public boolean inDetectRange(ResourceLocation dim, Vec3 pos) {
        return dimension.equals(dim) && distanceFrom(pos) <= detectRadius;
    }

    /** Whether {@code pos} in {@code dim} is within the stage's fight. Another dimension never is. */
    public boolean inFightRange(ResourceLocation dim, Vec3 pos) {
        return dimension.equals(dim) && distanceFrom(pos) <= fightRadius;
    }

    /** Distance from the middle of the centre block. */
    public double distanceFrom(Vec3 pos) {
        return Vec3.m_82512_(center).m_82554_(pos);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(kind.name().toLowerCase(Locale.ROOT)).append(' ').append(id).append(" in ").append(dimension)
                .append(" at ").append(center.m_123341_()).append(' ').append(center.m_123342_()).append(' ')
                .append(center.m_123343_()).append(", radius ").append(craterRadius).append(", detect ")
                .append(detectRadius).append(", fight ").append(fightRadius).append(", craters ")
                .append(craters.size()).append(", artifacts ").append(artifacts.size()).append(", spawns [");
        for (int i = 0; i < spawns.size(); i++) {
            ActorSpawn s = spawns.get(i);
            if (i > 0) b.append(", ");
            b.append(s.actor().isEmpty() ? "enemy" : s.actor()).append(String.format(Locale.ROOT,
                    " %.1f %.1f %.1f", s.pos().f_82479_, s.pos().f_82480_, s.pos().f_82481_));
        }
        b.append(']');
        if (combatPoint != null) b.append(", combat point ").append(combatPoint);
        return b.toString();
    }
}
