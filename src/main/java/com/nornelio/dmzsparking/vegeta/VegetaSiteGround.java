package com.nornelio.dmzsparking.vegeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Ground work of a site: in the approach stage it levels the ground in front of every doorway
 * to the doorway's floor and ramps it out to the surrounding terrain; in the leaves stage it
 * removes leaves around the site that no log holds any more.
 */
public class VegetaSiteGround extends StructurePiece
{
    /** Stages: site ground first, stranded leaves afterwards. */
    public static final int APPROACH_STAGE = 0;
    public static final int LEAVES_STAGE = 1;

    /** Cells in front of a doorway that are kept level with its floor. */
    static final int APPROACH = 3;
    /** How far the ramp beyond the level approach reaches, one block of height per cell. */
    static final int RAMP = 8;
    /** Steps through leaves that a log holds them over in the flood fill. */
    static final int LEAF_REACH = 6;
    /** Margin around footprints and approaches that the leaf pass covers. */
    static final int LEAF_MARGIN = 7;

    /** A placed template: its name, origin, rotation, ground offset, skirt and bounding box. */
    public record Part(String name, BlockPos origin, Rotation rotation, int ground, int skirt, BoundingBox box)
    {
        public ResourceLocation id() { return ResourceLocation.fromNamespaceAndPath("dmzsparking", "vegeta_orte/" + this.name); }

        /**
         * The floor is the origin height plus the part's ground offset.
         */
        public int floor() { return this.origin.m_123342_() + this.ground; }
    }

    /** A doorway: its threshold cell, facing, width and floor height, and the part it belongs to. */
    public record Door(String part, int x, int z, int dx, int dz, int width, int floor)
    {
        /**
         * Width 3 gives 2, so the level strip covers five cells across, from l = -2 to 2.
         */
        int half() { return this.width / 2 + 1; }
    }

    private final int stage;
    private final List<Part> parts;
    private final List<Door> doors;
    private final int target;
    private final int planned;

    public VegetaSiteGround(int stage, List<Part> parts, List<Door> doors) { this(stage, parts, doors, -1, -1); }

    public VegetaSiteGround(int stage, List<Part> parts, List<Door> doors, int target, int planned)
    {
        // The box is computed from the arguments because the fields are not yet set.
        super(VegetaWorldgen.SITE_GROUND_PIECE.get(), 0, box(stage, parts, doors));
        this.stage = stage;
        this.parts = List.copyOf(parts);
        this.doors = List.copyOf(doors);
        this.target = target;
        this.planned = planned;
    }

    public VegetaSiteGround(StructurePieceSerializationContext context, CompoundTag tag)
    {
        super(VegetaWorldgen.SITE_GROUND_PIECE.get(), tag);
        this.stage = tag.m_128451_("stage");
        List<Part> p = new ArrayList<>();
        for(Tag t : tag.m_128437_("parts", 10))
        {
            CompoundTag c = (CompoundTag) t;
            int[] o = c.m_128465_("o");
            int[] b = c.m_128465_("box");
            // Entries whose arrays have the wrong length are dropped without notice.
            if(o.length == 6 && b.length == 6)
            {
                // floorMod keeps the rotation index within 0 to 3 even for negative stored values.
                p.add(new Part(c.m_128461_("name"), new BlockPos(o[0], o[1], o[2]), Rotation.values()[Math.floorMod(o[3], 4)], o[4], o[5], new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5])));
            }
        }
        this.parts = List.copyOf(p);
        List<Door> d = new ArrayList<>();
        ListTag names = tag.m_128437_("door_parts", 8);
        ListTag list = tag.m_128437_("doors", 11);
        for(int i = 0; i < list.size(); i++)
        {
            int[] a = ((IntArrayTag) list.get(i)).m_128648_();
            // Door names come from a parallel list at the same index. A missing name reads as an
            // empty string.
            if(a.length == 6) d.add(new Door(i < names.size() ? names.m_128778_(i) : "", a[0], a[1], a[2], a[3], a[4], a[5]));
        }
        this.doors = List.copyOf(d);
        // Stored only when non-negative, at 131, so an absent key reads back as -1.
        this.target = tag.m_128441_("target") ? tag.m_128451_("target") : -1;
        this.planned = tag.m_128441_("planned") ? tag.m_128451_("planned") : -1;
    }

    /** Target height, {@code -1} when none is stored. */
    public int target() { return this.target; }

    /** Planned height, {@code -1} when none is stored. */
    public int planned() { return this.planned; }

    public int stage() { return this.stage; }

    public List<Part> parts() { return this.parts; }

    public List<Door> doors() { return this.doors; }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag)
    {
        tag.m_128405_("stage", this.stage);
        if(this.target >= 0) tag.m_128405_("target", this.target);
        if(this.planned >= 0) tag.m_128405_("planned", this.planned);
        ListTag p = new ListTag();
        for(Part part : this.parts)
        {
            CompoundTag c = new CompoundTag();
            c.m_128359_("name", part.name());
            // The order here must match the reader: x, y, z, rotation ordinal, ground, skirt.
            c.m_128385_("o", new int[]{part.origin().m_123341_(), part.origin().m_123342_(), part.origin().m_123343_(), part.rotation().ordinal(), part.ground(), part.skirt()});
            BoundingBox b = part.box();
            c.m_128385_("box", new int[]{b.m_162395_(), b.m_162396_(), b.m_162398_(), b.m_162399_(), b.m_162400_(), b.m_162401_()});
            p.add(c);
        }
        tag.m_128365_("parts", p);
        ListTag d = new ListTag();
        ListTag names = new ListTag();
        for(Door door : this.doors)
        {
            d.add(new IntArrayTag(new int[]{door.x(), door.z(), door.dx(), door.dz(), door.width(), door.floor()}));
            names.add(StringTag.m_129297_(door.part()));
        }
        tag.m_128365_("doors", d);
        tag.m_128365_("door_parts", names);
    }

    /**
     * Rectangle {@code {x0, z0, x1, z1}} of the approach in front of a doorway: eleven cells
     * ahead of the threshold, half the doorway plus the ramp to either side.
     */
    private static int[] approachRect(Door d)
    {
        // This equals APPROACH + RAMP, the furthest cell allowance still accepts.
        int reach = APPROACH + 8;
        int side = d.half() + RAMP;
        int ax = d.x() + d.dx(), az = d.z() + d.dz();
        int bx = d.x() + d.dx() * reach, bz = d.z() + d.dz() * reach;
        int px = -d.dz(), pz = d.dx(); // sideways
        // The absolute sideways component is 1 only on the axis across the facing, so the
        // rectangle widens only sideways. Along the facing it spans from the first cell ahead to
        // the eleventh.
        int x0 = Math.min(Math.min(ax, bx) - Math.abs(px) * side, Math.min(ax, bx));
        int x1 = Math.max(Math.max(ax, bx) + Math.abs(px) * side, Math.max(ax, bx));
        int z0 = Math.min(Math.min(az, bz) - Math.abs(pz) * side, Math.min(az, bz));
        int z1 = Math.max(Math.max(az, bz) + Math.abs(pz) * side, Math.max(az, bz));
        return new int[]{x0, z0, x1, z1};
    }

    /**
     * How far the ground at a cell in front of a doorway may differ from its floor: zero on the
     * first {@link #APPROACH} cells within the doorway's half width, then one more per cell ahead
     * or aside; {@code -1} behind the doorway or beyond the ramp.
     */
    static int allowance(Door d, int x, int z)
    {
        int rx = x - d.x(), rz = z - d.z();
        int k = rx * d.dx() + rz * d.dz(); // forward along the doorway
        int l = rx * -d.dz() + rz * d.dx(); // sideways along the doorway
        // The threshold cell itself (k = 0) and anything behind it are outside. Reach ends
        // APPROACH + RAMP = 11 cells ahead.
        if(k < 1 || k > APPROACH + RAMP) return -1;
        // The level strip is widened by the half width. For example, with width 3 (half 2), the
        // cell 5 ahead on the axis gets 2, and the cell 1 ahead and 5 aside gets 3.
        int off = Math.max(Math.max(0, k - APPROACH), Math.max(0, Math.abs(l) - d.half())); // ramp rises one per cell
        return off > RAMP ? -1 : off;
    }

    private static BoundingBox box(int stage, List<Part> parts, List<Door> doors)
    {
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        // The leaves stage grows the box by the same margins inZone uses, so every zone column
        // lies inside the box.
        int grow = stage == LEAVES_STAGE ? LEAF_MARGIN : 0;
        for(Door d : doors)
        {
            int[] r = approachRect(d);
            x0 = Math.min(x0, r[0] - grow);
            z0 = Math.min(z0, r[1] - grow);
            x1 = Math.max(x1, r[2] + grow);
            z1 = Math.max(z1, r[3] + grow);
            // Vertically, the box reaches 32 below each doorway floor and 40 above it.
            y0 = Math.min(y0, d.floor() - 32);
            y1 = Math.max(y1, d.floor() + 24 + 16);
        }
        if(stage == LEAVES_STAGE) for(Part p : parts)
        {
            BoundingBox b = p.box();
            int g = p.skirt() + LEAF_MARGIN;
            x0 = Math.min(x0, b.m_162395_() - g);
            z0 = Math.min(z0, b.m_162398_() - g);
            x1 = Math.max(x1, b.m_162399_() + g);
            z1 = Math.max(z1, b.m_162401_() + g);
            y0 = Math.min(y0, p.floor() - 8);
            y1 = Math.max(y1, Math.max(b.m_162400_(), p.floor() + 24) + 16);
        }
        // With no doorways and no leaf-stage parts the bounds stay unset. A one-block box keeps
        // the piece's box valid.
        if(x0 > x1) // Nothing to cover: a single block at the first part's origin.
        {
            // With no parts, this falls back to the zero position.
            BlockPos o = parts.isEmpty() ? BlockPos.f_121853_ : parts.get(0).origin();
            return new BoundingBox(o.m_123341_(), o.m_123342_(), o.m_123343_(), o.m_123341_(), o.m_123342_(), o.m_123343_());
        }
        return new BoundingBox(x0, y0, z0, x1, y1, z1);
    }

    /**
     * Whether the cell lies on a part's footprint where its template is grounded at the part's
     * ground level; such cells are left alone.
     */
    private boolean footprint(Map<String, StructureTemplate> templates, StructureTemplateManager manager, int x, int z)
    {
        for(Part p : this.parts)
        {
            BoundingBox b = p.box();
            if(x < b.m_162395_() || x > b.m_162399_() || z < b.m_162398_() || z > b.m_162401_()) continue;
            // Maps the world offset back into template coordinates through the inverse rotation
            // about the template origin. Height is ignored.
            BlockPos local = StructureTemplate.m_74593_(new BlockPos(x - p.origin().m_123341_(), 0, z - p.origin().m_123343_()), Mirror.NONE, inverse(p.rotation()), BlockPos.f_121853_);
            // Templates are cached by name for the duration of one chunk's call.
            StructureTemplate t = templates.computeIfAbsent(p.name(), n -> VegetaSiteFit.template(manager, p.id()));
            if(VegetaSiteFit.grounded(t, local.m_123341_(), local.m_123343_(), p.ground())) return true;
        }
        return false;
    }

    /** Undoes a rotation; {@link #check()} verifies it. */
    static Rotation inverse(Rotation r)
    {
        return switch(r)
        {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> r;
        };
    }

    /** Whether a block counts as ground: solid, without fluid, and none of the excluded tags and blocks. */
    static boolean ground(BlockState s)
    {
        // The tag used at 447 to mark logs is among the excluded ones, so a log never counts as
        // ground.
        return s.m_280555_() && s.m_60819_().m_76178_()
            && !s.m_204336_(BlockTags.f_13035_) && !s.m_204336_(BlockTags.f_13106_)
            && !s.m_204336_(BlockTags.f_13047_)
            && !s.m_60713_(Blocks.f_50128_) && !s.m_60713_(Blocks.f_50571_)
            && !s.m_60713_(Blocks.f_50182_) && !s.m_60713_(Blocks.f_50180_) && !s.m_60713_(Blocks.f_50181_);
    }

    /**
     * What the ground should be at this x/z: the surface clamped to the band, i.e. brought to
     * the nearer edge when outside it and left as it is inside.
     */
    static int target(int top, int low, int high) { return Math.max(low, Math.min(high, top)); }

    /**
     * Band the ground of this column must lie in, intersected over every doorway that reaches it;
     * when the bands do not meet, both ends take their midpoint. Returns {@code {low, high, pad}},
     * pad being 1 when the column lies on a level approach and needs headroom, or null when no
     * doorway reaches the column.
     */
    static int[] band(List<Door> doors, int x, int z)
    {
        int low = Integer.MIN_VALUE, high = Integer.MAX_VALUE, pad = 0;
        boolean any = false;
        for(Door d : doors)
        {
            int off = allowance(d, x, z);
            if(off < 0) continue;
            any = true;
            low = Math.max(low, d.floor() - off);
            high = Math.min(high, d.floor() + off);
            // A single doorway with zero allowance is enough for the column to get headroom.
            if(off == 0) pad = 1; // carries the passage
        }
        if(!any) return null;
        if(low > high)
        {
            // Example: doorways with floors 64 and 71 facing each other 10 apart. At the middle
            // cell their bands are [62, 66] and [69, 73], so both ends become floorDiv(135, 2) =
            // 67. floorDiv rounds down for negative sums too.
            int middle = Math.floorDiv(low + high, 2);
            low = middle;
            high = middle;
        }
        return new int[]{low, high, pad};
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot)
    {
        // Any other stage value does nothing.
        if(this.stage == APPROACH_STAGE) this.approach(level, chunkBox);
        else if(this.stage == LEAVES_STAGE) this.leaves(level, chunkBox);
    }

    /** Brings the ground in front of the doorways into its band – each chunk only its cells, footprint cells left alone. */
    private void approach(WorldGenLevel level, BoundingBox chunkBox)
    {
        if(this.doors.isEmpty()) return;
        StructureTemplateManager manager = level.m_6018_().m_215082_();
        Map<String, StructureTemplate> templates = new HashMap<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Clipped to the chunk, so each chunk rewrites only its own columns.
        int x0 = Math.max(chunkBox.m_162395_(), this.f_73383_.m_162395_());
        int x1 = Math.min(chunkBox.m_162399_(), this.f_73383_.m_162399_());
        int z0 = Math.max(chunkBox.m_162398_(), this.f_73383_.m_162398_());
        int z1 = Math.min(chunkBox.m_162401_(), this.f_73383_.m_162401_());
        for(int x = x0; x <= x1; x++) for(int z = z0; z <= z1; z++)
        {
            int[] b = band(this.doors, x, z);
            if(b != null && !this.footprint(templates, manager, x, z)) fitColumn(level, at, x, z, b[0], b[1], b[2] == 1);
        }
    }

    /**
     * Fits one column into its band: carves down to the target when the ground is higher, fills
     * up to it when lower, and clears headroom above a level approach.
     */
    private static void fitColumn(WorldGenLevel level, BlockPos.MutableBlockPos at, int x, int z, int low, int high, boolean pad)
    {
        // The WORLD_SURFACE heightmap minus one is the topmost non-air block.
        int scanTop = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        // The scan goes at most 40 below the band's low edge and never below the world.
        int bottom = Math.max(level.m_141937_(), low - 32 - 8);
        int top = Integer.MIN_VALUE;
        int fluidTop = Integer.MIN_VALUE; // topmost fluid block above the ground
        for(int y = scanTop; y >= bottom; y--)
        {
            BlockState s = level.m_8055_(at.m_122178_(x, y, z));
            if(s.m_60795_()) continue;
            if(ground(s))
            {
                top = y;
                break;
            }
            // Fluid passed on the way down is remembered so a filled top under water gets no
            // surface block.
            if(fluidTop == Integer.MIN_VALUE && !s.m_60819_().m_76178_()) fluidTop = y;
        }
        // A column without ground inside the scan range is left untouched.
        if(top == Integer.MIN_VALUE) return;
        BlockState surface = level.m_8055_(at.m_122178_(x, top, z));
        // Each layer falls back to the one above it when its own block is no ground.
        BlockState under = groundOr(level, at, x, top - 1, z, surface);
        BlockState deep = groundOr(level, at, x, top - 5, z, under);
        int target = target(top, low, high);
        if(target < top)
        {
            // Clearing stops 24 above the target or at the old surface, whichever is lower.
            for(int y = target + 1; y <= Math.min(scanTop, target + 24); y++)
            {
                // Flag 2 sends the change to clients without neighbour updates.
                if(!level.m_8055_(at.m_122178_(x, y, z)).m_60795_()) level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
            }
            // After carving, the new top takes the old surface block, but only if it is ground.
            if(ground(level.m_8055_(at.m_122178_(x, target, z)))) level.m_7731_(at, surface, 2);
        }
        else if(target > top)
        {
            // Under a fluid the top gets the layer below the surface instead of the surface block.
            BlockState skin = target <= fluidTop ? under : surface;
            // At most 33 blocks are filled. The top gets the skin, the three below it get the
            // under-layer, and deeper blocks get the deep layer.
            for(int y = Math.max(top + 1, target - 32); y <= target; y++) level.m_7731_(at.m_122178_(x, y, z), y == target ? skin : (target - y <= 3 ? under : deep), 2);
        }
        // Only solid blocks are cleared, up to APPROACH blocks above the target.
        if(pad) for(int y = target + 1; y <= target + APPROACH; y++)
        {
            if(level.m_8055_(at.m_122178_(x, y, z)).m_280555_()) level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
        }
    }

    /** The ground block at this cell, or the fallback when it is no ground or lies below the world. */
    private static BlockState groundOr(WorldGenLevel level, BlockPos.MutableBlockPos at, int x, int y, int z, BlockState fallback)
    {
        if(y < level.m_141937_()) return fallback;
        BlockState s = level.m_8055_(at.m_122178_(x, y, z));
        return ground(s) ? s : fallback;
    }

    /** Whether x/z lies within the leaf margin of a footprint or of an approach. */
    boolean inZone(int x, int z)
    {
        int grow = LEAF_MARGIN;
        for(Part p : this.parts)
        {
            BoundingBox b = p.box();
            int g = p.skirt() + grow;
            if(x >= b.m_162395_() - g && x <= b.m_162399_() + g && z >= b.m_162398_() - g && z <= b.m_162401_() + g) return true;
        }
        for(Door d : this.doors)
        {
            int[] r = approachRect(d);
            if(x >= r[0] - grow && x <= r[2] + grow && z >= r[1] - grow && z <= r[3] + grow) return true;
        }
        return false;
    }

    /** Removes stranded leaves of the site around this chunk. */
    private void leaves(WorldGenLevel level, BoundingBox chunkBox)
    {
        // The area reaches LEAF_MARGIN past the chunk on each side, so leaves removed here can lie
        // outside this chunk.
        int x0 = Math.max(chunkBox.m_162395_() - LEAF_MARGIN, this.f_73383_.m_162395_());
        int x1 = Math.min(chunkBox.m_162399_() + LEAF_MARGIN, this.f_73383_.m_162399_());
        int z0 = Math.max(chunkBox.m_162398_() - LEAF_MARGIN, this.f_73383_.m_162398_());
        int z1 = Math.min(chunkBox.m_162401_() + LEAF_MARGIN, this.f_73383_.m_162401_());
        int y0 = Math.max(level.m_141937_(), this.f_73383_.m_162396_());
        int y1 = Math.min(level.m_151558_() - 1, this.f_73383_.m_162400_());
        if(x0 > x1 || z0 > z1 || y0 > y1) return;
        // The area reaches past the chunk by the leaf margin, clipped to the piece's box.
        List<BlockPos> stranded = strandedLeaves(level, x0, y0, z0, x1, y1, z1, this::inZone, chunkBox);
        for(BlockPos p : stranded) level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
    }

    interface Zone { boolean contains(int x, int z); }

    /**
     * Non-persistent leaves inside the zone that no log reaches within {@link #LEAF_REACH} steps
     * through leaves. Columns outside {@code own} are read from the top of the area instead of
     * from their surface.
     */
    static List<BlockPos> strandedLeaves(WorldGenLevel level, int x0, int y0, int z0, int x1, int y1, int z1, Zone zone, BoundingBox own)
    {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Skip the flood fill when the zone holds no non-persistent leaves.
        boolean any = false;
        // Breaking out of both loops at the first non-persistent leaf is enough to know the flood
        // fill is needed.
        scan:
        for(int x = x0; x <= x1; x++) for(int z = z0; z <= z1; z++)
        {
            if(!zone.contains(x, z)) continue;
            // Outside own, the scan starts at the top of the area instead of at the heightmap.
            int top = Math.min(y1, surface(level, x, z, y1, own));
            for(int y = top; y >= y0; y--)
            {
                BlockState s = level.m_8055_(at.m_122178_(x, y, z));
                if(s.m_60734_() instanceof LeavesBlock && !s.m_61143_(LeavesBlock.f_54419_)) { any = true; break scan; }
            }
        }
        List<BlockPos> out = new ArrayList<>();
        if(!any) return out;
        int r = LEAF_REACH;
        // The grid reaches LEAF_REACH beyond the area on every side, so a log just outside the
        // area still holds leaves inside it. The vertical span is clamped to the world's build
        // height.
        int ax = x0 - r, ay = Math.max(level.m_141937_(), y0 - r), az = z0 - r;
        int w = x1 + r - ax + 1, h = Math.min(level.m_151558_() - 1, y1 + r) - ay + 1, l = z1 + r - az + 1;
        byte[] kind = new byte[w * h * l]; // 0 = other, 1 = leaves, 2 = log
        byte[] dist = new byte[kind.length];
        // Every cell enters the queue at most once: logs while scanning, leaves only while their
        // distance is still unset. A queue the size of the grid therefore cannot overflow.
        int[] queue = new int[kind.length];
        int head = 0, tail = 0;
        for(int i = 0; i < w; i++) for(int k = 0; k < l; k++)
        {
            int top = Math.min(ay + h - 1, surface(level, ax + i, az + k, ay + h - 1, own));
            for(int j = top - ay; j >= 0; j--)
            {
                BlockState s = level.m_8055_(at.m_122178_(ax + i, ay + j, az + k));
                // The grid is flattened as (j * l + k) * w + i. The same formula is used at 463
                // and 472, so all three must change together.
                int c = (j * l + k) * w + i;
                dist[c] = -1;
                if(s.m_204336_(BlockTags.f_13106_)) { kind[c] = 2; dist[c] = 0; queue[tail++] = c; }
                else if(s.m_60734_() instanceof LeavesBlock) kind[c] = 1;
            }
        }
        // Cells above each column's top are never scanned and keep the array default of 0. This
        // marks them and every other non-leaf cell as unreached, so only leaves can pass the
        // dist[n] < 0 test at 464.
        for(int c = 0; c < dist.length; c++) if(kind[c] == 0) dist[c] = -1;
        int[][] steps = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        while(head < tail)
        {
            int c = queue[head++];
            int d = dist[c];
            // Spreading stops at LEAF_REACH steps, so dist never exceeds 6 and fits in a byte.
            if(d >= r) continue;
            // Inverse of the index layout at 445: i is the fastest-moving coordinate, then k, then
            // j.
            int i = c % w, k = c / w % l, j = c / (w * l);
            for(int[] s : steps)
            {
                int ni = i + s[0], nj = j + s[1], nk = k + s[2];
                if(ni < 0 || nj < 0 || nk < 0 || ni >= w || nj >= h || nk >= l) continue;
                int n = (nj * l + nk) * w + ni;
                // Only leaves are entered. Logs start at distance 0 and the fill never crosses
                // other blocks.
                if(kind[n] == 1 && dist[n] < 0) { dist[n] = (byte) (d + 1); queue[tail++] = n; }
            }
        }
        for(int x = x0; x <= x1; x++) for(int z = z0; z <= z1; z++)
        {
            if(!zone.contains(x, z)) continue;
            for(int y = y0; y <= y1; y++)
            {
                // x - ax and z - az are at least LEAF_REACH, and y - ay is never negative, so the
                // index stays inside the grid.
                int c = ((y - ay) * l + (z - az)) * w + (x - ax);
                // kind only records leaves in general, so the state is read again here to leave
                // persistent leaves out.
                if(kind[c] == 1 && dist[c] < 0)
                {
                    BlockState s = level.m_8055_(at.m_122178_(x, y, z));
                    if(s.m_60734_() instanceof LeavesBlock && !s.m_61143_(LeavesBlock.f_54419_)) out.add(at.m_7949_());
                }
            }
        }
        return out;
    }

    /** Top of the column by the heightmap inside {@code own}, the fallback outside it. */
    private static int surface(WorldGenLevel level, int x, int z, int fallback, BoundingBox own)
    {
        // When own is null, every column is read from the heightmap.
        if(own != null && (x < own.m_162395_() || x > own.m_162399_() || z < own.m_162398_() || z > own.m_162401_())) return fallback;
        return level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
    }

    /** Self-test of the band, the allowance and the rotation inverse; returns what is wrong. */
    public static List<String> check()
    {
        List<String> wrong = new ArrayList<>();
        // Clamping examples: 70 in [61, 67] gives 67, 58 gives 61, and 66 stays 66.
        if(target(70, 64, 64) != 64 || target(60, 64, 64) != 64 || target(66, 61, 67) != 66 || target(70, 61, 67) != 67 || target(58, 61, 67) != 61) wrong.add("approach band: the ground is not brought to the nearer edge");
        Door west = new Door("probe", 0, 0, 1, 0, 3, 64);
        Door east = new Door("probe", 10, 0, -1, 0, 3, 71);
        List<Door> pair = List.of(west, east);
        int[] mid = band(pair, 5, 0);
        int[] nearWest = band(pair, 1, 0);
        if(mid == null || mid[0] > mid[1] || nearWest == null || band(List.of(west), 1, 0)[0] != 64 || band(List.of(west), 6, 0)[1] != 67) wrong.add("approach band of two doorways wrong");
        else
        {
            int last = Integer.MIN_VALUE;
            for(int x = 1; x <= 9; x++)
            {
                int[] b = band(pair, x, 0);
                int v = target(64, b[0], b[1]);
                // Between two facing doorways, the targets of neighbouring cells may differ by at
                // most 2.
                if(last != Integer.MIN_VALUE && Math.abs(v - last) > 2) wrong.add("approach between two doorways breaks by " + Math.abs(v - last) + " at " + x);
                last = v;
            }
        }
        int[][] facings = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        for(int[] f : facings)
        {
            Door d = new Door("probe", 100, 200, f[0], f[1], 3, 64);
            int px = -f[1], pz = f[0];
            for(int k = 1; k <= APPROACH; k++) for(int l = -d.half(); l <= d.half(); l++)
            {
                if(allowance(d, 100 + f[0] * k + px * l, 200 + f[1] * k + pz * l) != 0) wrong.add("approach facing " + f[0] + "," + f[1] + ": cell " + k + "/" + l + " not level with the floor");
            }
            if(allowance(d, 100, 200) != -1 || allowance(d, 100 - f[0], 200 - f[1]) != -1) wrong.add("approach facing " + f[0] + "," + f[1] + ": reaches behind the doorway");
            if(allowance(d, 100 + f[0] * 5, 200 + f[1] * 5) != 2
            || allowance(d, 100 + f[0] + px * (d.half() + 3), 200 + f[1] + pz * (d.half() + 3)) != 3) wrong.add("approach facing " + f[0] + "," + f[1] + ": the ramp does not rise one per cell");
            if(allowance(d, 100 + f[0] * (APPROACH + RAMP + 1), 200 + f[1] * (APPROACH + RAMP + 1)) != -1) wrong.add("approach facing " + f[0] + "," + f[1] + ": reaches past the ramp");
        }
        for(Rotation r : Rotation.values())
        {
            BlockPos p = new BlockPos(3, 0, -5);
            // Rotating and then un-rotating about the origin must return the same position for
            // every rotation.
            BlockPos back = StructureTemplate.m_74593_(StructureTemplate.m_74593_(p, Mirror.NONE, r, BlockPos.f_121853_), Mirror.NONE, inverse(r), BlockPos.f_121853_);
            if(!back.equals(p)) wrong.add("inverse of " + r + " does not turn back");
        }
        return wrong;
    }
}
