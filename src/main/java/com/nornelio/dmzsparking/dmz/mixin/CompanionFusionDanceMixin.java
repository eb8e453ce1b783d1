package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.events.players.actionmode.FusionModeHandler;
import com.nornelio.dmzsparking.companion.CompanionFusion;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * THE COMPANION'S DANCE: when the pack's fusion attempt fails while the
 * player is unfused with a full action charge, we try to dance with the
 * companion instead, spending the charge if that works.
 * The pack's tick half is answered by CompanionFusionTickMixin.
 */
@Mixin(value = FusionModeHandler.class, remap = false)
public abstract class CompanionFusionDanceMixin {

    @Inject(method = "attemptFusion", at = @At("RETURN"), cancellable = true, require = 1)
    private static void dmzsparking$companionDance(ServerPlayer player, StatsData data,
                                                   CallbackInfoReturnable<Boolean> cir) {
        if (Boolean.TRUE.equals(cir.getReturnValue())) return;   // a real dance happened
        // A full charge is 100. A fused player or a lower charge leaves the failed result as it
        // is.
        if (data.getStatus().isFused() || data.getResources().getActionCharge() < 100) return;
        if (CompanionFusion.danceWithCompanion(player)) {
            // The charge is spent only when the companion dance succeeds, and the result then
            // reports success.
            data.getResources().setActionCharge(0);
            cir.setReturnValue(true);
        }
    }
}
