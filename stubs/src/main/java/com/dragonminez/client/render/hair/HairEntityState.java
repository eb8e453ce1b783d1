// Stand-in for DragonMineZ's com.dragonminez.client.render.hair.HairEntityState (DragonMineZ can't be had here).
package com.dragonminez.client.render.hair;

import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairStyleSlot;

import java.util.BitSet;

/** The hair poses of one entity: the two hairs being blended, the blend, and which strands have simulated frames. */
public class HairEntityState {
    /** Room per hair face in the flat strand index. */
    public static final int STRANDS_PER_FACE = 64;

    private CustomHair firstHair;
    private CustomHair secondHair;
    private float blendFactor;
    private HairStyleSlot firstSlot;
    private HairStyleSlot secondSlot;
    private final BitSet simulated = new BitSet();
    private int updates;

    public static int flatIndex(CustomHair.HairFace face, int index) {
        return face.ordinal() * STRANDS_PER_FACE + index;
    }

    /** Takes the hairs to blend between; simulated frames start over. */
    public void updatePoses(CustomHair firstHair, CustomHair secondHair, float blendFactor, HairStyleSlot firstSlot, HairStyleSlot secondSlot) {
        this.firstHair = firstHair;
        this.secondHair = secondHair;
        this.blendFactor = blendFactor;
        this.firstSlot = firstSlot;
        this.secondSlot = secondSlot;
        this.simulated.clear();
        this.updates++;
    }

    public void markSimulated(int strandIndex) {
        simulated.set(strandIndex);
    }

    public boolean hasSimulatedFrames(int strandIndex) {
        return strandIndex >= 0 && simulated.get(strandIndex);
    }

    public CustomHair firstHair() { return firstHair; }

    public CustomHair secondHair() { return secondHair; }

    public float blendFactor() { return blendFactor; }

    public HairStyleSlot firstSlot() { return firstSlot; }

    public HairStyleSlot secondSlot() { return secondSlot; }

    public int updates() { return updates; }
}
