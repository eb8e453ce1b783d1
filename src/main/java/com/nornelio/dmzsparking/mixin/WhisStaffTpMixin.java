package com.nornelio.dmzsparking.mixin;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.form.WhisStaff;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Changes the instant-transmission multipliers for server players in the Whis staff dimension.
 *
 * <p>There the HTC multiplier is replaced by the staff's own term, and the gravity multiplier is
 * fixed at 1.
 *
 * <p>DragonMineZ coupling: {@code StatsData.getTpHTCMultiplier} and
 * {@code StatsData.getTpGravityMultiplier}.
 */
@Mixin(value = StatsData.class, remap = false)
public abstract class WhisStaffTpMixin {

    /**
     * This runs at HEAD and cancels, so in the staff dimension DragonMineZ's own multiplier is
     * never computed.
     */
    @Inject(method = "getTpHTCMultiplier", at = @At("HEAD"), cancellable = true, require = 1)
    private void dmzsparking$staffTerm(CallbackInfoReturnable<Double> result) {
        // Only server players are affected. The dimension key is compared by identity.
        if (((StatsData) (Object) this).getPlayer() instanceof ServerPlayer p
                && p.m_9236_().m_46472_() == WhisStaff.DIMENSION) {
            /* The configured HTC multiplier, the staff's multiplier and whether the player holds the staff. */
            result.setReturnValue(WhisStaff.tpTerm(ConfigManager.getServerConfig().getGameplay()
                    .getHTCTpMultiplier(), WhisStaff.tpMultiplier(), WhisStaff.holding(p.m_20148_())));
        }
    }

    /**
     * This runs at HEAD and cancels, so DragonMineZ's gravity multiplier is skipped in the staff
     * dimension.
     */
    @Inject(method = "getTpGravityMultiplier", at = @At("HEAD"), cancellable = true, require = 1)
    private void dmzsparking$staffNoGravity(CallbackInfoReturnable<Double> result) {
        if (((StatsData) (Object) this).getPlayer() instanceof ServerPlayer p
                && p.m_9236_().m_46472_() == WhisStaff.DIMENSION) {
            // A multiplier of 1 means gravity does not change the transmission cost there.
            result.setReturnValue(1.0D);
        }
    }
}
