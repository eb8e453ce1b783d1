/*
 * Hooks the two-argument QuestAvailabilityChecker.isAvailable at its head, so DailyOrders is asked
 * before any of the pack's own availability rules run.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.openworld.DailyOrders;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * One DMZ edit (additive): a quest is unavailable whenever DailyOrders
 * explicitly says no; any other answer leaves the pack's check alone.
 */
@Mixin(value = QuestAvailabilityChecker.class, remap = false)
public abstract class DailyOrderGateMixin {

    @Unique
    @SuppressWarnings("unused")
    private static boolean dmzsparking$dailyOrderGateApplied() { return true; }

    @Inject(method = "isAvailable(Lcom/dragonminez/common/quest/Quest;Lcom/dragonminez/common/stats/StatsData;)Z",
            at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void dmzsparking$dailyOrderGate(Quest quest, StatsData data, CallbackInfoReturnable<Boolean> cir) {
        // DailyOrders.allowed yields a Boolean that may be null. Only FALSE short-circuits; TRUE
        // and null both let the original check decide. So DailyOrders can block a quest but can
        // never force one to be available.
        if (Boolean.FALSE.equals(DailyOrders.allowed(quest, data))) cir.setReturnValue(false);
    }
}
