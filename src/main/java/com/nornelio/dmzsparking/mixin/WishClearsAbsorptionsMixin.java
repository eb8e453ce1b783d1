/*
 * After a passive reset wish has been granted, removes the player's "dmzsparking_absorb" entry
 * from persistent data and broadcasts the change through AbsorptionSync.
 */
package com.nornelio.dmzsparking.mixin;

import com.nornelio.dmzsparking.majin.AbsorptionSync;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A passive reset wish also clears the player's stored absorptions and
 * broadcasts the change.
 */
@Mixin(targets = "com.dragonminez.common.wish.wishes.PassiveResetWish", remap = false)
public class WishClearsAbsorptionsMixin {

    @Inject(method = "grant", at = @At("TAIL"), require = 0, remap = false)
    private void dmzsparking$clearAbsorptions(ServerPlayer player,
                                              CallbackInfo ci) {
        // The broadcast is sent only when the entry was present, so a player with nothing stored
        // triggers no update; a null player is skipped.
        if (player != null && player.getPersistentData().m_128441_("dmzsparking_absorb")) {
            player.getPersistentData().m_128473_("dmzsparking_absorb");
            AbsorptionSync.broadcast(player);
        }
    }

}
