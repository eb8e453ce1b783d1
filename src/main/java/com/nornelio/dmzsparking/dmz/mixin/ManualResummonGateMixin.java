/*
 * Runs before the quest service's resummonQuest and lets StoryController decide. A non-null
 * refusal component becomes the method's return value and the original body is skipped, while null
 * lets the re-summon proceed unchanged.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.quest.QuestService;
import com.nornelio.dmzsparking.story.StoryController;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Asks the story controller before a quest is re-summoned by hand; a
 * refusal message replaces the re-summon.
 */
@Mixin(value = QuestService.class, remap = false)
public abstract class ManualResummonGateMixin {

    @Unique
    private static boolean dmzsparking$manualResummonGateApplied() {
        return true;
    }

    @Inject(method = "resummonQuest", at = @At("HEAD"),
            cancellable = true, require = 1)
    private static void dmzsparking$gateManualResummon(ServerPlayer requester,
            String questKey, CallbackInfoReturnable<Component> cir) {
        Component refusal = StoryController.manualResummonRefusal(
                requester, questKey);
        // Only a non-null refusal cancels, and the original method then never runs, so none of its
        // effects happen for that request.
        if (refusal != null) cir.setReturnValue(refusal);
    }
}
