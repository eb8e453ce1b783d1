/*
 * Lets players who have learned God Ki control perceive divine ki. This comes in addition to
 * whoever GlindDivinity's own check already allows.
 */
package com.nornelio.dmzsparking.mixin;

import com.dragonminez.common.racial.impl.GlindDivinity;
import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.form.GodKiRules;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GlindDivinity.class, remap = false)
public abstract class GodKiPerceptionMixin {

    /**
     * This runs at the return and can only change false to true. A player without learned control
     * keeps the original answer.
     */
    @Inject(method = "canPerceiveDivineKi", at = @At("RETURN"), cancellable = true, require = 1)
    private static void dmzsparking$trainedPerception(Player player, StatsData data,
                                                       CallbackInfoReturnable<Boolean> result) {
        if (GodKiRules.learned(data)) result.setReturnValue(true);
    }
}
