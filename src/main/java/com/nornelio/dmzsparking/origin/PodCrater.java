/*
 * Keeps one saved record per level of where the pod's crash site lies, and places that site.
 * `ensure` reuses the saved site when the landing is within the sharing reach. Otherwise it tries
 * ring candidates around the landing for ground where a crater can be dug, and failing that it
 * lays an open wreck on plain ground beside the landing. `underPod` digs a crater under a scout
 * pod that came down away from the saved site. A callback handed to CrashSite.strike sets the
 * record's built flag only while the record still names that centre, and a static set stops a
 * centre from being dug twice in one server run.
 */
package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.CrashSite;
import com.nornelio.dmzsparking.story.Wreck;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PodCrater extends SavedData {

    /**
     * Key under which the level's data storage keeps this record, used by `of`.
     */
    static final String NAME = "dmzsparking_pod_crater";

    /**
     * Crater radius in blocks, used for the ground search, the dig, the pod's floor depth and the
     * loaded-chunk check.
     */
    static final int RADIUS = 12;

    // Ring distances from the landing at which a crater centre is tried.
    static final int[] DISTANCES = { 17, 22 };

    /**
     * Horizontal reach in blocks within which a landing reuses the saved site; `serves` compares
     * it squared.
     */
    static final double SHARE_REACH = 64;

    /**
     * Distance in blocks from the landing to each of the four plain-wreck spots that `plainSpot`
     * tries.
     */
    static final int PLAIN_OFFSET = 4;

    /**
     * The only two kinds `centreOf` accepts; a record with any other kind reads as no site.
     */
    static final String KIND_CRATER = "crater";
    static final String KIND_PLAIN = "plain";

    /**
     * Holds kind, x, y, z and built, or null when there is no site. It is replaced whole when a
     * new site is chosen, and dig callbacks change its built flag in place.
     */
    private CompoundTag site;

    // Crater centres already struck since the server started.
    private static final Set<String> STRUCK_THIS_RUN = ConcurrentHashMap.newKeySet();

    /**
     * Static and never reset, so the broken-record warning is logged at most once per server run
     * rather than on every call.
     */
    private static boolean brokenReported = false;

    /**
     * Used by the storage when nothing is saved, so a fresh level starts with no site.
     */
    public PodCrater() {
        this(null);
    }

    private PodCrater(CompoundTag site) {
        this.site = site;
    }

    /**
     * A tag without a site entry of the expected type gives an empty record instead of failing.
     */
    static PodCrater load(CompoundTag tag) {
        return new PodCrater(tag.m_128425_("site", 10) ? tag.m_128469_("site").m_6426_() : null);
    }

    /**
     * An empty record saves no site entry, which `load` reads back as none.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        if (site != null) {
            tag.m_128365_("site", site.m_6426_());
        }
        return tag;
    }

    /**
     * Fetches the level's record, built by `load` from saved data or by the no-argument
     * constructor when none is saved.
     */
    static PodCrater of(ServerLevel earth) {
        return earth.m_8895_().m_164861_(PodCrater::load, PodCrater::new, NAME);
    }

    /**
     * Null, an unknown kind or any missing int coordinate all give null, which callers treat as
     * "no site". For example, a record with kind "hole" or without z reads as none, as `check`
     * tests.
     */
    static BlockPos centreOf(CompoundTag site) {
        if (site == null
                || (!KIND_CRATER.equals(site.m_128461_("kind")) && !KIND_PLAIN.equals(site.m_128461_("kind")))
                || !site.m_128425_("x", 3) || !site.m_128425_("y", 3) || !site.m_128425_("z", 3)) {
            return null;
        }
        return new BlockPos(site.m_128451_("x"), site.m_128451_("y"), site.m_128451_("z"));
    }

    static Vec3 podOf(CompoundTag site) {
        BlockPos c = centreOf(site);
        if (c == null) {
            return null;
        }
        // A crater's pod rests depthFor(RADIUS) - 1 below the rim centre, while a plain wreck
        // rests at the centre's own y. If depthFor returned 5, a centre at y 70 would put the pod
        // at y 66.
        int down = KIND_CRATER.equals(site.m_128461_("kind")) ? CrashSite.depthFor(RADIUS) - 1 : 0;
        return new Vec3(c.m_123341_() + 0.5, c.m_123342_() - down, c.m_123343_() + 0.5);
    }

    /**
     * Compares only horizontally and ignores y, measuring to the centre of the block. With a
     * centre at 0,0, a landing at 40,40 gives 2 × 39.5² = 3120.5 ≤ 4096, so it is shared, while
     * 60,60 gives 7080.5 and is not.
     */
    static boolean serves(BlockPos centre, double x, double z) {
        if (centre == null) {
            return false;
        }
        double dx = centre.m_123341_() + 0.5 - x;
        double dz = centre.m_123343_() + 0.5 - z;
        return dx * dx + dz * dz <= SHARE_REACH * SHARE_REACH;
    }

    /**
     * Gives 16 points, eight directions on each ring, axes before diagonals; `ensure` tries them
     * in this order. Diagonals are scaled by √0.5 so they stay on the ring: at 17 each step is
     * round(12.02) = 12, about 16.97 blocks out, and at 22 it is 16, about 22.6.
     */
    static List<int[]> candidates(int x, int z) {
        List<int[]> out = new ArrayList<>();
        int[][] ways = { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 }, { 1, 1 }, { -1, 1 }, { -1, -1 }, { 1, -1 } };
        for (int d : DISTANCES) {
            for (int[] w : ways) {
                double scale = w[0] != 0 && w[1] != 0 ? Math.sqrt(0.5) : 1;
                out.add(new int[] { x + (int) Math.round(w[0] * d * scale), z + (int) Math.round(w[1] * d * scale) });
            }
        }
        return out;
    }

    /**
     * A crater is written with built false until its dig callback confirms it, while a plain site
     * is written built true because its wreck is laid at once.
     */
    static CompoundTag siteTag(String kind, BlockPos centre, boolean built) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("kind", kind);
        t.m_128405_("x", centre.m_123341_());
        t.m_128405_("y", centre.m_123342_());
        t.m_128405_("z", centre.m_123343_());
        t.m_128379_("built", built);
        return t;
    }

    /**
     * Returns where the pod should rest, or null when nothing could be placed. The three paths are
     * tried in order: reuse, new crater, plain wreck.
     */
    static Vec3 ensure(ServerLevel earth, Vec3 landed, String who) {
        PodCrater data = of(earth);
        BlockPos centre = centreOf(data.site);
        // A record that exists but cannot be read counts as none here, so the search below
        // replaces it.
        if (data.site != null && centre == null && !brokenReported) {
            brokenReported = true;
            DMZSparking.LOGGER.warn("[Prologue] the pod crater's record is broken ({}) - read as none, a new site is looked for.", data.site);
        }
        // A shared crater whose dig was never confirmed is handed to `restrike`, which skips
        // centres already dug this run.
        if (serves(centre, landed.f_82479_, landed.f_82481_)) {
            if (KIND_CRATER.equals(data.site.m_128461_("kind")) && !data.site.m_128471_("built")) {
                restrike(earth, data, centre, who);
            }
            return podOf(data.site);
        }
        // Math.floor rather than an int cast, so negative coordinates round down to the block that
        // holds them.
        int lx = (int) Math.floor(landed.f_82479_);
        int lz = (int) Math.floor(landed.f_82481_);
        for (int[] c : candidates(lx, lz)) {
            // Only a candidate whose whole area, with a margin, lies in loaded chunks is tried.
            if (!discLoaded(earth, c[0], c[1])) {
                continue;
            }
            BlockPos ground = CrashSite.siteFor(earth, c[0], c[1], RADIUS);
            if (ground == null) {
                continue;
            }
            // The record is replaced and marked dirty before the strike, so the dig callback's
            // centre check matches this new site.
            data.site = siteTag(KIND_CRATER, ground, false);
            data.m_77762_();
            strike(earth, data, ground, who, "struck");
            return podOf(data.site);
        }
        // No crater site found: the wreck is laid on plain ground beside the landing.
        BlockPos plain = plainSpot(earth, lx, lz);
        if (plain == null) {
            DMZSparking.LOGGER.info("[Prologue] {}: no natural, level ground for the pod's crater beside {} {} {} and no ground for its wreck - nothing placed.",
                    who, Math.round(landed.f_82479_), Math.round(landed.f_82480_), Math.round(landed.f_82481_));
            // Nothing is placed, and the record is left as it was.
            return null;
        }
        data.site = siteTag(KIND_PLAIN, plain, true);
        data.m_77762_();
        // The wreck is laid at once, which is why this site was written with built true.
        layWreck(earth, Vec3.m_82539_(plain));
        DMZSparking.LOGGER.info("[Prologue] {}: no natural, level ground for a crater beside the landing - the pod lies on the ground at {}.", who, plain.m_123344_());
        return podOf(data.site);
    }

    /**
     * Returns the crater floor the scout pod should settle on. It returns null, leaving the pod
     * where it is, both when it landed within reach of the saved site and when no ground could be
     * found under it.
     */
    static Vec3 underPod(ServerLevel earth, SpacePodEntity pod, String who) {
        PodCrater data = of(earth);
        BlockPos centre = centreOf(data.site);
        Vec3 at = pod.m_20182_();
        if (serves(centre, at.f_82479_, at.f_82481_)) {
            // The distance is taken at the centre's own height, so the logged number is
            // horizontal.
            DMZSparking.LOGGER.info("[Prologue] {}: the scout pod came down {} blocks from the world's crater at {} - no second one struck.",
                    who, Math.round(Math.sqrt(centre.m_203198_(at.f_82479_, centre.m_123342_() + 0.5, at.f_82481_))), centre.m_123344_());
            return null;
        }
        int x = (int) Math.floor(at.f_82479_);
        int z = (int) Math.floor(at.f_82481_);
        BlockPos ground = discLoaded(earth, x, z) ? CrashSite.siteFor(earth, x, z, RADIUS) : null;
        if (ground == null) {
            DMZSparking.LOGGER.info("[Prologue] {}: no natural, level ground under the scout pod at {} {} {} - it stands where it came down, no crater.",
                    who, x, Math.round(at.f_82480_), z);
            return null;
        }
        // This crater becomes the level's site, so later `ensure` calls near it reuse it.
        data.site = siteTag(KIND_CRATER, ground, false);
        data.m_77762_();
        // Recorded before the dig so that a `restrike` of this centre in the same run is skipped.
        STRUCK_THIS_RUN.add(key(ground));
        Vec3 floor = podOf(data.site);
        CrashSite.strike(earth, ground, RADIUS, () -> {
            CompoundTag now = data.site;
            if (now != null && ground.equals(centreOf(now))) {
                now.m_128379_("built", true);
                data.m_77762_();
            }
        }, false);
        CrashSite.tickDig();
        DMZSparking.LOGGER.info("[Prologue] {}: the scout pod's crater struck under it at {} (radius {}, depth {}) - the pod settles on its floor at {}.",
                who, ground.m_123344_(), RADIUS, CrashSite.depthFor(RADIUS), BlockPos.m_274446_(floor).m_123344_());
        return floor;
    }

    /**
     * When this returns early, the record stays unbuilt and a later `ensure` may try again.
     */
    private static void restrike(ServerLevel earth, PodCrater data, BlockPos centre, String who) {
        if (STRUCK_THIS_RUN.contains(key(centre)) || !discLoaded(earth, centre.m_123341_(), centre.m_123343_())) {
            return;
        }
        strike(earth, data, centre, who, "struck again (the last dig was not confirmed)");
    }

    private static void strike(ServerLevel earth, PodCrater data, BlockPos ground, String who, String what) {
        STRUCK_THIS_RUN.add(key(ground));
        // The callback checks the centre so that a dig finishing after the record was replaced
        // does not mark the newer site as built.
        CrashSite.strike(earth, ground, RADIUS, () -> {
            CompoundTag now = data.site;
            if (now != null && ground.equals(centreOf(now))) {
                now.m_128379_("built", true);
                data.m_77762_();
            }
        });
        DMZSparking.LOGGER.info("[Prologue] {}: the pod's crater {} at {} (radius {}, depth {}).", who, what, ground.m_123344_(), RADIUS, CrashSite.depthFor(RADIUS));
    }

    /**
     * Key for STRUCK_THIS_RUN in the form "x,y,z", so the same block position always gives the
     * same entry.
     */
    private static String key(BlockPos p) {
        return p.m_123341_() + "," + p.m_123342_() + "," + p.m_123343_();
    }

    // True when every chunk the crater could touch around x/z is loaded.
    private static boolean discLoaded(ServerLevel level, int x, int z) {
        // The crater radius plus three blocks. The shift by 4 floors negative values: for x = 0, r
        // = 15, chunks -1 to 0 are checked.
        int r = RADIUS + 3;
        for (int cx = (x - r) >> 4; cx <= (x + r) >> 4; cx++) {
            for (int cz = (z - r) >> 4; cz <= (z + r) >> 4; cz++) {
                if (level.m_7726_().m_7131_(cx, cz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tries +x, +z, -x, -z in that order and returns the first spot that `safeSpot` accepts,
     * skipping any spot whose chunk is not loaded.
     */
    private static BlockPos plainSpot(ServerLevel level, int x, int z) {
        for (int[] w : new int[][] { { PLAIN_OFFSET, 0 }, { 0, PLAIN_OFFSET }, { -PLAIN_OFFSET, 0 }, { 0, -PLAIN_OFFSET } }) {
            int px = x + w[0];
            int pz = z + w[1];
            if (level.m_7726_().m_7131_(px >> 4, pz >> 4) == null) {
                continue;
            }
            int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz);
            BlockPos spot = SaiyanPrologue.safeSpot(level, new BlockPos(px, top, pz), "the pod's wreck");
            if (spot != null) {
                return spot;
            }
        }
        return null;
    }

    private static void layWreck(ServerLevel level, Vec3 at) {
        // Skips the spawn when a wreck pod is already within 6 blocks, so repeated calls do not
        // pile up wrecks.
        if (!level.m_6443_(SpacePodEntity.class, new AABB(at, at).m_82400_(6), Wreck::is).isEmpty()) {
            return;
        }
        SpacePodEntity pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), level);
        pod.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        pod.setOpenNave(true);
        Wreck.mark(pod);
        level.m_7967_(pod);
    }

    /**
     * Self-test that needs no level; it returns one message per failed rule, or an empty list when
     * all pass.
     */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (centreOf(null) != null || centreOf(new CompoundTag()) != null) {
            wrong.add("a missing crater record reads as a crater");
        }
        CompoundTag t = siteTag(KIND_CRATER, new BlockPos(100, 70, -40), false);
        if (!new BlockPos(100, 70, -40).equals(centreOf(t)) || t.m_128471_("built")) {
            wrong.add("the crater record is not read back as written");
        }
        Vec3 floor = podOf(t);
        if (floor == null || floor.f_82480_ != 70 - (CrashSite.depthFor(RADIUS) - 1)) {
            wrong.add("the crater's wreck is not on the floor CrashSite lays it on");
        }
        CompoundTag plain = siteTag(KIND_PLAIN, new BlockPos(5, 64, 5), true);
        if (podOf(plain) == null || podOf(plain).f_82480_ != 64) {
            wrong.add("a plain wreck does not lie on its ground");
        }
        CompoundTag broken = t.m_6426_();
        broken.m_128473_("z");
        CompoundTag noKind = t.m_6426_();
        noKind.m_128359_("kind", "hole");
        if (centreOf(broken) != null || centreOf(noKind) != null) {
            wrong.add("a broken crater record reads as a crater");
        }
        if (!serves(new BlockPos(0, 64, 0), 40, 40) || serves(new BlockPos(0, 64, 0), 60, 60) || serves(null, 0, 0)) {
            wrong.add("a crater is not shared exactly within 64 blocks of the landing");
        }
        // Reports at most one too-close candidate, because of the break.
        for (int[] c : candidates(0, 0)) {
            double d = Math.sqrt((double) c[0] * c[0] + (double) c[1] * c[1]);
            if (d < 15) {
                wrong.add("a crater centre " + Math.round(d) + " blocks from the landing would dig under the player");
                break;
            }
        }
        if (candidates(0, 0).size() != DISTANCES.length * 8) {
            wrong.add("not eight ways on every ring");
        }
        return wrong;
    }
}
