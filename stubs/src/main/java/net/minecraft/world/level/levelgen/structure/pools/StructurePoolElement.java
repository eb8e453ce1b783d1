// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** An element of a jigsaw pool: here always one template (a "single" element). */
public class StructurePoolElement {
    private final ResourceLocation template;
    private final Holder<StructureProcessorList> processors;
    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(ResourceLocation template, Holder<StructureProcessorList> processors,
                                   StructureTemplatePool.Projection projection) {
        this.template = template;
        this.processors = processors;
        this.projection = projection;
    }

    /** A single-template element by id. */
    public static Function<StructureTemplatePool.Projection, StructurePoolElement> single(String id) {
        return p -> new StructurePoolElement(ResourceLocation.m_135820_(id), null, p);
    }
    public static Function<StructureTemplatePool.Projection, StructurePoolElement> m_210526_(String id) { return single(id); }

    /** A single-template element by id with processors. */
    public static Function<StructureTemplatePool.Projection, StructurePoolElement> single(String id, Holder<StructureProcessorList> processors) {
        return p -> new StructurePoolElement(ResourceLocation.m_135820_(id), processors, p);
    }
    public static Function<StructureTemplatePool.Projection, StructurePoolElement> m_210531_(String id, Holder<StructureProcessorList> processors) {
        return single(id, processors);
    }

    public ResourceLocation templateId() { return template; }

    public StructureTemplatePool.Projection getProjection() { return projection; }

    public Holder<StructureProcessorList> processors() { return processors; }

    private StructureTemplate template(StructureTemplateManager templates) { return templates.getOrCreate(template); }

    public BoundingBox getBoundingBox(StructureTemplateManager templates, BlockPos at, Rotation rotation) {
        return template(templates).getBoundingBox(new StructurePlaceSettings().setRotation(rotation), at);
    }
    public BoundingBox m_214015_(StructureTemplateManager templates, BlockPos at, Rotation rotation) {
        return getBoundingBox(templates, at, rotation);
    }

    /** Places the template at {@code at}, limited to {@code box}. */
    public boolean place(StructureTemplateManager templates, WorldGenLevel level, StructureManager structures,
                         ChunkGenerator generator, BlockPos at, BlockPos pivot, Rotation rotation, BoundingBox box,
                         RandomSource random, boolean keepJigsaws) {
        StructurePlaceSettings s = new StructurePlaceSettings().setRotation(rotation).setBoundingBox(box);
        return template(templates).placeInWorld(level, at, pivot, s, random, 18);
    }
    public boolean m_213695_(StructureTemplateManager templates, WorldGenLevel level, StructureManager structures,
                             ChunkGenerator generator, BlockPos at, BlockPos pivot, Rotation rotation, BoundingBox box,
                             RandomSource random, boolean keepJigsaws) {
        return place(templates, level, structures, generator, at, pivot, rotation, box, random, keepJigsaws);
    }

    @Override
    public String toString() { return "Single[" + template + "]"; }
}
