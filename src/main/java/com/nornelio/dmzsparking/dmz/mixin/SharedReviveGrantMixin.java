package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.wish.wishes.ReviveWish;
import com.nornelio.dmzsparking.living.SharedRevival;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the shared revival handle its own dead when a revive wish is granted.
 */
@Mixin(value = ReviveWish.class, remap = false)
public abstract class SharedReviveGrantMixin {

    @Unique
    @SuppressWarnings("unused")
    private static boolean dmzsparking$sharedRevivalApplied() {
        return true;
    }

    /**
     * Runs before the stock grant handles its targets.
     */
    @Inject(method = "grant(Lnet/minecraft/server/level/ServerPlayer;Ljava/util/List;)V",
            at = @At("HEAD"), require = 1)
    private void dmzsparking$reviveOurDead(ServerPlayer wisher, List<ServerPlayer> targets,
            CallbackInfo callback) {
        // Runs at HEAD without cancelling, so the stock grant still runs afterwards with the same
        // wisher and the same targets list that SharedRevival.grant was handed.
        SharedRevival.grant(wisher, targets);
    }
}
