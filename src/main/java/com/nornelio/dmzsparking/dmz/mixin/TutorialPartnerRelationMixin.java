package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.nornelio.dmzsparking.origin.SchoolFigure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Classifies a {@link SchoolFigure} as hostile to a player it is holding a hit lesson with.
 * Every other target falls through to the stock relation.
 */
@Mixin(value = TargetHelper.class, remap = false)
public abstract class TutorialPartnerRelationMixin {

    @Inject(method = "getRelation", at = @At("HEAD"), cancellable = true, require = 1)
    private static void dmzsparking$tutorialPartner(Player player, Entity target,
            CallbackInfoReturnable<TargetHelper.Relation> back) {
        // The pattern binds body only for a SchoolFigure. HOSTILE applies just to the player in
        // its hit lesson; other players get the stock relation.
        if (target instanceof SchoolFigure body && body.hitLessonWith(player)) {
            back.setReturnValue(TargetHelper.Relation.HOSTILE);
        }
    }
}
