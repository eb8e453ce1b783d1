// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.Heightmap (Minecraft can't be had here).
package net.minecraft.world.level.levelgen;

import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * The height of the top block of a kind in each column of a chunk. Here a heightmap reads the
 * chunk's blocks when asked (nothing is cached), so it is always current.
 */
public class Heightmap {
    /** Which blocks count for a heightmap. */
    public enum Types implements StringRepresentable {
        WORLD_SURFACE_WG("WORLD_SURFACE_WG", s -> !s.isAir()),
        WORLD_SURFACE("WORLD_SURFACE", s -> !s.isAir()),
        OCEAN_FLOOR_WG("OCEAN_FLOOR_WG", Types::blocksMotion),
        OCEAN_FLOOR("OCEAN_FLOOR", Types::blocksMotion),
        MOTION_BLOCKING("MOTION_BLOCKING", s -> blocksMotion(s) || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES("MOTION_BLOCKING_NO_LEAVES",
                s -> (blocksMotion(s) || !s.getFluidState().isEmpty()) && !(s.getBlock() instanceof LeavesBlock));

        public static final Codec<Types> CODEC = Codec.STRING.xmap(Types::byName, Types::getSerializationKey);
        public static final Codec<Types> f_64274_ = CODEC;

        private final String serializationKey;
        private final Predicate<BlockState> isOpaque;

        Types(String key, Predicate<BlockState> isOpaque) {
            this.serializationKey = key;
            this.isOpaque = isOpaque;
        }

        private static boolean blocksMotion(BlockState s) {
            return !s.isAir() && s.isSolid();
        }

        private static Types byName(String name) {
            for (Types t : values()) if (t.serializationKey.equals(name)) return t;
            return valueOf(name.toUpperCase(Locale.ROOT));
        }

        public String getSerializationKey() { return serializationKey; }

        public Predicate<BlockState> isOpaque() { return isOpaque; }

        @Override
        public String m_7912_() { return serializationKey; }
    }

    private final ChunkAccess chunk;
    private final Types type;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
    }

    /** Readies the given heightmaps of the chunk (here they are read live, so this only makes them). */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        for (Types t : types) chunk.getOrCreateHeightmapUnprimed(t);
    }
    public static void m_64256_(ChunkAccess chunk, Set<Types> types) { primeHeightmaps(chunk, types); }

    /** One above the top counting block of the column (local x, z in 0..15), or the min height. */
    public int getFirstAvailable(int x, int z) {
        int minY = chunk.getMinBuildHeight();
        for (int y = chunk.getMaxBuildHeight() - 1; y >= minY; y--) {
            BlockState s = chunk.getBlockState(new net.minecraft.core.BlockPos(chunk.getPos().getMinBlockX() + x, y,
                    chunk.getPos().getMinBlockZ() + z));
            if (type.isOpaque().test(s)) return y + 1;
        }
        return minY;
    }

    public Types type() { return type; }
}
