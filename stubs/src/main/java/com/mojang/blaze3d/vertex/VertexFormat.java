// Stand-in for Mojang Blaze3D (Minecraft 1.20.1)'s com.mojang.blaze3d.vertex.VertexFormat (it can't be had here).
package com.mojang.blaze3d.vertex;

import java.util.List;

/** A vertex layout: the names of its elements in order. */
public class VertexFormat {
    private final List<String> elementNames;

    public VertexFormat(List<String> elementNames) {
        this.elementNames = List.copyOf(elementNames);
    }

    public List<String> getElementAttributeNames() {
        return this.elementNames;
    }

    public List<String> m_166911_() {
        return getElementAttributeNames();
    }

    /** Bytes per vertex: position 12, colour 4, UV0 8, UV1 4, UV2 4, normal 4 (with padding). */
    public int getVertexSize() {
        int size = 0;
        for (String name : this.elementNames) {
            switch (name) {
                case "Position" -> size += 12;
                case "UV0" -> size += 8;
                default -> size += 4;
            }
        }
        return size;
    }

    public int m_86020_() {
        return getVertexSize();
    }

    @Override
    public String toString() {
        return "format" + this.elementNames;
    }

    public enum Mode {
        LINES(2), LINE_STRIP(2), DEBUG_LINES(2), DEBUG_LINE_STRIP(2), TRIANGLES(3), TRIANGLE_STRIP(3),
        TRIANGLE_FAN(3), QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}
