// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.Beardifier (Minecraft can't be had here).
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Shapes terrain around structure pieces; keeps the pieces and junctions it was given (unused here). */
public class Beardifier {
    private final List<Object> pieces = new ArrayList<>();
    private final List<Object> junctions = new ArrayList<>();

    public Beardifier(Iterator<?> pieces, Iterator<?> junctions) {
        pieces.forEachRemaining(this.pieces::add);
        junctions.forEachRemaining(this.junctions::add);
    }

    /** Whether there is nothing to shape. */
    public boolean isEmpty() { return pieces.isEmpty() && junctions.isEmpty(); }
}
