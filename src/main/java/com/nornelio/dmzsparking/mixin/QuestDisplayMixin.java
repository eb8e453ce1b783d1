/*
 * Cancels both TPSReward.getDescription overloads at their head, so DMZ's own text is never built,
 * and returns a translated reward line whose figure is the shadowed scaledAmount tripled and
 * rounded, never below 1.
 */
package com.nornelio.dmzsparking.mixin;

import com.dragonminez.common.quest.rewards.TPSReward;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shows TPS quest rewards at three times their scaled amount, at least 1.
 */
@Mixin(value = com.dragonminez.common.quest.rewards.TPSReward.class, remap = false)
public abstract class QuestDisplayMixin {

    /**
     * Bound to TPSReward's own scaledAmount, so the tripled figure follows DMZ's scaling for the
     * given multiplier.
     */
    @Shadow
    public abstract int scaledAmount(double rewardMultiplier);

    /** No-argument overload, described with a factor of 1. */
    @Inject(method = "getDescription()Lnet/minecraft/network/chat/Component;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void dmzsparking$withoutFactor(CallbackInfoReturnable<Component> result) {
        result.setReturnValue(dmzsparking$line(1.0));
    }

    /** Overload with an explicit reward multiplier. */
    @Inject(method = "getDescription(D)Lnet/minecraft/network/chat/Component;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void dmzsparking$withFactor(double rewardMultiplier, CallbackInfoReturnable<Component> result) {
        result.setReturnValue(dmzsparking$line(rewardMultiplier));
    }

    private Component dmzsparking$line(double rewardMultiplier) {
        // Math.round on a double yields a long; for example, a scaled amount of 5 shows 15, while
        // 0 rounds to 0 and is lifted to 1.
        long figure = Math.max(1L, Math.round(scaledAmount(rewardMultiplier) * 3.0));
        return Component.m_237110_("gui.dragonminez.quests.rewards.tps", figure);
    }
}
