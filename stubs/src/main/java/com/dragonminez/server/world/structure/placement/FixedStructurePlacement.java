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
    /** The placement as its data file gives it: the shared fields, the chunk "x", "z" and a "rotation". */
    public static final com.mojang.serialization.Codec<FixedStructurePlacement> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> m_227041_(i).and(i.group(
                    com.mojang.serialization.Codec.INT.fieldOf("x").forGetter(FixedStructurePlacement::getFixedX),
                    com.mojang.serialization.Codec.INT.fieldOf("z").forGetter(FixedStructurePlacement::getFixedZ),
                    com.mojang.serialization.Codec.STRING.optionalFieldOf("rotation", "none").forGetter(p -> p.getRotation().m_7912_())
            )).apply(i, (offset, method, frequency, salt, exclusion, x, z, rotation) -> new FixedStructurePlacement(offset, method,
                    frequency, salt, exclusion, x, z, java.util.Arrays.stream(Rotation.values())
                    .filter(r -> r.m_7912_().equals(rotation)).findFirst().orElse(Rotation.NONE))));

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

    /** The placement's salt, the key of DragonMineZ' structure plan. */
    public int placementSalt() {
        return m_227075_();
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
