// Stand-in for DragonMineZ's com.dragonminez.server.world.structure.fitted.FittedTemplatePiece (DragonMineZ can't be had here).
package com.dragonminez.server.world.structure.fitted;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A structure template placed at an origin with a rotation; keeps what it was built from. */
public class FittedTemplatePiece extends StructurePiece {
    /** The registered piece type, set at registration. */
    public static StructurePieceType TYPE;

    private final ResourceLocation templateId;
    private final BlockPos origin;
    private final Rotation rotation;
    private final StructureTemplate template;

    public FittedTemplatePiece(StructureTemplateManager templates, ResourceLocation templateId, BlockPos origin, Rotation rotation) {
        this(templates.m_230359_(templateId), templateId, origin, rotation);
    }

    private FittedTemplatePiece(StructureTemplate template, ResourceLocation templateId, BlockPos origin, Rotation rotation) {
        super(TYPE, 0, template.m_74633_(new StructurePlaceSettings().m_74379_(rotation), origin));
        this.template = template;
        this.templateId = templateId;
        this.origin = origin;
        this.rotation = rotation;
    }

    public ResourceLocation templateId() { return templateId; }

    public BlockPos origin() { return origin; }

    public Rotation rotation() { return rotation; }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.m_128359_("template", templateId.toString());
        tag.m_128405_("x", origin.m_123341_());
        tag.m_128405_("y", origin.m_123342_());
        tag.m_128405_("z", origin.m_123343_());
        tag.m_128359_("rotation", rotation.name());
    }

    /** Places the template's blocks that lie in the chunk being generated, turned about its origin. */
    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
                          BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot) {
        template.m_230328_(level, origin, origin, new StructurePlaceSettings().m_74379_(rotation).setBoundingBox(chunkBox), random, 2);
    }
}
