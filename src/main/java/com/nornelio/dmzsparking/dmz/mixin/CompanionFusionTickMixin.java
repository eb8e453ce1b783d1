package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.events.players.statuseffect.FusionStatusHandler;
import com.nornelio.dmzsparking.companion.CompanionFusion;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The companion fusion gets the head of the fusion tick; when our code
 * handles it, DMZ's own tick handling is skipped.
 */
@Mixin(value = FusionStatusHandler.class, remap = false)
public abstract class CompanionFusionTickMixin {

    @Inject(method = "fusionTickHandling", at = @At("HEAD"), cancellable = true, require = 1)
    private static void dmzsparking$companionFusion(ServerPlayer player, StatsData data, CallbackInfo ci) {
        // tick returns true when the companion fusion handled this tick. Cancelling then skips
        // DMZ's fusionTickHandling entirely; otherwise the pack's handling runs after ours.
        if (CompanionFusion.tick(player, data)) ci.cancel();
    }
}
