/*
 * Lays a site's paths and round patches into the world as a structure piece. The constructor keeps
 * corners and discs as offsets from the site's middle and sizes a box around them. The save method
 * and the tag constructor write and read the same layout: cx, cz, y, paths as flat int arrays and
 * discs as int arrays. At placement the piece walks every path cell and disc cell, keeps those
 * inside the chunk's box and hands each one to lay, which rewrites one column's surface.
 */
package com.nornelio.dmzsparking.vegeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * The paths of a site: each path's corners (relative to the site's middle) are laid as a lane of
 * coarse dirt on the ground, two cells wide as {@link VillagePlan#cells} gives them, and each
 * disc {x, z, radius} as a round patch. Only ground is changed; a plant on it goes.
 */
public class VegetaPathPiece extends StructurePiece
{
    /** How far around the site the paths may reach. */
    static final int REACH = 96;

    /**
     * Site middle in world coordinates; path corners, path cells and disc centres are all offsets
     * from it.
     */
    private final int cx;
    private final int cz;
    /**
     * Only sizes the box, 32 blocks up and down; placement takes its heights from the surface
     * heightmap instead.
     */
    private final int startY;
    /**
     * Each path is an array of {x, z} corners.
     */
    private final List<int[][]> paths;
    private final List<int[]> discs;

    public VegetaPathPiece(int cx, int cz, int startY, List<int[][]> paths, List<int[]> discs)
    {
        super(VegetaWorldgen.PATH_PIECE.get(), 0, box(cx, cz, startY, paths, discs));
        this.cx = cx;
        this.cz = cz;
        this.startY = startY;
        // Shallow copies, so later changes to the caller's lists do not reach the piece, though
        // the inner arrays are shared.
        this.paths = List.copyOf(paths);
        this.discs = List.copyOf(discs);
    }

    /** The cells the paths and discs take, within REACH of the middle. */
    private static BoundingBox box(int cx, int cz, int startY, List<int[][]> paths, List<int[]> discs)
    {
        // Starting at zero keeps the middle inside the box even when every cell lies to one side;
        // cells only at x 10 to 20 give x0 = 0, x1 = 20.
        int x0 = 0, z0 = 0, x1 = 0, z1 = 0;
        for(int[][] path : paths) for(long key : VillagePlan.cells(path))
        {
            // A cell key holds x in its upper 32 bits and z in its lower 32; key (3L << 32) | 5
            // gives x 3, z 5.
            x0 = Math.min(x0, (int) (key >> 32));
            x1 = Math.max(x1, (int) (key >> 32));
            z0 = Math.min(z0, (int) key);
            z1 = Math.max(z1, (int) key);
        }
        for(int[] disc : discs)
        {
            // A negative radius counts as zero, the same as during placement, so such a disc
            // covers only its centre.
            int r = Math.max(0, disc[2]);
            x0 = Math.min(x0, disc[0] - r);
            x1 = Math.max(x1, disc[0] + r);
            z0 = Math.min(z0, disc[1] - r);
            z1 = Math.max(z1, disc[1] + r);
        }
        // Clamping to REACH caps the box at 193 blocks across on each axis.
        return new BoundingBox(cx + Math.max(x0, -REACH), startY - 32, cz + Math.max(z0, -REACH),
                cx + Math.min(x1, REACH), startY + 32, cz + Math.min(z1, REACH));
    }

    public VegetaPathPiece(StructurePieceSerializationContext context, CompoundTag tag)
    {
        super(VegetaWorldgen.PATH_PIECE.get(), tag);
        this.cx = tag.m_128451_("cx");
        this.cz = tag.m_128451_("cz");
        this.startY = tag.m_128451_("y");
        List<int[][]> p = new ArrayList<>();
        // List type 10 reads compound entries, one per path; a path without one full corner is
        // left out.
        for(Tag t : tag.m_128437_("paths", 10))
        {
            // Each path is stored flat: x0, z0, x1, z1 ...; an odd length drops its last number.
            int[] flat = ((CompoundTag) t).m_128465_("p");
            int[][] path = new int[flat.length / 2][];
            for(int i = 0; i < path.length; i++) path[i] = new int[]{flat[2 * i], flat[2 * i + 1]};
            if(path.length > 0) p.add(path);
        }
        this.paths = List.copyOf(p);
        List<int[]> d = new ArrayList<>();
        // Type 11 reads int arrays; any array not of length three is dropped, so later reads of
        // disc[2] stay in range.
        for(Tag t : tag.m_128437_("discs", 11))
        {
            int[] a = ((IntArrayTag) t).m_128648_();
            if(a.length == 3) d.add(a);
        }
        this.discs = List.copyOf(d);
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag)
    {
        tag.m_128405_("cx", this.cx);
        tag.m_128405_("cz", this.cz);
        tag.m_128405_("y", this.startY);
        ListTag p = new ListTag();
        for(int[][] path : this.paths)
        {
            // Corners are flattened to x0, z0, x1, z1 and so on, the layout the tag constructor
            // splits again in pairs.
            int[] flat = new int[path.length * 2];
            for(int i = 0; i < path.length; i++)
            {
                flat[2 * i] = path[i][0];
                flat[2 * i + 1] = path[i][1];
            }
            CompoundTag c = new CompoundTag();
            c.m_128385_("p", flat);
            p.add(c);
        }
        tag.m_128365_("paths", p);
        ListTag d = new ListTag();
        // Cloned so the saved tag does not share the piece's array.
        for(int[] disc : this.discs) d.add(new IntArrayTag(disc.clone()));
        tag.m_128365_("discs", d);
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot)
    {
        // One mutable position is reused by every lay call instead of allocating one per cell.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Each chunk lays only its own cells.
        for(int[][] path : this.paths)
        {
            // The cells are worked out from the corners again on every call; nothing is kept
            // between chunks.
            Set<Long> cells = VillagePlan.cells(path);
            for(long key : cells)
            {
                int x = this.cx + (int) (key >> 32);
                int z = this.cz + (int) key;
                // Both ends of the chunk's bounds are inclusive.
                if(x >= chunkBox.m_162395_() && x <= chunkBox.m_162399_() && z >= chunkBox.m_162398_() && z <= chunkBox.m_162401_()) lay(level, at, x, z);
            }
        }
        for(int[] disc : this.discs)
        {
            int r = Math.max(0, disc[2]);
            for(int dx = -r; dx <= r; dx++) for(int dz = -r; dz <= r; dz++)
            {
                // Keeps only cells within the circle: with r = 2, offset (2, 0) gives 4 and stays,
                // while (2, 1) gives 5 and is skipped.
                if(dx * dx + dz * dz > r * r) continue;
                int x = this.cx + disc[0] + dx;
                int z = this.cz + disc[1] + dz;
                if(x >= chunkBox.m_162395_() && x <= chunkBox.m_162399_() && z >= chunkBox.m_162398_() && z <= chunkBox.m_162401_()) lay(level, at, x, z);
            }
        }
    }

    /** One cell: the top ground block turns to coarse dirt; a plant standing on it goes. */
    private static void lay(WorldGenLevel level, BlockPos.MutableBlockPos at, int x, int z)
    {
        // The world-surface heightmap gives the height just above the top non-air block, so minus
        // one is that block.
        int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
        at.m_122178_(x, top, z);
        BlockState here = level.m_8055_(at);
        // A plant on the ground: the ground is one lower.
        if(!FarRoadFeature.ground(here) && !here.m_60795_() && here.m_60819_().m_76178_() && !(here.m_60734_() instanceof LeavesBlock))
        {
            // The block is cleared even when the block under it then turns out not to be ground.
            level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
            at.m_122178_(x, top - 1, z);
            here = level.m_8055_(at);
        }
        // Flag 2 sends the change to clients without neighbour updates; water, leaves or other
        // tops not judged ground stay as they are.
        if(FarRoadFeature.ground(here)) level.m_7731_(at, Blocks.f_50546_.m_49966_(), 2);
    }
}
