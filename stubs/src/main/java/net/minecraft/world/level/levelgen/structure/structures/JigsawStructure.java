// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.structures.JigsawStructure (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.List;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * A structure grown from a start pool. Here only its start piece is laid: one element of the
 * start pool, turned at random, at the chunk's corner on the start height (on the ground when
 * projected to a heightmap, its ground layer one below the first free block). Jigsaw blocks are
 * not followed, so pools whose templates join further pieces give their start piece alone.
 */
public final class JigsawStructure extends Structure {
    public static final Codec<JigsawStructure> CODEC = RecordCodecBuilder.create(i -> i.group(
            settingsCodec(i),
            StructureTemplatePool.CODEC.fieldOf("start_pool").forGetter(s -> s.startPool),
            ResourceLocation.f_135803_.optionalFieldOf("start_jigsaw_name").forGetter(s -> s.startJigsawName),
            Codec.intRange(0, 7).fieldOf("size").forGetter(s -> s.size),
            HeightProvider.CODEC.fieldOf("start_height").forGetter(s -> s.startHeight),
            Heightmap.Types.CODEC.optionalFieldOf("project_start_to_heightmap").forGetter(s -> s.projectStartToHeightmap),
            Codec.intRange(1, 128).optionalFieldOf("max_distance_from_center", 80).forGetter(s -> s.maxDistanceFromCenter)
    ).apply(i, JigsawStructure::new));
    public static final StructureType<JigsawStructure> TYPE = () -> CODEC;

    private final Holder<StructureTemplatePool> startPool;
    private final Optional<ResourceLocation> startJigsawName;
    private final int size;
    private final HeightProvider startHeight;
    private final Optional<Heightmap.Types> projectStartToHeightmap;
    private final int maxDistanceFromCenter;

    public JigsawStructure(StructureSettings settings, Holder<StructureTemplatePool> startPool, Optional<ResourceLocation> startJigsawName,
                           int size, HeightProvider startHeight, Optional<Heightmap.Types> projectStartToHeightmap, int maxDistanceFromCenter) {
        super(settings);
        this.startPool = startPool;
        this.startJigsawName = startJigsawName;
        this.size = size;
        this.startHeight = startHeight;
        this.projectStartToHeightmap = projectStartToHeightmap;
        this.maxDistanceFromCenter = maxDistanceFromCenter;
    }

    @Override
    public Optional<GenerationStub> m_214086_(GenerationContext context) {
        StructureTemplatePool pool = startPool.m_203334_();
        List<StructurePoolElement> elements = pool == null ? List.of() : pool.elements();
        if (elements.isEmpty()) return Optional.empty();
        ChunkPos chunk = context.f_226628_();
        int y = startHeight.m_213859_(context.f_226626_(), new WorldGenerationContext(context.f_226622_(), context.f_226629_()));
        // startJigsawName, size and maxDistanceFromCenter are read but never used here. Minecraft
        // uses the named jigsaw to shift the start piece onto the start position, and the other
        // two to limit how far pieces are grown.
        StructurePoolElement element = elements.get(context.f_226626_().m_188503_(elements.size()));
        Rotation rotation = Rotation.getRandom(context.f_226626_());
        BlockPos origin = new BlockPos(chunk.getMinBlockX(), y, chunk.getMinBlockZ());
        BoundingBox box = element.getBoundingBox(context.f_226625_(), origin, rotation);
        PoolElementStructurePiece piece = new PoolElementStructurePiece(context.f_226625_(), element, origin, 1, rotation, box);
        if (projectStartToHeightmap.isPresent()) {
            int x = (box.minX() + box.maxX()) / 2, z = (box.minZ() + box.maxZ()) / 2;
            int ground = y + context.f_226622_().m_223235_(x, z, projectStartToHeightmap.get(), context.f_226629_(), context.f_226624_());
            piece.move(0, ground - (box.minY() + piece.getGroundLevelDelta()), 0);
        }
        BlockPos at = new BlockPos((box.minX() + box.maxX()) / 2, piece.getBoundingBox().minY() + 1, (box.minZ() + box.maxZ()) / 2);
        return Optional.of(new GenerationStub(at, builder -> builder.addPiece(piece)));
    }

    @Override
    public StructureType<?> m_213658_() {
        return TYPE;
    }
}
