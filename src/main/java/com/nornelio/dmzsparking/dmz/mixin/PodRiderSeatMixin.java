/*
 * Hooks the end of handleMoveVehicle and hands the listener's player to PodTakeover.seatAfterMove.
 * TAIL injects before the final return only, so a move that returns early does not reach this
 * call. This includes one cancelled by PodMoveGuardMixin's vehicle check.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.nornelio.dmzsparking.travel.PodTakeover;

import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Re-seats the rider after each handled vehicle move.
 *
 * @see com.nornelio.dmzsparking.travel.PodTakeover
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class PodRiderSeatMixin {

    @Inject(method = "handleMoveVehicle", at = @At("TAIL"), require = 1)
    private void dmzsparking$seatAfterMove(ServerboundMoveVehiclePacket packet,
                                           CallbackInfo callback) {
        PodTakeover.seatAfterMove(
                ((ServerGamePacketListenerImpl) (Object) this).f_9743_);
    }
}
