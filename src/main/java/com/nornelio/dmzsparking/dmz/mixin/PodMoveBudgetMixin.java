package com.nornelio.dmzsparking.dmz.mixin;

import com.nornelio.dmzsparking.travel.PodHand;
import com.nornelio.dmzsparking.travel.PodTakeover;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Scales the vehicle move distance checked in {@code handleMoveVehicle}
 * while the pod is flown by hand in space.
 *
 * @see com.nornelio.dmzsparking.travel.PodHand
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class PodMoveBudgetMixin {

    /**
     * ordinal = 10 picks the eleventh double local of handleMoveVehicle at its first store. A
     * change in that method's locals shifts which value gets scaled.
     */
    @ModifyVariable(
            method = "handleMoveVehicle",
            at = @At(value = "STORE", ordinal = 0),
            ordinal = 10,
            require = 1)
    private double dmzsparking$podDistance(double moved) {
        // Whether scaling applies is decided on each call from this listener's player.
        return PodHand.scaledMove(
                PodTakeover.flownByHandInSpace(((ServerGamePacketListenerImpl) (Object) this).f_9743_),
                moved);
    }
}
