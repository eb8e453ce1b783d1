/*
 * Applies the same training ground guard at MainGameRules.canKiGrief, before the stock rule. A
 * spared position returns false and cancels the call; any other position goes on to the stock
 * rule.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.init.MainGameRules;
import com.nornelio.dmzsparking.origin.TrainingGroundGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Refuses ki griefing of blocks the training ground guard spares.
 */
@Mixin(value = MainGameRules.class, remap = false)
public abstract class TrainingGroundKiGriefMixin {

    /**
     * The handler is static because canKiGrief is static. The source entity is received but not
     * consulted, so a spared block refuses ki from any source.
     */
    @Inject(method = "canKiGrief", at = @At("HEAD"), cancellable = true, require = 1)
    private static void dmzsparking$spareTrainingGround(Level level, BlockPos pos,
                                                        Entity source,
                                                        CallbackInfoReturnable<Boolean> back) {
        // Only spared positions are forced to false; everywhere else the stock rule may still
        // allow or deny.
        if (TrainingGroundGuard.spares(level, pos)) back.setReturnValue(false);
    }
}
