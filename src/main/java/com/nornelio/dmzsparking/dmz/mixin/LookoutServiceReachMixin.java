/*
 * Intercepts the server's NPC range check at its start. Only for the NPC named "dende", and only
 * while LookoutPhase.popoCarries holds for a non-null player, it replaces the answer with a range
 * check for "popo" or the LookoutPhase.kamiServes test. Every other call falls through to the
 * original check.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.network.C2S.NPCActionC2S;
import com.nornelio.dmzsparking.story.LookoutPhase;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the player carries Popo, the range check for Dende passes when
 * Popo is in range or Kami serves the player.
 */
@Mixin(value = NPCActionC2S.class, remap = false)
public abstract class LookoutServiceReachMixin {

    @Unique
    private static boolean dmzsparking$lookoutServiceApplied() {
        return true;
    }

    @Inject(method = "isNpcInRange", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void dmzsparking$popoForKami(ServerPlayer player, String npcName,
                                                CallbackInfoReturnable<Boolean> back) {
        if (!"dende".equals(npcName)) return;
        if (player == null || !LookoutPhase.popoCarries(player)) return;
        // The nested call asks about "popo", so it never re-enters this branch. For example, with
        // Popo out of range but kamiServes true, the answer is still true.
        back.setReturnValue(NPCActionC2S.isNpcInRange(player, "popo")
                || LookoutPhase.kamiServes(player));
    }
}
