// Stand-in for DragonMineZ's com.dragonminez.client.render.util.AuraMeshFactory (DragonMineZ can't be had here).
package com.dragonminez.client.render.util;

import com.mojang.blaze3d.vertex.VertexBuffer;

/** Shared meshes of auras, made once on first use. */
public class AuraMeshFactory {
    private static VertexBuffer billboard;
    private static VertexBuffer ground;

    public static VertexBuffer getBillboardQuad() {
        if (billboard == null) billboard = new VertexBuffer(VertexBuffer.Usage.STATIC);
        return billboard;
    }

    public static VertexBuffer getGroundQuad() {
        if (ground == null) ground = new VertexBuffer(VertexBuffer.Usage.STATIC);
        return ground;
    }
}
