/*
 * Generates the Namekian village as a structure: its one generation stub holds a rigid
 * sacred-center template at NewNamekLand.PLAZA_ORIGIN, unrotated, plus one rigid template piece
 * for every entry in NewNamekLand.HOUSES, each with its own rotation. The static world method maps
 * a piece-local position to a world position with vanilla's template transform, so the self-check
 * in NewNamekScenes can compare it against NewNamekLand.turn.
 */
package com.nornelio.dmzsparking.farworld;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Das Dorf der Namekianer: die <b>Platzmitte ist {@code dragonminez:village_sacred/sacred_center}</b>,
 * und die <b>Haeuser daneben</b> kommen aus {@link NewNamekLand#HOUSES}, jedes als starres
 * Template-Teil mit seiner eigenen Drehung.
 */
public class NewNamekVillage extends Structure {
    /**
     * The codec reads only the standard structure settings; this structure carries no fields of
     * its own.
     */
    public static final Codec<NewNamekVillage> CODEC = m_226607_(NewNamekVillage::new);

    public NewNamekVillage(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> m_214086_(GenerationContext context) {
        // A stub is always returned, and always at the fixed plaza origin, whatever chunk the
        // context points at; the pieces are added only when the builder callback runs.
        return Optional.of(new GenerationStub(NewNamekLand.PLAZA_ORIGIN,
                builder -> pieces(builder, context.f_226625_())));
    }

    private static void pieces(StructurePiecesBuilder builder, StructureTemplateManager templates) {
        add(builder, templates, "dragonminez:village_sacred/sacred_center/sacred_center",
                NewNamekLand.PLAZA_ORIGIN, Rotation.NONE);
        for (NewNamekLand.House h : NewNamekLand.HOUSES) {
            int[] box = NewNamekLand.box(h);
            // A house's x and z come from entries 4 and 5 of its box, while y is fixed at 56
            // instead of being taken from the terrain.
            add(builder, templates, h.template(),
                    new BlockPos(box[4], 56, box[5]), h.rotation());
        }
    }

    private static void add(StructurePiecesBuilder builder, StructureTemplateManager templates,
            String id, BlockPos origin, Rotation rotation) {
        // One rigid template piece at the given origin and rotation.
        StructurePoolElement element = StructurePoolElement.m_210526_(id)
                .apply(StructureTemplatePool.Projection.RIGID);
        BoundingBox box = element.m_214015_(templates, origin, rotation);
        builder.m_142679_(new PoolElementStructurePiece(templates, element, origin, 0, rotation, box));
    }

    /** Where a local position of a piece lands: vanilla's own template transform, turned
     *  around zero, then moved by the piece's origin. */
    static BlockPos world(BlockPos painting, Rotation rotation, BlockPos local) {
        // The pivot is zero, so CLOCKWISE_90 turns local (3,0,7) into (-7,0,3) before the painting
        // origin is added.
        return StructureTemplate.m_74593_(local, Mirror.NONE, rotation, BlockPos.f_121853_).m_121955_(painting);
    }

    @Override
    public StructureType<?> m_213658_() {
        return FarWorlds.VILLAGE.get();
    }

}
