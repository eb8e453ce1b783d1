// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/**
 * A saved block layout: a size and palettes of block infos (local positions). Reads and writes
 * the usual structure NBT ("size", "palette"/"palettes", "blocks") and places itself into a level.
 */
public class StructureTemplate {
    /** A block of a template: local (or, after processing, world) position, state and block entity data. */
    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, CompoundTag f_74677_) {
        public BlockPos pos() { return f_74675_; }
        public BlockState state() { return f_74676_; }
        public CompoundTag nbt() { return f_74677_; }
    }

    /** One variant of the template's blocks. */
    public static final class Palette {
        private final List<StructureBlockInfo> blocks;

        public Palette(List<StructureBlockInfo> blocks) {
            this.blocks = Collections.unmodifiableList(new ArrayList<>(blocks));
        }

        public List<StructureBlockInfo> blocks() { return blocks; }
        public List<StructureBlockInfo> m_74652_() { return blocks(); }

        public List<StructureBlockInfo> blocks(Block block) {
            List<StructureBlockInfo> out = new ArrayList<>();
            for (StructureBlockInfo i : blocks) if (i.f_74676_().is(block)) out.add(i);
            return out;
        }
    }

    /** The palettes (the mod reads this field by its SRG name). */
    private final List<Palette> f_74482_ = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);
    private String author = "?";

    public StructureTemplate() {
    }

    public Vec3i getSize() { return size; }
    public Vec3i m_163801_() { return getSize(); }

    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }

    /** Replaces the layout with one palette of the given blocks and this size. */
    public void setBlocks(Vec3i size, List<StructureBlockInfo> blocks) {
        this.size = size;
        this.f_74482_.clear();
        this.f_74482_.add(new Palette(blocks));
    }

    /** Copies the blocks of a level box (corner {@code from}, extent {@code size}) into this template. */
    public void fillFromWorld(net.minecraft.world.level.Level level, BlockPos from, Vec3i size, boolean withEntities, Block toIgnore) {
        // Entities are never captured here, since withEntities is ignored, and blocks stay in scan
        // order. Minecraft also copies entities when asked and sorts blocks so that full blocks
        // come first and block entities last. A size below 1 on any axis empties the template
        // here, where Minecraft leaves the template unchanged.
        List<StructureBlockInfo> out = new ArrayList<>();
        for (int x = 0; x < size.m_123341_(); x++)
            for (int y = 0; y < size.m_123342_(); y++)
                for (int z = 0; z < size.m_123343_(); z++) {
                    BlockPos w = from.m_7918_(x, y, z);
                    BlockState s = level.m_8055_(w);
                    if (toIgnore != null && s.is(toIgnore)) continue;
                    BlockEntity be = level.m_7702_(w);
                    out.add(new StructureBlockInfo(new BlockPos(x, y, z), s, be == null ? null : be.saveWithoutMetadata()));
                }
        setBlocks(size, out);
    }
    public void m_163802_(net.minecraft.world.level.Level level, BlockPos from, Vec3i size, boolean withEntities, Block toIgnore) {
        fillFromWorld(level, from, size, withEntities, toIgnore);
    }

    // ---- transforms ----

    /** Mirrors, then turns {@code pos} about {@code pivot} (y unchanged). */
    public static BlockPos calculateRelativePosition(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT: z = -z; break;
            case FRONT_BACK: x = -x; break;
            default: mirrored = false;
        }
        int px = pivot.m_123341_(), pz = pivot.m_123343_();
        switch (rotation) {
            case COUNTERCLOCKWISE_90: return new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90: return new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180: return new BlockPos(px + px - x, y, pz + pz - z);
            default: return mirrored ? new BlockPos(x, y, z) : pos;
        }
    }
    public static BlockPos m_74593_(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        return calculateRelativePosition(pos, mirror, rotation, pivot);
    }

    public static Vec3 transform(Vec3 pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        double x = pos.x, y = pos.y, z = pos.z;
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT: z = 1.0 - z; break;
            case FRONT_BACK: x = 1.0 - x; break;
            default: mirrored = false;
        }
        int px = pivot.m_123341_(), pz = pivot.m_123343_();
        switch (rotation) {
            case COUNTERCLOCKWISE_90: return new Vec3(px - pz + z, y, px + pz + 1 - x);
            case CLOCKWISE_90: return new Vec3(px + pz + 1 - z, y, pz - px + x);
            case CLOCKWISE_180: return new Vec3(px + px + 1 - x, y, pz + pz + 1 - z);
            default: return mirrored ? new Vec3(x, y, z) : pos;
        }
    }
    public static Vec3 m_74578_(Vec3 pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        return transform(pos, mirror, rotation, pivot);
    }

    /** Where the local position lands in the world for these settings and origin. */
    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos local) {
        return calculateRelativePosition(local, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
    }
    public static BlockPos m_74563_(StructurePlaceSettings settings, BlockPos local) {
        return calculateRelativePosition(settings, local);
    }

    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos origin) {
        return getBoundingBox(origin, settings.getRotation(), settings.getRotationPivot(), settings.getMirror());
    }
    public BoundingBox m_74633_(StructurePlaceSettings settings, BlockPos origin) { return getBoundingBox(settings, origin); }

    public BoundingBox getBoundingBox(BlockPos origin, Rotation rotation, BlockPos pivot, Mirror mirror) {
        Vec3i s = size;
        // Each axis counts as at least 1 here, so a size-0 template gets a one-block box at the
        // origin. Minecraft takes size minus one directly, which for size 0 puts the far corner
        // one block behind the origin.
        int sx = Math.max(1, s.m_123341_()), sy = Math.max(1, s.m_123342_()), sz = Math.max(1, s.m_123343_());
        BlockPos a = calculateRelativePosition(BlockPos.f_121853_, mirror, rotation, pivot);
        BlockPos b = calculateRelativePosition(new BlockPos(sx - 1, sy - 1, sz - 1), mirror, rotation, pivot);
        return BoundingBox.fromCorners(a, b).move(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
    }
    public BoundingBox m_74598_(BlockPos origin, Rotation rotation, BlockPos pivot, Mirror mirror) {
        return getBoundingBox(origin, rotation, pivot, mirror);
    }

    /** The blocks of {@code block} in the first palette, at world positions for these settings. */
    public List<StructureBlockInfo> filterBlocks(BlockPos origin, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        if (f_74482_.isEmpty()) return out;
        // Matches keep their unrotated state here and are not limited to the settings' bounding
        // box. Minecraft rotates each state and drops positions outside that box.
        for (StructureBlockInfo i : settings.getRandomPalette(f_74482_, origin).blocks(block))
            out.add(new StructureBlockInfo(calculateRelativePosition(settings, i.f_74675_()).m_121955_(origin), i.f_74676_(), i.f_74677_()));
        return out;
    }
    public List<StructureBlockInfo> m_74603_(BlockPos origin, StructurePlaceSettings settings, Block block) {
        return filterBlocks(origin, settings, block);
    }

    /** The infos moved to world positions (processors are not modelled, so nothing is dropped). */
    public static List<StructureBlockInfo> processBlockInfos(ServerLevelAccessor level, BlockPos origin, BlockPos pivot,
            StructurePlaceSettings settings, List<StructureBlockInfo> infos, StructureTemplate template) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo i : infos) {
            BlockPos w = calculateRelativePosition(settings, i.f_74675_()).m_121955_(origin);
            out.add(new StructureBlockInfo(w, i.f_74676_(), i.f_74677_() == null ? null : i.f_74677_().m_6426_()));
        }
        return out;
    }
    public static List<StructureBlockInfo> processBlockInfos(ServerLevelAccessor level, BlockPos origin, BlockPos pivot,
            StructurePlaceSettings settings, List<StructureBlockInfo> infos) {
        return processBlockInfos(level, origin, pivot, settings, infos, null);
    }
    public static List<StructureBlockInfo> m_74517_(ServerLevelAccessor level, BlockPos origin, BlockPos pivot,
            StructurePlaceSettings settings, List<StructureBlockInfo> infos) {
        return processBlockInfos(level, origin, pivot, settings, infos);
    }

    /**
     * Places the template (a random palette) with its origin at {@code origin}; false when there is
     * nothing to place.
     */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        if (f_74482_.isEmpty()) return false;
        List<StructureBlockInfo> blocks = settings.getRandomPalette(f_74482_, origin).blocks();
        if (blocks.isEmpty() || size.m_123341_() < 1 || size.m_123342_() < 1 || size.m_123343_() < 1) return false;
        BoundingBox box = settings.getBoundingBox();
        for (StructureBlockInfo i : processBlockInfos(level, origin, pivot, settings, blocks, this)) {
            BlockPos pos = i.f_74675_();
            if (box != null && !box.isInside(pos)) continue;
            // Placement here only sets each block and loads its stored data. The entity, liquid
            // and waterlogging handling and the neighbour shape updates that Minecraft performs
            // are skipped. The random argument is unused, where Minecraft draws container loot
            // table seeds from it.
            BlockState state = i.f_74676_().mirror(settings.getMirror()).rotate(settings.getRotation());
            if (level.m_7731_(pos, state, flags) && i.f_74677_() != null) {
                BlockEntity be = level.m_7702_(pos);
                if (be != null) be.m_142466_(i.f_74677_());
            }
        }
        return true;
    }
    public boolean m_230328_(ServerLevelAccessor level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings,
                             RandomSource random, int flags) {
        return placeInWorld(level, origin, pivot, settings, random, flags);
    }

    // ---- NBT ----

    /** Writes the template in the usual structure layout. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CompoundTag save(CompoundTag tag) {
        // The states of all palettes share one "palette" list here, and only the first palette's
        // blocks are written. When there are several palettes, Minecraft writes a "palettes" list
        // with one state list per palette, and it also adds a DataVersion.
        List<BlockState> states = new ArrayList<>();
        List<ListTag> paletteLists = new ArrayList<>();
        ListTag blocksOut = new ListTag();
        for (int p = 0; p < f_74482_.size(); p++) {
            for (StructureBlockInfo i : f_74482_.get(p).blocks()) {
                int idx = states.indexOf(i.f_74676_());
                if (idx < 0) { states.add(i.f_74676_()); idx = states.size() - 1; }
                if (p == 0) {
                    CompoundTag b = new CompoundTag();
                    b.m_128365_("pos", intList(i.f_74675_().m_123341_(), i.f_74675_().m_123342_(), i.f_74675_().m_123343_()));
                    b.m_128405_("state", idx);
                    if (i.f_74677_() != null) b.m_128365_("nbt", i.f_74677_());
                    blocksOut.add(b);
                }
            }
        }
        ListTag palette = new ListTag();
        for (BlockState s : states) {
            CompoundTag e = new CompoundTag();
            ResourceLocation id = blockId(s.getBlock());
            e.m_128359_("Name", id == null ? "minecraft:air" : id.toString());
            if (!s.getValues().isEmpty()) {
                CompoundTag props = new CompoundTag();
                for (Map.Entry<Property<?>, Comparable<?>> pe : s.getValues().entrySet())
                    props.m_128359_(pe.getKey().getName(), ((Property) pe.getKey()).getName((Comparable) pe.getValue()));
                e.m_128365_("Properties", props);
            }
            palette.add(e);
        }
        tag.m_128365_("palette", palette);
        tag.m_128365_("blocks", blocksOut);
        tag.m_128365_("entities", new ListTag());
        tag.m_128365_("size", intList(size.m_123341_(), size.m_123342_(), size.m_123343_()));
        tag.m_128359_("author", author);
        return tag;
    }
    public CompoundTag m_74618_(CompoundTag tag) { return save(tag); }

    /** Reads the usual structure layout; unknown block names read as air. */
    public void load(CompoundTag tag) {
        f_74482_.clear();
        ListTag sizeTag = tag.m_128437_("size", 3);
        size = sizeTag.size() == 3 ? new Vec3i(sizeTag.m_128763_(0), sizeTag.m_128763_(1), sizeTag.m_128763_(2)) : new Vec3i(0, 0, 0);
        if (tag.m_128441_("author")) author = tag.m_128461_("author");
        ListTag blocks = tag.m_128437_("blocks", 10);
        List<ListTag> palettes = new ArrayList<>();
        if (tag.m_128441_("palettes")) {
            ListTag all = tag.m_128437_("palettes", 9);
            for (int i = 0; i < all.size(); i++) palettes.add(all.m_128744_(i));
        } else {
            palettes.add(tag.m_128437_("palette", 10));
        }
        for (ListTag pal : palettes) {
            List<BlockState> states = new ArrayList<>();
            for (int i = 0; i < pal.size(); i++) states.add(readState(pal.m_128728_(i)));
            List<StructureBlockInfo> infos = new ArrayList<>();
            // Blocks keep file order here, whereas Minecraft sorts each palette's blocks the same
            // way as when capturing them. Entities in the tag are not read.
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag b = blocks.m_128728_(i);
                ListTag pos = b.m_128437_("pos", 3);
                int idx = b.m_128451_("state");
                BlockState s = idx >= 0 && idx < states.size() ? states.get(idx) : Blocks.AIR.defaultBlockState();
                infos.add(new StructureBlockInfo(new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)), s,
                        b.m_128441_("nbt") ? b.m_128469_("nbt") : null));
            }
            f_74482_.add(new Palette(infos));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState readState(CompoundTag e) {
        ResourceLocation id = ResourceLocation.m_135820_(e.m_128461_("Name"));
        Block block = id == null ? null : net.minecraftforge.registries.ForgeRegistries.BLOCKS.getValue(id);
        if (block == null) {
            for (Block b : Blocks.all()) if (id != null && id.toString().equals(b.registryId())) block = b;
        }
        if (block == null) return Blocks.AIR.defaultBlockState();
        BlockState s = block.defaultBlockState();
        if (e.m_128441_("Properties")) {
            CompoundTag props = e.m_128469_("Properties");
            for (String key : props.m_128431_()) {
                Property p = block.getStateDefinition().getProperty(key);
                if (p == null) continue;
                java.util.Optional v = p.getValue(props.m_128461_(key));
                if (v.isPresent()) s = s.setValue(p, (Comparable) v.get());
            }
        }
        return s;
    }

    private static ResourceLocation blockId(Block b) {
        if (b.registryId() != null) return ResourceLocation.m_135820_(b.registryId());
        return net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(b);
    }

    private static ListTag intList(int... values) {
        ListTag l = new ListTag();
        for (int v : values) l.add(IntTag.m_128679_(v));
        return l;
    }

    /** The palettes (for the manager and for placing). */
    public List<Palette> palettes() { return Collections.unmodifiableList(f_74482_); }

}
