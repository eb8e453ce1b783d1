package com.nornelio.dmzsparking.mixin.client;

import com.dragonminez.client.render.hair.HairEntityState;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairStyleSlot;
import com.nornelio.dmzsparking.client.AfVisualRules;

import java.util.BitSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the horn strands of the AF SSJ6 hair rigid. The horn strands are flagged whenever the poses are updated,
 * and {@code hasSimulatedFrames} reports no simulated frames for their flat indices.
 */
@Mixin(value = HairEntityState.class, remap = false)
public abstract class AfHornRigidityMixin {

    /**
     * Holds flat strand indices. It is rebuilt on every updatePoses call and belongs to this state
     * instance only.
     */
    @Unique
    private final BitSet dmzsparking$rigidAfHorns = new BitSet();

    /** Re-collects the flagged horn strands of the hairs being blended, clearing stale ones first. */
    @Inject(method = "updatePoses", at = @At("HEAD"), require = 1)
    private void dmzsparking$markHorns(CustomHair firstHair, CustomHair secondHair, float blendFactor,
        HairStyleSlot firstSlot, HairStyleSlot secondSlot, CallbackInfo ci) {
        // Clearing first keeps horns from a previous pair of hairs from staying rigid after the
        // hair changes.
        dmzsparking$rigidAfHorns.clear();
        // The first hair counts while the blend has not fully reached the second hair, or when
        // there is no second hair. At blendFactor 0.5 both hairs are collected.
        if (blendFactor < 1.0F || secondHair == null) {
            dmzsparking$collectHorns(firstHair);
        }
        // The second hair counts once blending has started. A null second hair is dropped inside
        // collectHorns.
        if (blendFactor > 0.0F) {
            dmzsparking$collectHorns(secondHair);
        }
    }

    /**
     * Flags the visible TOP strands 5 and 7 of the SSJ6 hair that {@link AfVisualRules#rigidHorn} marks as rigid.
     */
    @Unique
    private void dmzsparking$collectHorns(CustomHair hair) {
        // Only this exact hair name is handled. Any other hair adds nothing.
        if (hair == null || !"dmzsparking:af/ssj6".equals(hair.getName())) {
            return;
        }
        CustomHair.HairFace top = CustomHair.HairFace.TOP;
        for (int index : new int[]{5, 7}) {
            if (AfVisualRules.rigidHorn(hair.getName(), top.strandId(index)) && hair.getStrand(top, index).isVisible()) {
                dmzsparking$rigidAfHorns.set(HairEntityState.flatIndex(top, index));
            }
        }
    }

    /** A flagged horn reports no simulated frames, so it keeps its rest pose. */
    @Inject(method = "hasSimulatedFrames", at = @At("HEAD"), cancellable = true, require = 1)
    private void dmzsparking$useRestPoseForHorns(int strandIndex, CallbackInfoReturnable<Boolean> cir) {
        // BitSet.get throws on a negative index, so negative indices fall through to the original
        // method.
        if (strandIndex >= 0 && dmzsparking$rigidAfHorns.get(strandIndex)) {
            cir.setReturnValue(false);
        }
    }
}
