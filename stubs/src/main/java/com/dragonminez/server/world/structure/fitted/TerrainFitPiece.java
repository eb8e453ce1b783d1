// Stand-in for DragonMineZ's com.dragonminez.server.world.structure.fitted.TerrainFitPiece (DragonMineZ can't be had here).
package com.dragonminez.server.world.structure.fitted;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** Shapes the terrain under and around a fitted structure. */
public class TerrainFitPiece extends StructurePiece {
    /** The registered piece type, set at registration. */
    public static StructurePieceType TYPE;

    private final ResourceLocation id;
    private final SitePlan site;
    private final TerrainFit fit;

    public TerrainFitPiece(ResourceLocation id, SitePlan site, TerrainFit fit) {
        super(TYPE, 0, site.box());
        this.id = id;
        this.site = site;
        this.fit = fit;
    }

    public ResourceLocation id() { return id; }

    public SitePlan site() { return site; }

    public TerrainFit fit() { return fit; }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128359_("id", id.toString());
        tag.m_128405_("ground", fit.ground());
        tag.m_128405_("skirt", fit.skirt());
    }

    /** Shapes nothing in the stand-in. */
    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
                          BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot) {
    }
}
