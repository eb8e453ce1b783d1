// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** Collects the pieces of a structure start. */
public class StructurePiecesBuilder {
    private final List<StructurePiece> pieces = new ArrayList<>();

    public StructurePiecesBuilder() {
    }

    public void addPiece(StructurePiece piece) { pieces.add(piece); }
    public void m_142679_(StructurePiece piece) { addPiece(piece); }

    public boolean isEmpty() { return pieces.isEmpty(); }

    public void clear() { pieces.clear(); }

    /** The first piece whose box meets {@code box}, or null. */
    public StructurePiece findCollisionPiece(BoundingBox box) {
        for (StructurePiece p : pieces) if (p.getBoundingBox().intersects(box)) return p;
        return null;
    }

    public BoundingBox getBoundingBox() {
        return BoundingBox.encapsulatingBoxes(pieces.stream().map(StructurePiece::getBoundingBox)::iterator)
                .orElseThrow(() -> new IllegalStateException("Unable to calculate boundingbox without pieces"));
    }

    public List<StructurePiece> pieces() { return new ArrayList<>(pieces); }

    public PiecesContainer build() { return new PiecesContainer(pieces); }
}
