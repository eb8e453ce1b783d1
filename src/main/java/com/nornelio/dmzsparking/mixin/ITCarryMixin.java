/*
 * Tells TransmissionCarry about DMZ's instant-transmission effects. Departure is reported before
 * departVfx runs, and arrival after arriveVfx has finished. Both hooks use require = 1, so loading
 * fails if either method is missing.
 */
package com.nornelio.dmzsparking.mixin;

import com.dragonminez.common.util.ITTeleportHelper;
import com.nornelio.dmzsparking.comfort.TransmissionCarry;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ITTeleportHelper.class, remap = false)
public abstract class ITCarryMixin {

    /**
     * HEAD runs depart before any of DMZ's departure effect code.
     */
    @Inject(method = "departVfx", at = @At("HEAD"), require = 1)
    private static void dmzsparking$left(ServerPlayer player, SoundEvent sound, CallbackInfo ci) {
        TransmissionCarry.depart(player);
    }

    /**
     * TAIL runs arrive only after DMZ's arrival effect code is done.
     */
    @Inject(method = "arriveVfx", at = @At("TAIL"), require = 1)
    private static void dmzsparking$arrived(ServerPlayer player, SoundEvent sound, CallbackInfo ci) {
        TransmissionCarry.arrive(player);
    }
}
