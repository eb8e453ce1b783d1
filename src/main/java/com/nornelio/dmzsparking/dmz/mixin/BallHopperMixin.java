package com.nornelio.dmzsparking.dmz.mixin;

import com.nornelio.dmzsparking.dragonballs.BallGuard;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The ball guard's hopper side: while noBallsInContainers is on, a hopper neither picks up a
 * Dragon Ball lying on it nor takes one in from another container.
 */
@Mixin(value = HopperBlockEntity.class, remap = false)
public abstract class BallHopperMixin {

    @Unique
    @SuppressWarnings("unused")
    private static boolean dmzsparking$ballHopperApplied() { return true; }

    /** A ball lying on the hopper stays where it lies. */
    @Inject(method = "m_59331_", at = @At("HEAD"), cancellable = true, require = 0)
    private static void dmzsparking$noBallPickup(Container hopper, ItemEntity item, CallbackInfoReturnable<Boolean> back) {
        if (SparkingServerConfig.noBallsInContainers() && item != null && BallGuard.isProtected(item.m_32055_()))
            back.setReturnValue(false);
    }

    /** A ball moved towards a hopper stays in the container it came from: the whole stack comes back. */
    @Inject(method = "m_59326_", at = @At("HEAD"), cancellable = true, require = 0)
    private static void dmzsparking$noBallTransfer(Container from, Container to, ItemStack stack, Direction side,
                                                   CallbackInfoReturnable<ItemStack> back) {
        if (to instanceof HopperBlockEntity && SparkingServerConfig.noBallsInContainers() && BallGuard.isProtected(stack))
            back.setReturnValue(stack);
    }
}
