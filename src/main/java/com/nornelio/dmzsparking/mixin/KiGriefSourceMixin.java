package com.nornelio.dmzsparking.mixin;

import com.dragonminez.common.init.MainGameRules;
import com.nornelio.dmzsparking.comfort.KiWards;
import com.nornelio.dmzsparking.story.KiGriefGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Denies ki block damage when {@link KiGriefGuard} spares the source or the
 * position lies inside a ki ward. Otherwise the game rule's own answer
 * stands.
 */
@Mixin(value = MainGameRules.class, remap = false)
public abstract class KiGriefSourceMixin {

    /**
     * HEAD cancel refuses a spared source or warded position before the game rule is checked. It
     * never forces true, so other cases keep DMZ's answer.
     */
    @Inject(method = "canKiGrief", at = @At("HEAD"), cancellable = true, require = 1)
    private static void dmzsparking$spareAllyAndBeerus(Level level, BlockPos pos, Entity source,
                                                        CallbackInfoReturnable<Boolean> back) {
        if (KiGriefGuard.spares(level, source) || KiWards.covers(level, pos)) back.setReturnValue(false);
    }
}
