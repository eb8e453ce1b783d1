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
    /**
     * An element as its data file gives it: a single (or legacy single) one by "location",
     * "processors" and "projection", a list one by its "elements" (placed at the same spot), an
     * empty one as null. No other element kinds are read here.
     */
    public static final com.mojang.serialization.Codec<StructurePoolElement> CODEC = new com.mojang.serialization.Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<StructurePoolElement, T>> decode(
                com.mojang.serialization.DynamicOps<T> ops, T input) {
            String kind = ops.get(input, "element_type").flatMap(ops::getStringValue).result().orElse("");
            StructureTemplatePool.Projection projection = ops.get(input, "projection").flatMap(v -> StructureTemplatePool.Projection.CODEC.parse(ops, v))
                    .result().orElse(StructureTemplatePool.Projection.RIGID);
            if (kind.endsWith("list_pool_element"))
                return ops.get(input, "elements").flatMap(v -> listOf().parse(ops, v)).map(parts ->
                        com.mojang.datafixers.util.Pair.of(new StructurePoolElement(null, null, projection, parts), input));
            // An empty element decodes to null here, and StructureTemplatePool then drops it
            // together with its weight. Minecraft keeps a shared empty element that takes its
            // weight in the pool and places nothing.
            if (kind.endsWith("empty_pool_element")) return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(null, input));
            Holder<StructureProcessorList> processors = ops.get(input, "processors").flatMap(v -> StructureProcessorList.CODEC.parse(ops, v))
                    .result().orElse(null);
            return ops.get(input, "location").flatMap(v -> ResourceLocation.f_135803_.parse(ops, v)).map(location ->
                    com.mojang.datafixers.util.Pair.of(new StructurePoolElement(location, processors, projection), input));
        }

        @Override
        public <T> com.mojang.serialization.DataResult<T> encode(StructurePoolElement input, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            // Encoding always fails in this stub, while Minecraft's codec writes pool elements
            // back out.
            return com.mojang.serialization.DataResult.error(() -> "pool elements are not written here");
        }
    };

    private final ResourceLocation template;
    private final Holder<StructureProcessorList> processors;
    private final StructureTemplatePool.Projection projection;
    /** The elements of a list element (null for a single one). */
    private final java.util.List<StructurePoolElement> parts;

    protected StructurePoolElement(ResourceLocation template, Holder<StructureProcessorList> processors,
                                   StructureTemplatePool.Projection projection) {
        this(template, processors, projection, null);
    }

    private StructurePoolElement(ResourceLocation template, Holder<StructureProcessorList> processors,
                                 StructureTemplatePool.Projection projection, java.util.List<StructurePoolElement> parts) {
        this.template = template;
        this.processors = processors;
        this.projection = projection;
        this.parts = parts;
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
        if (parts != null) {
            BoundingBox box = null;
            for (StructurePoolElement p : parts) {
                BoundingBox b = p.getBoundingBox(templates, at, rotation);
                box = box == null ? b : box.encapsulate(b);
            }
            return box != null ? box : new BoundingBox(at);
        }
        return template(templates).getBoundingBox(new StructurePlaceSettings().setRotation(rotation), at);
    }
    public BoundingBox m_214015_(StructureTemplateManager templates, BlockPos at, Rotation rotation) {
        return getBoundingBox(templates, at, rotation);
    }

    /** Places the template at {@code at}, limited to {@code box}. */
    public boolean place(StructureTemplateManager templates, WorldGenLevel level, StructureManager structures,
                         ChunkGenerator generator, BlockPos at, BlockPos pivot, Rotation rotation, BoundingBox box,
                         RandomSource random, boolean keepJigsaws) {
        // A list element here places every part and reports true if any part placed. Minecraft
        // stops at the first part that fails and returns false.
        if (parts != null) {
            boolean placed = false;
            for (StructurePoolElement p : parts) placed |= p.place(templates, level, structures, generator, at, pivot, rotation, box, random, keepJigsaws);
            return placed;
        }
        // The processor list and keepJigsaws are ignored here, so blocks are placed unprocessed
        // and jigsaw blocks are kept. Minecraft adds the processors to the settings and, when
        // keepJigsaws is false, turns jigsaw blocks into their final blocks.
        StructurePlaceSettings s = new StructurePlaceSettings().setRotation(rotation).setBoundingBox(box);
        return template(templates).placeInWorld(level, at, pivot, s, random, 18);
    }
    public boolean m_213695_(StructureTemplateManager templates, WorldGenLevel level, StructureManager structures,
                             ChunkGenerator generator, BlockPos at, BlockPos pivot, Rotation rotation, BoundingBox box,
                             RandomSource random, boolean keepJigsaws) {
        return place(templates, level, structures, generator, at, pivot, rotation, box, random, keepJigsaws);
    }

    @Override
    public String toString() { return parts != null ? "List[" + parts + "]" : "Single[" + template + "]"; }
}
