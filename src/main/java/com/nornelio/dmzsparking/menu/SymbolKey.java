package com.nornelio.dmzsparking.menu;

import java.util.HashSet;
import java.util.Set;

/**
 * Keys the frame away from a 20×20 icon cell with a 3px rim: every colour found in the rim is
 * made transparent in the 16×16 symbol at its centre.
 */
public final class SymbolKey {
    public static final int CELL = 20;
    public static final int FRAME = 3;
    public static final int SYMBOL = 16;
    /**
     * (20 − 16) / 2 = 2, so the symbol spans offsets 2 to 17. Its outer ring lies inside the
     * 3-pixel rim, and its colours join the key set.
     */
    public static final int SYMBOL_AT = (CELL - SYMBOL) / 2;

    private SymbolKey() {}

    /**
     * The colours the frame is made of, read from every pixel of the rim. Fully transparent pixels
     * do not count.
     */
    public static Set<Integer> faceColours(int[] cell) {
        Set<Integer> out = new HashSet<>();
        for (int y = 0; y < CELL; y++) {
            for (int x = 0; x < CELL; x++) {
                boolean band = x < FRAME || y < FRAME || x >= CELL - FRAME || y >= CELL - FRAME;
                int colour = cell[y * CELL + x];
                // A pixel counts if its alpha byte is nonzero. Colours are compared as whole ARGB
                // values.
                if (band && colour >>> 24 != 0) {
                    out.add(colour);
                }
            }
        }
        return out;
    }

    /**
     * The symbol cut out of its cell, with every frame colour made transparent.
     *
     * @return 256 colours, row by row
     */
    public static int[] keyed(int[] cell) {
        Set<Integer> face = faceColours(cell);
        int[] out = new int[SYMBOL * SYMBOL];
        for (int y = 0; y < SYMBOL; y++) {
            for (int x = 0; x < SYMBOL; x++) {
                int colour = cell[(y + SYMBOL_AT) * CELL + x + SYMBOL_AT];
                // The match is exact, so any symbol pixel sharing a frame colour also becomes 0,
                // which is fully transparent.
                out[y * SYMBOL + x] = face.contains(colour) ? 0 : colour;
            }
        }
        return out;
    }
}
