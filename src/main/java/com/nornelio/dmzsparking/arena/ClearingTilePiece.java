/*
 * A jigsaw structure piece that empties a vertical band of blocks and then places its template.
 * The band's bottom and height are written to the piece's saved tag and read back when the piece
 * is rebuilt, so a reloaded piece clears the same band.
 */
package com.nornelio.dmzsparking.arena;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A jigsaw piece that owns an airspace. Before placing its template it clears every
 * non-air block from {@code clearFrom} up through {@code clearHeight} blocks within its
 * own bounding box.
 */
public class ClearingTilePiece extends PoolElementStructurePiece {

    /** Lowest block to clear, as an absolute y. */
    private final int clearFrom;
    /**
     * Number of layers to clear, counted upward from clearFrom; zero or a negative value makes the
     * band empty, so nothing is cleared.
     */
    private final int clearHeight;

    public ClearingTilePiece(StructureTemplateManager templates, StructurePoolElement element,
                             BlockPos at, Rotation rotation, BoundingBox box,
                             int clearFrom, int clearHeight) {
        // The ground-level delta is always passed as 0.
        super(templates, element, at, 0, rotation, box);
        this.clearFrom = clearFrom;
        this.clearHeight = clearHeight;
    }

    /**
     * Rebuilds a saved piece, reading the band values under the same keys the save method writes.
     */
    public ClearingTilePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(context, tag);
        this.clearFrom = tag.m_128451_("freiraum_von");
        this.clearHeight = tag.m_128451_("freiraum_hoehe");
    }

    @Override
    public StructurePieceType m_210000_() {
        return SparkingStructures.CLEARING_TILE.get();
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        super.m_183620_(context, tag);
        // These keys must match the ones read in the tag constructor.
        tag.m_128405_("freiraum_von", this.clearFrom);
        tag.m_128405_("freiraum_hoehe", this.clearHeight);
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                          RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos pivot) {
        BoundingBox own = this.m_73547_();
        // The x and z range is the overlap of the box being generated now and the piece's own box,
        // so only blocks inside the current write area are touched.
        int x0 = Math.max(box.m_162395_(), own.m_162395_());
        int x1 = Math.min(box.m_162399_(), own.m_162399_());
        int z0 = Math.max(box.m_162398_(), own.m_162398_());
        int z1 = Math.min(box.m_162401_(), own.m_162401_());
        // With clearFrom 64 and clearHeight 10 the band is y 64 to 73, then capped by both boxes'
        // tops; the bottom ignores the piece box's own minimum.
        int y0 = Math.max(box.m_162396_(), this.clearFrom);
        int y1 = Math.min(Math.min(box.m_162400_(), own.m_162400_()),
                this.clearFrom + this.clearHeight - 1);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    // Only non-air blocks are rewritten, using update flag 2.
                    if (!level.m_8055_(p.m_122178_(x, y, z)).m_60795_()) {
                        level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
        // The template is placed after clearing so its own blocks are not erased.
        super.m_213694_(level, structures, generator, random, box, chunk, pivot);
    }
}
