// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructureStart (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/** One generated structure: its kind, home chunk and pieces. */
public class StructureStart {
    /** The start of no structure. */
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));

    private final Structure structure;
    private final PiecesContainer pieceContainer;
    private final ChunkPos chunkPos;
    private int references;
    private BoundingBox cachedBoundingBox;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieceContainer = pieces;
    }

    public boolean isValid() { return !pieceContainer.isEmpty(); }
    public boolean m_73603_() { return isValid(); }

    public BoundingBox getBoundingBox() {
        // Unlike Minecraft, the stub does not widen the piece box for terrain adaptation. An empty
        // start, or one with no structure, gives a flat y=0 box over its chunk instead of
        // throwing.
        if (cachedBoundingBox == null) cachedBoundingBox = structure == null || !isValid()
                ? new BoundingBox(chunkPos.getMinBlockX(), 0, chunkPos.getMinBlockZ(), chunkPos.getMaxBlockX(), 0, chunkPos.getMaxBlockZ())
                : pieceContainer.calculateBoundingBox();
        return cachedBoundingBox;
    }
    public BoundingBox m_73601_() { return getBoundingBox(); }

    public List<StructurePiece> getPieces() { return pieceContainer.pieces(); }
    public List<StructurePiece> m_73602_() { return getPieces(); }

    public ChunkPos getChunkPos() { return chunkPos; }
    public ChunkPos m_163625_() { return getChunkPos(); }

    public Structure getStructure() { return structure; }
    public Structure m_226861_() { return getStructure(); }

    public int getReferences() { return references; }

    public void addReference() { references++; }

    public boolean canBeReferenced() { return references < 1; }

    /** Places every piece that meets {@code box} (the chunk being generated). */
    public void placeInChunk(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                             RandomSource random, BoundingBox box, ChunkPos chunk) {
        List<StructurePiece> pieces = getPieces();
        if (pieces.isEmpty()) return;
        BlockPos pivot = pieces.get(0).getBoundingBox().getCenter();
        BlockPos pivotAtBottom = new BlockPos(pivot.m_123341_(), pieces.get(0).getBoundingBox().minY(), pivot.m_123343_());
        // After placing these pieces, Minecraft also calls the structure's afterPlace hook; the
        // stub calls none.
        for (StructurePiece p : pieces)
            if (p.getBoundingBox().intersects(box)) p.m_213694_(level, structures, generator, random, box, chunk, pivotAtBottom);
    }

    /** DragonMineZ' quests learn where the structure lies (QuestLocationHelper.recordLaid). */
    public void recordLaid(net.minecraft.world.level.Level l) {
        if (l == null || structure == null) return;
        net.minecraft.resources.ResourceLocation id = l.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256944_).m_7981_(structure);
        BoundingBox all = getBoundingBox();
        if (id != null) com.dragonminez.common.quest.QuestLocationHelper.recordLaid(l, id.toString(),
                new BlockPos(all.minX(), all.minY(), all.minZ()), new BlockPos(all.maxX(), all.maxY(), all.maxZ()));
    }
    public void m_226850_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                          RandomSource random, BoundingBox box, ChunkPos chunk) {
        placeInChunk(level, structures, generator, random, box, chunk);
    }

    /** The tag of this start (its pieces written by each piece). */
    public CompoundTag createTag(StructurePieceSerializationContext context, ChunkPos chunk) {
        CompoundTag tag = new CompoundTag();
        if (!isValid()) {
            tag.m_128359_("id", "INVALID");
            return tag;
        }
        // Unlike Minecraft, the stub writes no "id" with the structure's registry name for a valid
        // start.
        tag.m_128405_("ChunkX", chunk.x);
        tag.m_128405_("ChunkZ", chunk.z);
        tag.m_128405_("references", references);
        ListTag children = new ListTag();
        for (StructurePiece p : getPieces()) children.add(p.createTag(context));
        tag.m_128365_("Children", children);
        return tag;
    }
}
