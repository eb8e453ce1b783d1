/*
 * Keeps an ally's Taiyoken from blinding anyone: EvasionAttackHandler.applyTaiyokenBlind is
 * cancelled before it runs when the caster is an AllyFight ally.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.server.events.players.combat.EvasionAttackHandler;
import com.nornelio.dmzsparking.story.AllyFight;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EvasionAttackHandler.class, remap = false)
public abstract class AllyTaiyokenMixin {

    @Inject(method = "applyTaiyokenBlind", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void dmzsparking$allyBlindsNobody(LivingEntity caster, CallbackInfo info) {
        // Only the caster is tested; the entities that would be blinded are not looked at here.
        if (AllyFight.isAlly(caster)) info.cancel();
    }
}
