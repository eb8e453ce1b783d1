// Stand-in for DragonMineZ's com.dragonminez.client.render.util.KiMeshFactory (DragonMineZ can't be had here).
package com.dragonminez.client.render.util;

import com.mojang.blaze3d.vertex.VertexBuffer;

/** Shared meshes of ki attacks, made once on first use. */
public class KiMeshFactory {
    private static VertexBuffer cylinder;
    private static VertexBuffer sphere;

    public static VertexBuffer getCylinderMesh() {
        if (cylinder == null) cylinder = new VertexBuffer(VertexBuffer.Usage.STATIC);
        return cylinder;
    }

    public static VertexBuffer getSphereMesh() {
        if (sphere == null) sphere = new VertexBuffer(VertexBuffer.Usage.STATIC);
        return sphere;
    }
}
