// Stand-in for DragonMineZ's com.dragonminez.server.world.structure.helper.StructureLocator (DragonMineZ can't be had here).
package com.dragonminez.server.world.structure.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.dragonminez.server.world.structure.placement.BiomeAwareUniquePlacement;
import com.dragonminez.server.world.structure.placement.FixedStructurePlacement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * Finds DragonMineZ structures: where one was remembered, else where its once-a-world or fixed
 * placement lays it in the level - the middle of the box of the start the level lays in that chunk
 * (its pieces as turned there, laid or still to be laid), or the middle of the chunk when none
 * starts there; null when it has neither.
 */
public class StructureLocator {
    private static final Map<String, BlockPos> FOUND = new ConcurrentHashMap<>();

    private static String key(ServerLevel level, ResourceKey<Structure> structure) {
        return level.m_46472_().m_135782_() + "|" + structure.m_135782_();
    }

    /** Records where a structure stands in the level. */
    public static void remember(ServerLevel level, ResourceKey<Structure> structure, BlockPos at) {
        if (at == null) FOUND.remove(key(level, structure)); else FOUND.put(key(level, structure), at);
    }

    /** The structure's known or planned position in the level, or null when it is not known. */
    public static BlockPos locateStructure(ServerLevel level, ResourceKey<Structure> structure, BlockPos from) {
        if (level == null || structure == null) return null;
        BlockPos known = FOUND.get(key(level, structure));
        if (known != null) return known;
        Holder<Structure> holder = level.m_9598_().m_175515_(Registries.f_256944_).m_203636_(structure).orElse(null);
        ChunkGeneratorStructureState state = level.m_7726_().m_255415_();
        if (holder == null || state == null) return null;
        for (StructurePlacement placement : state.getPlacementsForStructure(holder)) {
            ChunkPos at = placement instanceof FixedStructurePlacement fixed ? new ChunkPos(fixed.getFixedX(), fixed.getFixedZ())
                    : placement instanceof BiomeAwareUniquePlacement unique
                    ? unique.getStructureChunk(state.m_254887_(), state.biomeSource(), state.m_255046_(), state) : null;
            if (at == null) continue;
            int y = from == null ? 64 : from.m_123342_();
            StructureStart start = level.m_7726_().startsAt(at.x, at.z).get(holder.m_203334_());
            if (start == null || !start.m_73603_()) return at.getMiddleBlockPosition(y);
            BoundingBox box = start.m_73601_();
            return new BlockPos((box.minX() + box.maxX()) / 2, y, (box.minZ() + box.maxZ()) / 2);
        }
        return null;
    }

    /** Horizontal distance in whole blocks. */
    public static int getDistanceTo(BlockPos from, BlockPos to) {
        double dx = to.m_123341_() - from.m_123341_();
        double dz = to.m_123343_() - from.m_123343_();
        return (int) Math.round(Math.sqrt(dx * dx + dz * dz));
    }
}
