package com.nornelio.dmzsparking.vegeta;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * One built place on Vegeta - bibliothek/dorf/weiler/technikweiler/
 * aussenposten. The plan's parts are placed as templates, the ground is
 * graded around them and they are joined by paths.
 *
 * A place that cannot be built - no fitting in the terrain, not enough
 * houses - is not built at all.
 */
public class VegetaSiteStructure extends Structure {

    /**
     * site is required; every_element_in_biomes defaults to false, and fixed_set defaults to the
     * empty string, which this class treats as no fixed set.
     */
    public static final Codec<VegetaSiteStructure> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            m_226567_(instance),
            Codec.STRING.fieldOf("site").forGetter(s -> s.site),
            Codec.BOOL.optionalFieldOf("every_element_in_biomes", false)
                    .forGetter(s -> s.everyElementInBiomes),
            Codec.STRING.optionalFieldOf("fixed_set", "").forGetter(s -> s.fixedSet)
    ).apply(instance, (settings, site, everyElementInBiomes, fixedSet) -> new VegetaSiteStructure(settings, site,
            everyElementInBiomes, fixedSet)));

    /** Largest floor offset allowed between the placed parts. */
    static final int MAX_SPREAD = 14;
    /** Largest floor offset allowed between the parts of a technikweiler. */
    static final int TECH_SPREAD = 5;
    /** Farthest a part may stand from the place's middle, per axis. */
    static final int MAX_REACH = 112;
    /** Widest grading skirt around a part. */
    static final int SKIRT = 8;

    /**
     * A place of a fixed set is built only at the first candidate of the set
     * where it can be laid out within its biomes; if an earlier candidate
     * qualifies, this one is not built.
     */
    private boolean firstFixed(GenerationContext context) {
        List<net.minecraft.world.level.ChunkPos> candidates =
                FixedPlacement.candidates(context.f_226621_(), fixedSet);
        // A chunk that is not among the set's candidates never carries this place.
        int own = candidates.indexOf(context.f_226628_());
        if (own < 0) return false;
        for (int k = 0; k < own; k++) {
            // Same context with the earlier candidate's chunk, so lay() and its cache key see that
            // candidate and repeated checks reuse its layout.
            GenerationContext earlier = new GenerationContext(context.f_226621_(), context.f_226622_(),
                    context.f_226623_(), context.f_226624_(), context.f_226625_(), context.f_226627_(),
                    candidates.get(k), context.f_226629_(), context.f_226630_());
            Laid laid = lay(earlier);
            // An earlier candidate wins only if it lays out and its first floor lies in the
            // place's biomes. exit() makes the same test, so both agree on which candidate is
            // built.
            if (laid != null && inBiomes(earlier, laid.cx(), startY(laid), laid.cz()))
                return false;
        }
        return true;
    }

    /** Floor level of the first placed part */
    private static int startY(Laid laid) {
        // Origin Y 64 and ground 2 give 66. layNow never returns a place with nothing placed, so
        // index 0 exists.
        return laid.placed().get(0).origin().m_123342_() + laid.placed().get(0).element().ground();
    }

    private final String site;
    private final boolean everyElementInBiomes;
    private final String fixedSet;

    public VegetaSiteStructure(StructureSettings settings, String site, boolean everyElementInBiomes) {
        this(settings, site, everyElementInBiomes, "");
    }

    public VegetaSiteStructure(StructureSettings settings, String site, boolean everyElementInBiomes, String fixedSet) {
        super(settings);
        this.site = site;
        this.everyElementInBiomes = everyElementInBiomes;
        this.fixedSet = fixedSet;
    }

    /** How far around a place's block protected ground is looked for */
    static final int VALLEY_MARGIN = 160;

    static boolean protectedGround(int x, int z) {
        VegetaGround g = VegetaGround.get();
        // Without ground data nothing counts as protected.
        if (g == null) return false;
        // Samples a 5 by 5 grid at offsets -160, -80, 0, 80 and 160 on each axis; any positive
        // weight blocks the place.
        for (int dx = -VALLEY_MARGIN; dx <= VALLEY_MARGIN; dx += 80)
            for (int dz = -VALLEY_MARGIN; dz <= VALLEY_MARGIN; dz += 80)
                if (g.weight(x + dx, z + dz) > 0) return true;
        return false;
    }

    /** One building of the plan, found and anchored */
    record Placed(SitePlan.Element element, ResourceLocation id, BlockPos origin, Rotation rotation, BoundingBox box) {}

    /** A place fully worked out: its plan, what stands where, and its middle */
    private record Laid(SitePlan.Plan plan, List<Placed> placed, int target, int planned, int cx, int cz) {}

    @Override
    public Optional<GenerationStub> m_214086_(GenerationContext context) {
        // Without this, every candidate of a fixed set would build its own copy.
        if (!fixedSet.isEmpty() && !firstFixed(context)) return Optional.empty();
        Laid laid = lay(context);
        return laid == null ? Optional.empty() : Optional.of(stub(context, laid));
    }

    /** Where the place's last path ends, its middle, and how far its parts reach from the middle */
    public Exit exit(GenerationContext context) {
        if (!fixedSet.isEmpty() && !firstFixed(context)) return null;
        ChunkPos chunk = context.f_226628_();
        // A cheap biome test on the block's column before any layout work.
        if (!inBiomesAtAnyHeight(context, chunk.m_151390_(), chunk.m_151393_())) return null;
        Laid laid = lay(context);
        if (laid == null || !inBiomes(context, laid.cx(), startY(laid), laid.cz())
                || laid.plan().paths().isEmpty()) return null;
        // End points are relative to the middle: middle (100, 200) and end (-30, 12) give an exit
        // at (70, 212).
        int[][] out = laid.plan().paths().get(laid.plan().paths().size() - 1);
        int[] end = out[out.length - 1];
        // Reach is the farthest box corner from the middle, rounded up; a corner 3 and 4 blocks
        // off gives 5.
        int reach = 0;
        for (Placed p : laid.placed()) {
            BoundingBox b = p.box();
            // Boxes are axis-aligned, so the farthest point of a box from the middle is one of its
            // four corners.
            for (int x : new int[]{b.m_162395_(), b.m_162399_()})
                for (int z : new int[]{b.m_162398_(), b.m_162401_()})
                    reach = Math.max(reach, (int) Math.ceil(Math.hypot(x - laid.cx(), z - laid.cz())));
        }
        return new Exit(laid.cx() + end[0], laid.cz() + end[1], laid.cx(), laid.cz(), reach);
    }

    public record Exit(int x, int z, int middleX, int middleZ, int reach) {}

    /**
     * Laid-out places by structure, seed and block, so that repeated asks for
     * the same place reuse the first result, including a failed one
     */
    private record LaidKey(VegetaSiteStructure site, long seed, int cx, int cz) {}

    private static final Map<LaidKey, Optional<Laid>> LAID = new ConcurrentHashMap<>();

    static final int LAID_MAX = 2048;

    private Laid lay(GenerationContext context) {
        LaidKey key = new LaidKey(this, context.f_226627_(),
                context.f_226628_().f_45578_, context.f_226628_().f_45579_);
        // A null from the map means never laid out; an empty Optional means laid out and failed,
        // so failed places are remembered as well and not retried.
        Optional<Laid> kept = LAID.get(key);
        if (kept != null) return kept.orElse(null);
        Laid laid = layNow(context);
        // The whole map is dropped once it grows past LAID_MAX rather than single entries being
        // evicted; the next asks lay their places out anew. Two callers missing the same key at
        // once both lay it out, and the last put stands.
        if (LAID.size() > LAID_MAX) LAID.clear();
        LAID.put(key, Optional.ofNullable(laid));
        return laid;
    }

    static void forgetLaid() {
        LAID.clear();
    }

    private Laid layNow(GenerationContext context) {
        ChunkPos chunk = context.f_226628_();
        int cx = chunk.m_151390_(), cz = chunk.m_151393_();
        if (protectedGround(cx, cz)) return null;

        Map<String, SitePlan.Element> table = SitePlan.elements();
        if (table.isEmpty()) return null;
        long seed = context.f_226626_().m_188505_();

        // no place where water stands on the middle column
        if (ground(context, cx, cz) == null) return null;

        boolean village = "dorf".equals(site);
        boolean hamlet = "weiler".equals(site);
        boolean tech = "technikweiler".equals(site);
        int target = -1, planned = -1;
        SitePlan.Plan plan;
        List<Placed> placed;
        try {
            if (village) {
                VillagePlan.Result v = VillagePlan.plan(seed, table, villageGround(context, cx, cz));
                if (v == null) return null;
                plan = v.plan();
                target = v.target();
                // Bit 1 marks the post, bit 2 the tower; both give 3.
                planned = (v.post() ? 1 : 0) | (v.tower() ? 2 : 0);
            } else {
                // weiler and technikweiler are planned against the ground
                plan = hamlet || tech ? SitePlan.plan(site, seed, table, villageGround(context, cx, cz))
                        : SitePlan.plan(site, seed, table, VillagePlan.DRY,
                                SitePlan.FIXED_POSTS.getOrDefault(fixedSet, -1));
            }
            // For dorf, weiler and technikweiler one unfit part fails the place; other sites drop
            // the unfit part and keep the rest.
            placed = place(context, table, plan, cx, cz, village || hamlet || tech);
        } catch (LinkageError missingFit) {
            if (!reported) {
                reported = true;
                DMZSparking.LOGGER.error(
                        "[Vegeta] DragonMineZ' terrain fit is missing ({}) - recurring places are skipped.",
                        missingFit.toString());
            }
            return null;
        }
        if (placed == null || placed.isEmpty()) return null;
        // A weiler needs at least 2 houses and a technikweiler at least 4; a dorf must have
        // exactly the houses its plan aimed for.
        if (hamlet && placed.stream().filter(p -> VillagePlan.house(p.element().name())).count() < 2)
            return null;
        if (tech && placed.stream().filter(p -> VillagePlan.house(p.element().name())).count() < 4)
            return null;
        if (village && placed.stream().filter(p -> VillagePlan.house(p.element().name())).count() != target)
            return null;
        return new Laid(plan, placed, target, planned, cx, cz);
    }

    /**
     * The stub holds only what is cheap and the decisions taken once - the
     * heavy work runs in the pieces
     */
    private GenerationStub stub(GenerationContext context, Laid laid) {
        List<Placed> placed = laid.placed();
        SitePlan.Plan plan = laid.plan();
        int cx = laid.cx(), cz = laid.cz();
        int[] skirts = skirts(placed);
        int houses = laid.target(), extras = laid.planned();
        int startY = startY(laid);
        StructureTemplateManager templates = context.f_226625_();
        // ground data per placed part, rotated as it is placed: floor level,
        // skirt, box and doors with their facing
        List<VegetaSiteGround.Part> parts = new ArrayList<>();
        List<VegetaSiteGround.Door> doors = new ArrayList<>();
        for (int i = 0; i < placed.size(); i++) {
            Placed p = placed.get(i);
            parts.add(new VegetaSiteGround.Part(p.element().name(), p.origin(), p.rotation(),
                    p.element().ground(), skirts[i], p.box()));
            int floor = p.origin().m_123342_() + p.element().ground();
            // Door offsets turn with the part around the template origin. The facing is turned as
            // a direction; d[4] is passed through unchanged.
            for (int[] d : p.element().doors()) {
                BlockPos at = p.origin().m_121955_(StructureTemplate.m_74593_(
                        new BlockPos(d[0], 0, d[1]), Mirror.NONE, p.rotation(), BlockPos.f_121853_));
                BlockPos facing = StructureTemplate.m_74593_(new BlockPos(d[2], 0, d[3]),
                        Mirror.NONE, p.rotation(), BlockPos.f_121853_);
                doors.add(new VegetaSiteGround.Door(p.element().name(), at.m_123341_(), at.m_123343_(),
                        facing.m_123341_(), facing.m_123343_(), d[4], floor));
            }
        }
        // The stub stands at the middle on the first part's floor. Pieces are added in this order:
        // grading, ground stage 0, buildings, paths, ground stage 1.
        return new GenerationStub(new BlockPos(cx, startY, cz), builder -> {
            // grade the terrain around each part first, the buildings on top
            for (int i = 0; i < placed.size(); i++) {
                Placed p = placed.get(i);
                builder.m_142679_(VegetaSiteFit.terrain(p.id(), p.origin(), p.rotation(), p.box(),
                        p.element().ground(), skirts[i]));
            }
            builder.m_142679_(new VegetaSiteGround(0, parts, doors, houses, extras));
            for (Placed p : placed)
                builder.m_142679_(VegetaSiteFit.placed(templates, p.id(), p.origin(), p.rotation()));
            builder.m_142679_(new VegetaPathPiece(cx, cz, startY, plan.paths(), plan.discs()));
            builder.m_142679_(new VegetaSiteGround(1, parts, doors, houses, extras));
        });
    }

    /**
     * Anchors the plan's parts on the terrain. A part out of reach, in water
     * or on columns already taken is skipped, or fails the whole place if
     * {@code whole} is set. Null: nothing placed or the floors spread too far
     */
    private List<Placed> place(GenerationContext context, Map<String, SitePlan.Element> table,
            SitePlan.Plan plan, int cx, int cz, boolean whole) {
        StructureTemplateManager templates = context.f_226625_();
        List<Placed> out = new ArrayList<>();
        Set<Long> taken = new HashSet<>();
        int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;

        // an aussenposten keeps one floor level for all of its parts
        Integer common = null;
        for (SitePlan.Part p : plan.parts()) {
            if (Math.abs(p.x()) > MAX_REACH || Math.abs(p.z()) > MAX_REACH) {
                if (whole) return null;
                continue;
            }
            SitePlan.Element e = table.get(p.name());
            // A part whose element is missing from the table is always skipped, even when whole is
            // set.
            if (e == null) continue;
            // The plan's rotation indexes Rotation.values() and must lie from 0 to 3.
            Rotation r = Rotation.values()[p.rotation()];

            // The part is anchored at its middle on the planned block
            BlockPos middle = StructureTemplate.m_74593_(new BlockPos(e.middleX(), 0, e.middleZ()),
                    Mirror.NONE, r, BlockPos.f_121853_);
            // The origin is chosen so the rotated middle lands on the planned block: middle
            // rotated to (5, 3), planned at cx+10, cz-4, gives origin cx+5, cz-7.
            int ox = cx + p.x() - middle.m_123341_(), oz = cz + p.z() - middle.m_123343_();

            // the floor is the median of the sample columns; a part with any
            // sample column under water is not placed
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("dmzsparking", "vegeta_orte/" + p.name());
            StructureTemplate template = VegetaSiteFit.template(templates, id);
            List<int[]> samples = VegetaSiteFit.samples(template, e.ground());
            int[] tops = new int[samples.size()];
            boolean wet = false;
            for (int i = 0; i < tops.length && !wet; i++) {
                BlockPos s = StructureTemplate.m_74593_(new BlockPos(samples.get(i)[0], 0, samples.get(i)[1]),
                        Mirror.NONE, r, BlockPos.f_121853_);
                int[] column = column(context, ox + s.m_123341_(), oz + s.m_123343_());
                // Wet when the topmost non-air block stands above the floor. The scan stops at the
                // first wet sample; the remaining tops stay unset, but the part is dropped anyway.
                wet = column[1] > column[0];
                tops[i] = column[0];
                // With everyElementInBiomes, one sample column out of the biomes fails the whole
                // place, even when whole is false. The test is one block above the floor.
                if (everyElementInBiomes
                        && !inBiomes(context, ox + s.m_123341_(), column[0] + 1, oz + s.m_123343_()))
                    return null;
            }
            if (wet) {
                if (whole) return null;
                continue;
            }
            Arrays.sort(tops);
            // The upper median for an even count: tops 62, 63, 65, 70 give index 2, floor 65.
            int floor = tops[tops.length / 2];
            if ("aussenposten".equals(site)) {
                // Set by the first part that passes the wet test, even if that part is then
                // dropped for sharing columns.
                if (common == null) common = floor;
                floor = common;
            }

            // no grounded column of a part may be shared with another part
            List<Long> columns = new ArrayList<>();
            boolean meets = false;
            for (int lx = 0; lx < template.m_163801_().m_123341_() && !meets; lx++) {
                for (int lz = 0; lz < template.m_163801_().m_123343_(); lz++) {
                    if (!VegetaSiteFit.grounded(template, lx, lz, e.ground())) continue;
                    BlockPos w = StructureTemplate.m_74593_(new BlockPos(lx, 0, lz),
                            Mirror.NONE, r, BlockPos.f_121853_);
                    long key = ChunkPos.m_45589_(
                            ox + w.m_123341_(), oz + w.m_123343_());
                    if (taken.contains(key)) {
                        meets = true;
                        break;
                    }
                    columns.add(key);
                }
            }
            if (meets) {
                if (whole) return null;
                continue;
            }
            // Columns are reserved only once the part is kept, so a dropped part blocks nothing.
            taken.addAll(columns);
            BlockPos origin = new BlockPos(ox, floor - e.ground(), oz);
            BoundingBox box = template.m_74633_(
                    new StructurePlaceSettings().m_74379_(r), origin);
            out.add(new Placed(e, id, origin, r, box));
            low = Math.min(low, floor);
            high = Math.max(high, floor);
        }
        // Floors 60 to 75 spread 15 and fail the 14 limit; a technikweiler fails above 5.
        if (out.isEmpty() || high - low > ("technikweiler".equals(site) ? TECH_SPREAD : MAX_SPREAD))
            return null;

        return out;
    }

    /**
     * How far the grading of one part may reach beside it: the free blocks
     * between its box and the nearest neighbour, capped at SKIRT - so the
     * skirts stop where another part's box begins
     */
    static int[] skirts(List<Placed> placed) {
        BoundingBox[] boxes = new BoundingBox[placed.size()];
        for (int i = 0; i < boxes.length; i++) boxes[i] = placed.get(i).box();
        return skirts(boxes);
    }

    static int[] skirts(BoundingBox[] boxes) {
        int[] out = new int[boxes.length];
        for (int i = 0; i < boxes.length; i++) {
            int s = SKIRT;
            // Each skirt is the smallest non-negative gap to any other box, capped at SKIRT: alone
            // 8, gap 3 gives 3, touching or overlapping 0.
            for (int j = 0; j < boxes.length; j++)
                if (i != j) s = Math.min(s, Math.max(0, gap(boxes[i], boxes[j])));
            out[i] = s;
        }
        return out;
    }

    /** Free blocks between two boxes on the ground (0: neighbouring, negative: overlapping) */
    static int gap(BoundingBox a, BoundingBox b) {
        // On each axis the free blocks between the boxes, negative where they overlap on that
        // axis. a spans x 0 to 10 and near 14 to 20: 14 - 10 - 1 = 3. Their z ranges overlap, so
        // gz is negative and the larger value, 3, counts.
        int gx = Math.max(b.m_162395_() - a.m_162399_(), a.m_162395_() - b.m_162399_()) - 1;
        int gz = Math.max(b.m_162398_() - a.m_162401_(), a.m_162398_() - b.m_162401_()) - 1;
        return Math.max(gx, gz);
    }

    /** Floor and surface Y of one column from the chunk noise */
    private static int[] column(GenerationContext context, int x, int z) {
        NoiseColumn column = context.f_226622_().m_214184_(x, z, context.f_226629_(), context.f_226624_());
        int min = context.f_226629_().m_141937_();
        int surface = Integer.MIN_VALUE, floor = Integer.MIN_VALUE;
        // Scanned from the top down: the surface is the first non-air block; the floor is the
        // first block passing the test, where the scan ends.
        for (int y = context.f_226629_().m_151558_() - 1; y >= min; y--) {
            BlockState state = column.m_183556_(y);
            if (surface == Integer.MIN_VALUE && !state.m_60795_()) surface = y;
            if (state.m_280555_()) { floor = y; break; }
        }
        // A column with no floor block reports one below the lowest build height.
        if (floor == Integer.MIN_VALUE) floor = min - 1;
        // The second value is never below the first, so a column is wet exactly when the second is
        // greater.
        return new int[]{floor, Math.max(surface, floor)};
    }

    /**
     * Dry-ground test for planning at the place's block, with cached column
     * lookups from the chunk noise
     */
    private static VillagePlan.Ground villageGround(GenerationContext context, int cx, int cz) {
        // The cache lives only as long as this ground test and is not shared between planning
        // runs.
        Map<Long, int[]> seen = new HashMap<>();
        BiFunction<Integer, Integer, int[]> col = (x, z) -> seen
                .computeIfAbsent(ChunkPos.m_45589_(x, z), k -> column(context, x, z));
        Map<String, SitePlan.Element> table = SitePlan.elements();
        StructureTemplateManager templates = context.f_226625_();
        return (name, x, z, rotation) -> {
            if (name.equals("platz")) {
                // for the platz the last argument is its radius; every third
                // column within it must be dry
                for (int dx = -rotation; dx <= rotation; dx += 3)
                    for (int dz = -rotation; dz <= rotation; dz += 3) {
                        // Radius 6 tests offsets -6, -3, 0, 3 and 6 on each axis, skipping those
                        // outside the circle.
                        if (dx * dx + dz * dz > rotation * rotation) continue;
                        int[] c = col.apply(cx + dx, cz + dz);
                        if (c[1] > c[0]) return false;
                    }
                return true;
            }
            if (name.equals("weg")) {
                return col.apply(cx + x, cz + z)[1] <= col.apply(cx + x, cz + z)[0];
            }
            SitePlan.Element e = table.get(name);
            Rotation r = Rotation.values()[rotation];
            BlockPos middle = StructureTemplate.m_74593_(new BlockPos(e.middleX(), 0, e.middleZ()),
                    Mirror.NONE, r, BlockPos.f_121853_);
            // a part fits only if none of its sample columns is wet
            int ox = cx + x - middle.m_123341_(), oz = cz + z - middle.m_123343_();
            StructureTemplate template = VegetaSiteFit.template(templates,
                    ResourceLocation.fromNamespaceAndPath("dmzsparking", "vegeta_orte/" + name));
            for (int[] s : VegetaSiteFit.samples(template, e.ground())) {
                BlockPos w = StructureTemplate.m_74593_(new BlockPos(s[0], 0, s[1]),
                        Mirror.NONE, r, BlockPos.f_121853_);
                int[] c = col.apply(ox + w.m_123341_(), oz + w.m_123343_());
                if (c[1] > c[0]) return false;
            }
            return true;
        };
    }

    /** Whether any height of the column at x/z carries one of the place's biomes */
    private static boolean inBiomesAtAnyHeight(GenerationContext context, int x, int z) {
        int min = context.f_226629_().m_141937_(), max = context.f_226629_().m_151558_();
        // Steps one biome cell (four blocks) at a time from the lowest to the highest build
        // height.
        for (int q = QuartPos.m_175400_(min); q <= QuartPos.m_175400_(max - 1); q++) {
            Holder<Biome> biome = context.f_226623_().m_203407_(
                    QuartPos.m_175400_(x), q, QuartPos.m_175400_(z), context.f_226624_().m_224579_());
            if (context.f_226630_().test(biome)) return true;
        }
        return false;
    }

    private static boolean inBiomes(GenerationContext context, int x, int y, int z) {
        Holder<Biome> biome = context.f_226623_().m_203407_(QuartPos.m_175400_(x), QuartPos.m_175400_(y),
                QuartPos.m_175400_(z), context.f_226624_().m_224579_());
        return context.f_226630_().test(biome);
    }

    /** Ground level at the place's block, or null where water stands on it */
    private static Integer ground(GenerationContext context, int x, int z) {
        int floor = context.f_226622_().m_223221_(x, z, Heightmap.Types.OCEAN_FLOOR_WG,
                context.f_226629_(), context.f_226624_());
        int surface = context.f_226622_().m_223221_(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.f_226629_(), context.f_226624_());
        // Null when the world surface stands above the ocean floor, so something other than floor
        // covers the ground there. Otherwise the block below the heightmap's value.
        return surface > floor ? null : floor - 1;
    }

    public String site() {
        return site;
    }

    public boolean everyElementInBiomes() {
        return everyElementInBiomes;
    }

    public String fixedSet() {
        return fixedSet;
    }

    @Override
    public StructureType<?> m_213658_() {
        return VegetaWorldgen.SITE.get();
    }

    static ResourceLocation id(String site) {
        return ResourceLocation.fromNamespaceAndPath("dmzsparking", "vegeta_" + site);
    }

    /** Pure-geometry self-test of the skirt clamp, for the checks command */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // The expected values follow from gap: a to near 3, a to touching 0, a to overlapping
        // negative.
        BoundingBox a = new BoundingBox(0, 60, 0, 10, 70, 10);
        BoundingBox far = new BoundingBox(30, 60, 0, 40, 70, 10);
        BoundingBox near = new BoundingBox(14, 60, 2, 20, 70, 8);
        BoundingBox touching = new BoundingBox(11, 60, 0, 15, 70, 10);
        BoundingBox overlapping = new BoundingBox(8, 60, 8, 15, 70, 15);
        if (gap(a, near) != 3 || gap(near, a) != 3 || gap(a, touching) != 0 || gap(a, overlapping) >= 0)
            wrong.add("gap between boxes miscounted");
        int[] s = skirts(new BoundingBox[]{a, far});
        if (s[0] != SKIRT || s[1] != SKIRT) wrong.add("a skirt was cut with no neighbour in reach");
        s = skirts(new BoundingBox[]{a, near, overlapping});
        if (s[0] != 0 || s[1] != 0 || s[2] != 0) wrong.add("a skirt reaches into a neighbour's box");
        s = skirts(new BoundingBox[]{a, near});
        if (s[0] != 3 || s[1] != 3) wrong.add("a skirt stops short of or past the free columns");
        // neither grown box may meet the other part's box
        for (int i = 0; i < 2; i++) {
            BoundingBox own = i == 0 ? a : near, other = i == 0 ? near : a;
            BoundingBox grown = new BoundingBox(own.m_162395_() - s[i], own.m_162396_(), own.m_162398_() - s[i],
                    own.m_162399_() + s[i], own.m_162400_(), own.m_162401_() + s[i]);
            if (grown.m_71049_(other)) wrong.add("skirt " + s[i] + " still meets the neighbour's box");
        }
        return wrong;
    }

    /**
     * Static, so the missing-fit error is logged once for all places and instances.
     */
    private static volatile boolean reported;
}
