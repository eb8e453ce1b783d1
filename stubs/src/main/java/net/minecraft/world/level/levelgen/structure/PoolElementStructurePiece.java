// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A structure piece that places one pool element (a template) at a position and rotation. */
public class PoolElementStructurePiece extends StructurePiece {
    /** The kind of these pieces. */
    public static final StructurePieceType TYPE = (context, tag) -> new PoolElementStructurePiece(context, tag);

    protected final StructurePoolElement element;
    protected BlockPos position;
    private final int groundLevelDelta;
    protected final Rotation rotation;
    private final StructureTemplateManager structureTemplateManager;

    public PoolElementStructurePiece(StructureTemplateManager templates, StructurePoolElement element, BlockPos position,
                                     int groundLevelDelta, Rotation rotation, BoundingBox box) {
        super(TYPE, 0, box);
        this.structureTemplateManager = templates;
        this.element = element;
        this.position = position;
        this.groundLevelDelta = groundLevelDelta;
        this.rotation = rotation;
    }

    /** Reads the piece back ("PosX/Y/Z", "ground_level_delta", "rotation", "template"). */
    public PoolElementStructurePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        super(TYPE, tag);
        this.structureTemplateManager = context.f_192763_();
        this.position = new BlockPos(tag.m_128451_("PosX"), tag.m_128451_("PosY"), tag.m_128451_("PosZ"));
        this.groundLevelDelta = tag.m_128451_("ground_level_delta");
        this.rotation = Rotation.valueOf(tag.m_128461_("rotation"));
        // Always rebuilds a single rigid template element from the stored id, so other element
        // kinds, projections and processors are lost; vanilla decodes the whole element from
        // "pool_element".
        this.element = StructurePoolElement.single(tag.m_128461_("template")).apply(StructureTemplatePool.Projection.RIGID);
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128405_("PosX", position.m_123341_());
        tag.m_128405_("PosY", position.m_123342_());
        tag.m_128405_("PosZ", position.m_123343_());
        tag.m_128405_("ground_level_delta", groundLevelDelta);
        tag.m_128359_("rotation", rotation.name());
        ResourceLocation id = element.templateId();
        // Only the template id is written, under "template", with no junctions list; vanilla
        // stores the encoded element under "pool_element" and also writes "junctions".
        tag.m_128359_("template", id == null ? "" : id.toString());
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
                          BoundingBox box, ChunkPos chunk, BlockPos pivot) {
        place(level, structures, generator, random, box, pivot, false);
    }

    public void place(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
                      BoundingBox box, BlockPos pivot, boolean keepJigsaws) {
        element.place(structureTemplateManager, level, structures, generator, position, pivot, rotation, box, random, keepJigsaws);
    }

    public StructurePoolElement m_209918_() { return element; }
    public StructurePoolElement getElement() { return m_209918_(); }

    public BlockPos m_72646_() { return position; }
    public BlockPos getPosition() { return m_72646_(); }

    public int getGroundLevelDelta() { return groundLevelDelta; }

    @Override
    public Rotation m_6830_() { return rotation; }

    @Override
    public void move(int dx, int dy, int dz) {
        super.move(dx, dy, dz);
        this.position = position.m_7918_(dx, dy, dz);
    }
}
