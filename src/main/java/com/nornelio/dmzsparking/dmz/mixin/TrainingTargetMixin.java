package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.init.entities.PunchMachineEntity;
import com.nornelio.dmzsparking.form.TrainingLessons;

import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a training lesson take a hit on a punch machine as its own; such a hit does no
 * damage.
 */
@Mixin(PunchMachineEntity.class)
public abstract class TrainingTargetMixin {

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true, require = 1)
    private void dmzsparking$trainingTarget(DamageSource source, float amount,
                                            CallbackInfoReturnable<Boolean> back) {
        // Returning false from HEAD skips the stock hurt entirely, so no damage is applied. Hits
        // that the lesson does not claim are handled normally.
        if (TrainingLessons.hitTarget((PunchMachineEntity) (Object) this, source)) {
            back.setReturnValue(false);
        }
    }
}
