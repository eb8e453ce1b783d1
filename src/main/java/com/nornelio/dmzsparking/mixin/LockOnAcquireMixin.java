package com.nornelio.dmzsparking.mixin;

import com.dragonminez.client.events.LockOnEvent;
import com.nornelio.dmzsparking.client.lockon.SparkingLockOn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Owns acquisition for the lock-on keys.
 *
 * <p>Every call to DMZ's {@code LockOnEvent.toggleLock} is offered to
 * {@link SparkingLockOn#acquire()} first; when it reports the press as
 * handled, DMZ's own toggle is cancelled.</p>
 */
@Mixin(value = LockOnEvent.class, remap = false)
public abstract class LockOnAcquireMixin {

    @Inject(method = "toggleLock", at = @At("HEAD"), cancellable = true, require = 1)
    private static void dmzsparking$acquire(CallbackInfo callback) {
        // When acquire returns false, DMZ's toggleLock runs unchanged. Because of require = 1,
        // loading fails if toggleLock is absent.
        if (SparkingLockOn.acquire()) callback.cancel();
    }
}
