/*
 * Redirects the two location checks inside evaluateCondition. The biome check passes if the
 * Dynamic Start scope lifts the target biome, if a future scene lifts it for this context and
 * level, or if the stock biome match passes, tried in that order. The structure check passes when
 * a scope exists and accepts an Aru village for the requested structure; otherwise the stock check
 * decides. With require and allow both 1, each call must appear exactly once in evaluateCondition,
 * or the mixin fails to apply.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestLocationHelper;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.nornelio.dmzsparking.story.DynamicStartScope;
import com.nornelio.dmzsparking.story.Encounters;
import com.nornelio.dmzsparking.story.FutureScenes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Loosens the stock prerequisites' biome and structure checks during a Dynamic Start.
 * Outside such a scope both fall through to the stock checks.
 */
@Mixin(value = QuestAvailabilityChecker.class, remap = false)
public abstract class StartBiomeScopeMixin {

    @Unique
    @SuppressWarnings("unused")
    private static boolean dmzsparking$startBiomeScopeApplied() {
        return true;
    }

    @Redirect(method = "evaluateCondition",
            at = @At(value = "INVOKE",
                    target = "Lcom/dragonminez/common/quest/QuestLocationHelper;matchesBiome"
                            + "(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;"
                            + "Ljava/lang/String;)Z"),
            remap = false, require = 1, allow = 1)
    private static boolean dmzsparking$ignoreBiomeInDynamicStart(Level level, BlockPos pos,
                                                                 String targetBiome,
                                                                 QuestPrerequisites.Condition condition,
                                                                 @Coerce Object context) {
        // Short-circuiting means the stock biome lookup runs only when neither lift applies.
        return DynamicStartScope.lifts(targetBiome)
                || FutureScenes.biomeLifted(context, level)
                || QuestLocationHelper.matchesBiome(level, pos, targetBiome);
    }

    /**
     * Accepts an Aru village as the village a Dynamic Start scope asks for.
     */
    @Redirect(method = "evaluateCondition",
            at = @At(value = "INVOKE",
                    target = "Lcom/dragonminez/common/quest/QuestLocationHelper;isInStructure"
                            + "(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;"
                            + "Ljava/lang/String;)Z"),
            remap = false, require = 1, allow = 1)
    private static boolean dmzsparking$aruVillageIsAVillage(ServerLevel level, BlockPos pos,
                                                            String structureId) {
        final DynamicStartScope.Scope scope = DynamicStartScope.current();
        // Because && short-circuits, the Aru village lookup runs only when a scope is current.
        if (scope != null && DynamicStartScope.villageStandsIn(scope, structureId,
                Encounters.inAruVillage(level, pos))) {
            return true;
        }
        // With no scope, or a scope that does not accept the Aru village here, the stock structure
        // check decides.
        return QuestLocationHelper.isInStructure(level, pos, structureId);
    }
}
