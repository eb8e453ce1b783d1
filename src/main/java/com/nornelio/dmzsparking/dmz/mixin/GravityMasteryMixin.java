/*
 * Passes the gravity resistance that GravityLogic.getResistance computes through
 * GravityMastery.resistance for the same player; because of require = 0, a missing target leaves
 * resistance unchanged.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.server.util.GravityLogic;
import com.nornelio.dmzsparking.vegeta.GravityMastery;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GravityLogic.class, remap = false)
public abstract class GravityMasteryMixin {

    @Unique
    @SuppressWarnings("unused")
    private static boolean dmzsparking$masteryResistanceApplied() { return true; }

    @Inject(method = "getResistance", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void dmzsparking$masteryResistance(Player player, CallbackInfoReturnable<Double> cir) {
        double dmz = cir.getReturnValueD();
        double ours = GravityMastery.resistance(dmz, player);
        // The result is overwritten only when the values differ; for example, a pack value of 0.5
        // that comes back as 0.5 keeps the original answer.
        if (ours != dmz) cir.setReturnValue(ours);
    }
}
