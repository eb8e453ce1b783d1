// Stand-in for DragonMineZ's com.dragonminez.client.render.hair.HairMeshBuilder (DragonMineZ can't be had here).
package com.dragonminez.client.render.hair;

import com.dragonminez.common.hair.CustomHair;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Builds the hair mesh of a hair state into a vertex consumer. Emits no vertices in the stand-in. */
public class HairMeshBuilder {
    /** Told where each strand starts; returning true skips the strand. */
    public interface StrandStart {
        boolean start(CustomHair.HairFace face, int index);
    }

    /** Tints a strand differently from the hair colour. */
    public interface StrandTint {
        int tint(CustomHair.HairFace face, int index, int rgb);
    }

    /** Filters strands by visibility. */
    public interface StrandFilter {
        boolean visible(CustomHair.HairFace face, int index);
    }

    private int emitted;

    public void emit(VertexConsumer buffer, Matrix4f pose, Matrix3f normal, HairEntityState state, boolean translucent,
                     int rgb, int tipRgb, boolean gradient, boolean shaded, int packedLight, int packedOverlay, float alpha,
                     boolean pixelDetail, StrandFilter filter, StrandStart onStrand, StrandTint tint) {
        if (state == null || state.firstHair() == null) return;
        emitted++;
    }

    public int emitted() {
        return emitted;
    }
}
