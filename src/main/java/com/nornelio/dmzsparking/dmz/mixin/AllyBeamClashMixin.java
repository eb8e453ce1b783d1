/*
 * Stops ki beams from clashing by answering false from BeamClashManager.beamsClash before its own
 * test runs, whenever the m_19749_() entity of either projectile counts as an ally to AllyFight.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.combat.clash.BeamClashManager;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.nornelio.dmzsparking.story.AllyFight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BeamClashManager.class, remap = false)
public abstract class AllyBeamClashMixin {

    @Inject(method = "beamsClash", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void dmzsparking$noAllyBeamClash(AbstractKiProjectile first, AbstractKiProjectile second,
            CallbackInfoReturnable<Boolean> answer) {
        // Either side is enough: one ally beam against any other beam never clashes, and the
        // original method body is skipped entirely.
        if (AllyFight.isAlly(first.m_19749_()) || AllyFight.isAlly(second.m_19749_())) answer.setReturnValue(false);
    }
}
