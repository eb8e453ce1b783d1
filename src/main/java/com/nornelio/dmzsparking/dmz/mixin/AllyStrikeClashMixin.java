/*
 * Prevents strike clashes involving allies: StrikeClash.start is cancelled at its head when either
 * fighter is an AllyFight ally, so nothing in start runs for that pair.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.combat.clash.StrikeClash;
import com.nornelio.dmzsparking.story.AllyFight;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = StrikeClash.class, remap = false)
public abstract class AllyStrikeClashMixin {

    @Inject(method = "start", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void dmzsparking$noAllyClash(ServerLevel level, LivingEntity a, LivingEntity b, CallbackInfo info) {
        // The check is symmetric, and the level argument plays no part in the decision.
        if (AllyFight.isAlly(a) || AllyFight.isAlly(b)) info.cancel();
    }
}
