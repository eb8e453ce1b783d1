package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.origin.Islanders;
import com.nornelio.dmzsparking.origin.NamekVillage;
import com.nornelio.dmzsparking.origin.StructureSite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

/**
 * The people of the Ajissa villages - Ajissa itself and the New Namek village:
 * their plaza points, the furnace, chest and bed spots of the residences, the
 * access check of those spots, and each person's look.
 */
final class AjissaPeople {
    private AjissaPeople() {}

    /** The site kind these villages are recorded under. */
    static final String KIND = "ajissa";

    /** DragonMineZ's Ajissa village. */
    static final ResourceLocation STRUCTURE = ResourceLocation.fromNamespaceAndPath("dragonminez", "village_ajissa");

    /** Ajissa's centre piece and the prefix of its residence pieces. */
    static final String CENTRE = "dragonminez:village_ajissa/ajissa_center/ajissa_center";
    static final String RESIDENCE = "dragonminez:village_ajissa/houses/residence/";

    /** The second village, built from the sacred village's pieces. */
    static final ResourceLocation NEW_NAMEK = ResourceLocation.fromNamespaceAndPath("dmzsparking", "new_namek_dorf");
    /** Its centre piece and the prefix of its residence pieces. */
    static final String SACRED_CENTRE = "dragonminez:village_sacred/sacred_center/sacred_center";
    static final String SACRED_RESIDENCE = "dragonminez:village_sacred/houses/residence/";

    /** The spring at the plaza's middle, local to the centre piece. */
    static final Vec3 SPRING = new Vec3(6.5, 1.0, 6.5);
    /** The plaza's standing points, local to the centre piece. */
    static final List<Vec3> SQUARE = List.of(
            new Vec3(1.5, 1.0, 6.5), new Vec3(5.5, 1.0, 10.5), new Vec3(2.5, 1.0, 3.5));
    /** The traders' standing points - the plaza points keep clear of them. */
    static final List<Vec3> TRADER_SLOTS = List.of(new Vec3(8.5, 1.0, 10.5), new Vec3(9.5, 1.0, 3.5));
    /** How far a plaza point keeps from another's point. */
    static final double KEEP_OFF = 2.0;

    /** Most nodes a path search may visit. */
    static final int NODES = 6000;
    /** Room a path search gets around both ends of a way. */
    static final int ROOM = 24;

    /** The look pools: three skins, four tints, three sizes - 36 looks. */
    static final List<String> SKINS = List.of(
            "haendler_0", "haendler_1", "haendler_3");
    static final int[] TINTS = {
            0xFFFFFF, 0xE6F0D8, 0xD9CCB0, 0xC8D6B8};
    static final float[] SIZES = {0.95f, 1.0f, 1.08f};

    /** The save's mark for a village whose spots were checked; a missing mark counts as not yet checked. */
    static final String CHECKED_KEY = "pruefstand";
    static final int CHECKED = 1;

    /** How far from their start a person searches for a bed. */
    static final double BED_REACH = 48.0;

    /** Whether the structure is one of the two villages. */
    static boolean is(ServerLevel level, Structure structure) {
        ResourceLocation key = level.m_9598_().m_175515_(Registries.f_256944_).m_7981_(structure);
        return STRUCTURE.equals(key) || NEW_NAMEK.equals(key);
    }

    /** The spring's block, or null when the start has no centre piece. */
    static BlockPos middle(StructureStart start) {
        StructureSite.Piece centre = centreOf(start);
        return centre == null ? null : BlockPos.m_274446_(centre.world(SPRING));
    }

    /** The centre piece, whichever village this is. */
    static StructureSite.Piece centreOf(StructureStart start) {
        // Ajissa's centre is tried first, then the sacred one, so one lookup serves both villages.
        StructureSite.Piece centre = StructureSite.piece(start, CENTRE);
        return centre != null ? centre : StructureSite.piece(start, SACRED_CENTRE);
    }

    /** Whether every piece of the structure is loaded. */
    static boolean loaded(ServerLevel level, StructureStart start) {
        // Every piece's box must be loaded, since laying reads block states across all the
        // residence boxes.
        for (StructurePiece piece : start.m_73602_()) {
            if (!SitePeople.loaded(level, piece.m_73547_())) {
                return false;
            }
        }
        return true;
    }

    /** Lays the people into a village: the plaza points, each residence's
        furnace, chest and bed spots that can be walked to from the plaza,
        and the crew. */
    static SitePeople.Site lay(ServerLevel level, LivingData.World base, LivingData.SiteCrew crew,
                               String id, BlockPos middle, StructureStart start) {
        // The start must have a centre piece, because centre.world is called without a null check.
        List<LivingData.Place> places = new ArrayList<>();
        List<BlockPos> beds = new ArrayList<>();
        StructureSite.Piece centre = centreOf(start);
        BlockPos from = null;
        // k counts only the plaza points that found a stand, so the ids stay platz_1, platz_2 and
        // so on with no gaps when a point is left out.
        int k = 0;
        for (Vec3 local : SQUARE) {
            BlockPos spot = SitePeople.standNear(level, BlockPos.m_274446_(centre.world(local)));
            if (spot == null) {
                SitePeople.told(level, id, "square (not standing - left out)",
                        BlockPos.m_274446_(centre.world(local)));
                continue;
            }
            k++;
            places.add(SitePeople.point(id + ":platz_" + k, SitePeople.group(id, "@platz"), spot, middle));
            SitePeople.told(level, id, "square", spot);
            // Every way to a house spot starts at the first standing plaza point. When none
            // stands, from stays null, no probe is made, and every house spot is reported lost.
            if (from == null) {
                from = spot;
            }
        }
        PathfinderMob probe = from == null ? null
                : (PathfinderMob) ((EntityType<?>) SparkingEntities.NAMEK_RESIDENT.get()).m_20615_(level);
        int n = 0;
        for (BoundingBox b : residences(start)) {
            n++;
            BlockPos furnace = null;
            BlockPos chest = null;
            BlockPos bed = null;
            // The walk reuses one position object, so every kept block is copied first.
            for (BlockPos p : BlockPos.m_121976_(b.m_162395_(), b.m_162396_(), b.m_162398_(),
                    b.m_162399_(), b.m_162400_(), b.m_162401_())) {
                BlockState state = level.m_8055_(p);
                // All bed heads are gathered for the crew, but only the first one in a house gets
                // a bed spot. Only the first furnace and the first chest count.
                if (Homes.isBedHead(state)) {
                    beds.add(p.m_7949_());
                    if (bed == null) bed = p.m_7949_();
                } else if (furnace == null && state.m_60734_() instanceof AbstractFurnaceBlock) {
                    furnace = p.m_7949_();
                } else if (chest == null && state.m_60734_() instanceof ChestBlock) {
                    chest = p.m_7949_();
                }
            }
            spot(level, id, places, probe, from, "@werkstatt", "werk_" + n, furnace, front(level, furnace), "furnace");
            spot(level, id, places, probe, from, "@versorgung", "vorrat_" + n, chest, front(level, chest), "chest");
            // The bed's head faces away from its foot, so two steps back from the head reach the
            // block just past the foot.
            BlockPos byBed = bed == null ? null
                    : bed.m_5484_(level.m_8055_(bed).m_61143_(BedBlock.f_54117_).m_122424_(), 2);
            // When the bed spot cannot be reached, every bed head in that residence is dropped, so
            // no one is housed there.
            if (!spot(level, id, places, probe, from, "@wohnen", "heim_" + n, bed, byBed, "bed")) {
                beds.removeIf(head -> b.m_71051_(head));
            }
        }
        // A freshly laid village carries the checked mark, so unchecked never sends it to the
        // recheck.
        return new SitePeople.Site(id, KIND, middle, level.m_46467_(), List.copyOf(places),
                SitePeople.crewOf(base, crew, id, places, beds), checked(new CompoundTag()), false);
    }

    /** The bounding boxes of the village's residence pieces. */
    private static List<BoundingBox> residences(StructureStart start) {
        List<BoundingBox> out = new ArrayList<>();
        for (StructurePiece piece : start.m_73602_()) {
            // A piece is matched by its element text containing "[" plus the prefix. This stops a
            // match on another pool path that only ends with the same words.
            if (piece instanceof PoolElementStructurePiece pool
                    && (pool.m_209918_().toString().contains("[" + RESIDENCE)
                        || pool.m_209918_().toString().contains("[" + SACRED_RESIDENCE))) {
                out.add(pool.m_73547_());
            }
        }
        return out;
    }

    /** Marks the save as checked. */
    private static CompoundTag checked(CompoundTag saved) {
        // Stored as the int 1. A save without the key reads as 0, below CHECKED.
        saved.m_128405_(CHECKED_KEY, CHECKED);
        return saved;
    }

    /** Does this village still owe its access check? */
    static boolean unchecked(SitePeople.Site site) {
        // A missing mark reads as 0 and so owes the check. Other kinds and broken sites never owe
        // it.
        return KIND.equals(site.kind()) && !site.broken() && site.saved().m_128451_(CHECKED_KEY) < CHECKED;
    }

    /** Walks the house spots of a village laid before the check again, drops
        the unreachable ones and gives the people whose bed was dropped a
        reachable one. */
    static SitePeople.Site recheck(ServerLevel level, LivingData.World base, SitePeople.Site site,
                                   StructureStart start) {
        String id = site.id();
        // The ways start at the first plaza point.
        BlockPos from = null;
        for (LivingData.Place p : site.places()) {
            if (p.id().startsWith(id + ":platz_") && !p.stands().isEmpty()) { from = p.stands().get(0); break; }
        }
        PathfinderMob probe = from == null ? null
                : (PathfinderMob) ((EntityType<?>) SparkingEntities.NAMEK_RESIDENT.get()).m_20615_(level);
        List<BoundingBox> houses = residences(start);
        List<BoundingBox> reachedHouses = new ArrayList<>();
        List<LivingData.Place> kept = new ArrayList<>();
        int lost = 0;
        for (LivingData.Place p : site.places()) {
            String what = houseSpot(id, p.id());
            // Plaza points, other places and spots without a stand pass through unchecked.
            if (what == null || p.stands().isEmpty()) {
                kept.add(p);
                continue;
            }
            BlockPos stand = p.stands().get(0);
            // Strips the village id off the group. For example, "ort_ajissa_p4_m7@werkstatt"
            // becomes "@werkstatt". Math.min keeps a group shorter than the id from throwing.
            String part = p.group().substring(Math.min(id.length(), p.group().length()));
            SitePeople.told(level, id, "recheck " + what + " (" + part + ")", stand);
            if (!tell(id, "recheck " + what, part, stand, from, way(level, probe, from, stand))) {
                lost++;
                continue;
            }
            kept.add(p);
            // The bed spot's first target is the bed itself. The house holding it counts as
            // reached, and so do all the beds in it.
            if ("bed".equals(what) && !p.targets().isEmpty()) {
                for (BoundingBox b : houses) {
                    if (b.m_71051_((Vec3i) p.targets().get(0))) {
                        reachedHouses.add(b);
                    }
                }
            }
        }
        // A lost bed lies in a residence, but in none whose bed was reached.
        Predicate<BlockPos> lostBed = bed -> houses.stream().anyMatch(b -> b.m_71051_(bed))
                && reachedHouses.stream().noneMatch(b -> b.m_71051_(bed));
        // This holds every bed head of the reached houses, including beds already slept in.
        // rehouse skips those through its taken list.
        List<BlockPos> free = new ArrayList<>();
        for (BoundingBox b : reachedHouses) {
            for (BlockPos p : BlockPos.m_121976_(b.m_162395_(), b.m_162396_(), b.m_162398_(),
                    b.m_162399_(), b.m_162400_(), b.m_162401_())) {
                if (Homes.isBedHead(level.m_8055_(p)) && !free.contains(p)) {
                    free.add(p.m_7949_());
                }
            }
        }
        // Starts are worked out against the kept places only, so a dropped spot cannot be anyone's
        // start.
        LivingData.World plan = LivingData.merged(base, List.of(), kept, List.of());
        Map<String, BlockPos> starts = new HashMap<>();
        for (SitePeople.SitePerson p : site.people()) {
            LivingData.Role template = base.roles().get(p.template());
            BlockPos at = template == null ? null
                    : SitePeople.startOf(plan, SitePeople.role(id, template, id + "#" + template.id()));
            // A person whose template is gone gets no start, so a lost bed of theirs is not
            // replaced.
            if (at != null) {
                starts.put(p.id(), at);
            }
        }
        List<SitePeople.SitePerson> people = rehouse(site.people(), lostBed, free, starts);
        DMZSparking.LOGGER.info("[Living] {}: recheck done - {} of {} place(s) kept, {} left out; beds {}.",
                id, kept.size(), site.places().size(), lost,
                people.stream().map(p -> p.id() + " "
                        + (p.home() == null ? "none" : p.home().m_123344_())).toList());
        // The mark is written on a copy of the save, so the old site is left as it was.
        return new SitePeople.Site(id, site.kind(), site.middle(), site.since(), List.copyOf(kept),
                people, checked(site.saved().m_6426_()), false);
    }

    /** The kind of house spot a place id names - furnace, chest or bed - or
        null for any other place, also another village's. */
    static String houseSpot(String siteId, String placeId) {
        // The colon belongs to the prefix. Site "ort_ajissa_p4_m7" therefore does not claim
        // "ort_ajissa_p4_m70:werk_1".
        String prefix = siteId + ":";
        if (placeId == null || !placeId.startsWith(prefix)) {
            return null;
        }
        String name = placeId.substring(prefix.length());
        return name.startsWith("werk_") ? "furnace"
                : name.startsWith("vorrat_") ? "chest"
                : name.startsWith("heim_") ? "bed" : null;
    }

    /** Gives every person whose bed was lost the nearest free bed near their
        start, or none; everyone else keeps theirs. */
    static List<SitePeople.SitePerson> rehouse(List<SitePeople.SitePerson> people,
                                               Predicate<BlockPos> lost,
                                               List<BlockPos> free, Map<String, BlockPos> starts) {
        // Homes that stay are booked before anyone moves, so a moved person never gets a bed
        // someone keeps.
        List<BlockPos> taken = new ArrayList<>();
        for (SitePeople.SitePerson p : people) {
            if (p.home() != null && !lost.test(p.home())) {
                taken.add(p.home());
            }
        }
        List<SitePeople.SitePerson> out = new ArrayList<>();
        // People are handled in list order, so the earlier one gets first pick of a free bed. The
        // partner always stays as it was.
        for (SitePeople.SitePerson p : people) {
            if (p.home() == null || !lost.test(p.home())) {
                out.add(p);
                continue;
            }
            BlockPos start = starts.get(p.id());
            // With no start, or no free bed within BED_REACH, the person ends up with no home.
            BlockPos bed = start == null ? null : Homes.nearest(free, taken, start, BED_REACH);
            if (bed != null) {
                taken.add(bed);
            }
            out.add(new SitePeople.SitePerson(p.id(), p.template(), bed, p.partner()));
        }
        return List.copyOf(out);
    }

    /** The block in front of a furnace or chest - or null when it has no facing. */
    private static BlockPos front(ServerLevel level, BlockPos at) {
        if (at == null) {
            return null;
        }
        BlockState state = level.m_8055_(at);
        // Only blocks with a horizontal facing get a front; any other block yields null and the
        // spot is skipped.
        Direction facing = state.m_61138_((Property<?>) BlockStateProperties.f_61374_)
                ? state.m_61143_(BlockStateProperties.f_61374_) : null;
        return facing == null ? null : at.m_121945_(facing);
    }

    /** Lays one house spot when a stand is found near it and the way from the
        plaza reaches it; tells whether it did. */
    private static boolean spot(ServerLevel level, String id, List<LivingData.Place> places,
                                PathfinderMob probe, BlockPos from, String part, String name,
                                BlockPos target, BlockPos near, String what) {
        // A missing furnace, chest or bed, or one with no front, lays no spot and counts as not
        // reached.
        if (target == null || near == null) {
            return false;
        }
        BlockPos stand = SitePeople.standNear(level, near);
        if (stand == null) {
            SitePeople.told(level, id, what + " (no spot to stand - left out)", near);
            return false;
        }
        SitePeople.told(level, id, what + " (" + part + ")", stand);
        if (!tell(id, what, part, stand, from, way(level, probe, from, stand))) {
            return false;
        }
        places.add(SitePeople.point(id + ":" + name, SitePeople.group(id, part), stand, target));
        return true;
    }

    /** Logs one spot's way from the plaza; tells whether it was reached. */
    private static boolean tell(String id, String what, String part, BlockPos stand,
                                BlockPos from, Path way) {
        // A path counts as reached only when it arrives at the target, not just when one was
        // found.
        boolean reached = way != null && way.m_77403_();
        DMZSparking.LOGGER.info("[Living] {}: {} {} at {} from the plaza at {}: {}"
                        + " (way ends at {}, {} nodes){}.",
                id, what, part, stand.m_123344_(), from == null ? "-" : from.m_123344_(),
                reached ? "reached" : "LOST",
                way == null ? "-" : way.m_77406_().m_123344_() + " / "
                        + (way.m_77395_() == null ? "-" : way.m_77395_().m_77288_().m_123344_()),
                way == null ? 0 : way.m_77398_(), reached ? "" : " - left out");
        return reached;
    }

    /** The path a resident would walk between two spots, or null without a
        body or a start. */
    static Path way(ServerLevel level, PathfinderMob body, BlockPos from, BlockPos to) {
        if (body == null || from == null) {
            return null;
        }
        // The probe stands on the block centre at the start, on the ground, so the search begins
        // from a standing body.
        body.m_7678_(from.m_123341_() + 0.5, from.m_123342_(), from.m_123343_() + 0.5, 0f, 0f);
        body.m_6853_(true);
        // The search region spans both ends plus ROOM on every side. For example, from (0,64,0) to
        // (10,64,30) it gives (-24,40,-24) to (34,88,54).
        BlockPos low = new BlockPos(Math.min(from.m_123341_(), to.m_123341_()) - ROOM,
                Math.min(from.m_123342_(), to.m_123342_()) - ROOM,
                Math.min(from.m_123343_(), to.m_123343_()) - ROOM);
        BlockPos high = new BlockPos(Math.max(from.m_123341_(), to.m_123341_()) + ROOM,
                Math.max(from.m_123342_(), to.m_123342_()) + ROOM,
                Math.max(from.m_123343_(), to.m_123343_()) + ROOM);
        PathFinder finder = new PathFinder(body.m_21573_().m_26575_(), NODES);
        // One target, a range of 512, reach 1 and depth multiplier 1. NODES caps the visited
        // nodes, so very long ways come back unreached.
        return finder.m_77427_(new PathNavigationRegion(level, low, high), body, Set.of(to), 512.0f, 1, 1.0f);
    }

    /** Whether a place or person id belongs to an Ajissa village. */
    static boolean ours(String placeId) {
        // Matches people ("..._2") and places ("...:werk_1") alike, but not other villages' ids
        // such as "ort_dorf_...".
        return placeId != null && placeId.startsWith("ort_ajissa_");
    }

    /** A person's look index: the village part of the id seeds a start, and
        each seat steps 13 on from it, so a village's seats look different. */
    static int look(String personId) {
        // For "ort_ajissa_p4_m7_2" the seat is 2 and the seed text is "ort_ajissa_p4_m7". A
        // negative seat still maps into 0..35 through floorMod.
        int cut = personId.lastIndexOf('_');
        // Ids without a trailing seat number count as seat 0 of the whole id.
        int seat = 0;
        try {
            seat = Integer.parseInt(personId.substring(cut + 1));
        } catch (NumberFormatException notASeat) {
            // A tail that is not a number makes the whole id the seed, with seat 0.
            cut = personId.length();
        }
        int start = (int) Math.floorMod(
                SaiyanLook.seed(0L, "ajissa:" + personId.substring(0, Math.max(0, cut))), 36L);
        // 13 shares no factor with 36, so 36 seats pass through every look once before any
        // repeats. Seats 1 to 3 from start s land on s+13, s+26 and s+3.
        return Math.floorMod(start + seat * 13, 36);
    }

    /** Skin, tint and size are read off the look index in that order. */
    static String skin(String personId) {
        // Look 25 gives skin 25 % 3 = 1 ("haendler_1"), tint (25 / 3) % 4 = 0 (0xFFFFFF) and size
        // 25 / 12 = 2 (1.08).
        return SKINS.get(look(personId) % SKINS.size());
    }

    static int tint(String personId) {
        return TINTS[(look(personId) / SKINS.size()) % TINTS.length];
    }

    static float size(String personId) {
        // The look stays below 36 = 3 * 4 * 3, so the size index stays within 0..2.
        return SIZES[look(personId) / (SKINS.size() * TINTS.length)];
    }

    /* ------------------------------------------------------ the dev check */

    /** The village's constants and rules, on no level: the plaza points off
        the spring and the other points, the id read off the start chunk, the
        look fixed by the id and held apart inside the village. Empty = all
        right. */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        List<Vec3> others = new ArrayList<>(NamekVillage.plazaTaken());
        others.addAll(TRADER_SLOTS);
        for (Vec3 p : SQUARE) {
            // The centre piece's plaza spans local x and z from 0 to 12 at height 1. The spring's
            // block takes 3 to 9, and points may not lie there.
            if (p.f_82479_ < 0 || p.f_82479_ >= 13 || p.f_82481_ < 0 || p.f_82481_ >= 13 || p.f_82480_ != 1
                    || (p.f_82479_ >= 3 && p.f_82479_ < 10 && p.f_82481_ >= 3 && p.f_82481_ < 10)) {
                wrong.add("a plaza point " + p + " lies off the plaza or in the spring");
            }
            for (Vec3 o : others) {
                if (Math.hypot(p.f_82479_ - o.f_82479_, p.f_82481_ - o.f_82481_) < KEEP_OFF) {
                    wrong.add("a plaza point " + p + " stands on the prologue's or a trader's point " + o);
                }
            }
        }
        // Negative chunk coordinates are written with m and positive ones with p, so chunk (-3,
        // 12) reads "m3_p12".
        if (!"ort_ajissa_m3_p12".equals(SitePeople.siteId("ajissa", new ChunkPos(-3, 12)))) {
            wrong.add("an Ajissa village's id is not read off its start chunk");
        }
        Set<String> looks = new HashSet<>();
        for (int i = 1; i <= 3; i++) {
            String id = "ort_ajissa_p4_m7_" + i;
            String skin = skin(id);
            if (!skin.equals(skin(id)) || tint(id) != tint(id) || size(id) != size(id)) {
                wrong.add("a villager's look is not fixed by the id");
            }
            if (LivingData.texture(skin).isEmpty() || Islanders.textures().contains(LivingData.texture(skin))) {
                wrong.add(id + " wears no DragonMineZ skin, or a prologue figure's");
            }
            if (size(id) < 0.8f || size(id) > 1.25f) {
                wrong.add(id + " has a size out of a Namekian's range");
            }
            looks.add(skin + "/" + tint(id) + "/" + size(id));
        }
        if (looks.size() != 3) {
            wrong.add("two people of one village look alike");
        }
        if (!ours("ort_ajissa_p4_m7_2") || !ours("ort_ajissa_p4_m7:werk_1")
                || ours("ort_dorf_p1_p2_1") || ours(null)) {
            wrong.add("an Ajissa villager or place is not told apart from Vegeta's for the walk's log line");
        }
        checkRecheck(wrong);
        return wrong;
    }

    /** The recheck's rules, on no level: which villages owe the check by the
        save's mark, the house spot ids, and the rehousing. */
    private static void checkRecheck(List<String> wrong) {
        String id = "ort_ajissa_p4_m7";
        List<LivingData.Place> places = List.of(SitePeople.point(id + ":platz_1",
                id + "@platz", new BlockPos(0, 70, 0), new BlockPos(1, 70, 0)));
        SitePeople.Site old = new SitePeople.Site(id, KIND, BlockPos.f_121853_,
                3L, places, List.of(), new CompoundTag(), false);
        CompoundTag zero = new CompoundTag();
        zero.m_128405_("pruefstand", 0);
        SitePeople.Record r = new SitePeople.Record();
        r.sites.put(id, new SitePeople.Site(id, KIND, BlockPos.f_121853_, 3L, places, List.of(),
                checked(new CompoundTag()), false));
        // A save written and loaded back must keep the checked mark.
        SitePeople.Site back = SitePeople.Record.load(r.m_7176_(new CompoundTag())).sites.get(id);
        if (!unchecked(old)
                || !unchecked(new SitePeople.Site(id, KIND, BlockPos.f_121853_, 3L, places, List.of(), zero, false))
                || back == null || unchecked(back)
                || unchecked(new SitePeople.Site("ort_dorf_p1_p2", "dorf",
                        BlockPos.f_121853_, 3L, places, List.of(), new CompoundTag(), false))
                || unchecked(new SitePeople.Site(id, KIND, BlockPos.f_121853_, 0L, List.of(), List.of(),
                        new CompoundTag(), true))) {
            wrong.add("which villages are rechecked for access is not read off the save's mark"
                    + " (missing = not yet, Vegeta's and broken never)");
        }
        // The spot ids are read through the village's name:
        if (!"furnace".equals(houseSpot(id, id + ":werk_2"))
                || !"chest".equals(houseSpot(id, id + ":vorrat_1"))
                || !"bed".equals(houseSpot(id, id + ":heim_3"))
                || houseSpot(id, id + ":platz_1") != null
                || houseSpot(id, "ort_ajissa_p4_m70:werk_1") != null) {
            wrong.add("a village's house spots are not told from its plaza, or from another village's");
        }
        /* The rehousing, on fixtures: beds with x from 20 to 29 are lost;
         * a, b and c are the free beds, and a is already slept in. */
        BlockPos a = new BlockPos(2, 70, 2), b = new BlockPos(4, 70, 2), c = new BlockPos(6, 70, 2);
        BlockPos b1 = new BlockPos(22, 70, 2), b2 = new BlockPos(24, 70, 2);
        BlockPos outside = new BlockPos(50, 70, 2);
        // Beds with x from 20 to 29 are lost: b1 and b2 are, while a and "outside" are not.
        Predicate<BlockPos> lost = items -> items.m_123341_() >= 20
                && items.m_123341_() <= 29;
        List<SitePeople.SitePerson> before = List.of(
            new SitePeople.SitePerson(id + "_1", "ajissa_a", a, null),
            new SitePeople.SitePerson(id + "_2", "ajissa_b", b1, id + "_3"),
            new SitePeople.SitePerson(id + "_3", "ajissa_c", b2, id + "_2"),
            new SitePeople.SitePerson(id + "_4", "ajissa_d", null, null),
            new SitePeople.SitePerson(id + "_5", "ajissa_e", outside, null));
        Map<String, BlockPos> starts = Map.of(
            id + "_1", a, id + "_2", b, id + "_3", new BlockPos(0, 70, 200),
            id + "_4", c, id + "_5", outside);
        List<SitePeople.SitePerson> after = rehouse(before, lost, List.of(a, b, c), starts);
        if (after.size() != before.size() || !after.get(0).equals(before.get(0))
                // The lost bed is replaced by the free bed at the start (b), not the taken one (a).
                || !b.equals(after.get(1).home())
                // This start is too far from every free bed, so no bed is given.
                || after.get(2).home() != null
                || !after.get(3).equals(before.get(3))
                // A home that is not lost is kept.
                || !after.get(4).equals(before.get(4))
                || !(id + "_3").equals(after.get(1).partner())
                || !(id + "_2").equals(after.get(2).partner())) {
            wrong.add("rehousing after the recheck moves a reachable bed, double-books one,"
                    + " or changes more than a lost bed");
        }
        // Rehoused homes are never lost and stay booked, so a second pass must change nothing.
        if (!after.equals(rehouse(after, lost, List.of(a, b, c), starts))) {
            wrong.add("rehousing after the recheck is not settled on a second pass");
        }
    }
}
