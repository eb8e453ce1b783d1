package com.nornelio.dmzsparking.mixin;

import com.dragonminez.common.quest.QuestReward;
import com.nornelio.dmzsparking.client.StackFormGroups;
import com.nornelio.dmzsparking.client.StackFormNames;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cleans duplicated stack form group names out of the quest tree screen's
 * reward descriptions; the description is only replaced when it changed.
 */
@Mixin(targets = "com.dragonminez.client.gui.character.QuestTreeScreen", remap = false)
public abstract class QuestRewardNameMixin {

    @Inject(method = "rewardDescription", at = @At("RETURN"), cancellable = true)
    private void dmzsparking$dedupeReward(QuestReward reward,
                                          CallbackInfoReturnable<Component> cir) {
        // The current stack form group names are passed each call, so the dedupe uses whatever
        // groups exist now.
        Component clean = StackFormNames.dedupe(cir.getReturnValue(), StackFormGroups.names());
        // Reference comparison. When dedupe returns the same instance, DMZ's component is kept as
        // is.
        if (clean != cir.getReturnValue()) {
            cir.setReturnValue(clean);
        }
    }
}
