/*
 * Makes DMZ's targeting treat story allies as friends: TargetHelper.getRelation is answered
 * FRIENDLY up front whenever AllyFight says the player is friendly to the hit target.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.nornelio.dmzsparking.story.AllyFight;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TargetHelper.class, remap = false)
public abstract class AllyRelationMixin {

    @Inject(method = "getRelation", at = @At("HEAD"), cancellable = true, require = 1)
    private static void dmzsparking$storyAlly(Player player, Entity target, CallbackInfoReturnable<TargetHelper.Relation> back) {
        // The target first goes through resolveHittable, so AllyFight judges that resolved entity
        // rather than the raw argument; when it is not friendly, the original relation logic runs
        // unchanged.
        if (AllyFight.friendlyTo(player, TargetHelper.resolveHittable(target)))
            back.setReturnValue(TargetHelper.Relation.FRIENDLY);
    }
}
