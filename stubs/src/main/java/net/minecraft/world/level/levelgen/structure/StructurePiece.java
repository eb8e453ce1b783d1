// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructurePiece (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** A part of a structure: a box, a depth and a kind; places its blocks chunk by chunk. */
public abstract class StructurePiece {
    protected final StructurePieceType type;
    protected int genDepth;
    protected BoundingBox f_73383_;
    private Direction orientation;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox box) {
        this.type = type;
        this.genDepth = genDepth;
        this.f_73383_ = box;
    }

    /** Reads the box and depth back ("BB", "GD"). */
    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.m_128451_("GD"), boxOf(tag.m_128465_("BB")));
        // The stub stores orientation as the Direction ordinal (0 to 5, as createTag writes it).
        // Minecraft stores the horizontal 2D data value, so orientations in the game's tags do not
        // read back the same here. Also, a "BB" array that is not six ints gives a zero box here
        // instead of failing.
        int o = tag.m_128441_("O") ? tag.m_128451_("O") : -1;
        this.orientation = o < 0 || o >= 6 ? null : Direction.values()[o];
    }

    private static BoundingBox boxOf(int[] b) {
        return b.length == 6 ? new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]) : new BoundingBox(0, 0, 0, 0, 0, 0);
    }

    /** The tag of this piece: kind id is not written (types are not registered here), box, depth, own data. */
    public final CompoundTag createTag(StructurePieceSerializationContext context) {
        CompoundTag tag = new CompoundTag();
        BoundingBox b = f_73383_;
        tag.m_128385_("BB", new int[] {b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()});
        tag.m_128405_("O", orientation == null ? -1 : orientation.ordinal());
        tag.m_128405_("GD", genDepth);
        m_183620_(context, tag);
        return tag;
    }

    protected abstract void m_183620_(StructurePieceSerializationContext context, CompoundTag tag);

    public abstract void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                                   RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot);

    public BoundingBox m_73547_() { return f_73383_; }
    public BoundingBox getBoundingBox() { return m_73547_(); }

    public int getGenDepth() { return genDepth; }

    public void setGenDepth(int d) { this.genDepth = d; }

    public StructurePieceType m_210000_() { return type; }
    public StructurePieceType getType() { return m_210000_(); }

    public Direction getOrientation() { return orientation; }

    public void setOrientation(Direction d) { this.orientation = d; }

    /**
     * This always returns NONE in the stub. In Minecraft, setOrientation also sets the rotation
     * that this method returns.
     */
    public Rotation m_6830_() { return Rotation.NONE; }
    public Rotation getRotation() { return m_6830_(); }

    public void move(int dx, int dy, int dz) { f_73383_.move(dx, dy, dz); }

    public boolean isCloseToChunk(ChunkPos chunk, int distance) {
        int x = chunk.getMinBlockX(), z = chunk.getMinBlockZ();
        return f_73383_.intersects(x - distance, z - distance, x + 15 + distance, z + 15 + distance);
    }

    public BlockPos getLocatorPosition() { return new BlockPos(f_73383_.getCenter()); }
}
