/*
 * Adds a fallback color to the aura border. The hook runs after the original color lookup, reads
 * the player's status and character, and lets AfVisualRules decide from the active form, the aura
 * state and two player checks whether the form's aura color fills in.
 */
package com.nornelio.dmzsparking.mixin.client;

import com.dragonminez.client.render.effects.AuraBorderRenderer;
import com.dragonminez.client.util.ColorUtils;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Status;
import com.nornelio.dmzsparking.client.AfVisualRules;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Puts a flame border around the AF forms. When {@code playerColor} resolves no color, the active form's aura color
 * is returned instead whenever {@link AfVisualRules#flameBorder} allows it.
 */
@Mixin(value = AuraBorderRenderer.class, remap = false)
public abstract class AfFlameBorderMixin {

    /**
     * With require = 1, Mixin fails at load if playerColor cannot be found.
     */
    @Inject(method = "playerColor", at = @At("RETURN"), cancellable = true, require = 1)
    private static void dmzsparking$afFlames(Player player, StatsData data,
                                             CallbackInfoReturnable<float[]> cir) {
        // A color already chosen by the original always wins, and a null player or stats ends the
        // hook before any lookups.
        if (cir.getReturnValue() != null || player == null || data == null) return;
        Status st = data.getStatus();
        com.dragonminez.common.stats.character.Character c = data.getCharacter();
        // Any one of the four flags counts as energy, so charging ki with the aura off still
        // counts.
        boolean energy = st.isAuraActive() || st.isChargingKi() || st.isPermanentAura() || st.isForcedAura();
        if (AfVisualRules.flameBorder(c.getActiveFormGroup(), c.getActiveForm(), energy,
                player.m_5833_(), player.m_20145_())) {
            cir.setReturnValue(ColorUtils.hexToRgb(c.getActiveAuraColor()));
        }
    }
}
