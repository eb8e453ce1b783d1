// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** The pieces of a structure start. */
public record PiecesContainer(List<StructurePiece> f_192741_) {
    public PiecesContainer(List<StructurePiece> f_192741_) {
        this.f_192741_ = Collections.unmodifiableList(new ArrayList<>(f_192741_));
    }

    public List<StructurePiece> pieces() { return f_192741_; }

    public boolean isEmpty() { return f_192741_.isEmpty(); }

    public BoundingBox calculateBoundingBox() {
        return BoundingBox.encapsulatingBoxes(f_192741_.stream().map(StructurePiece::getBoundingBox)::iterator)
                .orElseThrow(() -> new IllegalStateException("Unable to calculate boundingbox without pieces"));
    }
}
