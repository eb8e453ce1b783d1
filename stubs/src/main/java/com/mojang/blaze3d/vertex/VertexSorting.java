// Stand-in for Mojang Blaze3D (Minecraft 1.20.1)'s com.mojang.blaze3d.vertex.VertexSorting (it can't be had here).
package com.mojang.blaze3d.vertex;

/** How quads are ordered before drawing. */
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() {
        @Override
        public String toString() {
            return "DISTANCE_TO_ORIGIN";
        }
    };
    VertexSorting f_276450_ = DISTANCE_TO_ORIGIN;
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {
        @Override
        public String toString() {
            return "ORTHOGRAPHIC_Z";
        }
    };
    VertexSorting f_276633_ = ORTHOGRAPHIC_Z;
}
