/*
 * Hides entities from particular players: Entity.broadcastToPlayer answers false before its own
 * logic whenever LookoutPhase.hiddenFrom reports that the entity is hidden from that player.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.nornelio.dmzsparking.story.LookoutPhase;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class LookoutGuardianTrackingMixin {

    @Unique
    @SuppressWarnings("unused")
    private static boolean dmzsparking$lookoutTrackingApplied() { return true; }

    /**
     * Because the hook sits on Entity itself, hiddenFrom is consulted for every entity type; when
     * it returns false, the vanilla answer stands.
     */
    @Inject(method = "broadcastToPlayer", at = @At("HEAD"), cancellable = true)
    private void dmzsparking$notYetCome(ServerPlayer player, CallbackInfoReturnable<Boolean> back) {
        if (LookoutPhase.hiddenFrom((Entity) (Object) this, player)) back.setReturnValue(false);
    }
}
