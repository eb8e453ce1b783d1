/*
 * The Speed Dodge chance is overridden after DragonMineZ has computed it. When
 * UltraInstinctEvasion.owns accepts the stats, the result is replaced with zero; otherwise the
 * computed chance passes through unchanged.
 */
package com.nornelio.dmzsparking.mixin;

import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.events.players.combat.SpeedDodgeHandler;
import com.nornelio.dmzsparking.divine.UltraInstinctEvasion;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sets the Speed Dodge chance to zero for anyone {@code UltraInstinctEvasion} owns.
 *
 * <p>DragonMineZ coupling: {@code SpeedDodgeHandler.dodgeChance(StatsData, LivingEntity, int,
 * CombatConfig)}.
 */
@Mixin(value = SpeedDodgeHandler.class, remap = false)
public abstract class UltraInstinctDodgeMixin {

    /**
     * A RETURN injection lets the original calculation finish. cancellable is required so that
     * setReturnValue can replace its result.
     */
    @Inject(method = "dodgeChance", at = @At("RETURN"), cancellable = true, require = 1)
    private static void dmzsparking$instinct(StatsData data, LivingEntity attacker, int meditation,
                                             CombatConfig config, CallbackInfoReturnable<Double> result) {

        if (UltraInstinctEvasion.owns(data)) {
            result.setReturnValue(0.0D);
        }
    }
}
