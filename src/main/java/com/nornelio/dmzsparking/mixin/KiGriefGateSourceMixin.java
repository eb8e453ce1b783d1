package com.nornelio.dmzsparking.mixin;

import com.nornelio.dmzsparking.comfort.KiWards;
import com.nornelio.dmzsparking.story.KiGriefGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The same check as {@link KiGriefSourceMixin}, applied to the ki grief
 * gate's own {@code canGrief}: spared sources and warded positions never
 * allow block damage.
 */
@Mixin(targets = "com.dragonminez.common.init.MainGameRules$KiGriefGate", remap = false)
public abstract class KiGriefGateSourceMixin {

    /**
     * Shadows of the gate's final fields. Names and types must match the target class.
     */
    @Shadow @Final private Level level;
    @Shadow @Final private Entity source;

    @Inject(method = "canGrief", at = @At("HEAD"), cancellable = true, require = 1)
    private void dmzsparking$spareAllyAndBeerus(BlockPos pos, CallbackInfoReturnable<Boolean> back) {
        // Only ever denies, by cancelling before DMZ's own logic runs. When neither check matches,
        // the gate decides as usual.
        if (KiGriefGuard.spares(level, source) || KiWards.covers(level, pos)) back.setReturnValue(false);
    }
}
