/*
 * Checks each canGrief call on a KiGriefGate at its head. When TrainingGroundGuard spares the
 * position in the gate's level, the answer is false and the stock check never runs; otherwise the
 * stock check proceeds.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.nornelio.dmzsparking.origin.TrainingGroundGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the ki grief gate from breaking blocks the training ground guard spares.
 */
@Mixin(targets = "com.dragonminez.common.init.MainGameRules$KiGriefGate", remap = false)
public abstract class TrainingGroundGriefGateMixin {

    /**
     * The level held by the gate; it is the level the guard is asked about.
     */
    @Shadow @Final private Level level;

    @Inject(method = "canGrief", at = @At("HEAD"), cancellable = true, require = 1)
    private void dmzsparking$spareTrainingGround(BlockPos pos, CallbackInfoReturnable<Boolean> back) {
        // The guard can only force a refusal; when it does not spare the position, the stock
        // answer stands, whether allow or deny.
        if (TrainingGroundGuard.spares(level, pos)) back.setReturnValue(false);
    }
}
