/*
 * Hooks the Instant Transmission-to-master handler right before it calls travelKiCost, so a denied
 * trip is stopped before any cost is worked out. The packet's masterId is looked up among the
 * player's interacted masters. That master's stored dimension is then handed to
 * NamekFate.denyTransmission, which decides whether the handler continues.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.network.C2S.InstantTransmissionTravelC2S;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.MasterLocation;
import com.nornelio.dmzsparking.galaxy.NamekFate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels Instant Transmission toward a remembered master when
 * {@link NamekFate} denies travel to the master's dimension. The check
 * runs just before the ki cost is computed.
 */
@Mixin(value = InstantTransmissionTravelC2S.class, remap = false)
public abstract class NamekMasterTransmissionMixin {

    /**
     * Shadow of the packet's final master key; it is only read here, to find the remembered
     * master.
     */
    @Shadow @Final private String masterId;

    @Unique
    private static boolean dmzsparking$namekMasterTransmissionApplied() {
        return true;
    }

    @Inject(method = "lambda$handle$0",
            at = @At(value = "INVOKE",
                     target = "Lcom/dragonminez/common/util/ITTeleportHelper;travelKiCost(IDLjava/lang/String;Ljava/lang/String;)I"),
            cancellable = true, require = 1)
    private void dmzsparking$checkNamek(ServerPlayer player, StatsData data, CallbackInfo ci) {
        MasterLocation master = data.getCharacter().getInteractedMasters().get(masterId);
        // An id the player has no remembered master for leaves the decision to the original
        // handler.
        if (master == null) return;
        if (NamekFate.denyTransmission(player,
                ResourceLocation.m_135820_(master.getDimension()))) {
            // Cancelling returns from the handler at this point, so nothing from the ki cost call
            // onward runs.
            ci.cancel();
        }
    }
}
