/*
 * Hooks the player-to-player Instant Transmission handler just before travelKiCost. It cancels the
 * trip when NamekFate.denyTransmission refuses the dimension the target player is in. The target
 * is found by UUID through the sender's server at handling time, so the check uses where the
 * target is now.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.network.C2S.InstantTransmissionTravelToPlayerC2S;
import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.galaxy.NamekFate;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels Instant Transmission toward another player when
 * {@link NamekFate} denies travel to the target's dimension. The check
 * runs just before the ki cost is computed.
 */
@Mixin(value = InstantTransmissionTravelToPlayerC2S.class, remap = false)
public abstract class NamekPlayerTransmissionMixin {

    /**
     * Shadow of the packet's final target UUID, used only for the lookup below.
     */
    @Shadow
    @Final
    private UUID targetId;

    @Unique
    private static boolean dmzsparking$namekPlayerTransmissionApplied() {
        return true;
    }

    @Inject(method = "lambda$handle$0",
            at = @At(value = "INVOKE",
                     target = "Lcom/dragonminez/common/util/ITTeleportHelper;travelKiCost(IDLjava/lang/String;Ljava/lang/String;)I"),
            cancellable = true, require = 1)
    private void dmzsparking$checkNamek(ServerPlayer player, StatsData data, CallbackInfo ci) {
        ServerPlayer target = player.m_20194_() == null ? null
                : player.m_20194_().m_6846_().m_11259_(targetId);
        // With no server, or no online player for that UUID, the original handler decides alone.
        if (target == null) return;
        if (NamekFate.denyTransmission(player,
                target.m_9236_().m_46472_().m_135782_())) {
            // Cancelling returns before the ki cost call, so the handler's remaining steps are
            // skipped.
            ci.cancel();
        }
    }
}
