// Stand-in for DragonMineZ's com.dragonminez.server.world.structure.placement.FixedStructurePlacement (DragonMineZ can't be had here).
package com.dragonminez.server.world.structure.placement;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/** A structure placed in one fixed chunk with a fixed rotation. */
public class FixedStructurePlacement extends StructurePlacement {
    /** The registered placement type, set at registration. */
    public static StructurePlacementType<?> TYPE;

    private final int fixedX;
    private final int fixedZ;
    private final Rotation rotation;

    public FixedStructurePlacement(Vec3i locateOffset, StructurePlacement.FrequencyReductionMethod method, float frequency,
                                   int salt, Optional<StructurePlacement.ExclusionZone> exclusion,
                                   int fixedX, int fixedZ, Rotation rotation) {
        super(locateOffset, method, frequency, salt, exclusion);
        this.fixedX = fixedX;
        this.fixedZ = fixedZ;
        this.rotation = rotation;
    }

    public int getFixedX() {
        return fixedX;
    }

    public int getFixedZ() {
        return fixedZ;
    }

    public Rotation getRotation() {
        return rotation;
    }

    @Override
    protected boolean m_214090_(ChunkGeneratorStructureState state, int x, int z) {
        return x == getFixedX() && z == getFixedZ();
    }

    @Override
    public StructurePlacementType<?> m_203443_() {
        return TYPE;
    }
}
