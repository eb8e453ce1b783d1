package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.network.C2S.GrantWishC2S;
import com.dragonminez.common.wish.Wish;
import com.nornelio.dmzsparking.living.SharedRevival;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the shared revival add to the players a wish resolves to.
 */
@Mixin(value = GrantWishC2S.class, remap = false)
public abstract class SharedReviveResolveMixin {

    @Unique
    @SuppressWarnings("unused")
    private static boolean dmzsparking$sharedRevivalApplied() {
        return true;
    }

    /**
     * After the server has picked the players this wish targets, replaces the list
     * when the shared revival answers with a different one.
     */
    @Inject(method = "resolveTargets", at = @At("RETURN"), cancellable = true, require = 1)
    private static void dmzsparking$takeOurDead(ServerPlayer wisher, Wish wish,
            List<UUID> requested, CallbackInfoReturnable<List<ServerPlayer>> back) {
        // May be whatever the stock method returned, null included; it is passed on unchanged.
        final List<ServerPlayer> players = back.getReturnValue();
        final List<ServerPlayer> with = SharedRevival.resolve(wisher, wish, requested, players);
        // Identity comparison: resolve signals "no change" by handing back the same list object.
        // Only a different instance replaces the return value, and an equal copy would still
        // replace it.
        if (with != players) back.setReturnValue(with);
    }
}
