/*
 * Lets FutureScenes decide dimension conditions in quest prerequisites: the single
 * QuestLocationHelper.isInDimension call inside QuestAvailabilityChecker.evaluateCondition is
 * replaced by FutureScenes.dimensionMet, which also receives the evaluation context.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.nornelio.dmzsparking.story.FutureScenes;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = QuestAvailabilityChecker.class, remap = false)
public abstract class FutureStartDimensionMixin {

    @Unique
    @SuppressWarnings("unused")
    private static boolean dmzsparking$futureDimensionApplied() { return true; }

    /**
     * With require = 1 and allow = 1, the mixin fails to apply unless exactly one matching call
     * exists.
     */
    @Redirect(method = "evaluateCondition",
            at = @At(value = "INVOKE", target = "Lcom/dragonminez/common/quest/QuestLocationHelper;isInDimension(Lnet/minecraft/world/level/Level;Ljava/lang/String;)Z"),
            remap = false, require = 1, allow = 1)
    private static boolean dmzsparking$futureDimension(Level level, String dimensionId,
                                                       QuestPrerequisites.Condition condition, @Coerce Object context) {
        // The context is captured from evaluateCondition's parameters and taken as Object through
        // @Coerce.
        return FutureScenes.dimensionMet(context, level, dimensionId);
    }
}
