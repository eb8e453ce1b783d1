// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** A kind of structure piece: how to read one back. */
public interface StructurePieceType {
    StructurePiece m_214001_(StructurePieceSerializationContext context, CompoundTag tag);

    default StructurePiece load(StructurePieceSerializationContext context, CompoundTag tag) { return m_214001_(context, tag); }

    /** A piece type whose pieces only need the tag. */
    interface ContextlessType extends StructurePieceType {
        StructurePiece m_214003_(CompoundTag tag);

        @Override
        default StructurePiece m_214001_(StructurePieceSerializationContext context, CompoundTag tag) { return m_214003_(tag); }
    }

    /** A piece type whose pieces need the template manager. */
    interface StructureTemplateType extends StructurePieceType {
        StructurePiece m_214004_(net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates, CompoundTag tag);

        @Override
        default StructurePiece m_214001_(StructurePieceSerializationContext context, CompoundTag tag) {
            return m_214004_(context.f_192763_(), tag);
        }
    }
}
